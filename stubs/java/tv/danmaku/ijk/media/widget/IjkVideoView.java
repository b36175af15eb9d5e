/*
 * Stand-in for the ijkplayer video widget (tv.danmaku.ijk.media.widget.IjkVideoView) that plays
 * the MJPEG/RTSP camera of udpDevType 7. Only the members that BaseFilterActivity and
 * FunctionHelper call. It plays an MJPEG stream over HTTP (multipart parts with Content-Length)
 * from the URL's host, port and path, whatever the URL's scheme: the drone stand-in serves one at
 * PlayInfo.RTSPUrl. Each JPEG is decoded with BitmapFactory and drawn (twice side by side in VR
 * mode), handed to OnReceivedFrameListener as planar I420 (Y, U, V) with its width and height, and
 * to OnReceivedDataListener as it came. takePicture saves the next frames as JPEG files; recording
 * hands the frames to Debian's ffmpeg, which writes an H.264 mp4 (the x264 options are passed on).
 * Listeners are called on the main thread, except the frame and data listeners, which run on the
 * player's thread. A failed connection, a refused request or a read timeout ("readtimeout",
 * microseconds) gives onError; the end of the stream (even inside a frame) gives onCompletion.
 * The playback ends when the view leaves its window (its screen is gone).
 */
package tv.danmaku.ijk.media.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays the camera stream on a Player thread started by start(). That thread sends one HTTP GET,
 * skips the response headers, then reads each part's headers up to the blank line after a
 * Content-Length and decodes those bytes as a JPEG. onFrame publishes the decoded bitmap for
 * onDraw, hands the frame to the data and frame listeners, takes the next queued picture path and
 * pipes the JPEG into the ffmpeg process while one runs. The recorder and player fields are
 * guarded by the view's monitor, and the picture queue by its own. A report from a playback that
 * is no longer the current player is dropped.
 */
public class IjkVideoView extends View {

    /** The listeners, each called with the view itself. */
    public interface IVideoView {
        interface OnPreparedListener {
            void onPrepared(IjkVideoView view);
        }

        interface OnErrorListener {
            boolean onError(IjkVideoView view, int what, int extra);
        }

        interface OnCompletionListener {
            void onCompletion(IjkVideoView view);
        }

        interface OnReceivedRtcpSrDataListener {
            void onReceivedRtcpSrData(IjkVideoView view, byte[] data);
        }

        interface OnReceivedDataListener {
            void onReceivedData(IjkVideoView view, byte[] data);
        }

        interface OnReceivedFrameListener {
            void onReceivedFrame(IjkVideoView view, byte[] data, int width, int height, int format);
        }

        /** result: 0 one picture saved to path, 1 all taken, below 0 an error. */
        interface OnTookPictureListener {
            void onTookPicture(IjkVideoView view, int result, String path);
        }

        /** result: 0 started, above 0 stopped and saved to path, below 0 an error. */
        interface OnRecordVideoListener {
            void onRecordVideo(IjkVideoView view, int result, String path);
        }
    }

    /** The format argument of onReceivedFrame: planar YUV 4:2:0. */
    public static final int FRAME_FORMAT_I420 = 0;
    private static final String[] X264_PRESETS = {"ultrafast", "superfast", "veryfast", "faster", "fast", "medium", "slow", "slower", "veryslow"};
    private static final String[] X264_TUNES = {"film", "animation", "grain", "stillimage", "psnr", "ssim", "fastdecode", "zerolatency"};
    private static final String[] X264_PROFILES = {"baseline", "main", "high"};

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect dst = new Rect();

    private IVideoView.OnPreparedListener onPreparedListener;
    private IVideoView.OnErrorListener onErrorListener;
    private IVideoView.OnCompletionListener onCompletionListener;
    private IVideoView.OnReceivedRtcpSrDataListener onReceivedRtcpSrDataListener;
    private IVideoView.OnReceivedDataListener onReceivedDataListener;
    private IVideoView.OnReceivedFrameListener onReceivedFrameListener;
    private IVideoView.OnTookPictureListener onTookPictureListener;
    private IVideoView.OnRecordVideoListener onRecordVideoListener;

    private IjkMpOptions options = IjkMpOptions.defaultOptions();
    private String videoPath;
    private int render;
    private int aspectRatio;
    private volatile boolean vrMode;
    private volatile Bitmap frame;
    private Player player;

    private final List<String> pictureFiles = new ArrayList<>();
    private int pictureWidth, pictureHeight;
    private Process recorder;
    private String recordFile;

    public IjkVideoView(Context context) {
        super(context);
    }

    public void setRender(int render) {
        this.render = render;
    }

    public void setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void setOptions(IjkMpOptions options) {
        this.options = options;
    }

    public void setVideoPath(String path) {
        this.videoPath = path;
    }

    /** Opens the stream on the player's own thread; a running playback goes on. */
    public synchronized void start() {
        if (player == null && videoPath != null) {
            player = new Player(videoPath);
            player.start();
        }
    }

    public synchronized void stopPlayback() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    /** Stops the playback and a recording, and forgets the last frame. */
    public void release(boolean clearTargetState) {
        stopPlayback();
        stopRecordVideo();
        if (clearTargetState) {
            frame = null;
            postInvalidate();
        }
    }

    /** The stand-in plays in no background service, so there is nothing to stop. */
    public void stopBackgroundPlay() {
    }

    public boolean isVrMode() {
        return vrMode;
    }

    public void setVrMode(boolean vrMode) {
        this.vrMode = vrMode;
        postInvalidate();
    }

    /**
     * Saves the next count frames as dir/fileName.jpg (then _2, _3, ...), scaled to width x height
     * when both are above 0, else at the stream's size.
     */
    public void takePicture(String dir, String fileName, int width, int height, int count) {
        synchronized (pictureFiles) {
            pictureFiles.clear();
            for (int i = 1; i <= count; i++)
                pictureFiles.add(new File(dir, fileName + (i > 1 ? "_" + i : "") + ".jpg").getPath());
            pictureWidth = width;
            pictureHeight = height;
        }
        if (player == null) {
            synchronized (pictureFiles) {
                pictureFiles.clear();
            }
            reportPicture(-1, null);
        }
    }

    /**
     * Starts writing the frames into dir/fileName.mp4 through ffmpeg (libx264), scaled to
     * width x height when both are above 0.
     */
    public synchronized void startRecordVideo(String dir, String fileName, int width, int height) {
        if (recorder != null || player == null) {
            reportRecord(-1, null);
            return;
        }
        String file = new File(dir, fileName + ".mp4").getPath();
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-loglevel", "error",
                "-use_wallclock_as_timestamps", "1", "-f", "mjpeg", "-i", "pipe:0", "-fps_mode", "vfr",
                "-c:v", "libx264", "-pix_fmt", "yuv420p"));
        if (width > 0 && height > 0)
            cmd.addAll(Arrays.asList("-s", width + "x" + height));
        addX264Option(cmd, "-preset", "x264-option-preset", X264_PRESETS);
        addX264Option(cmd, "-tune", "x264-option-tune", X264_TUNES);
        addX264Option(cmd, "-profile:v", "x264-option-profile", X264_PROFILES);
        if (options.getPlayerOption("x264-params") != null)
            cmd.addAll(Arrays.asList("-x264-params", String.valueOf(options.getPlayerOption("x264-params"))));
        cmd.add(file);
        try {
            recorder = new ProcessBuilder(cmd).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            recordFile = file;
            reportRecord(0, file);
        } catch (IOException e) {
            reportRecord(-1, null);
        }
    }

    /** Ends the recording; the listener hears 1 once ffmpeg has written the file. */
    public synchronized void stopRecordVideo() {
        final Process process = recorder;
        final String file = recordFile;
        if (process == null)
            return;
        recorder = null;
        new Thread("IjkVideoView-record") {
            @Override
            public void run() {
                try {
                    process.getOutputStream().close();
                    reportRecord(process.waitFor() == 0 ? 1 : -1, file);
                } catch (IOException | InterruptedException e) {
                    reportRecord(-1, file);
                }
            }
        }.start();
    }

    private void addX264Option(List<String> cmd, String flag, String name, String[] values) {
        Object value = options.getPlayerOption(name);
        if (value instanceof Long && (Long) value >= 0 && (Long) value < values.length)
            cmd.addAll(Arrays.asList(flag, values[((Long) value).intValue()]));
    }

    public void setOnPreparedListener(IVideoView.OnPreparedListener l) {
        onPreparedListener = l;
    }

    public void setOnErrorListener(IVideoView.OnErrorListener l) {
        onErrorListener = l;
    }

    public void setOnCompletionListener(IVideoView.OnCompletionListener l) {
        onCompletionListener = l;
    }

    public void setOnReceivedRtcpSrDataListener(IVideoView.OnReceivedRtcpSrDataListener l) {
        onReceivedRtcpSrDataListener = l;
    }

    public void setOnReceivedDataListener(IVideoView.OnReceivedDataListener l) {
        onReceivedDataListener = l;
    }

    public void setOnReceivedFrameListener(IVideoView.OnReceivedFrameListener l) {
        onReceivedFrameListener = l;
    }

    public void setOnTookPictureListener(IVideoView.OnTookPictureListener l) {
        onTookPictureListener = l;
    }

    public void setOnRecordVideoListener(IVideoView.OnRecordVideoListener l) {
        onRecordVideoListener = l;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap bitmap = frame;
        if (bitmap == null)
            return;
        // The frame is stretched over the whole view, or over each half in VR mode, whatever its
        // shape. The render and aspectRatio values stored by their setters play no part in this
        // stub, whereas ijkplayer's widget uses its render setting to choose the kind of view it
        // draws into.
        int w = getWidth(), h = getHeight();
        if (vrMode) {
            dst.set(0, 0, w / 2, h);
            canvas.drawBitmap(bitmap, null, dst, paint);
            dst.offset(w / 2, 0);
            canvas.drawBitmap(bitmap, null, dst, paint);
        } else {
            dst.set(0, 0, w, h);
            canvas.drawBitmap(bitmap, null, dst, paint);
        }
    }

    private void reportPicture(int result, String path) {
        mainHandler.post(() -> {
            if (onTookPictureListener != null)
                onTookPictureListener.onTookPicture(this, result, path);
        });
    }

    private void reportRecord(int result, String path) {
        mainHandler.post(() -> {
            if (onRecordVideoListener != null)
                onRecordVideoListener.onRecordVideo(this, result, path);
        });
    }

    /** One frame from the player's thread: show it, hand it on, save it where asked. */
    private void onFrame(byte[] jpeg, Bitmap bitmap) {
        frame = bitmap;
        postInvalidate();
        if (onReceivedDataListener != null)
            onReceivedDataListener.onReceivedData(this, jpeg);
        if (onReceivedFrameListener != null)
            onReceivedFrameListener.onReceivedFrame(this, toI420(bitmap), bitmap.getWidth(), bitmap.getHeight(), FRAME_FORMAT_I420);
        String picture = null;
        boolean last = false;
        synchronized (pictureFiles) {
            if (!pictureFiles.isEmpty()) {
                picture = pictureFiles.remove(0);
                last = pictureFiles.isEmpty();
            }
        }
        if (picture != null)
            savePicture(jpeg, bitmap, picture, last);
        synchronized (this) {
            if (recorder != null) {
                try {
                    recorder.getOutputStream().write(jpeg);
                    recorder.getOutputStream().flush();
                } catch (IOException e) {
                    recorder.destroy();
                    recorder = null;
                    reportRecord(-1, recordFile);
                }
            }
        }
    }

    private void savePicture(byte[] jpeg, Bitmap bitmap, String path, boolean last) {
        try (OutputStream out = new FileOutputStream(path)) {
            if (pictureWidth > 0 && pictureHeight > 0)
                Bitmap.createScaledBitmap(bitmap, pictureWidth, pictureHeight, true)
                        .compress(Bitmap.CompressFormat.JPEG, 95, out);
            else
                out.write(jpeg);
        } catch (IOException e) {
            reportPicture(-1, path);
            return;
        }
        reportPicture(0, path);
        if (last)
            reportPicture(1, path);
    }

    /** ARGB pixels to planar I420 (BT.601, studio range); odd sizes lose their last row/column of chroma. */
    static byte[] toI420(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        int cw = w / 2, ch = h / 2;
        byte[] yuv = new byte[w * h + 2 * cw * ch];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x], r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                yuv[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0 && x / 2 < cw && y / 2 < ch) {
                    int i = (y / 2) * cw + x / 2;
                    yuv[w * h + i] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[w * h + cw * ch + i] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }

    /** One playback: connects, reads the parts and reports; close() ends it without a report. */
    private class Player extends Thread {
        private final String url;
        private volatile boolean closed;
        private volatile Socket socket;

        Player(String url) {
            super("IjkVideoView");
            this.url = url;
        }

        void close() {
            closed = true;
            try {
                if (socket != null)
                    socket.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            int extra = MediaPlayer.MEDIA_ERROR_IO;
            try {
                URI uri = URI.create(url);
                Object readTimeout = options.getPlayerOption("readtimeout");
                int timeout = readTimeout instanceof Long ? (int) ((Long) readTimeout / 1000) : 5000;
                socket = new Socket();
                if (closed)
                    return;
                socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 80), timeout);
                socket.setSoTimeout(timeout);
                String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
                socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\nHost: " + uri.getHost()
                        + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                InputStream in = new BufferedInputStream(socket.getInputStream());
                String status = readLine(in);
                if (status == null || !status.matches("HTTP/1\\.[01] 200.*"))
                    throw new IOException("no stream: " + status);
                while (!(status = readLine(in)).isEmpty()) {
                    // response headers
                }
                boolean prepared = false;
                while (!closed) {
                    int length = -1;
                    String line;
                    while ((line = readLine(in)) != null && !(line.isEmpty() && length >= 0)) {
                        if (line.toLowerCase().startsWith("content-length:"))
                            length = Integer.parseInt(line.substring(15).trim());
                    }
                    byte[] jpeg = line == null ? null : readFully(in, length);
                    if (jpeg == null)
                        break;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                    if (bitmap == null)
                        continue;
                    if (!prepared) {
                        prepared = true;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!closed && onPreparedListener != null)
                                    onPreparedListener.onPrepared(IjkVideoView.this);
                            }
                        });
                    }
                    onFrame(jpeg, bitmap);
                }
                extra = 0;
            } catch (SocketTimeoutException e) {
                extra = MediaPlayer.MEDIA_ERROR_TIMED_OUT;
            } catch (IOException | RuntimeException e) {
                extra = MediaPlayer.MEDIA_ERROR_IO;
            } finally {
                try {
                    socket.close();
                } catch (IOException | RuntimeException ignored) {
                }
            }
            final int error = extra;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (IjkVideoView.this) {
                        if (player != Player.this)
                            return;
                    }
                    if (error == 0) {
                        if (onCompletionListener != null)
                            onCompletionListener.onCompletion(IjkVideoView.this);
                    } else if (onErrorListener != null) {
                        onErrorListener.onError(IjkVideoView.this, MediaPlayer.MEDIA_ERROR_UNKNOWN, error);
                    }
                }
            });
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0)
                return line.size() == 0 ? null : line.toString("US-ASCII");
            if (c != '\r')
                line.write(c);
        }
        return line.toString("US-ASCII");
    }

    /** The next length bytes, or null when the stream ends first. */
    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        for (int n = 0, r; n < length; n += r) {
            if ((r = in.read(data, n, length - n)) < 0)
                return null;
        }
        return data;
    }
}
