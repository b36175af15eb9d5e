/*
 * Routes capture and display commands from an activity either to the IjkVideoView of the activity,
 * when PlayInfo.udpDevType is 7, or to the GL pipeline made of the RendererManager and
 * VideoManager singletons. The photograph and record methods pick a MediaPixel from the PlayInfo
 * device fields when the caller gives none, store it in PixelHelper and create the output file.
 * Recording then starts the local GL recorder and sends a start or stop record command to the
 * device over UDP or TCP, chosen by transMode. Static state is shared across calls: the last
 * record listener (which sendRecorderError reports to), the last video path, the GL VR flag, and a
 * guard that blocks a flip while one is pending. Display setters push the same value to both
 * managers, and setScreenScale builds the vertex and texture arrays for the renderer.
 */
package com.valdelix.baselibrary.helper;

import android.os.Handler;
import android.os.Looper;

import com.fh.lib.PlayInfo;
import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.base.BaseFilterActivity;
import com.valdelix.baselibrary.connect.image.TakePictureManager;
import com.valdelix.baselibrary.egl.filter.type.FilterType;
import com.valdelix.baselibrary.egl.manager.RendererManager;
import com.valdelix.baselibrary.egl.manager.VideoManager;
import com.valdelix.baselibrary.egl.util.TextureRotationUtils;
import com.valdelix.baselibrary.egl.util.Zoom;
import com.valdelix.baselibrary.listeners.OnPhotographListener;
import com.valdelix.baselibrary.listeners.OnRecordListener;
import com.valdelix.baselibrary.listeners.OnRevListener;
import com.valdelix.baselibrary.listeners.OnSwitchVRModeListener;
import com.valdelix.baselibrary.model.MediaPixel;
import com.valdelix.baselibrary.model.ScreenScaleType;
import com.valdelix.baselibrary.model.Watermark;
import com.valdelix.baselibrary.utils.AppUtils;
import com.valdelix.baselibrary.utils.DefaultSPUtils;
import com.valdelix.baselibrary.utils.FileUtils;
import com.valdelix.baselibrary.utils.LogUtils;
import com.bravetra.utils.ObjectUtils;

import java.io.File;

import tv.danmaku.ijk.media.widget.IjkVideoView;

/**
 * 功能辅助类，用于提供如拍照、录像、分辨率设置等功能
 */
public class FunctionHelper {
    /**
     * Path of the video file created by the latest GL recording or time-lapse start; recordByGL
     * and timeLapsePhotography overwrite it, while recordMusic keeps its path in a local variable
     * and leaves this field as it was.
     */
    public static String VIDEO_OUTPUT_PATH;

    /**
     * Listener from the latest GL recordByGL, recordMusic or timeLapsePhotography call;
     * sendRecorderError reports only to this one, so a later call with a null listener silences
     * error reports.
     */
    private static OnRecordListener mOnRecordListener;
    /**
     * VR state for the GL renderer; it starts false, so the first toggle turns VR on, and the type
     * 7 branch of switchVRMode reads the view's own flag and leaves this one as it is.
     */
    private static boolean isVR = false;

    /**
     * True from the start of a flip until its delayed task runs; while it is set,
     * switchRev(listener, duration) returns without doing anything or calling the listener.
     */
    private static boolean isReversal = false;

    /**
     * 拍照
     */
    public static void photograph(BaseFilterActivity activity, OnPhotographListener onPhotographListener) {
        // Delegates with no pixel size, so the full overload picks the size from the device
        // fields.
        photograph(activity, null, onPhotographListener);
    }

    /**
     * 拍照
     */
    public static void photograph(BaseFilterActivity activity, MediaPixel mediaPixel, OnPhotographListener onPhotographListener) {
        // Delegates with no watermark; the GL path passes this null on to TakePictureManager.
        photograph(activity, mediaPixel, null, onPhotographListener);
    }

    /**
     * 拍照
     */
    public static void photograph(BaseFilterActivity activity, MediaPixel mediaPixel, Watermark watermark, OnPhotographListener onPhotographListener) {
        // Type 7 devices capture through the IjkVideoView of the activity and return early, so the
        // watermark, the resize flag and the default size chain below are not applied to them.
        if (PlayInfo.udpDevType == 7) {
            try {
                // When no size is given, -1 is sent for both sides; otherwise PixelHelper converts
                // the MediaPixel and its PIXEL_WIDTH and PIXEL_HEIGHT are read right after setting
                // it.
                int videoWidth = -1;
                int videoHeight = -1;
                if (mediaPixel != null) {
                    PixelHelper.setMediaPixel(mediaPixel);
                    videoWidth = PixelHelper.PIXEL_WIDTH;
                    videoHeight = PixelHelper.PIXEL_HEIGHT;
                }
                String path = FileUtils.createMjImageDir(BaseApplication.SAVE_PATH);
                String fileName = FileUtils.createMjImageFileName();
                LogUtils.i(path, fileName, videoWidth, videoHeight);
                activity.mjVideoView.takePicture(path, fileName, videoWidth, videoHeight, 1);
                // The callback handles three kinds of result. A result of 1 calls onSuccess, 0
                // refreshes the saved file through FileUtils and only logs, and a negative value
                // only logs. The listener hears nothing for 0 or a negative result.
                activity.mjVideoView.setOnTookPictureListener(new IjkVideoView.IVideoView.OnTookPictureListener() {
                    @Override
                    public void onTookPicture(IjkVideoView view, int result, String path) {
                        if (result == 1) {
                            if (onPhotographListener != null)
                                onPhotographListener.onSuccess();
                        } else if (result == 0) {
                            if (!ObjectUtils.isEmpty(path)) {
                                FileUtils.refreshMediaFile(activity, new File(path));
                            }
                            LogUtils.i("已拍摄：" + path);
                        } else if (result < 0) {
                            LogUtils.e("拍照发生错误");
                        }
                    }
                });

            } catch (Exception e) {
                // Any exception from the view is printed and swallowed, and the listener gets no
                // callback.
                e.printStackTrace();
            }
            return;
        }

        // Resizing of the remote image starts on for every GL capture and is turned off only when
        // no size is given and no device rule below matches.
        TakePictureManager.getInstance().setRemoteImageResize(true);
        // The rules are checked top to bottom and the first match wins. For example, deviceId 50
        // in streamMode 1 gets P_480 even with a pixelId of 25, which the next rule would map to
        // P_720.
        if (mediaPixel == null) {
            if ((PlayInfo.deviceId == 50 || PlayInfo.deviceId == 51) && PlayInfo.streamMode == 1) {
                mediaPixel = MediaPixel.P_480;
            } else if (PlayInfo.pixelId >= 19 && PlayInfo.pixelId < 30) {//720P
                mediaPixel = MediaPixel.P_720;
            } else if (PlayInfo.pixelId >= 30 && PlayInfo.pixelId < 40) {//1080P
                mediaPixel = MediaPixel.P_1080;
            } else if (PlayInfo.deviceType == PlayInfo.DeviceType.UDP_4K) {//支持4K
                mediaPixel = MediaPixel.P_4K;
            } else if (PlayInfo.DeviceType.HZ_5G_1080_1 == PlayInfo.deviceType
                    || PlayInfo.DeviceType.UDP_1080 == PlayInfo.deviceType
                    || PlayInfo.DeviceType.I_1080 == PlayInfo.deviceType) {//1080
                mediaPixel = MediaPixel.P_1080;
            } else if (PlayInfo.deviceType == PlayInfo.DeviceType.Mr100_ssv6x5x_2048_2048
                    || PlayInfo.deviceType == PlayInfo.DeviceType.Mr100_8801_2048_2048) {//4K
                mediaPixel = MediaPixel.P_4K;
            } else if (PlayInfo.deviceId == PlayInfo.DeviceId._8626_5G_8801_8603_1080P.getId()) {//1080
                mediaPixel = MediaPixel.P_1080;
            } else if (PlayInfo.deviceId == 1 || PlayInfo.deviceId == 2) {//720
                mediaPixel = MediaPixel.P_720;
            } else if (PlayInfo.deviceType == PlayInfo.DeviceType.HI25K) {//720
                mediaPixel = MediaPixel.P_720;
            } else {
                // No rule matched: mediaPixel stays null and is stored in PixelHelper as null
                // below.
                TakePictureManager.getInstance().setRemoteImageResize(false);
            }
        }
        LogUtils.d("分辨率", mediaPixel);
        // Runs for every GL capture, so a size from a previous photo or recording is replaced,
        // including by null.
        PixelHelper.setMediaPixel(mediaPixel);

        // Watermark and listener are stored on the TakePictureManager singleton before the capture
        // is triggered, so each photograph call replaces both, even with null.
        TakePictureManager.getInstance().setWatermark(watermark);
        TakePictureManager.getInstance().setOnPhotographListener(onPhotographListener);

        // The output file comes from SAVE_PATH and is passed to the renderer only after size,
        // watermark and listener have been set on their managers.
        File outputFile = FileUtils.createImageFile(BaseApplication.SAVE_PATH);
        RendererManager.getInstance().onTakePicture(outputFile);
    }


    public static void recordByGL(BaseFilterActivity activity, final boolean isStart, boolean isAddAudio, final OnRecordListener onRecordListener) {
        // Uses no explicit pixel size, so the default chain of the full overload decides the size.
        recordByGL(activity, isStart, isAddAudio, null, onRecordListener);
    }


    /**
     * 开始/停止录像
     *
     * @param isAddAudio 是否添加声音
     */
    public static void recordByGL(BaseFilterActivity activity, final boolean isStart, boolean isAddAudio, MediaPixel mediaPixel, final OnRecordListener onRecordListener) {
        // Fills in PlayInfo.frameRate, no frame insertion and no time-lapse.
        recordByGL(activity, isStart, isAddAudio, mediaPixel, PlayInfo.frameRate, false, onRecordListener);
    }

    public static void recordByGL(BaseFilterActivity activity, final boolean isStart, boolean isAddAudio, MediaPixel mediaPixel, int frameRate, boolean isInsertFrame, final OnRecordListener onRecordListener) {
        // Time-lapse is off for this overload.
        recordByGL(activity, isStart, isAddAudio, mediaPixel, frameRate, isInsertFrame, false, onRecordListener);
    }

    public static void recordByGL(BaseFilterActivity activity, final boolean isStart, boolean isAddAudio, MediaPixel mediaPixel, boolean isTimeLapsePhotography, final OnRecordListener onRecordListener) {
        // Keeps PlayInfo.frameRate and no frame insertion, but lets the caller set the time-lapse
        // flag passed to onStartVideo.
        recordByGL(activity, isStart, isAddAudio, mediaPixel, PlayInfo.frameRate, false, isTimeLapsePhotography, onRecordListener);
    }

    /**
     * 开始/停止录像
     *
     * @param isAddAudio 是否添加声音
     */
    public static void recordByGL(BaseFilterActivity activity, final boolean isStart, boolean isAddAudio, MediaPixel mediaPixel, int frameRate, boolean isInsertFrame, boolean isTimeLapsePhotography, final OnRecordListener onRecordListener) {
        // Adapts VideoManager start and stop events to the caller's listener for the GL path only;
        // errors reach the listener through sendRecorderError instead.
        VideoManager.OnMediaListener onMediaListener = new VideoManager.OnMediaListener() {
            @Override
            public void onStarted() {
                if (onRecordListener != null)
                    onRecordListener.onStart();
            }

            @Override
            public void onStopped() {
                if (onRecordListener != null)
                    onRecordListener.onStop();
            }
        };

        //mjpeg
        if (7 == PlayInfo.udpDevType && activity != null) {
            // Recording goes through the IjkVideoView only when udpDevType is 7 and an activity is
            // given; a null activity falls through to the GL path below.
            if (isStart) {
                String path = FileUtils.createMjVideoDir(BaseApplication.SAVE_PATH);
                String fileName = FileUtils.createMjVideoFileName();
                // As in photograph, -1 is sent for both sides when no size is given.
                int videoWidth = -1;
                int videoHeight = -1;
                if (mediaPixel != null) {
                    PixelHelper.setMediaPixel(mediaPixel);
                    videoWidth = PixelHelper.PIXEL_WIDTH;
                    videoHeight = PixelHelper.PIXEL_HEIGHT;
                }
                try {

                    activity.mjVideoView.startRecordVideo(path, fileName, videoWidth, videoHeight);
                } catch (Exception e) {
                    // A failed start is printed and reported through onError, and the result
                    // listener is still registered below.
                    e.printStackTrace();
                    if (onRecordListener != null)
                        onRecordListener.onError(e);
                }
            } else {
                // Stopping goes straight to the view; onStop arrives later through the result
                // callback, not from this call.
                activity.mjVideoView.stopRecordVideo();
            }

            // The listener is set again on every start and stop call. A result of 0 means started,
            // and a positive result means stopped, with the saved file refreshed through
            // FileUtils. A negative result is only logged.
            activity.mjVideoView.setOnRecordVideoListener(new IjkVideoView.IVideoView.OnRecordVideoListener() {
                @Override
                public void onRecordVideo(IjkVideoView view, int result, String path) {
                    if (result < 0) {
                        LogUtils.e("录像发生错误");
                    } else if (result == 0) {
                        if (onRecordListener != null)
                            onRecordListener.onStart();
                    } else {
                        if (!ObjectUtils.isEmpty(path)) {
                            FileUtils.refreshMediaFile(activity, new File(path));
                        }
                        if (onRecordListener != null)
                            onRecordListener.onStop();
                    }
                }
            });

            return;
        }

        // Stored so that sendRecorderError can reach it later; the type 7 branch returns before
        // this line and leaves the previous listener in place.
        mOnRecordListener = onRecordListener;
        // A udpDevType of 0 blocks starting, but the stop branch below runs whatever the type.
        boolean isSupport = 0 != PlayInfo.udpDevType;//是否支持录制功能

        if (isStart && isSupport) {//开始录像
            // The recording default chain has fewer rules than the one in photograph (no 4K and no
            // deviceType 1080 rules); when nothing matches, mediaPixel stays null.
            if (mediaPixel == null) {
                if ((PlayInfo.deviceId == 50 || PlayInfo.deviceId == 51) && PlayInfo.streamMode == 1) {
                    mediaPixel = MediaPixel.P_480;
                } else if (PlayInfo.pixelId >= 19 && PlayInfo.pixelId < 30) {//720P
                    mediaPixel = MediaPixel.P_720;
                } else if (PlayInfo.pixelId >= 30 && PlayInfo.pixelId < 40) {//1080P
                    mediaPixel = MediaPixel.P_1080;
                } else if (PlayInfo.deviceId == PlayInfo.DeviceId._8626_5G_8801_8603_1080P.getId()) {
                    mediaPixel = MediaPixel.P_1080;
                } else if (PlayInfo.isVGA()) {
                    // VGA devices with no explicit size replace the caller's frame settings:
                    // P_720, 25 frames per second and frame insertion on.
                    mediaPixel = MediaPixel.P_720;
                    frameRate = 25;
                    isInsertFrame = true;
                } else if (PlayInfo.deviceType == PlayInfo.DeviceType.HI25K) {
                    mediaPixel = MediaPixel.P_720;
                }
            }
            PixelHelper.setMediaPixel(mediaPixel);
            // Each start creates a new path and keeps it in the static field.
            VIDEO_OUTPUT_PATH = FileUtils.createVideoFile(BaseApplication.SAVE_PATH);
            LogUtils.d("record frameRate = ", frameRate, isTimeLapsePhotography);
            // Frame rate and insert flag are set on the VideoManager singleton before
            // onStartVideo, replacing any values left over from an earlier recording.
            VideoManager.getInstance().setFrameRate(frameRate);
            VideoManager.getInstance().setInsertFrame(isInsertFrame);
            VideoManager.getInstance().onStartVideo(VIDEO_OUTPUT_PATH, isAddAudio, isTimeLapsePhotography, onMediaListener);
            // After the local recorder starts, the device is told to start as well, except for VGA
            // devices and for Mr100 in streamMode 1; transMode 0 selects UDP and any other value
            // TCP.
            if (PlayInfo.isVGA()) {
                LogUtils.d("872不发送录像开始指令");
            } else if (PlayInfo.isMr100() && PlayInfo.streamMode == 1) {
                LogUtils.d("Mr100不发送录像开始指令");
            } else if (PlayInfo.transMode == 0) {
                BaseApplication.getInstance().udpStartRecord();
            } else {
                BaseApplication.getInstance().tcpStartRecord();
            }
        } else if (!isStart) {
            // The local recorder stops first, then the device command follows the same rules as
            // the start branch.
            VideoManager.getInstance().onStopVideo();
            if (PlayInfo.isVGA()) {
                LogUtils.d("872不发送录像结束指令");

            } else if (PlayInfo.isMr100() && PlayInfo.streamMode == 1) {
                LogUtils.d("Mr100不发送录像结束指令");
            } else if (PlayInfo.transMode == 0) {
                BaseApplication.getInstance().udpStopRecord();
            } else {
                BaseApplication.getInstance().tcpStopRecord();
            }
        }
    }

    /**
     * 录像并合并音乐
     *
     * @param path 音乐的文件路径
     */
    public static void recordMusic(final boolean isStart, final String path, final OnRecordListener onRecordListener) {
        // Delegates with a null size, which goes to PixelHelper as is, because recordMusic has no
        // default size chain.
        recordMusic(isStart, path, null, onRecordListener);
    }

    public static void recordMusic(final boolean isStart, final String path, MediaPixel mediaPixel, final OnRecordListener onRecordListener) {
        // A null music path returns before any state changes, including the stored record
        // listener.
        if (path == null)
            return;

        VideoManager.OnMediaListener onMediaListener = new VideoManager.OnMediaListener() {
            @Override
            public void onStarted() {
                if (onRecordListener != null)
                    onRecordListener.onStart();
            }

            @Override
            public void onStopped() {
                if (onRecordListener != null)
                    onRecordListener.onStop();
            }
        };
        // Listener and merge path are stored even when the support check below fails.
        mOnRecordListener = onRecordListener;
        VideoManager.getInstance().setMergeMusicPath(path);
        // Needs a non-zero udpDevType and a connected device, and excludes type 7, so the view
        // path is never used for music recording.
        boolean isSupport = 0 != PlayInfo.udpDevType && BaseApplication.isDeviceConnected() && 7 != PlayInfo.udpDevType;//是否支持录制功能
        if (isSupport) {
            if (isStart) {//开始录像
                PixelHelper.setMediaPixel(mediaPixel);
                // A local variable, so the static VIDEO_OUTPUT_PATH is not updated by music
                // recordings.
                String VIDEO_OUTPUT_PATH = FileUtils.createVideoFile(BaseApplication.SAVE_PATH);
                VideoManager.getInstance().setFrameRate(PlayInfo.frameRate);
                VideoManager.getInstance().setInsertFrame(false);
                // isAddAudio and time-lapse are both false, and setInsertFrame(false) clears any
                // insertion left set by a VGA recording on the shared VideoManager.
                VideoManager.getInstance().onStartVideo(VIDEO_OUTPUT_PATH, false, false, onMediaListener);
                // Only VGA skips the device command here; the Mr100 streamMode 1 exception of
                // recordByGL does not apply.
                if (!PlayInfo.isVGA()) {
                    if (PlayInfo.transMode == 0) {
                        BaseApplication.getInstance().udpStartRecord();
                    } else {
                        BaseApplication.getInstance().tcpStartRecord();
                    }
                }
            } else {
                VideoManager.getInstance().onStopVideo();
                if (!PlayInfo.isVGA()) {
                    if (PlayInfo.transMode == 0) {
                        BaseApplication.getInstance().udpStopRecord();
                    } else {
                        BaseApplication.getInstance().tcpStopRecord();
                    }
                }
            }
        }
    }

    /**
     * Records a time-lapse video into its own file from createTimeLapseVideoFile; timeLapseSpeed
     * goes to VideoManager unchanged.
     */
    public static void timeLapsePhotography(final boolean isStart, MediaPixel mediaPixel, int timeLapseSpeed, final OnRecordListener onRecordListener) {
        VideoManager.OnMediaListener onMediaListener = new VideoManager.OnMediaListener() {
            @Override
            public void onStarted() {
                if (onRecordListener != null)
                    onRecordListener.onStart();
            }

            @Override
            public void onStopped() {
                if (onRecordListener != null)
                    onRecordListener.onStop();
            }
        };
        mOnRecordListener = onRecordListener;
        // Only a connected device is required and udpDevType is not checked, so type 7 devices
        // also use the GL recorder here.
        boolean isSupport = BaseApplication.isDeviceConnected();//是否支持录制功能
        if (isSupport) {
            if (isStart) {//开始录像

                PixelHelper.setMediaPixel(mediaPixel);
                VIDEO_OUTPUT_PATH = FileUtils.createTimeLapseVideoFile(BaseApplication.SAVE_PATH);
                //不需要声音
                VideoManager.getInstance().setFrameRate(PlayInfo.frameRate);
                // Sets the time-lapse flag on the VideoManager singleton to true; no code in this
                // class sets it back to false.
                VideoManager.getInstance().setTimeLapsePhotography(true);
                VideoManager.getInstance().setTimeLapsePhotographySpeed(timeLapseSpeed);
                // Audio is off and time-lapse is on for this recording.
                VideoManager.getInstance().onStartVideo(VIDEO_OUTPUT_PATH, false, true, onMediaListener);
                if (!PlayInfo.isVGA()) {
                    if (PlayInfo.transMode == 0) {

                        BaseApplication.getInstance().udpStartRecord();
                    } else {
                        BaseApplication.getInstance().tcpStartRecord();
                    }
                }
            } else {
                // Stopping passes the same connection check, so after a disconnect onStopVideo is
                // not reached from here.
                VideoManager.getInstance().onStopVideo();
                if (!PlayInfo.isVGA()) {
                    if (PlayInfo.transMode == 0) {

                        BaseApplication.getInstance().udpStopRecord();
                    } else {
                        BaseApplication.getInstance().tcpStopRecord();
                    }
                }
            }
        }
    }


    /**
     * 画面翻转切换
     */
    public static void switchRev(final OnRevListener onRevListener) {
        // Uses a default pause of 1500 ms.
        switchRev(onRevListener, 1500);
    }

    /**
     * 画面翻转切换
     *
     * @param duration 暂停渲染的时长（毫秒）
     */
    public static void switchRev(final OnRevListener onRevListener, int duration) {
        // A call that arrives while a flip is pending is dropped, and its listener is never
        // called.
        if (!isReversal) {
            if (onRevListener != null)
                onRevListener.onStart();
            // Rendering is switched off before the flip and back on in the delayed task, so it
            // stays off for duration ms.
            RendererManager.getInstance().setStartRender(false);
            isReversal = true;
            switchRev();
            //duration之内不允许再次切换
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The task runs on the looper of the calling thread because new Handler()
                    // binds to it, so switchRev needs a thread with a Looper. With the default, a
                    // flip at 0 ms accepts the next one from 1500 ms.
                    isReversal = false;
                    RendererManager.getInstance().setStartRender(true);

                    if (onRevListener != null)
                        onRevListener.onEnd();
                }
            }, duration);
        }
    }

    /**
     * Performs the flip itself. Device 50 or 51 in streamMode 1 flips a stored camera angle, and
     * every other device toggles the mirror flag and sends the change as a one-byte UDP command.
     */
    private static void switchRev() {
        if ((PlayInfo.deviceId == 50 || PlayInfo.deviceId == 51) && PlayInfo.streamMode == 1) {
            int angle = DefaultSPUtils.getInstance().get50And51SubCameraAngle();
            // A stored -90 becomes 90, and any other value, such as 90 or 0, becomes -90, so
            // repeated calls alternate between the two.
            if (angle == -90) {
                angle = 90;
            } else {
                angle = -90;
            }
            DefaultSPUtils.getInstance().set50And51SubCameraAngle(angle);
        } else {
            // The new state is sent before it is stored in PlayInfo.mirror: 0x2 when mirroring
            // turns on and 0x1 when it turns off. It goes over UDP whatever transMode is.
            boolean isMirror = !PlayInfo.mirror;
            if (isMirror) {
                BaseApplication.getInstance().writeUDPCmd(new byte[]{0x2});
            } else {
                BaseApplication.getInstance().writeUDPCmd(new byte[]{0x1});
            }
            PlayInfo.mirror = isMirror;
        }
    }

    /**
     * 切换VR显示模式
     */
    public static void switchVRMode(BaseFilterActivity activity, OnSwitchVRModeListener onSwitchVRModeListener) {
        // For type 7, the view's own VR flag decides the new state, and the static isVR is not
        // changed in this branch.
        if (7 == PlayInfo.udpDevType) {
            if (!activity.mjVideoView.isVrMode()) {
                activity.mjVideoView.setVrMode(true);
                if (onSwitchVRModeListener != null) {
                    onSwitchVRModeListener.onOpen();
                }
            } else {
                activity.mjVideoView.setVrMode(false);
                if (onSwitchVRModeListener != null) {
                    onSwitchVRModeListener.onClose();
                }
            }
        } else {
            // Other devices toggle the static flag and push it to the renderer before the listener
            // is told.
            isVR = !(isVR);
            RendererManager.getInstance().switchVR(isVR);
            if (isVR) {
                if (onSwitchVRModeListener != null) {
                    onSwitchVRModeListener.onOpen();
                }
            } else {
                if (onSwitchVRModeListener != null) {
                    onSwitchVRModeListener.onClose();
                }
            }
        }
    }

    /**
     * 切换VR显示模式
     */
    public static void switchVRMode(OnSwitchVRModeListener onSwitchVRModeListener) {
        // Unlike the overload above, this one always toggles the GL renderer flag, whatever
        // udpDevType is.
        isVR = !(isVR);
        RendererManager.getInstance().switchVR(isVR);
        if (isVR) {
            if (onSwitchVRModeListener != null) {
                onSwitchVRModeListener.onOpen();
            }
        } else {
            if (onSwitchVRModeListener != null) {
                onSwitchVRModeListener.onClose();
            }
        }
    }


    /**
     * 方法描述：改变缩放比例
     */
    public static void setZoomScale(Zoom factor, float step, boolean isSaveNextTime) {
        // Each display setting goes to both RendererManager and VideoManager so that the two
        // singletons hold the same value; updating only one would let them differ. isSaveNextTime
        // is passed through unchanged.
        RendererManager.getInstance().setZoomScale(factor, step, isSaveNextTime);
        VideoManager.getInstance().setZoomScale(factor, step, isSaveNextTime);
    }


    public static void setZoomScale(Zoom factor, float step) {
        // Defaults isSaveNextTime to false.
        setZoomScale(factor, step, false);
    }

    /**
     * 方法描述：设置滤镜
     */
    public static void setFilterType(FilterType filterType) {
        // Sent to both managers for the same reason as the zoom.
        RendererManager.getInstance().setFilterType(filterType);
        VideoManager.getInstance().setFilterType(filterType);
    }

    /**
     * 方法描述：滑动预览画面
     *
     * @param x          x轴滑动比例
     * @param y          y轴滑动比例
     * @param isNextSave 下次是否保存当前位置
     */
    public static void setTranslation(float x, float y, boolean isNextSave) {
        // x and y reach both managers unchanged, so preview and recorder get the same offset.
        RendererManager.getInstance().setTranslation(x, y, isNextSave);
        VideoManager.getInstance().setTranslation(x, y, isNextSave);
    }


    public static void setTranslation(float x, float y) {
        // Defaults isNextSave to false.
        setTranslation(x, y, false);
    }


    /**
     * Reports a recorder failure from any thread. The work is posted to the main looper, where it
     * marks the recording as failed, stops it, and finally calls onError with the original
     * throwable.
     */
    public static void sendRecorderError(final Throwable e) {
        // With no stored listener nothing happens, not even the stop.
        if (mOnRecordListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    VideoManager.getInstance().setRecordingError();
                    VideoManager.getInstance().onStopVideo();
                    mOnRecordListener.onError(e);
                }
            });
        }
    }

    /**
     * Stores the scale type in PlayInfo and replaces the renderer's vertex and texture
     * coordinates. Both arrays start as clones of the TextureRotationUtils defaults, so the shared
     * arrays are never modified, and a type without a case below gets those defaults.
     */
    public static void setScreenScale(ScreenScaleType screenScaleType) {
        PlayInfo.screenScaleType = screenScaleType;
        float[] gLCubeVertex = TextureRotationUtils.CubeVertices.clone();
        float[] gLTextureVertex = TextureRotationUtils.TextureVertices.clone();
        switch (screenScaleType) {
            case FULL_16_TO_9:
                // Integer division runs first. A height of 1080 gives 1080/9*16 = 1920, and with a
                // width of 2340, diff16 = 1920/2340 ≈ 0.82. A height of 1000 gives 111*16 = 1776,
                // not 1777.
                int height16 = AppUtils.getHeightPixels() / 9 * 16;
                float diff16 = (float) height16 / (float) AppUtils.getWidthPixels();
                LogUtils.i(AppUtils.getHeightPixels(), height16, diff16);
                //顶点矩阵
                gLCubeVertex = new float[8];
                // Four x,y pairs in clip space, ordered top-left, bottom-left, top-right,
                // bottom-right, span ±diff in x and the full height in y. In the fit cases the
                // whole texture from 0 to 1 is drawn, so only the quad width changes.
                gLCubeVertex[0] = -diff16;
                gLCubeVertex[1] = 1;

                gLCubeVertex[2] = -diff16;
                gLCubeVertex[3] = -1;

                gLCubeVertex[4] = diff16;
                gLCubeVertex[5] = 1;

                gLCubeVertex[6] = diff16;
                gLCubeVertex[7] = -1;
                //纹理数组
                gLTextureVertex = new float[]{
                        0, 0,
                        0, 1,
                        1.0f, 0,
                        1.0f, 1,
                };
                break;

            case FULL_4_TO_3:
                // On the same 1080 by 2340 screen: 1080/3*4 = 1440, so diff43 ≈ 0.615 and the quad
                // covers about 62% of the width.
                int height43 = AppUtils.getHeightPixels() / 3 * 4;
                float diff43 = (float) height43 / (float) AppUtils.getWidthPixels();
                LogUtils.i(height43, diff43);
                //顶点矩阵
                gLCubeVertex = new float[8];
                gLCubeVertex[0] = -diff43;
                gLCubeVertex[1] = 1;

                gLCubeVertex[2] = -diff43;
                gLCubeVertex[3] = -1;

                gLCubeVertex[4] = diff43;
                gLCubeVertex[5] = 1;

                gLCubeVertex[6] = diff43;
                gLCubeVertex[7] = -1;
                //纹理数组
                gLTextureVertex = new float[]{
                        0, 0,
                        0, 1,
                        1.0f, 0,
                        1.0f, 1,
                };
                break;

            case CUT_9_TO_16:
                // Crop cases narrow the quad and also crop the texture. Integer division gives
                // 1080/16*9 = 67*9 = 603, so diffC9 = 603/2340 ≈ 0.258.
                int heightC9 = AppUtils.getHeightPixels() / 16 * 9;
                float diffC9 = (float) heightC9 / (float) AppUtils.getWidthPixels();
                LogUtils.i(heightC9, diffC9);
                //顶点矩阵
                gLCubeVertex = new float[8];
                gLCubeVertex[0] = -diffC9;
                gLCubeVertex[1] = 1;

                gLCubeVertex[2] = -diffC9;
                gLCubeVertex[3] = -1;

                gLCubeVertex[4] = diffC9;
                gLCubeVertex[5] = 1;

                gLCubeVertex[6] = diffC9;
                gLCubeVertex[7] = -1;
                //纹理数组
                gLTextureVertex = new float[8];
                // The texture x range is centered on 0.5 with a width of diff: for diffC9 ≈ 0.258
                // it runs from about 0.371 to 0.629, while y covers 0 to 1.
                gLTextureVertex[0] = 0.5f - (diffC9 * 0.5f);
                gLTextureVertex[1] = 0;

                gLTextureVertex[2] = 0.5f - (diffC9 * 0.5f);
                gLTextureVertex[3] = 1.0f;

                gLTextureVertex[4] = (diffC9 * 0.5f) + 0.5f;
                gLTextureVertex[5] = 0;

                gLTextureVertex[6] = (diffC9 * 0.5f) + 0.5f;
                gLTextureVertex[7] = 1.0f;
                break;

            case CUT_3_TO_4:
                // 1080/4*3 = 270*3 = 810, so diffC3 ≈ 0.346 on a screen 2340 wide, giving texture
                // x from about 0.327 to 0.673.
                int heightC3 = AppUtils.getHeightPixels() / 4 * 3;
                float diffC3 = (float) heightC3 / (float) AppUtils.getWidthPixels();
                LogUtils.i(heightC3, diffC3);
                //顶点矩阵
                gLCubeVertex = new float[8];
                gLCubeVertex[0] = -diffC3;
                gLCubeVertex[1] = 1;

                gLCubeVertex[2] = -diffC3;
                gLCubeVertex[3] = -1;

                gLCubeVertex[4] = diffC3;
                gLCubeVertex[5] = 1;

                gLCubeVertex[6] = diffC3;
                gLCubeVertex[7] = -1;
                //纹理数组
                gLTextureVertex = new float[8];
                gLTextureVertex[0] = 0.5f - (diffC3 * 0.5f);
                gLTextureVertex[1] = 0;

                gLTextureVertex[2] = 0.5f - (diffC3 * 0.5f);
                gLTextureVertex[3] = 1.0f;

                gLTextureVertex[4] = (diffC3 * 0.5f) + 0.5f;
                gLTextureVertex[5] = 0;

                gLTextureVertex[6] = (diffC3 * 0.5f) + 0.5f;
                gLTextureVertex[7] = 1.0f;
                break;

            case CUT_1_TO_1:
                // The square crop uses the full height: 1080/2340 ≈ 0.462, giving texture x from
                // about 0.269 to 0.731.
                int height = AppUtils.getHeightPixels();
                float diff = (float) height / (float) AppUtils.getWidthPixels();
                LogUtils.i(height, diff);
                //顶点矩阵
                gLCubeVertex = new float[8];
                gLCubeVertex[0] = -diff;
                gLCubeVertex[1] = 1;

                gLCubeVertex[2] = -diff;
                gLCubeVertex[3] = -1;

                gLCubeVertex[4] = diff;
                gLCubeVertex[5] = 1;

                gLCubeVertex[6] = diff;
                gLCubeVertex[7] = -1;
                //纹理数组
                gLTextureVertex = new float[8];
                gLTextureVertex[0] = 0.5f - (diff * 0.5f);
                gLTextureVertex[1] = 0;

                gLTextureVertex[2] = 0.5f - (diff * 0.5f);
                gLTextureVertex[3] = 1.0f;

                gLTextureVertex[4] = (diff * 0.5f) + 0.5f;
                gLTextureVertex[5] = 0;

                gLTextureVertex[6] = (diff * 0.5f) + 0.5f;
                gLTextureVertex[7] = 1.0f;
                break;
        }
        // Both arrays are replaced on every call, including for types without a case, which get
        // the cloned defaults.
        RendererManager.getInstance().setTexCoordArray(gLTextureVertex);
        RendererManager.getInstance().setVertexArray(gLCubeVertex);
    }
}
