/*
 * Stand-in for the ActionBar-PullToRefresh library (attacher API): detects a downward pull at
 * the top of a registered view, calls its OnRefreshListener and shows a refreshing bar over the
 * top of the activity's content. Only the members the app uses.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.WeakHashMap;

public class PullToRefreshAttacher implements View.OnTouchListener {

    public interface OnRefreshListener {
        void onRefreshStarted(View view);
    }

    // A pull must cover this fraction of the view's height.
    private static final float PULL_FRACTION = 0.5f;

    private final WeakHashMap<View, OnRefreshListener> mRefreshableViews = new WeakHashMap<View, OnRefreshListener>();
    private final View mIndicator;
    private final int mTouchSlop;
    private boolean mRefreshing;

    // The gesture in progress, told apart by its down time.
    private boolean mGestureOpen;
    private long mGestureDownTime;
    private View mGestureView;
    private boolean mArmed;
    private float mStartY;
    private float mLastY;
    private float mThreshold;

    protected PullToRefreshAttacher(Activity activity) {
        mTouchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();

        // The library places its header over the action bar and shows the pull's progress while
        // the finger moves; this stub shows only a fixed "Refreshing…" bar at the top of the
        // content, and only after setRefreshing(true).
        TextView indicator = new TextView(activity);
        indicator.setText("Refreshing\u2026");
        indicator.setGravity(Gravity.CENTER);
        indicator.setTextColor(Color.WHITE);
        indicator.setBackgroundColor(0xcc33b5e5);
        int padding = Math.round(6 * activity.getResources().getDisplayMetrics().density);
        indicator.setPadding(padding, padding, padding, padding);
        // Not clickable or focusable, so touches fall through to the content.
        indicator.setClickable(false);
        indicator.setFocusable(false);
        indicator.setVisibility(View.GONE);
        // The window keeps this attacher alive through the bar's tag.
        indicator.setTag(this);
        mIndicator = indicator;

        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(indicator, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    public void addRefreshableView(View view, OnRefreshListener listener) {
        mRefreshableViews.put(view, listener);
        view.setOnTouchListener(this);
    }

    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        mIndicator.setVisibility(refreshing ? View.VISIBLE : View.GONE);
        if (refreshing) {
            mArmed = false;
        }
    }

    public void setRefreshComplete() {
        setRefreshing(false);
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    /**
     * Watches the touches of a registered view. Always returns false, so the view still scrolls
     * and clicks.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        OnRefreshListener listener = mRefreshableViews.get(view);
        if (listener == null) {
            return false;
        }
        float y = event.getRawY();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (mGestureOpen && event.getDownTime() == mGestureDownTime && view != mGestureView) {
                    // The same gesture seen by a second registered view (a header inside a
                    // registered list): it does not start a new pull, and both must be at top.
                    mArmed = mArmed && isViewAtTop(view);
                    mThreshold = Math.max(mThreshold, view.getHeight() * PULL_FRACTION);
                    return false;
                }
                mGestureOpen = true;
                mGestureDownTime = event.getDownTime();
                mGestureView = view;
                mArmed = !mRefreshing && isViewAtTop(view);
                mStartY = y;
                mLastY = y;
                mThreshold = Math.max(view.getHeight() * PULL_FRACTION, mTouchSlop);
                break;

            case MotionEvent.ACTION_MOVE:
                if (!mGestureOpen || !mArmed || event.getDownTime() != mGestureDownTime) {
                    break;
                }
                if (mRefreshing || y < mStartY || y < mLastY - mTouchSlop || !isViewAtTop(view)) {
                    // Moved up, left the top, or a refresh is already shown.
                    mArmed = false;
                    break;
                }
                mLastY = Math.max(mLastY, y);
                if (y - mStartY >= mThreshold) {
                    // Once per gesture.
                    mArmed = false;
                    setRefreshing(true);
                    listener.onRefreshStarted(view);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                View outer = registeredParent(view);
                if (outer != null && mGestureOpen && event.getDownTime() == mGestureDownTime) {
                    // A registered view around this one (a list around its header) took the
                    // gesture over: the pull carries on through its touches.
                    mThreshold = Math.max(mThreshold, outer.getHeight() * PULL_FRACTION);
                    break;
                }
                // fall through
            case MotionEvent.ACTION_UP:
                if (mGestureOpen && event.getDownTime() == mGestureDownTime) {
                    mGestureOpen = false;
                    mGestureView = null;
                    mArmed = false;
                }
                break;
        }
        return false;
    }

    private View registeredParent(View view) {
        for (Object parent = view.getParent(); parent instanceof View; parent = ((View) parent).getParent()) {
            if (mRefreshableViews.containsKey(parent)) {
                return (View) parent;
            }
        }
        return null;
    }

    private static boolean isViewAtTop(View view) {
        if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            if (list.getChildCount() == 0) {
                return true;
            }
            return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
        }
        return view.getScrollY() == 0;
    }
}
