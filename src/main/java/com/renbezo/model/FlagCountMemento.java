/*
 * Keeps a data item with a flag and a count, and lets subclasses push a state onto that item
 * through apply. It holds an optional view weakly, so the memento does not keep the view alive.
 */
package com.renbezo.model;

import android.view.View;

import java.lang.ref.WeakReference;

public abstract class FlagCountMemento<T> implements Memento<T> {
    protected T data;
    protected boolean flag;
    protected int count;

    @Override
    public abstract void apply(T data, boolean flag, int count);

    @Override
    public void save(T data) {
        this.data = data;
    }

    public void restore() {
        apply(data, flag, count);
    }
    
    /**
     * Applies the opposite state without changing flag or count here. For example, false with 3 is
     * applied as true with 4, and true with 3 as false with 2.
     */
    public void toggle() {
        boolean _flag;
        int _count;
        
        if (!flag) {
            _flag = true;
            _count = count + 1;
        } else {
            _flag = false;
            _count = count - 1;
        }
        
        apply(data, _flag, _count);
        save(data);
    }
    
    public T getData() {
        return data;
    }
    
    public boolean getFlag() {
        return this.flag;
    }
    
    protected WeakReference<View> view;
    public void setView(View view) {
        // A null view is ignored, so any earlier reference stays in place.
        if (view != null)  {
            this.view = new WeakReference<View>(view);
        }
    }
    
    public View getView() {
        return view != null ? view.get() : null;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{flag: ").append(flag)
            .append(", count: ").append(count).append("}");
        
        return sb.toString();
    }
}
