package com.cyvevex.dp4mobile.common.utils;

import com.cyvevex.dp4mobile.common.managers.PinManager;

import digipass.wrapper.core.api.DigipassWrapper;

import java.util.Properties;

import sdk.core.otp.generation.model.CryptoApplications;

/**
 * Read-only view of an account's token data.
 *
 * <p>The static vector (shared by every device, the one the settings give) holds the crypto
 * applications and the password policy: {@code app.<i>.fields}, {@code app.<i>.lengths},
 * {@code password.required}, {@code password.maxLength}, {@code password.numeric}, and the
 * optional {@code activation.alphanumeric}. The dynamic vector (this device's) holds
 * {@code serial}, {@code seed}, {@code pin.salt}, {@code pin.hash}, {@code tries},
 * {@code counter.<i>} and {@code sequence}. A vector that is null reads as empty.</p>
 */
public class UserAccount
{
    private final Properties staticValues;

    private final Properties dynamicValues;

    private final CryptoApplications applications;

    /**
     * @param staticVector the static vector; null when not known
     */
    public UserAccount(byte[] staticVector)
    {
        this(staticVector, null);
    }

    /**
     * @param staticVector  the static vector; null when not known
     * @param dynamicVector the dynamic vector; null before the account is activated
     */
    public UserAccount(byte[] staticVector, byte[] dynamicVector)
    {
        // A missing vector becomes an empty Properties, so every getter reads "unset": null, 0 or
        // false.
        staticValues = staticVector == null ? new Properties() : DigipassWrapper.readVector(staticVector);
        dynamicValues = dynamicVector == null ? new Properties() : DigipassWrapper.readVector(dynamicVector);
        // With no static vector every getCryptoApplication call gives null.
        applications = staticVector == null ? null : new CryptoApplications(staticVector);
    }

    /**
     * @return the token's serial number, null before activation
     */
    public String getSerialNumber()
    {
        return dynamicValues.getProperty("serial");
    }

    /**
     * @return the number of operations done with the token
     */
    public int getSequenceNumber()
    {
        return intValue(dynamicValues, "sequence");
    }

    /**
     * @return the remaining PIN tries of the token
     */
    public int getRetries()
    {
        return intValue(dynamicValues, "tries");
    }

    /**
     * @return the maximum password length of the policy
     */
    public int getPasswordMaxLength()
    {
        return intValue(staticValues, "password.maxLength");
    }

    /**
     * @return true when the policy requires a password
     */
    public boolean isPasswordRequired()
    {
        return booleanValue(staticValues, "password.required");
    }

    /**
     * @return true when the policy allows digits only in the password
     */
    public boolean isPasswordNumeric()
    {
        return booleanValue(staticValues, "password.numeric");
    }

    /**
     * @return true when the activation code may hold letters (optional static-vector key)
     */
    public boolean isActivationCodeAlphanumeric()
    {
        return booleanValue(staticValues, "activation.alphanumeric");
    }

    /**
     * @return true when the token holds its serial number and seed: it can compute
     */
    public boolean isActivated()
    {
        // A blank serial or seed counts as missing.
        return hasValue(dynamicValues, "serial") && hasValue(dynamicValues, "seed");
    }

    /**
     * @return true when the token was never activated on this device (no dynamic vector)
     */
    public boolean isFirstActivation()
    {
        // Any key in the dynamic vector counts. Only a vector that reads to no keys means "first
        // activation".
        return dynamicValues.isEmpty();
    }

    /**
     * @return true when token data was written on this device (an offline activation begun) but
     *         the token cannot compute yet
     */
    public boolean isOfflineActivated()
    {
        // Example: serial written but seed blank. The account is not first activation and not
        // activated, so this gives true.
        return !dynamicValues.isEmpty() && !isActivated();
    }

    /**
     * @return true when activation must create a password: the policy requires one and the token
     *         holds none yet
     */
    public boolean isPasswordCreationRequired()
    {
        // Depends only on a non-blank pin.hash, not on whether the token is activated.
        return isPasswordRequired() && !hasValue(dynamicValues, "pin.hash");
    }

    /**
     * @return true when a non-empty PIN is stored for this account (biometric credential)
     */
    public boolean hasFallbackPin()
    {
        String serial = getSerialNumber();
        // Before activation there is no serial, so no stored PIN is looked up.
        if (serial == null)
            return false;
        String pin = PinManager.getInstance().getPin(serial);
        return pin != null && !pin.isEmpty();
    }

    /**
     * @param index the crypto application index (1-based)
     * @return the application, null when the static vector does not define it
     */
    public CryptoApplications.CryptoApplicationInfo getCryptoApplication(int index)
    {
        return applications == null ? null : applications.get(index);
    }

    private static boolean hasValue(Properties values, String key)
    {
        String value = values.getProperty(key);
        // A value of whitespace only counts as absent.
        return value != null && !value.trim().isEmpty();
    }

    private static boolean booleanValue(Properties values, String key)
    {
        // A missing key reads as "", which gives false. Only "true" in any case gives true.
        return Boolean.parseBoolean(values.getProperty(key, "").trim());
    }

    private static int intValue(Properties values, String key)
    {
        String value = values.getProperty(key);
        // A missing or blank value gives 0. A non-numeric value throws NumberFormatException.
        return value == null || value.trim().isEmpty() ? 0 : Integer.parseInt(value.trim());
    }
}
