/*
 * Supplies one page per album to a VerticalViewPager, each page an inflated layout showing the
 * album's name. The pager creates and removes pages on demand, and no page state is saved or
 * restored.
 */
package com.midafen.midafen;

import android.app.Activity;
import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.midafen.shotvibelib.AlbumSummary;

import java.util.ArrayList;

public class CameraAlbumsViewPagerAdapter extends VerticalPagerAdapter {
    private final LayoutInflater inflater;
    private final ArrayList<AlbumSummary> albums;

    public CameraAlbumsViewPagerAdapter(Context context, ArrayList<AlbumSummary> albums) {
        this.albums = albums;
        // The context must be an Activity; any other Context fails this cast with
        // ClassCastException.
        this.inflater = ((Activity) context).getLayoutInflater();
    }

    @Override
    public final Object instantiateItem(View collection, int position) {
        // The page view itself is returned as the key object, which is why isViewFromObject
        // compares the view with the object directly.
        View view = inflater.inflate(R.layout.camera_albumview_item, null, false);
        TextView tv = (TextView) view.findViewById(R.id.verticalAlbumName);
        tv.setText(albums.get(position).getName());

        ((VerticalViewPager) collection).removeView(view);
        ((VerticalViewPager) collection).addView(view, 0);

        return view;
    }

    @Override
    public final void destroyItem(View collection, int position, Object view) {
        ((VerticalViewPager) collection).removeView((View) view);

    }

    @Override
    public final int getCount() {
        // The adapter keeps the caller's list rather than a copy, so changes made through that
        // reference change the count.
        return albums.size();
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public final void finishUpdate(View container) {
    }

    @Override
    public final void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public final Parcelable saveState() {
        return null;
    }

    @Override
    public final void startUpdate(View container) {
    }
}
