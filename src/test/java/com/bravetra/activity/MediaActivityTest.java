/*
 * Drives the three album screens under Robolectric on real files with set sizes and modified
 * times, and checks through the visible lists and started intents how each screen scans, orders,
 * edits, shares and deletes. The static helpers are shared with AlbumRulesTest: file makes the
 * input, fragment and loaded wait for a screen's list, texts reads it back, and click,
 * confirmDelete and sharedStreams act and inspect the result. Each action is followed by idling
 * the main looper, so that work the screens post there has run before the asserts.
 */
package com.bravetra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravetra.R;
import com.bravetra.entity.Setting;
import com.bravetra.fragment.PhotoFragment;
import com.bravetra.fragment.VideoFragment;
import com.bravetra.fragment.VideoGridFragment;
import com.bravetra.view.RefreshLayout;

import et.song.MainActivity;
import et.song.MyApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The three album screens, each run on files made in a temporary folder. */
@RunWith(RobolectricTestRunner.class)
public class MediaActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the given number of zero bytes, so a count of zero makes an empty file, then sets the
     * modified time the screens order by. Only the relative order of these times matters in the
     * tests.
     */
    public static File file(File dir, String name, int bytes, long modified) throws IOException {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[bytes]);
        }
        f.setLastModified(modified);
        return f;
    }

    /**
     * Returns the first attached fragment of the given type; a screen without one fails the test
     * with an AssertionError that names the type.
     */
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Runs the main looper until the fragment's scan thread has handed its list over. */
    public static RecyclerView loaded(Fragment fragment) throws InterruptedException {
        // Polls at most 500 times, each with a 10 ms sleep and 10 ms of looper time, so about five
        // seconds while the layout still shows refreshing. The extra 500 ms lets updates posted
        // after it stops reach the list.
        RefreshLayout refresh = fragment.getView().findViewById(R.id.refresh_layout);
        for (int i = 0; i < 500 && refresh.isRefreshing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return fragment.getView().findViewById(R.id.content_rv);
    }

    /**
     * Reads the given view's text at every adapter position in order. Each position needs a bound
     * view holder, so the lists in these tests are short enough to be laid out whole.
     */
    public static List<String> texts(RecyclerView rv, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            texts.add(String.valueOf(((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(id)).getText()));
        }
        return texts;
    }

    /**
     * Clicks a view found in the activity, then runs everything queued on the main looper.
     */
    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the delete confirmation, presses its positive button and idles, so the deletion has
     * run when this returns. The latest dialog must be the one the delete click showed.
     */
    public static AlertDialog confirmDelete(Activity activity) {
        click(activity, R.id.delete_layout);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /**
     * The share must be a chooser wrapping one ACTION_SEND_MULTIPLE intent of the given MIME type.
     * Returns its stream URIs in the order they were added.
     */
    public static ArrayList<Uri> sharedStreams(Activity activity, String type) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(type, send.getType());
        return send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void launcherAlbumShowsBothKindsEditsSharesDeletesAndGoesBack() throws Exception {
        // The launcher's content holds a row of buttons. The one labelled Album must start
        // MediaActivity, and that started intent is reused to open the album.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup buttons = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if ("Album".contentEquals(((TextView) buttons.getChildAt(i)).getText())) {
                buttons.getChildAt(i).performClick();
            }
        }
        Intent album = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), album.getComponent().getClassName());
        // These files go into the app's save folder, which the launcher's album reads, not into
        // the temporary folder.
        File dir = new File(MyApplication.SAVE_PATH);
        File old = file(dir, "old.jpg", 10, 1000000L);
        File newest = file(dir, "new.PNG", 10, 3000000L);
        File mid = file(dir, "mid.bmp", 10, 2000000L);
        File empty = file(dir, "empty.jpg", 0, 4000000L);
        File text = file(dir, "notes.txt", 10, 5000000L);
        File video = file(dir, "clip.mp4", 2048, 2000000L);
        ActivityController<MediaActivity> c = Robolectric.buildActivity(MediaActivity.class, album).setup();
        MediaActivity activity = c.get();

        RecyclerView photos = loaded(fragment(activity, PhotoFragment.class));
        // Only non-empty image files are listed, newest first and whatever the case of the
        // extension: new (3000000), mid (2000000), old (1000000). The scan deletes the zero-byte
        // empty.jpg and leaves notes.txt out.
        assertEquals(Arrays.asList("new.PNG", "mid.bmp", "old.jpg"), texts(photos, R.id.name_tv));
        assertEquals(7, ((GridLayoutManager) photos.getLayoutManager()).getSpanCount());
        assertFalse(empty.exists());
        RecyclerView videos = loaded(fragment(activity, VideoFragment.class));
        assertEquals(Arrays.asList("clip.mp4"), texts(videos, R.id.name_tv));
        // 2048 bytes divided by 1024 gives 2, shown with two decimals and KB.
        assertEquals(Arrays.asList("2.00KB"), texts(videos, R.id.size_tv));
        assertFalse(texts(videos, R.id.date_tv).get(0).isEmpty());

        // Edit mode shows the edit bar, turns the button into Cancel and blocks both tabs and
        // pager, so the pager does not consume the touch given to it.
        click(activity, R.id.edit_tv);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.album_edit_layout).getVisibility());
        assertEquals("Cancel", ((TextView) activity.findViewById(R.id.edit_tv)).getText().toString());
        assertFalse(activity.findViewById(R.id.tabStrip).isEnabled());
        long now = SystemClock.uptimeMillis();
        assertFalse(activity.findViewById(R.id.mViewPager).onTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0)));

        // Select all takes only the photos of the current tab, and the share lists them in display
        // order.
        click(activity, R.id.select_all_layout);
        click(activity, R.id.share_layout);
        assertEquals(Arrays.asList(Uri.fromFile(newest), Uri.fromFile(mid), Uri.fromFile(old)),
                sharedStreams(activity, "image/*"));
        confirmDelete(activity);
        assertFalse(newest.exists() || mid.exists() || old.exists());
        // Deleting on the photo tab leaves the text file and the video in place, empties the photo
        // list and leaves edit mode.
        assertTrue(text.exists() && video.exists());
        assertEquals(0, photos.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.album_edit_layout).getVisibility());
        assertTrue(activity.findViewById(R.id.tabStrip).isEnabled());

        // Back from the album only finishes the screen; it starts no other screen.
        click(activity, R.id.img_back);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
        c.pause().stop().destroy();
    }

    @Test
    public void photoScreenEntersEditByLongPressAndDeletesTheSelectedPhoto() throws Exception {
        // Here the photo screen gets the temporary folder, with Activity.class as the screen to
        // return to.
        File dir = tmp.getRoot();
        File kept = file(dir, "a.jpg", 10, 1000000L);
        File pressed = file(dir, "b.jpg", 10, 2000000L);
        file(dir, "clip.mp4", 10, 3000000L);
        Context ctx = RuntimeEnvironment.getApplication();
        ActivityController<MediaPhotoActivity> c = Robolectric.buildActivity(MediaPhotoActivity.class,
                MediaPhotoActivity.intent(ctx, Activity.class, dir.getPath())).setup();
        MediaPhotoActivity activity = c.get();
        RecyclerView photos = loaded(fragment(activity, PhotoFragment.class));
        // b.jpg is newer, so it comes first; the video in the folder is not listed.
        assertEquals(Arrays.asList("b.jpg", "a.jpg"), texts(photos, R.id.name_tv));

        // A long press on a photo enters edit mode with that photo selected, which the later
        // delete confirms by removing only b.jpg.
        photos.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_civ).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cancel", ((TextView) activity.findViewById(R.id.edit_btn)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.album_edit_layout).getVisibility());

        confirmDelete(activity);
        assertFalse(pressed.exists());
        assertTrue(kept.exists());
        assertEquals(Arrays.asList("a.jpg"), texts(photos, R.id.name_tv));
        assertEquals("Edit", ((TextView) activity.findViewById(R.id.edit_btn)).getText().toString());

        // Back starts the class passed to intent and finishes the photo screen.
        activity.onBackPressed();
        assertEquals(Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        c.pause().stop().destroy();
    }

    @Test
    public void videoScreenShowsTheVideoGridAndSharesAllVideos() throws Exception {
        File dir = tmp.getRoot();
        file(dir, "a.mp4", 10, 1000000L);
        file(dir, "b.avi", 10, 2000000L);
        file(dir, "c.MOV", 10, 3000000L);
        file(dir, "d.h264", 10, 4000000L);
        file(dir, "e.jpg", 10, 5000000L);
        new File(dir, "sub.mp4").mkdir();
        // Setting.gridVideo is static and selects VideoGridFragment instead of VideoFragment, so
        // it is reset in finally for the other tests.
        Setting.gridVideo = true;
        try {
            Context ctx = RuntimeEnvironment.getApplication();
            ActivityController<MediaVideoActivity> c = Robolectric.buildActivity(MediaVideoActivity.class,
                    MediaVideoActivity.intent(ctx, null, dir.getPath())).setup();
            MediaVideoActivity activity = c.get();
            RecyclerView videos = loaded(fragment(activity, VideoGridFragment.class));
            // All four video types are listed newest first, whatever their case. e.jpg and the
            // directory named sub.mp4 are not listed.
            assertEquals(Arrays.asList("d.h264", "c.MOV", "b.avi", "a.mp4"), texts(videos, R.id.name_tv));

            click(activity, R.id.edit_btn);
            click(activity, R.id.select_all_layout);
            click(activity, R.id.share_layout);
            assertEquals(4, sharedStreams(activity, "video/*").size());
            c.pause().stop().destroy();
        } finally {
            Setting.gridVideo = false;
        }
    }
}
