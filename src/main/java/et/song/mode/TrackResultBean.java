package et.song.mode;

/**
 * One tracking result kept by the control screen for its three-sample average: the tracked
 * rectangle {left, top, width, height} in 1280x720 frame pixels and the tracker's scale factor then.
 */
public class TrackResultBean {

    private final float scaleFactor;
    private final int[] rect;

    public TrackResultBean(float scaleFactor, int[] rect) {
        this.scaleFactor = scaleFactor;
        this.rect = rect;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public int[] getRect() {
        return rect;
    }
}
