/*
 * Drives VideoPlayFilterActivity under Robolectric with the fake main-looper clock advanced by
 * idle(). run() shells out to ffmpeg and ffprobe, and the probed length is registered with
 * ShadowMediaPlayer so the player reports it. The activity is then built through its own intent()
 * factory. The GL side is reproduced by calling the renderer's onSurfaceCreated on the test
 * thread, which hands the surface over so playback starts. The activity field is shared with
 * text(), click() and icon(), so those helpers work only after a test assigns it. Two further
 * tests check the time formatter under a non-UTC default zone and that a file the player cannot
 * open finishes the screen.
 */
package com.valdelix.baselibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.egl.view.VideoSurfaceView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The local video player on an mp4 made by ffmpeg for the test (Robolectric's MediaPlayer plays it for its length). */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class VideoPlayFilterActivityTest {

    /**
     * A fresh folder per test, deleted afterwards, holds the generated video or the missing path.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Assigned only by the playback test; the view helpers below read it.
     */
    private VideoPlayFilterActivity activity;

    /** Runs ffmpeg (or ffprobe) and fails the test when it cannot. */
    public static String run(String... command) throws Exception {
        // Merging stderr into stdout lets one read drain the process, so it cannot block on a full
        // error pipe. The merged output doubles as the failure message when the exit code is not
        // 0, and is the value returned, e.g. the duration from ffprobe.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    private static void idle(long ms) {
        // idleFor moves the fake clock forward by ms and runs every main-looper task that falls
        // due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // idle(0) runs what the click posted without moving the clock.
        idle(0);
    }

    private int icon(int id) {
        // getCreatedFromResId tells which drawable resource the button shows, so play and pause
        // icons can be told apart.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playsTheFileWithItsControlsAndClosesAtTheEnd() throws Exception {
        File video = new File(tmp.getRoot(), "flight.mp4");
        // A 64x64 test pattern at 5 fps for 6 s keeps encoding quick; -nostdin stops ffmpeg
        // reading the test's input and -y overwrites any earlier file.
        run("ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=64x64:rate=5",
                "-t", "6", "-pix_fmt", "yuv420p", video.getPath());
        // csv=p=0 prints the bare duration, e.g. "6.000000", which parses to 6.0 seconds.
        double seconds = Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", video.getPath()));
        // The shadow player only knows a length it is given: 6.0 s rounds to 6000 ms, with a
        // preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()),
                new ShadowMediaPlayer.MediaInfo((int) Math.round(seconds * 1000), 0));
        // setup() takes the activity through create, start and resume with the intent carrying the
        // file path.
        ActivityController<VideoPlayFilterActivity> controller = Robolectric.buildActivity(VideoPlayFilterActivity.class,
                VideoPlayFilterActivity.intent(RuntimeEnvironment.getApplication(), video.getPath())).setup();
        activity = controller.get();
        assertEquals("flight.mp4", text(R.id.tv_name));
        // what the GL thread does once the surface exists: the renderer hands over its SurfaceTexture
        VideoSurfaceView surface = activity.findViewById(R.id.video_surface_view);
        // Called on the test thread with null GL arguments, as there is no real GL context.
        surface.getSurfaceRenderer().onSurfaceCreated(null, null);
        idle(0);
        // Private field read by reflection, since the activity exposes no getter for its player.
        MediaPlayer player = ReflectionHelpers.getField(activity, "mMediaPlayer");
        assertTrue(player.isPlaying());
        SeekBar seekBar = activity.findViewById(R.id.seek_bar);
        // The bar's maximum equals the length in milliseconds, so its progress is a position in
        // ms.
        assertEquals(6000, seekBar.getMax());
        assertEquals("00:06", text(R.id.tv_total_time));

        // the bars hide 2 s after the start and come back on a touch
        View top = activity.findViewById(R.id.layout_top);
        // 2600 ms covers the 2 s delay and the fade after it, so the top bar is fully transparent.
        idle(2600);
        assertEquals(0f, top.getAlpha(), 0f);
        long now = SystemClock.uptimeMillis();
        // A down event at (100, 200) with down time and event time both at the fake clock's
        // present.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
        idle(600);
        assertEquals(1f, top.getAlpha(), 0f);

        // forward and rewind by a thirtieth of the length (200 ms); the seek bar and the time text follow
        int position = player.getCurrentPosition();
        click(R.id.btn_forward);
        int forward = seekBar.getProgress();
        assertTrue(forward + " after " + position, forward >= position + 200 && forward < position + 250);
        // Minutes and seconds follow the progress, e.g. 3250 ms shows "00:03".
        assertEquals(String.format("00:%02d", forward / 1000), text(R.id.tv_current_time));
        click(R.id.btn_reverse);
        // The rewind lands in [forward − 200, forward − 150), the same step back with the same
        // slack.
        assertTrue(seekBar.getProgress() >= forward - 200 && seekBar.getProgress() < forward - 150);

        // The first click pauses and swaps the icon to play; the second resumes and shows pause.
        click(R.id.btn_play);
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.ic_media_play, icon(R.id.btn_play));
        click(R.id.btn_play);
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.ic_media_pause, icon(R.id.btn_play));
        // Once playing again, the bars that the touch brought back are hidden within 3.6 s.
        idle(3600);
        assertEquals(0f, top.getAlpha(), 0f);

        click(R.id.btn_vr);
        // The renderer's private isVr flag is switched on by the VR button.
        assertTrue((Boolean) ReflectionHelpers.getField(surface.getSurfaceRenderer(), "isVr"));

        click(R.id.btn_share);
        // Sharing starts a chooser wrapping an ACTION_SEND intent, checked below field by field.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        // The stream extra is the file Uri of the generated video.
        assertEquals(Uri.fromFile(video), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // 6 s more carries playback past the end, and completion finishes the activity.
        idle(6000);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy(); // ends the progress thread
    }

    @Test
    public void timeTextsShowThePlayedTimeWhateverTheTimeZone() {
        TimeZone zone = TimeZone.getDefault();
        // Kolkata has a half-hour offset, so any formatting that applied the default zone to the
        // millisecond count would shift the minutes away from 00:00.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            assertEquals("00:00", VideoPlayFilterActivity.formatTime(0));
            assertEquals("01:05", VideoPlayFilterActivity.formatTime(65000));
            // The H.264 screen's formatter adds hours past one hour: 3725000 ms = 1 h 2 min 5 s
            // gives "01:02:05".
            assertEquals("01:02:05", VideoPlayH264Activity.formatTime(3725000));
        } finally {
            // The default zone is JVM-wide, so it is restored for the tests that follow.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aFileThatCannotBeOpenedClosesTheScreen() {
        String path = new File(tmp.getRoot(), "gone.mp4").getPath();
        // Makes setting this path as the data source throw, as opening a missing file would.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("no such file"));
        ActivityController<VideoPlayFilterActivity> controller = Robolectric.buildActivity(VideoPlayFilterActivity.class,
                VideoPlayFilterActivity.intent(RuntimeEnvironment.getApplication(), path)).setup();
        // The failure is handled during setup by finishing the screen.
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }
}
