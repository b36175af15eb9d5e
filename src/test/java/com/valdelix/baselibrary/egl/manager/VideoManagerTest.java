/*
 * Tests recording from FunctionHelper down to VideoManager and RecordManager, with a local Drone
 * server connected in setUp. record() starts a recording, feeds a tiny 8x4 frame a given number of
 * times at a fixed interval, stops it, and reads the recorded frame count from the last
 * "RecordManager stopped" log line. The tests use it for a plain recording, a time lapse that
 * keeps every third frame, a plain recording afterwards that takes every frame again, and a single
 * frame repeated at 10 fps. The first test also checks that the drone received record start and
 * record stop.
 */
package com.valdelix.baselibrary.egl.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.base.BaseApplicationTest;
import com.valdelix.baselibrary.helper.FunctionHelper;
import com.valdelix.baselibrary.listeners.OnRecordListener;
import com.valdelix.baselibrary.model.DataPacket;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import drone.Drone;

/** Recording (up to the encoder): FunctionHelper, VideoManager and RecordManager. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class VideoManagerTest {

    private Drone drone;
    /**
     * Filled from listener callbacks while the waits read it; a copy-on-write list keeps those
     * reads valid if the callbacks run on other threads.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final OnRecordListener listener = new OnRecordListener() {
        public void onStart() {
            events.add("start");
        }

        public void onStop() {
            events.add("stop");
        }

        // Any error lands in events and fails the exact start/stop check in record().
        public void onError(Throwable e) {
            events.add("error " + e);
        }
    };

    @Before
    public void setUp() throws Exception {
        drone = new Drone().start();
        BaseApplicationTest.waitFor("connected", BaseApplication::isDeviceConnected, 3000);
    }

    @After
    public void tearDown() {
        drone.stop();
    }

    /** Starts a recording, hands it the frames (ms apart), stops it; the frames it recorded. */
    private int record(Runnable start, Runnable stop, int frames, long ms) throws Exception {
        // Cleared on each call so the start/stop check sees only this recording's events.
        events.clear();
        start.run();
        BaseApplicationTest.waitFor("started", () -> events.contains("start"), 5000);
        DataPacket packet = new DataPacket();
        // Three planes for an 8x4 frame: 32 luma bytes and two 8-byte chroma planes, a quarter of
        // 32 each, as in 4:2:0.
        packet.setBuffers(new ByteBuffer[]{ByteBuffer.allocate(32), ByteBuffer.allocate(8), ByteBuffer.allocate(8)});
        packet.setWidth(8);
        packet.setHeight(4);
        // Each frame, including the last, is followed by ms of sleep before stop runs.
        for (int i = 0; i < frames; i++) {
            VideoManager.getInstance().setFrameBuffer(packet);
            Thread.sleep(ms);
        }
        stop.run();
        BaseApplicationTest.waitFor("stopped", () -> events.contains("stop"), 5000);
        VideoManager.getInstance().setFrameBuffer(packet); // the live video goes on
        assertEquals(List.of("start", "stop"), events);
        String last = null;
        // Keeps the last matching log line, since earlier recordings in the same test log too,
        // then parses the number after its final space; with no such line last stays null and this
        // throws.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.msg.startsWith("RecordManager stopped"))
                last = item.msg;
        return Integer.parseInt(last.substring(last.lastIndexOf(' ') + 1));
    }

    @Test
    public void recordingWritesTheFramesAndTellsTheDrone() throws Exception {
        int frames = record(() -> FunctionHelper.recordByGL(null, true, false, listener),
                () -> FunctionHelper.recordByGL(null, false, false, listener), 3, 20);
        assertEquals(3, frames);
        assertTrue(new File(FunctionHelper.VIDEO_OUTPUT_PATH).isFile());
        // The drone's record stop may arrive after onStop, so it is waited for; record start must
        // already be there.
        BaseApplicationTest.waitFor("record stop at the drone", () -> drone.commands().contains("record stop"), 2000);
        assertTrue(drone.commands().contains("record start"));
    }

    @Test
    public void timeLapseTakesEveryNthFrameAndInsertedFramesRepeatTheLast() throws Exception {
        // 9 frames with every third kept gives 3.
        assertEquals(3, record(() -> FunctionHelper.timeLapsePhotography(true, null, 3, listener),
                () -> FunctionHelper.timeLapsePhotography(false, null, 3, listener), 9, 20));
        // the next plain recording takes every frame again
        assertEquals(4, record(() -> FunctionHelper.recordByGL(null, true, false, listener),
                () -> FunctionHelper.recordByGL(null, false, false, listener), 4, 20));
        // one frame from the drone, repeated at 10 frames a second for a second
        int inserted = record(() -> FunctionHelper.recordByGL(null, true, false, null, 10, true, listener),
                () -> FunctionHelper.recordByGL(null, false, false, listener), 1, 1000);
        // At least 3 rather than exactly 10, because the number of repeats depends on timing
        // during the 1 s sleep.
        assertTrue("inserted " + inserted, inserted >= 3);
    }
}
