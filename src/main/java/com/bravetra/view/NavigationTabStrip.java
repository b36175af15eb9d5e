/*
 * Draws the titles in equal-width slots, with the current index white and the rest gray. It draws
 * a 4 dp bar under the current slot. setViewPager ties the strip to a pager: a page listener
 * updates index on every page change, and a lifted touch picks the slot under the finger and turns
 * the pager to it. Call setTitles and setViewPager before touches have any effect.
 */
package com.bravetra.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The album's tab strip: one title per page of a ViewPager, the current one bright and underlined.
 * A tap on a title turns the pager to it; a disabled strip ignores taps.
 */
public class NavigationTabStrip extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * An empty array means nothing is drawn and every touch is ignored.
     */
    private String[] titles = new String[0];
    private ViewPager viewPager;
    /**
     * The highlighted slot; the pager's page listener and setViewPager both set it.
     */
    private int index;

    public NavigationTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        // 16 scaled pixels, so the text follows the user's font size setting.
        paint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setTitles(int... titleResIds) {
        titles = new String[titleResIds.length];
        for (int i = 0; i < titleResIds.length; i++) {
            titles[i] = getContext().getString(titleResIds[i]);
        }
        invalidate();
    }

    public void setViewPager(ViewPager viewPager, int index) {
        this.viewPager = viewPager;
        // Each call adds another listener to the pager; earlier ones are not removed.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                NavigationTabStrip.this.index = position;
                invalidate();
            }
        });
        viewPager.setCurrentItem(index);
        // Set directly as well, since the pager reports no page change when the item is already
        // current.
        this.index = index;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || viewPager == null || titles.length == 0) {
            // Returning false passes the touch on and skips the DOWN, so this view receives no UP
            // either.
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Width 900 with 3 titles: x = 450 gives 450 * 3 / 900 = 1, the middle slot. x = 900
            // gives 3, which the clamp turns into 2.
            int tab = (int) (event.getX() * titles.length / getWidth());
            viewPager.setCurrentItem(Math.max(0, Math.min(tab, titles.length - 1)));
        }
        // True for DOWN is what makes the later UP arrive here.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (titles.length == 0) {
            return;
        }
        float tabWidth = (float) getWidth() / titles.length;
        // ascent is negative, so this puts the baseline where the glyphs sit centred on the view's
        // vertical middle.
        float textY = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2;
        for (int i = 0; i < titles.length; i++) {
            paint.setColor(i == index ? Color.WHITE : Color.GRAY);
            canvas.drawText(titles[i], tabWidth * i + tabWidth / 2, textY, paint);
        }
        // A gray bar marks a disabled strip. The bar spans the current slot, 4 dp up from the
        // bottom edge.
        paint.setColor(isEnabled() ? Color.WHITE : Color.GRAY);
        canvas.drawRect(tabWidth * index, getHeight() - 4 * getResources().getDisplayMetrics().density,
                tabWidth * (index + 1), getHeight(), paint);
    }
}
