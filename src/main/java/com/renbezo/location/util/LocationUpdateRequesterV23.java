package com.renbezo.location.util;

import android.app.PendingIntent;
import android.location.Criteria;
import android.location.LocationManager;

/**
 * Gingerbread and later: updates are requested by criteria, so the location manager picks and
 * changes the provider itself.
 */
public class LocationUpdateRequesterV23 extends LocationUpdateRequester
{
    public LocationUpdateRequesterV23(LocationManager locationManager)
    {
        super(locationManager);
    }

    @Override
    public void requestLocationUpdates(long minTime, long minDistance, Criteria criteria, PendingIntent pendingIntent)
    {
        locationManager.requestLocationUpdates(minTime, minDistance, criteria, pendingIntent);
    }

    @Override
    public void requestPassiveLocationUpdates(long minTime, long minDistance, PendingIntent pendingIntent)
    {
        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, minTime, minDistance, pendingIntent);
    }
}
