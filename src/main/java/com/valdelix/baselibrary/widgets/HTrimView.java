/*
 * A horizontal trim control in which a ball image slides across a background between a left and a
 * right button. Each step moves the ball by a fixed pixel width and changes an integer position
 * between min and max. A single click moves one step and can play a sound through SoundPoolUtil. A
 * long press starts a runnable that moves a step every 100 ms until the finger lifts. Pixel sizes
 * are known only after layout, so onLayout computes the step width and re-places the ball from the
 * stored position.
 */
package com.valdelix.baselibrary.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.utils.SoundPoolUtil;
import com.valdelix.baselibrary.utils.ViewUtils;

@Deprecated
public class HTrimView extends LinearLayout {


    /**
     * Inclusive bounds of position, taken from XML and defaulting to 0 and 32.
     */
    private int mMin, mMax;

    /**
     * Filled in onLayout: SIZE is the background width in pixels, STEP_SIZE the pixels per step,
     * and CENTRE_POSITION the position at which the ball sits at its laid-out left.
     */
    private int SIZE = 0, STEP_SIZE = 0, CENTRE_POSITION = 0;
    private int position = 0;

    private ImageView mBackgroundIv, mBallIv;
    private CustomButton mLeftBtn, mRightBtn;
    private float mCentreBallPos;

    /**
     * Raw resource ids. When no click sound is set (0), no sound plays at all.
     */
    private int soundClick, soundCentre;

    private boolean leftLongClick = false;
    private boolean rightLongClick = false;

    private Handler handlerLongClick = new Handler();
    /**
     * Runs while a long press is held. It moves one step in the pressed direction unless that
     * bound is reached, then reposts itself after 100 ms. At a bound it keeps reposting without
     * moving until a touch listener removes it.
     */
    private Runnable runnableLongClick = new Runnable() {
        @Override
        public void run() {
            if (leftLongClick) {
                if (position > mMin) {
                    position--;
                    mBallIv.setX(mBallIv.getX() - STEP_SIZE);
                }
            } else if (rightLongClick) {
                if (position < mMax) {
                    position++;
                    mBallIv.setX(mBallIv.getX() + STEP_SIZE);
                }
            }
            handlerLongClick.postDelayed(this, 100);
        }
    };


    public HTrimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.view_horizontal_trim, this);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HTrimView);
        mMin = a.getInt(R.styleable.HTrimView_min, 0);
        mMax = a.getInt(R.styleable.HTrimView_max, 32);
        // Starts at the midpoint: with the defaults 0 and 32, that is 16.
        position = (mMax + mMin) / 2;
        // The button width defaults to 30 dp when the attribute is absent.
        int nBtnWidth = (int) a.getDimension(R.styleable.HTrimView_button_width, ViewUtils.dp2px(context, 30));
        Drawable dWheel = a.getDrawable(R.styleable.HTrimView_ball);
        Drawable dLeftBtn = a.getDrawable(R.styleable.HTrimView_left_bg);
        Drawable dRightBtn = a.getDrawable(R.styleable.HTrimView_right_bg);
        Drawable dBackground = a.getDrawable(R.styleable.HTrimView_background);
        a.recycle();

        mLeftBtn = findViewById(R.id.left_btn);
        mRightBtn = findViewById(R.id.right_btn);
        mBackgroundIv = findViewById(R.id.background_iv);
        mBallIv = findViewById(R.id.ball_iv);

        mBallIv.setImageDrawable(dWheel);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mBackgroundIv.setBackground(dBackground);
            mLeftBtn.setBackground(dLeftBtn);
            mRightBtn.setBackground(dRightBtn);
        } else {
            mBackgroundIv.setBackgroundDrawable(dBackground);
            mLeftBtn.setBackgroundDrawable(dLeftBtn);
            mRightBtn.setBackgroundDrawable(dRightBtn);
        }
        mLeftBtn.getLayoutParams().width = nBtnWidth;
        mRightBtn.getLayoutParams().width = nBtnWidth;

        initListener();
    }


    @SuppressLint("ClickableViewAccessibility")
    private void initListener() {

        mLeftBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (position > mMin) {
                    position--;
                    mBallIv.setX(mBallIv.getX() - STEP_SIZE);
                    playSound();
                }
            }
        });

        // Returning false leaves the press unconsumed, so on release the click listener also runs
        // and moves one more step.
        mLeftBtn.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                leftLongClick = true;
                handlerLongClick.post(runnableLongClick);
                return false;
            }
        });
        // Stops the repeat on release or cancel. Returning false leaves the event to the button's
        // own click and long-click handling.
        mLeftBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    leftLongClick = false;
                    handlerLongClick.removeCallbacks(runnableLongClick);
                }
                return false;
            }
        });


        mRightBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (position < mMax) {
                    position++;
                    mBallIv.setX(mBallIv.getX() + STEP_SIZE);
                    playSound();
                }
            }
        });
        mRightBtn.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                rightLongClick = true;
                handlerLongClick.post(runnableLongClick);
                return false;
            }
        });

        mRightBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    rightLongClick = false;
                    handlerLongClick.removeCallbacks(runnableLongClick);
                }
                return false;
            }
        });

    }


    /**
     * Places the ball by its offset from its laid-out left. For a range of 0 to 32 on a 320 px
     * background, STEP_SIZE is 10 and CENTRE_POSITION is 16, so position 20 puts the ball 40 px to
     * the right of that point. The value is not clamped to min and max here.
     */
    public void setPosition(int position) {
        this.position = position;
        if (this.position > CENTRE_POSITION) {
            mBallIv.setX(mCentreBallPos + STEP_SIZE * (this.position - CENTRE_POSITION));
        } else {
            mBallIv.setX(mCentreBallPos - STEP_SIZE * (CENTRE_POSITION - this.position));
        }
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        SIZE = mBackgroundIv.getWidth();
        // Integer division drops the remainder: 330 px over 32 steps still gives 10 px steps. Max
        // must differ from min, or this division throws.
        STEP_SIZE = SIZE / (mMax - mMin);
        CENTRE_POSITION = (mMax + mMin) / 2;
        // setX only changes translation, so getLeft keeps reporting the laid-out spot and the
        // reference stays the same on later layout passes.
        mCentreBallPos = mBallIv.getLeft();
        setPosition(position);
    }


    private void playSound() {
        if (soundClick == 0)
            return;
        // The centre sound replaces the click sound when a step lands exactly on CENTRE_POSITION
        // and a centre sound is set.
        if (soundCentre != 0 && position == CENTRE_POSITION)
            SoundPoolUtil.play(getContext(), soundCentre);
        else {
            SoundPoolUtil.play(getContext(), soundClick);
        }
    }


    public void setSoundClick(int soundClick) {
        this.soundClick = soundClick;
    }

    public void setSoundCentre(int soundCentre) {
        this.soundCentre = soundCentre;
    }

    public int getPosition() {
        return position;
    }
}
