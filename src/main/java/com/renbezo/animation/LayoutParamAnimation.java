/*
 * Animates one integer layout value of a view by writing an interpolated size into its layout
 * params on every animation frame. The base class computes start plus delta times the interpolated
 * time and passes the result to updateLayoutParam. Each nested subclass writes that value to the
 * top margin, left margin, width or height, then calls setLayoutParams so the view is laid out
 * again. Top and Left reject views without MarginLayoutParams when they are constructed.
 */
package com.renbezo.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public abstract class LayoutParamAnimation extends Animation {
	protected View view;
	protected int startSize;
	/**
	 * Signed distance to travel. For example, start 100 and end 40 give -60, so the value shrinks
	 * from 100 to 40.
	 */
	protected int deltaSize;

	public LayoutParamAnimation(View v, int start, int end) {
		startSize = start;
		deltaSize = end - start;
		view = v;
	}

	@Override
	public boolean willChangeBounds() {
		// Returns true because every frame changes the view's layout params, and so its bounds.
		return true;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		if (view != null) {
			// With start 100, delta -60 and time 0.5, this gives 100 - 30 = 70. The int cast
			// truncates toward zero.
			updateLayoutParam((int) ((float) startSize + (float) deltaSize
					* interpolatedTime));
			// If this is the end of the animation and if the user indicated
			// that the view should stay as it is, show it as it is
			if (interpolatedTime >= .99f && getFillAfter()) {
				// The check is >= .99, so the fillAfter hook can run on more than one late frame.
				// An override must tolerate repeated calls.
				fillAfter();
			}
		}
	}

	// overwrite if there is any need but not necessary
	void fillAfter() {

	}

	/**
	 * Receives the interpolated value for the current frame and must apply it to the view.
	 */
	abstract public void updateLayoutParam(int value);

	public static class Top extends LayoutParamAnimation {
		public Top(View v, int start, int end) {
			super(v, start, end);
			// Checking here keeps the cast in updateLayoutParam from failing. A view with null
			// layout params also fails instanceof and throws.
			if (!(v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams))
				throw new IllegalArgumentException("View must have MarginLayoutParams!");
		}

		public void updateLayoutParam(int value) {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
			lp.topMargin = value;
			// Setting the same params object again is what requests a new layout pass.
			view.setLayoutParams(lp);
		}
	}

	public static class Left extends LayoutParamAnimation {
		public Left(View v, int start, int end) {
			super(v, start, end);
			if (!(v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams))
				throw new IllegalArgumentException("View must have MarginLayoutParams!");
		}

		public void updateLayoutParam(int value) {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
			lp.leftMargin = value;
			view.setLayoutParams(lp);
		}
	}

	public static class Width extends LayoutParamAnimation {
		public Width(View v, int start, int end) {
			super(v, start, end);
		}

		public void updateLayoutParam(int value) {
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			// Width and Height accept any LayoutParams type, so no constructor check is needed.
			lp.width = value;
			view.setLayoutParams(lp);
		}
	}

	public static class Height extends LayoutParamAnimation {
		public Height(View v, int start, int end) {
			super(v, start, end);
		}

		public void updateLayoutParam(int value) {
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			lp.height = value;
			view.setLayoutParams(lp);
		}
	}
}
