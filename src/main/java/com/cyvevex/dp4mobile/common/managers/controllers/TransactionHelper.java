/*
 * Static helpers for transaction messages, with no state of their own. parseMessage takes the
 * message text from getTransactionMessage and parses it, turning an SDK parsing failure into a
 * TransactionMessageNotValid ControllerException. authenticateAndProcess runs the same
 * biometric-then-PIN-fallback sequence as ResponseFlowController, but takes its texts from a
 * MessageCatalog and ends by asking ResponseProcessor to generate the signature.
 */
package com.cyvevex.dp4mobile.common.managers.controllers;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.exceptions.FakeException;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.PinFallbackManager;
import com.cyvevex.dp4mobile.common.managers.PinManager;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import com.cyvevex.dp4mobile.common.managers.BiometricSuppression;
import com.cyvevex.dp4mobile.common.managers.ResponseProcessor;
import com.cyvevex.dp4mobile.common.models.customization.text.MessageCatalog;
import com.cyvevex.dp4mobile.common.models.screens.DeviceCapabilities;
import com.cyvevex.dp4mobile.common.utils.UserAccount;
import com.cyvevex.message.exception.SecureMessagingSDKException;

import java.util.Map;

public class TransactionHelper {
    public static sdk.core.display.banner.ScreenContent parseMessage(com.cyvevex.digipass.sdk.models.a_2 digipassSettings, MessageCatalog messageCatalog)
            throws ControllerException {
        String transactionMessage = getTransactionMessage(digipassSettings, messageCatalog);

        // A SecureMessagingSDKException from parsing is replaced by a ControllerException carrying
        // the catalog's TransactionMessageNotValid text.
        try {
            return d.b.e.a.c_2.c(transactionMessage);
        } catch (SecureMessagingSDKException sme) {
            throw new ControllerException("TransactionMessageNotValid", messageCatalog.getError("TransactionMessageNotValid").getText());
        }
    }

    public static String getTransactionMessage(com.cyvevex.digipass.sdk.models.a_2 digipassSettings, MessageCatalog messageCatalog)
            throws ControllerException {
        // When i is set, the text comes from ResponseProcessor.resolveTransactionMessage;
        // otherwise f is returned unchanged.
        if (digipassSettings.i) {
            return ResponseProcessor.resolveTransactionMessage(digipassSettings, messageCatalog);
        } else {
            return digipassSettings.f;
        }
    }

    public static core.mobile.auth.response.model.ServerResponse authenticateAndProcess(String pin,
                                           MessageCatalog messageCatalog, com.cyvevex.digipass.sdk.models.a_2 digipassSettings, int code, boolean pinRequired)
            throws ControllerException, FakeException {

        // The given PIN is used unchanged unless biometrics are enabled and not suppressed.
        if (DeviceCapabilities.isBiometricEnabled() && !BiometricSuppression.isSuppressed()) {
            final UserAccount userAccount = AppContext.getAccount();
            String description, fallbackDescription, errorMessage;

            if (DeviceCapabilities.getBiometricType() == 0) {
                description = messageCatalog.getMessage("BiometricFingerprintRecognitionDescriptionMessage").getText();
                fallbackDescription = messageCatalog.getMessage("BiometricFingerprintRecognitionFallbackDescriptionMessage").getText();
                errorMessage = messageCatalog.getError("BiometricFingerprintRecognitionAuthenticationFailed").getText();
            } else {
                description = messageCatalog.getMessage("BiometricFaceRecognitionDescriptionMessage").getText();
                fallbackDescription = messageCatalog.getMessage("BiometricFaceRecognitionFallbackDescriptionMessage").getText();
                errorMessage = messageCatalog.getError("BiometricFaceRecognitionAuthenticationFailed").getText();
            }

            final String fallbackTitle = messageCatalog.getLabel("Fallback").getText();

            // The fallback is offered only when security settings enable it and a non-empty PIN is
            // stored for this serial number.
            boolean pinFallbackActivated = CustomizationManager.getActiveSettings().getSecuritySettings().isPinFallbackEnabled() && PinManager.getInstance().getPin(userAccount.getSerialNumber()) != null && !PinManager.getInstance().getPin(userAccount.getSerialNumber()).isEmpty();

            Map.Entry<Integer, String> entry = PinManager.getInstance().authenticate(description, DeviceCapabilities.getBiometricType(),
                    messageCatalog.getLabel("Cancel").getText(), errorMessage, fallbackTitle, pinFallbackActivated);
            // Result key 1 throws a ControllerException, and key 2 throws a FakeException that
            // goes on to the caller, as the signature declares.
            if (entry.getKey() == 1) {
                return throwBiometricFailure(errorMessage, entry);
            } else if (entry.getKey() == 2) {
                throw new FakeException();
            } else if (entry.getKey() == 3) {
                entry = PinFallbackManager.getInstance().showPinFallbackDialog(fallbackDescription, messageCatalog.getLabel("Cancel").getText(),
                        messageCatalog.getLabel("OK").getText(), userAccount.getRetries());
                if (entry.getKey() == 1) {
                    return throwBiometricFailure(errorMessage, entry);
                } else if (entry.getKey() == 2) {
                    throw new FakeException();
                }

                // The parameter is overwritten: from here on it holds the PIN entered in the
                // fallback dialog.
                pin = entry.getValue();
            } else {
                // After any other key, the stored PIN replaces the parameter and is handed to
                // BiometricSuppression.storeFallback.
                pin = PinManager.getInstance().getPin(userAccount.getSerialNumber());
                BiometricSuppression.storeFallback(pin);
            }
        }

        // Each path that reaches this line carries either the caller's PIN, the fallback PIN or
        // the stored PIN.
        return ResponseProcessor.generateSignature(pin, digipassSettings, code, messageCatalog, pinRequired);
    }

    /**
     * Always throws; the return type lets callers write return throwBiometricFailure(...), and
     * unlike the controller's version the first branch passes only the message, with no key.
     */
    private static core.mobile.auth.response.model.ServerResponse throwBiometricFailure(String errorMessage, Map.Entry<Integer, String> entry) throws ControllerException {
       if (com.cyvevex.digipass.sdk.utils.utilities.b_2.v(entry.getValue())) {
           throw new ControllerException(errorMessage);
       } else {
           throw new ControllerException(entry.getValue());
       }
    }
}
