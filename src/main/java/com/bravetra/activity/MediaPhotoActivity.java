/*
 * Shows only the photo album: a single PhotoFragment added into a frame layout, under the same
 * edit bar as the combined album screen but with no pager or tabs. onCreate stores the media path
 * in the shared Setting.savePath, applies Setting.locale before inflating, adds the fragment,
 * wires listeners and registers for edit notifications until onDestroy. Edit and select-all flags
 * live in view tags, and every bar button calls the fragment directly. Only the system back opens
 * the return activity named by the caller; the on-screen back button just finishes.
 */
package com.bravetra.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bravetra.R;
import com.bravetra.entity.Setting;
import com.bravetra.fragment.PhotoFragment;
import com.bravetra.listener.EditListener;
import com.bravetra.utils.EditListenerUtils;
import com.bravetra.utils.ObjectUtils;

public class MediaPhotoActivity extends AppCompatActivity implements EditListener {

    // 返回 button
    private ImageButton backBtn;
    // 编辑／取消 button
    private Button editBtn;
    // 编辑页面   layout
    private LinearLayout albumEditLayout;
    // 全选 layout
    private LinearLayout selectAllLayout;
    // 全选图标 imageView
    private ImageView selectAllIv;
    // 分享 layout
    private LinearLayout shareLayout;
    // 删除 layout
    private LinearLayout deleteLayout;
    /**
     * Return activity class name from the intent, or null when none was given.
     */
    private String returnActivity;
    // 图片Fragment
    private PhotoFragment photoFragment;

    /**
     * Same extras as the combined album screen; a null activity omits RETURN_ACTIVITY.
     */
    public static Intent intent(Context context, Class<? extends Activity> activity, String mediaPath) {
        Intent intent = new Intent(context, MediaPhotoActivity.class);
        intent.putExtra("MEDIA_PATH", mediaPath);
        if (activity != null) {
            intent.putExtra("RETURN_ACTIVITY", activity.getName());
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 设置屏幕不暗/不关屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent intent = getIntent();
        Setting.savePath = intent.getStringExtra("MEDIA_PATH");
        returnActivity = intent.getStringExtra("RETURN_ACTIVITY");
        // 设置语言
        if (Setting.locale != null) {
            Resources resources = getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            Configuration config = resources.getConfiguration();
            config.locale = Setting.locale;
            // Applied before inflation so the layout's strings follow Setting.locale.
            resources.updateConfiguration(config, dm);
        }
        setContentView(R.layout.activity_media_photo);
        // 初始化控件
        initView();
        // Runs after initView and before initListener, so photoFragment is assigned before any
        // click listener exists; commit is asynchronous, so the fragment may not be attached yet
        // when onCreate returns.
        addFragment();
        // 初始化监听事件
        initListener();
        EditListenerUtils.addListener(this);
    }

    private void addFragment() {
        // 创建图片Fragment
        photoFragment = new PhotoFragment();
        // 获取`FragmentTransaction`实例, 用于加载Fragment
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // 加载应用界面部件

        ft.add(R.id.content_fl, photoFragment);//添加到Framelayout 中
        // 提交事务
        ft.commit();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        // 编辑页面   layout
        albumEditLayout = findViewById(R.id.album_edit_layout);
        // 编辑／取消 按钮
        editBtn = findViewById(R.id.edit_btn);
        // Tag holds the edit flag; the click listener unboxes it, so it must start as false rather
        // than null.
        editBtn.setTag(false);
        // 返回按钮
        backBtn = findViewById(R.id.back_btn);
        // 全选 layout
        selectAllLayout = findViewById(R.id.select_all_layout);
        // Select-all flag, reset to false each time edit mode toggles.
        selectAllLayout.setTag(false);
        // 全选图标 imageView
        selectAllIv = findViewById(R.id.select_all_iv);
        // 分享 layout
        shareLayout = findViewById(R.id.share_layout);
        // 删除 layout
        deleteLayout = findViewById(R.id.delete_layout);
    }

    /**
     * 初始化监听事件
     */
    private void initListener() {
        // 返回按钮
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes directly and skips onBackPressed, so this button never opens the return
                // activity.
                MediaPhotoActivity.this.finish();
            }
        });

        // 编辑／取消 按钮
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the flag; false becomes true, the label switches to cancel and the edit
                // bar appears, with no paging here to lock.
                boolean isEdit = (boolean) editBtn.getTag();
                isEdit = !isEdit;
                editBtn.setTag(isEdit);
                // 设置编辑／取消 按钮Text
                if (isEdit) {
                    editBtn.setText(getText(R.string.albumlibrary_cancel));
                } else {
                    editBtn.setText(getText(R.string.albumlibrary_edit));
                }

                // 通知编辑状态变化
                EditListenerUtils.setEdit(EditListenerUtils.PHOTO, isEdit);

                // 设置编辑页面  Layout 是否隐藏（true   显示／false  隐藏）
                albumEdit(isEdit);
                // Photos are deselected on both entering and leaving edit mode, and the select-all
                // icon and tag are reset to match.
                photoFragment.onSelectAll(false);
                // 全选图标 默认状态
                selectAllIv.setImageResource(R.drawable.ico_media_quanxuan_nor);
                // 暂时取消 选中状态
                selectAllLayout.setTag(false);
            }
        });

        // 全选 layout
        selectAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 全选是否选中
                boolean selected = !(boolean) selectAllLayout.getTag();
                selectAllLayout.setTag(selected);
                // photoFragment was assigned in onCreate before this listener was set, so it is
                // called without a null check.
                photoFragment.onSelectAll(selected);

                if (selected) {
                    // 全选选中
                    selectAllIv.setImageResource(R.drawable.ico_media_quanxuan_down);
                } else {
                    // 全选 默认
                    selectAllIv.setImageResource(R.drawable.ico_media_quanxuan_nor);
                }
            }
        });

        // 分享 layout
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoFragment.onShare();
            }
        });

        // 删除 layout
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoFragment.onDelete();
            }
        });
    }

    /**
     * 设置编辑页面  Layout 是否隐藏
     *
     * @param flag true   显示／false  隐藏
     */
    public void albumEdit(boolean flag) {
        // Showing replays the slide-in animation; hiding is instant.
        if (flag) {
            albumEditLayout.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.album_edit_show_anim);
            albumEditLayout.startAnimation(anim);
        } else {
            albumEditLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onEdit(int type, boolean isEdit) {
        // Only photo notifications apply here and video ones are ignored; unlike the edit button,
        // this path leaves the select-all state unchanged.
        if (type == EditListenerUtils.PHOTO) {
            if (isEdit) {
                editBtn.setText(getText(R.string.albumlibrary_cancel));
            } else {
                editBtn.setText(getText(R.string.albumlibrary_edit));
            }
            albumEdit(isEdit);
            // Keeps the tag in step so the next button tap toggles from the notified state.
            editBtn.setTag(isEdit);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EditListenerUtils.removeListener(this);
    }

    @Override
    public void onBackPressed() {
        // A non-empty return class name is loaded by reflection and started; if the class cannot
        // be found the trace is printed, and finish runs either way.
        if(!ObjectUtils.isEmpty(returnActivity)) {
            try {
                Class clazz = Class.forName(returnActivity);
                Intent intent = new Intent(MediaPhotoActivity.this, clazz);
                startActivity(intent);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        finish();
    }
}
