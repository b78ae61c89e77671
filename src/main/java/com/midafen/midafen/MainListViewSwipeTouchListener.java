/*
 * Turns a horizontal swipe on an album row into a shortcut that opens that album's AlbumActivity
 * in camera or gallery mode, while vertical drags still go to the list and to pull-to-refresh.
 * Touch-down finds the row under the finger and creates a MainListViewSwipeManager for it. The
 * first move past a small threshold decides whether the gesture is horizontal; later moves either
 * drive the swipe animation or are forwarded. Touch-up either animates the row and launches the
 * activity or forwards the event. All gesture state lives in fields, so events must arrive in
 * down, move, up order.
 */
package com.midafen.midafen;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.midafen.shotvibelib.AlbumSummary;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher;

public class MainListViewSwipeTouchListener implements View.OnTouchListener {
	/**
	 * Pixels of movement on either axis below which a move is ignored, so a tap's jitter does not
	 * pick a direction.
	 */
	private static final int MIN_MOVE_DISTANCE = 5;
	private boolean isFirstActionMove = true;
	private boolean isHorizontalScrollDetected = false;
	private boolean isCameraRoll = false;
	
	private Context context;
	private float downX;
	private int positionInListView = 0;
	private ListView albumsList;
	private MainListViewSwipeManager swipeManager;	
	private boolean positionWasSelected = false;	
	private View scrollingView;
	private ImageView scrollingIcon;
	private float downY;
	private PullToRefreshAttacher mPullToRefreshAttacher;
	private int width;

	public MainListViewSwipeTouchListener(Context context, ListView albumsList, PullToRefreshAttacher pullToRefreshAttacher) {
		this.albumsList = albumsList;
		this.context = context;
		this.mPullToRefreshAttacher = pullToRefreshAttacher;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			
			downX = event.getX();
			downY = event.getY();
			
			isFirstActionMove = true;
			isHorizontalScrollDetected = false;
			
			swipeManager = new MainListViewSwipeManager(event.getX());
			
			//Get position in list view
	        int count = albumsList.getChildCount();
	        for(int i = 0; i < count; i++){
	            // Row bounds are compared with the top exclusive and the bottom inclusive. The
	            // index found counts visible children, not adapter positions.
	            if ((int) downY > albumsList.getChildAt(i).getTop() && (int) downY <= albumsList.getChildAt(i).getBottom()) {
	            	positionInListView = i;
	            	positionWasSelected = true;
	            	
	        		break;
	            }
	        }	        	
	        
	        if (positionWasSelected) {    	

	    		scrollingView = albumsList.getChildAt(positionInListView).findViewById(R.id.scrollingView);
	    		scrollingIcon = (ImageView)albumsList.getChildAt(positionInListView).findViewById(R.id.scrollingIcon);
	    		
	    		// Half of this width is the point at which a move flips between camera and gallery
	    		// mode.
	    		width = ((View) scrollingIcon.getParent()).getWidth();
	    		
	    		scrollingIcon.setImageResource(R.drawable.ic_main_view_swipe_gallery);
	            ((View) scrollingIcon.getParent()).setBackgroundResource(R.color.main_menu_scroll_camera_roll);
	    		
	        	mPullToRefreshAttacher.onTouch(v, event);    
	    	}
		
			// The down event still goes to the list, so its own press and scroll handling start
			// normally.
			return v.onTouchEvent(event);
			
		case MotionEvent.ACTION_UP:			
			// An up event with no selected row is consumed here and is not passed to the list.
			if (!positionWasSelected)
				break;
			
			positionWasSelected = false;
			
			if (isHorizontalScrollDetected) {
				Runnable startActivityRunnable = null;
				
				// Camera mode launches on any horizontal swipe. Gallery mode, below, launches only
				// when the drag went beyond the icon's width.
				if (!isCameraRoll) {
					startActivityRunnable = new Runnable() {
						
						@Override
						public void run() {
							Intent addPhotosIntent = new Intent(scrollingIcon.getContext(), AlbumActivity.class);
							// positionInListView counts visible children, so adding
							// getFirstVisiblePosition gives the adapter index. With the first
							// visible item at 3 and the touched child at 2, item 5 is opened.
							addPhotosIntent.putExtra("com.midafen.midafen.ALBUM_ID", ((AlbumSummary) albumsList.getAdapter().getItem(albumsList.getFirstVisiblePosition() + positionInListView)).getId());
							addPhotosIntent.putExtra("com.midafen.midafen.FROM_MAIN_VIEW", AlbumActivity.CAMERA_FROM_MAIN_VIEW_RESULT);
							addPhotosIntent.putExtra("hideTopBar", true);
							
							scrollingView.getContext().startActivity(addPhotosIntent);
						}
					};
				}
				else {
					if (event.getX() - downX > scrollingIcon.getWidth()) {
						startActivityRunnable = new Runnable() {
							
							@Override
							public void run() {
								Intent addPhotosIntent = new Intent(scrollingIcon.getContext(), AlbumActivity.class);
								addPhotosIntent.putExtra("com.midafen.midafen.ALBUM_ID", ((AlbumSummary) albumsList.getAdapter().getItem(albumsList.getFirstVisiblePosition() + positionInListView)).getId());
								addPhotosIntent.putExtra("com.midafen.midafen.FROM_MAIN_VIEW", AlbumActivity.GALLERY_FROM_MAIN_VIEW_RESULT);
								
								scrollingView.getContext().startActivity(addPhotosIntent);
							}
						};
					}
				}
				
				swipeManager.moveBack(scrollingView, scrollingIcon, (int) event.getX(), startActivityRunnable);
				
				return true;
			}
			else {
	        	mPullToRefreshAttacher.onTouch(v, event); 
	        	
	        	return v.onTouchEvent(event);
			}
		case MotionEvent.ACTION_MOVE:
			if (!positionWasSelected)
				return true;
			
			//Switch between camera and camera roll depending on swipe distance
			if (event.getX() - downX > width / 2) {
				if (isCameraRoll) {
				   	isCameraRoll = false;
					scrollingIcon.setImageResource(R.drawable.ic_main_view_swipe_camera);
		        	((View) scrollingIcon.getParent()).setBackgroundResource(R.color.main_menu_scroll_camera);
		        	scrollingView.setBackgroundResource(R.color.background);
		        	break;
			   	}
			}
			else {
				if (!isCameraRoll) {
				   	isCameraRoll = true;
				   	scrollingIcon.setImageResource(R.drawable.ic_main_view_swipe_gallery);
		            ((View) scrollingIcon.getParent()).setBackgroundResource(R.color.main_menu_scroll_camera_roll);
		            scrollingView.setBackgroundResource(R.color.background);
		            break;
			   	}
			}
			
			//Scroll
			if (Math.abs(event.getX() - downX) > MIN_MOVE_DISTANCE || Math.abs(event.getY() - downY) > MIN_MOVE_DISTANCE) {					
				// Only the first move past the threshold decides direction; for example, dx = 12
				// and dy = 4 marks a horizontal swipe. If that move is vertical, isFirstActionMove
				// turns false and every later move goes to the list, even if it becomes
				// horizontal.
				if (isFirstActionMove && Math.abs(event.getX() - downX) > Math.abs(event.getY() - downY)) {
					isHorizontalScrollDetected = true;
					isFirstActionMove = false;
					
					swipeManager.scroll(scrollingView, scrollingIcon, (int) event.getX());
				}
				else if (isHorizontalScrollDetected) {
					// Clears any pressed highlight on the row while it is being swiped.
					albumsList.getChildAt(positionInListView).setPressed(false);

					swipeManager.scroll(scrollingView, scrollingIcon, (int) event.getX());
				}
				else {
					isFirstActionMove = false;
					
				    mPullToRefreshAttacher.onTouch(v, event);
					v.onTouchEvent(event);
				}
			}
		}

		// Every event that reaches this point is reported as handled.
		return true;
	}
	
}
