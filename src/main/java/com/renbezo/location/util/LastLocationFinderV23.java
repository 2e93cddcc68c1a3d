/*
 * Picks one last known fix from every provider and, when that fix is too old or too coarse, asks
 * the best enabled provider for a single fresh fix. The anonymous singleUpdateListener passes only
 * the first update after a request on to locationListener, guarded by isListeningForBetter. Both
 * getLastBestLocation and cancel remove any pending request and clear that flag.
 */
package com.renbezo.location.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

/**
 * Gingerbread and later: the same choice of last known fix as LastLocationFinderV16, but a better
 * fix is asked for with a single-update request, delivered on the main Looper.
 */
public class LastLocationFinderV23 implements LastLocationFinder
{
    protected static String TAG = "LastLocationFinderV23";

    protected LocationManager locationManager;
    protected LocationListener singleUpdateListener;
    protected LocationListener locationListener;
    protected Criteria criteria;
    protected boolean isListeningForBetter;
    protected Context context;

    public LastLocationFinderV23(Context context)
    {
        // Clears the flag before forwarding, so a late or repeated callback after the first is
        // dropped.
        singleUpdateListener = new LocationListener()
        {
            public void onLocationChanged(Location location)
            {
                if (isListeningForBetter)
                {
                    isListeningForBetter = false;
                    if (locationListener != null && location != null)
                    {
                        locationListener.onLocationChanged(location);
                    }
                }
            }

            public void onStatusChanged(String provider, int status, Bundle extras)
            {
            }

            public void onProviderEnabled(String provider)
            {
            }

            public void onProviderDisabled(String provider)
            {
            }
        };

        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        criteria = new Criteria();
        // getBestProvider matches providers against this coarse-accuracy criteria.
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);

        this.context = context;
    }

    /**
     * A fix newer than minTime wins on accuracy; while there is none, the most recent older fix is
     * kept. When that is older than minTime or less accurate than minDistance and a listener is
     * set, one update is requested from the best enabled provider.
     */
    public Location getLastBestLocation(int minDistance, long minTime)
    {
        Location bestResult = null;
        float bestAccuracy = Float.MAX_VALUE;
        long bestTime = Long.MIN_VALUE;

        List<String> matchingProviders = locationManager.getAllProviders();
        for (String provider : matchingProviders)
        {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null)
            {
                float accuracy = location.getAccuracy();
                long time = location.getTime();

                // Example: fixes at minTime+10 with accuracy 50 and at minTime+20 with accuracy 30
                // give the second; a fix exactly at minTime matches neither branch.
                if (time > minTime && accuracy < bestAccuracy)
                {
                    bestResult = location;
                    bestAccuracy = accuracy;
                    bestTime = time;
                }
                else if (time < minTime && bestAccuracy == Float.MAX_VALUE && time > bestTime)
                {
                    bestResult = location;
                    bestTime = time;
                }
            }
        }

        // A request left over from an earlier call is dropped, so at most one is pending.
        if (isListeningForBetter)
        {
            locationManager.removeUpdates(singleUpdateListener);
            isListeningForBetter = false;
        }
        // With no fix, bestTime stays Long.MIN_VALUE; with only an older fix, bestAccuracy stays
        // Float.MAX_VALUE; either way an update is requested, as it is for a fresh fix of accuracy
        // 200 when minDistance is 100.
        if (locationListener != null && (bestTime < minTime || bestAccuracy > minDistance))
        {
            String provider = locationManager.getBestProvider(criteria, true);
            Log.d(TAG, "getLastBestLocation: best provider: " + provider);
            // No enabled provider gives null, and then nothing is requested and the flag stays
            // false.
            if (provider != null)
            {
                isListeningForBetter = true;
                // Delivered on the main Looper, so locationListener runs on the main thread.
                locationManager.requestSingleUpdate(provider, singleUpdateListener, context.getMainLooper());
            }
        }

        // Null when no provider has a fix; a better fix, if requested, arrives later through
        // locationListener.
        return bestResult;
    }

    public void setChangedLocationListener(LocationListener l)
    {
        this.locationListener = l;
    }

    public void cancel()
    {
        // Called whether or not a request is pending.
        locationManager.removeUpdates(singleUpdateListener);
        isListeningForBetter = false;
    }

    public boolean isListeningForBetterLocation()
    {
        return isListeningForBetter;
    }
}
