/*
 * Exercises BaseApplication's link to a drone simulated in-process by drone.Drone. It covers
 * connection, video requests, remote buttons, the model query, loss and recovery of the link, TCP
 * mode, the crash handler and exit after the last screen. Each test starts a fresh Drone in setUp.
 * tearDown stops it and resets PlayInfo.transMode, droneEnum and the killed-process record,
 * because those statics outlive a test. waitFor keeps the fake main-looper clock moving at about
 * real time, so both background threads and main-thread posts progress. waitStill only sleeps, for
 * work on the app's own threads. Both are public and static and are used by BaseFilterActivityTest
 * too.
 */
package com.valdelix.baselibrary.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.fh.lib.PlayInfo;
import com.valdelix.baselibrary.model.ConfigureInfo;
import com.valdelix.baselibrary.model.DroneEnum;
import com.valdelix.baselibrary.utils.LogRecordUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import drone.Drone;

/** The link to the drone through BaseApplication, against the drone stand-in on drone.host. */
@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {

    private Drone drone;
    private BaseApplication app;

    @Before
    public void setUp() throws Exception {
        app = (BaseApplication) RuntimeEnvironment.getApplication();
        // start() returns the drone, so it can be chained and kept for tearDown.
        drone = new Drone().start();
    }

    @After
    public void tearDown() {
        drone.stop();
        PlayInfo.transMode = 0;
        BaseApplication.droneEnum = null;
        // Clears the record of killed processes, so wasKilled starts false in the next test.
        ShadowProcess.clearKilledProcesses();
    }

    /** Runs the main looper, the fake clock kept at about real time, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition, long ms) throws InterruptedException {
        // Real-time deadline in milliseconds, e.g. ms = 3000 fails the test after about 3 s.
        long end = System.nanoTime() / 1000000 + ms;
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what, System.nanoTime() / 1000000 < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Waits in real time with the fake clock standing, for what the app's own threads do. */
    public static void waitStill(String what, BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.nanoTime() / 1000000 + ms;
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what, System.nanoTime() / 1000000 < end);
            // No looper idle here, so main-thread posts wait while the app's threads run.
            Thread.sleep(5);
        }
    }

    private boolean droneGot(String command) {
        // Prefix match, since a command string may carry details after its leading words.
        for (String c : drone.commands())
            if (c.startsWith(command))
                return true;
        return false;
    }

    @Test
    public void connectsWithHeartbeatsAndRequestsVideo() throws Exception {
        waitFor("connected", BaseApplication::isDeviceConnected, 3000);
        // The heartbeat must come from a loopback (127.x) address.
        assertTrue(droneGot("heartbeat from 127."));
        app.requestVideoData(true);
        waitFor("video on", drone::videoOn, 3000);
        // Switches video back off; the test does not wait for the drone to stop.
        app.requestVideoData(false);
    }

    @Test
    public void remoteButtonsReachTheListenerOnTheMainThread() throws Exception {
        final List<Integer> codes = new ArrayList<>();
        app.setAnalysisListener((state, data) -> {
            // Thrown inside the listener, this assertion surfaces in the test, because waitFor
            // runs the main looper that delivers it.
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            codes.add(state);
        });
        waitFor("connected", BaseApplication::isDeviceConnected, 3000);
        for (String button : new String[]{"photo", "record", "start", "stop"})
            assertTrue(drone.press(button));
        waitFor("four buttons", () -> codes.size() == 4, 2000);
        // The four buttons arrive as codes 2008 to 2011, in the order pressed.
        assertEquals(List.of(2008, 2009, 2010, 2011), codes);
    }

    @Test
    public void theModelIsAskedOnceConnectedAndItsReplySetsDroneEnum() throws Exception {
        // drone1 is reached with no getDrone() call, so the app asks for the model on its own once
        // connected.
        waitFor("drone1", () -> BaseApplication.droneEnum == DroneEnum.drone1, 3000);
        // Each reply sets droneEnum as checked: "drone25" gives drone37, "drone1c5" gives drone28,
        // and an unknown model gives no_drone.
        drone.model = "drone25";
        app.getDrone();
        waitFor("drone37", () -> BaseApplication.droneEnum == DroneEnum.drone37, 2000);
        drone.model = "drone1c5";
        app.getDrone();
        waitFor("drone28", () -> BaseApplication.droneEnum == DroneEnum.drone28, 2000);
        drone.model = "drone99";
        app.getDrone();
        waitFor("no_drone", () -> BaseApplication.droneEnum == DroneEnum.no_drone, 2000);
    }

    @Test
    public void linkIsLostWhenTheDroneStopsAndRegainedWhenItAnswersAgain() throws Exception {
        waitFor("connected", BaseApplication::isDeviceConnected, 3000);
        drone.stop();
        // 5 s leaves room for the app to notice the missing heartbeats.
        waitFor("link lost", () -> !BaseApplication.isDeviceConnected(), 5000);
        // A new instance replaces the stopped one and is assigned to the field, so tearDown stops
        // it.
        drone = new Drone().start();
        waitFor("reconnected", BaseApplication::isDeviceConnected, 3000);
    }

    @Test
    public void transMode1RunsTheTcpLinkWithItsHeartbeat() throws Exception {
        PlayInfo.transMode = 1;
        waitFor("connected", BaseApplication::isDeviceConnected, 3000);
        waitFor("tcp link", () -> droneGot("tcp link open"), 3000);
        // Video is on without a requestVideoData call, kept on by the TCP heartbeats.
        assertTrue("tcp heartbeats keep the video on", drone.videoOn());
        app.tcpStartRecord();
        waitFor("record over tcp", () -> droneGot("record start (tcp)"), 2000);
    }

    @Test
    public void anUncaughtExceptionIsLoggedAndEndsTheApp() throws Exception {
        waitFor("connected", BaseApplication::isDeviceConnected, 3000);
        Thread crash = new Thread(() -> {
            // An unchecked exception on a worker thread reaches the process's default uncaught
            // handler.
            throw new IllegalStateException("boom in a worker");
        });
        crash.start();
        crash.join();
        // The handler runs on the crashing thread, so after join() the kill has been recorded.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertFalse(BaseApplication.isDeviceConnected());
        // the log file is chosen once per process (in the first test's folders): read it where it is
        java.lang.reflect.Field saveFile = LogRecordUtils.class.getDeclaredField("saveFile");
        saveFile.setAccessible(true);
        // The text of the log file must contain the exception message.
        assertTrue(LogRecordUtils.toString((java.io.File) saveFile.get(null)).contains("boom in a worker"));
    }

    @Test
    public void theAppEndsAfterItsLastScreenStops() throws Exception {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        // Paused and stopped but not destroyed, leaving no screen in the foreground.
        screen.pause().stop();
        // The app does not exit at once when the screen stops.
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // Moves the fake clock just past ConfigureInfo.exitAppDelayed, with a 10 ms margin, so the
        // delayed exit runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ConfigureInfo.exitAppDelayed + 10));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // The exit also finishes the remaining screen.
        assertTrue(screen.get().isFinishing());
    }
}
