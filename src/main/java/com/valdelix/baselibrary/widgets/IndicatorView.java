/*
 * Draws a horizontal row of page dots. setSize rebuilds one small dot per page and marks the
 * first. setIndex enlarges and highlights one dot while shrinking the rest. bindViewPager calls
 * setIndex whenever a ViewPager selects a page.
 */
package com.valdelix.baselibrary.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.utils.ViewUtils;

public class IndicatorView extends LinearLayout {

    /**
     * These fields are static, so every instance shares the sizes last computed by any instance's
     * init.
     */
    private static int SELECTED_SIZE;
    private static int UNSELECTED_SIZE;

    public IndicatorView(Context context) {
        this(context, null);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        // Selected dots are 8 dp and unselected dots 7 dp, so the current page stands out by one
        // dp.
        SELECTED_SIZE = ViewUtils.dp2px(context, 8);
        UNSELECTED_SIZE = ViewUtils.dp2px(context, 7);
    }

    public void bindViewPager(ViewPager viewPager) {
        // Only page selection is tracked. setIndex ignores indexes beyond the dot count, so
        // setSize should match the pager's page count.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public void setSize(int size) {
        removeAllViews();
        for (int i = 0; i < size; i++) {
            View view = new View(getContext());
            view.setBackgroundResource(R.drawable.indicator_unfocused);
            LayoutParams params = new LayoutParams(UNSELECTED_SIZE, UNSELECTED_SIZE);
            // The margins are raw pixels, 10 on each side, unlike the dp-based dot sizes.
            params.leftMargin = 10;
            params.rightMargin = 10;
            addView(view, params);
        }
        setIndex(0);
    }

    public void setIndex(int index) {
        // An index equal to the child count or higher leaves every dot unchanged, while a negative
        // index turns every dot unselected.
        if (index < getChildCount()) {
            for (int i = 0; i < getChildCount(); i++) {
                View view = getChildAt(i);
                LayoutParams params = (LayoutParams) view.getLayoutParams();
                if (i == index) {
                    view.setBackgroundResource(R.drawable.indicator_focused);
                    params.width = SELECTED_SIZE;
                    params.height = SELECTED_SIZE;
                } else {
                    view.setBackgroundResource(R.drawable.indicator_unfocused);
                    params.width = UNSELECTED_SIZE;
                    params.height = UNSELECTED_SIZE;
                }
                // The params were changed in place, so a layout request is needed for the new size
                // to take effect.
                view.requestLayout();
            }
        }
    }
}
