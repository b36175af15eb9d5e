/*
 * Shows the image files found directly in Setting.savePath as a seven-column grid and carries out
 * the album's share, select-all and delete commands on them. Each pull-to-refresh starts a
 * background thread that scans, filters and sorts the folder. The thread then passes the finished
 * list to a main-thread Handler, which stops the spinner and replaces the adapter's data. The
 * fragment registers with EditListenerUtils once its view exists and unregisters itself and its
 * adapter when the view is destroyed. While edit mode is on, pull-to-refresh stays disabled.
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
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravetra.R;
import com.bravetra.adapter.ImageAdapter;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class PhotoFragment extends XsBaseFragment implements EditListener {

    /**
     * The code passes only between loadFile's worker thread and myHandler. It only has to differ
     * from any other what value this handler might receive.
     */
    private static final int LOAD_DATA_COMPLETE = 2017;
    private RefreshLayout refreshLayout;
    private List<AlbumBean> imageData = new ArrayList<>();
    private ImageAdapter imageAdapter;

    @SuppressLint("HandlerLeak")
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LOAD_DATA_COMPLETE:
                    refreshLayout.setRefreshing(false);
                    // The list object built by the worker becomes imageData, the list onDelete
                    // later removes entries from.
                    imageData = (List<AlbumBean>) msg.obj;
                    imageAdapter.setNewData(imageData);
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        initListener();
        // Starts with the spinner showing. The listener registered by initListener is what runs
        // loadFile, and myHandler turns the spinner off once a scan has been posted.
        refreshLayout.setRefreshing(true);
        EditListenerUtils.addListener(this);
    }

    private void initView(View view) {
        RecyclerView rv = view.findViewById(R.id.content_rv);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        // Seven columns, matching the span count passed to the spacing decoration on the next
        // line.
        rv.setLayoutManager(new GridLayoutManager(getContext(), 7));
        rv.addItemDecoration(new GridSpacingItemDecoration(7, 5, false));
        imageAdapter = new ImageAdapter(getContext());
        rv.setAdapter(imageAdapter);
    }

    /**
     * 加载本地图片文件
     */
    private void loadFile() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                List<AlbumBean> list = new ArrayList<>();
                // Only the top level of the folder is scanned. When nothing is found, an empty
                // list is still posted, so the spinner is always stopped.
                File folder = new File(Setting.savePath);
                File files[] = folder.listFiles();
                if (!ObjectUtils.isEmpty(files)) {
                    Arrays.sort(files, new Comparator<File>() {
                        @Override
                        public int compare(File file, File file2) {
                            // Compares by sign rather than returning the difference, because
                            // casting a long difference to int could overflow. Newer files sort
                            // first: times 200 and 100 give a diff of 100, so -1 puts the 200 file
                            // ahead.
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
                        // Trimming and lower-casing make a name such as "IMG.PNG " still count as
                        // a png image.
                        String name = file.getName().trim().toLowerCase();
                        if (name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".bmp")) {
                            // Zero-length images are deleted from disk instead of being listed.
                            if (file.length() > 0) {
                                list.add(new AlbumBean(file));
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

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EditListenerUtils.removeListener(this);
        // The adapter is unregistered along with the fragment, so neither receives edit events
        // once the view is gone.
        EditListenerUtils.removeListener(imageAdapter);
    }

    @Override
    public void onEdit(int type, boolean isEdit) {
        if (type == EditListenerUtils.PHOTO && imageAdapter != null) {
            if (isEdit) {
                // With refresh disabled during editing, no reload can replace the list while a
                // selection is in progress.
                refreshLayout.setEnabled(false);
            } else {
                refreshLayout.setEnabled(true);
            }
        }
    }

    @Override
    public void onSelectAll(boolean isSelectAll) {
        imageAdapter.setSelectAll(isSelectAll);
    }

    @Override
    public void onShare() {
        List<AlbumBean> selectData = imageAdapter.getSelectData();
        LogUtils.i(selectData.size());
        // With nothing selected, both share and delete stop at a toast.
        if (selectData.isEmpty()) {
            showToast(getText(R.string.albumlibrary_please_select_the_file));
            return;
        }
        ArrayList<File> files = new ArrayList<>();
        for (AlbumBean bean : selectData) {
            files.add(bean.getFile());
        }
        ShareUtils.shareMultipleImage(getContext(), files);
    }

    @Override
    public void onDelete() {
        // Captured now and read only when Yes is pressed, so the deletion covers whatever this
        // list holds at that moment.
        final List<AlbumBean> selectData = imageAdapter.getSelectData();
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
                // For each selected entry: drops it from imageData, deletes the file, and
                // broadcasts a media-scanner request for its path so the system media index can
                // drop it. Afterwards the selection is cleared and edit mode is switched off
                // through EditListenerUtils with type 0.
                for (AlbumBean bean : selectData) {
                    imageData.remove(bean);
                    bean.getFile().delete();
                    getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(bean.getFile())));
                    imageAdapter.notifyDataSetChanged();
                }
                imageAdapter.clearSelectData();
                EditListenerUtils.setEdit(EditListenerUtils.PHOTO, false);
            }
        });
        builder.show();
    }

}
