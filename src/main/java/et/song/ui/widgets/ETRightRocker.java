package et.song.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The control screen's right stick: ETLeftRocker has every member it needs.
 */
public class ETRightRocker extends ETLeftRocker {

    public ETRightRocker(Context context) {
        super(context);
    }

    public ETRightRocker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
