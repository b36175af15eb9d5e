/*
 * Draws a joystick, a background circle or image with a ball on top, and turns touches into a ball
 * offset from the centre that is kept within the radius mRadius. The offset maps linearly to
 * values from 0 to mMaxX and 0 to mMaxY through getXV and getYV, and back through setXV and setYV.
 * Sizes and both bitmaps are set in onSizeChanged, which reads the layout params rather than the
 * measured size. Drawing therefore needs a size change to have happened first. The ball offset
 * uses y pointing up, unlike screen coordinates.
 */
package com.valdelix.baselibrary.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.utils.BitmapUtils;
import com.valdelix.baselibrary.utils.LogUtils;
import com.valdelix.baselibrary.utils.ViewUtils;

public class RockerView extends View {

    private Context mContext;

    /**
     * ARGB colours with alpha 0x8F, so the default circles are semi-transparent.
     */
    private final int BALL_DEFAULT_COLOR = 0x8F3366FF;
    private final int BG_DEFAULT_COLOR = 0x8FECECEC;

    private Paint mPaint;

    private Bitmap mBitmapBg = null;
    private Bitmap mBitmapBall = null;

    /**
     * How far the ball centre may move from the view centre: half the active size minus half the
     * ball size.
     */
    private int mRadius;    //作動エリア　中心点から⚪
    /**
     * The smaller of width and height, so the round background fits a non-square view.
     */
    private int mActiveSize; // 操作エリアの大きさ
    private int mBallSize; // ボール大小
    private int canvasWidth, canvasHeight; // 幅と高さ

    //中心点座標
    private int[] centerCoord = new int[2];
    //ボール座標
    private int[] ballCoord = {0, 0};

    /**
     * Top of the output range; the centre maps to half of it, 127 when it is 255.
     */
    private int mMaxX = 255;
    private int mMaxY = 255;

    /**
     * Set only by a DOWN that hits near the ball; MOVE events are ignored unless it is set.
     */
    private boolean isPress = false; //ボールを動かすかどうか

    /**
     * When false, release recentres only x and y stays where it was left.
     */
    private boolean centre = true; //タッチアップ時にY座標も中心に戻すかどうか

    /**
     * When false, all touches go to View and the ball can be moved only through setXV/setYV.
     */
    private boolean manual = true; //手動操作可能

    public RockerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RockerView(Context context) {
        super(context);
        init(context, null);
    }

    /*
     * 背景画像を設定
     * @param id
     */
    public void setBackgroundId(int id) {
        // decodeResource gives null for ids that are not decodable bitmaps, and that case falls
        // back to the default grey circle.
        mBitmapBg = BitmapFactory.decodeResource(getResources(), id);
        if (null == mBitmapBg) {
            mPaint.setColor(BG_DEFAULT_COLOR);
            mBitmapBg = BitmapUtils.createCircle(mActiveSize, mPaint);
        } else {
            // A later size change resizes this bitmap again from its current size.
            mBitmapBg = BitmapUtils.resize(mBitmapBg, canvasWidth, canvasHeight);
        }
        Refresh();
    }


    private void init(Context context, AttributeSet attrs) {
        mContext = context;

        if (attrs != null) {

            TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.RockerView);
            mBitmapBg = BitmapUtils.drawable2Bitmap(styledAttributes.getDrawable(R.styleable.RockerView_bg_image));
            mBitmapBall = BitmapUtils.drawable2Bitmap(styledAttributes.getDrawable(R.styleable.RockerView_ball));

            // Ball size defaults to 40dp when the attribute is absent.
            mBallSize = (int) styledAttributes.getDimension(R.styleable.RockerView_ball_size, ViewUtils.dp2px(mContext, 40));
            styledAttributes.recycle();
        } else {
            mBallSize = ViewUtils.dp2px(mContext, 40);
        }
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    }

    public float getXV() {
        // Before the first size change there is no radius yet, so 0 is returned.
        if (mActiveSize <= 0) {
            return 0;
        }
        // xの値を計算する
        int x = ballCoord[0];
        // Integer arithmetic with mMaxX 255 and mRadius 40: x=40 gives 127+127=254, x=0 gives 127,
        // and x=-40 gives 0.
        int v = x * mMaxX / 2 / mRadius + mMaxX / 2;

        return v;
    }

    /**
     * Inverse of getXV: v=254 gives (127*40)/127 = 40. No clamp or redraw is done here; call
     * Refresh() afterwards.
     */
    public void setXV(int v) {

        // 値からボールのx座標を計算する
        ballCoord[0] = (v - mMaxX / 2) * mRadius / (mMaxX / 2);
    }

    public float getYV() {
        if (mActiveSize <= 0) {
            return 0;
        }

        int y = ballCoord[1];
        int v = y * mMaxY / 2 / mRadius + mMaxY / 2;

        return v;
    }

    public void setYV(int v) {

        // Same mapping as setXV with y up: a larger v puts the ball higher on screen.
        ballCoord[1] = (v - mMaxY / 2) * mRadius / (mMaxY / 2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        LogUtils.d("--onSizeChanged--");
        // Uses layout params, not w and h, so they must be exact pixel sizes, as RockerGroupView
        // sets them; a MATCH_PARENT value would be negative.
        canvasHeight = getLayoutParams().height;
        canvasWidth = getLayoutParams().width;
        mActiveSize = canvasWidth > canvasHeight ? canvasHeight : canvasWidth;

        // Example: 120px active size and a 40px ball give 40, so at full travel the ball's edge
        // touches the background's edge.
        mRadius = mActiveSize / 2 - mBallSize / 2;

        if (null != mBitmapBg) {
            mBitmapBg = BitmapUtils.resize(mBitmapBg, canvasWidth, canvasHeight);
        } else {
            mPaint.setColor(BG_DEFAULT_COLOR);
            mBitmapBg = BitmapUtils.createCircle(mActiveSize, mPaint);
        }

        if (null != mBitmapBall) {
            mBitmapBall = BitmapUtils.resize(mBitmapBall, mBallSize, mBallSize);
        } else {
            mPaint.setColor(BALL_DEFAULT_COLOR);
            mBitmapBall = BitmapUtils.createCircle(mBallSize, mPaint);
        }

        centerCoord[0] = canvasWidth / 2;
        centerCoord[1] = canvasHeight / 2;

    }


    @Override
    protected void onDraw(Canvas canvas) {

        final int ballCenterX = centerCoord[0] - mBallSize / 2 + ballCoord[0];
        // ballCoord[1] is subtracted because it counts upward, while canvas y grows downward.
        final int ballCenterY = centerCoord[1] - mBallSize / 2 - ballCoord[1];

        // The background is placed around the centre, so a square active area centres on
        // non-square views.
        canvas.drawBitmap(mBitmapBg, centerCoord[0] - mActiveSize / 2, centerCoord[1] - mActiveSize / 2, null);
        canvas.drawBitmap(mBitmapBall, ballCenterX, ballCenterY, null);

        super.onDraw(canvas);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (manual) {
            final int x = (int) event.getX();
            final int y = (int) event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A press counts only inside a square of half-side mActiveSize/2 around the
                    // ball's current position; other presses leave isPress false.
                    if (Math.abs(x - (centerCoord[0] + ballCoord[0])) < mActiveSize / 2
                            && Math.abs(y - (centerCoord[1] - ballCoord[1])) < mActiveSize / 2) {
                        isPress = true;
                        // The ball jumps straight to the finger, as an offset from the centre with
                        // y flipped to point up.
                        ballCoord[0] = x - centerCoord[0];
                        ballCoord[1] = centerCoord[1] - y;
                        LogUtils.print(Math.pow(ballCoord[0], 2) + Math.pow(ballCoord[1], 2) > Math.pow(mRadius, 2));
                        if (Math.pow(ballCoord[0], 2) + Math.pow(ballCoord[1], 2) > Math.pow(mRadius, 2)) {
                            // Outside the circle, the offset is scaled back onto it: radius 40 and
                            // offset (60,80) have distance 100, giving (24,32).
                            final float distance = (float) Math.sqrt(Math.pow(ballCoord[0], 2) + Math.pow(ballCoord[1], 2));
                            ballCoord[0] = (int) (ballCoord[0] / distance * mRadius);
                            ballCoord[1] = (int) (ballCoord[1] / distance * mRadius);
                        } else {
                            if (Math.abs(ballCoord[0]) > mRadius) {
                                ballCoord[0] = ballCoord[0] > 0 ? mRadius : -mRadius;
                            }
                            if (Math.abs(ballCoord[1]) > mRadius) {
                                ballCoord[1] = ballCoord[1] > 0 ? mRadius : -mRadius;
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (isPress) {
                        ballCoord[0] = x - centerCoord[0];
                        ballCoord[1] = centerCoord[1] - y;
                        if (Math.pow(ballCoord[0], 2) + Math.pow(ballCoord[1], 2) > Math.pow(mRadius, 2)) {
                            final float distance = (float) Math.sqrt(Math.pow(ballCoord[0], 2) + Math.pow(ballCoord[1], 2));
                            ballCoord[0] = (int) (ballCoord[0] / distance * mRadius);
                            ballCoord[1] = (int) (ballCoord[1] / distance * mRadius);
                        } else {
                            if (Math.abs(ballCoord[0]) > mRadius) {
                                ballCoord[0] = ballCoord[0] > 0 ? mRadius : -mRadius;
                            }
                            if (Math.abs(ballCoord[1]) > mRadius) {
                                ballCoord[1] = ballCoord[1] > 0 ? mRadius : -mRadius;
                            }
                        }
                    }
                    break;
                // On release x always returns to 0; y does so only when centre is set.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    ballCoord[0] = 0;
                    if (centre) {
                        ballCoord[1] = 0;
                    }
                    isPress = false;
                    break;
            }
            // Every event is consumed while manual is on, even a DOWN that missed the ball, so the
            // view keeps getting the gesture.
            invalidate();
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Pulls a ball offset from setXV/setYV back onto the circle: with range 255 and radius 40,
     * setting both to 255 gives (40,40), about 56.6 away, which becomes (28,28).
     */
    public void Refresh() {
        if (Math.pow(ballCoord[0], 2) + Math.pow(ballCoord[1], 2) > Math.pow(mRadius, 2)) {
            final float distance = (float) Math.sqrt(Math.pow(ballCoord[0], 2) + Math.pow(ballCoord[1], 2));
            ballCoord[0] = (int) (ballCoord[0] / distance * mRadius);
            ballCoord[1] = (int) (ballCoord[1] / distance * mRadius);
        }
        invalidate();
    }

    public void setCentre(boolean b) {
        this.centre = b;
        // Turning centring on also recentres the ball at once; turning it off leaves the ball
        // where it is.
        if (b) {
            ballCoord[0] = 0;
            ballCoord[1] = 0;
            Refresh();
        }
    }

    public void setManual(boolean b) {
        this.manual = b;
    }

    public int getMaxY() {
        return mMaxY;
    }

    /**
     * Changing the range does not move the ball; only the values that getYV and setYV map change.
     */
    public void setMaxY(int maxY) {
        this.mMaxY = maxY;
    }

    public int getMaxX() {
        return mMaxX;
    }

    public void setMaxX(int maxX) {
        this.mMaxX = maxX;
    }
}
