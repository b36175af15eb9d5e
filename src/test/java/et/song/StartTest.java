/*
 * Checks that MyApplication is the application instance and that the launcher intent resolves to
 * MainActivity. It also checks that MainActivity's Help button asks to start
 * HelpImagePageActivity, read from the recorded intent without launching it. button() finds a
 * button by its text and is also used by LaunchApp.
 */
package et.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static Button button(MainActivity activity, String text) {
        // Requires the content view's first child to be a LinearLayout whose children are all
        // Buttons; any other child throws ClassCastException.
        LinearLayout layout = (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            Button button = (Button) layout.getChildAt(i);
            // Returns the first button whose text matches; none matching ends in an AssertionError
            // that names the text.
            if (text.contentEquals(button.getText()))
                return button;
        }
        throw new AssertionError("no button " + text);
    }

    @Test
    public void theLauncherOfMyApplicationOpensTheHelpPages() {
        assertSame(MyApplication.getInstance(), RuntimeEnvironment.getApplication());

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        button(activity, "Help").performClick();
        assertEquals(HelpImagePageActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
