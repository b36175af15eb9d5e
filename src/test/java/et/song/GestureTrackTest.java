/*
 * Drives ControlActivity under Robolectric against a Drone that is started before each test and
 * stopped after it, covering hand gestures and target following. The gesture test turns detection
 * on and fires gestures with drone.press. It then watches the countdown TextView, the count of
 * .jpg files in SAVE_PATH and the record button's tag. The tracking tests draw a box on the
 * FollowView overlay and feed Frames images straight into onUpdateFrame. They deliver the
 * tracker's messages on the main looper and read the last control packet the drone received. The
 * after-step puts the static PlayInfo fields back, so each test starts from device type 1 and
 * 1280x720.
 */
package et.song;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fh.lib.PlayInfo;
import com.valdelix.baselibrary.base.BaseApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import drone.Drone;
import et.song.thread.Frames;
import et.song.thread.TrackThread;
import et.song.ui.widgets.FollowView;
import et.song.vspfv.R;

import static com.valdelix.baselibrary.base.BaseApplicationTest.waitFor;
import static com.valdelix.baselibrary.base.BaseApplicationTest.waitStill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Hand gestures and target tracking on the control screen, against the drone stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GestureTrackTest {

    private Drone drone;
    /**
     * Stays null until open() runs, so leave() tears down only an activity that was built.
     */
    private ActivityController<ControlActivity> controller;
    private ControlActivity activity;

    @Before
    public void startDrone() throws Exception {
        drone = new Drone().start();
        // Gives BaseApplication up to 3 s to report the link, before any test opens the screen.
        waitFor("link", BaseApplication::isDeviceConnected, 3000);
    }

    @After
    public void leave() {
        drone.press("hand off");
        // PlayInfo fields are static and outlive the test, so the values the tests set (7,
        // 640x360) are reset here.
        PlayInfo.udpDevType = 1;
        PlayInfo.frameWidth = 1280;
        PlayInfo.frameHeight = 720;
        if (controller != null)
            controller.pause().stop().destroy();
        drone.stop();
    }

    /** Opens the screen after the start-up cover's fade (see ControlActivityTest.coverFaded). */
    private void open() throws InterruptedException {
        // setup() takes the activity through create, start and resume; the 200 ms idle then runs
        // posts delayed within that time.
        controller = Robolectric.buildActivity(ControlActivity.class).setup();
        activity = controller.get();
        idle(200);
        ControlActivityTest.coverFaded(activity);
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs what falls due; threads running
        // in real time are not moved by it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        // performClick returns true only when a click listener ran, so a button without one fails
        // here.
        assertTrue(view(id).performClick());
    }

    private int photos() {
        File[] files = new File(BaseApplication.SAVE_PATH).listFiles((dir, name) -> name.endsWith(".jpg"));
        // listFiles gives null when the folder is missing or unreadable, counted as no photos.
        return files == null ? 0 : files.length;
    }

    private void countdownShows(String digit) throws InterruptedException {
        TextView countdown = (TextView) view(R.id.hand_count_down_tv);
        waitFor("countdown " + digit, () -> digit.contentEquals(countdown.getText()), 8000);
    }

    @Test
    public void photoGestureCountsDownToAPhotoAndRecordGestureStartsRecording() throws Exception {
        PlayInfo.udpDevType = 7; // the MJPEG camera, whose player saves the photo
        open();
        // Turns hand detection on; the same click at the end turns it off again.
        click(R.id.detector_hand_btn);
        int before = photos();
        drone.press("hand photo");
        countdownShows("3");
        long start = SystemClock.uptimeMillis();
        // Pressed while the photo countdown runs; the countdown still goes on to 2 and 1, and
        // recording starts afterwards.
        drone.press("hand record");
        countdownShows("2");
        countdownShows("1");
        // Three digits seen at least 2000 ms apart means one digit per second.
        assertTrue("a digit a second", SystemClock.uptimeMillis() - start >= 2000);
        // When "1" shows, the photo is not saved yet; it must appear within the next 5 s.
        assertEquals(before, photos());
        waitFor("the photo", () -> photos() == before + 1, 5000);
        // The record button's tag holds a Boolean that is true while recording.
        waitFor("recording", () -> (boolean) view(R.id.button_reco).getTag(), 5000);
        click(R.id.detector_hand_btn);
        drone.press("hand photo");
        // Fifty rounds of 10 ms real sleep and 10 ms looper time, about half a second each way,
        // give a gesture time to start a countdown; the text staying "1" shows none started.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            idle(10);
        }
        assertEquals("off: no more countdowns", "1", ((TextView) view(R.id.hand_count_down_tv)).getText().toString());
    }

    /** Draws a selection on the overlay, given in 1280x720 frame pixels. */
    private void select(int x, int y, int w, int h) {
        FollowView follow = find((ViewGroup) activity.getWindow().getDecorView());
        // Scales frame pixels to the overlay; for example, on a 640-wide overlay cx is 0.5, so x
        // 410 becomes 205.
        float cx = follow.getWidth() / 1280f, cy = follow.getHeight() / 720f;
        long t = SystemClock.uptimeMillis();
        // ceil keeps the down point at or past x, y once scaled back; all three events share the
        // time t.
        follow.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) Math.ceil(x * cx), (float) Math.ceil(y * cy), 0));
        follow.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, (x + w) * cx, (y + h) * cy, 0));
        follow.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, (x + w) * cx, (y + h) * cy, 0));
    }

    private static FollowView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Depth-first search in child order: the first FollowView found is returned, or null
            // when the tree has none.
            View found = child instanceof FollowView ? child : child instanceof ViewGroup ? find((ViewGroup) child) : null;
            if (found != null)
                return (FollowView) found;
        }
        return null;
    }

    /** A frame as the video gives it; the tracker's result is handled without the clock moving. */
    private void frame(byte[] yuv) throws Exception {
        // Reads the private myHandler by reflection so the test can see when a tracker message is
        // queued on it.
        java.lang.reflect.Field field = ControlActivity.class.getDeclaredField("myHandler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(activity);
        activity.onUpdateFrame(yuv, 1280, 720);
        waitStill("the tracker's result", () -> handler.hasMessages(TrackThread.MSG_TRACK_RESULT)
                || handler.hasMessages(TrackThread.MSG_TARGET_LOST), 5000);
        // idle() runs only what is already due and leaves the clock where it is, so time-based
        // checks such as the watchdog do not advance.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The follow controller and the send thread run in real time: waits for their packet, the 1 s watchdog standing. */
    private void packetShows(String part) throws InterruptedException {
        waitStill(part, () -> drone.lastPacket() != null && drone.lastPacket().contains(part), 5000);
    }

    private static int pitch(String packet) {
        // The pattern matches the whole packet and keeps only the digits after "pitch=", so
        // "pitch=63 roll=63 ..." gives 63; without a pitch field the string stays whole and
        // parseInt throws.
        return Integer.parseInt(packet.replaceAll(".*pitch=(\\d+).*", "$1"));
    }

    /** Starts following the target at 400, 300 and turns on sending after its three results. */
    private void follow() throws Exception {
        PlayInfo.frameWidth = 640; // the drone's video does not reach the tracker: the test gives the frames
        PlayInfo.frameHeight = 360;
        RuntimeEnvironment.setQualifiers("+land"); // the screen is landscape only
        open();
        click(R.id.track_btn);
        // The box lies inside the 160x120 target that Frames.target draws at 400, 300.
        select(410, 310, 140, 100);
        frame(Frames.target(400, 300, 1f));
        frame(Frames.target(400, 300, 1f));
        assertEquals(View.GONE, view(R.id.track_go_btn).getVisibility());
        frame(Frames.target(400, 300, 1f));
        // The go button shows only after the third result; after two it is still hidden.
        assertEquals(View.VISIBLE, view(R.id.track_go_btn).getVisibility());
        click(R.id.track_go_btn);
    }

    @Test
    public void trackingDrivesPitchAndYawFromTheLastThreeResultsUntilTheTargetIsLost() throws Exception {
        follow();
        frame(Frames.target(440, 300, 1f));
        frame(Frames.target(480, 300, 1f));
        frame(Frames.target(520, 300, 1f));
        packetShows("pitch=63 roll=63 trims=14/"); // centres 520, 560, 600 give 560
        float scale = 1;
        for (int i = 1; i <= 6; i++)
            frame(Frames.target(520 - 8 * i, 300 - 6 * i, scale *= 1.05f));
        // Expects pitch below the 63 sent earlier, but above 23.
        waitStill("a nearer target backs away", () -> pitch(drone.lastPacket()) < 58 && pitch(drone.lastPacket()) > 23, 5000);
        // A plain ramp frame has no target, so the tracker reports it lost.
        frame(Frames.frame());
        assertEquals("目标丢失！", ShadowToast.getTextOfLatestToast());
        idle(200);
        assertEquals(View.GONE, view(R.id.track_go_btn).getVisibility());
        // After the loss the packet changes to pitch 64 and trims 16.
        packetShows("pitch=64 roll=63 trims=16/");
        click(R.id.track_btn);
        assertTrue((boolean) view(R.id.button_hide).getTag());
    }

    @Test
    public void aSecondWithoutResultsStopsFollowing() throws Exception {
        follow();
        frame(Frames.target(400, 300, 1f));
        // A single result and then 900 ms of looper time: no toast yet.
        idle(900);
        assertNull(ShadowToast.getTextOfLatestToast());
        // 1100 ms in total passes the 1 s watchdog, which shows its toast; 200 ms later the go
        // button is hidden.
        idle(200);
        assertEquals("停止跟随", ShadowToast.getTextOfLatestToast());
        idle(200);
        assertEquals(View.GONE, view(R.id.track_go_btn).getVisibility());
    }
}
