/*
 * A ViewPager whose only change is that touch interception fails quietly; the two constructors
 * pass straight through for code and layout inflation.
 */
package com.midafen.midafen;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The ViewPager of the full-screen photos. A pinch on a PhotoView page can make ViewPager's
 * intercept fail with "pointerIndex out of range"; such an event is left to the page.
 */
public class PhotoFullscreenViewPager extends ViewPager {

    public PhotoFullscreenViewPager(Context context) {
        super(context);
    }

    public PhotoFullscreenViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Returning false hands this event to the child page instead of ending the gesture
            // with a crash. The next event is checked again, so paging resumes once the pointers
            // are valid.
            return false;
        }
    }
}
