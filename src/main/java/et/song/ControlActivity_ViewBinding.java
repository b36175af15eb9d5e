/*
 * Connects ControlActivity's view fields to views in its layout and clears them again. The
 * one-argument constructor searches from the window's decor view. The two-argument one looks up
 * each id in the given source view, checks its type and stores it on the activity. unbind nulls
 * the same fields and drops the reference to the activity. A second unbind throws
 * IllegalStateException, so it may be called only once per binding.
 */
package et.song;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valdelix.baselibrary.widgets.CustomButton;
import com.valdelix.baselibrary.widgets.TrimView;
import com.valdelix.baselibrary.widgets.VerticalTrimView;

import et.song.ui.widgets.ETButton;
import et.song.ui.widgets.ETLeftRocker;
import et.song.ui.widgets.ETPlaneRocker;
import et.song.ui.widgets.ETRightRocker;
import et.song.vspfv.R;

public class ControlActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; null marks a binding that has already been cleared.
   */
  private ControlActivity target;

  @UiThread
  public ControlActivity_ViewBinding(ControlActivity target) {
    // Uses the window's decor view as the search root, so the activity's content view must already
    // be set or every required lookup fails.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ControlActivity_ViewBinding(ControlActivity target, View source) {
    this.target = target;

    // Each required lookup throws if the id is missing from the source view or the view found is
    // not of the named class; the quoted field text is used in that error.
    target.imageBg = Utils.findRequiredViewAsType(source, R.id.imageBg, "field 'imageBg'", ImageView.class);
    target.rockerRightPlane = Utils.findRequiredViewAsType(source, R.id.rocker_right_plane, "field 'rockerRightPlane'", ETPlaneRocker.class);
    target.trimLeft = Utils.findRequiredViewAsType(source, R.id.trim_left, "field 'trimLeft'", TrimView.class);
    target.buttonStop = Utils.findRequiredViewAsType(source, R.id.button_stop, "field 'buttonStop'", ETButton.class);
    target.trimRight = Utils.findRequiredViewAsType(source, R.id.trim_right, "field 'trimRight'", TrimView.class);
    // topBg is bound without a class check, so any view type at top_bg is accepted.
    target.topBg = Utils.findRequiredView(source, R.id.top_bg, "field 'topBg'");
    target.buttonBack = Utils.findRequiredViewAsType(source, R.id.button_back, "field 'buttonBack'", ETButton.class);
    target.buttonPhoto = Utils.findRequiredViewAsType(source, R.id.button_photo, "field 'buttonPhoto'", ETButton.class);
    target.buttonReco = Utils.findRequiredViewAsType(source, R.id.button_reco, "field 'buttonReco'", ETButton.class);
    target.buttonAlbum = Utils.findRequiredViewAsType(source, R.id.button_album, "field 'buttonAlbum'", ETButton.class);
    target.buttonSpeed = Utils.findRequiredViewAsType(source, R.id.button_speed, "field 'buttonSpeed'", ETButton.class);
    target.buttonAtmospheric = Utils.findRequiredViewAsType(source, R.id.button_atmospheric, "field 'buttonAtmospheric'", ETButton.class);
    target.buttonG = Utils.findRequiredViewAsType(source, R.id.button_g, "field 'buttonG'", ETButton.class);
    target.buttonHide = Utils.findRequiredViewAsType(source, R.id.button_hide, "field 'buttonHide'", ETButton.class);
    target.buttonHidemore = Utils.findRequiredViewAsType(source, R.id.button_hidemore, "field 'buttonHidemore'", ETButton.class);
    // The left and right rockers use their own classes, separate from the ETPlaneRocker bound to
    // rocker_right_plane; the layout must declare these exact types.
    target.rockerLeft = Utils.findRequiredViewAsType(source, R.id.rocker_left, "field 'rockerLeft'", ETLeftRocker.class);
    target.rockerRight = Utils.findRequiredViewAsType(source, R.id.rocker_right, "field 'rockerRight'", ETRightRocker.class);
    target.buttonSwitchVideo = Utils.findRequiredViewAsType(source, R.id.button_switch_video, "field 'buttonSwitchVideo'", ETButton.class);
    target.buttonGuiji = Utils.findRequiredViewAsType(source, R.id.button_guiji, "field 'buttonGuiji'", ETButton.class);
    // trim_side must be a VerticalTrimView while trim_left and trim_right are TrimView, or binding
    // throws.
    target.trimSide = Utils.findRequiredViewAsType(source, R.id.trim_side, "field 'trimSide'", VerticalTrimView.class);
    target.buttonRev = Utils.findRequiredViewAsType(source, R.id.button_rev, "field 'buttonRev'", ETButton.class);
    target.button3d = Utils.findRequiredViewAsType(source, R.id.button_3d, "field 'button3d'", ETButton.class);
    target.buttonNohead = Utils.findRequiredViewAsType(source, R.id.button_nohead, "field 'buttonNohead'", ETButton.class);
    target.buttonGRight = Utils.findRequiredViewAsType(source, R.id.button_g_right, "field 'buttonGRight'", ETButton.class);
    target.buttonToland = Utils.findRequiredViewAsType(source, R.id.button_toland, "field 'buttonToland'", ETButton.class);
    target.buttonTofly = Utils.findRequiredViewAsType(source, R.id.button_tofly, "field 'buttonTofly'", ETButton.class);
    target.progressBar1 = Utils.findRequiredViewAsType(source, R.id.progressBar1, "field 'progressBar1'", ProgressBar.class);
    target.handCountDownTv = Utils.findRequiredViewAsType(source, R.id.hand_count_down_tv, "field 'handCountDownTv'", TextView.class);
    target.videoTimeChronometer = Utils.findRequiredViewAsType(source, R.id.video_time_chronometer, "field 'videoTimeChronometer'", Chronometer.class);
    // The track and hand-detection buttons are CustomButton rather than ETButton, so their layout
    // classes must match these.
    target.trackBtn = Utils.findRequiredViewAsType(source, R.id.track_btn, "field 'trackBtn'", CustomButton.class);
    target.trackGoBtn = Utils.findRequiredViewAsType(source, R.id.track_go_btn, "field 'trackGoBtn'", CustomButton.class);
    target.logcatTv = Utils.findRequiredViewAsType(source, R.id.logcat_tv, "field 'logcatTv'", TextView.class);
    target.detectorHandBtn = Utils.findRequiredViewAsType(source, R.id.detector_hand_btn, "field 'detectorHandBtn'", CustomButton.class);
  }

  /**
   * Subclasses overriding unbind must call this implementation.
   */
  @Override
  @CallSuper
  public void unbind() {
    // Taking a local copy and nulling the field before clearing makes any repeated unbind throw
    // instead of running twice.
    ControlActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing each field releases the views from the activity; every field set in the constructor
    // needs a matching null here.
    target.imageBg = null;
    target.rockerRightPlane = null;
    target.trimLeft = null;
    target.buttonStop = null;
    target.trimRight = null;
    target.topBg = null;
    target.buttonBack = null;
    target.buttonPhoto = null;
    target.buttonReco = null;
    target.buttonAlbum = null;
    target.buttonSpeed = null;
    target.buttonAtmospheric = null;
    target.buttonG = null;
    target.buttonHide = null;
    target.buttonHidemore = null;
    target.rockerLeft = null;
    target.rockerRight = null;
    target.buttonSwitchVideo = null;
    target.buttonGuiji = null;
    target.trimSide = null;
    target.buttonRev = null;
    target.button3d = null;
    target.buttonNohead = null;
    target.buttonGRight = null;
    target.buttonToland = null;
    target.buttonTofly = null;
    target.progressBar1 = null;
    target.handCountDownTv = null;
    target.videoTimeChronometer = null;
    target.trackBtn = null;
    target.trackGoBtn = null;
    target.logcatTv = null;
    target.detectorHandBtn = null;
  }
}
