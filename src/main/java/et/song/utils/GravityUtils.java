/*
 * Passes the base class's sensor readings to the right stick while one is attached:
 * startGravityControl stores the stick and returns the result of registerListener, and
 * closeGravityControl drops it before the base class closes.
 */
package et.song.utils;

import android.content.Context;
import android.content.res.Configuration;

import et.song.ui.widgets.ETRightRocker;

/**
 * The base library's sensor control, which here also drives the control screen's right stick.
 */
public class GravityUtils extends com.valdelix.baselibrary.utils.GravityUtils {

    private ETRightRocker rocker;

    public GravityUtils(Context context) {
        super(context);
    }

    public boolean startGravityControl(ETRightRocker rocker) {
        this.rocker = rocker;
        return registerListener();
    }

    @Override
    public void closeGravityControl() {
        rocker = null;
        super.closeGravityControl();
    }

    @Override
    protected void onGravity(float xValue, float yValue) {
        if (rocker == null)
            return;
        // One reading unit is an eighteenth of the stick's maximum; with getMaxX 180, a reading of
        // 9 moves the stick 90. In landscape the two axes are swapped.
        float value = rocker.getMaxX() / 18f;
        if (rocker.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rocker.setXV((int) (yValue * value));
            rocker.setYV((int) (xValue * value));
        } else {
            rocker.setXV((int) (xValue * value));
            rocker.setYV((int) ((18 - yValue) * value));
        }
        rocker.Refresh();
    }
}
