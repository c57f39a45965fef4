package com.cyvevex.dp4mobile.common.managers;

/**
 * Device location for the start-up checks. A fix is recorded in the context data
 * ({@link ContextDataManager.Type#GEOLOCATION_STATUS_ACQUIRED}), which is what the flow manager
 * tests.
 *
 * <p>The platform's location service is reached through a subclass that installs itself
 * ({@link #instance}) at start-up.</p>
 */
public abstract class GeolocationManager
{
    /**
     * Set by a platform subclass.
     */
    protected static GeolocationManager instance;

    /**
     * This is null until a platform subclass sets instance, so callers must check.
     */
    public static GeolocationManager getInstance()
    {
        return instance;
    }

    /**
     * Asks the platform for a location fix; {@link #onLocationAcquired(Object)} records it.
     */
    public abstract void requestLocation();

    /**
     * @return true when the platform's location service is on
     */
    public abstract boolean isLocationServiceEnabled();

    /**
     * Records a location fix.
     */
    protected void onLocationAcquired(Object location)
    {
        // A null location removes the entry (ContextDataManager drops nulls), so the status then
        // reads as not acquired.
        ContextDataManager.put(location, ContextDataManager.Type.GEOLOCATION_STATUS_ACQUIRED);
    }
}
