package com.cyvevex.dp4mobile.common.models.screens;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import com.cyvevex.dp4mobile.common.managers.PinManager;
import com.cyvevex.dp4mobile.common.managers.controllers.BaseController;
import com.cyvevex.dp4mobile.common.models.customization.activation.ActivationContext;
import com.cyvevex.dp4mobile.common.models.customization.activation.ActivationListScreen;
import com.cyvevex.dp4mobile.common.models.customization.items.InfoItem;
import com.cyvevex.dp4mobile.common.models.customization.items.Separator;
import com.cyvevex.dp4mobile.common.models.customization.menu.MainMenu;
import com.cyvevex.dp4mobile.common.models.customization.transactions.Transaction;
import com.cyvevex.dp4mobile.common.models.profile.transactions.DataFieldDefinition;
import com.cyvevex.dp4mobile.common.models.registry.RegisteredDevice;
import com.cyvevex.dp4mobile.common.models.settings.actions.ActionSettings;
import com.cyvevex.dp4mobile.common.models.settings.actions.DeviceAction;
import com.cyvevex.dp4mobile.common.models.settings.actions.TransactionAction;
import com.cyvevex.dp4mobile.common.models.settings.general.GeneralSettings;
import com.cyvevex.dp4mobile.common.models.xml.CustomizationSettings;
import com.cyvevex.dp4mobile.common.utils.UserAccount;

import java.util.List;

/**
 * What the device, the selected account and the customization allow, as the screens and flows ask
 * it. Each answer is computed when asked from the platform (through the installed
 * {@link PinManager}), the selected account's token data, the registry, the session's context data
 * and the active settings; none throws.
 */
public final class DeviceCapabilities
{
    /**
     * Only static queries are offered, so no instance is ever created.
     */
    private DeviceCapabilities()
    {
    }

    // Biometrics and protection

    /**
     * @return the biometric sensor the user can authenticate with: 0 fingerprint, 1 face, other
     *         none
     */
    public static int getBiometricType()
    {
        return PinManager.getInstance().getBiometricType();
    }

    /**
     * @return true when a sensor is usable and biometric unlock is on for the selected account
     */
    public static boolean isBiometricEnabled()
    {
        int type = getBiometricType();
        RegisteredDevice token = selectedToken();
        // Sensor types other than 0 and 1 count as none, so the token's stored biometric flag
        // alone never enables unlock. With no selected token this is false.
        return (type == 0 || type == 1) && token != null && token.isBiometricEnabled();
    }

    /**
     * @return true once biometric unlock was proposed (it is proposed once)
     */
    public static boolean isBiometricProposalSkipped()
    {
        return AppContext.getInstance().getRegistry().isBiometricProposed();
    }

    /**
     * @return true when the selected account's PIN was not moved to the biometric credential yet
     */
    public static boolean isPinMigrationEnabled()
    {
        RegisteredDevice token = selectedToken();
        // With no selected token this is false, so no migration is offered before an account is
        // chosen.
        return token != null && !token.isPinMigrated();
    }

    /**
     * @return true when the password is saved as the biometric credential after a change: when
     *         biometric unlock is on
     */
    public static boolean isPasswordSavingEnabled()
    {
        return isBiometricEnabled();
    }

    /**
     * @return true when the platform keeps keys in hardware-backed storage
     */
    public static boolean isStrongProtectionSupported()
    {
        return PinManager.getInstance().isStrongProtectionSupported();
    }

    /**
     * The user must type the password: the account requires one and biometrics are off (otherwise
     * a biometric check, or the session PIN it gave, supplies it).
     */
    public static boolean hasSetupPending()
    {
        // Example: a password is required and biometrics are off, so this is true. Turning
        // biometrics on makes it false. With no account selected, isPasswordRequired is false, so
        // this is false too.
        return isPasswordRequired() && !isBiometricEnabled();
    }

    /**
     * @return true when the user is signed in without typing the password again
     */
    public static boolean isAutoLogin()
    {
        // This is the exact negation of hasSetupPending. With no account selected it therefore
        // reports auto login.
        return !hasSetupPending();
    }

    // Password policy

    /**
     * @return true when the selected account has a password
     */
    public static boolean isPasswordRequired()
    {
        UserAccount account = AppContext.getAccount();
        return account != null && account.isPasswordRequired();
    }

    /**
     * @return true when the password policy allows digits only
     */
    public static boolean isPasswordNumeric()
    {
        // policy() falls back to the settings' static vector when no account is selected, so this
        // answer is available before any activation.
        return policy().isPasswordNumeric();
    }

    /**
     * @return true when a new password may hold digits only (same policy)
     */
    public static boolean isNewPasswordNumeric()
    {
        return isPasswordNumeric();
    }

    public static boolean isPasswordConfirmationRequired()
    {
        GeneralSettings general = general();
        return general != null && general.isPasswordConfirmationRequired();
    }

    public static boolean isPasswordCreationSkipped()
    {
        GeneralSettings general = general();
        return general != null && general.isPasswordCreationSkipped();
    }

    // Accounts

    /**
     * @return true when several accounts (users) may be activated
     */
    public static boolean isMultiAccountEnabled()
    {
        ActivationListScreen activation = activationList();
        return activation != null && activation.isMultiUserEnabled();
    }

    /**
     * @return true when one account only is kept
     */
    public static boolean isSingleInstance()
    {
        // This is also true while no settings are loaded, because isMultiAccountEnabled is then
        // false.
        return !isMultiAccountEnabled();
    }

    public static boolean isMultiDevice()
    {
        GeneralSettings general = general();
        return general != null && general.isMultiDeviceEnabled();
    }

    /**
     * @return true when the user chooses the account on the account screen
     */
    public static boolean isTokenChoiceEnabled()
    {
        GeneralSettings general = general();
        return general != null && general.isTokenChoiceEnabled();
    }

    public static boolean isOfflineActivation()
    {
        GeneralSettings general = general();
        return general != null && general.isOfflineActivationEnabled();
    }

    /**
     * @return the number of registered accounts
     */
    public static int getInstanceCount()
    {
        // Counts every registered device, activated or not. An empty registry gives 0.
        return AppContext.getInstance().getRegistry().getDevices().size();
    }

    /**
     * @return true when accounts are registered
     */
    public static boolean hasTokens()
    {
        return getInstanceCount() > 0;
    }

    /**
     * @return true when the accounts are chosen on the account screen
     */
    public static boolean hasInstances()
    {
        return isTokenChoiceEnabled();
    }

    /**
     * @return true when an account's activation is pending
     */
    public static boolean hasPendingActivation()
    {
        // Any non-null default device in the registry counts as a pending activation.
        return AppContext.getInstance().getRegistry().getDefaultDevice() != null;
    }

    /**
     * @return true when another account may be added: several are allowed, or there is none yet
     */
    public static boolean canAddInstance()
    {
        // Example: with a single-account customization, one registered account gives false and
        // zero accounts give true.
        return isMultiAccountEnabled() || getInstanceCount() == 0;
    }

    /**
     * @param account an account read from the settings' static vector
     * @return true when it has the crypto application of the first activation entry's signature
     */
    public static boolean hasValidApplicationIndex(UserAccount account)
    {
        // The account is consulted only once an index exists. With no settings, no entries, or a
        // first entry without a signature, this is false.
        Integer index = firstSignatureApplication();
        return index != null && account.getCryptoApplication(index) != null;
    }

    /**
     * @return true when the selected account is activated
     */
    public static boolean isActivationCompleted()
    {
        UserAccount account = AppContext.getAccount();
        return account != null && account.isActivated();
    }

    /**
     * @return true when the selected account was activated before (its token data is kept)
     */
    public static boolean isReactivation()
    {
        UserAccount account = AppContext.getAccount();
        return account != null && !account.isFirstActivation();
    }

    /**
     * @return true when an activation may be cancelled back to an activated account
     */
    public static boolean canCancel()
    {
        // Stops at the first activated device. An empty registry gives false.
        for (RegisteredDevice device : AppContext.getInstance().getRegistry().getDevices())
            if (AppContext.getAccount(device).isActivated())
                return true;
        return false;
    }

    /**
     * @return true when the running activation was started with an account to return to (from
     *         the options menu)
     */
    public static boolean isActivationFromMenu()
    {
        Object action = AbstractFlowManager.getInstance().getCurrentAction();
        // The instanceof test also rejects a null current action.
        return action instanceof BaseController && ((BaseController) action).selectedToken != null;
    }

    /**
     * @return true when the activation asks for a user identifier: several users are activated
     */
    public static boolean isUserIdentifierRequired()
    {
        return isMultiAccountEnabled();
    }

    /**
     * @return true when the activation includes a signature (signature flows are configured)
     */
    public static boolean isSignatureActivation()
    {
        ActivationListScreen activation = activationList();
        return activation != null && !activation.getSignatureFlows().isEmpty();
    }

    /**
     * @return true when the signature's crypto application (the first activation entry's) takes a
     *         challenge: it has a data field
     */
    public static boolean isChallengeRequired()
    {
        Integer index = firstSignatureApplication();
        // With no signature on the first entry, no challenge is asked.
        if (index == null)
            return false;
        // The lookup goes through policy(), so it works before an account is selected.
        sdk.core.otp.generation.model.CryptoApplications.CryptoApplicationInfo application =
            policy().getCryptoApplication(index);
        return application != null && application.getDataFieldCount() > 0;
    }

    public static int getActivationCodeLength()
    {
        GeneralSettings general = general();
        // Returns 0 while no settings are loaded.
        return general == null ? 0 : general.getActivationCodeLength();
    }

    /**
     * @param item  an activation entry
     * @param items the activation entries it is listed with
     * @return true when the entry's signature needs a crypto application the token type lacks
     */
    public static boolean isActivationItemHidden(ActivationContext item, List<?> items)
    {
        // Entries without a signature request are always shown.
        if (item.getSignatureRequest() == null)
            return false;
        // The lookup goes through policy(), so entries are filtered even before an account is
        // selected.
        return policy().getCryptoApplication(item.getSignatureRequest().getCryptoApplicationIndex()) == null;
    }

    // Home and menu

    /**
     * @return true when the home screen is skipped for the default action
     */
    public static boolean isQuickLaunchEnabled()
    {
        ActionSettings actions = actions();
        // This is false while no action settings are loaded.
        return actions != null && !com.cyvevex.digipass.sdk.utils.utilities.b_2.v(actions.getDefaultActionId());
    }

    public static boolean isHomeMenuForced()
    {
        GeneralSettings general = general();
        return general != null && general.isHomeMenuForced();
    }

    /**
     * @return true when the home screen shows a text (a separator line)
     */
    public static boolean hasHomeMessage()
    {
        return homeHas(Separator.class);
    }

    /**
     * @return true when the home screen offers more than actions: the menu shortcut or info pages
     */
    public static boolean hasHomeOptions()
    {
        return isMainMenuShortcutEnabled() || homeHas(InfoItem.class);
    }

    /**
     * @return true when the options menu has entries
     */
    public static boolean isMainMenuEnabled()
    {
        MainMenu menu = mainMenu();
        return menu != null && !menu.getItems().isEmpty();
    }

    /**
     * @return true when screens show the "main menu" entry: the menu has entries and an item text
     */
    public static boolean isMainMenuShortcutEnabled()
    {
        // Short-circuiting means getMenuItem is reached only after isMainMenuEnabled has found a
        // menu with entries.
        return isMainMenuEnabled() && mainMenu().getMenuItem() != null;
    }

    /**
     * @return true when Back on the home screen leads back to the account choice
     */
    public static boolean canGoBack()
    {
        return isTokenChoiceEnabled();
    }

    /**
     * @return true when the home screen offers one action only
     */
    public static boolean isSingleOperation()
    {
        ActionSettings actions = actions();
        if (actions == null)
            return false;
        int count = 0;
        // Only Transaction, TransactionAction and DeviceAction items count; separators and info
        // items do not. Example: one Transaction with two Separators gives true, and no actions at
        // all gives false.
        for (Object item : actions.getItems())
            if (item instanceof Transaction || item instanceof TransactionAction || item instanceof DeviceAction)
                count++;
        return count == 1;
    }

    /**
     * @return true when the stored-result (active transaction) entry applies: an activated
     *         account is selected
     */
    public static boolean isActiveTransactionEnabled()
    {
        return isActivationCompleted();
    }

    /**
     * @return true when the account entry (menu id 13) applies: an activated account is selected
     */
    public static boolean isDiagnosticsEnabled()
    {
        return isActivationCompleted();
    }

    /**
     * @return true while the selected account is locked out
     */
    public static boolean isRestrictedMode()
    {
        return AbstractFlowManager.getInstance().isLocked();
    }

    public static boolean isHostCodeHidden()
    {
        GeneralSettings general = general();
        return general != null && general.isHostCodeHidden();
    }

    /**
     * @return true when pushed requests are fetched on arrival: push targets are configured, or no
     *         settings are loaded yet (a start by a notification: the pull in state 0 runs the start)
     */
    public static boolean isPullDownEnabled()
    {
        CustomizationSettings settings = CustomizationManager.getActiveSettings();
        // && binds tighter than ||. Null settings give true; otherwise push settings must exist
        // and have at least one target.
        return settings == null || settings.getPushSettings() != null
            && !settings.getPushSettings().getTargets().isEmpty();
    }

    /**
     * @return true when the idle timeout has a positive number of seconds
     */
    public static boolean isIdleTimeoutEnabled()
    {
        GeneralSettings general = general();
        // A missing timeout, or zero or negative seconds, leaves the timeout off.
        return general != null && general.getIdleTimeout() != null && general.getIdleTimeout().getSeconds() > 0;
    }

    // Actions

    /**
     * @return true when device actions are configured and an account is selected
     */
    public static boolean isDeviceActionAvailable()
    {
        // The account check comes first; with no selected token the action items are not scanned.
        return selectedToken() != null && homeHas(DeviceAction.class);
    }

    /**
     * @return true when the selected account has the transaction's crypto application
     */
    public static boolean isResponseActionAvailable(Transaction transaction)
    {
        UserAccount account = AppContext.getAccount();
        // With no selected account this is false, whatever the transaction needs.
        return account != null && account.getCryptoApplication(transaction.getApplicationName()) != null;
    }

    /**
     * @return true when the selected account has the transaction list's crypto application
     */
    public static boolean isTransactionActionAvailable(TransactionAction transaction)
    {
        UserAccount account = AppContext.getAccount();
        // The serial number is the key used for the crypto application lookup. With no account
        // this is false.
        return account != null && account.getCryptoApplication(transaction.getSerialNumber()) != null;
    }

    public static boolean isPinAtStart()
    {
        GeneralSettings general = general();
        return general != null && general.isPinAtStart();
    }

    // Response flow

    /**
     * @return true when some data field is scanned (source 1)
     */
    public static boolean usesScanner(Transaction transaction)
    {
        return hasSource(transaction, 1);
    }

    /**
     * @return true when some data field is typed in (source 0)
     */
    public static boolean requiresDataFieldEntry(Transaction transaction)
    {
        return hasSource(transaction, 0);
    }

    /**
     * @return true when every data field is generated (neither typed nor scanned)
     */
    public static boolean usesAutoFill(Transaction transaction)
    {
        DataFieldDefinition[] definitions = transaction.getDataFieldDefinitions();
        // A null or empty definition list gives false, so a transaction without fields is never
        // reported as auto-filled.
        if (definitions == null || definitions.length == 0)
            return false;
        for (DataFieldDefinition definition : definitions)
            if (definition.getSource() == 0 || definition.getSource() == 1)
                return false;
        return true;
    }

    /**
     * @return true when data field j is not shown on the entry screen: it is generated, or not
     *         defined
     */
    public static boolean isDataFieldHidden(UserAccount account, Transaction transaction, int j)
    {
        DataFieldDefinition[] definitions = transaction.getDataFieldDefinitions();
        // An index j at or past the end counts as hidden, so callers may loop beyond the defined
        // fields without an index error.
        if (definitions == null || j >= definitions.length)
            return true;
        int source = definitions[j].getSource();
        return source != 0 && source != 1;
    }

    /**
     * @return true when the data-field screen is shown before signing although no field is typed:
     *         the user must type the password, which that screen asks for
     */
    public static boolean isDataFieldReviewEnabled()
    {
        return hasSetupPending();
    }

    /**
     * @return true when the data fields came with the launch URI
     */
    public static boolean isAutoLaunch()
    {
        // Only data fields whose origin is AUTOLAUNCH count; the same fields from other origins do
        // not.
        return ContextDataManager.getDataFromOrigin(ContextDataManager.Type.DATA_FIELDS,
          ContextDataManager.Origin.AUTOLAUNCH) != null;
    }

    /**
     * @return true when the app was started from a URI
     */
    public static boolean isDeepLink()
    {
        return AbstractFlowManager.getInstance().getLaunchUri() != null;
    }

    /**
     * @return true when the flow was launched without the home screen (from a URI)
     */
    public static boolean isDirectLaunch()
    {
        return isDeepLink() || isAutoLaunch();
    }

    /**
     * @return true when the flow has the home screen behind it
     */
    public static boolean hasPreviousScreen()
    {
        return !isDirectLaunch();
    }

    public static boolean isBackNavigationEnabled()
    {
        GeneralSettings general = general();
        return general != null && general.isBackNavigationEnabled();
    }

    public static boolean isResponseBackEnabled()
    {
        GeneralSettings general = general();
        return general != null && general.isResponseBackEnabled();
    }

    // Helpers

    private static RegisteredDevice selectedToken()
    {
        return AbstractFlowManager.getInstance().getSelectedToken();
    }

    private static CustomizationSettings settings()
    {
        return CustomizationManager.getActiveSettings();
    }

    /**
     * Null while no settings are active. Every caller turns that into false, or 0 for the code
     * length.
     */
    private static GeneralSettings general()
    {
        CustomizationSettings settings = settings();
        return settings == null ? null : settings.getSettings();
    }

    private static ActionSettings actions()
    {
        CustomizationSettings settings = settings();
        return settings == null ? null : settings.getActions();
    }

    private static MainMenu mainMenu()
    {
        CustomizationSettings settings = settings();
        return settings == null ? null : settings.getMainMenu();
    }

    private static ActivationListScreen activationList()
    {
        CustomizationSettings settings = settings();
        return settings == null ? null : settings.getActivationListScreen();
    }

    /**
     * The account whose static vector gives the policy: the selected account, or, with none
     * selected, the one the settings' static vector describes (the same for every account).
     */
    private static UserAccount policy()
    {
        UserAccount account = AppContext.getAccount();
        // A new UserAccount is built on each call while no account is selected.
        return account != null ? account : new UserAccount(AppContext.settingsStaticVector());
    }

    /**
     * @return the crypto application index of the first activation entry's signature, null when
     *         there is none
     */
    private static Integer firstSignatureApplication()
    {
        ActivationListScreen activation = activationList();
        if (activation == null)
            return null;
        List<ActivationContext> items = activation.getActivationItems();
        // Only the first activation entry is consulted. An empty list or a missing signature gives
        // null.
        if (items.isEmpty() || items.get(0).getSignatureRequest() == null)
            return null;
        return items.get(0).getSignatureRequest().getCryptoApplicationIndex();
    }

    private static boolean homeHas(Class<?> type)
    {
        ActionSettings actions = actions();
        if (actions == null)
            return false;
        // isInstance also matches subclasses. With no action settings, homeHas is false.
        for (Object item : actions.getItems())
            if (type.isInstance(item))
                return true;
        return false;
    }

    private static boolean hasSource(Transaction transaction, int source)
    {
        DataFieldDefinition[] definitions = transaction.getDataFieldDefinitions();
        // Null definitions give false for every source.
        if (definitions == null)
            return false;
        for (DataFieldDefinition definition : definitions)
            if (definition.getSource() == source)
                return true;
        return false;
    }
}
