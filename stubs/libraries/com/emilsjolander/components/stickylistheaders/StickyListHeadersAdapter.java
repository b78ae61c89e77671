/*
 * Stand-in for the StickyListHeaders 1.x library: the adapter of a StickyListHeadersListView.
 * Positions sharing a header id form one section under one header view.
 */
package com.emilsjolander.components.stickylistheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyListHeadersAdapter extends ListAdapter {

    View getHeaderView(int position, View convertView, ViewGroup parent);

    long getHeaderId(int position);
}
