package et.song.thread;

import android.app.Application;
import android.os.Message;

import com.valdelix.macrochip.sdk.JNIManage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrackThreadTest {

    private final Frames frames = new Frames();
    private final TrackThread thread = new TrackThread(frames.handler);

    @After
    public void tearDown() {
        thread.cancel();
    }

    @Test
    public void followsTheSelectionUntilItIsLost() throws InterruptedException {
        thread.start();
        thread.setYuvInfo(Frames.target(400, 300), 1280, 720);
        assertNull("nothing is followed before a selection", frames.next(300));
        thread.setFollowData(new int[]{400, 300, 160, 120});
        thread.setYuvInfo(Frames.target(400, 300), 1280, 720);
        assertArrayEquals(new int[]{400, 300, 160, 120}, (int[]) frames.next(3000).obj);
        for (int step = 1; step <= 5; step++) {
            thread.setYuvInfo(Frames.target(400 + 9 * step, 300 - 5 * step), 1280, 720);
            Message msg = frames.next(3000);
            assertEquals(TrackThread.MSG_TRACK_RESULT, msg.what);
            assertArrayEquals(new int[]{400 + 9 * step, 300 - 5 * step, 160, 120}, (int[]) msg.obj);
            assertEquals(1f, JNIManage.getCurrentScaleFactor(), 0.001f);
        }
        thread.setYuvInfo(Frames.frame(), 1280, 720);
        assertEquals(TrackThread.MSG_TARGET_LOST, frames.next(3000).what);
        thread.setYuvInfo(Frames.target(445, 275), 1280, 720);
        assertNull("lost once, then no more results", frames.next(500));
    }

    @Test
    public void followOffStopsResults() throws InterruptedException {
        thread.start();
        thread.setFollowData(new int[]{400, 300, 160, 120});
        thread.setYuvInfo(Frames.target(400, 300), 1280, 720);
        assertEquals(TrackThread.MSG_TRACK_RESULT, frames.next(3000).what);
        thread.setFollow(false);
        thread.setYuvInfo(Frames.target(404, 300), 1280, 720);
        assertNull(frames.next(500));
    }
}
