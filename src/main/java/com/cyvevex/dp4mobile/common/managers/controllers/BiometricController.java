/*
 * Runs one authentication pass and shows its formatted result. When no setup is pending and the
 * flow manager is not locked, startAuthentication may prompt for a fingerprint or face check, with
 * an optional PIN fallback dialog. It passes the resulting credential to
 * ResponseProcessor.formatResult and shows the result screen; otherwise it opens the unlock
 * screen. A biometric failure becomes a ControllerException that is shown as an alert and resets
 * the controller, while a cancel travels as FakeException and only resets. Later button presses
 * arrive through onActionResult, which dispatches on the host's current state value, and the
 * finishing paths reset before telling the flow manager the flow is done.
 */
package com.cyvevex.dp4mobile.common.managers.controllers;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.exceptions.FakeException;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.BiometricSuppression;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import com.cyvevex.dp4mobile.common.managers.PinFallbackManager;
import com.cyvevex.dp4mobile.common.managers.PinManager;
import com.cyvevex.dp4mobile.common.managers.ResponseProcessor;
import com.cyvevex.dp4mobile.common.models.customization.text.MessageCatalog;
import com.cyvevex.dp4mobile.common.models.screens.DeviceCapabilities;
import com.cyvevex.dp4mobile.common.models.screens.items.AlertModel;
import com.cyvevex.dp4mobile.common.models.screens.ScreenFactory;
import com.cyvevex.dp4mobile.common.utils.UserAccount;

import app.flow.FlowHost;

import java.util.Map;

/**
 * Controller that authenticates the user (biometric with PIN fallback)
 * and shows the result formatted from the obtained credential.
 */
public class BiometricController extends BaseController {

    /**
     * Creates a new BiometricController.
     *
     * @param host the {@link FlowHost} view bridge
     */
    public BiometricController(FlowHost host) {
        super(host);
    }

    @Override
    public void onNavigate(int choice) {
        // No navigation destinations in this controller
    }

    /**
     * Aborting ends the flow the same way a normal completion does.
     */
    @Override
    protected void onAbort() {
        finish();
    }

    @Override
    public void onActionResult(int choice) {
        // Dispatches on the host's current state value, and any other state ignores the choice. A
        // ControllerException from either branch is shown as an alert instead of being propagated.
        try {
            switch (host.getCurrentStateValue()) {
                case 19:
                    handleResult(choice);
                    break;
                case 24:
                    completeFlow();
                    break;
                default:
                    break;
            }
        } catch (ControllerException ex) {
            host.showAlertDialog(new AlertModel(ex));
        }
    }

    @Override
    protected void startAuthentication() throws ControllerException {
        try {
            String credential = null;

            // Authentication runs only when no device setup is pending and the flow manager is not
            // locked; otherwise the user is sent to the unlock screen.
            if (!DeviceCapabilities.hasSetupPending() && !AbstractFlowManager.getInstance().isLocked()) {
                MessageCatalog messages = CustomizationManager.getInstance().getActiveSettings().getMessageCatalog();

                UserAccount cachedUser = AppContext.getAccount();

                // When biometrics are disabled or suppressed, this block is skipped and credential
                // stays null, so formatResult below receives a null credential.
                if (DeviceCapabilities.isBiometricEnabled() && !BiometricSuppression.isSuppressed()) {
                    String bioDesc;
                    String bioFallback;
                    String bioError;
                    // Biometric type 0 selects the fingerprint texts, and any other value uses the
                    // face texts.
                    if (DeviceCapabilities.getBiometricType() == 0) {
                        bioDesc     = messages.getMessage("BiometricFingerprintRecognitionDescriptionMessage").getText(); // i18n
                        bioFallback = messages.getMessage("BiometricFingerprintRecognitionFallbackDescriptionMessage").getText(); // i18n
                        bioError    = messages.getError("BiometricFingerprintRecognitionAuthenticationFailed").getText(); // i18n
                    } else {
                        bioDesc     = messages.getMessage("BiometricFaceRecognitionDescriptionMessage").getText(); // i18n
                        bioFallback = messages.getMessage("BiometricFaceRecognitionFallbackDescriptionMessage").getText(); // i18n
                        bioError    = messages.getError("BiometricFaceRecognitionAuthenticationFailed").getText(); // i18n
                    }
                    String bioFallbackTitle = messages.getLabel("Fallback").getText();
                    // The fallback button is offered only when PIN fallback is enabled in the
                    // security settings and a non-empty PIN is stored for the user's serial
                    // number.
                    boolean bioFallbackAllowed = CustomizationManager.getActiveSettings().getSecuritySettings().isPinFallbackEnabled()
                            && PinManager.getInstance().getPin(cachedUser.getSerialNumber()) != null
                            && !PinManager.getInstance().getPin(cachedUser.getSerialNumber()).isEmpty();
                    Map.Entry<Integer, String> promptResult = PinManager.getInstance().authenticate(
                            bioDesc, DeviceCapabilities.getBiometricType(),
                            messages.getLabel("Cancel").getText(), bioError, bioFallbackTitle, bioFallbackAllowed);

                    // The prompt's key selects the outcome. Key 1 raises an error carrying the
                    // entry's text or the default error, 2 is a cancel, and 3 opens the PIN
                    // fallback dialog; any other key takes the stored PIN as the credential.
                    if (promptResult.getKey() == 1) { // FAILURE
                        throwFingerprintError(bioError, promptResult);
                    } else if (promptResult.getKey() == 2) { // CANCEL
                        // FakeException is caught at the end of this method and only resets the
                        // controller, so a cancel shows no alert.
                        throw new FakeException();
                    } else if (promptResult.getKey() == 3) { // FALLBACK
                        String fbCancel = messages.getLabel("Cancel").getText();
                        String fbConfirm = messages.getLabel("OK").getText();
                        // The fallback dialog uses the same key scheme: 1 fails, 2 cancels, and
                        // anything else accepts the entered value as the credential. The user's
                        // retry count is passed to the dialog.
                        Map.Entry<Integer, String> fallbackResult = PinFallbackManager.getInstance()
                                .showPinFallbackDialog(bioFallback, fbCancel, fbConfirm, cachedUser.getRetries());
                        if (fallbackResult.getKey() == 1) {
                            throwFingerprintError(bioError, fallbackResult);
                        } else if (fallbackResult.getKey() == 2) {
                            throw new FakeException();
                        }
                        credential = fallbackResult.getValue();
                    } else {
                        // Otherwise the stored PIN of the user is used.
                        credential = PinManager.getInstance().getPin(cachedUser.getSerialNumber());
                    }
                }
                // The second argument is null here, whereas handleResult passes host input field
                // 11.
                String output = ResponseProcessor.formatResult(credential, null);
                host.launchView(ScreenFactory.createActiveTransactionResultScreen(output));
            } else {
                host.launchView(ScreenFactory.createUnlockScreen());
            }
        } catch (ControllerException ex) {
            // Only the two biometric failure keys become an alert plus a reset; any other
            // ControllerException propagates to the caller.
            if (ex.getKey() == "BiometricFingerprintRecognitionAuthenticationFailed"
                    || ex.getKey() == "BiometricFaceRecognitionAuthenticationFailed") {
                host.showAlertDialog(new AlertModel(ex));
                reset();
            } else {
                throw ex;
            }
        } catch (FakeException e) {
            reset();
        }
    }

    private void completeFlow() {
        finish();
    }

    /**
     * Choice 0 finishes the flow. Any other choice rebuilds the result from host input fields 2
     * and 11 and shows it again.
     */
    private void handleResult(int choice) throws ControllerException {
        if (choice == 0) {
            finish();
        } else {
            String output = ResponseProcessor.formatResult(host.getInputValue(2),
                    host.getInputValue(11));
            host.launchView(ScreenFactory.createActiveTransactionResultScreen(output));
        }
    }

    private void finish() {
        reset();
        AbstractFlowManager.getInstance().showDone();
    }

    /**
     * Both branches throw, so callers never continue past this call. The key is the fingerprint
     * failure key even for face recognition, which matches one of the keys tested in
     * startAuthentication's catch block. The message is defaultText when the check on the result's
     * value passes, and the result's own value otherwise.
     */
    private void throwFingerprintError(String defaultText, Map.Entry<Integer, String> result) throws ControllerException {
        if (com.cyvevex.digipass.sdk.utils.utilities.b_2.v(result.getValue())) {
            throw new ControllerException("BiometricFingerprintRecognitionAuthenticationFailed", defaultText);
        } else {
            throw new ControllerException("BiometricFingerprintRecognitionAuthenticationFailed", result.getValue());
        }
    }
}
