package com.renbezo.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;

import com.renbezo.R;
import com.renbezo.location.util.ImplementationFactory;
import com.renbezo.location.util.LastLocationFinder;
import com.renbezo.location.util.LocationChangedReceiver;
import com.renbezo.location.util.LocationUpdateRequester;
import com.renbezo.location.util.MockLocationProvider;
import com.renbezo.location.util.PassiveLocationChangedReceiver;
import com.renbezo.util.DialogUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Delivers the last known location first, then keeps active and passive updates running through
 * broadcast PendingIntents. start() and stop() are meant to pair with an activity's resume and
 * pause.
 */
public class LocationController {

	public interface Listener {
		public void onLocationChanged(Location l);
		public void onAddressChanged(CharSequence address);
	}
	
	/**
	 * This value differs from LocationConstants.LOCATION_SETTINGS (0x100). Result handling for
	 * locationSettingsDialog must match this one.
	 */
	public static final int     LOCATION_SETTINGS = 1;

	static final String         TAG               = "LocationCtrlr";

	Context                     context;
	LocationManager             locationManager;

	Criteria                    criteria;
	PendingIntent               locationListenerPendingIntent;
	PendingIntent               locationListenerPassivePendingIntent;

	public MockLocationProvider mockProvider;
	

	LastLocationFinder          lastLocationFinder;
	LocationUpdateRequester     locationUpdateRequester;

	/**
	 * Guards unregisterReceiver, which throws IllegalArgumentException for a receiver that is not
	 * registered.
	 */
	boolean                     locProviderDisabledRecevierRegistered = false;
	boolean                     listeningForBetter = false;
	
	public Location 			currentLocation;
	public CharSequence         currentAddress;

	Listener                    locationListener;

	/**
	 * 
	 * Constructor
	 */
	public LocationController(Context context) {
		this.context = context;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		this.criteria = new Criteria();
		if (LocationConstants.USE_GPS_WHEN_ACTIVITY_VISIBLE) {
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
		}
		else {
			criteria.setPowerRequirement(Criteria.POWER_LOW);
		}

		// listen for location changes (in the foreground)
		// when listening, messages are broadcast; vs receiving them directly via a callback
		Intent activeIntent = new Intent(context, LocationChangedReceiver.class);
		// Both PendingIntents use request code 0 but target different receiver classes, so they
		// stay distinct. FLAG_UPDATE_CURRENT reuses a matching intent, so removeUpdates here also
		// cancels updates registered by earlier instances.
		locationListenerPendingIntent = PendingIntent.getBroadcast(context, 0, activeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// optionally listen for passive location changes from other apps that are using location
		Intent passiveIntent = new Intent(context, PassiveLocationChangedReceiver.class);
		locationListenerPassivePendingIntent = PendingIntent.getBroadcast(context, 0, passiveIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// active best location finder (from the system's last known)
		lastLocationFinder = ImplementationFactory.getLastLocationFinder(context);
		// When the finder delivers a later fix through this listener, listeningForBetter is
		// cleared.
		lastLocationFinder.setChangedLocationListener(oneShotLastLocationUpdateListener);
		
		// create a handle to the location update requester helper
		locationUpdateRequester = ImplementationFactory.getLocationUpdateRequester(locationManager);
	}

	/**
	 * Call this when a participating activity resumes.
	 */
	public void start() {
		getLocationAndUpdates(true);
	}

	/**
	 * Call this when a participating activity pauses.
	 */
	public void stop() {
		disableLocationUpdates();
	}
	
	/**
	 * Check the system setting(s) to determine whether locations services are on or off.
	 */
	public boolean locationProvidersEnabled() {
		final String provider = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		return provider != null && provider.length() > 0;
	}
	
	public boolean isFetchingLocation() {
		return listeningForBetter;
	}
	
	public void setLocationListener(Listener l) {
		this.locationListener = l;
	}
		
	/**
	 * The lookup runs on an AsyncTask worker thread. The Listener's onLocationChanged is therefore
	 * called off the main thread, and it may receive null when nothing is known.
	 */
	public void getLocation() {
		AsyncTask<Void, Void, Void> findLastLocationTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// The second argument is an absolute cutoff (now minus MAX_TIME), not a duration.
				Location lastKnownLocation = lastLocationFinder.getLastBestLocation(LocationConstants.MAX_DISTANCE, System.currentTimeMillis() - LocationConstants.MAX_TIME);
				listeningForBetter = lastLocationFinder.isListeningForBetterLocation();
				
				currentLocation = lastKnownLocation;
				
				if (locationListener != null) locationListener.onLocationChanged(currentLocation);

				Log.d(TAG, "getLocationAndUpdates: last known location: " + locationAsString(lastKnownLocation));
				Log.d(TAG, "getLocationAndUpdates: listening for better location? : " + listeningForBetter);
				
				return null;
			}
		};
		findLastLocationTask.execute();
	}
	
	public static boolean isLocationStale(Location l) {
		// Null counts as stale. A fix exactly MAX_TIME old is not stale, because the comparison is
		// strict.
		return (l == null) || (l.getTime() < (System.currentTimeMillis() - LocationConstants.MAX_TIME));
	}
	
	/**
	 * Return the given Location object as a string in the following format:<br/>
	 * <code>{'provider': time (latitude,longitude) acc(has_accuracy,accuracy)}</code><br/>
	 * For example: <code>{'gps': 3/11 11:31 AM (33.54321,112.45678) acc(Y,9.00)}</code>. 
	 */
	public static String locationAsString(Location l) {
		// Returns null for a null location, so log lines show "null".
		return l == null ? null : String.format("{'%s': %s (%3.5f,%3.5f) acc(%s,%3.2f)}", l.getProvider(), DateFormat.format("M/d h:mm a", l.getTime()), l.getLatitude(), l.getLongitude(), l.hasAccuracy() ? "Y" : "N", l.getAccuracy());
	}
	
	protected LocationListener oneShotLastLocationUpdateListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location l) {
			Log.d(TAG, "oneShotLastLocationUpdateListener.onLocationChanged: " + LocationController.locationAsString(l));
			listeningForBetter = false;
			currentLocation = l;
			
			if (locationListener != null) locationListener.onLocationChanged(currentLocation);
		}
		@Override
		public void onProviderDisabled(String provider) {} // do nothing
		@Override
		public void onProviderEnabled(String provider) {}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	/**
	 * getLocation only starts the task. Update requests are registered before the last known
	 * location has been delivered.
	 */
	void getLocationAndUpdates(boolean updateWhenLocationChanges) {
		// get last best location first
		getLocation();
		
		// then turn on updates
		toggleUpdatesWhenLocationChanges(updateWhenLocationChanges);
	}

	protected void toggleUpdatesWhenLocationChanges(boolean updateWhenLocationChanges) {
		if (updateWhenLocationChanges) {
			requestLocationUpdates();
		}
		else {
			disableLocationUpdates();
		}
	}

	/**
	 * Declare our interest in being notified of location changes.
	 */
	protected void requestLocationUpdates() {
		// listen in the background for changes to the user's location, using the provider that best matches the criteria
		locationUpdateRequester.requestLocationUpdates(LocationConstants.MAX_TIME, LocationConstants.MAX_DISTANCE, criteria, locationListenerPendingIntent);

		// also listen for passive updates, which is any app notifying location changes.
		locationUpdateRequester.requestPassiveLocationUpdates(LocationConstants.PASSIVE_MAX_TIME, LocationConstants.PASSIVE_MAX_DISTANCE, locationListenerPassivePendingIntent);

		IntentFilter intentFilter = new IntentFilter(LocationConstants.ACTIVE_LOCATION_UPDATE_PROVIDER_DISABLED);
		context.registerReceiver(locProviderDisabledReceiver, intentFilter); 
		locProviderDisabledRecevierRegistered = true;

		// if the best provider is currently disabled, listen on it so we notice when it becomes enabled
		String bestProvider = locationManager.getBestProvider(criteria, false);
		String bestAvailableProvider = locationManager.getBestProvider(criteria, true);
		if ((bestProvider != null && !bestProvider.equals(bestAvailableProvider))) {
			// Zero time and distance are used only so that onProviderEnabled fires. This listener
			// ignores the fixes themselves.
			locationManager.requestLocationUpdates(bestProvider, 0, 0, bestInactiveLocationProviderListener, context.getMainLooper());
		}
	}

	/**
	 * Passive updates survive this call unless DISABLE_PASSIVE_LOCATION_WHEN_USER_EXIT is set and
	 * the activity is finishing. The last location finder is cancelled only when finishing.
	 */
	public void disableLocationUpdates() {

		if (locProviderDisabledRecevierRegistered) {
			context.unregisterReceiver(locProviderDisabledReceiver);
			locProviderDisabledRecevierRegistered = false;
		}

		// unregister the listeners for location changes
		if (locationListenerPendingIntent != null) locationManager.removeUpdates(locationListenerPendingIntent);

		// stop listening for the temporary (inactive) location provider
		if (bestInactiveLocationProviderListener != null) {
			locationManager.removeUpdates(bestInactiveLocationProviderListener);
		}

		// A context that is not an Activity is never treated as finishing.
		boolean finishing = context instanceof Activity && ((Activity)context).isFinishing();
		
		if (finishing) {
			lastLocationFinder.cancel();
		}
		
		if (LocationConstants.DISABLE_PASSIVE_LOCATION_WHEN_USER_EXIT && finishing) {
			//  stop listening for passive location updates when application is exited
			if (locationListenerPassivePendingIntent != null) locationManager.removeUpdates(locationListenerPassivePendingIntent);
		}
	}


	/**
	 * Broadcast Receiver that is looking for changes to the Provider we've enabled.
	 */
	protected BroadcastReceiver locProviderDisabledReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context,  Intent intent) {
			// A missing extra defaults to false, so such a broadcast is treated as a provider
			// being disabled.
			boolean providerDisabled = !intent.getBooleanExtra(LocationManager.KEY_PROVIDER_ENABLED, false);
			if (providerDisabled) {
				// Re-requests updates with the same criteria and intents. This runs on the main
				// thread.
				requestLocationUpdates();
			}
		}
	};


	/**
	 * Listener kept on the best (currently disabled) provider; it only
	 * re-requests location updates once that provider is enabled.
	 */
	protected LocationListener bestInactiveLocationProviderListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {} // intentionally do nothing
		@Override
		public void onProviderDisabled(String provider) {} // intentionally do nothing
		@Override
		public void onProviderEnabled(String provider) {
			// if our enabled provider has come back, ask for location updates using the app-local listeners
			requestLocationUpdates();
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {} // intentionally do nothing
	};
	
	/**
	 * Only stores the fix. The Listener is not notified.
	 */
	public void onPassiveLocationUpdate(Location l) {
		currentLocation = l;
	}
	
	public void reverseGeocode(final Location location, final LocationController.Listener listener) {
		if (location != null) {
			// Locale.US keeps '.' as the decimal separator in the lat/lng pair. A device locale
			// could insert commas and corrupt the query. The language still follows the device.
			final String url = String.format(Locale.US, LocationConstants.GEOCODE_URL, location.getLatitude(), location.getLongitude(), Locale.getDefault().getLanguage());
			Log.d(TAG, url);
			ExecutorService SERVICE = Executors.newSingleThreadExecutor();
			// The request and the listener callback run on this worker thread. Any failure is only
			// logged, and the listener is not called.
			SERVICE.submit(new Runnable() {
				public void run() {
					BufferedReader br = null;
					try {
						URL _url = new URL(url);
						br = new BufferedReader(new InputStreamReader(_url.openStream()));
						StringBuilder _json = new StringBuilder();
						String s;
						while ((s = br.readLine()) != null)
							_json.append(s);
						String address = parseReverseGeocodeResponse(_json.toString());
						Log.d(TAG, "Reverse geocoded address: " + address);
						currentAddress = address;
						// The address may be null when there are no results or the JSON does not
						// parse.
						if (listener != null) listener.onAddressChanged(address);
					}
					catch (Exception e) {
						Log.e(TAG, e.getLocalizedMessage(), e);
					}
					finally {
						if (br != null) {
							try {
								br.close();
							}
							catch (IOException e) {
								Log.e(TAG, e.getLocalizedMessage(), e);
							}
						}
					}
				}
			});
			SERVICE.shutdown();
		}		
	}
	
	/**
	 * Returns the first result's formatted_address. Returns null for an empty array or invalid
	 * JSON; a missing "results" key throws JSONException and also ends in null.
	 */
	String parseReverseGeocodeResponse(String response) {
		try {
			JSONObject json = new JSONObject(response);
			JSONArray results = json.getJSONArray("results");
			if (results != null && results.length() > 0) {
				JSONObject first = results.getJSONObject(0);
				return first.getString("formatted_address");
			}
		}
		catch (JSONException e) {
			Log.e(TAG, "Error parsing geocode response: " + e.getLocalizedMessage(), e);
		}
		catch (StackOverflowError e) {}
		return null;
	}
	
	/**
	 * The dialog is created, not shown. Cancel only dismisses it.
	 */
	public AlertDialog locationSettingsDialog(final Activity activity) {
		// prepare an anonymous listener object for the dialog's actions
		DialogInterface.OnClickListener x = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();

				// Skips launching Settings for an activity that is already going away.
				if (!activity.isFinishing()) {
					try { 
						// start the Settings app to manipulate location services
						activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), LOCATION_SETTINGS);
					}
					catch (ActivityNotFoundException e) {
						// can't take the user to settings to enable location services - show an error instead
						final String title = activity.getString(R.string.location_service_unavailable);
						final String error = activity.getString(R.string.location_service_required);
						final String button = activity.getString(android.R.string.ok);
						DialogUtilities.displayErrorDialog(activity, title, error, button);

					}
				}
			}
		};

		// set up the alert dialog
		AlertDialog d = new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.app_name)).setIcon(android.R.drawable.ic_dialog_info).setMessage(activity.getString(R.string.location_disabled)).setPositiveButton(activity.getString(R.string.location_settings_dialog_settings_btn), x).setNegativeButton(android.R.string.cancel, null).create();
		return d;
	}
	
}
