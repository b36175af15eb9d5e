/*
 * Drives ControlActivity under Robolectric against a Drone started before each test and stopped
 * after it, which gives the last control packet it got as text and the commands it got. Tests
 * press the screen's buttons and sticks, then wait in real time for packet text, while the main
 * looper's clock moves only through idle. tearDown sets the static PlayInfo fields and the
 * AppSettings preferences back, so a test that changes them leaves the next unaffected.
 */
package et.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bravetra.activity.MediaActivity;
import com.fh.lib.PlayInfo;
import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.base.BaseApplicationTest;

import et.song.ui.widgets.ETPlaneRocker;
import et.song.vspfv.R;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import drone.Drone;

/** The control screen through the real activity and BaseApplication against the drone stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ControlActivityTest {

    /**
     * Packet text with sticks and trims at rest and speed 0, as the first packets after the
     * controls are shown.
     */
    private static final String CENTRE = "throttle=126 yaw=63 pitch=64 roll=63 trims=16/16/16 speed=0";

    private Drone drone;
    private ActivityController<ControlActivity> controller;
    private ControlActivity activity;

    @Before
    public void setUp() throws Exception {
        drone = new Drone().start();
        // Each test starts only once BaseApplication reports the drone connected, within 3 s.
        waitFor("link", BaseApplication::isDeviceConnected, 3000);
    }

    @After
    public void tearDown() {
        // Skips tests that destroyed the activity themselves, so the lifecycle is not run twice.
        if (controller != null && !activity.isDestroyed())
            controller.pause().stop().destroy();
        drone.stop();
        PlayInfo.deviceType = PlayInfo.DeviceType.UDP_720;
        PlayInfo.firmwareVer = "V1.0.0";
        PlayInfo.udpDevType = 1;
        prefs().edit().clear().commit();
    }

    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
    }

    private void open() throws InterruptedException {
        open(null);
    }

    /** Opens the screen, after the start-up cover's fade (also on a second visit, the video on). */
    private void open(Intent intent) throws InterruptedException {
        // setup runs create, start and resume; the 200 ms idle passes the 100 ms delay before the
        // controls hide.
        controller = Robolectric.buildActivity(ControlActivity.class, intent).setup();
        activity = controller.get();
        idle(200); // the start hides the controls after 100 ms
        coverFaded(activity);
    }

    /**
     * Waits for the video's one-second fade of the start-up cover (each visit): Robolectric runs an
     * animation's frames in one idle, moving its clock on a frame at a time, which would skip the
     * timed states that the tests wait for.
     */
    static void coverFaded(ControlActivity activity) throws InterruptedException {
        View progress = activity.findViewById(R.id.progressBar1), cover = activity.findViewById(R.id.imageBg);
        BaseApplicationTest.waitFor("the video fading the start-up cover",
                () -> progress.getVisibility() == View.GONE && cover.getAlpha() == 0f, 5000);
    }

    /** BaseApplicationTest's wait, telling what the drone got when it runs out. */
    private void waitFor(String what, BooleanSupplier condition, long ms) throws InterruptedException {
        try {
            BaseApplicationTest.waitFor(what, condition, ms);
        } catch (AssertionError e) {
            // The drone's last packet and commands go into the message, since a timeout alone does
            // not show what was sent.
            throw new AssertionError(e.getMessage() + "; last packet " + drone.lastPacket() + "; commands " + drone.commands());
        }
    }

    private static void idle(long ms) {
        // Runs what falls due on the main looper in Robolectric's clock; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void waitPacket(String part) throws InterruptedException {
        waitFor("packet with " + part,
                () -> drone.lastPacket() != null && drone.lastPacket().contains(part), 2000);
    }

    private void assertNoPacketWith(String part) throws InterruptedException {
        // Sleeps 150 ms of real time, then checks only the latest packet; a packet must have
        // arrived before, as lastPacket is read without a null check.
        Thread.sleep(150);
        assertFalse("no packet with " + part, drone.lastPacket().contains(part));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        assertTrue(view(id).performClick());
    }

    /** Touches a stick at its centre and drags it by dx, dy; lifts it when asked. */
    private void push(int id, int dx, int dy, boolean lift) {
        View v = view(id);
        // Events go through dispatchTouchEvent, the normal path, from the view's centre; 200 px
        // gives full throw, as throttle 252 shows.
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        if (lift)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    @Test
    public void showingTheControlsSendsTheSticksUntilTheyAreHidden() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launcher's Control button starts ControlActivity, and its intent builds the screen.
        StartTest.button(launcher, "Control").performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ControlActivity.class.getName(), intent.getComponent().getClassName());
        open(intent);
        Thread.sleep(100);
        assertNull("no packets while the controls are hidden", drone.lastPacket());
        // button_hide toggles the controls: the first click shows them and starts the packets at
        // rest with a good checksum.
        click(R.id.button_hide);
        waitPacket(CENTRE);
        assertTrue(drone.lastPacket().endsWith("checksum ok"));
        push(R.id.rocker_left, 0, -200, false);
        waitPacket("throttle=252 yaw=63");
        push(R.id.rocker_left, 200, 0, true);
        waitPacket("throttle=126 yaw=63");

        click(R.id.button_hide);
        click(R.id.button_speed);
        // Once hidden, no packets go out, so the speed change is never seen.
        assertNoPacketWith("speed=1"); // the packets stopped
    }

    @Test
    public void buttonsAndTrimsSetTheirBitsForTheirTime() throws Exception {
        open();
        click(R.id.button_hide);
        click(R.id.button_speed);
        click(R.id.button_speed);
        click(R.id.button_nohead);
        click(R.id.button_g_right);
        click(R.id.button_atmospheric);
        click(R.id.button_tofly);
        click(R.id.button_stop);
        view(R.id.trim_left).findViewById(R.id.right_btn).performClick();
        view(R.id.trim_side).findViewById(R.id.top_btn).performClick();
        // Two speed clicks give speed 2 and the trim clicks raise two trims to 17; after 1 s of
        // looper time calibrate and stop are gone, after 2 s more take-off too.
        waitPacket("trims=17/17/16 speed=2 calibrate altitude-hold headless stop take-off checksum ok");
        idle(1000);
        waitPacket("speed=2 altitude-hold headless take-off checksum");
        idle(2000);
        waitPacket("speed=2 altitude-hold headless checksum");
        click(R.id.button_toland);
        waitPacket("headless land");
        click(R.id.button_tofly);
        waitPacket("headless take-off checksum");
    }

    @Test
    public void altitudeHoldLocksTheLeftStickAtItsCentre() throws Exception {
        open();
        click(R.id.button_hide);
        push(R.id.rocker_left, 0, -200, true);
        // Pushed up and lifted, the left stick returns to throttle 126.
        waitPacket("throttle=126"); // the left stick springs back
        click(R.id.button_atmospheric);
        // Altitude hold shows the take-off button and holds throttle at 126; turning it off sends
        // throttle 0, hides the middle buttons and drops the bit.
        assertEquals(View.VISIBLE, view(R.id.button_tofly).getVisibility());
        waitPacket("throttle=126 yaw=63");
        waitPacket("altitude-hold");
        click(R.id.button_atmospheric);
        waitPacket("throttle=0 yaw=63");
        assertEquals(View.GONE, view(R.id.layout_player_midbnt).getVisibility());
        assertFalse(drone.lastPacket().contains("altitude-hold"));
    }

    @Test
    public void contraryDirectionMirrorsYawAndRoll() throws Exception {
        PlayInfo.deviceType = PlayInfo.DeviceType.UDP_720;
        PlayInfo.firmwareVer = "V2.4.0";
        open();
        click(R.id.button_hide);
        // With this device type and firmware, yaw and roll rest at 64, and pushing the left stick
        // right sends yaw 1.
        waitPacket("throttle=126 yaw=64 pitch=64 roll=64");
        push(R.id.rocker_left, 200, 0, false);
        waitPacket("yaw=1 ");
    }

    @Test
    public void the360RollLatchesOnAFarStickForElevenPacketsThenDisarms() throws Exception {
        open();
        click(R.id.button_hide);
        push(R.id.rocker_right, 200, 0, false);
        waitPacket("roll=126");
        assertNoPacketWith("roll360"); // not armed
        // Clicking button_switch_video arms the roll: the flag comes on, stays while the stick
        // returns to centre, then clears within 1 s, the tag turns false and a far push no longer
        // sets it.
        click(R.id.button_switch_video);
        waitPacket("roll360");
        push(R.id.rocker_right, 0, 0, true);
        waitPacket("pitch=64 roll=63"); // latched: sent on with the stick back at its centre
        assertTrue(drone.lastPacket().contains("roll360"));
        waitFor("roll over", () -> !drone.lastPacket().contains("roll360"), 1000);
        assertEquals(false, view(R.id.button_switch_video).getTag());
        push(R.id.rocker_right, 200, 0, false);
        waitPacket("roll=126");
        assertNoPacketWith("roll360"); // disarmed
    }

    @Test
    public void planeModeDrivesPitchAndRollFromThePlaneRocker() throws Exception {
        open();
        click(R.id.button_hide);
        click(R.id.button_speed);
        click(R.id.button_guiji);
        assertEquals(View.VISIBLE, view(R.id.rocker_right_plane).getVisibility());
        push(R.id.rocker_right, 200, 0, false); // hidden: no effect
        waitPacket("pitch=64 roll=63 trims=16/16/16 speed=0");
        // With the right rocker hidden, the plane rocker flies a 50 px stroke to XV 107; roll
        // follows and, the looper clock standing, stays over 2 s.
        push(R.id.rocker_right_plane, 50, 0, true); // a line to the right: the plane flies it
        View plane = view(R.id.rocker_right_plane);
        waitFor("the plane on its line", () -> ((ETPlaneRocker) plane).getXV() == 107, 2000);
        // the clock stands: the plane stays on its line
        BaseApplicationTest.waitStill("packet with roll=107", () -> drone.lastPacket().contains("pitch=64 roll=107"), 2000);
    }

    @Test
    public void gravityModeMovesTheRightStickWithTheSensor() throws Exception {
        open();
        click(R.id.button_hide);
        click(R.id.button_g);
        assertEquals(true, view(R.id.button_g).getTag());
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        SensorEvent tilt = SensorEventBuilder.newBuilder().setValues(new float[]{0, 9, 0})
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).build();
        // The accelerometer event is handed straight to every registered listener; 9 on the second
        // axis reads as pitch 127.
        for (SensorEventListener listener : shadowOf(sensors).getListeners())
            listener.onSensorChanged(tilt);
        waitPacket("pitch=127 roll=63");
        click(R.id.button_g);
        waitPacket(CENTRE);
        // Turning gravity off recentres the sticks and unregisters every sensor listener.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void leavingTheScreenStopsTheGravitySensor() throws Exception {
        open();
        click(R.id.button_g);
        controller.pause().stop().destroy();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void rightHandModeMirrorsTheLayout() throws Exception {
        // Written before the screen is built: the function buttons go right, the right stick into
        // the middle layout's first slot, the side trim left and take-off right.
        prefs().edit().putBoolean("right_hand_mode", true).commit();
        open();
        RelativeLayout.LayoutParams function = (RelativeLayout.LayoutParams) view(R.id.function_layout).getLayoutParams();
        assertTrue(function.getRule(RelativeLayout.ALIGN_PARENT_RIGHT) != 0);
        LinearLayout middle = (LinearLayout) view(R.id.layout_player_middle);
        assertSame(middle.getChildAt(0), view(R.id.rocker_right).getParent());
        RelativeLayout.LayoutParams side = (RelativeLayout.LayoutParams) view(R.id.trim_side).getLayoutParams();
        assertTrue(side.getRule(RelativeLayout.ALIGN_PARENT_LEFT) != 0 && side.getRule(RelativeLayout.ALIGN_PARENT_RIGHT) == 0);
        RelativeLayout.LayoutParams fly = (RelativeLayout.LayoutParams) view(R.id.button_tofly).getLayoutParams();
        assertTrue(fly.getRule(RelativeLayout.ALIGN_PARENT_RIGHT) != 0 && fly.getRule(RelativeLayout.ALIGN_PARENT_LEFT) == 0);
    }

    @Test
    public void trimsAreSavedOnLeavingAndRestoredOnTheNextFirstShow() throws Exception {
        open();
        click(R.id.button_hide);
        view(R.id.trim_left).findViewById(R.id.left_btn).performClick();
        view(R.id.trim_right).findViewById(R.id.right_btn).performClick();
        // trim_left down and trim_right up give 15/16/17, which come back in the next screen's
        // packets after the activity is destroyed.
        waitPacket("trims=15/16/17");
        controller.pause().stop().destroy();
        open();
        click(R.id.button_hide);
        waitPacket("trims=15/16/17");
    }

    @Test
    public void trackingKeepsThePacketsGoingWithTheControlsHidden() throws Exception {
        open();
        click(R.id.track_btn);
        // The track button hides the sticks yet starts the packets; a second click brings the
        // sticks back with the packets going on.
        assertEquals(View.GONE, view(R.id.rocker_left).getVisibility());
        waitPacket("speed=1");
        click(R.id.track_btn);
        waitPacket("speed=1"); // the controls come back, packets go on
        assertEquals(View.VISIBLE, view(R.id.rocker_left).getVisibility());
    }

    private int droneGotTimes(String command) {
        // Counts commands that start with the text, so one with more text after it still counts.
        int n = 0;
        for (String c : drone.commands())
            n += c.startsWith(command) ? 1 : 0;
        return n;
    }

    @Test
    public void recordingFromTheButtonAndTheDronesButtonsUntilTheScreenIsLeft() throws Exception {
        open();
        // Recording starts and stops from the screen's button and the drone's record, start and
        // stop buttons, the reco button's tag following it; the photo button is off while
        // recording, and leaving sends one more stop.
        click(R.id.button_reco);
        waitFor("record start", () -> droneGotTimes("record start") == 1, 5000);
        waitFor("timer", () -> view(R.id.video_time_chronometer).getVisibility() == View.VISIBLE, 5000);
        assertFalse("no photo while recording", view(R.id.button_photo).isEnabled());
        drone.press("record");
        waitFor("record stop", () -> droneGotTimes("record stop") == 1, 5000);
        waitFor("timer hidden", () -> view(R.id.video_time_chronometer).getVisibility() == View.GONE, 5000);
        assertTrue(view(R.id.button_photo).isEnabled());
        drone.press("start");
        waitFor("record start again", () -> droneGotTimes("record start") == 2, 5000);
        drone.press("stop");
        waitFor("record stop again", () -> droneGotTimes("record stop") == 2 && !(boolean) view(R.id.button_reco).getTag(), 5000);
        drone.press("record");
        waitFor("recording", () -> droneGotTimes("record start") == 3 && (boolean) view(R.id.button_reco).getTag(), 5000);
        controller.pause().stop().destroy();
        waitFor("leaving stops it", () -> droneGotTimes("record stop") == 3, 5000);
    }

    private int photos() {
        // A missing folder makes listFiles return null, counted as 0.
        File[] files = new File(BaseApplication.SAVE_PATH).listFiles((dir, name) -> name.endsWith(".jpg"));
        return files == null ? 0 : files.length;
    }

    @Test
    public void photoButtonAndTheDronesPhotoButtonTakeOnePhotoPer600Ms() throws Exception {
        PlayInfo.udpDevType = 7; // the MJPEG camera, whose player saves its frames
        open();
        int before = photos();
        click(R.id.button_photo);
        click(R.id.button_photo);
        // Two presses within 600 ms give one photo; the sleep keeps a later photo from sharing its
        // second-based name, and the drone's photo button then gives another.
        waitFor("a photo", () -> photos() == before + 1, 5000);
        Thread.sleep(1000); // photos are named by the second
        idle(200);
        assertEquals("the second press came within 600 ms", before + 1, photos());
        drone.press("photo");
        waitFor("the drone's photo", () -> photos() == before + 2, 5000);
    }

    @Test
    public void albumOpensTheAlbumAndClosesTheScreenAndBackCloses() throws Exception {
        open();
        // The album button starts MediaActivity and finishes this screen; on the second visit back
        // finishes it too.
        click(R.id.button_album);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        open();
        click(R.id.button_back);
        assertTrue(activity.isFinishing());
    }
}
