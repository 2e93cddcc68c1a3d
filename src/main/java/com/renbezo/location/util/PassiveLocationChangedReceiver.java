/*
 * Each broadcast takes exactly one path. A delivered fix goes to the location service's
 * onPassiveLocationUpdate, and an intent without a fix triggers a one-off scan whose result
 * becomes the controller's currentLocation.
 */
package com.renbezo.location.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.renbezo.location.LocationConstants;
import com.renbezo.util.Macros;

/**
 * Forwards passive location updates to the location service. Without a location
 * in the intent, falls back to the last known location.
 */
public class PassiveLocationChangedReceiver extends BroadcastReceiver{
  static final String TAG = "PassiveLocationChangedReceiver";

  @Override
  public void onReceive(Context context, Intent intent)
  {
    if(intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED))
    {
      Location location = (Location)intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
      // If the location service is not running, the delivered fix is dropped.
      if(Macros.FS_LOCATION_SERVICE() != null)
      {
        Macros.FS_LOCATION_SERVICE().onPassiveLocationUpdate(location);
      }
    }
    else
    {
      // No listener is set on this finder, so the scan never requests a follow-up update. It
      // prefers fixes newer than now minus MAX_TIME and otherwise takes the newest older one.
      LastLocationFinderV16 lastLocationFinder = new LastLocationFinderV16(context);
      Location location = lastLocationFinder.getLastBestLocation(LocationConstants.MAX_DISTANCE, System.currentTimeMillis() - LocationConstants.MAX_TIME);
      if(location != null)
      {
        Macros.FS_APPLICATION().locationController.currentLocation = location;
      }
    }
  }
}
