package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.controllers.TransactionHelper;
import com.cyvevex.dp4mobile.common.managers.operations.DigipassOperationsBase;
import com.cyvevex.dp4mobile.common.models.customization.menu.ActiveTransaction;
import com.cyvevex.dp4mobile.common.models.customization.menu.MainMenu;
import com.cyvevex.dp4mobile.common.models.customization.text.MessageCatalog;
import com.cyvevex.dp4mobile.common.models.customization.transactions.Transaction;
import com.cyvevex.dp4mobile.common.models.registry.RegisteredDevice;
import com.cyvevex.dp4mobile.common.models.screens.DeviceCapabilities;
import com.cyvevex.dp4mobile.common.models.xml.templates.ResponseTemplate;
import com.cyvevex.dp4mobile.common.utils.PlaceholderUtils;

import core.mobile.auth.response.model.ServerResponse;
import digipass.wrapper.core.api.DigipassWrapper;
import digipass.wrapper.core.api.results.AuthResponse;
import digipass.wrapper.core.api.results.OtpResult;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes responses and signatures with the selected token and fills response templates.
 */
public final class ResponseProcessor
{
    private ResponseProcessor()
    {
    }

    /**
     * Computes the response of crypto application {@code application} of the selected token over
     * the data fields, at the server-corrected time, and stores the token's new counters.
     *
     * @param catalog     texts of the flow (errors)
     * @param application crypto application index
     * @param pin         the user's PIN, used only when {@code pinRequired}; with biometrics on, the
     *                    session PIN stands in for it while the session has one
     * @param fields      data fields, or null
     * @return the response (no host code)
     */
    public static ServerResponse buildResponse(MessageCatalog catalog, int application, String pin, String[] fields,
        boolean pinRequired) throws ControllerException
    {
        RegisteredDevice token = AbstractFlowManager.getInstance().getSelectedToken();
        // The session PIN replaces the given one only with biometrics on and suppression active.
        // The replaced PIN also goes to updateCounters.
        if (DeviceCapabilities.isBiometricEnabled() && BiometricSuppression.isSuppressed())
            pin = BiometricSuppression.getSessionPin();
        // The shift is in seconds. A shift of 30 moves the time 30 000 ms ahead.
        long time = System.currentTimeMillis() + InstanceManager.getInstance().getServerTimeShift() * 1000L;
        // The PIN is passed only when required; otherwise the SDK gets null.
        OtpResult result = DigipassWrapper.computeResponse(token.getStaticVector(), token.getDynamicVector(),
            pinRequired ? pin : null, application, fields, time);
        // This is checked before the counters are stored, so a failed computation throws and
        // stores nothing.
        processResult(catalog, result, true, 0, (byte) 0);
        DigipassOperationsBase.updateCounters(result.getCounters(), pin);
        // No host code is set.
        return new ServerResponse(result.getOtp(), null);
    }

    /**
     * Signs a transaction message: the response of crypto application {@code code} over one data
     * field, the SHA-256 digest (upper-case hex) of the message.
     */
    public static ServerResponse generateSignature(String pin, com.cyvevex.digipass.sdk.models.a_2 digipassSettings,
        int code, MessageCatalog catalog, boolean pinRequired) throws ControllerException
    {
        String message = TransactionHelper.getTransactionMessage(digipassSettings, catalog);
        // The message is digested first, so the single data field is always 64 hex characters.
        return buildResponse(catalog, code, pin, new String[] { digest(message) }, pinRequired);
    }

    /**
     * The response of the main menu's active transaction (biometric controller), over the
     * challenge when one is given.
     */
    public static String formatResult(String pin, String challenge) throws ControllerException
    {
        MainMenu mainMenu = CustomizationManager.getActiveSettings().getMainMenu();
        // The active transaction index must point at an ActiveTransaction, or the cast throws
        // ClassCastException.
        ActiveTransaction activeTransaction =
            (ActiveTransaction) mainMenu.getItems().get(mainMenu.getActiveTransactionIndex());
        String[] fields = challenge == null ? null : new String[] { challenge };
        // The active transaction is also the message catalog here, and a PIN is always required.
        return buildResponse(activeTransaction, activeTransaction.getApplicationName(), pin, fields, true)
            .getMessage();
    }

    /**
     * A copy of the transaction's response template with the response, data fields, serial number
     * and user identifier filled in.
     */
    public static ResponseTemplate createResponse(Transaction transaction, String cryptogram, String[] fields)
    {
        // A copy is filled so the customization's template keeps its placeholders for the next
        // response.
        ResponseTemplate response = createStaticResponse(transaction);
        PlaceholderUtils.replace(response, "%_OTP_%", cryptogram);
        if (fields != null)
        {
            for (int i = 0; i < fields.length; i++)
                PlaceholderUtils.replace(response, "%_DataField" + (i + 1) + "_%", fields[i] == null ? "" : fields[i]);
        }
        PlaceholderUtils.replace(response, "%_SerialNumber_%", AppContext.getAccount().getSerialNumber());
        // as for signatures, an empty user identifier leaves its placeholder as it is
        String userIdentifier = AbstractFlowManager.getInstance().getSelectedToken().getUserIdentifier();
        if (!com.cyvevex.digipass.sdk.utils.utilities.b_2.v(userIdentifier))
            PlaceholderUtils.replace(response, "%_UserIdentifier_%", userIdentifier);
        return response;
    }

    /** A copy of the transaction's response template, placeholders unfilled. */
    public static ResponseTemplate createStaticResponse(Transaction transaction)
    {
        ResponseTemplate template = transaction.getResponseSettings().getTemplates().getTemplate();
        ResponseTemplate copy = new ResponseTemplate();
        // Only the content is carried over to the copy.
        copy.setContent(template.getContent());
        return copy;
    }

    /** Fails with the catalog's "InternalError" text when the SDK answered an error code. */
    public static void processResult(MessageCatalog catalog, AuthResponse response, boolean checked, int step,
        byte kind) throws ControllerException
    {
        // Only the return code decides; the other parameters do not change the outcome.
        checkReturnCode(catalog, response.getReturnCode());
    }

    /** Fails with the catalog's "InternalError" text when the SDK answered an error code. */
    public static void processResult(MessageCatalog catalog, OtpResult result, boolean checked, int step, byte kind)
        throws ControllerException
    {
        checkReturnCode(catalog, result.getReturnCode());
    }

    /** Stores the PIN for the current account. */
    public static void savePassword(String pin, MessageCatalog catalog, boolean replace) throws ControllerException
    {
        // The registry is saved at once, so the PIN persists even if the flow stops here.
        PinManager.getInstance().storeCredential(pin, AppContext.getAccount().getSerialNumber());
        AppContext.getInstance().save();
    }

    /**
     * The message of a secure-channel transaction. No secure-channel key exists on this device, so
     * such a message is not valid here.
     */
    public static String resolveTransactionMessage(com.cyvevex.digipass.sdk.models.a_2 digipassSettings,
        MessageCatalog catalog) throws ControllerException
    {
        // This always throws, whatever the settings.
        throw new ControllerException("TransactionMessageNotValid",
            catalog.getError("TransactionMessageNotValid").getText());
    }

    /** Fails with the catalog's "InternalError" text when the SDK answered an error code. */
    static void checkReturnCode(MessageCatalog catalog, int returnCode) throws ControllerException
    {
        // 0 is success. Any other code, say 7, yields the InternalError text with %_ErrorCode_%
        // replaced by "7".
        if (returnCode != 0)
            throw new ControllerException("InternalError", PlaceholderUtils.replace(
                catalog.getError("InternalError").getText(), "%_ErrorCode_%", Integer.toString(returnCode)));
    }

    /** SHA-256 of the UTF-8 text, upper-case hex (64 characters). */
    private static String digest(String text)
    {
        try
        {
            // UTF-8 is explicit so the digest does not depend on the platform's default charset.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return com.cyvevex.digipass.sdk.utils.utilities.b_2.e(hash);
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
