package app.ui.prompt;

import android.os.SystemClock;

/**
 * The time left on the screen timer (the progress bar of a result screen). One timer for the app:
 * the screen being shown owns it.
 */
public class ProgressTimer
{
    private static final ProgressTimer INSTANCE = new ProgressTimer();

    /**
     * End of the running count (uptime clock, as the progress updates are scheduled).
     */
    private long endTime;

    private boolean running;

    /**
     * The time left when the count was stopped.
     */
    private long remainingAtStop;

    private ProgressTimer()
    {
    }

    public static ProgressTimer getInstance()
    {
        return INSTANCE;
    }

    /**
     * Clears the timer: nothing running, no time left.
     */
    public synchronized void reset()
    {
        running = false;
        endTime = 0;
        remainingAtStop = 0;
    }

    /**
     * Starts counting down the given duration from now.
     */
    public synchronized void start(int durationMs)
    {
        // Uptime stops in deep sleep and is not moved by clock changes, matching handler delays. A
        // start while running restarts with the new duration.
        endTime = SystemClock.uptimeMillis() + durationMs;
        running = true;
    }

    /**
     * Stops counting; the time left stays as it was.
     */
    public synchronized void stop()
    {
        // A second stop keeps the first stop's value.
        if (running)
        {
            // Started with 5000 ms and stopped 1200 ms later leaves 3800 ms until the next start
            // or reset.
            remainingAtStop = Math.max(0, endTime - SystemClock.uptimeMillis());
            running = false;
        }
    }

    /**
     * The time left in milliseconds, never below zero.
     */
    public synchronized long getRemaining()
    {
        if (!running)
        {
            return remainingAtStop;
        }
        return Math.max(0, endTime - SystemClock.uptimeMillis());
    }
}
