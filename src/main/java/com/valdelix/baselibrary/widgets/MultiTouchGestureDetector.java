package com.valdelix.baselibrary.widgets;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Pinch and move detection for the video surface: with two fingers down it reports the change of
 * their distance as a scale factor and the move of their midpoint in pixels; with one finger it
 * reports the move only.
 */
public class MultiTouchGestureDetector {

    /**
     * Receives the gestures; override what is needed.
     */
    public static class SimpleOnMultiTouchGestureListener {
        public void onScale(MultiTouchGestureDetector detector, float scaleFactor) {
        }

        public void onMove(MultiTouchGestureDetector detector, float dx, float dy) {
        }
    }

    private final SimpleOnMultiTouchGestureListener mListener;
    private float mLastX, mLastY, mLastSpan;
    private int mLastCount;

    public MultiTouchGestureDetector(Context context, SimpleOnMultiTouchGestureListener listener) {
        mListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int count = event.getPointerCount();
        float x = 0, y = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        x /= event.getPointerCount();
        y /= event.getPointerCount();
        float span = event.getPointerCount() > 1
                ? (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1)) : 0;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE && count == mLastCount) {
            mListener.onMove(this, x - mLastX, y - mLastY);
            if (count > 1 && mLastSpan > 0) {
                mListener.onScale(this, span / mLastSpan);
            }
        }
        mLastX = x;
        mLastY = y;
        mLastSpan = span;
        // Any other action changes the fingers: the next move only takes the new positions.
        mLastCount = action == MotionEvent.ACTION_MOVE ? count : 0;
        return true;
    }
}
