/*
 * Binds a list of followable results (people, places, items and expertise entries) to rows built
 * from one layout, reusing row views through a ViewHolder stored as the row's tag. Each row's
 * background is picked from its position so the rows read as one rounded group, and then a
 * type-specific configureRow overload fills the row. Person rows show an avatar, or a light gray
 * placeholder while the scroll controller reports a fling or a pending update; the holder's
 * queryAvatar flag marks rows still showing the placeholder. When a follow controller is set, it
 * configures each row's follow button and sets its state, while expertise rows hide the button.
 */
package com.renbezo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbezo.drawable.CrossFadeDrawable;
import com.renbezo.feed.FollowableAdapterController;
import com.renbezo.model.Followable;
import com.renbezo.model.Item;
import com.renbezo.model.Person;
import com.renbezo.model.Place;
import com.renbezo.profile.ProfileActivity;
import com.renbezo.util.Macros;
import com.renbezo.view.OverlayImageView;
import com.renbezo.widget.ScrollController;

import java.util.List;

public class FollowableResultsAdapter extends ArrayAdapter<Followable> {

    /**
     * The adapter's own reference to the list; getView reads the size and elements from it, and
     * the instanceof chain there decides which overload fills the row.
     */
    final List<? extends Object> objects;
    final LayoutInflater inflater;
    final Resources resources;
    
    final int rowLayoutId;
    
    /**
     * Optional; when unset, follow buttons are still shown but are never configured.
     */
    FollowableAdapterController followController;
    ScrollController scrollController;
    
    /**
     * One shared 40x40 placeholder, also wrapped by defaultDrawableSmall, so recycling in getView
     * can recognise it by identity and never free it.
     */
    final Bitmap defaultBitmapSmall;
    final Drawable defaultDrawableSmall;

    /**
     * Indexed by level minus 2 for levels 2 to 5, so the array needs at least four entries.
     */
    final String[] expertiseFormats;
    
    public FollowableResultsAdapter(Context context, int rowLayoutId, List<Followable> objects) {
        super(context, rowLayoutId, objects);
        
        this.objects = objects;
        this.rowLayoutId = rowLayoutId;
        inflater = LayoutInflater.from(context);
        resources = Macros.FS_APPLICATION().getResources();
        
        expertiseFormats = resources.getStringArray(R.array.profile_expertise_titles_ex);
        
        defaultBitmapSmall = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // Marks the bitmap as drawn for the default 160 dpi density.
        defaultBitmapSmall.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        defaultBitmapSmall.eraseColor(0xFFF7F7F7);
        defaultDrawableSmall = new BitmapDrawable(defaultBitmapSmall);
    }

    public void setFollowController(FollowableAdapterController fctrlr) {
        followController = fctrlr;
    }
    
    public void setScrollController(ScrollController sctrlr) {
        scrollController = sctrlr;
    }
    
    /**
     * Cached child views of one row plus the item last bound to it; queryAvatar is true while a
     * person row shows the placeholder instead of a real avatar.
     */
    public class ViewHolder {
        public TextView title;
        public TextView detail;
        public ImageView icon;
        public Button button;
        public Followable data;
        public CrossFadeDrawable iconTransition;
        public boolean queryAvatar;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        
        if (convertView == null) {
            convertView = inflater.inflate(rowLayoutId, null);
            
            holder = new ViewHolder();
            holder.title = (TextView)convertView.findViewById(R.id.title);
            holder.detail = (TextView)convertView.findViewById(R.id.subtitle);
            holder.icon = (ImageView)convertView.findViewById(R.id.icon);
            holder.button = (Button)convertView.findViewById(R.id.button);
            
            // Each new row gets its own cross-fade drawable, starting from the placeholder with
            // fading turned off and the row as its invalidation callback.
            CrossFadeDrawable atrans = new CrossFadeDrawable(defaultBitmapSmall, null);
            atrans.setGravity(Gravity.FILL);
            atrans.setCallback(convertView);
            atrans.setCrossFadeEnabled(false);
            holder.iconTransition = atrans;
            
            // Blocking descendant focus keeps the row's button from taking focus away from the
            // list row.
            if (convertView instanceof ViewGroup) {
                ((ViewGroup)convertView).setDescendantFocusability(
                    ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            }
            
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder)convertView.getTag();
            // A reused view without a holder is returned as it is, unbound.
            if (holder == null) return convertView;
            
            holder.iconTransition.resetTransition();
            
            // Before rebinding, the avatar of the previous person is freed at once, skipping the
            // shared placeholder. Rows whose previous item was not a Person keep their bitmap. The
            // old drawable is then detached and the image cleared.
            Drawable d = holder.icon.getDrawable();
            if (holder.data instanceof Person) {
                if (d != null && d instanceof BitmapDrawable && d != defaultDrawableSmall) {
                    Bitmap b = ((BitmapDrawable)d).getBitmap();
                    if (b != null) {
                        b.recycle(); // free the bitmap memory right away instead of waiting for GC
                    }
                }
            }
            if (d != null) d.setCallback(null);
            holder.icon.setImageDrawable(null);
        }
        
        final int size = objects.size();
        
        // An out-of-range position returns the view without binding it.
        if (position < 0 || position >= size)
            return convertView;
        
        int bgResId;

        // For example, with three results positions 0, 1 and 2 get row_upper, row_middle and
        // row_lower, and a single result gets row_full.
        if (size == 1)
            bgResId = R.drawable.row_full;
        else if (position == 0)
            bgResId = R.drawable.row_upper;
        else if (position == size - 1)
            bgResId = R.drawable.row_lower;
        else
            bgResId = R.drawable.row_middle;
        
        // The row_content view is optional in the row layout; without it no background is set.
        final View v = convertView.findViewById(R.id.row_content);
        if (v != null)
            v.setBackgroundResource(bgResId);
        
        Object obj= objects.get(position);

        if (obj instanceof Person) {
            configureRow((Person)obj, holder);
        } else if (obj instanceof Place) {
            configureRow((Place)obj, holder);
        } else if (obj instanceof Item) {
            configureRow((Item)obj, holder);
        } else if (obj instanceof Person.Expertise) {
            configureRow((Person.Expertise)obj, holder);
        }
        
        return convertView;
    }
    
    void configureRow(Person p, ViewHolder holder) {
        holder.data = p;
        
        // The icon and its container are both made visible again because place, item and some
        // expertise rows hide the container on views that may be reused here.
        holder.icon.setVisibility(View.VISIBLE);
        View iconParent = (View)holder.icon.getParent();
        iconParent.setVisibility(View.VISIBLE);
        
        // While a fling or pending update is in progress no avatar is fetched; the placeholder is
        // shown and the row is marked as still needing its avatar.
        if (scrollController != null && (scrollController.isFlinging() || scrollController.hasPendingUpdate())) {
            holder.icon.setImageDrawable(defaultDrawableSmall);
            holder.queryAvatar = true;
            
        } else {
            final Bitmap b = p.getAvatarImage(null);
            if (b != null) {
                holder.icon.setImageBitmap(b);
            } else {
                holder.icon.setImageDrawable(defaultDrawableSmall);
            }
            // queryAvatar stays true only when no avatar bitmap came back.
            holder.queryAvatar = (b == null);
        }
        
        // Person rows use mask 0 with a recessed frame overlay; expertise rows clear the overlay,
        // so the frame is set again when a reused view has none.
        if (holder.icon instanceof OverlayImageView) {
            final OverlayImageView oiv = (OverlayImageView)holder.icon;
            oiv.setMaskType(0);
            if (oiv.getOverlayDrawable() == null)
                oiv.setOverlayDrawable(resources.getDrawable(R.drawable.recessed_frame));
        }
        
        holder.title.setText(p.name);
        
        if (!TextUtils.isEmpty(p.location)) {
            holder.detail.setText(p.location);
            holder.detail.setVisibility(View.VISIBLE);
        } else {
            holder.detail.setVisibility(View.GONE);
        }
        
        holder.button.setVisibility(View.VISIBLE);
        if (followController != null) {
            followController.configureView(holder.button, p);
            followController.setViewState(holder.button, p);
        }
    }
    
    void configureRow(Place p, ViewHolder holder) {
        holder.data = p;
        
        View iconParent = (View)holder.icon.getParent();
        // Place rows have no icon, so the whole icon container is hidden.
        iconParent.setVisibility(View.GONE);
        
        holder.title.setText(p.name);
        
        final String addr = p.oneLineAddress(false);
        if (!TextUtils.isEmpty(addr)) {
            holder.detail.setText(addr);
            holder.detail.setVisibility(View.VISIBLE);
        } else {
            holder.detail.setVisibility(View.GONE);
        }
        
        holder.button.setVisibility(View.VISIBLE);
        if (followController != null) {
            followController.configureView(holder.button, p);
            followController.setViewState(holder.button, p);
        }
    }
    
    void configureRow(Item i, ViewHolder holder) {
        holder.data = i;
        
        View iconParent = (View)holder.icon.getParent();
        iconParent.setVisibility(View.GONE);
        
        holder.title.setText(i.name);
        holder.detail.setVisibility(View.GONE);
        
        holder.button.setVisibility(View.VISIBLE);
        if (followController != null) {
            followController.configureView(holder.button, i);
            followController.setViewState(holder.button, i);
        }
    }
    
    void configureRow(Person.Expertise e, ViewHolder holder) {
        holder.data = e;
        
        // A resource id of zero or less means this level has no icon, and the container is hidden.
        final int iconResId = ProfileActivity.expertiseDrawableResourceForLevel(e.level);
        if (iconResId > 0) {
            holder.icon.setVisibility(View.VISIBLE);
            View iconParent = (View)holder.icon.getParent();
            iconParent.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(iconResId);
            if (holder.icon instanceof OverlayImageView) {
                final OverlayImageView oiv = (OverlayImageView)holder.icon;
                oiv.setMaskType(-1);
                oiv.setOverlayDrawable(null);
            }
        } else {
            View iconParent = (View)holder.icon.getParent();
            iconParent.setVisibility(View.GONE);
        }
        
        holder.title.setText(String.format(expertiseFormatStringForLevel(e.level), e.name));
        
        holder.detail.setVisibility(View.VISIBLE);
        holder.detail.setText(resources.getString(R.string.profile_expertise_count, e.spotted));
        
        // Expertise entries cannot be followed, so the button is hidden.
        holder.button.setVisibility(View.GONE);
    }
    
    String expertiseFormatStringForLevel(int level) {
        // Levels 2 to 5 pick a per-level format; for example, level 3 uses expertiseFormats[1].
        // Any other level, such as 1 or 6, falls back to the generic expertise title.
        return level > 1 && level < 6 ? expertiseFormats[level-2] : resources.getString(R.string.profile_expertise_title);
    }
    
}
