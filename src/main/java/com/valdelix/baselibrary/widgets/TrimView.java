/*
 * Moves a ball image across a background strip in SUM_SIZE equal steps, driven by a left and a
 * right button, and plays a sound on each step. The constructor reads the attributes, sets
 * drawables and sizes, and starts position at the middle. onLayout derives the pixel step from the
 * background width and places the ball. A click moves one step, and a long press starts
 * runnableLongClick, which repeats every 200 ms until that button's touch ends. The buttons keep
 * position between 0 and SUM_SIZE, while setPosition writes it unchecked.
 */
package com.valdelix.baselibrary.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.utils.LogUtils;
import com.valdelix.baselibrary.utils.SoundPoolUtil;

/**
 * 微调View
 *
 */

public class TrimView extends LinearLayout {

    private int position;//当前微调值

    private int SUM_SIZE;//微调的最大值


    private CustomButton mLeftBtn;//左边微调按钮

    private CustomButton mRightBtn;//右边微调按钮

    private ImageView mBackgroundIv;//微调范围

    private ImageView mBallIv;//微调目标
    private float STEP_SIZE = 0;//每次微调移动大小

    private int CENTRE_POSITION=0;//中间位置

    private boolean leftLongClick=false;
    private boolean rightLongClick=false;
    private Handler handlerLongClick=new Handler();
    /**
     * Posts itself again every 200 ms whether or not the ball moved, so it keeps running at the
     * limits until an ACTION_UP or ACTION_CANCEL removes it; the left flag is checked first.
     */
    private Runnable runnableLongClick=new Runnable() {
        @Override
        public void run() {
            if (leftLongClick){
                if (position>0) {
                    position--;
                    mBallIv.setX(mBallIv.getX() - STEP_SIZE);
                    playSound();
                }
            }else if (rightLongClick){
                if (position<SUM_SIZE){
                    position++;
                    mBallIv.setX(mBallIv.getX() + STEP_SIZE);
                    playSound();
                }
            }
            handlerLongClick.postDelayed(this,200);
        }
    };



    public TrimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_auto_trim, this);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TrimView);
        // Uses 32 steps when the attribute is absent.
        SUM_SIZE = ta.getInt(R.styleable.TrimView_max, 32);
        Drawable ball = ta.getDrawable(R.styleable.TrimView_ball);
        Drawable left_bg = ta.getDrawable(R.styleable.TrimView_left_bg);
        Drawable right_bg = ta.getDrawable(R.styleable.TrimView_right_bg);
        Drawable background = ta.getDrawable(R.styleable.TrimView_background);
        int button_margin = (int) ta.getDimension(R.styleable.TrimView_button_margin, 0);
        int button_size = (int) ta.getDimension(R.styleable.TrimView_button_size, 0);
        int bg_width = (int) ta.getDimension(R.styleable.TrimView_bg_width, 0);
        ta.recycle();
        mLeftBtn = findViewById(R.id.left_btn);
        mRightBtn = findViewById(R.id.right_btn);
        mBackgroundIv = findViewById(R.id.background_iv);
        mBallIv = findViewById(R.id.ball_iv);
        mBallIv.setImageDrawable(ball);
        mLeftBtn.setImageDrawable(left_bg);
        mRightBtn.setImageDrawable(right_bg);
        // Without a width, the drawable is set as the image and scaled by the layout; with a
        // width, it becomes the background, and the cast requires the parent to be a
        // RelativeLayout.
        if (bg_width == 0) {
            mBackgroundIv.setImageDrawable(background);
        } else {
            mBackgroundIv.setBackground(background);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mBackgroundIv.getLayoutParams();
            layoutParams.width = bg_width;
        }

        LinearLayout.LayoutParams lp_left = (LinearLayout.LayoutParams) mLeftBtn.getLayoutParams();
        LinearLayout.LayoutParams lp_right = (LinearLayout.LayoutParams) mRightBtn.getLayoutParams();

        // A value of 0 means the attribute was not set, so the inflated layout values stay.
        if (button_margin != 0) {
            lp_left.rightMargin = button_margin;
            lp_right.leftMargin = button_margin;
        }
        if (button_size != 0) {
            lp_left.width = button_size;
            lp_left.height = button_size;
            lp_right.width = button_size;
            lp_right.height = button_size;
        }

        // Starts in the middle, so 32 steps gives 16.
        position = SUM_SIZE / 2;
        initListener();
        setSound(R.raw.btn_trim_click,R.raw.btn_trim_centre);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initListener() {

        mLeftBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position > 0) {
                    position--;
                    mBallIv.setX(mBallIv.getX() - STEP_SIZE);
                    playSound();
                }
            }
        });
        // Returning true consumes the long press, so no extra click step fires when the finger
        // lifts.
        mLeftBtn.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                leftLongClick=true;
                handlerLongClick.post(runnableLongClick);
                return true;
            }
        });
        // Returns false so the button still runs its own click and long-click handling; this
        // listener only stops the repeat.
        mLeftBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction()==MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_CANCEL){
                    leftLongClick=false;
                    handlerLongClick.removeCallbacks(runnableLongClick);
                }
                return false;
            }
        });
        mRightBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position < SUM_SIZE) {
                    position++;
                    mBallIv.setX(mBallIv.getX() + STEP_SIZE);
                    playSound();
                }
            }
        });
        mRightBtn.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                rightLongClick=true;
                handlerLongClick.post(runnableLongClick);
                return true;
            }
        });
        mRightBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction()==MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_CANCEL){
                    rightLongClick=false;
                    handlerLongClick.removeCallbacks(runnableLongClick);
                }
                return false;
            }
        });

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        LogUtils.print(getClass().getName(),"--onLayout--");
        // Example: a 320 px background with 32 steps gives STEP_SIZE 10, and position 16 puts the
        // ball's centre at x 160 in its parent.
        STEP_SIZE = (float) mBackgroundIv.getWidth() / SUM_SIZE;
        CENTRE_POSITION=SUM_SIZE/2;
        // Places the ball from position on every layout, replacing any earlier relative setX
        // moves.
        mBallIv.setX(STEP_SIZE * position - mBallIv.getWidth() / 2);
    }

    /**
     * 设置微调的值
     */
    public void setPosition(int position) {
        // Not checked against 0..getMax(); before the first layout STEP_SIZE is 0, so the ball
        // only takes its place once onLayout runs.
        this.position = position;
        mBallIv.setX(STEP_SIZE * this.position - mBallIv.getWidth() / 2);
    }

    /**
     * 获取微调最大值
     */
    public int getMax() {
        return SUM_SIZE;
    }

    private int soundClick;
    private int soundCentre;

    private void playSound()
    {
        if (soundClick!=0) {
            // The centre sound plays when a step lands on SUM_SIZE / 2, and nothing plays while
            // soundClick is 0; CENTRE_POSITION stays 0 until the first layout.
            if (soundCentre != 0 && position == CENTRE_POSITION) {
                SoundPoolUtil.play(getContext(), soundCentre);
            } else {
                SoundPoolUtil.play(getContext(), soundClick);
            }
        }
    }

    /**
     * Takes raw resource ids that are passed to SoundPoolUtil.play; a soundCentre of 0 makes every
     * step use soundClick.
     */
    public void setSound(int soundClick,int soundCentre)
    {
        this.soundClick=soundClick;
        this.soundCentre=soundCentre;
    }
    public int getPosition()
    {
        return position;
    }
}
