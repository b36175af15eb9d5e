/*
 * Draws an on-screen joystick and reports its position as values centred on half of a configurable
 * maximum. In joystick mode a ball follows the finger inside a circle and springs back on release.
 * In trace mode (mode 1) the finger draws a line that is sampled into a queue of points, then
 * replayed every 40 ms through a Handler that moves a plane image and sets the ball to the replay
 * direction. onSizeChanged must run before drawing or touch, since it sets the radius, centre and
 * scaled bitmaps; the three bitmaps are static, so every instance shares them.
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

public class ETLeftRocker extends View {

	private static final String TAG = null;

	private Context mContext;

	/**
	 * Fallback colours for the circles built by CreateCircle when no drawable is supplied.
	 */
	private static final int BALL_DEFAULT_COLOR = 0x8f3366ff;
	private static final int BG_DEFAULT_COLOR = 0x8fececec;

	/**
	 * All offsets are relative to centerCoord with y pointing up, so drawing subtracts the y
	 * offset from the screen centre.
	 */
	private int[] centerCoord = new int[2];
	private int[] ballCoord = new int[] { 0, 0 };
	private int[] planeCoord = new int[] { 0, 0 };

	private static Bitmap mBitmapBall;
	private static Bitmap mBitmapBg;
	private static Bitmap mBitmapPlane;

	private Paint mPaint;
	private int mRadius;
	private int mActiveSize;
	private int mBallSize;
	private int mMarginSize;

	/**
	 * getXV and getYV map the ball across 0 to these values, with the centre at half.
	 */
	private int mMaxX = 255;
	private int mMaxY = 255;

	/**
	 * When locked, the y axis returns to centre on release like x; when unlocked it keeps its last
	 * value.
	 */
	private boolean ismLock = true;
	private boolean ismManual = true;

	private boolean isPress = false;

	private int mode = 0;

	private int pointIdx = 0;
	private int pointLength = 0;
	private Handler mHandler = createHandler();

	final int GUIJI_STATUS_DRAW_OVER = 0;
	final int GUIJI_STATUS_DRAW_LINE = 1;
	final int GUIJI_STATUS_DRAW_PLANE = 2;

	private int planeStatus = GUIJI_STATUS_DRAW_OVER;
	private Canvas mPlaneBitmapCanvas = null;
	private Bitmap mLineBitmap = null;
	private Paint mPlanePaint = null;

	private float startX, startY;

	private int canvasHeight, canvasWidth;

	private DisplayMetrics dm;

	/**
	 * Holds at most 5000 sampled trace points; extra points are dropped rather than blocking the
	 * touch thread.
	 */
	final BlockingQueue<trackPoint> queue = new LinkedBlockingQueue<trackPoint>(5000);

	private trackPoint PointNoOne = new trackPoint();
	private trackPoint PointNoFive = new trackPoint();

	public ETLeftRocker(Context context) {
		this(context, null);
	}

	public ETLeftRocker(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		initView();

		// Styleable indices: 0 ball size, 1 ball drawable, 2 background drawable, 3 margin; the
		// static bitmaps are loaded only by the first instance.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ETRockerView);
		if (mBitmapBg == null) {
			mBitmapBg = drawable2Bitmap(ta.getDrawable(2));
		}

		if (null == mBitmapBall) {
			mBitmapBall = drawable2Bitmap(ta.getDrawable(1));
		}

		mBallSize = (int) ta.getDimension(0, dip2px(40));
		mMarginSize = (int) ta.getDimension(3, dip2px(10));
		ta.recycle();

		if (null == mBitmapPlane) {
			mBitmapPlane = BitmapFactory.decodeResource(getResources(), R.drawable.plane_track);
		}

		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	private void initView() {
		dm = new DisplayMetrics();
		((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
	}

	public float getXV() {
		if (mActiveSize <= 0)
			return 0;

		// In trace mode ballCoord holds a direction scaled to 44, so it is offset without scaling
		// by mRadius.
		if (mode == 1) {
			return ballCoord[0] + mMaxX / 2;
		}

		// Integer maths: with mMaxX 255 and mRadius 100, offsets -100, 0 and 100 give 0, 127 and
		// 254.
		return ballCoord[0] * mMaxX / 2 / mRadius + mMaxX / 2;
	}

	public void setXV(int value) {
		// Inverse of getXV: 254 gives (254 - 127) * 100 / 127 = 100; no redraw happens until
		// Refresh or invalidate.
		ballCoord[0] = (value - mMaxX / 2) * mRadius / (mMaxX / 2);
	}

	public float getYV() {
		if (mActiveSize <= 0)
			return 0;

		if (mode == 1) {
			return ballCoord[1] + mMaxY / 2;
		}

		return ballCoord[1] * mMaxY / 2 / mRadius + mMaxY / 2;
	}

	public void setYV(int value) {
		ballCoord[1] = (value - mMaxY / 2) * mRadius / (mMaxY / 2);

	}

	public void setBitmapBg(Bitmap mBitmapBg) {
		ETLeftRocker.mBitmapBg = mBitmapBg;
	}

	public void setBitmapBall(Bitmap bitmapBall) {
		ETLeftRocker.mBitmapBall = bitmapBall;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		canvasHeight = h;
		canvasWidth = w;

		// The active square is the shorter side minus the margin; the radius keeps the whole ball
		// inside it, e.g. 300x200 with margin 20 and ball 40 gives 180 and 70.
		mActiveSize = (canvasWidth > canvasHeight) ? canvasHeight : canvasWidth;
		mActiveSize -= mMarginSize;

		mRadius = mActiveSize / 2 - (mBallSize / 2);

		if (null == mBitmapBg) {
			mPaint.setColor(BG_DEFAULT_COLOR);
			mBitmapBg = CreateCircle(mActiveSize, mPaint);
		} else
			mBitmapBg = resizeImage(mBitmapBg, canvasWidth - mMarginSize, canvasHeight - mMarginSize);

		if (null == mBitmapBall) {
			mPaint.setColor(BALL_DEFAULT_COLOR);
			mBitmapBall = CreateCircle(mBallSize, mPaint);
		} else
			mBitmapBall = resizeImage(mBitmapBall, mBallSize, mBallSize);

		if (null != mBitmapPlane) {
			mBitmapPlane = resizeImage(mBitmapPlane, mBallSize, mBallSize);
		}

		centerCoord[0] = canvasWidth / 2;
		centerCoord[1] = canvasHeight / 2;

	}

	@Override
	protected void onDraw(Canvas canvas) {
		int bx = 0;
		int by = 0;
		if (mode == 1) {
			bx = centerCoord[0] - mBallSize / 2 + planeCoord[0];
			by = centerCoord[1] - mBallSize / 2 - planeCoord[1];
			if (null != mLineBitmap && null != mPlanePaint) {
				// The trace bitmap is ALPHA_8, so it is drawn in the colour of mPlanePaint.
				canvas.drawBitmap(mLineBitmap, 0, 0, mPlanePaint);
			}
			if (planeStatus == GUIJI_STATUS_DRAW_PLANE) {
				canvas.drawBitmap(mBitmapPlane, bx, by, null);
			}
			// Whenever the queue is empty at draw time the trace is wiped, so the line vanishes
			// once replay has used every point.
			if (queue.isEmpty()) {
				if (null != mPlaneBitmapCanvas) {
					mPlaneBitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				}
			}
		} else {
			bx = centerCoord[0] - mBallSize / 2 + ballCoord[0];
			by = centerCoord[1] - mBallSize / 2 - ballCoord[1];
			canvas.drawBitmap(mBitmapBg, centerCoord[0] - mActiveSize / 2, centerCoord[1] - mActiveSize / 2, null);
			canvas.drawBitmap(mBitmapBall, bx, by, null);
		}
				
		super.onDraw(canvas);
	}

	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves the event unconsumed so other views can handle it.
		if (!ismManual)
			return false;

		int tx = (int) event.getX();
		int ty = (int) event.getY();

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Press counts only inside a square of half-width mActiveSize/2 around the current
			// ball position.
			if (Math.abs(tx - (centerCoord[0] + ballCoord[0])) < mActiveSize / 2 && Math.abs(ty - (centerCoord[1] - ballCoord[1])) < mActiveSize / 2) {
				isPress = true;
			}

			if (mode == 1) {
				if (!queue.isEmpty()) {
					queue.clear();
				}
				planeStatus = GUIJI_STATUS_DRAW_LINE;
				startX = event.getX();
				startY = event.getY();
				if (null == mLineBitmap) {
					// Created once on first trace touch at the current view size.
					mLineBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ALPHA_8);
					mPlaneBitmapCanvas = new Canvas(mLineBitmap);
					mPlanePaint = new Paint();
					mPlanePaint.setColor(Color.BLUE);
					mPlanePaint.setStrokeWidth(10);
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {

			if (mode == 1) {
				// Removing first keeps a single replay chain running even if the finger lifts
				// again mid-replay.
				mHandler.removeCallbacks(updatePlanePos);
				mHandler.post(updatePlanePos);
			} else {
				// Joystick release: x always recentres, y only when locked.
				ballCoord[0] = 0;
				if (ismLock)
					ballCoord[1] = this.ismLock ? 0 : ballCoord[1];
			}
			this.isPress = false;

		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (mode == 1) {
				float newX = event.getX();
				float newY = event.getY();
				if (null != mPlaneBitmapCanvas) {
					mPlaneBitmapCanvas.drawLine(startX, startY, newX, newY, mPlanePaint);
				}
				float len = (float) Math.sqrt(Math.pow(newX - startX, 2) + Math.pow(newY - startY, 2));
				// pointLength is an int, so compound addition truncates the fractional length.
				pointLength += len;
				// Queue one track point for every 10 px of drawn line
				if (pointLength >= 10) {
					// Points are spaced 10 px along the current segment from its start; the
					// remainder is dropped, so a 25 px move queues points at 0 and 10 px and
					// discards 5.
					int pointCount = pointLength / 10;
					float ty1 = (newY - startY) / len;
					float tx1 = (newX - startX) / len;
					for (int i = 0; i < pointCount; i++) {
						trackPoint tp = new trackPoint();
						tp.x = (int) startX + tx1 * 10 * i;
						tp.y = (int) startY + ty1 * 10 * i;
						try {
							if (queue.remainingCapacity() != 0) {
								queue.put(tp);
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					pointLength = 0;
				}
				startX = newX;
				startY = newY;

			} else if (isPress) {
				// Screen y grows downward, so y is flipped to make up positive.
				int tempX = tx - centerCoord[0];
				int tempY = centerCoord[1] - ty;
				ballCoord[0] = tempX;
				ballCoord[1] = tempY;

				if (mode != 1) {
					// Outside the circle the ball is projected onto it along the same direction:
					// radius 70 and offset (60, 80) gives length 100 and (42, 56).
					if (Math.pow(ballCoord[0], 2) + Math.pow(ballCoord[1], 2) > Math.pow(mRadius, 2)) {
						float len = (float) Math.sqrt(Math.pow(ballCoord[0], 2) + Math.pow(ballCoord[1], 2));
						float tx1 = ballCoord[0] / len;
						ballCoord[0] = (int) (tx1 * mRadius);

						float ty1 = ballCoord[1] / len;
						ballCoord[1] = (int) (ty1 * mRadius);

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
		invalidate();

		return true;
	}

	public void Refresh() {
		// Applies the same circle projection to values set through setXV/setYV, then redraws.
		if (Math.pow(ballCoord[0], 2) + Math.pow(ballCoord[1], 2) > Math.pow(mRadius, 2)) {
			float len = (float) Math.sqrt(Math.pow(ballCoord[0], 2) + Math.pow(ballCoord[1], 2));
			float tx1 = ballCoord[0] / len;
			ballCoord[0] = (int) (tx1 * mRadius);

			float ty1 = ballCoord[1] / len;
			ballCoord[1] = (int) (ty1 * mRadius);

		}

		invalidate();
	}

	public boolean isLock() {
		return ismLock;
	}

	public void setLock(boolean islock) {
		this.ismLock = islock;
		// Locking recentres both axes at once.
		if (this.ismLock) {
			ballCoord[0] = 0;
			ballCoord[1] = 0;
			Refresh();
		}
	}

	public boolean isManual() {
		return ismManual;
	}

	public void setManual(boolean isManual) {
		this.ismManual = isManual;
	}

	public int getMaxY() {
		return mMaxY;
	}

	public void setMaxY(int maxY) {
		this.mMaxY = maxY;
	}

	public int getMaxX() {
		return this.mMaxX;
	}

	public void setMaxX(int maxX) {
		this.mMaxX = maxX;
	}

	private static Bitmap CreateCircle(int radius, Paint mPaint) {

		// Builds a square bitmap with edge length radius; a corner radius of about 0.707 of the
		// edge exceeds half the edge, so the rounded rectangle renders as a full circle filled
		// with the caller's paint colour.
		Bitmap output = Bitmap.createBitmap(radius, radius, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final Rect rect = new Rect(0, 0, radius, radius);

		final RectF rectF = new RectF(rect);

		mPaint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		int diameter = (int) (Math.sqrt(radius * radius * 2.0) / 2);
		canvas.drawRoundRect(rectF, diameter, diameter, mPaint);
		canvas.drawBitmap(output, rect, rect, mPaint);
		return output;
	}

	private Bitmap drawable2Bitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		} else if (drawable instanceof NinePatchDrawable) {
			// Nine-patch drawables are rendered at intrinsic size, keeping alpha unless opaque;
			// any other drawable type yields null so onSizeChanged falls back to a drawn circle.
			Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			drawable.draw(canvas);
			return bitmap;
		} else {
			return null;
		}
	}

	public static Bitmap resizeImage(Bitmap bitmap, int w, int h) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float scaleWidth = ((float) w) / width;
		float scaleHeight = ((float) h) / height;
		Matrix matrix = new Matrix();
		// Scales each axis independently to exactly w by h, so aspect ratio is not kept; e.g.
		// 80x80 to 40x40 uses 0.5 on both.
		matrix.postScale(scaleWidth, scaleHeight);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		return bitmap;
	}

	private int dip2px(float dipValue) {
		// Scales by horizontal dpi over 160, so 40 dip at 320 xdpi is 80 px.
		float scale = (dm.xdpi / 160.f);
		return (int) (dipValue * scale);
	}

	private class trackPoint {
		/**
		 * Screen coordinates of a sampled trace point, y downward.
		 */
		float x;
		float y;
	}

	// Replays the queued track points, moving the plane one point every 40 ms
	Runnable updatePlanePos = new Runnable() {
		@Override
		public void run() {

			// Leaving trace mode empties the queue so this run ends the replay.
			if (mode != 1) {
				queue.clear();
			}

			if (queue.isEmpty()) {
				planeStatus = GUIJI_STATUS_DRAW_OVER;
				pointIdx = 0;
				Message msg = new Message();
				msg.what = 3;
				mHandler.sendMessage(msg);
				return;
			}

			trackPoint tp = queue.poll();

			// Points are taken in pairs: the first is kept and the second gives the direction from
			// it; e.g. (100,100) then (110,100) gives ballCoord (44, 0) and getXV 171 at mMaxX
			// 255. Identical points give 0/0, and NaN casts to 0.
			if (pointIdx == 0) {
				PointNoOne = tp;
			} else if (pointIdx == 1) {
				PointNoFive = tp;
				double len = Math.sqrt(Math.pow(PointNoFive.x - PointNoOne.x, 2) + Math.pow(PointNoFive.y - PointNoOne.y, 2));
				float ty1 = (float) (PointNoOne.y - PointNoFive.y) / (float) len;
				float tx1 = (float) (PointNoFive.x - PointNoOne.x) / (float) len;
				ballCoord[0] = (int) (tx1 * 44);
				ballCoord[1] = (int) (ty1 * 44);
			}
			pointIdx++;
			if (pointIdx > 1) {
				pointIdx = 0;
			}

			// Position updates go through what 1 so the view changes in handleMessage, then the
			// next point is scheduled 40 ms later.
			Message msg = new Message();
			msg.obj = tp;
			msg.what = 1;
			mHandler.sendMessage(msg);
			mHandler.postDelayed(updatePlanePos, 40);
		}
	};

	private Handler createHandler() {
		return new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 1: {
					trackPoint tp = (trackPoint) msg.obj;
					// Converts the screen point to a centre-relative offset with y up, matching
					// onDraw.
					planeCoord[0] = (int) (tp.x - centerCoord[0]);
					planeCoord[1] = (int) (centerCoord[1] - tp.y);
				}
					planeStatus = GUIJI_STATUS_DRAW_PLANE;
					invalidate();
					break;
				case 3:
					planeCoord[0] = 0;
					planeCoord[1] = 0;

					ballCoord[0] = 0;
					// End of replay: the ball recentres like a joystick release, honouring the
					// lock.
					ballCoord[1] = ismLock ? 0 : ballCoord[1];
					invalidate();
					break;
				default:
					break;
				}
			}

		};
	}

	public void setMode(int mode) {
		// Any value other than 1 selects joystick mode.
		this.mode = mode;
		invalidate();
	}

	public int getMode() {
		return mode;
	}
}
