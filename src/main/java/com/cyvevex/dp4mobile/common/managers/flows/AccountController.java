package com.cyvevex.dp4mobile.common.managers.flows;

import app.flow.FlowHost;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import com.cyvevex.dp4mobile.common.managers.FlowOperations;
import com.cyvevex.dp4mobile.common.managers.ResponseProcessor;
import com.cyvevex.dp4mobile.common.managers.controllers.BaseController;
import com.cyvevex.dp4mobile.common.managers.tasks.BackgroundTask;
import com.cyvevex.dp4mobile.common.models.customization.activation.ActivationContext;
import com.cyvevex.dp4mobile.common.models.customization.activation.ActivationListScreen;
import com.cyvevex.dp4mobile.common.models.customization.activation.ActivationScreen;
import com.cyvevex.dp4mobile.common.models.customization.activation.SignatureRequest;
import com.cyvevex.dp4mobile.common.models.customization.text.MessageCatalog;
import com.cyvevex.dp4mobile.common.models.registry.RegisteredDevice;
import com.cyvevex.dp4mobile.common.models.screens.DeviceCapabilities;
import com.cyvevex.dp4mobile.common.models.screens.ScreenFactory;
import com.cyvevex.dp4mobile.common.models.screens.items.AlertModel;
import com.cyvevex.dp4mobile.common.utils.PlaceholderUtils;
import com.cyvevex.dp4mobile.common.utils.UserAccount;

import com.cyvevex.digipass.sdk.utils.utilities.b_2;

import digipass.wrapper.core.api.DigipassWrapper;
import digipass.wrapper.core.api.results.AuthResponse;

import java.util.Properties;

/**
 * Adds (or completes) an account: picks an activation entry of the settings and activates the token
 * on the device from a serial number and activation code, entered on the offline form when
 * {@link #offline} is set, otherwise answered by the server for the online form's identifier.
 *
 * <p>States: 21 activation list (1000+i picks entry i), 16 offline information, 9 activation form,
 * 11 online information, 10 online form, 12 password and user identifier of an online activation,
 * 23 signature result of a signature activation. Action 0 before the activation drops the account
 * being added ({@link AbstractFlowManager#removeAccount}), returning to {@link #selectedToken}.</p>
 */
public class AccountController extends BaseController
{
    /** The activation entry chosen. */
    private ActivationContext context;

    /** The device being activated. */
    private RegisteredDevice device;

    /** The serial number and activation code the server answered for the online form. */
    private String serialNumber;

    private String activationCode;

    public AccountController(FlowHost host)
    {
        super(host);
    }

    @Override
    protected void startAuthentication() throws ControllerException
    {
        AbstractFlowManager manager = AbstractFlowManager.getInstance();
        // an incomplete account already selected is completed; otherwise a new one is added
        if (manager.getSelectedToken() == null || manager.getSelectedToken() == selectedToken)
            manager.setSelectedToken(AppContext.getInstance().newDevice());
        device = manager.getSelectedToken();
        // the static vector is the settings' one, shared by every account; the form reads its
        // password policy
        device.setStaticVector(AppContext.settingsStaticVector());

        // A single entry skips the list and goes straight to its form.
        if (activationList().getActivationItems().size() == 1)
            showForm(activationList().getActivationItems().get(0));
        else
            host.launchView(ScreenFactory.createActivationListScreen());
    }

    @Override
    public void onActionResult(int action)
    {
        try
        {
            int state = host.getCurrentStateValue();
            // after the activation the new account stays, whatever the answer
            if (state == 23)
            {
                finish();
                return;
            }
            if (action == 0)
            {
                reset();
                AbstractFlowManager.getInstance().removeAccount(selectedToken, host);
                return;
            }
            switch (state)
            {
                case 21:
                    // action items (2000+) and info items (3000+) lead nowhere in this flow
                    if (action >= 1000 && action < 2000)
                        showForm(activationList().getActivationItems().get(action - 1000));
                    break;
                case 16:
                    if (action == 17)
                        host.launchView(ScreenFactory.createOfflineActivationScreen(context));
                    break;
                case 9:
                    if (action == 17)
                        activate(host.getInputValue(9), host.getInputValue(3));
                    break;
                case 11:
                    if (action == 17)
                        host.launchView(
                            ScreenFactory.createOnlineActivationScreen(context.getActivationScreen()));
                    break;
                case 10:
                    if (action == 17)
                        requestActivation();
                    break;
                case 12:
                    if (action == 17)
                        activate(serialNumber, activationCode);
                    break;
                default:
                    break;
            }
        }
        catch (ControllerException e)
        {
            host.showAlertDialog(new AlertModel(e));
        }
    }

    private static ActivationListScreen activationList()
    {
        return CustomizationManager.getActiveSettings().getActivationListScreen();
    }

    /**
     * The offline form (the online one when not {@link #offline}), after its information page when
     * the entry names one.
     */
    private void showForm(ActivationContext chosen)
    {
        context = chosen;
        // Order of checks: online info page, online form, offline info page, offline form. An info
        // page id of 0 or less means no page.
        if (!offline && context.getActivationScreen().getOnlineSettings().getInfoPageId() > 0)
            host.launchView(ScreenFactory.createOnlineActivationInfoScreen(context));
        else if (!offline)
            host.launchView(ScreenFactory.createOnlineActivationScreen(context.getActivationScreen()));
        else if (context.getActivationScreen().getOfflineSettings().getInfoPageId() > 0)
            host.launchView(ScreenFactory.createOfflineActivationInfoScreen(context));
        else
            host.launchView(ScreenFactory.createOfflineActivationScreen(context));
    }

    /**
     * Sends the online form's inputs (7 identifier, 6 authorization code, 5 activation password, each
     * when shown) to the server behind a wait dialog. The server answers the serial number and
     * activation code of the identifier, which becomes the account's registration identifier; the
     * password and user identifier are then asked (state 12) where the settings want them.
     */
    private void requestActivation() throws ControllerException
    {
        final String identifier = host.getInputValue(7);
        final String authorizationCode = host.getInputValue(6);
        final String activationPassword = host.getInputValue(5);
        // refused as the offline activation refuses an empty serial number or activation code
        for (String value : new String[] { identifier, authorizationCode, activationPassword })
            if ("".equals(value))
                throw refusal("-4000");
        BackgroundTask task = new BackgroundTask(host)
        {
            @Override
            protected Properties run() throws Exception
            {
                // The request runs inside run(); its reply is handled in done().
                return post("/activate", "identifier", identifier, "authorizationCode", authorizationCode,
                    "activationPassword", activationPassword);
            }

            @Override
            protected void done(Properties reply) throws ControllerException
            {
                // Any status other than "OK" is refused with that status as the code. A missing
                // status gives the code "null".
                if (!"OK".equals(reply.getProperty("status")))
                    throw refusal(String.valueOf(reply.getProperty("status")));
                serialNumber = reply.getProperty("serial");
                activationCode = reply.getProperty("activationCode");
                device.setRegistrationIdentifier(identifier);
                UserAccount account = AppContext.getAccount();
                // When neither a password nor a user identifier is needed, the activation runs
                // directly and state 12 is skipped.
                if (account.isPasswordCreationRequired() || DeviceCapabilities.isUserIdentifierRequired())
                    host.launchView(ScreenFactory.createActivationUserScreen(context, null,
                        account.isPasswordCreationRequired(), account.getPasswordMaxLength(), true));
                else
                    activate(serialNumber, activationCode);
            }
        };
        String key = "OnlineActivationWaitMessage";
        // The message key is passed with its text.
        task.showWaitScreen(AccountController.class.getName(),
            context.getActivationScreen().getMessage(key).getText(), key);
    }

    /** The activation screen's "InternalError" text with the code. */
    private ControllerException refusal(String code)
    {
        return new ControllerException("InternalError", PlaceholderUtils.replace(
            context.getActivationScreen().getError("InternalError").getText(), "%_ErrorCode_%", code));
    }

    /**
     * Activates the token with the serial number and activation code (the offline form's inputs 9
     * and 3, or the server's answer) and the inputs 2/14 password, 4 user, 11 challenge.
     */
    private void activate(String serial, String code) throws ControllerException
    {
        ActivationScreen screen = context.getActivationScreen();
        MessageCatalog passwordTexts = context.getActivationStep();
        UserAccount account = AppContext.getAccount();

        // a reactivation shows the serial number without its first 3 characters
        if (!account.isFirstActivation() && serial != null && account.getSerialNumber() != null
            && account.getSerialNumber().endsWith(serial))
            serial = account.getSerialNumber();
        String password = host.getInputValue(2);
        String confirmation = host.getInputValue(14);
        // A null password (field not shown) skips these checks; the token is activated without one
        // and marked as not password protected.
        if (password != null)
        {
            if (confirmation != null && !confirmation.equals(password))
                throw new ControllerException("PasswordConfirmationMismatch",
                    passwordTexts.getError("PasswordConfirmationMismatch").getText());
            if (password.isEmpty())
                throw new ControllerException("PasswordEmpty", passwordTexts.getError("PasswordEmpty").getText());
            FlowOperations.validatePasswordCharacters(password, "PasswordCharactersNotAlphanumeric",
                "PasswordCharactersNotNumeric", passwordTexts);
        }

        // The counters are stored and the account is saved only after processResult returns.
        AuthResponse response = DigipassWrapper.activate(device.getStaticVector(), serial, code, password);
        ResponseProcessor.processResult(screen, response, true, 0, (byte) 0);
        device.setDynamicVector(response.getCounters());
        String userIdentifier = host.getInputValue(4);
        if (!b_2.v(userIdentifier))
            device.setUserIdentifier(userIdentifier);
        // An existing name is kept when an incomplete account is completed; a new account is named
        // after its serial number.
        if (device.getName() == null)
            device.setName(serial);
        device.setPasswordProtected(password != null);
        // Saved before the signature result is shown, so the new account stays however the result
        // screen is left.
        AppContext.getInstance().save();

        if (DeviceCapabilities.isSignatureActivation() && DeviceCapabilities.isChallengeRequired())
        {
            // a signature activation answers the challenge with the new token at once
            SignatureRequest request = context.getSignatureRequest();
            // The challenge (input 11) is the only data field. The password is passed as well when
            // it was entered.
            String otp = ResponseProcessor.buildResponse(request, request.getCryptoApplicationIndex(), password,
                new String[] { host.getInputValue(11) }, password != null).getMessage();
            host.launchView(ScreenFactory.createSignatureResultScreen(request, otp, null));
        }
        else
            finish();
    }

    /** Leaves the flow with the new account selected. */
    private void finish() throws ControllerException
    {
        reset();
        AbstractFlowManager.getInstance().navigateHome();
    }
}
