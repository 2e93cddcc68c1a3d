/*
 * Dims the whole map under a radial "spotlight" and shows a list of the sightings in a tapped
 * marker cluster. showWithMarkerCluster saves the camera position, lights the marker, then moves
 * the spotlight and pans the camera by the same screen offset so the marker lands in a fixed zone.
 * It then fills the list adapter and places the list beside that zone. Tapping the dimmed overlay
 * calls hide, which restores the saved camera, fades out and clears the list. Rows and the footer
 * button report taps to the OnInfoWindowClickListener, and finished thumbnail downloads refresh
 * the visible rows.
 */
package com.renbezo.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renbezo.R;
import com.renbezo.location.util.LocationUtilities;
import com.renbezo.model.Place;
import com.renbezo.model.Sighting;
import com.renbezo.net.Renbezo;
import com.renbezo.net.http.AsyncHttpResponse;
import com.renbezo.net.http.DownloadHttpResponseHandler;
import com.renbezo.util.Macros;
import com.renbezo.util.MarkupStringBuilder;
import com.renbezo.util.ProgressUtilities;
import com.renbezo.util.ViewUtilities;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.LinkedList;
import java.util.List;

/**
 * Full-size overlay whose background gradient acts as the spotlight, with the inflated list as its
 * only child. The constructor takes the GoogleMap it pans, so there is no inflation constructor.
 */
@SuppressLint("ViewConstructor")
public class FullscreenInfoWindow extends FrameLayout implements View.OnClickListener
{
    private static final String TAG = "FSIW";
    private static final int CAMERA_ANIM_DURATION = 400;

    private GoogleMap map;
    private ViewGroup infoWindow;
    private FrameLayout.LayoutParams infoWindowLP;

    /**
     * Background drawable whose radial centre and type setSpotlight changes; the dimming comes
     * from the colour filter set in the constructor.
     */
    private GradientDrawable bg;
    private Animation fadeOutAnim;
    private AnimationSet showAnims;
    /**
     * Member of showAnims, so it runs with the same 400 ms duration and interpolator as the
     * fade-in; its end points are reset on each show.
     */
    private SpotlightAnimation spotAnim;

    private Marker selectedMarker;
    /**
     * Reused by getZoneCenter for every result, so a caller must read the returned point before
     * calling it again.
     */
    private Point tmpPoint = new Point();

    private final int defaultMargin;
    private final int listMaxWidth;

    private MapMarkers.OnInfoWindowClickListener listener;
    /**
     * Camera position saved before the pan so hide can animate back to it; null means there is
     * nothing to restore.
     */
    private CameraPosition previousCameraPos;

    private View listFooter;
    private Button moreAtPlaceButton;
    /**
     * Left padding of the inflated footer, captured once and later applied to all four sides
     * whenever the footer is shown.
     */
    private int listFooterPadding;
    private final String listFooterTemplate;
    private FSInfoWindowAdapter infoWindowAdapter;

    /**
     * The fields this constructor sets must be ready before the create* helpers run, because
     * createInfoWindow reads defaultMargin.
     */
    public FullscreenInfoWindow(Context context, GoogleMap map)
    {
        super(context);
        this.map = map;

        final Resources res = getResources();
        setBackgroundResource(R.drawable.fullscreen_info_window_gradient);
        bg = (GradientDrawable) getBackground();
        // ANDing with 0xBFFFFFFF caps the colour's alpha byte at 0xBF and keeps its RGB, so
        // MULTIPLY darkens the gradient without fully hiding the map.
        bg.setColorFilter(res.getColor(R.color.dark_grey) & 0xBFFFFFFF, PorterDuff.Mode.MULTIPLY);

        final DisplayMetrics dm = res.getDisplayMetrics();
        final int width = dm.widthPixels;

        final int w = res.getDimensionPixelSize(R.dimen.map_annotation_thumb_width);
        // A zero thumb width leaves the drawable's own gradient radius; otherwise the lit circle
        // is 1.5 thumb widths in radius.
        if (w > 0)
        {
            bg.setGradientRadius(w * 1.5f);
        }

        this.defaultMargin = res.getDimensionPixelOffset(R.dimen.activity_horizontal_margin);
        this.listMaxWidth = res.getDimensionPixelSize(R.dimen.map_popup_list_max_width);

        this.listFooterTemplate = res.getString(R.string.map_callout_list_more_button);

        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        createInfoWindow();
        createListFooter();
        createAnimations();

        // The list starts hidden; showInfo makes it visible only after it has been filled and
        // positioned.
        infoWindow.setVisibility(View.GONE);
        addView(infoWindow, infoWindowLP);

        ListView list = (ListView) infoWindow.findViewById(android.R.id.list);
        if (list != null)
        {
            // The footer is added before setAdapter because ListView on older platform levels
            // accepts footers only before an adapter is set.
            if (this.listFooter != null)
            {
                list.addFooterView(this.listFooter);
            }

            // The adapter starts with an empty list; showInfo refills it for each cluster and hide
            // empties it.
            this.infoWindowAdapter = new FSInfoWindowAdapter(getContext(), new LinkedList<Sighting>());
            list.setAdapter(this.infoWindowAdapter);
        }
    }

    private void createInfoWindow()
    {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated against this layout but not attached, so the constructor can add it with
        // infoWindowLP, which showInfo later rewrites for each orientation.
        infoWindow = (ViewGroup) inflater.inflate(R.layout.map_callout_list, this, false);

        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.leftMargin = defaultMargin;
        lp.rightMargin = lp.leftMargin;
        lp.bottomMargin = lp.leftMargin;

        infoWindowLP = lp;
    }

    private void createAnimations()
    {
        AlphaAnimation aa = null;

        // Passing true makes the set's children share its interpolator, so the fade-in and the
        // spotlight motion ease together.
        this.showAnims = new AnimationSet(true);

        aa = new AlphaAnimation(0.0f, 1.0f);
        this.showAnims.addAnimation(aa);

        // Zero end points are placeholders; showWithMarkerCluster calls set with real screen
        // points before each start.
        this.spotAnim = new SpotlightAnimation(0, 0, 0, 0);
        this.showAnims.addAnimation(this.spotAnim);

        this.showAnims.setDuration(CAMERA_ANIM_DURATION);
        showAnims.setInterpolator(new AccelerateDecelerateInterpolator());

        // The fade-out runs for 200 ms, half as long as the show animation, and is started by
        // hide.
        aa = new AlphaAnimation(1.0f, 0.0f);
        aa.setDuration(200);
        this.fadeOutAnim = aa;
    }

    private void createListFooter()
    {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; the ListView adds it as its footer in the constructor. It
        // stays GONE until showHideInfoListFooter decides a single place is shared.
        this.listFooter = inflater.inflate(R.layout.map_callout_list_footer, null);
        this.listFooter.setVisibility(View.GONE);
        this.moreAtPlaceButton = (Button) this.listFooter.findViewById(android.R.id.button1);
        this.moreAtPlaceButton.setOnClickListener(this.placeClick);
        this.listFooterPadding = this.listFooter.getPaddingLeft();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // The listener is set on attach. Any tap that reaches the overlay, meaning one outside the
        // list rows, footer button and subtitles, lands in onClick and hides the window. Being
        // clickable, the overlay also keeps those taps from the map beneath.
        setOnClickListener(this);
    }

    public void setOnInfoWindowClickListener(MapMarkers.OnInfoWindowClickListener l)
    {
        this.listener = l;
    }

    public void hide()
    {
        // Acts only while VISIBLE, so repeated calls neither re-animate the camera nor restart the
        // fade.
        if (getVisibility() == View.VISIBLE)
        {
            if (previousCameraPos != null)
            {
                map.animateCamera(CameraUpdateFactory.newCameraPosition(previousCameraPos), CAMERA_ANIM_DURATION, null);
                // Cleared so a later hide without a new show cannot pan back to a stale position.
                previousCameraPos = null;
            }

            infoWindow.setVisibility(View.GONE);
            startAnimation(this.fadeOutAnim);
            // INVISIBLE rather than GONE keeps the overlay laid out, so getWidth and getHeight
            // stay valid for the next show.
            setVisibility(View.INVISIBLE);

            if (this.infoWindowAdapter != null)
                this.infoWindowAdapter.clear();

            if (selectedMarker != null)
            {
                // Also closes the map's own info window on the marker that opened this one.
                selectedMarker.hideInfoWindow();
                selectedMarker = null;
            }
        }
    }

    @Override
    public boolean isShown()
    {
        // Unlike View.isShown, this checks only this view's own visibility and ignores its
        // ancestors.
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Attached to every list row; the row's tag is the Sighting set in configureRow.
     */
    private final View.OnClickListener sightingClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            final Sighting s = getTag(v);
            if (s != null && listener != null)
                listener.onClick(s);
        }
    };

    /**
     * Attached to each row's subtitle and to the footer button. Both carry a Sighting tag, and the
     * listener receives its place together with the sighting.
     */
    private final View.OnClickListener placeClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            final Sighting s = getTag(v);
            if (s != null && listener != null)
                listener.onClick(s.place, s);
        }
    };

    /**
     * Returns the tag only when it is a Sighting, so views tagged with anything else produce null
     * and the click is ignored.
     */
    private static Sighting getTag(View v)
    {
        Object tag = v.getTag();
        if (tag instanceof Sighting)
            tag = (Sighting)tag;
        else
            tag = null;

        return (Sighting)tag;
    }

    /**
     * One handler is shared by every thumbnail request. On completion it refreshes all visible
     * rows rather than the row that started the download.
     */
    DownloadHttpResponseHandler downloadHandler = new DownloadHttpResponseHandler()
    {
        @Override
        public void onFinish(AsyncHttpResponse response)
        {
            updateImages();
        }

        @Override
        public void onFailure(AsyncHttpResponse response)
        {
            Log.e(TAG, "downloadHandler.onFailure(" + response + ")");
        }
    };

    private void updateImages()
    {
        ListView list = (ListView) infoWindow.findViewById(android.R.id.list);
        if (getParent() != null && list == null)
            return;

        // getChildCount covers only rows currently attached to the ListView; off-screen rows pick
        // up cached images in configureRow when they are recycled.
        final int count = list.getChildCount();
        for (int i = 0; i < count; i++)
        {

            View view = list.getChildAt(i);
            Sighting s = (Sighting) view.getTag();
            // The footer is skipped, and rows whose thumbnail is still not cached keep their
            // progress indicator.
            if (s != null && view != this.listFooter && isThumbCached(s))
            {
                ImageView iv = (ImageView) view.findViewById(R.id.item_image);
                ProgressUtilities.clearTags(iv);
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                ViewUtilities.setImageFromCachedUrl(s.getThumb90Url(), iv);
            }
        }
    }

    private static boolean isThumbCached(Sighting s)
    {
        String url = s.getThumb90Url();
        // Cached means the sighting has a thumbnail URL and the file cache holds an entry for it.
        // A null URL never counts as cached, so configureRow requests it.
        return url != null && Macros.FS_CACHE().getUrl(url) != null;
    }

    public void showWithMarkerCluster(Marker m, MarkerCluster mc)
    {
        if (mc == null || m == null)
            return;

        selectedMarker = m;
        // Saved before any camera change so hide can undo the pan.
        previousCameraPos = map.getCameraPosition();

        final int yoffset = mc.getHeight() / 2;
        final Projection proj = map.getProjection();
        final Point p = proj.toScreenLocation(m.getPosition());
        final int markerX = p.x;
        // The lit point sits half the cluster's height above the marker's projected position. For
        // example, a marker at (540, 1200) with a cluster 80 px high gives (540, 1160).
        final int markerY = p.y - yoffset;
        showSpotlight(markerX, markerY);

        final Point newMarkerPos = this.getZoneCenter(m);
        // The spotlight travels from the marker to the zone centre while the camera pans the same
        // offset, so the light follows the marker.
        this.spotAnim.set(markerX, markerY, newMarkerPos.x, newMarkerPos.y);
        this.startAnimation(showAnims);
        this.setVisibility(View.VISIBLE);

        // Portrait example on a 1080×1920 overlay: the zone centre is (540, 240) and the old point
        // (540, 1160), so the pan is 920 px.
        CameraUpdate camUpdate = calculateCameraChange(newMarkerPos.x, newMarkerPos.y, markerX, markerY);
        map.animateCamera(camUpdate, CAMERA_ANIM_DURATION, null);

        // Passes the point half a cluster width right of and half a cluster height below the zone
        // centre, for example (580, 280) for an 80×80 cluster.
        showInfo(newMarkerPos.x + mc.getWidth() / 2, newMarkerPos.y + yoffset, mc);
    }

    @Override
    public void onClick(View v)
    {
        if (v == this)
        {
            hide();
        }
    }

    /**
     * Moves the camera target the opposite way from the wanted marker motion. With dy = 240 - 1160
     * = -920, the target's screen y grows by 920, the content scrolls up, and the marker moves
     * from y 1160 to 240.
     */
    private CameraUpdate calculateCameraChange(final int newX, final int newY, final int oldX, final int oldY)
    {
        final Projection proj = map.getProjection();
        Point cameraPos = proj.toScreenLocation(map.getCameraPosition().target);

        int dx = newX - oldX;
        int dy = newY - oldY;
        cameraPos.x -= dx;
        cameraPos.y -= dy;

        LatLng newCameraPos = proj.fromScreenLocation(cameraPos);
        return CameraUpdateFactory.newLatLng(newCameraPos);
    }

    /**
     * Needs the overlay to be laid out, since it uses its current size. Landscape on a 1920×1080
     * overlay gives (240, 540); portrait on 1080×1920 gives (540, 240).
     */
    private Point getZoneCenter(Marker marker)
    {
        final int orientation = getResources().getConfiguration().orientation;

        final int w = getWidth();
        final int h = getHeight();

        final int cx;
        final int cy;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            // In landscape, the marker moves to the centre of the left quarter of the width
            cx = (w / 4) / 2;
            cy = h / 2;
        }
        else
        // portrait
        {
            // In portrait, the marker moves to the centre of the top quarter of the height
            cx = w / 2;
            cy = (h / 4) / 2;
        }

        tmpPoint.set(cx, cy);
        return tmpPoint;
    }

    private void showInfo(int x, int y, MarkerCluster mc)
    {
        // x and y lie half a marker's width/height past the marker's new position

        if (this.infoWindowAdapter == null)
            return;

        final int orientation = getResources().getConfiguration().orientation;
        
        // Replaces the previous cluster's rows, so the list always holds only this cluster's
        // elements.
        this.infoWindowAdapter.clear();
        this.infoWindowAdapter.addAll(mc.getElements());
        ListView list = (ListView) infoWindow.findViewById(android.R.id.list);
        if (list != null)
        {
            // Scrolls back to the first row in case the list was scrolled during an earlier show.
            list.setSelectionAfterHeaderView();
        }

        showHideInfoListFooter(mc);

        // Portrait places the full-width list just below the marker. Landscape places a list of at
        // most listMaxWidth to the right of it, centred vertically. Any other orientation reuses
        // the previous layout params and only refreshes the content.
        if (orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            infoWindowLP.topMargin = y;
            infoWindowLP.leftMargin = defaultMargin;
            infoWindowLP.width = ViewGroup.LayoutParams.MATCH_PARENT;
            infoWindowLP.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            infoWindowLP.gravity = Gravity.TOP | Gravity.LEFT;

            infoWindow.setBackgroundResource(R.drawable.map_callout_bg_dark_normal_up);
        }
        else if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            infoWindowLP.leftMargin = defaultMargin + x;
            infoWindowLP.topMargin = defaultMargin;
            infoWindowLP.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            infoWindowLP.width = this.listMaxWidth;
            infoWindowLP.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            infoWindow.setBackgroundResource(R.drawable.map_callout_bg_dark_normal_left);
        }

        infoWindow.setLayoutParams(infoWindowLP);
        infoWindow.setVisibility(View.VISIBLE);
        
        ViewUtilities.fade(infoWindow, 0, 0, 1, CAMERA_ANIM_DURATION, CAMERA_ANIM_DURATION);
    }

    /**
     * The "more at place" footer is shown only when the cluster is non-empty, every sighting has a
     * place with the first sighting's uid, and the button exists. For example, three sightings at
     * uid 7 show it, but one at uid 9 hides it.
     */
    private void showHideInfoListFooter(MarkerCluster mc)
    {
        boolean showFooter = true;

        int moreAtPlaceId = -1;
        Sighting firstSighting = null;
        Place firstPlace = null;
        List<Sighting> list = mc.getElements();
        if (list == null || list.size() <= 0)
        {
            showFooter = false;
        }
        else
        {
            firstSighting = list.get(0);
            firstPlace = firstSighting.place;
            // A first sighting with no place (a deal) gives -1, and any deal in the list hides the
            // footer.
            moreAtPlaceId = (firstPlace != null) ? firstPlace.uid : -1;

            // A first sighting without a place fails this check on its own first element, so the
            // footer is hidden.
            for (Sighting s : list)
            {
                if (s.place == null || s.place.uid != moreAtPlaceId)
                {
                    showFooter = false;
                    break;
                }
            }
        }

        if (showFooter)
        {
            if (this.moreAtPlaceButton != null)
            {
                // The button carries the first sighting so placeClick can report its place, and
                // the template is filled with that place's name.
                this.moreAtPlaceButton.setTag(firstSighting);
                this.moreAtPlaceButton.setText(String.format(this.listFooterTemplate, firstPlace.name));
            }
            else
            {
                showFooter = false;
            }
        }

        int vis = showFooter ? View.VISIBLE : View.GONE;
        this.listFooter.setVisibility(vis);
        if (this.moreAtPlaceButton != null)
        {
            this.moreAtPlaceButton.setVisibility(vis);
        }

        // Padding is zeroed while the footer is hidden and restored from listFooterPadding when it
        // is shown.
        if (vis == View.GONE)
        {
            this.listFooter.setPadding(0, 0, 0, 0);
        }
        else
        {
            this.listFooter.setPadding(this.listFooterPadding, this.listFooterPadding, this.listFooterPadding, this.listFooterPadding);
        }
    }

    /**
     * Moves the gradient centre in a straight line between two points. Coordinates are stored as
     * fractions of the overlay's size, because setGradientCenter takes relative positions.
     */
    public class SpotlightAnimation extends Animation
    {
        float cx0;
        float cy0;
        float dx;
        float dy;

        public SpotlightAnimation(Point start, Point end)
        {
            this(start.x, start.y, end.x, end.y);
        }

        public SpotlightAnimation(int startX, int startY, int endX, int endY)
        {
            set(startX, startY, endX, endY);
        }

        /**
         * Divides by the overlay's current size, so it must be called after layout. For example,
         * on 1080×1920, moving from (540, 1160) to (540, 240) gives cx0 0.5, cy0 ≈ 0.604 and dy ≈
         * -0.479.
         */
        public void set(int startX, int startY, int endX, int endY)
        {
            final float w = getWidth();
            final float h = getHeight();

            cx0 = startX / w;
            cy0 = startY / h;

            dx = (endX / w) - cx0;
            dy = (endY / h) - cy0;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            // Linear in the already-interpolated time. With the numbers above at 0.5, cy ≈ 0.365.
            final float cx = cx0 + dx * interpolatedTime;
            final float cy = cy0 + dy * interpolatedTime;
            setSpotlight(cx, cy);
        }

        @Override
        public boolean willChangeTransformationMatrix()
        {
            // Only the background drawable changes, so the view's matrix and bounds are left
            // alone.
            return false;
        }

        @Override
        public boolean willChangeBounds()
        {
            return false;
        }
    };

    private void showSpotlight(float x, float y)
    {
        // Turns pixel coordinates into fractions of the overlay's size; for example, x 540 on a
        // 1080 px width gives 0.5.
        final float cx = x / getWidth();
        final float cy = y / getHeight();

        setSpotlight(cx, cy);
    }

    private void setSpotlight(float cx, float cy)
    {
        if (bg != null)
        {
            bg.setGradientCenter(cx, cy);
            // The type is set to radial on every call, so the centre always applies to a radial
            // gradient.
            bg.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        }
    }

    /**
     * Rows read the list given to the constructor. A position outside that list leaves a recycled
     * row's old content in place.
     */
    private class FSInfoWindowAdapter extends ArrayAdapter<Sighting>
    {
        private final List<Sighting> objects;
        private final LayoutInflater inflater;
        private static final int layoutId = R.layout.feed_view_info_box;

        private final String atPlace;
        private final int darkLinkColor;

        private final int rowPad;

        public FSInfoWindowAdapter(Context context, List<Sighting> objects)
        {
            super(context, layoutId, objects);

            this.objects = objects;
            this.inflater = LayoutInflater.from(context);

            final Resources res = context.getResources();

            this.atPlace = context.getString(R.string.preposition_for_at_place);
            this.darkLinkColor = res.getColor(R.color.melon_green);

            // Eight density-independent pixels converted to pixels, for example 16 px at a density
            // of 2.0.
            rowPad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, res.getDisplayMetrics());
        }

        /**
         * Adds each sighting in turn and then notifies the list once. A null list adds nothing but
         * still notifies.
         */
        public void addAll(List<Sighting> list)
        {
            if (list != null)
            {
                for (Sighting s : list)
                {
                    add(s);
                }
            }

            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View content, ViewGroup parent)
        {
            // Listeners and margins are set only when a row is inflated; recycled rows keep them,
            // and configureRow refreshes only the content.
            if (content == null)
            {
                content = inflater.inflate(layoutId, null);
                content.setBackgroundResource(R.drawable.feed_view_info_box_bg);
                content.setOnClickListener(sightingClick);

                View v = content.findViewById(R.id.title);
                if (v != null)
                {
                    ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).rightMargin = 0;
                }

                v = content.findViewById(R.id.subtitle);
                if (v != null)
                {
                    ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).rightMargin = 0;
                    // A subtitle tap opens the sighting's place through placeClick instead of the
                    // row's sightingClick.
                    v.setOnClickListener(placeClick);
                }
            }

            if (position >= 0 && position < objects.size())
            {
                Sighting s = objects.get(position);
                configureRow(content, s);
            }

            return content;
        }

        void configureRow(View v, Sighting s)
        {
            // The Sighting tag is what sightingClick and updateImages read back from the row.
            v.setTag(s);

            v.setPadding(rowPad, rowPad, rowPad, rowPad);

            ImageView iv = (ImageView) v.findViewById(R.id.item_image);

            if (isThumbCached(s))
            {
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                ProgressUtilities.clearTags(iv);
                ViewUtilities.setImageFromCachedUrl(s.getThumb90Url(), iv);
            }
            else
            {
                iv.setImageBitmap(null);
                iv.setScaleType(ImageView.ScaleType.CENTER);
                ProgressUtilities.showProgress(iv, android.R.attr.progressBarStyleSmall);
                Renbezo.getClient().get(ViewUtilities.IMAGE_DOWNLOAD_TAG, s.getThumb90Url(), downloadHandler).execute();
            }

            TextView tv = (TextView) v.findViewById(R.id.title);
            tv.setText(s.getTitle());
            tv.setTextColor(darkLinkColor);

            tv = (TextView) v.findViewById(R.id.subtitle);
            tv.setTag(s);

            MarkupStringBuilder msb = MarkupStringBuilder.obtain();
            // Builds the subtitle as the "at" preposition, a space, then the snippet in the link
            // colour. The builder is recycled once the text is set.
            msb.append(atPlace).append(' ');
            msb.appendColored(s.getSnippet(), darkLinkColor);
            tv.setText(msb);
            msb.recycle();

            tv = (TextView) v.findViewById(R.id.count_recommend);

            // The recommendation line appears only when its text is non-empty, so recycled rows
            // never keep an earlier sighting's text.
            if (!TextUtils.isEmpty(s.recommendedText))
            {
                tv.setText(s.recommendedText);
                tv.setVisibility(View.VISIBLE);
            }
            else
            {
                tv.setVisibility(View.GONE);
            }

            tv = (TextView) v.findViewById(R.id.distance);

            final String dist = LocationUtilities.distanceAsString(s.distance);
            // The distance row is hidden whenever distanceAsString returns null.
            if (dist != null)
            {
                tv.setText(dist);
                tv.setVisibility(View.VISIBLE);
            }
            else
            {
                tv.setVisibility(View.GONE);
            }
        }
    }
}
