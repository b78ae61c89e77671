/*
 * Caps its height at the bounded height. setBoundedHeight stores the cap and asks for a new
 * layout, and onMeasure tightens the parent's height spec to AT_MOST the cap.
 */
package com.midafen.midafen;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Scrolls the checked-friends chips and caps its own height at the bounded height, so the list
 * below keeps its room.
 */
public class FriendsCheckedBoundedLayout extends ScrollView {
    private int mBoundedHeight;

    public FriendsCheckedBoundedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The height cap in pixels; 0 means no cap. */
    public int getBoundedHeight() {
        return mBoundedHeight;
    }

    public void setBoundedHeight(int boundedHeight) {
        mBoundedHeight = boundedHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mBoundedHeight > 0) {
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            // With a cap of 300, UNSPECIFIED or EXACTLY 500 both become AT_MOST 300, while AT_MOST
            // 200 is kept as it is.
            if (mode == MeasureSpec.UNSPECIFIED || MeasureSpec.getSize(heightMeasureSpec) > mBoundedHeight) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(mBoundedHeight, MeasureSpec.AT_MOST);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
