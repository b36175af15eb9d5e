/*
 * Plays a local video file through a MediaPlayer whose frames go into a SurfaceTexture drawn by
 * the VideoSurfaceView. It adds play/pause, a seek bar, fixed-step rewind and forward, a VR
 * toggle, sharing and auto-hiding control bars. Playback cannot begin until the renderer hands
 * over its SurfaceTexture: that callback attaches the player's output and starts asynchronous
 * preparation. The prepared callback then starts playback, sizes the seek bar and launches a
 * background thread that posts a progress message every second. All UI changes run through
 * mHandler on the main thread, and the activity finishes when the video completes.
 */
package com.valdelix.baselibrary.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.base.BaseActivity;
import com.valdelix.baselibrary.egl.manager.ParamsManager;
import com.valdelix.baselibrary.egl.render.VideoSurfaceRenderer;
import com.valdelix.baselibrary.egl.view.VideoSurfaceView;
import com.valdelix.baselibrary.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class VideoPlayFilterActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Read once in initView to show or hide the VR button; being static, a change affects every
     * instance created afterwards.
     */
    public static boolean isShowVr = true;
    private VideoSurfaceView mSurfaceView;
    private ImageButton btnBack;
    private TextView tvName;
    private ImageButton btnVr;
    private ImageButton btnShare;

    private ImageButton btnPlay;
    private TextView tvCurrentTime;
    private SeekBar seekBar;
    private TextView tvTotalTime;
    private ImageButton btnReverse;
    private ImageButton btnForward;

    /**
     * Message codes for mHandler: UPDATE_TIME refreshes the seek bar and current time, UPDATE_ANIM
     * flips the control bars between shown and hidden.
     */
    private final int UPDATE_TIME = 100;
    private final int UPDATE_ANIM = 101;
    private Thread seekThread;
    /**
     * Keeps the progress thread's loop running; set true in onPrepared and cleared in onDestroy.
     */
    private boolean isSeekThreadRunning = false;
    /**
     * While false the progress thread keeps looping but posts no UPDATE_TIME, so the time display
     * freezes during pause.
     */
    private boolean isSeekState = false;

    private View mLayoutTop;
    private View mLayoutBottom;
    /**
     * Whether the control bars are shown; UPDATE_ANIM inverts it before acting, so starting at
     * true makes the first message hide them.
     */
    private boolean isShowUiAnim = true;
    /**
     * Cleared while the show animation runs, so progress ticks leave the seek bar alone until the
     * bars have slid back in.
     */
    private boolean isUpdateSeekBar = true;
    private boolean isVr;

    /**
     * Set in onPrepared to one thirtieth of the duration, e.g. a 90000 ms video gives a 3000 ms
     * step.
     */
    private int mStepDuration = 0;  //回退或前进时间间隔

    /**
     * Incremented for every decoded frame and handed to the renderer before each render request.
     */
    private int updateTexImageCounter;

    private String mVideoUrl;

    /**
     * The path under "VIDEO_URL" is used both as a File name and as the MediaPlayer data source,
     * so it must be a local file path.
     */
    public static Intent intent(Context context, String url) {
        Intent intent = new Intent(context, VideoPlayFilterActivity.class);
        intent.putExtra("VIDEO_URL", url);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullscreen();
        setContentView(R.layout.activity_video_play_filter);
        initView();
        initData();
    }

    private void initView() {
        mSurfaceView = findViewById(R.id.video_surface_view);
        btnBack = findViewById(R.id.btn_back);
        tvName = findViewById(R.id.tv_name);
        btnVr = findViewById(R.id.btn_vr);
        btnShare = findViewById(R.id.btn_share);
        btnPlay = findViewById(R.id.btn_play);
        tvCurrentTime = findViewById(R.id.tv_current_time);
        seekBar = findViewById(R.id.seek_bar);
        tvTotalTime = findViewById(R.id.tv_total_time);

        mLayoutTop = findViewById(R.id.layout_top);
        mLayoutBottom = findViewById(R.id.layout_bottom);

        btnReverse = findViewById(R.id.btn_reverse);
        btnForward = findViewById(R.id.btn_forward);


        btnBack.setOnClickListener(this);
        btnVr.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        btnPlay.setOnClickListener(this);
        btnReverse.setOnClickListener(this);
        btnForward.setOnClickListener(this);
        btnVr.setVisibility(isShowVr ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A tap toggles the bars at once; removing the pending UPDATE_ANIM first keeps the
        // auto-hide timer from flipping them straight back.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mHandler.removeMessages(UPDATE_ANIM);
            mHandler.sendEmptyMessage(UPDATE_ANIM);
        }
        return super.onTouchEvent(event);
    }

    private void initData() {
        mVideoUrl = getIntent().getStringExtra("VIDEO_URL");
        File file = new File(mVideoUrl);
        tvName.setText(file.getName());
        ParamsManager.context = this;
        // The player is configured here but not prepared; preparation waits until the renderer
        // supplies its SurfaceTexture.
        mSurfaceView.getSurfaceRenderer().setOnSurfaceTextureListener(onSurfaceTextureListener);

        mMediaPlayer = new MediaPlayer();
        try {
            mMediaPlayer.setDataSource(mVideoUrl);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setLooping(false);
            mMediaPlayer.setOnVideoSizeChangedListener(mVideoSizeChangedListener);

        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.e(e);
            // A file that cannot be opened cannot be played (prepareAsync would throw): the screen
            // closes.
            finish();
            return;
        }
        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        mMediaPlayer.setOnCompletionListener(onCompletionListener);
        // The first auto-hide comes after 2 s; later ones use the 3 s delay in
        // onUpdateAnimUiDelayed.
        mHandler.sendEmptyMessageDelayed(UPDATE_ANIM, 2000);
    }

    MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            finish();
        }
    };

    SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // fromUser filters out the handler's own setProgress calls so they never seek; a drag
            // to position 0 is ignored.
            if (fromUser && progress > 0 && mMediaPlayer != null) {
                // Progress is in milliseconds because the bar's max is the video duration.
                mMediaPlayer.seekTo(progress);
                if (mMediaPlayer.isPlaying()) {
                    onUpdateAnimUiDelayed();
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Pausing during a drag stops progress ticks from fighting the thumb; releasing always
            // calls onVideoStart, so playback resumes after any drag.
            onVideoPause();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            onVideoStart();
        }
    };

    VideoSurfaceRenderer.OnSurfaceTextureListener onSurfaceTextureListener = new VideoSurfaceRenderer.OnSurfaceTextureListener() {
        @Override
        public void onSurfaceTexture(SurfaceTexture texture) {
            // The frame listener is set before the surface is attached so the very first decoded
            // frame already triggers a render.
            texture.setOnFrameAvailableListener(mFrameAvailableListener);
            Surface surface = new Surface(texture);
            mMediaPlayer.setSurface(surface);
            surface.release();
            // Preparation starts only now that the player has an output surface; onPrepared then
            // starts playback.
            mMediaPlayer.prepareAsync();
            mMediaPlayer.setOnPreparedListener(onPreparedListener);
        }
    };

    MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mMediaPlayer.start();
            seekBar.setProgress(0);
            // With max equal to the duration in ms, getCurrentPosition values can be passed to
            // setProgress unchanged.
            seekBar.setMax(mMediaPlayer.getDuration());
            mStepDuration = mMediaPlayer.getDuration() / 30;
            // Both flags must be true before the thread starts, or its loop exits or stays silent.
            isSeekThreadRunning = true;
            isSeekState = true;
            tvTotalTime.setText(formatTime((mMediaPlayer.getDuration())));
            onStartSeekThread();
        }
    };

    MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, final int width, final int height) {
            // queueEvent runs the size change on the view's render thread, where the renderer's
            // state is used.
            mSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    mSurfaceView.getSurfaceRenderer().onInputSizeChanged(width, height);
                }
            });
        }
    };

    SurfaceTexture.OnFrameAvailableListener mFrameAvailableListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture texture) {
            updateTexImageCounter++;
            mSurfaceView.getSurfaceRenderer().setUpdateTexImageCounter(updateTexImageCounter);
            // Each new frame asks for one render; the counter lets the renderer know a frame is
            // waiting.
            mSurfaceView.requestRender();
        }
    };

    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_TIME:
                    if (mMediaPlayer == null) {
                        // After onDestroy nulls the player, a progress message still in the queue
                        // is dropped here.
                        return false;
                    }
                    if (isUpdateSeekBar) {
                        seekBar.setProgress(mMediaPlayer.getCurrentPosition());
                    }
                    tvCurrentTime.setText(formatTime(mMediaPlayer.getCurrentPosition()));
                    break;
                case UPDATE_ANIM:
                    // Flip first, then act: true means the bars are being shown again.
                    isShowUiAnim = !isShowUiAnim;
                    if (isShowUiAnim) {
                        onShowUi();
                        // Once shown, the bars hide again after 3 s unless something restarts or
                        // cancels the timer.
                        onUpdateAnimUiDelayed();
                    } else {
                        onHideUi();
                    }
                    break;
            }
            return false;
        }
    });

    /**
     * Polls once per second; interrupt in onDestroy only wakes the sleep, and the loop then ends
     * because isSeekThreadRunning is already false.
     */
    private void onStartSeekThread() {
        seekThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isSeekThreadRunning) {
                    if (isSeekState) {
                        //更新播放进度
                        mHandler.sendEmptyMessage(UPDATE_TIME);
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        seekThread.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (seekThread != null) {
            // The flag is cleared before the interrupt so the woken thread sees it and leaves the
            // loop.
            isSeekThreadRunning = false;
            seekThread.interrupt();
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            // Nulling the player makes the null checks in the handler, onPause and the step
            // buttons skip it after release.
            mMediaPlayer = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMediaPlayer != null) {
            // Only a playing video is paused, so the icon and auto-hide state are not touched when
            // already paused.
            if (mMediaPlayer.isPlaying()) {
                onVideoPause();
            }
        }
    }

    private MediaPlayer mMediaPlayer;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            this.finish();
        } else if (id == R.id.btn_vr) {
            // The renderer receives the new VR state each toggle; the flag starts false.
            isVr = !isVr;
            mSurfaceView.getSurfaceRenderer().setVr(isVr);
            onUpdateAnimUiDelayed();
        } else if (id == R.id.btn_share) {
            shareVideo(this, new File(mVideoUrl));
            // Auto-hide is cancelled so the bars stay visible when the user returns from the share
            // chooser.
            onRemoveAnimShowUi();
        } else if (id == R.id.btn_play) {
            if (mMediaPlayer.isPlaying()) {
                onVideoPause();
            } else {
                onVideoStart();
            }
        } else if (id == R.id.btn_reverse) {
            if (mMediaPlayer != null) {
                // Steps back by mStepDuration, e.g. from 10000 ms with a 3000 ms step to 7000 ms;
                // UPDATE_TIME refreshes the display at once instead of waiting for the next tick.
                int position = mMediaPlayer.getCurrentPosition() - mStepDuration;
                mMediaPlayer.seekTo(position);
                mHandler.sendEmptyMessage(UPDATE_TIME);
                onUpdateAnimUiDelayed();
            }
        } else if (id == R.id.btn_forward) {
            if (mMediaPlayer != null) {
                // Same as rewind in the other direction, e.g. 10000 ms plus 3000 gives 13000 ms.
                int position = mMediaPlayer.getCurrentPosition() + mStepDuration;
                mMediaPlayer.seekTo(position);
                mHandler.sendEmptyMessage(UPDATE_TIME);
                onUpdateAnimUiDelayed();
            }
        }
    }

    /**
     * 播放视频
     */
    private void onVideoStart() {
        mMediaPlayer.start();
        // Lets the progress thread resume posting UPDATE_TIME.
        isSeekState = true;
        btnPlay.setImageResource(R.drawable.ic_media_pause);
        onUpdateAnimUiDelayed();
    }

    /**
     * 暂停视频
     */
    private void onVideoPause() {
        mMediaPlayer.pause();
        isSeekState = false;
        btnPlay.setImageResource(R.drawable.ic_media_play);
        // While paused the bars stay visible: auto-hide is cancelled and the state marked as
        // shown.
        onRemoveAnimShowUi();
    }

    /**
     * 分享视频
     */
    public static void shareVideo(Context context, File file) {
//        设置分享类型
        Uri uri = Uri.fromFile(file);
        // Sends the file as a file Uri with a generic video type through the system chooser.
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("video/*");
//        选择分享
        context.startActivity(Intent.createChooser(shareIntent, "share"));
    }

    /**
     * 时间转化
     *
     * @param time 毫秒数
     * @return mm:ss
     */
    public static String formatTime(long time) {
        // Treats the millisecond value as a date and prints only its minutes and seconds fields,
        // so hours never appear.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        return simpleDateFormat.format(time);
    }

    /**
     * 隐藏UI
     */
    private void onHideUi() {
        ObjectAnimator topAlpha = ObjectAnimator.ofFloat(mLayoutTop, "alpha", 1f, 0f);
        ObjectAnimator bottomAlpha = ObjectAnimator.ofFloat(mLayoutBottom, "alpha", 1f, 0f);
        ObjectAnimator topTransY = ObjectAnimator.ofFloat(mLayoutTop, "translationY", 0, -mLayoutTop.getHeight());
        // Fades both bars out over 500 ms while the top bar slides up by its own height.
        ObjectAnimator bottomTransY = ObjectAnimator.ofFloat(mLayoutBottom, "translationY", mLayoutTop.getTop(), mLayoutTop.getHeight());

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(topAlpha, bottomAlpha, topTransY, bottomTransY);
        animatorSet.setDuration(500);
        animatorSet.start();
    }

    /**
     * 显示UI
     */
    private void onShowUi() {
        ObjectAnimator topAlpha = ObjectAnimator.ofFloat(mLayoutTop, "alpha", 0f, 1f);
        ObjectAnimator bottomAlpha = ObjectAnimator.ofFloat(mLayoutBottom, "alpha", 0f, 1f);
        ObjectAnimator topTransY = ObjectAnimator.ofFloat(mLayoutTop, "translationY", -mLayoutTop.getHeight(), 0);
        // Fades both bars in over 500 ms, sliding the top bar down from above its resting place.
        ObjectAnimator bottomTransY = ObjectAnimator.ofFloat(mLayoutBottom, "translationY", mLayoutTop.getTop() + mLayoutTop.getHeight(), mLayoutTop.getTop());

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(topAlpha, bottomAlpha, topTransY, bottomTransY);
        animatorSet.setDuration(500);
        // The listener is added before start, which dispatches onAnimationStart.
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Stops seek-bar updates while the bars are moving; the end and cancel callbacks
                // both turn them back on.
                isUpdateSeekBar = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isUpdateSeekBar = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                isUpdateSeekBar = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();
    }

    /**
     * 取消自动隐藏，保持UI显示
     */
    private void onRemoveAnimShowUi() {
        // Cancels the pending toggle and records the bars as shown, so the next UPDATE_ANIM hides
        // them.
        mHandler.removeMessages(UPDATE_ANIM);
        isShowUiAnim = true;
    }

    /**
     * 延时自动隐藏UI
     */
    private void onUpdateAnimUiDelayed() {
        // Removing first leaves exactly one pending toggle; two pending messages would hide the
        // bars and then show them again.
        mHandler.removeMessages(UPDATE_ANIM);
        mHandler.sendEmptyMessageDelayed(UPDATE_ANIM, 3000);
    }

}
