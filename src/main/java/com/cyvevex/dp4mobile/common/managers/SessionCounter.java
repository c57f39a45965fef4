package com.cyvevex.dp4mobile.common.managers;

/**
 * Counter of the user session's time (in memory only): restarted by user activity
 * ({@link #reset()}), stopped while a flow saves or waits ({@link #suspend()}), forgotten at the
 * session's end ({@link #clear()}).
 */
public final class SessionCounter
{
    private static boolean running;

    /** When counting last started, ms since the epoch; 0 when cleared. */
    private static long startedAt;

    private SessionCounter()
    {
    }

    /**
     * Stops counting.
     */
    public static synchronized void suspend()
    {
        running = false;
    }

    /**
     * Counts again from now.
     */
    public static synchronized void reset()
    {
        startedAt = System.currentTimeMillis();
        running = true;
    }

    /**
     * Stops counting and forgets the start.
     */
    public static synchronized void clear()
    {
        running = false;
        startedAt = 0;
    }
}
