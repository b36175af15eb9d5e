/*
 * Shows a vertical trim control whose ball moves one step toward mMin or mMax for each tap of the
 * top or bottom button, and repeats the step every 100 ms while a button is held. The constructor
 * reads the attributes and wires the listeners. onLayout then turns the background height into a
 * pixel step and re-places the ball from the stored position. Taps, the long-press repeat and
 * setPosition all share position and STEP_SIZE. Taps and repeats move the ball by relative setY
 * offsets from wherever it was last placed.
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
import android.widget.RelativeLayout;

import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.utils.SoundPoolUtil;
import com.valdelix.baselibrary.utils.ViewUtils;

@Deprecated
public class VTrimView extends RelativeLayout {
    private CustomButton mTopBtn, mBottomBtn;//上/下按钮
    private ImageView mBackgroundIv, mBallIv;//背景/滑动的块
    private int SIZE = 0; //所占区域
    private int STEP_SIZE = 0; //步伐

    private float mCentreBallPos;//居中时的滑块位置

    private int mMin, mMax;//最小/最大值
    private int CENTRE_POSITION = 0;//中心位置
    private int position = 0;//当前位置

    /**
     * Sound resource ids; both stay 0, meaning silent, until their setters are called.
     */
    private int soundClick;
    private int soundCentre;

    public VTrimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.view_vertical_trim, this);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.VTrimView);
        mMin = array.getInt(R.styleable.VTrimView_min, 0);
        mMax = array.getInt(R.styleable.VTrimView_max, 32);
        // Starts in the middle of the range, e.g. min 0 and max 32 give 16; integer division
        // rounds an odd sum down.
        position = (mMax + mMin) / 2;

        // The 30 dp default is converted to pixels to match the unit getDimension returns.
        int buttonHeight = (int) array.getDimension(R.styleable.VTrimView_button_height, ViewUtils.dp2px(context, 30.0F));
        Drawable ball = array.getDrawable(R.styleable.VTrimView_ball);
        Drawable topBg = array.getDrawable(R.styleable.VTrimView_top_bg);
        Drawable bottomBg = array.getDrawable(R.styleable.VTrimView_bottom_bg);
        Drawable background = array.getDrawable(R.styleable.VTrimView_background);
        array.recycle();

        mTopBtn = findViewById(R.id.top_btn);
        mBottomBtn = findViewById(R.id.bottom_btn);
        mBackgroundIv = findViewById(R.id.background_iv);
        mBallIv = findViewById(R.id.ball_iv);
        mBallIv.setImageDrawable(ball);
        // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mBackgroundIv.setBackground(background);
            mTopBtn.setBackground(topBg);
            mBottomBtn.setBackground(bottomBg);
        } else {
            mBackgroundIv.setBackgroundDrawable(background);
            mTopBtn.setBackgroundDrawable(topBg);
            mBottomBtn.setBackgroundDrawable(bottomBg);
        }

        // Setting the params before the first layout pass lets the new height apply without a
        // requestLayout call.
        mTopBtn.getLayoutParams().height = buttonHeight;
        mBottomBtn.getLayoutParams().height = buttonHeight;

        initListener();
    }

    private boolean topLongClick = false;
    private boolean bottomLongClick = false;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the view.
     */
    private Handler handlerLongClick = new Handler();
    /**
     * Steps once every 100 ms, without sound, for whichever button is held. It reposts itself even
     * at the range ends, so only removeCallbacks in the touch listeners ends the loop.
     */
    private Runnable runnableLongClick = new Runnable() {
        @Override
        public void run() {
            if (topLongClick) {
                if (position > mMin) {
                    position--;
                    mBallIv.setY(mBallIv.getY() - STEP_SIZE);
                }
            } else if (bottomLongClick) {
                if (position < mMax) {
                    position++;
                    mBallIv.setY(mBallIv.getY() + STEP_SIZE);
                }
            }
            handlerLongClick.postDelayed(this, 100);
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    private void initListener() {
        mTopBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The top button moves toward mMin and so moves the ball up; at the limit nothing
                // moves and no sound plays.
                if (position > mMin) {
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
                // Returning false leaves the long press unconsumed, so the framework also runs the
                // click listener on release.
                return false;
            }
        });

        mTopBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Release or cancel clears the flag and drops the pending repeat; returning false
                // keeps the normal click and long-click handling running.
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
                if (position < mMax) {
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
                return false;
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
        SIZE = mBackgroundIv.getHeight();
        // Whole pixels per step, e.g. a 320 px background over the range 0..32 gives 10 px.
        STEP_SIZE = SIZE / (mMax - mMin);
        CENTRE_POSITION = (mMax + mMin) / 2;
        // The ball's laid-out top is taken as its centred position, which corresponds to
        // CENTRE_POSITION.
        mCentreBallPos = mBallIv.getTop();
        // Recomputes the ball's place from position, since a new background height changes
        // STEP_SIZE.
        setPosition(position);
    }

    /**
     * Places the ball by its distance from the centre, e.g. centre 16, position 20 and step 10
     * give mCentreBallPos + 40. The value is stored without checking mMin or mMax. Before the
     * first layout the step and the centre are both 0, and onLayout re-applies the stored value.
     */
    public void setPosition(int position) {
        this.position = position;
        if (this.position > CENTRE_POSITION) {
            mBallIv.setY(mCentreBallPos + STEP_SIZE * (this.position - CENTRE_POSITION));
        } else {
            mBallIv.setY(mCentreBallPos - STEP_SIZE * (CENTRE_POSITION - this.position));
        }
    }

    public int getMax() {
        return mMax;
    }

    private void playSound() {
        // With no click id set, nothing plays; landing on the centre plays the centre id instead
        // of the click id, if one is set.
        if (soundClick != 0) {
            if (soundCentre != 0 && position == CENTRE_POSITION) {
                SoundPoolUtil.play(getContext(), soundCentre);
            } else {
                SoundPoolUtil.play(getContext(), soundClick);
            }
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
