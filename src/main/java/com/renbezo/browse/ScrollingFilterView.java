package com.renbezo.browse;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.renbezo.R;

/**
 * Horizontal LinearLayout that keeps its selected item centred by shifting every child sideways.
 * Dividers are extra ImageView children, so child indices differ from item positions;
 * getItemViewAt and getItemCount convert between them.
 */
public class ScrollingFilterView extends LinearLayout implements
        GestureDetector.OnGestureListener {

    // interfaces
    public interface OnItemSelectedListener {
        void onItemSelected(ScrollingFilterView parent, View view, int position, long id);
        void onNothingSelected(ScrollingFilterView parent);
    }
    public interface OnItemClickListener {
        void onItemClick(ScrollingFilterView parent, View view, int position, long id);
    }

    // listeners
    OnItemSelectedListener mOnItemSelectedListener;
    OnItemClickListener mOnItemClickListener;

    // members
    int mSelectedPosition = INVALID_POSITION;
    private View mSelectedChild;
    private boolean mSuppressSelectionChanged;
    private boolean mShouldCallbackOnUnselectedItemClick = true;
    private int mDownTouchPosition;

    private Runnable mDisableSuppressSelectionChangedRunnable = new Runnable() {
        @Override
        public void run() {
            selectionChanged();
        }
    };
    private static final int SCROLL_TO_FLING_UNCERTAINTY_TIMEOUT = 250;

    private View mDownTouchView;
    private FlingRunnable mFlingRunnable = new FlingRunnable();

    private boolean mShouldStopFling;

    // Determines speed during touch scrolling
    private int mAnimationDuration = 400;
    float mDeceleration;

    // Tracks the position of the first child so we can remember the position if state
    // is restored. TODO:
    int mFirstPosition = 0;

    // Tracks the next and the previously reported selection positions
    int mNextSelectedPosition = INVALID_POSITION;
    int mOldSelectedPosition = INVALID_POSITION;

    // divider customization
    Drawable dividerDrawable;
    int dividerHeight;
    private int showDividers;
    public static final int SHOW_DIVIDER_NONE = 0;
    public static final int SHOW_DIVIDER_BEGINNING = 1;
    public static final int SHOW_DIVIDER_MIDDLE = 2;
    public static final int SHOW_DIVIDER_END = 4;

    // max overscroll
    int mMaxXOverscrollDistance;
    static final int MAX_X_OVERSCROLL_DISTANCE = 200;
    static final int INVALID_POSITION = -1;

    // constants
    static final String TAG = "ScrollingFilter";
    private boolean mShouldCallbackDuringFling = false;
    private GestureDetector mGestureDetector;

    private Rect mTouchFrame;

    private boolean mIsFirstScroll;

    public final OnItemClickListener getOnItemClickListener() {
        return mOnItemClickListener;
    }

    public ScrollingFilterView(Context context) {
        this(context, null);
    }

    public ScrollingFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Index 0 is the divider drawable, 1 its height (default 0) and 2 the SHOW_DIVIDER flags
        // (default none).
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrollingFilterView, 0, 0);
        
        dividerDrawable = a.getDrawable(0);
        dividerHeight = a.getDimensionPixelSize(1, 0);
        showDividers = a.getInt(2, SHOW_DIVIDER_NONE);
        a.recycle();

        mGestureDetector = new GestureDetector(this);

        final float density = context.getResources().getDisplayMetrics().density;
        // For example, density 2.0 gives 320 pixels per inch.
        float ppi = density * 160.0f; // pixels per inch

        // mDeceleration is used specifically for adjustVelocity
        mDeceleration = 386.0878f // g (m/s^2) * inches per meter
                        * ppi
                        * ViewConfiguration.getScrollFriction(); // from ViewConfiguration

        // adjust the max overscroll per the current phone's dpi
        mMaxXOverscrollDistance = (int) (density * MAX_X_OVERSCROLL_DISTANCE);
    }

    /*
     *  STD
     */
    @Override
    public void addView(View child) {
        addView(child, null);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {

        if(params != null) {
            child.setLayoutParams(params);
        }

        if(child.getLayoutParams() == null) {
            LinearLayout.LayoutParams childParams =  new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.FILL_PARENT, 1);
            // Items without layout params get width 0 and weight 1, so they share the width
            // evenly.
            childParams.setMargins(0, 0, 0, 0);
            child.setLayoutParams(childParams);
        }

        child.setFocusable(true);

        // With dividers, children are laid out as optional leading divider, then items with
        // dividers between them, then optional trailing divider. BEGINNING|MIDDLE|END gives D I D
        // I D I D.
        if(dividerDrawable != null) {
            // Counted before the new child is added, so this is the number of items already
            // present.
            int itemCount = getItemCount();
            boolean first = (itemCount == 0);

            if(first && (showDividers & SHOW_DIVIDER_BEGINNING) != 0) {
                insertDivider();
            }

            // With END set, the previous item's trailing divider already separates it from this
            // one, so no extra divider is added.
            if(itemCount > 0 && (showDividers & SHOW_DIVIDER_MIDDLE) != 0 && (showDividers & SHOW_DIVIDER_END) == 0) {
                insertDivider();
            }

            super.addView(child);

            if((showDividers & SHOW_DIVIDER_END) != 0) {
                insertDivider();
            }
        }else {
            super.addView(child);
        }

        // Keeps the current selection, or makes item 0 pending when nothing is selected yet. The
        // pending value takes effect in onLayout.
        setNextSelectedPositionInt((mSelectedPosition != INVALID_POSITION) ? mSelectedPosition : 0);
    } 

    void insertDivider() {
        ImageView imageView = new ImageView(getContext());
        imageView.setId(R.id.divider);

        // Width is the drawable's intrinsic width. A height of 0 makes the divider fill the
        // parent's height.
        LayoutParams params = new LinearLayout.LayoutParams(
                    dividerDrawable.getIntrinsicWidth(),
                    (dividerHeight > 0) ? dividerHeight: LayoutParams.FILL_PARENT);
        params.setMargins(0, 0, 0, 0);
        imageView.setLayoutParams(params);
        imageView.setBackgroundDrawable(dividerDrawable);
        super.addView(imageView);
    }

    /**
     * Existing divider children stay in place. New flags apply to later addView calls, and
     * immediately to the index mapping in getItemViewAt and getItemCount.
     */
    public void setShowDividers(int dividers) {
        if(dividers != showDividers) {
            // add any handling code if you want to dynamically add/remove dividers
            requestLayout();
        }
        showDividers = dividers;
   }

    //////////////////////////////////////////////
    //                GET/SETS                  //
    //////////////////////////////////////////////

    public View getItemViewAt(int index) {
        int itemPosition = index;

        if(dividerDrawable != null && showDividers != SHOW_DIVIDER_NONE) {

            // if dividers inline ( imagine all dividers are between items ) 
            if((showDividers & SHOW_DIVIDER_MIDDLE) != 0) {
                itemPosition *= 2;
            }

            if((showDividers & SHOW_DIVIDER_BEGINNING) != 0) {
                itemPosition++;
            }
        }

        return getChildAt(itemPosition);
    }

    public int getItemCount() {
        int count = getChildCount();

        // For example, D I D I D I D gives 7 - 1 - 1 = 5, then (5 + 1) / 2 = 3 items.
        if(dividerDrawable != null && showDividers != SHOW_DIVIDER_NONE) {

            if((showDividers & SHOW_DIVIDER_BEGINNING) != 0) {
                count--;
            }   

            if((showDividers & SHOW_DIVIDER_END) != 0) {
                count--;
            }

            if((showDividers & SHOW_DIVIDER_MIDDLE) != 0) {
                count = (count + 1) / 2;
            }
        }

        return count;
    }

    //////////////////////////////////////////////////////

    public void onLongPress(MotionEvent e) {
    }

    // GestureDetector.OnGestureListener implementation...
    public void onShowPress(MotionEvent e) {}

    //////////////////////////////////////////////

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public boolean performItemClick(View view, int position, long id) {
        // std version includes more stuff, like sound & touch feedback & actual onClick callback ( if set ) 
        boolean retValue;
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(this, view, position, id);
                retValue = true;
            } else {
                retValue = false;
            }
            return retValue;
    }


    /*
     *   LAYOUT
     */

    //////////////////////////////////////////////
    //                LAYOUT                    //
    //////////////////////////////////////////////

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // super.onLayout places children from scratch, so the centring offset below is applied to
        // fresh positions and does not build up across layouts.
        super.onLayout(changed, l, t, r, b);

        if(mNextSelectedPosition >= 0) {
            setSelectedPositionInt(mNextSelectedPosition);
        }

        if (mSelectedChild == null) {
            return;
        }

        // Shifts all children, dividers included, so the selected child's centre lands on the
        // gallery centre.
        int selectedOffset = getCenterOfView(mSelectedChild);
        int center = getCenterOfGallery();
        int centerDiff = center - selectedOffset;
        offsetChildrenLeftAndRight(centerDiff);
        setSelectionToCenterChild();
        invalidate();
        checkSelectionChanged();
        // Makes the pending position match the current one, so the next layout keeps this
        // selection.
        setNextSelectedPositionInt(mSelectedPosition);

        updateSelectedItemMetadata();
    }

    //////////////////////////////////////////////
    //                SELECTIONS                //
    //////////////////////////////////////////////

    /**
     * Control whether this space should layout next time. If it does layout, update mSelectedPosition to keep
     * it from last selection.
     */
    public void setSelectedItem(int position) {
        // Positions outside 0 to count-1 are ignored. A valid one is applied at the next layout.
        if (position >= 0 && position < getItemCount()) {
            setNextSelectedPositionInt(position);
            requestLayout();
            invalidate();
        }
    }

    public int getSelectedItem() {
        return mSelectedPosition;
    }

    void setSelectedPositionInt(int position) {
        mSelectedPosition = position;

        updateSelectedItemMetadata();
    }

    void setNextSelectedPositionInt(int position) {
        mNextSelectedPosition = position;
    }

    private void updateSelectedItemMetadata() {
        View oldSelectedChild = mSelectedChild;
        // The old child is cleared only when a new child exists. With no child at this position,
        // the old one stays selected.
        View child = mSelectedChild = getItemViewAt(mSelectedPosition - mFirstPosition);
        if (child != null) {
            child.setSelected(true);
            child.setFocusable(true);
            if (hasFocus()) {
                child.requestFocus();
            }

            // We unfocus the old child down here so the above hasFocus check
            // returns true
            if (oldSelectedChild != null && oldSelectedChild != child) {
                // Make sure its drawable state doesn't contain 'selected'
                oldSelectedChild.setSelected(false);
                // Make sure we don't let this go deep into the view hierarchy
                oldSelectedChild.setFocusable(false);
            }
        }
    }

    /**
     * Will be called when the scrollview is clicked.
     * There may already be selections, or new selections may be made,
     * which change frequently, so keep the data up to date.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the detector first. UP and CANCEL are handled here as well to snap
        // and clear pressed state.
        boolean retValue = mGestureDetector.onTouchEvent(event);
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP) {
            // Helper method for lifted finger
            onUp();
        } else if (action == MotionEvent.ACTION_CANCEL) {
            onCancel();
        }
        return retValue;

    }

    /**
     * GestureDetector listener
     */
    public boolean onSingleTapUp(MotionEvent e) {
        // TODO: select with little movement
        if (mDownTouchPosition >= 0) {
            // scroll select on tap up
            scrollToTab(mDownTouchPosition - mFirstPosition);
            // By default any tapped item is reported. With the flag off, only a tap on the already
            // selected item is reported. The view's id is passed as the id.
            if (mShouldCallbackOnUnselectedItemClick || mDownTouchPosition == mSelectedPosition) {
                if (mDownTouchView != null) {
                    performItemClick(mDownTouchView, mDownTouchPosition, mDownTouchView.getId());
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Called when a fling is detected
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // While reporting during a fling is off, selection reports are held until
        // onFinishedMovement clears the flag.
        if (!mShouldCallbackDuringFling) {
            // We want to suppress selection changes

            // Remove any future code to set mSuppressSelectionChanged = false
            removeCallbacks(mDisableSuppressSelectionChangedRunnable);

            // This will get reset once we scroll into slots
            if  (!mSuppressSelectionChanged) {
                mSuppressSelectionChanged = true;
            }
        }

        // The sign is flipped so the scroller's x moves opposite to the finger.
        mFlingRunnable.startUsingVelocity((int) -velocityX);
        return true;
    }

    /**
     * GestureDetector listener
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Flip sign to convert finger direction to list items direction
        // (e.g. finger moving down means list is moving towards the top)
        int movement = (int) distanceX * -1;

        // keep the parent from intercepting the touch while scrolling
        ViewParent mParent = getParent();
        // Keeps a scrolling parent from taking over the gesture once horizontal scrolling starts.
        mParent.requestDisallowInterceptTouchEvent(true);

        if(!mShouldCallbackDuringFling) {
            if (mIsFirstScroll) {
                // We can't just do this for the first scroll because later scrolls are sometimes
                // sent with the previous flings DOWN event, ie flings that took place just
                // before the current fling's DOWN event
                /*
                 * WARNING: there may be an issue whereby we don't suppress selection changes
                 * caused by scroll events other than the first scroll (since it seems some
                 * scroll events do come after the fling's DOWN event). In this case the first scroll
                 * afterwards will end the suppression of selection changes TODO: verify if we even need this
                 */
                 if (!mSuppressSelectionChanged) {
                     mSuppressSelectionChanged = true;
                 }
                 // After 250 ms the runnable calls selectionChanged, which reports nothing while
                 // suppression is still on.
                 postDelayed(mDisableSuppressSelectionChangedRunnable, SCROLL_TO_FLING_UNCERTAINTY_TIMEOUT);
            }
        }

         trackMotionScroll(movement);
         // Only the first scroll after a down posts the timer.
         mIsFirstScroll = false;
         return true;
    }

    /**
     * GestureDetector listener
     */
    public boolean onDown(MotionEvent e) {

        // stop fling on down press every time / view-pager functionality
        mFlingRunnable.stop(false);       // suppress scrolling into

        // temp save selection for ... in onUp and single tap
        final int touchX = (int) e.getX();
        final int touchY = (int) e.getY();
        // Saved for onSingleTapUp and pressed-state handling. Stays -1 when the touch hits no
        // visible child.
        mDownTouchPosition = pointToPosition(touchX, touchY);
        if (mDownTouchPosition >= 0) {
            mDownTouchView = this.getItemViewAt(mDownTouchPosition - mFirstPosition);
            if(mDownTouchView!=null) {
                mDownTouchView.setPressed(true);
            }
        }

        // Marks the next onScroll as the first of this gesture.
        mIsFirstScroll = true;
        return true;
    }

    /**
     * Maps a point to a position in the list.
     *
     * @param x X in local coordinate
     * @param y Y in local coordinate
     * @return The position of the item which contains the specified point, or
     *         {@link #INVALID_POSITION} if the point does not intersect an item.
     */
    final int pointToPosition(int x, int y) {
        // Reuses one Rect instead of allocating one per touch.
        Rect frame = mTouchFrame;
        if (frame == null) {
            mTouchFrame = new Rect();
            frame = mTouchFrame;
        }

        final int count = getChildCount();
        // Searches from the last child first, so it is checked first.
        for (int i = count - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                child.getHitRect(frame);
                if (frame.contains(x, y)) {
                    int itemPos = i;
                    // For example, child 3 (a divider) becomes 2, which gives item 1.
                    if(dividerDrawable != null) {
                        // a hit on a divider counts as the item before it
                        if(itemPos % 2 != 0) {
                            itemPos--;
                        }
                        itemPos /= 2;
                    }
                    
                    return mFirstPosition + itemPos;
                }
            }
        }

        return INVALID_POSITION;
    }
        
    //////////////////////////////////////////////
    //             TOUCH HANDLING               //
    //////////////////////////////////////////////

    /**
     * Should call this every time we are done touching the gallery
     */
    void onUp() {
        // While an animation is running, it snaps by itself when it ends through endFling(true).
        if (mFlingRunnable.mScroller.isFinished()) {
            scrollIntoSlots();
        }

        // Clears the pressed state set in onDown.
        dispatchUnpress();
    }
    /**
     * go through all children and see if they are in a pressed state as a result of a single tap
     */
    void dispatchUnpress() {
        for (int i = getItemCount() - 1; i >= 0; i--) {
            View itemView = this.getItemViewAt(i);

            itemView.setPressed(false);
        }

        super.setPressed(false);
    }

    /**
     * called when the touch action is canceled. a good time to make sure default scrolling and tap button
     * states are as they should be
     */
    void onCancel() {
        Log.d(TAG, "onCancel");
        onUp();                 // make selection
    }


    /**
     * Offset the horizontal location of all children of this view by the specified number of pixels.
     *
     * @param offset the number of pixels to offset
     */
    void offsetChildrenLeftAndRight(int offset) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            getChildAt(i).offsetLeftAndRight(offset);
        }
    }

    /**
     * Handles left, right,or middle
     * @param deltaX
     */
    void trackMotionScroll(int deltaX) {

        if (getChildCount() == 0) {
            // If we don't have any children at this point then we don't need to
            // track motion
            return;
        }

        //
        // Check if we have moved the Selection too far.
        // TODO: needed?
        //
        boolean moveToLeft = deltaX < 0;
        // When the move is clamped, any running fling is stopped and held selection reports are
        // flushed.
        int limitedDeltaX = getLimitedMotionScrollAmount(moveToLeft, deltaX);
        if (limitedDeltaX != deltaX) {

            // TODO: No selection / onStop feedback?
            mFlingRunnable.endFling(false);
            onFinishedMovement();

            // TODO: scroll failed feedback
        }

        offsetChildrenLeftAndRight(limitedDeltaX);
        // Picks the child now under the centre as the new selection.
        setSelectionToCenterChild();
        invalidate();
    }

    /**
     * Keeps the last item's centre from moving left of the gallery centre and the first item's
     * centre from moving right of it. For example, moving left by -50 with the last centre 30 px
     * right of centre returns max(-30, -50) = -30.
     */
    int getLimitedMotionScrollAmount(boolean motionToLeft, int deltaX) {
        int extremeItemPosition = (motionToLeft ? getItemCount() - 1 : 0);
        View extremeChild = getItemViewAt(extremeItemPosition - mFirstPosition); // TODO: mFirstPosition

        if (extremeChild == null) {
            return deltaX;
        }

        int extremeChildCenter = getCenterOfView(extremeChild);
        int galleryCenter = getCenterOfGallery();

        if (motionToLeft) {
            if (extremeChildCenter <= galleryCenter) {
                // The extreme child is past his boundary point!
                return 0;
            }
        } else {
            if (extremeChildCenter >= galleryCenter) {
                // The extreme child is past his boundary point!
                return 0;
            }
        }

        int centerDifference = galleryCenter - extremeChildCenter;

        return motionToLeft
                ? Math.max(centerDifference, deltaX)
                : Math.min(centerDifference, deltaX);
    }

    /**
     * Returns the center of the container gallery view
     * @return The center of the container gallery view
     */
    final int getCenterOfGallery() {
        // For example, width 480 with padding 10 left and 30 right gives 440 / 2 + 10 = 230.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
    }

    /**
     * Helper for determining center of view
     * @param view to center of
     * @return center
     */
    static final int getCenterOfView(View view) {
        return view.getLeft() + view.getWidth() / 2;
    }

    //////////////////////////////////////////////
    //                 CHILDREN MGMT            //
    //////////////////////////////////////////////

    /**
     * Whenever scrolling/selecting/etc we monitor the selection for changes
     */
    void setSelectionToCenterChild() {

        View selView = mSelectedChild;
        if (mSelectedChild == null) {
            return;
        }

        int galleryCenter = getCenterOfGallery();

        // Common case where the current selected position is correct
        if (selView.getLeft() <= galleryCenter &&
                selView.getRight() >= galleryCenter) {
            return;
        }

        // Find the child closest to the center
        int closestEdgeDistance = Integer.MAX_VALUE;
        int newSelectedChildIndex = 0;
        for (int i = this.getItemCount() - 1; i >= 0; i--) {

            View child = getItemViewAt(i);

            if (child.getLeft() <= galleryCenter &&
                    child.getRight() >= galleryCenter) {
                // This child is in the center
                newSelectedChildIndex = i;
                break;
            }

            int childClosestEdgeDistance = Math.min(Math.abs(child.getLeft() -
                    galleryCenter), Math.abs(child.getRight() - galleryCenter));
            if (childClosestEdgeDistance < closestEdgeDistance) {
                closestEdgeDistance = childClosestEdgeDistance;
                newSelectedChildIndex = i;
            }
        }
        
        int newPos = mFirstPosition + newSelectedChildIndex;

        if (newPos != mSelectedPosition) {
            setSelectedPositionInt(newPos);
            // Updates both current and pending positions, so the next onLayout does not restore
            // the old one.
            setNextSelectedPositionInt(newPos);
            checkSelectionChanged();
        }
    }

    /**
     * If the selection changes, we must callback the selection
     */
    void checkSelectionChanged() {
        // mOldSelectedPosition changes only when a report is made, so a change made while reports
        // are held is still seen later by onFinishedMovement.
        if(!mSuppressSelectionChanged) {
            if (mSelectedPosition != mOldSelectedPosition) {
                selectionChanged();
                mOldSelectedPosition = mSelectedPosition;
            }
        }
    }

    void selectionChanged() {
        if (!mSuppressSelectionChanged) {
            if (mOnItemSelectedListener != null) {
                int selection = mSelectedPosition;
                if(selection >= 0) {
                    View v = getSelectedView();
                    // The view's id is passed as the item id.
                    mOnItemSelectedListener.onItemSelected(this, v, selection, v.getId());
                } else {
                    mOnItemSelectedListener.onNothingSelected(this);
                }
            }
        }
    }

    public View getSelectedView() {
        return getItemCount() > 0 && mSelectedPosition >= 0
                ? getItemViewAt(mSelectedPosition - mFirstPosition)
                : null;
    }

    /**
     * childPosition is an item index, not a child index. A positive distance means the child is
     * left of centre and the children move right.
     */
    boolean scrollToTab(int childPosition) {
        View child = getItemViewAt(childPosition);

        if (child != null) {
            int distance = getCenterOfGallery() - getCenterOfView(child);
            mFlingRunnable.startUsingDistance(distance);
            return true;
        }

        return false;
    }

    //////////////////////////////////////////////
    //                 SCROLLS                  //
    //////////////////////////////////////////////

    void scrollIntoSlots() {

        if (getChildCount() == 0 || mSelectedChild == null) return;

        int selectedCenter = getCenterOfView(mSelectedChild);
        int targetCenter = getCenterOfGallery();
        int scrollAmount = targetCenter - selectedCenter;

        // startUsingDistance ignores 0, so the movement is finished here directly and any held
        // report is flushed.
        if (scrollAmount != 0) {
            mFlingRunnable.startUsingDistance(scrollAmount);
        } else {
            onFinishedMovement();
        }
    }

    void onFinishedMovement() {
        if (mSuppressSelectionChanged) {
            mSuppressSelectionChanged = false;

            // We haven't been callbacking during the fling, so do it now
            checkSelectionChanged();
        }

        invalidate();
    }

    /**
     * Find the tab under the given x position, or the one closest to it.
     *
     * @param x horizontal position in local coordinates
     * @return index of the item
     */
    int findChildTabAt(int x) {
        // Same search as setSelectionToCenterChild but for any x. Returns an item index, or 0 when
        // there are no items.
        int closestEdgeDistance = Integer.MAX_VALUE;
        int newSelectedChildIndex = 0;
        for (int i = this.getItemCount() - 1; i >= 0; i--) {

            View child = getItemViewAt(i);
            if (child.getLeft() <= x &&
                    child.getRight() >= x) {
                // This child is under x
                newSelectedChildIndex = i;
                break;
            }

            int childClosestEdgeDistance = Math.min(Math.abs(child.getLeft() - x), Math.abs(child.getRight() - x));
            if (childClosestEdgeDistance < closestEdgeDistance) {
                closestEdgeDistance = childClosestEdgeDistance;
                newSelectedChildIndex = i;
            }
        }

        return newSelectedChildIndex;
    }

    //////////////////////////////////////////////
    //               PHYSICS UTILS              //
    //////////////////////////////////////////////


    float adjustVelocityToCenterChild(int initialVelocity) {
        // Stopping distance is v²/(2·mDeceleration). The velocity is then recomputed as
        // sqrt(2·a·d) so the fling travels exactly to the centre of the item nearest the predicted
        // stop. For example, with v = 2000 and a = 2000 the stop is 1000 px away; a target 900 px
        // away gives about 1897.
        int parentCenterX = getCenterOfGallery();
        int totalDistance = (int) (((float) initialVelocity * initialVelocity) / (2.0f * mDeceleration));

        if (initialVelocity < 0) {
            totalDistance = -totalDistance;
        }

        int finalChildPos = findChildTabAt(parentCenterX + totalDistance);
        View finalChild = getItemViewAt(finalChildPos);

        int centerX = getCenterOfView(finalChild);
        float newVel = (float) Math.sqrt(Math.abs(centerX - parentCenterX) * 2 * mDeceleration);
        if (initialVelocity < 0) newVel = -newVel;

        return newVel;
    }

    //////////////////////////////////////////////
    //                 UTILS                    //
    //////////////////////////////////////////////
     // for debugging Gravity position
    @SuppressWarnings("unused")
    void dumpChildren(String label) {
        StringBuilder out = new StringBuilder();
        out.append(label);

        int cnt = getItemCount();
        for (int n = 0; n < cnt; n++) {
            final View child = getItemViewAt(n);
            out.append('[');
            out.append(child.getLeft());
            out.append(',');
            out.append(child.getRight());
            out.append("] ");
        }

        Log.d(TAG, "CHILDREN:\n" + out.toString());
    }

    //////////////////////////////////////////////
    //             FLING RUNNABLE               //
    //////////////////////////////////////////////


    private class FlingRunnable implements Runnable {
        /**
         * Drives mScroller by reposting itself every frame. mLastFlingX turns absolute scroller
         * positions into per-frame deltas.
         */
        private Scroller mScroller;
        private int mLastFlingX;

        public FlingRunnable() {
            mScroller = new Scroller(getContext());
        }

        private void startCommon() {
            // Cancels any frame already queued, so only one animation chain runs at a time.
            removeCallbacks(this);
        }

        public void startUsingVelocity(int initialVelocity) {
            if (initialVelocity == 0) return;

            startCommon();

            // A negative velocity starts at Integer.MAX_VALUE and a positive one at 0, so x can
            // move freely inside the fling bounds of 0 to MAX_VALUE.
            int initialX = initialVelocity < 0 ? Integer.MAX_VALUE : 0;
            mLastFlingX = initialX;

            // Replaces the velocity so the fling ends with an item centred.
            initialVelocity = (int) adjustVelocityToCenterChild(initialVelocity);

            mScroller.fling(initialX, 0, initialVelocity, 0,
                    0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
            post(this);
        }

        public void startUsingDistance(int distance) {
            if (distance == 0) return;

            startCommon();

            mLastFlingX = 0;
            // The scroller runs from 0 to -distance and run() uses delta = last - x, so the deltas
            // add up to +distance. For example, distance 120 moves the children 120 px right over
            // mAnimationDuration ms.
            mScroller.startScroll(0, 0, -distance, 0, mAnimationDuration);
            post(this);
        }

        public void stop(boolean scrollIntoSlots) {
            removeCallbacks(this);
            endFling(scrollIntoSlots);
        }

        private void endFling(boolean scrollIntoSlots) {
            // Forces the scroller to finish, so onUp's isFinished check then allows snapping.
            mScroller.forceFinished(true);
            if (scrollIntoSlots) {
                ScrollingFilterView.this.scrollIntoSlots();
            }
        }

        public void run() {

            // TODO: handle touches while items deleted
            //
            if (getItemCount() == 0) {
                endFling(true);
                return;
            }

            mShouldStopFling = false;

            final Scroller scroller = mScroller;

            // Store the state locally, as we may modify it during the move
            boolean more = scroller.computeScrollOffset();
            int x = scroller.getCurrX();

            // Flip sign to convert finger direction to list items direction
            // (e.g. finger moving down means list is moving towards the top)
            int delta = mLastFlingX - x;

            // Each frame's delta is capped one pixel short of the inner width, for example at most
            // 479 px for width 480 with no padding.
            if(delta > 0) {
                mDownTouchPosition = mFirstPosition;
                delta = Math.min(getWidth() - getPaddingLeft() - getPaddingRight() - 1, delta);
            }else{
                int offsetToLast = getItemCount() - 1;
                mDownTouchPosition = mFirstPosition + offsetToLast;
                delta = Math.max(-(getWidth() - getPaddingRight() - getPaddingLeft() - 1), delta);
            }

            trackMotionScroll(delta);

            // Reposts while the scroller has more to run, and snaps into place once it is done.
            if (more && !mShouldStopFling) {
                mLastFlingX = x;
                post(this);
            } else {
                endFling(true);
            }
        }
    }


}
