/*
 * Shows a modal loading dialog whose content is a centred sync icon rotating continuously, built
 * in code rather than from a layout. The Back key is swallowed, so the dialog stays up until code
 * dismisses it.
 */
package et.song.ui.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import et.song.vspfv.R;

public class ETLoadDialog extends Dialog {

	Context mContext;
	
	public ETLoadDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
		
		init();
	}

	public ETLoadDialog(Context context) {
		super(context);
		mContext = context;
		
		init();
	}
	
	private void init() {
		LinearLayout root = new LinearLayout(mContext);
		root.setMinimumHeight(48);
		root.setGravity(Gravity.CENTER);
		root.setOrientation(LinearLayout.HORIZONTAL);
		
		ImageView view = new ImageView(mContext);
		view.setImageResource(android.R.drawable.stat_notify_sync_noanim);
		// A linear interpolator keeps the repeating rotation at constant speed with no easing at
		// each turn.
		Animation a = AnimationUtils.loadAnimation(mContext, R.anim.rotate_repeat);
		a.setInterpolator(new LinearInterpolator());
		view.setAnimation(a);
		root.addView(view);
		
		this.setContentView(root);		
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes Back, so pressing it never closes the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

}
