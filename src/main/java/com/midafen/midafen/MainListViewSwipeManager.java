/*
 * Animates one list row being swiped sideways: a foreground view slides along x while an icon
 * behind it fades in and follows. One instance is created per touch and remembers the x where the
 * finger went down. scroll tracks each move instantly, and moveBack ends the gesture with a 300 ms
 * slide and may run a callback afterwards. The static bringBackAllViews snaps every visible row
 * back at once.
 */
package com.midafen.midafen;

import android.view.View;
import android.widget.ListView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

public class MainListViewSwipeManager {
	
	/**
	 * Divisor applied to leftward drags. Integer division makes the row move one sixth as far, for
	 * example a drag of -30 px becomes -5 px.
	 */
	private static final int WRONG_SIDE_SPEED_DECREASE_AMOUNT = 6;

	private float touchOnStart;
	

	public MainListViewSwipeManager(float touchOnStart) {
		this.touchOnStart = touchOnStart;
	}
	
	/**
	 * getCount is the adapter's item count, but getChildAt indexes only rows on screen. Indexes
	 * past the child count return null and are skipped by the check below.
	 */
	public static void bringBackAllViews(ListView albumsList) {
		//Move scrolling view and icon of every row back to the start
        for (int i = 0; i < albumsList.getCount(); i++)
		{
			if (albumsList.getChildAt(i) != null)
			{
				ValueAnimator animatorTranslate = ObjectAnimator.ofFloat(albumsList.getChildAt(i).findViewById(R.id.scrollingView), "x", 0);
		        ValueAnimator animatorTranslateIcon = ObjectAnimator.ofFloat(albumsList.getChildAt(i).findViewById(R.id.scrollingIcon), "x", 0);
		        
				AnimatorSet set = new AnimatorSet();
		        set.play(animatorTranslate).with(animatorTranslateIcon);
		        set.setDuration(0);        
		        set.start();
		        
		        albumsList.getChildAt(i).findViewById(R.id.scrollingView).setPressed(false);
			}
		}
	}
	
	public void scroll(View scrollingView, View scrollingIcon, int scrollPosition) {
		
        // Offset from the touch-down x. A zero offset is bumped to 1 below, so the row is never
        // set exactly to x = 0 during a drag.
        int currentPosition = (int) (scrollPosition - touchOnStart);       
        
        if (currentPosition < 0)
        	currentPosition = currentPosition / WRONG_SIDE_SPEED_DECREASE_AMOUNT;
        
        if (currentPosition == 0)
        	currentPosition = 1;
        
		AnimatorSet animatorSet = new AnimatorSet();

		ValueAnimator animatorTranslate = ObjectAnimator.ofFloat(scrollingView, "x", currentPosition);
		
		ValueAnimator animatorTranslateIcon;
        ValueAnimator animatorAlpha;
        
        // Past the icon's width, the icon sits centered in the exposed strip at full opacity: an
        // offset of 200 with an 80 px icon gives x = 200/2 - 80/2 = 60. Below that width the icon
        // stays in place and fades in proportionally, so an offset of 40 gives alpha 0.5.
        if (currentPosition > scrollingIcon.getWidth()) {
        	animatorTranslateIcon = ObjectAnimator.ofFloat(scrollingIcon, "x", currentPosition / 2 - scrollingIcon.getWidth() / 2);
        	animatorAlpha = ObjectAnimator.ofFloat(scrollingIcon, "alpha", 1);
	        
	        animatorSet.play(animatorTranslate).with(animatorTranslateIcon).with(animatorAlpha);
		    }
        else {
	        animatorAlpha = ObjectAnimator.ofFloat(scrollingIcon, "alpha", (float) currentPosition / scrollingIcon.getWidth());
	        
	        animatorSet.play(animatorTranslate).with(animatorAlpha);
        }
        
        // Zero duration makes each move jump straight to the finger position.
        animatorSet.setDuration(0);        
        animatorSet.start();
	}
	
	public void moveBack(final View scrollingView, final View scrollingIcon, int upPosition, final Runnable startActivityRunnable) {
		int currentPosition = (int) (upPosition - touchOnStart);
				
        if (currentPosition < 0)
        	currentPosition = currentPosition / WRONG_SIDE_SPEED_DECREASE_AMOUNT;
        
        final ValueAnimator animatorTranslate;
        final ValueAnimator animatorTranslateIcon;
        
		AnimatorSet animatorSet = new AnimatorSet();
		
		// When dragged past the icon width, the row slides fully off to its own width and the icon
		// glides to the row's center. Otherwise the row returns to x = 0 and the icon stays at 0.
		if (currentPosition > scrollingIcon.getWidth()) {
			animatorTranslateIcon = ObjectAnimator.ofFloat(scrollingIcon, "x", currentPosition / 2 - scrollingIcon.getWidth() / 2, scrollingView.getWidth() / 2 - scrollingIcon.getWidth() / 2);
			animatorTranslate = ObjectAnimator.ofFloat(scrollingView, "x", currentPosition, scrollingView.getWidth());
				animatorSet.play(animatorTranslate).with(animatorTranslateIcon);
		}
		else {
			animatorTranslateIcon = ObjectAnimator.ofFloat(scrollingIcon, "x", 0, 0);
			animatorTranslate = ObjectAnimator.ofFloat(scrollingView, "x", currentPosition, 0);
			
			animatorSet.play(animatorTranslate).with(animatorTranslateIcon);
		}
		
		animatorSet.setDuration(300);
		
		// The callback is posted to the view's message queue when the animation ends, so it runs
		// after the final frame whichever branch ran above.
		if (startActivityRunnable != null) {
			animatorSet.addListener(new Animator.AnimatorListener() {
	
				@Override
				public void onAnimationStart(Animator animation) {
				}
	
				@Override
				public void onAnimationEnd(Animator animation) {
					scrollingView.post(startActivityRunnable);
				}
	
				@Override
				public void onAnimationCancel(Animator animation) {
				}
	
				@Override
				public void onAnimationRepeat(Animator animation) {
					
				}
				
			});
		}
				
		animatorSet.start();
	}
}
