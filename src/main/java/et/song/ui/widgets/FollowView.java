/*
 * Draws a translucent selection rectangle over other content and lets the user drag one out inside
 * a bounding area once touch handling is enabled with setTouch. A press inside drawRect clears the
 * old box and calls reFollow. Each move rebuilds the rectangle from the press point and clamps it
 * to drawRect. A release that passes the size and shape checks reports the box through follow; any
 * other release or a cancel clears it. The box, a label under it and its colour can also be set
 * directly, and onDraw paints whatever rect currently holds.
 */
package et.song.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

/**
 * 选框控件
 * 允许用户在绘图范围内框选一块矩形区域，选定后通过OnFollowListener回调
 */

public class FollowView extends View {
    /**
     * Receives follow on an accepted release and reFollow on each press inside drawRect; may be
     * null, in which case both calls are skipped.
     */
    private OnFollowListener onFollowListener;

    /**
     * Press point of the current drag; both are reset to 0 on release or cancel, and ACTION_MOVE
     * treats a zero value as no drag in progress.
     */
    private int downX, downY;
    private boolean touch = false;
    private boolean clean = false;
    /**
     * Minimum side length in pixels for an accepted box; stays 0 until the first release, when it
     * is derived from the view height.
     */
    private int minSize = 0;
    private Paint paint, paintFill, textPaint, drawPaint;
    /**
     * rect is the selection in view coordinates, shared by touch handling and drawing; drawRect
     * bounds where a drag may start and where the box may extend, and while it is null no drag can
     * begin.
     */
    private Rect rect, drawRect;
    private String text;
    /**
     * 是否绘制绘图范围的边框
     */
    private boolean showDrawRect = true;

    public FollowView(Context context) {
        super(context);
        init(context);

    }

    public FollowView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FollowView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
        paint.setColor(Color.GREEN);
        rect = new Rect();

        paintFill = new Paint();
        paintFill.setStyle(Paint.Style.FILL);
        paintFill.setColor(Color.GREEN);
        paintFill.setAlpha(50);

        textPaint = new Paint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(50);
        textPaint.setColor(Color.GREEN);
        textPaint.setStyle(Paint.Style.FILL);

        drawPaint = new Paint();
        drawPaint.setColor(0xffffff00);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeWidth(3);
        drawPaint.setPathEffect(new DashPathEffect(new float[]{20, 10}, 0));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When touch is off the method returns false, so the view does not consume the gesture.
        if (touch) {    //判断框选功能是否开启
            paint.setColor(Color.GREEN);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    //确定框选的起始边
                    if (drawRect == null || event.getX() < drawRect.left || event.getY() < drawRect.top
                            || event.getX() > drawRect.right || event.getY() > drawRect.bottom)
                        break;
                    // Only reached for a press inside drawRect; a press outside leaves downX and
                    // downY at 0, so the following moves do nothing.
                    downX = (int) event.getX();
                    downY = (int) event.getY();
                    rect.set(0, 0, 0, 0);
                    if (onFollowListener != null)
                        onFollowListener.reFollow();
                    break;
                case MotionEvent.ACTION_MOVE:
                    //检测用户在画布界面上的动作，进行边界确定
                    if (downX == 0 || downY == 0) break;
                    // Orders the corners so left is at most right and top at most bottom whichever
                    // way the finger moves; a press at (300,200) and a move to (100,500) give left
                    // 100, right 300, top 200, bottom 500.
                    if (event.getX() > downX) {
                        rect.left = downX;
                        rect.right = (int) event.getX();
                    } else {
                        rect.left = (int) event.getX();
                        rect.right = downX;
                    }
                    if (event.getY() > downY) {
                        rect.top = downY;
                        rect.bottom = (int) event.getY();
                    } else {
                        rect.top = (int) event.getY();
                        rect.bottom = downY;
                    }
                    // Clamps each edge to drawRect so the box never leaves the bounding area.
                    if (rect.left < drawRect.left)
                        rect.left = drawRect.left;
                    if (rect.top < drawRect.top)
                        rect.top = drawRect.top;
                    if (rect.right > drawRect.right)
                        rect.right = drawRect.right;
                    if (rect.bottom > drawRect.bottom)
                        rect.bottom = drawRect.bottom;
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    //确认框选框的大小
                    if (minSize == 0)
                        minSize = getHeight() * 80 / 720;
                    if (event.getAction() == MotionEvent.ACTION_UP && rect.bottom - rect.top > minSize && rect.right - rect.left > minSize) {
                        // Rejects boxes at least four times taller than wide: 400 tall by 100 wide
                        // gives 400/4 = 100 >= 100, so the box is cleared and a toast is shown.
                        if ((rect.bottom - rect.top) / 4 >= (rect.right - rect.left)) {
                            rect.set(0, 0, 0, 0);
                            Toast.makeText(getContext(), "Error!", Toast.LENGTH_SHORT).show();
                        } else if (onFollowListener != null)
                            onFollowListener.follow(rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);
                    } else
                        rect.set(0, 0, 0, 0);
                    // Ends the drag so later moves are ignored until the next accepted press.
                    downX = downY = 0;
                    break;
                default:
                    break;
            }
            invalidate();
        }

        return touch;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // setColor also sets alpha, so the fill alpha has to be applied again after copying the
        // stroke colour.
        paintFill.setColor(paint.getColor());
        paintFill.setAlpha(50);
        paint.setAlpha(220);
        canvas.drawRect(rect, paint);
        canvas.drawRect(rect, paintFill);
        if (showDrawRect && drawRect != null) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            canvas.drawRect(drawRect, drawPaint);   //在canvas上绘制边框
        }

        if (text != null && !text.isEmpty()) {
            textPaint.setColor(paint.getColor());
            // The label is centred horizontally on the box and drawn 50 px below its bottom edge.
            canvas.drawText(text, rect.centerX(), rect.bottom + 50, textPaint);
        }
    }

    public void setOnFollowListener(OnFollowListener onFollowListener) {
        this.onFollowListener = onFollowListener;
    }

    public void setTouch(boolean touch) {
        this.touch = touch;
    }

    public void cleanView() {
        rect.set(0, 0, 0, 0);
        text = null;
        invalidate();
    }

    public void setFollowRect(int x, int y, int width, int height) {
        rect.left = x;
        rect.top = y;
        rect.right = x + width;
        rect.bottom = y + height;
        invalidate();
    }

    /**
     * 设定选框
     *
     * @param rect 框
     */
    public void setFollowRect(Rect rect) {
        // Keeps the caller's Rect object itself, so later touch updates write into that same
        // instance.
        this.rect = rect;
        invalidate();
    }

    /**
     * Does not call invalidate; the new label appears on the next redraw, as with setColor and
     * setShowDrawRect.
     */
    public void setText(String text) {
        this.text = text;
    }

    public void setColor(int color) {
        this.paint.setColor(color);
    }

    public void setDrawRect(Rect drawRect) {
        this.drawRect = drawRect;
        invalidate();
    }

    public void setShowDrawRect(boolean showDrawRect) {
        this.showDrawRect = showDrawRect;
    }

    public interface OnFollowListener {
        /**
         * 确认选框事件
         *
         * @param x      框的左上角x坐标
         * @param y      框的左上角y坐标
         * @param width  框的宽度
         * @param height 框的高度
         */
        void follow(int x, int y, int width, int height);

        /**
         * 用户在绘图范围内按下时触发
         */
        void reFollow();
    }
}
