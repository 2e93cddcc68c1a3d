/*
 * Adapts a list of sightings to row views, building two kinds of row: ordinary sightings get a
 * SightingView that is created or recycled, and Deal items get a layout inflated from
 * dealLayoutId. Deal rows are kept in the dealViews pool and reused once they are detached from
 * any parent; the pool is emptied on release and whenever a data set observer registers or
 * unregisters. getView reads the scroll controller, event listener, orientation and layout id, so
 * those setters should run before rows are requested. Item ids come from each sighting's id.
 */
package com.renbezo.browse;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbezo.CardView;
import com.renbezo.R;
import com.renbezo.model.Deal;
import com.renbezo.model.Sighting;
import com.renbezo.widget.ScrollController;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

/**
 * An adapter that backs a listview consisting of Sightings (and subtypes)
 */
public class SightingListAdapter extends ArrayAdapter<Sighting> {
    static final String          TAG              = "SightingAdapter";
    WeakReference<ScrollController> scrollController;
    final List<? extends Sighting> _objects;

    CardView.OnEventListener     listener;
    /**
     * Passed to every sighting and deal view as it is bound.
     */
    int                                              orientation      = 1;

    public interface OnItemAddedListener {
        void onItemViewAdded(View parent,View view);
    }

    OnItemAddedListener itemAddedListener;

    public SightingListAdapter(Context context, List<Sighting> objects) {
        super(context, -1, objects);
        _objects = objects;
    }

    public void release() {
        dealViews.clear();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        dealViews.clear();
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        dealViews.clear();
    }

    public void setScrollController(ScrollController sc) {
        scrollController = new WeakReference<ScrollController>(sc);
    }

    public void setDealLayoutId(int resId) {
        this.dealLayoutId = resId;
    }

    public void setOnItemAddedListener(OnItemAddedListener l) {
        itemAddedListener = l;
    }

    public void setSightingViewEventListener(CardView.OnEventListener l) {
        this.listener = l;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public long getItemId(int position) {
        long result = 0l;
        if (position >= 0 && position < _objects.size()) {
            final Sighting item = _objects.get(position);
            // Both branches read an id field; the cast picks Deal's own id field, which can differ
            // from the inherited Sighting one.
            final int sightingId = (item instanceof Deal) ? ((Deal) item).id : item.id;
            // A negative id, or an out-of-range position, yields 0; the whole list is logged to
            // help trace the bad entry.
            if (sightingId >= 0)
                result = sightingId;
            else {
                Log.d(TAG, "getItemId(" + position + "): Sighting ID is empty! " + _objects.get(position));
                for (final Sighting obj : _objects)
                    Log.d(TAG, "\t\t\t" + obj);
            }
        }
        return result;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < 0 || position >= _objects.size())
            return super.getItemViewType(position);
        if (_objects.get(position) instanceof Deal)
            return IGNORE_ITEM_VIEW_TYPE;
        return super.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Lets check if our data still fits us first
        if (position < _objects.size()) {
            final Sighting item = _objects.get(position);
            if (item instanceof Deal) {
                final View v = getDealView(convertView, (Deal) item);
                convertView = v;
            } else
                convertView = getSightingView(convertView, item);
            if (itemAddedListener != null)
                itemAddedListener.onItemViewAdded(parent, convertView);
        }
        return convertView;
    }

    View getSightingView(View convertView, Sighting item) {
        if (convertView == null) {
            final SightingView cv = new SightingView(getContext());
            // Expects setScrollController to have been called before the first sighting view is
            // created.
            cv.setScrollController(scrollController.get());
            cv.setWillNotCacheDrawing(true);
            cv.setOnEventListener(listener);
            convertView = cv;
        } else if (convertView instanceof SightingView)
            ((SightingView) convertView).recycle();

        if (convertView instanceof SightingView) {
            final SightingView sv = (SightingView) convertView;
            sv.setOrientation(orientation);
            sv.setData(item);
        }

        return convertView;
    }

    /**
     * Deal views created by this adapter, kept so detached ones can be handed out again.
     */
    LinkedList<View>             dealViews        = new LinkedList<View>();
    int dealLayoutId;

    View getDealView(View convertView, Deal deal) {
        // Reuse a deal view that is not currently attached to a parent
        if (convertView == null)
            for_int:
                    do {
                        for (final View v : dealViews)
                            if (v.getParent() == null) {
                                convertView = v;
                                break for_int;
                            }
                    } while (false);

        if (convertView == null) {
            final LayoutInflater li = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Only newly inflated views join the pool, so each view appears in it at most once.
            convertView = li.inflate(dealLayoutId, null);
            dealViews.add(convertView);
        }
        if (convertView instanceof DealLayout)
            ((DealLayout) convertView).setOrientation(orientation);

        TextView tv;

        // Unlike the subtitle, the title and photo views are looked up without a null check, so
        // the deal layout must contain both.
        tv = ((TextView) convertView.findViewById(R.id.title));
        if (!TextUtils.isEmpty(deal.title)) {
            tv.setText(deal.title);
            tv.setVisibility(View.VISIBLE);
        } else
            tv.setVisibility(View.GONE);

        tv = ((TextView) convertView.findViewById(R.id.subtitle));
        if (tv != null) {
            if (!TextUtils.isEmpty(deal.subtitle)) {
                tv.setText(deal.subtitle);
                tv.setVisibility(View.VISIBLE);
            } else
                tv.setVisibility(View.GONE);
        }

        final ImageView iv = (ImageView) convertView.findViewById(R.id.photo);
        iv.setImageDrawable(null);
        iv.setScaleType(ImageView.ScaleType.FIT_XY);

	// With no text, the separator is hidden; setDealCardVisibility then leaves a textless deal's
	// subviews alone, so it stays hidden.
	if (!deal.hasText())
	    convertView.findViewById(R.id.separator).setVisibility(View.GONE);
        // The tag must be set first, because setDealCardVisibility reads it to decide whether the
        // deal has text.
        convertView.setTag(deal);
        // Text parts start invisible and stay so until setDealCardVisibility is called again with
        // another value.
        setDealCardVisibility(convertView, View.INVISIBLE);
        return convertView;
    }

    static int[] dealSubviewIds = { R.id.separator, R.id.title, R.id.subtitle };

    public static void setDealCardVisibility(View sighting, int visibility) {
        if (null == sighting)
            return;
        final Object o = sighting.getTag();
        final Deal d = o instanceof Deal ? (Deal) o : null;
        // A view whose tag is not a Deal is treated like a deal with text, and all three subviews
        // change; ids missing from the layout are skipped.
        if (null == d || d.hasText())
            for (int i = dealSubviewIds.length - 1; i >= 0; i--) {
                final View v = sighting.findViewById(dealSubviewIds[i]);
                if (null != v)
                    v.setVisibility(visibility);
            }
    }
}
