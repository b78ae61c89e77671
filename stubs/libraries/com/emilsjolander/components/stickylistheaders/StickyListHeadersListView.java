/*
 * Stand-in for the StickyListHeaders 1.x library: a ListView whose rows show their section's
 * header above the first item of each section, with the current section's header pinned at the
 * top. Adapter positions are unchanged, so clicks and the fast scroller map one to one.
 */
package com.emilsjolander.components.stickylistheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

public class StickyListHeadersListView extends ListView {

    private StickyListHeadersAdapter mStickyAdapter;
    private View mPinnedHeader;

    public StickyListHeadersListView(Context context) {
        super(context);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mPinnedHeader = null;
        if (adapter instanceof StickyListHeadersAdapter) {
            mStickyAdapter = (StickyListHeadersAdapter) adapter;
            // The fast scroller looks for a SectionIndexer on the list's adapter.
            super.setAdapter(adapter instanceof SectionIndexer ? new SectionIndexerWrapper(mStickyAdapter) : new Wrapper(mStickyAdapter));
        } else {
            mStickyAdapter = null;
            super.setAdapter(adapter);
        }
    }

    private boolean isSectionStart(int position) {
        return position == 0 || mStickyAdapter.getHeaderId(position) != mStickyAdapter.getHeaderId(position - 1);
    }

    /**
     * Draws the header of the first visible row's section at the top, pushed up by the next
     * section's header.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        int position = getFirstVisiblePosition();
        if (mStickyAdapter == null || getChildCount() == 0 || position >= mStickyAdapter.getCount()) {
            return;
        }
        int top = getPaddingTop();
        View first = getChildAt(0);
        if (first.getTop() >= top && isSectionStart(position)) {
            // The row shows its own header in place.
            return;
        }

        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        mPinnedHeader = mStickyAdapter.getHeaderView(position, mPinnedHeader, this);
        mPinnedHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = mPinnedHeader.getMeasuredHeight();
        mPinnedHeader.layout(0, 0, width, height);

        // The next section's header pushes the pinned one up.
        int offset = 0;
        for (int i = 1; i < getChildCount(); i++) {
            if (position + i < mStickyAdapter.getCount() && isSectionStart(position + i)) {
                int nextTop = getChildAt(i).getTop();
                if (nextTop < top + height) {
                    offset = nextTop - top - height;
                }
                break;
            }
        }

        int saveCount = canvas.save();
        canvas.clipRect(getPaddingLeft(), top, getPaddingLeft() + width, top + height + offset);
        canvas.translate(getPaddingLeft(), top + offset);
        mPinnedHeader.draw(canvas);
        canvas.restoreToCount(saveCount);
    }

    /**
     * One row: the section header (shown only at a section's start) above the adapter's own item
     * view, which is kept as it is.
     */
    private static class WrapperView extends LinearLayout {
        private View mHeader;
        private View mItem;

        WrapperView(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        void update(View item, View header) {
            if (item != mItem) {
                if (mItem != null) {
                    removeView(mItem);
                }
                addView(item);
                mItem = item;
            }
            if (header != null && header != mHeader) {
                if (mHeader != null) {
                    removeView(mHeader);
                }
                addView(header, 0);
                mHeader = header;
            }
            // A hidden header is kept for reuse.
            if (mHeader != null) {
                mHeader.setVisibility(header != null ? VISIBLE : GONE);
            }
        }
    }

    /**
     * Wraps each item view in a WrapperView and forwards everything else to the adapter.
     */
    private class Wrapper extends BaseAdapter {
        final StickyListHeadersAdapter mAdapter;

        Wrapper(StickyListHeadersAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WrapperView wrapper = convertView instanceof WrapperView ? (WrapperView) convertView : new WrapperView(getContext());
            View item = mAdapter.getView(position, wrapper.mItem, wrapper);
            View header = null;
            if (isSectionStart(position)) {
                header = mAdapter.getHeaderView(position, wrapper.mHeader, wrapper);
            }
            wrapper.update(item, header);
            return wrapper;
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }

        // Observers go to the wrapped adapter, so its notifyDataSetChanged reaches the list.
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }
    }

    private class SectionIndexerWrapper extends Wrapper implements SectionIndexer {

        SectionIndexerWrapper(StickyListHeadersAdapter adapter) {
            super(adapter);
        }

        @Override
        public Object[] getSections() {
            return ((SectionIndexer) mAdapter).getSections();
        }

        @Override
        public int getPositionForSection(int section) {
            return ((SectionIndexer) mAdapter).getPositionForSection(section);
        }

        @Override
        public int getSectionForPosition(int position) {
            return ((SectionIndexer) mAdapter).getSectionForPosition(position);
        }
    }
}
