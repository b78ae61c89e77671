/*
 * Stand-in for the SlidingMenu library: takes over an activity's window content and slides it
 * aside to show a menu view beside it. Only the members the app uses (the window style, the
 * full-screen touch mode and a menu on the left, the default, or on the right).
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends ViewGroup {

    public static final int RIGHT = 1;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_WINDOW = 0;

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private static final int ANIMATION_DURATION = 250;
    private static final int FRAME_DELAY = 16;

    private final FrameLayout mBehind;
    private final FrameLayout mAbove;
    private View mMenu;

    private boolean mMenuOnRight;
    private int mTouchMode;
    private int mBehindOffset;
    private int mShadowWidth;
    private Drawable mShadowDrawable;
    private float mFadeDegree;
    private final Paint mFadePaint = new Paint();

    private OnOpenedListener mOnOpenedListener;
    private OnClosedListener mOnClosedListener;

    // How far the content is slid aside, from 0 (closed) to the menu's width.
    private int mOffset;
    // Where the menu is going, and where it last came to rest.
    private boolean mOpen;
    private boolean mSettledOpen;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mAnimating;
    private long mAnimationStart;
    private int mAnimationFrom;

    private final int mTouchSlop;
    private boolean mGestureOnContent;
    private boolean mVerticalGesture;
    private boolean mDragging;
    private float mDownX;
    private float mDownY;
    private float mLastX;

    private final Runnable mAnimationStep = new Runnable() {
        @Override
        public void run() {
            float t = Math.min(1f, (SystemClock.uptimeMillis() - mAnimationStart) / (float) ANIMATION_DURATION);
            // Decelerating.
            float eased = 1f - (1f - t) * (1f - t);
            int target = mOpen ? getMenuWidth() : 0;
            setOffset(Math.round(mAnimationFrom + (target - mAnimationFrom) * eased));
            if (t < 1f) {
                mHandler.postDelayed(this, FRAME_DELAY);
            } else {
                mAnimating = false;
                settle();
            }
        }
    };

    public SlidingMenu(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mBehind = new FrameLayout(context);
        mAbove = new FrameLayout(context);
        // The menu is drawn first, under the content.
        addView(mBehind);
        addView(mAbove);
        mBehind.setVisibility(INVISIBLE);
    }

    public void setShadowWidthRes(int resId) {
        mShadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        mShadowDrawable = getResources().getDrawable(resId);
        invalidate();
    }

    /**
     * The width of content left in view while the menu is open.
     */
    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
    }

    public void setTouchModeAbove(int mode) {
        // Any mode other than TOUCHMODE_FULLSCREEN turns dragging off entirely in this stub. In
        // the library, TOUCHMODE_MARGIN still lets a drag start from the screen edge.
        mTouchMode = mode;
    }

    public void setMode(int mode) {
        // Only RIGHT is recognised: every other value, the library's LEFT_RIGHT (2) included, puts
        // a single menu on the left in this stub.
        mMenuOnRight = mode == RIGHT;
        requestLayout();
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        mOnOpenedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        mOnClosedListener = listener;
    }

    /**
     * Moves the window's content (decor child 0, the action bar included) into this view and puts
     * this view in its place, so the activity's findViewById still reaches content and menu.
     * Only the window style exists here, so slideStyle is SLIDING_WINDOW.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        // slideStyle is ignored. In the library, SLIDING_CONTENT slides only the activity's
        // content view, while this stub always moves the whole decor child, action bar included.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);

        // The content gets the window background, so it hides the menu under it.
        if (content.getBackground() == null) {
            TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
            content.setBackgroundDrawable(a.getDrawable(0));
            a.recycle();
        }

        decor.removeView(content);
        mAbove.addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        decor.addView(this, 0, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        mBehind.removeAllViews();
        mMenu = LayoutInflater.from(getContext()).inflate(layoutResId, mBehind, false);
        mBehind.addView(mMenu);
    }

    public View getMenu() {
        return mMenu;
    }

    public void showSecondaryMenu(boolean animate) {
        moveTo(true, animate);
    }

    public void showContent() {
        moveTo(false, true);
    }

    public boolean isMenuShowing() {
        return mOpen;
    }

    public boolean isSecondaryMenuShowing() {
        return mOpen;
    }

    private int getMenuWidth() {
        return Math.max(0, getWidth() - mBehindOffset);
    }

    private void moveTo(boolean open, boolean animate) {
        mHandler.removeCallbacks(mAnimationStep);
        mOpen = open;
        int target = open ? getMenuWidth() : 0;
        if (animate && target != mOffset) {
            mAnimating = true;
            mAnimationStart = SystemClock.uptimeMillis();
            mAnimationFrom = mOffset;
            mHandler.post(mAnimationStep);
        } else {
            mAnimating = false;
            setOffset(target);
            settle();
        }
    }

    /**
     * Tells the listeners when the menu comes to rest in a new state.
     */
    private void settle() {
        if (mOpen == mSettledOpen) {
            return;
        }
        mSettledOpen = mOpen;
        if (mOpen && mOnOpenedListener != null) {
            mOnOpenedListener.onOpened();
        } else if (!mOpen && mOnClosedListener != null) {
            mOnClosedListener.onClosed();
        }
    }

    private int getContentLeft() {
        return mMenuOnRight ? -mOffset : mOffset;
    }

    private void setOffset(int offset) {
        mOffset = Math.max(0, Math.min(offset, getMenuWidth()));
        mAbove.offsetLeftAndRight(getContentLeft() - mAbove.getLeft());
        mBehind.setVisibility(mOffset > 0 ? VISIBLE : INVISIBLE);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        mAbove.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        mBehind.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - mBehindOffset), MeasureSpec.EXACTLY), heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int menuWidth = getMenuWidth();
        if (!mAnimating && !mDragging) {
            // At rest the size may have changed, e.g. on the first layout after opening.
            mOffset = mOpen ? menuWidth : 0;
        }
        int contentLeft = getContentLeft();
        mAbove.layout(contentLeft, 0, contentLeft + width, height);
        int menuLeft = mMenuOnRight ? width - menuWidth : 0;
        mBehind.layout(menuLeft, 0, menuLeft + menuWidth, height);
        mBehind.setVisibility(mOffset > 0 ? VISIBLE : INVISIBLE);
    }

    /**
     * Dims the menu while it is partly open and draws the shadow on the content's edge.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mOffset == 0) {
            return;
        }
        int edge = mMenuOnRight ? mAbove.getRight() : mAbove.getLeft();
        int alpha = (int) (255 * mFadeDegree * (1f - mOffset / (float) getMenuWidth()));
        if (alpha > 0) {
            mFadePaint.setColor(Color.argb(alpha, 0, 0, 0));
            canvas.drawRect(mMenuOnRight ? edge : 0, 0, mMenuOnRight ? getWidth() : edge, getHeight(), mFadePaint);
        }
        if (mShadowDrawable != null) {
            if (mMenuOnRight) {
                mShadowDrawable.setBounds(edge, 0, edge + mShadowWidth, getHeight());
            } else {
                mShadowDrawable.setBounds(edge - mShadowWidth, 0, edge, getHeight());
            }
            mShadowDrawable.draw(canvas);
        }
    }

    // Touch: a clearly horizontal drag on the content moves the menu (full-screen mode only);
    // while the menu is open, the content's visible strip takes every touch and a tap closes it.

    private boolean isOnContent(float x) {
        return x >= mAbove.getLeft() && x < mAbove.getRight();
    }

    /**
     * Starts a drag once the gesture is clearly horizontal and would move the menu.
     */
    private boolean startDragIfHorizontal(MotionEvent ev) {
        if (mDragging || mVerticalGesture || mTouchMode != TOUCHMODE_FULLSCREEN) {
            return mDragging;
        }
        float dx = ev.getX() - mDownX;
        float dy = Math.abs(ev.getY() - mDownY);
        float openingDx = mMenuOnRight ? -dx : dx;
        if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > 2 * dy && (openingDx > 0 || mOpen)) {
            mDragging = true;
            mLastX = ev.getX();
            mHandler.removeCallbacks(mAnimationStep);
            mAnimating = false;
        } else if (dy > mTouchSlop) {
            mVerticalGesture = true;
        }
        return mDragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                mVerticalGesture = false;
                mGestureOnContent = isOnContent(mDownX);
                return mGestureOnContent && mOpen;
            case MotionEvent.ACTION_MOVE:
                return mGestureOnContent && startDragIfHorizontal(ev);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mGestureOnContent) {
            return false;
        }
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                if (startDragIfHorizontal(ev)) {
                    float dx = ev.getX() - mLastX;
                    mLastX = ev.getX();
                    setOffset(mOffset + Math.round(mMenuOnRight ? -dx : dx));
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    // Settles in the direction of the whole drag.
                    float dx = ev.getX() - mDownX;
                    mDragging = false;
                    moveTo(mMenuOnRight ? dx < 0 : dx > 0, true);
                } else if (mOpen) {
                    moveTo(false, true);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    moveTo(mOffset > getMenuWidth() / 2, true);
                }
                break;
        }
        return true;
    }
}
