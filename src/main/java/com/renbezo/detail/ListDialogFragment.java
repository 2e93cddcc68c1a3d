/*
 * Builds its dialog in code, a title TextView above a ListView filled by ItemsAdapter, instead of
 * inflating a layout. Resource ids travel in the arguments bundle; onCreateDialog reads them
 * through getItemTitles and getItemIcons when it builds the adapter, and configureView lets a
 * subclass adjust each row. The click listener lives in a field so it can be set before or after
 * the list exists, and onDestroyView drops the list reference.
 */
package com.renbezo.detail;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A dialog with a title and a list of items, each a text with an optional icon. The items come
 * from resources given to the constructor, or from getItemTitles/getItemIcons in a subclass.
 */
public class ListDialogFragment extends DialogFragment {

    /**
     * Keys of the arguments bundle; each holds a resource id, with 0 meaning none.
     */
    public static final String ARG_TITLE = "title";
    public static final String ARG_ITEMS = "items";
    public static final String ARG_ICONS = "icons";

    /**
     * Kept here so a listener set before onCreateDialog is still attached when the list is built.
     */
    AdapterView.OnItemClickListener onItemClickListener;
    ListView listView;

    /**
     * The fragment manager recreates the fragment through this constructor; the ids come back with
     * the restored arguments bundle.
     */
    public ListDialogFragment() {
    }

    /**
     * Each id may be 0 for none.
     */
    public ListDialogFragment(int titleResId, int itemsArrayResId, int iconsArrayResId) {
        // The ids go into the arguments rather than fields so they survive the fragment being
        // recreated.
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, titleResId);
        args.putInt(ARG_ITEMS, itemsArrayResId);
        args.putInt(ARG_ICONS, iconsArrayResId);
        setArguments(args);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
        onItemClickListener = l;
        // Before onCreateDialog there is no list yet; onCreateDialog then attaches the stored
        // listener.
        if (listView != null) {
            listView.setOnItemClickListener(l);
        }
    }

    /**
     * Null before onCreateDialog and after onDestroyView.
     */
    public ListView getListView() {
        return listView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        Resources res = activity.getResources();
        // Twelve dp in pixels, shared by the title padding, the row padding and the icon gap; at
        // density 1.5 this is 18 px, and the cast drops any fraction.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, res.getDisplayMetrics());

        Dialog dialog = new Dialog(activity);
        // The title is drawn by the TextView below, so the window title is turned off to avoid
        // showing two.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setPadding(pad, pad, pad, pad);
        Bundle args = getArguments();
        // With no title id the TextView is still added, just empty.
        int titleResId = (args != null) ? args.getInt(ARG_TITLE) : 0;
        if (titleResId != 0) {
            title.setText(titleResId);
        }
        content.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        listView = new ListView(activity);
        listView.setId(android.R.id.list);
        // Titles and icons are read once here; a null titles array gives a list with no rows.
        listView.setAdapter(new ItemsAdapter(getItemTitles(), getItemIcons(), pad));
        listView.setOnItemClickListener(onItemClickListener);
        content.addView(listView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        dialog.setContentView(content);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listView = null;
    }

    /**
     * The strings of the items array resource.
     */
    protected CharSequence[] getItemTitles() {
        Bundle args = getArguments();
        int itemsResId = (args != null) ? args.getInt(ARG_ITEMS) : 0;
        // Null when no items id was given, which getCount turns into zero rows.
        return (itemsResId != 0) ? getResources().getTextArray(itemsResId) : null;
    }

    /**
     * The drawables of the icons array resource, or null for a list without icons.
     */
    protected Drawable[] getItemIcons() {
        Bundle args = getArguments();
        int iconsResId = (args != null) ? args.getInt(ARG_ICONS) : 0;
        if (iconsResId == 0) {
            return null;
        }
        // Each entry of the array resource is resolved to a drawable before recycle, since a
        // TypedArray may not be read after it is recycled.
        TypedArray a = getResources().obtainTypedArray(iconsResId);
        Drawable[] icons = new Drawable[a.length()];
        for (int i = 0; i < icons.length; i++) {
            icons[i] = a.getDrawable(i);
        }
        a.recycle();
        return icons;
    }

    /**
     * Called for each row after its text and icon are set; the row is a TextView.
     */
    protected View configureView(int position, View view, ViewGroup parent) {
        return view;
    }

    class ItemsAdapter extends BaseAdapter {
        final CharSequence[] titles;
        final Drawable[] icons;
        final int pad;

        ItemsAdapter(CharSequence[] titles, Drawable[] icons, int pad) {
            this.titles = titles;
            this.icons = icons;
            this.pad = pad;
        }

        @Override
        public int getCount() {
            // A null titles array yields zero rows, so getItem and getView are never asked for a
            // position.
            return (titles != null) ? titles.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return titles[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every row is made here as a TextView, so a recycled view casts safely; only new rows
            // get styled, while text and icon are set on every call because a recycled row still
            // holds another item's.
            TextView row = (TextView) convertView;
            if (row == null) {
                row = new TextView(parent.getContext());
                row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(pad, pad, pad, pad);
                row.setCompoundDrawablePadding(pad);
            }
            row.setText(titles[position]);
            // The icons array may be shorter than the titles; with 3 titles and 2 icons the third
            // row has none, and a recycled row's old icon is cleared.
            Drawable icon = (icons != null && position < icons.length) ? icons[position] : null;
            row.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            // The subclass may return a different view than the row it is given.
            return configureView(position, row, parent);
        }
    }
}
