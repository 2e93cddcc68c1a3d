/*
 * Holds app-wide state and services, and tracks whether the app is in the foreground. onCreate
 * only records the static instance; initialize() does one-time setup (cache, SDKs, defaults,
 * tracker, ping service, push, metrics) and must run before those fields are non-null. Activities
 * report resume and pause: a pause posts EVENT_APP_PAUSE to the handler after 7 s, and a resume
 * within that time cancels it, so moving between activities is not a pause. A real pause stops
 * services and saves the pause time. resume() derives the pause duration from that time, rechecks
 * the account after 5 minutes and notifies listeners. The same handler drives auth retries with
 * backoff and the expiry of one weakly held cached object.
 */
package com.renbezo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.renbezo.location.OriginalLocationController;
import com.renbezo.metrics.Metrics;
import com.renbezo.model.Filter;
import com.renbezo.model.User;
import com.renbezo.net.AsyncHTTPRequest;
import com.renbezo.net.CacheManager;
import com.renbezo.net.Renbezo;
import com.renbezo.net.http.AsyncHttpRequest;
import com.renbezo.net.http.AsyncHttpResponse;
import com.renbezo.net.http.AuthResponseHandler;
import com.renbezo.net.http.JsonHttpResponseHandler;
import com.renbezo.notifications.PingService;
import com.renbezo.notifications.push.PushController;
import com.renbezo.util.Identifier;
import com.renbezo.util.Macros;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RenbezoApplication extends Application implements Handler.Callback {

    static final String TAG = "RenbezoApplication";

    /**
     * Values passed to StateChangeListener.onStateChange.
     */
    public static final int APP_RESUME = 1, 
                            APP_PAUSE = 2;

    /**
     * PAUSE_TIME is written in pause(); PAUSE_DURATION is removed then and recomputed lazily by
     * getPauseDuration().
     */
    static final String PAUSE_TIME = "pause-time";    
    static final String PAUSE_DURATION = "pause-duration";

    /**
     * Handler message code, distinct from the codes 2, 4 and 5 declared further down.
     */
    static final int EVENT_APP_PAUSE = 3;

    static final int ACCOUNT_CHECK_INTERVAL = 300000,     // 5 minutes
                     CACHE_TRIM_TIME = 900000,            // 15 minutes
                     APP_PAUSE_CHECK_INTERVAL = 7000,     // 7 seconds
                     APP_SESSION_INTERVAL = 30000;        // 30 seconds

    /**
     * The first run installs the default filters and sets "first_run"; every later run loads the
     * startup filters instead.
     */
    void initDefaults() {
        if (!Macros.FS_DEFAULT_GET_BOOL("first_run")) {
            Filter.initDefaultFilters();
            Macros.FS_DEFAULT_SET_BOOL("first_run", true);
        } else {
            Filter.initStartupFilters();
        }
    }

    /**
     * Set in onCreate and nulled in onTerminate.
     */
    public static RenbezoApplication instance = null;

    public String deviceId = null;
    public String deviceModel = null;

    public PingService pingService = null;

    public OriginalLocationController locationController = null;

    final Intent loginIntent = new Intent("com.renbezo.auth.login");
    final Intent logoutIntent = new Intent("com.renbezo.auth.logout");

    public String appVersion = null;
    public boolean deviceIsHiRes = false;
    public boolean deviceUsesLargePhotos = false;

    /**
     * Weak, so the application does not keep a finished activity alive. It is set only when the
     * app turns active, so it holds the first activity resumed after a pause.
     */
    WeakReference<Activity> frontActivity;
    boolean isActive = false;
    boolean initialized = false;

    private boolean firstLaunch = true;
    
    CacheManager diskCache = null;

    Metrics metrics = null;
    
    /**
     * Built with this class as the callback, so every message below goes to handleMessage on the
     * thread that created the application.
     */
    private final Handler
        handler = new Handler(this);

    GoogleAnalyticsTracker tracker = null;

    public static interface StateChangeListener {
        void onStateChange(int newState);
    }

    private LinkedList<StateChangeListener> stateChangeListeners;

    public boolean haveNetwork = false;

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate()");
        instance = this;
    }

    /**
     * The initialized flag makes repeat calls do nothing.
     */
    public void initialize() {
        if (this.initialized == false) {
            this.initialized = true;

            Log.d(TAG, "initialize()");
            Crashlytics.start(this);
            // init location controller
            this.locationController = new OriginalLocationController();

            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Either orientation counts: 480x800 and 800x480 are both hi-res, but 720x720 is not,
            // because neither side reaches 800.
            this.deviceIsHiRes = (dm.widthPixels >= 480 && dm.heightPixels >= 800) ||
                            (dm.widthPixels >= 800 && dm.heightPixels >= 480);
            // The shorter side decides: 1200x1920 gives 1200, so large photos are used; 720x1280
            // gives 720, so they are not.
            this.deviceUsesLargePhotos = Math.min(dm.widthPixels,  dm.heightPixels) < 600 ?
                    false : true;
            this.deviceId = Identifier.getDeviceId();
            this.deviceModel = Build.BRAND + " " + Build.MODEL;

            initCache();

            FacebookSdk.sdkInitialize(this);

            initDefaults();
            AsyncHTTPRequest.initialize("www.dishsite.example");

            // init tracker
            try {
                // Any exception from the tracker is swallowed, so the ping service and metrics
                // below are still created.
                this.tracker = GoogleAnalyticsTracker.getInstance();
                this.tracker.start(this.getString(R.string.ga_web_property_id), 20, this);
                this.tracker.trackPageView("/fsandroidLaunch");
            } catch (Exception e) {

            }

            pingService = new PingService();
            pingService.start();

            // The push controller takes the login and logout broadcasts from the start.
            if (PushController.SUPPORTS_C2DM)
                PushController.shared();

            this.metrics = new Metrics(this);
            this.metrics.start();            
        }
    }

    @Override
    public void onTerminate() {
        if (this.diskCache != null) {
            try {
                this.diskCache.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.diskCache = null;
        }

        // Drops a pending expiry so no message touches the cleared cache slot.
        this.handler.removeMessages(CLEAR_MEM_CACHE);
        this.cachedObject = null;

        if (this.locationController != null) {
            this.locationController.release();
            this.locationController = null;
        }

        if (pingService != null)
            pingService.stop();

        if (PushController.shared() != null)
            PushController.shared().release(this);

        if (this.tracker != null) {
            this.tracker.stop();
            this.tracker = null;
        }

        if (this.metrics != null) {
            this.metrics.stop();
            this.metrics = null;
        }

        AsyncHTTPRequest.shutdown();

        if (this.stateChangeListeners != null)
            this.stateChangeListeners.clear();

        instance = null;
    }

    public void onActivityResumed(Activity activity) {
        if (activity == null) return;

        // Cancels a pause posted by the previous activity, so switching screens within 7 s never
        // reaches pause().
        this.handler.removeMessages(EVENT_APP_PAUSE);

        // Only the first resume after the app went inactive calls resume().
        if (this.isActive != true) {
            this.isActive = true;

            if (this.frontActivity != null)
                this.frontActivity.clear();

            this.frontActivity = new WeakReference<Activity>(activity);

            this.resume();
        }
    }

    /**
     * Each pause restarts the 7 s timer; a pause that arrives while inactive is ignored.
     */
    public void onActivityPaused(Activity activity) {
        if (activity == null || this.isActive != true) return;

        this.handler.removeMessages(EVENT_APP_PAUSE);
        this.handler.sendEmptyMessageDelayed(EVENT_APP_PAUSE, APP_PAUSE_CHECK_INTERVAL);
    }

    public void pause() {
        Log.d(TAG, "+++ pause() at " + new Date() + " +++");

        if (this.pingService != null)
            this.pingService.stop();

        if (this.tracker != null) {
            this.tracker.stop();
            this.tracker = null;
        }

        if (this.metrics != null) {
            this.metrics.stop(); 
            this.metrics = null;
        }

        // Saves the pause moment and removes the old duration, so the next getPauseDuration()
        // measures this break.
        Macros.FS_DEFAULT_SET_LONG(PAUSE_TIME, System.currentTimeMillis());
        Macros.FS_DEFAULT_REMOVE(PAUSE_DURATION);

        if (this.diskCache != null) {

            try {
                this.diskCache.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        {
            // Stops auth retries while in the background and resets the backoff to its 3 s start.
            this.handler.removeMessages(TRY_AUTH);
            this.authRetryDelay = AUTH_RETRY_DELAY;
        }

        AsyncHTTPRequest.releaseResources();

        if (this.locationController != null) {
            this.locationController.unregisterForLocationUpdates();
        }

        if (this.stateChangeListeners != null) {

            for (StateChangeListener l : this.stateChangeListeners) {
                l.onStateChange(APP_PAUSE);
            }
        }
    }

    /**
     * Re-authenticates the archived user with stored credentials. A user with a Facebook token is
     * checked with Facebook; otherwise email and password are sent to the session endpoint and the
     * email is written back into the archived user.
     */
    void checkForAccount() {
        String uid = Macros.FS_DEFAULT_GET_STRING("email");
        String cryptPw = Macros.FS_DEFAULT_GET_STRING("password");
        String password = null;

        try {
            // If decryption throws or gives null, the stored string itself is used as the
            // password.
            password = Renbezo.decryptFromBase64(cryptPw);
        } catch (Exception e) {
            Log.e(TAG, "Error decrypting password", e);
        }

        // fall back to the stored value as-is
        if (password == null)
            password = cryptPw;

        User u = User.archivedUser();

        if (u != null) {
            if (!TextUtils.isEmpty(u.fbAccessToken)) {
                validateFacebookToken(u.fbAccessToken);
            } else {
                authenticateWithEmail(uid, password);
                u.email = uid;
                User.archiveUser(u);
            }
        } else if (this.pingService != null) {
            this.pingService.schedulePing(true, true);
        }
    }

    /**
     * Goes through authResponseHandler, so a pending TRY_AUTH is cancelled and the login broadcast
     * goes out.
     */
    public void saveAccount(JSONObject person) {
        if (this.authResponseHandler != null && person != null) {
            this.authResponseHandler.saveAccount(person, null);
        }
    }

    /**
     * Logs out of Facebook only for users with a Facebook token; a failure there is reported to
     * Crashlytics and the rest of the logout still runs.
     */
    public void clearAccount(String reason) {
        Log.d(TAG, "clearAccount: " + reason);
        User user = User.archivedUser();    
        if (user != null && !TextUtils.isEmpty(user.fbAccessToken)) {
            try {
                LoginManager.getInstance().logOut();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        // The device leaves this person's push list with their session, before it is cleared; the
        // logout broadcast then turns push off on the device.
        if (PushController.isPushEnabled())
            PushController.unregisterDevice();

        User.clearCurrentUser();

        // Clears cookies in both HTTP clients and in the WebView cookie store.
        AsyncHTTPRequest.clearCookies();
        Renbezo.clearCookies();

        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();

        if (this.pingService != null)
            this.pingService.schedulePing(false, false);

        // Sent last, so receivers see the cleared user and cookies.
        this.sendBroadcast(logoutIntent);
    }

    void authenticateWithEmail(String uid, String password) {
        HashMap<String, String> cred = new HashMap<String, String>();
        cred.put("email", uid);
        cred.put("password", password);

        // The credential map is attached only when a request was created.
        AsyncHttpRequest request = Renbezo.session(uid, password, this.authResponseHandler);
        if (request != null) {
            request.setUserData(cred);
            Log.d(TAG, request.getUrl());
        }
    }

    void validateFacebookToken(String accessToken) {
        String url = "https://graph.facebook.com/me?access_token=" +
            URLEncoder.encode(accessToken);
        // The reply is judged by fbAuthResponseHandler.
        AsyncHttpRequest request = Renbezo.getClient().get("FB", url, fbAuthResponseHandler);
        request.execute();
        Log.d(TAG, "Validating Facebook access token");
    }

    /**
     * Computes the break once and stores it; later calls in the same active period return the
     * stored value. Example: PAUSE_TIME 1,000,000 and now 1,360,000 give 360,000 ms. That is above
     * ACCOUNT_CHECK_INTERVAL (300,000), so resume() rechecks the account, and above
     * APP_SESSION_INTERVAL (30,000), so a session start is logged. A result of zero or less is not
     * kept and is recomputed next time.
     */
    public long getPauseDuration() {
        long pauseDuration = Macros.FS_DEFAULT_GET_LONG(PAUSE_DURATION);

        if (pauseDuration <= 0) {
            pauseDuration = System.currentTimeMillis() -
                Macros.FS_DEFAULT_GET_LONG(PAUSE_TIME);
            Macros.FS_DEFAULT_SET_LONG(PAUSE_DURATION, pauseDuration);
        }

        return pauseDuration;
    }

    /**
     * Order matters: the account check runs before listeners hear APP_RESUME, and firstLaunch is
     * cleared only after them.
     */
    public void resume() {
        this.haveNetwork = this.haveInternet();

        Log.d(TAG, "+++ resume() at " + new java.util.Date() +
            ", paused for " + DateUtils.formatElapsedTime(getPauseDuration() / 1000) +
            " +++: have network? " + this.haveNetwork);

        if (this.firstLaunch == true) {
            doStartupTasks();
        }

        if (getPauseDuration() > ACCOUNT_CHECK_INTERVAL) {
            checkForAccount();
        }

        if (this.stateChangeListeners != null) {
            for (StateChangeListener l : this.stateChangeListeners) {
                l.onStateChange(APP_RESUME);
            }
        }

        this.firstLaunch = false;

        if (this.pingService != null)
            pingService.start();

        // pause() nulls metrics, so a new instance is made here.
        if (this.metrics == null)
            this.metrics = new Metrics(this);

        this.metrics.start();

        // pause() stops and nulls the tracker, so it is started again here.
        if (this.initialized && this.tracker == null) {
            try {
                this.tracker = GoogleAnalyticsTracker.getInstance();
                this.tracker.start(this.getString(R.string.ga_web_property_id), 20, this);
            } catch (Exception e) {

            }
        }

        if (getPauseDuration() > APP_SESSION_INTERVAL) {
            Metrics.log("anywhere", null, Metrics.Session.session.name(), Metrics.Session.start.name(), (Object[]) null);
        }
    }

    void doStartupTasks() {

    }

    /**
     * True whenever the active network reports connected, roaming or not.
     */
    public boolean haveInternet() {
        boolean result = false;

        ConnectivityManager cm = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnected()) {
            result = netInfo.isRoaming() ? true : true;
        }

        return result;
    }

    /**
     * Caches versionCode as a string; if the package lookup fails it returns null and retries on
     * the next call.
     */
    public String getAppVersion() {
        String result = null;

        if (this.appVersion != null) return this.appVersion;

        try {            
            PackageInfo pi = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            this.appVersion = Integer.toString(pi.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Application not found!", e);
        }

        result = this.appVersion;
        return result;
    }

    /**
     * The list is created on first use and accepts duplicates. pause() and resume() iterate it
     * directly, so a listener must not add or remove listeners inside onStateChange.
     */
    public void addStateChangeListener(StateChangeListener l) {
        if (this.stateChangeListeners == null)
            this.stateChangeListeners = new LinkedList<StateChangeListener>();

        this.stateChangeListeners.add(l);
    }

    public void removeStateChangeListener(StateChangeListener l) {
        if (this.stateChangeListeners != null)
            this.stateChangeListeners.remove(l);
    }

    /**
     * The disk cache is trimmed when the app was away more than 15 minutes (900,000 ms).
     */
    void initCache() {
        this.diskCache = new CacheManager();
        
        if (this.getPauseDuration() > CACHE_TRIM_TIME) {
            this.diskCache.reduceSize();
        }
        
        final File
                cacheRootDir = new File(getCacheDir(),  "imgcache");

        // The legacy image directory is deleted on a one-off background thread so startup is not
        // blocked. That executor is shut down once its task ends.
        if (cacheRootDir.exists()) {
            ExecutorService SERVICE = Executors.newSingleThreadExecutor();

            SERVICE.submit(new Runnable() {

                public void run() {
                    try {
                        delete(cacheRootDir);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });
            SERVICE.shutdown();
        }
    }

    /**
     * Deletes depth-first and stops at the first child that cannot be deleted, returning false and
     * leaving the rest. Example: dir/a/x deletes x, then a, then dir. An empty directory or a
     * plain file is deleted directly.
     */
    public static boolean delete(File dirOrFile) {
        boolean deleted = false;

        if (dirOrFile.isDirectory()) {
            for (String child : dirOrFile.list()) {
                deleted = delete(new File(dirOrFile, child));

                if (!deleted) {
                    return false;
                }
            }
        }

        deleted = dirOrFile.delete();
        return deleted;
    }

    public CacheManager getDiskCache() {
        return this.diskCache;
    }

    public Metrics getMetrics() {
        return metrics;
    }

    /**
     * Shows no dialog. When there is no network it doubles the retry delay before posting
     * TRY_AUTH, so retries come at 6, 12, 24, 48, 96, 192 and 384 s, then every 600 s once the cap
     * is hit. Errors while online schedule no retry.
     */
    final AuthResponseHandler authResponseHandler = new AuthResponseHandler() {

        @Override
        protected void showErrorDialog(final int title,  int message,  String error,  int touch) {
            if (!haveInternet()) {
                authRetryDelay = Math.min(authRetryDelay * 2,  MAX_AUTH_RETRY_DELAY);
                handler.sendEmptyMessageDelayed(TRY_AUTH,  authRetryDelay);
            }
        }

        @Override
        public void saveAccount(JSONObject person,  HashMap<String, String> credentials) {
            // A successful login cancels any pending retry.
            handler.removeMessages(TRY_AUTH);
            super.saveAccount(person,  credentials);
            sendBroadcast(loginIntent);
        }

    };

    final JsonHttpResponseHandler fbAuthResponseHandler = new JsonHttpResponseHandler() {

        @Override
        public void onFinish(AsyncHttpResponse response) {
            Log.d(TAG,  "onFinish(" + response + ")");

            // Any status above 299 counts as an invalid token and clears the user; unlike
            // clearAccount, no logout broadcast is sent.
            if (response.statusCode > 299) {
                Log.w(TAG, "Facebook access token invalid. Clearing user session");
                User.clearCurrentUser();
            } else {
                Log.d(TAG,  "onFinish: " + response.data);
                if (pingService != null)
                    pingService.schedulePing(true, true);
                sendBroadcast(loginIntent);
            }
        }

        @Override
        public void onFailure(JSONObject error,  AsyncHttpResponse response) {
            Log.d(TAG,  "onFailure(" + error + "," + response + ")");
            Log.w(TAG,  "Facebook access token invalid. Clearing user session");
            User.clearCurrentUser();
        }

    };

    /**
     * Reset to AUTH_RETRY_DELAY in pause().
     */
    int authRetryDelay = AUTH_RETRY_DELAY;

    static final int MAX_AUTH_RETRY_DELAY = 600000,
                     AUTH_RETRY_DELAY = 3000,        // 3 seconds
                     SHOW_ERROR = 2,
                     CLEAR_MEM_CACHE = 4,
                     TRY_AUTH = 5;

    /**
     * Joins each entry of "errors" with a trailing newline; without that array the message is
     * empty. SHOW_ERROR only logs it.
     */
    void displayErrors(JSONObject result) throws JSONException {
        StringBuilder errorMessage = null;
        JSONArray errs = null;
        errs = result.optJSONArray("errors");

        if (errs != null) {
            errorMessage = new StringBuilder();
            for (int i = 0, n = errs.length(); i < n; i++) {
                errorMessage.append(errs.get(i)).append('\n');
            }
        }

        String error = errorMessage != null ? errorMessage.toString() : "";

        Log.e(TAG, error);
        this.handler.sendMessage(Message.obtain(this.handler, SHOW_ERROR, error));
    }
    
    /**
     * A single slot, held weakly so the garbage collector may drop the object before its time runs
     * out.
     */
    private WeakReference<Object> cachedObject;

    /**
     * Replaces any earlier object and restarts the timer; null clears the slot at once. Example: a
     * timeToLive of 60,000 clears it after 60 s unless it is replaced first.
     */
    public void cacheObject(Object o,           
            long timeToLive) {
        
        this.handler.removeMessages(CLEAR_MEM_CACHE);
        
        if (o == null) cachedObject = null;
        else {
            this.cachedObject = new WeakReference<Object>(o);
            this.handler.sendEmptyMessageDelayed(CLEAR_MEM_CACHE,  timeToLive);
        }
    }
    
    public Object getCachedObject() {
        return this.cachedObject == null ? null :
            this.cachedObject.get();
    }

    /**
     * Returns true for the four codes it handles and false for any other.
     */
    public boolean handleMessage(Message m) {
        boolean result = true;

        switch (m.what) {

            case SHOW_ERROR:
            {
                if (m.obj != null) {
                    Log.e(TAG, "Error: " + m.obj);
                    m.obj = null;
                }
            }
            break;

            case EVENT_APP_PAUSE:
            {
                this.handler.removeMessages(EVENT_APP_PAUSE);
                // isActive is cleared first, so the next onActivityResumed calls resume().
                this.isActive = false;
                pause();
            }
            break;

            case TRY_AUTH:
            {
                if (this.handler != null)
                    this.handler.removeMessages(TRY_AUTH);
                checkForAccount();
            }
            break;
            
            case CLEAR_MEM_CACHE:
            {
                this.handler.removeMessages(CLEAR_MEM_CACHE);
                this.cachedObject = null;
            }
            break;

            default:
                result = false;
            break;
        }

        return result;
    }

    public static boolean isIntentAvailable(Context context,  String action) {
        return isIntentAvailable(context,  new Intent(action));
    }

    /**
     * True when at least one activity resolves the intent.
     */
    public static boolean isIntentAvailable(Context context,  Intent intent) {
        final PackageManager packageManager = context.getPackageManager();

        List <ResolveInfo> list =
                packageManager.queryIntentActivities(intent,  0);

        return list != null && list.size() > 0;
    }
}
