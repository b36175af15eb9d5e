/*
 * Pins down the rules the album screens share, reusing MediaActivityTest's helpers on files in a
 * temporary folder. It covers what a rescan lists and deletes, how taps and select all build the
 * selection that delete acts on, what share and delete do with nothing selected, and which
 * activity a tapped video starts. Each test builds one screen, acts through clicks and looper
 * idling, and reads the result from the list, the adapter's selection, toasts and started intents.
 */
package com.bravetra.fragment;

import static com.bravetra.activity.MediaActivityTest.click;
import static com.bravetra.activity.MediaActivityTest.confirmDelete;
import static com.bravetra.activity.MediaActivityTest.file;
import static com.bravetra.activity.MediaActivityTest.fragment;
import static com.bravetra.activity.MediaActivityTest.loaded;
import static com.bravetra.activity.MediaActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import com.bravetra.R;
import com.bravetra.activity.MediaActivity;
import com.bravetra.activity.MediaPhotoActivity;
import com.bravetra.activity.MediaVideoActivity;
import com.bravetra.adapter.ImageAdapter;
import com.bravetra.entity.Setting;
import com.bravetra.view.RefreshLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** The rules the album screens rest on: the scan, the selection, the empty selection, the players. */
@RunWith(RobolectricTestRunner.class)
public class AlbumRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Clicks one particular item's view, since several list items share the same id, then runs the
     * queued main-looper work.
     */
    private static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refreshRescansOnlyTopLevelVideosNewestFirstAndIsOffWhileEditing() throws Exception {
        File dir = tmp.getRoot();
        file(dir, "a.mp4", 10, 1000000L);
        MediaVideoActivity activity = Robolectric.buildActivity(MediaVideoActivity.class,
                MediaVideoActivity.intent(ctx, null, dir.getPath())).setup().get();
        VideoFragment fragment = fragment(activity, VideoFragment.class);
        // The first scan sees only a.mp4. The files below are added after it, so they appear only
        // if the refresh scans again.
        assertEquals(Arrays.asList("a.mp4"), texts(loaded(fragment), R.id.name_tv));

        file(dir, "B.H264", 1536, 3000000L);
        file(dir, "c.avi ", 10, 2000000L);
        File empty = file(dir, "d.mov", 0, 4000000L);
        file(dir, "e.txt", 10, 5000000L);
        new File(dir, "f.mp4").mkdir();
        new File(dir, "f.mp4/g.mp4").createNewFile();
        RefreshLayout refresh = fragment.getView().findViewById(R.id.refresh_layout);
        // With the layout set to refreshing, loaded waits until the rescan turns refreshing off
        // before it reads the list.
        refresh.setRefreshing(true);
        RecyclerView rv = loaded(fragment);
        // The order follows modified time: B.H264 (3000000), "c.avi " (2000000), a.mp4 (1000000).
        // The upper-case extension and the name ending in a space both count. The empty d.mov is
        // deleted, e.txt is left out, and the g.mp4 inside the directory f.mp4 is not found.
        assertEquals(Arrays.asList("B.H264", "c.avi ", "a.mp4"), texts(rv, R.id.name_tv));
        // 1536 divided by 1024 is 1.5, shown as 1.50KB.
        assertEquals("1.50KB", texts(rv, R.id.size_tv).get(0));
        assertFalse(empty.exists());

        // Pull to refresh is off in edit mode and comes back on when edit mode is left.
        click(activity, R.id.edit_btn);
        assertFalse(refresh.isEnabled());
        click(activity, R.id.edit_btn);
        assertTrue(refresh.isEnabled());
    }

    @Test
    public void selectionFollowsTapsAndSelectAllAndDeleteRemovesExactlyIt() throws Exception {
        File dir = tmp.getRoot();
        File a = file(dir, "a.jpg", 10, 1000000L);
        File b = file(dir, "b.jpg", 10, 2000000L);
        File c = file(dir, "c.jpg", 10, 3000000L);
        MediaPhotoActivity activity = Robolectric.buildActivity(MediaPhotoActivity.class,
                MediaPhotoActivity.intent(ctx, null, dir.getPath())).setup().get();
        // The list is newest first, so positions 0, 1 and 2 hold c.jpg, b.jpg and a.jpg.
        RecyclerView rv = loaded(fragment(activity, PhotoFragment.class));
        ImageAdapter adapter = (ImageAdapter) rv.getAdapter();

        click(activity, R.id.edit_btn);
        // In edit mode, a tap on a photo adds it to the selection.
        tap(rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_civ));
        assertEquals(1, adapter.getSelectData().size());
        // Select all with only part selected selects and checks every photo. Pressed again with
        // everything selected, it clears both the selection and the boxes.
        click(activity, R.id.select_all_layout);
        assertEquals(3, adapter.getSelectData().size());
        CheckBox box = rv.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.select_cb);
        assertTrue(box.isChecked());
        click(activity, R.id.select_all_layout);
        assertEquals(0, adapter.getSelectData().size());
        assertFalse(box.isChecked());

        // Taps c.jpg, then a.jpg, then c.jpg again; the second tap on the same photo removes it,
        // which leaves only a.jpg selected.
        tap(rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_civ));
        tap(rv.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.image_civ));
        tap(rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_civ));
        assertEquals(Arrays.asList(a), Arrays.asList(adapter.getSelectData().get(0).getFile()));
        // The delete removes a.jpg alone, keeps the rest in order and empties the selection.
        confirmDelete(activity);
        assertFalse(a.exists());
        assertTrue(b.exists() && c.exists());
        assertEquals(Arrays.asList("c.jpg", "b.jpg"), texts(rv, R.id.name_tv));
        assertEquals(0, adapter.getSelectData().size());
    }

    @Test
    public void shareOrDeleteWithNothingSelectedOnlyToasts() throws Exception {
        File dir = tmp.getRoot();
        File video = file(dir, "a.mp4", 10, 1000000L);
        MediaActivity activity = Robolectric.buildActivity(MediaActivity.class,
                MediaActivity.intent(ctx, dir.getPath())).setup().get();
        loaded(fragment(activity, VideoFragment.class));
        View tabs = activity.findViewById(R.id.tabStrip);
        // A tap at three quarters of the tab strip's width lands in the second tab, index 1, and
        // switches the pager to the video page.
        long now = SystemClock.uptimeMillis();
        tabs.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, tabs.getWidth() * 0.75f, 5, 0));
        tabs.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, tabs.getWidth() * 0.75f, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((android.support.v4.view.ViewPager) activity.findViewById(R.id.mViewPager)).getCurrentItem());

        // In edit mode with nothing selected, share and delete each show only the toast: no
        // chooser opens, no confirmation dialog appears, and the file stays.
        click(activity, R.id.edit_tv);
        click(activity, R.id.share_layout);
        assertEquals("Please select the files first", ShadowToast.getTextOfLatestToast());
        // Reset so that the next assertion sees the delete's own toast and not the share's.
        ShadowToast.reset();
        click(activity, R.id.delete_layout);
        assertEquals("Please select the files first", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(video.exists());
    }

    @Test
    public void aTappedVideoOpensInTheSettingPlayerOrElseTheSystemViewer() throws Exception {
        File dir = tmp.getRoot();
        File avi = file(dir, "a.avi", 10, 1000000L);
        File mp4 = file(dir, "b.mp4", 10, 2000000L);
        MediaVideoActivity activity = Robolectric.buildActivity(MediaVideoActivity.class,
                MediaVideoActivity.intent(ctx, null, dir.getPath())).setup().get();
        // b.mp4 is newer, so it is at position 0 and a.avi at position 1.
        RecyclerView rv = loaded(fragment(activity, VideoFragment.class));

        tap(rv.findViewHolderForAdapterPosition(0).itemView);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(mp4), view.getData());
        assertEquals("video/*", view.getType());

        // The player classes are static settings. Any activity class works here, because only the
        // started component and its VIDEO_URL extra are checked, and finally clears them for the
        // other tests.
        Setting.mp4PlayActivity = MediaPhotoActivity.class;
        Setting.h264PlayActivity = MediaActivity.class;
        try {
            tap(rv.findViewHolderForAdapterPosition(0).itemView);
            Intent player = shadowOf(activity).getNextStartedActivity();
            assertEquals(MediaPhotoActivity.class.getName(), player.getComponent().getClassName());
            assertEquals(mp4.getAbsolutePath(), player.getStringExtra("VIDEO_URL"));
            // The .avi file goes to the class set as h264PlayActivity, not to the mp4 player.
            tap(rv.findViewHolderForAdapterPosition(1).itemView);
            player = shadowOf(activity).getNextStartedActivity();
            assertEquals(MediaActivity.class.getName(), player.getComponent().getClassName());
            assertEquals(avi.getAbsolutePath(), player.getStringExtra("VIDEO_URL"));
        } finally {
            Setting.mp4PlayActivity = null;
            Setting.h264PlayActivity = null;
        }
    }
}
