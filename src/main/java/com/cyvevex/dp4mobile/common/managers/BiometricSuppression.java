package com.cyvevex.dp4mobile.common.managers;

/**
 * The session PIN: the PIN a successful biometric check gave. While the session has it, the flows
 * do not ask for biometrics again and use it instead (in memory only; a session end clears it).
 */
public final class BiometricSuppression
{
    /**
     * Volatile because the PIN is stored on the thread that answers the check and read on the
     * action thread.
     */
    private static volatile String sessionPin;

    private BiometricSuppression()
    {
    }

    /**
     * @return true while the session has a PIN from a biometric check
     */
    public static boolean isSuppressed()
    {
        return sessionPin != null;
    }

    /**
     * @return the session PIN, or null when the session has none
     */
    public static String getSessionPin()
    {
        return sessionPin;
    }

    /**
     * Keeps the PIN a successful biometric check gave as the session PIN; null clears it.
     */
    public static void storeFallback(String pin)
    {
        // Any non-null value turns suppression on until it is cleared with null.
        sessionPin = pin;
    }
}
