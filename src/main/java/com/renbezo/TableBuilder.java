/*
 * Builds the action rows and tool buttons on the sighting and place detail screens, and handles
 * taps on them. The configure methods find a table in the owning activity and fill rows made by
 * inflateRow. Each row stores its target URL and metrics labels as view tags. onClick reads those
 * tags to open a view intent and log the tap; for tool buttons it reads the tagged data object and
 * opens a spot, share, edit or flag screen. Remote link icons load through ImageViewWrapper, which
 * posts a SCALE_IMAGE message back here so small icons get enlarged. release() nulls the activity,
 * handler and inflater; the configure and create methods dereference these, so they must not run
 * after it.
 */
package com.renbezo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renbezo.detail.DetailActivity;
import com.renbezo.metrics.Metrics;
import com.renbezo.model.Place;
import com.renbezo.model.Review;
import com.renbezo.model.Sighting;
import com.renbezo.model.User;
import com.renbezo.net.Renbezo;
import com.renbezo.place.PlaceActivity;
import com.renbezo.place.PlaceEditActivity;
import com.renbezo.spot.SpotActivity;
import com.renbezo.util.Macros;
import com.renbezo.util.ViewUtilities;
import com.renbezo.view.OverlayImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Used to build the tables that appear in the detail activities. Each activity
 * creates an instance of this class.
 */
public class TableBuilder implements Handler.Callback, android.view.View.OnClickListener {
    public static final String OPENTABLE_PACKAGE = "com.opentable";
    /**
     * Scheme and host that getOpentableDeepLink puts before the restaurant profile path.
     */
    private static final String OPENTABLE_DEEPLINK_URI = "vnd.opentable.deeplink://opentable.com";
    /**
     * The 'what' code that ImageViewWrapper sends once a downloaded icon is set; handleMessage
     * acts on this code alone.
     */
    static final int SCALE_IMAGE = 1280;
    /**
     * Pixel sizes converted from dp once in the constructor, so rows and margins stay the same
     * physical size on any density.
     */
    public final int TEN_DP, DEFAULT_ROW_HEIGHT;
    final boolean LARGE_SCREEN;
    public final int ICON_SIZE;
    LayoutInflater inflater;
    /**
     * Row layout resource; inflateRow expects it to hold views with ids title, subtitle and icon,
     * and the subtitle's layout params must be LinearLayout params.
     */
    int rowLayoutId = -1;
    BaseActivity baseActivity;
    /**
     * Created lazily by createAffiliateLinkRow, and only when a link icon has to be downloaded.
     */
    Handler handler = null;
    /**
     * The "via" string, loaded on the first affiliate row and reused for every later row.
     */
    CharSequence viaTemplate;
    /**
     * Screen name passed to every Metrics.log call; it is null for activities other than
     * DetailActivity and PlaceActivity.
     */
    final String metricsScreen;
    /**
     * Set by release(); handleMessage and scaleIcon check it so that image callbacks arriving
     * afterwards do nothing.
     */
    boolean stopped = false;
    
    /**
     * Only a BaseActivity is accepted; anything else throws before any field is set. The dp
     * conversions truncate, e.g. at density 1.5 TEN_DP is 15, DEFAULT_ROW_HEIGHT is 57*1.5=85.5
     * cut to 85, and ICON_SIZE is 48.
     */
    public TableBuilder(Activity activity, int layoutId) {
        if (!(activity instanceof BaseActivity)) {
            throw new IllegalArgumentException("Parameter 'activity' must be either a BaseActivity or a " +
                    "BaseMapActivity!");
        } else {
            baseActivity = (BaseActivity)activity;
        }
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rowLayoutId = layoutId;
        Resources res = activity.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        TEN_DP = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, dm);
        DEFAULT_ROW_HEIGHT = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 57.0f, dm);
        LARGE_SCREEN = (dm.density > 1.0f);
        ICON_SIZE = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32.0f, dm);
        // The metrics screen is chosen by the activity's runtime type, with DetailActivity tested
        // first.
        if (activity instanceof DetailActivity) {
            metricsScreen = Metrics.Screen.sighting_detail.name();
        } else if (activity instanceof PlaceActivity) {
            metricsScreen = Metrics.Screen.place_detail.name();
        } else {
            metricsScreen = null;
        }
    }

    /**
     * Returns null after release(); many callers dereference the result without checking.
     */
    Activity _activity() {
        return baseActivity;
    }

    FragmentManager _fragmentManager() {
        return (baseActivity == null)
                ? null : baseActivity.getSupportFragmentManager();
    }

    /**
     * Reports false once released; callers that need an activity check for null separately.
     */
    boolean _paused() {
        return (baseActivity == null) ? false : baseActivity.paused;
    }

    boolean _isFinishing() {
        final Activity a = this._activity();
        return (a == null) ? false : a.isFinishing();
    }

    /**
     * Drops the references to the activity, handler and inflater; later image messages are ignored
     * because stopped is set.
     */
    public void release() {
        this.stopped = true;
        this.baseActivity = null;
        this.handler = null;
        this.inflater = null;
    }

    /**
     * Adds rows in a fixed order: phone, directions, affiliate links, Yelp search, Twitter,
     * website. rows is the position passed to each creator, so only the first row gets the upper
     * background. For a non-null place the directions row is always made, so the table is never
     * empty when the last-row step runs.
     */
    public void configurePlaceActionsTable(Place p) {
        if (p == null || this._activity().isFinishing()) return;
        LinearLayout table =
            (LinearLayout)this._activity().findViewById(android.R.id.content).findViewById(R.id.table_place_actions);
        if (table == null) return;
        // Clears the old rows so a repeat call rebuilds the table instead of adding to it.
        table.removeAllViews();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int rows = 0;
        View row;
        /* Phone */
        if ((row = this.createPhoneRow(rows, p)) != null) {
            table.addView(row, lp);
            rows++;
            // Logs a "saw" event for each integration that gets a row; the matching tap is logged
            // later in onClick from the row's tags.
            Metrics.log(metricsScreen, null,
                        Metrics.Place.saw_integration.name(),
                        Metrics.Place.phone.name());
        }
        /* Directions */
        if ((row = this.createDirectionsRow(rows, p)) != null) {
            table.addView(row, lp);
            rows++;
        }
        /* Links */
        if (p.affiliateLinks != null && p.affiliateLinks.size() > 0) {
            // A link whose creator returns null adds no row and does not advance rows.
            for (Place.Link link : p.affiliateLinks) {
                if ((row = this.createAffiliateLinkRow(rows, link)) != null) {
                    table.addView(row, lp);
                    rows++;
                    Metrics.log(metricsScreen, null,
                                Metrics.Place.saw_integration.name(),
                                link.name);
                }
            }
        }
        /* Yelp Search */
        if (!p.hasYelpLink()) {
            table.addView(this.createYelpRow(rows, p), lp);
            rows++;
            Metrics.log(metricsScreen, null,
                        Metrics.Place.saw_integration.name(),
                        "yelp_search");
        }
        /* Twitter */
        if (!TextUtils.isEmpty(p.twitterName)) {
            table.addView(this.createTwitterRow(rows, p), lp);
            rows++;
            Metrics.log(metricsScreen, null,
                        Metrics.Place.saw_integration.name(),
                        "twitter");
        }
        /* Website */
        if (!TextUtils.isEmpty(p.website)) {
            table.addView(this.createWebsiteRow(rows, p), lp);
            rows++;
            Metrics.log(metricsScreen, null,
                        Metrics.Place.saw_integration.name(),
                        "website");
        }
        /* Set the background for the last row */
        row = table.getChildAt(table.getChildCount() - 1);
        if (rows > 1) {
            row.setBackgroundResource(getRowBackground(1, 2));
        } else {
            row.setBackgroundResource(getRowBackground(1, 1));
        }
    }

    /**
     * Tags each tool button found in table_tools with the data object under key_item and routes
     * its click here. Buttons missing from the layout are skipped. The activity must not be
     * released, since isFinishing is called on it directly.
     */
    public void configureToolsTable(Object dataObject) {
        Activity activity = this._activity();
        if (activity.isFinishing()) return;
        View table = activity.findViewById(android.R.id.content).findViewById(R.id.table_tools);
        if (table == null) return;
        View view = table.findViewById(R.id.key_action_flag);
        if (view != null) {
            view.setTag(R.id.key_item, dataObject);
            view.setOnClickListener(this);
        }
        view = table.findViewById(R.id.key_action_spot);
        if (view != null) {
            view.setTag(R.id.key_item, dataObject);
            view.setOnClickListener(this);
        }
        view = table.findViewById(R.id.key_action_share);
        if (view != null) {
            // The share button carries a Sighting's current review rather than the sighting
            // itself. If that review is null, onClick's Parcelable check fails and no dialog
            // opens.
            if (dataObject instanceof Sighting) {
                view.setTag(R.id.key_item, ((Sighting)dataObject).currentReview);
            } else {
                view.setTag(R.id.key_item, dataObject);
            }
            view.setOnClickListener(this);
        }
        view = table.findViewById(R.id.key_action_edit);
        if (view != null) {
            view.setTag(R.id.key_item, dataObject);
            view.setOnClickListener(this);
        }
    }

    /**
     * Inflates a row without a parent and makes it clickable with this object as its listener. A
     * tap goes through onClick's key_url branch unless the row's id matches a tool-button id. The
     * background uses a count of 100: index 0 gives row_upper and indexes 1 to 98 give row_middle,
     * leaving the last row for the caller to fix.
     */
    public View inflateRow(int currentRow) {
        LinearLayout liner = (LinearLayout)inflater.inflate(rowLayoutId, null);
        liner.setClickable(true);
        liner.setOnClickListener(this);
        liner.setBackgroundResource(getRowBackground(currentRow, 100));
        TextView title = (TextView)liner.findViewById(R.id.title);
        TextView subtitle = (TextView)liner.findViewById(R.id.subtitle);
        ImageView icon = (ImageView)liner.findViewById(R.id.icon);
        liner.setMinimumHeight(DEFAULT_ROW_HEIGHT);
        icon.setMinimumHeight(DEFAULT_ROW_HEIGHT);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)subtitle.getLayoutParams();
        // Clears any subtitle margins, since createAffiliateLinkRow may change them on rows built
        // from the same layout.
        params.setMargins(0, 0, 0, 0);
        // Resets the overlay and mask so an OverlayImageView icon shows plainly.
        if (icon instanceof OverlayImageView) {
            OverlayImageView oiv = (OverlayImageView)icon;
            oiv.setOverlayDrawable(null);
            oiv.setMaskType(-1);
        }
        title.setTextColor(Color.BLACK);
        return liner;
    }

    /**
     * Returns row_full whenever count is 1, whatever the index. Otherwise index 0 gives row_upper,
     * count-1 gives row_lower, and anything else gives row_middle. For example (0,1) gives full,
     * (1,2) gives lower and (5,100) gives middle.
     */
    public static int getRowBackground(int index, int count) {
        return (count == 1)
            ? R.drawable.row_full
            : (index == 0)
                ? R.drawable.row_upper
                : (index == count - 1)
                    ? R.drawable.row_lower
                    : R.drawable.row_middle;
    }

    static void _setTitle(View row, CharSequence s) {
        ((TextView)row.findViewById(R.id.title)).setText(s);
    }

    static void _setSubtitle(View row, CharSequence s) {
        ((TextView)row.findViewById(R.id.subtitle)).setText(s);
    }

    static void _setIcon(View row, int res) {
        ((ImageView)row.findViewById(R.id.icon)).setImageResource(res);
    }

    /**
     * Returns null when the phone is missing or empty, so the caller adds no row. The URL is
     * "tel:" followed by the number as stored; onClick opens it with ACTION_VIEW.
     */
    public View createPhoneRow(int row, Place p) {
        if (p == null || p.phone == null || p.phone.length() <= 0) return null;
        View view = inflateRow(row);
        TableBuilder._setTitle(view, _activity().getText(R.string.place_detail_phone_header));
        TableBuilder._setSubtitle(view, p.phone);
        TableBuilder._setIcon(view, R.drawable.icon_phone);
        view.setTag(R.id.key_url, "tel:" + p.phone);
        view.setTag(R.id.key_metrics_action, Metrics.Place.tapped_integration.name());
        view.setTag(R.id.key_metrics_subaction, Metrics.Place.phone.name());
        return view;
    }

    /**
     * The subtitle falls back from fullAddress to address to a fixed text. The URL from
     * getDirectionsUrl may be null; onClick then opens nothing. This row sets no metrics tags, so
     * its taps are not logged.
     */
    public View createDirectionsRow(int row, Place p) {
        if (p == null) return null;
        View view = inflateRow(row);
        _setTitle(view, _activity().getText(R.string.place_detail_directions_header));
        _setIcon(view, R.drawable.ic_directions);
        TextView subtitle = (TextView)view.findViewById(R.id.subtitle);
        if (!TextUtils.isEmpty(p.fullAddress)) {
            subtitle.setText(p.fullAddress);
        } else if (!TextUtils.isEmpty(p.address)) {
            subtitle.setText(p.address);
        } else {
            subtitle.setText("Unknown Address");
        }
        view.setTag(R.id.key_url, getDirectionsUrl(p));
        return view;
    }

    /**
     * Builds a search URL from the trimmed, UTF-8 form-encoded name and the place's encoded city
     * and state. For example "Joe's Diner " becomes "Joe%27s+Diner". If encoding throws, the raw
     * name is used unchanged.
     */
    public View createYelpRow(int row, Place p) {
        if (p == null) return null;
        View view = inflateRow(row);
        TableBuilder._setTitle(view, _activity().getText(R.string.connect_find_yelp));
        TableBuilder._setSubtitle(view, _activity().getText(R.string.connect_find_yelp_subtitle));
        TableBuilder._setIcon(view, R.drawable.icon_yelp);
        String name = p.name;
        try {
            name = URLEncoder.encode(p.name.trim(), "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        String loc = p.urlEncodedCityState();
        String url = String.format("http://yelp.com/search?find_desc=%s&find_loc=%s", name, loc);
        view.setTag(R.id.key_url, url);
        view.setTag(R.id.key_metrics_action, Metrics.Place.tapped_integration.name());
        view.setTag(R.id.key_metrics_subaction, "yelp_search");
        return view;
    }

    /**
     * The subtitle shows the handle with "@"; the URL opens the profile page for the same handle.
     */
    public View createTwitterRow(int row, Place p) {
        if (p == null) return null;
        View view = inflateRow(row);
        TableBuilder._setTitle(view, _activity().getText(R.string.connect_twitter));
        TableBuilder._setSubtitle(view, "@" + p.twitterName);
        TableBuilder._setIcon(view, R.drawable.icon_twitter);
        view.setTag(R.id.key_url, "http://www.twitter.com/" + p.twitterName);
        view.setTag(R.id.key_metrics_action, Metrics.Place.tapped_integration.name());
        view.setTag(R.id.key_metrics_subaction, "twitter");
        return view;
    }

    /**
     * Both the subtitle and the tapped URL are the website value exactly as stored, with no scheme
     * added.
     */
    public View createWebsiteRow(int row, Place p) {
        if (p == null) return null;
        View view = inflateRow(row);
        TableBuilder._setTitle(view, _activity().getText(R.string.connect_website));
        TableBuilder._setSubtitle(view, p.website);
        TableBuilder._setIcon(view, R.drawable.icon_website);
        view.setTag(R.id.key_url, p.website);
        view.setTag(R.id.key_metrics_action, Metrics.Place.tapped_integration.name());
        view.setTag(R.id.key_metrics_subaction, "website");
        view.setOnClickListener(this);
        return view;
    }

    /**
     * The title is the link's action text. The icon is a bundled drawable for three known link
     * names, matched without regard to case; other icons are downloaded, and a link with no icon
     * hides the icon view. Yelp links may also show a rating image and a review count.
     */
    public View createAffiliateLinkRow(int row, Place.Link link) {
        if (link == null) return null;
        if (this.viaTemplate == null) {
            this.viaTemplate = _activity().getString(R.string.place_link_via);
        }
        View view = inflateRow(row);
        TableBuilder._setTitle(view, link.action);
        TextView subtitle = (TextView)view.findViewById(R.id.subtitle);
        ImageView icon = (ImageView)view.findViewById(R.id.icon);
        boolean isYelp = "yelp".equalsIgnoreCase(link.name);
        boolean isSinglePlatform = "singleplatform".equalsIgnoreCase(link.name);
        boolean isOpenTable = "opentable".equalsIgnoreCase(link.name);
        if (link.icon != null) {
            if (isYelp) {
                icon.setImageResource(R.drawable.icon_yelp);
            } else if (isSinglePlatform) {
                icon.setImageResource(R.drawable.icon_single_platform);
            } else if (isOpenTable) {
                icon.setImageResource(R.drawable.icon_opentable);
            } else {
                // Each downloaded icon gets its own message, obtained from this object's handler,
                // so the wrapper can report which ImageView it filled.
                if (this.handler == null) {
                    this.handler = new Handler(this);
                }
                Message msg = this.handler.obtainMessage(SCALE_IMAGE);
                ImageViewWrapper wrapper = new ImageViewWrapper(this._activity(), icon, msg);
                String url = (LARGE_SCREEN) ? link.icon.replace(".png", "@2x.png") : link.icon;
                ViewUtilities.setImageFromUrl(Renbezo.getClient(), url, wrapper);
            }
        } else {
            icon.setVisibility(View.GONE);
        }
        // When a rating image URL exists, the subtitle is moved into a new horizontal layout with
        // the rating image on its left. The subtitle is removed from its parent first because a
        // view can have only one parent. The new layout reuses the subtitle's params and is
        // appended to the parent.
        if (isYelp) {
            String imgUrl = (LARGE_SCREEN)
                ? link.ratingImgUrlLarge
                : link.ratingImgUrl;
            if (!TextUtils.isEmpty(imgUrl)) {
                // Put the rating image and the subtitle side by side in a horizontal layout
                ViewGroup parent = (ViewGroup)subtitle.getParent();
                LinearLayout.LayoutParams subtitleParams = (LinearLayout.LayoutParams)subtitle.getLayoutParams();
                parent.removeView(subtitle);
                LinearLayout ll = new LinearLayout(_activity());
                ll.setGravity(Gravity.CENTER_VERTICAL);
                ll.setOrientation(LinearLayout.HORIZONTAL);
                // Margins and heights scale with TEN_DP. At TEN_DP 20 the top margin is 4px and
                // the rating image is at most 32px tall (1.6 factor). At TEN_DP 10 the height
                // limit is 17px (1.7 factor).
                subtitleParams.setMargins(0, (int)(TEN_DP * 0.2), 0, 0);
                parent.addView(ll, subtitleParams);
                ImageView iv = new ImageView(_activity());
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                iv.setAdjustViewBounds(true);
                iv.setMaxHeight(LARGE_SCREEN ? (int)(TEN_DP * 1.6) : (int)(TEN_DP * 1.7));
                ViewUtilities.setImageFromUrl(Renbezo.getClient(), imgUrl, iv);
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                iconParams.gravity = Gravity.CENTER_VERTICAL;
                ll.addView(iv, iconParams);
                LinearLayout.LayoutParams innerSubtitleParams = 
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                innerSubtitleParams.gravity = Gravity.CENTER_VERTICAL;
                innerSubtitleParams.setMargins((int)(TEN_DP * 0.4), -2, 0, 0);
                ll.addView(subtitle, innerSubtitleParams);
            }
            // A positive review count picks the plural form for that count and formats the number
            // into it. Otherwise the "via" template has its ^1 placeholder replaced with the link
            // name.
            if (link.reviewCount > 0) {
                String textFormat =
                    _activity().getResources().getQuantityString(R.plurals.place_num_reviews, link.reviewCount);
                subtitle.setText(String.format(textFormat, link.reviewCount));
            } else {
                subtitle.setText(TextUtils.expandTemplate(this.viaTemplate, link.name));
            }
        } else {
            subtitle.setText(TextUtils.expandTemplate(this.viaTemplate, link.name));
        }
        // The mobile URL is preferred over the plain one. An opentable.com URL becomes a deep link
        // only when the app check passes and both the "rid" and "ref" query parameters are
        // non-empty.
        String url = (link.mobile_url != null) ? link.mobile_url : link.url;
        if (url != null && url.contains("opentable.com") && hasOpentable(this._activity())) {
            Uri uri = Uri.parse(url);
            String restaurantId = uri.getQueryParameter("rid");
            String referralId = uri.getQueryParameter("ref");
            if (!TextUtils.isEmpty(restaurantId) && !TextUtils.isEmpty(referralId)) {
                String deepLink = TableBuilder.getOpentableDeepLink(this._activity(), restaurantId, referralId);
                if (deepLink != null) {
                    url = deepLink;
                }
            }
        }
        view.setTag(R.id.key_url, url);
        view.setTag(R.id.key_metrics_action, Metrics.Place.tapped_integration.name());
        view.setTag(R.id.key_metrics_subaction, link.name);
        return view;
    }

    /**
     * NaN coordinates become 0, and the query is "lat,lng(address)", e.g. "q=40.5,-73.25(...)".
     * Returns null for a null place or an empty encoded address.
     */
    public static String getMapsUrl(Place place) {
        if (place != null) {
            String gmapsAddress = place.urlEncodedAddress(false);
            if (!TextUtils.isEmpty(gmapsAddress)) {
                double lat = Double.isNaN(place.latitude) ? 0 : place.latitude;
                double lng = Double.isNaN(place.longitude) ? 0 : place.longitude;
                return String.format("http://maps.google.com/maps?q=%s,%s(%s)",
                                     lat,
                                     lng,
                                     gmapsAddress);
            }
        }
        return null;
    }

    /**
     * The start point is the current location from Macros, or 0,0 when none is known. The
     * destination is the place's encoded address. Returns null in the same cases as getMapsUrl.
     */
    public static String getDirectionsUrl(Place place) {
        if (place != null) {
            String gmapsAddress = place.urlEncodedAddress(true);
            if (!TextUtils.isEmpty(gmapsAddress)) {
                Location loc = Macros.FS_CURRENT_LOCATION();
                double lat = (loc == null) ? 0 : loc.getLatitude();
                double lng = (loc == null) ? 0 : loc.getLongitude();
                return String.format("http://maps.google.com/maps?saddr=%s,%s&daddr=%s",
                                     lat,
                                     lng,
                                     gmapsAddress);
            }
        }
        return null;
    }

    /**
     * Wraps getMapsUrl in an ACTION_VIEW intent; returns null whenever that URL is null or empty.
     */
    public static Intent getMapsIntent(Place place) {
        if (place != null) {
            String url = getMapsUrl(place);
            if (!TextUtils.isEmpty(url)) {
                return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
        }
        return null;
    }

    /**
     * Like getMapsIntent, but built from getDirectionsUrl.
     */
    public static Intent getDirectionsIntent(Place place) {
        if (place != null) {
            String url = getDirectionsUrl(place);
            if (!TextUtils.isEmpty(url)) {
                return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
        }
        return null;
    }

    /**
     * The result has the form ".../restaurant/profile?rid=R&refId=F", with the referral passed as
     * refId. It is null whenever hasOpentable reports false.
     */
    public static String getOpentableDeepLink(Context context, String restaurantId, String referralId) {
        return (hasOpentable(context))
            ? OPENTABLE_DEEPLINK_URI + "/restaurant/profile?rid=" + restaurantId + "&refId=" + referralId
            : null;
    }

    public static boolean hasOpentable(Context context) {
        // TODO: determine whether the phone has Opentable installed
        return false;
    }

    /**
     * SCALE_IMAGE is always reported as handled, even after release(), so the Handler does not
     * pass it on. Scaling happens only while the builder is active and the message carries an
     * ImageView.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;
        switch (msg.what) {
            case SCALE_IMAGE:
                handled = true;
                if (!stopped && this._activity() != null) {
                    if (msg.obj instanceof android.widget.ImageView) {
                        scaleIcon((android.widget.ImageView)msg.obj);
                    }
                }
                break;
        }
        return handled;
    }

    /**
     * Tool buttons are told apart by view id and act on the object tagged under key_item. Any
     * other view is treated as a row: its key_url is opened with ACTION_VIEW, and a URL with no
     * handling app is ignored. Metrics are logged whenever either label tag is set, even when
     * there is no URL.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        Object obj = null;
        if (id == R.id.key_action_spot) {
            obj = v.getTag(R.id.key_item);
            if (obj instanceof Sighting) {
                this.showSpotActivity((Sighting)obj);
            } else if (obj instanceof Place) {
                this.showSpotActivity((Place)obj);
            }
        } else if (id == R.id.key_action_share) {
            obj = v.getTag(R.id.key_item);
            if (obj instanceof Parcelable) {
                this.showShareDialog((Parcelable)obj);
            }
        } else if (id == R.id.key_action_edit) {
            obj = v.getTag(R.id.key_item);
            if (obj instanceof Place) {
                this.showEditPlaceActivity((Place)obj);
            }
        } else if (id == R.id.key_action_flag) {
            obj = v.getTag(R.id.key_item);
            if (obj instanceof Sighting) {
                final Sighting sighting = (Sighting)obj;
                final Review currentReview = sighting.currentReview;
                if (currentReview != null && this._activity() != null) {
                    // A signed-out user is sent to authentication instead of seeing the flag
                    // dialog.
                    if (User.isNotLoggedIn()) {
                        HomeActivity.showAuthentication(this._activity());
                        return;
                    }
                    FlagDialogFragment flagDialog = new FlagDialogFragment(currentReview);
                    flagDialog.show(this._fragmentManager(), "dialog");
                }
            }
        } else {
            String url = (String)v.getTag(R.id.key_url);
            if (url != null) {
                try {
                    this._activity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                }
            }
            String action = (String)v.getTag(R.id.key_metrics_action);
            String subaction = (String)v.getTag(R.id.key_metrics_subaction);
            if (!TextUtils.isEmpty(action) || !TextUtils.isEmpty(subaction)) {
                Metrics.log(metricsScreen, null, action, subaction);
            }
        }
    }

    /**
     * The dialog is shown only while the activity is present, not paused and not finishing, and
     * only for a non-null object.
     */
    public void showShareDialog(Parcelable dataObject) {
        if (!_paused() && !this._isFinishing() &&
                this._activity() != null && dataObject != null) {
            ShareDialogFragment shareDialog = new ShareDialogFragment(dataObject);
            shareDialog.show(this._fragmentManager(), "dialog");
        }
    }

    /**
     * SINGLE_TOP reuses an existing SpotActivity at the top of the stack. The sighting id is
     * always sent for a non-null sighting, but place and dish are sent only when both are present.
     */
    public void showSpotActivity(Sighting sighting) {
        Intent intent = new Intent(_activity(), SpotActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (sighting != null) {
            intent.putExtra("sighting_id", sighting.id);
            if (sighting.place != null && sighting.item != null) {
                intent.putExtra("place", sighting.place);
                intent.putExtra("dish", sighting.item);
            }
        }
        _activity().startActivity(intent);
    }

    public void showSpotActivity(Place place) {
        Intent intent = new Intent(_activity(), SpotActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (place != null) {
            intent.putExtra("place", place);
        }
        _activity().startActivity(intent);
    }

    /**
     * The edit screen starts with mode 2 and request code 1 through startActivityForResult, so the
     * result returns to the owning activity.
     */
    public void showEditPlaceActivity(Place place) {
        final Activity activity = this._activity();
        if (place != null && activity != null) {
            Intent intent = new Intent(activity, PlaceEditActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("place", place);
            intent.putExtra("mode", 2);
            if (baseActivity != null) {
                baseActivity.startActivityForResult(intent, 1);
            }
        }
    }

    /**
     * Only drawables smaller than ICON_SIZE in both dimensions, with positive sizes, are scaled up
     * so the longer side equals ICON_SIZE, then centered. For example, with ICON_SIZE 64, a 16x32
     * drawable gets scale 2 and becomes 32x64. In a 64x114 view it shifts by (64-32)/2=16 and
     * (114-64)/2=25. An unknown intrinsic size of -1 skips scaling.
     */
    void scaleIcon(android.widget.ImageView iv) {
        if (stopped || iv == null) return;
        android.graphics.drawable.Drawable d = iv.getDrawable();
        if (d != null) {
            float w = d.getIntrinsicWidth();
            float h = d.getIntrinsicHeight();
            if (w < ICON_SIZE && h < ICON_SIZE && w > 0.0f && h > 0.0f) {
                float scale = (float)ICON_SIZE / Math.max(w, h);
                iv.setScaleType(ImageView.ScaleType.MATRIX);
                android.graphics.Matrix m = new android.graphics.Matrix();
                m.setScale(scale, scale);
                m.postTranslate((iv.getWidth() - (int)(w * scale)) / 2,
                                (iv.getHeight() - (int)(h * scale)) / 2);
                iv.setImageMatrix(m);
            }
        }
    }

    /**
     * Passed to setImageFromUrl in place of the row's icon. It forwards each image to the real
     * view, then sends the prepared message with that view as obj, so scaling runs only after the
     * image is in place.
     */
    class ImageViewWrapper extends android.widget.ImageView {
        ImageView theRealView;
        Message message;
        public ImageViewWrapper(Context context) {
            super(context);
        }
        public ImageViewWrapper(Context context, ImageView iv, Message msg) {
            super(context);
            theRealView = iv;
            message = msg;
        }
        public void setImageBitmap(android.graphics.Bitmap b) {
            theRealView.setImageBitmap(b);
            // The message is sent only when it has a target handler.
            if (message != null &&
                    message.getTarget() != null) { // failsafe
                message.obj = theRealView;
                message.sendToTarget();
            }
        }
        public void setImageDrawable(android.graphics.drawable.Drawable d) {
            theRealView.setImageDrawable(d);
            if (message != null &&
                    message.getTarget() != null) { // failsafe
                message.obj = theRealView;
                message.sendToTarget();
            }
        }
    }

}
