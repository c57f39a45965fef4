// Stand-in for the maker's SDK biometric sensor utility com.cyvevex.digipass.sdk.utils.biometricsensor.a_2
// (cancels a biometric prompt that is showing).
package com.cyvevex.digipass.sdk.utils.biometricsensor;

import android.os.CancellationSignal;

/**
 * Holds the cancellation signal of the biometric prompt that is showing, so that {@link #e()} can
 * cancel it (DigipassActivity.onSaveInstanceState). The app's PinManager implementation registers
 * the signal it passes to the prompt and clears it (register(null)) when the prompt has answered.
 */
public final class a_2
{
    private static CancellationSignal current;

    private a_2()
    {
    }

    /**
     * Registers the cancellation signal of the prompt now showing; null when none is showing.
     */
    public static synchronized void register(CancellationSignal signal)
    {
        current = signal;
    }

    /**
     * Cancels the registered prompt, if any, and forgets it.
     */
    public static void e()
    {
        CancellationSignal signal;
        synchronized (a_2.class)
        {
            signal = current;
            current = null;
        }
        if (signal != null && !signal.isCanceled())
        {
            signal.cancel();
        }
    }
}
