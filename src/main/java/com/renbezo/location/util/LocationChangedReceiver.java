/*
 * Handles location broadcasts: it rebroadcasts an explicit provider-disabled notice and stores any
 * delivered fix as the application's current location.
 */
package com.renbezo.location.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.renbezo.location.LocationConstants;
import com.renbezo.location.LocationController;
import com.renbezo.util.Macros;

/**
 *
 * Will be called when:
 *  1. Provider changes enabled state ("providerEnabled" will be set in the intent)
 *  2. Location changes ("location" will be set in the intent)
 */
public class LocationChangedReceiver extends BroadcastReceiver{
  static final String TAG = "LocationChangedReceiver";
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    Log.d(TAG, "~~~~~~~~~~ onReceive(...," + intent + ")");
        
    // getBooleanExtra defaults to true, so only an explicit false triggers the rebroadcast;
    // enabled notices are ignored.
    if(intent.hasExtra(LocationManager.KEY_PROVIDER_ENABLED) && !intent.getBooleanExtra(LocationManager.KEY_PROVIDER_ENABLED, true))
    {
      Intent providerDisabledIntent = new Intent(LocationConstants.ACTIVE_LOCATION_UPDATE_PROVIDER_DISABLED);
      context.sendBroadcast(providerDisabledIntent);
    }
    
    // This check is independent of the one above, so one intent can cause both actions. The fix
    // overwrites currentLocation without being compared to the previous one.
    if(intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED))
    {
      Location location = (Location)intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
      Macros.FS_APPLICATION().locationController.currentLocation = location;
       
      Log.d(TAG, "~~~~~~~~~~ locationChangedReceiver.onReceive: Got new location: " + LocationController.locationAsString(location));
    }
  }
}
