/*
 * Records video from incoming frames through the RecordManager singleton, with optional background
 * music merged in afterwards. onStartVideo copies the preview's filter, zoom, translation and
 * vertex arrays from RendererManager into RecordManager and starts the recorder. The encoder
 * listener sets isVideoRecording in onPrepared, and only from then does setFrameBuffer pass frames
 * on. Each frame is drawn once, drawn every Nth time for time-lapse, or kept as the latest packet
 * that a fixed-rate timer redraws. onReleased either deletes the file after setRecordingError, or
 * registers it and runs the FFmpeg music merge on a worker thread.
 */
package com.valdelix.baselibrary.egl.manager;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.egl.encoder.MediaEncoder;
import com.valdelix.baselibrary.egl.filter.type.FilterType;
import com.valdelix.baselibrary.egl.util.Zoom;
import com.valdelix.baselibrary.helper.PixelHelper;
import com.valdelix.baselibrary.model.DataPacket;
import com.valdelix.baselibrary.utils.FileUtils;
import com.valdelix.baselibrary.utils.LogUtils;
import com.valdelix.macrochip.sdk.FFmpegJni;

import java.util.Timer;
import java.util.TimerTask;

public class VideoManager {

    private String TAG = RendererManager.class.getSimpleName();

    //单例
    private static VideoManager mInstance;

    public static VideoManager getInstance() {
        if (mInstance == null) {
            mInstance = new VideoManager();
        }
        return mInstance;
    }

    private VideoManager() {
    }

    private boolean isVideoRecording = false;
    private boolean isMergeVideo = false;//是否音视频合成
    private String mMusicPath;
    private String mVideoBgmPath;//mp4合成音乐
    private OnMediaListener mOnMediaListener;
    private boolean isRecordingError = false;
    /**
     * Latest accepted packet; the inserted-frame timer reads this field on each tick, so each tick
     * draws whichever packet arrived last.
     */
    private DataPacket mDataPacket;

    /**
     * Handed to the recorder at start and used for the inserted-frame timer period; a change made
     * later reaches neither the running recorder nor an already created timer.
     */
    private int mFrameRate = 25;
    private boolean isInsertFrame = false;
    private Timer mTimer;
    private boolean isTimeLapsePhotography = false;//是否延时摄影
    private int timeLapsePhotographySpeed;//延时摄影速度
    /**
     * Counts packets since the last time-lapse draw; it is reset only when a frame is drawn, so a
     * count left from one recording carries into the next.
     */
    private int timeLapseFrameCount;

    /**
     * 录制开始监听
     */
    public interface OnMediaListener {

        void onStarted();

        void onStopped();
    }

    public void onStartVideo(String videoPath, boolean enableAudioRecording, boolean isInsertPTS, OnMediaListener onMediaListener) {
        // The guard relies on isVideoRecording, which is set in onPrepared rather than here.
        if (isVideoRecording) {
            return;
        }
        // Clears an earlier error so the new file is not deleted on release.
        isRecordingError = false;
        this.mOnMediaListener = onMediaListener;
        RecordManager.getInstance().setOutputPath(videoPath);
        RecordManager.getInstance().initThread();
        RecordManager.getInstance().setInsertPTS(isInsertPTS);
        RecordManager.getInstance().setFrameRate(mFrameRate);
        RecordManager.getInstance().setEnableAudioRecording(enableAudioRecording);
        RecordManager.getInstance().enableHighDefinition(false);
        // Copying the preview's current state makes the recording start with the same look as the
        // screen; later changes go through this class's setters.
        RecordManager.getInstance().initFilterType(RendererManager.getInstance().getFilterType());
        RecordManager.getInstance().setZoomScale(RendererManager.getInstance().getZoom(), RendererManager.getInstance().getZoomScale(), RendererManager.getInstance().isPreview());
        RecordManager.getInstance().setTranslation(RendererManager.getInstance().getTranslationX(), RendererManager.getInstance().getTranslationY(), RendererManager.getInstance().isPreview());
        RecordManager.getInstance().setVertexArray(RendererManager.getInstance().getVertexArray());
        RecordManager.getInstance().setTexCoordArray(RendererManager.getInstance().getTexCoordArray());
        // The output is sized to PixelHelper's pixel dimensions, not to the frame size;
        // mEncoderListener receives the prepare, start, stop and release callbacks that drive the
        // rest.
        RecordManager.getInstance().initRecorder(PixelHelper.PIXEL_WIDTH, PixelHelper.PIXEL_HEIGHT, mEncoderListener);
    }

    public void onStopVideo() {//停止录制
        isVideoRecording = false;
        // Time-lapse and inserted frames hold for one recording; each start sets what it needs.
        isTimeLapsePhotography = false;
        isInsertFrame = false;
        // The inserted-frame timer ends with the recording, even when no frame follows.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        RecordManager.getInstance().stopRecording();
    }

    /**
     * mMusicPath 合成mp4音频路径
     *
     * @param mMusicPath
     */
    public void setMergeMusicPath(String mMusicPath) {
        // Merging stays on until a merge succeeds in onReleased; nothing in this class turns it
        // off otherwise.
        this.isMergeVideo = true;
        this.mMusicPath = mMusicPath;
    }

    /**
     * 设置滤镜
     *
     * @param filterType
     */
    public void setFilterType(final FilterType filterType) {
        RecordManager.getInstance().setFilterType(filterType);
    }

    /**
     * 设置屏幕的缩放
     *
     * @param type
     * @param scale
     */
    public void setZoomScale(Zoom type, float scale, boolean force) {
        RecordManager.getInstance().setZoomScale(type, scale, force);
    }

    /**
     * 设置偏移量 （正方形网格顶点偏移量）
     *
     * @param x
     * @param y
     * @param force
     */
    public void setTranslation(float x, float y, boolean force) {
        RecordManager.getInstance().setTranslation(x, y, force);
    }

    /***
     * 设置帧率
     * @param frameRate
     */
    public void setFrameRate(int frameRate) {
        LogUtils.d("setFrameRate", frameRate);
        this.mFrameRate = frameRate;
    }

    /***
     * 是否插帧
     * @param insertFrame
     */
    public void setInsertFrame(boolean insertFrame) {
        LogUtils.d("insert", insertFrame);
        this.isInsertFrame = insertFrame;
    }


    /**
     * 是否延时摄影
     *
     * @param timeLapsePhotography
     */
    public void setTimeLapsePhotography(boolean timeLapsePhotography) {
        this.isTimeLapsePhotography = timeLapsePhotography;
    }

    /**
     * 设置延时摄影速度
     *
     * @param timeLapsePhotographySpeed
     */
    public void setTimeLapsePhotographySpeed(int timeLapsePhotographySpeed) {
        // Used as a divisor in setFrameBuffer, so it must be positive before time-lapse frames
        // arrive; zero throws ArithmeticException there.
        this.timeLapsePhotographySpeed = timeLapsePhotographySpeed;
    }


    /**
     * 录制器准备 回调
     */
    private final MediaEncoder.MediaEncoderListener mEncoderListener = new MediaEncoder.MediaEncoderListener() {

        public void onPrepared(final MediaEncoder encoder) {
            Log.d(TAG, "录制器准备完成");
            // Only the first prepare of a session starts recording, because the flag is set right
            // after.
            if (!isVideoRecording) {
                Log.d(TAG, "启动录制，发送EGL上下文");
                RecordManager.getInstance().startRecording(null);//TODO 做录制EGL上下文共享
            }
            isVideoRecording = true;
            if (isMergeVideo) {
                // A Handler built with no looper argument binds to the calling thread's looper, so
                // the merged output path is created one second later on that thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mVideoBgmPath = FileUtils.createVideoFileByGL(BaseApplication.SAVE_PATH);
                    }
                }, 1000);
            }
        }

        public void onStarted(final MediaEncoder encoder) {
            Log.d(TAG, "录制器开始录制");
            // Posting to the main looper runs the caller's listener on the UI thread; the listener
            // field is read when the post runs, not when it is queued.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (null != mOnMediaListener) {
                        mOnMediaListener.onStarted();
                    }
                }
            });

        }

        public void onStopped(MediaEncoder encoder) {
            Log.d(TAG, "录制器停止录制");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (null != mOnMediaListener) {
                        mOnMediaListener.onStopped();
                    }
                }
            });
            // Cleared here as well as in onStopVideo, so setFrameBuffer stops forwarding once the
            // encoder reports a stop.
            isVideoRecording = false;
        }

        public void onReleased(MediaEncoder encoder) {
            Log.d(TAG, "录制器释放");
            // A failed recording is deleted and skips both the database refresh and the music
            // merge.
            if (isRecordingError) {
                FileUtils.deleteFile(RecordManager.getInstance().getOutputPath());
                isRecordingError = false;
                return;
            }
            if (!TextUtils.isEmpty(RecordManager.getInstance().getOutputPath())) {
                FileUtils.refreshDatabase(RecordManager.getInstance().getOutputPath());
            }
            if (isMergeVideo) {
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        LogUtils.d("开始添加音乐");
                        // The merge runs on its own thread, off the encoder callback, and reads
                        // RecordManager's output path when it runs.
                        int ret = FFmpegJni.addBgMusic(RecordManager.getInstance().getOutputPath(), mMusicPath, mVideoBgmPath);
                        LogUtils.d("添加音乐完毕", ret);
                        //ret=0表示成功，否则失败
                        if (ret == 0) {
                            if (!TextUtils.isEmpty(mVideoBgmPath)) {
                                FileUtils.refreshDatabase(mVideoBgmPath);
                            }
                            // On success the merged file replaces the raw one and the merge state
                            // is cleared; on failure the raw file and merge settings stay, so
                            // isMergeVideo is still true for the next recording.
                            FileUtils.deleteFile(RecordManager.getInstance().getOutputPath());
                            isMergeVideo = false;
                            mMusicPath = null;
                            mVideoBgmPath = null;
                        }
                    }
                }.start();

            }
            isVideoRecording = false;
        }

    };


    /**
     * Marks the current recording as failed so onReleased deletes its output; onStartVideo clears
     * the mark.
     */
    public void setRecordingError() {
        isRecordingError = true;
    }

    public void setFrameBuffer(DataPacket dataPacket) {
        // A null packet or an inactive recording also stops the inserted-frame timer, so it does
        // not keep redrawing an old packet.
        if (dataPacket == null || !isVideoRecording) {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            return;
        }

        this.mDataPacket = dataPacket;

        // Texture and display sizes are refreshed for every packet with a positive height; a
        // zero-height packet is still drawn, using the previous size.
        if (mDataPacket.getHeight() > 0) {
            RecordManager.getInstance().setTextureSize(mDataPacket.getWidth(), mDataPacket.getHeight());
            RecordManager.getInstance().setDisplaySize(PixelHelper.PIXEL_WIDTH, PixelHelper.PIXEL_HEIGHT);
        }
        // Inserted frames take precedence over time-lapse, and with neither set every packet is
        // drawn exactly once.
        if (isInsertFrame) {
            // The timer is created once and then paces drawing itself, while later packets only
            // replace mDataPacket; with mFrameRate 25 the period is 1000 / 25 = 40 ms, about 25
            // draws a second however often packets arrive, and integer division gives 33 ms at 30.
            if (mTimer == null) {
                mTimer = new Timer();
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        RecordManager.getInstance().drawRecorderBuffer(mDataPacket);
                    }
                }, 0, 1000 / mFrameRate);
            }
        } else if (isTimeLapsePhotography) {//延时摄影
            // With speed 5 the counter reaches 5, draws and resets to 0, so one packet in five is
            // recorded and playback runs five times faster at the same frame rate.
            timeLapseFrameCount++;
            if (timeLapseFrameCount % timeLapsePhotographySpeed == 0) {
                timeLapseFrameCount = 0;
                RecordManager.getInstance().drawRecorderBuffer(mDataPacket);
            }
        } else {
            RecordManager.getInstance().drawRecorderBuffer(mDataPacket);
        }


    }

}
