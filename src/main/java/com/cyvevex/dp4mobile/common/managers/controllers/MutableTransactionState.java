package com.cyvevex.dp4mobile.common.managers.controllers;

import app.flow.FlowHost;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.exceptions.FakeException;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import com.cyvevex.dp4mobile.common.managers.DeviceInfoProvider;
import com.cyvevex.dp4mobile.common.managers.operations.DigipassOperations;
import com.cyvevex.dp4mobile.common.models.customization.activation.MultiDeviceActivationScreen;
import com.cyvevex.dp4mobile.common.models.customization.activation.SignatureRequest;
import com.cyvevex.dp4mobile.common.models.screens.DeviceCapabilities;
import com.cyvevex.dp4mobile.common.models.screens.ScreenFactory;
import com.cyvevex.dp4mobile.common.models.screens.items.AlertModel;
import com.cyvevex.dp4mobile.common.models.settings.activation.SignatureFlow;
import com.cyvevex.dp4mobile.common.models.xml.templates.ResponseTemplate;

/**
 * The multi-device flow: adding an account on a multi-device licence (shows this device's code)
 * and signing a signature request with the selected account.
 *
 * <p>States: 36 multi-device information, 35 device code, 37 password / challenge of a signature,
 * 23 signature result.</p>
 */
public class MutableTransactionState extends BaseController
{
    /** Set when the last authentication of a signature failed (see DigipassOperations). */
    public boolean failed;

    /** The settings' signature flow of the signature request being handled. */
    public SignatureFlow signatureFlow;

    /** The signature request's message model, unlocked by the authentication. */
    private com.cyvevex.digipass.sdk.models.a_2 digipass;

    /** The filled response of the signature, handed on when the result is left. */
    private ResponseTemplate response;

    public MutableTransactionState(FlowHost host)
    {
        super(host);
    }

    /** Adding an account: the licence information page if any, then this device's code. */
    @Override
    protected void startAuthentication() throws ControllerException
    {
        MultiDeviceActivationScreen screen = multiDeviceScreen();
        // An info page id of 0 or less means there is no page, and the device code is shown at
        // once.
        if (screen.getSettings().getInfoPageId() > 0)
            host.launchView(ScreenFactory.createMultiDeviceInfoScreen(screen));
        else
            showDeviceCode();
    }

    /**
     * Starts a signature of {@link #signatureFlow} over the request model: asks the password (and
     * challenge, user identifier where the settings want them).
     *
     * @param action the action that brought the request (not used)
     * @param dp     the request's message model
     */
    public void startSignature(int action, com.cyvevex.digipass.sdk.models.a_2 dp)
    {
        // Kept for sign(). signatureFlow must already be set: it is read here and again when
        // signing.
        digipass = dp;
        host.launchView(ScreenFactory.createActivationPasswordScreen(signatureFlow.getActivationStep(),
            signatureRequest(), DeviceCapabilities.isPasswordRequired(), DeviceCapabilities.isChallengeRequired(),
            DeviceCapabilities.isUserIdentifierRequired()));
    }

    @Override
    public void onActionResult(int action)
    {
        try
        {
            // In states 36 and 35, action 0 drops the account being added and returns to
            // selectedToken; any other action moves on.
            switch (host.getCurrentStateValue())
            {
                case 36:
                    if (action == 0)
                        cancelAccount();
                    else
                        showDeviceCode();
                    break;
                case 35:
                    if (action == 0)
                        cancelAccount();
                    else
                    {
                        // the account comes with the signature request the code is registered for
                        reset();
                        AbstractFlowManager.getInstance().navigateHome();
                    }
                    break;
                // Only 17 and 0 are handled here; any other action leaves the password screen as
                // it is.
                case 37:
                    if (action == 17)
                        sign();
                    else if (action == 0)
                    {
                        reset();
                        AbstractFlowManager.getInstance().showDone();
                    }
                    break;
                case 23:
                    // Any action on the result hands the kept response on. The controller detaches
                    // first.
                    reset();
                    AbstractFlowManager.getInstance().displayResponse(response);
                    break;
                default:
                    break;
            }
        }
        catch (ControllerException e)
        {
            // Failures from signing or removing the account are shown as an alert, and the current
            // screen stays.
            host.showAlertDialog(new AlertModel(e));
        }
    }

    private MultiDeviceActivationScreen multiDeviceScreen()
    {
        return CustomizationManager.getActiveSettings().getActivationListScreen().getMultiDeviceActivationScreen();
    }

    private SignatureRequest signatureRequest()
    {
        return signatureFlow.getTransactionInfo().getSignatureRequest();
    }

    /** Shows the code that identifies this device to the licence's other devices. */
    private void showDeviceCode()
    {
        host.launchView(ScreenFactory.createMultiDeviceActivationScreen(multiDeviceScreen(),
            DeviceInfoProvider.getInstance().getDeviceInfo()));
    }

    private void cancelAccount() throws ControllerException
    {
        reset();
        AbstractFlowManager.getInstance().removeAccount(selectedToken, host);
    }

    /** Signs with the password (input 2, confirmed by 14 when shown) over the challenge (11). */
    private void sign() throws ControllerException
    {
        String password = host.getInputValue(2);
        String confirmation = host.getInputValue(14);
        // A null confirmation means the field is not shown, so no comparison is made.
        if (confirmation != null && !confirmation.equals(password))
            throw new ControllerException("PasswordConfirmationMismatch",
                signatureFlow.getActivationStep().getError("PasswordConfirmationMismatch").getText());
        try
        {
            // the password is both the current and the "new" one, as after biometrics
            DigipassOperations.performAuthentication(signatureFlow.getAuthRequest(), digipass, password, password,
                null);
        }
        catch (FakeException e)
        {
            // prompt dismissed: the screen stays
            return;
        }
        // Reached only after the authentication returned. A ControllerException from it propagates
        // to onActionResult and is shown as an alert.
        String otp = DigipassOperations.generateOtp(signatureFlow.getOtpRequest(), digipass);
        String userIdentifier = host.getInputValue(4);
        if (!com.cyvevex.digipass.sdk.utils.utilities.b_2.v(userIdentifier))
        {
            // The user identifier goes on the selected account and is saved at once, before the
            // result is shown.
            AbstractFlowManager.getInstance().getSelectedToken().setUserIdentifier(userIdentifier);
            AppContext.getInstance().save();
        }
        // Kept in a field because it is handed on only when the result screen (23) is left.
        response = DigipassOperations.fillTemplateValues(signatureFlow.getTransactionInfo(), otp,
            host.getInputValue(11));
        host.launchView(ScreenFactory.createSignatureResultScreen(signatureRequest(), otp, null));
    }
}
