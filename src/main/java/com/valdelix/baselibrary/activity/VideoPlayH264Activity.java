/*
 * Plays a recorded file through the FHSDK library and shows elapsed time, total length and a
 * progress bar driven by the library's notifications. onCreate saves the global PlayInfo play type
 * and file path, replaces them with this file and NOTIFY_TYPE_PTS, gives the SDK a new PlayInfo
 * and registers a data callback; onDestroy puts the saved values back. Each notification of that
 * type posts UPDATE_PROGRESS to myHandler, which reads the current timestamp on the main thread
 * and updates the labels and seek bar. Tapping the screen toggles the control layout.
 */
package com.valdelix.baselibrary.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fh.lib.Define;
import com.fh.lib.FHSDK;
import com.fh.lib.PlayInfo;
import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.base.BaseFilterActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * 视频播放页面
 */
public class VideoPlayH264Activity extends BaseFilterActivity implements View.OnClickListener {
    private long videoLength; //视频总长度
    private long currentTime = 0;
    /**
     * Start and stop of the recording, read once from a PBRecTime when the length label is first
     * filled.
     */
    private long pBStartTime = 0;
    private long pBStopTime = 0;
    private Define.CbDataInterface notifyCallBack;
    private Handler myHandler;
    private static final int UPDATE_PROGRESS = 1701; // 更新回放播放进度
    private File file;
    /**
     * Seek bar resolution: progress = elapsed * 10000 / length.
     */
    private static final int SEEK_BAR_MAX_NUM = 10000;
    /**
     * Written to PlayInfo.playType and also used to filter callback notifications.
     */
    private static final int NOTIFY_TYPE_PTS = 3;

    private ViewGroup mainLayout;
    private ImageButton backBtn;
    private TextView nameTv;
    private ImageButton playBtn;
    private SeekBar seekbar;
    private TextView currentTimeTv, lengthTv;

    /**
     * Global PlayInfo values from before this screen, put back in onDestroy.
     */
    private int oldPlayType;
    private String oldPbRecFilePath;

    public static Intent intent(Context context, String url) {
        Intent intent = new Intent(context, VideoPlayH264Activity.class);
        intent.putExtra("VIDEO_URL", url);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play_h264);
        // The old values are saved before being overwritten; initListener must run before
        // registerNotifyCallBack, because notifyCallBack is only created there.
        oldPlayType = PlayInfo.playType;
        oldPbRecFilePath = PlayInfo.pbRecFilePath;
        PlayInfo.playType = NOTIFY_TYPE_PTS;
        PlayInfo.pbRecFilePath = getIntent().getStringExtra("VIDEO_URL");
        file = new File(PlayInfo.pbRecFilePath);
        initView();
        initListener();
        FHSDK.setPlayInfo(FHSDK.handle, new PlayInfo());
        FHSDK.registerNotifyCallBack(FHSDK.handle, notifyCallBack);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each finger lift shows or hides the whole control layout.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            mainLayout.setVisibility(mainLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
        return super.onTouchEvent(event);
    }

    private void initView() {
        mainLayout = findViewById(R.id.main_layout);
        backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
        playBtn = findViewById(R.id.play_btn);
        // The cast in onClick depends on this tag being a Boolean.
        playBtn.setTag(true);
        playBtn.setOnClickListener(this);
        seekbar = findViewById(R.id.seek_bar);
        seekbar.setMax(SEEK_BAR_MAX_NUM);
        currentTimeTv = findViewById(R.id.current_time_tv);
        lengthTv = findViewById(R.id.length_tv);
        nameTv = findViewById(R.id.name_tv);
        nameTv.setText(file.getName());
    }

    @SuppressLint("HandlerLeak")
    private void initListener() {
        notifyCallBack = new Define.CbDataInterface() {
            @Override
            public void cb_data(int type, byte[] data, int len) {
                // Only timestamp notifications go through; the handler moves the UI work onto the
                // main thread, where it was created.
                if (type == NOTIFY_TYPE_PTS) {
                    myHandler.sendEmptyMessage(UPDATE_PROGRESS);
                }
            }
        };

        myHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == UPDATE_PROGRESS) {
                    currentTime = FHSDK.getCurrentPts(FHSDK.handle);
                    // A zero timestamp is skipped, so nothing is shown until the first real one
                    // arrives.
                    if (0 != currentTime) {
                        // The empty length label marks that the range has not been read yet, so it
                        // is read only once.
                        if (TextUtils.isEmpty(lengthTv.getText())) {
                            Define.PBRecTime pBRecTime = new Define().new PBRecTime();
                            pBStopTime = pBRecTime.pbStopTime;
                            pBStartTime = pBRecTime.pbStartTime;
                            // E.g. start 5000000 and stop 65000000 give a length of 60000, shown
                            // as 00:01:00.
                            videoLength = (pBStopTime - pBStartTime) / 1000;
                            lengthTv.setText(formatTime(videoLength));
                        }

                        // With that start, a timestamp of 35000 gives 30000 elapsed and progress
                        // 30000 * 10000 / 60000 = 5000, the middle of the bar.
                        long time = currentTime - (pBStartTime / 1000);
                        int progress = 0;
                        // Guards against dividing by zero while the length is unknown or empty.
                        if (videoLength > 0) {
                            progress = (int) (time * SEEK_BAR_MAX_NUM / videoLength);
                        }
                        currentTimeTv.setText(formatTime(time));
                        seekbar.setProgress(progress);
                    }
                }
            }
        };

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int percent = seekBar.getProgress() * 100 / SEEK_BAR_MAX_NUM;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Restores the global playback settings for the screen that opens next.
        PlayInfo.playType = oldPlayType;
        PlayInfo.pbRecFilePath = oldPbRecFilePath;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.play_btn) {
            boolean play = (boolean) playBtn.getTag();
            if (play) {
                playBtn.setImageResource(android.R.drawable.ic_media_play);
            }
        } else if (id == R.id.back_btn) {
            this.finish();
        }
    }

    /**
     * 时间转化
     *
     * @param time 毫秒数
     * @return hh:mm:ss
     */
    public static String formatTime(long time) {
        // Pinning GMT makes the millisecond count print as a plain duration, e.g. 3725000 gives
        // 01:02:05; hours wrap after 24.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        return simpleDateFormat.format(time);
    }

}
