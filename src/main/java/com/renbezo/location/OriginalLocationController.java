package com.renbezo.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.renbezo.R;
import com.renbezo.browse.SetLocationActivity;
import com.renbezo.location.util.LocationUtilities;
import com.renbezo.location.util.MockLocationProvider;
import com.renbezo.location.util.PassiveLocationChangedReceiver;
import com.renbezo.util.DialogUtilities;
import com.renbezo.util.Macros;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OriginalLocationController implements Handler.Callback {

    static final String TAG = "OrigLocCtrlr"; 
    static final int LOCATION_LISTEN_WINDOW = 5000; // time window 5 seconds
    static final int FORCE_LOCATION_UPDATE = 1;
    static final float DISTANCE_TOLERANCE = 75f; // meters 
    
    public interface Listener {
        public void onLocationChanged(Location location);
        public void onAddressChanged(CharSequence address);
    }
    
    /** Uses most-recent improved location (GPS or wifi). */
    public Location   currentLocation   = null;
    
    /** Display address of current location. */
    public CharSequence currentAddress  = null; 
    
    Location          lastKnownLocation = null;
    Location          passiveLocation   = null;

    LinkedList<Listener> locationOneShotListeners = null;
    
    Handler           handler;
    
    PendingIntent passivePendingIntent;
    
    LocationManager   locationMgr        = null;
    LocationListener  fineLocationListener, coarseLocationListener;
    boolean           fineListenerInUse  = false;
    boolean           coarseListenerInUse = false;
    long              locationListenStart;
    
    boolean locationManagerOverride = false;
    public MockLocationProvider mockProvider;
    
    /**
     * We use a default shared preferences file.
     */
    public OriginalLocationController() {
        
        // A Handler needs the calling thread's Looper. Without one, handler stays null and
        // registerForLocationUpdates cannot schedule its timeout.
        if(Looper.myLooper() != null) {
            handler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    OriginalLocationController.this.handleMessage(msg);
                }
            };
        }
        else {
            handler = null;
        }
        
        
        if(LocationConstants.SUPPORTS_FROYO) {
            Context appCtx = Macros.FS_APPLICATION();
            Intent intent = new Intent(appCtx, PassiveLocationChangedReceiver.class);
            
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one shared broadcast intent for every
            // controller instance, so removing updates for it affects all of them.
            passivePendingIntent = PendingIntent.getBroadcast(appCtx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        
        // The override flag persists across instances through default preferences. The matching
        // ManualLocation is read from its own cache on demand.
        locationManagerOverride = Macros.FS_DEFAULT_GET_BOOL("location-override");
    }
    
    /** 
     * Cleans resources and removes location listeners and notifications.
     * Important: Remember to call this when the Activity is destroyed.
     */
    public void release() {
        LocationManager locMgr = this.locationMgr;
        // This sets locationMgr to null, which is why it was copied into locMgr first. The copy is
        // still needed to remove the passive PendingIntent below.
        unregisterForLocationUpdates();
        
        if(LocationConstants.SUPPORTS_FROYO) {
            if (passivePendingIntent != null) {
                try {
                    // If registerForLocationUpdates never ran, locMgr is null here. The
                    // NullPointerException is caught and logged, so release() still finishes.
                    locMgr.removeUpdates(passivePendingIntent);
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                }
                this.passivePendingIntent = null;
            }
        }
        
        if(locationOneShotListeners != null) {
            locationOneShotListeners.clear();
            locationOneShotListeners = null;
        }
        
        this.currentLocation = null;
        this.lastKnownLocation = null;
        this.passiveLocation = null;
        this.locationMgr = null;
        this.handler = null;
    }
    
    /** 
     * Requests to be registered for location updates. When the location
     * is determined the callback Listener.onLocationChanged() will be called
     * once and then the Listener will be removed.
     * @param l the listener called with the location info.
     * @param maxLocationListenTime The maximum time window to listen for location 
     * updates in milliseconds. If 0 or less, LOCATION_LISTEN_WINDOW will 
     * be applied. If the time window expires the current location (if available)
     * or else the lastKnownLocation (if available) will be used.
     * @return true if location is available immediately or the Listener was added. 
     */
    public boolean requestLocationUpdate(Listener l, long maxLocationListenTime) {
        // use manually set location if override is on
        if(locationManagerOverride) {
            // If no cached manual location exists, the override is cleared, both in memory and in
            // preferences, and normal lookup proceeds.
            ManualLocation locOverride = ManualLocation.cached();
            if (locOverride != null) {
                this.currentLocation = locOverride;
                l.onLocationChanged(locOverride);
                return true;
            } else {
                clearLocationOverride();
            }
        }
        
        // use passive location, if available
        if(this.passiveLocation != null) {
            if(this.currentLocation != null) {
                // When both locations exist, the passive fix is used only if it is better than the
                // current one. Otherwise the request falls through to active registration, even if
                // currentLocation is fine.
                if(LocationUtilities.isBetterLocation(this.passiveLocation, this.currentLocation)) {
                    this.currentLocation = this.passiveLocation;
                    l.onLocationChanged(this.passiveLocation);
                    return true;
                }
            }
            else {
                // good enough for now
                if(LocationUtilities.isFresh(this.passiveLocation)) {
                    this.currentLocation = this.passiveLocation;
                    l.onLocationChanged(this.passiveLocation);
                    return true;
                }
            }
        }
            
        // Lazily created, and set back to null by release(). The synchronized blocks use this
        // instance as the lock, so the list must not be replaced while it is in use.
        if(locationOneShotListeners == null) {
            locationOneShotListeners = new LinkedList<Listener>();
        }
        
        synchronized (locationOneShotListeners) {
            locationOneShotListeners.add(l);
        }
        
        boolean registered = registerForLocationUpdates(maxLocationListenTime);
        
        // The listener is dropped if neither the fine nor the coarse provider could be registered.
        // In that case the caller gets false and no callback.
        if(!registered) {
            synchronized (locationOneShotListeners) {
                locationOneShotListeners.remove(l);
            }
        }
        
        // Runs even when no active listener was registered. locationMgr is only guaranteed
        // non-null when the fast paths above were skipped, because registerForLocationUpdates
        // assigns it first.
        if(LocationConstants.SUPPORTS_FROYO) {
            locationMgr.requestLocationUpdates(
                    LocationManager.PASSIVE_PROVIDER,
                    LocationConstants.PASSIVE_MAX_TIME,
                    LocationConstants.PASSIVE_MAX_DISTANCE,
                    passivePendingIntent);
        }
        
        return registered;
    }
    
    /**
     * Cancels a {@link #requestLocationUpdate(Listener, long)} call.
     * @param l the listener called with the location info.
     * @return true if the listener was successfully removed.
     */
    public boolean cancelLocationUpdate(Listener l) {
        if(locationOneShotListeners == null) {
            return false;
        }
        
        synchronized (locationOneShotListeners) {
            return locationOneShotListeners.remove(l);
        }
    }
    
    /**
     * Registers with the LocationManager for fine and coarse location providers. 
     * If one or more providers were registered, the lastKnownLocation is 
     * checked after the location update request. Then the FORCE_LOCATION_UPDATE timer 
     * is started for LOCATION_LISTEN_WINDOW milliseconds.
     * @return true if either a fine or coarse listener was registered successfully.
     */
    boolean registerForLocationUpdates(long maxLocationListenTime) {
        // Registration is idempotent while either listener is active. A second one-shot listener
        // joins the queue and shares the timer already running; if none is pending, a new window starts.
        if(fineListenerInUse || coarseListenerInUse) {
            if(!handler.hasMessages(FORCE_LOCATION_UPDATE)) {
                locationListenStart = System.currentTimeMillis();
                handler.sendEmptyMessageDelayed(FORCE_LOCATION_UPDATE, maxLocationListenTime <= 0 ? LOCATION_LISTEN_WINDOW : maxLocationListenTime);
            }
            return true;
        }
        
        if(locationMgr == null) {
            locationMgr = (LocationManager)Macros.FS_APPLICATION().getSystemService(Context.LOCATION_SERVICE);
        }
        
        boolean gotLastKnownLocation = false;
        
        Criteria fineLoc = new Criteria();
        fineLoc.setAccuracy(Criteria.ACCURACY_FINE);
        String fineProvider = locationMgr.getBestProvider(fineLoc, true);
        if(fineProvider != null) {
            fineLocationListener = createFineLocationListener();
            locationMgr.requestLocationUpdates(
                    fineProvider, 
                    0, // min time (ms) 
                    0, // min distance (m)
                    fineLocationListener);
            
            fineListenerInUse = true;
        }
        
        // The fine provider's last fix takes priority. The coarse provider's last fix is read only
        // when the fine one gave nothing.
        if(fineProvider != null) {
            // get the last known position or the current known position
            lastKnownLocation = locationMgr.getLastKnownLocation(fineProvider);
            if(lastKnownLocation != null) {
                gotLastKnownLocation = true;
            }
            
        }
        
        Criteria coarseLoc = new Criteria();
        coarseLoc.setAccuracy(Criteria.ACCURACY_COARSE);
        String coarseProvider = locationMgr.getBestProvider(coarseLoc, true);
        if(coarseProvider != null) {
            coarseLocationListener = createCoarseLocationListener();
            locationMgr.requestLocationUpdates(
                    coarseProvider, 
                    0, // min time (ms) 
                    0, // min distance (m)
                    coarseLocationListener);
            
            coarseListenerInUse = true;
            
            if(!gotLastKnownLocation) {
                // get the last known position or the current known position
                lastKnownLocation = locationMgr.getLastKnownLocation(coarseProvider);
                if(lastKnownLocation != null) {
                    gotLastKnownLocation = true;
                }
            }
        }
        
        boolean gotListener = true;
        
        // Checks the listener fields rather than the InUse flags. If both providers were null, no
        // timer is started and false is returned.
        if(fineLocationListener != null || coarseLocationListener != null) {
            locationListenStart = System.currentTimeMillis();
            // Only reached when at least one provider registered. If this controller was built on
            // a thread with no Looper, handler is null and this call throws. The fallback fires
            // after maxLocationListenTime ms, or after LOCATION_LISTEN_WINDOW (5000 ms) when the
            // value is 0 or less.
            handler.sendEmptyMessageDelayed(FORCE_LOCATION_UPDATE, maxLocationListenTime <= 0 ? LOCATION_LISTEN_WINDOW : maxLocationListenTime);
            if(gotLastKnownLocation) {
                Log.d(TAG, "registerForLocationUpdates: Last known location: " + 
                        LocationUtilities.toString(lastKnownLocation));
            }
        }
        else {
            gotListener = false;
        }
        
        return gotListener;
    }
    
    /**
     * Un-registers this controller with the LocationManager.
     */
    public void unregisterForLocationUpdates() {
        if(fineListenerInUse) {
            locationMgr.removeUpdates(fineLocationListener);
            fineLocationListener = null;
            fineListenerInUse = false;
        }

        if(coarseListenerInUse) {
            locationMgr.removeUpdates(coarseLocationListener);
            coarseLocationListener = null;
            coarseListenerInUse = false;
        }
        
        // After this, the next registration fetches a fresh LocationManager from the application
        // context.
        locationMgr = null;
    }
    
    public void onPassiveLocationUpdate(Location loc) {
        // A passive fix becomes both the fallback for the forced update and the candidate for the
        // fast path in requestLocationUpdate.
        this.lastKnownLocation = this.passiveLocation = loc;
    }
    
    public static boolean locationProvidersEnabled() {
        String enabledProviders = Settings.Secure.getString(Macros.FS_APPLICATION().getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        // Any non-empty comma list of allowed providers counts as enabled.
        return !TextUtils.isEmpty(enabledProviders);
    }
    

    @Override
    public boolean handleMessage(Message msg) {
        switch(msg.what) {
        case FORCE_LOCATION_UPDATE:
            if(this.currentLocation == null) {
                this.currentLocation = lastKnownLocation;
            }
            
            Log.d(TAG, "***** Forcing location update notification: " + 
                    LocationUtilities.toString(this.currentLocation));
            
            if(this.currentLocation != null) {
                Macros.FS_DEFAULT_SET_LONG("loc-fix-time", (System.currentTimeMillis()));
                Log.d(TAG, "FORCE_LOCATION_UPDATE: saved location time: " + System.currentTimeMillis());
                if(locationOneShotListeners != null && locationOneShotListeners.size() > 0) {
                
                    // The queue is copied and cleared under the list's lock before delivery, so a
                    // listener may request or cancel updates from its callback.
                    LinkedList<Listener> pending;
                    synchronized (locationOneShotListeners) {
                        pending = new LinkedList<Listener>(locationOneShotListeners);
                        locationOneShotListeners.clear();
                    }
                    for(Listener l : pending) {
                        l.onLocationChanged(this.currentLocation);
                    }
                }
                
                // Returning false leaves the message unhandled by the Callback contract. Returning
                // true when there is no location means the listeners remain queued with no further
                // timer scheduled.
                return false;
            }
            return true;
        }
        
        return false;
    }
    
    public void onLocationChanged(Location location) {
        Log.d(TAG, "onLocationChanged: " + LocationUtilities.toString(location));
        
        // When the new fix is not better, only the fix time is refreshed. currentLocation stays as
        // it is, and the one-shot listeners stay queued for the timer.
        if(!LocationUtilities.isBetterLocation(location, this.currentLocation)) {
            Macros.FS_DEFAULT_SET_LONG("loc-fix-time", System.currentTimeMillis());
            return; // we don't care if no better location
        }
        
        // Figure out if location hasn't changed
        boolean locationHasntChanged = false;
        if(location != null) {
            // prevent updating if new location is too close to old location
            if(this.currentLocation != null) {
                float distanceMeters = currentLocation.distanceTo(location);
                
                // Moves under 75 m are treated as no change. currentLocation is not replaced, and
                // the listeners are not notified from this path.
                if(distanceMeters < DISTANCE_TOLERANCE) {
                    locationHasntChanged = true;
                }
                else {
                    locationHasntChanged = false;
                }
            }
        }
        
        if(locationHasntChanged) {
            Log.d(TAG, "onLocationChanged: LOCATION NOT CHANGED!");
        }
        
        // While a manual location override is active, updates are ignored
        if(!locationManagerOverride && locationHasntChanged) {
            Macros.FS_DEFAULT_SET_LONG("loc-fix-time", System.currentTimeMillis());
        }
        
        if(!locationManagerOverride && !locationHasntChanged) {
            this.currentLocation = location;
            Macros.FS_DEFAULT_SET_LONG("loc-fix-time", System.currentTimeMillis());
            Log.d(TAG, "onLocationChanged: New location " + LocationUtilities.toString(location));
            

            // Measured from the time the listen window started, not from the caller's
            // maxLocationListenTime. A fix that arrives after 5000 ms is therefore accepted even
            // with poor accuracy.
            boolean timeIsUp = (System.currentTimeMillis() - locationListenStart > LOCATION_LISTEN_WINDOW);
            
            // A fix is accepted early only if it has an accuracy radius under 50 m. For example, a
            // 30 m fix arriving 1 s after registration passes, while a 120 m fix waits for the
            // window to expire.
            boolean closeEnough = ((location != null) && location.hasAccuracy() &&
                    (location.getAccuracy() < 50));

            boolean goodEnough = timeIsUp || closeEnough;
            Log.d(TAG, "onLocationChanged: good enough? (due to timeIsUp: " + timeIsUp + 
                    ", closeEnough: " + closeEnough + ")! " + LocationUtilities.toString(location));
            
            if(goodEnough) {

                // cancel any pending forced update
                handler.removeMessages(FORCE_LOCATION_UPDATE);

                Log.d(TAG, "onLocationChanged: New location ACCEPTED: " + LocationUtilities.toString(location));

                if(locationOneShotListeners != null && locationOneShotListeners.size() > 0) {
                    LinkedList<Listener> pending;
                    synchronized (locationOneShotListeners) {
                        pending = new LinkedList<Listener>(locationOneShotListeners);
                        locationOneShotListeners.clear();
                    }
                    for(Listener l : pending) {
                        l.onLocationChanged(currentLocation);
                    }
                }
            }
        }
    }

    private LocationListener createFineLocationListener() {
        return new LocationListener() {
            
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
            
            @Override
            public void onProviderEnabled(String provider) {
            }
            
            @Override
            public void onProviderDisabled(String provider) {
            }
            
            @Override
            public void onLocationChanged(Location location) {
                OriginalLocationController.this.onLocationChanged(location);
            }
        };
    }
    
    private LocationListener createCoarseLocationListener() {
        return new LocationListener() {
            
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
            
            @Override
            public void onProviderEnabled(String provider) {
            }
            
            @Override
            public void onProviderDisabled(String provider) {
            }
            
            @Override
            public void onLocationChanged(Location location) {
                OriginalLocationController.this.onLocationChanged(location);
            }
        };
    }

    
    /**
     * Called when user hasn't chosen dynamic location from the set location wizard.
     * @param location
     */
    public void setLocationOverride(ManualLocation location) {
        if (location != null) {
            locationManagerOverride = true;
            
            // If caching fails, the override is rolled back before the preference is written, so
            // the in-memory flag and the stored flag stay consistent.
            if (!location.cache()) {
                locationManagerOverride = false;
                return;
            }
            
            Macros.FS_DEFAULT_SET_BOOL("location-override", true);
            
            this.currentLocation = location;
            this.currentAddress = location.getAddress();
        }
    }
    
    /**
     * When user wants to go back to the location updated as normal
     */
    public void clearLocationOverride() {
        locationManagerOverride = false;
        Macros.FS_DEFAULT_SET_BOOL("location-override", false);
        ManualLocation.clearCached();
    }
    
    public void clearCurrentLocation() {
        currentLocation = null;
    }
    
    public boolean isLocationOverridden() {
        return locationManagerOverride;
    }
    
    /**
     * Retrieves the address of the location by doing a server
     * reverse geocode request.
     * @param location the Location to convert; nothing happens if null.
     * @param listener a Listener that will be notified when the address has been retrieved.
     */
    public void reverseGeocode(Location location, final Listener listener) {
        if(location != null) { 
            String locale = Locale.getDefault().getLanguage();
            // Locale.US keeps the decimal separator a period. Formatting under a locale such as
            // German would produce commas and break the latlng pair.
            String urlString = String.format(
                    Locale.US, 
                    "http://maps.googleapis.com/maps/api/geocode/json?sensor=false&latlng=%f,%f&language=%s",
                    location.getLatitude(), location.getLongitude(), locale);
            
            Log.d(TAG, urlString);
            final String url = urlString;

            // A new single-thread executor is created for each call and shut down once its task
            // ends. The listener is called on that background thread, not on the UI thread.
            ExecutorService SERVICE = Executors.newSingleThreadExecutor();
            SERVICE.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL _url = new URL(url);
                        BufferedReader br = new BufferedReader(new InputStreamReader(_url.openStream()));
                        String temp;
                        StringBuilder sb = new StringBuilder();
                        
                        try {
                            while ((temp = br.readLine()) != null) {
                                sb.append(temp);
                            }
                        } finally {
                            br.close();
                        }
                        
                        String address = parseReverseGeocodeResponse(sb.toString());
                        
                        // Written from the background thread with no synchronization. Readers on
                        // other threads may not see the new value at once.
                        currentAddress = address;
                        
                        if(listener != null) {
                            listener.onAddressChanged(address);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getLocalizedMessage(), e);
                    }
                }
            });
            SERVICE.shutdown();
        }
    }
    
    String parseReverseGeocodeResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            JSONArray results = json.getJSONArray("results"); 
            if(results != null && results.length() > 0) {
                // Only the first result is used, which the geocoder returns as the most specific
                // match.
                JSONObject result = results.getJSONObject(0);
                return getShortAddress(result);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing geocode response: " + e.getLocalizedMessage(), e);
        }
         catch (StackOverflowError e) {
        }
        
        return null;
    }
    
    /**
     * Gets a short address. Usually the street address, if we are in the US.
     * @param revGeocodeResult the JSONObject from answer from Google reverse geocoder
     * @return formatted address
     */
    String getShortAddress(JSONObject revGeocodeResult) {
        StringBuilder sb = new StringBuilder();
        
        try {
            JSONArray addrComps = revGeocodeResult.optJSONArray("address_components");
            if(addrComps != null) {
                String countryCode = getAddressComponent("country", addrComps); 

                // The short street form is used only when both the device locale and the result's
                // country are the US. Otherwise the full formatted_address is used.
                if(Locale.getDefault().toString().equals(Locale.US.toString()) && "US".equals(countryCode)) {

                    String stNum = getAddressComponent("street_number", addrComps);
                    
                    if(stNum != null) {
                        sb.append(stNum).append(' ');
                    }

                    String streetName = getAddressComponent("route", addrComps);
                    
                    if(streetName != null) {
                        sb.append(streetName);
                    }
                }
                else {
                    // A missing formatted_address throws here, which is swallowed, so the method
                    // returns an empty string rather than null.
                    sb.append(revGeocodeResult.getString("formatted_address"));
                }
            }
            else {
                sb.append(revGeocodeResult.getString("formatted_address"));
            }
        } catch (JSONException e) {}
        
        return sb.toString();
    }
    
    String getAddressComponent(String type, JSONArray components) {
        if(type == null || components == null) {
            return null;
        }
        
        String value = null;
        
        int clen = components.length();
        for(int i = 0; i < clen; i++) {
            // Entries that are not objects, or that lack a types array, are skipped. The first
            // component whose types include the requested type wins, and its short_name is
            // returned.
            JSONObject c = components.optJSONObject(i);
            JSONArray types = c != null ? c.optJSONArray("types") : null;
            int tlen = types != null ? types.length() : 0;
            for(int j = 0; j < tlen; j++) {
                String t = types.optString(j);
                if(type.equals(t)) {
                    value = c.optString("short_name");
                    // return immediately, no need to keep processing
                    return value;
                }
            }
        }
        
        return value;
    }
    
    /**
     * If locationProvidersEnabled() returns false we can show this dialog.
     * The dialog's options will take the user to the system setting's 
     * location settings activity and the custom manual set location 
     * activity.
     * @param ctx the Activity that will display the dialog.
     * @return the dialog instance.
     */
    public AlertDialog locationSettingsDialog(final Activity ctx) {
        
        
        DialogInterface.OnClickListener x = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                Activity activity = ctx;
                // finished when user pressed `Back'
                if(activity != null && !activity.isFinishing()) {
                    // BUTTON1 is the positive button, which opens system location settings.
                    // BUTTON2 is the negative button, which opens manual location entry. The
                    // request codes 256 and 257 tell the two results apart.
                    if(whichButton == DialogInterface.BUTTON1) {
                        try {
                            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                    256);
                        }
                        catch (ActivityNotFoundException e) {
                            String title = activity.getString(R.string.location_service_unavailable);
                            String msg = activity.getString(R.string.location_service_required);
                            String ok = activity.getString(android.R.string.ok);
                            DialogUtilities.displayErrorDialog(activity, title, msg, ok);
                        }
                    }
                    else if(whichButton == DialogInterface.BUTTON2) {
                        try {
                            activity.startActivityForResult(new Intent(activity, SetLocationActivity.class),
                                    257);
                        }
                        catch (ActivityNotFoundException e) {
                        }
                    }
                }
            }
        };
        
        AlertDialog d =  new AlertDialog.Builder(ctx)
            .setTitle(ctx.getString(R.string.location_settings_dialog_title))
            .setIcon(android.R.drawable.ic_dialog_info)
            .setMessage(ctx.getString(R.string.location_disabled))
            .setPositiveButton(ctx.getString(R.string.location_settings_dialog_settings_btn), x)
            .setNegativeButton(ctx.getString(R.string.location_settings_dialog_manual_btn), x)
            .create(); 
        
        return d;
    }
}
