/*
 * Shows a vertical trim control whose ball moves between positions 0 and SUM_SIZE as the top and
 * bottom buttons are tapped or held, with a sound on each step. The constructor reads the
 * attributes, sizes the buttons and background, sets default sounds and wires the listeners.
 * onLayout turns the background height into a fractional pixel step and centres the ball at
 * position times that step. Taps, the long-press repeat and setPosition share the position field.
 * Taps and repeats move the ball by relative setY offsets from its last placement.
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

public class VerticalTrimView extends LinearLayout {

    private CustomButton mTopBtn, mBottomBtn;//上/下按钮
    private ImageView mBackgroundIv, mBallIv;//背景/滑动的块
    private float STEP_SIZE = 0.0f;//步伐
    /**
     * Number of steps; positions run from 0 to this value inclusive, so 32 gives 33 positions.
     */
    private int SUM_SIZE;
    private int CENTRE_POSITION = 0;//中心位置
    private int position;//当前位置

    private int soundClick;
    private int soundCentre;

    public VerticalTrimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.view_auto_vertical_trim, this);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.VerticalTrimView);
        SUM_SIZE = array.getInt(R.styleable.VerticalTrimView_max, 32);
        Drawable ball = array.getDrawable(R.styleable.VerticalTrimView_ball);
        Drawable topBg = array.getDrawable(R.styleable.VerticalTrimView_top_bg);
        Drawable bottomBg = array.getDrawable(R.styleable.VerticalTrimView_bottom_bg);
        Drawable background = array.getDrawable(R.styleable.VerticalTrimView_background);
        int buttonMargin = (int) array.getDimension(R.styleable.VerticalTrimView_button_margin, 0);
        int buttonSize = (int) array.getDimension(R.styleable.VerticalTrimView_button_size, 0);
        int bgHeight = (int) array.getDimension(R.styleable.VerticalTrimView_bg_height, 0);
        array.recycle();

        LogUtils.i(bgHeight);

        mTopBtn = findViewById(R.id.top_btn);
        mBottomBtn = findViewById(R.id.bottom_btn);
        mBackgroundIv = findViewById(R.id.background_iv);
        mBallIv = findViewById(R.id.ball_iv);
        mBallIv.setImageDrawable(ball);
        mTopBtn.setImageDrawable(topBg);
        mBottomBtn.setImageDrawable(bottomBg);
        // With no height given, the drawable is shown as image content; otherwise it becomes a
        // background stretched to bgHeight.
        if (bgHeight == 0) {
            mBackgroundIv.setImageDrawable(background);
        } else {
            mBackgroundIv.setBackground(background);
            ((RelativeLayout.LayoutParams) mBackgroundIv.getLayoutParams()).height = bgHeight;
        }

        LinearLayout.LayoutParams lpTop = (LayoutParams) mTopBtn.getLayoutParams();
        LinearLayout.LayoutParams lpBottom = (LayoutParams) mBottomBtn.getLayoutParams();
        // Zero keeps the layout file's margins; otherwise this sets the gap below the top button
        // and above the bottom one.
        if (buttonMargin != 0) {
            lpTop.bottomMargin = buttonMargin;
            lpBottom.topMargin = buttonMargin;
        }
        if (buttonSize != 0) {
            lpTop.width = buttonSize;
            lpTop.height = buttonSize;
            lpBottom.width = buttonSize;
            lpBottom.height = buttonSize;
        }

        // Starts mid-range, e.g. 32 gives 16 and 33 also gives 16.
        position = SUM_SIZE / 2;
        initListener();

        // Built-in sounds are set by default; setSound can replace them afterwards.
        setSound(R.raw.btn_trim_click, R.raw.btn_trim_centre);
    }

    private boolean topLongClick = false;
    private boolean bottomLongClick = false;
    private Handler handlerLongClick = new Handler();
    /**
     * Steps once with sound every 200 ms while a button is held. It reposts itself even at 0 or
     * SUM_SIZE until a touch listener removes it.
     */
    private Runnable runnableLongClick = new Runnable() {
        @Override
        public void run() {
            if (topLongClick) {
                if (position > 0) {
                    position--;
                    mBallIv.setY(mBallIv.getY() - STEP_SIZE);
                    playSound();
                }
            } else if (bottomLongClick) {
                if (position < SUM_SIZE) {
                    position++;
                    mBallIv.setY(mBallIv.getY() + STEP_SIZE);
                    playSound();
                }
            }
            handlerLongClick.postDelayed(this, 200);
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    private void initListener() {
        mTopBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position > 0) {
                    position--;
                    mBallIv.setY(mBallIv.getY() - STEP_SIZE);
                    playSound();
                }
            }
        });

        mTopBtn.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                topLongClick = true;
                handlerLongClick.post(runnableLongClick);
                // Returning true consumes the long press, so release does not add an extra click
                // step.
                return true;
            }
        });

        mTopBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Release or cancel stops the repeat; returning false lets the button still detect
                // clicks and long presses.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    topLongClick = false;
                    handlerLongClick.removeCallbacks(runnableLongClick);
                }
                return false;
            }
        });

        mBottomBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position < SUM_SIZE) {
                    position++;
                    mBallIv.setY(mBallIv.getY() + STEP_SIZE);
                    playSound();
                }
            }
        });

        mBottomBtn.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                bottomLongClick = true;
                handlerLongClick.post(runnableLongClick);
                return true;
            }
        });

        mBottomBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    bottomLongClick = false;
                    handlerLongClick.removeCallbacks(runnableLongClick);
                }
                return false;
            }
        });
    }

    @SuppressWarnings("unused")
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        LogUtils.print(getClass().getName(), "--onLayout--");
        // Float division spreads the steps evenly, e.g. a 330 px background over 32 steps gives
        // 10.3125 px per step.
        STEP_SIZE = (float) mBackgroundIv.getHeight() / SUM_SIZE;
        // CENTRE_POSITION stays 0 until the first layout, so before then the centre sound can only
        // play at position 0.
        CENTRE_POSITION = SUM_SIZE / 2;
        // Subtracting half the ball height centres the ball on its point, e.g. position 16, step
        // 10 and a 40 px ball give y 140. Running this on each layout keeps the ball in step with
        // the measured height.
        mBallIv.setY(STEP_SIZE * position - mBallIv.getHeight() / 2);
    }

    public void setPosition(int position) {
        this.position = position;
        // Stores position without a range check. Before the first layout STEP_SIZE is 0, and
        // onLayout later re-places the ball from the stored value.
        mBallIv.setY(STEP_SIZE * this.position - mBallIv.getHeight() / 2);
    }

    public int getMax() {
        return SUM_SIZE;
    }

    private void playSound() {
        // A zero click id silences every step; a zero centre id makes the centre play the click
        // sound as well.
        if (soundClick != 0) {
            if (soundCentre != 0 && position == CENTRE_POSITION) {
                SoundPoolUtil.play(getContext(), soundCentre);
            } else {
                SoundPoolUtil.play(getContext(), soundClick);
            }
        }
    }

    /**
     * Raw resource ids passed to SoundPoolUtil; 0 for the click id turns all sound off, and 0 for
     * the centre id drops only the centre sound.
     */
    public void setSound(int soundClick, int soundCentre) {
        this.soundClick = soundClick;
        this.soundCentre = soundCentre;
    }

    public int getPosition() {
        return position;
    }
}
