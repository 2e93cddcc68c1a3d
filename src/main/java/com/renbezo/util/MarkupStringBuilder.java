/*
 * Builds styled text by appending plain segments and wrapping each newly added range in a
 * foreground-color, bold or clickable span. It also keeps a singly linked list of spent builders
 * for reuse. Each styled append reads the current length as the span start before appending, so
 * the span covers exactly the new text. For example, appending "Go" to a 5-character builder spans
 * 5 to 7. obtain pops the list head, recycle clears a builder and pushes it back, and releasePool
 * drains and clears the whole list.
 */
package com.renbezo.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;

/**
 * Helper StringBuilder-like class for supporting some special
 * formatting (colored, bold and clickable text).
 */
public class MarkupStringBuilder extends SpannableStringBuilder {
	/**
	 * Interface for allowing caller to specify what should happen on link click.
	 */
	public static interface OnLinkClickedListener {
		public void onLinkClicked(Object userData);
	}
	
	/**
	 * Null text is skipped instead of appended, and the builder is returned so calls can be
	 * chained.
	 */
	@Override
	public MarkupStringBuilder append(CharSequence text) {
		if (text != null) {
			super.append(text);
		}
		return this;
	}
	
	public MarkupStringBuilder appendColored(CharSequence text, int color) {
		int start = length();
		append(text);
		setSpan(new ForegroundColorSpan(color), start, start + text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return this;
	}
	
	public MarkupStringBuilder appendBold(String text) {
		int start = length();
		append(text);
		setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, start + text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return this;
	}

	/**
	 * The optional bold span and the click span cover the same range. The link color is applied in
	 * updateDrawState. A click hands userData to the listener only when a listener was given.
	 */
	public MarkupStringBuilder appendLink(String text, final OnLinkClickedListener clickListener, final Object userData, boolean bold, final int color) {
		if (text != null) {
			int start = length();
			append(text);
			if (bold) {
				setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, start + text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}			
			setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					if (clickListener != null) {
						clickListener.onLinkClicked(userData);
					}
				}
				
				@Override
				public void updateDrawState(TextPaint ds) {
					ds.setColor(color);
				}
			}, start, start + text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return this;
	}
	
	/**
	 * Obtain a builder from the pool, or a new one if the pool is empty.
	 */
	public static MarkupStringBuilder obtain() {
		MarkupStringBuilder instance;
		if (pool != null) {
			instance = pool;
			pool = instance.next;
			instance.next = null;
		} else {
			instance = new MarkupStringBuilder();
		}
		return instance;
	}

	// Global pool of unused instances
	static MarkupStringBuilder pool;

	// Instance list
	MarkupStringBuilder next;

	static void releasePool() {
		while (pool != null) {
			MarkupStringBuilder instance = pool;
			pool = instance.next;
			instance.next = null;
			instance.clear();
		}
		pool = null;
	}
	
	/**
	 * Clearing before pushing onto the pool head means obtain always hands out a builder with no
	 * text and no spans.
	 */
	public void recycle() {
		clear();
		next = pool;
		pool = this;
	}
}
