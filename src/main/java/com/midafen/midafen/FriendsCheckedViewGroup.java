/*
 * Lays out the friend chips in wrapped lines. onMeasure first measures every visible child and
 * stores a shared line height, then replays the wrapping to count lines and find the widest one.
 * onLayout places the children by the same wrapping rule with the real width and the stored line
 * height, so a change to one rule must be made to the other too. Children must carry this class's
 * LayoutParams; any others are replaced by ones with 1 px spacing.
 */
package com.midafen.midafen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Places its children (the "To" label, then one chip per checked friend) left to right and
 * wraps them onto new lines. All lines have the same height: the tallest child plus its
 * vertical spacing.
 */
public class FriendsCheckedViewGroup extends ViewGroup {

    /** Spacing to the right of and below a child. The child itself is wrap_content. */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        /**
         * Added after every child, but never counted into usedWidth for a line's last child.
         */
        public final int horizontalSpacing;
        public final int verticalSpacing;

        public LayoutParams(int horizontalSpacing, int verticalSpacing) {
            super(WRAP_CONTENT, WRAP_CONTENT);
            this.horizontalSpacing = horizontalSpacing;
            this.verticalSpacing = verticalSpacing;
        }
    }

    /**
     * Written by onMeasure and read by onLayout, so layout depends on a preceding measure.
     */
    private int mLineHeight;

    public FriendsCheckedViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The height of one line, known after the first measure (0 before). */
    public int getLineHeight() {
        return mLineHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An unspecified width means no wrapping: everything lands on one line.
        boolean unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
        int maxWidth = unbounded ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // Caps children at the content width, so a single chip is never wider than a line.
        int childWidthSpec = unbounded ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
                // The cast holds because checkLayoutParams makes addView convert any other params.
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                lineHeight = Math.max(lineHeight, child.getMeasuredHeight() + lp.verticalSpacing);
            }
        }
        mLineHeight = lineHeight;

        // Count the lines and the widest one
        int x = 0;
        int lines = 0;
        int usedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                int childWidth = child.getMeasuredWidth();
                if (lines == 0 || (x > 0 && x + childWidth > maxWidth)) {
                    lines++;
                    x = 0;
                }
                usedWidth = Math.max(usedWidth, x + childWidth);
                x += childWidth + lp.horizontalSpacing;
            }
        }

        int width = usedWidth + getPaddingLeft() + getPaddingRight();
        // Every line has the same height; with no visible children lines is 0 and only the padding
        // remains.
        int height = lines * lineHeight + getPaddingTop() + getPaddingBottom();
        // resolveSize keeps the parent's exact size or limit over the computed one.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Taken from the real bounds, which match the measured width when the parent accepted it.
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                int childWidth = child.getMeasuredWidth();
                // Same rule as in onMeasure; x starts at 0, so the first child never wraps.
                if (x > 0 && x + childWidth > maxWidth) {
                    x = 0;
                    y += mLineHeight;
                }
                int left = getPaddingLeft() + x;
                // Children sit at the top of their line; the vertical spacing is the gap below
                // them, inside the line height.
                child.layout(left, y, left + childWidth, y + child.getMeasuredHeight());
                x += childWidth + lp.horizontalSpacing;
            }
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Returning false here makes ViewGroup pass foreign params to generateLayoutParams when a
        // child is added.
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Every generated params gets 1 px spacing, and any spacing in the given params is
        // dropped.
        return new LayoutParams(1, 1);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(1, 1);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(1, 1);
    }
}
