package com.cyvevex.dp4mobile.common.managers;

import java.util.Map;

/**
 * Defines all the bidirectional interaction flow due to asking user to enter his fall back PIN
 */
public abstract class PinFallbackManager {

    /**
     * Set by a platform subclass. getInstance throws until then.
     */
    protected static PinFallbackManager instance;

    /**
     * Returns PIN fallback manager
     */
    public static PinFallbackManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AbstractPinFallbackManager not initialized");
        }
        return instance;
    }

    /**
     * Shows fall back PIN dialog
     */
    public abstract Map.Entry<Integer, String> showPinFallbackDialog(String dialogTitle,
                                                                     String sLabelCancel, String sLabelOK, int nAttempts);
}
