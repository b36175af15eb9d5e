/*
 * Tests the slide-to-unlock view and the page indicator. Each slider is shown 300 x 48 and takes
 * touches through RockerViewsTest.touch; its listener counts unlocks in a field that starts at 0
 * for each test, as JUnit makes a new test instance for every test method.
 */
package com.valdelix.baselibrary.widgets;

import static com.valdelix.baselibrary.widgets.RockerViewsTest.touch;
import static com.valdelix.baselibrary.widgets.TrimViewsTest.show;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.valdelix.baselibrary.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SlideAndIndicatorViewsTest {

    private Activity activity;
    private int unlocked;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private SlideUnLockView slider() {
        return slider(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ball, "@drawable/plane_track")
                .addAttribute(R.attr.text, "Slide to unlock")
                .addAttribute(R.attr.text_size, "14sp")
                .addAttribute(R.attr.default_color, "#FF9E9E9E")
                .addAttribute(R.attr.slide_color, "#FF4CAF50")
                .addAttribute(R.attr.text_color, "#FF000000")
                .build());
    }

    private SlideUnLockView slider(AttributeSet attrs) {
        SlideUnLockView slide = show(new SlideUnLockView(activity, attrs), 300, 48);
        slide.setOnUnLockListener(new SlideUnLockView.OnUnLockListener() {
            @Override
            public void onSuccess() {
                unlocked++;
            }
        });
        return slide;
    }

    @Test
    public void slidingTheBallToTheEndUnlocks() {
        SlideUnLockView slide = slider();
        touch(slide, MotionEvent.ACTION_DOWN, 20, 24);
        touch(slide, MotionEvent.ACTION_MOVE, 150, 24);
        // Halfway across nothing fires; at the right edge the listener fires once, and a further
        // move at the edge does not fire it again.
        assertEquals(0, unlocked);
        touch(slide, MotionEvent.ACTION_MOVE, 299, 24);
        assertEquals(1, unlocked);
        touch(slide, MotionEvent.ACTION_MOVE, 299, 24);
        assertEquals(1, unlocked);
    }

    @Test
    public void onlyTheBallDragsAndItSpringsBack() {
        SlideUnLockView slide = slider();
        // A touch-down at x 200 misses the ball, which starts at the left, so the drag after it
        // unlocks nothing.
        touch(slide, MotionEvent.ACTION_DOWN, 200, 24);   // beside the ball
        touch(slide, MotionEvent.ACTION_MOVE, 299, 24);
        assertEquals(0, unlocked);
        touch(slide, MotionEvent.ACTION_DOWN, 20, 24);
        touch(slide, MotionEvent.ACTION_MOVE, 200, 24);
        touch(slide, MotionEvent.ACTION_UP, 200, 24);
        // A second of main-looper time lets the ball return to the start after a release short of
        // the end; only then does a drag from x 20 grab it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(slide, MotionEvent.ACTION_DOWN, 20, 24);    // the ball is back at the start
        touch(slide, MotionEvent.ACTION_MOVE, 299, 24);
        assertEquals(1, unlocked);
    }

    @Test
    public void aBallTallerThanWideSlidesToUnlock() {
        SlideUnLockView slide = slider(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ball, "@android:drawable/stat_sys_phone_call")   // 20 x 25 px
                .addAttribute(R.attr.text, "Slide to unlock")
                .build());
        // The ball's height exceeds its width; the drag starts at x 10, inside it.
        touch(slide, MotionEvent.ACTION_DOWN, 10, 24);
        touch(slide, MotionEvent.ACTION_MOVE, 299, 24);
        assertEquals(1, unlocked);
    }

    @Test
    public void sliderWithoutTextDraws() {
        // No assertion: the test passes if a slider with no text, colours or text size is built,
        // laid out and drawn without throwing.
        slider(Robolectric.buildAttributeSet().addAttribute(R.attr.ball, "@drawable/plane_track").build());
    }

    @Test
    public void indicatorMarksTheCurrentPage() {
        IndicatorView indicator = new IndicatorView(activity);
        indicator.setSize(5);
        assertEquals(5, indicator.getChildCount());
        // The current page's dot gets the focused drawable and is 8 wide, the others the unfocused
        // one and 7 wide; getCreatedFromResId tells which resource each background came from.
        indicator.setIndex(2);
        int focused = shadowOf(indicator.getChildAt(2).getBackground()).getCreatedFromResId();
        int other = shadowOf(indicator.getChildAt(0).getBackground()).getCreatedFromResId();
        assertEquals(R.drawable.indicator_focused, focused);
        assertEquals(R.drawable.indicator_unfocused, other);
        assertEquals(8, indicator.getChildAt(2).getLayoutParams().width);
        assertEquals(7, indicator.getChildAt(0).getLayoutParams().width);
    }
}
