/*
 * Renames the selected account. On confirmation in the rename state, the text of input 13 becomes
 * the token's name and is saved; confirmation and back then both return to the main menu.
 */
package com.cyvevex.dp4mobile.common.managers.flows;

import app.flow.FlowHost;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.controllers.BaseController;
import com.cyvevex.dp4mobile.common.models.screens.ScreenFactory;
import com.cyvevex.dp4mobile.common.models.screens.items.AlertModel;

/**
 * Renames the selected account: the rename screen (26; input 13 holds the current name), then
 * back to the main menu.
 */
public class SetupController extends BaseController
{
    public SetupController(FlowHost host)
    {
        super(host);
    }

    @Override
    protected void startAuthentication() throws ControllerException
    {
        host.launchView(ScreenFactory.createRenameInstanceScreen());
    }

    @Override
    public void onActionResult(int action)
    {
        try
        {
            // The name is stored without any check, and only while the rename screen (state 26) is
            // current; action 17 in another state just leaves.
            if (host.getCurrentStateValue() == 26 && action == 17)
            {
                AbstractFlowManager.getInstance().getSelectedToken().setName(host.getInputValue(13));
                AppContext.getInstance().save();
            }
            // Also reached after a save, so a confirmed rename ends the flow, while other actions
            // leave the screen open.
            if (action == 17 || action == 0)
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
}
