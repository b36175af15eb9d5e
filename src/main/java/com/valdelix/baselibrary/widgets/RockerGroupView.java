/*
 * A FrameLayout that hosts one RockerView and turns its whole area into a joystick surface. When a
 * finger goes down, the rocker is moved so its centre sits under the finger. Later moves are
 * translated into the rocker's own coordinates relative to that starting point and fed to it as
 * synthetic events. On release, the rocker goes back to its default place, set by gravity and
 * margins from XML. Rocker size defaults to 120dp square. The value and range methods pass
 * straight through to the RockerView.
 */
package com.valdelix.baselibrary.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.utils.ViewUtils;

public class RockerGroupView extends FrameLayout {

    private RockerView rockerView;

    private int rockerWidth, rockerHeight;
    private int rockerWidthHalf, rockerHeightHalf;
    /**
     * Finger position of the current gesture's DOWN, in this group's coordinates, used as the
     * origin for every later MOVE.
     */
    private int downX, downY;
    private int defaultLeftMargin, defaultTopMargin, defaultRightMargin, defaultBottomMargin;

    /**
     * Used for the resting position; without XML attributes it stays CENTER with all margins 0.
     */
    private int defaultGravity = Gravity.CENTER;
    /**
     * When false, touches no longer move the rocker and fall through to FrameLayout, but the group
     * listener still sees them.
     */
    private boolean touch = true;

    private OnRockerGroupTouchListener onRockerGroupTouchListener;

    public RockerGroupView(Context context) {
        super(context);
        initView(context, null);
    }

    public RockerGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public RockerGroupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {

        // The same attrs are passed on so the RockerView reads its own styleable (images, ball
        // size) from the same XML tag.
        rockerView = new RockerView(context, attrs);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RockerGroupView);

            this.rockerWidth = (int) a.getDimension(R.styleable.RockerGroupView_rocker_width, ViewUtils.dp2px(context, 120));
            this.rockerHeight = (int) a.getDimension(R.styleable.RockerGroupView_rocker_height, ViewUtils.dp2px(context, 120));

            this.defaultGravity = a.getInt(R.styleable.RockerGroupView_default_gravity, Gravity.CENTER);
            this.defaultTopMargin = (int) a.getDimension(R.styleable.RockerGroupView_default_top_margin, 0);
            this.defaultBottomMargin = (int) a.getDimension(R.styleable.RockerGroupView_default_bottom_margin, 0);
            this.defaultLeftMargin = (int) a.getDimension(R.styleable.RockerGroupView_default_left_margin, 0);
            this.defaultRightMargin = (int) a.getDimension(R.styleable.RockerGroupView_default_right_margin, 0);

            a.recycle();
        } else {
            this.rockerWidth = ViewUtils.dp2px(context, 120);
            this.rockerHeight = ViewUtils.dp2px(context, 120);
        }

        addView(rockerView);
        showRocker(true);

        rockerView.setBackgroundColor(Color.TRANSPARENT);
        // These params carry exact pixel sizes, which RockerView.onSizeChanged relies on because
        // it reads width and height from its layout params.
        initDefaultPosition();
        // Centre of the rocker in its own coordinates; a synthetic event there lands where the
        // ball rests.
        rockerWidthHalf = rockerWidth / 2;
        rockerHeightHalf = rockerHeight / 2;

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The listener sees every event, before the touch flag is checked.
        if (onRockerGroupTouchListener != null) {
            onRockerGroupTouchListener.onTouch(this, event);
        }
        if (touch) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    downX = (int) event.getX();
                    downY = (int) event.getY();

                    // Example: a 120px rocker and a finger at (300,400) give margins 240 and 340,
                    // so the rocker's centre lands under the finger.
                    LayoutParams layoutParams = new LayoutParams(rockerWidth, rockerHeight);
                    layoutParams.leftMargin = downX - layoutParams.width / 2;
                    layoutParams.topMargin = downY - layoutParams.height / 2;
                    rockerView.setLayoutParams(layoutParams);
                    // Pressing at the rocker's centre falls inside its hit area, so the rocker
                    // starts tracking this gesture.
                    rockerView.onTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_DOWN, rockerWidthHalf, rockerHeightHalf, 0));
                    break;
                case MotionEvent.ACTION_MOVE:

                    // This converts the finger's travel into the rocker's frame: a move from
                    // (300,400) to (330,380) with half size 60 sends (90,40), that is, the ball
                    // 30px right and 20px up.
                    rockerView.onTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_MOVE, rockerWidthHalf - (downX - event.getX()), rockerHeightHalf - (downY - event.getY()), 0));
                    break;
                case MotionEvent.ACTION_UP:

                // UP falls through to here. The synthetic UP's coordinates are (0,0) because
                // RockerView ignores them on release.
                case MotionEvent.ACTION_CANCEL:
                    rockerView.onTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                    layoutParams = new LayoutParams(rockerWidth, rockerHeight);
                    layoutParams.gravity = Gravity.CENTER;
                    rockerView.setLayoutParams(layoutParams);
                    // Rebuilds the resting params from the XML gravity and margins, so the rocker
                    // leaves the spot where the gesture began.
                    initDefaultPosition();
                    showRocker(true);
                    break;
            }
            // The DOWN has to be consumed, or Android would not deliver the MOVE and UP of this
            // gesture.
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * A new params object on each call, so the temporary finger-following margins never leak into
     * the resting position.
     */
    private void initDefaultPosition() {
        LayoutParams layoutParams = new LayoutParams(rockerWidth, rockerHeight);
        layoutParams.gravity = defaultGravity;
        layoutParams.topMargin = defaultTopMargin;
        layoutParams.bottomMargin = defaultBottomMargin;
        layoutParams.leftMargin = defaultLeftMargin;
        layoutParams.rightMargin = defaultRightMargin;
        rockerView.setLayoutParams(layoutParams);
    }

    public void showRocker(boolean isShow) {
        if (isShow) {
            rockerView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE, so the rocker keeps its size and place in the layout.
            rockerView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Clamps the ball into its circle and redraws. Call it after setXV/setYV, which move the ball
     * without redrawing.
     */
    public void refresh() {
        this.rockerView.Refresh();
    }

    public void setCentre(boolean b) {
        this.rockerView.setCentre(b);
    }

    public void setManual(boolean b) {
        this.rockerView.setManual(b);
    }

    public int getMaxY() {
        return this.rockerView.getMaxY();
    }

    public void setMaxY(int y) {
        this.rockerView.setMaxY(y);
    }

    public int getMaxX() {
        return this.rockerView.getMaxX();
    }

    public void setMaxX(int x) {
        this.rockerView.setMaxX(x);
    }

    public void setXV(int x) {
        this.rockerView.setXV(x);
    }

    public float getXV() {
        return this.rockerView.getXV();
    }

    public void setYV(int y) {
        this.rockerView.setYV(y);

    }

    public float getYV() {
        return this.rockerView.getYV();
    }


    public void setTouch(boolean touch) {
        this.touch = touch;
    }

    public void setOnRockerGroupTouchListener(OnRockerGroupTouchListener onRockerGroupTouchListener) {
        this.onRockerGroupTouchListener = onRockerGroupTouchListener;
    }

    public interface OnRockerGroupTouchListener {
        void onTouch(View view, MotionEvent event);
    }
}
