/*
 * Manages push-notification registration for the signed-in user: it gets a C2DM registration id,
 * posts it to the server's "devices" path, and records the outcome in the push-enabled flag kept
 * in app defaults. The single instance is created lazily by shared() under a lock. It listens for
 * login and logout broadcasts, so signing in re-applies the saved choice and signing out turns
 * push off. Apart from that receiver, the class's state lives in app defaults and in the C2DM
 * registration id, and most methods are static. The file also stores a quiet-time window and
 * decides whether the current time falls inside it.
 */
package com.renbezo.notifications.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.renbezo.R;
import com.renbezo.metrics.Metrics;
import com.renbezo.model.FSObject;
import com.renbezo.model.User;
import com.renbezo.net.AsyncHTTPRequest;
import com.renbezo.net.AsyncHTTPResponseHandler;
import com.renbezo.notifications.NotificationUtilities;
import com.renbezo.util.Macros;
import com.google.android.c2dm.C2DMessaging;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * USAGE:
 * PushController.shared().[enablePush, disablePush] : turn push on or off
 */
public class PushController extends BroadcastReceiver
{
	static final String TAG = "PushController";
	static final String ERR_ACCOUNT_MISSING = "ACCOUNT_MISSING";
	static final String PREF_NEED_UA_MIGRATION = "ua-migration";
	
	static final String ACCOUNT_CHECK_TIME = "account-check-time";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms; hasCheckedForMissingAccount uses it to expire a stored
	 * account-missing answer.
	 */
	static final long ACCOUNT_CHECK_INTERVAL = 1000 * 60 * 60 * 24; // 24 hours
	
	public static final int INTERVAL_THREE_MINUTES = 3 * 60 * 1000;
	public static final boolean SUPPORTS_C2DM = Build.VERSION.SDK_INT >= 8; // froyo
	
	/**
	 * Read from resources only in the constructor, so shared() must have run before enablePush can
	 * pass a sender id to C2DM.
	 */
	static String c2dmSenderId;
	static final Object lock = new Object();
	static PushController instance;
	
	private PushController() 
	{
		instance = this;
		Context context = Macros.FS_APPLICATION();
		c2dmSenderId = context.getString(R.string.google_c2dm_sender);
		
		// Runs only while PREF_NEED_UA_MIGRATION is absent; writing the key marks the migration
		// done, so later launches skip the re-enable and the file cleanup.
		if (!Macros.FS_DEFAULTS().contains(PREF_NEED_UA_MIGRATION)) {
			Macros.FS_DEFAULT_SET_BOOL(PREF_NEED_UA_MIGRATION, false);
			if (Macros.FS_DEFAULT_GET_BOOL(Macros.FS_DEFAULT_KEY_PUSH_ENABLED())) enablePush();
			cleanUrbanAirship(context);
		}
		
		// With no registration id the enabled flag is forced off, so the stored setting cannot
		// claim push is on without an id.
		if (getPushId() == null) Macros.FS_DEFAULT_SET_BOOL(Macros.FS_DEFAULT_KEY_PUSH_ENABLED(), false);
		
		NotificationUtilities.initialize();
		IntentFilter iff = new IntentFilter("com.renbezo.auth.login");	
		iff.addAction("com.renbezo.auth.logout");
		// The receiver stays registered until release() is called with a context.
		context.registerReceiver(this, iff);
		Log.d(TAG, "PushController(): (m) App APID: "+getPushId()+"\n");
		dumpPrefs();
		
	} // PushController::PushController()
	
	public static PushController shared()
	{
		// Holding the lock makes concurrent first calls build exactly one instance.
		synchronized(lock) {
			if (instance == null)
				instance = new PushController();
			return instance;
		}
	} // PushController::shared()
	
	public static void dumpPrefs()
	{
		// iv is null when either stored time is zero, and "n/a" is then logged in place of both
		// times.
		Date[] iv = getQuietTimeInterval();
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("{PushPreferences: pushEnabled: %b, quietTimeEnabled: %b quietTime:[%s;%s]}", 
								isPushEnabled(), isQuietTimeEnabled(), 
								(iv != null) ? DateFormat.format("M/d h:mm a", iv[0].getTime()) : "n/a", 
								(iv != null) ? DateFormat.format("M/d h:mm a", iv[1].getTime()) : "n/a"));
		Log.d(TAG, sb.toString());
	} // PushController*::dumpPrefs()
	
	public void release(Context context)
	{
		// A null context does nothing, and the receiver stays registered.
		if (context != null) context.unregisterReceiver(this);
	} // PushController::release()
	
	public static String getPushId()
	{
		String id = C2DMessaging.getRegistrationId(Macros.FS_APPLICATION());
		// An empty id is normalised to null, so callers only need a null check.
		if (TextUtils.isEmpty(id)) id = null;
		return id;
	} // PushController::getPushId()
	
	public static void enablePush()
	{
		// With no signed-in user nothing is sent and the enabled flag is left unchanged.
		User u = User.currentUser();
		if (u != null)
		{
			String id = getPushId();
			if (id == null) {
				// Registration with C2DM is asynchronous, so the server is not contacted here; the
				// token is posted only once an id exists.
				C2DMessaging.register(Macros.FS_APPLICATION(), c2dmSenderId);
			}
			else {
				registerDevice(id);
			}
		}
		
	} // PushController::enablePush()
	
	public static void disablePush()
	{		
		// The enabled flag is cleared right away rather than waiting for a server reply, also
		// after sign-out, when no user is left.
		if (getPushId() != null)
			C2DMessaging.unregister(Macros.FS_APPLICATION());
		// The flag is cleared even when there was no registration id to drop.
		Macros.FS_DEFAULT_SET_BOOL(Macros.FS_DEFAULT_KEY_PUSH_ENABLED(), false);
	} // PushController::disablePush()
	
	public static boolean isPushEnabled()
	{
		// Both conditions are needed: a saved true flag with no registration id still reads as
		// disabled.
		return getPushId() != null && Macros.FS_DEFAULT_GET_BOOL(Macros.FS_DEFAULT_KEY_PUSH_ENABLED());
	} // PushController::isPushEnabled()
	
	public static boolean isInQuietTime()
	{
		if (Macros.FS_DEFAULT_GET_BOOL("quiet-enabled"))
		{
			long ls = Macros.FS_DEFAULT_GET_LONG("quiet-start");
			long le = Macros.FS_DEFAULT_GET_LONG("quiet-end");
			// Zero means unset, the same rule getQuietTimeInterval applies, so quiet time is off
			// until both ends are stored.
			if (ls > 0 && le > 0)
			{
				Calendar c = Calendar.getInstance();
				
				// current time in minutes since midnight
				int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
							
				// get start and end, determine quiet-time
				c.setTimeInMillis(ls);
				// Only the hour and minute of each stored timestamp count; the date part is
				// ignored.
				int start = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
				c.setTimeInMillis(le);
				int end = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
				
				// interval spans midnight
				if (start > end)
				{
					// Example: start 22:00 is 1320 and end 07:00 is 420. At 23:30, now is 1410 >
					// 1320, so the result is true. At exactly 07:00, now is 420, which is not <
					// 420, so the result is false. Both bounds are exclusive.
					if (now > start || now < end) {
						Log.d(TAG, "isInQuietTime: IN overnight quiet time!");
						return true;
					}
				}
				
				// interval within the same day
				else if (now > start && now < end) {
					Log.d(TAG, "isInQuietTime: IN daytime quiet time!");
					return true;
				}
			}
		}
		return false;
	} // PushController::isInQuietTime()
	
	public static boolean isQuietTimeEnabled()
	{
		return Macros.FS_DEFAULT_GET_BOOL("quiet-enabled");
	} // PushController::isQuietTimeEnabled()
	
	public static void setQuietTimeEnabled(boolean yesNo)
	{
		Macros.FS_DEFAULT_SET_BOOL("quiet-enabled", yesNo);
	} // PushController::setQuietTimeEnabled()
	
	public static Date[] getQuietTimeInterval()
	{
		long start = Macros.FS_DEFAULT_GET_LONG("quiet-start");
		long end = Macros.FS_DEFAULT_GET_LONG("quiet-end");
		return (start == 0 || end == 0) ? null : new Date[] {new Date(start), new Date(end)};
	} // PushController::getQuietTimeInterval()
	
	public static void setQuietTimeInterval(Date start, Date end)
	{
		// If either argument is null, nothing is written and the previous interval stays.
		if (start != null && end != null) {
			Macros.FS_DEFAULT_SET_LONG("quiet-start", start.getTime());
			Macros.FS_DEFAULT_SET_LONG("quiet-end", end.getTime());
		}
	} // PushController::setQuietTimeInterval()
	
	public static void registerDevice(String token)
	{
		// Null or empty tokens are ignored without any request.
		if (!TextUtils.isEmpty(token)) {
			renbezoRegisterDeviceToken(token);
		}
	} // PushController::registerDevice()
	
	public static void unregisterDevice()
	{
		// getPushId() may return null here. It only travels as the request's userData, because the
		// posted device_token is always empty.
		renbezoUnregisterDeviceToken(getPushId());
	} // PushController::unregisterDevice()
	
	static final AsyncHTTPResponseHandler registerResponseHandler = new AsyncHTTPResponseHandler()
	{
		public void handleResponse(AsyncHTTPRequest request, InputStream response, long responseLength) throws IOException
		{
			try {
				final String s = AsyncHTTPRequest.toString(response, responseLength);
				Log.d(TAG, "registerResponseHandler.handleResponse: " + request.url + " -> " + s);
				JSONObject jo = new JSONObject(s);
				// optInt's default of -1 makes a missing "success" key count as failure; only the
				// exact value 1 turns the flag on.
				if (jo.optInt("success", -1) != 1)
				{
					Log.e(TAG, "Error registering device token: " + s);
				}
				else {
					// This is the only place that sets the enabled flag to true, so enabling push
					// depends on this server reply.
					Macros.FS_DEFAULT_SET_BOOL(Macros.FS_DEFAULT_KEY_PUSH_ENABLED(), true);
					Metrics.log("anywhere", null, "notifications_accepted", null);
				}
			} catch (JSONException e) {
				Log.e(TAG, "Error parsing register response: " + e.getLocalizedMessage(), e);
				e.printStackTrace();
			}
		} // registerResponseHandler::handleResponse()
		
		public void handleError(AsyncHTTPRequest request, String reason, InputStream response, long responseLength) throws IOException {
			final String s = AsyncHTTPRequest.toString(response, responseLength);
			Log.e(TAG, "registerResponseHandler.handleError: " + request.url + " -> " + reason + " : " + s);
			// An HTTP failure also drops the C2DM registration, which makes isPushEnabled false on
			// later checks even though the flag is not touched.
			C2DMessaging.unregister(Macros.FS_APPLICATION());
		} // registerResponseHandler::handleError()
		
	}; // PushController::registerResponseHandler
	
	static final AsyncHTTPResponseHandler unregisterResponseHandler = new AsyncHTTPResponseHandler() 
	{
		public void handleResponse(AsyncHTTPRequest request, InputStream response, long responseLength) throws IOException
		{
			final String s = AsyncHTTPRequest.toString(response, responseLength);
			Log.d(TAG, "unregisterResponseHandler.handleResponse: " + request.url + " -> " + s);
			// Any non-error reply clears the flag; the body is not checked for success.
			Macros.FS_DEFAULT_SET_BOOL(Macros.FS_DEFAULT_KEY_PUSH_ENABLED(), false);
			Metrics.log("anywhere", null, "notifications_rejected", null);
		} // unregisterResponseHandler::handleResponse()
		
		public void handleError(AsyncHTTPRequest request, String reason, InputStream response, long responseLength) throws IOException {
			final String s = AsyncHTTPRequest.toString(response, responseLength);
			// On error the flag keeps its previous value.
			Log.e(TAG, "unregisterResponseHandler.handleError: " + request.url + " -> " + reason + " : " + s);
		} // unregisterResponseHandler::handleError()
		
	}; // PushController::unregisterResponseHandler
	
	static void renbezoRegisterDeviceToken(String token)
	{
		User u = User.currentUser();
		// With no signed-in user no request is built.
		if (u != null) {
			AsyncHTTPRequest request = FSObject.requestWithPath("devices", null);
			request.requestMethod = 2;
	    	request.addPostParam("device_token", token);
	    	request.addPostParam("version", Macros.FS_APPLICATION().getAppVersion());
			request.addPostParam("client", "android");
			// The same device fields go with both register and unregister requests, so the server
			// receives identical device details either way.
			request.addPostParam("device_model", Build.BRAND + " " + Build.DEVICE);
			request.addPostParam("os_name", "android");
			request.addPostParam("os_version", Integer.toString(Build.VERSION.SDK_INT));
			request.addPostParam("lang", Locale.getDefault().getLanguage());
			request.addPostParam("fsuuid", Macros.FS_APPLICATION().deviceId);
			// The user's cookies are attached explicitly and not persisted by the request.
			request.setUseCookiePersistence(false);
		    request.setRequestCookies(u.cookies);
		    request.responseHandler = registerResponseHandler;
		    // The token rides along as userData; the response handler does not read it.
		    request.userData = token;
		    request.execute();
		    Log.d(TAG, request.url);
		}
	} // PushController::renbezoRegisterDeviceToken()
	
	static void renbezoUnregisterDeviceToken(String token)
	{
		User u = User.currentUser();
		if (u != null) {
			AsyncHTTPRequest request = FSObject.requestWithPath("devices", null);
			request.requestMethod = 2;
	    	// Unregistering posts the same fields as registering but with an empty device_token.
	    	request.addPostParam("device_token", "");
	    	request.addPostParam("version", Macros.FS_APPLICATION().getAppVersion());
			request.addPostParam("client", "android");
			request.addPostParam("device_model", Build.BRAND + " " + Build.DEVICE);
			request.addPostParam("os_name", "android");
			request.addPostParam("os_version", Integer.toString(Build.VERSION.SDK_INT));
			request.addPostParam("lang", Locale.getDefault().getLanguage());
			request.addPostParam("fsuuid", Macros.FS_APPLICATION().deviceId);
			request.setUseCookiePersistence(false);
		    request.setRequestCookies(u.cookies);
		    request.responseHandler = unregisterResponseHandler;
		    request.userData = token;
		    request.execute();
		    Log.d(TAG, request.url);
		}
	} // PushController::renbezoUnregisterDeviceToken()
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		if (action.equals("com.renbezo.auth.login"))
		{
			Log.d(TAG, "onReceive(): ACTION_LOGIN. push enabled? " + isPushEnabled());
			// On login, a stored enabled state re-posts the token to the server; otherwise
			// disablePush clears the flag and drops any C2DM id.
			if (isPushEnabled()) enablePush();
			else disablePush();
		}
		
		else if (action.equals("com.renbezo.auth.logout"))
		{
			Log.d(TAG, "onReceive(): ACTION_LOGOUT");
			// On logout push is always turned off, whatever the saved preference.
			disablePush();
		}
	} // PushController::onReceive()	
	
	public static boolean isC2DMAccountMissing() {
		return Macros.FS_DEFAULT_GET_BOOL("push-acct-missing");
	} // PushController::isC2DMAccountMissing()

	public static void setC2DMAccountMissing(boolean yesNo)
	{
		Macros.FS_DEFAULT_SET_BOOL("push-acct-missing", yesNo);
		// Every write also stamps the current time, which hasCheckedForMissingAccount uses to age
		// the answer.
		Macros.FS_DEFAULT_SET_LONG("push-last-reg-time", System.currentTimeMillis());
	} // PushController::setC2DMAccountMissing()
	
	boolean checkingForAccountMissing;
	
	public boolean isCheckingForAccountMissing()
	{
		return checkingForAccountMissing;
	} // PushController::isCheckingForAccountMissing()
	
	boolean cachedEnabledSetting;
	boolean hasCheckedForAccountMissing = false;
	Message postAccountCheckMessage = null;
	
	public static boolean hasCheckedForMissingAccount() {	
		long last = Macros.FS_DEFAULT_GET_LONG("push-last-reg-time");
		// If no time was ever stored it reads as 0, which is older than now minus 86,400,000, so
		// this returns false. Within 24 hours of the last stamp it returns true only when the
		// "push-acct-missing" key exists.
		return (last < (System.currentTimeMillis() - ACCOUNT_CHECK_INTERVAL)) ? false :
			Macros.FS_DEFAULTS().contains("push-acct-missing");
	} // PushController::hasCheckeForMissingAccount()
	
	void cleanUrbanAirship(Context context) {
        // Each deletion sits in its own try, so one failure does not stop the rest; errors are
        // silently dropped, and a missing file is not an error for File.delete.
        try { context.deleteDatabase("ua_analytics"); } catch(Exception e) {}
        
        try {
                File f = new File("/data/data/com.renbezo/databases/ua_analytics.db");
                f.delete();
        } catch(Exception e) {}
        
        try {
                File f = new File("/data/data/com.renbezo/shared_prefs/com.urbanairship.push.xml");
                f.delete();
        } catch(Exception e) {}
        
        try {
                File f = new File("/data/data/com.renbezo/shared_prefs/com.urbanairship.analytics.xml");
                f.delete();
        } catch(Exception e) {}
        
    }
	
} // PushController
