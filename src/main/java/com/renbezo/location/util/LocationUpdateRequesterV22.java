/*
 * Registers a PendingIntent for passive-provider fixes, which arrive when other location requests
 * produce them rather than by turning a provider on for this app.
 */
package com.renbezo.location.util;

import android.app.PendingIntent;
import android.location.LocationManager;

import com.renbezo.location.LocationConstants;

public class LocationUpdateRequesterV22 extends LocationUpdateRequester
{
  public LocationUpdateRequesterV22(LocationManager locationManager)
  {
    super(locationManager);
  }

  @Override
  public void requestPassiveLocationUpdates(long minTime, long minDistance, PendingIntent pendingIntent)
  {
    // Uses the fixed limits from LocationConstants instead of the arguments
    locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, LocationConstants.MAX_TIME, LocationConstants.MAX_DISTANCE, pendingIntent);
  }
}
