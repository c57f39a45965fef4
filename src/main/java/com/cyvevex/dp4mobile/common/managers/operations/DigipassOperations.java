/*
 * Runs the selected token's operations: authentication by PIN or biometrics, OTP generation, and
 * filling a signature's response template. performAuthentication resolves the PIN from the caller,
 * a biometric prompt with an optional fallback dialog, or PinManager storage. It then optionally
 * migrates the PIN, changes it, authenticates through DigipassWrapper, hands the result to
 * ResponseProcessor and updates counters; generateOtp follows the same result-then-counters order.
 * All three read shared state from AbstractFlowManager's selected token and current action,
 * AppContext's active account and CustomizationManager's active settings, so that state must be
 * set up first.
 */
package com.cyvevex.dp4mobile.common.managers.operations;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.exceptions.FakeException;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import com.cyvevex.dp4mobile.common.managers.DeviceInfoProvider;
import com.cyvevex.dp4mobile.common.managers.PinFallbackManager;
import com.cyvevex.dp4mobile.common.managers.PinManager;
import com.cyvevex.dp4mobile.common.managers.ResponseProcessor;
import com.cyvevex.dp4mobile.common.managers.controllers.MutableTransactionState;
import com.cyvevex.dp4mobile.common.models.registry.RegisteredDevice;
import com.cyvevex.dp4mobile.common.models.screens.DeviceCapabilities;
import com.cyvevex.dp4mobile.common.models.customization.text.MessageCatalog;
import com.cyvevex.dp4mobile.common.models.xml.requests.AuthRequest;
import com.cyvevex.dp4mobile.common.models.xml.requests.OtpRequest;
import com.cyvevex.dp4mobile.common.models.customization.activation.SignatureRequest;
import com.cyvevex.dp4mobile.common.models.xml.requests.TransactionInfo;
import com.cyvevex.dp4mobile.common.models.xml.templates.ResponseTemplate;
import com.cyvevex.dp4mobile.common.utils.PlaceholderUtils;
import com.cyvevex.dp4mobile.common.utils.UserAccount;

import digipass.wrapper.core.api.DigipassWrapper;
import digipass.wrapper.core.api.results.AuthResponse;
import digipass.wrapper.core.api.results.OtpResult;

import java.util.List;
import java.util.Map;

/**
 * Contains a collection of operations on the selected token.
 */
public class DigipassOperations extends DigipassOperationsBase
{
    /**
     * Authenticates with the selected token, asking for biometrics when enabled.
     *
     * @param request            The request that is being processed.
     * @param digipassSettings   Digipass settings.
     * @param existingPassword   Existing password for digipass.
     * @param newPassword        A new optional password.
     * @param sOperation         Value stored on the selected token when not empty.
     */
    public static void performAuthentication(AuthRequest request, com.cyvevex.digipass.sdk.models.a_2 digipassSettings, String existingPassword,
                                             String newPassword, String sOperation)
            throws ControllerException, FakeException
    {
        MessageCatalog messageCatalog = request.getMessageCatalog();
        UserAccount activeUserAccount = AppContext.getAccount();

        // Initialize pin to first given value.
        String oldPin = existingPassword;
        // Without biometrics, these caller values reach changePin and DigipassWrapper unchanged.
        String newPin = newPassword;

        if (DeviceCapabilities.isBiometricEnabled())
        {
            String strReason;
            String strFallbackDescription;
            String strErrorText;
            // Type 0 selects the fingerprint texts; any other value selects the face texts.
            if (DeviceCapabilities.getBiometricType() == 0)
            {
                strReason = messageCatalog.getMessage("BiometricFingerprintRecognitionDescriptionMessage").getText();
                strFallbackDescription = messageCatalog.getMessage("BiometricFingerprintRecognitionFallbackDescriptionMessage").getText();
                strErrorText = messageCatalog.getError("BiometricFingerprintRecognitionAuthenticationFailed").getText();
            }
            else
            {
                strReason = messageCatalog.getMessage("BiometricFaceRecognitionDescriptionMessage").getText();
                strFallbackDescription = messageCatalog.getMessage("BiometricFaceRecognitionFallbackDescriptionMessage").getText();
                strErrorText = messageCatalog.getError("BiometricFaceRecognitionAuthenticationFailed").getText();
            }
            String strFallbackLabel = messageCatalog.getLabel("Fallback").getText();

            // Offering the PIN fallback needs the setting enabled and a non-empty PIN already
            // stored for the active account.
            boolean fallbackAllowed = CustomizationManager.getActiveSettings().getSecuritySettings().isPinFallbackEnabled() &&
                    PinManager.getInstance().getPin(activeUserAccount.getSerialNumber()) != null &&
                    !PinManager.getInstance().getPin(activeUserAccount.getSerialNumber()).isEmpty();

            Map.Entry<Integer, String> options = PinManager.getInstance().authenticate(strReason, DeviceCapabilities.getBiometricType(), messageCatalog.getLabel("Cancel").getText(),
                    strErrorText, strFallbackLabel, fallbackAllowed);

            // 1: failure, 2: canceled, 3: fallback to PIN entry; any other key is a success.
            if (options.getKey() == 1)
            {
                // throwFallbackError always throws, so the method ends here.
                throwFallbackError(strErrorText, options);
                return;
            }
            else if (options.getKey() == 2)
            {
                // Cancelling exits with FakeException before transactionState has been touched.
                throw new FakeException();
            }
            else if (options.getKey() == 3)
            {
                // The dialog allows as many attempts as the account's retry count. Its key uses
                // the same meanings for 1 and 2, and for any other key the value is the typed PIN.
                options = PinFallbackManager.getInstance().showPinFallbackDialog(strFallbackDescription, messageCatalog.getLabel("Cancel").getText(), messageCatalog.getLabel("OK").getText(), activeUserAccount.getRetries());
                if (options.getKey() == 1)
                {
                    // Redefine error message
                    throwFallbackError(strErrorText, options);
                }
                else if (options.getKey() == 2)
                {
                    throw new FakeException();
                }

                // Reached only when the dialog key was neither 1 nor 2, since both of those throw.
                oldPin = options.getValue();
            }
            else
            {
                // A plain biometric success carries no PIN; null marks that the stored PIN must be
                // fetched below.
                oldPin = null;
            }

            if (DeviceCapabilities.isPinMigrationEnabled())
            {
                // The first registered account with a fallback PIN supplies the PIN. If no account
                // has one, accountId stays the active account's serial.
                List<RegisteredDevice> devices = AppContext.getInstance().getRegistry().getDevices();
                String accountId = activeUserAccount.getSerialNumber();

                // Look for an account that has a fallback PIN
                for (RegisteredDevice device : devices)
                {
                    UserAccount userAccount = AppContext.getAccount(device);
                    if (userAccount != null)
                    {
                        if (userAccount.hasFallbackPin())
                        {
                            accountId = userAccount.getSerialNumber();
                            break;
                        }
                    }
                }

                if (oldPin == null)
                {
                    // No PIN entered, use the saved one
                    oldPin = PinManager.getInstance().getPin(accountId);
                }

                // The PIN is stored under the active account before the migrated and biometric
                // flags are set and AppContext is saved, so the persisted flags match the stored
                // credential.
                PinManager.getInstance().storeCredential(oldPin, activeUserAccount.getSerialNumber());

                // Complete the PIN migration.
                AbstractFlowManager.getInstance().getSelectedToken().setPinMigrated(true);
                AbstractFlowManager.getInstance().getSelectedToken().setBiometricEnabled(true);
                AppContext.getInstance().save();
            }
            else
            {
                if (oldPin == null)
                {
                    oldPin = PinManager.getInstance().getPin(activeUserAccount.getSerialNumber());
                }
            }

            // With biometrics the old and new PIN are equal, so changePin receives the same value
            // twice.
            newPin = oldPin;
        }

        // The current action must be a MutableTransactionState, or the cast throws
        // ClassCastException. failed is reset so the value from an earlier attempt doesn't carry
        // over.
        MutableTransactionState transactionState = (MutableTransactionState) AbstractFlowManager.getInstance().getCurrentAction();
        transactionState.failed = false;

        try
        {
            // Try to change the PIN
            DigipassOperationsBase.changePin(activeUserAccount, oldPin, newPin, request.getPasswordSettings());

            // Reached only after changePin returned without error.
            if (DeviceCapabilities.isPasswordSavingEnabled())
            {
                // Save the password
                ResponseProcessor.savePassword(oldPin, messageCatalog, false);
            }
        }
        catch (ControllerException e)
        {
            // failed is set before rethrowing, so the transaction reads as failed even though
            // authentication never ran.
            transactionState.failed = true;
            throw e;
        }

        // Create an AuthResponse.
        AuthResponse response = DigipassWrapper.authenticate(AbstractFlowManager.getInstance().getSelectedToken().getStaticVector(), AbstractFlowManager.getInstance().getSelectedToken().getDynamicVector(), digipassSettings, oldPin, DeviceInfoProvider.getInstance().getDeviceInfo());
        // These four return codes mark the transaction failed, but processing continues so
        // ResponseProcessor still receives the response.
        if (response.getReturnCode() == -4027 || response.getReturnCode() == -4026 || response.getReturnCode() == -4025 || response.getReturnCode() == -4028)
        {
            transactionState.failed = true;
        }

        ResponseProcessor.processResult(messageCatalog, response, true, 0, (byte) 1);

        // Runs only if processResult returned without throwing, so the operation and counters are
        // stored only in that case.
        if (!com.cyvevex.digipass.sdk.utils.utilities.b_2.v(sOperation))
        {
            AbstractFlowManager.getInstance().getSelectedToken().setOperation(sOperation);
        }

        // Counters are updated along with the PIN that was used to authenticate; generateOtp
        // passes null instead.
        DigipassOperationsBase.updateCounters(response.getCounters(), oldPin);
    }

    /**
     * Generates an OTP with the selected token.
     *
     * @param request          The request that is being processed.
     * @param digipassSettings Digipass settings.
     */
    public static String generateOtp(OtpRequest request, com.cyvevex.digipass.sdk.models.a_2 digipassSettings)
            throws ControllerException
    {
        // The flow manager's root status goes into OTP generation together with the active
        // settings' OTP format and the registry's platform data.
        byte rootStatus = AbstractFlowManager.getInstance().getRootStatus();

        OtpResult otpResult = DigipassWrapper.generateOtp(digipassSettings,
                CustomizationManager.getActiveSettings().getApplicationSettings().getOtpFormat(),
                DeviceInfoProvider.getInstance().getDeviceInfo(), rootStatus,
                AppContext.getInstance().getRegistry().getPlatformData(false));

        ResponseProcessor.processResult(request, otpResult, true, 0, (byte) 0);

        // Counters are updated and the OTP returned only when processResult doesn't throw.
        DigipassOperationsBase.updateCounters(otpResult.getCounters(), null);

        return otpResult.getOtp();
    }

    /**
     * Fills the placeholders of the response template of a signature.
     *
     * @param signatureInfo      The information about the signature that needs to be displayed to the user.
     * @param sOTP               A freshly generated OTP.
     * @param sChallenge         The challenge string to be displayed.
     * @return The new template.
     */
    public static ResponseTemplate fillTemplateValues(TransactionInfo signatureInfo, String sOTP,
                                                      String sChallenge)
    {
        SignatureRequest request = signatureInfo.getSignatureRequest();
        // The template is changed in place and the same instance is returned, so the request's
        // template loses these placeholders as well.
        ResponseTemplate rt = request.getResponse().getTemplates().getTemplate();

        // Replace the registration identifier.
        PlaceholderUtils.replace(rt, "%_RegistrationIdentifier_%", AbstractFlowManager.getInstance().getSelectedToken().getRegistrationIdentifier());

        // Replace the serial number.
        PlaceholderUtils.replace(rt, "%_SerialNumber_%", AppContext.getAccount().getSerialNumber());

        // Replace the user identifier, if any
        String sUserIdentifier = AbstractFlowManager.getInstance().getSelectedToken().getUserIdentifier();
        // The user identifier placeholder is left in the template when b_2.v holds for the
        // identifier.
        if (!com.cyvevex.digipass.sdk.utils.utilities.b_2.v(sUserIdentifier))
            PlaceholderUtils.replace(rt, "%_UserIdentifier_%", sUserIdentifier);

        // Place OTP into template
        if (PlaceholderUtils.contains(rt, "%_OTP_%"))
            PlaceholderUtils.replace(rt, "%_OTP_%", sOTP);

        // Replace the cryptoAppIndex value given in the signature.
        if (PlaceholderUtils.contains(rt, "%_CryptoAppIndex_%"))
            PlaceholderUtils.replace(rt, "%_CryptoAppIndex_%", Integer.toString(request.getCryptoApplicationIndex()));

        // Replace the challenge, or clear it when there is none.
        if (!com.cyvevex.digipass.sdk.utils.utilities.b_2.v(sChallenge))
            PlaceholderUtils.replace(rt, "%_Challenge_%", sChallenge);
        else
            PlaceholderUtils.replace(rt, "%_Challenge_%", "");

        // Replaced unconditionally, like the registration identifier and serial number; for
        // example, sequence number 12 becomes "12".
        PlaceholderUtils.replace(rt, "%_SequenceNumber_%", Integer.toString(AppContext.getAccount().getSequenceNumber()));

        return rt;
    }

    /**
     * Always throws a ControllerException. The value returned by the prompt or dialog is preferred
     * over the fixed error text.
     */
    private static void throwFallbackError(String strErrorText,
                                           Map.Entry<Integer, String> options) throws ControllerException
    {
        // The dialog's own message is preferred. The error text is used only when the value is
        // empty or null.
        if (com.cyvevex.digipass.sdk.utils.utilities.b_2.v(options.getValue()))
            throw new ControllerException(strErrorText);
        else throw new ControllerException(options.getValue());
    }
}
