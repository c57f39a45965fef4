package com.cyvevex.dp4mobile.common.models.registry;

import com.cyvevex.dp4mobile.common.managers.NotificationQueue;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;

import lombok.Getter;
import lombok.Setter;

/**
 * The registry: every account of the app and the app-wide state that must survive a restart. It is
 * written as one Java-serialized object graph (see AppContext.Storage).
 */
public class RegisteredDeviceList implements Serializable
{
    /**
     * Deserialization doesn't run field initializers, so the stored installationId is read back
     * and stays the same across restarts. A field missing from the stored file comes back as null
     * or 0, and installationId would then be null.
     */
    private static final long serialVersionUID = 1L;

    /** The registered accounts, in the order they were added. */
    @Getter
    private final ArrayList<RegisteredDevice> devices = new ArrayList<>();

    /** The account whose activation is pending (listed apart on the account choice screen). */
    @Getter
    @Setter
    private RegisteredDevice defaultDevice;

    /** The terms of use were accepted. */
    @Getter
    @Setter
    private boolean termsAccepted;

    /** Biometric unlock was proposed to the user. */
    @Getter
    @Setter
    private boolean biometricProposed;

    /** Id of the language entry the user chose; null for the device language. */
    private String language;

    /** End of the lockout (ms since the epoch) for accounts without password protection. */
    private long lockoutEnd;

    /** End of the lockout (ms since the epoch) for password-protected accounts. */
    private long lockoutEndProtected;

    /** Received push notifications. */
    @Getter
    private final NotificationQueue notifications = new NotificationQueue();

    /** Description of the platform the accounts were registered on (see getPlatformData). */
    private String platformData;

    /** Random identifier of this installation, made when the registry is first created. */
    @Getter
    private final String installationId = newInstallationId();

    /** Shift of the server clock against the device clock, in seconds. */
    @Getter
    @Setter
    private long serverTimeShift;

    /** Stored PINs by account serial number, for biometric unlock; used only by PinManager. */
    public final Hashtable<String, String> credentials = new Hashtable<>();

    /**
     * Removes an account from the list. The default device is left as it is.
     */
    public void remove(RegisteredDevice device)
    {
        // Uses equals, which RegisteredDevice doesn't override, so only this same object is
        // removed (its first occurrence). If it is also the defaultDevice, that reference stays
        // set until cleared separately.
        devices.remove(device);
    }

    /**
     * Stores the chosen language entry id.
     */
    public void setLanguage(String languageId)
    {
        language = languageId;
    }

    /**
     * @return the chosen language entry id, null when none was chosen
     */
    public String getLanguage()
    {
        return language;
    }

    /**
     * @param passwordProtected picks the slot of password-protected accounts
     * @return the end of the lockout in ms since the epoch, 0 when never locked
     */
    public long getLockoutEnd(boolean passwordProtected)
    {
        // The two slots are separate, so a lockout of password-protected accounts doesn't lock the
        // others.
        return passwordProtected ? lockoutEndProtected : lockoutEnd;
    }

    /**
     * @param end               end of the lockout in ms since the epoch
     * @param passwordProtected picks the slot of password-protected accounts
     */
    public void setLockoutEnd(long end, boolean passwordProtected)
    {
        if (passwordProtected)
            lockoutEndProtected = end;
        else
            lockoutEnd = end;
    }

    /**
     * The platform data handed to OTP generation: operating system name, version and architecture
     * of the device the accounts are used on. It is computed once and kept with the registry, so
     * it stays the same from one start to the next.
     *
     * @param refresh true to compute it again from the running platform and keep the new value
     * @return the platform data
     */
    public String getPlatformData(boolean refresh)
    {
        // Computed only when refreshed or never set, so a reloaded registry keeps the string from
        // when it was made, e.g. "Linux;5.10;aarch64". A missing property appears as "null" in it.
        if (refresh || platformData == null)
            platformData = System.getProperty("os.name") + ";" + System.getProperty("os.version") + ";"
                + System.getProperty("os.arch");
        return platformData;
    }

    private static String newInstallationId()
    {
        // 8 random bytes give an id of 16 lowercase hex characters.
        byte[] random = new byte[8];
        new SecureRandom().nextBytes(random);
        StringBuilder hex = new StringBuilder();
        // %02x keeps the leading zero, so byte 0x0a gives "0a". A negative byte prints as its
        // unsigned value, so -1 gives "ff"; every byte takes exactly two characters.
        for (byte b : random)
            hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
