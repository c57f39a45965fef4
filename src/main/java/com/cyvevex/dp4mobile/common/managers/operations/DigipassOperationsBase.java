package com.cyvevex.dp4mobile.common.managers.operations;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.FlowOperations;
import com.cyvevex.dp4mobile.common.managers.ResponseProcessor;
import com.cyvevex.dp4mobile.common.models.customization.text.MessageCatalog;
import com.cyvevex.dp4mobile.common.models.registry.RegisteredDevice;
import com.cyvevex.dp4mobile.common.utils.UserAccount;

import digipass.wrapper.core.api.DigipassWrapper;
import digipass.wrapper.core.api.results.AuthResponse;

/**
 * Token operations that store their result in the registry: PIN change and counter update.
 */
public class DigipassOperationsBase
{
    /**
     * Changes the PIN of an account's token and saves the token's new vector.
     *
     * @param account  the account whose token changes
     * @param oldPin   the current PIN (null for a token without PIN)
     * @param newPin   the new PIN
     * @param settings texts of the password checks (errors)
     * @throws ControllerException when the new PIN breaks the password policy or the token
     *                             refuses the change (e.g. a wrong old PIN)
     */
    public static void changePin(UserAccount account, String oldPin, String newPin, MessageCatalog settings)
        throws ControllerException
    {
        // The policy is checked before the token is touched, so a rejected password leaves the
        // stored vector unchanged.
        FlowOperations.validatePasswordCharacters(newPin, "PasswordCharactersNotAlphanumeric",
            "PasswordCharactersNotNumeric", settings);
        RegisteredDevice device = AppContext.findDevice(account.getSerialNumber());
        AuthResponse response = DigipassWrapper.changePin(device.getDynamicVector(), oldPin, newPin);
        // A refused change must throw here, before the new vector is stored, so the registry keeps
        // the old vector.
        ResponseProcessor.processResult(settings, response, true, 0, (byte) 1);
        // The vector from the change replaces the old one, and the registry is saved at once.
        device.setDynamicVector(response.getCounters());
        AppContext.getInstance().save();
    }

    /**
     * Stores the selected token's new dynamic vector after an operation, and saves it. A null
     * vector (nothing changed) leaves the token as it is.
     *
     * @param dynamicVector the vector the SDK returned
     * @param pin           the PIN used for the operation (not needed to store the vector)
     */
    public static void updateCounters(byte[] dynamicVector, String pin) throws ControllerException
    {
        // A null vector returns without a save. The pin is not used.
        if (dynamicVector == null)
            return;
        // The vector goes to the selected token, not to a given account.
        AbstractFlowManager.getInstance().getSelectedToken().setDynamicVector(dynamicVector);
        AppContext.getInstance().save();
    }
}
