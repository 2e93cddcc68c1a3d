/*
 * Publishes fixes through a test provider named "mock", stepping through a fixed table of
 * latitude/longitude pairs on each pushNextLocation call. The constructor replaces any earlier
 * provider of that name, and finalize removes it.
 */
package com.renbezo.location.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.renbezo.location.LocationController;

/**
 * MockLocationProvider
 * <p/>
 * TODO: also set accuracy, altitude etc
 */
public class MockLocationProvider
{
  static final String PROVIDER_NAME = "mock";
  static final String TAG = "MockProvider";

  LocationManager locationManager;

  float coords[][];
  int numCoords = 2;
  int currentIndex = 0;

  public MockLocationProvider(Context context)
  {
    locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

    //NOTE: removeTestProvider() fails if no provider has been added!
    try
    {
      // Removing first lets a new instance replace a provider left by an earlier one; the
      // exception raised when none exists is swallowed.
      locationManager.removeTestProvider(PROVIDER_NAME);
    }
    catch(IllegalArgumentException iae)
    {
      // Means no provider has been added.
    }

    locationManager.addTestProvider(PROVIDER_NAME, false, false, false, false, false, true, true, 0, 5);

    coords = new float[numCoords][2];
    for(int i = 0; i < coords.length; i++)
    {
      coords[i] = new float[2];
      // Only rows 0 and 1 are filled; any further row from a larger numCoords stays (0,0).
      switch(i)
      {
        case 0:
          coords[i][0] = 37.77988f;
          coords[i][1] = -122.39234f;
          break;
        case 1:
          coords[i][0] = 40.74339f;
          coords[i][1] = -73.98820f;
          break;
      }
    }
  }

  @Override
  protected void finalize() throws Throwable
  {
    locationManager.removeTestProvider(PROVIDER_NAME);
    super.finalize();
  }

  /**
   * Synchronized so concurrent callers each advance currentIndex once. The provider is re-enabled
   * before every fix, each fix carries the current time, and the index runs 0, 1, 0, and so on.
   */
  public synchronized void pushNextLocation()
  {
    Location l = new Location(PROVIDER_NAME);

    l.setLatitude(coords[currentIndex][0]);
    l.setLongitude(coords[currentIndex][1]);
    l.setTime(System.currentTimeMillis());

    Log.d(TAG, "pushNextLocation: " + LocationController.locationAsString(l));

    locationManager.setTestProviderEnabled(PROVIDER_NAME, true);
    locationManager.setTestProviderLocation(PROVIDER_NAME, l);

    currentIndex++;

    if(currentIndex >= numCoords)
    {
      currentIndex = 0;
    }
  }
}
