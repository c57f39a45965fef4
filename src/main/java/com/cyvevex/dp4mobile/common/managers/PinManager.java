package com.cyvevex.dp4mobile.common.managers;

import java.util.Hashtable;
import java.util.Map;

/**
 * Stores the accounts' PINs for biometric unlock and asks the platform for biometric
 * authentication.
 *
 * <p>The PINs are kept in the registry (by account serial number) and persisted by the caller's
 * following {@code AppContext.getInstance().save()}. The platform part (device credential,
 * biometric prompt and sensors) is a subclass that installs itself.</p>
 */
public abstract class PinManager
{
    /**
     * Set by a platform subclass. getInstance throws until then.
     */
    protected static PinManager instance;

    /**
     * @return the installed PIN manager
     */
    public static PinManager getInstance()
    {
        // Fails with a clear message instead of a NullPointerException later.
        if (instance == null)
            throw new IllegalStateException("PinManager not initialized");
        return instance;
    }

    /**
     * @return the PIN stored for the account, null when none is stored
     */
    public String getPin(String serial)
    {
        // Hashtable rejects null keys, so a null serial answers null instead.
        if (serial == null)
            return null;
        return credentials().get(serial);
    }

    /**
     * Stores the PIN of an account; a null PIN removes it.
     */
    public void storeCredential(String pin, String serial)
    {
        // Hashtable rejects null values, hence the removal. With a non-null PIN the serial must
        // not be null, or put throws NullPointerException.
        if (pin == null)
            removeCredential(serial);
        else
            credentials().put(serial, pin);
    }

    /**
     * Removes the PIN stored for an account.
     */
    public void removeCredential(String serial)
    {
        // A null serial is ignored.
        if (serial != null)
            credentials().remove(serial);
    }

    /**
     * @return true when the device is protected by a lock screen credential
     */
    public abstract boolean hasDeviceCredential();

    /**
     * Shows the platform's biometric prompt and blocks the calling thread (never the UI thread)
     * until it answers.
     *
     * @param description     the prompt's text
     * @param biometricType   0 fingerprint, 1 face
     * @param cancelLabel     label of the negative button when no fallback is offered
     * @param errorText       text of a failure
     * @param fallbackLabel   label of the negative button when the PIN fallback is offered
     * @param fallbackAllowed offer the PIN fallback
     * @return key 0 success; 1 failure (value: the platform's error text, may be blank); 2
     *         cancelled; 3 the fallback button was pressed
     */
    public abstract Map.Entry<Integer, String> authenticate(String description, int biometricType,
      String cancelLabel, String errorText, String fallbackLabel, boolean fallbackAllowed);

    /**
     * @return the biometric sensor the user can authenticate with: 0 fingerprint, 1 face, -1 none
     */
    public abstract int getBiometricType();

    /**
     * @return true when keys can be kept in hardware-backed (strong) storage
     */
    public abstract boolean isStrongProtectionSupported();

    private static Hashtable<String, String> credentials()
    {
        // This is the registry's live table. Changes are persisted only by the caller's next save.
        return AppContext.getInstance().getRegistry().credentials;
    }
}
