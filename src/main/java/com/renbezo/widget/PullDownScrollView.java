package com.renbezo.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

/**
 * ScrollView that lets the user drag its first child down while already scrolled to the top,
 * reporting the pull to a listener and restoring the child's top margin when the finger lifts.
 * Taps above that margin are treated as "negative space".
 */
public class PullDownScrollView extends ScrollView
{
  public interface OnPullDownListener
  {
    /**
     * Called while the view is being pulled down.
     *
     * @return true if the listener handled the pull down itself, false to let the view
     *    call fakeScrollTo.
     */
    public boolean onPullDown	(PullDownScrollView source	, float pullDown );

    /**
     * This listener is called when pull down is end.
     * The end pulling down means that user's touch is up or cancelled, not includes the pull down
     *
     * @return true if the listener handled the end, false to reset the first child's top margin.
     */
    public boolean onPullDownEnd(PullDownScrollView source, float pullDown );

    /**
     * This listener is called when pull down is started.
     * The start pulling down means that the user's finger makes a pull down action including currentPullDown,
     * but do not includes the case that source view is already pulled down yet.
     */
    public boolean onPullDownStart(PullDownScrollView source, float pullDown);

    /**
     * Callback method for receiving notifications about scrolling.
     *
     * @param source      The view whose scroll position changed.
     * @param l           Current horizontal scroll origin.
     * @param t           Current vertical scroll origin.
     * @param oldl        Previous horizontal scroll origin.
     * @param oldt        Previous vertical scroll origin.
     */
    void onScrollChanged(ScrollView source, int l, int t, int oldl, int oldt);
  }

  public interface OnNegativeSpaceClickListener
  {
    public void onNegativeSpaceClick (View source);
  }

  private OnPullDownListener pullDownListener;
  private OnNegativeSpaceClickListener negSpaceClickListener;

  /**
   * Top margin the first child had when it was added; snapBackToTop restores this value.
   */
  private int yOffsetToFirstChild;
  private float lastMotionY;
  private float startY;
  /**
   * Stored for callers; -1 means no limit was set.
   */
  private int maxPullOffset = -1;
  private boolean isBeingPulled=false;
  // scaled touch slop. to prevent jittering behavior
  private int touchSlop;

  private boolean ignoreNegativeSpaceEvents;
  private Rect ignoreRegion;

  // detects single taps in negative space
  GestureDetector negSpaceGestureDetector =
    new GestureDetector( getContext(),
                         new GestureDetector.SimpleOnGestureListener() {

                           @Override
                           public boolean onSingleTapConfirmed(MotionEvent e) {
                             if (negSpaceClickListener != null) {
                               negSpaceClickListener.onNegativeSpaceClick(PullDownScrollView.this);
                             }
                             return false;
                           }

                         }
     );

  public PullDownScrollView(Context context)
  {
    this(context, null);
  }

  public PullDownScrollView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public PullDownScrollView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);

    ViewConfiguration vc = ViewConfiguration.get(context);
    touchSlop = vc.getScaledTouchSlop(); 
    ignoreNegativeSpaceEvents = false;
  }

  // remembers the first child's original top margin
  @Override
  public void addView( View child, int index, ViewGroup.LayoutParams params) 
  {
    super.addView(child, index, params);

    // Re-read from child 0 on every add, since a ScrollView holds one direct child whose margin is
    // the baseline for snapping back. Its layout params must be FrameLayout.LayoutParams or the
    // cast throws.
    View view = getChildAt(0);
    if (view != null )
    {
      FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)view.getLayoutParams();
      yOffsetToFirstChild = lp.topMargin;         
    }
    else
      yOffsetToFirstChild = 0;
  }

  public void setOnPullDownListener(OnPullDownListener listener )
  {
    pullDownListener = listener;
  }

  public void setOnNegativeSpaceClickListener(OnNegativeSpaceClickListener listener)
  {
    negSpaceClickListener = listener;
  }

  public void setMaxPullOffset (int offset)
  {
    maxPullOffset = offset;
  }

  public void setIgnoreNegativeSpaceEvents(boolean onOff) {
    ignoreNegativeSpaceEvents = onOff;
  }

  public void setIgnoreEventsInRect(Rect rect) {
    ignoreRegion = rect;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // Unless a pull is in progress, events inside the ignore rectangle, or in negative space while
    // those are ignored, are not delivered at all; returning false also ends the gesture for this view.
    if ( isBeingPulled ||
         ((ignoreRegion == null || !ignoreRegion.contains((int)ev.getX(), (int)ev.getY() )) &&
         (!ignoreNegativeSpaceEvents || isInNegativeSpace(ev) == false))) {
      return super.dispatchTouchEvent(ev);
    }
    return false;
  }
  
  @Override 
  public boolean onInterceptTouchEvent(MotionEvent ev) 
  {
    boolean result;

    int action = ev.getAction();

    // keep intercepting moves while a pull is in progress
    if(action == MotionEvent.ACTION_MOVE && isBeingPulled)
    {
      // Checked before the switch so that once a pull starts every later move is stolen from
      // children, even where the superclass would not intercept.
      result = true; 
    }
    else {
      switch (action & MotionEvent.ACTION_MASK) 
      {          
        case MotionEvent.ACTION_DOWN:
          {
            float y = ev.getY();
            int x = (int)ev.getX();
            // A down outside the child leaves lastMotionY and startY at their old values, so a
            // pull measured later starts from a stale origin.
            if ( inChild (x, (int)y) == false )
            {
              isBeingPulled = false;
            }
            else
            {
              lastMotionY = y;
              startY = y;
              isBeingPulled = false;
            }
          }
          break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          {       
            isBeingPulled = false;
          }
          break; 
      }
      if (isBeingPulled)
        result = isBeingPulled;
      else 
        result = super.onInterceptTouchEvent(ev);
    }  

    return result;
  }  

  @Override  
  protected void onScrollChanged(int l, int t, int oldl, int oldt) 
  {
    super.onScrollChanged(l, t, oldl, oldt);
    if(pullDownListener !=null) {
      pullDownListener.onScrollChanged(this, l, t, oldl, oldt);
    }
  }

  /**
   * Negative space is the band above the first child's top margin. For example, with topMargin 120
   * a touch at y 80 across the view's width counts, one at y 130 does not. Coordinates are
   * view-local and compared against the view's own width.
   */
  private boolean isInNegativeSpace(MotionEvent ev) {
    boolean isInNegSpace = false;
    View view = getChildAt(0);
    if (view != null) {
      int x = (int) ev.getX();
      int y = (int) ev.getY();
      FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
      // above the first child's top margin
      if ( (y < lp.topMargin) && x >= 0 && x <= getWidth()) {
        isInNegSpace = true;
      }
    }
    return isInNegSpace;
  }
  
  @Override   
  public boolean onTouchEvent(MotionEvent ev) 
  {
    // Determine if touch event happened within negative space.
    if( isInNegativeSpace(ev)) {
      // Only events in negative space reach the detector, so a tap confirmed there fires
      // onNegativeSpaceClick.
      negSpaceGestureDetector.onTouchEvent(ev);
    }

    int action = ev.getAction();  
    switch (action & MotionEvent.ACTION_MASK) 
    {  
      case MotionEvent.ACTION_DOWN: {
                                      float y = ev.getY(); 
                                      isBeingPulled = false;
                                      lastMotionY = y;
                                      startY = y;
                                    }
                                    break;   

      case MotionEvent.ACTION_MOVE: {
                                      float y = ev.getY();//원하는 y값을 구한다
                                      // Measured from the last accepted position, not the start,
                                      // so the slop test compares one step of movement against
                                      // touchSlop.
                                      int yDiff = (int)(y-lastMotionY);

                                      // 제스쳐 디텍션
                                      if (yDiff > touchSlop && getScrollY() == 0 ) {
                                        if (y > lastMotionY) {
                                          // onPullDownStart fires once per gesture, on the move
                                          // that turns isBeingPulled on.
                                          if ( isBeingPulled == false &&
                                               pullDownListener != null )
                                            pullDownListener.onPullDownStart(this, y - startY - touchSlop);

                                          isBeingPulled = true;
                                          lastMotionY = y;
                                        }
                                      }
                                      if(isBeingPulled) {
                                        lastMotionY = y;                                    
                                        if (pullDownListener != null) {
                                          // when listener does not handle the pull down, fake the scroll
                                          if (pullDownListener.onPullDown(this, y - startY - touchSlop) == false)
                                            fakeScrollTo (0, (int) (y - startY) );
                                        } 
                                        else {
                                          fakeScrollTo (0, (int) (y - startY) );
                                        }
                                      }
                                    } 
                                    break;
      case MotionEvent.ACTION_UP: {
                                    if( isBeingPulled )  
                                    {
                                      isBeingPulled = false;
                                      snapBackToTop((int) (ev.getY()-startY));
                                    }
                                  }
                                  break;
      case MotionEvent.ACTION_CANCEL: {
                                    // Unlike ACTION_UP, cancel snaps back only when a child
                                    // exists.
                                    if( isBeingPulled && getChildCount() > 0 )  
                                    {
                                      isBeingPulled = false;
                                      snapBackToTop((int) (ev.getY()-startY));
                                    }
                                  }
                                  break;
    }

    // While pulling, the superclass never sees the move, so the content does not scroll as well.
    if (!isBeingPulled) 
    {
      super.onTouchEvent(ev);
    }

    // Always consumes, so this view keeps receiving the rest of the gesture.
    return true;
  }  	

  /**
   * Hook for subclasses; does nothing here.
   */
  protected void fakeScrollTo(int x, int y) { }

  /**
   * Reports the end minus the slop; unless the listener returns true, child 0's top margin returns
   * to yOffsetToFirstChild.
   */
  protected void snapBackToTop(int currentPullDown)
  {
    boolean isEnd = (pullDownListener!=null)? pullDownListener.onPullDownEnd(this, currentPullDown-touchSlop): false;

    if ( isEnd == false )
    {
      View view = getChildAt(0);
      if (view != null) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        // restore the original top margin
        lp.topMargin = yOffsetToFirstChild;
        view.setLayoutParams(lp);
      }
    }
  }

  /**
   * Hit test against child 0 in this view's coordinates, shifting the child's bounds up by the
   * current scroll offset.
   */
  private boolean inChild(int x, int y)
  {
    boolean bOK = false;
    int nChld = getChildCount();
    if ( nChld > 0 )
    {
      int cyP = getScrollY ();
      View  child = getChildAt(0);
      if ( (y >= (child.getTop() - cyP ) ) && (y < (child.getBottom() - cyP) ) &&
           x >= child.getLeft() && x < child.getRight() )
      {
        bOK = true;
      }
    }
    return bOK;
  }
}
