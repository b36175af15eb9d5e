/*
 * Draws a virtual joystick: a background disc, an optional ring image and a ball, each bitmap
 * centered on a stored point. onSizeChanged places the rest position from the gravity and margins.
 * A press moves the pad's center to the finger, drags keep the ball within radius of that center,
 * and release or cancel returns both to the rest position. getXV and getYV turn the ball's offset
 * into a value from 0 to about maxValue, and setXV and setYV go the other way, all with integer
 * arithmetic on the shared centerLocation and ballLocation arrays.
 */
package com.valdelix.baselibrary.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.utils.BitmapUtils;
import com.valdelix.baselibrary.utils.ViewUtils;

public class TelloRockerView extends View {



    private Bitmap ballBmp;
    private Bitmap bgBmp;
    private Bitmap angleBmp;
    private Paint mPaint;

    /**
     * Pad center in view pixels; every bitmap position and every output value is measured from
     * this point.
     */
    private int[] centerLocation = new int[2];
    /**
     * Ball center, kept within radius of centerLocation by the move handling.
     */
    private int[] ballLocation = new int[2];

    private int rockerSize;
    private int ballSize;
    private int angleImageSize;

    private int defaultGravity = Gravity.LEFT;
    private int defaultBottomMargin;
    private int defaultLeftMargin;
    private int defaultRightMargin;

    private int moveX;
    private int moveY;

    /**
     * Greatest ball offset from the center, half the rocker size minus half the ball size; a
     * 120-dp pad and 40-dp ball give 40 dp. It must be positive, because the value conversions
     * divide by it.
     */
    private int radius;

    /**
     * Upper end of the output range; the midpoint maxValue / 2 means no deflection.
     */
    private int maxValue = 255;

    private boolean showDefault = true;


    public TelloRockerView(Context context) {
        this(context, null);
    }

    public TelloRockerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TelloRockerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TelloRockerView);

            // Sizes come from XML, or default to 120 dp for the pad and 40 dp for the ball.
            rockerSize = (int) array.getDimension(R.styleable.TelloRockerView_rocker_size, ViewUtils.dp2px(context, 120));
            ballBmp = BitmapUtils.drawable2Bitmap(array.getDrawable(R.styleable.TelloRockerView_ball));
            ballSize = (int) array.getDimension(R.styleable.TelloRockerView_ball_size, ViewUtils.dp2px(context, 40));
            bgBmp = BitmapUtils.drawable2Bitmap(array.getDrawable(R.styleable.TelloRockerView_bg_image));
            angleBmp = BitmapUtils.drawable2Bitmap(array.getDrawable(R.styleable.TelloRockerView_angle_image));
            // The ring defaults to 40 dp wider than the pad, so it surrounds the background.
            angleImageSize = (int) array.getDimension(R.styleable.TelloRockerView_angle_image_size, rockerSize + ViewUtils.dp2px(context, 40));

            defaultGravity = array.getInt(R.styleable.TelloRockerView_default_gravity, Gravity.LEFT);
            defaultBottomMargin = (int) array.getDimension(R.styleable.TelloRockerView_default_bottom_margin, 0);
            defaultLeftMargin = (int) array.getDimension(R.styleable.TelloRockerView_default_left_margin, 0);
            defaultRightMargin = (int) array.getDimension(R.styleable.TelloRockerView_default_right_margin, 0);

            array.recycle();
        } else {

            // Without attributes only the sizes are set and no images are loaded.
            rockerSize = ViewUtils.dp2px(context, 120);
            ballSize = ViewUtils.dp2px(context, 40);
        }

        bgBmp = BitmapUtils.resize(bgBmp, rockerSize, rockerSize);
        ballBmp = BitmapUtils.resize(ballBmp, ballSize, ballSize);
        if (angleBmp != null) {
            // Rotation happens before the resize, so the final scaling is applied to the rotated
            // image.
            angleBmp = BitmapUtils.rotate(angleBmp, 10);
            angleBmp = BitmapUtils.resize(angleBmp, angleImageSize, angleImageSize);
        }
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        //通过摇杆的大小和小球的大小来设置最大的可移动范围
        radius = rockerSize / 2 - ballSize / 2;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Drawn in the order background, ring, ball, so the ball stays on top; each is offset by
        // half its size so it is centered on its point.
        if (bgBmp != null) {
            canvas.drawBitmap(bgBmp, centerLocation[0] - rockerSize / 2, centerLocation[1] - rockerSize / 2, null);
        }
        if (angleBmp != null) {
            canvas.drawBitmap(angleBmp, centerLocation[0] - angleImageSize / 2, centerLocation[1] - angleImageSize / 2, null);
        }
        if (ballBmp != null) {
            canvas.drawBitmap(ballBmp, ballLocation[0] - ballSize / 2, ballLocation[1] - ballSize / 2, null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // A gravity other than LEFT or RIGHT leaves the center at its previous value, (0, 0) at
        // first. With left margin 20, bottom margin 30, rocker 240 and height 800, LEFT gives
        // (140, 650).
        switch (defaultGravity) {
            case Gravity.LEFT:
                centerLocation[0] = defaultLeftMargin + rockerSize / 2;
                centerLocation[1] = h - defaultBottomMargin - rockerSize / 2;
                break;
            case Gravity.RIGHT:
                centerLocation[0] = w - defaultRightMargin - rockerSize / 2;
                centerLocation[1] = h - defaultBottomMargin - rockerSize / 2;
                break;
        }

        // The ball starts at rest on the center.
        ballLocation[0] = centerLocation[0];
        ballLocation[1] = centerLocation[1];

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                showDefault = false;
                // The pad re-centers on the press point, so each drag is measured from where the
                // finger went down.
                centerLocation[0] = (int) event.getX();
                centerLocation[1] = (int) event.getY();
                ballLocation[0] = (int) event.getX();
                ballLocation[1] = (int) event.getY();
                // Only one horizontal edge is clamped, chosen by gravity, and the vertical
                // position is not clamped. With LEFT, width 1000, rocker 300 and touch x 900, 900
                // + 150 exceeds 1000, so the center moves to 850.
                if (defaultGravity == Gravity.LEFT) {
                    if (event.getX() + rockerSize / 2 > getWidth()) {
                        centerLocation[0] = getWidth() - rockerSize / 2;
                        ballLocation[0] = centerLocation[0];
                    }
                } else {
                    if (event.getX() - rockerSize / 2 < 0) {
                        centerLocation[0] = rockerSize / 2;
                        ballLocation[0] = centerLocation[0];
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                moveX = (int) event.getX();
                moveY = (int) event.getY();
                moveX -= centerLocation[0];
                moveY -= centerLocation[1];
                // An offset beyond the circle is scaled back onto it along the same direction:
                // with radius 40, an offset of (60, 80) has distance 100 and becomes a ball offset
                // of (24, 32).
                if (Math.pow(moveX, 2) + Math.pow(moveY, 2) > Math.pow(radius, 2)) {
                    float distance = (float) Math.sqrt(Math.pow(moveX, 2) + Math.pow(moveY, 2));
                    moveX = (int) (moveX / distance * radius);
                    moveY = (int) (moveY / distance * radius);
                } else {
                    if (Math.abs(moveX) > radius) {
                        moveX = moveX > 0 ? radius : -radius;
                    }
                    if (Math.abs(moveY) > radius) {
                        moveY = moveY > 0 ? radius : -radius;
                    }
                }
                ballLocation[0] = moveX + centerLocation[0];
                ballLocation[1] = moveY + centerLocation[1];
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Release or cancel returns to the same rest position that onSizeChanged computes.
                switch (defaultGravity) {
                    case Gravity.RIGHT:
                        centerLocation[0] = getWidth() - defaultRightMargin - rockerSize / 2;
                        centerLocation[1] = getHeight() - defaultBottomMargin - rockerSize / 2;
                        break;
                    case Gravity.LEFT:
                        centerLocation[0] = defaultLeftMargin + rockerSize / 2;
                        centerLocation[1] = getHeight() - defaultBottomMargin - rockerSize / 2;
                        break;
                }
                ballLocation[0] = centerLocation[0];
                ballLocation[1] = centerLocation[1];
                break;
        }
        // Every event is consumed and triggers a redraw.
        invalidate();
        return true;
    }

    public float getXV() {
        // The integer math runs before the float return: with maxValue 255 and radius 40, offsets
        // 40, 0 and -40 give 254, 127 and 0, since 255 / 2 truncates to 127.
        return ((ballLocation[0] - centerLocation[0]) * maxValue / 2 / radius + maxValue / 2);
    }

    public void setXV(int xv) {
        // Inverse of getXV: xv 255 with radius 40 gives (255 - 127) * 40 / 127 = 40, the edge of
        // the range; no clamping is done, so larger inputs place the ball beyond radius.
        ballLocation[0] = centerLocation[0] + (xv - maxValue / 2) * radius / (maxValue / 2);
    }

    public float getYV() {
        // Same mapping as getXV on the y axis; screen y grows downward, so pushing the ball up
        // yields values below the midpoint.
        return ((ballLocation[1] - centerLocation[1])* maxValue / 2 / radius + maxValue / 2 );
    }

    public void setYV(int yv){
        ballLocation[1] = centerLocation[1] + (yv - maxValue / 2) * radius / (maxValue / 2);
    }

    public void setMaxValue(int maxValue) {
        // Takes effect in the next get or set call; no redraw is triggered.
        this.maxValue = maxValue;
    }

}
