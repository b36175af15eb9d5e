/*
 * Binds each image cell on top of VideoGridAdapter's own binding, then hides the duration and play
 * badges and puts a click listener on the thumbnail. The listener checks isEdit() on each tap: in
 * edit mode it flips the cell's checkbox, otherwise it sends ACTION_VIEW with the file's Uri.
 * setNewData keeps a reference to the list it passes to the parent, so binding can find the bean
 * at the parent's position.
 */
package com.bravetra.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.bravetra.entity.AlbumBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The photo grid: VideoGridAdapter's cells, selection and edit mode without the video badges. A
 * tap outside edit mode opens the image in the system's image viewer.
 */
public class ImageAdapter extends VideoGridAdapter {

    private final Context context;
    /**
     * Empty until setNewData runs; it then holds the same list object the parent got, so its
     * positions match the parent's.
     */
    private List<AlbumBean> beans = new ArrayList<>();

    public ImageAdapter(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // The parent binds first, so the two GONE calls below are the last visibility settings for
        // this cell.
        super.onBindViewHolder(holder, position);
        holder.durationLayout.setVisibility(View.GONE);
        holder.playIv.setVisibility(View.GONE);
        // Throws if the position is past the end of the list last given to setNewData.
        final AlbumBean bean = beans.get(position);
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEdit()) {
                    holder.checkBox.setChecked(!holder.checkBox.isChecked());
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(bean.getFile()), "image/*");
                    context.startActivity(intent);
                }
            }
        });
    }

    @Override
    public void setNewData(List<AlbumBean> data) {
        // Stored before calling super, so the list is already in place when rows bind against the
        // new data.
        beans = data;
        super.setNewData(data);
    }
}
