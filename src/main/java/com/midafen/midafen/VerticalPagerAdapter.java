/*
 * An abstract base that VerticalViewPager drives. The pager brackets each round of page creation
 * and removal with startUpdate and finishUpdate. Keys returned from instantiateItem come back to
 * destroyItem and isViewFromObject.
 */
package com.midafen.midafen;

import android.os.Parcelable;
import android.view.View;

/**
 * Supplies the pages of a VerticalViewPager. The pager passes itself as the container.
 */
public abstract class VerticalPagerAdapter {

    public abstract int getCount();

    /**
     * The pager uses this to find which page a child view belongs to when laying it out; a view no
     * key matches is not placed.
     */
    public abstract boolean isViewFromObject(View view, Object object);

    /** Called before the pager adds or removes pages. */
    public void startUpdate(View container) {
    }

    /** Creates the page at position, adds it to the container and returns its key. */
    public Object instantiateItem(View container, int position) {
        // Both this method and destroyItem must be overridden, or the pager's first populate
        // throws.
        throw new UnsupportedOperationException("instantiateItem was not overridden");
    }

    /** Removes the page whose key is object from the container. */
    public void destroyItem(View container, int position, Object object) {
        throw new UnsupportedOperationException("destroyItem was not overridden");
    }

    /** Called once the pager has finished adding and removing pages. */
    public void finishUpdate(View container) {
    }

    public Parcelable saveState() {
        return null;
    }

    public void restoreState(Parcelable state, ClassLoader loader) {
    }
}
