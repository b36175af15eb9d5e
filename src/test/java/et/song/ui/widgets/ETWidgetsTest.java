/*
 * Shows the control screen's widgets in a Robolectric activity at fixed sizes and drives them with
 * touch events through the touch and show helpers. The rocker tests read the values each stick
 * reports against a maximum of 127, where 63 is the resting value. The plane rocker test moves the
 * main looper's clock to let a drawn line play out. The FollowView tests record every listener
 * call in follows, in order, and compare the list as text.
 */
package et.song.ui.widgets;

import static com.valdelix.baselibrary.widgets.RockerViewsTest.touch;
import static com.valdelix.baselibrary.widgets.TrimViewsTest.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import et.song.vspfv.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ETWidgetsTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The control screen's sticks: 100 px, a 20 px ball and no margin, values 0..127 as it sets them. */
    private AttributeSet stick() {
        return Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ballSize, "20dp").addAttribute(R.attr.margin, "0dp")
                .addAttribute(R.attr.ballc, "@drawable/plane_track").addAttribute(R.attr.bgc, "@drawable/plane_track")
                .build();
    }

    @Test
    public void rightStickReportsWhereItIsPushedAndSpringsBack() {
        ETRightRocker right = show(new ETRightRocker(activity, stick()), 100, 100);
        right.setMaxX(127);
        right.setMaxY(127);
        // 63 is 127 / 2 in integer division, the value at rest.
        assertEquals(63, right.getYV(), 0);
        touch(right, MotionEvent.ACTION_DOWN, 50, 50);
        touch(right, MotionEvent.ACTION_MOVE, 50, 20);   // 30 px up, inside the 40 px circle
        // In integer steps, 30 * 127 = 3810, / 2 = 1905, / 40 = 47, so 110 is expected; the full
        // 40 px would add 63.
        assertEquals(63 + 30 * 127 / 2 / 40, right.getYV(), 0);
        touch(right, MotionEvent.ACTION_MOVE, 50, -100);
        // Pushed far outside the circle, the value stops at 63 + 63 = 126.
        assertEquals(126, right.getYV(), 0);
        touch(right, MotionEvent.ACTION_UP, 50, -100);
        assertEquals(63, right.getYV(), 0);
        // ETLeftRocker reads the styleable by raw index
        assertEquals(0, R.styleable.ETRockerView_ballSize);
        assertEquals(3, R.styleable.ETRockerView_margin);
    }

    @Test
    public void unlockedThrottleStaysWhereReleased() {
        ETLeftRocker left = show(new ETLeftRocker(activity, stick()), 100, 100);
        left.setMaxX(127);
        left.setMaxY(127);
        left.setLock(false);
        touch(left, MotionEvent.ACTION_DOWN, 50, 50);
        touch(left, MotionEvent.ACTION_MOVE, 90, -100);
        touch(left, MotionEvent.ACTION_UP, 90, -100);
        // Unlocked, X returns to 63 on release while Y stays where it was let go.
        assertEquals(63, left.getXV(), 0);
        assertTrue(left.getYV() > 100);
        left.setLock(true);
        // Locking again brings Y back to 63.
        assertEquals(63, left.getYV(), 0);
    }

    @Test
    public void planeRockerFliesTheDrawnLine() {
        ETPlaneRocker plane = show(new ETPlaneRocker(activity, stick()), 200, 200);
        plane.setMaxX(127);
        plane.setMaxY(127);
        plane.setMode(1);
        touch(plane, MotionEvent.ACTION_DOWN, 100, 150);
        touch(plane, MotionEvent.ACTION_MOVE, 100, 50);   // a line upwards
        touch(plane, MotionEvent.ACTION_UP, 100, 50);
        // a point each 40 ms; each frame drawn meanwhile moves Robolectric's clock on too
        for (int ms = 0; ms < 300 && plane.getYV() == 63; ms += 10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(63 + 44, plane.getYV(), 0);
        assertEquals(63, plane.getXV(), 0);
        plane.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(200, 200, android.graphics.Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After one drawn frame and 2 s of looper time, Y is expected back at rest.
        assertEquals(63, plane.getYV(), 0);
    }

    @Test
    public void sticksTakeTheSizeTheirLayoutGives() {
        FrameLayout box = new FrameLayout(activity);
        ETLeftRocker left = new ETLeftRocker(activity, stick());
        ETPlaneRocker plane = new ETPlaneRocker(activity, stick());
        box.addView(left); // match_parent
        // -2 is FrameLayout.LayoutParams.WRAP_CONTENT; both sticks are still expected to give 63
        // at the 100 px box.
        box.addView(plane, new FrameLayout.LayoutParams(-2, -2)); // wrap_content
        show(box, 100, 100);
        left.setMaxX(127);
        plane.setMaxX(127);
        assertEquals(63, left.getXV(), 0);
        assertEquals(63, plane.getXV(), 0);
    }

    @Test
    public void planeRockerMadeInCodeDraws() {
        // Built with only a Context, so no attribute set is given, yet it is expected to report
        // 63.
        ETPlaneRocker plane = show(new ETPlaneRocker(activity), 100, 100);
        plane.setMaxY(127);
        assertEquals(63, plane.getYV(), 0);
    }

    /**
     * JUnit makes a new test object for each test, so this list starts empty each time.
     */
    private final List<String> follows = new ArrayList<>();

    private FollowView followView() {
        // The draw rect covers the whole 640x480 view and touch is on, so touch points map one to
        // one.
        FollowView follow = show(new FollowView(activity), 640, 480);
        follow.setDrawRect(new Rect(0, 0, 640, 480));
        follow.setTouch(true);
        follow.setOnFollowListener(new FollowView.OnFollowListener() {
            @Override
            public void follow(int x, int y, int width, int height) {
                follows.add(x + "," + y + " " + width + "x" + height);
            }

            @Override
            public void reFollow() {
                follows.add("re");
            }
        });
        return follow;
    }

    @Test
    public void followViewReportsTheDrawnSelection() {
        FollowView follow = followView();
        touch(follow, MotionEvent.ACTION_DOWN, 300, 250);
        touch(follow, MotionEvent.ACTION_MOVE, 100, 100);
        follow.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(640, 480, android.graphics.Bitmap.Config.ARGB_8888)));
        touch(follow, MotionEvent.ACTION_UP, 100, 100);
        // A drag up and to the left is expected as its top-left corner and a positive size,
        // 200x150, after the "re" call.
        assertEquals("[re, 100,100 200x150]", follows.toString());
    }

    @Test
    public void followViewTapReportsNoOldSelection() {
        FollowView follow = followView();
        follow.setFollowRect(100, 100, 200, 150); // the box shown
        touch(follow, MotionEvent.ACTION_DOWN, 200, 200);
        touch(follow, MotionEvent.ACTION_UP, 200, 200);
        // A tap with a box shown gives only "re", and no follow with the old box.
        assertEquals("[re]", follows.toString());
    }

    @Test
    public void followViewRefusesATallThinSelection() {
        FollowView follow = followView();
        touch(follow, MotionEvent.ACTION_DOWN, 100, 10);
        touch(follow, MotionEvent.ACTION_MOVE, 160, 400);
        touch(follow, MotionEvent.ACTION_UP, 160, 400);
        // A 60x390 selection gives only "re" and an "Error!" toast.
        assertEquals("[re]", follows.toString());
        assertEquals("Error!", ShadowToast.getTextOfLatestToast());
        follow.setTouch(false);
        // With touch off, onTouchEvent is expected to return false.
        assertTrue(!follow.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0)));
    }
}
