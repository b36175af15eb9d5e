/*
 * A frame that hosts one RockerView and moves it to wherever the user presses. On a press, the
 * rocker is centred under the finger and shown. Moves are re-expressed relative to the press point
 * and passed on as synthetic events. On release, the rocker gets an up event and goes back to the
 * middle of the frame. Most public methods simply forward to the inner RockerView, and an optional
 * listener sees every raw touch first.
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

/**
 * 在按下的位置显示摇杆，松手后摇杆回到中间
 */
public class HeliwayRockerView extends FrameLayout {

    private RockerView rockerView;
    private int rockerWidth;
    private int rockerHeight;
    /**
     * Half the rocker size, used as the inner view's centre when touch coordinates are translated.
     */
    private int rockerWidthHalf;
    private int rockerHeightHalf;
    /**
     * Frame coordinates of the latest press, which are the origin for the following moves.
     */
    private int downX;
    private int downY;
    /**
     * When false, touches still reach the group listener but go to the default FrameLayout
     * handling instead of the rocker.
     */
    private boolean touch = true;

    private OnRockerGroupTouchListener onRockerGroupTouchListener;

    public HeliwayRockerView(Context context) {
        super(context);
        initView(context, null);
    }

    public HeliwayRockerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public HeliwayRockerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        // The inner view receives the same attribute set as this frame.
        rockerView = new RockerView(context, attrs);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RockerGroupView);
            // The rocker size defaults to 120 dp on each side when the attributes are not given.
            rockerWidth = (int) a.getDimension(R.styleable.RockerGroupView_rocker_width, ViewUtils.dp2px(context, 120));
            rockerHeight = (int) a.getDimension(R.styleable.RockerGroupView_rocker_height, ViewUtils.dp2px(context, 120));
            a.recycle();
        } else {
            rockerWidth = ViewUtils.dp2px(context, 120);
            rockerHeight = ViewUtils.dp2px(context, 120);
        }
        LayoutParams params = new LayoutParams(rockerWidth, rockerHeight);
        params.gravity = Gravity.CENTER;
        addView(rockerView);
        // The rocker starts hidden and centred, and becomes visible on the first press.
        showRocker(false);
        rockerView.setLayoutParams(params);
        rockerView.setBackgroundColor(Color.TRANSPARENT);
        rockerWidthHalf = rockerWidth / 2;
        rockerHeightHalf = rockerHeight / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (onRockerGroupTouchListener != null) {
            onRockerGroupTouchListener.onTouch(this, event);
        }
        if (!touch) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getX();
                downY = (int) event.getY();
                //校正摇杆位置
                LayoutParams params = new LayoutParams(rockerWidth, rockerHeight);
                // These margins are set without gravity, so they place the rocker's top-left
                // corner and centre it on the finger. A press at (300, 200) with a 120 px rocker
                // gives margins of 240 and 140.
                params.leftMargin = downX - params.width / 2;
                params.topMargin = downY - params.height / 2;
                rockerView.setLayoutParams(params);
                // The finger is now exactly over the rocker's centre, so the synthetic down is
                // sent at the inner view's centre point.
                rockerView.onTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                        MotionEvent.ACTION_DOWN, rockerWidthHalf, rockerHeightHalf, 0));
                showRocker(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Translates the finger's offset from the press point into inner coordinates. With
                // a half-size of 60, moving from (300, 200) to (330, 180) gives (90, 40).
                rockerView.onTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                        MotionEvent.ACTION_MOVE, rockerWidthHalf - (downX - event.getX()), rockerHeightHalf - (downY - event.getY()), 0));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The release is forwarded as an up at (0, 0), after which the rocker is
                // re-centred in the frame and setCentre(true) is applied.
                rockerView.onTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
                        MotionEvent.ACTION_UP, 0, 0, 0));
                LayoutParams params2 = new LayoutParams(rockerWidth, rockerHeight);
                params2.gravity = Gravity.CENTER;
                rockerView.setLayoutParams(params2);
                setCentre(true);
                break;
        }
        // Claims every touch while enabled, so move and up events keep arriving after the down.
        return true;
    }

    /**
     * 是否显示摇杆
     */
    public void showRocker(boolean show) {
        if (show) {
            rockerView.setVisibility(View.VISIBLE);
        } else {
            rockerView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 刷新摇杆位置
     */
    public void refresh() {
        rockerView.Refresh();
    }

    /**
     * 设置摇杆是否回到中点
     */
    public void setCentre(boolean centre) {
        rockerView.setCentre(centre);
    }

    /**
     * 设置是否手动刷新
     */
    public void setManual(boolean manual) {
        rockerView.setManual(manual);
    }

    /**
     * 获取Y轴最大移距
     */
    public int getMaxY() {
        return rockerView.getMaxY();
    }

    /**
     * 设置Y轴最大移距
     */
    public void setMaxY(int maxY) {
        rockerView.setMaxY(maxY);
    }

    /**
     * 获取X轴最大移距
     */
    public int getMaxX() {
        return rockerView.getMaxX();
    }

    /**
     * 设置X轴最大移距
     */
    public void setMaxX(int maxX) {
        rockerView.setMaxX(maxX);
    }

    /**
     * 设置 x 轴的值
     */
    public void setXV(int xv) {
        rockerView.setXV(xv);
    }

    /**
     * 获取 x 轴的值
     */
    public float getXV() {
        return rockerView.getXV();
    }

    /**
     * 设置 y 轴的值
     */
    public void setYV(int y) {
        rockerView.setYV(y);
    }

    /**
     * 获取 y 轴的值
     */
    public float getYV() {
        return rockerView.getYV();
    }

    public void setTouch(boolean touch) {
        this.touch = touch;
    }

    /**
     * 设置背景
     */
    public void setBackgroundId(int backgroundId) {
        rockerView.setBackgroundId(backgroundId);
    }

    public interface OnRockerGroupTouchListener {
        void onTouch(View v, MotionEvent event);
    }

    public void setOnRockerGroupTouchListener(OnRockerGroupTouchListener onRockerGroupTouchListener) {
        this.onRockerGroupTouchListener = onRockerGroupTouchListener;
    }
}
