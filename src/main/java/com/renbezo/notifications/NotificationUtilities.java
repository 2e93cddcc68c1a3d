/*
 * Builds status-bar notifications for pushed messages, styled to match the device's own
 * notification theme. initialize runs once, or lazily from getNotification. It has extractStyles
 * build a stock notification filled with placeholder text, and traverseGroup find those
 * placeholder text views and record their colors and sizes in static fields. The title color's
 * brightness then picks a light or dark layout and icon. getNotification reads the intent extras,
 * picks a target screen and fills the chosen layout; every method shares this static state.
 */
package com.renbezo.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.renbezo.HomeActivity;
import com.renbezo.R;
import com.renbezo.util.Macros;

public class NotificationUtilities {
	/**
	 * Layout, icon and fallback message chosen by initialize and read by getNotification.
	 */
	static int notificationLayoutId;
	static int notificationIconId;
	static String defaultStatusBarMessage;
	
	static boolean initialized = false;
	/**
	 * A value of -1 means not found yet; traverseGroup checks both sizes against -1 to know when
	 * it can stop. A color left at -1 is opaque white.
	 */
	static float titleTextSize = -1, contentTextSize = -1;
	static int titleTextColor = -1, contentTextColor = -1;
	
	public static void initialize() {
        if (!initialized) {
        	// The flag is set before the work, so a later call skips extraction even if it failed.
        	initialized = true; 
        	
        	// extract styles from the system's notification bar
        	extractStyles(Macros.FS_APPLICATION());

        	// pick a layout matching the system's notification theme (dark title text means a light background)
        	final float[] hsv = new float[3];
		    Color.colorToHSV(titleTextColor, hsv);
		    boolean lightTheme = false;
        	// An HSV value below 0.5 means dark title text, which implies a light background. For
        	// example, black gives 0 and the light layout, while a title color never found stays
        	// -1 (white), gives 1 and the dark layout.
        	if(hsv[2] < 0.5) {lightTheme = true;} 
        	
        	if (lightTheme) {
        		notificationLayoutId = R.layout.push_notification_light;
        		notificationIconId = R.drawable.fs_notificon;
        	} else {
        		notificationLayoutId = R.layout.push_notification_dark;
        		notificationIconId = R.drawable.fs_notificon_dark;
        	}
        	
        	defaultStatusBarMessage = Macros.FS_APPLICATION().getString(R.string.default_status_notification);
        }
	}
	
	public static Notification getNotification(Context context, Intent intent) {
		// make sure initialized
		if (!initialized) { initialize(); }
		
		// read intent values
		Bundle extras = intent.getExtras();
		String remoteTitle = context.getString(R.string.app_name);
		String remoteMessage = extras.getString("message");
		// An empty or absent "message" extra falls back to the default text loaded in initialize.
		if (TextUtils.isEmpty(remoteMessage)) {
			remoteMessage = defaultStatusBarMessage;
		}
		
		// set up target intent for the notification
		Intent notificationIntent;
		// A "link" extra opens HomeActivity and passes the link on as "url"; without it,
		// NotificationsActivity opens.
		if (extras.containsKey("link")) { // go to spot/place/etc
			notificationIntent = new Intent(Intent.ACTION_MAIN);
			notificationIntent.setClass(Macros.FS_APPLICATION(), HomeActivity.class);
			notificationIntent.putExtra("url", intent.getStringExtra("link"));
		} else { // go to notifications
			notificationIntent = new Intent(Intent.ACTION_MAIN);
			notificationIntent.setClass(Macros.FS_APPLICATION(), NotificationsActivity.class);
		}
		// NEW_TASK is needed because the activity starts from outside an activity; SINGLE_TOP
		// reuses the screen if it is already on top.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// notification layout
		RemoteViews contentView = new RemoteViews(Macros.FS_APPLICATION().getPackageName(), notificationLayoutId);
		contentView.setImageViewResource(android.R.id.icon, notificationIconId);
		contentView.setTextViewText(android.R.id.title, remoteTitle);
		contentView.setTextViewText(android.R.id.message, remoteMessage);

		// notification
		Notification notification = new Notification(R.drawable.fs_statusicon, remoteMessage, System.currentTimeMillis());
		notification.contentView = contentView;
		// The timestamp cast to int serves as the request code, so each notification gets its own
		// PendingIntent and keeps its own extras.
		notification.contentIntent = PendingIntent.getActivity(Macros.FS_APPLICATION(), (int) notification.when, notificationIntent, 0);
		// Tapping the notification also dismisses it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		return notification;
	}
	
	// extract styles from the system's notification bar
	static void extractStyles(Context context) {
		try {
            Notification notification = new Notification();
            String titleText = "__TITLE_TEXT__";
            String contentText = "__CONTENT_TEXT__";
            // This fills contentView from the system's default layout, so applying it yields text
            // views in the system's own style.
            notification.setLatestEventInfo(context, titleText, contentText, null);
            LinearLayout group = new LinearLayout(context);
            ViewGroup event = (ViewGroup) notification.contentView.apply(context, group);
            traverseGroup(context, event, titleText, contentText);
            group.removeAllViews();
		} catch (Exception e) {
			// On any failure, the sizes stay -1.
			titleTextColor = android.R.color.black;
			contentTextColor = android.R.color.black;
		}
	}
	
	// find the title and content text views by their placeholder text and record their colors and sizes
	static boolean traverseGroup(Context context, ViewGroup group, String titleText, String contentText) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		display.getMetrics(displayMetrics);
		
        int count = group.getChildCount();
        for (int i=0; i<count; i++) {
            if (group.getChildAt(i) instanceof TextView) {
                TextView textView = (TextView)group.getChildAt(i);
                String text = textView.getText().toString();
            	
            	if (titleText.equals(text)) {
            		// titleTextColor
            		titleTextColor = textView.getTextColors().getDefaultColor();
            		
        			// titleTextSize
        			titleTextSize = textView.getTextSize();
        			// Dividing the pixel size by scaledDensity gives sp; for example, 24 px at a
        			// scaledDensity of 1.5 gives 16.
        			titleTextSize /= displayMetrics.scaledDensity;
        			
        			if (titleTextSize != -1 && contentTextSize != -1)
        				return true;
            	} else if (contentText.equals(text)) {
            		// contentTextColor
            		contentTextColor = textView.getTextColors().getDefaultColor();
            		
            		// contentTextSize
        			contentTextSize = textView.getTextSize();
        			contentTextSize /= displayMetrics.scaledDensity;
        			
        			if (titleTextSize != -1 && contentTextSize != -1)
        				return true;
            	}
            } else if (group.getChildAt(i) instanceof ViewGroup) {
                // The first nested ViewGroup's result is returned at once, so siblings after it
                // are not searched.
                return traverseGroup(context, (ViewGroup)group.getChildAt(i), titleText, contentText);
            }
        }

        return false;
    }
}
