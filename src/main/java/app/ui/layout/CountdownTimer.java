package app.ui.layout;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;

/**
 * Counts down the account lockout on the screen that shows it: once a second, on the main thread,
 * the seconds left until the lockout ends are handed to the callback. It stops when the lockout is
 * over, when {@link #stop()} is called or when the activity finishes. Without a lockout it does
 * nothing.
 */
public class CountdownTimer
{
    /**
     * Receives the time left.
     */
    public interface Callback
    {
        /**
         * @param text The number of seconds left.
         */
        void updateViewText(String text);
    }

    private static final long TICK_MS = 1000L;

    private final Activity activity;

    private final Callback callback;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Read by the tick on the main thread; volatile so that a stop() from another thread is seen
     * there.
     */
    private volatile boolean stopped = false;

    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            // A tick already posted when stop() ran, or once the activity is finishing, does
            // nothing and posts no next tick.
            if (stopped || activity.isFinishing())
            {
                return;
            }
            long left = AbstractFlowManager.getInstance().getLockoutTime() - System.currentTimeMillis();
            // Rounds the time left up to whole seconds, so 0 appears only once the lockout is
            // over: 1001 ms left gives (1001 + 999) / 1000 = 2, and 1 ms gives 1.
            long seconds = left <= 0 ? 0 : (left + TICK_MS - 1) / TICK_MS;
            if (seconds == 0)
            {
                // Zero is still shown once, and then no further tick is posted.
                stopped = true;
            }
            callback.updateViewText(Long.toString(seconds));
            // The callback may have replaced this timer (the screen is drawn again), which stops it.
            if (!stopped)
            {
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    public CountdownTimer(Activity activity, Callback callback)
    {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Starts counting when the account is locked out; the first count comes a second later.
     */
    public void start()
    {
        if (!AbstractFlowManager.getInstance().isLocked())
        {
            return;
        }
        handler.postDelayed(tick, TICK_MS);
    }

    /**
     * Stops counting.
     */
    public void stop()
    {
        stopped = true;
        handler.removeCallbacks(tick);
    }
}
