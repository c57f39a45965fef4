package com.cyvevex.dp4mobile.common.managers;

/**
 * Whether a biometric check already gave the session its PIN. While it has, the flows do not ask
 * for biometrics again (in memory only).
 */
public final class BiometricSuppression
{
    private static volatile boolean suppressed;

    private BiometricSuppression()
    {
    }

    /**
     * @return true while the session has a PIN from a biometric check
     */
    public static boolean isSuppressed()
    {
        return suppressed;
    }

    /**
     * Records the PIN a successful biometric check gave; null clears the record. The PIN itself is
     * not kept.
     */
    public static void storeFallback(String pin)
    {
        suppressed = pin != null;
    }
}
