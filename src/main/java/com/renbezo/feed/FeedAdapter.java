/*
 * Adapts a list of mixed feed objects for a list view, rendering each one as a FeedView. The host
 * activity and the scroll controller are held through weak references and handed to each row when
 * that row is first created. getView then binds the object at the position and notifies the
 * item-added listener. getItemId takes an id from the field that matches the object's type.
 * setScrollController must be called before the first row is built, because getView dereferences
 * it unconditionally.
 */
package com.renbezo.feed;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.renbezo.CardView;
import com.renbezo.model.FeedReviewEvent;
import com.renbezo.model.Review;
import com.renbezo.model.Sighting;
import com.renbezo.widget.ScrollController;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Provides an array adapter with a simple extension to add an event listener
 */
public class FeedAdapter extends ArrayAdapter<Object> {
	static final String TAG = "ReviewListAdapter";

    /**
     * Weak references keep the adapter from holding the host or the controller in memory.
     */
    WeakReference<FeedView.FeedViewHost> feedViewHost;
    WeakReference<ScrollController> scrollController;
    CardView.OnEventListener listener;
    OnItemAddedListener itemAddedListener;

    /**
     * This is the same list passed to ArrayAdapter, so items read here match what the superclass
     * counts.
     */
    List<Object> _objects;
	int _itemParentId;

    public FeedAdapter(Context context, int resource, List<Object> objects) {
        super(context, resource, objects);
        
        if (context instanceof FeedView.FeedViewHost) {
        	// Set only when the context implements FeedViewHost; otherwise it stays null and rows
        	// get a null host.
        	feedViewHost = new WeakReference((FeedView.FeedViewHost)context);
        }

        _objects = objects;

        _itemParentId = resource;
    }

	/**
	 * After release, _objects is null, so getItemId and getView can no longer be used.
	 */
	public void release() {
		feedViewHost.clear();
		feedViewHost = null;
		_objects = null;
		listener = null;
		itemAddedListener = null;
	}
	
	public void setScrollController(ScrollController sc) {
		scrollController = new WeakReference<ScrollController>(sc);
	}

    public void setFeedViewEventListener(CardView.OnEventListener l) {
        listener = l;
    }

    public void setOnItemAddedListener(OnItemAddedListener l) {
        itemAddedListener = l;
    }

    /**
     * Returns the review, sighting or event ID of the item, or 0 if it has none.
     */
    @Override
    public long getItemId(int position) {
        // -1 means no id was found. An id of zero or more from a known type is returned unchanged,
        // while a negative id or an unknown type is logged and gives 0. For example, a Sighting
        // with id 42 gives 42, and a String gives 0.
        int id = -1;

        Object o = _objects.get(position);
        if (o instanceof Review) {
            final Review feed_review = (Review)o;
            id = feed_review.reviewID;
        } else if (o instanceof Sighting) {
            final Sighting sighting = (Sighting)o;
            id = sighting.id;
        } else if (o instanceof FeedReviewEvent) {
            final FeedReviewEvent event = (FeedReviewEvent)o;
            id = event.verbId;
        }

        if (id >= 0) {
            return id;
        }

        Log.d(TAG, "getItemId(" + position + "): Review/Sighting ID is empty! " + _objects.get(position));
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FeedView rowView;
        if (convertView == null) {
            // A new row receives the controller, host and listener once. A recycled row keeps that
            // wiring and only has recycle called on it before new data is bound.
            rowView = new FeedView(getContext());
            rowView.setScrollController(scrollController.get());
            rowView.setHost(feedViewHost != null ? feedViewHost.get() : null);
            rowView.setOnEventListener(listener);
            rowView.setWillNotCacheDrawing(true);
        } else {
            rowView = (FeedView)convertView;
            rowView.recycle();
        }

        // A position past the end of the list returns the row without binding data or notifying
        // the listener.
        if (position < _objects.size()) {
            rowView.setData(_objects.get(position), position);

            if (itemAddedListener != null) {
                itemAddedListener.onItemViewAdded(parent, rowView);
            }
        }

        return rowView;
    }

    public static interface OnItemAddedListener {
        public void onItemViewAdded(View listView, View itemView);
    }

}
