/*
 * Static helpers for validating coordinates, measuring and formatting distances, printing fixes
 * and ranking two fixes by age, accuracy and provider. NaN and Double.MIN_VALUE both count as no
 * value throughout. distanceBetween returns miles, which is the unit distanceAsString expects.
 */
package com.renbezo.location.util;

import android.location.Location;
import android.text.format.DateFormat;

import com.renbezo.R;
import com.renbezo.util.Constants;
import com.renbezo.util.Macros;

import java.util.Locale;

public class LocationUtilities
{
  private static final int TWO_MINUTES = 1000 * 60 * 2;

  public LocationUtilities()
  {
  }

  public static boolean isValidCoord(double coord)
  {
    return coord != Double.MIN_VALUE && !Double.isNaN(coord);
  }

  public static boolean validCoords(double lat, double lng)
  {
    // Also rejects the exact pair (0,0), though either coordinate alone may be zero.
    return (lat != Double.MIN_VALUE && !Double.isNaN(lat) && lng != Double.MIN_VALUE && !Double.isNaN(lng) && !(lat == 0D && lng == 0D)) ? true : false;
  }

  public static String distanceAsString(double distance)
  {
    String distString = null;
    if(distance != Double.MIN_VALUE && !Double.isNaN(distance))
    {
      // convert neg to positive
      if(distance < 0)
      {
        distance = -distance;
      }

      int format = R.plurals.distance_away_miles;
      // Any locale other than US gets kilometres, switching to whole metres below 0.2 km. The US
      // gets miles, switching to whole feet at 0.1 mile or less. Input is miles, and NaN or
      // Double.MIN_VALUE gives null.
      if(!Locale.getDefault().equals(Locale.US))
      {
        format = R.plurals.distance_away_km;
        distance *= Constants.KM_PER_MILE;

        if(distance < 0.2)
        {
          format = R.plurals.distance_away_m;
          distance = (int)(distance * 1000);
        }
      }
      else if(distance <= 0.1)
      {
        format = R.plurals.distance_away_ft;
        distance = (int)(distance * Constants.FT_PER_MILE);
      }

      // The quantity only picks the plural form; the number printed is the converted distance.
      // Below 1 the quantity is 10, just above 1 (under 1.01) it is 1, and otherwise it is rounded
      // up, so 2.3 gives 3 and exactly 1 gives 1.
      int ceil = 10;
      if(distance > 1 && (distance - 1) < 0.01)
      {
        ceil = 1;
      }
      else if(distance >= 1)
      {
        ceil = (int)Math.ceil(distance);
      }

      String text = Macros.FS_APPLICATION().getResources().getQuantityString(format, ceil);
      distString = String.format(text, distance);
    }

    return distString;
  }

  public static double distanceBetween(double startLat, double startLng, double endLat, double endLng)
  {
    double miles = Double.NaN;
    if(LocationUtilities.valid(startLat) && LocationUtilities.valid(startLng) && LocationUtilities.valid(endLat) && LocationUtilities.valid(endLng))
    {
      float[] dist = new float[1];
      Location.distanceBetween(startLat, startLng, endLat, endLng, dist);
      // Location.distanceBetween writes metres into dist[0], and the factor converts metres to
      // miles. Unlike validCoords, this accepts (0,0).
      miles = dist[0] * 0.000621371192;
    }
    return miles;
  }
  
  static boolean valid(double d)
  {
    return d != Double.MIN_VALUE && !Double.isNaN(d);
  }
  
  public static String toString(Location l)
  {
    return l == null ? null : String.format("{'%s': %s (%3.5f,%3.5f) acc(%s,%3.2f)}", l.getProvider(), DateFormat.format("M/d h:mm a", l.getTime()), l.getLatitude(), l.getLongitude(), (l.hasAccuracy() ? "Y" : "N"), l.getAccuracy());
  }

  public static boolean isFresh(Location loc)
  {
    // Uses the device clock. A fix stamped in the future has a negative age and counts as fresh;
    // null is never fresh.
    return loc != null && (System.currentTimeMillis() - loc.getTime()) < TWO_MINUTES;
  }

  /**
   * location must not be null. A fix more than two minutes newer always wins, and one more than
   * two minutes older always loses. In between, a more accurate fix wins, a newer fix wins unless
   * it is less accurate, and a newer, less accurate fix wins only from the same provider and by at
   * most 200 m.
   */
  public static boolean isBetterLocation(Location location, Location currentBestLocation)
  {
    boolean isBetter = false;

    if(currentBestLocation == null)
    {
      // A new location is always better than no location
      isBetter = true;
    }
    else
    {
      // Check whether the new location fix is newer or older
      long timeDelta = location.getTime() - currentBestLocation.getTime();
      boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
      boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
      boolean isNewer = timeDelta > 0;

      if(isSignificantlyNewer)
      {
        isBetter = true;
      }
      else if(isSignificantlyOlder)
      {
        isBetter = false;
      }
      else
      {
        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int)(location.getAccuracy() - currentBestLocation.getAccuracy());
        // The delta is cut to int, so accuracies of 10.7 and 10.2 give 0 and count as equal.
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        if(isMoreAccurate)
        {
          isBetter = true;
        }
        else if(isNewer && !isLessAccurate)
        {
          isBetter = true;
        }
        else if(isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
        {
          isBetter = true;
        }
      }
    }
    return isBetter;
  }

  /** Checks whether two providers are the same */
  private static boolean isSameProvider(String provider1, String provider2)
  {
    if(provider1 == null)
    {
      return provider2 == null;
    }
    return provider1.equals(provider2);
  }
}
