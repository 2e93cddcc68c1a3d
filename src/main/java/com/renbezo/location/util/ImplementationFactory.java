/*
 * Picks which implementation of the location helpers to build from the
 * LocationConstants.SUPPORTS_GINGERBREAD flag, so callers get the interface or base type without
 * naming a concrete class.
 */
package com.renbezo.location.util;

import android.content.Context;
import android.location.LocationManager;

import com.renbezo.location.LocationConstants;

public class ImplementationFactory
{
  public static LastLocationFinder getLastLocationFinder(Context context)
  {
    LastLocationFinder lastLocationFinder = null;
    // The flag is read on each call, and both branches assign, so the returned reference is never
    // null.
    if(LocationConstants.SUPPORTS_GINGERBREAD)
    {
      lastLocationFinder = new LastLocationFinderV23(context);
    }
    else
    {
      lastLocationFinder = new LastLocationFinderV16(context);
    }
    return lastLocationFinder;
  }

  public static LocationUpdateRequester getLocationUpdateRequester(LocationManager locationManager)
  {
    LocationUpdateRequester locationUpdateRequester = null;
    if(LocationConstants.SUPPORTS_GINGERBREAD)
    {
      locationUpdateRequester = new LocationUpdateRequesterV23(locationManager);
    }
    else
    {
      locationUpdateRequester = new LocationUpdateRequesterV22(locationManager);
    }
    return locationUpdateRequester;
  }
}
