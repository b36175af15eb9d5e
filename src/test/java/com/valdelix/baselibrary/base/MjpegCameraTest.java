/*
 * Drives the MJPEG/RTSP playback path with PlayInfo.udpDevType set to 7 and a local Drone server
 * streaming video. A Screen subclass registers a cover view, which the test expects to fade once
 * frames arrive. The first test checks the decoded frame size, the photo and mp4 files in
 * SAVE_PATH, VR mode, and that frames stop after destroy. The second checks that a refused first
 * connection is retried, but that the player is not restarted once the stream ends. setUp and
 * tearDown put back udpDevType and the RTSP URL, because both are static.
 */
package com.valdelix.baselibrary.base;

import static com.valdelix.baselibrary.base.BaseApplicationTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;

import com.fh.lib.PlayInfo;
import com.valdelix.baselibrary.helper.FunctionHelper;
import com.valdelix.baselibrary.listeners.OnRecordListener;
import com.valdelix.baselibrary.listeners.OnSwitchVRModeListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import drone.Drone;

/** MJPEG/RTSP cameras: udpDevType 7 plays the drone's stream through the IjkVideoView stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class MjpegCameraTest {

    /** Hides a start-up cover as the control screen does. */
    public static class Screen extends BaseFilterActivityTest.Screen {
        /**
         * Handed to setMJHideView in onCreate; the test waits for its alpha to reach 0.
         */
        View cover;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            cover = new View(this);
            setMJHideView(cover);
        }
    }

    /**
     * The RTSP URL captured when the class loads, so tearDown can restore it after the restart
     * test changes it.
     */
    private static final String URL = PlayInfo.RTSPUrl;
    private Drone drone;
    private ActivityController<Screen> controller;
    private Screen screen;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Set before the drone starts and before any screen is built in start().
        PlayInfo.udpDevType = 7;
        drone = new Drone().start();
        waitFor("connected", BaseApplication::isDeviceConnected, 3000);
    }

    @After
    public void tearDown() {
        // The first test destroys the screen itself, so a second destroy is skipped; screen must
        // be non-null here, so every test has to call start().
        if (!screen.isDestroyed())
            controller.pause().stop().destroy();
        drone.stop();
        PlayInfo.udpDevType = 1;
        PlayInfo.RTSPUrl = URL;
    }

    private void start() {
        controller = Robolectric.buildActivity(Screen.class).setup();
        screen = controller.get();
    }

    /**
     * Returns the single file in SAVE_PATH ending in suffix, or null when the folder is missing or
     * holds none or several; a null makes the caller's length() throw and fail the test.
     */
    private static File saved(String suffix) {
        File[] files = new File(BaseApplication.SAVE_PATH).listFiles((dir, name) -> name.endsWith(suffix));
        return files == null || files.length != 1 ? null : files[0];
    }

    @Test
    public void showsTheStreamAndTakesPhotosRecordsAndVr() throws Exception {
        start();
        waitFor("a frame", () -> !screen.frames.isEmpty(), 10000);
        // 1280 x 720 at 12 bits per pixel: 921600 luma bytes plus 460800 chroma bytes, 1382400 in
        // all, the size of a YUV 4:2:0 frame.
        assertEquals(1280 * 720 * 3 / 2, screen.frames.poll().length);
        waitFor("the cover faded", () -> screen.cover.getAlpha() == 0f, 3000);

        FunctionHelper.photograph(screen, () -> events.add("photo"));
        waitFor("the photo", () -> events.contains("photo"), 5000);
        assertTrue(saved("MJ.jpg").length() > 0);

        OnRecordListener recording = new OnRecordListener() {
            @Override
            public void onStart() {
                events.add("record start");
            }

            @Override
            public void onStop() {
                events.add("record stop");
            }
        };
        FunctionHelper.recordByGL(screen, true, false, recording);
        waitFor("recording", () -> events.contains("record start"), 3000);
        // Cleared so the next wait counts only frames that arrive while recording.
        screen.frames.clear();
        waitFor("frames recorded", () -> screen.frames.size() > 3, 5000);
        FunctionHelper.recordByGL(screen, false, false, recording);
        waitFor("the video", () -> events.contains("record stop"), 10000);
        assertTrue(saved("MJ.mp4").length() > 0);

        FunctionHelper.switchVRMode(screen, new OnSwitchVRModeListener() {
            @Override
            public void onOpen() {
                events.add("vr");
            }

            @Override
            public void onClose() {
            }
        });
        // No wait is needed before this check, because switchVRMode calls onOpen before it
        // returns.
        assertTrue(events.contains("vr") && screen.mjVideoView.isVrMode());

        // the player ends with its screen
        controller.pause().stop().destroy();
        // Lets a frame that is already being delivered land before the clear, so it is not counted
        // as playback after destroy.
        Thread.sleep(200); // a frame in hand
        screen.frames.clear();
        Thread.sleep(1000);
        assertTrue(screen.frames.isEmpty());
    }

    @Test
    public void restartsAfterAnErrorButNotAfterTheEnd() throws Exception {
        // the first connection is refused (no such path); the restart 1.5 s later reads the URL again
        PlayInfo.RTSPUrl = URL.replace("/webcam", "/none");
        start();
        // Restored while the first attempt is failing, so the retry reads the working URL.
        PlayInfo.RTSPUrl = URL;
        waitFor("a frame after the restart", () -> !screen.frames.isEmpty(), 10000);

        // the drone's stream ends: the screen tears the player down and does not restart it
        drone.stop();
        // Gives the screen time to see the stream end before a fresh drone is started.
        Thread.sleep(500);
        drone = new Drone().start();
        // The new drone is streaming, so any frame from here on would mean the player was
        // restarted.
        waitFor("video on", drone::videoOn, 3000);
        screen.frames.clear();
        // A fixed 3 s wait, capped at 4 s, after which no frame may have arrived.
        long end = System.currentTimeMillis() + 3000;
        waitFor("3 s", () -> System.currentTimeMillis() > end, 4000);
        assertTrue(screen.frames.isEmpty());
    }
}
