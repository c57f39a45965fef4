package com.cyvevex.dp4mobile.common.managers.controllers;

import app.flow.FlowHost;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.models.registry.RegisteredDevice;
import com.cyvevex.dp4mobile.common.models.screens.items.AlertModel;

/**
 * Base of every flow controller the flow manager runs as its current action.
 *
 * <p>The flow manager reaches a controller only through {@link #start()}, {@link #resume()},
 * {@link #handleStateAction(int)}, {@link #handleAction(int)} and the host accessors. The
 * controllers name their hooks in two vocabularies; each pair below is one hook, the first name
 * calling the second by default, so a subclass overrides whichever name it uses:
 * {@code launch/onResume}, {@code proceed/authenticateUser}, {@code startFlow/handleBack},
 * {@code continueFlow/startAuthentication}, {@code onAction/onActionResult},
 * {@code cancelCurrent/onCancel}, {@code abortFlow/onAbort}, {@code resetView/reset}.</p>
 */
public class BaseController
{
    /** The screen host this controller drives. */
    protected FlowHost host;

    /** The token to return to when the flow is cancelled (see the flow manager's removeAccount). */
    public RegisteredDevice selectedToken;

    /** Set when an account is added offline. */
    public boolean offline;

    protected BaseController(FlowHost host)
    {
        this.host = host;
    }

    public FlowHost getView()
    {
        return host;
    }

    public void setView(FlowHost host)
    {
        this.host = host;
    }

    /** Entry point used by the flow manager. */
    public void start()
    {
        // Unless overridden, the default chain is start, launch, onResume, startFlow, handleBack,
        // continueFlow, startAuthentication; any failure is shown as an alert.
        launch();
    }

    public void launch()
    {
        onResume();
    }

    /**
     * Called by the flow manager after a dismissed error alert. The flow is not restarted; the
     * controller only lets go when the host is back on the home screen or the main menu.
     */
    public void resume()
    {
        // On any other state nothing happens: the controller stays current and its screen stays.
        if (isOnManagerScreen())
        {
            reset();
        }
    }

    public void onResume()
    {
        startFlow();
    }

    protected void startFlow()
    {
        handleBack();
    }

    protected void handleBack()
    {
        continueShowingErrors();
    }

    protected void proceed()
    {
        authenticateUser();
    }

    protected void authenticateUser()
    {
        continueShowingErrors();
    }

    protected void continueFlow() throws ControllerException
    {
        startAuthentication();
    }

    protected void startAuthentication() throws ControllerException
    {
    }

    /**
     * A screen action. On the home screen or the main menu (states 1 and 2) the action belongs to
     * the flow manager: the controller lets go and hands it on.
     */
    public void handleStateAction(int action)
    {
        if (isOnManagerScreen())
        {
            // Detached first, so this controller is no longer the flow manager's current action
            // while the manager handles the action.
            reset();
            AbstractFlowManager.getInstance().handleStateAction(action);
        }
        else
        {
            onAction(action);
        }
    }

    public void onAction(int action)
    {
        onActionResult(action);
    }

    public void onActionResult(int action)
    {
    }

    /** A popup answer. */
    public void handleAction(int action)
    {
        onNavigate(action);
    }

    public void onNavigate(int action)
    {
    }

    public void cancelCurrent()
    {
        onCancel();
    }

    /** Sends the cancel action to the screen shown. */
    public void onCancel()
    {
        // Cancelling uses the host's own back handling, so the shown screen reacts as to the back
        // key.
        host.onBackPressed();
    }

    protected void abortFlow() throws ControllerException
    {
        onAbort();
    }

    protected void onAbort() throws ControllerException
    {
        reset();
    }

    protected void resetView()
    {
        reset();
    }

    /** Detaches this controller from the flow manager. */
    protected void reset()
    {
        // Only the manager's reference is cleared; the host and this controller's fields are left
        // as they are.
        AbstractFlowManager.getInstance().setCurrentAction(null);
    }

    /** Runs {@link #continueFlow()}; its failure is shown in an alert. */
    private void continueShowingErrors()
    {
        try
        {
            // proceed and authenticateUser end here too, so both vocabularies reach
            // startAuthentication.
            continueFlow();
        }
        catch (ControllerException e)
        {
            host.showAlertDialog(new AlertModel(e));
        }
    }

    private boolean isOnManagerScreen()
    {
        int state = host.getCurrentStateValue();
        // 1 is the home screen and 2 the main menu.
        return state == 1 || state == 2;
    }
}
