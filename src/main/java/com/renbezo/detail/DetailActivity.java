/*
 * Shows one food sighting: a header photo, the item title with a tappable place link, a map tile
 * with a pin, the want/tried/loved toggles, and tables of friends' actions, review notes, guides
 * and place actions. onResume picks the starting data from the intent extras (a parceled Sighting,
 * a Review, or only an id with names). configureUI draws that partial data at once, while
 * makeApiRequest fetches the full sighting and updateSighting redraws with it. The toggles update
 * the buttons before the server answers and send a request carrying a SightingMemento, which the
 * shared response handler then commits or rolls back. While another screen is in front, a
 * broadcast receiver listens for action and login messages and can set forceReload, so the next
 * onResume fetches again.
 */
package com.renbezo.detail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.Layout;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renbezo.BaseActivity;
import com.renbezo.DashboardActivity;
import com.renbezo.HomeActivity;
import com.renbezo.R;
import com.renbezo.TableBuilder;
import com.renbezo.browse.SightingMemento;
import com.renbezo.feed.FeedActivity;
import com.renbezo.feed.ReviewFeedActivity;
import com.renbezo.feed.SightingFeedActivity;
import com.renbezo.location.util.LocationUtilities;
import com.renbezo.metrics.Metrics;
import com.renbezo.model.Action;
import com.renbezo.model.Guide;
import com.renbezo.model.Item;
import com.renbezo.model.Person;
import com.renbezo.model.Place;
import com.renbezo.model.Review;
import com.renbezo.model.ReviewComment;
import com.renbezo.model.Sighting;
import com.renbezo.model.User;
import com.renbezo.net.Renbezo;
import com.renbezo.net.http.AsyncHttpClient;
import com.renbezo.net.http.AsyncHttpRequest;
import com.renbezo.net.http.AsyncHttpResponse;
import com.renbezo.net.http.JsonHttpResponseHandler;
import com.renbezo.place.PlaceActivity;
import com.renbezo.profile.ProfileActivity;
import com.renbezo.util.DateUtilities;
import com.renbezo.util.Macros;
import com.renbezo.util.MarkupStringBuilder;
import com.renbezo.util.ViewUtilities;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * The activity is also the listener for link spans built by MarkupStringBuilder, the click
 * listener for review rows, the highlight bar and the more-reviews button, and the callback of its
 * own Handler.
 */
public class DetailActivity extends BaseActivity implements MarkupStringBuilder.OnLinkClickedListener, Handler.Callback, View.OnClickListener
{
    static final String TAG = "Detail";
    
    /**
     * Intent extra keys. onResume tries SIGHTING first, then REVIEW, then SIGHTING_ID, so a
     * parceled Sighting wins when several are present.
     */
    public static final String SIGHTING = "sighting";
    public static final String REVIEW = "review";
    
    /** Key into the intent extras, containing the ID of the sighting to be displayed. */
    public static final String SIGHTING_ID = "sighting_id"; 
    
    /** Key into the intent extras, containing the name of the place for the sighting
     *  identified by {@link DetailActivity#SIGHTING_ID} 
     */
    public static final String PLACE_NAME = "place_name";
    
    /** Key into the intent extras, containing the name of the ITEM for the sighting
     *  identified by {@link DetailActivity#SIGHTING_ID} 
     */
    public static final String ITEM_NAME = "item_name";
    
    /** Key into the intent extras, containing a boolean indicating whether the photo has already
     *  been downloaded and stored as the application's cached object
     */
    public static final String SIGHTING_PHOTO_CACHED = "photo_cached";
    
    static final String METRICS_SCREEN = Metrics.Screen.sighting_detail.name();
    
    static final int ROW_ANIM_DURATION = 300;
    /**
     * Rows added on each tap of the more-reviews button. The first fill of the reviews table uses
     * five instead.
     */
    static final int NEW_REVIEWS_COUNT = 10;
    
    static final int ROW_ITEM_LAYOUT = R.layout.detail_row_item;
    
    /**
     * Colors read once in onCreate. linkColor is passed to every appendLink call for place and
     * person names.
     */
    int linkColor;
    int linkHighlight;
    
    Animation rowAddAnim;
    Animation rowRemoveAnim;
    
    /**
     * Shared client from Renbezo.getClient that carries every image download on this screen.
     * onPause cancels its requests tagged "img-dwnld".
     */
    AsyncHttpClient downloadClient;
    /**
     * Holds only the most recent API request. The affiliate-links request replaces the sighting
     * request here once updateSighting runs.
     */
    AsyncHttpRequest apiRequest;
    
    /**
     * Overlay drawn over guide avatars that load from a URL.
     */
    Drawable badgeOverlay;
    
    DialogFragment flagDialog;
    DialogFragment shareDialog;
    
    TableBuilder tableBuilder;
    
    /**
     * The sighting on screen. It is replaced at the end of configureUI and updateSighting, and
     * read by the menu, the click handlers, the action response handler and the broadcast
     * receiver.
     */
    Sighting sighting;
    /**
     * Built when the activity is constructed, so it is bound to the main thread's looper and hands
     * messages to handleMessage below.
     */
    Handler handler = new Handler( this );
    
    CheckedTextView actionWant;
    CheckedTextView actionTried;
    CheckedTextView actionLoved;
    
    /**
     * Resource template whose placeholder is filled with a past-tense action verb in each row of
     * the social table.
     */
    CharSequence actionedTemplate;
    
    /**
     * Layout listener currently attached to the social table, released before a new one is added.
     */
    IconLayoutAdjuster socialIconAdjuster;
    
    /**
     * loadedSighting becomes true only when server data reaches updateSighting. Until then, every
     * onResume rebuilds from the intent and requests again, which matters because onPause cancels
     * the pending request. loadedPhoto and loadedMapTile keep the header photo and map tile from
     * downloading twice.
     */
    boolean loadedSighting = false;
    boolean loadedPhoto = false;
    boolean loadedMapTile = false;
    
    /**
     * Set by dataChangedReceiver. onResume clears it together with loadedSighting, so the intent
     * data is applied again and the sighting is fetched anew.
     */
    boolean forceReload = false;
    
    static final int MAX_HIGHLIGHT_BAR_THUMBS = 4;    
    
    /**
     * True while dataChangedReceiver is registered. It is set wherever the receiver is registered
     * and cleared by onResume and onDestroy, which unregister only when it is set.
     */
    boolean registeredForBroadcast = false;
    /**
     * Matches action broadcasts. onCreate adds the login action, so the receiver also learns of a
     * sign-in finished on the authentication screen.
     */
    final IntentFilter broadcastFilter = new IntentFilter( FeedActivity.OBJECT_ACTIONED );
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Must come before super.onCreate and setContentView, because window features can only be
        // requested before content is added.
        requestWindowFeature( (long)Window.FEATURE_INDETERMINATE_PROGRESS );
        super.onCreate( savedInstanceState );
        
        setContentView( R.layout.detail );
        
        Resources r = getResources();
        
        linkColor = r.getColor( R.color.link_active );
        linkHighlight = r.getColor( R.color.link_highlight_bg );
        
        actionWant = (CheckedTextView)findViewById( R.id.action_want );
        actionTried = (CheckedTextView)findViewById( R.id.action_tried );
        actionLoved = (CheckedTextView)findViewById( R.id.action_loved );
        
        badgeOverlay = getResources().getDrawable( R.drawable.badge_overlay );
        
        actionedTemplate = getResources().getText( R.string.friend_actioned_it );
        
        broadcastFilter.addAction( "com.renbezo.auth.login" );
        
        // Overlays a pin on the map tile: a new ImageView is added to the map's RelativeLayout
        // parent, aligned with the map's top-left corner and placed by margins.
        RelativeLayout rl = (RelativeLayout)findViewById( R.id.map ).getParent();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        ImageView iv = new ImageView( this );
        
        iv.setImageResource( R.drawable.map_pin );
        Drawable pin = iv.getDrawable();
        
        int mapSize = getResources().getDimensionPixelSize( R.dimen.detail_map_size );
        int pinWidth = pin.getIntrinsicWidth();
        int pinHeight = pin.getIntrinsicHeight();
        
        // The pin view is 58% of the drawable's intrinsic size, and CENTER_INSIDE scales the image
        // down into it.
        lp.width = (int)(pinWidth * 0.58F);
        lp.height = (int)(pinHeight * 0.58F);
        
        iv.setScaleType( ImageView.ScaleType.CENTER_INSIDE );
        
        lp.addRule( RelativeLayout.ALIGN_TOP, R.id.map );
        lp.addRule( RelativeLayout.ALIGN_LEFT, R.id.map );
        
        // Centers the pin horizontally and lifts it by its full height, so its bottom edge sits at
        // the map center. For example, a 200 px map and a 50x60 pin give a 29x34 view at left 86,
        // top 66, with its bottom at 100.
        lp.leftMargin = (mapSize / 2) - (lp.width / 2);
        lp.topMargin = (mapSize / 2) - (lp.height);
        
        rl.addView( iv, lp );
        
        tableBuilder = new TableBuilder( this, ROW_ITEM_LAYOUT );
        downloadClient = Renbezo.getClient();
        
        // log
        Metrics.log( METRICS_SCREEN, null, Metrics.Explore.viewed.name(), null );
    }
    
    @Override
    public void onNewIntent( Intent intent )
    {
        super.onNewIntent( intent );
        
        // Stores the new intent so onResume reads its extras. If loadedSighting is already true,
        // the new extras are drawn only after a reload is forced.
        setIntent( intent );
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        // Clears any progress indicator left over from before the pause, since onPause cancels the
        // requests whose handlers would have turned it off.
        setActionBarProgress( false );
        
        if ( forceReload )
        {
            loadedSighting = false;
            forceReload = false;
        }
        
        Bundle b = getIntent().getExtras();
        
        if ( b != null )
        {
            Review r;
            Sighting s = null;
            
            if ( b.containsKey( SIGHTING ) )
            {
                s = b.getParcelable( SIGHTING );
                
                // Extras are applied only until the server version has arrived. After that, a
                // resume leaves the screen as it is unless forceReload was set.
                if ( !loadedSighting && s != null ) initWithSighting( s );    
            }
            
            // A Review is considered only when no Sighting came in. SIGHTING_ID is the last
            // choice, using only the id and the two names.
            if ( s == null && b.containsKey( REVIEW ) )
            {
                r = b.getParcelable( REVIEW );
                
                if ( !loadedSighting && r != null ) initWithReview( r );
            }
            else if ( s == null && b.containsKey( SIGHTING_ID ) )
            {
                if (!loadedSighting) initWithSightingId( b.getInt( SIGHTING_ID ), b.getString( PLACE_NAME ), b.getString( ITEM_NAME ) );
            }

        }

        // The receiver only needs to run while another screen is in front. Anything it flagged has
        // already been applied by the forceReload check above, so it stops listening on return.
        if (registeredForBroadcast)
        {
            // stop listening for "{resource} actioned" messages
            unregisterReceiver( dataChangedReceiver );
            registeredForBroadcast = false;
        }
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        
        // Cancels pending API calls so no handler touches the screen while it is paused. The
        // sighting fetch is issued again in onResume while loadedSighting is still false.
        Renbezo.cancelAllRequests();
        
        if ( downloadClient != null )
        {
            downloadClient.cancelRequests( ViewUtilities.IMAGE_DOWNLOAD_TAG, true );
        }
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        if (registeredForBroadcast)
        {
            // stop listening for "{resource} actioned" messages
            unregisterReceiver( dataChangedReceiver );
            registeredForBroadcast = false;
        }
        
        // Released and set to null so the later null checks in configureActionsTable and
        // onOptionsItemSelected skip it after destruction.
        if ( tableBuilder != null )
        {
            tableBuilder.release();
            tableBuilder = null;
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        getSupportMenuInflater().inflate( R.menu.detail, menu );
        
        BaseActivity.convertMenuWithSelectableState( menu );
        
        return super.onCreateOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean consumed = true;
        
        switch ( item.getItemId () )
        {
        
            // Spot and share do nothing until both a sighting and the table builder exist.
            case R.id.menu_spot:
                
                if ( tableBuilder != null && sighting != null )
                    tableBuilder.showSpotActivity( sighting );
                
                break;
            
            case R.id.menu_share:
                
                if ( tableBuilder != null && sighting != null )
                    tableBuilder.showShareDialog( sighting.currentReview );
                
                break;
                
            // Up navigation goes to the dashboard. CLEAR_TOP drops any activities above an
            // existing dashboard, and this screen finishes.
            case android.R.id.home:
            {
                Intent intent = new Intent(this, DashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
                }
            default:
                consumed = super.onOptionsItemSelected( item );
                break;
        }
        
        return consumed;
    }
    
    /**
     * Click handler for the three action toggles. A signed-out user gets the authentication screen
     * instead of a toggle, with the receiver registered so a login broadcast sets forceReload. The
     * tap itself is not replayed after login.
     */
    public void toggleAction(View v) 
    {
        if ( User.isNotLoggedIn() )
        {
            registerReceiver( dataChangedReceiver, broadcastFilter );
            registeredForBroadcast = true;
            
            HomeActivity.showAuthentication( this );
        }
        else if ( v == actionWant )
        {
            wantSighting( sighting, v );
        }
        else if ( v == actionTried )
        {
            triedSighting( sighting, v );
        }
        else if ( v == actionLoved )
        {
            lovedSighting( sighting, v );
        }
    }
    
    /**
     * Shows the expected result before the server answers: the tapped button shows the inverse of
     * the sighting's current flag, and the other two are unchecked. For example, WANT with
     * s.wanted false checks Want, while WANT with s.wanted true leaves all three unchecked.
     */
    void setActionButtonsFromToggledAction( Sighting s, Action toggledAction )
    {
        switch ( toggledAction )
        {
            case WANT:
                actionWant.setChecked( s.wanted ? false : true );
                actionTried.setChecked( false );
                actionLoved.setChecked( false );
                break;
                
            case TRIED:
                actionWant.setChecked( false );
                actionTried.setChecked( s.tried ? false : true );
                actionLoved.setChecked( false );
                break;
                
            case LOVED:
                actionWant.setChecked( false );
                actionTried.setChecked( false );
                actionLoved.setChecked( s.nommed ? false : true );
                break;
                
            default:
                break;
        }
    }
    
    /**
     * Wants a sighting, assuming user is logged in.
     */
    void wantSighting( Sighting s, View v )
    {
        // All three buttons stay disabled until actionJsonResponseHandler re-enables them, so only
        // one toggle request is in flight at a time. A sighting without a current review sends
        // review id -1. The WANT memento attached as user data is what lets the handler commit or
        // undo the change.
        if ( s != null ) 
        {
            disableActionButtons();
            
            int i = s.currentReview != null ? s.currentReview.reviewID : -1;
            AsyncHttpRequest request = Renbezo.markSighting( s.id, i, "want", actionJsonResponseHandler );
            
            if ( request != null ) request.setUserData( SightingMemento.WANT( s, null ) );
            
            setActionButtonsFromToggledAction( s, Action.WANT );
            setActionBarProgress( true );
        }
    }
    
    /**
     * Same flow as wantSighting, with the "tried" action name and a TRIED memento.
     */
    void triedSighting( Sighting s, View v )
    {
        if ( s != null ) 
        {
            disableActionButtons();
            
            int i = s.currentReview != null ? s.currentReview.reviewID : -1;
            AsyncHttpRequest request = Renbezo.markSighting( s.id, i, "tried", actionJsonResponseHandler );
            
            if ( request != null ) request.setUserData( SightingMemento.TRIED( s, null ) );
            
            setActionButtonsFromToggledAction( s, Action.TRIED );
            setActionBarProgress( true );
        }
    }
    
    /**
     * Same flow as wantSighting, with the "loved" action name and a LOVED memento. The loved state
     * lives in the nommed field.
     */
    void lovedSighting( Sighting s, View v )
    {
        if ( s != null ) 
        {
            disableActionButtons();

            int i = s.currentReview != null ? s.currentReview.reviewID : -1;
            AsyncHttpRequest request = Renbezo.markSighting( s.id, i, "loved", actionJsonResponseHandler );
            
            if ( request != null ) request.setUserData( SightingMemento.LOVED( s, null ) );
            
            setActionButtonsFromToggledAction( s, Action.LOVED );
            setActionBarProgress( true );
        }
    }

    /**
     * Turns progress on. sightingsResponseHandler turns it off and passes the parsed sighting to
     * updateSighting.
     */
    void makeApiRequest( Sighting s )
    {
        setActionBarProgress( true );
        AsyncHttpRequest r = Renbezo.sighting( s.id, sightingsResponseHandler );
        
        apiRequest = r;
    }
    
    /**
     * A parceled Sighting is drawn right away and then refreshed from the server.
     */
    void initWithSighting( Sighting s )
    {
        configureUI( s );
        makeApiRequest( s );
    }

    /**
     * Builds a partial Sighting from the review so the screen can draw before the full sighting
     * arrives. reviewsCount is 1 and the review is the only list entry, so the highlight bar shows
     * one thumbnail until updateSighting replaces it.
     */
    void initWithReview( Review r )
    {
        sighting = new Sighting();
        sighting.id = r.sightingID;
        sighting.item = r.item;
        sighting.place = r.place;
        sighting.currentReview = r;
        sighting.ribbonsCount = r.ribbonsCount;
        sighting.wantsCount = r.wantsCount;
        sighting.wanted = r.wanted;
        sighting.nommed = r.nommed;
        sighting.lastReviewAt = r.takenAt;
        
        if ( r.place != null )
        {
            sighting.latitude = r.place.latitude;
            sighting.longitude = r.place.longitude;
            sighting.distance = r.place.distance;
        }
        
        sighting.distance = r.distance;
        sighting.reviewsCount = 1;
        sighting.reviews = new LinkedList<Review>();
        sighting.reviews.add( r );
        
        configureUI( sighting );
        makeApiRequest( sighting );
    }
    
    /**
     * Only the id and two names are known. Item and Place objects are created so configureMetadata
     * can read their names without null values.
     */
    void initWithSightingId( int sightingId, String placeName, String itemName )
    {
        sighting = new Sighting();
        sighting.id = sightingId;
        
        sighting.item = new Item();
        sighting.item.name = itemName;
        
        sighting.place = new Place();
        sighting.place.name = placeName;
        
        configureUI( sighting );
        makeApiRequest( sighting );
    }
    
    /**
     * Draws everything that can be shown from s, then stores s in sighting. One
     * MarkupStringBuilder is obtained, lent to each configure method (which clears it before use),
     * and recycled at the end.
     */
    void configureUI( Sighting s )
    {
        // A bitmap handed over by the previous screen as the application's cached object is
        // preferred to a download. If that object is null, the URL branch below runs instead.
        if ( !loadedPhoto && getIntent().getBooleanExtra( SIGHTING_PHOTO_CACHED, false ) )
        {
            Bitmap b = (Bitmap)Macros.FS_APPLICATION().getCachedObject();
            
            if ( b != null )
            {
                ((ImageView)findViewById( R.id.header_photo )).setImageBitmap( b );
                loadedPhoto = true;
            }
        }
        
        String photoUrl = s.getPhotoUrl();
        
        if ( !loadedPhoto && !TextUtils.isEmpty( photoUrl ) )
        {
            ViewUtilities.setImageFromUrl( downloadClient, photoUrl, (ImageView)findViewById( R.id.header_photo ) );
            loadedPhoto = true;
        }
        
        MarkupStringBuilder msb = MarkupStringBuilder.obtain();
        
        // highlight bar
        configureHighlightBar( s );
        
        // metadata
        configureMetadata( s, msb );
        
        // map
        if ( !loadedMapTile && LocationUtilities.validCoords( s.latitude, s.longitude ) )
        {
            int size = getResources().getDimensionPixelSize( R.dimen.detail_map_size );
            String url = Macros.getMapUrl( s.latitude, s.longitude, size );
            
            ViewUtilities.setImageFromUrl( downloadClient, url, (ImageView)findViewById( R.id.map ) );
            loadedMapTile = true;
        }
        
        // action buttons
        configureActionButtons( s );
        
        // social table
        configureSocialTable( s, msb );
        
        // recent comments table
        configureReviewsTable( s, msb );
        
        // guides table
        configureGuidesTable( s, msb );

        // actions table
        configureActionsTable( s );

        // tools table
        if (tableBuilder != null)
        {
            // The tools table is built only here from the first data, not again in updateSighting.
            tableBuilder.configureToolsTable(s);
        }       
        
        // now, save our work
        sighting = s;
        
        msb.recycle();
    }
    
    /**
     * Fills the title with the item name and the subtitle with a place link, so s.item must be
     * non-null for the first line. The link carries s.place.uid as user data, which
     * onLinkClicked matches against the place to open PlaceActivity.
     */
    void configureMetadata( Sighting s, MarkupStringBuilder msb )
    {
        TextView tv = (TextView)findViewById( R.id.title );
        tv.setText( s.item.name );
            
        tv = (TextView)findViewById( R.id.subtitle );
        
        if ( s.place != null && !TextUtils.isEmpty( s.place.name ) )
        {
            msb.clear();
            msb.clearSpans();
            msb.append( getString( R.string.preposition_for_at_place ) ).append( ' ' );
            msb.appendLink( s.place.name, this, s.place.uid, false, linkColor );
            tv.setText( msb );
            // LinkMovementMethod is what makes the link spans respond to taps.
            tv.setMovementMethod( LinkMovementMethod.getInstance() );
        }
        else tv.setText( "" );
        
        tv.setTag( s );
        
        tv = (TextView)findViewById( R.id.description );
        
        // Builds up to two address lines. For example, address "1 Main St", city "Springfield",
        // state "IL" and postal code "62701" give "1 Main St", a newline, then "Springfield, IL
        // 62701". If every part is empty, the view is hidden.
        if ( s.place != null )
        {
            Place p = s.place;
            StringBuilder sb = new StringBuilder();
            
            if ( !TextUtils.isEmpty( p.address ) )
            {
                sb.append( p.address ).append( '\n' );
            }
            
            if ( !TextUtils.isEmpty( p.city ) )
            {
                sb.append( p.city );
            }
            
            if ( !TextUtils.isEmpty( p.state ) ) 
            {
                if ( !TextUtils.isEmpty( p.city ) ) sb.append( ", " );
                sb.append( p.state );
            }
            
            if ( !TextUtils.isEmpty( p.postalCode ) ) sb.append( ' ' ).append( p.postalCode );
            
            if ( sb.length() > 0 ) { tv.setText( sb ); tv.setVisibility( View.VISIBLE ); }
            else tv.setVisibility( View.GONE );
        }
        else tv.setVisibility( View.GONE );
        
        Resources res = getResources();
        
        tv = (TextView)findViewById( R.id.info );
        
        msb.clear();
        msb.clearSpans();
        
        // The info line joins the last-spotted time and the distance with a middle dot, each part
        // only when it is known.
        if ( s.lastReviewAt != null )
        {
            CharSequence timeSpan = DateUtilities.getRelativeTimeSpanString( s.lastReviewAt.getTime() );
            msb.append( TextUtils.expandTemplate( res.getText( R.string.last_spotted ), timeSpan ) );
        }

        // NaN and Double.MIN_VALUE both mark an unknown distance and leave it out of the line.
        if ( !Double.isNaN( s.distance ) && s.distance != Double.MIN_VALUE )
        {
            if ( msb.length() > 0 ) msb.append( " \u00b7 " );
            msb.append( TextUtils.expandTemplate( res.getText( R.string.preposition_for_distance ), LocationUtilities.distanceAsString( s.distance ) ) );
        }
        
        tv.setText( msb );
        
        // When the description is hidden, the info line takes the description's right margin so
        // its text keeps the same right edge.
        if ( (findViewById( R.id.description )).getVisibility() == View.GONE )
        {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)findViewById( R.id.description ).getLayoutParams();
            int rightMargin = lp.rightMargin;
            
            lp = (ViewGroup.MarginLayoutParams)tv.getLayoutParams();
            lp.setMargins( lp.leftMargin, lp.topMargin, rightMargin, lp.bottomMargin );
        }
    }

    /**
     * Shows the review count and up to four thumbnails of the sighting's reviews. It runs again on
     * the server update, which is why old thumbnails are removed before new ones are added.
     */
    void configureHighlightBar( Sighting s )
    {
        LinearLayout highlightBar = (LinearLayout)findViewById( R.id.header_highlightbar );
        highlightBar.setClickable( true );
        highlightBar.setOnClickListener( this );
        
        TextView tv = (TextView)findViewById( R.id.reviews_count );
        tv.setText( getResources().getQuantityString( R.plurals.num_sightings, s.reviewsCount, s.reviewsCount ) );
        
        // Fades the bar in on first display only. Later calls find it already visible.
        if ( highlightBar.getVisibility() != View.VISIBLE )
        {
            ViewUtilities.fade( highlightBar, View.VISIBLE, 0F, 1F, 250L );
        }
        
        if ( s.reviews != null && s.reviews.size() > 0 )
        {
            int size = getResources().getDimensionPixelSize( R.dimen.detail_highlightbar_thumb );
            int margin = getResources().getDimensionPixelOffset( R.dimen.detail_highlightbar_thumb_margin );
            
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( size, size );
            
            lp.leftMargin = margin;
            lp.rightMargin = margin;
            
            // purge old view(s)
            for ( int i = (highlightBar.getChildCount() - 1); i >= 0; i-- )
                if ( highlightBar.getChildAt( i ) instanceof ImageView ) 
                    highlightBar.removeViewAt( i );
            
            List<Review> list = s.reviews;
            // Four thumbnails at most: six reviews give four, two reviews give two.
            int len = Math.min( list.size(), 4 );
            Review r;
            ImageView thumb;
            
            // Each thumbnail is inserted at index i, so the thumbnails stay ahead of the bar's
            // non-image children, which the purge loop kept.
            for ( int i = 0; i < len; i++ )
            {
                r = list.get( i );
                thumb = new ImageView( this );
                thumb.setBackgroundResource( R.drawable.detail_highlight_thumb_bg );
                
                // The first thumbnail gets a copy of the params with no left margin, so the row
                // starts flush while the rest keep equal margins on both sides.
                if ( i == 0 )
                {
                    LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams( (ViewGroup.LayoutParams)lp );
                    
                    lp2.leftMargin = 0;
                    
                    highlightBar.addView( thumb, i,  lp2 );
                }
                else highlightBar.addView( thumb, i, lp );
                
                ViewUtilities.setImageFromUrl( downloadClient, r.getThumb90Url(), thumb );
            }
        }
    }
    
    /**
     * Applies the server's sighting. The photo and map load only if configureUI could not load
     * them. The other sections are redrawn from s, and s becomes the current sighting only at the
     * end.
     */
    void updateSighting( Sighting s )
    {
        // From here on, onResume no longer rebuilds from the intent unless forceReload is set.
        loadedSighting = true;
        
        String photoUrl = s.getPhotoUrl();
        
        if ( !loadedPhoto && !TextUtils.isEmpty( photoUrl ) )
        {
            ViewUtilities.setImageFromUrl( downloadClient, photoUrl, (ImageView)findViewById( R.id.header_photo ) );
            loadedPhoto = true;
        }

        if ( !loadedMapTile && LocationUtilities.validCoords( s.latitude, s.longitude ) )
        {
            int size = getResources().getDimensionPixelSize( R.dimen.detail_map_size );
            String url = Macros.getMapUrl( s.latitude, s.longitude, size );
            
            ViewUtilities.setImageFromUrl( downloadClient, url, (ImageView)findViewById( R.id.map ) );
            loadedMapTile = true;
        }
        
        MarkupStringBuilder msb = MarkupStringBuilder.obtain();
        
        // action buttons
        configureActionButtons( s );
        
        // highlight bar
        configureHighlightBar( s );
        
        // metadata
        configureMetadata( s, msb );
        
        // social table
        configureSocialTable( s, msb );
        
        // recent comments table
        configureReviewsTable( s, msb );
        
        // guides table
        configureGuidesTable( s, msb );
        
        // actions table
        configureActionsTable( s );
        
        // if place data is insufficient for affiliate links
        if ( s.place != null && s.place.affiliateLinks == null )
        {
            AsyncHttpRequest r = Renbezo.placeAffiliateLinks( s.place.uid, affiliateLinksResponseHandler );
            
            apiRequest = r;
        }
        
        sighting = s;
    }

    /**
     * Shows at most one checked state, with priority loved, then tried, then wanted. A loved
     * sighting unchecks the others, a tried one unchecks Want, and only when neither is set does
     * Want follow s.wanted.
     */
    void configureActionButtons( Sighting s )
    {
        actionLoved.setChecked( s.nommed );
        
        if ( s.nommed )
        {
            actionTried.setChecked( false );
            actionWant.setChecked( false );
        }
        else if ( s.tried )
        {
            actionTried.setChecked( s.tried );
            actionWant.setChecked( false );
        }
        else
        {
            actionTried.setChecked( s.tried );
            actionWant.setChecked( s.wanted );
        }
    }
    
    /**
     * Re-enables only the button matching the memento's kind and clears the tint that
     * disableButton put on its background.
     */
    void enableButton( SightingMemento memento )
    {
        if ( Action.WANT == memento.getKind() )
        {
            actionWant.setEnabled( true );
            actionWant.getBackground().clearColorFilter();
        }
        else if ( Action.TRIED == memento.getKind() )
        {
            actionTried.setEnabled( true );
            actionTried.getBackground().clearColorFilter();
        }
        else if ( Action.LOVED == memento.getKind() )
        {
            actionLoved.setEnabled( true );
            actionLoved.getBackground().clearColorFilter();
        }
    }
    
    /**
     * Undoes disableActionButtons for all three toggles, by enabling them and clearing their
     * background color filters.
     */
    void enableActionButtons()
    {
        actionWant.setEnabled( true );
        actionWant.getBackground().clearColorFilter();
        actionTried.setEnabled( true );
        actionTried.getBackground().clearColorFilter();
        actionLoved.setEnabled( true );
        actionLoved.getBackground().clearColorFilter();
    }
    
    void disableActionButtons()
    {
        disableButton( actionWant );
        disableButton( actionTried );
        disableButton( actionLoved );
    }
    
    /**
     * Tints a disabled view with a fixed ARGB color in SRC_ATOP mode: on the image for an
     * ImageView, otherwise on its background. The CheckedTextView toggles take the background
     * path, which enableActionButtons later clears.
     */
    void disableButton( View v )
    {
        v.setEnabled( false );
        
        if ( v instanceof ImageView )
        {
            ImageView iv = (ImageView)v;
            iv.setColorFilter( -2134982978, PorterDuff.Mode.SRC_ATOP );
        }
        else
        {
            Drawable d = v.getBackground();

            if ( d != null )
            {
                d.setColorFilter( -2134982978, PorterDuff.Mode.SRC_ATOP );
            }
        }
    }
    
    // TODO refactor this huge method into smaller ad hoc methods (there's a lot of repeated code in here)
    void configureSocialTable( Sighting s, MarkupStringBuilder msb )
    {
        // The social table is rebuilt from scratch on each call: rows are removed, the background
        // is cleared, and up to three rows are added in the fixed order loved, tried, wants.
        if ( s == null || isFinishing() ) return;
        
        LinearLayout table = (LinearLayout)findViewById( R.id.table_social );
        
        if (table == null) return;
        
        table.removeAllViews();
        table.setBackgroundResource( 0 );
        
        List<Person> friends = s.recommendedByFriends;
        
        if ( friends == null || friends.size() < 1 )
        {
            table.setVisibility( ViewGroup.GONE );
            return;
        }
        else table.setVisibility( ViewGroup.VISIBLE );

        View row;
        TextView title;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        // Repositions each row's icon once layout shows how many lines its title wraps to.
        // autoRelease is false, so the adjuster keeps listening and handles later width changes
        // too.
        if ( socialIconAdjuster != null ) socialIconAdjuster.release();
        IconLayoutAdjuster iconAdjuster = new IconLayoutAdjuster( table, false );
        socialIconAdjuster = iconAdjuster;
        
        table.getViewTreeObserver().addOnGlobalLayoutListener( iconAdjuster );
        
        // One list is reused by all three filters. filterFriendsByAction clears it each time.
        List<Person> friendsByAction = new ArrayList<Person>( friends.size() );
        
        boolean anyLoved = filterFriendsByAction( friends, "loves", friendsByAction );
        
        if ( anyLoved )
        {
            // Row index 0, 1 or 2 is passed to inflateRow according to the action, not according
            // to how many rows exist so far.
            row = createSocialTableRow( table, 0, lp );
            
            ((ImageView)row.findViewById( R.id.icon )).setImageResource( R.drawable.icon_loved_large );
            
            msb.clear();
            msb.clearSpans();
            
            // A count prefix such as "N people loved it including" is added only when more than
            // one person gave a ribbon. With one ribbon, the row starts directly with the friend
            // names.
            int ribbons = s.ribbonsCount;
            
            if ( ribbons > 1 )
            {
                String nPeople = getResources().getQuantityString( R.plurals.feed_card_num_loved, ribbons, ribbons );
                
                msb.append( nPeople )
                .append( ' ' )
                .append( getString( R.string.including ) )
                .append( ' ' );
            }
            
            // Expert text is used only together with the count prefix. In that case the friend
            // names are joined by commas alone and the final "and" goes before the experts. For
            // example, friends Ann and Bo with expert text X and 5 ribbons read as the count,
            // "including", then "Ann, Bo and X".
            boolean hasExperts = !TextUtils.isEmpty( s.recommendedExperts ) && ribbons > 1;
            
            buildLinksString( friendsByAction, !hasExperts, msb );
                    
            if ( hasExperts )
            {
                msb.append( ' ' ).append( getString( R.string.and ) ).append( ' ' ).append( s.recommendedExperts );
            }
            
            String action = getString( R.string.action_past_tense_love );
            
            msb.append( ' ' ).append( TextUtils.expandTemplate( actionedTemplate, action ) );
            
            title = (TextView)row.findViewById( R.id.title );
            title.setText( msb );
        }
        
        if ( filterFriendsByAction( friends, "tried", friendsByAction ) )
        {
            row = createSocialTableRow( table, 1, lp );
            
            ((ImageView)row.findViewById( R.id.icon )).setImageResource( R.drawable.icon_tried );
            
            msb.clear();
            msb.clearSpans();
            
            buildLinksString( friendsByAction, true, msb );
            
            String action = getString( R.string.action_past_tense_try );
            
            msb.append( ' ' ).append( TextUtils.expandTemplate( actionedTemplate, action ) );
            
            title = (TextView)row.findViewById( R.id.title );
            title.setText( msb );
        }
        
        if ( filterFriendsByAction( friends, "wants", friendsByAction ) )
        {
            row = createSocialTableRow( table, 2, lp );
            
            ((ImageView)row.findViewById( R.id.icon )).setImageResource( R.drawable.icon_want );
            
            msb.clear();
            msb.clearSpans();
            
            buildLinksString( friendsByAction, true, msb );
            
            String action = getString( R.string.action_past_tense_want );
            
            msb.append( ' ' ).append( TextUtils.expandTemplate( actionedTemplate, action ) );
            
            title = (TextView)row.findViewById( R.id.title );
            title.setText( msb );
        }

        updateTableRowBackgrounds( table );
        
        // If every friend was filtered out (for example, the only entry is the signed-in user), no
        // rows exist and the table hides. saw_friends is still logged, because the list itself was
        // non-empty.
        if ( table.getChildCount() < 1 ) table.setVisibility( View.GONE );
        
        // log if we saw friends
        Metrics.log( METRICS_SCREEN, null, "saw_friends", null );
    }
    
    /**
     * Social rows are not clickable: taps reach only the link spans in the title. The subtitle is
     * hidden because the whole sentence sits in the title.
     */
    View createSocialTableRow( ViewGroup table, int rowIndex, LinearLayout.LayoutParams lp )
    {
        View row = tableBuilder.inflateRow( rowIndex );
        
        table.addView( row, lp );
        row.setClickable( false );
        
        TextView title = (TextView)row.findViewById( R.id.title );
        title.setTextAppearance( this, R.style.DetailSecondaryText );
        title.setMovementMethod( LinkMovementMethod.getInstance() );
        
        row.findViewById( R.id.subtitle ).setVisibility( View.GONE );        
        
        return row;
    }
    
    /**
     * Collects people whose action string equals the given one, skipping the signed-in user. When
     * signed out, uids are compared with -1. Returns whether any matched.
     */
    boolean filterFriendsByAction( List<Person> people, String action, List<Person> results )
    {
        results.clear();
        int currentUserId;
        
        if ( User.isLoggedIn() )
        {
            User u = User.currentUser();
            currentUserId = u.uid;
        }
        else currentUserId = -1;
        
        for ( Person p : people )
        {
            if ( p.uid != currentUserId && action.equals( p.action ) )
            {
                results.add( p );
            }
        }
        
        return results.size() > 0;
    }
    
    /**
     * Appends each named person as a link carrying their uid, separated by ", ", with " and "
     * before the last when useAnd is set. Separators follow the position in the full list, so
     * unnamed entries still count. For example, [Ann, Bo, Cy] gives "Ann, Bo and Cy", or "Ann, Bo,
     * Cy" without useAnd.
     */
    void buildLinksString( List<Person> people, boolean useAnd, MarkupStringBuilder msb )
    {
        int len = people.size();
        Person p;
        
        for ( int i = 0; i < len; i++ )
        {
            p = people.get( i );
            
            if ( !TextUtils.isEmpty( p.name ) )
            {
                if ( useAnd && i > 0 && i == (len - 1) )
                {
                    msb.append( " and " ); // TODO localize
                }
                else if ( i > 0 ) msb.append( ", " );
                
                msb.appendLink( p.name, this, p.uid, true, linkColor );
            }
        }
    }
    
    /**
     * Styles only the first and last rows, and middle rows keep their own backgrounds. With a
     * single row, that row first gets the first-row style and is then overwritten with
     * getRowBackground(1, 1).
     */
    void updateTableRowBackgrounds( ViewGroup table )
    {
        int numRows = table.getChildCount();
        if (numRows == 0)
        {
            return;
        }
        
        View row = table.getChildAt( 0 );
        
        if ( numRows > 0 ) row.setBackgroundResource( TableBuilder.getRowBackground( 0, 2 ) );
        
        row = table.getChildAt( numRows - 1 );
        
        if ( numRows > 1 ) row.setBackgroundResource( TableBuilder.getRowBackground( 1, 2 ) );
        else row.setBackgroundResource( TableBuilder.getRowBackground( 1, 1 ) );
        
    }
    
    /**
     * With no notes, the table, its header and the more-reviews button are all hidden. Otherwise
     * they are shown, the table is cleared, and the first five notes are added.
     */
    void configureReviewsTable( Sighting s, MarkupStringBuilder msb )
    {
        if ( s == null || isFinishing() ) return;
        
        LinearLayout table = (LinearLayout)findViewById( R.id.table_reviews );
        
        if ( table == null ) return;
        
        if ( s.notes == null || s.notes.size() == 0 )
        {
            table.setVisibility( ViewGroup.GONE );
            findViewById( R.id.table_reviews_header ).setVisibility( ViewGroup.GONE );
            findViewById( R.id.btn_more_reviews ).setVisibility( ViewGroup.GONE );
            
            return;
        }
        else
        {
            table.setVisibility( ViewGroup.VISIBLE );
            findViewById( R.id.table_reviews_header ).setVisibility( ViewGroup.VISIBLE );
            
            View v = findViewById( R.id.btn_more_reviews );
            
            v.setVisibility( ViewGroup.VISIBLE );
            v.setOnClickListener( this );
        }
        
        table.removeAllViews();
        expandReviewsTable( s, 5 );
    }
    
    /**
     * Appends up to newReviewsCount further notes after the rows already shown. Called both for
     * the first fill and by the more-reviews button.
     */
    void expandReviewsTable( Sighting s, int newReviewsCount )
    {
        LinearLayout table = (LinearLayout)findViewById( R.id.table_reviews );
        
        if ( table == null ) return;
        
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        List<ReviewComment> notes = s.notes;
        int numExistingRows = table.getChildCount();
        
        // The count is capped by the notes still unshown. For example, 12 notes with 5 rows shown
        // and a request for 10 add min(10, 7) = 7 rows.
        int numRows = Math.min( newReviewsCount, notes.size() - numExistingRows );
        View row;
        TextView title, subtitle;
        
        for ( int i = 0; i < numRows; i++ )
        {
            ReviewComment rc = notes.get( numExistingRows + i );
            
            // Row indexes continue from the existing rows, so inflateRow sees each note's position
            // in the whole table.
            row = tableBuilder.inflateRow( numExistingRows + i );
            table.addView( row, lp );
            ((View)row.findViewById( R.id.icon ).getParent()).setVisibility( ViewGroup.GONE );
            // The ReviewComment tag is what sends a tap on this row to ReviewFeedActivity in
            // onClick.
            row.setTag( R.id.key_item, rc );
            row.setOnClickListener( this );
            
            title = (TextView)row.findViewById( R.id.title );
            subtitle = (TextView)row.findViewById( R.id.subtitle );
            
            if ( !TextUtils.isEmpty( rc.text ) )
            {
                title.setText( "\"" + rc.text + "\"" );
                title.setTextAppearance( this, R.style.DetailSecondaryText );
            }
            else title.setVisibility( View.GONE );
            
            if ( !TextUtils.isEmpty( rc.personName ) )
            {
                subtitle.setText( rc.personName );
                subtitle.setTextAppearance( this, R.style.DetailLinkText );
            }
            else subtitle.setVisibility( View.GONE );
        }
        
        // Fewer rows than requested means the notes are used up, so the button hides. Landing
        // exactly on the end, such as 5 notes on the first fill, leaves it visible until the next
        // tap adds zero rows.
        if ( numRows < newReviewsCount ) findViewById( R.id.btn_more_reviews ).setVisibility( View.GONE );
        
        // getChildAt returns null when no rows existed before, so only a former last row is
        // restyled, as an inner row, after an expansion.
        View oldLastRow = table.getChildAt( numExistingRows - 1 );
        
        if ( oldLastRow != null && numRows > 0 )
        {
            oldLastRow.setBackgroundResource( TableBuilder.getRowBackground( 1, 3 ) );
        }
        
        updateTableRowBackgrounds( table );
    }
    
    /**
     * Rebuilds the guides table, hiding it and its header when the sighting has no guides. Each
     * row shows who added the item, the guide title and an avatar.
     */
    void configureGuidesTable( Sighting s, MarkupStringBuilder msb )
    {
        if ( s == null || isFinishing() ) return;
        
        LinearLayout table = (LinearLayout)findViewById( R.id.table_guides );
        
        if ( table == null ) return;
        
        if ( s.guides == null || s.guides.size() == 0 )
        {
            table.setVisibility( ViewGroup.GONE );
            findViewById( R.id.table_guides_header ).setVisibility( ViewGroup.GONE );
            
            return;
        }
        else
        {
            table.setVisibility( ViewGroup.VISIBLE );
            findViewById( R.id.table_guides_header ).setVisibility( ViewGroup.VISIBLE );
        }
        
        table.removeAllViews();
        
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        LayoutInflater inflater = LayoutInflater.from( this );
        LinearLayout row;
        TextView title, subtitle;
        ImageView icon;
        String url;
        Resources res = getResources();
        List<Guide> guides = s.guides;
        int numRows = guides.size();
        int rowIndex = 0;
        
        for ( Guide g : guides )
        {
            // Rows are inflated directly rather than through tableBuilder, so each row's
            // background comes from getRowBackground with its position and the total count.
            row = (LinearLayout)inflater.inflate( ROW_ITEM_LAYOUT, null );
            row.setClickable( false );
            row.setBackgroundResource( TableBuilder.getRowBackground( rowIndex++, numRows ) );
            
            title = (TextView)row.findViewById( R.id.title );
            subtitle = (TextView)row.findViewById( R.id.subtitle );
            icon = (ImageView)row.findViewById( R.id.icon );
            
            table.addView( row, lp );
            
            if ( g.person != null && !TextUtils.isEmpty( g.person.name ) )
            {
                title.setText( TextUtils.expandTemplate( res.getText( R.string.guide_added_it ), g.person.name ) );
                title.setTextAppearance( this, R.style.DetailSecondaryText );
            }
            else title.setVisibility( View.GONE );
            
            if ( !TextUtils.isEmpty( g.title ) )
            {
                subtitle.setText( g.title );
                subtitle.setTextAppearance( this, R.style.DetailLinkText );
            }
            else subtitle.setVisibility( View.GONE );
            
            url = g.getAvatarUrl();
            
            // Only URLs starting with "http" are downloaded, with the badge overlay. Anything
            // else, including null, shows the app icon.
            if ( url != null && url.startsWith( "http" ) )
            {
                ViewUtilities.setImageFromUrl( downloadClient, url, icon, badgeOverlay );
            }
            else icon.setImageResource( R.drawable.icon );
        }
        
        // Logged once per call, whenever at least one guide row was built.
        if ( guides != null && guides.size() > 0 )
        {
            Metrics.log( METRICS_SCREEN, null, "saw_guide", null );
        }
    }
    
    /**
     * Delegates to the table builder using the sighting's place. It runs again after affiliate
     * links arrive.
     */
    void configureActionsTable( Sighting s )
    {
        if ( s == null || isFinishing() || tableBuilder == null ) return;
        
        tableBuilder.configurePlaceActionsTable( s.place );
    }

    @Override
    public void onClick( View v )
    {
        // Ignores clicks once the screen is paused or finishing, so no activity starts from a
        // stale screen.
        if ( paused || isFinishing() ) return;
        
        int id = v.getId();
        Object obj = v.getTag( R.id.key_item );
        
        // A row tag takes precedence over the view id: Person tags open a profile and
        // ReviewComment tags open the review feed.
        if ( obj != null )
        {
            if ( obj instanceof Person )
            {
                Person person = (Person)obj;
                
                Intent intent = new Intent( this, ProfileActivity.class );
                intent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
                intent.putExtra( "person-id", person.uid );
                
                if ( person != null ) intent.putExtra( "person", person );
                
                registerReceiver( dataChangedReceiver, broadcastFilter );
                registeredForBroadcast = true;
                startActivity( intent );
            }
            else if ( obj instanceof ReviewComment )
            {
                ReviewComment rc = (ReviewComment)obj;
                
                Intent intent = new Intent( this, ReviewFeedActivity.class );
                intent.putExtra( "review-id", rc.id );
                startActivity( intent );
            }
        }
        else if ( id == R.id.header_highlightbar )
        {
            // Passes the whole sighting and its id, and starts listening so actions taken on the
            // feed screen are reflected here.
            Intent intent = new Intent( this, SightingFeedActivity.class );
            intent.putExtra( SIGHTING, sighting );
            intent.putExtra( SIGHTING_ID, sighting.id );
            
            // start listening for "{resource} actioned" messages
            registerReceiver( dataChangedReceiver, broadcastFilter );
            registeredForBroadcast = true;
            
            startActivity( intent );
        }
        else if ( id == R.id.btn_more_reviews )
        {
            // Adds NEW_REVIEWS_COUNT more note rows to the current sighting's table.
            if ( sighting != null ) expandReviewsTable( sighting, NEW_REVIEWS_COUNT );
        }
    }
    
    /**
     * Map tap handler. It opens the sighting's place and listens for action broadcasts while that
     * screen is in front.
     */
    public void onMapClicked( View v )
    {
        if ( sighting.place != null )
        {
            Intent i = new Intent( this, PlaceActivity.class );
            i.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
            i.putExtra( "place", sighting.place );
            
            // start listening for "{resource} actioned" messages
            registerReceiver( dataChangedReceiver, broadcastFilter );
            registeredForBroadcast = true;
            
            startActivity( i );
        }
    }

    @Override
    public void onLinkClicked( Object userData )
    {
        // Link user data is an Integer uid. The place link and person links both pass uids, so a
        // value equal to the current place's uid opens the place, and anything else opens a
        // profile.
        if ( userData != null )
        {
            
            Integer objectId = (Integer)userData;
            
            if ( sighting.place != null && sighting.place.uid == objectId.intValue() )
            {
                Intent i = new Intent( this, PlaceActivity.class );
                i.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
                i.putExtra( "place", sighting.place );
                
                // start listening for "{resource} actioned" messages
                registerReceiver( dataChangedReceiver, broadcastFilter );
                registeredForBroadcast = true;
                
                startActivity( i );
            }
            else
            {
                Intent intent = new Intent( this, ProfileActivity.class );
                intent.putExtra( "person-id", objectId );
                
                startActivity( intent );
            }
        }
    }
    
    /**
     * Network failures on this screen show a generic network-error dialog without a retry action.
     */
    @Override
    protected void showTryAgainDialog()
    {
        showErrorDialog( R.string.network_error, R.string.please_try_again, null );
    }

    // removes a "friend likes it" row from the social table
    @Override
    public boolean handleMessage( Message msg )
    {
        int what = msg.what;
        
        // Bit REMOVE_RECOMMEND_ROW marks the message and the remaining bits give the row index.
        // For example, what 0x2001 removes row 1, and indexes outside the table are ignored.
        // Returning false lets the Handler's own handleMessage also run.
        if ( (msg.what & REMOVE_RECOMMEND_ROW) > 0 && !isFinishing() )
        {
            LinearLayout table = (LinearLayout)findViewById( R.id.table_social );
            int row = msg.what & ~REMOVE_RECOMMEND_ROW;
            
            if ( table != null && row >= 0 && row < table.getChildCount() )
            {
                table.removeViewAt( row );
                updateTableRowBackgrounds( table );
            }
        }
        
        return false;
    }
    
    static final int MESSAGE_BASE = 0x1000;
    /**
     * Equals 0x2000, a single bit, so OR-ing it with a row index keeps both parts recoverable in
     * handleMessage.
     */
    static final int REMOVE_RECOMMEND_ROW = MESSAGE_BASE * 0x0002;
    
    /**
     * The class name identifies broadcasts sent from this screen, and dataChangedReceiver ignores
     * messages carrying it.
     */
    String getOriginator()
    {
        return getClass().getName();
    }
    
    /**
     * Informs other screens of a committed toggle: the sighting id, the new value, the kind as its
     * enum name, and this screen as originator.
     */
    void onPostActionSent( int sightingId, Action action, boolean value )
    {
        Intent i = new Intent( FeedActivity.OBJECT_ACTIONED );
        i.putExtra( FeedActivity.ACTION_SIGHTING_ID, sightingId );
        i.putExtra( FeedActivity.ACTION_VALUE, value );
        i.putExtra( FeedActivity.ORIGINATOR, getOriginator() );
        i.putExtra( FeedActivity.ACTION_KIND, action.toString() );
        
        sendBroadcast( i );
    }
    
    /**
     * Applies an action reported by another screen to both the sighting and its current review,
     * then redraws the toggles. The caller must ensure both are non-null. Action.valueOf throws
     * IllegalArgumentException for a name outside the enum.
     */
    void applyReviewAction( String actionKind, boolean actionValue )
    {
        Sighting s = sighting;
        Review r = s.currentReview;
        
        switch ( Action.valueOf( actionKind ) )
        {
            case WANT:
                r.wanted = s.wanted = actionValue;
                break;
                
            case TRIED:
                r.tried = s.tried = actionValue;
                break;
                
            case LOVED:
                r.nommed = s.nommed = actionValue;
                break;
                
            default:
                break;
        }
        
        configureActionButtons( s );
    }
    
    /**
     * Maps the memento's kind and flag to a subaction, for example WANT with the flag set to
     * wanted and unset to unwanted, and logs it with the memento's sighting. Any other kind logs a
     * null subaction.
     */
    void METRICS( Metrics.Explore action, SightingMemento memento )
    {
        Metrics.Explore subaction = null;
        
        switch ( memento.getKind() )
        {
            case WANT:
                
                if ( memento.getFlag() )
                {
                    subaction = Metrics.Explore.wanted;
                }
                else subaction = Metrics.Explore.unwanted;

                break;
                
            case TRIED:
                
                if ( memento.getFlag() )
                {
                    subaction = Metrics.Explore.tried;
                }
                else subaction = Metrics.Explore.untried;
                
                break;
                
            case LOVED:

                if ( memento.getFlag() )
                {
                    subaction = Metrics.Explore.loved;
                }
                else subaction = Metrics.Explore.unloved;
                
                break;
                
            default:
                break;
        }
        
        Sighting s = memento.getData();
        
        Metrics.log( METRICS_SCREEN, null, action, subaction, s, 0 );
    }
    
    final static int DIALOG_SHARE = 0x0001;
    
    JsonHttpResponseHandler sightingsResponseHandler = new JsonHttpResponseHandler()
    {
        @Override
        public void onFinish( JSONObject object )
        {
            if ( object != null )
            {
                // A status other than 200 in the response envelope shows the offline error and
                // stops progress, leaving the partial data on screen.
                if ( Renbezo.getStatusCode( object ) != 200 )
                {
                    showErrorDialog( R.string.generic_error, R.string.fs_offline, null );
                    
                    setActionBarProgress( false );
                    
                    return;
                }
                
                object = object.optJSONObject( "data" );
                
                if ( object != null )
                {
                    JSONObject obj = object.optJSONObject( "sighting" );
                    
                    if ( obj != null )
                    {
                        // The "sighting" object under "data" is parsed into a new Sighting and,
                        // if valid, passed to updateSighting, which redraws the screen from it.
                        Sighting s = new Sighting( obj, true );
                        
                        if ( !Sighting.validObject( s ) )
                        {
                            Log.e( TAG, "invalid sighting object" );
                        }
                        else updateSighting( s );
                    }
                    
                    setActionBarProgress( false );
                }
            }
        }
        
        // A transport failure only logs and stops progress. The partial data stays on screen, and
        // loadedSighting stays false, so the next resume retries.
        @Override
        public void onFailure( AsyncHttpResponse response )
        {
            Log.e( TAG, "onFailure(" + response + ")" );
            
            setActionBarProgress( false );
        }
    };
    
    JsonHttpResponseHandler affiliateLinksResponseHandler = new JsonHttpResponseHandler()
    {
        @Override
        public void onFinish( JSONObject object )
        {
            if ( object != null )
            {
                if ( Renbezo.getStatusCode( object ) != 200 )
                {
                    setActionBarProgress( false );
                    return;
                }
                
                object = object.optJSONObject( "data" );
                
                if ( object != null )
                {
                    
                    // Links are parsed into the place of whatever sighting is current when the
                    // response arrives, and then only the actions table is rebuilt.
                    if ( sighting != null )
                    {
                        Place p = sighting.place;
                        if ( p != null ) p.parseAffiliateLinks( object );
                        
                        configureActionsTable( sighting );
                    }
                    
                    setActionBarProgress( false );
                }
            }
        }
        
        @Override
        public void onFailure( AsyncHttpResponse response )
        {
            Log.e( TAG, "affiliateLinksResponseHandler.onFailure(" + response + ")" );
            
            setActionBarProgress( false );
        }
    };
    
    JsonHttpResponseHandler actionJsonResponseHandler = new JsonHttpResponseHandler()
    {
        @Override
        public void onFinish( AsyncHttpResponse response )
        {
            setActionBarProgress( false );
            
            int status = response.statusCode;
            
            // An HTTP status outside 2xx is reported through handleError, but handling continues
            // so the memento is still resolved below.
            if ( status < 200 || status > 299 )
            {
                handleError( response );
            }
            
            // the data field holds the parsed json object
            Object jsonObj = response.data;
            
            // clear it
            response.data = null;
            
            // A JSON body's own status code replaces the HTTP one. The memento is committed only
            // when that final status is 200.
            if ( jsonObj instanceof JSONObject ) status = Renbezo.getStatusCode( (JSONObject)jsonObj );
            
            if ( response.request != null && response.request.getUserData() != null )
            {
                Object userData = response.request.getUserData();
    
                if ( userData instanceof SightingMemento )
                {
                    SightingMemento memento = (SightingMemento)userData;
                    
                    // On success, the memento is toggled, the change is broadcast and logged. Any
                    // other status restores the memento instead.
                    if ( status == 200 )
                    {
                        memento.toggle();
                        
                        if ( memento.getData() != null )
                        {
                            Sighting s = memento.getData();
                            
                            if ( s != null ) onPostActionSent( s.id, memento.getKind(), memento.getFlag() );
                            
                            METRICS( Metrics.Explore.interacted_with_food, memento );
                        }
                    }
                    else memento.restore();
                    
                    // The buttons are redrawn from the activity's current sighting, not the
                    // memento's, and then all three are re-enabled, ending the lock set when the
                    // toggle was sent.
                    configureActionButtons( sighting );
                    enableActionButtons();
                }
            }
        }
        
        @Override
        public void onFailure( AsyncHttpResponse response )
        {
            Log.d( TAG, "actionJsonResponseHandler.onFailure: " + response );
            super.onFailure( response );
            setActionBarProgress( false );
            
            handleError( response );
            
            if ( response.request != null && response.request.getUserData() != null )
            {
                Object userData = response.request.getUserData();
    
                if ( userData instanceof SightingMemento )
                {
                    SightingMemento memento = (SightingMemento)userData;
                    
                    // A failed request always restores the memento, so the buttons fall back to
                    // the state before the tap.
                    memento.restore();
                    
                    configureActionButtons( sighting );
                    enableActionButtons();
                }
            }
        }
    };
    
    final BroadcastReceiver dataChangedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            
            if ( action.equals( FeedActivity.OBJECT_ACTIONED ) )
            {
                // if we were NOT the ones who initiated the message (because we already updated ourselves)
                if ( !getOriginator().equals( intent.getStringExtra( FeedActivity.ORIGINATOR ) ) )
                {
                    if ( sighting != null && sighting.currentReview != null )
                    {
                        Review r = sighting.currentReview;
                        // Only a message about the sighting being shown is applied. A message
                        // without this extra reads as -1.
                        int sightingId = intent.getIntExtra( FeedActivity.ACTION_SIGHTING_ID, -1 );
                        
                        if ( sighting.id == sightingId )
                        {
                            String actionKind = intent.getStringExtra( FeedActivity.ACTION_KIND );
                            boolean actionValue = intent.getBooleanExtra( FeedActivity.ACTION_VALUE, false );
                            
                            // With both a kind and a value, the change is applied in place.
                            // Otherwise the sighting is refetched on the next resume.
                            if ( actionKind != null && intent.hasExtra( FeedActivity.ACTION_VALUE ) ) applyReviewAction( actionKind, actionValue );
                            else forceReload = true;
                        }
                    }
                }
            }
            else if ( action.equals( "com.renbezo.auth.login" ) )
            {
                // After a sign-in, the sighting is fetched again on return to this screen.
                forceReload = true;
            }
        }
    };
    
    // moves a row's icon to the top when its title runs past two lines
    class IconLayoutAdjuster implements ViewTreeObserver.OnGlobalLayoutListener
    {
        final ViewGroup table;
        final boolean autoRelease;
        /**
         * Last seen signature of row count and table width, used to skip layout passes where
         * neither has changed.
         */
        int tableLayoutHash;
        
        IconLayoutAdjuster( ViewGroup table, boolean autoRelease )
        {
            this.table = table;
            this.autoRelease = autoRelease;
        }
        
        /**
         * Removes this listener from the table's view tree observer. It is called automatically
         * only when autoRelease is set.
         */
        void release()
        {
            if ( table != null ) table.getViewTreeObserver().removeGlobalOnLayoutListener( this );
        }
        
        @Override
        public void onGlobalLayout()
        {
            if ( table == null ) return;
            
            int numChildren = table.getChildCount();
            
            if ( numChildren < 1 )
            {
                if ( autoRelease ) release();
                return;
            }
            else
            {
                // The signature packs the child count above the width. For example, 3 rows at
                // width 720 give 768 + 720 = 1488. An unchanged signature returns early, so the
                // requestLayout calls below do not cause endless repositioning.
                int newHash = (numChildren << 8) + table.getWidth();
                
                if ( newHash != tableLayoutHash )
                {
                    tableLayoutHash = newHash;
                }
                else return;
            }
            
            View row, icon;
            TextView title;
            int lines;
            
            for ( int i = 0; i < numChildren; i++ )
            {
                row = table.getChildAt( i );
                title = (TextView)row.findViewById( R.id.title );
                icon = row.findViewById( R.id.icon );
                
                if ( title == null || icon == null ) continue;
                
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)icon.getLayoutParams();
                // getLayout is null before the title has been laid out, which counts as zero lines
                // and keeps the icon centered.
                Layout l = title.getLayout();
                
                if ( l != null ) lines = l.getLineCount();
                else lines = 0;
                
                // A title over two lines moves the icon to the top center, a fifth of
                // tableBuilder.TEN_DP down. Otherwise the icon is centered with no margin.
                if ( lines > 2 )
                {
                    flp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                    flp.topMargin = (int)(tableBuilder.TEN_DP * 0.2F); 
                }
                else 
                {
                    flp.gravity = Gravity.CENTER;
                    flp.topMargin = 0;
                }
                
                icon.requestLayout();
            }
            
            if ( autoRelease ) release();
        }
    }
}
