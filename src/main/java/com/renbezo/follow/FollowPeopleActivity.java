/*
 * Screen for finding people to follow: an empty search term lists the people the current or
 * logged-out user follows, a typed term runs a people search, and two header buttons look up
 * friends on Facebook or Twitter. A service tap needs an app login and a connected service; a
 * missing login opens the authentication screen, and a missing connection opens a settings web
 * page whose delegate records the connection and closes it. The broadcast receiver, the
 * waitingForServiceLogin and forceReload flags and onResume together resume that flow once the
 * user returns. Posted handler messages carry errors, the launch after registration, and retries
 * requested by the launched activity.
 */
package com.renbezo.follow;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.renbezo.HomeActivity;
import com.renbezo.R;
import com.renbezo.WebViewActivity;
import com.renbezo.WebViewDelegate;
import com.renbezo.metrics.Metrics;
import com.renbezo.model.Person;
import com.renbezo.model.User;
import com.renbezo.net.Renbezo;
import com.renbezo.util.FacebookAuthController;

import java.util.List;

public class FollowPeopleActivity extends FollowSearchActivity
    implements FacebookAuthController.Listener {

    /**
     * Result codes the launched activity may return under request code SHOULD_RETRY to ask for the
     * lookup on that service to be run again.
     */
    public static final int SERVICE_FACEBOOK = 4096;
    public static final int SERVICE_TWITTER = 4097;

    public static final int SHOULD_RETRY = 239;
    public static final String RETRY = "retry";

    static final String TAG = "FollowPeople";
    /**
     * Handler message codes start at 8192, giving 8193, 8194 and 8195; handleMessage passes any
     * other code on to the superclass.
     */
    static final int MESSAGE_BASE = 8192;
    static final int SHOW_ERROR = MESSAGE_BASE + 1;
    static final int LAUNCH_FIND_PEOPLE = SHOW_ERROR + 1;
    static final int RETRY_SERVICE = LAUNCH_FIND_PEOPLE + 1;
    static final int LOAD_IMAGES_DELAY = 200;

    FollowPeopleWebViewDelegate webViewDelegate;
    String uniqueToken = null;
    Person person;
    boolean forceReload;
    /**
     * Set when a login or service connection is in progress, so the next onResume tries
     * launchFindPeople before reloading the list.
     */
    boolean waitingForServiceLogin = false;
    final IntentFilter broadcastFilter = new IntentFilter( "com.renbezo.auth.login" );
    /**
     * Tracks registration so the receiver is unregistered only while registered, since
     * unregistering an unregistered receiver throws IllegalArgumentException.
     */
    boolean registeredForBroadcast = false;
    FacebookAuthController fbAuthController;
    String friendService;
    ProgressDialog progressDialog;
    /**
     * True while the list shows followed people rather than search results; only then does
     * shouldShowEmpty allow the empty view.
     */
    boolean showingFollowing;

    /**
     * A login broadcast both resumes the pending service lookup and forces a reload; a follow
     * change only forces a reload.
     */
    final BroadcastReceiver dataChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if( "com.renbezo.auth.login".equals( action ) ) {
                waitingForServiceLogin = true;
                forceReload = true;
            } else if( "followableadaptercontroller.follow_changed".equals( action ) ) {
                forceReload = true;
            }
        }
    };

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        if( searchField != null ) {
            searchField.setHint( R.string.follow_people_search_hint );
        }

        View btn = listHeader.findViewById( R.id.find_facebook_button );
        btn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                handleServiceButtonClick( "facebook" );

            }
        } );
        btn = listHeader.findViewById( R.id.find_twitter_button );
        btn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                handleServiceButtonClick( "twitter" );

            }
        } );
        // The filter is built with the login action, and the follow-change action is added here,
        // so both reach dataChangedReceiver.
        broadcastFilter.addAction( "followableadaptercontroller.follow_changed" );
        Metrics.log( Metrics.FindPeople.find_people, null, Metrics.Explore.viewed, null );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The block runs when uniqueToken is null, differs from generateToken(), or a reload was
        // forced by a broadcast.
        if( uniqueToken == null || !uniqueToken.equals( generateToken() ) || forceReload ) {
            if( waitingForServiceLogin ) {
                waitingForServiceLogin = false;
                // On success the method returns early, skipping the reload and leaving the
                // receiver that launchFindPeople just registered in place.
                if( launchFindPeople() ) {
                    return;
                }
            }
            // The list is rebuilt on first show or after a forced reload, using the logged-out
            // user when nobody is logged in.
            if( data.size() == 0 || forceReload ) {
                if( User.isNotLoggedIn() ) {
                    initWithPerson( User.loggedOutUser() );
                } else {
                    initWithPerson( User.currentUser() );
                }
            }
            if( registeredForBroadcast ) {
                unregisterReceiver( dataChangedReceiver );
                registeredForBroadcast = false;
            }
            forceReload = false;
        }
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        // SHOULD_RETRY results are turned into a RETRY_SERVICE message carrying the service name
        // instead of being handled inline; other request codes are forwarded once to the Facebook
        // controller, which is then dropped.
        switch( requestCode ) {
            case SHOULD_RETRY:
                if( resultCode == SERVICE_FACEBOOK ) {
                    handler.sendMessage( handler.obtainMessage( RETRY_SERVICE, "facebook" ) );
                } else if( resultCode == SERVICE_TWITTER ) {
                    handler.sendMessage( handler.obtainMessage( RETRY_SERVICE, "twitter" ) );
                }
                break;
            default:
                if( fbAuthController != null ) {
                    fbAuthController.onActivityResult( requestCode, resultCode, data );
                    fbAuthController = null;
                }
        }
    }

    /**
     * Returns false and opens the authentication screen when logged out, first registering the
     * receiver so the later login broadcast sets waitingForServiceLogin and forceReload.
     */
    boolean authenticated() {
        if( User.isNotLoggedIn() ) {
            registerReceiver( dataChangedReceiver, broadcastFilter );
            registeredForBroadcast = true;
            HomeActivity.showAuthentication( this );
            return false;
        }
        return true;
    }

    /**
     * Returns true only when FindPeopleActivity was started, which needs a login and a connection
     * to friendService; a null or unknown friendService leaves loggedIntoService false.
     */
    boolean launchFindPeople() {
        boolean result = false;
        if( authenticated() ) {
            User user = User.currentUser();
            boolean loggedIntoService = false;
            if( "facebook".equals( friendService ) ) {
                loggedIntoService = user.facebook;
            } else if( "twitter".equals( friendService ) ) {
                loggedIntoService = user.twitter;
            }
            if( loggedIntoService ) {
                startActivityForResult( createFindPeopleIntent(), SHOULD_RETRY );
                registerBroadcastListener();
                hideKeyboard();
                result = true;
            }
        }
        return result;
    }

    Intent createFindPeopleIntent() {
        Intent findFriends = new Intent( this, FindPeopleActivity.class );
        findFriends.putExtra( "service-name", friendService );
        return findFriends;
    }

    void registerBroadcastListener() {
        registerReceiver( dataChangedReceiver, broadcastFilter );
        registeredForBroadcast = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancels the in-flight request and dismisses the dialog; ignoreTaps is cleared so the
        // service buttons work again after returning from the launched activity.
        if( apiRequest != null ) {
            apiRequest.cancel( true );
        }
        if( progressDialog != null ) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        ignoreTaps = false;
    }

    @Override
    protected void onDestroy() {
        person = null;
        if( progressDialog != null ) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        if( registeredForBroadcast ) {
            unregisterReceiver( dataChangedReceiver );
            registeredForBroadcast = false;
        }
        // Pending error and launch messages are removed so they cannot show a dialog or start an
        // activity after destruction.
        if( handler != null ) {
            handler.removeMessages( SHOW_ERROR );
            handler.removeMessages( LAUNCH_FIND_PEOPLE );
        }
        webViewDelegate = null;
        super.onDestroy();
    }

    String generateToken() {
        return null;
    }

    @Override
    public boolean handleMessage( Message msg ) {
        boolean result = true;
        switch( msg.what ) {
            case SHOW_ERROR:
                String error = (String)msg.obj;
                new AlertDialog.Builder( this ).setTitle( R.string.whoops ).setMessage( error )
                    .setPositiveButton( android.R.string.ok, null ).show();
                break;
            case LAUNCH_FIND_PEOPLE:
                if( progressDialog != null ) {
                    progressDialog.dismiss();
                }
                launchFindPeople();
                break;
            case RETRY_SERVICE:
                // Dropping any queued RETRY_SERVICE messages means repeated results cause one
                // retry; msg.obj is cleared after use.
                handler.removeMessages( RETRY_SERVICE );
                if( msg.obj != null ) {
                    handleServiceButtonClick( (String) msg.obj );
                    msg.obj = null;
                }
                break;
            default:
                result = super.handleMessage( msg );
        }
        return result;
    }

    /**
     * Starts the list over for the given person: the UI is reset, the loading view shown and the
     * first page requested through loadNextPage.
     */
    void initWithPerson( Person _person ) {
        resetUI();
        showLoadingView();

        person = _person;
        clearResults = true;
        loadNextPage();
    }

    String findServiceURL( String service ) {
        return "https://www.app-service.example/settings/notifications.html5?client=android&connect="
            + service;
    }

    @Override
    ViewGroup getHeaderView() {
        ViewGroup content = null;
        // On Honeycomb and later the header is inflated through an inflater cloned with the Holo
        // Light theme; it is created without a parent in both branches.
        if( SUPPORTS_HONEYCOMB ) {
            ContextThemeWrapper wrapper
                = new ContextThemeWrapper( this, android.R.style.Theme_Holo_Light );
            LayoutInflater themeInflater = getLayoutInflater().cloneInContext( wrapper );
            content = (ViewGroup) themeInflater.inflate(
                R.layout.follow_people_header, null, false );
        } else {
            content = (ViewGroup) getLayoutInflater().inflate(
                R.layout.follow_people_header, null, false );
        }
        return content;
    }

    @Override
    protected boolean shouldShowEmpty( List<?> items ) {
        return (items == null || items.size() == 0) && showingFollowing;
    }

    @Override
    void loadNextPage() {
        // The loadingData flag keeps a second call from starting another request while one is
        // pending.
        if( !loadingData ) {
            loadingData = true;

            // A non-empty term switches to search mode and cancels the previous request first; an
            // empty term lists who person follows, so person must be set by initWithPerson before
            // this runs.
            if( searchTerm.length() > 0 ) {
                showingFollowing = false;
                // currentPage is incremented before the request, so after doSearch resets it to 0
                // the first request asks for page 1.
                ++currentPage;
                if( apiRequest != null ) {
                    apiRequest.cancel( true );
                }
                apiRequest = Renbezo.peopleSearch( searchTerm.toString(), currentPage,
                    apiResponseHandler );
            } else {
                showingFollowing = true;
                ++currentPage;
                apiRequest = Renbezo.following( person.uid, 1, currentPage,
                    apiResponseHandler );
            }
            // The action-bar progress is shown only when a request object was actually returned.
            if( apiRequest != null ) {
                setActionBarProgress( Boolean.TRUE );
            }
        }
    }

    /**
     * Resets paging so a new term starts again from page 1, replacing the earlier results.
     */
    @Override
    void doSearch() {
        currentPage = 0;
        totalPages = 0;
        clearResults = true;
        loadNextPage();
    }

    @Override
    Enum<?> getMetricsSubscreen() {
        return null;
    }

    /**
     * Example: a logged-in user without Twitter taps Twitter; the settings page opens with
     * connect=twitter and the delegate, and waitingForServiceLogin is set, so onResume later calls
     * launchFindPeople, which succeeds once the delegate has set user.twitter.
     */
    void handleServiceButtonClick( String serviceName ) {
        boolean loggedIntoService = false;
        User user = User.currentUser();
        if( "facebook".equals( serviceName ) ) {
            friendService = "facebook";
            loggedIntoService = user != null ? user.facebook : false;
        } else if( "twitter".equals( serviceName ) ) {
            friendService = "twitter";
            loggedIntoService = user != null ? user.twitter : false;
        } else {
            friendService = null;
            loggedIntoService = false;
        }
        if( authenticated() ) {
            // ignoreTaps blocks a second tap from launching another activity until onPause clears
            // it.
            if( !ignoreTaps ) {
                ignoreTaps = true;
                Intent intent;
                if( loggedIntoService ) {
                    intent = createFindPeopleIntent();
                    registerBroadcastListener();
                } else {
                    intent = new Intent( this, WebViewActivity.class );
                    intent.putExtra( "url", findServiceURL( friendService ) );
                    createWebViewDelegate();
                    intent.putExtra( "webview-delegate", webViewDelegate );
                    waitingForServiceLogin = true;
                }
                startActivityForResult( intent, SHOULD_RETRY );
                hideKeyboard();
            }
        }
    }

    /**
     * The activity is passed both as context and as listener, so registration events arrive in the
     * three callbacks below and the login result reaches the controller through onActivityResult.
     */
    void doFacebookAuth() {
        fbAuthController = new FacebookAuthController( this, this );
        fbAuthController.authenticate();
    }

    @Override
    public void onRegistrationStarted() {
        if( progressDialog == null ) {
            progressDialog = new ProgressDialog( this );
            progressDialog.setIndeterminate( true );
        }
        progressDialog.setMessage( getString( R.string.follow_registering ) );
        progressDialog.show();
    }

    @Override
    public void onRegistrationFinished() {
        waitingForServiceLogin = false;
        // Posted rather than called directly, so the LAUNCH_FIND_PEOPLE handler dismisses the
        // dialog and launches on the handler's thread.
        handler.sendEmptyMessage( LAUNCH_FIND_PEOPLE );
    }

    @Override
    public void onError( String error ) {
        if( !isFinishing() && handler != null ) {
            // A null error becomes an empty string so the SHOW_ERROR case always gets a String to
            // display.
            handler.sendMessage( handler.obtainMessage( SHOW_ERROR, error == null ? "" : error ) );
        }
    }

    void createWebViewDelegate() {
        if( webViewDelegate == null ) {
            webViewDelegate = new FollowPeopleWebViewDelegate();
        }
    }

    /**
     * Web view hook for the settings page: it watches page URLs for connect or disconnect markers,
     * updates and archives the user, then closes the hosting activity.
     */
    public static final class FollowPeopleWebViewDelegate extends WebViewDelegate {
        protected FollowPeopleWebViewDelegate( Parcel in ) {
        }

        public FollowPeopleWebViewDelegate() {
        }

        @Override
        public boolean shouldOverrideUrlLoading( WebView view, String url ) {
            boolean result;
            if( url.startsWith( "http://twitter.com/oauth" )
                || url.startsWith( "https://twitter.com/oauth" ) ) {
                result = true;
                view.loadUrl( url.replaceFirst( "//twitter.com", "//api.twitter.com" ) );
            } else {
                result = super.shouldOverrideUrlLoading( view, url );
            }
            return result;
        }

        @Override
        public void onPageStarted( WebView view, String url, Bitmap favicon ) {
            super.onPageStarted( view, url, favicon );

            User user = User.currentUser();
            // "#disconnected_..." does not contain "#connected", so the connect and disconnect
            // branches never match the same URL; an unknown service suffix still stops loading and
            // closes the page without changing a flag.
            if( user != null && (url.lastIndexOf( "#connected" ) != -1) ) { // connected
                if( url.endsWith( "#connected_facebook" ) ) {
                    user.facebook = true;
                } else if( url.endsWith( "#connected_twitter" ) ) {
                    user.twitter = true;
                } else if( url.endsWith( "#connected_foursquare" ) ) {
                    user.foursquare = true;
                } else if( url.endsWith( "#connected_flickr" ) ) {
                    user.flickr = true;
                }
                // Loading stops and the user is archived before the activity finishes, so the
                // stored state is updated when onResume reads the current user.
                view.stopLoading();
                User.archiveUser( user );
                if( activity != null ) {
                    activity.finish();
                }
            } else if( user != null && (url.lastIndexOf( "#disconnected" ) != -1) ) { // disconnected
                if( url.endsWith( "#disconnected_facebook" ) ) {
                    user.facebook = false;
                } else if( url.endsWith( "#disconnected_twitter" ) ) {
                    user.twitter = false;
                } else if( url.endsWith( "#disconnected_foursquare" ) ) {
                    user.foursquare = false;
                } else if( url.endsWith( "#disconnected_flickr" ) ) {
                    user.flickr = false;
                }
                view.stopLoading();
                User.archiveUser( user );
                if( activity != null ) {
                    activity.finish();
                }
            } else if( user != null
                && (url.lastIndexOf( "twitter_auth?denied=" ) != -1) ) { // twitter user denied
                user.twitter = false;
                view.stopLoading();
                User.archiveUser( user );
                if( activity != null ) {
                    activity.finish();
                }
            }
        }

        /**
         * Nothing is written and the Parcel constructor reads nothing, so the delegate carries no
         * state through the intent; the rebuilt instance starts empty.
         */
        @Override
        public void writeToParcel( Parcel out, int flags ) {
        }

        public static final Parcelable.Creator<FollowPeopleWebViewDelegate> CREATOR
            = new Parcelable.Creator<FollowPeopleWebViewDelegate>() {
            @Override
            public FollowPeopleWebViewDelegate createFromParcel( Parcel in ) {
                return new FollowPeopleWebViewDelegate( in );
            }

            @Override
            public FollowPeopleWebViewDelegate[] newArray( int size ) {
                return new FollowPeopleWebViewDelegate[size];
            }
        };
    }
}
