/*
 * Turns device tilt into positions on one of three joystick-style views and also passes the tilt
 * to onGravity. The constructor picks the gravity sensor and falls back to the accelerometer.
 * startGravityControl attaches a view and registers the single listener; closeGravityControl
 * detaches every view and unregisters it.
 */
package com.valdelix.baselibrary.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.valdelix.baselibrary.widgets.HeliwayRockerView;
import com.valdelix.baselibrary.widgets.RockerGroupView;
import com.valdelix.baselibrary.widgets.RockerView;

/**
 * 重力感应工具类
 */

public class GravityUtils {
    /**
     * Static, so each new instance replaces the manager and sensor used by every instance.
     */
    private static SensorManager mSensorManager;
    private static Sensor mSensor;
    /**
     * At most one view is driven per event: rockerView is checked first, then rockerGroupView,
     * then heliwayRockerView.
     */
    private RockerView rockerView;
    private RockerGroupView rockerGroupView;
    private HeliwayRockerView heliwayRockerView;

    public GravityUtils(Context context) {
        // 获取传感器管理服务
        mSensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager == null) {
            LogUtils.e("deveice not support SensorManager");
        } else {
            mSensor = mSensorManager
                    .getDefaultSensor(Sensor.TYPE_GRAVITY);
            if (mSensor == null) {
                mSensor = mSensorManager
                        .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }
        }
    }


    public boolean startGravityControl(RockerView rockerView) {
        this.rockerView = rockerView;
        return registerListener();
    }

    public boolean startGravityControl(RockerGroupView rockerGroupView) {
        this.rockerGroupView = rockerGroupView;
        return registerListener();
    }

    public boolean startGravityControl(HeliwayRockerView heliwayRockerView) {
        this.heliwayRockerView = heliwayRockerView;
        return registerListener();
    }

    /**
     * Returns false only when there is no SensorManager; registerListener's own result is not
     * checked.
     */
    protected boolean registerListener() {
        if (mSensorManager != null) {
            mSensorManager.registerListener(sensorListener,
                    mSensor, SensorManager.SENSOR_DELAY_GAME);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Views are cleared before unregistering, so any event that still arrives updates nothing.
     */
    public void closeGravityControl() {
        rockerView = null;
        rockerGroupView = null;
        heliwayRockerView = null;
        if (mSensorManager != null)
            mSensorManager.unregisterListener(sensorListener);
    }

    /**
     * Hands the tilt (each axis 0..18) to a subclass that drives a stick of its own.
     */
    protected void onGravity(float xValue, float yValue) {
    }

    /**
     * Example: raw x = 3 and y = -2 become x = 12 and y = 7 after the shift, and x is then
     * mirrored to 6.
     */
    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {

            // 将传感器读数平移并限制在 0..18 范围内
            float xValue = event.values[0];
            float yValue = event.values[1];
            yValue = yValue + 9;
            if (yValue < 0) {
                yValue = 0;
            } else if (yValue > 18) {
                yValue = 18;
            }

            xValue = xValue + 9;
            if (xValue < 0) {
                xValue = 0;
            } else if (xValue > 18) {
                xValue = 18;
            }
            xValue = 18 - xValue;
            onGravity(xValue, yValue);

            if (rockerView != null) {
                // value scales the 0..18 tilt to 0..getMaxX(). Example with maxX 100: value is
                // about 5.56. Landscape gives XV = (int)(7 × 5.56) = 38 and YV = 33; portrait
                // gives XV = 33 and YV = (int)(11 × 5.56) = 61.
                float value = rockerView.getMaxX() / 18f;

                // Landscape swaps the axes, while portrait keeps them and inverts y so that
                // tilting forward moves the stick up.
                if (rockerView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                    rockerView.setXV((int) (yValue * value));
                    rockerView.setYV((int) (xValue * value));

                } else {

                    rockerView.setXV((int) (xValue * value));
                    rockerView.setYV((int) ((18 - yValue) * value));
                }
                rockerView.Refresh();
            } else if (rockerGroupView != null) {
                float value = rockerGroupView.getMaxX() / 18f;

                if (rockerGroupView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                    rockerGroupView.setXV((int) (yValue * value));
                    rockerGroupView.setYV((int) (xValue * value));
                    rockerGroupView.refresh();
                } else {

                    rockerGroupView.setXV((int) (xValue * value));
                    rockerGroupView.setYV((int) ((18 - yValue) * value));
                    rockerGroupView.refresh();
                }

            } else if (heliwayRockerView != null) {
                float value = heliwayRockerView.getMaxX() / 18f;

                if (heliwayRockerView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                    heliwayRockerView.setXV((int) (yValue * value));
                    heliwayRockerView.setYV((int) (xValue * value));
                    heliwayRockerView.refresh();
                } else {

                    heliwayRockerView.setXV((int) (xValue * value));
                    heliwayRockerView.setYV((int) ((18 - yValue) * value));
                    heliwayRockerView.refresh();
                }

            }
        }



        @Override
        public void onAccuracyChanged(Sensor sensor, int accVal) {
        }
    };
}
