/*
 * Extends the support-library swipe-to-refresh container so that both a user pull and a
 * programmatic setRefreshing(true) reach one app-level OnRefreshListener, and tints the spinner
 * with the accent colour. The scrolling child is looked up lazily by ensureTarget() and cached in
 * mTarget. The cached target then drives touch interception and the scroll-up check that decide
 * when a pull may start.
 */
package com.bravetra.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bravetra.R;

public class RefreshLayout extends SwipeRefreshLayout {

    /**
     * App-level listener, called both by the wrapped platform callback and directly from
     * setRefreshing(true).
     */
    private com.bravetra.listener.OnRefreshListener mOnRefreshListener;

    private View mTarget;

    public RefreshLayout(Context context) {
        super(context);

        init(context);
    }


    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    void init(Context context) {
        setColorSchemeResources(R.color.colorAccent);
    }

    /**
     * Wraps the app listener in a platform listener so a swipe gesture reaches it; passing null
     * clears the platform listener as well.
     */
    public void setOnRefreshListener(final com.bravetra.listener.OnRefreshListener listener) {
        mOnRefreshListener = listener;

        if (mOnRefreshListener != null) {
            super.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    listener.onRefresh();
                }
            });

        } else {
            super.setOnRefreshListener(null);
        }
    }

    @Override
    @Deprecated
    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        super.setOnRefreshListener(listener);
    }

    @Override
    public void setRefreshing(boolean refreshing) {

        // Returning on an unchanged state keeps repeated setRefreshing(true) calls from firing
        // onRefresh more than once.
        if (refreshing == isRefreshing()) {
            return;
        }

        super.setRefreshing(refreshing);

        if (refreshing && mOnRefreshListener != null) {
            ensureTarget();
            if (mTarget != null && mTarget instanceof RecyclerView) {
                boolean computing = ((RecyclerView) mTarget).isComputingLayout();

                // While a RecyclerView is mid-layout, the spinner is shown but onRefresh is not
                // called for this request.
                if (computing) {
                    return;
                }

            }
            mOnRefreshListener.onRefresh();
        }
    }

    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();

        ensureTarget();

        // The touch listener returns isRefreshing(), so the list consumes and ignores touches
        // while a refresh is running.
        if(mTarget != null && mTarget instanceof RecyclerView) {
            ((RecyclerView)mTarget).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return isRefreshing();
                }
            });
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        ensureTarget();

        // If the content can still scroll up, the gesture is left to the child so that it scrolls
        // rather than starting a pull.
        if (mTarget != null && mTarget.canScrollVertically(-1)) {
            return false;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean canChildScrollUp() {

        ensureTarget();

        if (mTarget != null && mTarget.canScrollVertically(-1)) {

            boolean canScroller = mTarget.canScrollVertically(-1);

            return (!canScroller && getChildAt(0) != null
                    && getChildAt(0).getTop() < 0) ?  true : canScroller;
        } else {
            // Reached when the target is null or already at its top, so the library helper
            // decides.
            return ViewCompat.canScrollVertically(mTarget, -1);
        }
    }

    private void ensureTarget() {

        // With no matching child, mTarget stays null and the search repeats on every later call.
        if (mTarget == null) {

            // the first child that is not the refresh spinner is the scrolling content
            for(int i = 0; i < getChildCount(); i ++) {
                View view = getChildAt(i);
                if (view.getClass().getSimpleName().contains("CircleImageView")) {
                    continue;
                }

                mTarget = view;
                break;
            }
        }
    }
}
