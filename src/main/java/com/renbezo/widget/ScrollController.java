/*
 * Watches one list's scrolling and touches and turns them into messages on a shared Handler:
 * ON_NEXT_PAGE when the end of the data comes into view, ON_LOAD_IMAGES when a fling stops or a
 * finger lifts, and ON_IDLE or ON_NOT_IDLE on each scroll-state change. The constructor registers
 * the controller as the list's scroll listener and a FingerTracker as its touch listener. The two
 * listeners share scrollState and fingerUp. release() clears queued messages and nulls the
 * handler, after which every callback sends nothing.
 */
package com.renbezo.widget;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;

//
//  ============================================================================
//  주의 !!! 이것은 한개의 View에 적용할수 있습니다.
//  ============================================================================
public class ScrollController implements OnScrollListener, FlingScrollStateful
{

  public static final int MESSAGE_BASE        = 8192;
  public static final int ON_NEXT_PAGE        = MESSAGE_BASE;
  public static final int ON_LOAD_IMAGES      = MESSAGE_BASE + 1;
  public static final int ON_IDLE             = MESSAGE_BASE + 2;
  public static final int ON_NOT_IDLE         = MESSAGE_BASE + 3;

  Handler          handler;
  int     		 scrollState = 0;
  final int      numFixedViews;
  boolean 		 pendingLoadImages = false;
  boolean 		 fingerUp = true;
  
  public ScrollController(ListView _listView, Handler _handler) 
  {
    numFixedViews = _listView.getHeaderViewsCount() + _listView.getFooterViewsCount();      
    _listView.setOnScrollListener( this );
    _listView.setOnTouchListener(new FingerTracker());
    handler = _handler;
  }
  
  public ScrollController(HorizontalListView _listView, Handler _handler) 
  {
    numFixedViews = _listView.getHeaderViewsCount() + _listView.getFooterViewsCount();      
    _listView.setOnScrollListener( this );
    _listView.setOnTouchListener(new FingerTracker());
    handler = _handler;
  }
  
  public void release()
  {
	  if ( handler != null )
	  {
		  handler.removeMessages(ON_NEXT_PAGE);
		  handler.removeMessages(ON_LOAD_IMAGES);
		  handler.removeMessages(ON_IDLE);
		  handler.removeMessages(ON_NOT_IDLE);
	  }
	  handler = null;
  }
  
  public void clearPendingLoadImages() { pendingLoadImages = false; }

  /*
   * (non-Javadoc)
   * @see android.widget.AbsListView.OnScrollListener#onScroll(android.widget.AbsListView, int, int, int)
   */
  
  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
  {
	// Header and footer rows are not data, so a list holding only them never asks for more; with 2
	// fixed views, first 15, 7 visible and total 22, 15 + 7 >= 22 requests the next page.
	if ( totalItemCount > numFixedViews && firstVisibleItem + visibleItemCount >= totalItemCount) 
	{
	  // Skips sending while an earlier request is still queued, so repeated scroll callbacks at
	  // the bottom send only one.
	  if( handler!= null && handler.hasMessages(ON_NEXT_PAGE) == false ) 
	  {
        handler.sendEmptyMessage(ON_NEXT_PAGE);  
	  }
	}    
  }

  /*
   * (non-Javadoc)
   * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android.widget.AbsListView, int)
   */
  
  @Override
  public void onScrollStateChanged(AbsListView view, int newScrollState)
  {
    if( handler == null) return;

    // The old state is still in scrollState here; it is replaced only at the end of this method.
    if( scrollState == OnScrollListener.SCROLL_STATE_FLING && newScrollState != OnScrollListener.SCROLL_STATE_FLING)
    {
	  Message message = handler.obtainMessage(ON_LOAD_IMAGES);
	  handler.removeMessages(ON_LOAD_IMAGES);
	  // Any queued load is dropped first, so only one is pending; if a finger is still down, the
	  // load waits 550 ms, otherwise it runs at once.
	  handler.sendMessageDelayed(message, fingerUp? 0: 550);
	  pendingLoadImages = true;
	}
    else if(newScrollState == OnScrollListener.SCROLL_STATE_FLING)
    {
      // Starting a new fling cancels a load that has not run yet.
      pendingLoadImages = false;
      handler.removeMessages(ON_LOAD_IMAGES);
    }

	// One of these is sent on every state change, even when the new state equals the old one.
	if( newScrollState == OnScrollListener.SCROLL_STATE_IDLE)
	{

	  handler.sendEmptyMessage(ON_IDLE);
	}
	else
	{
	  handler.sendEmptyMessage(ON_NOT_IDLE);
	}

	scrollState = newScrollState;

  }

  @Override
  public int getScrollState()
  {
	return scrollState;
  }

  @Override
  public boolean isFlinging()
  {
	return scrollState == OnScrollListener.SCROLL_STATE_FLING;
  }

  @Override
  public boolean hasPendingUpdate()
  {
	return pendingLoadImages;
  }

  class FingerTracker implements  View.OnTouchListener
  {

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
	  int eventType = event.getAction();
	  // Recomputed on every touch; only a full ACTION_UP or ACTION_CANCEL counts as lifted.
	  fingerUp =  eventType == MotionEvent.ACTION_UP || eventType == MotionEvent.ACTION_CANCEL;

	  if( fingerUp &&  scrollState != OnScrollListener.SCROLL_STATE_FLING  && handler!=null)
	  {
		// The touched view travels as the message's obj; unlike the fling-end path, earlier queued
		// loads are not removed.
		handler.sendMessage(  handler.obtainMessage(ON_LOAD_IMAGES, v) );
	  }
	  // Returning false leaves the touch for the list to handle.
	  return false; //still not consumed! 
	}
  }

}
