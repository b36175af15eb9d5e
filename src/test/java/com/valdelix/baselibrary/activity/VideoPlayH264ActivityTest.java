/*
 * Encodes a 10 s baseline H.264 file with ffmpeg, reusing VideoPlayFilterActivityTest.run, and
 * sets PlayInfo.frameRate to match before launching VideoPlayH264Activity on it. Decoding runs on
 * the activity's own threads, so the test polls conditions with waitFor, which sleeps in real time
 * and advances the fake main-looper clock in step. PlayInfo's static frame size and rate are
 * global state that the code under test writes. tearDown therefore destroys the activity if it is
 * still alive and puts those values back.
 */
package com.valdelix.baselibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fh.lib.PlayInfo;
import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.base.BaseApplication;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Local playback of an H.264 recording made by ffmpeg for the test, through the video SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class VideoPlayH264ActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<VideoPlayH264Activity> controller;
    private VideoPlayH264Activity activity;
    /**
     * Captured per test instance before the test changes it, so tearDown can restore the rate.
     */
    private final int frameRate = PlayInfo.frameRate;

    @After
    public void tearDown() {
        // The test destroys the activity itself on success; this covers a failure partway through
        // without destroying twice.
        if (controller != null && !activity.isDestroyed())
            controller.pause().stop().destroy();
        // Resets the frame size the decoder overwrote to 1280x720.
        PlayInfo.frameWidth = 1280;
        PlayInfo.frameHeight = 720;
        PlayInfo.frameRate = frameRate;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Deadline of 30 s of real time, in nanoseconds.
        long end = System.nanoTime() + 30_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what, System.nanoTime() < end);
            // The real sleep lets decoding threads advance; the 10 ms of fake clock then runs the
            // main-looper posts that update the views.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    @Test
    public void playsTheRecordingAndItsProgressFollowsTheTimeStamps() throws Exception {
        File file = new File(tmp.getRoot(), "flight.h264");
        // 96x72 at 5 fps for 10 s gives 50 frames in baseline profile.
        VideoPlayFilterActivityTest.run("ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "testsrc=size=96x72:rate=5", "-t", "10", "-c:v", "libx264", "-profile:v", "baseline",
                "-pix_fmt", "yuv420p", file.getPath());
        // Set before launch so the player times the frames at 5 fps: 50 frames / 5 = 10 s.
        PlayInfo.frameRate = 5;
        controller = Robolectric.buildActivity(VideoPlayH264Activity.class,
                VideoPlayH264Activity.intent(RuntimeEnvironment.getApplication(), file.getPath())).setup();
        activity = controller.get();
        assertEquals("flight.h264", text(R.id.name_tv));
        // the decoded frames (72 rows: not whole macroblocks) reach the render pipeline, which takes on their size
        waitFor("frames", () -> PlayInfo.frameWidth == 96 && PlayInfo.frameHeight == 72);

        // 50 frames at PlayInfo.frameRate 5: 10 s long (longer than a slow start of the screen); the bar
        // moves on with each time stamp up to its end
        SeekBar seekBar = activity.findViewById(R.id.seek_bar);
        // seen[0] is the highest progress so far and seen[1] counts its rises; an array because
        // the lambda can only capture effectively final locals.
        int[] seen = {0, 0};
        waitFor("the end", () -> {
            int progress = seekBar.getProgress();
            // Progress must never move backwards between polls.
            assertTrue(progress >= seen[0]);
            if (progress > seen[0]) {
                seen[0] = progress;
                seen[1]++;
            }
            // 10000 ms is the end of the 10 s recording.
            return progress == 10000;
        });
        // More than one rise shows the bar advanced in steps rather than jumping straight to the
        // end.
        assertTrue("progress steps seen: " + seen[1], seen[1] > 1);
        // Both texts use hh:mm:ss, ending at 10 s.
        assertEquals("00:00:10", text(R.id.length_tv));
        assertEquals("00:00:10", text(R.id.current_time_tv));

        ImageButton play = activity.findViewById(R.id.play_btn);
        // Clicking after the end shows the play icon.
        play.performClick();
        assertEquals(android.R.drawable.ic_media_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        controller.pause().stop().destroy();
        // Destroying the screen sets PlayInfo.playType back to 0.
        assertEquals(0, PlayInfo.playType);
    }
}
