/*
 * Drives transaction signing: selection of a token or instance, a biometric or PIN check that
 * fetches the transaction list through a wait task, selection of an item, then signing. In server
 * mode signing goes through TransactionHelper; otherwise ResponseProcessor builds the response
 * from the item's field values. The signed response is either shown for a later confirm or passed
 * to validateTransaction, which submits it through a wait task or hands it to the flow manager as
 * a notification. The list, the selected item and the response are kept in ContextDataManager
 * between screens, and presses and cancels are dispatched on the host's current state value. The
 * static flags are shared across all instances; awaitingAuth brackets the signing step so onCancel
 * can defer to the base handling.
 */
package com.cyvevex.dp4mobile.common.managers.controllers;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.exceptions.FakeException;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.BiometricSuppression;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import com.cyvevex.dp4mobile.common.managers.PinFallbackManager;
import com.cyvevex.dp4mobile.common.managers.PinManager;
import com.cyvevex.dp4mobile.common.managers.ResponseProcessor;
import com.cyvevex.dp4mobile.common.managers.ValidationFactory;
import com.cyvevex.dp4mobile.common.managers.requests.TdsListWait;
import com.cyvevex.dp4mobile.common.managers.requests.TransactionWait;
import com.cyvevex.dp4mobile.common.managers.tasks.BackgroundTask;
import com.cyvevex.dp4mobile.common.models.customization.transactions.OutputSettings;
import com.cyvevex.dp4mobile.common.models.settings.actions.TransactionAction;
import com.cyvevex.dp4mobile.common.models.tds.TdsField;
import com.cyvevex.dp4mobile.common.models.transactions.TransactionItem;
import com.cyvevex.dp4mobile.common.models.screens.DeviceCapabilities;
import com.cyvevex.dp4mobile.common.models.screens.items.AlertModel;
import com.cyvevex.dp4mobile.common.models.screens.ScreenFactory;
import com.cyvevex.dp4mobile.common.utils.UserAccount;

import core.mobile.auth.response.AuthResponse;
import core.mobile.auth.response.model.ServerResponse;
import sdk.core.display.banner.ScreenContent;
import app.flow.FlowHost;

import java.util.List;
import java.util.Map;

/**
 * Controller for the transaction signing flow.
 *
 * <p>Fetches the transaction list, authenticates the user (PIN or biometric),
 * builds the response for the selected transaction and validates or rejects it.</p>
 */
public class TransactionController extends BaseController {
    /** When true, a cancel on the list-returning screens does nothing. */
    public static boolean skipRetry = false;
    /** When true, a cancel returns to the transaction list; cleared after every cancel. */
    public static boolean pendingResult = false;
    /** When true, cancel at the retry screen exits to home. */
    public static boolean finishOnCancel = false;
    /**
     * Set to {@code true} while the user is being authenticated for a
     * transaction. Checked in {@link #onCancel()}: a cancel during that time
     * is left to the base handling.
     */
    public static boolean awaitingAuth = false;

    /**
     * Supplies the serial number, the mode flags, the output configuration and the localized
     * messages, labels and errors used for prompts and screens.
     */
    private final TransactionAction session;

    /**
     * Creates a new TransactionController.
     *
     * @param session the active transaction {@link TransactionAction}
     * @param host    the {@link FlowHost} view bridge
     */
    public TransactionController(TransactionAction session, FlowHost host) {
        super(host);
        this.session = session;
        // The static flags outlive controller instances, so each new flow starts with these three
        // cleared; skipRetry keeps whatever value it had.
        finishOnCancel = false;
        awaitingAuth = false;
        pendingResult = false;
    }

    @Override
    public void onResume() {
        // A transaction flow that needs PIN or biometric authenticates the user first.
        if ((DeviceCapabilities.isPinAtStart() && (session.isPinRequired() || session.isBiometricRequired()))) {
            authenticateUser();
        } else {
            startFlow();
        }
    }

    @Override
    public void onCancel() {
        try {
            // Cancels are ignored while the flow manager is active. The finally block clears
            // pendingResult after every cancel, including ignored ones and ones that end in a
            // ControllerException.
            if (!AbstractFlowManager.getInstance().active) {
                switch (host.getCurrentStateValue()) {
                    // States 1 and 2 only reset the controller.
                    case 1:
                        if (!AbstractFlowManager.getInstance().active) {
                            reset();
                        }
                        break;
                    case 2:
                        if (!AbstractFlowManager.getInstance().active) {
                            reset();
                        }
                        break;
                    // In state 7 (the retry screen), finishOnCancel chooses between going home and
                    // the base cancel handling.
                    case 7:
                        if (finishOnCancel) {
                            reset();
                            AbstractFlowManager.getInstance().navigateHome();
                        } else {
                            super.onCancel();
                        }
                        break;
                    // In states 8, 13 and 39, a pending result returns to the list first.
                    // Validation-required flows, or a cancel while awaitingAuth is set, use the
                    // base handling. Otherwise, unless skipRetry is set, auto-login devices return
                    // to the list and other devices reset and let the flow manager resume.
                    case 8:
                    case 13:
                    case 39:
                        if (pendingResult) {
                            showTransactionList();
                        } else if (session.getConfig().isValidationRequired() || awaitingAuth) {
                            super.onCancel();
                        } else if (!skipRetry) {
                            if (!DeviceCapabilities.isAutoLogin()) {
                                reset();
                                AbstractFlowManager.getInstance().handleResume();
                            } else {
                                showTransactionList();
                            }
                        }
                        break;
                    // State 20 returns to the stored list unless skipRetry is set.
                    case 20:
                        if (!skipRetry) {
                            showTransactionList();
                        }
                        break;
                    case 0:
                        reset();
                        AbstractFlowManager.getInstance().navigateHome();
                        break;
                    default:
                        break;
                }
            }
        } catch (ControllerException ex) {
            host.showAlertDialog(new AlertModel(ex));
        } finally {
            pendingResult = false;
        }
    }

    @Override
    public void onNavigate(int choice) {
        // No navigation destinations in this controller
    }

    @Override
    protected void startFlow() {
        try {
            // When the flow manager is ready, token and instance selection is skipped entirely.
            if (AbstractFlowManager.isReady()) {
                startAuthentication();
            } else if (DeviceCapabilities.hasTokens() && DeviceCapabilities.hasInstances() && DeviceCapabilities.getInstanceCount() > 1) {
                host.launchView(ScreenFactory.createInstanceListScreen());
            } else {
                if (DeviceCapabilities.hasTokens()) {
                    AbstractFlowManager.getInstance().setSelectedToken(AppContext.getInstance().getRegistry().getDevices().get(0));
                }
                startAuthentication();
            }
        } catch (ControllerException ex) {
            // Start-up errors are shown and the controller is reset, so the flow is not left
            // half-started.
            host.showAlertDialog(new AlertModel(ex));
            reset();
        }
    }

    @Override
    protected void onAbort() throws ControllerException {
        reset();
        AbstractFlowManager.getInstance().navigateHome();
    }

    @Override
    public void onActionResult(int choice) {
        try {
            // State 7 is the retry screen, 8 and 39 are confirmation, 13 and 46 are list
            // selection, and 20 and 40 are the response choice. A cancel raised during
            // confirmation is routed to onCancel in the same state, and ControllerExceptions from
            // any branch become alerts.
            switch (host.getCurrentStateValue()) {
                case 7:
                    handleRetry(choice);
                    break;
                case 8:
                case 39:
                    try {
                        processConfirmation(choice);
                    } catch (FakeException fe) {
                        onCancel();
                    }
                    break;
                case 13:
                    selectTransaction(choice);
                    break;
                case 20:
                    handleResponseChoice(choice);
                    break;
                case 40:
                    handleResponseChoice(choice);
                    break;
                case 46:
                    selectTransaction(choice);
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
        // With setup pending, the user first enters the TDS password on its own screen. Otherwise
        // the list is requested with a null PIN, which the biometric path in requestTdsList may
        // replace.
        if (DeviceCapabilities.hasSetupPending()) {
            host.launchView(ScreenFactory.createTdsPasswordScreen(session));
        } else {
            try {
                requestTdsList(null);
            } catch (FakeException e) {
                onCancel();
            }
        }
    }

    /**
     * Processes a selected transaction from the TDS list.
     * <p>In server mode the response is built on the device; otherwise the details are shown.</p>
     *
     * @param item the selected {@link TransactionItem}
     * @throws ControllerException if processing fails
     */
    public void processTransaction(TransactionItem item) throws ControllerException {
        try {
            if (session.isServerMode()) {
                // In server mode, the item's data is parsed into a response model, and
                // TransactionHelper derives the message and its code from it.
                com.cyvevex.digipass.sdk.models.a_2 digi = AuthResponse.parse(item.getData()).build();
                ScreenContent parsedMessage = TransactionHelper.parseMessage(digi, session);

                // A pending setup or a blocked message clears pending state and leads to the
                // authentication request screen.
                if (DeviceCapabilities.hasSetupPending() || parsedMessage.isBlocked()) {
                    AbstractFlowManager.getInstance().clearPending();
                    if (session.getConfig().isValidationRequired() && !DeviceCapabilities.hasSetupPending() && !parsedMessage.isBlocked()) {
                        sendResponse(parsedMessage, digi);
                    } else {
                        host.launchView(ScreenFactory.createAuthenticationRequestScreen(session, parsedMessage));
                    }
                } else if (session.getConfig().isValidationRequired()) {
                    sendResponse(parsedMessage, digi);
                } else if (session.isSecureMode()) {
                    host.launchView(ScreenFactory.createAuthenticationRequestScreen(session, parsedMessage));
                } else {
                    sendSignedResponse(digi, parsedMessage.getCode());
                }
            } else {
                // Outside server mode, the details screen is shown and signing waits for the
                // user's confirmation in processConfirmation.
                AbstractFlowManager.getInstance().clearPending();
                host.launchView(ScreenFactory.createTdsDetailsScreen(session, item));
            }
        } catch (FakeException e) {
            onCancel();
        }
    }

    /**
     * Both branches throw. When the check on the result's value fails, that value becomes the
     * message. Otherwise defaultText is used, and a host in state 0 is first moved to state 31.
     */
    private void failAuthentication(String defaultText, Map.Entry<Integer, String> result) throws ControllerException {
        if (!com.cyvevex.digipass.sdk.utils.utilities.b_2.v(result.getValue())) {
            throw new ControllerException(result.getValue());
        } else {
            if (host.getCurrentStateValue() == 0) {
                host.setCurrentState(31);
            }
            throw new ControllerException(defaultText);
        }
    }

    private void sendResponse(ScreenContent parsedMessage, com.cyvevex.digipass.sdk.models.a_2 digipass)
            throws ControllerException, FakeException {
        // Signs with the PIN from host input field 2 and the parsed message code, then shows the
        // identification result screen without submitting. The formatting flag, format and display
        // duration come from the output configuration.
        ServerResponse serverResponse = TransactionHelper.authenticateAndProcess(
                host.getInputValue(2),
                session, digipass,
                parsedMessage.getCode(), session.isPinRequired());

        OutputSettings config = session.getConfig();
        host.launchView(ScreenFactory.createIdentificationResultScreen(
                session, parsedMessage, serverResponse,
                false, config.isResponseFormatted(), config.getResponseFormat(), config.getDisplayDuration()));
    }

    private void showTransactionList() {
        // Reopens the list stored by the last fetch. A null or empty list, for example after
        // validateTransaction or rejectTransaction has cleared it, resets and goes home, and
        // navigation errors are shown as an alert.
        List<TransactionItem> items =
                (List<TransactionItem>) ContextDataManager.get(ContextDataManager.Type.TRANSACTION_LIST);
        if (items != null && !items.isEmpty()) {
            host.launchView(ScreenFactory.createTdsListScreen(session, items));
        } else {
            reset();
            try {
                AbstractFlowManager.getInstance().navigateHome();
            } catch (ControllerException ex) {
                host.showAlertDialog(new AlertModel(ex));
            }
        }
    }

    private void selectTransaction(int choice) throws ControllerException {
        // Choice 0 leaves to home. List choices are offset by 200, so choice 203 selects index 3,
        // and the picked item replaces any earlier one in the context for the confirmation and
        // validation steps.
        if (choice == 0) {
            reset();
            AbstractFlowManager.getInstance().navigateHome();
        } else {
            List<TransactionItem> items =
                    (List<TransactionItem>) ContextDataManager.get(ContextDataManager.Type.TRANSACTION_LIST);
            TransactionItem item = items.get(choice - 200);
            ContextDataManager.clear(ContextDataManager.Type.SELECTED_TRANSACTION);
            ContextDataManager.put(item, ContextDataManager.Type.SELECTED_TRANSACTION);
            processTransaction(item);
        }
    }

    private void processConfirmation(int choice) throws ControllerException, FakeException {
        // The item stored by selectTransaction is read here. Choice 0 goes back: home when the
        // list holds a single item, otherwise the list again. Choice 31 rejects the transaction,
        // and any other choice signs it.
        TransactionItem item =
                (TransactionItem) ContextDataManager.get(ContextDataManager.Type.SELECTED_TRANSACTION);

        if (choice == 0) {
            List<TransactionItem> items =
                    (List<TransactionItem>) ContextDataManager.get(ContextDataManager.Type.TRANSACTION_LIST);
            if (items.size() == 1) {
                reset();
                AbstractFlowManager.getInstance().navigateHome();
            } else {
                host.launchView(ScreenFactory.createTdsListScreen(session, items));
            }
        } else if (choice == 31) {
            rejectTransaction(item.getId());
        } else {
            if (session.isServerMode()) {
                // awaitingAuth stays set for the signing step, so a cancel in the meantime goes to
                // the base handling in onCancel.
                awaitingAuth = true;
                com.cyvevex.digipass.sdk.models.a_2 digi = AuthResponse.parse(item.getData()).build();
                ScreenContent parsedMessage = TransactionHelper.parseMessage(digi, session);

                if (session.getConfig().isValidationRequired()) {
                    sendResponse(parsedMessage, digi);
                } else {
                    sendSignedResponse(digi, parsedMessage.getCode());
                }
                awaitingAuth = false;
            } else {
                // Each field with index i > 0 fills challenge slot i - 1, so a field with index 1
                // becomes challenges[0]. The array size is the crypto application's data field
                // count, slots with no field stay null, and fields with index 0 or less are
                // ignored.
                String[] challenges = new String[AppContext.getAccount().getCryptoApplication(session.getSerialNumber()).getDataFieldCount()];
                for (TdsField field : item.getFields()) {
                    if (field.getIndex() > 0) {
                        challenges[field.getIndex() - 1] = field.getValue();
                    }
                }

                awaitingAuth = true;
                String pin;
                // With biometrics enabled and not suppressed, the PIN comes from the prompt
                // outcome, the fallback dialog or the stored PIN; otherwise it is read from host
                // input field 2.
                if (DeviceCapabilities.isBiometricEnabled() && !BiometricSuppression.isSuppressed()) {
                    UserAccount user = AppContext.getAccount();
                    String errorText = (DeviceCapabilities.getBiometricType() == 0)
                            ? session.getError("BiometricFingerprintRecognitionAuthenticationFailed").getText() // i18n
                            : session.getError("BiometricFaceRecognitionAuthenticationFailed").getText(); // i18n
                    Map.Entry<Integer, String> result = showBiometricPrompt(user, errorText);

                    // Key 1 fails with an alert text, key 2 cancels through FakeException (which
                    // onActionResult turns into onCancel), key 3 opens the PIN fallback dialog,
                    // and any other key uses the stored PIN.
                    if (result.getKey() == 1) { // FAILURE
                        throwBiometricError(errorText, result);
                        return;
                    } else if (result.getKey() == 2) { // CANCEL
                        throw new FakeException();
                    } else if (result.getKey() == 3) { // FALLBACK
                        String description = (DeviceCapabilities.getBiometricType() == 0)
                                ? session.getMessage("BiometricFingerprintRecognitionFallbackDescriptionMessage").getText() // i18n
                                : session.getMessage("BiometricFaceRecognitionFallbackDescriptionMessage").getText(); // i18n
                        String fbCancel = session.getLabel("Cancel").getText();
                        String fbConfirm = session.getLabel("OK").getText();
                        Map.Entry<Integer, String> fallbackResult = PinFallbackManager.getInstance()
                                .showPinFallbackDialog(description, fbCancel, fbConfirm, user.getRetries());
                        if (fallbackResult.getKey() == 1) {
                            throwBiometricError(errorText, fallbackResult);
                        } else if (fallbackResult.getKey() == 2) {
                            throw new FakeException();
                        }
                        pin = fallbackResult.getValue();
                    } else {
                        // Otherwise the stored PIN of the user is used.
                        pin = PinManager.getInstance().getPin(user.getSerialNumber());
                        // Only this path hands the PIN to BiometricSuppression.storeFallback; a
                        // PIN typed in the fallback dialog is not stored.
                        BiometricSuppression.storeFallback(pin);
                    }
                } else {
                    pin = host.getInputValue(2);
                }
                // The response is built from the PIN and the challenges, and awaitingAuth is
                // cleared only once building returns.
                ServerResponse serverResponse = ResponseProcessor.buildResponse(session, session.getSerialNumber(), pin, challenges,
                        session.isPinRequired());
                awaitingAuth = false;

                // Validation-required flows store the response and show it on the result screen,
                // where choice 10 in handleResponseChoice submits it; other flows submit at once.
                if (session.getConfig().isValidationRequired()) {
                    ContextDataManager.clear(ContextDataManager.Type.RESPONSE);
                    ContextDataManager.put(serverResponse, ContextDataManager.Type.RESPONSE);
                    host.launchView(ScreenFactory.createTdsResultScreen(session, serverResponse));
                } else {
                    validateTransaction(serverResponse.getMessage(), item.getId());
                }
            }
        }
    }

    private void sendSignedResponse(com.cyvevex.digipass.sdk.models.a_2 digipass, int code) throws ControllerException {
        try {
            // Signs with host input field 2 and submits against the id of the item stored by
            // selectTransaction. A cancel during signing becomes onCancel instead of an exception.
            TransactionItem item = (TransactionItem) ContextDataManager.get(ContextDataManager.Type.SELECTED_TRANSACTION);

            ServerResponse serverResponse = TransactionHelper.authenticateAndProcess(
                    host.getInputValue(2),
                    session, digipass, code, session.isPinRequired());

            validateTransaction(serverResponse.getMessage(), item.getId());
        } catch (FakeException e) {
            onCancel();
        }
    }

    private void handleRetry(int choice) throws ControllerException {
        // Choice 0 leaves to home. Other choices request the list again, passing host input field
        // 2 as the PIN, and a cancel during that request is routed to onCancel.
        if (choice == 0) {
            reset();
            AbstractFlowManager.getInstance().navigateHome();
        } else {
            try {
                // Choice 18 only retries when a PIN is already present.
                if (choice != 18 || host.getInputValue(2) != null) {
                    requestTdsList(host.getInputValue(2));
                }
            } catch (FakeException fe) {
                onCancel();
            }
        }
    }

    private void handleResponseChoice(int choice) throws ControllerException {
        // Choice 10 submits the response and item stored by processConfirmation; any other choice
        // abandons the flow and goes home.
        if (choice == 10) {
            ServerResponse serverResponse = (ServerResponse) ContextDataManager.get(ContextDataManager.Type.RESPONSE);
            TransactionItem item = (TransactionItem) ContextDataManager.get(ContextDataManager.Type.SELECTED_TRANSACTION);
            validateTransaction(serverResponse.getMessage(), item.getId());
        } else {
            reset();
            AbstractFlowManager.getInstance().navigateHome();
        }
    }

    private Map.Entry<Integer, String> showBiometricPrompt(UserAccount user, String errorText) {
        // Returns the prompt's entry unchanged: key 1 is a failure whose value callers may use as
        // error text, 2 is a cancel, 3 is a fallback and any other key is a success. The fallback
        // button is allowed only when PIN fallback is enabled and a non-empty PIN is stored for
        // the user's serial number.
        String description = (DeviceCapabilities.getBiometricType() == 0)
                ? session.getMessage("BiometricFingerprintRecognitionDescriptionMessage").getText() // i18n
                : session.getMessage("BiometricFaceRecognitionDescriptionMessage").getText(); // i18n
        String fbButton = session.getLabel("Fallback").getText();
        boolean fbAllowed = CustomizationManager.getActiveSettings().getSecuritySettings().isPinFallbackEnabled()
                && PinManager.getInstance().getPin(user.getSerialNumber()) != null
                && !PinManager.getInstance().getPin(user.getSerialNumber()).isEmpty();
        return PinManager.getInstance().authenticate(
                description, DeviceCapabilities.getBiometricType(),
                session.getLabel("Cancel").getText(), errorText, fbButton, fbAllowed);
    }

    private void requestTdsList(String pin) throws ControllerException, FakeException {
        // The pin argument is replaced when the biometric path runs. Otherwise it is used as
        // given, which is null when called from startAuthentication.
        if (DeviceCapabilities.isBiometricEnabled() && !BiometricSuppression.isSuppressed()) {
            UserAccount user = AppContext.getAccount();
            String errorText = (DeviceCapabilities.getBiometricType() == 0)
                    ? session.getError("BiometricFingerprintRecognitionAuthenticationFailed").getText() // i18n
                    : session.getError("BiometricFaceRecognitionAuthenticationFailed").getText(); // i18n
            Map.Entry<Integer, String> result = showBiometricPrompt(user, errorText);
            if (result.getKey() == 1) { // FAILURE
                // failAuthentication always throws, so no list request follows a failed check.
                failAuthentication(errorText, result);
                return;
            } else if (result.getKey() == 2) { // CANCEL
                throw new FakeException();
            } else if (result.getKey() == 3) { // FALLBACK
                String description = (DeviceCapabilities.getBiometricType() == 0)
                        ? session.getMessage("BiometricFingerprintRecognitionFallbackDescriptionMessage").getText() // i18n
                        : session.getMessage("BiometricFaceRecognitionFallbackDescriptionMessage").getText(); // i18n
                String fbCancel = session.getLabel("Cancel").getText();
                String fbConfirm = session.getLabel("OK").getText();
                Map.Entry<Integer, String> fallbackResult = PinFallbackManager.getInstance()
                        .showPinFallbackDialog(description, fbCancel, fbConfirm, user.getRetries());
                if (fallbackResult.getKey() == 1) {
                    failAuthentication(errorText, fallbackResult);
                } else if (fallbackResult.getKey() == 2) {
                    throw new FakeException();
                }
                pin = fallbackResult.getValue();
            } else {
                // Otherwise the stored PIN of the user is used.
                pin = PinManager.getInstance().getPin(user.getSerialNumber());
                BiometricSuppression.storeFallback(pin);
            }
        }

        // No challenges are passed for the list request. The response message is handed to
        // TdsListWait, which the wait screen runs under the localized GetTDSListWaitMessage title.
        ServerResponse serverResponse = ResponseProcessor.buildResponse(session, session.getSerialNumber(), pin, null,
                session.isPinRequired());

        BackgroundTask waitAction = new TdsListWait(session, host, serverResponse.getMessage());
        String waitTitle = session.getMessage("GetTDSListWaitMessage").getText();
        waitAction.showWaitScreen(TdsListWait.class.getName(), waitTitle,
                "GetTDSListWaitMessage");
    }

    private void rejectTransaction(String transactionId) {
        // The stored list is dropped first, so a later showTransactionList finds nothing and goes
        // home. TransactionWait gets only the id here, while validation also passes the response
        // message.
        ContextDataManager.clear(ContextDataManager.Type.TRANSACTION_LIST);
        BackgroundTask waitAction = new TransactionWait(session, host, transactionId);
        String waitTitle = session.getMessage("TransactionRejectionWaitMessage").getText();
        waitAction.showWaitScreen(TransactionWait.class.getName(), waitTitle,
                "TransactionRejectionWaitMessage");
    }

    private void validateTransaction(String responseMessage, String transactionId) throws ControllerException {
        // Clearing the list before submitting means a return to the list afterwards sends the user
        // home. With auto-submit, the message goes through a TransactionWait screen. Otherwise the
        // controller resets and the flow manager receives a notification built from the session,
        // message and id.
        ContextDataManager.clear(ContextDataManager.Type.TRANSACTION_LIST);

        if (session.getConfig().isAutoSubmit()) {
            BackgroundTask waitAction = new TransactionWait(session, host, responseMessage, transactionId);
            String waitTitle = session.getMessage("TransactionValidationtWaitMessage").getText();
            waitAction.showWaitScreen(TransactionWait.class.getName(), waitTitle,
                    "TransactionValidationtWaitMessage");
        } else {
            reset();
            AbstractFlowManager.getInstance().handleNotification(ValidationFactory.create(session, responseMessage, transactionId));
        }
    }

    private void throwBiometricError(String defaultText, Map.Entry<Integer, String> result) throws ControllerException {
        // Both branches throw: with defaultText when the check on the result's value passes,
        // otherwise with that value as the message, and no failure key is set in either case.
        if (com.cyvevex.digipass.sdk.utils.utilities.b_2.v(result.getValue())) {
            throw new ControllerException(defaultText);
        } else {
            throw new ControllerException(result.getValue());
        }
    }
}
