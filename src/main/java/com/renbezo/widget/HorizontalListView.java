/*
 * Shows adapter items as a horizontally scrolling row that can be dragged, tapped, long-pressed
 * and flung, and recycles item views that leave the screen. A drag becomes scrollList calls, which
 * set the scroll position mListLeft and request a layout. onLayout then drops children that moved
 * off-screen, asks the adapter for views to fill the gaps on either side, and places every child
 * starting from mListLeft plus mListLeftOffset. After release, an optional Dynamics object
 * supplies momentum frame by frame, while FlingRunnable and ScrollRunnable animate programmatic
 * moves. Footer views only take effect when added before setAdapter, which wraps the adapter with
 * them.
 */
package com.renbezo.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.renbezo.R;
import com.sonyericsson.util.Dynamics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;

    public class HorizontalListView extends AdapterView<ListAdapter> {

        static final String TAG = "HListView";
        /**
         * Returned by getContainingChildIndex when no child's hit rect holds the point, and used
         * as the not-found start value in advanceRightOf.
         */
        private static final int INVALID_INDEX = -1;
        /**
         * A move must leave a box of this many pixels around the down point, on either axis, to
         * count as a scroll. From a down at (100, 50), a move to (110, 50) stays a tap; (111, 50)
         * starts a scroll.
         */
        private static final int TOUCH_SCROLL_THRESHOLD = 10;
        /**
         * LAYOUT_MODE_RIGHT appends the new child; LAYOUT_MODE_LEFT inserts it at index 0 (see
         * addAndMeasureChild).
         */
        private static final int LAYOUT_MODE_RIGHT=0;
        private static final int LAYOUT_MODE_LEFT=1;
        /**
         * REST after endTouch, TAP after a down on a non-empty list, SCROLL once the threshold is
         * passed, FLING while a runnable animates. The long-press and animation runnables check
         * this value before acting.
         */
        static final int TOUCH_MODE_REST = -1;
        static final int TOUCH_MODE_TAP = 1;
        static final int TOUCH_MODE_SCROLL = 3;
        static final int TOUCH_MODE_FLING = 4;
        /**
         * Stored in mFirstItemId when the first visible position lies past the adapter's end, so
         * that findSyncPosition resets the scroll.
         */
        static final long INVALID_ITEM_ID = Long.MIN_VALUE;
        /**
         * Tolerances passed to Dynamics.isAtRest, which decides whether the momentum runnable
         * posts another frame.
         */
        private static final float POSITION_TOLERANCE = 0.4f;
        private static final float VELOCITY_TOLERANCE = .5f;
        /**
         * Unit for computeCurrentVelocity, so velocities are in pixels per second, the same unit
         * as the scaled minimum fling velocity they are compared with.
         */
        private static final int PIXELS_PER_SECOND = 1000;

        /**
         * Shared by the touch handlers, the long-press runnable and both scroll runnables; setting
         * it away from FLING stops those animations on their next frame.
         */
        int mTouchMode = TOUCH_MODE_REST;
        /**
         * Saved by onMeasure and reused by addAndMeasureChild, since children are added during
         * layout, outside any measure pass. Both stay 0 until the first onMeasure.
         */
        private int mHeightMeasureSpec;
        private int mWidthMeasureSpec;

        private int mTouchStartX;
        private int mTouchStartY;
        /**
         * Adapter position of the child covering or nearest the horizontal center. It is updated
         * during flings by setSelectionToCenterChild.
         */
        private int mSelectedPosition;
        /**
         * Total gap between neighbouring items; each child gets half on each side. With integer
         * halving, a spacing of 5 gives margins of 2 and a visible gap of 4.
         */
        private int mItemSpacing = 0;
        private ListAdapter mAdapter;
        /**
         * Item id of the first visible position after each positionItems; findSyncPosition
         * compares it with the new data to decide whether to keep the scroll.
         */
        private long mFirstItemId;

        /**
         * Reused by getContainingChildIndex so hit tests allocate nothing.
         */
        private Rect mRect;

        //The current position in the list
        private int mListLeft;
        //Sampled at when touch starts
        private int mListLeftStart;
        /**
         * Net width of items dropped from or added before the left end since the last reset.
         * Growing when leading views are removed and shrinking when views are prepended, it keeps
         * paddingLeft + mListLeft + mListLeftOffset equal to the left of child 0's slot.
         */
        private int mListLeftOffset;
        /**
         * Smallest allowed mListLeft, found once the last item is on screen. Integer.MIN_VALUE
         * means it has not been worked out yet.
         */
        private int mLastSnapPos=Integer.MIN_VALUE;

        /**
         * Adapter positions of the children at index 0 and at the last index; every
         * index-to-position mapping adds the index to mFirstItemPosition.
         */
        private int mFirstItemPosition;
        private int mLastItemPosition;

        /**
         * Created on first use in drawChild and reused for every child.
         */
        private Transformation mChildTransformation;
        private Paint mPaint;

        /**
         * Single queue of detached item views from all cacheable view types. Views are taken from
         * the front and added at the back, and handed to the adapter as convertView.
         */
        private LinkedList<View> mCachedItemViews=new LinkedList<View>();
        private DataSetObserver mDataSetObserver;
        private VelocityTracker mVelocityTracker;

        /**
         * A released drag faster than this, in pixels per second, reports SCROLL_STATE_FLING.
         */
        private int mMinimumVelocity;
        /**
         * Constant deceleration in pixels per second squared, used by adjustVelocityToCenterChild.
         */
        float mDeceleration;

        /**
         * The list is given to the adapter wrapper; the set lets onChanged keep footer views out
         * of the recycle queue.
         */
        private ArrayList<FixedViewInfo> mFooterViewInfos=new ArrayList<FixedViewInfo>();
        private HashSet<View> mFooterViewSet = new HashSet<View>();
        private AbsListView.OnScrollListener mOnScrollListener;
        /**
         * Starts at IDLE, so the first IDLE report is swallowed by reportScrollStateChange.
         */
        private int mLastScrollState=AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
        
		/**
		 * Optional. When null, releasing a drag leaves the list where it is, with no momentum and
		 * no pull back to the end limits.
		 */
		private Dynamics mDynamics;

        private FlingRunnable mFlingRunnable = new FlingRunnable();

        /**
         * Length in milliseconds of programmatic scrolls by both runnables.
         */
        private int mAnimationDuration = 400;

        /**
         * Declared after mAnimationDuration, so its duration field copies 400 when this
         * initializer runs.
         */
        final ScrollRunnable scrollRunnable=new ScrollRunnable();
		/**
		 * Both runnables are created lazily, on first touch end and first touch start, and then
		 * reused.
		 */
		private Runnable mDynamicsRunnable;
		private Runnable mLongPressRunnable;


        /**
         * Field initializers, including the Scroller inside FlingRunnable, run after super(), so
         * getContext is already valid for them.
         */
        public HorizontalListView(Context context, AttributeSet attrs) {
            super(context,attrs);

            final ViewConfiguration configuration = ViewConfiguration.get(context);
            mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();

            // density × 160 gives pixels per inch. At density 2 that is 320 ppi, and with a
            // friction of 0.015 the deceleration comes to about 386.09 × 320 × 0.015 ≈ 1853 px/s².
            float ppi = context.getResources().getDisplayMetrics().density * 160f;
            // earth gravity in inches per second squared
            mDeceleration = 386.0878f * ppi * ViewConfiguration.getScrollFriction();
        }
        
        /**
         * Teardown: it detaches the observer and sets the footer lists, the view cache and the
         * runnables to null. Afterwards only the null checks in setAdapter, onChanged and
         * getFooterViewsCount tolerate the dropped fields, so the view should not take a new
         * adapter or touches.
         */
        public void release() {
        	if (mAdapter != null && mDataSetObserver != null) {
        		mAdapter.unregisterDataSetObserver(mDataSetObserver);
        	}
        	mFooterViewInfos.clear();
        	mFooterViewInfos = null;
        	mFooterViewSet.clear();
        	mFooterViewSet = null;
        	mCachedItemViews.clear();
        	mCachedItemViews = null;
        	mDataSetObserver = null;
        	mDynamicsRunnable = null;
        	mLongPressRunnable = null;
        	mFlingRunnable = null;
        }

		@Override
        public void setAdapter(ListAdapter adapter) {
            // The old adapter must stop notifying this view before the new one is installed.
            if (mAdapter != null && mDataSetObserver != null) {
                mAdapter.unregisterDataSetObserver(mDataSetObserver);
            }

            // Footers only join when some exist at this moment; ones added later do not rewrap the
            // adapter.
            if(adapter != null && mFooterViewInfos.size() > 0){
                mAdapter=new HeaderViewListAdapter(null,mFooterViewInfos,adapter);
            } else {
                mAdapter=adapter;
            }
            
            // Recycled views came from the old adapter, so none may be passed as convertView to
            // the new one.
            if(mCachedItemViews != null)
            	mCachedItemViews.clear();
            
            // mListLeft and the visible positions are not reset here; the next onLayout starts
            // filling from them.
            removeAllViewsInLayout();
            requestLayout();
            
            // One observer instance serves every adapter set later.
            if(mDataSetObserver == null){
	            mDataSetObserver = new DataSetObserver() {

	                @Override
	                public void onChanged() {
	                    // Before detaching, non-footer children tagged cacheable move to the
	                    // recycle queue, so the refill can reuse them.
	                    int numChildren=getChildCount();
	                    for(int i=0;i<numChildren;i++){
	                        View v=getChildAt(i);
	                        if(mFooterViewSet != null){
	                        	if(!mFooterViewSet.contains(v)){
	                        		if(v.getTag(R.id.KEY_CACHEABLE)==Boolean.TRUE){
	                        			mCachedItemViews.addLast(v);
	                        		}
	                        	}
	                        }
	                    }

	                    removeAllViewsInLayout();
	                    // findSyncPosition must run while mFirstItemPosition still holds the old
	                    // first position, whose id it compares with the new data.
	                    findSyncPosition();
	                    // Refilling restarts from item 0 with no offset. A kept mListLeft still
	                    // reproduces the old scroll, because fillListRight skips items that fall
	                    // left of the screen.
	                    mFirstItemPosition=0;
	                    mLastItemPosition=0;
	                    mListLeftOffset=0;
	                    // Forces calculateSnapPoint to recompute the end limit, and lifts the
	                    // Dynamics lower bound until then, because the item count or widths may
	                    // have changed.
	                    mLastSnapPos = Integer.MIN_VALUE;
	                    if(mDynamics != null){
	                    	mDynamics.setMinPosition(-Float.MAX_VALUE);
	                    }
	                    // Stops any momentum frames that would scroll the discarded layout.
	                    removeCallbacks(mDynamicsRunnable);
	                    requestLayout();
	                    
	                }
	            };
        	}
            if (mAdapter != null) {
                mAdapter.registerDataSetObserver(mDataSetObserver);
            }
        }

        /**
         * Keeps the scroll position only when the item now at the old first position has the same
         * id as before; otherwise the list returns to its start. mAdapter must be set when
         * mFirstItemId holds a real id.
         */
        void findSyncPosition() {
            if(mFirstItemId == INVALID_ITEM_ID)
                mListLeft = 0;
            else {
                long nextFirstId = mAdapter.getItemId(mFirstItemPosition);
                if(nextFirstId != mFirstItemId)
                    mListLeft = 0;
            }
        }


        @Override
        public ListAdapter getAdapter() {
            return mAdapter;
        }

        /**
         * Selection is tracked only in mSelectedPosition; these AdapterView hooks neither move nor
         * report it.
         */
        @Override
        public void setSelection(int i) {
        }

        @Override
        public View getSelectedView() {
            return null;
        }

        /**
         * If child is one of the laid-out children, animates the list so that the following
         * child's center reaches the view center. With the view center at 240 and the next child's
         * center at 400, distance is -160 and the list slides 160 pixels left. A view that is not
         * a child does nothing.
         */
        public void advanceRightOf(View child) {
            int selectedChild = INVALID_INDEX;
            for(int i=getChildCount()-1;i>=0;i--) {
                View c=getChildAt(i);
                if(child==c) {
                    selectedChild = i;
                    break;
                }
            }
            if(selectedChild>=0) {
                int viewCenter=getCenter();
                int nextCenter;

                int numChildren=getChildCount();
                // For the last child, the next center is estimated as its own center plus its
                // width.
                if(selectedChild+1>=numChildren) {
                    nextCenter=getCenterOfView(child)+child.getWidth();
                } else {
                    View nextChild=getChildAt(selectedChild+1);
                    if(nextChild!=null)
                        nextCenter=getCenterOfView(nextChild);
                    else{
                        Log.e("HLV","Next selected child is null! Index: "+(selectedChild+1)+", child count: "+numChildren);
                        nextCenter=getCenterOfView(child)+child.getWidth();
                    }
                }
                int distance=viewCenter-nextCenter;

                scrollRunnable.startUsingDistance(distance);
            }
        }

        /**
         * Needs at least one child, since child 0 is read directly; trackMotionScroll, its caller,
         * returns early on an empty list.
         */
        void setSelectionToCenterChild() {
            View selView=getChildAt(0);

            // check if we currently have the center view selected
            int viewCenter=getCenter();
            // When child 0 covers the center, it is chosen without scanning the others.
            if(selView.getLeft()<=viewCenter && selView.getRight()>=viewCenter) {
                // Optimization for center child
                mSelectedPosition = mFirstItemPosition + 0;
                return;
            }

            // Find the view closest to the center
            int closestEdgeDistance = Integer.MAX_VALUE;
            int newSelectedChildIndex = 0;

            // Scans from the last child. The first child that covers the center wins outright;
            // otherwise the child with the nearest edge wins, and because of the strict comparison
            // a tie keeps the higher index.
            for(int i=getChildCount()-1;i>=0;i--) {
                View child=getChildAt(i);

                // Check if center is contained within child
                if(child.getLeft()<=viewCenter && child.getRight()>=viewCenter) {
                    // This is the child closest to center
                    newSelectedChildIndex = i;
                    break;
                }

                int childClosestEdgeDistance = Math.min(Math.abs(child.getLeft() -viewCenter),
                        Math.abs(child.getRight() -viewCenter));
                if(childClosestEdgeDistance<closestEdgeDistance) {
                    closestEdgeDistance=childClosestEdgeDistance;
                    newSelectedChildIndex = i;
                }
            }

            int newPos = mFirstItemPosition + newSelectedChildIndex;

            if(newPos != mSelectedPosition) {
                mSelectedPosition = mFirstItemPosition + newSelectedChildIndex;
            }
        }

        /**
         * X of the content-area center in this view's coordinates: width 500 with paddings 20 and
         * 40 gives (500 - 60) / 2 + 20 = 240.
         */
        final int getCenter() {
            return (getWidth()-getPaddingLeft()-getPaddingRight())/2+getPaddingLeft();
        }

        /**
         * Center in the parent's coordinates, comparable with getCenter.
         */
        static final int getCenterOfView(View view) {
            return view.getLeft()+view.getWidth()/2;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getFirstVisiblePosition() {
            // Both values reflect the last layout pass, not a scroll that is requested but not yet
            // laid out.
            return mFirstItemPosition;
        }

        /**
         * {@inheritDoc}
         */
        @Override
		public int getLastVisiblePosition() {
            return mLastItemPosition;
        }
		
        /**
         * Re-stamps the given Dynamics with the current time so it does not apply time that passed
         * before it was attached. Its maximum position becomes 0, the mListLeft value that puts
         * item 0 at the left padding. Passing null turns momentum off.
         */
        public void setDynamics(Dynamics d){
			if (d != null) {
				d.setState(d.getPosition(), d.getVelocity(),
						AnimationUtils.currentAnimationTimeMillis());
				d.setMaxPosition(0);
			}
			mDynamics = d;
		}
        
        
        /**
         * Only read during layout; no layout is requested here, so the change shows at the next
         * pass.
         */
        public void setSpacing(int spacing){
        	mItemSpacing = spacing;
        }
        
        public int getSpacing(){
        	return mItemSpacing;
        }

        /**
         * Starts tracking a touch on down and takes over the gesture once it has moved past the scroll threshold.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            boolean handled = false;

            // Returning true only once a move passes the threshold hands the rest of the gesture
            // to onTouchEvent. Up and cancel end the touch with zero velocity, which still lets
            // Dynamics settle the list.
            switch(event.getAction()){
                case MotionEvent.ACTION_MOVE:
                    handled=startScrollIfNeeded(event);
                    break;
                case MotionEvent.ACTION_DOWN:
                   startTouch(event);
                    break;
                default:
                    endTouch(0);
                    reportScrollStateChange(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            }

            return handled;
        }


        /**
         * User has touched the list. Handles taps on items and scrolling of the list.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            // Not consuming the down on an empty list lets the parent handle the whole gesture.
            if (getChildCount()==0)
                return false;

            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    startTouch(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                {
                	// A tap that moves past the threshold becomes a scroll in the same event, so
                	// the check below sees SCROLL at once.
                	if(mTouchMode == TOUCH_MODE_TAP){
	                    startScrollIfNeeded(event);
                    }
                    if (mTouchMode == TOUCH_MODE_SCROLL) {
                        if (mVelocityTracker != null) {
                            mVelocityTracker.addMovement(event);
                        }
                        // Distance is measured from the down point and added to mListLeftStart, so
                        // each move sets an absolute position rather than a step.
                        scrollList((int) (event.getX())-mTouchStartX);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                {
                    // Velocity stays 0 unless the gesture was a scroll; a tap or rest release
                    // still starts Dynamics at the current position.
                    float velocity = 0f;

                	if(mTouchMode == TOUCH_MODE_TAP){
                		clickChildAt((int) event.getX(), (int) event.getY());
                    }else if(mTouchMode == TOUCH_MODE_SCROLL){
						if (mVelocityTracker != null) {
							mVelocityTracker.addMovement(event);
							mVelocityTracker.computeCurrentVelocity(PIXELS_PER_SECOND);
							velocity = mVelocityTracker.getXVelocity();
							if (Math.abs(velocity) > mMinimumVelocity) {
								reportScrollStateChange(AbsListView.OnScrollListener.SCROLL_STATE_FLING);
                            }
                        }
                    }else{
                        reportScrollStateChange(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
                    }
                    endTouch(velocity);
                    break;
                }
                default:
                	endTouch(0);
            }
            
            // Every event is consumed, so later events of a gesture that began on this view keep
            // arriving here.
            return true;		
        }
        
        
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            
			// A size change invalidates the measured layout of children and of cached views alike,
			// because both may be laid out again at the new size.
			if (changed) {
				int childCount = getChildCount();
				for (int i = 0; i < childCount; i++) {
					View child = getChildAt(i);
					child.forceLayout();
				}

				for (View v : mCachedItemViews) {
					v.forceLayout();
				}
			}

			if (mAdapter != null) {
				// First fill, or a fill after all children were removed: starting
				// mLastItemPosition at -1 makes fillListRight begin with item 0, placed at
				// mListLeft.
				if (getChildCount() == 0) {
					mLastItemPosition = -1;
					fillListRight(mListLeft, 0);
				} else {
					// Offset is how far the list has moved since the last layout: the new slot
					// start of child 0 minus its current left edge. With no padding, a slot at 0
					// and mListLeft + mListLeftOffset now at -30, offset is -30 and every existing
					// edge is judged 30 pixels further left.
					int offset = mListLeft + mListLeftOffset
							- getChildLeft(getChildAt(0));
					// Removing first keeps the edges fillList reads up to date, so it does not add
					// views beside children that are about to go.
					removeNonVisibleViews(offset);
					fillList(offset);
				}

				// Children are laid out only after removal and filling have settled which views
				// remain and what mListLeftOffset is.
				positionItems();
				invalidate();
			}
        }

        @Override
        protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
            // Children get a drawing cache in addAndMeasureChild; when a bitmap is available it is
            // drawn directly, with any static transformation applied, and otherwise the default
            // drawing is used.
            boolean more = false;
            Bitmap cache = null;
            try{
                // Any exception while building the cache falls back to the default drawing path.
                cache = child.getDrawingCache();
            } catch (Exception e) {}

            if (cache == null) {
                more = super.drawChild(canvas, child, drawingTime);
            } else {
                final boolean hasTransform;
                final boolean concatMatrix;
                Transformation transformToApply = null;

                if(mPaint== null) {
                    mPaint=new Paint();
                    mPaint.setAntiAlias(true);
                    mPaint.setFilterBitmap(true);
                }

                if(mChildTransformation == null)
                    mChildTransformation=new Transformation();

                // Saving and restoring keeps the translate and matrix of one child from leaking
                // into the next.
                final int restoreTo = canvas.save();

                hasTransform = getChildStaticTransformation(child,mChildTransformation);
                if (hasTransform) {
                    final int transformType = mChildTransformation.getTransformationType();
                    // An identity transformation is treated as none, so it neither concatenates a
                    // matrix nor changes alpha.
                    transformToApply = transformType != Transformation.TYPE_IDENTITY ? mChildTransformation : null;
                    concatMatrix = (transformType & Transformation.TYPE_MATRIX) != 0;
                } else {
                    concatMatrix = false;
                }

                canvas.translate(child.getLeft(), child.getTop());

                float alpha = 1.0f;
                if (transformToApply != null) {
                    if (concatMatrix) {
                        canvas.concat(transformToApply.getMatrix());
                    }
                    alpha = transformToApply.getAlpha();
                }
                if (alpha < 1.0f) {
                    // An alpha of 0.5 gives a paint alpha of (int)(255 × 0.5) = 127.
                    mPaint.setAlpha((int)(255f*alpha));
                }
                canvas.drawBitmap(cache, 0, 0, mPaint);
                canvas.restoreToCount(restoreTo);
            }

            return more;
        }

        /**
         * Started a touch event.  Initialize.
         * @param event
         */
        private void startTouch(MotionEvent event)
        {
			// A new touch stops any momentum frames so the finger takes over from where the list
			// is.
			removeCallbacks(mDynamicsRunnable);
            mTouchStartX = (int) event.getX();
            mTouchStartY = (int) event.getY();
            View v=getChildAt(0);
            if (v != null) {
                // Recovers the scroll value of the last layout from child 0's slot, removing the
                // dropped-item offset and the padding, so that scrollList can add the finger's
                // travel to it. On an empty list nothing is recorded and the mode stays unchanged.
                mListLeftStart = getChildLeft(v) - mListLeftOffset - getPaddingLeft();
    			startLongPressCheck();
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                }
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(event);
                mTouchMode = TOUCH_MODE_TAP;
            }
        }

        /**
         * Ending a touch event.  Cleanup.
         */

        private void endTouch(float velocity)
        {
            if (mVelocityTracker != null) {
                mVelocityTracker.recycle();
                mVelocityTracker = null;
            }

            // Lifting the finger before the timeout cancels the pending long press.
            removeCallbacks(mLongPressRunnable);

            // Each frame re-reads the laid-out position, advances Dynamics to now, scrolls to its
            // position and posts again 16 ms later until it is at rest. IDLE is reported under a
            // looser velocity tolerance of 25; repeated IDLE reports are filtered by
            // reportScrollStateChange.
            if(mDynamicsRunnable == null){
            	mDynamicsRunnable = new Runnable(){

					@Override
					public void run() {
						if (mDynamics != null) {
							mListLeftStart = getChildLeft(getChildAt(0)) - mListLeftOffset;
							mDynamics.update(AnimationUtils.currentAnimationTimeMillis());
							scrollList((int) (mDynamics.getPosition()) - mListLeftStart);
							if (mDynamics.isAtRest(VELOCITY_TOLERANCE, POSITION_TOLERANCE) == false) {
								postDelayed(this, 16);
							}
							if(mDynamics.isAtRest(25f, POSITION_TOLERANCE))
								reportScrollStateChange(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
						}
					}
				};
            }
			if (mDynamics != null) {
				// Dynamics starts from the current scroll and the release velocity in pixels per
				// second; a tap gives velocity 0.
				mDynamics.setState(mListLeft, velocity, AnimationUtils.currentAnimationTimeMillis());
				this.post(mDynamicsRunnable);
			}

            mTouchMode = TOUCH_MODE_REST;
        }

        private void scrollList(int scrolledDistance)
        {
			// Callers set mListLeftStart beforehand, so scrolledDistance is relative to that saved
			// start.
			mListLeft = mListLeftStart + scrolledDistance;
			// Checked on every scroll, because the end limit can only be computed once the last
			// item is laid out.
			calculateSnapPoint(false);
			invokeOnItemScrollListener();
			requestLayout();
        }
        
        /**
         * Walks the children from the list's start, adding width plus both margins for each one.
         * For index it returns the x after its left margin, or with child_right the x after its
         * right margin. With no padding, a start of 0, margin 5 and widths of 100, index 1 gives
         * 115, or 220 with child_right.
         */
        private final int computeLeftRight(int index, boolean child_right){
        	int current = getPaddingLeft() + mListLeft + mListLeftOffset;
        	final int childCount = getChildCount();
            
            int i;
            for (i = 0; i < childCount; i++){
                View child = getChildAt(i);
                int width = child.getMeasuredWidth();
                int child_spacing = getChildMargin(child);
                if(i==index) {
                	if(child_right){
                		current += child_spacing;
                        current += width;
                        current += child_spacing;
                	}else{
                		current += child_spacing;
                	}
                	break;
                }else{
                	current += width;
                	current += (child_spacing*2);
                }
            }
            return current;
        }
        
        public void calculateSnapPoint(boolean force_calculate){
        	final int last_index=getChildCount()-1;
        	final int width = getWidth();
        	// Runs only while the last adapter item is laid out and its right edge is inside the
        	// view, and only once unless forced; mLastSnapPos at Integer.MIN_VALUE means not yet
        	// computed. Needs mAdapter set in that case.
        	if((force_calculate == true || mLastSnapPos == Integer.MIN_VALUE) && mLastItemPosition == mAdapter.getCount()-1 && getChildRight(getChildAt(last_index)) < width){
            	// distance is the empty space to the right of the last slot inside the padding.
            	// With width 480, no padding and the last slot ending at 400, distance is 80; at
            	// mListLeft -900 the limit becomes -820, where the last item meets the right edge.
            	int distance = width - computeLeftRight(last_index, true) - getPaddingRight();
            	mLastSnapPos = mListLeft + distance;
            	if (mDynamics != null) {
            		mDynamics.setMinPosition(mLastSnapPos);
            	}
            }
        }

		/**
		 * Fires after the platform long-press timeout; it acts only if the touch is still a tap,
		 * so any move past the threshold or an up cancels it.
		 */
		private void startLongPressCheck() {
			if (mLongPressRunnable == null) {
				mLongPressRunnable = new Runnable() {
					public void run() {
						if (mTouchMode == TOUCH_MODE_TAP) {
							final int index = getContainingChildIndex(mTouchStartX, mTouchStartY);
							if (index != INVALID_INDEX) {
								longClickChild(index);}
						}
					}
				};
			}
			postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
		}
		
        private boolean startScrollIfNeeded(MotionEvent event)
        {
        	
        	boolean scrolledPastThreshold;
        	final int xPos=(int) event.getX();
            final int yPos=(int) event.getY();
            
        	// The bounds are inclusive on both axes, so exactly TOUCH_SCROLL_THRESHOLD pixels of
        	// travel still counts as a tap.
        	if (xPos >= mTouchStartX - TOUCH_SCROLL_THRESHOLD && xPos <= mTouchStartX + TOUCH_SCROLL_THRESHOLD &&
        			yPos >= mTouchStartY - TOUCH_SCROLL_THRESHOLD && yPos <= mTouchStartY + TOUCH_SCROLL_THRESHOLD) {
                scrolledPastThreshold = false;
            } else {
                // A scroll cancels the long press and reports TOUCH_SCROLL once; later calls only
                // repeat the same mode and state.
                removeCallbacks(mLongPressRunnable);
                mTouchMode = TOUCH_MODE_SCROLL;
                reportScrollStateChange(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                scrolledPastThreshold=true;
            }

            return scrolledPastThreshold;
        }
        
        
        /**
         * Hit rects are in this view's coordinates, the same as touch x and y. The lowest child
         * index that contains the point wins.
         */
        private int getContainingChildIndex(int x, int y) {
            if(mRect == null){
                mRect = new Rect();
            }
            for (int index = 0; index < getChildCount(); index++) {
                getChildAt(index).getHitRect(mRect);
                if (mRect.contains(x, y)) {
                    return index;
                }
            }
            return INVALID_INDEX;
        }
        
       private void clickChildAt(int x, int y) {
    	   final int index = getContainingChildIndex(x, y);
    	   if (index != INVALID_INDEX) {
    		   final View itemView = getChildAt(index);
    		   // Adapter position is the first visible position plus the child index.
    		   final int position = mFirstItemPosition + index;
    		   final long id = mAdapter.getItemId(position);
    		   performItemClick(itemView, position, id);
    	   }
       }
       
       /**
        * The index comes from the down point; the listener's result is ignored and the touch stays
        * in TAP mode.
        */
       private void longClickChild(int index) {
    	   final View itemView = getChildAt(index);
    	   final int position = mFirstItemPosition + index;
    	   final long id = mAdapter.getItemId(position);
    	   OnItemLongClickListener listener = getOnItemLongClickListener();
    	   if (listener != null) {
    		   listener.onItemLongClick(this, itemView, position, id);
    	   }
        }

        private void removeNonVisibleViews(int offset) {
            int childCount=getChildCount();
            // Leading children are trimmed only while items remain beyond the last one, and at
            // least one child is always kept. Each removed width is added to mListLeftOffset so
            // that the remaining children keep their places.
            if(mLastItemPosition != mAdapter.getCount()-1 && childCount > 1){ // there is at least one more view to be added on the right
                View firstChild=getChildAt(0);
                while(firstChild != null){
                    int right=getChildRight(firstChild) + offset;
                    if(right<0){
                        removeViewInLayout(firstChild);
                        childCount--;
                        if (shouldCacheView(mFirstItemPosition))
                            mCachedItemViews.addLast(firstChild);
                        mFirstItemPosition++;
                        mListLeftOffset += getChildWidth(firstChild);
                        if(childCount>1) {
                            firstChild=getChildAt(0);
                        } else {
                            firstChild=null;
                        }
                    } else {
                        break;
                    }
                }
            }

            // Trailing children are trimmed only when the list does not start at item 0. Removal
            // on the right does not shift the left slot, so mListLeftOffset is left unchanged.
            if(mFirstItemPosition != 0 && childCount > 1){ // there are visible views on the left
                View lastChild=getChildAt(childCount-1);
                while(lastChild != null){
                    int left=getChildLeft(lastChild) + offset;
                    if(left>getWidth()){
                        removeViewInLayout(lastChild);
                        childCount--;
                        if (shouldCacheView(mLastItemPosition))
                            mCachedItemViews.addLast(lastChild);
                        mLastItemPosition--;
                        if(childCount>1) {
                            lastChild=getChildAt(childCount-1);
                        } else {
                            lastChild=null;
                        }
                    } else {
                        break;
                    }
                }
            }
        }

        /**
         * Needs at least one child; both edges come from the current layout and are shifted by
         * offset inside the fill loops.
         */
        private void fillList(int offset) {
            int rightEdge=getChildRight(getChildAt(getChildCount()-1));
            fillListRight(rightEdge, offset);

            int leftEdge=getChildLeft(getChildAt(0));
            fillListLeft(leftEdge, offset);
        }

        private void fillListRight(int rightEdge, int offset) {
            // Stops once the shifted right edge reaches the view width or the adapter has no more
            // items. A null view from the adapter still advances mLastItemPosition but not the
            // edge.
            while (rightEdge + offset < getWidth()-0 && mLastItemPosition < mAdapter.getCount() - 1) {
                mLastItemPosition++;
                View newRightChild = mAdapter.getView(mLastItemPosition, getCachedView(mLastItemPosition), this);
                if(newRightChild != null){
                    markCacheable(newRightChild, mLastItemPosition);

                    addAndMeasureChild(newRightChild, LAYOUT_MODE_RIGHT);

                    int cw = getChildWidth(newRightChild);
                    rightEdge += cw;

                    // A big jump can place whole items left of the screen. Skipping them counts
                    // their width into mListLeftOffset: at mListLeft -250 with 100-pixel slots,
                    // items 0 and 1 are dropped and the offset becomes 200, while item 2, ending
                    // at 50, is kept.
                    if (rightEdge + offset < 0) { // item is past left screen edge
                        removeViewInLayout(newRightChild);
                        if (shouldCacheView(mLastItemPosition))
                            mCachedItemViews.addLast(newRightChild);
                        mFirstItemPosition++;
                        mListLeftOffset += cw;
                    }
                }
            }
        }

        private void fillListLeft(int leftEdge, int offset) {
            // Each prepended view lowers mListLeftOffset by its slot width, so the new child 0's
            // slot still starts at paddingLeft + mListLeft + mListLeftOffset.
            while(leftEdge + offset >0 && mFirstItemPosition>0) {
                mFirstItemPosition--;
                View newLeftChild=mAdapter.getView(mFirstItemPosition, getCachedView(mFirstItemPosition),this);
                if(newLeftChild!=null) {
                    markCacheable(newLeftChild, mFirstItemPosition);

                    addAndMeasureChild(newLeftChild, LAYOUT_MODE_LEFT);

                    int cw=getChildWidth(newLeftChild);
                    leftEdge-=cw;
                    mListLeftOffset-=cw;
                }
            }
        }
        
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            
            // Stored for addAndMeasureChild, which measures views added later during layout.
            mWidthMeasureSpec = widthMeasureSpec;
            mHeightMeasureSpec = heightMeasureSpec;
            
            int childCount = getChildCount();
            for(int i = 0; i < childCount; i++){
	            View child = getChildAt(i);
	            
	            LayoutParams params = child.getLayoutParams();
	            if (params == null) {
	                params = generateDefaultLayoutParams();
	                child.setLayoutParams(params);
	            }
	
	            int childHeightSpec = ViewGroup.getChildMeasureSpec(mHeightMeasureSpec, getPaddingTop() + getPaddingBottom(), params.height);
	            int childWidthSpec = ViewGroup.getChildMeasureSpec(mWidthMeasureSpec, getPaddingLeft() + getPaddingRight(), params.width);
	            child.measure(childWidthSpec, childHeightSpec);
            }
            // The spec sizes are used whatever their mode, so a wrap_content dimension takes the
            // full size offered.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            
            setMeasuredDimension(width, height);
        }

        private void addAndMeasureChild(final View child, int layoutDirection) {
            LayoutParams params=child.getLayoutParams();
            if (params == null) {
                params = generateDefaultLayoutParams();
                child.setLayoutParams(params);
            }
            // Index -1 appends, so LEFT mode puts the child first and RIGHT mode puts it last.
            final int index = layoutDirection == LAYOUT_MODE_LEFT ? 0 : -1;

            // Enables the bitmap path in drawChild for this child.
            child.setDrawingCacheEnabled(true);

            // Adding with layout requests suppressed avoids scheduling another layout from inside
            // onLayout.
            addViewInLayout(child, index, params, true);

            int childHeightSpec=getChildMeasureSpec(mHeightMeasureSpec, getPaddingTop()+getPaddingBottom(), params.height);
            int childWidthSpec=getChildMeasureSpec(mWidthMeasureSpec, getPaddingLeft()+getPaddingRight(), params.width);

            child.measure(childWidthSpec,childHeightSpec);
        }

        @Override
        protected LayoutParams generateDefaultLayoutParams() {
            return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }

        private void positionItems(){
            // set the position of the child views
            int offset=getPaddingLeft() + mListLeft + mListLeftOffset;

            int height = getHeight();
            int childCount=getChildCount();
            for(int index=0;index<childCount;index++){
                View child=getChildAt(index);
                int childWidth=child.getMeasuredWidth();
                int childHeight=child.getMeasuredHeight();
                int childTop = (height-childHeight)/2;

                int childMargin=getChildMargin(child);

                int left=offset+childMargin;
                int right=left + childWidth;
                int top=childTop;
                int bottom=childTop + childHeight;

                child.layout(left,top,right,bottom);

                offset+=childMargin*2 + childWidth;
            }

            // With an empty adapter, count 0 and first position 0, the id becomes INVALID_ITEM_ID,
            // which makes findSyncPosition reset the scroll.
            if(mFirstItemPosition >= mAdapter.getCount()) {
                mFirstItemId = INVALID_ITEM_ID;
            } else
                mFirstItemId = mAdapter.getItemId(mFirstItemPosition);
        }


        private View getCachedView(int position)
        {
            // Only cacheable positions reuse a view; headers, footers and ignored types get null
            // so the adapter builds its own view.
            if(mCachedItemViews.size()==0 || !shouldCacheView(position)){
                return null;
            } else {
                return mCachedItemViews.removeFirst();
            }
        }

        private boolean shouldCacheView(int position){
            final int itemViewType = mAdapter.getItemViewType(position);
            // Header/footer and ignore view types are never put into or taken from the recycle
            // queue.
            return itemViewType!=AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER && itemViewType!=AdapterView.ITEM_VIEW_TYPE_IGNORE;
        }

        /**
         * The tag is read in onChanged to decide which children go back to the queue.
         */
        private void markCacheable(View v, int position) {
            if(shouldCacheView(position)){
                v.setTag(R.id.KEY_CACHEABLE, Boolean.TRUE);
            } else {
                v.setTag(R.id.KEY_CACHEABLE,Boolean.FALSE);
            }
        }

        /**
         * The same margin, half the spacing, applies to every child; child is not consulted.
         */
        private int getChildMargin(View child) {
            return mItemSpacing / 2;
        }

        private int getChildLeft(View child) {
            // Slot edges include the margin. A null child yields 0.
            return child==null ? 0 : (child.getLeft() -getChildMargin(child));
        }

        private int getChildRight(View child) {
            return child==null ? 0 : (child.getRight() +getChildMargin(child));
        }

        private int getChildWidth(View child) {
            // Uses the measured width, so it is valid before the child has been laid out.
            return child.getMeasuredWidth()+getChildMargin(child)*2;
        }

        /**
         * Add a fixed view to appear at the end of the list. If this method is
         * called more than once, the views will appear in the order they were
         * added.
         * <p>
         * NOTE: Call this before calling setAdapter. This is so the supplied
         * adapter gets wrapped with one that also accounts for footer views.
         *
         * @param v The view to add.
         * @param data Data to associate with this view
         * @param isSelectable whether the item is selectable
         */
        public void addFooterView(View v, Object data, boolean isSelectable){
            FixedViewInfo info= new FixedViewInfo();
            info.view=v;
            info.data=data;
            info.isSelectable=isSelectable;
            // The list feeds the adapter wrapper; the set lets onChanged skip footers when
            // recycling.
            mFooterViewInfos.add(info);
            mFooterViewSet.add(v);

            if (mDataSetObserver != null) {
                // notify our observer that something happened, so it gets added to
                // the list.
                mDataSetObserver.onChanged();
            }
        }

        /**
         * Add a fixed view to appear at the end of the list. If this method is
         * called more than once, the views will appear in the order they were
         * added.
         * <p>
         * NOTE: Call this before calling setAdapter. This is so the supplied
         * adapter gets wrapped with one that also accounts for footer views.
         *
         * @param v The view to add.
         */
        public void addFooterView(View v){
            addFooterView(v, null, true);
        }


        /**
         * Removes a previously-added footer view.
         *
         * @param v The view to remove
         * @return true if the view was removed, false if the view was not a footer
         */
        public boolean removeFooterView(View v){
            boolean result = false;
            if(mFooterViewInfos.size() > 0){
                // Assumes mAdapter is the wrapper, which holds only if a footer existed when
                // setAdapter ran; otherwise the cast throws.
                result = ((HeaderViewListAdapter)mAdapter).removeFooter(v);
                if(result == true) {
                    mDataSetObserver.onChanged();
                }

                // The stored info and the set entry are dropped even when the wrapper reports
                // false.
                removeFixedViewInfo(v, mFooterViewInfos);
                mFooterViewSet.remove(v);
            }
            return result;
        }

        /**
         * Returns the number of fixed views at the end of the list
         */
        public int getFooterViewsCount() {
            // After release the list is null and the count is 0.
            return mFooterViewInfos!=null ? mFooterViewInfos.size() : 0 ;
        }

        /**
         * Removes the view from the FixedViewInfo array list.
         *
         * @param v The view to remove
         * @param where from where to remove
         */
        private void removeFixedViewInfo(View v, ArrayList<FixedViewInfo> where){
            // Only the first entry holding this exact view, compared by identity, is removed.
            int len = where.size();
            for(int i = 0; i < len; ++i){
                FixedViewInfo info = where.get(i);
                if(info.view == v){
                    where.remove(i);
                    break;
                }
            }
        }

        /**
         * Indicates whether to use the item drawing cache
         *
         * @param enabled
         */
        public void setScrollingCacheEnabled(boolean enabled) {
            // Not implemented.
        }

        /**
         * Sets scroll listener. Will relay events upstream when connected to
         * external scroll events
         *
         * @param l The scroll listener
         */
        public void setOnScrollListener(AbsListView.OnScrollListener l){
            this.mOnScrollListener = l;
            // Reports the current position at once; with no adapter yet, the total is 0.
            invokeOnItemScrollListener();
        }

        void invokeOnItemScrollListener(){
            if (mOnScrollListener != null){
                // No AbsListView exists to pass, so the view argument is null, and the visible
                // count is the number of children.
                mOnScrollListener.onScroll(null, mFirstItemPosition,getChildCount(),mAdapter != null ? mAdapter.getCount() : 0);
            }

        }

        /**
         * Not implemented.
         *
         * @param enabled
         *            true to include headers, false otherwise
         */
        public void setHeaderDividersEnabled(boolean enabled) {
            // Not implemented.
        }

        /**
         * Not implemented.
         *
         * @param enabled
         *            true to include footers, false otherwise
         */
        public void setFooterDividersEnabled(boolean enabled) {
            // Not implemented.
        }

        /**
         * Not implemented.
         *
         * @param listHeader The header view
         */
        public void addHeaderView(ViewGroup listHeader) {
            // Not implemented.
        }

        public int getHeaderViewsCount() {
            // Not implemented.
            return 0;
        }


        void reportScrollStateChange(int newState)
        {
            // Only changes are forwarded: two IDLE reports in a row reach the listener once.
            if(newState!=mLastScrollState && mOnScrollListener!=null) {
                mOnScrollListener.onScrollStateChanged(null, newState);
                mLastScrollState=newState;
            }
        }
        
        void scrollIntoSlots() {
        }

        void onFinishedMovement() {
            invalidate();
        }

        /**
         * Finds where a fling of this velocity would stop, v² / (2a), takes the child at that x at
         * mid-height, and returns the velocity whose stopping distance is exactly |child center -
         * view center|, keeping the input's sign. With a = 1000 and v = 600 the landing offset is
         * 180; a child centered at 400 against a view center of 240 gives sqrt(2 × 160 × 1000) ≈
         * 566. The landing point must fall on a laid-out child.
         */
        float adjustVelocityToCenterChild(int initialVelocity) {
            int parentCenterX = getCenter();

            float velocity = (float)initialVelocity;
            int totalDistance = (int) ((velocity * velocity) / (2 * mDeceleration));
            if(initialVelocity < 0)
                totalDistance = -totalDistance;
            int finalChildPos=getContainingChildIndex(parentCenterX + totalDistance,
                    getHeight() / 2);
            View finalChild = getChildAt(finalChildPos);
            int centerX = getCenterOfView(finalChild);

            velocity = (float) Math.sqrt(2 * Math.abs(centerX - parentCenterX) * mDeceleration);
            if(initialVelocity < 0)
                velocity = -velocity;

            return velocity;
        }

        boolean trackMotionScroll(int deltaX) {
            // With no children the caller treats the fling as finished.
            if (getChildCount() == 0){
                return true;
            }

            boolean toLeft;
            if(deltaX < 0) toLeft = true;
            else toLeft = false;
            int limitedDeltaX;
            limitedDeltaX = deltaX;
            if(limitedDeltaX != deltaX){
                mFlingRunnable.endFling(false);
                onFinishedMovement();
            } else {
                // FlingRunnable sets mListLeftStart to mListLeft just before this, so deltaX moves
                // the list from where it is now.
                scrollList(limitedDeltaX);
                setSelectionToCenterChild();
                invalidate();
                invokeOnItemScrollListener();
                return false;
            }

            return true;
        }

        @Override
        public String toString(){
            return String.format("{num_children: %d, visible items: [%d,%d]}", getChildCount(), mFirstItemPosition,mLastItemPosition);
        }
        
        
        
        
        /**
         * Drives a Scroller-based fling or timed scroll, turning each frame's change in the
         * scroller's x into a list delta applied through trackMotionScroll.
         */
        private class FlingRunnable implements Runnable {
            /**
             * Tracks the decay of a fling scroll
             */
            private final Scroller mScroller;

            /**
             * X value reported by mScroller on the previous fling
             */
            private int mLastFlingX;

            public FlingRunnable() {
                mScroller = new Scroller(getContext());
            }

            private void startCommon() {
                // Remove any pending flings
                removeCallbacks(this);
            }

            public void start(int initialVelocity) {
                if(initialVelocity != 0) {
                    startCommon();

                    // A negative velocity starts at Integer.MAX_VALUE so the decreasing x stays
                    // within the scroller's 0 to Integer.MAX_VALUE range.
                    int initialX = initialVelocity < 0 ? Integer.MAX_VALUE : 0;
                    mLastFlingX = initialX;

                    float finalVelocity = adjustVelocityToCenterChild(initialVelocity);
                    mScroller.fling(initialX, 0, // initial
                            (int) finalVelocity, 0, // velocity
                            0, Integer.MAX_VALUE, // x
                            0, Integer.MAX_VALUE // y
                    );

                    // run only does work in FLING mode, so setting it here is what makes the
                    // posted frames move the list.
                    mTouchMode = TOUCH_MODE_FLING;
                    post(this);
                }
            }

            public void startUsingDistance(int distance) {
                // A zero distance posts nothing and leaves the mode unchanged.
                if (distance == 0)
                    return;

                startCommon();

                mLastFlingX = distance < 0 ? Integer.MAX_VALUE : 0;
                mScroller.startScroll(0, 0, -distance, 0, mAnimationDuration);

                mTouchMode = TOUCH_MODE_FLING;
                post(this);
            }

            public void stop(boolean scrollIntoSlots) {
                // Removing the pending frame first keeps a queued run from continuing after
                // endFling.
                removeCallbacks(this);
                endFling(scrollIntoSlots);
            }

            private void endFling(boolean scrollIntoSlots) {
            /*
             * Force the scroller's status to finished (without setting its
             * position to the end)
             */
                mTouchMode = TOUCH_MODE_REST;
                // Stops the scroller where it is rather than jumping to its final position.
                mScroller.forceFinished(true);

                if (scrollIntoSlots)
                    scrollIntoSlots();
                reportScrollStateChange(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            }

            @SuppressWarnings("synthetic-access")
            public void run() {
                // Any mode other than FLING, such as TAP after a new touch, makes a queued frame
                // do nothing.
                switch (mTouchMode) {
                    default:
                        return;

                    case TOUCH_MODE_FLING: {
                        // An empty adapter ends the fling at once.
                        if (mAdapter.getCount() == 0) {
                            endFling(true);
                            return;
                        }

                        Scroller scroller = mScroller;
                        boolean more = scroller.computeScrollOffset();
                        int x = scroller.getCurrX();

                        // Flip sign to convert finger direction to list items direction
                        int delta = mLastFlingX - x;

                        // Pretend that each frame of a fling scroll is a touch scroll,
                        // limited to less than one view width per frame
                        if (delta > 0) {
                            // Clamping to the content width minus one keeps a frame from moving
                            // more than one screen: at width 480 with no padding the delta is
                            // capped at 479 either way.
                            delta = Math.min(getWidth() - getPaddingLeft() - getPaddingRight() - 1, delta);
                        } else {
                            int offsetToLast = mAdapter.getCount() - 1;
                            delta = Math.max(-(getWidth() - getPaddingRight() - getPaddingLeft() - 1), delta);
                        }

                        mListLeftStart = mListLeft;
                        boolean atEnd = trackMotionScroll(delta);

                        // Frames continue while the scroller still has motion and
                        // trackMotionScroll has not reported an end.
                        if (more && !atEnd) {
                            mLastFlingX = x;
                            post(this);
                        } else {
                            endFling(true);
                        }

                    }
                    break;
                }

            }
        }

        /**
         * Scrolls linearly by scrollAmount pixels over duration milliseconds, posting itself each
         * frame and applying only the change since the previous frame.
         */
        private class ScrollRunnable implements Runnable {
            int duration = mAnimationDuration;
            long startTime;
            long currentTime;
            int scrollAmount;
            int lastX;

            public void startUsingDistance(int distance) {
                if (distance == 0)
                    return;

                scrollAmount = distance;
                lastX = 0;
                mTouchMode = TOUCH_MODE_FLING;
                startTime = SystemClock.uptimeMillis();
                post(this);
            }

            @Override
            public void run() {
                // A new touch changes the mode and ends the animation.
                if (mTouchMode != TOUCH_MODE_FLING)
                    return;
                currentTime = SystemClock.uptimeMillis();
                // With scrollAmount -160 and duration 400, a frame at 100 ms gives t = 0.25 and
                // -40 in total, and a frame at 200 ms gives -80, so each step applies -40 against
                // lastX.
                float t = (currentTime - startTime) / (float) duration;
                t = Math.min(t, 1.0f);
                int scrollAmt = (int) (scrollAmount * t);

                // Clamping keeps the cumulative amount from overshooting the target in either
                // direction.
                if (scrollAmount < 0)
                    scrollAmt = Math.max(scrollAmt, scrollAmount);
                else
                    scrollAmt = Math.min(scrollAmt, scrollAmount);

                int delta = scrollAmt - lastX;
                lastX = scrollAmt;
                // scrollList adds its distance to mListLeftStart, so setting it to the current
                // position turns the per-frame delta into a relative step.
                mListLeftStart = mListLeft;
                scrollList(delta);

                // No further frame is posted once the full duration has elapsed.
                if (t < 1.0f) {
                    post(this);
                }
            }
        }

    }
