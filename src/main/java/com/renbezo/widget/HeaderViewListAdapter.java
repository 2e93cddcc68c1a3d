/*
 * Presents a list adapter's items between fixed header and footer views as one run of positions:
 * headers first, then the wrapped items, then footers. fixedInfo splits a position into those
 * three parts, and each per-position method either answers from the FixedViewInfo it returns or
 * subtracts the header count and asks the wrapped adapter. The wrapped adapter may be null, in
 * which case the list holds only headers and footers. Observers and the emptiness check go to the
 * wrapped adapter alone.
 */
package com.renbezo.widget;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * Wraps a ListAdapter with fixed header and footer views. The header and footer lists are used as
 * given (not copied), so views added to them later are seen too.
 */
public class HeaderViewListAdapter implements WrapperListAdapter {

    /**
     * May be null. Each use either checks for null or runs only after fixedInfo placed the
     * position in the wrapped range, which needs a nonzero count and so a non-null adapter.
     */
    final ListAdapter mAdapter;
    final ArrayList<FixedViewInfo> mHeaderViewInfos;
    final ArrayList<FixedViewInfo> mFooterViewInfos;

    public HeaderViewListAdapter(ArrayList<FixedViewInfo> headerViewInfos,
            ArrayList<FixedViewInfo> footerViewInfos, ListAdapter adapter) {
        mAdapter = adapter;
        // A null list becomes an empty one, so later size() and get() calls need no null checks.
        mHeaderViewInfos = (headerViewInfos != null) ? headerViewInfos : new ArrayList<FixedViewInfo>();
        mFooterViewInfos = (footerViewInfos != null) ? footerViewInfos : new ArrayList<FixedViewInfo>();
    }

    public int getHeadersCount() {
        return mHeaderViewInfos.size();
    }

    public int getFootersCount() {
        return mFooterViewInfos.size();
    }

    /**
     * Returns true if v was a footer and has been removed.
     */
    public boolean removeFooter(View v) {
        // Matches by identity rather than equals(), and removes only the first matching footer.
        for (int i = 0; i < mFooterViewInfos.size(); i++) {
            if (mFooterViewInfos.get(i).view == v) {
                mFooterViewInfos.remove(i);
                return true;
            }
        }
        return false;
    }

    int adapterCount() {
        return (mAdapter != null) ? mAdapter.getCount() : 0;
    }

    /**
     * The fixed view at position, or null when position belongs to the wrapped adapter.
     */
    FixedViewInfo fixedInfo(int position) {
        // Example with 2 headers, 5 wrapped items and 1 footer. Position 1 is header 1. Position 4
        // gives adjusted 2, which is below 5, so the result is null and the item is wrapped item
        // 2. Position 7 gives adjusted 5, which is footer 0. Positions outside 0..7 fail in
        // ArrayList.get.
        int headers = getHeadersCount();
        if (position < headers) {
            return mHeaderViewInfos.get(position);
        }
        int adjusted = position - headers;
        int count = adapterCount();
        if (adjusted < count) {
            return null;
        }
        return mFooterViewInfos.get(adjusted - count);
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return mAdapter;
    }

    @Override
    public boolean areAllItemsEnabled() {
        if (mAdapter != null && !mAdapter.areAllItemsEnabled()) {
            return false;
        }
        for (FixedViewInfo info : mHeaderViewInfos) {
            if (!info.isSelectable) {
                return false;
            }
        }
        for (FixedViewInfo info : mFooterViewInfos) {
            if (!info.isSelectable) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        FixedViewInfo info = fixedInfo(position);
        if (info != null) {
            return info.isSelectable;
        }
        // This line is reached only when fixedInfo returned null, so mAdapter is non-null here.
        return mAdapter.isEnabled(position - getHeadersCount());
    }

    @Override
    public int getCount() {
        // With the example above, 2 + 5 + 1 = 8.
        return getHeadersCount() + adapterCount() + getFootersCount();
    }

    @Override
    public Object getItem(int position) {
        FixedViewInfo info = fixedInfo(position);
        if (info != null) {
            return info.data;
        }
        return mAdapter.getItem(position - getHeadersCount());
    }

    @Override
    public long getItemId(int position) {
        // Unlike getItem, this does not look up headers and footers; any position outside the
        // wrapped range gets -1.
        int adjusted = position - getHeadersCount();
        if (adjusted >= 0 && adjusted < adapterCount()) {
            return mAdapter.getItemId(adjusted);
        }
        return -1;
    }

    @Override
    public boolean hasStableIds() {
        return (mAdapter != null) && mAdapter.hasStableIds();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FixedViewInfo info = fixedInfo(position);
        if (info != null) {
            return info.view;
        }
        return mAdapter.getView(position - getHeadersCount(), convertView, parent);
    }

    @Override
    public int getItemViewType(int position) {
        int adjusted = position - getHeadersCount();
        if (adjusted >= 0 && adjusted < adapterCount()) {
            return mAdapter.getItemViewType(adjusted);
        }
        // Header and footer views get this reserved type, which getViewTypeCount does not include,
        // so the list does not recycle them.
        return AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
    }

    @Override
    public int getViewTypeCount() {
        return (mAdapter != null) ? mAdapter.getViewTypeCount() : 1;
    }

    @Override
    public boolean isEmpty() {
        // Only wrapped items count, so a list with headers or footers but no wrapped items still
        // reports empty.
        return adapterCount() == 0;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Observers go only to the wrapped adapter. With none, registration is dropped, and
        // nothing notifies observers of changes to the header or footer lists.
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(observer);
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(observer);
        }
    }
}
