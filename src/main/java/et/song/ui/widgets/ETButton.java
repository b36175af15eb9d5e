package et.song.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.valdelix.baselibrary.widgets.CustomButton;

/**
 * The control screen's button: the base library's CustomButton under the app's name.
 */
public class ETButton extends CustomButton {

    public ETButton(Context context) {
        super(context);
    }

    public ETButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
