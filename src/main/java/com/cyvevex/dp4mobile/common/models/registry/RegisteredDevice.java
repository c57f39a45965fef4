package com.cyvevex.dp4mobile.common.models.registry;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * One account (token) registered on this device, as kept in the registry file.
 *
 * <p>The token data itself lives in the two vectors: the static vector (the one the settings give,
 * the same for every device) and the dynamic vector (serial number, seed, PIN state, counters of
 * this device). The other fields are the app's own flags for the account.</p>
 */
public class RegisteredDevice implements Serializable
{
    /**
     * Fixed at 1; changing it makes stored registry files fail to read. Java deserialization
     * doesn't run field initializers. A field missing from a stored file comes back as null, false
     * or 0, so transactionPreference would be null rather than "LATER".
     */
    private static final long serialVersionUID = 1L;

    /** Static vector of the token; null until the account is activated. */
    @Getter
    @Setter
    private byte[] staticVector;

    /** Dynamic vector of the token; replaced after every operation that changes it. */
    @Getter
    @Setter
    private byte[] dynamicVector;

    /** Transaction start preference: "LATER" (ask), "ALWAYS" or "NEVER". */
    @Getter
    @Setter
    private String transactionPreference = "LATER";

    /** Biometric unlock is enabled for this account (its credential is stored by PinManager). */
    @Getter
    @Setter
    private boolean biometricEnabled;

    /** Biometric registration of this account. */
    @Setter
    private boolean biometricRegistered;

    /** The account is protected by a password; picks the lockout slot. */
    @Getter
    @Setter
    private boolean passwordProtected;

    /** Protection level of the stored data: 0 not set yet, 1 software, 2 hardware-backed. */
    @Getter
    @Setter
    private int protectionLevel;

    /** The account runs with the alternate customization settings (nothing in the app sets it). */
    private boolean alternateSettings;

    /** The account's PIN has been migrated to the biometric credential store. */
    @Getter
    @Setter
    private boolean pinMigrated;

    /** Last operation recorded for the account. */
    @Setter
    private String operation;

    /** Registration identifier: the identifier the account was activated online with. */
    @Getter
    @Setter
    private String registrationIdentifier;

    /** User identifier given at activation. */
    @Getter
    @Setter
    private String userIdentifier;

    /** Display name of the account. */
    @Getter
    @Setter
    private String name;

    /**
     * @return true when the account asks for the alternate customization settings
     */
    public boolean usesAlternateSettings()
    {
        // The only reader of alternateSettings. With no setter, it keeps the stored value, or
        // false for a new account.
        return alternateSettings;
    }
}
