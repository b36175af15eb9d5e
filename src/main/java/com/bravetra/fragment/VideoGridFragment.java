/*
 * Shows the video files in the save folder as a seven-column grid and lets the user share or
 * delete a selection of them. A pull to refresh calls loadFile, which scans Setting.savePath on a
 * worker thread, builds one AlbumBean per non-empty video with its duration, and posts the list to
 * myHandler. The handler ends the refreshing state and hands the list to the adapter. Edit mode
 * runs through EditListenerUtils: this fragment registers in onViewCreated and unregisters in
 * onDestroyView, turns refresh off while editing, and after a confirmed delete clears the
 * selection and switches edit mode off for every listener.
 */
package com.bravetra.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravetra.R;
import com.bravetra.adapter.VideoGridAdapter;
import com.bravetra.entity.AlbumBean;
import com.bravetra.entity.Setting;
import com.bravetra.listener.EditListener;
import com.bravetra.listener.OnRefreshListener;
import com.bravetra.utils.EditListenerUtils;
import com.valdelix.baselibrary.utils.LogUtils;
import com.bravetra.utils.ObjectUtils;
import com.bravetra.utils.ShareUtils;
import com.bravetra.view.GridSpacingItemDecoration;
import com.bravetra.view.RefreshLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class VideoGridFragment extends XsBaseFragment implements EditListener {

    /**
     * Message code that loadFile uses to tell myHandler a scan has finished; handleMessage ignores
     * any other code.
     */
    private static final int LOAD_DATA_COMPLETE = 2017;
    private VideoGridAdapter videoGridAdapter;
    /**
     * Holds the most recently loaded list; each finished scan replaces it as a whole, and a
     * confirmed delete removes entries from it.
     */
    private List<AlbumBean> imageData = new ArrayList<>();
    private RefreshLayout refreshLayout;
    @SuppressLint("HandlerLeak")
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == LOAD_DATA_COMPLETE) {
                refreshLayout.setRefreshing(false);
                // The cast is unchecked; it holds because loadFile only ever puts its ArrayList of
                // AlbumBean into obj.
                imageData = (List<AlbumBean>) msg.obj;
                videoGridAdapter.setNewData(imageData);
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView must run before initListener, because initListener uses the refreshLayout that
        // initView looks up.
        initView(view);
        initListener();
        refreshLayout.setRefreshing(true);
        // The registration stays in a static list, so onDestroyView must undo it.
        EditListenerUtils.addListener(this);
    }

    private void initView(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.content_rv);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        // The column count of 7 must match the 7 passed to GridSpacingItemDecoration, or the
        // spacing is worked out for the wrong number of columns.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 7);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(7, 5, false));
        videoGridAdapter = new VideoGridAdapter(getContext());
        recyclerView.setAdapter(videoGridAdapter);
    }

    private void loadFile() {
        // Listing the folder and reading video metadata can block, so the scan runs off the main
        // thread and only its result comes back through myHandler.
        new Thread() {
            @Override
            public void run() {
                super.run();
                List<AlbumBean> list = new ArrayList<>();
                File[] files = new File(Setting.savePath).listFiles();
                if (!ObjectUtils.isEmpty(files)) {
                    // Orders by last-modified time, newest first: a file with a larger timestamp
                    // compares as -1 and moves ahead.
                    Arrays.sort(files, new Comparator<File>() {
                        @Override
                        public int compare(File file, File newFile) {
                            if (file.lastModified() - newFile.lastModified() > 0)
                                return -1;
                            else if (file.lastModified() == newFile.lastModified())
                                return 0;
                            else
                                return 1;
                        }
                    });
                    for (File file : files) {
                        if (!file.isDirectory()) {
                            // The name is trimmed and lower-cased, so "CLIP.MP4" and "clip.mp4"
                            // both match the extension check below.
                            String name = file.getName().trim().toLowerCase();
                            if (name.endsWith(".mp4") || name.endsWith(".avi") || name.endsWith(".h264") || name.endsWith(".mov"))
                                if (file.length() > 0) {
                                    // Fallback duration in milliseconds, used when the retriever
                                    // throws or returns nothing; it formats as "00:00".
                                    String time = "1";
                                    try {
                                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                                        mmr.setDataSource(file.getAbsolutePath());
                                        time = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                        mmr.release();
                                    } catch (Exception ignored) {
                                    }
                                    // extractMetadata can return null when the file has no
                                    // duration entry, which also falls back to "1".
                                    if (ObjectUtils.isEmpty(time))
                                        time = "1";
                                    AlbumBean bean = new AlbumBean(file);
                                    bean.setVideoDuration(toTime(Long.valueOf(time)));
                                    list.add(bean);
                                } else
                                    file.delete();
                        }
                    }
                }
                Message message = new Message();
                message.what = LOAD_DATA_COMPLETE;
                message.obj = list;
                // Sent even when the folder is missing or empty, so the refreshing state always
                // ends, in that case with an empty list.
                myHandler.sendMessage(message);
            }
        }.start();
    }

    private void initListener() {
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFile();
            }
        });
    }

    /**
     * Treats time as milliseconds since the epoch and formats only minutes and seconds in UTC, so
     * 75000 gives "01:15"; hours are not part of the pattern, so 3661000 gives "01:01".
     */
    public String toTime(long time) {
        Date date = new Date(time);
        SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
        // The value is a duration, so the local time zone offset must not be applied
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(date);
    }

    @Override
    public void onSelectAll(boolean select) {
        LogUtils.i("--onSelectAll--");
        // Selection state lives in the adapter; this fragment only forwards the request.
        videoGridAdapter.setSelectAll(select);
    }

    @Override
    public void onShare() {
        // Reads the current selection from the adapter; with nothing selected the user gets a
        // prompt instead of a share sheet.
        List<AlbumBean> data = videoGridAdapter.getSelectData();
        LogUtils.i(data.size());
        if (data.isEmpty()) {
            showToast(getText(R.string.albumlibrary_please_select_the_file));
        } else {
            List<File> files = new ArrayList<>();
            for (AlbumBean item : data)
                files.add(item.getFile());
            ShareUtils.shareMultipleVideo(getContext(), files);
        }
    }

    @Override
    public void onDelete() {
        // Declared final so the dialog's click listener can still read the selection when the user
        // confirms later.
        final List<AlbumBean> data = videoGridAdapter.getSelectData();
        if (data.isEmpty()) {
            showToast(getText(R.string.albumlibrary_please_select_the_file));
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(getString(R.string.albumlibrary_delete_all_alert));
            builder.setNegativeButton(getString(R.string.albumlibrary_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int which) {
                    dialog.dismiss();
                }

            });
            builder.setPositiveButton(getString(R.string.albumlibrary_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    for (AlbumBean item : data) {
                        // Each item leaves the in-memory list before its file is deleted from
                        // disk.
                        imageData.remove(item);
                        item.getFile().delete();
                        // Asks the media scanner to rescan the now-missing path so the system
                        // media store drops its entry.
                        getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(item.getFile())));
                        videoGridAdapter.notifyDataSetChanged();
                    }
                    // After the loop, the selection is cleared and edit mode is switched off for
                    // every registered listener, which in turn lets onEdit turn refresh back on.
                    videoGridAdapter.clearSelectData();
                    EditListenerUtils.setEdit(EditListenerUtils.VIDEO, false);
                }
            });
            builder.show();
        }
    }

    @Override
    public void onEdit(int type, boolean isEdit) {
        // The adapter check means the views from initView exist, so refreshLayout is set; refresh
        // is turned off while editing and on again when editing ends.
        if (type == EditListenerUtils.VIDEO)
            if (null != videoGridAdapter)
                refreshLayout.setEnabled(!isEdit);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both this fragment and its adapter are taken out of the static listener list so neither
        // is called or kept alive after the view is gone.
        EditListenerUtils.removeListener(this);
        EditListenerUtils.removeListener(videoGridAdapter);
    }

}
