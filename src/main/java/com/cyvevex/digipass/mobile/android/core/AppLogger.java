package com.cyvevex.digipass.mobile.android.core;

import android.util.Log;

/**
 * The app's log: debug lines tagged with the class that writes them, and caught exceptions. Usable
 * from any thread.
 */
public final class AppLogger
{
    private static final String TAG = "DPMobile";

    private AppLogger()
    {
    }

    /**
     * Writes a debug line tagged with the class of the source (the activity, a task, a receiver).
     */
    public static void log(Object source, String message)
    {
        // The source must not be null: its class gives the tag.
        Log.d(tagOf(source), message);
    }

    /**
     * Writes a caught exception with its stack trace.
     */
    public static void logException(Exception e)
    {
        Log.e(TAG, e.getMessage(), e);
    }

    private static String tagOf(Object source)
    {
        // For example, "AndroidFlowManager". An anonymous class falls back to the full name, such
        // as "...core.AndroidFlowManager$1".
        String name = source.getClass().getSimpleName();
        // Anonymous classes have no simple name.
        return name.isEmpty() ? source.getClass().getName() : name;
    }
}
