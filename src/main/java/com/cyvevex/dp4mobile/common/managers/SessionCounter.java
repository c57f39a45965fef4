package com.cyvevex.dp4mobile.common.managers;

/**
 * Counter of the user session's time: the flow marks where user activity restarts it
 * ({@link #reset()}), where a flow that saves or waits stops it ({@link #suspend()}) and the
 * session's end ({@link #clear()}). Nothing in the app reads that time, so none is kept.
 */
public final class SessionCounter
{
    /**
     * Every member is static, so the class is never instantiated. The methods keep no state, so
     * any call order, or a repeated call, changes nothing.
     */
    private SessionCounter()
    {
    }

    /**
     * Stops counting.
     */
    public static void suspend()
    {
    }

    /**
     * Counts again from now.
     */
    public static void reset()
    {
    }

    /**
     * Stops counting and forgets the start.
     */
    public static void clear()
    {
    }
}
