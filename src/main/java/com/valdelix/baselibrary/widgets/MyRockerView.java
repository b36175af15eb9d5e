/*
 * Draws a circular joystick: a background bitmap, a ball bitmap that follows the finger but is
 * held inside a circle of RADIUS around the view's center, and optionally an angle bitmap turned
 * toward the touch. Touch handling and drawing rely on onLayout, which derives the center, radius
 * and step size from the view's size and scales or creates the bitmaps. Every touch and layout
 * ends in calculationValue, which turns the ball's top-left position into integer X and Y values
 * from 0 to VALUE_MAX, about VALUE_MAX/2 at rest; setValueX and setValueY do the inverse.
 */
package com.valdelix.baselibrary.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.utils.BitmapUtils;
import com.valdelix.baselibrary.utils.LogUtils;
import com.valdelix.baselibrary.utils.ViewUtils;

public class MyRockerView extends View {
    //按钮图片
    private Bitmap ballBm;
    //按钮区域背景图片
    private Bitmap backgroundBm;
    //按钮大小
    private float BALL_SIZE;
    //按钮区域大小
    private float BG_SIZE;
    //最大值
    private int VALUE_MAX = 255;
    /** 角度图片 */
    private Bitmap angleBm;
    /** 边缘角度图片 */
    private Bitmap angleEdgeBm;
    //------------------- 配置 end



    private OnRockerTouchListener onRockerTouchListener;
    /**
     * Pixels of ball travel per value unit; 0 until the first layout.
     */
    private float STEP_SIZE = 0;
    /**
     * CENTER_* is the view center, BALL_CENTER_* the ball's top-left when centered, ballX/ballY
     * its current top-left, BG_LEFT/BG_TOP the background's top-left, and RADIUS how far the
     * ball's center may move from the view center.
     */
    private float CENTER_X,CENTER_Y,RADIUS,BALL_CENTER_X,BALL_CENTER_Y,ballY,ballX,BG_LEFT,BG_TOP;
    /** 触摸位置 */
    private int touchX,touchY;
    /**
     * True between press and release; the angle bitmap is drawn only then.
     */
    private boolean isDown = false;

    /** 是否显示角度 */
    private boolean showAngle = false;
    /**
     * Set when the touch lay outside the circle and the ball was pinned to its rim; selects
     * angleEdgeBm.
     */
    private boolean isEdge = false;//是否贴边
    /** 最后的值 */
    private int valueX,valueY;

    private boolean canTouch = true;


    public MyRockerView(Context context) {
        this(context,null);
    }

    public MyRockerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyRockerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MyRockerView);
        ballBm = BitmapUtils.drawable2Bitmap(typedArray.getDrawable(R.styleable.MyRockerView_ball));
        backgroundBm = BitmapUtils.drawable2Bitmap(typedArray.getDrawable(R.styleable.MyRockerView_bg));
        // Defaults are 40dp for the ball and 130dp for the background.
        BALL_SIZE = typedArray.getDimension(R.styleable.MyRockerView_ball_size, ViewUtils.dp2px(getContext(),40));
        BG_SIZE = typedArray.getDimension(R.styleable.MyRockerView_bg_size, ViewUtils.dp2px(getContext(),130));
        VALUE_MAX = typedArray.getInteger(R.styleable.MyRockerView_value_max, 255);
        showAngle = typedArray.getBoolean(R.styleable.MyRockerView_show_angle, false);
        angleBm = BitmapUtils.drawable2Bitmap(typedArray.getDrawable(R.styleable.MyRockerView_angle));
        angleEdgeBm = BitmapUtils.drawable2Bitmap(typedArray.getDrawable(R.styleable.MyRockerView_angle_edge));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(backgroundBm,BG_LEFT,BG_TOP,null);
        canvas.drawBitmap(ballBm,ballX,ballY,null);
        // The angle bitmaps were scaled to the whole view in onLayout, so they are drawn from the
        // origin, turned by getAngle; the edge variant is used only when one was given and the
        // ball is pinned.
        if(showAngle&&isDown){
            if(angleEdgeBm != null && isEdge){
                BitmapUtils.drawRotateBitmap(canvas, null, angleEdgeBm,
                        getAngle(), 0, 0);
            }else{
                BitmapUtils.drawRotateBitmap(canvas, null, angleBm,
                        getAngle(), 0, 0);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        LogUtils.i("---onLayout---");
        CENTER_X = getWidth() / 2;// 获得中心X坐标
        CENTER_Y = getHeight() / 2;// 获得中心Y坐标
        BALL_CENTER_X = CENTER_X - BALL_SIZE/2;//按钮居中时的X坐标
        BALL_CENTER_Y = CENTER_Y - BALL_SIZE/2;//按钮居中时的Y坐标
        ballX = BALL_CENTER_X;//移动点X坐标
        ballY = BALL_CENTER_Y;//移动点Y坐标
        BG_LEFT = CENTER_X - BG_SIZE/2;//背景左边X坐标
        BG_TOP = CENTER_Y - BG_SIZE/2;//背景上边Y坐标

        // With angles shown the background keeps bg_size and is centered; otherwise it is
        // stretched to the view width and drawn from the corner.
        if(showAngle){
            angleBm = BitmapUtils.resize(angleBm , getWidth(), getHeight());
            if(angleEdgeBm != null){
                angleEdgeBm = BitmapUtils.resize(angleEdgeBm , getWidth(), getHeight());
            }
        }else{
            BG_SIZE = getWidth();
            BG_LEFT = 0f;//背景左边X坐标
            BG_TOP = 0f;//背景上边Y坐标
        }
        // Example: width 120, ball 40, no angle: BG_SIZE 120, RADIUS 40, and with VALUE_MAX 255
        // STEP_SIZE is 80/255, about 0.314.
        RADIUS = BG_SIZE / 2 - BALL_SIZE/2;
        STEP_SIZE = (BG_SIZE-BALL_SIZE)/VALUE_MAX;

        // Without a ball drawable a blue circle is drawn; otherwise the image is scaled to
        // BALL_SIZE.
        if(ballBm == null){
            Paint p = new Paint();
            p.setColor(Color.BLUE);
            ballBm = BitmapUtils.createCircle((int) BALL_SIZE , p);
        }else {
            ballBm = BitmapUtils.resize(ballBm, (int) BALL_SIZE, (int) BALL_SIZE);
        }
        if(backgroundBm == null){
            Paint p = new Paint();
            p.setColor(0x8FECECEC);
            backgroundBm = BitmapUtils.createCircle((int) BG_SIZE , p);
        }else {
            backgroundBm = BitmapUtils.resize(backgroundBm, (int) BG_SIZE, (int) BG_SIZE);
        }
        // The ball was just recentered, so this yields the rest value: in the example ballX 40
        // gives 40/0.314, truncated to 127.
        calculationValue();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(onRockerTouchListener != null){
            onRockerTouchListener.onTouchEvent(event);
        }
        // When touch is off, the listener still receives the event before default handling.
        if(canTouch) {
            touchX = (int) event.getX();
            touchY = (int) event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // Offset of the touch from the center, reused below as the direction to the
                    // rim.
                    ballX = touchX - CENTER_X;//移动点X坐标
                    ballY = touchY - CENTER_Y;//移动点Y坐标
                    // Outside the circle the offset is scaled to length RADIUS, then turned back
                    // into a top-left position. Example: center (60,60), RADIUS 40, ball 40, touch
                    // (120,60): offset (60,0), distance 60, scaled to (40,0), ballX 40+60-20=80,
                    // so the ball's right edge meets the background's.
                    if (Math.pow(ballX, 2) + Math.pow(ballY, 2) > Math.pow(RADIUS, 2)) {// 触屏位置在可活动范围以外
                        // 根据勾股定理算出目标点到中心点的距离
                        float distance = (float) Math.sqrt(Math.pow(ballX, 2) + Math.pow(ballY, 2));
                        ballX = (int)((ballX / distance * RADIUS));// 计算小球X轴位置
                        ballY = (int)((ballY / distance * RADIUS));// 计算小球Y轴位置
                        ballX += CENTER_X;
                        ballY += CENTER_Y;
                        ballX -= BALL_SIZE/2;
                        ballY -= BALL_SIZE/2;
                        isEdge = true;
                    } else {// 触屏位置在可活动范围内
                        // Inside the circle the ball is centered on the finger.
                        ballX = event.getX() - BALL_SIZE/2;
                        ballY = event.getY() - BALL_SIZE/2;
                        isEdge = false;
                    }
                    isDown = true;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Release recenters the ball and, with isDown false, stops the angle bitmap
                    // from being drawn.
                    isDown = false;
                    ballX = BALL_CENTER_X;// 移动点X坐标
                    ballY = BALL_CENTER_Y;// 移动点Y坐标
                    break;
            }
            calculationValue();
            invalidate();
            return true;
        }else{
            return super.onTouchEvent(event);
        }
    }

    /**
     * Degrees clockwise from straight up (0 up, 90 right, 180 down, 270 left), taken from the
     * touch point rather than the ball, with screen y growing downward. Points on either axis
     * return early, so the division below never divides by zero. Example: touch 30 right and 30
     * below center gives atan(30/30)=45, and the lower-right branch returns 135.
     */
    private int getAngle() {

        if (touchX == CENTER_X) {
            if (touchY <= CENTER_Y) {
                return 0;
            } else {
                return 180;
            }
        } else {
            if (touchY == CENTER_Y) {
                if (touchX >= CENTER_X) {
                    return 90;
                } else {
                    return 270;
                }
            }
        }

        float beilv = Math.abs(touchX - CENTER_X);
        int angle = (int) (Math.atan(Math.abs(touchY - CENTER_Y)/beilv) / Math.PI * 180);

        // atan gives the angle from the horizontal; each branch turns it into a clockwise bearing
        // for its quadrant.
        if (touchX >= CENTER_X && touchY <= CENTER_Y) {// 第1象限
            angle = 90 - angle ;
        } else if (touchX > CENTER_X && touchY > CENTER_Y) { // 第2象限
            angle = 90 + angle ;
        } else if (touchX < CENTER_X && touchY > CENTER_Y) { // 第3象限
            angle = 270 - angle ;
        } else {// 第4象限
            angle = 270 + angle ;
        }
        return angle;
    }

    /**
     * Counts steps from the background's top-left to the ball's: 0 at the left or top of travel,
     * VALUE_MAX at the right or bottom.
     */
    private void calculationValue(){
        valueX = (int) ((ballX - BG_LEFT)/STEP_SIZE);
        valueY = (int) ((ballY - BG_TOP)/STEP_SIZE);
    }

    /**
     * Sized to the current BG_SIZE and shown at once; a resource BitmapFactory can't decode falls
     * back to the grey circle.
     */
    public void setBackground(int resId){
        backgroundBm = BitmapFactory.decodeResource(getResources() , resId);
        if(backgroundBm == null){
            Paint p = new Paint();
            p.setColor(0x8FECECEC);
            backgroundBm = BitmapUtils.createCircle((int) BG_SIZE , p);
        }else {
            backgroundBm = BitmapUtils.resize(backgroundBm, (int) BG_SIZE, (int) BG_SIZE);
        }
        invalidate();
    }

    /**
     * valueMax should be positive for STEP_SIZE to be a finite width; valueX and valueY keep their
     * old numbers until the next touch or layout.
     */
    public void setValueMax(int valueMax) {
        VALUE_MAX = valueMax;
        STEP_SIZE = (BG_SIZE-BALL_SIZE)/VALUE_MAX;
    }

    public int getValueMax(){
        return VALUE_MAX;
    }

    public int getValueX() {
        return valueX;
    }

    /**
     * Clamps to 0..VALUE_MAX and places the ball's top-left to match, inverting calculationValue;
     * only the square of travel bounds it, so setting both values to VALUE_MAX puts the ball at
     * the corner outside the circle.
     */
    public void setValueX(int x){
        if(x < 0){
            x = 0;
        }else
        if(x > VALUE_MAX){
            x = VALUE_MAX;
        }
        valueX = x;
        ballX = BG_LEFT + x*STEP_SIZE;
        invalidate();
    }

    public int getValueY() {
        return valueY;
    }

    /**
     * Same as setValueX for the vertical axis; larger values sit lower on screen.
     */
    public void setValueY(int y){
        if(y < 0){
            y = 0;
        }else
        if(y > VALUE_MAX){
            y = VALUE_MAX;
        }
        valueY = y;
        ballY = BG_TOP + y*STEP_SIZE;
        invalidate();
    }

    /**
     * When false, touches fall through to View's default handling and the ball stays put.
     */
    public void setCanTouch(boolean canTouch) {
        this.canTouch = canTouch;
    }

    public void setOnRockerTouchListener(OnRockerTouchListener onRockerTouchListener) {
        this.onRockerTouchListener = onRockerTouchListener;
    }


}
