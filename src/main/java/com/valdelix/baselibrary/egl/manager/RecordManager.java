package com.valdelix.baselibrary.egl.manager;

import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;

import com.valdelix.baselibrary.egl.encoder.MediaAudioEncoder;
import com.valdelix.baselibrary.egl.encoder.MediaEncoder;
import com.valdelix.baselibrary.egl.encoder.MediaVideoEncoder;
import com.valdelix.baselibrary.egl.filter.base.AFilterGroup;
import com.valdelix.baselibrary.egl.filter.color.DisplayFilter;
import com.valdelix.baselibrary.egl.filter.data.DataFilter;
import com.valdelix.baselibrary.egl.filter.type.FilterType;
import com.valdelix.baselibrary.egl.gles.EglCore;
import com.valdelix.baselibrary.egl.gles.WindowSurface;
import com.valdelix.baselibrary.egl.util.GlUtils;
import com.valdelix.baselibrary.egl.util.TextureRotationUtils;
import com.valdelix.baselibrary.egl.util.Zoom;
import com.valdelix.baselibrary.helper.FunctionHelper;
import com.valdelix.baselibrary.model.DataPacket;
import com.valdelix.baselibrary.utils.LogUtils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Records the frames VideoManager hands it into an mp4: on its own thread with its own EGL
 * context, each frame goes through the same stages as on screen (DataFilter, the effect group,
 * DisplayFilter) into the input surface of an H.264 encoder, with an AAC track from the
 * microphone when audio is enabled. The listener hears prepared, started, stopped and released;
 * failures go to FunctionHelper.sendRecorderError.
 */
public class RecordManager {

    private static final String TAG = "RecordManager";
    /**
     * Frames waiting for the record thread beyond this are dropped.
     */
    private static final int MAX_PENDING_FRAMES = 5;

    private static RecordManager mInstance;

    public static synchronized RecordManager getInstance() {
        if (mInstance == null) {
            mInstance = new RecordManager();
        }
        return mInstance;
    }

    private RecordManager() {
    }

    private HandlerThread mThread;
    private Handler mHandler;
    private MediaEncoder.MediaEncoderListener mListener;
    private String mOutputPath;
    private boolean mInsertPTS;
    private int mFrameRate = 25;
    private boolean mEnableAudio;
    private boolean mHighDefinition;
    private FilterType mFilterType = FilterType.SOURCE;
    private volatile boolean mRecording;
    private final AtomicInteger mPendingFrames = new AtomicInteger();

    // Kept from the caller's thread; applied to the filters on the record thread.
    private Zoom mZoom = Zoom.CENTER_VARIABLE;
    private float mZoomScale = 1f;
    private boolean mZoomPreview;
    private float mTranslationX, mTranslationY;
    private boolean mTranslationPreview;
    private float[] mVertexArray = TextureRotationUtils.CubeVertices;
    private float[] mTexCoordArray = TextureRotationUtils.TextureVertices;

    // Record thread only.
    private MediaEncoder.Muxer mMuxer;
    private MediaVideoEncoder mVideoEncoder;
    private MediaAudioEncoder mAudioEncoder;
    private EglCore mEglCore;
    private WindowSurface mSurface;
    private DataFilter mDataFilter;
    private AFilterGroup mFilterGroup;
    private DisplayFilter mDisplayFilter;
    private int[] mTextures;
    private int mWidth, mHeight;
    private int mTextureWidth, mTextureHeight;
    private long mStartNanos;
    private int mFrameCount;
    private boolean mFailed;

    public void setOutputPath(String outputPath) {
        mOutputPath = outputPath;
    }

    public String getOutputPath() {
        return mOutputPath;
    }

    /**
     * Starts the record thread, if it is not running.
     */
    public synchronized void initThread() {
        if (mThread == null || !mThread.isAlive()) {
            mThread = new HandlerThread(TAG);
            mThread.start();
            mHandler = new Handler(mThread.getLooper());
        }
    }

    private synchronized void post(Runnable runnable) {
        if (mHandler != null) {
            mHandler.post(runnable);
        }
    }

    /**
     * With insertPTS each frame is stamped one frame period after the last (time-lapse), not with
     * the time it came.
     */
    public void setInsertPTS(boolean insertPTS) {
        mInsertPTS = insertPTS;
    }

    public void setFrameRate(int frameRate) {
        mFrameRate = frameRate > 0 ? frameRate : 25;
    }

    public void setEnableAudioRecording(boolean enableAudioRecording) {
        mEnableAudio = enableAudioRecording;
    }

    /**
     * Twice the bit rate: half a bit per pixel and frame instead of a quarter.
     */
    public void enableHighDefinition(boolean highDefinition) {
        mHighDefinition = highDefinition;
    }

    public void initFilterType(FilterType filterType) {
        mFilterType = filterType;
    }

    public void setFilterType(final FilterType filterType) {
        mFilterType = filterType;
        post(() -> {
            if (mFilterGroup != null) {
                mFilterGroup.changeFilter(filterType);
            }
        });
    }

    /**
     * As on screen: a preview zoom goes to the display stage, any other to the effect stage; both
     * are recorded.
     */
    public void setZoomScale(Zoom zoom, float zoomScale, boolean isPreview) {
        mZoom = zoom;
        mZoomScale = zoomScale;
        mZoomPreview = isPreview;
        post(this::applyZoom);
    }

    public void setTranslation(float translationX, float translationY, boolean isPreview) {
        mTranslationX = translationX;
        mTranslationY = translationY;
        mTranslationPreview = isPreview;
        post(this::applyTranslation);
    }

    public void setVertexArray(float[] vertexArray) {
        mVertexArray = vertexArray;
        post(this::applyArrays);
    }

    public void setTexCoordArray(float[] texCoordArray) {
        mTexCoordArray = texCoordArray;
        post(this::applyArrays);
    }

    /**
     * Prepares a recording of width x height (rounded down to even sizes, as the encoder wants);
     * the listener's onPrepared follows on the record thread.
     */
    public void initRecorder(int width, int height, MediaEncoder.MediaEncoderListener listener) {
        mListener = listener;
        final int w = width & ~1;
        final int h = height & ~1;
        post(() -> prepare(w, h));
    }

    /**
     * Starts taking frames. The recorder keeps its own EGL context; a shared one is not needed.
     */
    public void startRecording(EGLContext sharedContext) {
        post(this::start);
    }

    /**
     * Stops after the frames already handed in are recorded.
     */
    public void stopRecording() {
        post(this::stop);
    }

    /**
     * The size of the frames handed in.
     */
    public void setTextureSize(final int width, final int height) {
        post(() -> {
            if (mFilterGroup != null && (width != mTextureWidth || height != mTextureHeight)) {
                mTextureWidth = width;
                mTextureHeight = height;
                mDataFilter.onInputSizeChanged(width, height);
                mDataFilter.initFramebuffer(width, height);
                mFilterGroup.onInputSizeChanged(width, height);
                mDisplayFilter.onInputSizeChanged(width, height);
            }
        });
    }

    /**
     * The size the frames are recorded at; the encoder keeps the size it was prepared with.
     */
    public void setDisplaySize(final int width, final int height) {
        post(() -> {
            if (mFilterGroup != null) {
                mDataFilter.onDisplayChanged(width, height);
                mFilterGroup.onDisplayChanged(width, height);
                mDisplayFilter.onDisplayChanged(mWidth, mHeight);
            }
        });
    }

    /**
     * Queues one frame for the recording, while it is recording.
     */
    public void drawRecorderBuffer(final DataPacket packet) {
        if (!mRecording || packet == null || mPendingFrames.get() >= MAX_PENDING_FRAMES) {
            return;
        }
        mPendingFrames.incrementAndGet();
        post(() -> {
            mPendingFrames.decrementAndGet();
            draw(packet);
        });
    }

    private void prepare(int width, int height) {
        mFailed = false;
        try {
            mWidth = width;
            mHeight = height;
            mMuxer = new MediaEncoder.Muxer(mOutputPath, mEnableAudio ? 2 : 1);
            mVideoEncoder = new MediaVideoEncoder(mMuxer);
            int bitRate = (int) ((long) width * height * mFrameRate / (mHighDefinition ? 2 : 4));
            mVideoEncoder.prepare(width, height, mFrameRate, bitRate);
            if (mEnableAudio) {
                mAudioEncoder = new MediaAudioEncoder(mMuxer);
                mAudioEncoder.prepare();
            }
            mEglCore = new EglCore();
            mSurface = new WindowSurface(mEglCore, mVideoEncoder.getInputSurface(), width, height);
            mSurface.makeCurrent();
            mDataFilter = new DataFilter();
            mTextures = GlUtils.createTextureYUV(mDataFilter.getTextureType());
            mFilterGroup = FilterManager.getFilterGroup();
            mFilterGroup.changeFilter(mFilterType);
            mDisplayFilter = new DisplayFilter();
            mDisplayFilter.onDisplayChanged(width, height);
            mTextureWidth = 0;
            mTextureHeight = 0;
            applyZoom();
            applyTranslation();
            applyArrays();
            LogUtils.d(TAG, "prepared", mOutputPath, width, height, mFrameRate, bitRate, mEnableAudio);
            mListener.onPrepared(mVideoEncoder);
        } catch (Exception e) {
            fail(e);
        }
    }

    private void start() {
        if (mVideoEncoder == null || mRecording) {
            return;
        }
        mStartNanos = System.nanoTime();
        mFrameCount = 0;
        if (mAudioEncoder != null) {
            mAudioEncoder.startRecording();
        }
        mRecording = true;
        mListener.onStarted(mVideoEncoder);
    }

    private void draw(DataPacket packet) {
        if (!mRecording || mVideoEncoder == null) {
            return;
        }
        try {
            int texture = mDataFilter.drawFrameBuffer(packet, mTextures);
            texture = mFilterGroup.drawFrameBuffer(texture);
            GLES20.glViewport(0, 0, mWidth, mHeight);
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            mDisplayFilter.drawFrame(texture);
            long nanos = mInsertPTS ? mFrameCount * 1000000000L / mFrameRate : System.nanoTime() - mStartNanos;
            mFrameCount++;
            mSurface.setPresentationTime(nanos);
            mSurface.swapBuffers();
            mVideoEncoder.drain();
        } catch (Exception e) {
            fail(e);
        }
    }

    /**
     * Ends the tracks and closes the file; nothing to do if nothing was prepared. The thread stays
     * for the next recording.
     */
    private void stop() {
        mRecording = false;
        if (mVideoEncoder != null) {
            Exception error = null;
            try {
                if (mAudioEncoder != null) {
                    mAudioEncoder.stopRecording();
                }
                mVideoEncoder.stopRecording();
            } catch (Exception e) {
                error = e;
            }
            LogUtils.d(TAG, "stopped", mOutputPath, "frames", mFrameCount);
            mListener.onStopped(mVideoEncoder);
            releaseGl();
            mListener.onReleased(mVideoEncoder);
            mVideoEncoder = null;
            mAudioEncoder = null;
            mMuxer = null;
            if (error != null) {
                fail(error);
            }
        }
    }

    private void releaseGl() {
        if (mFilterGroup != null) {
            mDataFilter.release();
            mFilterGroup.release();
            mDisplayFilter.release();
            GLES20.glDeleteTextures(mTextures.length, mTextures, 0);
            mFilterGroup = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }
    }

    /**
     * Reports the first failure of a recording; the caller's stop then releases it.
     */
    private void fail(Exception e) {
        LogUtils.e(TAG, e);
        mRecording = false;
        if (!mFailed) {
            mFailed = true;
            FunctionHelper.sendRecorderError(e);
        }
    }

    private void applyZoom() {
        if (mFilterGroup == null) {
            return;
        }
        if (mZoomPreview) {
            mDisplayFilter.setZoomScale(mZoom, mZoomScale);
        } else {
            mFilterGroup.changeZoomScale(mZoom, mZoomScale);
        }
    }

    private void applyTranslation() {
        if (mFilterGroup == null) {
            return;
        }
        if (mTranslationPreview) {
            mDisplayFilter.setTranslation(mTranslationX, mTranslationY);
        } else {
            mFilterGroup.changeTranslation(mTranslationX, mTranslationY);
        }
    }

    /**
     * The texture coordinates as on screen; the vertices keep their turn and mirror but are
     * stretched to fill the recording, whose size already has the screen's proportions.
     */
    private void applyArrays() {
        if (mFilterGroup == null) {
            return;
        }
        float[] vertices = mVertexArray.clone();
        float maxX = 0, maxY = 0;
        for (int i = 0; i < vertices.length; i++) {
            if (i % 2 == 0) {
                maxX = Math.max(maxX, Math.abs(vertices[i]));
            } else {
                maxY = Math.max(maxY, Math.abs(vertices[i]));
            }
        }
        for (int i = 0; i < vertices.length; i++) {
            float max = i % 2 == 0 ? maxX : maxY;
            if (max > 0) {
                vertices[i] /= max;
            }
        }
        mDisplayFilter.setVertexArray(GlUtils.createFloatBuffer(vertices));
        mDisplayFilter.setTexCoordArray(GlUtils.createFloatBuffer(mTexCoordArray));
    }
}
