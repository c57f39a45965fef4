package com.cyvevex.dp4mobile.common.managers;

/**
 * Device location for the start-up checks. A fix is recorded in the context data
 * ({@link ContextDataManager.Type#GEOLOCATION_STATUS_ACQUIRED}), which is what the flow manager
 * tests.
 *
 * <p>The platform's location service is reached through a subclass that installs itself
 * ({@link #instance}); without one the platform offers no location service: nothing can be
 * asked and the service counts as disabled.</p>
 */
public class GeolocationManager
{
    /**
     * Set by a platform subclass; a plain instance (no location service) is used until then.
     */
    protected static GeolocationManager instance;

    public static synchronized GeolocationManager getInstance()
    {
        if (instance == null)
            instance = new GeolocationManager();
        return instance;
    }

    /**
     * Asks the platform for a location fix; {@link #onLocationAcquired(Object)} records it. The
     * plain instance has no location source to ask.
     */
    public void requestLocation()
    {
        // No platform location source is installed: there is nothing to ask, so no fix comes.
    }

    /**
     * @return true when the platform's location service is on; false without a platform one
     */
    public boolean isLocationServiceEnabled()
    {
        return false;
    }

    /**
     * Records a location fix.
     */
    protected void onLocationAcquired(Object location)
    {
        ContextDataManager.put(location, ContextDataManager.Type.GEOLOCATION_STATUS_ACQUIRED);
    }
}
