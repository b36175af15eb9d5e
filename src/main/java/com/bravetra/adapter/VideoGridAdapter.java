/*
 * Binds album video entries to a grid of thumbnail cells and tracks which ones the user has ticked
 * while edit mode is on. The constructor registers the adapter with EditListenerUtils, so onEdit
 * switches every cell in or out of edit mode and clears all selections. A long press requests edit
 * mode, and a tap either toggles a cell's checkbox or opens the video. selectData mirrors the
 * beans whose select flag is set, and binding, checkbox changes and setSelectAll keep it in step.
 */
package com.bravetra.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bravetra.R;
import com.bravetra.entity.AlbumBean;
import com.bravetra.entity.Setting;
import com.bravetra.listener.EditListener;
import com.bravetra.utils.EditListenerUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoGridAdapter extends RecyclerView.Adapter<VideoGridAdapter.MyViewHolder> implements EditListener {

    private Context context;
    /**
     * setNewData replaces data wholesale. getSelectData hands out selectData itself, so callers
     * see every later change to it.
     */
    private List<AlbumBean> data, selectData;
    private boolean isEdit = false;

    public VideoGridAdapter(Context context) {
        this.context = context;
        data = new ArrayList<>();
        selectData = new ArrayList<>();
        selectData.clear();
        EditListenerUtils.addListener(this);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_album_video_grid, parent, false);
        // Sizes each cell from the parent's current width. For example, a 1080-pixel-wide grid
        // gives (1080 - 30) / 7 = 150 pixels per cell.
        view.getLayoutParams().height = (parent.getWidth() - 30) / 7;
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // Detaches the recycled holder's old listener first. Otherwise the setChecked call at the
        // end of binding would fire it and change the selection of the bean this holder showed
        // before.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.imageView.clearColorFilter();
        final AlbumBean bean = data.get(position);
        Glide.with(context).load(bean.getFile()).into(holder.imageView);
        holder.nameTv.setText(bean.getFile().getName());
        holder.durationTv.setText(bean.getVideoDuration());
        // A duration of exactly "00:00" hides the duration badge and shows a plain play icon
        // instead. Any other string is shown in the badge.
        if ("00:00".equals(bean.getVideoDuration())) {
            holder.durationLayout.setVisibility(View.GONE);
            holder.playIv.setVisibility(View.VISIBLE);
        } else {
            holder.durationLayout.setVisibility(View.VISIBLE);
            holder.playIv.setVisibility(View.GONE);
        }
        if (isEdit) {
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            // Outside edit mode the bean's selection is dropped, so the next entry into edit mode
            // starts with nothing ticked for this cell.
            holder.checkBox.setVisibility(View.GONE);
            bean.setSelect(false);
        }
        // Brings selectData in line with the bean's flag, adding the bean at most once. Selected
        // thumbnails get a colour-filter overlay.
        if (bean.isSelect()) {
            holder.imageView.setColorFilter(Color.parseColor("#AA000000"));
            if (!selectData.contains(bean)) {
                selectData.add(bean);
            }
        } else {
            selectData.remove(bean);
            holder.imageView.clearColorFilter();
        }
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In edit mode a tap only flips the checkbox. The checkbox listener below then
                // updates the bean flag, the overlay and selectData.
                if (isEdit) {
                    holder.checkBox.setChecked(!holder.checkBox.isChecked());
                } else {
                    File file = bean.getFile();
                    VideoAdapter.openVideoFile(context, file);
                }
            }
        });
        holder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Outside edit mode, a long press first asks for edit mode through
                // EditListenerUtils with type 0, the type onEdit reacts to. It then replays a
                // click, so the cell is toggled if edit mode is on by then, and the video opens if
                // it is not.
                if (!isEdit) {
                    EditListenerUtils.setEdit(0, true);
                }
                // callOnClick exists only from API 15. It runs the click listener without the
                // sound and accessibility event that performClick adds.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    holder.imageView.callOnClick();
                } else {
                    holder.imageView.performClick();
                }
                // Returning true consumes the long press, so no separate short click follows it.
                return true;
            }
        });
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                bean.setSelect(isChecked);
                if (isChecked) {
                    holder.imageView.setColorFilter(Color.parseColor("#AA000000"));
                    if (!selectData.contains(bean)) {
                        selectData.add(bean);
                    }
                } else {
                    selectData.remove(bean);
                    holder.imageView.clearColorFilter();
                }
            }
        });
        // Runs after the new listener is attached, so restoring a checked state also repeats the
        // selectData bookkeeping for this bean.
        holder.checkBox.setChecked(bean.isSelect());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public void setNewData(List<AlbumBean> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public boolean isEdit() {
        return isEdit;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView, playIv;
        CheckBox checkBox;
        TextView nameTv, durationTv;
        LinearLayout durationLayout;

        MyViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_civ);
            checkBox = itemView.findViewById(R.id.select_cb);
            nameTv = itemView.findViewById(R.id.name_tv);
            durationTv = itemView.findViewById(R.id.duration_tv);
            durationLayout = itemView.findViewById(R.id.duration_layout);
            playIv = itemView.findViewById(R.id.play_iv);
            if (Setting.showImageName) {
                nameTv.setVisibility(View.VISIBLE);
            } else {
                nameTv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the selection from scratch. Selecting all adds each bean once, even if it appears
     * twice in data; deselecting leaves selectData empty. The rebind then redraws checkboxes and
     * overlays.
     */
    public void setSelectAll(boolean isSelectAll) {
        selectData.clear();
        for (AlbumBean bean : data) {
            bean.setSelect(isSelectAll);
            if (isSelectAll && !selectData.contains(bean))
                selectData.add(bean);
        }
        notifyDataSetChanged();
    }

    public List<AlbumBean> getSelectData() {
        return selectData;
    }


    public void clearSelectData() {
        selectData.clear();
    }

    @Override
    public void onEdit(int type, boolean isEdit) {
        // Only type 0 events apply to this grid. Any change of mode clears every bean's flag, and
        // the rebind that follows updates checkboxes, overlays and selectData for the cells being
        // bound.
        if (type == 0) {
            this.isEdit = isEdit;
            for (AlbumBean bean : data) {
                bean.setSelect(false);
            }
            notifyDataSetChanged();
        }
    }

}
