/*
 * Opens HelpImagePageActivity and checks that its five-page ViewPager moves the row of indicator
 * dots with the page. It then checks that the back button plays the button sound and finishes the
 * activity. focused() finds the dot whose background was created from indicator_focused, asserts
 * that no second dot has it, and returns -1 when none does.
 */
package et.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.valdelix.baselibrary.utils.SoundPoolUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import et.song.vspfv.R;

@RunWith(RobolectricTestRunner.class)
public class HelpImagePageActivityTest {

    private static int focused(HelpImagePageActivity activity) {
        int found = -1;
        for (int i = 0; i < activity.indicatorView.getChildCount(); i++) {
            View dot = activity.indicatorView.getChildAt(i);
            if (shadowOf(dot.getBackground()).getCreatedFromResId() == R.drawable.indicator_focused) {
                // A second focused dot fails here, because found is already set.
                assertEquals("one page focused", -1, found);
                found = i;
            }
        }
        return found;
    }

    @Test
    public void pagingMovesTheIndicatorAndBackClosesWithAClick() {
        HelpImagePageActivity activity = Robolectric.buildActivity(HelpImagePageActivity.class).setup().get();
        assertEquals(5, activity.contentVp.getAdapter().getCount());
        assertEquals(5, activity.indicatorView.getChildCount());
        // The first page is focused on opening.
        assertEquals(0, focused(activity));

        activity.contentVp.setCurrentItem(3);
        assertEquals(3, focused(activity));

        activity.backBtn.performClick();
        // Reports R.raw.button as loaded to the shadow SoundPool, after which the play check finds
        // it.
        shadowOf(SoundPoolUtil.getInstance()).notifyResourceLoaded(R.raw.button, true);
        assertTrue(shadowOf(SoundPoolUtil.getInstance()).wasResourcePlayed(R.raw.button));
        assertTrue(activity.isFinishing());
    }
}
