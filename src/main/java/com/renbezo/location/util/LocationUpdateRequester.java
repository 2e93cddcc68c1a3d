package com.renbezo.location.util;

import android.app.PendingIntent;
import android.location.Criteria;
import android.location.LocationManager;

/**
 * Registers PendingIntents for location updates. This base works on every API level: it asks the
 * best enabled provider for the criteria. Subclasses add passive updates.
 */
public abstract class LocationUpdateRequester
{
    protected LocationManager locationManager;

    protected LocationUpdateRequester(LocationManager locationManager)
    {
        this.locationManager = locationManager;
    }

    /**
     * Requests updates from the best enabled provider for criteria; nothing happens when no
     * provider is enabled.
     */
    public void requestLocationUpdates(long minTime, long minDistance, Criteria criteria, PendingIntent pendingIntent)
    {
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider != null)
        {
            locationManager.requestLocationUpdates(provider, minTime, minDistance, pendingIntent);
        }
    }

    /**
     * Requests updates from the passive provider, which reports fixes that other apps asked for.
     */
    public abstract void requestPassiveLocationUpdates(long minTime, long minDistance, PendingIntent pendingIntent);
}
