/*
 * Lazily created singleton over a private SharedPreferences file. It holds the 50/51 sub-camera
 * angle in an in-memory cache, so reads after the first skip the preferences lookup.
 */
package com.valdelix.baselibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.valdelix.baselibrary.base.BaseApplication;

public class DefaultSPUtils {

    private static final String SP_NAME = "BaselibraryDefault";

    private static DefaultSPUtils instance;
    private final SharedPreferences sharedPreferences;

    private final static String KEY_50_51_SUB_CAMERA_ANGLE = "_50_51_sub_camera_angle";
    /**
     * -1 marks "not loaded yet", so a stored -1 is re-read on each get. An unset preference
     * defaults to -90.
     */
    private int _50And51SubCameraAngleValue = -1;


    private DefaultSPUtils() {
        sharedPreferences = BaseApplication.getInstance().getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static DefaultSPUtils getInstance() {
        if (instance == null) {
            instance = new DefaultSPUtils();
        }
        return instance;
    }


    /**
     * 50/51 副摄角度
     */
    public int get50And51SubCameraAngle() {
        if (this._50And51SubCameraAngleValue == -1) {
            this._50And51SubCameraAngleValue = sharedPreferences.getInt(KEY_50_51_SUB_CAMERA_ANGLE, -90);
        }
        return this._50And51SubCameraAngleValue;
    }

    /**
     * 50/51 副摄角度
     */
    public boolean set50And51SubCameraAngle(int value) {
        this._50And51SubCameraAngleValue = value;
        // The cache changes before commit(), which writes synchronously and returns success. A
        // failed write still changes what get returns for this instance.
        return sharedPreferences.edit().putInt(KEY_50_51_SUB_CAMERA_ANGLE, value).commit();
    }


}
