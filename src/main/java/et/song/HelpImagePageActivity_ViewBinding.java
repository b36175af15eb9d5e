/*
 * Binds HelpImagePageActivity's pager, back button and indicator from its layout and clears them
 * on unbind. Lookups throw if an id is missing or a view has the wrong class. unbind may run only
 * once, because a second call throws IllegalStateException.
 */
package et.song;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valdelix.baselibrary.widgets.CustomButton;
import com.valdelix.baselibrary.widgets.IndicatorView;

import et.song.vspfv.R;

public class HelpImagePageActivity_ViewBinding implements Unbinder {
  private HelpImagePageActivity target;

  @UiThread
  public HelpImagePageActivity_ViewBinding(HelpImagePageActivity target) {
    // Searches from the decor view, so the activity's content view must be set before this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public HelpImagePageActivity_ViewBinding(HelpImagePageActivity target, View source) {
    this.target = target;

    target.contentVp = Utils.findRequiredViewAsType(source, R.id.content_vp, "field 'contentVp'", ViewPager.class);
    target.backBtn = Utils.findRequiredViewAsType(source, R.id.back_btn, "field 'backBtn'", CustomButton.class);
    target.indicatorView = Utils.findRequiredViewAsType(source, R.id.indicatorView, "field 'indicatorView'", IndicatorView.class);
  }

  /**
   * Subclasses overriding unbind must call this implementation.
   */
  @Override
  @CallSuper
  public void unbind() {
    HelpImagePageActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target reference is cleared before the fields, so a repeated unbind is caught by the
    // check above.
    this.target = null;

    target.contentVp = null;
    target.backBtn = null;
    target.indicatorView = null;
  }
}
