/*
 * Follows live frames through BaseFilterActivity. The Screen subclass replaces the frame cache
 * with a queue of the DataPackets that update() builds, and queues the raw frames passed to
 * onUpdateFrame. Tests can then compare the bytes received with the packets produced. Other tests
 * drive initCacheFrame and CacheFrameHandler directly to check playback timing, and check the
 * connection poll and the renderer's frame size. PlayInfo statics are changed freely inside tests
 * and reset in tearDown.
 */
package com.valdelix.baselibrary.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.fh.lib.PlayInfo;
import com.valdelix.baselibrary.egl.filter.data.DataFilter;
import com.valdelix.baselibrary.egl.render.SurfaceRenderer;
import com.valdelix.baselibrary.helper.FunctionHelper;
import com.valdelix.baselibrary.model.DataPacket;
import com.valdelix.baselibrary.utils.CacheFrameHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.util.ReflectionHelpers;

import drone.Drone;

/** Live video: frames from the video SDK stand-in through BaseFilterActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class BaseFilterActivityTest {

    /** Keeps the packets update() hands on, in place of the frame cache, and the raw frames. */
    public static class Screen extends BaseFilterActivity {
        /**
         * Blocking queues let the test wait, with a timeout, for items produced on other threads.
         */
        final BlockingQueue<DataPacket> packets = new LinkedBlockingQueue<>();
        final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();

        @Override
        protected void initCacheFrame() {
            // An anonymous CacheFrameHandler whose addData only queues, so packets never reach the
            // renderer.
            mCacheFrameHandler = new CacheFrameHandler() {
                @Override
                public void addData(DataPacket dataPacket) {
                    packets.offer(dataPacket);
                }
            };
        }

        @Override
        protected void onUpdateFrame(byte[] data, int width, int height) {
            // The raw frame bytes, kept before any split into planes.
            frames.offer(data);
        }
    }

    /**
     * Wildcard type so the field holds either a Screen or a plain BaseFilterActivity.
     */
    private ActivityController<? extends BaseFilterActivity> controller;

    @After
    public void tearDown() {
        // Destroys a screen still alive after a failed test, without destroying twice.
        if (controller != null && !controller.get().isDestroyed())
            controller.pause().stop().destroy();
        PlayInfo.udpDevType = 1;
        PlayInfo.deviceId = 0;
        PlayInfo.streamMode = 0;
        PlayInfo.deviceType = PlayInfo.DeviceType.UDP_720;
        PlayInfo.bandId = 0;
        PlayInfo.frameWidth = 1280;
        PlayInfo.frameHeight = 720;
    }

    private static byte[] bytes(ByteBuffer buffer) {
        byte[] b = new byte[buffer.remaining()];
        // duplicate() copies from position to limit without moving the original buffer's position.
        buffer.duplicate().get(b);
        return b;
    }

    @Test
    public void framesFromTheDroneBecomePlanarPackets() throws Exception {
        Drone drone = new Drone().start();
        try {
            BaseApplicationTest.waitFor("connected", BaseApplication::isDeviceConnected, 3000);
            controller = Robolectric.buildActivity(Screen.class).setup();
            Screen screen = (Screen) controller.get();
            screen.setOutputVideo(true);
            BaseApplicationTest.waitFor("video on", drone::videoOn, 3000);
            byte[] frame = screen.frames.poll(5, TimeUnit.SECONDS);
            DataPacket packet = screen.packets.poll(1, TimeUnit.SECONDS);
            assertNotNull(packet);
            assertNull(packet.getBitmap());
            assertEquals(1280, packet.getWidth());
            assertEquals(720, packet.getHeight());
            // Y, then U and V of a quarter each
            int y = 1280 * 720;
            ByteBuffer[] planes = packet.getBuffers();
            assertArrayEquals(Arrays.copyOfRange(frame, 0, y), bytes(planes[0]));
            assertArrayEquals(Arrays.copyOfRange(frame, y, y + y / 4), bytes(planes[1]));
            assertArrayEquals(Arrays.copyOfRange(frame, y + y / 4, y + y / 2), bytes(planes[2]));
        } finally {
            drone.stop();
        }
    }

    private static byte[] jpeg(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An all-black RGB image encoded as JPEG by ImageIO.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    @Test
    public void jpegFramesBecomeBitmapsTurnedOnTheSubCamera() throws Exception {
        controller = Robolectric.buildActivity(Screen.class).setup();
        Screen screen = (Screen) controller.get();
        // udpDevType 10 sends update() down the JPEG path.
        PlayInfo.udpDevType = 10;
        screen.update(jpeg(64, 48));
        DataPacket packet = screen.packets.take();
        // A JPEG packet carries a bitmap and no plane buffers.
        assertNull(packet.getBuffers());
        assertEquals(64, packet.getBitmap().getWidth());
        assertEquals(48, packet.getHeight());
        // devices 50/51 turn the second camera's picture by the saved angle, keeping its size
        PlayInfo.deviceId = 50;
        PlayInfo.streamMode = 1;
        screen.update(jpeg(64, 48));
        packet = screen.packets.take();
        assertEquals(64, packet.getWidth());
        assertEquals(48, packet.getBitmap().getHeight());
        // Robolectric's bitmap description records the transforms applied; the size checks above
        // show the 64x48 size is kept through the turn.
        assertTrue(shadowOf(packet.getBitmap()).getDescription().contains("rotate -90.0"));
        // Switching once turns the picture the other way, by +90.
        FunctionHelper.switchRev(null);
        screen.update(jpeg(64, 48));
        assertTrue(shadowOf(screen.packets.take().getBitmap()).getDescription().contains("rotate 90.0"));
        // Switches again and runs the main looper past what each switch posts, leaving the shared
        // setting toggled twice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        FunctionHelper.switchRev(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    @Test
    public void frameCachePerDevice() throws Exception {
        controller = Robolectric.buildActivity(BaseFilterActivity.class).setup();
        BaseFilterActivity activity = controller.get();
        // The plain activity has no cache until initCacheFrame() is called.
        assertNull(activity.mCacheFrameHandler);
        // At 30 fps the poll time is 1000000 / 30 = 33333 µs; these statics are overwritten by
        // each initCacheFrame() call.
        PlayInfo.bandId = PlayInfo.Band._8822CS_58G_202.getId();
        PlayInfo.frameRate = 30;
        activity.initCacheFrame();
        assertEquals(33333, CacheFrameHandler.DELAYED_TIME);
        assertEquals(2, CacheFrameHandler.LIMIT_SIZE);
        PlayInfo.bandId = 0;
        PlayInfo.frameRate = 25;
        // Per device type: 66666 µs, 40000 µs (25 fps), or a fixed 33333 µs, with a limit of 2
        // frames or 5 for HI25K.
        Object[][] devices = {
                {PlayInfo.DeviceType.FH8856_8812cu_4000_1280, 66666L, 2},
                {PlayInfo.DeviceType.UDP_2K, 40000L, 2},
                {PlayInfo.DeviceType.HI2K, 33333L, 2},
                {PlayInfo.DeviceType.HI25K, 33333L, 5}};
        for (Object[] device : devices) {
            // Cleared first, so the non-null check shows this call built the handler.
            activity.mCacheFrameHandler = null;
            PlayInfo.deviceType = (PlayInfo.DeviceType) device[0];
            activity.initCacheFrame();
            assertNotNull(activity.mCacheFrameHandler);
            assertEquals(device[1], CacheFrameHandler.DELAYED_TIME);
            assertEquals(device[2], CacheFrameHandler.LIMIT_SIZE);
        }
        // HI25K: five frames are held before playing to the renderer starts
        DataPacket packet = new DataPacket();
        packet.setWidth(16);
        packet.setHeight(8);
        // Five packets reach HI25K's limit; after 100 ms the renderer still has the default 1280
        // width, so nothing has played.
        for (int i = 0; i < 5; i++)
            activity.mCacheFrameHandler.addData(packet);
        Thread.sleep(100);
        assertEquals(1280, PlayInfo.frameWidth);
        // A sixth packet starts playback, and the renderer takes the packet's 16-pixel width.
        activity.mCacheFrameHandler.addData(packet);
        BaseApplicationTest.waitFor("played", () -> PlayInfo.frameWidth == 16, 1000);
    }

    @Test
    public void aJpegFrameThatDoesNotDecodeIsSkipped() {
        controller = Robolectric.buildActivity(Screen.class).setup();
        PlayInfo.udpDevType = 10;
        ShadowBitmapFactory.setAllowInvalidImageData(false); // null for bytes that are no image, as on a phone
        // Three bytes that are no image go through the stream callback; the test passes if nothing
        // throws.
        controller.get().StreamDataCallBack(0, 0, null, new byte[]{1, 2, 3}, 3);
    }

    @Test
    public void theConnectionPollEndsWithTheScreen() {
        controller = Robolectric.buildActivity(BaseFilterActivity.class).setup();
        // Private handler read by reflection; message 1 is the pending connection poll.
        Handler handler = ReflectionHelpers.getField(controller.get(), "mHandler");
        assertTrue(handler.hasMessages(1));
        controller.pause().stop().destroy();
        // Destroy removes the pending poll.
        assertFalse(handler.hasMessages(1));
    }

    @Test
    public void aNewGlSurfaceTakesTheFrameSizeAgain() {
        SurfaceRenderer renderer = new SurfaceRenderer();
        for (int i = 0; i < 2; i++) { // the second surface, as after a lost GL context
            renderer.onSurfaceCreated(null, null);
            renderer.setFrameBuffer(new DataPacket(), 64, 48);
        }
        // After the second surface, the filter again has the 64-pixel input width.
        DataFilter filter = ReflectionHelpers.getField(renderer, "mDataFilter");
        assertEquals(64, (int) ReflectionHelpers.getField(filter, "mInputWidth"));
    }

    @Test
    public void frameCachePlaysOnAfterAStall() throws Exception {
        controller = Robolectric.buildActivity(BaseFilterActivity.class).setup();
        // HI2K gives a poll time of 33333 µs and a limit of 2 frames.
        PlayInfo.deviceType = PlayInfo.DeviceType.HI2K;
        controller.get().initCacheFrame();
        CacheFrameHandler cache = controller.get().mCacheFrameHandler;
        // 300000 µs = 300 ms per poll; gaps of 2400 ms and 450 ms are then 8 polls and 1.5 polls.
        CacheFrameHandler.DELAYED_TIME = 300000; // slower polls, for a machine under load
        DataPacket packet = new DataPacket();
        // a stall of more than RESTART_COUNT polls stops playing, then a gap of one or two polls
        for (long gap : new long[]{2400, 450}) {
            // Three packets exceed the limit of 2, so playing starts.
            for (int i = 0; i < 3; i++)
                cache.addData(packet);
            // waitStill, because the cache drains on its own thread without the fake clock.
            BaseApplicationTest.waitStill("shown", () -> cache.getQueueSize() == 0, 3000);
            Thread.sleep(gap);
        }
        // A packet after the short gap must still be shown within 1 s, about three polls.
        cache.addData(packet);
        BaseApplicationTest.waitStill("shown after the gap", () -> cache.getQueueSize() == 0, 1000);
    }
}
