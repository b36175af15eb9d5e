package et.song.thread;

import android.os.Handler;

import com.valdelix.macrochip.sdk.JNIManage;

/**
 * Hand-gesture detection for the control screen: runs the native detector on the newest frame
 * given by setYuvInfo. A gesture counts when two detections in a row agree (nowHand, lastHand):
 * photo posts 180501 with no object, which starts the 3-2-1 countdown (not while recording), and
 * record posts 180502. Detection then pauses until the screen re-arms it with setAction(true).
 */
public class DetectorHandThread extends FrameThread {

    public static final int HAND_RECORD = 0;
    public static final int HAND_PHOTO = 1;
    public static final int MSG_PHOTO_COUNTDOWN = 180501;
    public static final int MSG_RECORD = 180502;

    private final Handler handler;
    private volatile boolean action = true;
    private volatile boolean recording;
    private volatile int nowHand = -1;
    private volatile int lastHand = -1;

    public DetectorHandThread(Handler handler) {
        super("DetectorHandThread");
        this.handler = handler;
    }

    @Override
    public void run() {
        while (running) {
            byte[] data = takeFrame(action);
            if (data != null)
                onHand(JNIManage.detectorHand(width, height, data));
        }
    }

    void onHand(int hand) {
        lastHand = nowHand;
        nowHand = hand;
        if (!action || hand != lastHand)
            return;
        if (hand == HAND_PHOTO && !recording) {
            action = false;
            handler.sendEmptyMessage(MSG_PHOTO_COUNTDOWN);
        } else if (hand == HAND_RECORD) {
            action = false;
            handler.sendEmptyMessage(MSG_RECORD);
        }
    }

    public void setAction(boolean action) {
        this.action = action;
    }

    public void setNowHand(int nowHand) {
        this.nowHand = nowHand;
    }

    public void setLastHand(int lastHand) {
        this.lastHand = lastHand;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }
}
