/*
 * Rotates a TextView's text by swapping the measure specs and drawing the text layout through a
 * rotated canvas. onDraw doesn't call TextView's own drawing, so only the text layout is painted.
 */
package com.midafen.midafen;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A TextView whose text is turned 90 degrees counter-clockwise (it reads bottom to top). On the
 * landscape-locked camera screen, with the phone held upright, the text then reads upright.
 */
public class VerticalTextView extends TextView {

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The text runs along the height: measure with the specs swapped, then swap the result
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // For example, if TextView, laid out along a 300-pixel run, measures 300 by 40, the view
        // reports itself 40 wide and 300 tall.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // TextView would rebuild its layout with the unrotated width; measure again instead
        requestLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if (layout == null) {
            return;
        }
        TextPaint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        // The paint is set here because TextView's own drawing, which would set its colour and
        // state, is skipped.
        paint.drawableState = getDrawableState();

        // Across the text, the space is the view's width
        int space = getWidth() - getExtendedPaddingTop() - getExtendedPaddingBottom();
        int offset = 0;
        int verticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
        if (verticalGravity == Gravity.CENTER_VERTICAL) {
            // For example, a width of 100, no padding and a 40-pixel layout give an offset of 30
            // when centred, 60 at the bottom and 0 otherwise.
            offset = (space - layout.getHeight()) / 2;
        } else if (verticalGravity == Gravity.BOTTOM) {
            offset = space - layout.getHeight();
        }

        canvas.save();
        // After moving to the bottom-left corner and rotating, the text's x axis runs up the view
        // and its y axis runs right. A text offset of 30 therefore lands 30 pixels in from the
        // left edge.
        canvas.translate(0, getHeight());
        canvas.rotate(-90);
        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop() + offset);
        layout.draw(canvas);
        canvas.restore();
    }
}
