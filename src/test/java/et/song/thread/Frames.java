package et.song.thread;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** 1280x720 I420 test frames drawn by the native stand-in's rules, and a handler that keeps what it gets. */
public class Frames {

    static final int W = 1280, H = 720;

    /** A frame whose luma is a diagonal ramp, so that no two places look alike. */
    public static byte[] frame() {
        byte[] f = new byte[W * H * 3 / 2];
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++)
                f[y * W + x] = (byte) ((x / 4 + y / 3) % 200 + 20);
        for (int i = W * H; i < f.length; i++)
            f[i] = (byte) 128;
        return f;
    }

    static void fill(byte[] f, int x, int y, int w, int h, int luma) {
        for (int j = y; j < y + h; j++)
            for (int i = x; i < x + w; i++)
                f[j * W + i] = (byte) luma;
    }

    /** The gesture marker of hand_model.txt (64 64 160): a white top quarter over grey 40 x gesture + 20. */
    static byte[] marker(int gesture) {
        byte[] f = frame();
        fill(f, 64, 64, 160, 40, 255);
        fill(f, 64, 104, 160, 120, 40 * gesture + 20);
        return f;
    }

    /** A checkered target at x, y: 160x120 with squares of 20 pixels, times scale. */
    public static byte[] target(int x, int y, float scale) {
        byte[] f = frame();
        for (int j = 0; j < Math.round(120 * scale); j++)
            for (int i = 0; i < Math.round(160 * scale); i++)
                f[(y + j) * W + x + i] = (byte) (((int) (i / (20 * scale)) + (int) (j / (20 * scale))) % 2 * 235 + 10);
        return f;
    }

    /** Messages the main looper delivered to handler. */
    final List<Message> messages = new ArrayList<>();
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(Message.obtain(msg));
        }
    };

    /** Runs the main looper until a message arrives (at most ms) and returns it, or null. */
    Message next(int ms) throws InterruptedException {
        for (int i = 0; i < ms / 10 && messages.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (messages.isEmpty())
                Thread.sleep(10);
        }
        return messages.isEmpty() ? null : messages.remove(0);
    }
}
