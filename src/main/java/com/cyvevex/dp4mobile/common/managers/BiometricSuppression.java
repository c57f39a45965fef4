package com.cyvevex.dp4mobile.common.managers;

/**
 * Session PIN taken from a successful biometric check. While one is held, the flows do not ask for
 * biometrics again (in memory only).
 */
public final class BiometricSuppression
{
    private static volatile String sessionPin;

    private BiometricSuppression()
    {
    }

    /**
     * @return true while a session PIN is held
     */
    public static boolean isSuppressed()
    {
        return sessionPin != null;
    }

    /**
     * Keeps the PIN a successful biometric check gave.
     */
    public static void storeFallback(String pin)
    {
        sessionPin = pin;
    }
}
