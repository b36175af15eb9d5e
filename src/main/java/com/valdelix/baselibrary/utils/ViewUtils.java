/*
 * Static helpers for common view chores: reading trimmed EditText text, converting dp to pixels,
 * checking and setting visibility, dimming disabled views, and resolving colours through the
 * application context.
 */
package com.valdelix.baselibrary.utils;

import android.content.Context;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;

public class ViewUtils {

    public static String getString(EditText editText) {
        // A null EditText yields an empty string instead of throwing.
        return (editText == null ? "" : editText.getText().toString().trim());
    }

    /**
     * Uses the display density of the given context, and the float result is truncated, so 0.9 px
     * becomes 0.
     */
    public static int dp2px(Context context, float dpVal) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dpVal, context.getResources().getDisplayMetrics());
    }

    public static boolean isVisible(View v) {
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    /**
     * Disabled views are drawn at 30% opacity and enabled ones fully opaque, so the look always
     * matches the enabled state.
     */
    public static void setEnabledByAlpha(View view, boolean enable) {
        view.setEnabled(enable);
        if (enable) {
            view.setAlpha(1f);
        } else {
            view.setAlpha(0.3f);
        }
    }


    public static void setEnabledByAlpha(boolean enable, View... views)  {
        for (View view :views) {
            view.setEnabled(enable);
            if (enable) {
                view.setAlpha(1f);
            } else {
                view.setAlpha(0.3f);
            }
        }

    }

    /**
     * A null array is ignored, but each element is used directly, so elements must not be null.
     */
    public static void visible(View... views) {
        if (views == null) {
            return;
        }
        for (View view : views) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public static void invisible(View... views) {
        if (views == null) {
            return;
        }
        for (View view : views) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    public static void gone(View... views) {
        if (views == null) {
            return;
        }
        for (View view : views) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the theme-aware overload with a null theme on API 23 and later, and the older overload
     * below that.
     */
    public static int getColor(@ColorRes int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return AppUtils.getApplicationContext().getResources().getColor(id, null);
        } else {
            return AppUtils.getApplicationContext().getResources().getColor(id);
        }
    }
}
