package com.valdelix.baselibrary.utils;

import android.content.Context;

/**
 * Screen size in pixels, and the system UI flags a screen saved when it went full screen.
 */
public class ScreenUtils {

    public static int SYSTEM_UI_VISIBILITY;

    public static int getPxWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getPxHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
