package com.renbezo.widget;

/**
 * For scrolling views that report fling, scroll and pending-update state.
 */
public interface FlingScrollStateful {

	/**
	 * Returns true if it's busy flinging or scrolling.
	 */
	public boolean isFlinging();
	
	/**
	 * Returns true if there is any view that needs update.
	 */
	public boolean hasPendingUpdate();
	
	/**
	 * Get the scroll state.
	 * 
	 * @return The current scroll state.
	 */
	public int getScrollState();
}
