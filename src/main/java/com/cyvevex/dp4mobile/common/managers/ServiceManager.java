package com.cyvevex.dp4mobile.common.managers;

/**
 * Starts the session's background services once the start-up checks have passed.
 */
public final class ServiceManager
{
    /**
     * Created when the class loads, so every caller shares this one instance; it keeps no state of
     * its own.
     */
    private static final ServiceManager instance = new ServiceManager();

    private ServiceManager()
    {
    }

    public static ServiceManager getInstance()
    {
        return instance;
    }

    /**
     * Starts the session time counter (the one service the app runs for a session).
     */
    public void start()
    {
        SessionCounter.reset();
    }
}
