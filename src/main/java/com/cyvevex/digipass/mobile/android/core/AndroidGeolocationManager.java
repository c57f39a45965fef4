package com.cyvevex.digipass.mobile.android.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.cyvevex.dp4mobile.common.managers.GeolocationManager;

/**
 * Android location service for the start-up checks (LocationManager). A fix needs one of the
 * location permissions the activity asks for; without it no fix is asked.
 */
public class AndroidGeolocationManager extends GeolocationManager
{
    /**
     * Makes this the app's geolocation manager.
     */
    public static void install()
    {
        // This replaces any manager installed earlier.
        GeolocationManager.instance = new AndroidGeolocationManager();
    }

    /**
     * Takes the last known location of an enabled provider when there is one; otherwise asks the
     * best enabled provider for one update, recorded when it comes.
     */
    @Override
    @SuppressWarnings({"MissingPermission", "deprecation"})
    public void requestLocation()
    {
        Context context = DPMobileApplication.getContext();
        LocationManager locations = locationManager(context);
        // Without the service or a permission the method returns silently, and onLocationAcquired
        // is never called.
        if (locations == null || !isPermitted(context))
            return;
        String provider = null;
        for (String name : locations.getProviders(true))
        {
            // The first enabled provider with a last known fix wins, however old that fix is, and
            // then no update is requested.
            Location last = locations.getLastKnownLocation(name);
            if (last != null)
            {
                onLocationAcquired(last);
                return;
            }
            // This picks the first enabled provider, but GPS replaces it whenever GPS is listed.
            // For example, [network, gps] gives gps.
            if (provider == null || LocationManager.GPS_PROVIDER.equals(name))
                provider = name;
        }
        // With no enabled provider nothing is requested.
        if (provider == null)
            return;
        // The listener runs on the main looper, so onLocationAcquired is called on the UI thread.
        locations.requestSingleUpdate(provider, new LocationListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                onLocationAcquired(location);
            }

            // Below API 30 the next three have no default body; nothing to do on them.
            @Override
            public void onStatusChanged(String name, int status, Bundle extras)
            {
            }

            @Override
            public void onProviderEnabled(String name)
            {
            }

            @Override
            public void onProviderDisabled(String name)
            {
            }
        }, Looper.getMainLooper());
    }

    /**
     * @return true when location is on (API 28), or below API 28 when a provider is enabled
     */
    @Override
    public boolean isLocationServiceEnabled()
    {
        LocationManager locations = locationManager(DPMobileApplication.getContext());
        if (locations == null)
            return false;
        // LocationManager.isLocationEnabled exists only from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            return locations.isLocationEnabled();
        return !locations.getProviders(true).isEmpty();
    }

    private static boolean isPermitted(Context context)
    {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private static LocationManager locationManager(Context context)
    {
        // This may return null; both callers check for it.
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
