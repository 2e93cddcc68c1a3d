/*
 * A FrameLayout card that shows one Review or Sighting, where a Sighting is shown through its
 * current review. It shows a photo, an item title, an "at place" subtitle with tappable links, a
 * recommendation count, a distance and an optional expandable tab of want/tried/loved toggles.
 * Callers attach a ScrollController and an OnEventListener, then call setData, which inflates the
 * layout on first use and fills every subview; the scroll controller must be set before that,
 * because configureCard reads it. During a fling the card shows a shared placeholder, and the
 * caller can later call transitionToPhoto to cross-fade the real bitmap in. Taps on the photo,
 * links and toggles become numbered events for the listener, phantom flags can override the
 * model's toggle states, and recycle resets the card for reuse.
 */
package com.renbezo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbezo.drawable.CrossFadeDrawable;
import com.renbezo.drawable.FastBitmapDrawable;
import com.renbezo.location.util.LocationUtilities;
import com.renbezo.model.FSObject;
import com.renbezo.model.Item;
import com.renbezo.model.Place;
import com.renbezo.model.Review;
import com.renbezo.model.Sighting;
import com.renbezo.util.MarkupStringBuilder;
import com.renbezo.util.ViewUtilities;
import com.renbezo.widget.ExpandablePanel;
import com.renbezo.widget.ScrollController;

import java.lang.ref.WeakReference;

public class CardView extends FrameLayout implements ExpandablePanel.OnExpandListener,
        View.OnClickListener, MarkupStringBuilder.OnLinkClickedListener {

    static final String TAG = "CardView";

    /** Event identifier for a user clicking an item name. */
    public static final int ITEM_CLICK = 1;

    /** Event identifier for a user clicking a place name. */
    public static final int PLACE_CLICK = 2;

    /** Event identifier for a user clicking a review photo. */
    public static final int REVIEW_CLICK = 3;

    /** Event identifier for a user clicking a sighting photo. */
    public static final int SIGHTING_CLICK = 4;

    /** Event identifier for a user checking the "want" button in the controls tab. */
    public static final int WANT_CLICK = 5;

    /** Event identifier for a user checking the "tried" button in the controls tab. */
    public static final int TRIED_CLICK = 6;

    /** Event identifier for a user checking the "loved" button in the controls tab. */
    public static final int LOVED_CLICK = 7;

    /**
     * Colour for the subtitle's tap highlight; the high byte 0x19 is the alpha, so this grey is
     * drawn faint.
     */
    protected static final int LINK_HIGHLIGHT_COLOR = 0x19b0b0b0;

    /**
     * Receives every event the card raises: e is one of the *_CLICK constants above, and eventData
     * is the card's data object, or the Item or Place for a link click.
     */
    public static interface OnEventListener {
        public void onViewEvent(CardView view, int e, Object eventData);
    }

    /**
     * Guards the one-time static setup shared by all cards; initialized is only read and written
     * while holding this lock.
     */
    protected static final Object initLock = new Object();
    protected static boolean initialized = false;

    /**
     * Shared by all cards and filled once by initialize: the two link colours and the localised
     * word placed before a place name in the subtitle.
     */
    protected static int lightLinkColor;
    protected static int darkLinkColor;
    protected static String atPlace;

    /**
     * Placeholder photo decoded once and shared by all cards; both fields stay null if decoding
     * ran out of memory.
     */
    protected static Bitmap defaultBitmapLarge;
    protected static FastBitmapDrawable defaultDrawableLarge;

    /**
     * Pixels per dp, derived from the truncated pixel size of 10dp rather than read directly from
     * the display density.
     */
    protected static float DP_UNIT;
    protected static int DP_10;

    protected static final int IMAGE_TRANSITION_DURATION = 175;

    protected int portraitLayoutId = R.layout.feed_view_card;

    protected boolean initializedSubviews = false;

    protected ImageView photo;
    protected TextView cardTitle;
    protected TextView cardSubtitle;
    TextView recommendCount;
    TextView distance;

    /**
     * Held weakly so the card never keeps a decoded photo alive by itself; getPhotoBitmap returns
     * null once the bitmap is collected.
     */
    protected WeakReference<Bitmap> photoBitmap;

    protected Handler handler;

    protected ExpandablePanel tabRight;
    protected ImageView tabRightButton;
    CheckedTextView wantButton;
    CheckedTextView triedButton;
    CheckedTextView lovedButton;

    /**
     * Must be set before setData: configureCard asks it whether a fling or pending update is under
     * way, to decide whether the real photo is loaded now.
     */
    protected WeakReference<ScrollController> scrollController;

    protected Object data;

    protected OnEventListener eventListener;

    /**
     * Created on the first configure and reused afterwards: it starts on the shared placeholder
     * bitmap and fades to the loaded photo.
     */
    protected CrossFadeDrawable transitionPhoto;
    /**
     * True while the photo view shows the placeholder, so a caller can tell which cards still need
     * transitionToPhoto.
     */
    boolean showingPlaceholderPhoto;

    /**
     * Local overrides for the toggle states, where null means no override. If any of the three is
     * non-null, configureRightTab uses all three and reads a null one as false.
     */
    Boolean phantomWant = null;
    Boolean phantomTried = null;
    Boolean phantomLoved = null;

    /**
     * Converts dp to pixels, rounding to the nearest pixel: with DP_UNIT 1.5, DP(3) is 4.5 + 0.5 =
     * 5.0, giving 5. Only valid after initialize has set DP_UNIT.
     */
    protected static final int DP(int px) {
        return (int) (px * DP_UNIT + 0.5f);
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Both constructors run the static setup once, before any card is laid out.
        synchronized (initLock) {
            if (!initialized) {
                initialize(context);
            }
        }

    }

    /**
     * Called at most once, under initLock, from either constructor. Example: at a density of 1.33,
     * 10dp is 13.3px, truncated to DP_10 = 13, so DP_UNIT becomes 1.3. An OutOfMemoryError while
     * decoding the placeholder is logged and the drawable fields stay null, yet initialized is
     * still set, so decoding is not retried.
     */
    protected static void initialize(Context context) {
        atPlace = context.getString(R.string.preposition_for_at_place);

        Resources res = context.getResources();

        lightLinkColor = res.getColor(R.color.link_active);
        darkLinkColor = res.getColor(R.color.melon_green);

        DisplayMetrics dm = res.getDisplayMetrics();
        DP_10 = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 10, dm);
        DP_UNIT = (float) DP_10 / 10f;

        try {
            defaultBitmapLarge = BitmapFactory.decodeResource(res,
                    R.drawable.review_placeholder);
            defaultDrawableLarge = new FastBitmapDrawable(defaultBitmapLarge);
        } catch (OutOfMemoryError oome) {
            Log.e(TAG, "Decoding default image backgrounds failed!", oome);
        }

        initialized = true;
    }

    public CardView(Context context) {
        super(context);

        synchronized (initLock) {
            if (!initialized) {
                initialize(context);
            }
        }
    }

    /**
     * Prepares the card for other data. Phantom state is cleared before the tab is reset to
     * all-unchecked, otherwise a leftover override would take precedence over the false flags. The
     * cross-fade is then rewound and the photo view's references are released.
     */
    public void recycle() {
        if (photoBitmap != null) {
            photoBitmap.clear();
            photoBitmap = null;
        }

        clearPhantomState();
        configureRightTab(false, false, false);

        if (transitionPhoto != null) {
            transitionPhoto.resetTransition();
        }

        if (photo != null) {
            ViewUtilities.unbindViewReferences(photo);
        }
    }

    public void setScrollController(ScrollController controller) {
        scrollController = new WeakReference<ScrollController>(controller);
    }

    public void setOnEventListener(OnEventListener listener) {
        this.eventListener = listener;
    }

    /**
     * Inflates the layout only on the first call, then refills every subview for the new value.
     * Values other than a Review or Sighting leave the views as they were.
     */
    public void setData(Object value) {
        this.data = value;

        if (!initializedSubviews) {
            buildLayout(getPortraitLayoutId());
        }

        configureForData();
    }

    public Object getData() {
        return data;
    }

    /**
     * Falls back to the data object when no explicit tag has been set.
     */
    @Override
    public Object getTag() {
        Object tag = super.getTag();
        return (tag == null) ? data : tag;
    }

    /**
     * For a Sighting this is its current review, which may be null.
     */
    public Review getReview() {
        if (this.data instanceof Review) {
            return (Review) this.data;

        } else if (this.data instanceof Sighting) {
            return ((Sighting) this.data).currentReview;
        }

        return null;
    }

    public boolean hasPhotoCached() {
        Review r = getReview();
        return (r != null) ? r.hasPhotoCached() : false;
    }

    public String getPhotoUrl() {
        Review r = getReview();
        if (r != null) {
            return r.getPhotoUrl();
        }

        return null;
    }

    /**
     * Asks the model for its bitmap with a null argument; a null result means none is available,
     * and the caller then shows the placeholder.
     */
    protected Bitmap getPhoto() {
        if (this.data instanceof Review) {
            return ((Review) this.data).getPhoto(null);

        } else if (this.data instanceof Sighting) {
            return ((Sighting) this.data).getPhoto(null);
        }

        return null;
    }

    /**
     * Also remembers the bitmap weakly so getPhotoBitmap can return it; the Drawable overload
     * below leaves that reference untouched.
     */
    public void setPhoto(Bitmap b) {
        if (photo != null) {
            photo.setImageBitmap(b);
        }

        photoBitmap = new WeakReference<Bitmap>(b);
    }

    public void setPhoto(Drawable d) {
        if (photo != null) {
            photo.setImageDrawable(d);
        }
    }

    public Bitmap getPhotoBitmap() {
        return (photoBitmap != null) ? photoBitmap.get() : null;
    }

    public Item getItem() {
        if (this.data instanceof Review) {
            return ((Review) this.data).item;

        } else if (this.data instanceof Sighting) {
            return ((Sighting) this.data).item;
        }

        return null;
    }

    public Place getPlace() {
        if (this.data instanceof Review) {
            return ((Review) this.data).place;

        } else if (this.data instanceof Sighting) {
            return ((Sighting) this.data).place;
        }

        return null;
    }

    /**
     * Returns NaN when the data is neither a Review nor a Sighting.
     */
    public double getDistance() {
        if (this.data instanceof Review) {
            return ((Review) this.data).distance;

        } else if (this.data instanceof Sighting) {
            final Sighting s = (Sighting) this.data;
            return s.distance;
        }

        return Double.NaN;
    }

    protected int getPortraitLayoutId() {
        return portraitLayoutId;
    }

    /**
     * Inflates without attaching, so the card can add the root itself, centred horizontally and
     * wrapping its content. Subviews are looked up under card_view_parent. The control tab is
     * optional, but when it is present all three toggle buttons are expected and each gets this
     * card as its click listener. Setting initializedSubviews keeps setData from inflating again.
     */
    protected ViewGroup buildLayout(int id) {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final ViewGroup parentGroup = (ViewGroup) inflater.inflate(id, this, false);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL);
        this.addView(parentGroup, lp);

        final View group = findViewById(R.id.card_view_parent);

        photo = (ImageView) group.findViewById(R.id.photo);
        cardTitle = (TextView) group.findViewById(R.id.title);
        cardSubtitle = (TextView) group.findViewById(R.id.subtitle);
        recommendCount = (TextView) group.findViewById(R.id.count_recommend);
        distance = (TextView) group.findViewById(R.id.distance);

        tabRight = (ExpandablePanel) group
                .findViewById(R.id.controltab_right_ref);

        if (tabRight != null) {
            tabRight.setOnExpandListener(this);
            tabRightButton = (ImageView) tabRight
                    .findViewById(R.id.controltab_right_button);
            wantButton = (CheckedTextView) tabRight
                    .findViewById(R.id.controltab_want);
            triedButton = (CheckedTextView) tabRight
                    .findViewById(R.id.controltab_tried);
            lovedButton = (CheckedTextView) tabRight
                    .findViewById(R.id.controltab_loved);

            wantButton.setOnClickListener(this);
            triedButton.setOnClickListener(this);
            lovedButton.setOnClickListener(this);
        }

        initializedSubviews = true;

        return parentGroup;
    }

    /**
     * Drops the previous photo reference, then fills the card from a pooled MarkupStringBuilder
     * that is recycled at the end; each step clears the builder before use.
     */
    protected void configureForData() {

        photoBitmap = null;

        final MarkupStringBuilder msb = MarkupStringBuilder.obtain();

        if (this.data instanceof Review) {
            configureCard((Review) this.data, msb);
        } else if (this.data instanceof Sighting) {
            configureCard((Sighting) this.data, msb);
        }

        msb.recycle();
    }

    protected void configureCard(Sighting s, MarkupStringBuilder msb) {
        configureCard(s.currentReview, msb);
    }

    /**
     * While the list is flinging or an update is pending, the stored photo is not fetched and the
     * placeholder is shown; otherwise the model's bitmap is used if present. Example: if a fling
     * is under way, showingPlaceholderPhoto becomes true even when a photo is cached, and a later
     * transitionToPhoto fades that photo in.
     */
    protected void configureCard(Review r, MarkupStringBuilder msb) {
        msb.clear();
        msb.clearSpans();

        final ScrollController sc = this.scrollController.get();

        if (!sc.isFlinging() && !sc.hasPendingUpdate()) {
            final Bitmap b = getPhoto();

            if (b != null) {
                setPhoto(b);
            } else {
                setPhoto(defaultDrawableLarge);
            }

            showingPlaceholderPhoto = (b == null) ? true : false;

        } else {
            setPhoto(defaultDrawableLarge);
            showingPlaceholderPhoto = true;
        }

        photo.setOnClickListener(this);
        photo.setVisibility(View.VISIBLE);

        // The cross-fade drawable uses this view as its callback, so its animation frames redraw
        // the card; cross-fading starts disabled.
        if (transitionPhoto == null) {
            final CrossFadeDrawable d = new CrossFadeDrawable(defaultBitmapLarge, null);
            d.setGravity(Gravity.FILL);
            d.setCallback(this);
            d.setCrossFadeEnabled(false);
            transitionPhoto = d;
        }

        configureCardInfoBox(r, msb);
    }

    /**
     * Fills the counters and the toggle tab. Any of these optional views that the layout lacks is
     * skipped.
     */
    protected void configureCardInfoBox(Review r, MarkupStringBuilder msb) {

        configureCardItemPlace(r, msb);

        if (recommendCount != null) {
            msb.clear();
            msb.clearSpans();

            final CharSequence recommendText;

            // A Sighting supplies ready-made text, while a Review's ribbon count is formatted with
            // a plural resource. A negative count is treated as 0, so -2 gives the zero form.
            // Empty text hides the view.
            if (this.data instanceof Sighting) {
                final Sighting s = (Sighting) this.data;
                recommendText = s.recommendedText;

            } else {
                int ribbonsCount = (r.ribbonsCount > 0) ? r.ribbonsCount : 0;

                final Resources res = getContext().getResources();
                recommendText = res.getQuantityString(R.plurals.feed_card_num_loved,
                                                      ribbonsCount, ribbonsCount);
            }

            if (!TextUtils.isEmpty(recommendText)) {
                msb.append(recommendText);
                recommendCount.setText(msb);
                recommendCount.setVisibility(View.VISIBLE);

            } else {
                recommendCount.setVisibility(View.GONE);
            }
        }

        if (distance != null) {
            msb.clear();
            msb.clearSpans();

            // A null distance string hides the view; for data without a distance, getDistance
            // passes NaN.
            final String dist = LocationUtilities.distanceAsString(getDistance());
            if (dist != null) {
                msb.append(dist);
                distance.setText(msb);
                distance.setVisibility(View.VISIBLE);
            } else {
                distance.setVisibility(View.GONE);
            }
        }

        // The panel is collapsed without animation before the flags are applied, because
        // configureRightTab only swaps the handle icon while the panel is not expanded.
        if (tabRight != null) {
            collapseRightTab(false);
            // A Sighting supplies its own want/tried/loved flags, even with no current review.
            if (this.data instanceof Sighting) {
                configureRightTab((Sighting) this.data);
            } else {
                configureRightTab(getReview());
            }

            // Width is reset to WRAP_CONTENT on every configure.
            final ViewGroup.LayoutParams tlp = tabRight.getLayoutParams();
            tlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            tabRight.setLayoutParams(tlp);
        }
    }

    /**
     * Item and place names become link spans tagged ITEM_CLICK and PLACE_CLICK, which come back
     * through onLinkClicked. A null review leaves the title and subtitle unchanged.
     */
    protected void configureCardItemPlace(Review r, MarkupStringBuilder msb) {
        if (r != null) {
            if (r.item != null && !TextUtils.isEmpty(r.item.name)) {
                msb.clear();
                msb.clearSpans();
                msb.appendLink(r.item.name, this, ITEM_CLICK, true, darkLinkColor);
                cardTitle.setText(msb);

            } else {
                cardTitle.setText("<unknown>");
            }

            if (r.place != null && !TextUtils.isEmpty(r.place.name)) {
                msb.clear();
                msb.clearSpans();
                msb.append(atPlace).append(' ');
                msb.appendLink(r.place.name, this, PLACE_CLICK, true, darkLinkColor);

                cardSubtitle.setText(msb);
                // Only the subtitle gets LinkMovementMethod, which lets its link spans receive
                // taps and draws the faint highlight.
                cardSubtitle.setMovementMethod(LinkMovementMethod.getInstance());
                cardSubtitle.setHighlightColor(LINK_HIGHLIGHT_COLOR);

            } else {
                cardSubtitle.setText("");
            }
        }
    }

    public boolean isShowingPlaceholder() {
        return showingPlaceholderPhoto;
    }

    /**
     * Does nothing when there is no review or its bitmap is null, so the placeholder and
     * showingPlaceholderPhoto stay as they are.
     */
    public void transitionToPhoto() {
        final Review r = getReview();
        if (r != null) {
            transitionToPhoto(r.getPhoto(null));
        }
    }

    /**
     * Sets the bitmap as the end image of the shared cross-fade drawable, puts that drawable in
     * the photo view and runs a 175 ms transition. A null bitmap changes nothing.
     */
    public void transitionToPhoto(Bitmap b) {
        if (b != null) {
            photoBitmap = new WeakReference<Bitmap>(b);
        }

        if (b != null) {
            CrossFadeDrawable d = transitionPhoto;
            d.setEnd(b);
            setPhoto(d);
            d.startTransition(IMAGE_TRANSITION_DURATION);
            showingPlaceholderPhoto = false;
        }
    }

    /**
     * The phantom setters store the shared Boolean constants, which the identity checks in
     * phantomWant(), phantomTried() and phantomLoved() rely on.
     */
    public void setPhantomWant(boolean onOff) {
        phantomWant = (onOff) ? Boolean.TRUE : Boolean.FALSE;
    }

    public void setPhantomTried(boolean onOff) {
        phantomTried = (onOff) ? Boolean.TRUE : Boolean.FALSE;
    }

    public void setPhantomLoved(boolean onOff) {
        phantomLoved = (onOff) ? Boolean.TRUE : Boolean.FALSE;
    }

    public void clearPhantomState() {
        phantomWant = null;
        phantomTried = null;
        phantomLoved = null;
    }

    public void clearPhantomWant() {
        phantomWant = null;
    }

    public void clearPhantomTried() {
        phantomTried = null;
    }

    public void clearPhantomLoved() {
        phantomLoved = null;
    }

    /**
     * True only for an explicit TRUE override; both null and FALSE give false.
     */
    public boolean phantomWant() {
        return (phantomWant == Boolean.TRUE) ? true : false;
    }

    public boolean phantomTried() {
        return (phantomTried == Boolean.TRUE) ? true : false;
    }

    public boolean phantomLoved() {
        return (phantomLoved == Boolean.TRUE) ? true : false;
    }

    public void collapseRightTab(boolean animated) {
        if (tabRight != null) {
            tabRight.collapse(animated);
        }
    }

    /**
     * Passes r's flags through the phantom check below and tags the tab with r.
     */
    public void configureRightTab(Review r) {
        configureRightTab(r.wanted, r.tried, r.nommed);
        tabRight.setTag(r);
    }

    public void configureRightTab(Sighting s) {
        configureRightTab(s.wanted, s.tried, s.nommed);
        tabRight.setTag(s);
    }

    /**
     * Loved outranks tried, and tried outranks want, so only the highest-ranked true flag is
     * checked. Example: with no phantoms and both wanted and tried true, tried is checked, want is
     * unchecked and the handle shows the tried icon. If any phantom is set, all three flags come
     * from the phantoms instead.
     */
    public void configureRightTab(boolean wanted, boolean tried, boolean loved) {
        if (tabRight != null) {
            boolean usePhantom = (phantomWant != null || phantomTried != null
                                || phantomLoved != null);

            boolean w = (usePhantom) ? phantomWant() : wanted;
            boolean t = (usePhantom) ? phantomTried() : tried;
            boolean l = (usePhantom) ? phantomLoved() : loved;

            if (l) {
                wantButton.setChecked(false);
                triedButton.setChecked(false);
                lovedButton.setChecked(true);

            } else if (t) {
                wantButton.setChecked(false);
                triedButton.setChecked(true);
                lovedButton.setChecked(false);

            } else {
                wantButton.setChecked(w);
                triedButton.setChecked(t);
                lovedButton.setChecked(l);
            }

            // While expanded, the handle keeps the close icon set by onExpandStart; onCollapseEnd
            // runs this method again to show the state icon.
            if (!tabRight.isExpanded()) {
                if (l) {
                    tabRightButton.setImageResource(R.drawable.explorewant_loved_active);
                } else if (t) {
                    tabRightButton.setImageResource(R.drawable.explorewant_tried_active);
                } else if (w) {
                    tabRightButton.setImageResource(R.drawable.explorewant_want_active);
                } else {
                    tabRightButton.setImageResource(R.drawable.explorewant_want);
                }
            }
        }
    }

    @Override
    public void onCollapseStart(View panel, Animation animation) {
        // nothing to do
    }

    /**
     * After the tab closes, the handle icon and toggles are refreshed from the model and any
     * phantoms, and the handle is enabled again.
     */
    @Override
    public void onCollapseEnd(View panel, Animation animation) {
        if (panel == tabRight) {
            if (this.data instanceof Sighting) {
                configureRightTab((Sighting) this.data);
            } else {
                configureRightTab(getReview());
            }
        }

        if (tabRight != null) {
            tabRight.getHandle().setEnabled(true);
        }
    }

    /**
     * The handle stays disabled from expand start until onExpandEnd and shows the close icon in
     * the meantime.
     */
    @Override
    public void onExpandStart(View panel, Animation animation) {
        if (tabRight != null) {
            tabRight.getHandle().setEnabled(false);
        }

        if (panel == tabRight) {
            tabRightButton.setImageResource(R.drawable.explorewant_close);
        }
    }

    @Override
    public void onExpandEnd(View panel, Animation animation) {
        if (tabRight != null) {
            tabRight.getHandle().setEnabled(true);
        }
    }

    /**
     * The photo maps to SIGHTING_CLICK or REVIEW_CLICK depending on the data type, and the three
     * toggles map to WANT_CLICK, TRIED_CLICK and LOVED_CLICK; each event carries the card's data.
     * Any other view, or a photo click with other data, raises nothing.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int e = -1;

        final Object d;
        final int id = v.getId();

        if (v == photo) {
            if (this.data instanceof Sighting) {
                e = SIGHTING_CLICK;
                d = this.data;
            } else if (this.data instanceof Review) {
                e = REVIEW_CLICK;
                d = this.data;
            } else {
                return;
            }

        } else {
            switch (id) {
                case R.id.controltab_want:
                    e = WANT_CLICK;
                    d = this.data;
                    break;
                case R.id.controltab_tried:
                    e = TRIED_CLICK;
                    d = this.data;
                    break;
                case R.id.controltab_loved:
                    e = LOVED_CLICK;
                    d = this.data;
                    break;
                default:
                    return;
            }
        }

        if (e >= 0 && eventListener != null) {
            eventListener.onViewEvent(this, e, d);
        }
    }

    /**
     * The link's user data is the event constant set in configureCardItemPlace. ITEM_CLICK sends
     * the Item and PLACE_CLICK sends the Place, and nothing is sent when that object is null.
     */
    @Override
    public void onLinkClicked(Object userData) {
        if (userData instanceof Integer && eventListener != null) {
            final int e = ((Integer) userData).intValue();
            final FSObject item;

            if (e == ITEM_CLICK) {
                item = getItem();
            } else if (e == PLACE_CLICK) {
                item = getPlace();
            } else {
                item = null;
            }

            if (e >= 0 && item != null) {
                eventListener.onViewEvent(this, e, item);
            }
        }
    }

}
