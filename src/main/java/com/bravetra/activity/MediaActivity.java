/*
 * Hosts a two-page album, photos at position 0 and videos at position 1, in a swipeable pager tied
 * to a tab strip. An edit bar's select-all, share and delete buttons forward to whichever page is
 * current. onCreate copies the media path into the shared Setting.savePath, applies Setting.locale
 * before inflating the layout, then builds views and listeners and registers with
 * EditListenerUtils, which onDestroy undoes. Edit state lives in the Boolean tag of the edit text
 * view, and entering edit mode locks paging and the tab strip so the page the bar acts on cannot
 * change. Back can open an activity named by the caller before finishing.
 */
package com.bravetra.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravetra.R;
import com.bravetra.entity.Setting;
import com.bravetra.fragment.PhotoFragment;
import com.bravetra.fragment.VideoFragment;
import com.bravetra.fragment.VideoGridFragment;
import com.bravetra.fragment.XsBaseFragment;
import com.bravetra.listener.EditListener;
import com.bravetra.utils.EditListenerUtils;
import com.valdelix.baselibrary.utils.LogUtils;
import com.bravetra.utils.ObjectUtils;
import com.bravetra.view.CustomViewPager;
import com.bravetra.view.NavigationTabStrip;

/**
 * 相册   图片／视频
 */
public class MediaActivity extends AppCompatActivity implements EditListener {

    // 图片－视频 tab栏
    private NavigationTabStrip tabStrip;
    // page view
    private CustomViewPager viewPager;
    // 返回按钮
    private ImageView imageBack;
    // 编辑／取消 按钮
    private TextView editTv;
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
     * Fully qualified class name of the activity to open on back; null when the intent carried no
     * RETURN_ACTIVITY extra.
     */
    private String returnActivity;
    // 图片Fragment
    private PhotoFragment photoFragment;
    // 视频Fragment
    private XsBaseFragment videoFragment;

    /**
     * Passes no return activity, so back on the resulting screen only finishes it.
     */
    public static Intent intent(Context context, String mediaPath) {
        return intent(context, null, mediaPath);
    }

    /**
     * Puts the media path and, if given, the return activity's class name into string extras that
     * onCreate reads back; a null activity leaves RETURN_ACTIVITY unset.
     */
    public static Intent intent(Context context, Class<? extends Activity> activity, String mediaPath) {
        Intent intent = new Intent(context, MediaActivity.class);
        intent.putExtra("MEDIA_PATH", mediaPath);
        if (activity != null) {
            intent.putExtra("RETURN_ACTIVITY", activity.getName());
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView below; with the fullscreen flag
        // this removes the title and status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 设置屏幕不暗/不关屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent intent = getIntent();
        // Stored in the static Setting.savePath rather than a field, so it is global state that
        // the most recently created media screen overwrites.
        Setting.savePath = intent.getStringExtra("MEDIA_PATH");
        returnActivity = intent.getStringExtra("RETURN_ACTIVITY");
        // 设置语言
        if (Setting.locale != null) {
            Resources resources = getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            Configuration config = resources.getConfiguration();
            config.locale = Setting.locale;
            // Updating the configuration before setContentView means the layout is inflated with
            // strings from the chosen locale.
            resources.updateConfiguration(config, dm);
        }
        setContentView(R.layout.activity_media);

        // 初始化控件
        initView();
        // 初始化监听事件
        initListener();
        // Paired with removeListener in onDestroy; onEdit is the callback this registration
        // provides.
        EditListenerUtils.addListener(this);

        LogUtils.i("--onCreate--");
    }

    /**
     * 初始化控件
     */
    private void initView() {
        // 图片－视频 tab栏
        tabStrip = findViewById(R.id.tabStrip);
        // 设置tab栏Titles
        tabStrip.setTitles(new int[]{R.string.albumlibrary_title_photo, R.string.albumlibrary_title_video});
        // Page View
        viewPager = findViewById(R.id.mViewPager);
        // 编辑页面   layout
        albumEditLayout = findViewById(R.id.album_edit_layout);
        // 编辑／取消 按钮
        editTv = findViewById(R.id.edit_tv);
        // The tag holds the edit flag as a Boolean and must be set before any click, since the
        // listener unboxes getTag() and a null tag would throw.
        editTv.setTag(false);
        // 全选 layout
        selectAllLayout = findViewById(R.id.select_all_layout);
        // Same pattern for the select-all flag, which is reset to false each time edit mode
        // toggles.
        selectAllLayout.setTag(false);
        // 全选图标 imageView
        selectAllIv = findViewById(R.id.select_all_iv);
        // 分享 layout
        shareLayout = findViewById(R.id.share_layout);
        // 删除 layout
        deleteLayout = findViewById(R.id.delete_layout);
        // 返回按钮
        imageBack = findViewById(R.id.img_back);

        // 设置Page View Adapter
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            // 返回对应位置的Fragment
            @Override
            public Fragment getItem(int position) {
                // Fragments are created on first request and cached in fields so the button
                // listeners can reach them; until the pager asks for a position its field stays
                // null, which is why every listener null-checks.
                switch (position) {
                    case 0: {
                        // 图片Fragment
                        if (photoFragment == null) {
                            photoFragment = new PhotoFragment();
                        }
                        return photoFragment;
                    }
                    case 1: {
                        // Setting.gridVideo only matters on first creation; once videoFragment
                        // exists, a later change of the flag keeps the earlier type.
                        if (Setting.gridVideo) {
                            // 视频GridFragment
                            if (videoFragment == null) {
                                videoFragment = new VideoGridFragment();
                            }
                        } else {
                            // 视频Fragment
                            if (videoFragment == null) {
                                videoFragment = new VideoFragment();
                            }
                        }
                        return videoFragment;
                    }
                    default:
                        // Unreachable while getCount returns 2.
                        return null;
                }
            }

            @Override
            public int getCount() {
                // Must match the two titles given to the tab strip above.
                return 2;
            }
        });

        // 0 is the photo page's position in the adapter.
        tabStrip.setViewPager(viewPager, 0);
    }

    /**
     * 初始化监听事件
     */
    private void initListener() {
        // 返回按钮
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // 编辑／取消 按钮
        editTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads, flips and stores the flag; on the first tap false becomes true, the label
                // switches to cancel, and paging and tabs are disabled.
                boolean isEdit = (boolean) editTv.getTag();
                isEdit = !isEdit;
                editTv.setTag(isEdit);
                // 设置编辑／取消 按钮Text
                if (isEdit) {
                    editTv.setText(getText(R.string.albumlibrary_cancel));
                } else {
                    editTv.setText(getText(R.string.albumlibrary_edit));
                }
                // 设置 是否分页显示
                viewPager.setPagingEnabled(!isEdit);
                // 设置tab栏 是否允许点击
                tabStrip.setEnabled(!isEdit);
                // 设置编辑页面  Layout 是否隐藏（true   显示／false  隐藏）
                albumEdit(isEdit);
                // 当前页面
                int currentItem = viewPager.getCurrentItem();
                // 当前Fragment是图片Fragment
                if (currentItem == 0) {
                    // 通知编辑状态变化
                    EditListenerUtils.setEdit(EditListenerUtils.PHOTO, isEdit);

                    // Both entering and leaving edit mode clear the current page's selection, and
                    // the select-all icon and tag are then reset to match.
                    if (photoFragment != null) {
                        photoFragment.onSelectAll(false);
                    }
                } else {
                    // 通知编辑状态变化
                    EditListenerUtils.setEdit(EditListenerUtils.VIDEO, isEdit);

                    if (videoFragment != null) {
                        videoFragment.onSelectAll(false);
                    }
                }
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
                // Toggles select all or select none on the current page only; the other page's
                // fragment is not called.
                selectAllLayout.setTag(selected);
                // 当前页面
                int currentItem = viewPager.getCurrentItem();
                // 当前Fragment是图片Fragment
                if (currentItem == 0) {
                    if (photoFragment != null) {
                        photoFragment.onSelectAll(selected);
                    }
                } else {
                    if (videoFragment != null) {
                        videoFragment.onSelectAll(selected);
                    }
                }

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
                // 当前页面
                int currentItem = viewPager.getCurrentItem();
                // Share and delete go to the current page's fragment; during edit mode that page
                // cannot change because paging and tabs are off.
                if (currentItem == 0) {
                    if (photoFragment != null) {
                        photoFragment.onShare();
                    }
                } else {
                    if (videoFragment != null) {
                        videoFragment.onShare();
                    }
                }
            }
        });

        // 删除 layout
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 当前页面
                int currentItem = viewPager.getCurrentItem();
                if (currentItem == 0) {
                    if (photoFragment != null) {
                        photoFragment.onDelete();
                    }
                } else {
                    if (videoFragment != null) {
                        videoFragment.onDelete();
                    }
                }
            }
        });
    }

    /**
     * 设置编辑页面  Layout 是否隐藏
     *
     * @param flag true   显示／false  隐藏
     */
    public void albumEdit(boolean flag) {
        // Showing replays the slide-in animation, loaded fresh each time; hiding is immediate with
        // no animation.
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
        // Mirrors the edit button's UI changes but ignores type, so a photo or a video
        // notification updates the same bar, and it leaves the select-all icon and tag as they
        // are.
        if (isEdit) {
            editTv.setText(getText(R.string.albumlibrary_cancel));
        } else {
            editTv.setText(getText(R.string.albumlibrary_edit));
        }
        albumEdit(isEdit);
        // Keeping the tag in step means the next tap on the edit button toggles from this notified
        // state.
        editTv.setTag(isEdit);
        viewPager.setPagingEnabled(!isEdit);
        tabStrip.setEnabled(!isEdit);
    }

    @Override
    public void onBackPressed() {
        // A non-empty return class name is loaded by reflection and started; an unknown name only
        // prints the stack trace, and finish runs in every case.
        if(!ObjectUtils.isEmpty(returnActivity)) {
            try {
                Class clazz = Class.forName(returnActivity);
                Intent intent = new Intent(MediaActivity.this, clazz);
                startActivity(intent);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EditListenerUtils.removeListener(this);
    }
}
