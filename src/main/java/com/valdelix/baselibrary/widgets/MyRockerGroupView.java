/*
 * Wraps a square MyRockerView in a frame so the joystick can be grabbed anywhere in the area. On a
 * press the rocker is moved to center on the finger, kept inside the edges chosen by the
 * edge_reposition attribute. The group then rewrites each touch into the rocker's own coordinates
 * and forwards it as a new MotionEvent. On release the rocker returns to its gravity-and-margin
 * home position and is hidden unless showRockerUp is set. The value accessors delegate to the
 * child, so readings come from MyRockerView's ball position.
 */
package com.valdelix.baselibrary.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.utils.ViewUtils;

public class MyRockerGroupView extends FrameLayout {

    /*=================可用设置========================*/
    //摇杆大小
    private int rockerSize;
    //默认位置(在区域内分别为上、下、左、右的间距)
    // 不设置时为center
    private int defaultTopMargin;
    private int defaultBottomMargin;
    private int defaultLeftMargin;
    private int defaultRightMargin;
    private int defaultGravity = Gravity.CENTER;

    //是否显示摇杆
    private boolean showRocker = true;
    //手指抬高后，是否显示摇杆
    private boolean showRockerUp = false;

    //操作组件是否可用
    private boolean canTouch = true;
    //摇杆是否可移动
    private boolean isCanMove = true;

    //界限（摇杆的位置不能超越某区域）Gravity
    private boolean REPOSITION_TOP;
    /**
     * These four flags each stop ACTION_DOWN from centering the rocker so near that side that part
     * of it would fall outside the group; the clamps are in onTouchEvent.
     */
    private boolean REPOSITION_BOTTOM;
    private boolean REPOSITION_LEFT;
    private boolean REPOSITION_RIGHT;

    /*================变量=========================*/
    private MyRockerView rockerView;// 摇杆
    /**
     * Finger position at ACTION_DOWN after edge clamping, in group coordinates; every later MOVE
     * is measured from it.
     */
    private int downX; private int downY;
    /**
     * Serves both as the clamp margin and as the rocker-local center where the forwarded DOWN
     * lands.
     */
    private int rockerSizeHalf;
    private OnRockerTouchListener onRockerTouchListener;

    public MyRockerGroupView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The child is built from the same attribute set, so MyRockerView attributes such as ball
        // or value_max can be written on this group's XML tag.
        rockerView = new MyRockerView(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MyRockerGroupView);
        rockerSize = (int)typedArray.getDimension(R.styleable.MyRockerGroupView_rocker_size, ViewUtils.dp2px(context,120));
        defaultGravity = typedArray.getInt(R.styleable.MyRockerGroupView_default_gravity, Gravity.CENTER);
        defaultTopMargin = (int)typedArray.getDimension(R.styleable.MyRockerGroupView_default_top_margin, 0);
        defaultBottomMargin = (int)typedArray.getDimension(R.styleable.MyRockerGroupView_default_bottom_margin, 0);
        defaultLeftMargin = (int)typedArray.getDimension(R.styleable.MyRockerGroupView_default_left_margin, 0);
        defaultRightMargin = (int)typedArray.getDimension(R.styleable.MyRockerGroupView_default_right_margin, 0);
        showRocker = typedArray.getBoolean(R.styleable.MyRockerGroupView_show_rocker, true);
        // Matched exactly in the switch below, not as separate bits.
        int reposition = typedArray.getInt(R.styleable.MyRockerGroupView_edge_reposition, 0);
        typedArray.recycle();

        // Only the listed combinations set flags; any other value, including the default 0, leaves
        // every edge unrestricted, while FILL sets all four.
        switch (reposition){
            case Gravity.TOP:REPOSITION_TOP = true;break;
            case Gravity.BOTTOM:REPOSITION_BOTTOM = true;break;
            case Gravity.LEFT:REPOSITION_LEFT = true;break;
            case Gravity.RIGHT:REPOSITION_RIGHT = true;break;
            case Gravity.TOP | Gravity.LEFT:
                REPOSITION_TOP = true;REPOSITION_LEFT = true;break;
            case Gravity.TOP | Gravity.RIGHT:
                REPOSITION_TOP = true;REPOSITION_RIGHT = true;break;
            case Gravity.BOTTOM | Gravity.LEFT:
                REPOSITION_BOTTOM = true;REPOSITION_LEFT = true;break;
            case Gravity.BOTTOM | Gravity.RIGHT:
                REPOSITION_BOTTOM = true;REPOSITION_RIGHT = true;break;
            case Gravity.FILL:
                REPOSITION_TOP = true;REPOSITION_BOTTOM = true;REPOSITION_LEFT = true;REPOSITION_RIGHT = true;break;
        }
        rockerSizeHalf = rockerSize/2;

        // Added as a plain rockerSize square; initDefaultPosition then swaps in params with
        // gravity and margins.
        addView(rockerView, new LayoutParams(rockerSize, rockerSize));
        initDefaultPosition();
        showRocker(showRocker);
        rockerView.setBackgroundColor(Color.TRANSPARENT);
    }

    public MyRockerGroupView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The listener sees every raw event, even when canTouch is false.
        if(onRockerTouchListener!=null){
            onRockerTouchListener.onTouchEvent(event);
        }
        if(canTouch) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = (int) event.getX();
                    downY = (int) event.getY();
                    // Example with rockerSize 120 (half 60): a press at y=20 with REPOSITION_TOP
                    // becomes downY=60, so topMargin is 0 and the rocker's top meets the group's
                    // top.
                    if (REPOSITION_TOP && downY < rockerSizeHalf) {
                        downY = rockerSizeHalf;
                    }
                    if (REPOSITION_LEFT && downX < rockerSizeHalf) {
                        downX = rockerSizeHalf;
                    }
                    if (REPOSITION_RIGHT && downX > getWidth() - rockerSizeHalf) {
                        downX = getWidth() - rockerSizeHalf;
                    }
                    if (REPOSITION_BOTTOM && downY > getHeight() - rockerSizeHalf) {
                        downY = getHeight() - rockerSizeHalf;
                    }
                    // These params carry no gravity, so FrameLayout places the child by its left
                    // and top margins from the group's corner, centering it on (downX, downY).
                    if(isCanMove) {
                        LayoutParams params = new LayoutParams(rockerSize, rockerSize);
                        params.leftMargin = downX - params.width / 2;
                        params.topMargin = downY - params.height / 2;
                        rockerView.setLayoutParams(params);
                    }
                    // The rocker is told it was pressed at its own center, so its ball starts
                    // centered wherever the rocker now sits.
                    rockerView.onTouchEvent(MotionEvent.obtain(System.currentTimeMillis(),
                            System.currentTimeMillis(),
                            MotionEvent.ACTION_DOWN, rockerSizeHalf, rockerSizeHalf, 0));
                    showRocker(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Turns the finger's offset from the press into rocker-local coordinates
                    // around its center. Example: half 60, press at (300,400), finger at (330,380)
                    // gives (90,40), 30 right and 20 up. With isCanMove on, this equals the
                    // finger's position relative to the rocker's top-left, even after clamping.
                    rockerView.onTouchEvent(MotionEvent.obtain(System.currentTimeMillis(),
                            System.currentTimeMillis(),
                            MotionEvent.ACTION_MOVE, rockerSizeHalf - (downX - event.getX()), rockerSizeHalf - (downY - event.getY()), 0));
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The coordinates are unused; MyRockerView's UP branch recenters the ball
                    // regardless.
                    rockerView.onTouchEvent(MotionEvent.obtain(System.currentTimeMillis(),
                            System.currentTimeMillis(),
                            MotionEvent.ACTION_UP, 0, 0, 0));
                    if(isCanMove) {
                        initDefaultPosition();
                    }
                    if(showRockerUp){
                        showRocker(true);
                    }else{
                        showRocker(false);
                    }

                    break;
            }
            // Returning true keeps this gesture's MOVE and UP events coming to the group.
            return true;
        }else{
            return super.onTouchEvent(event);
        }
    }

    /**
     * Builds params from the default_* attributes; with no margins set, the CENTER gravity centers
     * the rocker.
     */
    private void initDefaultPosition(){
        LayoutParams params = new LayoutParams(rockerSize, rockerSize);
        params.gravity = defaultGravity;
        params.topMargin = defaultTopMargin;
        params.bottomMargin = defaultBottomMargin;
        params.leftMargin = defaultLeftMargin;
        params.rightMargin = defaultRightMargin;
        rockerView.setLayoutParams(params);

    }

    /**
     * INVISIBLE rather than GONE keeps the rocker's size and place in the layout.
     */
    public void showRocker(boolean show) {
        showRocker = show;
        rockerView.setVisibility(showRocker? View.VISIBLE : INVISIBLE);
    }

    /**
     * Read only on release: true leaves the rocker visible after the finger lifts.
     */
    public void showRockerUp(boolean showRockerUp){
        this.showRockerUp = showRockerUp;
    }

    /**
     * When false, presses leave the rocker at home and the ball follows the finger's offset from
     * the press point.
     */
    public void setCanMove(boolean canMove) {
        isCanMove = canMove;
    }

    /**
     * When false, touches go to FrameLayout's default handling and nothing reaches the rocker.
     */
    public void setCanTouch(boolean canTouch) {
        this.canTouch = canTouch;
    }

    public void setValueMax(int valueMax) {
        rockerView.setValueMax(valueMax);
    }

    public int getValueMax() {
        return rockerView.getValueMax();
    }

    /**
     * Values reflect the rocker's last computed ball position.
     */
    public int getValueX() {
        return rockerView.getValueX();
    }

    public int getValueY() {
        return rockerView.getValueY();
    }

    public void setValueX(int valueX) {
        rockerView.setValueX(valueX);
    }

    public void setValueY(int valueY) {
        rockerView.setValueY(valueY);
    }

    public MyRockerView getRockerView() {
        return rockerView;
    }

    public void setOnRockerTouchListener(OnRockerTouchListener onRockerTouchListener) {
        this.onRockerTouchListener = onRockerTouchListener;
    }
}
