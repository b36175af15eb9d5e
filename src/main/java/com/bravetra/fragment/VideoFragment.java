/*
 * Lists the video files found directly in Setting.savePath in a vertical list, with the name, size
 * text and date computed once per entry. It also carries out the album's share, select-all and
 * delete commands on them. Loading works as on the photo screen: pull-to-refresh starts a worker
 * thread that scans and sorts the folder and builds the beans. The thread posts the list to a
 * main-thread Handler, which stops the spinner and passes the list to VideoAdapter. Registration
 * with EditListenerUtils lasts from view creation to view destruction, and pull-to-refresh is
 * disabled while edit mode is on.
 */
package com.bravetra.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravetra.R;
import com.bravetra.adapter.VideoAdapter;
import com.bravetra.entity.AlbumBean;
import com.bravetra.entity.Setting;
import com.bravetra.listener.EditListener;
import com.bravetra.listener.OnRefreshListener;
import com.bravetra.utils.EditListenerUtils;
import com.valdelix.baselibrary.utils.LogUtils;
import com.bravetra.utils.ObjectUtils;
import com.bravetra.utils.ShareUtils;
import com.bravetra.view.RefreshLayout;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class VideoFragment extends XsBaseFragment implements EditListener {

    /**
     * Private to this class, so reusing PhotoFragment's value is harmless: each fragment's handler
     * sees only its own messages.
     */
    private static final int LOAD_DATA_COMPLETE = 2017;
    private RefreshLayout refreshLayout;
    private VideoAdapter adapter;
    private List<AlbumBean> videoData = new ArrayList<>();

    @SuppressLint("HandlerLeak")
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LOAD_DATA_COMPLETE:
                    refreshLayout.setRefreshing(false);
                    // The worker's list becomes videoData, the list onDelete later removes entries
                    // from.
                    videoData = (List<AlbumBean>) msg.obj;
                    adapter.setNewData(videoData);
                    break;
            }
        }
    };


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video, container, false);
    }

    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        initView(rootView);
        initListener();
        // The spinner is shown at once. initListener has already attached the listener that runs
        // loadFile, and myHandler hides the spinner after a scan.
        refreshLayout.setRefreshing(true);
        EditListenerUtils.addListener(this);
    }

    private void initView(View view) {
        RecyclerView rv = view.findViewById(R.id.content_rv);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new VideoAdapter(getContext());
        rv.setAdapter(adapter);
    }

    /**
     * 初始化监听器
     */
    public void initListener() {
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFile();
            }
        });
    }

    /**
     * 加载本地视频文件
     */
    private void loadFile() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                List<AlbumBean> list = new ArrayList<>();
                File folder = new File(Setting.savePath);
                // Only files directly inside the folder are considered. When nothing is found, an
                // empty list is still posted, so the spinner stops.
                File files[] = folder.listFiles();
                if (!ObjectUtils.isEmpty(files)) {
                    Arrays.sort(files, new Comparator<File>() {
                        @Override
                        public int compare(File file, File file2) {
                            // Returns the sign rather than the long difference to avoid int
                            // overflow. A file modified at 200 sorts ahead of one modified at 100
                            // because diff 100 gives -1.
                            long diff = file.lastModified() - file2.lastModified();
                            if (diff > 0)
                                return -1;
                            else if (diff == 0)
                                return 0;
                            else
                                return 1;
                        }
                    });
                    for (File file : files) {
                        if (file.isDirectory())
                            continue;
                        String name = file.getName().trim().toLowerCase();
                        // Matches .mp4, .avi, .h264 and .mov case-insensitively after trimming.
                        // Empty files of these types are deleted instead of listed.
                        if (name.endsWith(".mp4") || name.endsWith(".avi") || name.endsWith(".h264") || name.endsWith(".mov")) {
                            if (file.length() > 0) {
                                AlbumBean bean = new AlbumBean();
                                // Display fields are computed on the worker thread from the same
                                // length and lastModified values used for filtering and sorting.
                                // The date text uses the device's default locale format.
                                bean.setName(file.getName());
                                bean.setSizeStr(getFileSize(file.length()));
                                bean.setCreateDate(new Date(file.lastModified()).toLocaleString());
                                bean.setFile(file);
                                list.add(bean);
                            } else {
                                file.delete();
                            }
                        }
                    }
                }
                Message message = new Message();
                message.what = LOAD_DATA_COMPLETE;
                message.obj = list;
                myHandler.sendMessage(message);
            }
        }.start();
    }

    /**
     * Formats a byte count with two decimals in binary units: 512 gives "512.00B", 1536 gives 1536
     * / 1024 = "1.50KB", and 5242880 gives "5.00MB". Zero is returned early because the "#.00"
     * pattern would print ".00B". Each branch's threshold keeps the divided value at 1 or more.
     */
    public static String getFileSize(long size) {
        DecimalFormat decimalFormat = new DecimalFormat("#.00");
        if (size == 0) {
            return "0B";
        }
        if (size < 1024) {
            return decimalFormat.format((double) size) + "B";
        } else if (size < 1048576) {
            return decimalFormat.format((double) size / 1024.0D) + "KB";
        } else if (size < 1073741824) {
            return decimalFormat.format((double) size / 1048576.0D) + "MB";
        } else {
            return decimalFormat.format((double) size / 1073741824.0D) + "GB";
        }
    }

    @Override
    public void onSelectAll(boolean isSelectAll) {
        adapter.setSelectAll(isSelectAll);
    }

    @Override
    public void onShare() {
        // With nothing selected, share and delete stop at a toast.
        List<AlbumBean> selectData = adapter.getSelectData();
        LogUtils.i(selectData.size());
        if (selectData.isEmpty()) {
            showToast(getText(R.string.albumlibrary_please_select_the_file));
            return;
        }
        ArrayList<File> files = new ArrayList<>();
        for (AlbumBean bean : selectData) {
            files.add(bean.getFile());
        }
        ShareUtils.shareMultipleVideo(getContext(), files);
    }

    @Override
    public void onDelete() {
        // Captured before the dialog opens and read when Yes is pressed, so the deletion uses the
        // list's contents at that later moment.
        final List<AlbumBean> selectData = adapter.getSelectData();
        LogUtils.i(selectData.size());
        if (selectData.isEmpty()) {
            showToast(getText(R.string.albumlibrary_please_select_the_file));
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(R.string.albumlibrary_delete_all_alert));
        builder.setNegativeButton(getString(R.string.albumlibrary_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getString(R.string.albumlibrary_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // For each selected entry: drops it from videoData, deletes the file, and asks the
                // media scanner to rescan its path so the system media index can drop it. After
                // the loop the selection is cleared and type 0 edit mode is switched off.
                for (AlbumBean bean : selectData) {
                    videoData.remove(bean);
                    bean.getFile().delete();
                    getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(bean.getFile())));
                    adapter.notifyDataSetChanged();
                }
                adapter.clearSelectData();
                EditListenerUtils.setEdit(EditListenerUtils.VIDEO, false);
            }
        });
        builder.show();
    }

    @Override
    public void onEdit(int type, boolean isEdit) {
        if (type == EditListenerUtils.VIDEO && adapter != null) {
            // Pull-to-refresh is disabled exactly while type 0 edit mode is on. Events of other
            // types, and events arriving before initView has created the adapter, are ignored.
            refreshLayout.setEnabled(!isEdit);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is unregistered along with the fragment, so neither keeps receiving edit
        // events after the view is destroyed.
        EditListenerUtils.removeListener(this);
        EditListenerUtils.removeListener(adapter);
    }
}
