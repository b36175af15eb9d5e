/*
 * Draws a rounded track with a draggable knob image and a centered hint text, and reports a
 * completed slide to a listener. The constructor reads colors, text and the knob resource from
 * attributes. onLayout then builds the track rectangle and rescales the knob bitmap to the view
 * height; onDraw and onTouchEvent both need these, so layout must come before drawing and touch.
 * Touch events move mLocationX, the knob's left edge, and stretch mSlideRect behind it. Reaching
 * the right end fires onSuccess, while lifting early animates the knob back to zero.
 */
package com.valdelix.baselibrary.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valdelix.baselibrary.R;

/**
 * 滑动解锁控件
 */
public class SlideUnLockView extends View {

    /**
     * Paint for the hint text, also reused to draw the knob bitmap.
     */
    private Paint mPaint;

    //字体区域的范围
    private Rect mTipsTextRect = new Rect();

    //文字
    private String mText;
    private int mTextSize;
    private int mTextColor;

    //滑动解锁按钮
    private Bitmap mBallBitmap;
    /**
     * Left edge of the knob in view pixels; touch handling keeps it between 0 and view width minus
     * knob width, and onDraw clamps it again when drawing.
     */
    private float mLocationX;
    private int mBallId;

    private Paint mBackgroundPaint;
    private RectF mBackgroundRect;
    private int backgroundRadius;

    //默认状态背景颜色
    private int defaultColor;
    //滑动后背景颜色
    private int slideColor;

    private Paint mSlidePaint;
    /**
     * Filled part of the track, drawn in slideColor; it stays empty until the first move, so only
     * the background shows at first.
     */
    private RectF mSlideRect;

    /**
     * True only while a drag that started on the knob is under way; cleared on unlock so later
     * moves and the release are ignored.
     */
    private boolean dragable = false;

    private OnUnLockListener onUnLockListener;

    public SlideUnLockView(Context context) {
        this(context, null);
    }

    public SlideUnLockView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideUnLockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SlideUnLockView);
        defaultColor = array.getColor(R.styleable.SlideUnLockView_default_color, Color.GRAY);
        slideColor = array.getColor(R.styleable.SlideUnLockView_slide_color, Color.GREEN);
        // -1 marks a missing ball attribute, which the check below turns into an exception, since
        // every drawing and touch step needs the bitmap.
        mBallId = array.getResourceId(R.styleable.SlideUnLockView_ball, -1);
        mText = array.getString(R.styleable.SlideUnLockView_text);
        if (mText == null) {
            mText = "";
        }
        // The fallback is 12 raw pixels, not scaled by screen density.
        mTextSize = array.getDimensionPixelOffset(R.styleable.SlideUnLockView_text_size, 12);
        mTextColor = array.getColor(R.styleable.SlideUnLockView_text_color, Color.BLACK);
        array.recycle();

        if (mBallId == -1) {
            throw new RuntimeException("未设置滑动解锁图片");
        }
        init(context);
    }

    private void init(Context context) {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(mTextSize);
        mPaint.setColor(mTextColor);

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(defaultColor);

        mSlidePaint = new Paint();
        mSlidePaint.setColor(slideColor);
        mSlideRect = new RectF();
    }


    @Override
    protected void onDraw(Canvas canvas) {

        //画背景
        canvas.drawRoundRect(mBackgroundRect, backgroundRadius, backgroundRadius, mBackgroundPaint);
        canvas.drawRoundRect(mSlideRect, backgroundRadius, backgroundRadius, mSlidePaint);

        //计算传入的text的宽度和高度
        canvas.getClipBounds(mTipsTextRect);
        // The clip bounds give the canvas size used to center the text; the same Rect is then
        // overwritten with the text bounds.
        int cHeight = mTipsTextRect.height();
        int cWidth = mTipsTextRect.width();
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.getTextBounds(mText, 0, mText.length(), mTipsTextRect);
        // Subtracting the bounds' left and bottom offsets centers the visible glyphs rather than
        // the baseline origin: for a 300x60 canvas and text bounds 100 wide, 20 high with bottom
        // 4, x is 100 minus left and the baseline y is 30 + 10 - 4 = 36.
        float x = cWidth / 2f - mTipsTextRect.width() / 2f - mTipsTextRect.left;
        float y = cHeight / 2f + mTipsTextRect.height() / 2f - mTipsTextRect.bottom;

        //绘制提示文字
        canvas.drawText(mText, x, y, mPaint);

        int rightX = getWidth() - mBallBitmap.getWidth();
        //防止越界
        if (mLocationX < 0) {
            canvas.drawBitmap(mBallBitmap, 0, 0, mPaint);
        } else if (mLocationX > rightX) {
            canvas.drawBitmap(mBallBitmap, rightX, 0, mPaint);
        } else {
            canvas.drawBitmap(mBallBitmap, mLocationX, 0, mPaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        mBackgroundRect = new RectF(0, getPaddingTop(), getWidth(), getHeight() - getPaddingBottom());
        backgroundRadius = (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;

        //重新设置bitmap的大小
        if (mBallBitmap != null) {
            mBallBitmap.recycle();
        }

        // Decoded afresh on every layout, so scaling always starts from the source image and not
        // from an already scaled copy.
        mBallBitmap = BitmapFactory.decodeResource(getResources(), mBallId);

        int bHeight = mBallBitmap.getHeight();
        float scale = getHeight() * 1f / bHeight;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // Keeps at most a height-wide strip from the left, then scales it so its height matches
        // the view height: an 80x50 image in a 100-px-tall view is cropped to 50x50 and scaled by
        // 2 to 100x100.
        mBallBitmap = Bitmap.createBitmap(mBallBitmap, 0, 0, Math.min(bHeight, mBallBitmap.getWidth()), bHeight, matrix, true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float x = event.getX();
                // Only the x coordinate is tested against the knob's horizontal span.
                if (isTouchBall(x)) {
                    mLocationX = x - mBallBitmap.getWidth() / 2;
                    dragable = true;
                    invalidate();
                } else {
                    dragable = false;
                }
                // DOWN is consumed even when it misses the knob, so MOVE and UP events keep coming
                // to this view.
                return true;

            case MotionEvent.ACTION_MOVE:

                if (!dragable) {
                    return true;
                }

                int rightX = getWidth() - mBallBitmap.getWidth();

                resetLocationX(event.getX(), rightX);

                invalidate();

                //re-set slide rect
                float slidePosX = event.getX() + mBallBitmap.getWidth() / 2;
                // The fill ends half a knob past the finger, clamped to at least one knob width
                // and at most the view width; with a 100-px knob and touch x 30 it would end at
                // 80, so it is raised to 100.
                if (slidePosX < mBallBitmap.getWidth()) {
                    slidePosX = mBallBitmap.getWidth();
                } else if (slidePosX > getWidth()) {
                    slidePosX = getWidth();
                }
                mSlideRect.set(0, getPaddingTop(), slidePosX, getHeight() - getPaddingBottom());

                // Reaching the right end stops the drag, so onSuccess fires once per drag and the
                // release does not animate the knob back.
                if (mLocationX >= rightX) {
                    dragable = false;
                    invalidate();

                    if (onUnLockListener != null) {
                        onUnLockListener.onSuccess();
                    }
                }

                return true;

            case MotionEvent.ACTION_UP:
                if (!dragable) {
                    return true;
                }

                // After the return animation starts, control falls through to super.onTouchEvent.
                resetLock();
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 重置滑动
     */
    private void resetLock() {
        // Animates mLocationX from its current value to 0 over 300 ms, shrinking the fill along
        // with it on each frame.
        ValueAnimator animator = ValueAnimator.ofFloat(mLocationX, 0);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                mLocationX = (float) valueAnimator.getAnimatedValue();
                mSlideRect.set(getPaddingLeft(), getPaddingTop(), mLocationX + mBallBitmap.getWidth()-getPaddingRight(), getHeight()-getPaddingBottom());
                invalidate();
            }
        });
        animator.start();
    }

    /**
     * 重制X轴的位置
     *
     * @param x      当前手指移动到的位置
     * @param rightX 右侧的距离
     */
    private void resetLocationX(float x, float rightX) {
        // Centers the knob under the finger, then clamps its left edge to the range 0 to rightX.
        mLocationX = x - mBallBitmap.getWidth() / 2;
        if (mLocationX < 0) {
            mLocationX = 0;
        } else if (mLocationX > rightX) {
            mLocationX = rightX;
        }
    }

    /**
     * 判断是否触摸到了
     *
     * @param x 手指当前触摸到的位置
     * @return 是否触摸到了按钮
     */
    private boolean isTouchBall(float x) {
        float rightX = mLocationX + mBallBitmap.getWidth();
        float leftX = mLocationX;
        // The comparisons are strict, so a press exactly on either edge of the knob misses.
        return x < rightX && x > leftX;
    }

    public void setOnUnLockListener(OnUnLockListener onUnLockListener) {
        this.onUnLockListener = onUnLockListener;
    }

    public interface OnUnLockListener {
        /**
         * 滑动解锁成功
         */
        void onSuccess();
    }

    public void setText(String text) {
        mText = text;
        invalidate();
    }

}
