package et.song.thread;

/**
 * The follow controller. Every 50 ms it turns the newest averages of the tracked target, set by
 * the control screen, into the values the send thread puts into the packet:
 * - distance (byte 4 = 127 - distance): 64 holds. With r the size of the target now over its size
 *   when it was chosen (the mean of the height ratio and the scale-factor ratio), a nearer target
 *   (r > 1) gives more, to back away, a farther one less, to close in: 64 + 64 (r - 1), within
 *   24..104, and 64 while r is within 0.1 of 1 or nothing is known.
 * - rotate trim (byte 6): 16 is no turn. A target centre right of the frame's middle (640) turns
 *   right: 16 + (x - 640) / 40, within 0..32, and 16 while within 64 px of the middle.
 */
public class TrackCalculationThread extends Thread {

    public static final int HOLD_DISTANCE = 64;
    public static final int NO_ROTATE = 16;

    private volatile boolean running = true;
    private volatile int nowRectWidthCenter, nowRectHeight, nowRectHeightCenter;
    private volatile float nowScaleFactor;
    private volatile int targetRectHeight;
    private volatile float targetScaleFactor;
    private volatile int distance = HOLD_DISTANCE;
    private volatile int rotateTrim = NO_ROTATE;

    public TrackCalculationThread() {
        super("TrackCalculationThread");
    }

    @Override
    public void run() {
        while (running) {
            calculate();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    void calculate() {
        int x = nowRectWidthCenter;
        int height = nowRectHeight;
        if (height <= 0 || targetRectHeight <= 0 || nowScaleFactor <= 0 || targetScaleFactor <= 0) {
            distance = HOLD_DISTANCE;
            rotateTrim = NO_ROTATE;
            return;
        }
        float r = ((float) height / targetRectHeight + nowScaleFactor / targetScaleFactor) / 2;
        distance = Math.abs(r - 1) < 0.1f ? HOLD_DISTANCE
                : Math.max(24, Math.min(104, HOLD_DISTANCE + Math.round(64 * (r - 1))));
        rotateTrim = Math.abs(x - 640) < 64 ? NO_ROTATE : Math.max(0, Math.min(32, NO_ROTATE + (x - 640) / 40));
    }

    /** Forgets the target and the current position, so the outputs hold until both are set again. */
    public void cancelCalculation() {
        nowRectWidthCenter = nowRectHeight = nowRectHeightCenter = targetRectHeight = 0;
        nowScaleFactor = targetScaleFactor = 0;
        distance = HOLD_DISTANCE;
        rotateTrim = NO_ROTATE;
    }

    public void cancel() {
        running = false;
        interrupt();
    }

    public int getDistance() {
        return distance;
    }

    public int getRotateTrim() {
        return rotateTrim;
    }

    public void setNowRectWidthCenter(int nowRectWidthCenter) {
        this.nowRectWidthCenter = nowRectWidthCenter;
    }

    public void setNowRectHeight(int nowRectHeight) {
        this.nowRectHeight = nowRectHeight;
    }

    /** The vertical centre is kept with the rest; the packet takes no height from tracking. */
    public void setNowRectHeightCenter(int nowRectHeightCenter) {
        this.nowRectHeightCenter = nowRectHeightCenter;
    }

    public void setNowScaleFactor(float nowScaleFactor) {
        this.nowScaleFactor = nowScaleFactor;
    }

    public void setTargetRectHeight(int targetRectHeight) {
        this.targetRectHeight = targetRectHeight;
    }

    public void setTargetScaleFactor(float targetScaleFactor) {
        this.targetScaleFactor = targetScaleFactor;
    }
}
