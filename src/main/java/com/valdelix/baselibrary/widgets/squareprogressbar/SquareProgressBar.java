/*
 * An ImageView that strokes a border around its picture over a share of the perimeter set by the
 * progress. The constructor makes the stroke white, and setWidth pads the content by the stroke
 * width so the picture sits inside the border. onDraw builds a closed rounded rectangle inset by
 * half the stroke, measures its length and draws only the segment from its start up to progress
 * percent of that length.
 */
package com.valdelix.baselibrary.widgets.squareprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image (the snapshot just taken) framed by a square progress border: the border runs
 * clockwise from the top-left corner over progress percent of the frame.
 */
public class SquareProgressBar extends ImageView {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final Path mPart = new Path();
    private final RectF mRect = new RectF();
    /**
     * In pixels, converted from dp by setWidth.
     */
    private float mStrokeWidth;
    private float mRadius;
    /**
     * Held between 0 and 100 by setProgress.
     */
    private int mProgress;
    private boolean mShowProgress = true;

    public SquareProgressBar(Context context) {
        this(context, null);
    }

    public SquareProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.WHITE);
        setWidth(4);
    }

    /**
     * Border width in dp.
     */
    public void setWidth(int width) {
        // Default of 4 dp at density 2.0 gives 8 px.
        mStrokeWidth = width * getResources().getDisplayMetrics().density;
        mPaint.setStrokeWidth(mStrokeWidth);
        // Padding is truncated to whole pixels, so a 7.5 px stroke gives 7 px.
        setPadding((int) mStrokeWidth, (int) mStrokeWidth, (int) mStrokeWidth, (int) mStrokeWidth);
        invalidate();
    }

    public void setColor(String color) {
        mPaint.setColor(Color.parseColor(color));
        invalidate();
    }

    public void setRoundedCorners(boolean rounded, float radius) {
        mRadius = rounded ? radius : 0;
        invalidate();
    }

    public void setProgress(int progress) {
        setProgress(progress, mShowProgress);
    }

    /**
     * @param showProgress whether the border is drawn at all
     */
    public void setProgress(int progress, boolean showProgress) {
        // 150 becomes 100 and -5 becomes 0.
        mProgress = Math.max(0, Math.min(100, progress));
        mShowProgress = showProgress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mShowProgress || mProgress == 0) {
            return;
        }
        float half = mStrokeWidth / 2;
        // The stroke is centred on the path, so insetting by half of it keeps the outer half from
        // being cut off at the view's edges.
        mRect.set(half, half, getWidth() - half, getHeight() - half);
        mPath.reset();
        mPath.addRoundRect(mRect, mRadius, mRadius, Path.Direction.CW);
        PathMeasure measure = new PathMeasure(mPath, true);
        mPart.reset();
        // A perimeter of 400 px at progress 25 gives the segment from 0 to 100 px; starting with a
        // move keeps a line from the origin out of the segment.
        measure.getSegment(0, measure.getLength() * mProgress / 100f, mPart, true);
        canvas.drawPath(mPart, mPaint);
    }
}
