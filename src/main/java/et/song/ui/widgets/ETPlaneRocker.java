/*
 * Draws a touch joystick or, in mode 1, a drawn flight track that a plane image then follows. In
 * the default mode a drag moves a ball inside a background disc, kept within mRadius, and
 * getXV/getYV turn the ball offset into values from 0 to about mMaxX/mMaxY. In mode 1, touch moves
 * draw a line into an offscreen bitmap and queue points 10 px apart. On release, updatePlanePos
 * drains that queue every 40 ms through mHandler, moving the plane and setting ballCoord to a
 * 44-px direction vector. onSizeChanged has to run before drawing, because it sets the centre, the
 * radius and the scaled bitmaps.
 */
package et.song.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import et.song.vspfv.R;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ETPlaneRocker extends View
{
	private static final String TAG = null;
	private static final int BG_DEFAULT_COLOR=0x8FECECEC;
	private static final int BALL_DEFAULT_COLOR=0x8F3366FF;
	private int[] centerCoord=new int[2];
	/**
	 * Ball offset from the view centre in pixels, with y positive upward, so drawing subtracts it
	 * from the centre y.
	 */
	private int[] ballCoord={0,0};
	private int[] planeCoord={0,0};
	private DisplayMetrics dm;
	private  int mBallSize;
	private int mMarginSize;
	private int mRadius;
	/**
	 * These bitmaps are static, so every instance shares them; the constructor loads them only
	 * while they are null, and onSizeChanged replaces them with resized copies.
	 */
	private static Bitmap mBitmapBg;
	private static Bitmap mBitmapBall;
	private static Bitmap mBitmapPlane;
	private Paint mPaint;
	private Context mContext;
	private int canvasWidth;
	private int canvasHeight;
	private int mActiveSize;
	/**
	 * Output range for getXV/getYV: the centre maps to mMaxX / 2, which is 127 for 255.
	 */
	private int mMaxX = 255;
	private int mMaxY = 255;
	private boolean ismLock = true; //是否在锁定模式x
	private boolean ismManual = true; //是否在手动模式x
	private boolean isPress = false;
	private int mode=0;
	/**
	 * Alternates between 0 and 1 so that queued points are consumed in pairs to get a heading.
	 */
	private int pointIdx = 0;
	/**
	 * An int accumulator, so the += of a float segment length truncates on each ACTION_MOVE.
	 */
	private int pointLength = 0;
	final int GUIJI_STATUS_DRAW_OVER=0;
	final int GUIJI_STATUS_DRAW_LINE=1;
	final int GUIJI_STATUS_DRAW_PLANE=2;
	private int planeStatus=GUIJI_STATUS_DRAW_OVER;	
	private float startX;
	private float startY;
	private Canvas mPlaneBitmapCanvas=null;
	private Bitmap mLineBitmap = null;
	private Paint mPlanePaint=null;
	private trackPoint PointNoOne = new trackPoint();
	private trackPoint PointNoFive = new trackPoint();
	
	public ETPlaneRocker(Context context) {
		this(context, null);
	}
	
	public ETPlaneRocker(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext=context;
		initView();
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ETRockerView);
        if (mBitmapBg == null) {
			mBitmapBg = drawable2Bitmap(ta.getDrawable(R.styleable.ETRockerView_bgc));
		}
		if (mBitmapBall == null) {
			mBitmapBall = drawable2Bitmap(ta.getDrawable(R.styleable.ETRockerView_ballc));
		}
		mBallSize = (int) ta.getDimension(R.styleable.ETRockerView_ballSize, dip2px(40));
		mMarginSize = (int) ta.getDimension(R.styleable.ETRockerView_margin, dip2px(10));
		ta.recycle();
		if (mBitmapPlane == null) {
			mBitmapPlane = BitmapFactory.decodeResource(getResources(), R.drawable.plane_track);
		}
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}
	
	private void initView() {  
		dm = new DisplayMetrics();
		((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
	}
	
	/**
	 * Returns 0 until layout has given mActiveSize a positive value. In the joystick mode, integer
	 * math runs left to right: with mRadius 100, offsets of 100, 0 and -100 give 254, 127 and 0.
	 * In mode 1 the ±44 heading is simply shifted by 127.
	 */
	public float getXV() {
		int tmpX = 0;
		if (mActiveSize > 0) {
			if (mode==1) {
				tmpX = ballCoord[0] + mMaxX / 2;
			} else {
				tmpX = (ballCoord[0] * mMaxX / 2 / mRadius) + mMaxX / 2;
			}
		}
		return tmpX;
	}
	
	/**
	 * Inverse of getXV: with mRadius 100, x = 254 gives (127 * 100) / 127 = 100. A value of mMaxX
	 * below 2 makes the divisor zero. Call Refresh afterwards to keep the ball inside the circle
	 * and redraw.
	 */
	public void setXV(int x) {
		ballCoord[0] = (x - mMaxX / 2) * mRadius / (mMaxX / 2);
	}
	
	public float getYV() {
		int tmpY = 0;
		if (mActiveSize > 0) {
			if (mode==1) {
				tmpY = ballCoord[1] + mMaxY / 2;
			} else {
				tmpY = (ballCoord[1] * mMaxY / 2 / mRadius) + mMaxY / 2;
			}
		}
		return tmpY;
	}
	
	public void setYV(int y) {
		ballCoord[1] = (y - mMaxY / 2) * mRadius / (mMaxY / 2);
	}
	
	/**
	 * Because the field is static, the new bitmap applies to every instance and is rescaled at the
	 * next size change.
	 */
	public void setBitmapBg(Bitmap bitmapBg) {
		ETPlaneRocker.mBitmapBg = bitmapBg;
	}

	public void setBitmapBall(Bitmap bitmapBall) {
		ETPlaneRocker.mBitmapBall = bitmapBall;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		canvasHeight = h;
		canvasWidth = w;
		// The shorter side sets the disc. For example, 300x400 with a 20 px margin and an 80 px
		// ball gives mActiveSize 280 and mRadius 140 - 40 = 100, so the ball's edge stays inside
		// the disc.
		int onDrawSize = canvasWidth > canvasHeight ? canvasHeight : canvasWidth;
		mActiveSize = onDrawSize - mMarginSize;
		mRadius = mActiveSize / 2 - mBallSize / 2;
		// A missing or unsupported drawable falls back to a plain translucent circle in the
		// default colour.
		if (mBitmapBg == null) {
			mPaint.setColor(BG_DEFAULT_COLOR);
			mBitmapBg = CreateCircle(mActiveSize,mPaint);
		} else {
			mBitmapBg = resizeImage(mBitmapBg, canvasWidth - mMarginSize, canvasHeight - mMarginSize);
		}
		if (mBitmapBall == null) {
			mPaint.setColor(BALL_DEFAULT_COLOR);
			mBitmapBall = CreateCircle(mBallSize, mPaint);
		} else {
			mBitmapBall = resizeImage(mBitmapBall, mBallSize, mBallSize);
		}
		if (mBitmapPlane != null) {
			mBitmapPlane = resizeImage(mBitmapPlane,mBallSize,mBallSize);
		}
		centerCoord[0] = canvasWidth / 2;
		centerCoord[1] = canvasHeight / 2;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		if(mode == 1){
			int planeX;
			int planeY;
			// Top-left corner of the plane image, so that the image is centred on the track point.
			planeX = centerCoord[0] - mBallSize / 2 +planeCoord[0];
			planeY = centerCoord[1] - mBallSize / 2 -planeCoord[1];
			if(mLineBitmap != null && mPlanePaint != null){
				// mLineBitmap is ALPHA_8, so it is drawn in the colour of mPlanePaint, which is
				// blue.
				canvas.drawBitmap(mLineBitmap, 0, 0, mPlanePaint);
			}
			if(planeStatus == GUIJI_STATUS_DRAW_PLANE){
				canvas.drawBitmap(mBitmapPlane, planeX, planeY, null);
			}
			// The line is cleared only after being drawn, so it stays visible until the next frame
			// after the queue empties.
			if(queue.isEmpty()){
				if(mPlaneBitmapCanvas != null){
					mPlaneBitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); 
				}
			}
		}else{
			int tempX = centerCoord[0] - mBallSize / 2 + ballCoord[0];
			int tempY = centerCoord[1] - mBallSize / 2 - ballCoord[1];
			canvas.drawBitmap(mBitmapBg, centerCoord[0] - mActiveSize / 2, centerCoord[1] - mActiveSize / 2, null);
			canvas.drawBitmap(mBitmapBall, tempX, tempY, null);
		}
		super.onDraw(canvas);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves the event unconsumed while manual input is off.
		if (!ismManual) {
			return false;
		} else {
			int pupX = (int) event.getX();
			int pupY = (int) event.getY();
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// The grab test is a square of half the disc size around the ball's current
				// position, not a circle.
				if (Math.abs(pupX - (centerCoord[0] + ballCoord[0])) < mActiveSize / 2
						&& Math.abs(pupY - (centerCoord[1] - ballCoord[1])) < mActiveSize / 2) {
					isPress = true;
				}
				if(mode==1){
					// Starting a new stroke discards any track that has not yet been played back.
					if(!queue.isEmpty())
						queue.clear();
					planeStatus = GUIJI_STATUS_DRAW_LINE;
					startX = event.getX();
					startY = event.getY();
					if(mLineBitmap == null){
						// Created lazily at the first stroke, at the canvas size known at that
						// moment.
						mLineBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ALPHA_8);  //设置成和画布一样大小
						mPlaneBitmapCanvas = new Canvas(mLineBitmap);
						mPlanePaint = new Paint();
						mPlanePaint.setColor(Color.BLUE); 
						mPlanePaint.setStrokeWidth(10);
					}
					
					
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if(mode==1){
					// Removing any pending run first keeps a single playback chain running,
					// restarted from the head of the queue.
					mHandler.removeCallbacks(updatePlanePos);
					mHandler.post(updatePlanePos);
				}else{
					ballCoord[0] = 0;
					// x always recentres; y recentres only when lock mode is on, so an unlocked y
					// stays where it was released.
					if (ismLock) {
						ballCoord[1] = 0;
					}
				}
				isPress = false;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if(mode==1){
					float endX = event.getX();
					float endY = event.getY();
					if(mPlaneBitmapCanvas != null){
						mPlaneBitmapCanvas.drawLine(startX, startY, endX, endY, mPlanePaint);
					}
					float pointAt1And2 = (float) Math.sqrt(Math.pow((endX - startX), 2) +
							              Math.pow((endY - startY), 2));
					pointLength += pointAt1And2;
					// Once 10 px have accumulated, points are laid along the current segment from
					// its start, spaced 10 px, and any remainder is dropped. For example, 25 px
					// gives 2 points, at 0 and 10 px.
					if(pointLength >= 10 ){
						int pointNum = pointLength / 10;  //根据距离生成10号点的个数
						float kSin = (float) (( endY - startY) / pointAt1And2);
						float kCos = (float) (( endX - startX) / pointAt1And2); 
						for(int i = 0;i < pointNum;i ++){
							trackPoint tempPoint = new trackPoint();
							tempPoint.x = (int)startX + kCos*10*i;
							tempPoint.y = (int)startY + kSin*10*i;
							try {
								// Checking capacity first means put never blocks on the UI thread;
								// points beyond 5000 are lost.
								if(queue.remainingCapacity() != 0){
									queue.put(tempPoint);
								}
								
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						pointLength = 0;
					}
					startX = endX;
					startY = endY;
				}else{
					if (isPress) {
						ballCoord[0] = pupX - centerCoord[0];
						ballCoord[1] = centerCoord[1] - pupY;
						if(mode != 1){
							// Outside the circle the offset is scaled onto it. For example, (120,
							// 160) has length 200, and with mRadius 100 it becomes (60, 80).
							if (Math.pow(ballCoord[0], 2) + Math.pow(ballCoord[1], 2) > Math.pow(mRadius, 2)) {
								float tempUN = (float) Math.sqrt(Math.pow(ballCoord[0], 2) + Math.pow(ballCoord[1], 2));
								ballCoord[0] = (int) (ballCoord[0] / tempUN * mRadius);
								ballCoord[1] = (int) (ballCoord[1] / tempUN * mRadius);
							} else {
								if (Math.abs(ballCoord[0]) > mRadius) {
									ballCoord[0] = ballCoord[0] > 0 ? mRadius : -mRadius;
								}
								if (Math.abs(ballCoord[1]) > mRadius) {
									ballCoord[1] = ballCoord[1] > 0 ? mRadius : -mRadius;
								}
							}
						}
					}
				}
			}
			invalidate();
			return true;
		} 
	}
	
	/**
	 * Clamps a ball set through setXV/setYV onto the circle, then redraws.
	 */
	public void Refresh() {
		if (Math.pow(ballCoord[0], 2) + Math.pow(ballCoord[1], 2) > Math.pow(mRadius, 2)) {
			float tempUN = (float) Math.sqrt(Math.pow(ballCoord[0], 2) + Math.pow(ballCoord[1], 2));
			ballCoord[0] = (int) (ballCoord[0] / tempUN * mRadius);
			ballCoord[1] = (int) (ballCoord[1] / tempUN * mRadius);
		}
		invalidate();
	}
	
	public boolean isLock() {
		return ismLock;
	}

	public void setLock(boolean ismLock) {
		this.ismLock = ismLock;
		if (this.ismLock) {
			ballCoord[0] = 0;
			ballCoord[1] = 0;
			Refresh();
		}
	}
	
	public boolean isManual() {
		return ismManual;
	}

	public void setManual(boolean ismManual) {
		this.ismManual = ismManual;
	}

	public int getMaxY() {
		return mMaxY;
	}

	public void setMaxY(int mMaxY) {
		this.mMaxY = mMaxY;
	}

	public int getMaxX() {
		return mMaxX;
	}

	public void setMaxX(int mMaxX) {
		this.mMaxX = mMaxX;
	}

	/**
	 * Sets anti-aliasing on the caller's paint. For size 80, tempR is (int)(√12800 / 2) = 56,
	 * which is more than half the side.
	 */
	private static Bitmap CreateCircle(int size, Paint mPaint) {
		Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvasTemp = new Canvas(bmp);
		Rect rect = new Rect(0, 0, size, size);
		RectF rectF = new RectF(rect);
		mPaint.setAntiAlias(true);
		canvasTemp.drawARGB(0, 0, 0, 0);
		int tempR = (int) (Math.sqrt(size * size * 2.0) / 2);
		canvasTemp.drawRoundRect(rectF, tempR, tempR, mPaint);
		canvasTemp.drawBitmap(bmp, rect, rect, mPaint);
		return bmp;
	}
	
	/**
	 * BitmapDrawable hands back its own bitmap. A nine-patch is rendered at its intrinsic size,
	 * using RGB_565 only when it is opaque. Other types return null, which triggers the default
	 * circle.
	 */
	private Bitmap drawable2Bitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		} else if(drawable instanceof NinePatchDrawable){
			Bitmap bitmap = Bitmap.createBitmap(
					drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight(),
					drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			drawable.draw(canvas);
			return bitmap;
		} else {
			return null;
		}
	}

	/**
	 * Scales each axis on its own to exactly w×h with filtering. For example, 100x50 becomes 40x40
	 * through factors 0.4 and 0.8.
	 */
	public static Bitmap resizeImage(Bitmap bitmap, int w, int h) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Matrix matrix = new Matrix();
		float scalewidth = ((float) w / width);
		float scaleheight = ((float) h / height);
		matrix.postScale(scalewidth, scaleheight);
		Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		return newbmp;
	}
	
	private int dip2px(float dipValue) {
		// Uses the physical horizontal dpi, not density: xdpi 320 turns 40 dip into 80 px.
		final float scale = dm.xdpi / 160.0f;
		return (int) (dipValue * scale);
	}
	
	public void setMode(int mode){
		this.mode=mode;
		invalidate();
	}

	public int getMode(){
		return mode;
	}
	
	/**
	 * The no-argument Handler is bound to the looper of the thread that builds the view, so
	 * invalidate and the field writes run there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				trackPoint pointData = (trackPoint)msg.obj;
				// Converts a screen point into a centre-relative offset with y positive upward,
				// matching planeCoord in onDraw.
				planeCoord[0] = (int) (pointData.x - centerCoord[0]);
				planeCoord[1] = (int) (centerCoord[1] - pointData.y);
				planeStatus = GUIJI_STATUS_DRAW_PLANE;   //重绘飞机
				invalidate();
				break;
			case 3:
				// Track finished: the plane returns to centre and the ball resets with the same
				// lock rule as ACTION_UP.
				planeCoord[0] =  0;
				planeCoord[1] =  0;
				ballCoord[0] = 0;
				if (ismLock) {
					ballCoord[1] = 0;
				}
				invalidate();
				break;
			default:
				break;
			}
		}
	};
	
	//航迹模式，软件在收到touchdown~touchup期间收到touchmove的点；  触摸模式，摇杆在touchmove后更新位置
	private class trackPoint {//航迹点类
		float x;
		float y;
	}
	/**
	 * Filled by ACTION_MOVE, cleared on ACTION_DOWN, and drained by updatePlanePos.
	 */
	final BlockingQueue<trackPoint> queue = new LinkedBlockingQueue<trackPoint>(5000);// 堵塞队列
	Runnable updatePlanePos = new Runnable() {  //画航线的实时显示内容
        @Override
        public void run() {
        	// Leaving mode 1 empties the queue, so the next run takes the reset path and stops the
        	// chain.
        	if(mode != 1){
        		queue.clear();
        	}
        	if(queue.isEmpty()){
				planeStatus = GUIJI_STATUS_DRAW_OVER;
				pointIdx = 0;
				Message msg = new Message();
				msg.what = 3;   //手机界面更新信息（至初始点）
				mHandler.sendMessage(msg);
				return;
			}
    		trackPoint point = queue.poll();
			if(pointIdx == 0){
    			PointNoOne = point;
    		}else if(pointIdx == 1){
    			PointNoFive = point;
    			float pointAt1And2 = (float) Math.sqrt(Math.pow((PointNoFive.x - PointNoOne.x), 2) +
		              					Math.pow((PointNoFive.y - PointNoOne.y), 2));
    			// Screen y grows downward, so the first y minus the second gives an upward
    			// component. For example, (100,200) to (100,190) gives kCos 1 and kSin 0, so
    			// ballCoord is (0, 44).
    			float kCos = (float)((PointNoOne.y - PointNoFive.y) / pointAt1And2);
    			float kSin = (float)((PointNoFive.x - PointNoOne.x) / pointAt1And2);
				ballCoord[0] = (int)(kSin*44);
				ballCoord[1] = (int)(kCos*44);
    		}
			pointIdx ++;
			if(pointIdx > 1){
				pointIdx = 0 ;
			}
			Message msg = new Message();
			msg.obj = point;
			msg.what = 1;   //手机界面更新信息
			mHandler.sendMessage(msg);
			// Reposting every 40 ms plays 25 points a second, about 250 px/s at 10 px spacing.
			mHandler.postDelayed(updatePlanePos, 40);
        }                 
    };
}
