/*
 * Binds a list of Notification objects to reusable list rows. getView inflates a row or reuses
 * one, keeping a ViewHolder in the row's tag. On reuse it first recycles the row's old image
 * bitmaps. It then picks a rounded background from the row's position, and configureViewForData
 * fills in the avatar, an optional review image, the bolded text and a relative-time subtext.
 * While the ScrollController reports a fling or a pending update, a 1x1 placeholder is shown
 * instead of images and the holder's query flags are set. configureViewForData reads the
 * controller, so setScrollController must be called before rows are bound.
 */
package com.renbezo.notifications;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbezo.R;
import com.renbezo.drawable.CrossFadeDrawable;
import com.renbezo.drawable.FastBitmapDrawable;
import com.renbezo.model.FSObject;
import com.renbezo.model.Notification;
import com.renbezo.util.DateUtilities;
import com.renbezo.widget.ScrollController;

import java.lang.ref.WeakReference;
import java.util.List;

public class NotificationsAdapter extends ArrayAdapter<Notification> {

final static String TAG = "NotifAdapter";
	
/*============================
 * Inner Class Declarations
 *============================*/
	
public static interface ButtonClickListener {
	/**
	 * data is the clicked view's plain tag, or its R.id.key_item tag when the plain tag is null.
	 */
	public void onButtonClicked(View button, Object data);
}

public static interface OnItemAddedListener {
	public void onItemViewAdded(View collection, View item);
}

/**
 * Stored as each row's tag so child views are looked up once per inflation; queryAvatar and
 * queryItem are true when the placeholder is shown because no bitmap was available or loading was
 * deferred.
 */
public static class ViewHolder {
	TextView text;
	TextView subtext;
	public ImageView avatar;
	public ImageView itemImage;
	public boolean queryAvatar;
	public boolean queryItem;
	public CrossFadeDrawable avatarTransition;
	public CrossFadeDrawable itemTransition;
	public FSObject data;
}

/*============================
 * OnClickListener
 *============================*/
	
View.OnClickListener defaultButtonListener = new View.OnClickListener() {
	@Override
	public void onClick(View v) {
		// The avatar's plain tag is set to its Notification in configureViewForData, so avatar
		// clicks pass that Notification; with no tag or no listener the click is ignored.
		Object tag = v.getTag();
		if (tag == null)
			tag = v.getTag(R.id.key_item);
		if (tag != null && buttonListener != null)
			buttonListener.onButtonClicked(v, tag);
	}
};

    
/*============================
 * Members
 *============================*/
    
LayoutInflater _inflater;
List<? extends Notification> _objects;
int _itemParentId;
/**
 * Held weakly so the adapter does not keep the controller reachable on its own.
 */
WeakReference<ScrollController> scrollController;
Bitmap defaultBitmapSmall;
FastBitmapDrawable defaultDrawableSmall;
	
ButtonClickListener buttonListener;
OnItemAddedListener itemAddedListener;
	
public NotificationsAdapter(Context context, int layout, List<Notification> objects) {
	super(context, layout, objects);
		
	_objects = objects;
	_itemParentId = layout;
	_inflater = LayoutInflater.from(context);
	
	try{
		// A single pixel of solid colour is enough, since it is stretched to fill each image slot;
		// if allocation fails both fields stay null and placeholders are set as null drawables.
		defaultBitmapSmall = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		defaultBitmapSmall.setDensity(DisplayMetrics.DENSITY_DEFAULT);
		defaultBitmapSmall.eraseColor(0xFFF6F6F5);
		defaultDrawableSmall = new FastBitmapDrawable(defaultBitmapSmall);
	} catch (OutOfMemoryError oome){
		Log.e(TAG, "Decoding default image backgrounds failed!", oome);
	}
}

public void setScrollController(ScrollController sc) {
	scrollController = new WeakReference<ScrollController>(sc);
}
	
public void setButtonClickListener(ButtonClickListener l) {
    buttonListener = l;
}

public void setOnItemAddedListener(OnItemAddedListener l) {
	itemAddedListener = l;
}

@Override
public long getItemId(int position) {
	// Negative ids are reported as 0 and logged, so several rows can share id 0.
	long id = 0;
	Notification item = _objects.get(position);
	if (item.id >= 0)
		id = item.id;
	else
		Log.w(TAG, "getItemId("+position+"): Notification ID is empty! "+String.valueOf(_objects.get(position)));
	return id;
}

@Override
public View getView(int position, View convertView, ViewGroup parent) {
	View listItemView = convertView;
	
	if (convertView == null) {		
	
		listItemView = _inflater.inflate(_itemParentId, null);
		listItemView.setWillNotCacheDrawing(true);
		
		ViewHolder holder = new ViewHolder();
		holder.text = (TextView) listItemView.findViewById(android.R.id.text1);
		holder.subtext = (TextView) listItemView.findViewById(android.R.id.text2);
		holder.avatar = (ImageView) listItemView.findViewById(R.id.icon_left);
		holder.itemImage = (ImageView) listItemView.findViewById(R.id.icon_right);
		
		// Each transition starts from the placeholder with cross-fading off; its callback is the
		// row, so its invalidations redraw that row.
		CrossFadeDrawable atrans = new CrossFadeDrawable(defaultBitmapSmall, null);
		atrans.setGravity(Gravity.FILL);
		atrans.setCallback(listItemView);
		atrans.setCrossFadeEnabled(false);
		holder.avatarTransition = atrans;
		
		CrossFadeDrawable itrans = new CrossFadeDrawable(defaultBitmapSmall, null);
		itrans.setGravity(Gravity.FILL);
		itrans.setCallback(listItemView);
		itrans.setCrossFadeEnabled(false);
		
		holder.itemTransition = itrans;
		
		listItemView.setTag(holder);
		holder.avatar.setOnClickListener(defaultButtonListener);
	}
	else {
		// On reuse, each old BitmapDrawable's bitmap is recycled and its callback detached before
		// the image is cleared, so the previous notification's images are released.
		ViewHolder holder = (ViewHolder) listItemView.getTag();
		if (holder != null) {
			holder.avatarTransition.resetTransition();
			holder.itemTransition.resetTransition();
			
			Drawable avat = holder.avatar.getDrawable();
			if (avat != null && avat instanceof BitmapDrawable) {
				Bitmap bmp = ((BitmapDrawable)avat).getBitmap();
				if (bmp != null)
					bmp.recycle();
			}
			if (avat != null)
				avat.setCallback(null);
			holder.avatar.setImageDrawable(null);
			
			Drawable item = holder.itemImage.getDrawable();
			if (item != null && item instanceof BitmapDrawable) {
				Bitmap bmp = ((BitmapDrawable)item).getBitmap();
				if (bmp != null)
					bmp.recycle();
			}
			if (item != null)
				item.setCallback(null);
			holder.itemImage.setImageDrawable(null);
			
		} else {
			// recycled view without a holder is handed back untouched
			return listItemView;
		}
	}
	
	int count = _objects.size();
	// A position past the end returns the row already cleared but left unfilled.
	if (position >= count) {
		return listItemView;
	}
	
	// apply drawable background per adapter size
	int background = -1;
	 
	// Picks a rounded background to match the row's place in the list: with 3 items, positions 0,
	// 1 and 2 get row_upper, row_middle and row_lower; a single item gets row_full.
	if (count == 1)
		background = R.drawable.row_full;
	else if (position == 0)
		background = R.drawable.row_upper;
	else if (position == count-1)
		background = R.drawable.row_lower;
	else
		background = R.drawable.row_middle;
	
	View background_view = listItemView.findViewById(R.id.row_content);
	if (background_view != null)
		background_view.setBackgroundResource(background);
				
	listItemView = configureViewForData(listItemView, position);
	
	// Called on every bind, including for reused rows, not only for newly inflated ones.
	if (itemAddedListener != null)
		itemAddedListener.onItemViewAdded(parent, listItemView);
	
	return listItemView;
}

View configureViewForData(View listItemView, int position) {
	Notification notif = _objects.get(position);
	
	ViewHolder holder = (ViewHolder) listItemView.getTag();
	
	holder.data = notif;
	holder.avatar.setTag(notif);
	
	// Get the avatar image
	ScrollController sc = scrollController.get();
	// Decoding is skipped while scrolling fast or while an update is queued; queryAvatar marks the
	// row so its avatar can be loaded later.
	if (sc.isFlinging() || sc.hasPendingUpdate()) {
		holder.avatar.setImageDrawable(defaultDrawableSmall);
		holder.queryAvatar = true;
	}
	else {
		// A null argument asks only for an image that is already available; a null result keeps
		// the placeholder and sets queryAvatar.
		Bitmap thumb = notif.getAvatarImage(null);
		if (thumb != null)
			holder.avatar.setImageBitmap(thumb);
		else
			holder.avatar.setImageDrawable(defaultDrawableSmall);
		holder.queryAvatar = thumb == null;
	}
	
	
	// Get the review/photo
	if (notif.reviewUrl != null) {
		// The review image follows the same deferral rules as the avatar, but is shown only when
		// reviewUrl is set and is hidden otherwise.
		holder.itemImage.setVisibility(View.VISIBLE);
		if (sc.isFlinging() || sc.hasPendingUpdate()) {
			holder.itemImage.setImageDrawable(defaultDrawableSmall);
			holder.queryItem = true;
		}
		else {
			Bitmap thumb = notif.getReviewImage(null);
			if (thumb != null)
				holder.itemImage.setImageBitmap(thumb);
			else
				holder.itemImage.setImageDrawable(defaultDrawableSmall);
			holder.queryItem = thumb == null;
		}
	} else {
		holder.itemImage.setVisibility(View.GONE);
	}
			
			
	// Set all the text
	if (!TextUtils.isEmpty(notif.text)) {
		String text = notif.text;
		Spannable span = null;
		// Text starting with "You" has its first 3 characters bolded; otherwise, if it starts with
		// personName, that prefix is bolded, so a 4-character name bolds characters 0 to 4.
		if (text.startsWith("You")) {
			span = new SpannableString(text);
			span.setSpan(new StyleSpan(Typeface.BOLD), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} 
		else if (!TextUtils.isEmpty(notif.personName) && text.startsWith(notif.personName)) {
			// bold the person name
			span = new SpannableString(text);
			span.setSpan(new StyleSpan(Typeface.BOLD), 0, notif.personName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (span != null)
			holder.text.setText(span);
		else
			holder.text.setText(text);
	} else {
		holder.text.setText("");
	}
	// A null date clears the subtext so a reused row shows nothing from its previous use.
	if (notif.date != null ) {
		StringBuilder sb = new StringBuilder();
		sb.append(DateUtilities.getRelativeTimeSpanString(notif.date.getTime()));
		// With 5 tips the subtext reads as the relative time followed by " · 5 points"; zero or
		// negative tips show only the time.
		if (notif.tips > 0) {
			sb.append(" \u00b7 ");
			sb.append(notif.tips);
			sb.append(" points");
		}

		holder.subtext.setText(sb);
	} else {
		holder.subtext.setText("");
	}
	
	return listItemView;
}

}
