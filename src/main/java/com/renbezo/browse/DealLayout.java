/*
 * A FrameLayout that, once told it is in landscape, sizes itself from its parent's measured height
 * and a shared aspect ratio. It measures every child against those sizes. In any other orientation
 * it measures as a plain FrameLayout. The caller must set the orientation through setOrientation;
 * the field starts at 0, which is not landscape.
 */
package com.renbezo.browse;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renbezo.R;

public class DealLayout extends FrameLayout {
    static final String TAG = "DealLayout";
    
    /**
     * Shared by all instances and loaded from resources by the first constructor that finds it
     * still 0.
     */
    static float dealArtAspectRatio = 0f;
    
    int orientation;
    
    public DealLayout(Context context) {
        this(context, null);
    }


    public DealLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public DealLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        if (dealArtAspectRatio == 0f) {
            // getDimension returns the resource's dimension value as a float, and that value is
            // used directly as the ratio.
            dealArtAspectRatio = getResources().getDimension(R.dimen.deal_art_aspect_ratio);
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In landscape, size from the parent's measured height and the deal art aspect ratio
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Reads the parent's already measured height rather than this view's height spec, so
            // the parent must have been measured first.
            float height = ((View)getParent()).getMeasuredHeight();
            // For a height of 600 and a ratio of 1.5, the width is 900.
            int width = (int)(height * dealArtAspectRatio);
            
            // Because the desired size is non-negative, getChildMeasureSpec returns an EXACTLY
            // spec of that size, so the padding passed here does not shrink it.
            int newWidthMeasureSpec = ViewGroup.getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(), width);
            int newHeightMeasureSpec = ViewGroup.getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), (int)height);
            
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                // Zero used space is passed, so each child gets the full computed size, less its
                // own margins and this layout's padding.
                measureChildWithMargins(child, newWidthMeasureSpec, 0, newHeightMeasureSpec, 0);
            }
            
            // resolveSize honours the incoming constraint. Under EXACTLY it returns the spec size,
            // and under AT_MOST it returns the smaller of the two.
            width = resolveSize(width, widthMeasureSpec);
            height = resolveSize((int)height, heightMeasureSpec);
            
            setMeasuredDimension(width, (int)height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setOrientation(int newOrientation) {
        orientation = newOrientation;
    }
}
