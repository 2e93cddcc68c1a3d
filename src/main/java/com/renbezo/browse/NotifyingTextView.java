/*
 * A TextView that reports every layout pass to one optional listener, passing the changed flag and
 * the new bounds. The listener runs before the superclass's own onLayout.
 */
package com.renbezo.browse;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class NotifyingTextView extends TextView {
    
    /**
     * Listener interface
     */
    public interface OnLayoutChangedListener {
        /**
         * Receives the same arguments as View.onLayout.
         */
        void onLayout(boolean changed, int left, int top, int right, int bottom);
    }
    
    private OnLayoutChangedListener layoutChangedListener;
    
    public NotifyingTextView(Context context) {
        this(context, null);
    }

    public NotifyingTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NotifyingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        // Notify if set
        if (layoutChangedListener != null) {
            // Called on every layout, not only when changed is true, so listeners must check the
            // flag themselves.
            layoutChangedListener.onLayout(changed, left, top, right, bottom);
        }
        
        // Do call through to the super
        super.onLayout(changed, left, top, right, bottom);
    }
    
    /**
     * Replaces any earlier listener. Passing null stops the notifications.
     */
    public void setLayoutChangedListener(OnLayoutChangedListener layoutChangedListener) {
        this.layoutChangedListener = layoutChangedListener;
    }
}
