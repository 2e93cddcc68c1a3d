/*
 * Finds the best cached fix across all providers and, when a listener has been set and that fix is
 * too old or too coarse, asks the best enabled coarse provider for one fresh update.
 * getLastBestLocation scans the cached fixes and registers singleUpdateListener on the main
 * looper. That listener unregisters itself on the first fix, clears isListeningForBetter and
 * passes the fix to the listener given to setChangedLocationListener. The listener must be set
 * before getLastBestLocation is called, or no follow-up request is made; cancel drops a pending
 * request.
 */
package com.renbezo.location.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.renbezo.location.LocationController;

import java.util.List;

public class LastLocationFinderV16 implements LastLocationFinder
{
  protected static String TAG = "LastLocationFinderV16";

  protected LocationManager locationManager;
  protected LocationListener singleUpdateListener;
  protected LocationListener locationListener;
  protected Criteria criteria;
  /**
   * True only between a follow-up request and either its first fix or a cancel.
   */
  protected boolean isListeningForBetter;
  protected Context context;

  public LastLocationFinderV16(Context context)
  {
    singleUpdateListener = new LocationListener()
    {
      public void onLocationChanged(android.location.Location location)
      {
        Log.d(TAG, "__________ Single Location Update Received: " + location.getLatitude() + "," + location.getLongitude() + ". isListeningForBetter? " + isListeningForBetter);
        // A fix that arrives after cancel or after a new scan finds the flag false and is dropped.
        if(isListeningForBetter)
        {
          isListeningForBetter = false;
          locationManager.removeUpdates(singleUpdateListener);
          if(locationListener != null && location != null)
          {
            locationListener.onLocationChanged(location);
          }
        }
      }

      public void onStatusChanged(String provider, int status, Bundle extras)
      {
        Log.d(TAG, "onStatusChanged(" + provider + ", " + status + ", " + extras + ")");
      }

      public void onProviderEnabled(String provider)
      {
        Log.d(TAG, "onProviderEnabled(" + provider + ")");
      }

      public void onProviderDisabled(String provider)
      {
        Log.d(TAG, "onProviderDisabled(" + provider + ")");
      }
    };

    locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

    criteria = new Criteria();
    criteria.setAccuracy(Criteria.ACCURACY_COARSE);

    // Keep the whole context so we can look up the main Looper.
    this.context = context;
  }

  public Location getLastBestLocation(int minDistance, long minTime)
  {
    Log.d(TAG, "getLastBestLocation(" + minDistance + ", " + minTime + ")");

    Location bestResult = null;
    float bestAccuracy = Float.MAX_VALUE;
    long bestTime = Long.MIN_VALUE;

    StringBuilder sb = new StringBuilder();

    //TODO: allow selecting a single provider
    List<String> matchingProviders = locationManager.getAllProviders();
    for(String provider : matchingProviders)
    {
      Location location = locationManager.getLastKnownLocation(provider);
      sb.append("Provider '").append(provider).append("'\n\t").append(LocationController.locationAsString(location)).append('\n');
      if(location != null)
      {
        float accuracy = location.getAccuracy();
        long time = location.getTime();

        // A fix newer than minTime wins on accuracy alone. Stale fixes are kept only while no
        // fresh one has been found, and then the newest stale fix wins. For those stale fixes
        // bestAccuracy stays MAX_VALUE, so any later fresh fix replaces them. Example with minTime
        // 1000: a fix at 1500 with accuracy 50 is taken, and a later provider's fix at 800 is then
        // ignored.
        if(time > minTime && accuracy < bestAccuracy)
        {
          bestResult = location;
          bestAccuracy = accuracy;
          bestTime = time;
          Log.d(TAG, "\tgetLastBestLocation: new, more accurate: " + LocationController.locationAsString(location));
        }
        else if(time < minTime && bestAccuracy == Float.MAX_VALUE && time > bestTime)
        {
          bestResult = location;
          bestTime = time;
          Log.d(TAG, "\tgetLastBestLocation: old, no accuracy, best so far: " + LocationController.locationAsString(location));
        }
      }
    }

    Log.d(TAG, sb.toString());

    // Clears any earlier follow-up request first, so at most one single update is pending.
    isListeningForBetter = false;
    locationManager.removeUpdates(singleUpdateListener);
    // check to see if we can do better than this one
    if(locationListener != null && (bestTime < minTime || bestAccuracy > minDistance))
    {
      // Reached when the result is stale or its accuracy in metres exceeds minDistance; with no
      // fix at all, bestTime is Long.MIN_VALUE, so this always applies. Only enabled providers are
      // considered, and null means none is enabled.
      String provider = locationManager.getBestProvider(criteria, true);

      Log.d(TAG, "\tgetLastBestLocation: best provider: " + provider);

      //TODO: return a location update object via the listener
      if(provider != null)
      {
        isListeningForBetter = true;
        // Zero time and zero distance ask for the next fix as soon as possible. Delivery runs on
        // the main looper, so the calling thread needs no looper of its own.
        locationManager.requestLocationUpdates(provider, 0, 0, singleUpdateListener, context.getMainLooper());
      }
    }

    return bestResult;
  }

  public void setChangedLocationListener(LocationListener l)
  {
    this.locationListener = l;
  }

  public void cancel()
  {
    isListeningForBetter = false;
    locationManager.removeUpdates(singleUpdateListener);
  }

  public boolean isListeningForBetterLocation()
  {
    return isListeningForBetter;
  }
}
