/*
 * Tests the hand-gesture detection behind DetectorHandThread with a plain Application. setUp
 * prepares the hand model file and builds the thread on the Frames handler, so its messages
 * collect in that handler's list. markerRule checks what JNIManage.detectorHand returns for Frames
 * markers. The timed test feeds frames to the running thread. The last test calls onHand directly
 * without starting the thread.
 */
package et.song.thread;

import android.app.Application;

import com.valdelix.baselibrary.base.BaseApplicationTest;
import com.valdelix.macrochip.sdk.JNIManage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import et.song.utils.HandRecUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DetectorHandThreadTest {

    private final Frames frames = new Frames();
    private DetectorHandThread thread;

    @Before
    public void setUp() {
        HandRecUtils.initHandFile(RuntimeEnvironment.getApplication());
        thread = new DetectorHandThread(frames.handler);
    }

    @After
    public void tearDown() {
        // cancel ends the thread after each test, including the one that never started it.
        thread.cancel();
    }

    @Test
    public void markerRule() {
        assertEquals(-1, JNIManage.detectorHand(1280, 720, Frames.frame()));
        for (int gesture = 0; gesture <= 5; gesture++)
            assertEquals(gesture, JNIManage.detectorHand(1280, 720, Frames.marker(gesture)));
        byte[] mixed = Frames.marker(1);
        // Covers rows 164 to 223, the lower half of gesture 1's grey block at luma 60, with luma
        // 200. 200 matches no marker value 40g+20 for g 0 to 5.
        Frames.fill(mixed, 64, 164, 160, 60, 200);
        assertEquals(-3, JNIManage.detectorHand(1280, 720, mixed));
        JNIManage.unLoadDetectorHand();
        // the model is read again from its path after being unloaded
        assertEquals(1, JNIManage.detectorHand(1280, 720, Frames.marker(1)));
    }

    /** Hands the thread a frame and waits until it has taken it, so that the next one does not replace it. */
    private void give(byte[] frame) throws Exception {
        thread.setYuvInfo(frame, 1280, 720);
        // Reads FrameThread's private yuv field by reflection; null there means the thread has
        // taken the frame.
        java.lang.reflect.Field yuv = FrameThread.class.getDeclaredField("yuv");
        yuv.setAccessible(true);
        BaseApplicationTest.waitStill("the frame taken", () -> {
            try {
                return yuv.get(thread) == null;
            } catch (IllegalAccessException e) {
                // Reflection's checked exception becomes a test failure inside the lambda.
                throw new AssertionError(e);
            }
        }, 5000);
    }

    @Test
    public void photoGestureNeedsTwoFramesAndPausesUntilRearmed() throws Exception {
        thread.start();
        give(Frames.marker(1));
        // A plain frame between the two gesture-1 frames breaks the pair, so no message comes
        // within 500 ms.
        give(Frames.frame());
        give(Frames.marker(1));
        assertNull("one frame with the gesture is not enough", frames.next(500));
        // Not waited on: this second gesture-1 frame in a row gives the photo countdown.
        thread.setYuvInfo(Frames.marker(1), 1280, 720);
        assertEquals(DetectorHandThread.MSG_PHOTO_COUNTDOWN, frames.next(3000).what);
        thread.setYuvInfo(Frames.marker(0), 1280, 720);
        Thread.sleep(200);
        thread.setYuvInfo(Frames.marker(0), 1280, 720);
        // Two gesture-0 frames give nothing while the thread is paused.
        assertNull("paused after a gesture", frames.next(500));
        // Re-arms the thread: action on, and both the current and last hand reset to -1.
        thread.setAction(true);
        thread.setNowHand(-1);
        thread.setLastHand(-1);
        give(Frames.marker(0));
        thread.setYuvInfo(Frames.marker(0), 1280, 720);
        // After re-arming, two gesture-0 frames give the record message.
        assertEquals(DetectorHandThread.MSG_RECORD, frames.next(3000).what);
    }

    @Test
    public void noPhotoGestureWhileRecording() throws InterruptedException {
        thread.setRecording(true);
        thread.onHand(1);
        thread.onHand(1);
        // Two gesture-1 calls while recording give no message.
        assertNull(frames.next(100));
        thread.setRecording(false);
        thread.onHand(1);
        // Once recording stops, a single onHand(1) call gives the countdown.
        assertEquals(DetectorHandThread.MSG_PHOTO_COUNTDOWN, frames.next(100).what);
    }
}
