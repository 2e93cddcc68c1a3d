/*
 * A LinearLayout whose content child is held at a collapsed width and animates open to its full
 * measured width when the handle child is clicked. The two child ids are read in the constructor
 * and resolved in onFinishInflate, which must run before onMeasure because measuring uses both
 * views. Each measure pass stores the content's natural width in mContentSize. toggleExpansion
 * animates the content's layout width between mCollapsedSize and that stored width, and the
 * listener learns whether an expand or a collapse started or ended.
 */
package com.renbezo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import com.renbezo.R;

public class ExpandablePanel extends LinearLayout implements
		View.OnClickListener, Animation.AnimationListener {

	public static final int VERTICAL = 1;
	public static final int HORIZONTAL = 0;

	public static interface OnExpandListener {

		public abstract void onCollapseEnd(View panel, Animation animation);

		public abstract void onCollapseStart(View panel, Animation animation);

		public abstract void onExpandEnd(View panel, Animation animation);

		public abstract void onExpandStart(View panel, Animation animation);

	}
	private final int mContentId;
	private final int mHandleId;

	private boolean mExpanded = false;

	private OnExpandListener mListener;

	private View mHandle;

	private View mContent;

	private int mCollapsedSize = 0;

	private int mContentSize = 0;

	private int mAnimationDuration = 0;

	private Interpolator mInterpolator;

	private int mOrientation = HORIZONTAL;

	/**
	 * Reads the handle and content ids from the attributes; both are required.
	 */
	public ExpandablePanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Attributes: 0 handle, 1 content, 2 collapsedSize, 3 animationDuration, 4 interpolator
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ExpandablePanel, 0, 0);

		// With no attributes the collapsed size is 0 and the animation lasts 500.
		mCollapsedSize = (int) a.getDimension(2, 0);
		mAnimationDuration = a.getInteger(3,
						500);
		// Set to HORIZONTAL regardless of attributes, so every size change below acts on the
		// width.
		mOrientation = HORIZONTAL;

		int resInterpolator = a.getResourceId(
				4, 0);
		// A resource id of 0 means no interpolator was given, so the animation keeps its default
		// one.
		if (resInterpolator > 0) {
			setInterpolator(context, resInterpolator);
		}

		// A missing handle or content attribute fails here, at construction, rather than later at
		// inflation.
		int handleId = a.getResourceId(0, 0);
		if (handleId == 0) {
			throw new IllegalArgumentException(
					"The handle attribute is required and must refer "
							+ "to a valid child.");
		}

		int contentId = a
				.getResourceId(1, 0);
		if (contentId == 0) {
			throw new IllegalArgumentException(
					"The content attribute is required and must refer "
							+ "to a valid child.");
		}

		mHandleId = handleId;
		mContentId = contentId;

		a.recycle();
	}
	
	public ExpandablePanel(Context context) {
		this(context, null);
	}
	
	public void setOnExpandListener(OnExpandListener l) {
		mListener = l;
	}

	public boolean isExpanded() {
		return mExpanded;
	}

	public View getHandle() {
		return mHandle;
	}

	public View getContent() {
		return mContent;
	}

	public void setCollapsedSize(int collapsedSize) {
		mCollapsedSize = collapsedSize;
	}

	public void setAnimationDuration(int animationDuration) {
		mAnimationDuration = animationDuration;
	}

	public void setInterpolator(Context context, int resId) {
		setInterpolator(AnimationUtils.loadInterpolator(context, resId));
	}

	public void setInterpolator(Interpolator i) {
		mInterpolator = i;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mHandle = findViewById(mHandleId);
		if (mHandle == null) {
			throw new IllegalArgumentException(
					"The handle attribute is must refer to an"
							+ " existing child.");
		}

		mContent = findViewById(mContentId);
		if (mContent == null) {
			throw new IllegalArgumentException(
					"The content attribute must refer to an"
							+ " existing child.");
		}

		// The content starts at the collapsed width, which matches mExpanded starting as false.
		ViewGroup.LayoutParams lp = mContent.getLayoutParams();
		if (mOrientation == HORIZONTAL) {
			lp.width = mCollapsedSize;
		} else {
			lp.height = mCollapsedSize;
		}
		mContent.setLayoutParams(lp);

		// toggle when the handle is clicked
		mHandle.setOnClickListener(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mOrientation == HORIZONTAL) {
			// An unspecified width lets the content report its full natural width even while its
			// layout width is collapsed; that width is the target of expansion. Before the first
			// measure, mContentSize is still 0.
			mContent.measure(MeasureSpec.UNSPECIFIED, heightMeasureSpec);
			mContentSize = mContent.getMeasuredWidth();
		} else {
			mContent.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
			mContentSize = mContent.getMeasuredHeight();
		}

		// see if we actually need a panel
		if (mContentSize < mCollapsedSize) {
			mHandle.setVisibility(View.GONE);
		} else {
			mHandle.setVisibility(View.VISIBLE);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Expands the panel. Nothing will happen if the panel is already expanded.
	 */
	public void expand() {
		if (!mExpanded) {
			toggleExpansion();
		}
	}

	/**
	 * Collapses the panel. Nothing will happen if the panel is already
	 * collapsed.
	 */
	public void collapse(boolean animated) {
		if (animated) {
			if (mExpanded) {
				toggleExpansion();
			}
		} else {
			// Without animation the width snaps straight back to the collapsed size, so no
			// listener callbacks fire.
			if (mExpanded) {
				mExpanded = false;
				
				ViewGroup.LayoutParams lp = mContent.getLayoutParams();
				if (mOrientation == HORIZONTAL) {
					lp.width = mCollapsedSize;
				} else {
					lp.height = mCollapsedSize;
				}
				mContent.setLayoutParams(lp);
			}
		}
	}

	public void toggleExpansion() {
		Animation a;

		if (mExpanded) {
			// When expanded, the animation runs from the full content width down to the collapsed
			// width; otherwise it runs the other way.
			a = new ExpandAnimation(mOrientation, mContentSize, mCollapsedSize);
		} else {
			a = new ExpandAnimation(mOrientation, mCollapsedSize, mContentSize);
		}

		if (mInterpolator != null) {
			a.setInterpolator(mInterpolator);
		}
		
		a.setDuration(mAnimationDuration);
		a.setAnimationListener(this);

		mContent.startAnimation(a);
		// The state flips before the animation's start callback runs, so onAnimationStart and
		// onAnimationEnd report the new state: expanding calls onExpandStart and onExpandEnd.
		mExpanded = !mExpanded;
		postInvalidate();
	}

	public void onClick(View v) {
		toggleExpansion();
	}

	public void onAnimationStart(Animation animation) {
		if (mListener != null) {
			if (mExpanded) {
				mListener.onExpandStart(this, animation);
			} else {
				mListener.onCollapseStart(this, animation);
			}
		}
	}

	public void onAnimationEnd(Animation animation) {
		if (mListener != null) {
			if (mExpanded) {
				mListener.onExpandEnd(this, animation);
			} else {
				mListener.onCollapseEnd(this, animation);
			}
		}
	}

	public void onAnimationRepeat(Animation animation) {
	}

	/**
	 * This is a private animation class that handles the expand/collapse
	 * animations.
	 */
	private class ExpandAnimation extends Animation {

		private final int mStartSize;
		private final int mDeltaSize;
		private final int mOrientation;

		public ExpandAnimation(int orientation, int startSize, int endSize) {
			mStartSize = startSize;
			mDeltaSize = endSize - startSize;
			mOrientation = orientation;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			ViewGroup.LayoutParams lp = mContent.getLayoutParams();
			// The size moves linearly from start to end. For example, start 120 and end 400 give a
			// delta of 280, so an interpolated time of 0.5 sets 260. Setting the layout params on
			// each frame makes the panel lay out again.
			int size = (int) (mStartSize + mDeltaSize * interpolatedTime);

			if (mOrientation == HORIZONTAL) {
				lp.width = size;
			} else {
				lp.height = size;
			}
			mContent.setLayoutParams(lp);
		}

		/**
		 * Returning true tells the framework that this animation changes the view's bounds.
		 */
		public boolean willChangeBounds() {
			return true;
		}
	}
}
