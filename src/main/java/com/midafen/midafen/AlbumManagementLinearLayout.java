/*
 * Builds a management panel as a vertical stack of two collapsible sections, activity rows and
 * info rows, each showing at most four rows until its header is tapped. The toggles find rows
 * purely by child index, so the layout must be filled in this order: activity header, activity
 * rows, info header, info rows. Expanding one section hides the other completely, and collapsing
 * it restores the other section's first four rows. The counters and expanded flags describe the
 * views currently added and are reset together by clear.
 */
package com.midafen.midafen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AlbumManagementLinearLayout extends LinearLayout {

	private final LayoutInflater mInflater;

	private boolean activityItemsExpanded = false;
	private boolean infoItemsExpanded = false;

	/**
	 * The two headers are counted in every index range used by the toggles.
	 */
	private static final int HEADERS_COUNT = 2;
	private static final int INFO_ITEMS_WHEN_HIDDEN = 4;
	private static final int ACTIVITY_ITEMS_WHEN_HIDDEN = 4;

	public static final int HEADER_TYPE_ACTIVITY = 1;
	public static final int HEADER_TYPE_INFO = 2;

	private int activityCount;
	private int infoCount;

	public AlbumManagementLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mInflater = LayoutInflater.from(this.getContext());
		// Starts with no children, both counters at zero and both sections collapsed.
		clear();
	}

	public void clear() {
		removeAllViews();
		activityCount = 0;
		infoCount = 0;
		activityItemsExpanded = false;
		infoItemsExpanded = false;
	}

	public enum RowType {
		ALBUM_ACTIVITY,
		ALBUM_INFO,
		HEADER_ITEM
	}

	public void addHeader(String title, int icon, int type) {

		View v = mInflater.inflate(R.layout.album_management_panel_header, this, false);
		ImageView imageViewAlbumIcon = (ImageView) v.findViewById(R.id.icon);
		TextView headerTitle = (TextView) v.findViewById(R.id.headerTextView);
		ImageView iconArrow = (ImageView) v.findViewById(R.id.imageViewIconArrow);

		imageViewAlbumIcon.setImageResource(icon);
		headerTitle.setText(title);
		// The arrow is stored as the tag so the toggles can reach it through
		// getChildAt(...).getTag(); rows use an Integer tag instead.
		v.setTag(iconArrow); // Tag the header with its arrow image so the open/close indicator can be changed easily

		if(type == HEADER_TYPE_ACTIVITY)
			v.setOnClickListener(headerActivityListener);

		if(type == HEADER_TYPE_INFO)
			v.setOnClickListener(headerInfoListener);
		addView(v);
	}

	public void addAlbumInfo(String content) {
		View v = mInflater.inflate(R.layout.album_activity_list_row, this, false);
		ImageView imageViewPhoto = (ImageView) v.findViewById(R.id.albumMemberPhoto);
		TextView text = (TextView) v.findViewById(R.id.albumMemberName);
		imageViewPhoto.setVisibility(View.GONE);
		text.setText(content);
		v.setTag(RowType.ALBUM_INFO.ordinal());
		// Rows from the fifth one on start hidden; the section header reveals them.
		if(infoCount >= INFO_ITEMS_WHEN_HIDDEN)
			v.setVisibility(View.GONE);
		addView(v);
		infoCount++;
	}

	public void addAlbumActivity(String content, int image) {
		View v = mInflater.inflate(R.layout.album_activity_list_row, this, false);
		ImageView imageViewPhoto = (ImageView) v.findViewById(R.id.albumMemberPhoto);
		TextView text = (TextView) v.findViewById(R.id.albumMemberName);
		imageViewPhoto.setImageResource(image);
		text.setText(content);
		v.setTag(RowType.ALBUM_ACTIVITY.ordinal());
		// Same rule as for info rows: the first four activity rows stay visible when the section
		// is collapsed.
		if(activityCount >= ACTIVITY_ITEMS_WHEN_HIDDEN)
			v.setVisibility(View.GONE);
		addView(v);
		activityCount++;
	}
	// Each header has its own listener that toggles its section.
	private final OnClickListener headerActivityListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
            toggleActivity();
        }
    };

    /**
     * Example with 6 activity and 5 info rows: the activity header is child 0, activity rows 1 to
     * 6, the info header 7, info rows 8 to 12; expanding hides children 7 to 12 and shows 5 and 6,
     * and collapsing hides 5 and 6 and shows 7 to 11.
     */
    public void toggleActivity() {
		if(!activityItemsExpanded) {
			((ImageView) this.getChildAt(0).getTag()).setImageResource(R.drawable.ic_arrow_down);
			activityItemsExpanded = true;
			for(int i = activityCount+1; i<(infoCount+activityCount+HEADERS_COUNT);i++)
				this.getChildAt(i).setVisibility(View.GONE);
			for(int i = ACTIVITY_ITEMS_WHEN_HIDDEN+1; i<(activityCount+1);i++) // First row is header item
				this.getChildAt(i).setVisibility(View.VISIBLE);
		}
		else {
			((ImageView) this.getChildAt(0).getTag()).setImageResource(R.drawable.ic_arrow_right);
			activityItemsExpanded = false;
			for(int i = ACTIVITY_ITEMS_WHEN_HIDDEN+1; i<(activityCount+1);i++)
				this.getChildAt(i).setVisibility(View.GONE);
			for(int i = activityCount+1; i<(activityCount+HEADERS_COUNT+Math.min(infoCount, INFO_ITEMS_WHEN_HIDDEN));i++)
				this.getChildAt(i).setVisibility(View.VISIBLE);
		}

    }


    private final OnClickListener headerInfoListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            toggleInfo();
        }
    };

    /**
     * With the same 6 and 5 rows, expanding hides children 0 to 6 and shows 12, the one info row
     * hidden at first; collapsing hides 12 again and shows children 0 to 4, the activity header
     * and its first four rows.
     */
    public void toggleInfo() {
		if(!infoItemsExpanded) {
			((ImageView) this.getChildAt(activityCount+1).getTag()).setImageResource(R.drawable.ic_arrow_down);
			infoItemsExpanded = true;
			for(int i = 0; i<(activityCount+1);i++)
				this.getChildAt(i).setVisibility(View.GONE);
			for(int i = (activityCount+INFO_ITEMS_WHEN_HIDDEN+HEADERS_COUNT); i<(infoCount+activityCount+HEADERS_COUNT);i++)
				this.getChildAt(i).setVisibility(View.VISIBLE);
		}
		else {
			((ImageView) this.getChildAt(activityCount+1).getTag()).setImageResource(R.drawable.ic_arrow_right);
			infoItemsExpanded = false;
			for(int i = (activityCount+INFO_ITEMS_WHEN_HIDDEN+HEADERS_COUNT); i<(infoCount+activityCount+HEADERS_COUNT);i++)
				this.getChildAt(i).setVisibility(View.GONE);
			for(int i = 0; i<(1+Math.min(activityCount, ACTIVITY_ITEMS_WHEN_HIDDEN));i++)
				this.getChildAt(i).setVisibility(View.VISIBLE);
		}
    }
}
