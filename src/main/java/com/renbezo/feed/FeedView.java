/*
 * Binds one feed entry, either a Review or a Sighting, to a card layout: a header with avatar,
 * name, action text and icon, a photo or thumbnail, and a table of comment rows. setHost must be
 * called before setData, because configureForData runs configureCard, configureHeader and
 * configureComments in that order and each dereferences the weakly held host without a null check.
 * Strings, dimensions and a placeholder avatar are loaded once into static fields shared by every
 * instance. Taps on avatars, buttons, links and rows are turned into integer event codes and
 * passed, with the matching data object, to the inherited eventListener. Comment rows are rebuilt
 * when recycling, when a PersonReview finishes loading comments, and when a summary row is
 * expanded.
 */
package com.renbezo.feed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.renbezo.BaseActivity;
import com.renbezo.CardView;
import com.renbezo.R;
import com.renbezo.drawable.CrossFadeDrawable;
import com.renbezo.drawable.FastBitmapDrawable;
import com.renbezo.model.Action;
import com.renbezo.model.FeedReview;
import com.renbezo.model.FeedReviewEvent;
import com.renbezo.model.Notification;
import com.renbezo.model.Person;
import com.renbezo.model.PersonReview;
import com.renbezo.model.PersonWant;
import com.renbezo.model.Review;
import com.renbezo.model.ReviewComment;
import com.renbezo.model.ReviewCompliment;
import com.renbezo.model.Sighting;
import com.renbezo.util.DateUtilities;
import com.renbezo.util.MarkupStringBuilder;
import com.renbezo.util.ViewUtilities;
import com.renbezo.widget.ScrollController;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

/**
 * A custom view used for outlining the layout parameters of a feed entry. This
 * view also binds the feed data to this view for rendering purposes.
 *
 */
public class FeedView extends CardView {

    /**
     * Event codes passed as the second argument of eventListener.onViewEvent, picked by onClick
     * and onLinkClicked from the view or link that was tapped.
     */
    public static final int PERSON_CLICK = 8;
    public static final int GREAT_SHOT_CLICK = 9;
    public static final int GREAT_FIND_CLICK = 10;
    public static final int ADD_COMMENT_CLICK = 11;
    public static final int MORE_ACTIONS_CLICK = 12;
    public static final int NOTIFICATION_CLICK = 13;
    
    static final String TAG = "FeedView";
    static final int DEFAULT_TEXT_COLOR = 0xff000000;
        
    /**
     * Guards the one-time static initialization; the constructor reads and sets it only while
     * holding initLock, so concurrent constructions load the statics once.
     */
    protected static boolean initializedFV = false;

    // statics
    static CharSequence actionedTemplate;
    static CharSequence bestShotByTemplate;
    static CharSequence lastSpottedTemplate;
    static String greatShot;
    static String greatFind;
    static String userSays;
    static String usersSay;

    // Cache these bitmaps/drawables for default (placeholder) images
    static FastBitmapDrawable defaultDrawableSmall;
    /**
     * A 1x1 solid-color bitmap used as the placeholder avatar and as the start image of the avatar
     * cross-fade; it stays null if allocation fails.
     */
    static Bitmap defaultBitmapSmall;

    // Views
    CheckedTextView greatFindButton;
    CheckedTextView greatShotButton;
    View addComment;
    View commentSection;
    View moreActions;
    ImageView avatar;
    CrossFadeDrawable transitionAvatar;
    TextView hdrTitle;
    TextView hdrSubtitle;
    ImageView itemImage;
    ImageView actionIcon;
    View bestShot;

    // states
    boolean showingPlaceholderAvatar;

    /**
     * Zero-based list position; only the Popular sighting header uses it, showing position + 1 as
     * the ordinal.
     */
    int position;
    /**
     * Held weakly, but dereferenced with get() and no null check, so the host must outlive any
     * configure, click or link call made on this view.
     */
    WeakReference<FeedViewHost> host;

    /**
     * Returned by getPortraitLayoutId; it is a protected field, so a subclass can point it at a
     * different layout before inflation.
     */
    protected int portraitLayoutId = R.layout.feed_view;

    /**
     * Lets the owning screen decide whether profiles may open, whether the info box is shown, and
     * which date a review displays.
     */
    public interface FeedViewHost {

        public boolean shouldAllowShowProfile(int userId);
        public boolean cardsShowInfoBox();
        public Date reviewDisplayDate(Review r);
    }

    public FeedView(Context context) {
        this(context, null);
    }

    public FeedView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Only the first construction runs initialize; later ones see initializedFV set and skip
        // it.
        synchronized(initLock) {
            if (!initializedFV)
                initialize(context);
        }
    }

    static String commentsLoading;
    static String wanted;
    static String tried;
    static String loved;
    static String spotted;

    static int            ICON_LEFT_PAD;
    static int            BEST_SHOT_LEFT_MARGIN;
    
    @Override
    protected int getPortraitLayoutId() {return portraitLayoutId;}
    
    /**
     * Static initialization of commonly used assets.
     *
     * @param context the context to access the resource
     */
    protected static void initialize(Context context) {
        // The parent statics are loaded first; the templates below are CharSequences so that
        // TextUtils.expandTemplate can fill their placeholders without losing styling.
        CardView.initialize(context);
        
        actionedTemplate = context.getText(R.string.friend_actioned_it);
        bestShotByTemplate = context.getText(R.string.best_shot_by);
        lastSpottedTemplate = context.getText(R.string.last_spotted);
        userSays = context.getString(R.string.feed_user_says);
        usersSay = context.getString(R.string.feed_users_say);
        greatShot = context.getString(R.string.feed_great_shot);
        greatFind = context.getString(R.string.feed_great_find);
        commentsLoading = context.getString(R.string.loading_review_comments);
        wanted = context.getString(R.string.action_past_tense_want);
        tried = context.getString(R.string.action_past_tense_try);
        loved = context.getString(R.string.action_past_tense_love);
        spotted = context.getString(R.string.action_past_tense_spot);
        
        Resources res = context.getResources();
        ICON_LEFT_PAD = (int) res.getDimension(R.dimen.comment_icon_left_pad);
        
        try {
            defaultBitmapSmall = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            // Density 160 marks the bitmap as medium density, so the single pixel is scaled like
            // other mdpi resources before it is stretched to fill the avatar.
            defaultBitmapSmall.setDensity(160);
            defaultBitmapSmall.eraseColor(0xffece9df);
            defaultDrawableSmall = new FastBitmapDrawable(defaultBitmapSmall);
        } catch (java.lang.OutOfMemoryError oome) {
            Log.e(TAG, "Decoding default image backgrounds failed!", oome);
        }

        initializedFV = true;
    }

    public void setHost(FeedViewHost _host) {
        // Only a weak reference is kept, so this view does not keep the host alive.
        host = new WeakReference<FeedViewHost>(_host);
    }

    /**
     * Set the feed entry data into the view for rendering.
     *
     * @param obj the feed data object
     * @param pos the feed item position ordinal
     */
    public void setData(Object obj, int pos) {
        position = pos;
        // position is stored before super.setData, because configuring for the new data may read
        // it for the ordinal.
        super.setData(obj);
    }

    /**
     * Recycle this feed view instance and release its references. Note that
     * this is overridden to handle special cleanup of comment rows and 
     * transition drawables.
     */
    @Override
    public void recycle() {
        // Besides the parent cleanup, the state that configureComments and configureHeaderAvatar
        // leave behind is reset here, so a reused view starts with an empty comment table, enabled
        // buttons and a fresh avatar transition.
        super.recycle();
        
        View group;
        // The comments section exists only after its ViewStub has been inflated, so a card that
        // never showed comments has nothing to clear.
        group = findViewById(R.id.comments_section);
        if(group != null) {
            TableLayout table = (TableLayout) group.findViewById(R.id.comments_table);
            table.removeAllViews();
        }

        if(addComment != null)
            addComment.setEnabled(true);
        if(moreActions != null)
            moreActions.setEnabled(true);
        if (greatShotButton != null)
            greatShotButton.setEnabled(true);
        if (greatFindButton != null)
            greatFindButton.setEnabled(true);
        if (transitionAvatar != null)
            transitionAvatar.resetTransition();

        if (avatar != null) {
            ViewUtilities.recycleBitmaps(avatar);
            ViewUtilities.unbindViewReferences(avatar);
        }
        
        // Reset to zero so a stale ordinal is not shown if the view is rebound without setData.
        position = 0;
    }

    public View getGreatShotButton() {
        return greatShotButton;
    }

    public View getGreatFindButton() {
        return greatFindButton;
    }
    
    protected ViewGroup buildLayout(int resource) {
        // After the parent inflates the layout, the header subviews are cached once so that
        // configure calls do not look them up again.
        ViewGroup layout = super.buildLayout(resource);
        View group = findViewById(R.id.header_group_ref);
        if (group != null) {
            hdrTitle = (TextView) group.findViewById(R.id.title);
            hdrSubtitle = (TextView) group.findViewById(R.id.subtitle);
            avatar = (ImageView) group.findViewById(R.id.avatar_image);
            actionIcon = (ImageView) group.findViewById(R.id.action_icon);
            // Title and avatar taps both go to onClick, which reports PERSON_CLICK.
            hdrTitle.setOnClickListener(this);
            avatar.setOnClickListener(this);
        }
        itemImage = (ImageView) layout.findViewById(R.id.item_image);
        initializedSubviews = true;
        return layout;
    }
    
    protected void configureForData() {
        // Clearing the cached photo reference keeps getPhotoBitmap from returning the previous
        // entry's bitmap.
        photoBitmap = null;
        // One builder is shared by the three configure steps; each step clears its text and spans
        // first, and it is returned to its pool only after all three have finished.
        MarkupStringBuilder msb = MarkupStringBuilder.obtain();
        if(data instanceof Review) {
            Review r = (Review) data;
            configureCard(r, msb);
            configureHeader(r, msb);
            configureComments(r, msb);
        } else if (data instanceof Sighting) {
            Sighting s = (Sighting) data;
            configureCard(s, msb);
            configureHeader(s, msb);
            configureComments(s, msb);
        }
        msb.recycle();
    }

    boolean isSimpleAction(Review r) {
        boolean isSimple = false;
        if (r instanceof FeedReviewEvent) {
            FeedReviewEvent fre = (FeedReviewEvent) r;
            // A simple action is a FeedReviewEvent that is not a spot and has both a subject and a
            // verb; such a card shows the small item image, names the subject rather than the
            // review author, and hides comments.
            isSimple = !fre.isSpot && fre.subject != null && fre.verb != null;
        }
        return isSimple;
    }

    public void setPhoto(Bitmap b) {
        // For simple actions the photo goes into the small itemImage; every other case uses the
        // parent's large photo view.
        if (data instanceof Review && isSimpleAction((Review) data)) {
            if (itemImage != null)
                itemImage.setImageBitmap(b);
        } else super.setPhoto(b);
    }

    public void setPhoto(Drawable d) {
        if (data instanceof Review && isSimpleAction((Review) data)) {
            if (itemImage != null)
                itemImage.setImageDrawable(d);
        } else super.setPhoto(d);
    }

    String getUserName() {
        if (data instanceof Review) {
            Review r = (Review) data;
            // The person on a simple action is the event subject, elsewhere the review author; a
            // Sighting uses the author of its current review, and null is returned when none is
            // known.
            if (isSimpleAction(r)) return ((FeedReviewEvent) r).subject.name;
            else if (r.user != null) return r.user.name;
        } else if(data instanceof Sighting) {
            Sighting s = (Sighting) data;
            if(s.currentReview != null && s.currentReview.user != null)
                return s.currentReview.user.name;
        }
        return null;
    }

    public boolean hasUserAvatarCached() {
        if (data instanceof Review) {
            Review r = (Review) data;
            if (isSimpleAction(r))
                return ((FeedReviewEvent) r).subject.hasAvatarCached();
            else if (r.user != null)
                return r.user.hasAvatarCached();
        } else if(data instanceof Sighting) {
            Sighting s = (Sighting) data;
            if(s.currentReview != null && s.currentReview.user != null)
                return s.currentReview.user.hasAvatarCached();
        }
        return false;
    }

    public String getUserAvatarUrl() {
        if (data instanceof Review) {
            Review r = (Review) data;
            if (isSimpleAction(r))
                return ((FeedReviewEvent) r).subject.avatarUrl;
            else if (r.user != null)
                return r.user.avatarUrl;
        } else if(data instanceof Sighting) {
            Sighting s = (Sighting) data;
            if(s.currentReview != null && s.currentReview.user != null)
                return s.currentReview.user.avatarUrl;
        }
        return null;
    }

    Bitmap getUserAvatar(Bitmap defaultImage) {
        if (data instanceof Review) {
            Review r = (Review) data;
            if (isSimpleAction(r))
                return ((FeedReviewEvent) r).subject.getAvatarImage(defaultImage);
            else if (r.user != null)
                return r.user.getAvatarImage(defaultImage);
        } else if(data instanceof Sighting) {
            Sighting s = (Sighting) data;
            if(s.currentReview != null && s.currentReview.user != null)
                return s.currentReview.user.getAvatarImage(defaultImage);
        }
        return null;
    }

    Object getUserOrPerson() {
        Person person = null;
        if (data instanceof Review) {
            Review r = (Review) data;
            // For a Sighting the actor wins over the current review's author, matching the header
            // that configureHeader(Sighting) builds when an actor is present.
            person = isSimpleAction(r) ? ((FeedReviewEvent) r).subject : r.user;
        } else if (data instanceof Sighting) {
            Sighting s = (Sighting) data;
            if (s.actor != null) return s.actor;
            else if (s.currentReview != null && s.currentReview.user != null) return s.currentReview.user;
        }
        return person;
    }

    String verbToPastTense(Action verb) {
        String action = null;
        // Only TRIED, WANT and LOVED map to words; any other verb leaves action null so callers
        // can choose a fallback.
        switch (verb) {
            case TRIED:     action = tried;         break;
            case WANT:      action = wanted;        break;
            case LOVED:     action = loved;         break;
        }
        return action;
    }

    String getAction(Review r) {
        String action = null;
        if (isSimpleAction(r)) {
            FeedReviewEvent fre = (FeedReviewEvent) r;
            action = verbToPastTense(fre.verb);
            // A simple action whose verb has no word, for example a spot verb, is shown as tried.
            if (action == null) action = tried;
        } else if (r instanceof FeedReviewEvent) {
            FeedReviewEvent fre = (FeedReviewEvent) r;
            String additionalAction = verbToPastTense(fre.verb);
            if (additionalAction != null) {
                // A non-simple event that also carries a mapped verb shows both words through the
                // two-action template, e.g. verb LOVED gives it the loved and spotted words; with
                // no mapped verb only spotted is used.
                action = getContext().getString(R.string.action_past_tense_two_actions, additionalAction, spotted);
            } else action = spotted;
        } else if ("loved".equals(r.creatorAction)) {
            action = getContext().getString(R.string.action_past_tense_two_actions, loved, spotted);
        } else if ("spotted".equals(r.creatorAction)) {
            action = getContext().getString(R.string.action_past_tense_two_actions, tried, spotted);
        } else {
            action = spotted;
        }
        return action;
    }

    String getAction(Sighting s) {
        String act = s.actorAction;
        // "nommed" maps to loved and "wanted" to wanted; any other value, including null, falls
        // through to tried.
        return "nommed".equals(act) ? loved : "wanted".equals(act) ? wanted : tried;
    }

    Date getActionDate(Review r) {
        if (isSimpleAction(r)) {
            FeedReviewEvent fre = (FeedReviewEvent) r;
            // A simple action uses its own verbDate when present; otherwise the host decides which
            // date to show for the review.
            if (fre.verbDate != null) return fre.verbDate;
        }
        return host.get().reviewDisplayDate(r);
    }

    protected void configureCard(Review r, MarkupStringBuilder msb) {
        super.configureCard(r, msb);

        if (isSimpleAction(r)) {
            // Simple actions swap the large photo for the small item image, and only then is that
            // image made clickable, leading to onClick's item-image branch.
            photo.setVisibility(View.GONE);
            itemImage.setVisibility(View.VISIBLE);
            itemImage.setOnClickListener(this);
        } else {
            photo.setVisibility(View.VISIBLE);
            itemImage.setVisibility(View.GONE);
        }

        if (r instanceof FeedReview && ((FeedReview) r).isTopReview) {
            // The stub is found only the first time; inflate replaces it with the inflated view,
            // so later calls get null and reuse the cached bestShot.
            ViewStub stub = (ViewStub) findViewById(R.id.feed_bestshot_stub);
            if (stub != null) bestShot = stub.inflate();
            if (bestShot != null)
                bestShot.setVisibility(View.VISIBLE);
        } else if (bestShot != null) bestShot.setVisibility(View.GONE);
        
        // If we should hide the card info box, then hide all elements related
        // to its existence: the right tab and the card shadow.
        if (!host.get().cardsShowInfoBox()) {
            // When the host hides the info box, the right tab and card shadow are hidden with it,
            // so no leftover frame is drawn.
            View v = findViewById(R.id.info_box_ref);
            if (v != null) v.setVisibility(View.GONE);
            if (tabRight != null) tabRight.setVisibility(View.GONE);
            
            v = findViewById(R.id.card_shadow);
            if(v != null)
                v.setVisibility(View.GONE);
        } else {
            // Give the whole info box a click event.
            View v = findViewById(R.id.info_box_ref);
            // With the info box shown, a tap anywhere on it is reported the same way as a tap on
            // the item image.
            if (v != null) v.setOnClickListener(this);
        }
    }

    void configureHeader(Review r, MarkupStringBuilder msb) {
        msb.clear();
        msb.clearSpans();

        // The bitmap is requested with a null default, so configureHeaderAvatar falls back to the
        // placeholder drawable when nothing is cached yet.
        configureHeaderAvatar(getUserAvatar(null));

        // The ordinal is only for Popular sightings; this and the other header paths hide it
        // because views are reused across entry types.
        findViewById(R.id.ordinal).setVisibility(View.GONE);

        String name = getUserName();
        if(!TextUtils.isEmpty(name))
            hdrTitle.setText(name);
        else
            hdrTitle.setText("");
        
        int personId;
        // This reads r.user.uid directly, so a non-simple review reaching this method must have a
        // user.
        if(isSimpleAction(r))
            personId = ((FeedReviewEvent)r).subject.uid;
        else
            personId = r.user.uid;
        
        // The same host check enables or disables both tap targets, so a person whose profile may
        // not be shown gets no clickable name or avatar.
        hdrTitle.setEnabled(host.get().shouldAllowShowProfile(personId));
        avatar.setEnabled(host.get().shouldAllowShowProfile(personId));

        avatar.setOnClickListener(this);

        // The action word and date are computed here, but msb is still owned by configureForData,
        // which recycles it later.
        configureHeaderAction(getAction(r), getActionDate(r), msb);
    }

    // Note that msb cleanup is the responsibility of the caller.
    void configureHeaderAction(String action, Date actionDate, MarkupStringBuilder msb) {
        // The subtitle is the action template filled with the action word, followed by a space and
        // a relative time only when a date is known.
        msb.append(TextUtils.expandTemplate(actionedTemplate, action));
        if (actionDate != null) {
            msb.append(' ');
            msb.append(DateUtilities.getRelativeTimeSpanString(actionDate.getTime()));
        }
        hdrSubtitle.setText(msb);

        int resId;
        // The icon is picked by comparing the action text against fixed words; any text containing
        // "loved" gets the large loved icon, and every other value, including null, gets the tried
        // icon.
        if ("wanted".equals(action)) {
            resId = R.drawable.icon_want;
        } else if ("tried".equals(action) || "spotted".equals(action)) {
            resId = R.drawable.icon_tried;
        } else if ("nommed".equals(action)) {
            resId = R.drawable.icon_loved_large;
        } else if (action != null && action.contains("loved")) {
            resId = R.drawable.icon_loved_large;
        } else resId = R.drawable.icon_tried;

        if (resId != -1) {
            actionIcon.setImageResource(resId);
            actionIcon.setVisibility(View.VISIBLE);
        } else actionIcon.setVisibility(View.GONE);
    }

    void configureHeaderAvatar(Bitmap avatarImage) {
        // The cross-fade drawable is built once per view, starting from the placeholder bitmap
        // with no end image; transitionToAvatar sets the end later, and recycle only resets it.
        if (transitionAvatar == null) {
            CrossFadeDrawable fade = new CrossFadeDrawable(defaultBitmapSmall, null);
            fade.setGravity(Gravity.FILL);
            fade.setCallback(this);
            fade.setCrossFadeEnabled(false);
            transitionAvatar = fade;
        }
        avatar.setVisibility(View.VISIBLE);
        showingPlaceholderAvatar = false;

        // Show placeholder avatar if fling or pending update
        ScrollController sc = scrollController.get();
        // While the list is flinging or an update is pending, the placeholder is always shown even
        // if a bitmap is available, and the flag tells the caller to fade in the real avatar
        // afterwards.
        if (sc.isFlinging() || sc.hasPendingUpdate()) {
            avatar.setImageDrawable(defaultDrawableSmall);
            showingPlaceholderAvatar = true;
        } else {
            Bitmap b = avatarImage;
            if (b != null) avatar.setImageBitmap(b);
            else avatar.setImageDrawable(defaultDrawableSmall);
            // Without a bitmap the placeholder is shown and the flag set, so transitionToAvatar
            // can replace it once the image arrives.
            showingPlaceholderAvatar = (b == null);
        }
    }

    void configureHeader(Sighting s, MarkupStringBuilder msb) {
        // A sighting with both an actor and an action gets a person header using the actor's name,
        // avatar and action date; note that only the title's enabled state is set in this branch.
        if(s.actor != null && s.actorAction != null) {
            msb.clear();
            msb.clearSpans();

            Person actor = s.actor;
            configureHeaderAvatar(actor.getAvatarImage(null));

            findViewById(R.id.ordinal).setVisibility(View.GONE);

            String name = actor.name;
            if(!TextUtils.isEmpty(name))
                hdrTitle.setText(name);
            else
                hdrTitle.setText("");
            
            hdrTitle.setEnabled(host.get().shouldAllowShowProfile(actor.uid));

            configureHeaderAction(getAction(s), s.actorActionDate, msb);
        } else if (s.subType == Sighting.SightingType.Popular) {
            msb.clear();
            msb.clearSpans();

            avatar.setVisibility(View.GONE);

            TextView ordinal = (TextView) findViewById(R.id.ordinal);
            if (ordinal != null) {
                ordinal.setVisibility(View.VISIBLE);
                ordinal.setText(Integer.toString(position+1));
            }

            String name = getUserName();
            hdrTitle.setText(TextUtils.isEmpty(name) ? "" :
                TextUtils.expandTemplate(bestShotByTemplate, name));

            // This reads currentReview.user directly, so a Popular sighting must carry a review
            // with a user.
            int personId = s.currentReview.user.uid;
            hdrTitle.setEnabled(host.get().shouldAllowShowProfile(personId));
            avatar.setEnabled(host.get().shouldAllowShowProfile(personId));
            avatar.setOnClickListener(this);

            Date date = s.lastReviewAt;
            // Without a last-review date the subtitle is not set here, and the action icon is
            // hidden in either case.
            if (date != null) {
                CharSequence timeSpan = DateUtilities.getRelativeTimeSpanString(date.getTime());
                hdrSubtitle.setText(TextUtils.expandTemplate(lastSpottedTemplate, timeSpan));
            }
            actionIcon.setVisibility(View.GONE);
        } else configureHeader(s.currentReview, msb);
    }

    public void refreshComments() {
        // Called from outside to rebuild the comment rows for the current review with a fresh
        // builder, which is recycled afterwards.
        MarkupStringBuilder msb = MarkupStringBuilder.obtain();
        configureComments(getReview(), msb);
        msb.recycle();
    }

    void configureComments(Review r, MarkupStringBuilder msb) {
        // Simple actions never show comments, so the section is hidden and no comment loading is
        // started.
        if(isSimpleAction(r)) {
            View group = findViewById(R.id.comments_section);
            if(group != null)
                group.setVisibility(View.GONE);
            return;
        }
        msb.clear();
        msb.clearSpans();
        if (data instanceof PersonReview) {
            // The handler is created lazily, and only on a thread that has a Looper; its message
            // callback rebuilds the comment rows once a PersonReview has loaded its comments.
            if (handler == null && Looper.myLooper() != null) {
                handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        MarkupStringBuilder msb = MarkupStringBuilder.obtain();
                        loadCommentsSection(getReview(), msb);
                        msb.recycle();
                    }
                };
            }
            PersonReview pr = (PersonReview) data;
            // Message 0 is the completion signal sent back to this view's handler; without a
            // Looper, null is passed and no rebuild follows.
            pr.loadComments(handler != null ? handler.obtainMessage(0) : null);
        }
        ViewStub stub = (ViewStub) findViewById(R.id.comments_section_stub);
        // The comments section is inflated from its stub on first use only; later calls find it
        // directly by its id.
        if (stub != null) stub.inflate();
        View group = findViewById(R.id.comments_section);
        if(group != null) {
            group.setVisibility(View.VISIBLE);
            // For PersonWant data the existing table rows are not rebuilt here, though the buttons
            // below are still bound.
            if (!(data instanceof PersonWant))
                loadCommentsSection(r, msb);
            greatShotButton = (CheckedTextView) group.findViewById(R.id.great_shot);
            greatFindButton = (CheckedTextView) group.findViewById(R.id.great_find);
            // The review is stored as each button's tag, and the compliment buttons show its
            // greatShot and greatFind state as checked.
            greatShotButton.setTag(r);
            greatFindButton.setTag(r);

            greatShotButton.setChecked(r.greatShot);
            greatFindButton.setChecked(r.greatFind);

            greatShotButton.setOnClickListener(this);
            greatFindButton.setOnClickListener(this);
            
            // Buttons are re-enabled on every bind, matching recycle.
            greatShotButton.setEnabled(true);
            greatFindButton.setEnabled(true);

            addComment = group.findViewById(R.id.add_comment);
            addComment.setTag(r);
            addComment.setOnClickListener(this);

            moreActions = group.findViewById(R.id.more_actions_button);
            moreActions.setTag(r);
            moreActions.setOnClickListener(this);
        }
    }

    void configureComments(Sighting s, MarkupStringBuilder msb) {
        // Only Latest sightings with a current review show comments, using that review; other
        // sightings hide the section.
        if (s.subType == Sighting.SightingType.Latest && s != null &&
            s.currentReview != null) configureComments(s.currentReview, msb);
        else {
            View group = findViewById(R.id.comments_section);
            if(group != null) group.setVisibility(View.GONE);
        }
    }

    void loadCommentsSection(final Review review, MarkupStringBuilder msb) {
        msb.clear();
        msb.clearSpans();

        View group = findViewById(R.id.comments_section);
        // Rows can only be built after configureComments has inflated the section; before that
        // this does nothing.
        if (group == null) return;

        TableLayout table = (TableLayout) group.findViewById(R.id.comments_table);
        Context ctx = getContext();

        table.removeAllViews();
        // Column 1 holds the text, so marking it shrinkable lets long comments wrap instead of
        // pushing the row past the table width.
        table.setColumnShrinkable(1, true);

        View row;
        TableLayout.LayoutParams rowLP;

        // Notification rows always come first, whether or not comments are still loading.
        if (review instanceof FeedReview && ((FeedReview) review).notifications != null) {
            FeedReview fr = (FeedReview) review;

            int len = fr.notifications.size();
            for (int i=0; i<len; i++) {
                Notification n = fr.notifications.get(i);
                row = createNotificationRow(n, msb);
                rowLP = new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                rowLP.setMargins(0, DP(6), 0, DP(4));
                table.addView(row, rowLP);
            }
        }

        // While comments load and at least one exists, a single centered placeholder row replaces
        // the note, comments and compliments; e.g. a count of 3 is formatted into the loading
        // string.
        if(review.commentsLoading && review.commentsCount > 0) {
            TableRow tr = new TableRow(ctx);
            TextView tv = new TextView(ctx);
            tv.setText(String.format(commentsLoading, review.commentsCount));
            tv.setTextSize(12);
            tv.setTextColor(Color.DKGRAY);
            tv.setGravity(Gravity.CENTER);
            tr.addView(tv, new TableRow.LayoutParams(
                    TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            table.addView(tr);
        } else {
            // Add review note as the first comment, if available
            if(review.note != null && review.note.length() > 0) {
                // The review's own note is shown as the first comment under its author's name;
                // with no author the name is null and the id is -1.
                row = createCommentRow(review.note, review.user != null ? review.user.name : null,
                    (review.user != null ? review.user.uid : -1), msb);
                rowLP = new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.WRAP_CONTENT);
                rowLP.setMargins(0, DP(6), 0, DP(4));
                table.addView(row, rowLP);
            }
            
            // Add all other comments
            int len = review.comments != null ? review.comments.size() : 0;
            // Comments follow in list order; a null list counts as zero.
            for(int i = 0; i < len; i++) {
                ReviewComment comment = review.comments.get(i);
                row = createCommentRow(comment.text, comment.personName, comment.personId, msb);
                rowLP = new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.WRAP_CONTENT);
                rowLP.setMargins(0, DP(6), 0, DP(4));
                table.addView(row, rowLP);
            }

            // Add great shots and finds as the last comments, if available
            if (review instanceof FeedReview) {
                FeedReview ffr = (FeedReview) review;

                // Great shots, then great finds, close the list, each as one row and only when
                // non-empty.
                if (ffr.greatShots != null && ffr.greatShots.size() > 0) {
                    row = createGreatShotFindRow(ffr.greatShots, true, true, msb);
                    rowLP = new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.MATCH_PARENT,
                        TableLayout.LayoutParams.WRAP_CONTENT);
                    rowLP.setMargins(0, DP(6), 0, DP(4));
                    table.addView(row, rowLP);
                }

                if (ffr.greatFinds != null && ffr.greatFinds.size() > 0) {
                    row = createGreatShotFindRow(ffr.greatFinds, false, true, msb);
                    rowLP = new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.MATCH_PARENT,
                        TableLayout.LayoutParams.WRAP_CONTENT);
                    rowLP.setMargins(0, DP(6), 0, DP(4));
                    table.addView(row, rowLP);
                }
            }

        }
    }

    /**
     * Builds a heart-icon row naming who sent a compliment; with summarize set and more than five
     * people, the names are replaced by a count link, e.g. 7 people gives the plural count string,
     * while 5 people are listed by name.
     */
    TableRow createGreatShotFindRow(List<ReviewCompliment> data, boolean isGreatShot, boolean summarize, MarkupStringBuilder msb) {
        Context ctx = getContext();
        TableRow row = new TableRow(ctx);

        msb.clear();
        msb.clearSpans();

        ImageView icon = new ImageView(ctx);
        icon.setImageResource(R.drawable.heart_12px);
        icon.setPadding(ICON_LEFT_PAD, DP(7), 0, 0);

        TableRow.LayoutParams lp = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        row.addView(icon, lp);

        final int num = data.size();
        boolean isSummary = false;

        if (num > 5 && summarize) {
            isSummary = true;
            String nPeople = getResources().getQuantityString(R.plurals.feed_card_num_loved, num, num);
            msb.appendLink(nPeople, null, null, true, lightLinkColor);
            // The summary row is clickable, and its key_extra id and Action tag let onClick know
            // which list to expand in place.
            row.setOnClickListener(this);
            row.setId(R.id.key_extra);
            row.setTag(isGreatShot ? Action.GREATSHOT : Action.GREATFIND);
        } else {
            for (int i=0; i<num; i++) {
                ReviewCompliment rc = data.get(i);
                if (rc.personName != null) {
                    // A separator is added only after at least one name has been written, so
                    // skipping a null first name leaves no leading comma.
                    if (i > 0 && msb.length() > 0) msb.append(", ");
                    appendPerson(msb, rc.personName, rc.personId, true);
                }
            }
        }
        // The verb agrees with the list size, not the number of names actually shown: more than
        // one entry uses the plural form.
        msb.append(' ').append(num > 1 ? usersSay : userSays).append(' ');
        msb.append(isGreatShot ? greatShot : greatFind);

        TextView tv = new TextView(ctx);
        tv.setText(msb);
        tv.setTextSize(12f);
        tv.setTextColor(DEFAULT_TEXT_COLOR);
        tv.setHighlightColor(darkLinkColor);
        int pad = DP(4);
        tv.setPadding(pad, pad, pad, pad);
        // Link handling is left off on the summary row, since its tap is meant for the row's own
        // click listener rather than for link spans.
        if (!isSummary) tv.setMovementMethod(LinkMovementMethod.getInstance());
        row.addView(tv);
        row.setBackgroundResource(R.drawable.comment_bg);

        return row;
    }

    /**
     * Replaces a tapped summary row with the full list of names at the same index, keeping its
     * layout params and so its margins.
     */
    void expandSummaryRow(View row, boolean isGreatShot) {
        View group = findViewById(R.id.comments_section);
        if (group == null) return;

        boolean found = false;
        int index;
        TableLayout table = (TableLayout) group.findViewById(R.id.comments_table);
        int count = table.getChildCount();
        // The row is matched by identity; if it is no longer in the table, nothing changes.
        for (index=0; index<count; index++) {
            if (row == table.getChildAt(index)) {
                found = true;
                break;
            }
        }
        if (!found || index < 0) return;

        Review review = getReview();
        if (!(review instanceof FeedReview)) return;

        FeedReview ffr = (FeedReview) review;

        TableRow newRow = null;
        MarkupStringBuilder msb = MarkupStringBuilder.obtain();
        // If greatShot is false or there are no great shots, the great finds list is expanded
        // instead.
        if (isGreatShot && ffr.greatShots != null && ffr.greatShots.size() > 0) {
            newRow = createGreatShotFindRow(ffr.greatShots, true, false, msb);
        } else if (ffr.greatFinds != null && ffr.greatFinds.size() > 0) {
            newRow = createGreatShotFindRow(ffr.greatFinds, false, false, msb);
        }
        msb.recycle();

        if (newRow != null) {
            TableLayout.LayoutParams rowLP = (TableLayout.LayoutParams) row.getLayoutParams();
            table.removeViewAt(index);
            table.addView(newRow, index, rowLP);
        }
    }

    /**
     * Builds a two-cell row: a comment icon, then the author's name, bold and linked when the
     * profile may be shown, a space, and the comment text.
     */
    View createCommentRow(String comment, String personName, int personId, MarkupStringBuilder msb) {
        Context ctx = getContext();
        TableRow row = new TableRow(ctx);

        msb.clear();
        msb.clearSpans();

        ImageView commentIcon = new ImageView(ctx);
        commentIcon.setImageResource(R.drawable.comment_12px);
        commentIcon.setPadding(ICON_LEFT_PAD, DP(7), 0, 0);
        row.addView(commentIcon);

        TextView tv = new TextView(ctx);
        appendPerson(msb, personName, personId, true);
        msb.append(' ').append(comment);
        tv.setText(msb);
        tv.setTextSize(12f);
        tv.setTextColor(DEFAULT_TEXT_COLOR);
        tv.setHighlightColor(darkLinkColor);
        int pad = DP(4);
        tv.setPadding(pad, pad, pad, pad);
        // Give the text a subtle white shadow.
        tv.setShadowLayer(0.1f, 0, 1, 0xffffffff);
        // LinkMovementMethod makes the name link clickable, routing taps to onLinkClicked with the
        // person id.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        row.addView(tv);
        row.setBackgroundResource(R.drawable.comment_bg);

        return row;
    }

    /**
     * Unlike comment rows, the TextView itself is the row; its key_url id and Notification tag
     * make onClick report NOTIFICATION_CLICK with that notification.
     */
    View createNotificationRow(Notification notification, MarkupStringBuilder msb) {
        Context ctx = getContext();

        msb.clear();
        msb.clearSpans();

        TextView tv = new TextView(ctx);
        msb.append(notification.text);
        tv.setText(msb);
        tv.setTextSize(12f);
        tv.setTextColor(getResources().getColorStateList(R.color.control_tab_text));
        int pad = DP(10);
        tv.setPadding(pad, pad, pad, pad);
        tv.setShadowLayer(0.1f, 0, 1, 0xffffffff);

        Drawable d = BaseActivity.addSelectState(getResources().getDrawable(R.drawable.triangular_bullet));
        // The bullet drawn at the end of the text is tinted by multiplying its colors with a fixed
        // brown.
        d.setColorFilter(0xff5a4f43, PorterDuff.Mode.MULTIPLY);
        tv.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
        tv.setCompoundDrawablePadding(6);

        View row = tv;
        row.setId(R.id.key_url);
        row.setTag(notification);
        row.setOnClickListener(this);

        row.setBackgroundResource(R.drawable.comment_bg);

        return row;
    }

    /**
     * When the host allows the profile, the name becomes a link whose user data is the person id,
     * later delivered to onLinkClicked; otherwise it is plain bold text, and a null name appends
     * nothing.
     */
    public MarkupStringBuilder appendPerson(MarkupStringBuilder msb, String personName, int personId, boolean bold) {
        if (personName != null) {
            if (host.get().shouldAllowShowProfile(personId)) {
                msb = msb.appendLink(personName, this, personId, bold, lightLinkColor);
            } else msb = msb.appendBold(personName);
        }
        return msb;
    }

    public boolean hasPhotoCached() {
        Review r = getReview();
        if (r == null) return false;
        // Simple actions use the 90-pixel thumbnail for the cache check, URL and bitmap, so these
        // methods match what setPhoto shows.
        return isSimpleAction(r) ? r.hasThumb90Cached() : r.hasPhotoCached();
    }

    public String getPhotoUrl() {
        Review r = getReview();
        if (r == null) return null;
        return isSimpleAction(r) ? r.getThumb90Url() : r.getPhotoUrl();
    }

    protected Bitmap getPhoto() {
        Bitmap bitmap = null;
        if (data instanceof Review) {
            Review r = (Review) data;
            bitmap = isSimpleAction(r) ? r.getThumb90(null) : r.getPhoto(null);
        } else if (data instanceof Sighting) {
            bitmap = ((Sighting) data).getPhoto(null);
        }
        return bitmap;
    }

    public Bitmap getPhotoBitmap() {
        // Simple actions never expose the large photo bitmap; a null review counts as not simple.
        return !isSimpleAction(getReview()) && photoBitmap != null ? photoBitmap.get() : null;
    }

    public void transitionToPhoto() {
        Review r = getReview();
        if (r == null) return;
        // The review's thumbnail or photo is passed to the parent's transition, using the same
        // choice as the photo methods above.
        transitionToPhoto(isSimpleAction(r) ? r.getThumb90(null) : r.getPhoto(null));
    }

    public boolean isShowingAvatarPlaceholder() {
        return showingPlaceholderAvatar;
    }

    public void transitionToAvatar() {
        // A sighting with an actor fades to the actor's avatar, matching the header built for it;
        // otherwise the subject or author avatar is used.
        if (data instanceof Sighting && ((Sighting) data).actor != null) {
            Person actor = ((Sighting) data).actor;
            transitionToAvatar(actor.getAvatarImage(null));
        } else transitionToAvatar(getUserAvatar(null));
    }

    public void transitionToAvatar(Bitmap b) {
        // Nothing happens until a bitmap exists and configureHeaderAvatar has created the
        // cross-fade.
        if (b != null && transitionAvatar != null) {
            CrossFadeDrawable d = transitionAvatar;
            d.setEnd(b);
            avatar.setImageDrawable(d);
            // The placeholder fades into the real avatar over 175 ms, after which the placeholder
            // flag is cleared.
            d.startTransition(175);
            showingPlaceholderAvatar = false;
        }
    }

    /**
     * Maps the tapped view to an event code and payload; views that match no branch, or a missing
     * listener, fall back to the parent's handling.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        int id = v.getId();
        Object evData = null;
        int e = -1;

        if (v == avatar || v == hdrTitle) {
            e = PERSON_CLICK;
            evData = getUserOrPerson();
        } else if (v == greatShotButton) {
            e = GREAT_SHOT_CLICK;
            evData = getReview();
        } else if (v == greatFindButton) {
            e = GREAT_FIND_CLICK;
            evData = getReview();
        } else if (id == R.id.add_comment) {
            e = ADD_COMMENT_CLICK;
            evData = getReview();
        } else if (id == R.id.more_actions_button) {
            e = MORE_ACTIONS_CLICK;
            evData = getReview();
        } else if (id == R.id.item_image || id == R.id.info_box_ref) {
            // Item-image and info-box taps send code 4 with a Sighting or code 3 with a Review,
            // always with the entry itself as payload.
            if (data instanceof Sighting) {
                e = 4;
                evData = data;
            } else if (data instanceof Review) {
                e = 3;
                evData = data;
            }
        } else if (id == R.id.key_url) {
            e = FeedView.NOTIFICATION_CLICK;
            evData = v.getTag();
        } else if (id == R.id.key_extra) {
            // Summary rows are expanded here and produce no event.
            expandSummaryRow(v, v.getTag() == Action.GREATSHOT);
            return;
        }

        // An event is sent only when a code was chosen and a listener exists.
        if (e >= 0 && eventListener != null) {
            eventListener.onViewEvent(this, e, evData);
        } else super.onClick(v);
    }

    /**
     * Link taps carry an Integer; values 1 and 2 go to the parent, any other non-negative value is
     * treated as a person id and sent as PERSON_CLICK, and non-Integer data is ignored.
     */
    @Override
    public void onLinkClicked(Object userData) {
        if (!(userData instanceof Integer)) return;

        int e = (Integer) userData;

        if (e == 1 || e == 2)
            super.onLinkClicked(userData);
        else if (e >= 0 && eventListener != null && userData != null) {
            eventListener.onViewEvent(this, PERSON_CLICK, userData);
        }
    }
}
