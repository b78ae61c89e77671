/*
 * Places a moment's photos in the cells of the chosen Arrangement, inside the padding. onMeasure
 * and onLayout both turn cell fractions into pixel bounds through cellBounds, which leaves a gap
 * of about mGap pixels between neighbouring cells but none at the outer edges. Each image child is
 * sized exactly to its cell, and its progress bar keeps its own size up to the cell and is centred
 * in it. setArrangement requests a new layout, so changes show on the next pass.
 */
package com.midafen.midafen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows a moment's photos in cells. Children come in pairs: child 2i is the image of cell i and
 * child 2i+1 its progress bar, centred in the cell. Pairs beyond the arrangement's cells get zero
 * size. The height is two thirds of the width.
 */
public class MomentLayout extends ViewGroup {

    /** Cell shapes; each cell is {left, top, right, bottom} as fractions of the content area. */
    public enum Arrangement {
        SINGLE(new float[][] {
                {0, 0, 1, 1}}),
        PAIR(new float[][] {
                {0, 0, 0.5f, 1}, {0.5f, 0, 1, 1}}),
        /**
         * Example: one large cell covering the left two thirds, plus two stacked cells in the
         * right third.
         */
        ONE_BY_TWO(new float[][] {
                {0, 0, 2 / 3f, 1}, {2 / 3f, 0, 1, 0.5f}, {2 / 3f, 0.5f, 1, 1}}),
        GRID_FOUR(new float[][] {
                {0, 0, 0.5f, 0.5f}, {0.5f, 0, 1, 0.5f},
                {0, 0.5f, 0.5f, 1}, {0.5f, 0.5f, 1, 1}}),
        ONE_ABOVE_FOUR(new float[][] {
                {0, 0, 1, 0.5f},
                {0, 0.5f, 0.25f, 1}, {0.25f, 0.5f, 0.5f, 1}, {0.5f, 0.5f, 0.75f, 1}, {0.75f, 0.5f, 1, 1}}),
        GRID_SIX(new float[][] {
                {0, 0, 1 / 3f, 0.5f}, {1 / 3f, 0, 2 / 3f, 0.5f}, {2 / 3f, 0, 1, 0.5f},
                {0, 0.5f, 1 / 3f, 1}, {1 / 3f, 0.5f, 2 / 3f, 1}, {2 / 3f, 0.5f, 1, 1}}),
        COLLAGE_SIX(new float[][] {
                {0, 0, 2 / 3f, 2 / 3f}, {2 / 3f, 0, 1, 1 / 3f}, {2 / 3f, 1 / 3f, 1, 2 / 3f},
                {0, 2 / 3f, 1 / 3f, 1}, {1 / 3f, 2 / 3f, 2 / 3f, 1}, {2 / 3f, 2 / 3f, 1, 1}});

        /**
         * Pair i uses row i, so the order of rows decides where each photo goes.
         */
        private final float[][] mCells;

        Arrangement(float[][] cells) {
            mCells = cells;
        }

        public int numPhotos() {
            return mCells.length;
        }
    }

    private static final int GAP_DP = 2;

    private Arrangement mArrangement = Arrangement.SINGLE;
    private final int mGap;

    public MomentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Dp are turned into pixels, rounded: density 2 gives 4 px, density 1.5 gives (int) 3.5 =
        // 3 px.
        mGap = (int) (GAP_DP * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setArrangement(Arrangement arrangement) {
        mArrangement = arrangement;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            int contentWidth = width - getPaddingLeft() - getPaddingRight();
            // Example: width 320 with 10 px side padding gives a content width of 300 and a
            // content height of 200, plus the top and bottom padding.
            height = contentWidth * 2 / 3 + getPaddingTop() + getPaddingBottom();
        }
        setMeasuredDimension(width, height);

        int contentWidth = width - getPaddingLeft() - getPaddingRight();
        int contentHeight = height - getPaddingTop() - getPaddingBottom();
        int[] cell = new int[4];
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int pair = i / 2;
            if (pair >= mArrangement.numPhotos()) {
                // Extra pairs are measured at zero size, and onLayout places them at 0,0,0,0.
                child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
                continue;
            }
            cellBounds(pair, contentWidth, contentHeight, cell);
            // Even children (images) are forced to the exact cell size; odd children (progress
            // bars) get the cell only as an upper limit.
            int mode = i % 2 == 0 ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST;
            child.measure(MeasureSpec.makeMeasureSpec(cell[2] - cell[0], mode),
                    MeasureSpec.makeMeasureSpec(cell[3] - cell[1], mode));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Uses the final bounds, which may differ from what onMeasure computed.
        int contentWidth = r - l - getPaddingLeft() - getPaddingRight();
        int contentHeight = b - t - getPaddingTop() - getPaddingBottom();
        int[] cell = new int[4];
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int pair = i / 2;
            if (pair >= mArrangement.numPhotos()) {
                child.layout(0, 0, 0, 0);
                continue;
            }
            cellBounds(pair, contentWidth, contentHeight, cell);
            int left = getPaddingLeft() + cell[0];
            int top = getPaddingTop() + cell[1];
            if (i % 2 == 0) {
                // The image fills the cell
                child.layout(left, top, getPaddingLeft() + cell[2], getPaddingTop() + cell[3]);
            } else {
                // The progress bar is centred in it
                int x = left + (cell[2] - cell[0] - child.getMeasuredWidth()) / 2;
                int y = top + (cell[3] - cell[1] - child.getMeasuredHeight()) / 2;
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            }
        }
    }

    /** Pixel bounds of cell i within the content area, with a gap between neighbouring cells. */
    private void cellBounds(int i, int width, int height, int[] out) {
        float[] c = mArrangement.mCells[i];
        // Each side takes half the gap, rounded down, so an odd mGap of 3 leaves a gap of 2 px.
        int half = mGap / 2;
        // Example: PAIR at width 300, height 200, mGap 4: cell 0 gives 0,0,150,200 and its right
        // edge becomes 148; cell 1 gives 150,0,300,200 and its left edge becomes 152.
        out[0] = Math.round(c[0] * width);
        out[1] = Math.round(c[1] * height);
        out[2] = Math.round(c[2] * width);
        out[3] = Math.round(c[3] * height);
        // Edges on the content border get no inset, so the outer cells reach the padding.
        if (out[0] > 0) {
            out[0] += half;
        }
        if (out[1] > 0) {
            out[1] += half;
        }
        if (out[2] < width) {
            out[2] -= half;
        }
        if (out[3] < height) {
            out[3] -= half;
        }
        // Never negative, e.g. before the first layout
        out[2] = Math.max(out[0], out[2]);
        out[3] = Math.max(out[1], out[3]);
    }
}
