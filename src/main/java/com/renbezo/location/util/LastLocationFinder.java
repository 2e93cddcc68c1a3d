package com.renbezo.location.util;

import android.location.Location;
import android.location.LocationListener;

/**
 * In LastLocationFinderV16, minDistance is compared against a fix's accuracy radius, not distance
 * moved. A fresh fix is delivered only if a listener was set before getLastBestLocation is called.
 */
public interface LastLocationFinder{

  /**
   * This method returns the most accurate last known location that is newer than minTime.
   * If no provider has a sufficiently recent location, the most recent older one is returned (or null).
   * If the result is not recent or accurate enough and a listener is set, a single location update
   * is requested from the best available provider.
   * 
   * It does not start recurring updates.
   * 
   * @param minDistance
   * @param minTime (timestamp in ms, locations older than this are less desirable)
   * @return Location (or null)
   */
  // Returns the most accurate, most recent location.
  public abstract Location getLastBestLocation(int minDistance, long minTime);

  /**
   * @param l - LocationListener
   */
  public abstract void setChangedLocationListener(LocationListener l);

  /**
   * This method cancels any pending requests.
   */
  public abstract void cancel();

  /**
   * Returns true if the service is still waiting for a new (better) location update
   * @return true of false
   */
  public abstract boolean isListeningForBetterLocation();

}
