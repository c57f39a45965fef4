package com.cyvevex.dp4mobile.common.managers.requests;

import app.flow.FlowHost;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.tasks.BackgroundTask;
import com.cyvevex.dp4mobile.common.models.screens.ScreenFactory;
import com.cyvevex.dp4mobile.common.models.settings.actions.TransactionAction;

import core.mobile.auth.response.model.ServerResponse;

import java.util.Properties;

/**
 * Sends the user's answer to a transaction of the list to the server: the signed response
 * (validation) or a rejection.
 */
public class TransactionWait extends BackgroundTask
{
    private final TransactionAction session;

    /** The signed response; null for a rejection. */
    private final String response;

    private final String transactionId;

    /** Rejects the transaction. */
    public TransactionWait(TransactionAction session, FlowHost host, String transactionId)
    {
        // A null response selects the rejection in both run and done.
        this(session, host, null, transactionId);
    }

    /** Validates the transaction with the signed response. */
    public TransactionWait(TransactionAction session, FlowHost host, String response, String transactionId)
    {
        super(host);
        this.session = session;
        this.response = response;
        this.transactionId = transactionId;
    }

    @Override
    protected Properties run() throws Exception
    {
        String serial = AppContext.getAccount().getSerialNumber();
        // These are the same endpoints and form as a device request's answer: serial and id, plus
        // the response when validating.
        if (response == null)
            return post("/tds/reject", "serial", serial, "id", transactionId);
        return post("/tds/validate", "serial", serial, "id", transactionId, "response", response);
    }

    @Override
    protected void done(Properties reply) throws ControllerException
    {
        // A status other than OK throws before the current action or the screen changes.
        checkStatus(reply);
        if (response == null)
        {
            // After a rejection, the current action is cleared before going home.
            AbstractFlowManager.getInstance().setCurrentAction(null);
            AbstractFlowManager.getInstance().navigateHome();
        }
        else
        {
            // the result screen shows the response with the host code the server answered; its
            // action 10 (TransactionController.handleResponseChoice) reads the response back
            ServerResponse result = new ServerResponse(response, reply.getProperty("hostCode"));
            // A reply without "hostCode" passes null as the host code.
            ContextDataManager.put(result, ContextDataManager.Type.RESPONSE);
            host.launchView(ScreenFactory.createTdsResultScreen(session, result));
        }
    }
}
