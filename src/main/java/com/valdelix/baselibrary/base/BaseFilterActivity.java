/*
 * Builds the screen for a live device video feed and connects the FHSDK play handle to a renderer.
 * onCreate creates the handle, registers this activity for its callbacks and starts play on a
 * background thread. Frames then come in through update or StreamDataCallBack, are turned by
 * makeUpData into a shared DataPacket, and go to RendererManager (directly or through a
 * CacheFrameHandler) and to VideoManager. When udpDevType is 7, an IjkVideoView plays
 * PlayInfo.RTSPUrl and frames come in through its listeners. A Handler polls the connection, then
 * drives the permission and country-code steps and the snapshot animation.
 */
package com.valdelix.baselibrary.base;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fh.lib.Define;
import com.fh.lib.FHSDK;
import com.fh.lib.PlayInfo;
import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.connect.image.TakePictureManager;
import com.valdelix.baselibrary.egl.manager.RendererManager;
import com.valdelix.baselibrary.egl.manager.VideoManager;
import com.valdelix.baselibrary.egl.render.SurfaceRenderer;
import com.valdelix.baselibrary.egl.util.TextureRotationUtils;
import com.valdelix.baselibrary.listeners.OnSavePicturesListener;
import com.valdelix.baselibrary.listeners.OnSwitchCameraListener;
import com.galvovo.geocodinglibrary.model.Country;
import com.valdelix.baselibrary.model.DataPacket;
import com.valdelix.baselibrary.model.SwitchType;
import com.valdelix.baselibrary.utils.BitmapUtils;
import com.valdelix.baselibrary.utils.CacheFrameHandler;
import com.valdelix.baselibrary.utils.DefaultSPUtils;
import com.valdelix.baselibrary.utils.FileUtils;
import com.valdelix.baselibrary.utils.LocationUtils;
import com.valdelix.baselibrary.utils.LogRecordUtils;
import com.bravetra.utils.ObjectUtils;
import com.galvovo.geocodinglibrary.utils.ReverseGeocodingUtils;
import com.valdelix.baselibrary.utils.ScreenUtils;
import com.valdelix.baselibrary.widgets.MultiTouchGestureDetector;
import com.valdelix.baselibrary.widgets.squareprogressbar.SquareProgressBar;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkMpOptions;
import tv.danmaku.ijk.media.widget.IjkVideoView;

/**
 * Base activity for playback screens; subclasses add their own layout on top through
 * setContentView(int) and override the hooks onUpdateFrame, onSurfaceTouch and onCbData.
 */
public class BaseFilterActivity extends BaseActivity implements Define.CbDataInterface, Define.YUVDataCallBackInterface, Define.StreamDataCallBackInterface {

    /**
     * Handler message ids: 1 re-checks the connection every second, 2 runs the connected-device
     * setup; 3 and 4 are the snapshot start and end ids declared further down.
     */
    private static final int NOTICE_WIFI_NONE = 1;
    private static final int NOTICE_WIFI_HAS = 2;

    /**
     * Both values are passed unchanged to IjkVideoView.setAspectRatio and setRender, at creation
     * and again on every reconnect after an error.
     */
    private static final int VIDEO_VIEW_ASPECT = 1;
    private static final int VIDEO_VIEW_RENDER = 2;
    /**
     * Delay in milliseconds between tearing down the IjkVideoView after an error and starting it
     * again.
     */
    private static final int RECONNECT_INTERVAL = 1500;

    //主场景
    private GLSurfaceView mSurfaceView;
    //ijk 视频流
    public IjkVideoView mjVideoView;
    /**
     * Layout inflated by the setContentView(int) override; it is added last, so it sits above the
     * video view and the snapshot overlay.
     */
    protected View contentView;
    //布局
    protected FrameLayout mLayout;
    //拍摄动画
    protected View snapshotView;
    //拍摄进度显示
    private SquareProgressBar squareprogressbar;
    /**
     * Passed to the progress bar on every progress update to control whether progress is drawn.
     */
    protected boolean showPhotoProgress = true;

    /**
     * Built only by initAnimation, so it stays null when showPhotoAnimation is false at onCreate
     * time.
     */
    private AnimatorSet animatorSet;
    /**
     * When true, update passes every raw frame to onUpdateFrame before it is packed for rendering.
     */
    private boolean outputVideo;
    /**
     * Read once in onCreate, so setShowPhotoAnimation(false) only has an effect if a subclass
     * calls it before super.onCreate.
     */
    private boolean showPhotoAnimation = true;
    /**
     * When false, touches on the surface still reach onSurfaceTouch but the gesture detector is
     * skipped and the event is not consumed.
     */
    private boolean isTouchZoomScale = false;


    //video view 是否隐藏
    private View[] mjHideView;

    /**
     * Created only by initTouchZoom, and only outside the udpDevType 7 path.
     */
    protected MultiTouchGestureDetector mMultiTouchGestureDetector;


    /**
     * The order matters: the handle exists and has its PlayInfo and notify callback before any
     * other callback is registered or play starts, and mLayout exists before any setContentView
     * call.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called before the UI visibility flags are read further down, so the saved value already
        // holds the fullscreen state.
        setFullscreen();

        LogRecordUtils.addLog(PlayInfo.string());

        //初始化播放句柄
        FHSDK.handle = FHSDK.createPlayHandle();
        //设置播放配置
        FHSDK.setPlayInfo(FHSDK.handle, new PlayInfo());
        //注册状态回调函数
        FHSDK.registerNotifyCallBack(FHSDK.handle, this);

        //初始化主文件存储路径
        BaseApplication.getInstance().initMainSaveFilePath();

        // Root container. Index 0 holds the video surface; the snapshot overlay and any subclass
        // layout are stacked above it.
        mLayout = new FrameLayout(BaseFilterActivity.this);
        mLayout.setBackgroundColor(Color.BLACK);
        //判断-mjpg流生成Surfaceview
        if (PlayInfo.udpDevType == 7) {
            // The native player libraries must be loaded before the IjkVideoView is built;
            // loadLibrariesOnce makes repeated onCreate runs (for example after recreate)
            // harmless.
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
            mjVideoView = new IjkVideoView(this);
            mjVideoView.setBackgroundColor(Color.BLACK);
            // Render mode and aspect ratio are set before the view is added and before playback
            // starts.
            mjVideoView.setRender(VIDEO_VIEW_RENDER);
            mjVideoView.setAspectRatio(VIDEO_VIEW_ASPECT);
            mLayout.addView(mjVideoView, 0);

            // Listeners are attached before setVideoPath and start so that prepared, error and
            // frame events from the first connection are not missed.
            initMjListener();

            // Options are applied before setVideoPath so the first playback uses them.
            applyOptionsToVideoView(mjVideoView);


            mjVideoView.setVideoPath(PlayInfo.RTSPUrl);
            mjVideoView.start();
        } else {
            //注册图传数据流回调函数
            FHSDK.registerStreamDataCallBack(FHSDK.handle, this);
            //注册更新图像回调函数
            FHSDK.registerUpdateCallBack(FHSDK.handle, this);

            //初始化摄像头显示
            mSurfaceView = new GLSurfaceView(this);
            // The GL surface fills the parent; this path registers the stream and update
            // callbacks, and frames reach the renderer through them.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            mSurfaceView.setLayoutParams(layoutParams);
            mLayout.addView(mSurfaceView, 0);
            // From this point RendererManager owns drawing to the surface; onDestroy releases it.
            RendererManager.getInstance().init(mSurfaceView, new SurfaceRenderer());

        }


        //是否显示进度
        snapshotView = LayoutInflater.from(this).inflate(R.layout.layout_screenshots, null);
        // The snapshot overlay is added after the video view, so it is drawn above it, and it
        // stays invisible until a picture starts saving.
        mLayout.addView(snapshotView);
        // Fixed look for the progress border: 10 wide, white, rounded corners of 40, starting full
        // at 100.
        squareprogressbar = snapshotView.findViewById(R.id.squareprogressbar);
        squareprogressbar.setWidth(10);
        squareprogressbar.setColor("#FFFFFF");
        squareprogressbar.setRoundedCorners(true, 40f);
        squareprogressbar.setProgress(100);
        snapshotView.setVisibility(View.INVISIBLE);

        // This is the View overload from the superclass, not the int override below, so mLayout
        // itself becomes the window content.
        setContentView(mLayout);

        //未连接设备时定时重试
        if (!BaseApplication.isDeviceConnected()) {
            // With no device, the handler checks again every second and recreates the activity
            // once one is found; otherwise setup runs right away.
            mHandler.sendEmptyMessageDelayed(NOTICE_WIFI_NONE, 1000);
        } else {
            mHandler.sendEmptyMessage(NOTICE_WIFI_HAS);
        }

        // startPlay runs off the main thread so onCreate returns without waiting on the SDK.
        new Thread() {
            @Override
            public void run() {
                super.run();
                //开始播放
                FHSDK.startPlay(FHSDK.handle);
            }
        }.start();

        // The save-pictures listener is registered only here, so with animations disabled no
        // snapshot messages are posted from this class.
        if (showPhotoAnimation)
            initAnimation();

        // Saves the decor view's visibility flags once fullscreen and content are in place, so
        // they can be restored later.
        ScreenUtils.SYSTEM_UI_VISIBILITY = getWindow().getDecorView().getSystemUiVisibility();

        // Runs last, so the cache handler is chosen after PlayInfo has been set for this device.
        initCacheFrame();
    }


    /**
     * Inflates the layout and adds it to mLayout instead of replacing the content. mLayout must
     * already exist, so subclasses may only call this after super.onCreate.
     */
    @Override
    public void setContentView(int layoutResID) {
        contentView = LayoutInflater.from(this).inflate(layoutResID, null);
        mLayout.addView(contentView);
    }

    /**
     * Tears down in reverse of setup: the connection poll and the stream view's player end, play
     * stops before callbacks are unregistered and the handle is cleaned, then the renderer is
     * released and video data requests stop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // No recreate of a destroyed screen, and the stream view (udpDevType 7) is torn down as at
        // the end of its stream.
        mHandler.removeMessages(NOTICE_WIFI_NONE);
        if (mjVideoView != null) {
            mjVideoView.stopPlayback();
            mjVideoView.release(true);
            mjVideoView.stopBackgroundPlay();
        }
        FHSDK.stopPlay(FHSDK.handle);
        FHSDK.unRegisterNotifyCallBack(FHSDK.handle);
        FHSDK.unRegisterUpdateCallBack(FHSDK.handle);
        FHSDK.unRegisterStreamDataCallBack(FHSDK.handle);
        FHSDK.cleanPlayHandle(FHSDK.handle);

        RendererManager.getInstance().release();

        BaseApplication.getInstance().requestVideoData(false);

        if (mCacheFrameHandler != null)
            mCacheFrameHandler.release();
    }


    /**
     * SDK notify callback; everything goes through onCbData so subclasses can override one method.
     */
    @Override
    public void cb_data(int type, byte[] data, int len) {
        onCbData(type, data, len);
    }

    //响应回调函数
    public void onCbData(int type, byte[] data, int len) {
        // Only types 0 and 4 have a case; StreamDataCallBack sends type 5, which does nothing here
        // unless a subclass handles it.
        switch (type) {
            case SwitchType.CB_DATA_SAVE_PHOTO:
                // For type 0 the whole payload is read as a file path in the default charset, and
                // the media store is told to rescan that file.
                String path = new String(data, 0, data.length);
                if (!ObjectUtils.isEmpty(path)) {
                    FileUtils.refreshMediaFile(getContext(), new File(path));
                }
                break;
            case SwitchType.CB_DATA_REQUEST_I:
                BaseApplication.getInstance().requestIFrame();
                break;
        }
    }


    /**
     * The views are faded to transparent when the IjkVideoView reports it is prepared, so this
     * must be called before that happens.
     */
    public void setMJHideView(View... mjHideView) {
        this.mjHideView = mjHideView;
    }

    /**
     * Rendering is paused first so no frame is drawn while the stream changes. After len
     * milliseconds the texture coordinates are chosen for the new mode, rendering resumes and
     * listener.onEnd is called. The Handler is built on the calling thread's Looper, so this must
     * run on a Looper thread such as the main thread.
     */
    public void switchCamera(final OnSwitchCameraListener listener, int len) {
        RendererManager.getInstance().setStartRender(false);
        if (listener != null)
            listener.onStart();
        // With doubleCameraType 1 the device switches by a UDP command and streamMode is left as
        // it is; every other type rebuilds the play handle locally.
        if (PlayInfo.doubleCameraType == 1) {
            // Two-byte command: the second byte is 0x01 only when streamMode is 0 and otherwise
            // keeps Java's default of 0.
            byte[] cmd = new byte[2];
            cmd[0] = 0x0b;
            if (PlayInfo.streamMode == 0) {
                cmd[1] = 0x01;
            }
            BaseApplication.getInstance().writeUDPCmd(cmd);
        } else {
            // The same teardown order as onDestroy, so the old handle delivers no more callbacks
            // before it is cleaned.
            FHSDK.stopPlay(FHSDK.handle);
            FHSDK.unRegisterNotifyCallBack(FHSDK.handle);
            FHSDK.unRegisterUpdateCallBack(FHSDK.handle);
            FHSDK.unRegisterStreamDataCallBack(FHSDK.handle);
            FHSDK.cleanPlayHandle(FHSDK.handle);
            // Toggles between 0 and 1; the frame cache count follows, 0 for mode 0 and 1 for mode
            // 1.
            PlayInfo.streamMode = PlayInfo.streamMode == 0 ? 1 : 0;

            if (PlayInfo.streamMode == 0) {
                PlayInfo.frameCacheNum = 0;
            } else {
                PlayInfo.frameCacheNum = 1;
            }

            // Rebuilt in the same order as onCreate, except that startPlay runs on the calling
            // thread here.
            FHSDK.handle = FHSDK.createPlayHandle();
            FHSDK.setPlayInfo(FHSDK.handle, new PlayInfo());
            FHSDK.registerNotifyCallBack(FHSDK.handle, this);
            FHSDK.registerUpdateCallBack(FHSDK.handle, this);
            FHSDK.registerStreamDataCallBack(FHSDK.handle, this);
            FHSDK.startPlay(FHSDK.handle);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // In mode 1 the direction picks the positive or reverse texture set. In mode 0 any
                // direction other than NONE resets to plain TextureVertices. With NONE in mode 1
                // the current coordinates are kept.
                if (PlayInfo.mrDirection == PlayInfo.MRDirection.POSITIVE && PlayInfo.streamMode == 1) {
                    RendererManager.getInstance().setTexCoordArray(TextureRotationUtils.TextureVerticesPositive);
                } else if (PlayInfo.mrDirection == PlayInfo.MRDirection.REVERSE && PlayInfo.streamMode == 1) {
                    RendererManager.getInstance().setTexCoordArray(TextureRotationUtils.TextureVerticesReverse);
                }
                if (PlayInfo.mrDirection != PlayInfo.MRDirection.NONE && PlayInfo.streamMode == 0) {
                    RendererManager.getInstance().setTexCoordArray(TextureRotationUtils.TextureVertices);
                }
                // Runs even when no coordinate branch matched, so rendering always resumes.
                RendererManager.getInstance().setStartRender(true);
                if (listener != null)
                    listener.onEnd();
            }
        }, len);

    }

    /**
     * Switches without a listener; with a delay of 0 the restore is still posted and runs on the
     * next turn of the Looper, not inline.
     */
    public void switchCamera() {
        switchCamera(null, 0);
    }

    /**
     * Wires pinch handling onto the GL surface. It only works once onCreate has run, because
     * mSurfaceView is set there.
     */
    @SuppressLint("ClickableViewAccessibility")
    protected void initTouchZoom(MultiTouchGestureDetector.SimpleOnMultiTouchGestureListener listener) {
        // The udpDevType 7 path never creates mSurfaceView, so the method returns before touching
        // it.
        if (PlayInfo.udpDevType == 7) {
            return;
        }

        this.mMultiTouchGestureDetector = new MultiTouchGestureDetector(this, listener);
        this.mSurfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Subclasses see every touch through this hook, whatever the zoom setting.
                onSurfaceTouch(event);
                // Returning false leaves the event unconsumed so other handlers still receive it;
                // returning true claims it for the gesture detector.
                if (!isTouchZoomScale) {
                    return false;
                }
                mMultiTouchGestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    /**
     * Empty hook called for every touch on the GL surface once initTouchZoom has run.
     */
    protected void onSurfaceTouch(MotionEvent motionEvent) {
    }

    /**
     * Turns on forwarding of raw frames from update to onUpdateFrame.
     */
    public void setOutputVideo(boolean outputVideo) {
        this.outputVideo = outputVideo;
    }

    /**
     * Toggles whether surface touches go to the multi-touch detector.
     */
    protected void setTouchZoomScale(boolean touchZoomScale) {
        isTouchZoomScale = touchZoomScale;
    }

    /**
     * Must be set before super.onCreate to change whether the animation is built.
     */
    protected void setShowPhotoAnimation(boolean enable) {
        this.showPhotoAnimation = enable;
    }

    /**
     * Empty hook. It gets YUV frames from update when outputVideo is on, and every IjkVideoView
     * frame with the first two int arguments as width and height.
     */
    protected void onUpdateFrame(byte[] data, int width, int height) {
    }

    //////////////////////////////Animation Start ////////////////////////

    private void initAnimation() {
        // The bitmap goes through mHandler so that showing the overlay and starting the animator
        // happen on the handler's thread, not on the thread that saves the picture.
        TakePictureManager.getInstance().setOnSavePicturesListener(new OnSavePicturesListener() {
            @Override
            public void onStartAnim(Bitmap bitmap) {
                Message message = new Message();
                message.what = NOTICE_PICTURE_START;
                message.obj = bitmap;
                mHandler.sendMessage(message);
            }

            @Override
            public void onProgress(int progress) {
                // Updates the bar directly from the listener with no Handler hop, unlike start and
                // complete.
                squareprogressbar.setProgress(progress, showPhotoProgress);
            }

            @Override
            public void onComplete() {
                // Hides the overlay 400 ms after saving finishes, which leaves time for the 300 ms
                // animation to end.
                mHandler.sendEmptyMessageDelayed(NOTICE_PICTURE_END, 400);
            }
        });

        // Shrinks the overlay to 20% while moving it up and right at the same time, all over 300
        // ms.
        ObjectAnimator convertAnimX = ObjectAnimator.ofFloat(snapshotView, "scaleX", 1f, .2f);
        ObjectAnimator convertAnimY = ObjectAnimator.ofFloat(snapshotView, "scaleY", 1f, .2f);
        // Offsets come from the screen size in pixels. On a 1920x1080 screen the view moves to
        // translationX 960 - 400 = 560 and translationY -540 + 300 = -240.
        ObjectAnimator convertAnimHeight = ObjectAnimator.ofFloat(snapshotView, "translationY", 0, -(ScreenUtils.getPxHeight(BaseFilterActivity.this) / 2) + 300);
        ObjectAnimator convertAnimWidth = ObjectAnimator.ofFloat(snapshotView, "translationX", 0, ScreenUtils.getPxWidth(BaseFilterActivity.this) / 2 - 400);
        // Built once and replayed on every snapshot; start() runs from the scale-1, zero-offset
        // start values each time.
        animatorSet = new AnimatorSet();
        animatorSet.playTogether(convertAnimX, convertAnimY, convertAnimHeight, convertAnimWidth);

        animatorSet.setDuration(300);
    }

    /**
     * Message ids for the snapshot overlay, used with the wifi ids in the same switch.
     */
    private static final int NOTICE_PICTURE_START = 3;
    private static final int NOTICE_PICTURE_END = 4;

    //////////////////////////////Animation End ////////////////////////

    private Handler mHandler = new Handler(new Handler.Callback() {
        // Created as a field initializer, so it uses the Looper of the thread that builds the
        // activity.
        @Override
        public boolean handleMessage(Message msg) {
            // The ids are distinct (1 to 4), so each message takes exactly one case.
            switch (msg.what) {
                case NOTICE_WIFI_HAS:
                    // Video data is requested only in transMode 0; onDestroy always sends the
                    // matching stop request.
                    if (PlayInfo.transMode == 0)
                        BaseApplication.getInstance().requestVideoData(true);

                    // The permission and country-code step runs once per connected start.
                    initPermissions();
                    break;
                case NOTICE_WIFI_NONE:
                    // Polls once a second. When a device appears, pending polls are dropped and
                    // recreate runs onCreate again, which now takes the connected branch.
                    if (BaseApplication.isDeviceConnected()) {
                        mHandler.removeMessages(NOTICE_WIFI_NONE);
                        recreate();
                    } else {
                        mHandler.sendEmptyMessageDelayed(NOTICE_WIFI_NONE, 1000);
                    }
                    break;
                // msg.obj holds the Bitmap from onStartAnim; the overlay shows it while the
                // animator shrinks it.
                case NOTICE_PICTURE_START:
                    snapshotView.setVisibility(View.VISIBLE);
                    squareprogressbar.setImageBitmap((Bitmap) msg.obj);
                    animatorSet.start();
                    break;
                // Clears the image so the bar no longer holds the last snapshot.
                case NOTICE_PICTURE_END:
                    snapshotView.setVisibility(View.INVISIBLE);
                    squareprogressbar.setImageBitmap(null);
                    break;
            }
            // Returning false means Handler.handleMessage is also called after this callback.
            return false;
        }
    });

    /**
     * Reacts only to the request code used in initPermissions, and tries setCountryCode whatever
     * the user granted; without a location it does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (2019 == requestCode)
            setCountryCode();
    }

    /**
     * Location permissions needed to read the last known position for the country code.
     */
    protected String[] permissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Collects the permissions still missing; this is the list sent to the system request.
     */
    protected List<String> failPermissions = new ArrayList<>();

    /**
     * Only 5G links go on. If every location permission is already granted the country code is set
     * at once; otherwise the missing ones are requested with code 2019.
     */
    private void initPermissions() {
        if (PlayInfo.is5G()) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED)
                    failPermissions.add(permission);
            }
            if (ObjectUtils.isEmpty(failPermissions)) {
                setCountryCode();
            } else {
                ActivityCompat.requestPermissions(BaseFilterActivity.this,
                        failPermissions.toArray(new String[failPermissions.size()]), 2019);
            }
        }
    }


    /**
     * Resolves a country from the last known location and sends its id to the device when it
     * differs from BaseApplication.countryCode.
     */
    private void setCountryCode() {
        LocationUtils locationUtils = new LocationUtils(getContext());
        // A null location, or a country that cannot be resolved, ends the method without sending
        // anything.
        Location location = locationUtils.getLastKnownLocation();
        if (location != null) {
            LogRecordUtils.addLog(location.toString());
            Country country = ReverseGeocodingUtils.getCountry(getContext(), location);
            if (country != null) {
                // The id is lowercased before it is compared with the stored code, so a difference
                // only in case does not trigger a send.
                final String id = country.getId().toLowerCase();
                if (!id.equals(BaseApplication.countryCode)) {
                    LogRecordUtils.addLog("设置国家码:" + id);
                    // Sending runs on its own thread because it sleeps between attempts.
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            // i runs 3, 2, 1, 0, so the code is sent four times, one second apart,
                            // over about four seconds.
                            for (int i = 3; i >= 0; i--) {
                                BaseApplication.getInstance().setCountryCode(id);
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }.start();
                }
            }
        }
    }

    /**
     * Attaches the IjkVideoView callbacks. Only prepare, error, completion and frame events do
     * anything; the RTCP and raw-data listeners are empty.
     */
    private void initMjListener() {
        mjVideoView.setOnPreparedListener(new IjkVideoView.IVideoView.OnPreparedListener() {
            @Override
            public void onPrepared(IjkVideoView ijkVideoView) {
                // Each hidden view fades from alpha 1 to 0 over 1000 ms; the views stay in the
                // layout.
                if (mjHideView != null && mjHideView.length > 0) {
                    for (View view : mjHideView) {
                        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
                        objectAnimator.setDuration(1000);
                        objectAnimator.start();
                    }
                }
            }
        });
        // On error the teardown is posted first and the restart later. Both run in order on the
        // view's thread, so the player is released before the new start, 1500 ms after.
        mjVideoView.setOnErrorListener(new IjkVideoView.IVideoView.OnErrorListener() {
            @Override
            public boolean onError(IjkVideoView ijkVideoView, int what, int extra) {
                mjVideoView.post(new Runnable() {
                    @Override
                    public void run() {
                        mjVideoView.stopPlayback();
                        mjVideoView.release(true);
                        mjVideoView.stopBackgroundPlay();
                    }
                });
                // The restart sets render mode, aspect ratio and path again before start, as
                // onCreate does.
                mjVideoView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mjVideoView.setRender(VIDEO_VIEW_RENDER);
                        mjVideoView.setAspectRatio(VIDEO_VIEW_ASPECT);
                        mjVideoView.setVideoPath(PlayInfo.RTSPUrl);
                        mjVideoView.start();
                    }
                }, RECONNECT_INTERVAL);
                // Returning true tells the player that the error is handled.
                return true;
            }
        });
        // Listeners with empty bodies; these callbacks are received and ignored.
        mjVideoView.setOnReceivedRtcpSrDataListener(new IjkVideoView.IVideoView.OnReceivedRtcpSrDataListener() {
            @Override
            public void onReceivedRtcpSrData(IjkVideoView ijkVideoView, byte[] bytes) {

            }
        });
        mjVideoView.setOnReceivedDataListener(new IjkVideoView.IVideoView.OnReceivedDataListener() {
            @Override
            public void onReceivedData(IjkVideoView ijkVideoView, byte[] bytes) {

            }
        });
        // When the stream ends the player is torn down and, unlike after an error, not started
        // again.
        mjVideoView.setOnCompletionListener(new IjkVideoView.IVideoView.OnCompletionListener() {
            @Override
            public void onCompletion(IjkVideoView ijkVideoView) {
                mjVideoView.stopPlayback();
                mjVideoView.release(true);
                mjVideoView.stopBackgroundPlay();
            }
        });
        // Each decoded frame goes to onUpdateFrame; the third int argument is not used.
        mjVideoView.setOnReceivedFrameListener(new IjkVideoView.IVideoView.OnReceivedFrameListener() {
            @Override
            public void onReceivedFrame(IjkVideoView ijkVideoView, byte[] data, int width, int height, int format) {
                // Runs whatever the outputVideo flag is, unlike the GL path.
                onUpdateFrame(data, width, height);
            }
        });
    }

    /**
     * Starts from the default options and overrides decoding, timeout, JPEG and x264 settings,
     * then hands the set to the view in one call.
     */
    private void applyOptionsToVideoView(IjkVideoView videoView) {
        IjkMpOptions ijkMpOptions = IjkMpOptions.defaultOptions();
        //软硬解编控制
        ijkMpOptions.setPlayerOption("mediacodec", 0L);
        // Option names and values are passed to the player as given; the values are not checked
        // here.
        ijkMpOptions.setPlayerOption("rtp-jpeg-parse-packet-method", 2L);
        //超时时间
        ijkMpOptions.setPlayerOption("readtimeout", 5000000L);
        ijkMpOptions.setPlayerOption("preferred-image-type", 0L);

        //JPEG
        ijkMpOptions.setPlayerOption("image-quality-min", 2L);
        ijkMpOptions.setPlayerOption("image-quality-max", 20L);

        ijkMpOptions.setPlayerOption("preferred-video-type", 2L);
        //是否转码
        ijkMpOptions.setPlayerOption("video-need-transcoding", 1L);
        ijkMpOptions.setPlayerOption("mjpeg-pix-fmt", 1L);

        //X264
        ijkMpOptions.setPlayerOption("video-quality-min", 2L);
        ijkMpOptions.setPlayerOption("video-quality-max", 20L);
        ijkMpOptions.setPlayerOption("x264-option-preset", 0L);
        ijkMpOptions.setPlayerOption("x264-option-tune", 5L);
        ijkMpOptions.setPlayerOption("x264-option-profile", 1L);
        ijkMpOptions.setPlayerOption("x264-params", "crf=20");
        // Applied only from onCreate, before the first setVideoPath.
        videoView.setOptions(ijkMpOptions);
    }

    /**
     * YUV frame callback from the SDK. Width and height are the last values given by update(int,
     * int), so that call must come before the first frame.
     */
    @Override
    public void update(byte[] yuvData) {
        // The raw frame goes to the hook before it is repacked, and the hook sees the same bytes.
        if (outputVideo)
            onUpdateFrame(yuvData, mFrameWidth, mFrameHeight);
        // Replaces mDataPacket, so each consumer below gets the packet for this frame.
        makeUpData(mFrameWidth, mFrameHeight, yuvData);
        // Devices with a cache handler have frames queued for timed release; all others draw at
        // once. VideoManager always gets the frame directly.
        if (mCacheFrameHandler != null)
            mCacheFrameHandler.addData(mDataPacket);
        else
            RendererManager.getInstance().setFrameBuffer(mDataPacket);
        VideoManager.getInstance().setFrameBuffer(mDataPacket);
    }

    /**
     * Stores the frame size for use by the next update(byte[]) calls.
     */
    @Override
    public void update(int width, int height) {
        this.mFrameWidth = width;
        this.mFrameHeight = height;
    }

    /**
     * Stream callback. It signals type 5 through onCbData, then packs the data with a size of 0 x
     * 0.
     */
    @Override
    public void StreamDataCallBack(int type, int subType, Define.FrameHead frameHead, byte[] data, int len) {
        onCbData(SwitchType.CB_DATA_HIDE_BACKGROUND, null, 0);
        // With 0 x 0, only udpDevType 10 or 11 gives a usable packet, because that branch decodes
        // the image and takes its size from the bitmap.
        makeUpData(0, 0, data);
        RendererManager.getInstance().setFrameBuffer(mDataPacket);
        VideoManager.getInstance().setFrameBuffer(mDataPacket);
    }

    /**
     * Written by update(int, int) and read by update(byte[]), possibly on different SDK threads.
     */
    private int mFrameWidth;
    private int mFrameHeight;
    /**
     * Shared packet, replaced on every frame and passed to the renderer, cache and video managers.
     */
    private DataPacket mDataPacket;

    /**
     * Stays null unless initCacheFrame matches the device; null means frames go straight to
     * RendererManager.
     */
    protected CacheFrameHandler mCacheFrameHandler;

    /**
     * Picks cache settings by band or device type. DELAYED_TIME and LIMIT_SIZE are static, so they
     * are set before the handler is built and shared by any later instance.
     */
    protected void initCacheFrame() {
        if (PlayInfo.bandId == PlayInfo.Band._8822CS_58G_202.getId()) {
            // Delay is 1000000 divided by the configured frame rate; at 30 that gives 33333, since
            // integer division drops the remainder.
            CacheFrameHandler.DELAYED_TIME = 1000000 / PlayInfo.frameRate;

            CacheFrameHandler.LIMIT_SIZE = 2;
            mCacheFrameHandler = new CacheFrameHandler();
        } else if (PlayInfo.deviceType == PlayInfo.DeviceType.FH8856_8812cu_4000_1280) {
            CacheFrameHandler.DELAYED_TIME = 1000000L / 15;

            CacheFrameHandler.LIMIT_SIZE = 2;
            mCacheFrameHandler = new CacheFrameHandler();
        } else if (PlayInfo.deviceType == PlayInfo.DeviceType.UDP_2_7K || PlayInfo.deviceType == PlayInfo.DeviceType.UDP_2K) {
            CacheFrameHandler.DELAYED_TIME = 1000000L / 25;

            CacheFrameHandler.LIMIT_SIZE = 2;
            mCacheFrameHandler = new CacheFrameHandler();
        } else if (PlayInfo.deviceType == PlayInfo.DeviceType.HI2K) {
            CacheFrameHandler.DELAYED_TIME = 1000000L / 30;

            CacheFrameHandler.LIMIT_SIZE = 2;
            mCacheFrameHandler = new CacheFrameHandler();
        } else if (PlayInfo.deviceType == PlayInfo.DeviceType.HI25K) {
            CacheFrameHandler.DELAYED_TIME = 1000000L / 30;

            CacheFrameHandler.LIMIT_SIZE = 5;
            mCacheFrameHandler = new CacheFrameHandler();
        }

        // The settings are logged only when a handler was created.
        if (mCacheFrameHandler != null)
            LogRecordUtils.addLog(String.format("默认CacheFrame LIMIT_SIZE=%s DELAYED_TIME=%s", CacheFrameHandler.LIMIT_SIZE, CacheFrameHandler.DELAYED_TIME));
    }

    /**
     * Turns raw frame bytes into mDataPacket: either a decoded Bitmap with null buffers, or three
     * planar YUV buffers with a null bitmap.
     */
    private void makeUpData(int width, int height, byte[] yuvData) {
        // For udpDevType 10 and 11 the bytes are a compressed image; the width and height
        // arguments are ignored and the bitmap's size is used.
        if (PlayInfo.udpDevType == 10 || PlayInfo.udpDevType == 11) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(yuvData, 0, yuvData.length);
            // A frame that does not decode (corrupt or cut short) is skipped: mDataPacket stays the
            // last good one, which the callers hand on again.
            if (bitmap == null)
                return;
            // For deviceId 50 or 51 in streamMode 1 the image is rotated by the saved sub-camera
            // angle, then resized back to its original size. For example a 640x480 frame stays
            // 640x480 after a 90 degree turn.
            if (bitmap != null && (PlayInfo.deviceId == 50 || PlayInfo.deviceId == 51)
                    && PlayInfo.streamMode == 1) {
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                bitmap = BitmapUtils.rotate(bitmap, DefaultSPUtils.getInstance().get50And51SubCameraAngle());
                bitmap = BitmapUtils.resize(bitmap, w, h);
            }
            // A fresh packet is made each frame, so consumers holding the previous one are
            // unaffected.
            mDataPacket = new DataPacket();
            mDataPacket.setBuffers(null);
            mDataPacket.setBitmap(bitmap);
            mDataPacket.setWidth(bitmap.getWidth());
            mDataPacket.setHeight(bitmap.getHeight());
        } else {
            // Planar layout with quarter-size chroma planes. At 1280x720, Y is 921600 bytes and U
            // and V are 230400 each, so the input must hold at least 1382400 bytes.
            ByteBuffer y = ByteBuffer.wrap(new byte[width * height]);
            ByteBuffer u = ByteBuffer.wrap(new byte[width * height / 4]);
            ByteBuffer v = ByteBuffer.wrap(new byte[width * height / 4]);

            byte[] yb = new byte[width * height];
            byte[] ub = new byte[width * height / 4];
            byte[] vb = new byte[width * height / 4];
            // The planes are read in order: Y from offset 0, U after Y, then V after U.
            System.arraycopy(yuvData, 0, yb, 0, yb.length);
            System.arraycopy(yuvData, yb.length, ub, 0, ub.length);
            System.arraycopy(yuvData, yb.length + ub.length, vb, 0, vb.length);


            mDataPacket = new DataPacket();

            // After each put the position is at the end, so it is reset to 0 for readers to start
            // at the first byte.
            y.put(yb);
            y.position(0);
            u.put(ub);
            u.position(0);
            v.put(vb);
            v.position(0);

            // Buffers go in Y, U, V order, with the width and height given by the caller.
            mDataPacket.setBuffers(new ByteBuffer[]{y, u, v});
            mDataPacket.setBitmap(null);
            mDataPacket.setWidth(width);
            mDataPacket.setHeight(height);


        }
    }

}
