/*
 * A vertical pager built on ViewGroup. The adapter creates page views, populate keeps the window
 * around mCurItem, onLayout places each page at its position times the height, and scrollY decides
 * which page shows. onInterceptTouchEvent and onTouchEvent start a drag once movement is mostly
 * vertical, follow the finger within the neighbouring pages and snap on release through
 * setCurrentItem. Settling runs through a Scroller stepped from computeScroll, and listeners hear
 * position, selection and state changes.
 */
package com.midafen.midafen;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Full-size pages stacked vertically; a vertical drag or fling moves to the neighbouring page and
 * snaps. Page i sits at scroll offset i * height. Only the current page and one on each side are
 * kept. Scroll states are ViewPager's SCROLL_STATE_* values.
 */
public class VerticalViewPager extends ViewGroup {

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    /**
     * The upper bound on a settle; smoothScrollTo otherwise takes 100 ms plus 400 ms per page of
     * distance.
     */
    private static final int MAX_SETTLE_DURATION = 600; // ms

    /**
     * Pairs the adapter's key for a page with its position. Positions in mItems stay unique
     * because populate adds only a position it can't find.
     */
    private static class ItemInfo {
        final Object object;
        final int position;

        ItemInfo(Object object, int position) {
            this.object = object;
            this.position = position;
        }
    }

    /**
     * The live pages, in no set order; populate leaves at most three entries.
     */
    private final ArrayList<ItemInfo> mItems = new ArrayList<ItemInfo>();
    private VerticalPagerAdapter mAdapter;
    /**
     * The selected page changes only in setCurrentItem, never during a drag.
     */
    private int mCurItem;
    private OnPageChangeListener mListener;
    private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

    private Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private int mTouchSlop;
    private int mMinFlingVelocity;
    private int mMaxFlingVelocity;
    private boolean mIsBeingDragged;
    /**
     * Where the gesture went down; drag detection measures from here, while mLastMotionY moves
     * with each drag step.
     */
    private float mInitialMotionX;
    private float mInitialMotionY;
    private float mLastMotionY;

    public VerticalViewPager(Context context) {
        super(context);
        init(context);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        // Touch slop is the distance a finger must move before it counts as a drag; fling
        // velocities are in pixels per second.
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /**
     * Old pages are destroyed through the old adapter before the new one is stored. The pager then
     * restarts at page 0 with no animation.
     */
    public void setAdapter(VerticalPagerAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.startUpdate(this);
            for (ItemInfo ii : mItems) {
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
            mAdapter.finishUpdate(this);
            mItems.clear();
        }
        mAdapter = adapter;
        mCurItem = 0;
        mScroller.abortAnimation();
        scrollTo(0, 0);
        // Creates pages 0 and 1, or none for an empty adapter.
        populate();
    }

    public VerticalPagerAdapter getAdapter() {
        return mAdapter;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mListener = listener;
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        // Ignored with no adapter or no pages, so mCurItem stays as it was.
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return;
        }
        // Clamp to the existing pages
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        boolean changed = item != mCurItem;
        mCurItem = item;
        // The new window is built before the listener hears of it or the scroll starts, so the
        // target page exists when it comes into view.
        populate();
        if (changed && mListener != null) {
            // Fires at once, before the scroll settles; re-selecting the current page, as a snap
            // back does, doesn't fire it.
            mListener.onPageSelected(item);
        }

        int destY = item * getHeight();
        // Before the first layout the height is 0, so the pager jumps instead; onSizeChanged later
        // scrolls to mCurItem times the real height.
        if (smoothScroll && getHeight() > 0) {
            smoothScrollTo(destY);
        } else {
            mScroller.abortAnimation();
            scrollTo(0, destY);
            setScrollState(ViewPager.SCROLL_STATE_IDLE);
        }
    }

    /** Keeps pages mCurItem-1 .. mCurItem+1 and destroys the others. */
    private void populate() {
        if (mAdapter == null) {
            return;
        }
        // For example, mCurItem 0 of 5 keeps pages 0 to 1, and mCurItem 4 keeps 3 to 4. With 0
        // pages, last is -1, so every page is destroyed and none is made.
        int first = Math.max(0, mCurItem - 1);
        int last = Math.min(mAdapter.getCount() - 1, mCurItem + 1);

        mAdapter.startUpdate(this);
        // Removing through the iterator keeps the loop valid while entries are dropped.
        for (Iterator<ItemInfo> it = mItems.iterator(); it.hasNext(); ) {
            ItemInfo ii = it.next();
            if (ii.position < first || ii.position > last) {
                mAdapter.destroyItem(this, ii.position, ii.object);
                it.remove();
            }
        }
        for (int pos = first; pos <= last; pos++) {
            if (infoForPosition(pos) == null) {
                mItems.add(new ItemInfo(mAdapter.instantiateItem(this, pos), pos));
            }
        }
        mAdapter.finishUpdate(this);
    }

    private ItemInfo infoForPosition(int position) {
        for (ItemInfo ii : mItems) {
            if (ii.position == position) {
                return ii;
            }
        }
        return null;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : mItems) {
            // Asks the adapter which key owns this view; null when no live page claims it.
            if (mAdapter.isViewFromObject(child, ii.object)) {
                return ii;
            }
        }
        return null;
    }

    private void setScrollState(int state) {
        // Repeated states are swallowed, so the listener hears each change once.
        if (mScrollState == state) {
            return;
        }
        mScrollState = state;
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    private void smoothScrollTo(int y) {
        int dy = y - getScrollY();
        if (dy == 0) {
            mScroller.abortAnimation();
            setScrollState(ViewPager.SCROLL_STATE_IDLE);
            return;
        }
        setScrollState(ViewPager.SCROLL_STATE_SETTLING);
        // For example, a height of 1000 and dy of 300 give 100 + 120 = 220 ms; the 600 ms cap is
        // reached from 1250 pixels.
        int duration = Math.min(MAX_SETTLE_DURATION, 100 + Math.abs(dy) * 400 / getHeight());
        mScroller.startScroll(0, getScrollY(), 0, dy, duration);
        // Starts the frame loop, in which computeScroll moves the view along the Scroller.
        ViewCompat.postInvalidateOnAnimation(this);
    }

    @Override
    public void computeScroll() {
        // True while the animation runs; each step scrolls and asks for another frame.
        if (mScroller.computeScrollOffset()) {
            if (mScroller.getCurrY() != getScrollY()) {
                scrollTo(0, mScroller.getCurrY());
            }
            ViewCompat.postInvalidateOnAnimation(this);
        } else if (mScrollState == ViewPager.SCROLL_STATE_SETTLING) {
            // Reached on the first frame after the Scroller finishes, which ends a settle.
            setScrollState(ViewPager.SCROLL_STATE_IDLE);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int height = getHeight();
        if (mListener != null && height > 0) {
            // For example, t of 1300 with height 1000 gives position 1, 300 pixels and offset 0.3:
            // page 1 with 30 percent of page 2 showing.
            int position = t / height;
            int offsetPixels = t - position * height;
            mListener.onPageScrolled(position, (float) offsetPixels / height, offsetPixels);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes whatever size the parent offers, and every page is measured to exactly that size.
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);

        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keep the current page in view after a size change
        mScroller.abortAnimation();
        // For example, page 2 with a new height of 800 scrolls to 1600; any running settle is
        // dropped.
        scrollTo(0, mCurItem * h);
        setScrollState(ViewPager.SCROLL_STATE_IDLE);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        // Child order is free (the adapter may add pages at index 0): place by page position
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo ii = infoForChild(child);
            if (ii != null) {
                // For example, page 3 with height 800 spans 2400 to 3200, which a scrollY of 2400
                // brings into view.
                int top = ii.position * height;
                child.layout(0, top, width, top + height);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The mask removes the pointer index bits, so secondary-pointer actions fall outside these
        // cases.
        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mInitialMotionX = ev.getX();
                mInitialMotionY = mLastMotionY = ev.getY();
                // Catch a settling page
                mIsBeingDragged = !mScroller.isFinished();
                if (mIsBeingDragged) {
                    mScroller.abortAnimation();
                    setScrollState(ViewPager.SCROLL_STATE_DRAGGING);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged) {
                    startDragIfVertical(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;
        }
        // Returning true takes the rest of the gesture from the child pages and sends it to
        // onTouchEvent.
        return mIsBeingDragged;
    }

    private void startDragIfVertical(MotionEvent ev) {
        float dy = Math.abs(ev.getY() - mInitialMotionY);
        float dx = Math.abs(ev.getX() - mInitialMotionX);
        // The move must exceed the touch slop and be more vertical than horizontal; a sideways
        // move is left to the children.
        if (dy > mTouchSlop && dy > dx) {
            mIsBeingDragged = true;
            // Following the finger from here keeps the slop distance from jolting the page.
            mLastMotionY = ev.getY();
            setScrollState(ViewPager.SCROLL_STATE_DRAGGING);
            if (getParent() != null) {
                // Stops ancestors from taking the gesture once this pager owns it.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no pages the touch is declined, so it goes back to the parent.
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        // Every event of the gesture is fed in, so the release velocity reflects the whole drag.
        mVelocityTracker.addMovement(ev);

        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child took the down event; a running settle stops under the
                // finger.
                mScroller.abortAnimation();
                mInitialMotionX = ev.getX();
                mInitialMotionY = mLastMotionY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged) {
                    startDragIfVertical(ev);
                }
                if (mIsBeingDragged) {
                    // Drag at most to the neighbouring pages, the ones that exist
                    float y = ev.getY();
                    // For example, on page 0 of 3 with height 1000 the scroll stays within 0 to
                    // 1000. On the last page the upper bound is that page itself.
                    int minY = Math.max(0, mCurItem - 1) * getHeight();
                    int maxY = Math.min(mAdapter.getCount() - 1, mCurItem + 1) * getHeight();
                    // Moving the finger up makes y smaller, which scrolls toward the next page.
                    int newY = (int) (getScrollY() + mLastMotionY - y);
                    mLastMotionY = y;
                    scrollTo(0, Math.max(minY, Math.min(newY, maxY)));
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    // Velocity in pixels per second, capped at the system's maximum fling speed.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    snapAfterDrag((int) mVelocityTracker.getYVelocity());
                }
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    // A cancelled drag settles back on the page it started from.
                    setCurrentItem(mCurItem, true);
                }
                endDrag();
                break;
        }
        return true;
    }

    /** Picks the page to settle on: the fling direction, or else the nearest page. */
    private void snapAfterDrag(int velocityY) {
        int height = getHeight();
        if (height == 0) {
            return;
        }
        // For example, height 1000 and scrollY 1300 give offset 1.3 on page 1. A fling down picks
        // 1, a fling up picks 2, and a slow release rounds to 1. setCurrentItem then clamps the
        // target to the existing pages.
        float pageOffset = (float) getScrollY() / height;
        int page = (int) pageOffset;
        int target;
        if (Math.abs(velocityY) > mMinFlingVelocity) {
            // A finger moving down shows the earlier page
            target = velocityY > 0 ? page : page + 1;
        } else {
            target = (int) (pageOffset + 0.5f);
        }
        setCurrentItem(target, true);
    }

    private void endDrag() {
        mIsBeingDragged = false;
        if (mVelocityTracker != null) {
            // The tracker is returned to the pool, and the next touch obtains a fresh one.
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        // A snap has already moved the state to settling or idle; this only ends a drag that set
        // no target, as with zero height.
        if (mScrollState == ViewPager.SCROLL_STATE_DRAGGING) {
            setScrollState(ViewPager.SCROLL_STATE_IDLE);
        }
    }
}
