/*
 * Tests the trim bars: TrimView and VerticalTrimView step a ball between 0 and max, HTrimView and
 * VTrimView between min and max. A step moves the ball by the background's length over the number
 * of steps and plays a sound through SoundPoolUtil, read back through Robolectric's
 * ShadowSoundPool. The other widget tests use show from here to size and draw their views.
 */
package com.valdelix.baselibrary.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.utils.SoundPoolUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TrimViewsTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Puts the view in a parent of the given size and lays it out and draws it, as a screen does. */
    public static <V extends View> V show(V view, int w, int h) {
        // Exact measure specs force the parent to w x h whatever the view asks for; the layout at
        // (0, 0) and a draw to a bitmap of that size then run the view's own layout and drawing
        // before any position is read.
        FrameLayout parent = new FrameLayout(view.getContext());
        parent.addView(view, new FrameLayout.LayoutParams(w, h));
        parent.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, w, h);
        parent.draw(new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private TrimView trimView() {
        // max 8 on a 200 x 30 bar: the ball starts at 4, the middle.
        return show(new TrimView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.max, "8")
                .addAttribute(R.attr.ball, "@drawable/indicator_focused")
                .addAttribute(R.attr.left_bg, "@drawable/plane_track")
                .addAttribute(R.attr.right_bg, "@drawable/plane_track")
                .addAttribute(R.attr.background, "@drawable/indicator_unfocused")
                .build()), 200, 30);
    }

    /** A played trim sound: SoundPoolUtil plays once the pool reports the sound loaded. */
    private boolean played(int rawId) {
        // notifyResourceLoaded reports the sound loaded, so SoundPoolUtil plays it; clearPlayed
        // empties the record so the next check sees only new plays.
        ShadowSoundPool pool = shadowOf(SoundPoolUtil.getInstance());
        pool.notifyResourceLoaded(rawId, true);
        boolean played = pool.wasResourcePlayed(rawId);
        pool.clearPlayed();
        return played;
    }

    @Test
    public void trimStepsMoveTheBallAndClick() {
        TrimView trim = trimView();
        View ball = trim.findViewById(R.id.ball_iv);
        View right = trim.findViewById(R.id.right_btn);
        assertEquals(8, trim.getMax());
        assertEquals(4, trim.getPosition());
        // One step is the background width over max; at position 4 the ball's centre sits 4 steps
        // in, so its left edge is half its width before that, within half a pixel.
        float step = trim.findViewById(R.id.background_iv).getWidth() / 8f;
        assertTrue(step > 0);
        assertEquals(4 * step - ball.getWidth() / 2, ball.getX(), 0.5f);

        float x = ball.getX();
        right.performClick();
        assertEquals(5, trim.getPosition());
        assertEquals(x + step, ball.getX(), 0.01f);
        // A step off the middle plays the click sound; the step back to 4 plays the centre sound.
        assertTrue(played(R.raw.btn_trim_click));

        trim.findViewById(R.id.left_btn).performClick();
        assertEquals(4, trim.getPosition());
        assertTrue(played(R.raw.btn_trim_centre));
    }

    @Test
    public void eachSoundLoadsOnceAndPlaysItself() {
        ShadowSoundPool pool = shadowOf(SoundPoolUtil.getInstance());
        SoundPoolUtil.play(activity, R.raw.btn_trim_click);
        SoundPoolUtil.play(activity, R.raw.btn_trim_centre);
        assertTrue(played(R.raw.btn_trim_click));
        // Both first plays come before loading; played() clears the record after loading the click
        // sound, so this third call has to play at once.
        SoundPoolUtil.play(activity, R.raw.btn_trim_click); // loaded: plays at once
        assertTrue(pool.wasResourcePlayed(R.raw.btn_trim_click));
    }

    @Test
    public void trimStopsAtItsEnds() {
        TrimView trim = trimView();
        View ball = trim.findViewById(R.id.ball_iv);
        // Ten clicks against 8 steps: the position stops at 0, where the ball's centre sits on the
        // bar's left edge, and at 8 going right.
        for (int i = 0; i < 10; i++) {
            trim.findViewById(R.id.left_btn).performClick();
        }
        assertEquals(0, trim.getPosition());
        assertEquals(-ball.getWidth() / 2, ball.getX(), 0.01f);
        for (int i = 0; i < 10; i++) {
            trim.findViewById(R.id.right_btn).performClick();
        }
        assertEquals(8, trim.getPosition());
        trim.setPosition(2);
        assertEquals(2 * trim.findViewById(R.id.background_iv).getWidth() / 8f - ball.getWidth() / 2, ball.getX(), 0.5f);
    }

    @Test
    public void verticalTrimStepsDownFromTheTopButtonUp() {
        // max 4 on a 30 x 200 bar starts at 2; the top button lowers the position by one and moves
        // the ball up by one step, the height over 4.
        VerticalTrimView trim = show(new VerticalTrimView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.max, "4")
                .addAttribute(R.attr.ball, "@drawable/indicator_focused")
                .addAttribute(R.attr.top_bg, "@drawable/plane_track")
                .addAttribute(R.attr.bottom_bg, "@drawable/plane_track")
                .addAttribute(R.attr.background, "@drawable/indicator_unfocused")
                .build()), 30, 200);
        View ball = trim.findViewById(R.id.ball_iv);
        float step = trim.findViewById(R.id.background_iv).getHeight() / 4f;
        assertTrue(step > 0);
        float y = ball.getY();
        trim.findViewById(R.id.top_btn).performClick();
        assertEquals(1, trim.getPosition());
        assertEquals(y - step, ball.getY(), 0.01f);
        assertTrue(played(R.raw.btn_trim_click));
        // Five more top clicks from 1 stop at 0; six bottom clicks from 0 stop at 4.
        for (int i = 0; i < 5; i++) {
            trim.findViewById(R.id.top_btn).performClick();
        }
        assertEquals(0, trim.getPosition());
        for (int i = 0; i < 6; i++) {
            trim.findViewById(R.id.bottom_btn).performClick();
        }
        assertEquals(4, trim.getPosition());
    }

    private HTrimView hTrim() {
        // min 10 and max 14: both trims start at 12, and one step is a quarter of the background
        // length.
        return show(new HTrimView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.min, "10").addAttribute(R.attr.max, "14")
                .addAttribute(R.attr.ball, "@drawable/indicator_focused")
                .addAttribute(R.attr.background, "@drawable/indicator_unfocused")
                .build()), 200, 30);
    }

    private VTrimView vTrim() {
        return show(new VTrimView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.min, "10").addAttribute(R.attr.max, "14")
                .addAttribute(R.attr.ball, "@drawable/indicator_focused")
                .build()), 30, 200);
    }

    @Test
    public void oldTrimsStepBetweenMinAndMax() {
        HTrimView h = hTrim();
        VTrimView v = vTrim();
        assertEquals(12, h.getPosition());
        assertEquals(12, v.getPosition());
        h.setSoundClick(R.raw.btn_trim_click);
        View hBall = h.findViewById(R.id.ball_iv);
        float x = hBall.getX();
        h.findViewById(R.id.right_btn).performClick();
        assertEquals(13, h.getPosition());
        assertTrue(hBall.getX() > x);
        assertTrue(played(R.raw.btn_trim_click));
        // Six clicks from 13 down and from 12 up pass the ends, so each trim stops at its bound;
        // on VTrimView the bottom button raises the position.
        for (int i = 0; i < 6; i++) {
            h.findViewById(R.id.left_btn).performClick();
            v.findViewById(R.id.bottom_btn).performClick();
        }
        assertEquals(10, h.getPosition());
        assertEquals(14, v.getPosition());
    }

    @Test
    public void oldTrimsSetPositionFromTheirCentre() {
        HTrimView h = hTrim();
        VTrimView v = vTrim();
        View hBall = h.findViewById(R.id.ball_iv);
        View vBall = v.findViewById(R.id.ball_iv);
        float x = hBall.getX();
        float y = vBall.getY();
        // The same position set twice still leaves the ball one step from its start, so each call
        // places it from the centre rather than adding to where it is; width / 4 is integer
        // division.
        h.setPosition(13);
        h.setPosition(13);
        v.setPosition(11);
        v.setPosition(11);
        assertEquals(x + h.findViewById(R.id.background_iv).getWidth() / 4, hBall.getX(), 0.01f);
        assertEquals(y - v.findViewById(R.id.background_iv).getHeight() / 4, vBall.getY(), 0.01f);
    }

    @Test
    public void oldTrimsKeepTheirPositionOnRelayout() {
        HTrimView h = hTrim();
        VTrimView v = vTrim();
        h.findViewById(R.id.right_btn).performClick();
        v.findViewById(R.id.bottom_btn).performClick();
        ((ViewGroup) h.getParent()).removeView(h);
        ((ViewGroup) v.getParent()).removeView(v);
        // Shown again at 240, each trim keeps position 13, and the ball's offset from its new left
        // or top is one step of the new size.
        show(h, 240, 30);   // laid out anew, wider or taller
        show(v, 30, 240);
        View hBall = h.findViewById(R.id.ball_iv);
        View vBall = v.findViewById(R.id.ball_iv);
        assertEquals(13, h.getPosition());
        assertEquals(13, v.getPosition());
        assertEquals(hBall.getLeft() + h.findViewById(R.id.background_iv).getWidth() / 4, hBall.getX(), 0.01f);
        assertEquals(vBall.getTop() + v.findViewById(R.id.background_iv).getHeight() / 4, vBall.getY(), 0.01f);
    }
}
