/*
 * Tests five stick views by feeding them touch events and reading their axis values: most read 127
 * at rest and up to 254 at full throw, while MyRockerGroupView reads from 0 to its value_max. Each
 * view is first given its size and a first draw by TrimViewsTest.show, so touches map to known
 * positions.
 */
package com.valdelix.baselibrary.widgets;

import static com.valdelix.baselibrary.widgets.TrimViewsTest.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valdelix.baselibrary.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RockerViewsTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Calls onTouchEvent directly, so dispatchTouchEvent, listeners set with setOnTouchListener
     * and child views are passed by; down time, event time and meta state are all 0. The other
     * widget tests use it too.
     */
    public static void touch(View v, int action, float x, float y) {
        v.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** A 100 px stick with a 20 px ball: it moves 40 px from the centre at most. */
    private AttributeSet stick() {
        // The 40 px throw is (100 - 20) / 2, half the stick less half the ball.
        return Robolectric.buildAttributeSet()
                .addAttribute(R.attr.rocker_width, "100dp").addAttribute(R.attr.rocker_height, "100dp")
                .addAttribute(R.attr.ball_size, "20dp")
                .addAttribute(R.attr.bg_image, "@drawable/plane_track").addAttribute(R.attr.ball, "@drawable/plane_track")
                .build();
    }

    @Test
    public void groupPutsTheStickUnderTheFingerAndReportsItsValues() {
        RockerGroupView group = show(new RockerGroupView(activity, stick()), 300, 300);
        // The touch-down at (60, 60) puts the stick under the finger; 100 px right is held to the
        // 40 px throw: 40 * 255 = 10200, / 2 = 5100, / 40 = 127, so 127 + 127 = 254.
        assertEquals(127, group.getXV(), 0);
        touch(group, MotionEvent.ACTION_DOWN, 60, 60);
        touch(group, MotionEvent.ACTION_MOVE, 160, 60);
        assertEquals(254, group.getXV(), 0);
        assertEquals(127, group.getYV(), 0);
        touch(group, MotionEvent.ACTION_MOVE, 60, 30);
        // 30 px up from the touch-down: 30 * 255 = 7650, / 2 = 3825, / 40 = 95 after truncation,
        // so Y reads 222; up raises Y on this view.
        assertEquals(127 + 30 * 255 / 2 / 40, group.getYV(), 0);
        // Draws while the stick is held, only to show that drawing in that state does not throw.
        group.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(300, 300, android.graphics.Bitmap.Config.ARGB_8888)));
        touch(group, MotionEvent.ACTION_UP, 60, 30);
        assertEquals(127, group.getXV(), 0);
        assertEquals(127, group.getYV(), 0);
    }

    @Test
    public void heliwayStickShowsWhereTouchedAndTellsItsOwnListener() {
        HeliwayRockerView heliway = show(new HeliwayRockerView(activity, stick()), 300, 300);
        final List<Integer> actions = new ArrayList<>();
        heliway.setOnRockerGroupTouchListener(new HeliwayRockerView.OnRockerGroupTouchListener() {
            @Override
            public void onTouch(View v, MotionEvent event) {
                actions.add(event.getAction());
            }
        });
        View stick = heliway.getChildAt(0);
        // The stick child stays invisible until a touch shows it where the finger lands; 100 px up
        // then saturates Y at 254.
        assertEquals(View.INVISIBLE, stick.getVisibility());
        touch(heliway, MotionEvent.ACTION_DOWN, 100, 100);
        assertEquals(View.VISIBLE, stick.getVisibility());
        touch(heliway, MotionEvent.ACTION_MOVE, 100, 0);
        assertEquals(254, heliway.getYV(), 0);
        touch(heliway, MotionEvent.ACTION_UP, 100, 0);
        assertEquals(127, heliway.getYV(), 0);
        // The listener saw all three events: down, move and up.
        assertEquals(3, actions.size());
    }

    @Test
    public void stickStaysInsideItsCircleAndCentresOnRelease() {
        RockerView rocker = show(new RockerView(activity, stick()), 100, 100);
        touch(rocker, MotionEvent.ACTION_DOWN, 50, 50);
        touch(rocker, MotionEvent.ACTION_MOVE, 0, 100);
        // pulled far down-left: the ball stops on the circle (radius 40), not in the square's corner
        assertEquals(127 - 28 * 127 / 40, rocker.getXV(), 1);
        assertEquals(127 - 28 * 127 / 40, rocker.getYV(), 1);

        // With centring off, release recentres X but leaves Y where it was; turning it back on
        // resets Y to 127 at once, without a touch.
        rocker.setCentre(false);
        touch(rocker, MotionEvent.ACTION_DOWN, 50, 50);
        touch(rocker, MotionEvent.ACTION_MOVE, 50, 0);
        touch(rocker, MotionEvent.ACTION_UP, 50, 0);
        assertEquals(127, rocker.getXV(), 0);
        assertEquals(254, rocker.getYV(), 0);   // throttle stays where it was left

        rocker.setCentre(true);
        assertEquals(127, rocker.getYV(), 0);
    }

    @Test
    public void myRockerValuesRunFromZeroToMax() {
        MyRockerGroupView group = show(new MyRockerGroupView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.rocker_size, "100dp").addAttribute(R.attr.ball_size, "20dp")
                .addAttribute(R.attr.value_max, "100")   // bg_size left at its default: the background fills the stick
                .addAttribute(R.attr.ball, "@drawable/plane_track").addAttribute(R.attr.bg, "@drawable/plane_track")
                .build()), 300, 300);
        // value_max 100 gives 50 at rest; right reaches 100 and up reaches 0, so up lowers Y here.
        // Release resets both, hides the inner rocker, and setValueX clamps 150 to 100.
        assertEquals(50, group.getValueX());
        touch(group, MotionEvent.ACTION_DOWN, 150, 150);
        touch(group, MotionEvent.ACTION_MOVE, 300, 150);
        assertEquals(100, group.getValueX());
        assertEquals(50, group.getValueY());
        touch(group, MotionEvent.ACTION_MOVE, 150, 0);
        assertEquals(0, group.getValueY());
        touch(group, MotionEvent.ACTION_UP, 150, 0);
        assertEquals(50, group.getValueX());
        assertEquals(50, group.getValueY());
        assertEquals(View.INVISIBLE, group.getRockerView().getVisibility());
        group.setValueX(150);
        assertEquals(100, group.getValueX());
    }

    @Test
    public void telloStickStartsAtItsCornerFollowsTheFingerAndTakesSetValues() {
        TelloRockerView tello = show(new TelloRockerView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.rocker_size, "100dp").addAttribute(R.attr.ball_size, "20dp")
                .addAttribute(R.attr.ball, "@drawable/plane_track").addAttribute(R.attr.bg_image, "@drawable/plane_track")
                .addAttribute(R.attr.default_gravity, "left")
                .addAttribute(R.attr.default_left_margin, "10dp").addAttribute(R.attr.default_bottom_margin, "10dp")
                .build()), 400, 300);
        // The host is 400 x 300, larger than the stick, which starts in its left corner with 10 dp
        // margins and follows the touch-down at (200, 150).
        assertEquals(127, tello.getXV(), 0);
        touch(tello, MotionEvent.ACTION_DOWN, 200, 150);
        touch(tello, MotionEvent.ACTION_MOVE, 300, 150);
        assertEquals(254, tello.getXV(), 0);
        touch(tello, MotionEvent.ACTION_MOVE, 200, -100);
        // 250 px above the touch-down gives 0: up lowers Y on this view too.
        assertEquals(0, tello.getYV(), 0);
        touch(tello, MotionEvent.ACTION_UP, 200, -100);
        assertEquals(127, tello.getYV(), 0);

        tello.setXV(200);
        tello.setYV(60);
        // Set values read back within 4, not always exactly; the last check asks only that 200
        // reads above rest.
        assertEquals(200, tello.getXV(), 4);
        assertEquals(60, tello.getYV(), 4);
        assertTrue(tello.getXV() > 127);
    }

    @Test
    public void telloStickMadeInCodeDrawsAndMovesAsWithItsDefaults() {
        TelloRockerView tello = show(new TelloRockerView(activity), 400, 300);
        touch(tello, MotionEvent.ACTION_DOWN, 200, 150);
        // With no attributes the defaults apply: 20 * 255 = 5100, / 2 = 2550, / 40 = 63, so X
        // reads 190.
        touch(tello, MotionEvent.ACTION_MOVE, 220, 150);
        // 120 dp stick, 40 dp ball: 20 px of its 40 px throw
        assertEquals(127 + 20 * 255 / 2 / 40, tello.getXV(), 0);
    }
}
