package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.operations.DigipassOperationsBase;
import com.cyvevex.dp4mobile.common.models.customization.text.MessageCatalog;
import com.cyvevex.dp4mobile.common.models.registry.RegisteredDevice;
import com.cyvevex.dp4mobile.common.models.screens.DeviceCapabilities;
import com.cyvevex.dp4mobile.common.utils.UserAccount;

import digipass.wrapper.core.api.DigipassWrapper;

import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

/**
 * Account operations of the flow manager's own screens: password checks (biometric enabling),
 * password change, account information and the server time shift.
 */
public final class FlowOperations
{
    /** Highest crypto application index the account information screen lists. */
    private static final int MAX_APPLICATIONS = 8;

    private FlowOperations()
    {
    }

    /**
     * Checks the characters of a password against the password policy: digits only when passwords
     * are numeric, otherwise letters and digits.
     *
     * @param alphanumericKey error id when a character is neither a letter nor a digit
     * @param numericKey      error id when a numeric password holds another character
     * @param texts           the catalog holding both errors
     */
    public static void validatePasswordCharacters(String password, String alphanumericKey, String numericKey,
        MessageCatalog texts) throws ControllerException
    {
        // A null password passes unchecked. An empty one also passes, because the loop never runs.
        if (password == null)
            return;
        // The policy is read once per call.
        boolean numeric = DeviceCapabilities.isPasswordNumeric();
        for (int i = 0; i < password.length(); i++)
        {
            char c = password.charAt(i);
            boolean digit = c >= '0' && c <= '9';
            boolean letter = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
            // The numeric test comes first, so a letter in a numeric password reports numericKey,
            // not alphanumericKey. Only ASCII letters and digits count; accented letters fail.
            if (numeric && !digit)
                throw error(texts, numericKey);
            if (!digit && !letter)
                throw error(texts, alphanumericKey);
        }
    }

    /** Checks the password of the selected account. */
    public static void verifyPassword(String password, MessageCatalog texts) throws ControllerException
    {
        checkPin(AbstractFlowManager.getInstance().getSelectedToken(), password, texts);
    }

    /**
     * Checks the password against every activated account of the registry.
     *
     * @param failOnMismatch true: the first account the password does not open fails with its error
     * @return true when the password opens every activated account
     */
    public static boolean verifyPasswordForAll(String password, MessageCatalog texts, boolean failOnMismatch)
        throws ControllerException
    {
        boolean all = true;
        List<RegisteredDevice> devices = AppContext.getInstance().getRegistry().getDevices();
        for (RegisteredDevice device : devices)
        {
            // an account still being added has no token to check
            if (device.getDynamicVector() == null)
                continue;
            // When true, checkPin throws at the first account the password does not open, and
            // later accounts go unchecked. When false, every account is checked and nothing
            // throws.
            if (failOnMismatch)
                checkPin(device, password, texts);
            else if (DigipassWrapper.verifyPin(device.getDynamicVector(), password) != 0)
                all = false;
        }
        return all;
    }

    /**
     * The values the account information screen shows for one account: serial and sequence number,
     * the counter of each crypto application, phone time (ms), clock shift to the server (s),
     * registration and user identifiers.
     */
    public static Hashtable<String, String> getAccountInfo(RegisteredDevice device)
    {
        Hashtable<String, String> info = new Hashtable<String, String>();
        UserAccount account = AppContext.getAccount(device);
        // A crypto application with no counter in the vector shows "0".
        Properties vector = DigipassWrapper.readVector(device.getDynamicVector());
        put(info, "SERIALNUMBER", account.getSerialNumber());
        put(info, "SEQUENCENUMBER", Integer.toString(account.getSequenceNumber()));
        // Indexes 1 to MAX_APPLICATIONS inclusive, for applications the account has.
        for (int i = 1; i <= MAX_APPLICATIONS; i++)
        {
            if (account.getCryptoApplication(i) != null)
                put(info, "APPCOUNTER_" + i, vector.getProperty("counter." + i, "0"));
        }
        // This is the device clock, not corrected by the server shift.
        put(info, "GMTTIME", Long.toString(System.currentTimeMillis()));
        put(info, "CSTIMESHIFT", String.valueOf(InstanceManager.getInstance().getServerTimeShift()));
        put(info, "IDENTIFIER", device.getRegistrationIdentifier());
        put(info, "USERID", device.getUserIdentifier());
        return info;
    }

    /**
     * Changes the password of the selected account from the change-password screen (state 3).
     *
     * @param oldPassword  input 0, null when the account has no password
     * @param newPassword  input 1
     * @param confirmation input 14, null when no confirmation is asked
     */
    public static void changePassword(String oldPassword, String newPassword, String confirmation)
        throws ControllerException
    {
        MessageCatalog texts = CustomizationManager.getActiveSettings().getMainMenu().getChangePasswordScreen();
        // A null new password counts as empty, so a given confirmation must then be "" too.
        String newPin = newPassword == null ? "" : newPassword;
        if (confirmation != null && !confirmation.equals(newPin))
            throw error(texts, "PasswordConfirmationMismatch");
        // An empty password is accepted only when the policy does not require one.
        if (newPin.isEmpty() && DeviceCapabilities.isPasswordRequired())
            throw error(texts, "PasswordEmpty");

        // the change checks the new password's characters
        UserAccount account = AppContext.getAccount();
        // This comes before the credential update, so a failed change throws and leaves the stored
        // credential as it was.
        DigipassOperationsBase.changePin(account, oldPassword, newPin, texts);
        // a credential stored for biometric unlock follows the password
        String serial = account.getSerialNumber();
        // Only an account that already had a stored PIN gets the new one; none is created here.
        if (PinManager.getInstance().getPin(serial) != null)
        {
            PinManager.getInstance().storeCredential(newPin, serial);
            AppContext.getInstance().save();
        }
    }

    /**
     * Stores the shift of the device clock to the server time.
     *
     * @param serverTime the server time, ms since the epoch
     */
    public static void setServerTime(long serverTime) throws ControllerException
    {
        // Integer division truncates toward zero. A server 10 999 ms ahead gives 10 s; one 1 500
        // ms behind gives -1 s.
        InstanceManager.getInstance().setServerTimeShift((serverTime - System.currentTimeMillis()) / 1000L);
        AppContext.getInstance().save();
    }

    /** A wrong password fails with the catalog's "InternalError" text and the SDK's code. */
    private static void checkPin(RegisteredDevice device, String password, MessageCatalog texts)
        throws ControllerException
    {
        ResponseProcessor.checkReturnCode(texts, DigipassWrapper.verifyPin(device.getDynamicVector(), password));
    }

    private static ControllerException error(MessageCatalog texts, String key)
    {
        return new ControllerException(key, texts.getError(key).getText());
    }

    /**
     * Empty strings are left out as well as nulls.
     */
    private static void put(Hashtable<String, String> table, String key, String value)
    {
        // Hashtable takes no null: a missing value leaves its line off the screen
        if (value != null && !value.isEmpty())
            table.put(key, value);
    }
}
