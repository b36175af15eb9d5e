package com.bravetra.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravetra.R;
import com.bravetra.entity.AlbumBean;
import com.bravetra.entity.Setting;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The video list: VideoGridAdapter's selection and edit mode on rows that show the thumbnail, the
 * name, the size and the date; the whole row takes taps and long presses.
 */
public class VideoAdapter extends VideoGridAdapter {

    private final Context context;
    private List<AlbumBean> beans = new ArrayList<>();

    public VideoAdapter(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MyViewHolder holder = new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.item_album_video, parent, false));
        holder.nameTv.setVisibility(View.VISIBLE);
        return holder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        AlbumBean bean = beans.get(position);
        ((TextView) holder.itemView.findViewById(R.id.size_tv)).setText(bean.getSizeStr());
        ((TextView) holder.itemView.findViewById(R.id.date_tv)).setText(bean.getCreateDate());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.imageView.callOnClick();
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return holder.imageView.performLongClick();
            }
        });
    }

    @Override
    public void setNewData(List<AlbumBean> data) {
        beans = data;
        super.setNewData(data);
    }

    /**
     * Plays a video in the player that Setting names for its kind: mp4PlayActivity for .mp4,
     * h264PlayActivity for the others (.h264, .avi, .mov), with the path as "VIDEO_URL". Where no
     * player is set (Setting.init was given null), the system's video viewer opens the file.
     */
    public static void openVideoFile(Context context, File file) {
        Class player = file.getName().trim().toLowerCase().endsWith(".mp4")
                ? Setting.mp4PlayActivity : Setting.h264PlayActivity;
        Intent intent;
        if (player != null) {
            intent = new Intent(context, player);
            intent.putExtra("VIDEO_URL", file.getAbsolutePath());
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "video/*");
        }
        context.startActivity(intent);
    }
}
