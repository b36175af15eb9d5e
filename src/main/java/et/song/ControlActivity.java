/*
 * Turns the drone camera screen into a remote control and sends the stick and button state to the
 * aircraft as an 11-byte UDP packet every 25 ms from SendThread. Button clicks and callbacks
 * change plain int flags and view tags, and SendThread reads them on each pass. Short effects such
 * as take-off, landing, emergency stop and calibration raise a flag, then post a delayed message
 * to myHandler that clears it. Hand-gesture and tracking threads receive myHandler and post coded
 * messages back to it, so UI changes run on the main thread. The send thread runs only while the
 * controls are shown or tracking is on.
 */
package et.song;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bravetra.activity.MediaActivity;
import com.valdelix.baselibrary.base.BaseFilterActivity;
import com.valdelix.baselibrary.helper.FunctionHelper;
import com.valdelix.baselibrary.listeners.AnalysisListener;
import com.valdelix.baselibrary.listeners.OnPhotographListener;
import com.valdelix.baselibrary.listeners.OnRecordListener;
import com.valdelix.baselibrary.listeners.OnRevListener;
import com.valdelix.baselibrary.listeners.OnSwitchVRModeListener;
import com.valdelix.baselibrary.model.DroneEnum;
import com.valdelix.baselibrary.model.MediaPixel;
import com.valdelix.baselibrary.model.SwitchType;
import com.valdelix.baselibrary.utils.FileUtils;
import com.valdelix.baselibrary.utils.LogUtils;
import com.valdelix.baselibrary.utils.SoundPoolUtil;
import com.valdelix.baselibrary.utils.ViewUtils;
import com.valdelix.baselibrary.widgets.CustomButton;
import com.valdelix.baselibrary.widgets.TrimView;
import com.valdelix.baselibrary.widgets.VerticalTrimView;
import com.valdelix.macrochip.sdk.JNIManage;

import et.song.mode.TrackResultBean;
import et.song.thread.DetectorHandThread;
import et.song.thread.TrackCalculationThread;
import et.song.thread.TrackThread;
import et.song.ui.widgets.ETButton;
import et.song.ui.widgets.ETLeftRocker;
import et.song.ui.widgets.ETPlaneRocker;
import et.song.ui.widgets.ETRightRocker;
import et.song.ui.widgets.FollowView;
import et.song.utils.AppSPreferences;
import et.song.utils.GravityUtils;
import et.song.vspfv.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is also the AnalysisListener registered in onCreate, so data() gets the remote
 * photo and record commands until onDestroy clears the listener.
 */
public class ControlActivity extends BaseFilterActivity implements View.OnClickListener, AnalysisListener {

    /**
     * Private what-codes for myHandler. The codes of SwitchType (2004 to 2007), DetectorHandThread
     * (180501, 180502) and TrackThread (180600, 180601) are handled too, and any new code must
     * avoid all of them.
     */
    private static final int NOTIFY_PHOTO = 2012;
    private static final int NOTIFY_CONTINUE_DETECTOR = 2013;
    private static final int NOTIFY_OUTPUT_VIDEO = 2014;
    private static final int NOTIFY_CANCEL_TRACK = 2015;
    private static final int NOTIFY_CANCEL_TRACK_RECT = 2016;
    private static final int NOTIFY_TRACK_STOP = 2017;

    private static final int NOTIFY_TO_360_ROLL_CLEAN = 5;

    private static final int NOTIFY_TO_CALIBRATION = 6;

    /**
     * Posted 100 ms after initView so the flight controls start hidden even after the layout has
     * first been shown.
     */
    private static final int NOTIFY_HIDE_CONTROL = 180606;

    /**
     * Only created through openSendThread and only stopped through closeSendThread or onDestroy.
     * Null means no packets are being sent.
     */
    private SendThread mSendThread;

    @BindView(R.id.button_back)
    ETButton buttonBack;
    @BindView(R.id.button_photo)
    ETButton buttonPhoto;
    @BindView(R.id.button_reco)
    ETButton buttonReco;
    @BindView(R.id.button_album)
    ETButton buttonAlbum;
    @BindView(R.id.button_speed)
    ETButton buttonSpeed;
    @BindView(R.id.button_hidemore)
    ETButton buttonHidemore;
    @BindView(R.id.button_hide)
    ETButton buttonHide;
    @BindView(R.id.button_atmospheric)
    ETButton buttonAtmospheric;
    @BindView(R.id.button_switch_video)
    ETButton buttonSwitchVideo;
    @BindView(R.id.button_g)
    ETButton buttonG;
    @BindView(R.id.button_tofly)
    ETButton buttonTofly;
    @BindView(R.id.button_toland)
    ETButton buttonToland;
    @BindView(R.id.button_stop)
    ETButton buttonStop;
    @BindView(R.id.rocker_left)
    ETLeftRocker rockerLeft;
    @BindView(R.id.rocker_right)
    ETRightRocker rockerRight;
    @BindView(R.id.top_bg)
    View topBg;

    @BindView(R.id.rocker_right_plane)
    ETPlaneRocker rockerRightPlane;
    @BindView(R.id.button_guiji)
    ETButton buttonGuiji;
    @BindView(R.id.button_rev)
    ETButton buttonRev;

    @BindView(R.id.button_3d)
    ETButton button3d;
    @BindView(R.id.imageBg)
    ImageView imageBg;
    @BindView(R.id.progressBar1)
    ProgressBar progressBar1;
    @BindView(R.id.button_nohead)
    ETButton buttonNohead;
    @BindView(R.id.trim_side)
    VerticalTrimView trimSide;
    @BindView(R.id.trim_left)
    TrimView trimLeft;
    @BindView(R.id.trim_right)
    TrimView trimRight;
    @BindView(R.id.detector_hand_btn)
    CustomButton detectorHandBtn;
    @BindView(R.id.hand_count_down_tv)
    TextView handCountDownTv;
    @BindView(R.id.button_g_right)
    ETButton buttonGRight;
    @BindView(R.id.track_btn)
    CustomButton trackBtn;
    @BindView(R.id.track_go_btn)
    CustomButton trackGoBtn;
    @BindView(R.id.video_time_chronometer)
    Chronometer videoTimeChronometer;
    @BindView(R.id.logcat_tv)
    TextView logcatTv;

    private int mSpeedValue;// 0-x1,1-x2,2-x3
    /**
     * Time in milliseconds of the last accepted photo. photograph() uses it to drop presses that
     * come within 600 ms of each other.
     */
    private long mPhotographLastTime;
    /**
     * Null means hand-gesture detection is off. The detector button creates and starts it, and
     * pressing the button again cancels it and sets it back to null.
     */
    private DetectorHandThread detectorHandThread;
    private int mToFlyValue;// 0-no,1-yes
    private int mToLandValue;// 0-no,1-yes
    private int mStopValue;// 0-no,1-yes

    /**
     * True while the right stick is swapped for rockerRightPlane. SendThread then reads bytes 4
     * and 5 from the plane rocker.
     */
    private boolean isGuijiMode = false;

    /**
     * Written only by SendThread. It is carried in bit 2 of packet byte 9.
     */
    private int m360RollValue;// 0-OFF,1-ON
    /**
     * Counts the packets sent with the roll flag set. Once it passes 10, SendThread posts
     * NOTIFY_TO_360_ROLL_CLEAN and stops the roll.
     */
    private int m360RollValueCount = 0;
    /**
     * Latched true by SendThread once the 360 button is armed and the right stick is pushed far
     * enough. It stays true even after the stick returns, until the count runs out.
     */
    private boolean sendRoll = false;

    private int mNoHeadValue;// 0-no,1-yes
    /**
     * 1 for one second after the calibrate button is pressed, then reset by NOTIFY_TO_CALIBRATION.
     * It is OR-ed into bit 6 of packet byte 6.
     */
    private int mCalibrationValue;

    /**
     * Overlay added above the video in initTrack. It draws the selection and tracked rectangles
     * and reports touch-drawn selections back through OnFollowListener.
     */
    private FollowView followView;
    /**
     * Ratio of the 1280x720 tracking frame to the on-screen contentView. Zero means not yet
     * computed. It is filled lazily, either on the first follow callback or on the track button,
     * because the view has no size during onCreate.
     */
    private double coefficientX = 0;
    private double coefficientY = 0;

    private TrackThread trackThread;
    private TrackCalculationThread trackCalculationThread;
    /**
     * Sliding window of the last tracking results. The MSG_TRACK_RESULT handler averages it once it
     * holds three entries and then drops the oldest, so it never holds more than three after
     * averaging.
     */
    private List<TrackResultBean> resultRectList = new ArrayList<>();

    /**
     * True while tracking output drives the aircraft. SendThread then takes the bytes 4 and 6
     * values from TrackCalculationThread, and each tracked frame re-arms the one-second
     * NOTIFY_CANCEL_TRACK timer.
     */
    private boolean sendTrackData = false;

    //是否是第一次定义为背景
    private boolean isBg = false;

    private GravityUtils gravityUtils;

    private AppSPreferences appSPreferences;

    @SuppressLint("HandlerLeak")
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                //控制隐藏显示
                case NOTIFY_HIDE_CONTROL:
                    // Same hiding as hideClick(false), except buttonHide's icon and the send
                    // thread are left alone. The send thread has not been opened at this point.
                    buttonStop.setVisibility(View.INVISIBLE);
                    rockerLeft.setVisibility(View.GONE);
                    rockerRight.setVisibility(View.GONE);
                    buttonSwitchVideo.setVisibility(View.GONE);
                    trimLeft.setVisibility(View.GONE);
                    trimRight.setVisibility(View.GONE);
                    ViewUtils.setEnabledByAlpha(buttonAtmospheric, false);
                    findViewById(R.id.layout_player_midbnt).setVisibility(View.GONE);
                    trimSide.setVisibility(View.GONE);
                    buttonTofly.setVisibility(View.GONE);
                    buttonToland.setVisibility(View.GONE);
                    break;
                case NOTIFY_PHOTO:
                    // Takes the photo through the same path as a tap, then fades a white overlay
                    // from 0.9 to 0 over 800 ms to flash the screen.
                    buttonPhoto.callOnClick();
                    imageBg.setBackgroundColor(Color.WHITE);
                    ObjectAnimator animator = ObjectAnimator.ofFloat(imageBg, "alpha", 0.9f, 0);
                    animator.setDuration(800);
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            imageBg.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            imageBg.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                    animator.start();
                    //拍照后继续开启检测
                    myHandler.sendEmptyMessageDelayed(NOTIFY_CONTINUE_DETECTOR, 1200);
                    break;
                case NOTIFY_CONTINUE_DETECTOR:
                    LogUtils.i("---clean---");
                    // Re-arms detection and clears both the current and previous gesture, so the
                    // gesture that triggered the photo or recording is not taken up again.
                    if (detectorHandThread != null) {
                        detectorHandThread.setAction(true);
                        detectorHandThread.setNowHand(-1);
                        detectorHandThread.setLastHand(-1);
                    }
                    break;
                case NOTIFY_OUTPUT_VIDEO:
                    // Runs 3 s after onCreate. The isDestroyed check keeps it from acting if the
                    // activity was closed before the delay ended.
                    if (!isDestroyed()) {
                        setOutputVideo(true);
                    }
                    break;
                case NOTIFY_TO_360_ROLL_CLEAN:
                    // Disarms the 360 button after SendThread has sent the roll flag for more than
                    // ten packets. The tag set to false stops SendThread from latching a new roll.
                    buttonSwitchVideo.setBackgroundResource(R.drawable.icon_360_roll_off);
                    buttonSwitchVideo.setTag(false);
                    m360RollValue = 0;
                    break;
                case NOTIFY_TO_CALIBRATION:
                    mCalibrationValue = 0;
                    buttonGRight.setEnabled(true);
                    break;
                // Posted 3 s after the take-off button is pressed. Clearing it re-enables the
                // button so the take-off bit is sent for about 3 s, roughly 120 packets at 25 ms
                // each.
                case SwitchType.NOTIFY_TO_FLY:// takeoffAction
                    mToFlyValue = 0;
                    buttonTofly.setEnabled(true);
                    break;
                case SwitchType.NOTIFY_TO_LAND:// landAction
                    mToLandValue = 0;
                    buttonToland.setEnabled(true);
                    break;
                case SwitchType.NOTIFY_HIDE_BG://隐藏loading
                    progressBar1.setVisibility(View.GONE);
                    // Fades the startup background from fully opaque to clear over one second. It
                    // is posted once by onCbData type 5.
                    ObjectAnimator boom = ObjectAnimator.ofFloat(imageBg, "alpha", 1.0f, 0);
                    boom.setDuration(1000);
                    boom.start();
                    break;
                // Ends the one-second emergency stop, clearing bit 5 of packet byte 9 and
                // restoring the button.
                case SwitchType.NOTIFY_TO_STOP:// 紧急刹车结束
                    mStopValue = 0;
                    buttonStop.setEnabled(true);
                    buttonStop.setBackgroundResource(R.drawable.ic_stop_off);
                    break;
                case NOTIFY_CANCEL_TRACK:
                    // Reached when no tracked rectangle arrived for one second while sending, or
                    // through a direct post. It stops the calculation and leaves tracking mode but
                    // keeps TrackThread alive.
                    showToast("停止跟随");
                    if (trackCalculationThread != null)
                        trackCalculationThread.cancelCalculation();
                    sendTrackData = false;
                    trackGoBtn.setBackgroundResource(R.drawable.ic_track_go_off);
                    if (trackThread != null) {
                        trackThread.setFollow(false);
                        // The overlay is cleared 200 ms later, only when TrackThread still exists,
                        // so a rectangle already posted by the tracker is wiped as well.
                        myHandler.sendEmptyMessageDelayed(NOTIFY_CANCEL_TRACK_RECT, 200);
                    }
                    break;
                case NOTIFY_CANCEL_TRACK_RECT:
                    // Resets the overlay so a new target can be drawn, and hides the go button
                    // until three new results arrive. closeSendThread stops packets only if
                    // tracking and the controls are both off.
                    resultRectList.clear();
                    followView.cleanView();
                    followView.setTouch(true);
                    sendTrackData = false;
                    trackGoBtn.setBackgroundResource(R.drawable.ic_track_go_off);
                    trackGoBtn.setVisibility(View.GONE);
                    closeSendThread();
                    break;
                case NOTIFY_TRACK_STOP:
                    // Same as NOTIFY_CANCEL_TRACK_RECT but disables touch. The track button posts
                    // it 800 ms after that message, so touch ends up off once tracking is switched
                    // off.
                    resultRectList.clear();
                    followView.cleanView();
                    followView.setTouch(false);
                    sendTrackData = false;
                    trackGoBtn.setBackgroundResource(R.drawable.ic_track_go_off);
                    trackGoBtn.setVisibility(View.GONE);
                    closeSendThread();
                    break;
                case TrackThread.MSG_TARGET_LOST:// target lost
                    // Clears the averaging window so old sizes do not mix with a new target. The
                    // draw rectangle is shown again only while the track button's tag is true.
                    showToast("目标丢失！");
                    resultRectList.clear();
                    if (trackCalculationThread != null)
                        trackCalculationThread.cancelCalculation();
                    // The tag is set to a Boolean in initView before this can run, so the unboxing
                    // cast has a value.
                    if ((Boolean) trackBtn.getTag()) {
                        followView.setShowDrawRect(true);
                    }
                    // Called on the handler itself, the same object as myHandler.
                    sendEmptyMessageDelayed(NOTIFY_CANCEL_TRACK_RECT, 200);
                    break;
                case TrackThread.MSG_TRACK_RESULT:// tracked rectangle
                    // Rectangle in 1280x720 frame coordinates as left, top, width and height.
                    // Width and height are added to the origin below to get right and bottom.
                    int[] rectData = (int[]) msg.obj;
                    // A result with any zero field is neither drawn nor averaged. The timeout
                    // below is still re-armed for it.
                    if (rectData[0] != 0 && rectData[1] != 0 && rectData[2] != 0 && rectData[3] != 0) {
                        Rect rect = new Rect();
                        // Dividing by the coefficient maps frame pixels to view pixels. With a
                        // 1920x1080 view the coefficient is 0.667, so a frame left of 200 becomes
                        // 300 on screen.
                        rect.left = (int) (rectData[0] / coefficientX);
                        rect.top = (int) (rectData[1] / coefficientY);
                        rect.right = rect.left + (int) (rectData[2] / coefficientX);
                        rect.bottom = rect.top + (int) (rectData[3] / coefficientY);
                        followView.setFollowRect(rect);
                        // Stores the raw frame rectangle along with the scale factor at that
                        // moment, so the average below stays in frame coordinates.
                        resultRectList.add(new TrackResultBean(JNIManage.getCurrentScaleFactor(), rectData));
                        // Averages height, centre x, centre y and scale over the three newest
                        // results. For example, heights 100, 110 and 120 give 110, and x=200 with
                        // width 80 gives a centre of 240.
                        if (resultRectList.size() >= 3) {
                            int height = 0;
                            int x = 0;
                            int y = 0;
                            float scaleFactor = 0;
                            for (TrackResultBean bean : resultRectList) {
                                height += bean.getRect()[3];
                                x += bean.getRect()[0] + bean.getRect()[2] / 2;
                                y += bean.getRect()[1] + bean.getRect()[3] / 2;
                                scaleFactor += bean.getScaleFactor();
                            }
                            height = height / resultRectList.size();
                            x = x / resultRectList.size();
                            y = y / resultRectList.size();
                            scaleFactor = scaleFactor / resultRectList.size();
                            // Dropping the oldest keeps the window at two entries between calls,
                            // so every later result gives a new three-sample average.
                            resultRectList.remove(0);
                            trackGoBtn.setVisibility(View.VISIBLE);
                            if (trackCalculationThread != null) {
                                // Before sending starts, the averages set the target size and
                                // scale to hold. Once sending, they become the current position
                                // the calculation thread compares against that target.
                                if (sendTrackData) {
                                    trackCalculationThread.setNowRectWidthCenter(x);
                                    trackCalculationThread.setNowRectHeight(height);
                                    trackCalculationThread.setNowRectHeightCenter(y);
                                    trackCalculationThread.setNowScaleFactor(scaleFactor);
                                } else {
                                    trackCalculationThread.setTargetRectHeight(height);
                                    trackCalculationThread.setTargetScaleFactor(scaleFactor);
                                }
                            }
                        } else {
                            trackGoBtn.setVisibility(View.GONE);
                        }
                    }
                    // Watchdog: each tracked frame pushes the cancel one second further away. If
                    // the tracker stops posting rectangles for a second, tracking is cancelled.
                    if (sendTrackData) {
                        removeMessages(NOTIFY_CANCEL_TRACK);
                        sendEmptyMessageDelayed(NOTIFY_CANCEL_TRACK, 1000);
                    }
                    break;
                case DetectorHandThread.MSG_PHOTO_COUNTDOWN:// hand gesture photo countdown
                    // One step of the gesture photo countdown. Each step re-posts itself one
                    // second later with the next digit, "3" then "2" then "1", and the step after
                    // "1" posts NOTIFY_PHOTO.
                    SoundPoolUtil.play(getContext(), R.raw.countdown);
                    AnimationSet animationSet = new AnimationSet(true);
                    // The digit shrinks from 18 times its size to normal about its centre while
                    // fading out, both over 900 ms, inside the one-second step.
                    ScaleAnimation scaleAnimation = new ScaleAnimation(18, 1f, 18, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnimation.setDuration(900);
                    animationSet.addAnimation(scaleAnimation);
                    AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0f);
                    alphaAnimation.setDuration(900);
                    animationSet.addAnimation(alphaAnimation);
                    animationSet.setFillAfter(true);
                    String s = "3";
                    // The first post from the detector carries no object, so a missing object
                    // starts the count at "3".
                    if (msg.obj == null) {
                        s = "3";
                    } else {
                        s = (String) msg.obj;
                    }
                    handCountDownTv.setText(s);
                    handCountDownTv.startAnimation(animationSet);
                    Message message = new Message();
                    message.what = DetectorHandThread.MSG_PHOTO_COUNTDOWN;
                    // Any string other than "3" or "2", including "1", ends the chain and takes
                    // the photo one second later.
                    switch (s) {
                        case "3":
                            message.obj = "2";
                            myHandler.sendMessageDelayed(message, 1000);
                            break;
                        case "2":
                            message.obj = "1";
                            myHandler.sendMessageDelayed(message, 1000);
                            break;

                        default:
                            myHandler.sendEmptyMessageDelayed(NOTIFY_PHOTO, 1000);
                            break;
                    }
                    break;
                case DetectorHandThread.MSG_RECORD:// hand gesture recording
                    // Toggles recording through the record button, then resumes detection after 3
                    // s so the same gesture does not toggle it straight back.
                    buttonReco.callOnClick();
                    SoundPoolUtil.play(getContext(), R.raw.video_rec);
                    myHandler.sendEmptyMessageDelayed(NOTIFY_CONTINUE_DETECTOR, 3000);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_main);
        // Binding must follow setContentView and come before initView and initTrack, which use the
        // bound views.
        ButterKnife.bind(this);
        appSPreferences = new AppSPreferences(getContext());

        initView();
        initTrack();
        // Registers this activity for data() commands. onDestroy sets it back to null.
        MyApplication.getInstance().setAnalysisListener(this);
        myHandler.sendEmptyMessageDelayed(NOTIFY_OUTPUT_VIDEO, 3000);

        // drone37 gets no hand-gesture or tracking buttons, so their threads are never started for
        // it.
        if (MyApplication.droneEnum == DroneEnum.drone37) {
            detectorHandBtn.setVisibility(View.GONE);
            trackBtn.setVisibility(View.GONE);
        } else {
            detectorHandBtn.setVisibility(View.VISIBLE);
            trackBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the starting tags that onClick and SendThread later cast to boolean, wires listeners,
     * and optionally mirrors the layout for right-hand mode. A view whose tag is read as a boolean
     * must get one here, or the cast fails.
     */
    private void initView() {

        gravityUtils = new GravityUtils(getContext());
        // isBg is set together with this call, so the first type-5 callback in onCbData hides
        // these two views once.
        setMJHideView(imageBg, progressBar1);
        isBg = true;

        buttonBack.setOnClickListener(this);
        buttonPhoto.setOnClickListener(this);
        buttonReco.setTag(false);
        buttonReco.setOnClickListener(this);
        buttonAlbum.setOnClickListener(this);
        buttonSpeed.setOnClickListener(this);
        buttonHidemore.setOnClickListener(this);
        buttonHide.setOnClickListener(this);
        buttonHide.setTag(false);
        buttonAtmospheric.setOnClickListener(this);
        buttonAtmospheric.setTag(false);
        buttonSwitchVideo.setOnClickListener(this);
        buttonSwitchVideo.setTag(false);
        buttonG.setOnClickListener(this);
        buttonG.setTag(false);
        buttonTofly.setOnClickListener(this);
        buttonToland.setOnClickListener(this);
        buttonStop.setOnClickListener(this);
        // Axes run from 0 to 127. Half of that, 63 in integer division, is the centre the code
        // uses elsewhere.
        rockerLeft.setMaxX(127);
        rockerLeft.setMaxY(127);
        rockerRight.setMaxX(127);
        rockerRight.setMaxY(127);

        rockerRightPlane.setMaxX(127);
        rockerRightPlane.setMaxY(127);
        // The plane rocker is used in place of rockerRight while isGuijiMode is true.
        rockerRightPlane.setMode(1);

        buttonGuiji.setOnClickListener(this);
        buttonGuiji.setTag(false);

        buttonRev.setOnClickListener(this);
        button3d.setOnClickListener(this);
        buttonNohead.setOnClickListener(this);
        buttonGRight.setOnClickListener(this);

        trackBtn.setTag(false);

        ViewUtils.setEnabledByAlpha(buttonSpeed, true);
        ViewUtils.setEnabledByAlpha(buttonG, true);

        detectorHandBtn.setOnClickListener(this);
        detectorHandBtn.setVisibility(View.VISIBLE);
        // Right-hand mode moves the function column to the right and swaps the two children of the
        // middle layout. It also flips the side of the vertical trim and the take-off and landing
        // buttons. The layout is assumed to hold exactly two children there.
        if (appSPreferences.isRightHandMode()) {
            RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) ((LinearLayout) findViewById(R.id
                    .function_layout)).getLayoutParams();
            layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            LinearLayout middleLayout = findViewById(R.id.layout_player_middle);
            View left = middleLayout.getChildAt(0);
            View right = middleLayout.getChildAt(1);
            // Both children are removed before being re-added because a view cannot be added while
            // it still has a parent.
            middleLayout.removeAllViews();
            middleLayout.addView(right);
            middleLayout.addView(left);

            RelativeLayout.LayoutParams vtp = (RelativeLayout.LayoutParams) trimSide.getLayoutParams();
            vtp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            vtp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            RelativeLayout.LayoutParams btp = (RelativeLayout.LayoutParams) buttonTofly.getLayoutParams();
            btp.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            btp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            RelativeLayout.LayoutParams floatBtp = (RelativeLayout.LayoutParams) buttonToland.getLayoutParams();
            floatBtp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            floatBtp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
        myHandler.sendEmptyMessageDelayed(NOTIFY_HIDE_CONTROL, 100);
    }

    /**
     * Places the tracking overlay in mLayout at index 1, just above the video, and converts touch
     * selections from view pixels to the 1280x720 frame the tracker works on.
     */
    private void initTrack() {
        followView = new FollowView(getContext());
        mLayout.addView(followView, 1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout
                .LayoutParams.MATCH_PARENT));
        followView.setOnFollowListener(new FollowView.OnFollowListener() {
            @Override
            public void follow(int sx, int sy, int dx, int dy) {
                // Converts view pixels to frame pixels. With a 1920x1080 view the coefficient is
                // 0.667, so a touch at x=300 becomes 200.
                if (coefficientX == 0 || coefficientY == 0) {
                    coefficientX = 1280f / contentView.getWidth();
                    coefficientY = 720f / contentView.getHeight();
                }
                sx = (int) (sx * coefficientX);
                dx = (int) (dx * coefficientX);
                sy = (int) (sy * coefficientY);
                dy = (int) (dy * coefficientY);
                int[] data = new int[]{sx, sy, dx, dy};
                LogUtils.i("开始跟随", sx, sy, dx, dy);
                // trackThread is only started by the track button, which also enables touch on the
                // overlay, so it exists whenever a selection can be drawn.
                trackThread.setFollowData(data);
            }

            @Override
            public void reFollow() {
                // Drops the current follow and the averaging window so results for the old target
                // are not mixed with the next one.
                trackThread.setFollow(false);
                resultRectList.clear();
            }
        });
        trackBtn.setOnClickListener(this);
        trackBtn.setVisibility(View.VISIBLE);
        trackGoBtn.setVisibility(View.GONE);
        trackGoBtn.setOnClickListener(this);
    }

    @Override
    public void onUpdateFrame(byte[] bytes, int width, int height) {
        super.onUpdateFrame(bytes, width, height);
        if (detectorHandThread != null) {
            detectorHandThread.setYuvInfo(bytes, width, height);
            detectorHandThread.setRecording((boolean) buttonReco.getTag());
        }
        // The tracker only gets 1280x720 frames, which matches the fixed 1280 and 720 used for the
        // coefficients.
        if (trackThread != null && width == 1280 && height == 720)
            trackThread.setYuvInfo(bytes, width, height);
    }

    @Override
    public void onClick(View v) {
        // The click sound plays for every view, including back and album.
        SoundPoolUtil.play(getContext(), R.raw.button);
        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;
            case R.id.button_photo:
                photograph();
                break;
            case R.id.button_reco:
                // The tag switches to true or false only in the record listener callbacks, so a
                // failed start leaves it unchanged.
                record(!(Boolean) buttonReco.getTag());
                break;
            case R.id.button_album:
                // The media screen gets this class and the save path. This activity is finished,
                // so its threads are cancelled in onDestroy.
                startActivity(MediaActivity.intent(getContext(), ControlActivity.class, MyApplication.SAVE_PATH));
                finish();
                break;
            case R.id.button_speed:
                // Cycles the speed 0, then 1, then 2, then back to 0. The value goes straight into
                // bits 0 and 1 of packet byte 9.
                if (mSpeedValue == 0) {
                    mSpeedValue = 1;
                    buttonSpeed.setBackgroundResource(R.drawable.ic_speed_1);
                } else if (mSpeedValue == 1) {
                    mSpeedValue = 2;
                    buttonSpeed.setBackgroundResource(R.drawable.ic_speed_2);
                } else {
                    mSpeedValue = 0;
                    buttonSpeed.setBackgroundResource(R.drawable.ic_speed_0);
                }
                break;
            case R.id.button_3d:
                FunctionHelper.switchVRMode(this, new OnSwitchVRModeListener() {
                    @Override
                    public void onOpen() {
                        button3d.setBackgroundResource(R.drawable.ic_3d_on);
                    }

                    @Override
                    public void onClose() {
                        button3d.setBackgroundResource(R.drawable.ic_3d_off);
                    }
                });
                break;
            case R.id.button_g:
                // If the sensors cannot be started, the tag stays false and only a toast is shown.
                // Turning it off locks the stick and hands it back to manual input.
                if (!(boolean) buttonG.getTag()) {
                    if (gravityUtils.startGravityControl(rockerRight)) {
                        rockerRight.setLock(false);
                        rockerRight.setManual(false);
                        buttonG.setTag(true);
                        buttonG.setBackgroundResource(R.drawable.ic_g_on);
                    } else
                        showToast("device not support SensorManager");
                } else {
                    rockerRight.setLock(true);
                    rockerRight.setManual(true);
                    gravityUtils.closeGravityControl();
                    buttonG.setTag(false);
                    buttonG.setBackgroundResource(R.drawable.ic_g_off);
                }
                break;
            case R.id.button_tofly:
                // Take-off and landing are mutually exclusive in the packet: setting one clears
                // the other. The button stays disabled until NOTIFY_TO_FLY clears the flag 3 s
                // later.
                mToFlyValue = 1;
                mToLandValue = 0;
                buttonTofly.setEnabled(false);
                myHandler.sendEmptyMessageDelayed(SwitchType.NOTIFY_TO_FLY, 3000);
                break;
            case R.id.button_toland:
                mToFlyValue = 0;
                mToLandValue = 1;
                // NOTIFY_TO_LAND clears only the landing flag. It does not reach the take-off reset.
                buttonToland.setEnabled(false);
                myHandler.sendEmptyMessageDelayed(SwitchType.NOTIFY_TO_LAND, 3000);
                break;
            case R.id.button_stop:
                // The stop bit is held for one second, until NOTIFY_TO_STOP.
                mStopValue = 1;
                buttonStop.setEnabled(false);
                buttonStop.setBackgroundResource(R.drawable.ic_stop_on);
                myHandler.sendEmptyMessageDelayed(SwitchType.NOTIFY_TO_STOP, 1000);
                break;
            case R.id.button_switch_video:
                // Only arms the roll. SendThread fires it when the right stick moves far enough,
                // and NOTIFY_TO_360_ROLL_CLEAN disarms it.
                buttonSwitchVideo.setTag(true);
                buttonSwitchVideo.setBackgroundResource(R.drawable.icon_360_roll_on);
                break;
            case R.id.button_guiji:
                // On entry the speed is forced to 0 and locked, and gravity and atmospheric
                // controls are disabled while the plane rocker replaces the right stick. Leaving
                // re-enables them but keeps speed at 0.
                boolean hide = !(boolean) buttonGuiji.getTag();
                if (hide) {
                    isGuijiMode = true;
                    buttonSpeed.setBackgroundResource(R.drawable.ic_speed_0);
                    ViewUtils.setEnabledByAlpha(buttonSpeed, false);
                    mSpeedValue = 0;
                    buttonGuiji.setBackgroundResource(R.drawable.ic_guiji_on);
                    rockerRight.setVisibility(View.INVISIBLE);
                    rockerRightPlane.setVisibility(View.VISIBLE);
                    trimSide.setVisibility(View.GONE);
                    trimRight.setVisibility(View.INVISIBLE);
                    ViewUtils.setEnabledByAlpha(buttonG, false);
                    ViewUtils.setEnabledByAlpha(buttonAtmospheric, false);
                } else {
                    isGuijiMode = false;
                    buttonGuiji.setBackgroundResource(R.drawable.ic_guiji_off);
                    rockerRight.setVisibility(View.VISIBLE);
                    rockerRightPlane.setVisibility(View.INVISIBLE);
                    trimSide.setVisibility(View.VISIBLE);

                    trimRight.setVisibility(View.VISIBLE);
                    ViewUtils.setEnabledByAlpha(buttonSpeed, true);
                    ViewUtils.setEnabledByAlpha(buttonAtmospheric, true);
                    ViewUtils.setEnabledByAlpha(buttonG, true);
                }
                buttonGuiji.setTag(hide);
                break;
            case R.id.button_rev:
                // Both listener callbacks are empty, so no UI changes on this action.
                FunctionHelper.switchRev(new OnRevListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onEnd() {

                    }
                });
                break;
            case R.id.button_nohead:
                if (mNoHeadValue == 0) {
                    mNoHeadValue = 1;
                    buttonNohead.setBackgroundResource(R.drawable.ic_nohead_on);
                } else {
                    mNoHeadValue = 0;
                    buttonNohead.setBackgroundResource(R.drawable.ic_nohead_off);
                }
                break;
            case R.id.button_g_right:
                // Calibration is a one-second pulse in bit 6 of packet byte 6, cleared by
                // NOTIFY_TO_CALIBRATION.
                mCalibrationValue = 1;
                buttonGRight.setEnabled(false);
                myHandler.sendEmptyMessageDelayed(NOTIFY_TO_CALIBRATION, 1000);
                break;
            case R.id.button_atmospheric:
                // When on, the left stick is locked at its centre, 63 and 63, and the take-off,
                // landing and stop controls appear. When off, it is unlocked with Y at 0, so
                // packet byte 2 drops to 0.
                boolean atmos = !(boolean) buttonAtmospheric.getTag();
                buttonAtmospheric.setTag(atmos);
                if (atmos) {
                    buttonAtmospheric.setBackgroundResource(R.drawable.atmospheric_on);
                    rockerLeft.setLock(true);
                    rockerLeft.setXV(rockerLeft.getMaxX() / 2);
                    rockerLeft.setYV(rockerLeft.getMaxY() / 2);
                    rockerLeft.Refresh();
                    findViewById(R.id.layout_player_midbnt).setVisibility(View.VISIBLE);
                    buttonTofly.setVisibility(View.VISIBLE);
                    buttonToland.setVisibility(View.VISIBLE);
                    buttonStop.setVisibility(View.VISIBLE);
                } else {
                    buttonAtmospheric.setBackgroundResource(R.drawable.atmospheric_off);
                    mToFlyValue = 0;
                    mToLandValue = 0;
                    rockerLeft.setLock(false);
                    // Pending take-off or landing flags are cleared here, because their buttons
                    // are hidden in this mode.
                    rockerLeft.setYV(0);
                    rockerLeft.Refresh();
                    findViewById(R.id.layout_player_midbnt).setVisibility(View.GONE);
                    buttonTofly.setVisibility(View.GONE);
                    buttonToland.setVisibility(View.GONE);
                    buttonStop.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.button_hidemore:
                // Only toggles the visibility of the extra button row. No flag is sent.
                if (findViewById(R.id.layout_more).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.layout_more).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.layout_more).setVisibility(View.VISIBLE);
                }
                break;
            case R.id.button_hide:
                // A true tag means the controls are shown and the send thread runs. hideClick uses
                // the new value.
                boolean hideClick = !(boolean) buttonHide.getTag();
                buttonHide.setTag(hideClick);
                hideClick(hideClick);
                break;
            case R.id.detector_hand_btn:
                // Gesture detection and tracking exclude each other: starting either dims the
                // other's button.
                if (detectorHandThread == null) {
                    ViewUtils.setEnabledByAlpha(trackBtn, false);
                    detectorHandBtn.setBackgroundResource(R.drawable.ic_detector_hand_on);
                    detectorHandThread = new DetectorHandThread(myHandler);
                    detectorHandThread.start();
                } else {
                    ViewUtils.setEnabledByAlpha(trackBtn, true);
                    detectorHandBtn.setBackgroundResource(R.drawable.ic_detector_hand_off);
                    detectorHandThread.cancel();
                    detectorHandThread = null;
                }
                break;
            case R.id.track_btn:
                // Computed here too, because the default rectangle below needs it before any touch
                // callback has filled it.
                if (coefficientX == 0 || coefficientY == 0) {
                    coefficientX = 1280f / contentView.getWidth();
                    coefficientY = 720f / contentView.getHeight();
                }
                if (trackThread == null) {
                    trackBtn.setTag(true);
                    trackBtn.setBackgroundResource(R.drawable.ic_track_on);
                    buttonSpeed.setBackgroundResource(R.drawable.ic_speed_1);
                    ViewUtils.setEnabledByAlpha(buttonSpeed, false);
                    mSpeedValue = 1;
                    ViewUtils.setEnabledByAlpha(detectorHandBtn, false);
                    // Default selection in frame coordinates, 200 to 1080 across and 120 to 630
                    // down. With a 1920x1080 view it is drawn from 300,180 to 1620,945.
                    int[] r = new int[]{200, 120, 1080, 630};
                    Rect rect = new Rect();
                    rect.left = (int) (r[0] / coefficientX);
                    rect.top = (int) (r[1] / coefficientY);
                    rect.right = (int) (r[2] / coefficientX);
                    rect.bottom = (int) (r[3] / coefficientY);
                    followView.setShowDrawRect(true);
                    followView.setDrawRect(rect);
                    // Touch is enabled so the user can draw their own target. FollowView reports
                    // it through follow().
                    followView.setTouch(true);

                    // Speed is forced to 1 and locked while tracking. The send thread is opened
                    // before the controls are hidden, so packets keep flowing with the sticks
                    // hidden.
                    trackThread = new TrackThread(myHandler);
                    trackThread.start();
                    trackCalculationThread = new TrackCalculationThread();
                    trackCalculationThread.start();
                    openSendThread();
                    // The controls are hidden and the hide tag set to false. The send thread stays
                    // alive because closeSendThread checks the track tag, which is already true.
                    hideClick(false);
                    buttonHide.setTag(false);
                } else {
                    trackBtn.setTag(false);
                    trackBtn.setBackgroundResource(R.drawable.ic_track_off);
                    // Clears the default selection before the threads are cancelled, so nothing is
                    // drawn over the video afterwards.
                    followView.setDrawRect(null);
                    followView.setTouch(false);
                    ViewUtils.setEnabledByAlpha(buttonSpeed, true);
                    ViewUtils.setEnabledByAlpha(detectorHandBtn, true);
                    // Both threads are set to null at once so SendThread's null checks fall back
                    // to 63 and 16 on its next pass.
                    trackThread.cancel();
                    trackThread = null;
                    trackCalculationThread.cancel();
                    trackCalculationThread = null;
                    sendTrackData = false;
                    // Posts the overlay reset at 200 ms, then NOTIFY_TRACK_STOP at one second to
                    // leave touch disabled.
                    myHandler.sendEmptyMessageDelayed(NOTIFY_CANCEL_TRACK_RECT, 200);
                    myHandler.sendEmptyMessageDelayed(NOTIFY_TRACK_STOP, 1000);
                    hideClick(true);
                    buttonHide.setTag(true);
                }
                break;
            case R.id.track_go_btn:
                // The go button is visible only after three tracked results, which need
                // trackThread, so trackThread exists when sending is turned off below.
                sendTrackData = !sendTrackData;
                if (sendTrackData) {
                    trackGoBtn.setBackgroundResource(R.drawable.ic_track_go_on);
                    followView.setTouch(false);
                    hideClick(true);
                    buttonHide.setTag(true);
                    followView.setShowDrawRect(false);
                } else {
                    trackGoBtn.setBackgroundResource(R.drawable.ic_track_go_off);
                    followView.setTouch(true);
                    followView.setShowDrawRect(true);
                    hideClick(false);
                    buttonHide.setTag(false);
                    // Turning sending off also ends the current follow and, 200 ms later, clears
                    // the overlay so a new target can be chosen.
                    trackThread.setFollow(false);
                    myHandler.sendEmptyMessageDelayed(NOTIFY_CANCEL_TRACK_RECT, 200);
                }
                break;
        }
    }


    @Override
    public void onCbData(int type, byte[] data, int extra) {
        super.onCbData(type, data, extra);
        switch (type) {
            case SwitchType.CB_DATA_SAVE_PHOTO:// data holds the saved photo path
                // Builds the path from the bytes using the platform default charset.
                String path = new String(data, 0, data.length);
                if (DroneEnum.drone7 == MyApplication.droneEnum) {
                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    // For drone7 the saved photo is scaled up to 3840x2160 and written back to the
                    // same file. For example, a 1920x1080 source gives sx = sy = 2.0.
                    Bitmap newBitmap = Bitmap.createBitmap(3840, 2160, bitmap.getConfig());
                    Canvas canvas = new Canvas(newBitmap);
                    Matrix matrix = new Matrix();
                    float sx = (float) newBitmap.getWidth() / bitmap.getWidth();
                    float sy = (float) newBitmap.getHeight() / bitmap.getHeight();
                    matrix.setScale(sx, sy);
                    canvas.drawBitmap(bitmap, matrix, null);
                    try (FileOutputStream out = new FileOutputStream(new File(path))) {
                        // JPEG quality 100 overwrites the original path. The stream is closed
                        // before refreshMediaFile runs, so the gallery sees the whole new file.
                        newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    bitmap.recycle();
                    newBitmap.recycle();
                    FileUtils.refreshMediaFile(getContext(), new File(path));
                }
                break;
            case SwitchType.CB_DATA_HIDE_BACKGROUND:
                // isBg is set only in initView, so the fade message NOTIFY_HIDE_BG is sent at most once
                // for this activity.
                if (isBg) {
                    isBg = false;
                    myHandler.sendEmptyMessage(SwitchType.NOTIFY_HIDE_BG);
                }
                break;
        }
    }

    /**
     * Takes a photo unless one was accepted in the last 600 ms. A press 500 ms after the last
     * accepted one is ignored, and mPhotographLastTime is not updated for it.
     */
    private void photograph() {
        long now = System.currentTimeMillis();
        if (now - mPhotographLastTime > 600) {
            mPhotographLastTime = now;
            OnPhotographListener listener = new OnPhotographListener() {
                @Override
                public void onSuccess() {
                    SoundPoolUtil.play(getContext(), R.raw.mic_photograph);
                }
            };
            // drone7 asks for a 4K photo. onCbData then rescales the saved file to 3840x2160.
            if (DroneEnum.drone7 == MyApplication.droneEnum) {
                FunctionHelper.photograph(this, MediaPixel.P_4K, listener);
            } else {
                FunctionHelper.photograph(this, listener);
            }
        }
    }

    /**
     * Starts or stops recording. The tag, animation and timer change only inside the callbacks, so
     * buttonReco's tag shows what the recorder reported, not what was asked for.
     */
    public void record(boolean isRecord) {
        FunctionHelper.recordByGL(this, isRecord, false, new OnRecordListener() {
            @Override
            public void onStart() {
                // Photo is disabled while recording and enabled again in onStop.
                ViewUtils.setEnabledByAlpha(buttonPhoto, false);
                buttonReco.setTag(true);
                buttonReco.setBackgroundResource(R.drawable.anim_reco);
                ((AnimationDrawable) buttonReco.getBackground()).start();
                videoTimeChronometer.setVisibility(View.VISIBLE);
                videoTimeChronometer.setBase(SystemClock.elapsedRealtime());//计时器清零
                videoTimeChronometer.start();
            }

            @Override
            public void onStop() {
                ViewUtils.setEnabledByAlpha(buttonPhoto, true);
                buttonReco.setTag(false);
                buttonReco.setBackgroundResource(R.drawable.ic_reco_off);
                videoTimeChronometer.stop();
                videoTimeChronometer.setVisibility(View.GONE);
            }
        });
    }

    /**
     * true shows the sticks and trims and starts the send thread. false hides them and stops the
     * thread unless tracking still needs it.
     */
    private void hideClick(boolean hide) {
        if (hide) {
            buttonHide.setBackgroundResource(R.drawable.ic_show);
            rockerLeft.setVisibility(View.VISIBLE);
            buttonSwitchVideo.setVisibility(View.VISIBLE);
            rockerRight.setVisibility(View.VISIBLE);
            // In plane mode the normal right stick and right trim are hidden, since
            // rockerRightPlane takes their place.
            if (isGuijiMode) {
                rockerRight.setVisibility(View.INVISIBLE);
                trimRight.setVisibility(View.INVISIBLE);
            }
            trimLeft.setVisibility(View.VISIBLE);
            trimRight.setVisibility(isGuijiMode ? View.INVISIBLE : View.VISIBLE);
            trimSide.setVisibility(View.VISIBLE);
            ViewUtils.setEnabledByAlpha(buttonAtmospheric, true);
            // Restores the atmospheric layout when the mode was on before the controls were
            // hidden, re-centring and locking the left stick.
            boolean atmos = (boolean) buttonAtmospheric.getTag();
            if (atmos) {
                rockerLeft.setLock(true);
                rockerLeft.setXV(rockerLeft.getMaxX() / 2);
                rockerLeft.setYV(rockerLeft.getMaxY() / 2);
                rockerLeft.Refresh();
                findViewById(R.id.layout_player_midbnt).setVisibility(View.VISIBLE);
                buttonTofly.setVisibility(View.VISIBLE);
                buttonToland.setVisibility(View.VISIBLE);
                buttonStop.setVisibility(View.VISIBLE);
            }
            // Saved trim positions are loaded only on the first show. The tag 1 marks them as
            // loaded, so later shows keep any changes made since.
            if (trimLeft.getTag() == null) {
                trimLeft.setTag(1);
                trimLeft.setPosition(appSPreferences.getFineTuneLeft());
                trimRight.setPosition(appSPreferences.getFineTuneRight());
                trimSide.setPosition(appSPreferences.getFineTuneSide());
                LogUtils.i(appSPreferences.getFineTuneLeft(), appSPreferences.getFineTuneRight(), appSPreferences
                        .getFineTuneSide());
            }
            // Does nothing if the thread is already running.
            openSendThread();

        } else {
            buttonHide.setBackgroundResource(R.drawable.ic_hide);
            buttonStop.setVisibility(View.INVISIBLE);
            rockerLeft.setVisibility(View.GONE);
            rockerRight.setVisibility(View.GONE);
            buttonSwitchVideo.setVisibility(View.GONE);
            trimLeft.setVisibility(View.GONE);
            trimRight.setVisibility(View.GONE);
            trimSide.setVisibility(View.GONE);
            ViewUtils.setEnabledByAlpha(buttonAtmospheric, false);
            findViewById(R.id.layout_player_midbnt).setVisibility(View.GONE);
            buttonTofly.setVisibility(View.GONE);
            buttonToland.setVisibility(View.GONE);
            // Keeps the thread while tracking is on, because closeSendThread checks trackBtn's
            // tag.
            closeSendThread();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared first so data() is no longer called while the activity is being torn down.
        MyApplication.getInstance().setAnalysisListener(null);
        // Paired with the first-show load in hideClick, so trims persist between sessions.
        appSPreferences.saveFineTuneLeft(trimLeft.getPosition());
        appSPreferences.saveFineTuneRight(trimRight.getPosition());
        appSPreferences.saveFineTuneSide(trimSide.getPosition());
        // Recording is stopped here because a recording started from this screen would otherwise
        // keep running.
        if ((boolean) buttonReco.getTag()) {
            record(false);
        }
        if (mSendThread != null) {
            mSendThread.cancel();
            mSendThread = null;
        }
        if (detectorHandThread != null) {
            detectorHandThread.cancel();
            detectorHandThread = null;
        }
        if (trackThread != null) {
            trackThread.cancel();
            trackThread = null;
        }
        if (trackCalculationThread != null) {
            trackCalculationThread.cancel();
            trackCalculationThread = null;
        }
        gravityUtils.closeGravityControl();
        JNIManage.unLoadDetectorHand();
    }

    /**
     * Makes sure only one SendThread exists, so packets never go out from two loops.
     */
    private void openSendThread() {
        if (mSendThread == null) {
            mSendThread = new SendThread();
            mSendThread.start();
        }
    }

    /**
     * Stops packets only when tracking is off, the controls are hidden and a thread exists. If
     * either tag is true, the thread keeps running.
     */
    private void closeSendThread() {
        if (!(boolean) trackBtn.getTag() && !(boolean) buttonHide.getTag() && mSendThread != null) {
            mSendThread.cancel();
            mSendThread = null;
        }
    }

    /**
     * Builds and sends one control packet every 25 ms while isRun is true. It reads the views,
     * flags and tracking thread from this activity directly, not through the handler.
     */
    private class SendThread extends Thread {

        /**
         * Set false by cancel(). The loop checks it once per pass, so at most one more packet may
         * go out after cancel.
         */
        private boolean isRun = true;

        @Override
        public void run() {
            while (isRun) {
                // A new array each pass, so a packet handed to writeUDPCmd is never changed
                // afterwards.
                byte[] temp = new byte[11];
                int chk = 0;

                temp[0] = (byte) 0xff;
                chk = chk + temp[1];

                temp[1] = (byte) 0x08;
                chk = chk + temp[1];

                // Left vertical axis doubled: 0 to 127 becomes 0 to 254. 127 gives 254, stored as
                // the signed byte -2 but read as 254 unsigned.
                temp[2] = (byte) (rockerLeft.getYV() * 2);
                chk = chk + temp[2];

                // Reversed direction mirrors the axis. An XV of 100 is sent as 127 - 100 = 27.
                if (MyApplication.isContraryDirection())
                    temp[3] = (byte) (rockerLeft.getMaxX() - rockerLeft.getXV());
                else
                    temp[3] = (byte) rockerLeft.getXV();
                chk = chk + temp[3];

                // Tracking drives byte 4 only while sending is on and the right stick sits at 63,
                // its centre, so any manual push overrides it. A distance of 20 gives 127 - 20 =
                // 107, and a missing calculation thread gives 63.
                if (sendTrackData && rockerRight.getYV() == 63) {
                    temp[4] = (byte) (trackCalculationThread == null ? 63 : 127 - trackCalculationThread.getDistance());
                } else if (isGuijiMode) {
                    // The Y axis is inverted for both rockers. A YV of 0 is sent as 127.
                    temp[4] = (byte) (rockerRightPlane.getMaxY() - rockerRightPlane.getYV());
                } else {
                    temp[4] = (byte) (rockerRight.getMaxY() - rockerRight.getYV());
                }
                chk = chk + temp[4];

                if (MyApplication.isContraryDirection()) {
                    if (isGuijiMode)
                        temp[5] = (byte) (rockerRightPlane.getMaxX() - rockerRightPlane.getXV());
                    else
                        temp[5] = (byte) (rockerRight.getMaxX() - rockerRight.getXV());
                } else {
                    if (isGuijiMode)
                        temp[5] = (byte) rockerRightPlane.getXV();
                    else
                        temp[5] = (byte) rockerRight.getXV();
                }
                chk = chk + temp[5];

                // Bytes 4 and 5 are read as unsigned. A value of 96 or more, or 32 or less, on
                // either axis is far enough from centre to trigger the roll, but only while the
                // 360 button is armed.
                if (((temp[4] & 0xff) >= 3 * 32 || (temp[4] & 0xff) <= 1 * 32 || (temp[5] & 0xff) >= 3 * 32 || (
                        temp[5] & 0xff) <= 1 * 32) && (boolean) buttonSwitchVideo.getTag()) {
                    sendRoll = true;
                }
                // Once latched, the roll flag is sent for eleven passes, about 275 ms. The disarm
                // message is posted on the eleventh pass. Without a latch, the flag and count
                // reset on every pass.
                if (sendRoll) {
                    m360RollValue = 1;
                    m360RollValueCount++;
                    if (m360RollValueCount > 10) {
                        myHandler.sendEmptyMessage(NOTIFY_TO_360_ROLL_CLEAN);
                        sendRoll = false;
                    }
                } else {
                    m360RollValue = 0;
                    m360RollValueCount = 0;
                }


                // While sending tracking data, the rotation comes from the calculation thread. It
                // falls back to 16 when that thread is null.
                if (sendTrackData) {
                    temp[6] = (byte) (trackCalculationThread == null ? 16 : trackCalculationThread.getRotateTrim());
                } else {
                    temp[6] = (byte) trimLeft.getPosition();
                }

                // Bit 7 carries the atmospheric mode. Clearing it otherwise makes sure a large
                // trim value cannot set it.
                if ((boolean) buttonAtmospheric.getTag()) {
                    temp[6] |= 0x80;
                } else {
                    temp[6] &= 0x7F;
                }
                // Bit 6 carries the one-second calibration pulse.
                temp[6] |= (byte) (mCalibrationValue << 6);
                chk = chk + temp[6];

                // The side trim is sent inverted, as its maximum minus its position.
                temp[7] = (byte) (trimSide.getMax() - trimSide.getPosition());
                chk = chk + temp[7];

                temp[8] = (byte) trimRight.getPosition();
                chk = chk + temp[8];

                // Bit layout of byte 9: speed 0 to 2 in bits 0 and 1, roll in bit 2, headless in
                // bit 4, stop in bit 5, take-off in bit 6, landing in bit 7.
                temp[9] = (byte) mSpeedValue;
                temp[9] |= (byte) (m360RollValue << 2);
                temp[9] |= (byte) (mNoHeadValue << 4);
                temp[9] |= (byte) (mStopValue << 5);
                temp[9] |= (byte) (mToFlyValue << 6);
                temp[9] |= (byte) (mToLandValue << 7);
                chk = chk + temp[9];

                // The last byte is 255 minus the running sum chk, cast to a byte, so only its low
                // 8 bits are sent.
                temp[10] = (byte) (255 - chk);
                MyApplication.getInstance().writeUDPCmd(temp);

                try {
                    // An interrupt from cancel() ends the sleep early. The exception is only
                    // printed, and the loop then exits because isRun is false.
                    Thread.sleep(25);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Clears the flag before interrupting, so the loop sees false when it wakes from the
         * sleep.
         */
        public void cancel() {
            isRun = false;
            interrupt();
        }

        public boolean getRun() {
            return isRun;
        }
    }

    @Override
    public void data(int what, byte[] bytes) {
        switch (what) {
            case SwitchType.NOTIFY_REMOTE_RECORD_START:
                record(true);
                break;
            case SwitchType.NOTIFY_REMOTE_RECORD_STOP:
                record(false);
                break;
            case SwitchType.NOTIFY_REMOTE_RECORD:
                record(!(boolean) buttonReco.getTag());
                break;
            case SwitchType.NOTIFY_REMOTE_PHOTO:
                photograph();
                break;
        }
    }
}
