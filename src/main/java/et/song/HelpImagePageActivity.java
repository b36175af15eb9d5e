/*
 * Shows a full-screen pager of help images with a page indicator and a back button that plays a
 * click sound before closing. onCreate binds the views and builds one ImageView per drawable in
 * imageArray. It sizes the indicator from the same array, so the indicator count always matches
 * the page count.
 */
package et.song;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.valdelix.baselibrary.base.BaseActivity;
import com.valdelix.baselibrary.utils.SoundPoolUtil;
import com.valdelix.baselibrary.widgets.CustomButton;
import com.valdelix.baselibrary.widgets.IndicatorView;

import et.song.vspfv.R;

import java.util.ArrayList;
import java.util.List;

public class HelpImagePageActivity extends BaseActivity {

    /**
     * Array order is page order; adding an entry adds both a page and an indicator slot.
     */
    private static int[] imageArray = {
            R.drawable.help_item01,
            R.drawable.help_item02,
            R.drawable.help_item03,
            R.drawable.help_item04,
            R.drawable.help_item05,
    };

    @BindView(R.id.back_btn)
    CustomButton backBtn;

    @BindView(R.id.content_vp)
    ViewPager contentVp;

    @BindView(R.id.indicatorView)
    IndicatorView indicatorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullscreen();
        setContentView(R.layout.activity_help_image_page);
        // Binding must follow setContentView, because the annotated fields are looked up in the
        // layout just set.
        ButterKnife.bind(this);

        MyViewPagerAdapter adapter = new MyViewPagerAdapter(imageArray);

        contentVp.setAdapter(adapter);

        indicatorView.setSize(imageArray.length);
        // The indicator is sized before it is tied to the pager, using the array length the
        // adapter is built from.
        indicatorView.bindViewPager(contentVp);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click sound is started before finish so it plays as the screen closes.
                SoundPoolUtil.play(getContext(), R.raw.button);
                finish();
            }
        });

    }


    /**
     * Keeps every page view alive for the adapter's lifetime; pages are removed from and re-added
     * to the container but never recreated.
     */
    public class MyViewPagerAdapter extends PagerAdapter {
        private List<View> mListViews;

        public MyViewPagerAdapter(int[] array) {
            mListViews = new ArrayList<>();// 构造方法，参数是我们的页卡，这样比较方便。
            for (int img:array) {
                // getContext comes from the enclosing activity, so this adapter can only be built
                // inside it.
                ImageView view = new ImageView(getContext());
                view.setBackgroundResource(img);
                mListViews.add(view);
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object){
            // Removes the cached view by position and ignores the object argument, so the position
            // must match the one instantiateItem received.
            container.removeView(mListViews.get(position));// 删除页卡
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position){  //这个方法用来实例化页卡
            // Inserting at index 0 puts the page first among the container's children; the view
            // returned is the key that isViewFromObject later matches.
            container.addView(mListViews.get(position), 0);// 添加页卡
            return mListViews.get(position);
        }

        @Override
        public int getCount() {
            return  mListViews.size();// 返回页卡的数量
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // its key.
            return view == object;
        }
    }
}
