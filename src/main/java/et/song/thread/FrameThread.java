package et.song.thread;

/**
 * A worker thread of the control screen that works on the newest video frame handed to it by
 * setYuvInfo: each frame is taken at most once, older ones are skipped.
 */
abstract class FrameThread extends Thread {

    protected volatile boolean running = true;
    /** Size of the frame last taken, for the thread itself. */
    protected int width, height;
    private final Object lock = new Object();
    private byte[] yuv;
    private int yuvWidth, yuvHeight;

    FrameThread(String name) {
        super(name);
    }

    public void setYuvInfo(byte[] yuv, int width, int height) {
        synchronized (lock) {
            this.yuv = yuv;
            yuvWidth = width;
            yuvHeight = height;
            lock.notify();
        }
    }

    /** The newest frame not yet taken when ready, else null after waiting up to 100 ms. */
    protected byte[] takeFrame(boolean ready) {
        synchronized (lock) {
            if (yuv == null || !ready) {
                try {
                    lock.wait(100);
                } catch (InterruptedException e) {
                    running = false;
                }
                return null;
            }
            byte[] data = yuv;
            yuv = null;
            width = yuvWidth;
            height = yuvHeight;
            return data;
        }
    }

    public void cancel() {
        running = false;
        interrupt();
    }
}
