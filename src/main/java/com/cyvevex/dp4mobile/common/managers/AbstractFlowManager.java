/*
 * Drives the app's screen-to-screen navigation from one shared manager: it holds the host view, an
 * optional active controller, the selected registered device and a flowState code that records
 * which popup is awaiting an answer. The entry points handleStateAction, handleAction,
 * handleResume and handleBack pass input to the active controller when there is one; otherwise
 * they switch on the view's current state value and call private handlers. Those handlers launch
 * ScreenFactory screens or DialogFactory popups, or create a controller and start it.
 * runStartupChecks loads settings and storage, reconciles biometric credentials and enforces
 * policies; resumeFromContext then picks a pending notification, a saved signature backup, the
 * terms screen or account setup. endSession tears all of this state down, and an inner idle thread
 * calls handleStateAction(0) once the inactivity timeout passes.
 */
package com.cyvevex.dp4mobile.common.managers;

import app.flow.FlowHost;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.exceptions.FakeException;
import com.cyvevex.dp4mobile.common.managers.flows.AccountController;
import com.cyvevex.dp4mobile.common.managers.controllers.BaseController;
import com.cyvevex.dp4mobile.common.managers.controllers.BiometricController;
import com.cyvevex.dp4mobile.common.managers.flows.DeviceController;
import com.cyvevex.dp4mobile.common.models.xml.templates.ResponseTemplate;
import com.cyvevex.dp4mobile.common.managers.controllers.MutableTransactionState;
import com.cyvevex.dp4mobile.common.managers.flows.PasswordController;
import com.cyvevex.dp4mobile.common.managers.controllers.ResponseFlowController;
import com.cyvevex.dp4mobile.common.managers.flows.SetupController;
import com.cyvevex.dp4mobile.common.managers.controllers.TransactionController;
import com.cyvevex.dp4mobile.common.managers.tasks.BackgroundTask;
import com.cyvevex.dp4mobile.common.managers.tasks.ServerWaitController;
import com.cyvevex.dp4mobile.common.managers.tasks.UpdateCheckController;
import com.cyvevex.dp4mobile.common.models.NotificationModel;
import com.cyvevex.dp4mobile.common.models.registry.RegisteredDevice;
import com.cyvevex.dp4mobile.common.models.registry.RegisteredDeviceList;
import com.cyvevex.dp4mobile.common.models.xml.CustomizationSettings;
import com.cyvevex.dp4mobile.common.models.settings.actions.ActionSettings;
import com.cyvevex.dp4mobile.common.models.settings.actions.DeviceAction;
import com.cyvevex.dp4mobile.common.models.customization.transactions.Transaction;
import com.cyvevex.dp4mobile.common.models.settings.actions.TransactionAction;
import com.cyvevex.dp4mobile.common.models.customization.activation.ActivationListScreen;
import com.cyvevex.dp4mobile.common.models.settings.activation.SignatureFlow;
import com.cyvevex.dp4mobile.common.models.settings.events.AppEvent;
import com.cyvevex.dp4mobile.common.models.settings.general.GeneralSettings;
import com.cyvevex.dp4mobile.common.models.customization.items.InfoItem;
import com.cyvevex.dp4mobile.common.models.settings.security.SecuritySettings;
import com.cyvevex.dp4mobile.common.models.customization.text.MessageCatalog;
import com.cyvevex.dp4mobile.common.models.screens.DeviceCapabilities;
import com.cyvevex.dp4mobile.common.models.ui.DialogFactory;
import com.cyvevex.dp4mobile.common.models.screens.ScreenFactory;
import com.cyvevex.dp4mobile.common.models.screens.items.AlertModel;
import com.cyvevex.dp4mobile.common.models.screens.items.DateTimeItem;
import com.cyvevex.dp4mobile.common.utils.PlaceholderUtils;
import com.cyvevex.dp4mobile.common.utils.UserAccount;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * Handles the chaining of screens (or "display items") forming a "flow" using the customized texts and choices.
 */
public abstract class AbstractFlowManager
{

    // application status
    protected static boolean ready = false;

    /**
     * Static, so it is shared by every manager object. It is set when the LATER popup is offered
     * or when startFlow starts the configured transaction, and it stops the LATER popup from being
     * offered again until clearPending or endSession resets it.
     */
    private static boolean laterPending;

    /**
     * Read by getInstance, which throws while this is still null; no method in this class assigns
     * it.
     */
    protected static AbstractFlowManager instance = null;

    /**
     * Created at most once by startIdleTimer, touched by resetTimers, and dropped by stopIdleTimer
     * so that a later startIdleTimer can create a fresh thread.
     */
    private IdleTimer idleTimer;

    /**
     * Records which popup is open, so that handleAction can read the answer when no controller is
     * active: 20 after the add-account-later popup, 8 after the LATER-choice popup, 800 after the
     * biometric popup opened from the menu, and 801 after the one opened by routeFlow.
     */
    private int flowState;

    /**
     * The device the flow acts on; null means none is chosen. endSession, removeAccount,
     * handleResume and the token-choice handlers clear or replace it, and several branches
     * dereference it without a null check.
     */
    private RegisteredDevice selectedToken;

    /**
     * When non-null, handleAction, handleResume and handleStateAction (apart from action 802) hand
     * their input to this controller instead of the state switch, and getCurrentView returns its
     * view. setView clears it.
     */
    private BaseController currentAction;

    // application flag
    public boolean active = false;

    /**
     * Host used for screens, popups and input values. setView and updateView assign it and
     * endSession sets it to null; after that only showHome and handleStateAction check for null
     * before using it.
     */
    protected FlowHost view;

    /**
     * When this is true in handleResume, with no controller and view state 2, an AccountController
     * is started and the flag is cleared so that the restart happens only once.
     */
    private boolean pendingRestart = false;

    /**
     * -1 marks a status that has not been computed yet: getRootStatus fills it lazily, and
     * runStartupChecks fills it eagerly under the "block" root policy.
     */
    private byte rootStatus = -1; // it must be computed if needed from controllers

    // URI the app was last started with (a VIEW intent), null when started otherwise
    private String launchUri;

    /**
     * Get, if defined and available, the default action.
     *
     * @return -1 if no default action or the position index of the action
     */
    private static int findDefaultActionIndex()
    {
        // Scans the action items in order and returns the position of the first item whose id
        // equals the default id and which the device can run, using the availability check for
        // that item's type. Items of other types, such as InfoItem, are skipped, so they can never
        // be the default. If a matching item is unavailable the scan goes on, so a later item with
        // the same id can still win. For example, default "x" that sits at index 1 and is
        // unavailable, and again at index 4 and is available, gives 4.
        List<Object> items =
            CustomizationManager.getActiveSettings().getActions().getItems();
        String defaultActionId = CustomizationManager.getActiveSettings().getActions().getDefaultActionId();
        if (com.cyvevex.digipass.sdk.utils.utilities.b_2.v(defaultActionId))
            // No default chosen
            return -1;
        for (int i = 0; i < items.size(); ++i)
        {
            Object tempObj = items.get(i);
            // The index returned is the position in the full items list; startFlow uses it
            // directly with getItems().get and also passes it to ResponseFlowController.
            if (tempObj instanceof Transaction)
            {
                Transaction transaction = (Transaction)tempObj;
                if (defaultActionId.equals(transaction.getId()))
                    if (DeviceCapabilities.isResponseActionAvailable(transaction))
                        return i;
            }
            else if (tempObj instanceof TransactionAction)
            {
                TransactionAction transactionAction = (TransactionAction)tempObj;
                if (defaultActionId.equals(transactionAction.getId()))
                    if (DeviceCapabilities.isTransactionActionAvailable(transactionAction))
                        return i;
            }
            else if (tempObj instanceof DeviceAction)
            {
                DeviceAction deviceAction = (DeviceAction)tempObj;
                if (defaultActionId.equals(deviceAction.getId()))
                    if (DeviceCapabilities.isDeviceActionAvailable())
                        return i;
            }
        }
        return -1; // No matching action
    }

    /**
     * Throws instead of returning null, so static helpers such as resetTimers fail at once when
     * they are called before the instance has been set.
     */
    public static AbstractFlowManager getInstance()
    {
        if (instance == null)
            throw new IllegalStateException("AbstractFlowManager not initialized");
        return instance;
    }

    public static boolean isReady()
    {
        return ready;
    }

    /**
     * Builds a ServerWaitController on the current view and shows its wait screen with the
     * server-time screen's "GetServerTimeWaitMessage" text; the controller's class name and the
     * message key go along with the text. Reached from main-menu action 16.
     */
    private void showServerTimeWait()
    {
        BackgroundTask stwController = new ServerWaitController(view);

        String message = CustomizationManager.getActiveSettings().getMainMenu()
            .getServerTimeScreen().getMessage("GetServerTimeWaitMessage").getText();
        stwController.showWaitScreen(
          ServerWaitController.class.getName(), message,
          "GetServerTimeWaitMessage");
    }

    /**
     * Raises the catalog's "PasswordEmpty" error when the b_2.v test holds on the password and the
     * device requires one. Any password that gets past that check is then checked for allowed
     * characters, using the two catalog keys for its error texts.
     */
    private void checkPassword(String strPwd, MessageCatalog texts)
        throws ControllerException
    {
        if (com.cyvevex.digipass.sdk.utils.utilities.b_2.v(strPwd)
            && DeviceCapabilities.isPasswordRequired())
            throw new ControllerException(texts.getError("PasswordEmpty").getText());
        FlowOperations.validatePasswordCharacters(strPwd, "PasswordCharactersNotAlphanumeric",
          "PasswordCharactersNotNumeric", texts);
    }

    /**
     * Turns biometric login on. It picks the fingerprint or face catalog, validates and verifies
     * the password, shows the biometric prompt, and then stores the password as the credential
     * under each affected account's serial number and marks the device biometric-enabled. Result
     * key 1 from the prompt becomes a ControllerException for the caller to show. Key 2 becomes a
     * FakeException, which is caught here and leads to handleBack with no alert. Every other key
     * counts as success.
     */
    private void authenticateWithPassword(String strPwd)
        throws ControllerException
    {
        try
        {
            // Biometric type 0 selects the fingerprint texts and keys; every other type, not only
            // 1, falls through to the face texts.
            boolean bForFingerprint =
                DeviceCapabilities.getBiometricType() == 0;
            MessageCatalog texts;
            if (bForFingerprint)
                texts = CustomizationManager.getActiveSettings()
                    .getMainMenu().getFingerprintTexts();
            else
                // bioCredentialForFace
                texts = CustomizationManager.getActiveSettings()
                    .getMainMenu().getFaceTexts();
            checkPassword(strPwd, texts);
            String descr, errorTitle;
            if (bForFingerprint)
            {
                descr = texts.getMessage(
                  "BiometricFingerprintRecognitionDescriptionMessage")
                    .getText();
                errorTitle = texts.getError(
                  "BiometricFingerprintRecognitionAuthenticationFailed")
                    .getText();
            }
            else
            {
                // if bioCredentialForFace
                descr = texts.getMessage(
                  "BiometricFaceRecognitionDescriptionMessage")
                    .getText();
                errorTitle = texts.getError(
                  "BiometricFaceRecognitionAuthenticationFailed")
                    .getText();
            }
            checkPassword(strPwd, texts);
            // With multi-account the password is verified for all accounts, one prompt is shown,
            // and the credential is stored for every registered device. Otherwise only the account
            // from AppContext.getAccount() and selectedToken are updated.
            if (DeviceCapabilities.isMultiAccountEnabled())
            {
                FlowOperations.verifyPasswordForAll(strPwd, texts, true);
                // biometric credential
                Map.Entry<Integer, String> entry = PinManager.getInstance().authenticate(descr,
                  DeviceCapabilities.getBiometricType(),
                  texts.getLabel("Cancel").getText(), errorTitle, "", false);

                if (entry.getKey() == 1)
                    throwBiometricError(errorTitle, entry);
                else if (entry.getKey() == 2)
                    throw new FakeException();
                List<RegisteredDevice> devices =
                    AppContext.getInstance().getRegistry().getDevices();
                // Walks the live device list backwards. For each device it sets the biometric flag
                // in the registry and stores the same password under that account's serial number.
                for (int i = devices.size() - 1; i >= 0; --i)
                {
                    devices.get(i).setBiometricEnabled(true);

                    UserAccount userAccount = AppContext.getAccount(
                      devices.get(i));
                    PinManager.getInstance().storeCredential(strPwd, userAccount.getSerialNumber());
                }
            }
            else
            {
                FlowOperations.verifyPassword(strPwd, texts);
                // biometric credential
                Map.Entry<Integer, String> entry = PinManager.getInstance().authenticate(descr,
                  DeviceCapabilities.getBiometricType(),
                  texts.getLabel("Cancel").getText(), errorTitle, "", false);

                if (entry.getKey() == 1)
                    throwBiometricError(errorTitle, entry);
                else if (entry.getKey() == 2)
                    throw new FakeException();

                UserAccount userAccount = AppContext.getAccount();
                PinManager.getInstance().storeCredential(strPwd, userAccount.getSerialNumber());
                // selectedToken must be non-null here, because it is dereferenced only after the
                // credential has already been stored.
                selectedToken.setBiometricEnabled(true);
            }
            SessionCounter.suspend();
            // Persists the biometric flags set above before navigating, so they are saved even if
            // the next screen raises an error.
            AppContext.getInstance().save();
            // flowState 800 means the popup came from menu action 800, so the user goes back to
            // the main menu; 801 means routeFlow asked, so routing resumes with routeFlow(true).
            if (flowState == 800)
                view.launchView(ScreenFactory.createMainMenuScreen());
            else
                routeFlow(true);
        }
        catch (FakeException e)
        {
            handleBack();
        }
    }

    /**
     * Throws in every case: it uses the generic errorTitle when the b_2.v test holds on the
     * prompt's message, and the prompt's own message otherwise.
     */
    private void throwBiometricError(String errorTitle,
      Map.Entry<Integer, String> entry) throws ControllerException
    {
        if (com.cyvevex.digipass.sdk.utils.utilities.b_2.v(entry.getValue()))
            throw new ControllerException(errorTitle);
        else
            throw new ControllerException(entry.getValue());
    }

    /**
     * Turns biometric login off after a successful biometric prompt. It clears the flag and
     * removes the stored credential for each device under multi-account, or for the current
     * account and selectedToken otherwise, then saves and shows the main menu. The result codes
     * work as in authenticateWithPassword, and only the success branch touches credentials, so
     * cancelling leaves everything as it was.
     */
    private void authenticateBiometric() throws ControllerException
    {
        try
        {
            MessageCatalog texts;
            String descr, errorTitle;
            String cancel;
            if (DeviceCapabilities.getBiometricType() == 0)
            {
                texts = CustomizationManager.getActiveSettings()
                    .getMainMenu().getFingerprintTexts();
                descr = texts.getMessage(
                  "BiometricFingerprintRecognitionDescriptionMessage")
                    .getText();
                errorTitle = texts.getError(
                  "BiometricFingerprintRecognitionAuthenticationFailed")
                    .getText();
                cancel = texts.getLabel("Cancel").getText();
            }
            else
            {
                // device auth is face
                texts = CustomizationManager.getActiveSettings()
                    .getMainMenu().getFaceTexts();
                descr = texts.getMessage(
                  "BiometricFaceRecognitionDescriptionMessage")
                    .getText();
                errorTitle = texts.getError(
                  "BiometricFaceRecognitionAuthenticationFailed")
                    .getText();
                cancel = texts.getLabel("Cancel").getText();
            }
            Map.Entry<Integer, String> entry = PinManager.getInstance().authenticate(descr,
              DeviceCapabilities.getBiometricType(),
              cancel, errorTitle, "", false);

            // Key 1 raises the prompt's error and key 2 goes back through the FakeException catch;
            // only the remaining keys reach the removal below.
            if (entry.getKey() == 1)
                throwBiometricError(errorTitle, entry);
            else if (entry.getKey() == 2)
                throw new FakeException();
            else
            {
                if (DeviceCapabilities.isMultiAccountEnabled())
                {
                    List<RegisteredDevice> devices =
                        AppContext.getInstance().getRegistry().getDevices();
                    for (int i = devices.size() - 1; i >= 0; --i)
                    {
                        devices.get(i).setBiometricEnabled(false);

                        UserAccount userAccount = AppContext.getAccount(
                          devices.get(i));
                        PinManager.getInstance().removeCredential(userAccount.getSerialNumber());
                    }
                }
                else
                {
                    UserAccount userAccount = AppContext.getAccount();
                    PinManager.getInstance().removeCredential(userAccount.getSerialNumber());
                    selectedToken.setBiometricEnabled(false);
                }
                SessionCounter.suspend();
                AppContext.getInstance().save();
                view.launchView(ScreenFactory.createMainMenuScreen());
            }
        }
        catch (FakeException e)
        {
            handleBack();
        }
    }

    /**
     * Platform-specific. The result is cached in rootStatus, and runStartupChecks treats the value
     * 2 as fatal when the root policy is "block".
     */
    public abstract byte computeRootStatus()
        throws ControllerException;

    /**
     * Static and tied to the singleton, so getInstance must already succeed. When an idle timer
     * exists its touch also resets SessionCounter, so in that case the counter is reset twice.
     */
    public static void resetTimers()
    {
        if (AbstractFlowManager.getInstance().idleTimer != null)
            AbstractFlowManager.getInstance().idleTimer.touch();
        SessionCounter.reset();
    }

    public abstract void refreshView();

    /**
     * Same as navigateHome, so under the quick-launch conditions in showHome this can go straight
     * into a flow instead of the home screen. Used for view state 42.
     */
    public void restartFlow() throws ControllerException
    {
        navigateHome();
    }

    /**
     * Decodes the action of view state 1. Action 0 opens the instance list and clears the
     * selection when token choice is enabled, and finishes the view otherwise. Actions 8, 9 and 20
     * are single codes; the ranges carry an index: 100–199 gives a response flow at action-100,
     * 500–599 a device action at item action-500, and 600–699 an info item at action-600. For
     * example, 503 starts a DeviceController for items.get(3). Any other code does nothing.
     */
    private void handleSelectionAction(int action)
        throws ControllerException
    {
        if (action == 0)
        {

            if (DeviceCapabilities.isTokenChoiceEnabled())
            {
                setSelectedToken(null);
                view.launchView(ScreenFactory.createInstanceListScreen());
            }
            else
                view.finish();
        }
        else if (action == 8)
        {
            // The transaction comes from getTransactionIndex, not from the action code, and the
            // cast requires that position to hold a TransactionAction.
            ActionSettings actions =
                CustomizationManager.getActiveSettings().getActions();
            int index = actions.getTransactionIndex();
            TransactionAction transaction =
                (TransactionAction)actions.getItems().get(index);
            // This raises a ControllerException, which handleStateAction shows as an alert while
            // the screen stays where it is.
            if (transaction.requiresSecureChannel() && !DeviceCapabilities.isMultiAccountEnabled())
            {
                throw new ControllerException(
                  "Integration issue: secure channel is not enabled on this device");
            }
            else if (!laterPending && selectedToken != null
                && selectedToken.getTransactionPreference().equals("LATER")
                && transaction.supportsLaterChoice())
            {
                // The LATER popup is offered at most once per pending period, and only when the
                // selected device's preference is "LATER" and the transaction supports that
                // choice. flowState 8 sends the answer to handleAction, which starts the
                // transaction.
                laterPending = true;
                flowState = 8;
                view.showPopup(
                  DialogFactory.laterChoice());
            }
            else
            {
                currentAction = new TransactionController(
                  transaction, view);
                getCurrentAction().start();
            }
        }
        else if (action >= 500 && action < 600)
        {
            DeviceAction deviceAction =
                (DeviceAction)CustomizationManager
                    .getActiveSettings().getActions().getItems().get(action - 500);
            currentAction = new DeviceController(view, deviceAction);
            getCurrentAction().start();
        }
        else if (action == 9)
        {
            view.launchView(ScreenFactory.createMainMenuScreen());
        }
        else if (action == 20)
        {
            flowState = 20;
            view.showPopup(
              DialogFactory.addAccountLater());
        }
        else if (action >= 100 && action < 200)
        {
            // For example, action 102 gives ResponseFlowController index 2.
            currentAction = new ResponseFlowController(view, action - 100);
            getCurrentAction().start();
        }
        else if (action >= 600 && action < 700)
        {
            // The info screen gets state 42, and an action there later makes handleStateAction
            // call restartFlow.
            view.launchView(
              ScreenFactory.createInfoScreen(
                (InfoItem) CustomizationManager
                    .getActiveSettings().getActions().getItems().get(action - 600),
                42));
        }
    }

    /**
     * Handles view state 44. Action 0 skips the password and goes back the same way as after a
     * biometric change; any other action reads input 2 and enables biometric login with it.
     */
    private void handlePasswordAction(int action)
        throws ControllerException
    {
        if (action == 0)
        {
            if (flowState == 800)
                view.launchView(ScreenFactory.createMainMenuScreen());
            else
                routeFlow(true);
        }
        else
            authenticateWithPassword(view.getInputValue(2));
    }

    /**
     * With token choice it shows the instance list when any device exists and starts adding an
     * account when none does. Without token choice it selects the first device, keeping any
     * earlier selection when the list is empty, and routes with quick launch.
     */
    private void proceedAfterSetup() throws ControllerException
    {
        List<RegisteredDevice> devices =
            AppContext.getInstance().getRegistry().getDevices();

        if (DeviceCapabilities.isTokenChoiceEnabled())
        {
            if (devices.size() > 0)
                view.launchView(ScreenFactory.createInstanceListScreen());
            else
                startAddAccount(false);
        }
        else
        {
            if (devices.size() > 0)
                selectedToken = devices.get(0);
            routeFlow(true);
        }
    }

    /**
     * Decodes the action of view state 2. Each fixed code opens a screen, a popup or a controller.
     * Codes 700–799 show main-menu item action-700 as an info screen with state 43, which later
     * leads to finishWithDone; for example, 702 shows item 2. Codes not listed do nothing.
     */
    private void handleMenuAction(int action) throws ControllerException
    {
        switch (action)
        {
            case 0:
                navigateHome();
                break;
            case 19:
                currentAction = new BiometricController(view);
                getCurrentAction().start();
                break;
            case 400:
                view.launchView(ScreenFactory.createLanguagesScreen());
                break;
            case 800:
                // Setting flowState lets handleAction read the popup's answer. Offering enablement
                // marks biometric as proposed and saves that at once, before the user answers.
                flowState = 800;
                if (DeviceCapabilities.isBiometricEnabled())
                {
                    boolean bForFingerprint =
                        DeviceCapabilities.getBiometricType() == 0;

                    view.showPopup(
                      DialogFactory.disableBiometric(bForFingerprint));
                }
                else
                {
                    AppContext.getInstance().getRegistry().setBiometricProposed(true);
                    AppContext.getInstance().save();
                    boolean bForFingerprint =
                        (DeviceCapabilities.getBiometricType() == 0);
                    view.showPopup(
                      DialogFactory.enableBiometric(bForFingerprint));
                }
                break;
            case 11:
                view.launchView(ScreenFactory.createProviderInfoScreen());
                break;
            case 12:
            {
                // Multi-account collects the info for every registered device in list order;
                // otherwise only selectedToken's info is shown.
                List<Hashtable<String, String>> accountInfos =
                    new ArrayList<Hashtable<String, String>>();
                if (DeviceCapabilities.isMultiAccountEnabled())
                {
                    List<RegisteredDevice> devices =
                        AppContext.getInstance().getRegistry().getDevices();
                    int i = 0;
                    while (i < devices.size())
                    {
                        accountInfos.add(
                          FlowOperations.getAccountInfo(
                            devices.get(i)));
                        ++i;
                    }
                }
                else
                {
                    Hashtable<String, String> infos =
                        FlowOperations.getAccountInfo(selectedToken);
                    accountInfos.add(infos);
                }
                view.launchView(ScreenFactory.createDiagnosticsScreen(accountInfos));
                break;
            }
            case 13:
                view.launchView(ScreenFactory.createChangePasswordScreen());
                break;
            case 14:
            {
                // Starts account handling in offline mode for the current selection.
                BaseController controller = new AccountController(view);
                controller.selectedToken =
                    AbstractFlowManager.getInstance().getSelectedToken();
                controller.offline = true;
                currentAction = controller;
                getCurrentAction().start();
                break;
            }
            case 15:
                view.launchView(ScreenFactory.createServerTimeScreen());
                break;
            case 16:
                showServerTimeWait();
                break;
            case 25:
                // Both controllers get the current selection; handleTokenChoice's action 25
                // instead clears the selection before starting the same controllers.
                if (DeviceCapabilities.isMultiDevice())
                {
                    BaseController controller = new MutableTransactionState(
                      view);
                    controller.selectedToken =
                        AbstractFlowManager.getInstance().getSelectedToken();
                    currentAction = controller;
                }
                else
                {
                    BaseController controller = new AccountController(view);
                    controller.selectedToken =
                        AbstractFlowManager.getInstance().getSelectedToken();
                    currentAction = controller;
                }
                getCurrentAction().start();
                break;
            case 26:
                currentAction = new SetupController(view);
                getCurrentAction().start();
                break;
            case 27:
                currentAction = new PasswordController(view);
                getCurrentAction().start();
                break;
            default:
                if (action >= 700 && action < 800)
                    view.launchView(ScreenFactory.createInfoScreen(
                      (InfoItem)CustomizationManager
                          .getActiveSettings().getMainMenu().getItems().get(
                              action - 700),
                      43));
                break;
        }
    }

    /**
     * Action 0 cancels. Otherwise the password change uses input fields 0, 1 and 14, and the main
     * menu appears only if it does not throw; a ControllerException keeps the user on this screen
     * and reaches handleStateAction as an alert.
     */
    private void handleChangePassword(int action) throws ControllerException
    {
        if (action != 0)
            FlowOperations.changePassword(view.getInputValue(0), view.getInputValue(1),
              view.getInputValue(14));
        view.launchView(ScreenFactory.createMainMenuScreen());
    }

    /**
     * Handles view state 4 by going back to the main menu.
     */
    private void returnToIdle()
    {
        view.launchView(ScreenFactory.createMainMenuScreen());
    }

    /**
     * Handles view state 5: action 0 finishes the view, and any other action records the terms as
     * accepted, saves, and continues with proceedAfterSetup.
     */
    private void handleConfirmation(int action)
        throws ControllerException
    {
        if (action == 0)
        {
            view.finish();
        }
        else
        {
            AppContext context = AppContext.getInstance();
            RegisteredDeviceList rdList =
                context.getRegistry();
            rdList.setTermsAccepted(true);
            AppContext.getInstance().save();
            proceedAfterSetup();
        }
    }

    private void handleLanguageChoice(int action)
        throws ControllerException
    {
        // Action 0 leaves the language unchanged and returns to the main menu.
        if (action == 0)
        {
            view.launchView(ScreenFactory.createMainMenuScreen());
        }
        else
        {

            // Language choices are encoded as 400 plus the entry index; the first array element is
            // the language entry id.
            String languageId = CustomizationManager
                .getInstance()
                .getEntryLabels().get(action - 400)[0];

            AppContext context = AppContext.getInstance();
            RegisteredDeviceList rdList =
                context.getRegistry();
            // The language is saved before CustomizationManager is initialized again, so the
            // reloaded settings and texts are in that language when the main menu is built. For
            // example, action 402 takes entry label 2.
            rdList.setLanguage(languageId);

            AppContext.getInstance().save();
            CustomizationManager.getInstance()
                .initialize();
            view.launchView(ScreenFactory.createMainMenuScreen());
        }
    }

    /**
     * Routes without forcing, so startFlow shows the home screen rather than running the default
     * action.
     */
    private void proceedWithoutForce()
        throws ControllerException
    {
        routeFlow(false);
    }

    /**
     * Decides the next step in a fixed order. No account leads to add-account; an account that is
     * not activated leads to add-account, offline when offline activation applies and the account
     * was activated offline. Biometric types 0 or 1 with the proposal not skipped lead to the
     * enable popup. A single-device setup with no device action and a selected preference of
     * "ALWAYS" starts the configured transaction at once. Otherwise startFlow(isQuick) runs, and
     * true there lets the default action run.
     */
    private void routeFlow(boolean isQuick) throws ControllerException
    {

        UserAccount ua = AppContext.getAccount();
        boolean bForFingerprint =
            DeviceCapabilities.getBiometricType() == 0;
        boolean bForFace =
            DeviceCapabilities.getBiometricType() == 1;

        if (ua == null)
        {
            startAddAccount(false);
        }
        else if (ua.isActivated() == false)
        {
            startAddAccount(DeviceCapabilities.isOfflineActivation()
                && ua.isOfflineActivated());
        }
        else if (!DeviceCapabilities.isBiometricProposalSkipped()
            && (bForFingerprint || bForFace))
        {
            // 801 tells handleAction that declining should carry on with routeFlow(true); after
            // the menu popup (800) declining does nothing more.
            flowState = 801;
            AppContext.getInstance().getRegistry().setBiometricProposed(true);
            AppContext.getInstance().save();
            view.showPopup(
              DialogFactory.enableBiometric(bForFingerprint));
        }
        else
        {
            // The constant comes first in the equals call, so a null preference simply fails the
            // test.
            if (!DeviceCapabilities.isMultiDevice()
                && !DeviceCapabilities.isDeviceActionAvailable()
                && selectedToken != null
                && "ALWAYS".equals(selectedToken.getTransactionPreference()))
            {
                int actionSelection =
                    CustomizationManager.getActiveSettings()
                        .getActions().getTransactionIndex();

                TransactionAction transaction =
                    (TransactionAction)CustomizationManager
                        .getActiveSettings().getActions().getItems()
                        .get(actionSelection);

                setCurrentAction(new TransactionController(
                  transaction, view));
                getCurrentAction().start();
            }
            else
                startFlow(isQuick);
        }
    }

    /**
     * Handles view state 25 after suspending the session counter. Action 0 finishes the view, 25
     * adds an account with the selection cleared, 20 offers adding later, and 21 routes quickly
     * with the registry's default device. Any other code selects device action-300 and routes
     * without forcing: for example, 302 selects devices.get(2). A code that maps outside the list
     * raises IndexOutOfBoundsException.
     */
    private void handleTokenChoice(int action)
        throws ControllerException
    {
        SessionCounter.suspend();
        if (action == 0)
        {
            view.finish();
        }
        else if (action == 25)
        {
            selectedToken = null;
            if (DeviceCapabilities.isMultiDevice())
                currentAction = new MutableTransactionState(
                  view);
            else
                currentAction = new AccountController(view);
            getCurrentAction().start();
        }
        else if (action == 20)
        {
            flowState = 20;
            view.showPopup(
              DialogFactory.addAccountLater());
        }
        else if (action == 21)
        {
            selectedToken = AppContext.getInstance().getRegistry().getDefaultDevice();
            routeFlow(true);
        }
        else
        {
            List<RegisteredDevice> devices =
                AppContext.getInstance().getRegistry()
                    .getDevices();
            selectedToken = devices.get(action - 300);

            proceedWithoutForce();
        }
    }

    private void finishWithIdle()
    {
        view.launchView(ScreenFactory.createMainMenuScreen());
    }

    private void finishWithDone()
    {
        view.launchView(ScreenFactory.createMainMenuScreen());
    }

    private void handleServerTime(int action) throws ControllerException
    {
        // Action 0 leaves the time unchanged and only returns to the main menu.
        if (action != 0)
        {
            String ts = view.getInputValue(DateTimeItem.INPUT_ID);
            // Field 10 must hold a decimal long (a second OK finds it read already); otherwise no
            // time is set and the screen's error is shown, as for unusable input.
            long time;
            try
            {
                time = Long.parseLong(ts);
            }
            catch (NumberFormatException e)
            {
                // The error carries key "InternalError" and the screen's text with %_ErrorCode_%
                // replaced by -4000. It propagates to handleStateAction, so the main menu is not
                // launched and no time is set.
                throw new ControllerException("InternalError", PlaceholderUtils.replace(
                  CustomizationManager.getActiveSettings().getMainMenu().getServerTimeScreen()
                      .getError("InternalError").getText(), "%_ErrorCode_%", "-4000"));
            }
            FlowOperations.setServerTime(time);
        }
        view.launchView(ScreenFactory.createMainMenuScreen());
    }

    /**
     * Passes false, so this always ends in showHome(false) and never runs the default action.
     */
    public void startDefaultFlow() throws ControllerException
    {
        startFlow(false);
    }

    /**
     * When isForce is false or there is no default, only the home screen is shown; showHome(false)
     * skips quick-launch routing, so routeFlow(true) and this method cannot loop. Otherwise the
     * default item's type picks the controller: Transaction gives a ResponseFlowController at that
     * items index and DeviceAction gives a DeviceController. The remaining case, which
     * findDefaultActionIndex can only return as a TransactionAction, starts the transaction found
     * at getTransactionIndex, which need not be the default's own position.
     */
    public void startFlow(boolean isForce) throws ControllerException
    {
        int selection = findDefaultActionIndex();

        if (!isForce || selection == -1)
        {
            // goto home.
            showHome(false);
            return;
        }

        // do what the default action is
        Object defaultAction =
            CustomizationManager.getActiveSettings().getActions()
                .getItems().get(selection);

        if (defaultAction instanceof Transaction)
        {
            currentAction = new ResponseFlowController(
              view, selection);
            getCurrentAction().start();
        }
        else if (defaultAction instanceof DeviceAction)
        {
            currentAction = new DeviceController(
              view,
              (DeviceAction)CustomizationManager
                  .getActiveSettings().getActions().getItems().get(selection));
            getCurrentAction().start();
        }
        else
        {
            // Setting laterPending means a later action 8 will not offer the LATER popup again for
            // the transaction started here.
            laterPending = true;
            // Only the home screen: navigateHome would route back here under quick launch.
            showHome(false);
            // The transaction is started after the home screen is shown, on the thread of this flow
            // step, as the other default actions are, so that the next action sees currentAction.
            int transactionIndex =
                CustomizationManager
                    .getActiveSettings().getActions()
                    .getTransactionIndex();

            TransactionAction transaction =
                (TransactionAction)CustomizationManager
                    .getActiveSettings().getActions().getItems()
                    .get(transactionIndex);

            currentAction = new TransactionController(
              transaction, view);

            getCurrentAction().start();
        }
    }

    /**
     * Shows the instance list for choosing or setting up an account.
     */
    public void showSetup()
    {
        view.launchView(ScreenFactory.createInstanceListScreen());
    }

    /**
     * The registry keeps a separate lockout end for each protection kind; with no selected device
     * the lookup uses the non-password kind. setLockoutTime writes with the same key.
     */
    public long getLockoutTime()
    {
        boolean passwordProtected = selectedToken == null ? false
            : selectedToken.isPasswordProtected();
        RegisteredDeviceList rdList =
            AppContext.getInstance().getRegistry();
        return rdList.getLockoutEnd(passwordProtected);
    }

    public RegisteredDevice getSelectedToken()
    {
        return selectedToken;
    }

    /**
     * While a controller runs, its view is the one on screen; removeAccount reads the state value
     * from here.
     */
    public FlowHost getCurrentView()
    {
        if (currentAction == null)
            return view;

        return currentAction.getView();
    }

    /**
     * Computed lazily. If computing throws, the field stays -1 and the next call tries again; a
     * computed value of -1 is never cached.
     */
    public byte getRootStatus()
        throws ControllerException
    {
        if (rootStatus == -1)
            rootStatus = computeRootStatus();
        return rootStatus;
    }

    public BaseController getCurrentAction()
    {
        return currentAction;
    }

    /**
     * Does nothing when idle timeout is disabled or a timer already exists, so repeated calls keep
     * one thread.
     */
    public void startIdleTimer()
    {
        try
        {
            if (DeviceCapabilities.isIdleTimeoutEnabled())
            {
                if (idleTimer == null)
                {
                    idleTimer = new IdleTimer();
                    idleTimer.start();
                }
            }
        }
        catch (Exception ex)
        {
            // a ControllerException may be thrown without being declared
            if (!(ex instanceof ControllerException))
                throw ex;
            // The alert goes to the manager's view, so view must be set when the timeout check
            // throws.
            view.showAlertDialog(new AlertModel((ControllerException)ex));
        }
    }

    /**
     * The argument chooses a full or a volatile-only clear of context data. When backup is enabled
     * and a response flow sits at view state 6 needing data fields, its serial number, field
     * values and action index are stored under SIGNATURE_BACKUP. The clear runs first, so the
     * backup survives it, and resumeFromContext's second branch restarts that flow. The rest
     * resets tasks, counters, the timer and every field, leaving the manager without a view.
     */
    public void endSession(boolean endSessionRequired)
    {
        if (endSessionRequired)
            ContextDataManager.clear();
        else
            ContextDataManager.clearVolatile();
        CustomizationSettings settings =
            CustomizationManager.getActiveSettings();
        if (settings != null && settings.getSettings().isContextBackupEnabled())
        {
            BaseController action = currentAction;
            if (action instanceof ResponseFlowController
                && action.getView().getCurrentStateValue() == 6)
            {
                try
                {
                    // keep the pending signature so that it can be resumed
                    if (((ResponseFlowController)currentAction).requiresDataFields())
                    {
                        String serialNumber = AppContext.getAccount().getSerialNumber();
                        String[] dataFields =
                            ((ResponseFlowController)currentAction).getPlaceholderValues();
                        // Stored as a decimal string, which resumeFromContext parses back; index 3
                        // becomes "3".
                        String actionIndex =
                            "" + ((ResponseFlowController)currentAction).getActionIndex();
                        ContextDataManager.Type type = ContextDataManager.Type.SERIAL_NUMBER;
                        ContextDataManager.Origin origin = ContextDataManager.Origin.UNDEFINED;
                        ContextDataManager.FlowStep step =
                            ContextDataManager.FlowStep.SIGNATURE_BACKUP;
                        ContextDataManager.store(serialNumber, type, origin, step);
                        ContextDataManager.store(dataFields,
                          ContextDataManager.Type.DATA_FIELDS, origin, step);
                        ContextDataManager.store(actionIndex,
                          ContextDataManager.Type.ACTION_INDEX, origin, step);
                    }
                }
                catch (Exception ex)
                {
                    // a ControllerException may be thrown without being declared
                    if (!(ex instanceof ControllerException))
                        throw ex;
                    view.showAlertDialog(new AlertModel((ControllerException)ex));
                }
            }
        }
        BackgroundTask.cancelAll();
        onFinish();
        SessionCounter.suspend();
        SessionCounter.clear();
        BiometricSuppression.storeFallback(null);
        stopIdleTimer();
        laterPending = false;
        selectedToken = null;
        currentAction = null;
        // From here until setView or updateView, only showHome and handleStateAction tolerate the
        // missing view.
        view = null;
    }

    @SneakyThrows
    void runStartupChecks(boolean restart)
    {
        CustomizationManager.getInstance().initialize();
        AppContext.storage.load();

        CustomizationManager.getInstance().buildSettings(); // load the account custom data
        CustomizationSettings settings =
            CustomizationManager.getActiveSettings();

        SecuritySettings safetySettings =
            settings.getSecuritySettings();

        // Only the "block" policy computes the status here; 2 aborts startup, and any other value
        // stays cached for getRootStatus.
        if ("block".equals(safetySettings.getRootPolicy()))
        {
            rootStatus = computeRootStatus();
            if (rootStatus == 2)
                throw new ControllerException("RootDetection", safetySettings
                    .getError("RootDetection").getText());
        }
        AppContext context = AppContext.getInstance();
        RegisteredDeviceList registry =
            context.getRegistry();
        List<RegisteredDevice> devices = registry.getDevices();
        // When the device credential is gone, every biometric-enabled device loses its flag and
        // its stored credential. The registry is saved in this branch even if no device had the
        // flag.
        if (!PinManager.getInstance().hasDeviceCredential())
        {
            // Device credential removed
            for (int i = devices.size() - 1; i >= 0; --i)
                if (devices.get(i).isBiometricEnabled()) // biometric enabled
                {
                    devices.get(i).setBiometricEnabled(false);

                    // load the account
                    UserAccount userAccount =
                        AppContext.getAccount(devices.get(i));

                    // disable the biometric feature for that account
                    PinManager.getInstance().removeCredential(
                      userAccount.getSerialNumber());
                }

            AppContext.getInstance().save();
        }

        // Any biometric-enabled account that requires a password and whose stored PIN passes the
        // b_2.v test sets patternChanged. That then turns biometrics off for all accounts, clears
        // the registered flags and resets the proposal state, not just the account that triggered
        // it.
        boolean patternChanged = false;
        for (int i = devices.size() - 1; i >= 0; --i)
        {
            if (devices.get(i).isBiometricEnabled())
            {
                UserAccount userAccount =
                    AppContext.getAccount(devices.get(i));

                if (userAccount.isPasswordRequired()
                    && com.cyvevex.digipass.sdk.utils.utilities.b_2.v(
                      // biometric credential
                      PinManager.getInstance().getPin(
                        userAccount.getSerialNumber())))
                    // Biometric credential removed
                    patternChanged = true;
            }

        }
        if (patternChanged)
        {
            // We disable the biometric feature for all accounts
            for (int i = devices.size() - 1; i >= 0; --i)
            {
                UserAccount userAccount =
                    AppContext.getAccount(devices.get(i));

                PinManager.getInstance().removeCredential(
                  userAccount.getSerialNumber());

                devices.get(i).setBiometricEnabled(false);
                devices.get(i).setBiometricRegistered(false);
            }
            registry.setBiometricProposed(false);
            context.save();
        }

        for (RegisteredDevice rd : AppContext.getInstance().getRegistry()
            .getDevices())
        {

            // Protection level 0 is treated as not yet set: it becomes 2 when strong protection is
            // supported and 1 otherwise.
            if (rd.getProtectionLevel() == 0)
                if (DeviceCapabilities.isStrongProtectionSupported())
                    rd.setProtectionLevel(2);
                else
                    rd.setProtectionLevel(1);
        }

        ActivationListScreen activationListScreen = settings.getActivationListScreen();

        if (DeviceCapabilities.isMultiDevice())
        {
            // On multi-device setups the account built from the b_2.o result for the configured
            // static vector must pass the application-index check. The error text comes from the
            // first activation item's signature request, so that list must not be empty.
            byte[] staticVector = com.cyvevex.digipass.sdk.utils.utilities.b_2
                .o(activationListScreen.getStaticVector());

            if (!DeviceCapabilities
                .hasValidApplicationIndex(new UserAccount(staticVector)))
            {
                MessageCatalog signatureRequest = activationListScreen
                    .getActivationItems().get(0).getSignatureRequest();

                throw new ControllerException(
                  "MultiDeviceActivationCryptoApplicationIndexIncorrect",
                  signatureRequest.getError(
                    "MultiDeviceActivationCryptoApplicationIndexIncorrect")
                    .getText());
            }
        }

        // A location is requested only when no acquired-geolocation entry exists in context data.
        // Services start and the context refreshes whether or not a location was requested.
        GeolocationManager geolocationManager = GeolocationManager.getInstance();
        if (isGeolocationMissing())
            geolocationManager.requestLocation();
        ServiceManager.getInstance().start();
        context.refresh();

        GeneralSettings generalSettings = settings.getSettings();

        // When the check is enabled and at least one device exists, the first device's static
        // vector, converted by b_2.e, must equal the configured one. On a mismatch all devices and
        // the default device are dropped, the registry is saved, the selection is cleared and the
        // view moves to state 31 before the error is thrown. handleResume later moves state 31
        // back to 0 and calls resumeFromContext.
        if (generalSettings.isStaticVectorCheckEnabled() && devices.size() > 0) // svmodified
            if (!com.cyvevex.digipass.sdk.utils.utilities.b_2
                .e(
                  devices.get(0)
                    .getStaticVector())
                .equals(activationListScreen.getStaticVector()))
            {
                registry.getDevices().clear();
                registry.setDefaultDevice(null);
                context.save();
                selectedToken = null;
                view.setCurrentState(31);
                throw new ControllerException(
                  "SVModified",
                  generalSettings.getError("SVModified")
                    .getText());
            }

        // Restarts skip the location-service requirement; otherwise a disabled service leaves the
        // view in state 31 with the error.
        if (generalSettings.getGeolocation().isRequired() && !restart && !geolocationManager.isLocationServiceEnabled())
        {
            view.setCurrentState(31);
            throw new ControllerException("LocationServiceDisabled",
                generalSettings.getError("LocationServiceDisabled").getText());
        }
        NotificationQueue.reset();
    }

    /**
     * User-initiated, so the quick-launch shortcut in showHome may apply.
     */
    public void navigateHome() throws ControllerException
    {
        showHome(true);
    }

    public abstract boolean isLocked();

    /**
     * Quick launch applies only when the user asked for home and none of the options that need a
     * home screen are active; routeFlow(true) then runs. Its startFlow may call showHome(false),
     * which can only launch the screen, so there is no loop. With no view, for example after
     * endSession, the method returns quietly, but the data-field entry has already been cleared.
     */
    public void showHome(boolean isUser) throws ControllerException
    {
        // a deep link's data fields served the flow that brought the user home
        ContextDataManager.storeDataWithOrigin(null, ContextDataManager.Type.DATA_FIELDS,
          ContextDataManager.Origin.AUTOLAUNCH);
        if (isUser
            && DeviceCapabilities.isQuickLaunchEnabled()
            && !DeviceCapabilities.isHomeMenuForced()
            && !DeviceCapabilities.hasHomeMessage()
            && !DeviceCapabilities.isTokenChoiceEnabled()
            && !DeviceCapabilities.hasHomeOptions())
        {
            routeFlow(true);
        }
        else
        {
            if (view == null)
                return;
            view.launchView(ScreenFactory.createInstancesScreen());
        }
    }

    /**
     * On multi-device setups isOffline is ignored, and the new controller replaces any current
     * one.
     */
    public void startAddAccount(boolean isOffline)
    {
        if (DeviceCapabilities.isMultiDevice())
            currentAction = new MutableTransactionState(view);
        else
        {
            currentAction = new AccountController(view);
            if (isOffline)
                currentAction.offline = true;
        }
        getCurrentAction().start();
    }

    public void showDone()
    {
        view.launchView(ScreenFactory.createMainMenuScreen());
    }

    /**
     * The pending transaction (see laterPending) is handled: the next home action 8 may offer the
     * "LATER" choice again.
     */
    public void clearPending()
    {
        laterPending = false;
    }

    /**
     * setView clears the current controller first. The loop does not stop at the first hit, so
     * when several signature flows share the key the last one wins, and with no match the field
     * keeps its default. The cast call reads the controller back through getInstance().
     */
    public void startSignatureFlow(com.cyvevex.digipass.sdk.models.a_2 dp, String key,
      FlowHost fh, int action)
    {
        setView(fh);
        MutableTransactionState transact =
            new MutableTransactionState(view);
        for (SignatureFlow s : CustomizationManager
            .getActiveSettings().getActivationListScreen().getSignatureFlows())
            if (s.getKey().equals(key))
            {
                transact.signatureFlow = s;
            }

        setCurrentAction(transact);
        ((MutableTransactionState)AbstractFlowManager
            .getInstance().getCurrentAction())
                .startSignature(action, dp);
    }

    /**
     * The overridden interrupt only sets the thread's flag, so the thread stops at its next check,
     * within about a second. Dropping the reference lets startIdleTimer create a new thread.
     */
    public void stopIdleTimer()
    {
        if (idleTimer != null)
        {
            idleTimer.interrupt();
            idleTimer = null;
        }
    }

    public abstract String getTitle();

    public abstract String getPrompt();

    public abstract String getSubtitle();

    /**
     * Hands the filled response of a response flow on (the platform decides how) and takes the
     * screen back.
     */
    public abstract void displayResponse(ResponseTemplate template)
        throws ControllerException;

    public String getVersion()
    {
        return "4.30.0";
    }

    /**
     * setView runs first, so any controller is dropped. The method goes ahead when more than one
     * device exists or a replacement is given; otherwise it finishes. An unactivated or missing
     * current account removes the manager's selected token, not the argument, from the registry.
     * With a replacement the manager selects it and shows the main menu; otherwise it goes home
     * under multi-account, or shows setup or finishes. For example, two devices, an inactive
     * current one, a null argument and token choice enabled on a view not in state 25 lead to
     * removal and then the instance list.
     */
    public void removeAccount(RegisteredDevice currentSelectedToken,
      FlowHost fh) throws ControllerException
    {
        setView(fh);
        if (AppContext.getInstance().getRegistry().getDevices().size() > 1
            || currentSelectedToken != null)
        {
            UserAccount ua = AppContext.getAccount();

            if (ua == null || !ua.isActivated())
            {
                AppContext context = AppContext.getInstance();
                RegisteredDeviceList rdList =
                    context.getRegistry();
                rdList.remove(
                  AbstractFlowManager.getInstance().getSelectedToken());

                AppContext.getInstance().save();
            }
            setSelectedToken(null);

            if (currentSelectedToken != null)
            {
                setSelectedToken(currentSelectedToken);
                showDone();
            }
            else if (DeviceCapabilities.isMultiAccountEnabled())
                startDefaultFlow();
            else
            {
                if (DeviceCapabilities.isTokenChoiceEnabled()
                    && getCurrentView().getCurrentStateValue() != 25)
                    showSetup();
                else
                    view.finish();
            }
        }
        else
        {
            view.finish();
        }
    }

    /**
     * Clearing the controller sends later actions through the state switch; updateView, by
     * contrast, keeps the controller.
     */
    public void setView(FlowHost fh)
    {
        view = fh;
        currentAction = null;
    }

    /**
     * Sends a back press to the controller's view or to the manager's view, and does nothing when
     * neither exists.
     */
    public void cancelCurrent()
    {
        if (currentAction != null)
            currentAction.getView().onBackPressed();
        else
        {
            if (view != null)
                view.onBackPressed();
        }
    }

    public abstract void onSessionStart();

    public abstract void onFinish();

    public void resetSession()
    {
        endSession(true);
    }

    /**
     * The notification is processed before the subclass sees the event.
     */
    public void handleNotification(AppEvent event)
        throws ControllerException
    {
        NotificationProcessor.process(event);
        handleEvent(event);
    }

    /**
     * Does nothing while inactive. Cancelled biometric prompts come here to resume the current
     * controller or state.
     */
    public void handleBack()
    {
        if (isActive())
        {
            handleResume();

            refreshView();
        }
    }

    /**
     * Reads popup answers while active. A current controller takes precedence, then view state 45,
     * then flowState 20, 8, and 800 or 801; any other combination is ignored. Action 17 is the
     * accepting answer in the state 45, 20 and 800/801 branches. A ControllerException becomes an
     * alert, and the view is refreshed either way.
     */
    public void handleAction(int action)
    {
        if (isActive())
        {
            try
            {
                if (currentAction != null)
                    currentAction.handleAction(action);
                else if (view.getCurrentStateValue() == 45)
                {
                    if (action == 17)
                    {

                        handleEvent(
                          CustomizationManager
                              .getActiveSettings().getSettings().getUpdate()
                              .getEvent());
                    }
                    else
                    {
                        // Declining the update resets the view state to 0 and resumes from
                        // context.
                        view.setCurrentState(0);
                        resumeFromContext();
                    }
                }

                else if (flowState == 20)
                {
                    if (action == 17)
                    {
                        SessionCounter.suspend();
                        // A fresh device is selected before the AccountController starts, so the
                        // controller works on it.
                        selectedToken = AppContext
                            .getInstance().newDevice();
                        currentAction =
                            new AccountController(view);
                        getCurrentAction().start();
                    }
                }
                else if (flowState == 8)
                {
                    // Action 7 saves "NEVER" and 6 saves "ALWAYS"; any other answer keeps the
                    // current preference, yet the transaction still starts. laterPending stays
                    // set, so the popup is not offered again.
                    if (action == 7)
                    {
                        selectedToken.setTransactionPreference("NEVER");
                        AppContext.getInstance().save();
                    }
                    else if (action == 6)
                    {
                        selectedToken.setTransactionPreference("ALWAYS");
                        AppContext.getInstance().save();
                    }

                    TransactionAction transaction =
                        (TransactionAction)CustomizationManager
                            .getActiveSettings().getActions().getItems()
                            .get(CustomizationManager.getActiveSettings()
                                .getActions().getTransactionIndex());
                    currentAction =
                        new TransactionController(transaction, view);
                    getCurrentAction().start();
                }
                else if (flowState == 800
                    || flowState == 801)
                {
                    // action from biometric request
                    if (action == 17)
                    {
                        if (DeviceCapabilities.isBiometricEnabled())
                        {
                            authenticateBiometric();
                        }
                        else
                        {
                            // check if password is required
                            boolean passwordRequired =
                                AppContext.getAccount().isPasswordRequired();
                            if (passwordRequired)
                                view.launchView(
                                  ScreenFactory.createUserPasswordScreen());
                            else
                                authenticateWithPassword("");
                        }
                    }
                    else if (flowState == 801)
                        // continue flow without biometric
                        routeFlow(true);
                }
            }
            catch (ControllerException ex)
            {
                view.showAlertDialog(new AlertModel(ex));
            }
            refreshView();
        }
    }

    public abstract void handleEvent(AppEvent event)
        throws ControllerException;

    public abstract boolean isActive();

    /**
     * Stores the lockout end under the same protection kind that getLockoutTime reads.
     */
    public void setLockoutTime(long endLockout)
    {
        boolean passwordProtected = selectedToken == null ? false
            : selectedToken.isPasswordProtected();
        AppContext.getInstance().getRegistry().setLockoutEnd(
          endLockout, passwordProtected);
    }

    /**
     * Delegates to the controller's resume when one is active. Otherwise view state 0 finishes.
     * States 3, 6, 7, 8 and 19 with unfinished activation restart adding an account; online they
     * first discard all devices for single-instance setups, or only the selected one otherwise.
     * States 31 and 45 reset to 0 and resume from context, unless an update is available in state
     * 45.
     */
    public void handleResume()
    {
        try
        {
            if (getCurrentAction() == null)
                switch (view.getCurrentStateValue())
                {
                    case 0:
                        view.finish();
                        break;

                    case 3:
                    case 6:
                    case 7:
                    case 8:
                    case 19:
                        if (!DeviceCapabilities.isActivationCompleted())
                        {
                            if (!DeviceCapabilities.isOfflineActivation())
                            {
                                if (DeviceCapabilities.isSingleInstance())
                                    AppContext.getInstance().getRegistry()
                                        .getDevices().clear();
                                else
                                    AppContext.getInstance().getRegistry()
                                        .remove(selectedToken);
                                AppContext.getInstance().save();
                                // Both the singleton setter and this object's field are cleared,
                                // so the selection is gone even if getInstance returns another
                                // object.
                                AbstractFlowManager
                                    .getInstance().setSelectedToken(null);
                                selectedToken = null;
                            }
                            startAddAccount(
                              DeviceCapabilities.isOfflineActivation());
                        }
                        break;

                    case 31:
                        view.setCurrentState(0);
                        resumeFromContext();
                        break;

                    case 45:
                        if (CustomizationManager.getActiveSettings()
                            .getSettings().getUpdate().isUpdateAvailable())
                            handleEvent(CustomizationManager
                                .getActiveSettings().getSettings().getUpdate().getEvent());
                        else
                        {
                            view.setCurrentState(0);
                            resumeFromContext();
                        }
                        break;
                    case 2:
                        {
                            if (pendingRestart)
                            {
                                currentAction =
                                    new AccountController(
                                      view);
                                getCurrentAction().start();
                                pendingRestart = false;
                            }
                        }
                        break;
                    default:
                        break;
                }
            else
                getCurrentAction().resume();
        }
        catch (ControllerException ex)
        {
            view.showAlertDialog(new AlertModel(ex));
        }
    }

    public void setSelectedToken(RegisteredDevice account)
    {
        selectedToken = account;
    }

    public void setLaunchUri(String uri)
    {
        launchUri = uri;
    }

    public String getLaunchUri()
    {
        return launchUri;
    }

    /**
     * Main dispatcher for screen actions, active only while isActive holds. It stops the idle
     * timer before anything else. Action 802 always resumes from context, even with a controller.
     * With no controller the view state picks the handler; state 0 runs the startup checks and
     * then either the update-check wait screen or resumeFromContext. With a controller, the
     * controller handles the action. Errors become alerts, and the view is refreshed after every
     * handled action.
     */
    public void handleStateAction(int action)
    {
        if (isActive())
        {
            stopIdleTimer();
            try
            {
                if (action == 802)
                {
                    resumeFromContext();
                }
                else if (getCurrentAction() == null)
                {
                    if (view == null)
                        return;
                    switch (view.getCurrentStateValue())
                    {
                        case 0:
                            runStartupChecks(false);

                            if (CustomizationManager.getActiveSettings()
                                .getSettings().isUpdateCheckRequired())
                            {
                                new UpdateCheckController(view).showWaitScreen(
                                  UpdateCheckController.class.getName(),
                                  CustomizationManager.getActiveSettings()
                                      .getSettings().getUpdate()
                                      .getMessage("CheckUpdateMessage")
                                      .getText(),
                                  "CheckUpdateMessage");
                            }
                            else
                            {
                                resumeFromContext();
                            }
                            break;
                        case 1:
                            handleSelectionAction(action);
                            break;

                        case 2:
                            handleMenuAction(action);
                            break;

                        case 3:
                            handleChangePassword(action);
                            break;

                        case 4:
                            returnToIdle();
                            break;

                        case 5:
                            handleConfirmation(action);
                            break;

                        case 14:
                            finishWithIdle();
                            break;

                        case 22:
                            handleServerTime(action);
                            break;

                        case 25:
                            handleTokenChoice(action);
                            break;

                        case 27:
                            handleLanguageChoice(action);
                            break;

                        case 42:
                            restartFlow();
                            break;
                        case 43:
                            finishWithDone();
                            break;
                        case 44:
                            handlePasswordAction(action);
                            break;
                        case 45:
                            resumeFromContext();
                            break;
                        default:
                            break;
                    }
                }
                else
                    getCurrentAction().handleStateAction(action);
            }
            catch (ControllerException ex)
            {
                // A ControllerException with key "CameraPermissionRequired" gets the AlertModel
                // variant with the extra true flag.
                if (ex.getKey() == "CameraPermissionRequired")
                    view.showAlertDialog(
                      new AlertModel(
                          ex, true));
                else
                    view.showAlertDialog(
                      new AlertModel(ex));
            }
            refreshView();
        }
    }

    /**
     * Only the active party's view is replaced; while a controller runs, the manager's own view
     * field keeps its old value.
     */
    public void updateView(FlowHost fh)
    {
        if (currentAction == null)
            view = fh;
        else
            currentAction.setView(fh);
    }

    public void setCurrentAction(BaseController action)
    {
        currentAction = action;
    }

    /**
     * True while context data holds no acquired-geolocation entry.
     */
    public boolean isGeolocationMissing()
    {
        return ContextDataManager.get(
          ContextDataManager.Type.GEOLOCATION_STATUS_ACQUIRED) == null;
    }

    /**
     * Chooses what to resume, in priority order. A pending notification comes first: it is
     * consumed, any stored data fields and action index are cleared, its device is selected, and a
     * controller is matched to its action. Next, a stored signature-backup serial number restarts
     * that response flow. Otherwise the terms are settled, with acceptance recorded at once when
     * it is not required, and setup continues.
     */
    public void resumeFromContext()
        throws ControllerException
    {
        String type;
        Integer actionIndex;

        NotificationModel notificationModel = AppContext.getInstance().getRegistry()
            .getNotifications().getLatest();

        // Read before the branch, but used only when no notification is pending.
        String serialNumber =
            (String)ContextDataManager.retrieve(ContextDataManager.Type.SERIAL_NUMBER,
              ContextDataManager.Origin.UNDEFINED,
              ContextDataManager.FlowStep.SIGNATURE_BACKUP);

        if (NotificationQueue.isPending())
        {
            NotificationQueue.setPending(false);
            NotificationQueue.remove(notificationModel);
            ContextDataManager
                .clear(ContextDataManager.Type.DATA_FIELDS);
            ContextDataManager
                .clear(ContextDataManager.Type.ACTION_INDEX);

            serialNumber = notificationModel.getSerialNumber();

            type = notificationModel.getActionType();

            String productKey = notificationModel.getProductKey();
            selectedToken = AppContext
                .findDevice(serialNumber);

            MessageCatalog target = null;

            // search for the matching transaction or device
            for (MessageCatalog candidate : CustomizationManager.getActiveSettings()
                .getPushSettings().getTargets())
            {
                // Transaction targets match on the notification action type and device targets on
                // the product key; the first match wins. If nothing matches, target stays
                // null and goes down the device branch with a null action.
                if (candidate instanceof TransactionAction
                    && ((TransactionAction)candidate).getId().compareTo(type) == 0
                    || candidate instanceof DeviceAction
                    && ((DeviceAction)candidate).getId()
                        .compareTo(productKey) == 0)
                {
                    target = candidate;
                    break;
                }
            }
            if (target instanceof TransactionAction)
            {
                currentAction = new TransactionController(
                  (TransactionAction)target, view);
            }
            else
            {
                DeviceController deviceController =
                    new DeviceController(view,
                      (DeviceAction)target);

                // Even when no target matched and the action is null, the device controller is
                // prepared from the notification and given its payload and product key before it
                // starts.
                deviceController.prepareFromNotification();

                deviceController.setNotificationData(notificationModel.getPayload());
                deviceController.setProductKey(productKey);
                currentAction = deviceController;
            }
            getCurrentAction().start();
        }
        else if (serialNumber != null)
        {
            selectedToken =
                AppContext
                    .findDevice(serialNumber);
            // grab saved action
            actionIndex = Integer.parseInt((String)ContextDataManager.retrieve(
              ContextDataManager.Type.ACTION_INDEX,
              ContextDataManager.Origin.UNDEFINED,
              ContextDataManager.FlowStep.SIGNATURE_BACKUP));

            currentAction =
                new ResponseFlowController(view, actionIndex);
            getCurrentAction().start();
        }
        else
        {
            if (!CustomizationManager.getActiveSettings().getTermsSettings()
                .isAcceptanceRequired()
                && !AppContext.getInstance().getRegistry().isTermsAccepted())
            {
                AppContext.getInstance().getRegistry().setTermsAccepted(true);
                AppContext.getInstance().save();
            }
            if (CustomizationManager.getActiveSettings().getTermsSettings()
                .isAcceptanceRequired()
                && !AppContext.getInstance().getRegistry().isTermsAccepted())
                view.launchView(
                  ScreenFactory.createTimestampScreen());
            else
                proceedAfterSetup();
        }
    }

    /**
     * Clears queued notifications and shows the home screen without running the default action.
     */
    public void restartSession() throws ControllerException
    {
        NotificationQueue.reset();
        startFlow(false);
    }

    /**
     * Polls once a second until its flag is set or the idle seconds reach the configured timeout.
     * Integer division truncates, so with a 60-second timeout 59.9 s still counts as 59 and the
     * loop ends within about 61 s. On timeout it calls handleStateAction(0) from this thread. With
     * no active settings, or a timeout of 0, the loop is skipped and the call happens at once.
     */
    private class IdleTimer extends Thread
    {

        /**
         * Volatile because touch writes it from another thread while run reads it here.
         */
        private volatile long lastActivity;
        /**
         * A separate flag, because the overridden interrupt never signals the thread itself; the
         * sleeping loop notices the flag at its next check.
         */
        private volatile boolean interrupted = false;

        public void touch()
        {
            lastActivity = System.currentTimeMillis();
            SessionCounter.reset();
        }

        @Override
        public void interrupt()
        {
            interrupted = true;
        }

        @Override
        public void run()
        {
            try
            {
                if (CustomizationManager.getActiveSettings() != null)
                {
                    int timeoutSeconds =
                        CustomizationManager.getActiveSettings().getSettings()
                            .getIdleTimeout().getSeconds();
                    touch();
                    while (!interrupted && ((System.currentTimeMillis()
                        - lastActivity) / 1000L) < timeoutSeconds)
                    {
                        Thread.sleep(1000);
                    }
                }
            }
            catch (InterruptedException e)
            {
                // Since interrupt() is overridden, this is reached only through some other
                // interruption; with the flag unset it still counts as a timeout.
                if (interrupted == false)
                {
                    handleStateAction(0);
                    return;
                }
            }
            if (interrupted == false)
                handleStateAction(0);
        }

    }

}
