/*
 * Records a finger-drawn line as evenly spaced points in a queue, draws the line into an
 * off-screen alpha bitmap, and after the finger lifts moves a plane image along those points.
 * onTouchEvent fills the queue and the line bitmap. On ACTION_UP it starts updatePlanePos, which
 * polls one point every 40 ms and hands it to mHandler. Message 1 sets the plane offset, and
 * message 3 resets the plane and ball offsets to the centre. onDraw paints the line bitmap, paints
 * the plane while in the plane state, and wipes the line bitmap once the queue is empty.
 */
package com.valdelix.baselibrary.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.utils.ViewUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 绘制手指轨迹，并让飞机沿轨迹移动
 */
public class TrackView extends View
{

    /**
     * View centre in pixels, set in onSizeChanged; the plane and ball offsets are measured from it
     * with y pointing up.
     */
    private int[] centerCoord = new int[2];
    private int[] ballCoord = new int[]{0, 0};
    /**
     * Plane offset from the centre with y flipped upward, so a track point at (cx + 30, cy - 20)
     * gives (30, 20).
     */
    private int[] planeCoord = new int[]{0, 0};
    private int canvasWidth;
    private int canvasHeight;
    private int mRadius;
    private Bitmap planeBitmap;
    private int planeSize;
    private trackPoint PointNoOne = new trackPoint();//用于计算方向的第一点
    private trackPoint PointNoFive = new trackPoint();//用于计算方向的第二点
    /**
     * Range of the external X/Y values used by getXV/setXV; half of each range maps to a ball
     * offset of 0.
     */
    private int mMaxX = 255, mMaxY = 255;
    private boolean isPress = false;

    private Paint mPaint;
    private float startX;
    private float startY;
    private int pointIdx = 0;//获取的点的用途记录
    private float pointLength = 0;//记录两个点之间的距离
    private int level = 1;

    //是否全部画完
    final int GUIJI_STATUS_DRAW_OVER = 0;
    //正在画
    final int GUIJI_STATUS_DRAW_LINE = 1;
    //画完线，显示移动的飞机
    final int GUIJI_STATUS_DRAW_PLANE = 2;

    //当前画线状态
    private int planeStatus = GUIJI_STATUS_DRAW_OVER;
    private Canvas mPlaneBitmapCanvas = null;
    /**
     * Created lazily on the first touch down at the view's size, so onSizeChanged must have run
     * with a nonzero size first; ALPHA_8 stores only coverage, and mPlanePaint's blue supplies the
     * colour when it is drawn.
     */
    private Bitmap mLineBitmap = null;
    private Paint mPlanePaint = null;
    private Context mContext;

    public TrackView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.mContext = context;
        planeSize = ViewUtils.dp2px(mContext, 40);
        if (planeBitmap == null)
        {
            planeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.plane_track);
        }
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public float getXV()
    {
        // Shifts the raw ball offset by half the range; unlike setXV, it does not scale by
        // mRadius.
        return ballCoord[0] + mMaxX / 2;
    }

    public void setXV(int x)
    {
        // Maps 0..mMaxX linearly onto -mRadius..mRadius with integer division: with mMaxX 255 and
        // mRadius 60, x = 255 gives 128 * 60 / 127 = 60 and x = 0 gives -60.
        ballCoord[0] = (x - mMaxX / 2) * mRadius / (mMaxX / 2);
    }

    public float getYV()
    {
        return ballCoord[1] + mMaxY / 2;
    }

    public void setYV(int y)
    {
        ballCoord[1] = (y - mMaxY / 2) * mRadius / (mMaxY / 2);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        canvasHeight = h;
        canvasWidth = w;
        // Refresh limits ball offsets to this radius, and setXV/setYV scale to it.
        mRadius = (planeSize / 2);
        if (planeBitmap != null)
        {
            // Rescales the current bitmap, so each size change resamples the already scaled image.
            planeBitmap = resizeImage(planeBitmap, planeSize, planeSize);
        }
        centerCoord[0] = canvasWidth / 2;
        centerCoord[1] = canvasHeight / 2;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // planeCoord[0] is point.x minus the centre x, so x works out to point.x - planeSize / 2
        // and the plane is centred on the track point; y does the same after undoing the upward
        // flip.
        final int x = centerCoord[0] - planeSize / 2 + planeCoord[0];
        final int y = centerCoord[1] - planeSize / 2 - planeCoord[1];



        // Both exist only after the first ACTION_DOWN.
        if (mLineBitmap != null && mPlanePaint != null)
        {
            canvas.drawBitmap(mLineBitmap, 0, 0, mPlanePaint);
        }


        if (planeStatus == GUIJI_STATUS_DRAW_PLANE)
        {
            canvas.drawBitmap(planeBitmap, x, y, null);
        }

        // The clear runs after the line has been drawn for this frame, so the line stays visible
        // until the next redraw; once updatePlanePos has consumed all points, the trail
        // disappears.
        if (queue.isEmpty() && mPlaneBitmapCanvas != null)
        {
            mPlaneBitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }

        super.onDraw(canvas);
    }

    public void setLevel(int level)
    {
        this.level = level;
    }


    private class trackPoint
    {
        float x;
        float y;
    }

    /**
     * Shared between onTouchEvent, which puts points, and updatePlanePos, which polls them; once
     * 5000 points are queued, the remainingCapacity check drops further points.
     */
    final BlockingQueue<trackPoint> queue = new LinkedBlockingQueue<trackPoint>(5000);

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        final int x = (int) event.getX();
        final int y = (int) event.getY();

        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            //判断touch down的时候队列是否是空，如果不是空则需要把队列中的数据清空
            if (!queue.isEmpty())
            {
                queue.clear();
            }
            // Stops any plane run still in progress so the new stroke starts from a fresh queue.
            mHandler.removeCallbacks(updatePlanePos);
            planeStatus = GUIJI_STATUS_DRAW_LINE;
            startX = event.getX();
            startY = event.getY();
            if (mLineBitmap == null)
            {
                mLineBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ALPHA_8);
                mPlaneBitmapCanvas = new Canvas(mLineBitmap);
                mPlanePaint = new Paint();
                mPlanePaint.setColor(Color.BLUE);
                mPlanePaint.setStrokeWidth(10f);
            }



        }
        else if (event.getAction() == MotionEvent.ACTION_UP)
        {
            // Starts the plane run; the first point is shown right away.
            mHandler.post(updatePlanePos);

            //当手指抬起，把isPress设置为false
            isPress = false;
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            final float currentX = event.getX();
            final float currentY = event.getY();

            //画此时用户手指画的线
            if (mPlaneBitmapCanvas != null)
            {
                mPlaneBitmapCanvas.drawLine(startX, startY, currentX, currentY, mPlanePaint);
            }

            //计算此刻两个点的距离
            float tmplength = (float) Math.sqrt((Math.pow(currentX - startX, 2) + Math.pow(currentY - startY, 2)));
            //距离和上一次保存的队列中两个点之间的距离累加
            pointLength += tmplength;
            int pointnum = 0;
            //如果两个点的长度大于等于10的话，就需要计算两个点之间的距离，然后在此之间插入多个点
            if (pointLength >= 10)
            {
                // Adds one point per full 10 px accumulated, so 25 px gives 2 points; the 5 px
                // remainder is lost when pointLength is reset below.
                pointnum = (int) (pointLength / 10);

                // Unit direction of the current move only, even when pointLength includes earlier
                // short moves.
                float ky = (currentY - startY) / tmplength;
                float kx = (currentX - startX) / tmplength;
                for (int i = 0; i < pointnum; i++)
                {
                    trackPoint onetmppoint = new trackPoint();
                    // Points start at the previous touch position and step 10 px along the
                    // segment, so a 25 px move right from (100, 50) yields (100, 50) and (110,
                    // 50).
                    onetmppoint.x = (int) startX + kx * 10 * i;
                    onetmppoint.y = (int) startY + ky * 10 * i;
                    try
                    {
                        // When the queue is full, the point is skipped instead of blocking the
                        // touch thread inside put.
                        if (queue.remainingCapacity() != 0)
                        {
                            queue.put(onetmppoint);
                        }
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                pointLength = 0;
            }

            //把当前这个点保存到上一个点中，和下一个点时做距离和斜率的计算
            startX = currentX;
            startY = currentY;

            //isPress为true时即按下时，球跟随touch的坐标移动
            if (isPress)
            {
                ballCoord[0] = x - centerCoord[0];
                ballCoord[1] = centerCoord[1] - y;
            }
        }
        invalidate();
        return true;
    }

    /**
     * 把ball的坐标限制在半径范围内
     */
    public void Refresh()
    {
        // Example: a ball at (60, 80) with mRadius 50 has length 100, so it is pulled in to (30,
        // 40) on the circle.
        if (Math.pow(ballCoord[0], 2) + Math.pow(ballCoord[1], 2) > Math.pow(mRadius, 2))
        {
            //根据Math计算直角三角形的边长来计算出X,Y的坐标
            float bl = (float) Math.sqrt(Math.pow(ballCoord[0], 2) + Math.pow(ballCoord[1], 2));
            float kx = ballCoord[0] / bl;
            ballCoord[0] = (int) (kx * mRadius);
            float ky = ballCoord[1] / bl;
            ballCoord[1] = (int) (ky * mRadius);
        }
        //invalidate()重绘view
        invalidate();
    }


    /**
     * Built with the no-argument constructor, so messages run on the looper of the thread that
     * creates the view.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // what 1 carries one track point and shows the plane there.
                case 1:
                    trackPoint onepoint = (trackPoint) msg.obj;
                    planeCoord[0] = (int) (onepoint.x - centerCoord[0]);
                    planeCoord[1] = (int) (centerCoord[1] - onepoint.y);
                    planeStatus = GUIJI_STATUS_DRAW_PLANE;
                    invalidate();
                    break;
                // what 3 returns the plane and ball to the centre.
                case 3:
                    planeCoord[0] = 0;
                    planeCoord[1] = 0;
                    ballCoord[0] = 0;
                    ballCoord[1] = 0;
                    invalidate();
                    break;
            }

        }
    };
    Runnable updatePlanePos = new Runnable()
    {

        @Override
        public void run()
        {
            // Queue drained: ends the plane state and schedules the reset after 500 ms per level
            // above 1; levels outside 1..5 send no reset, and the plane stays hidden with its last
            // offsets.
            if (queue.isEmpty())
            {
                planeStatus = GUIJI_STATUS_DRAW_OVER;
                pointIdx = 0;
                Message msg = new Message();
                msg.what = 3;
                switch (level)
                {
                    case 1:
                        mHandler.sendMessage(msg);
                        break;
                    case 2:
                        mHandler.sendMessageDelayed(msg, 500);
                        break;
                    case 3:
                        mHandler.sendMessageDelayed(msg, 1000);
                        break;
                    case 4:
                        mHandler.sendMessageDelayed(msg, 1500);
                        break;
                    case 5:
                        mHandler.sendMessageDelayed(msg, 2000);
                        break;
                }
                return;
            }
            // Consecutive points alternate between the first and second slot, so the ball
            // direction is refreshed every second point, from a pair 10 px apart on the same
            // segment.
            trackPoint onepoint = queue.poll();
            if (pointIdx == 0)
            {
                PointNoOne = onepoint;
            }
            else if (pointIdx == 1)
            {
                PointNoFive = onepoint;

                // Unit vector from the first point to the second, with y flipped upward; for
                // example, points (100, 50) then (110, 50) give (1, 0).
                float px = PointNoFive.x - PointNoOne.x;
                float py = PointNoOne.y - PointNoFive.y;//原点在原来的基础上进行上下翻转
                float pl = (float) Math.sqrt(Math.pow(PointNoFive.x - PointNoOne.x, 2) + Math.pow(PointNoFive.y - PointNoOne.y, 2));
                py = py / pl;
                px = px / pl;

                // Places the ball 44 px along that direction, so the example above gives (44, 0).
                ballCoord[0] = (int) (px * 44);
                ballCoord[1] = (int) (py * 44);
            }
            pointIdx++;
            if (pointIdx > 1)
            {
                pointIdx = 0;
            }
            Message msg = new Message();
            msg.obj = onepoint;
            msg.what = 1;
            mHandler.sendMessage(msg);

            // Reposting itself moves the plane one point every 40 ms until the queue is empty or a
            // new touch down removes the callback.
            mHandler.postDelayed(updatePlanePos, 40);
        }
    };

    public int getMaxY()
    {
        return mMaxY;
    }

    public void setMaxY(int mMaxY)
    {
        this.mMaxY = mMaxY;
    }

    public int getMaxX()
    {
        return mMaxX;
    }

    public void setMaxX(int mMaxX)
    {
        this.mMaxX = mMaxX;
    }

    /**
     * 把Bitmap缩放到指定大小
     */
    public static Bitmap resizeImage(Bitmap src, int w, int h)
    {
        int width = src.getWidth();
        int height = src.getHeight();
        Matrix matrix = new Matrix();
        // Uses independent x and y factors, so the aspect ratio is not kept: scaling 200 x 100 to
        // 80 x 80 uses 0.4 and 0.8.
        matrix.postScale((float) w / width, (float) h / height);
        return Bitmap.createBitmap(src, 0, 0, width, height, matrix, true);
    }
}
