/*
 * Callback interface that hands a raw touch MotionEvent to its implementer.
 */
package com.valdelix.baselibrary.widgets;

import android.view.MotionEvent;

public interface OnRockerTouchListener {
    void onTouchEvent(MotionEvent event);
}
