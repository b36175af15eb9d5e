/*
 * Checks four dialogs under Robolectric: the device-check dialog an activity opens and closes, a
 * password dialog that passes typed text to its listener, a loading dialog with an endless spin
 * that back does not close, and a message dialog that shows text set after it opened. Each test
 * builds its own activity, shows the dialog and reads its views by id.
 */
package com.valdelix.baselibrary.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.TextView;

import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.base.BaseActivity;

import et.song.ui.widgets.ETLoadDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DialogsTest {

    @Test
    public void checkDialogShowsItsMessage() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        activity.showCheckDialog(false);
        // ShadowDialog.getLatestDialog returns the dialog shown most recently, so it is read right
        // after showCheckDialog, before any other dialog opens.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CustomDialog && dialog.isShowing());
        TextView title = dialog.findViewById(R.id.title_tv);
        assertEquals(activity.getString(R.string.check_device), title.getText().toString());
        activity.dismissCheckDialog();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void passwordDialogHandsOnWhatWasTyped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the anonymous listener store the password, since a local that
        // an inner class captures must be effectively final.
        final String[] input = new String[1];
        PasswordDialog dialog = new PasswordDialog(activity).setOnInputListener(new PasswordDialog.OnInputListener() {
            @Override
            public void onInput(String password) {
                input[0] = password;
            }
        });
        dialog.show();
        TextView confirm = dialog.findViewById(R.id.confirm_btn);
        // The confirm button stays disabled while the field is empty and is enabled once text is
        // set; its click passes "1234" on and dismisses the dialog.
        assertFalse(confirm.isEnabled());
        ((EditText) dialog.findViewById(R.id.content_et)).setText("1234");
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        assertEquals("1234", input[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void loadDialogSpinsAndIgnoresBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ETLoadDialog dialog = new ETLoadDialog(activity);
        dialog.show();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        ViewGroup content = dialog.findViewById(android.R.id.content);
        // The spinning view is found by position, as the first child of the content's first child,
        // so a change to the dialog's view tree breaks this lookup.
        Animation spin = ((ViewGroup) content.getChildAt(0)).getChildAt(0).getAnimation();
        assertNotNull(spin);
        assertEquals(Animation.INFINITE, spin.getRepeatCount());
        // Back is sent as a down and an up event, as a real key press is; the dialog is still
        // showing after both.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void customDialogShowsAMessageSetWhileShown() {
        CustomDialog dialog = new CustomDialog(Robolectric.buildActivity(Activity.class).setup().get());
        dialog.show();
        TextView title = dialog.findViewById(R.id.title_tv);
        // The title is hidden until a message is set; setMessage on a dialog already shown makes
        // it visible with the text.
        assertEquals(View.GONE, title.getVisibility());
        dialog.setMessage("No drone");
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("No drone", title.getText().toString());
    }
}
