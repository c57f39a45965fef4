/*
 * Lets the user give the selected account a password. The creation screen is built from the texts
 * of the first activation item. On confirmation the entered password is checked, set on the token
 * as its new PIN in place of none, and the token is flagged as password protected and saved. Any
 * failure is shown as an alert and leaves the screen and the account as they were.
 */
package com.cyvevex.dp4mobile.common.managers.flows;

import app.flow.FlowHost;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import com.cyvevex.dp4mobile.common.managers.controllers.BaseController;
import com.cyvevex.dp4mobile.common.managers.operations.DigipassOperationsBase;
import com.cyvevex.dp4mobile.common.models.customization.activation.ActivationStep;
import com.cyvevex.dp4mobile.common.models.screens.ScreenFactory;
import com.cyvevex.dp4mobile.common.models.screens.items.AlertModel;

/**
 * Creates the password of the selected account (an account activated without one): the password
 * creation screen (28; input 2, confirmation 14), then back to the main menu.
 */
public class PasswordController extends BaseController
{
    public PasswordController(FlowHost host)
    {
        super(host);
    }

    @Override
    protected void startAuthentication() throws ControllerException
    {
        host.launchView(ScreenFactory.createPasswordCreationScreen(passwordStep()));
    }

    @Override
    public void onActionResult(int action)
    {
        try
        {
            // Only confirmation on the creation screen (state 28) creates the password; action 0
            // leaves from any state without a change, and other actions do nothing.
            if (host.getCurrentStateValue() == 28 && action == 17)
                createPassword();
            else if (action == 0)
            {
                reset();
                AbstractFlowManager.getInstance().showDone();
            }
        }
        catch (ControllerException e)
        {
            host.showAlertDialog(new AlertModel(e));
        }
    }

    /** The password texts of the settings' activation (its first entry). */
    private static ActivationStep passwordStep()
    {
        // Requires at least one activation item; its step supplies both the screen texts and the
        // error texts of every check.
        return CustomizationManager.getActiveSettings().getActivationListScreen().getActivationItems().get(0)
            .getActivationStep();
    }

    private void createPassword() throws ControllerException
    {
        ActivationStep texts = passwordStep();
        String password = host.getInputValue(2);
        String confirmation = host.getInputValue(14);
        // Input 2 must hold something, while input 14 is compared only when present, so a null
        // confirmation skips the match check.
        if (password == null || password.isEmpty())
            throw new ControllerException("PasswordEmpty", texts.getError("PasswordEmpty").getText());
        if (confirmation != null && !confirmation.equals(password))
            throw new ControllerException("PasswordConfirmationMismatch",
                texts.getError("PasswordConfirmationMismatch").getText());
        // the account has no password yet: the old one is none; the change checks the characters
        DigipassOperationsBase.changePin(AppContext.getAccount(), null, password, texts);
        // The flag is set only after changePin succeeded, which already saved the new vector; this
        // second save persists the flag.
        AbstractFlowManager.getInstance().getSelectedToken().setPasswordProtected(true);
        AppContext.getInstance().save();
        reset();
        AbstractFlowManager.getInstance().showDone();
    }
}
