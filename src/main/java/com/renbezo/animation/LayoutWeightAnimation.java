/*
 * Animates a view's LinearLayout weight linearly between two floats, writing the new weight on
 * each frame. Views whose params are not LinearLayout.LayoutParams are left unchanged, and a null
 * view makes each frame do nothing. setView lets callers retarget the animation or clear its view.
 */
package com.renbezo.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class LayoutWeightAnimation extends Animation {
    float to;
    float from;
    View view;
    
    public LayoutWeightAnimation(final View _view, final float _from, final float _to) {
        view=_view;
        from = _from;
        to = _to;
    }
    
    public void setView(View _view) {
        this.view=_view;
    }
    
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (this.view != null) {
            ViewGroup.LayoutParams lp=view.getLayoutParams();
            
            if (lp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams llp=(LinearLayout.LayoutParams)lp;
                // For from 1, to 3 and time 0.25, the weight becomes 1 + 2 * 0.25 = 1.5.
                llp.weight=from+(to-from)*interpolatedTime;
                view.setLayoutParams(llp);
            }
        }
    }
    
    @Override
    public boolean willChangeBounds() {
        return false;
    }
    
    @Override
    public boolean willChangeTransformationMatrix() {
        return false;
    }
}
