/*
 * Tests the drawn-path view: a stroke drawn with touches is flown after the lift, moving the stick
 * values, and a new stroke stops the last flight. Time moves only when a test idles the main
 * looper.
 */
package com.valdelix.baselibrary.widgets;

import static com.valdelix.baselibrary.widgets.RockerViewsTest.touch;
import static com.valdelix.baselibrary.widgets.TrimViewsTest.show;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TrackViewTest {

    private TrackView track;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Built with null attributes, so the view runs on its defaults.
        track = show(new TrackView(activity, null), 300, 300);
    }

    @Test
    public void planeFliesTheDrawnLineThenTheStickCentres() {
        touch(track, MotionEvent.ACTION_DOWN, 50, 100);
        touch(track, MotionEvent.ACTION_MOVE, 150, 100);   // a line to the right
        touch(track, MotionEvent.ACTION_UP, 150, 100);
        // a point each 40 ms; each frame drawn meanwhile moves Robolectric's clock on too
        for (int ms = 0; ms < 300 && track.getXV() == 127; ms += 10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // The loop stops once X leaves 127 or after 300 ms, so this is the first value the flight
        // reaches on a line straight to the right; Y stays at rest.
        assertEquals(127 + 44, track.getXV(), 0);
        assertEquals(127, track.getYV(), 0);
        track.draw(new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
        // Two more seconds end the flight and X returns to rest.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(127, track.getXV(), 0);
    }

    @Test
    public void aNewStrokeStopsTheFlightOfTheLastOne() {
        touch(track, MotionEvent.ACTION_DOWN, 50, 100);
        touch(track, MotionEvent.ACTION_MOVE, 250, 100);
        touch(track, MotionEvent.ACTION_UP, 250, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        touch(track, MotionEvent.ACTION_DOWN, 50, 200);
        touch(track, MotionEvent.ACTION_MOVE, 150, 200);   // still drawing: the plane waits for the lift
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The queue field is read directly, which needs this test in the view's package; 10 is its
        // size with the second stroke still down.
        assertEquals(10, track.queue.size());
    }
}
