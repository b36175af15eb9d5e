package et.song.thread;

import android.os.Handler;

import com.valdelix.macrochip.sdk.JNIManage;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Object tracking for the control screen. setFollowData starts following a selection
 * {x, y, width, height} in 1280x720 frame pixels; each newer frame given by setYuvInfo then goes
 * to the native tracker and each tracked rectangle {left, top, width, height} is posted as 180601.
 * A target the tracker no longer finds, or matches worse than MAX_LOSE, is posted once as 180600
 * and following stops until the next selection; setFollow(false) stops it too.
 */
public class TrackThread extends FrameThread {

    public static final int MSG_TARGET_LOST = 180600;
    public static final int MSG_TRACK_RESULT = 180601;
    /** Largest mean difference from the selection, in 0..1 of the luma range, still taken as the target. */
    public static final float MAX_LOSE = 0.2f;

    private final Handler handler;
    private final AtomicReference<int[]> followData = new AtomicReference<>();
    private volatile boolean follow;

    public TrackThread(Handler handler) {
        super("TrackThread");
        this.handler = handler;
    }

    public void setFollowData(int[] followData) {
        follow = true;
        this.followData.set(followData);
    }

    public void setFollow(boolean follow) {
        this.follow = follow;
    }

    @Override
    public void run() {
        int[] selection = null;
        int[] rect = new int[4];
        while (running) {
            byte[] data = takeFrame(true);
            if (data == null)
                continue;
            int[] next = followData.getAndSet(null);
            if (next != null) {
                // A new selection: the native tracker starts again from it.
                JNIManage.cancelFollow();
                selection = next;
            }
            if (selection == null)
                continue;
            if (!follow) {
                JNIManage.cancelFollow();
                selection = null;
            } else if (JNIManage.setYUVData(data, width, height, selection, false, rect) && JNIManage.getLoseValue() <= MAX_LOSE) {
                handler.obtainMessage(MSG_TRACK_RESULT, rect.clone()).sendToTarget();
            } else {
                JNIManage.cancelFollow();
                selection = null;
                follow = false;
                handler.sendEmptyMessage(MSG_TARGET_LOST);
            }
        }
    }
}
