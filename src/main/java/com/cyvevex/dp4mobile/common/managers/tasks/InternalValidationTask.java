package com.cyvevex.dp4mobile.common.managers.tasks;

import app.flow.FlowHost;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.models.customization.transactions.Transaction;
import com.cyvevex.dp4mobile.common.models.xml.templates.ResponseTemplate;

import java.util.Properties;

/**
 * Internal validation of a response (transaction setting): the filled response is sent to the
 * server, and only once the server accepts it is it handed on like a plainly displayed response.
 */
public class InternalValidationTask extends BackgroundTask
{
    private final Transaction transaction;

    private final ResponseTemplate response;

    public InternalValidationTask(FlowHost host, Transaction transaction, ResponseTemplate response)
    {
        super(host);
        this.transaction = transaction;
        this.response = response;
    }

    @Override
    protected Properties run() throws Exception
    {
        // "app" is the transaction's application name as decimal text; "content" is the filled
        // response.
        return post("/validate",
            "serial", AppContext.getAccount().getSerialNumber(),
            "app", Integer.toString(transaction.getApplicationName()),
            "content", response.getContent());
    }

    @Override
    protected void done(Properties reply) throws ControllerException
    {
        // Nothing is displayed unless the status is OK; a rejected response only shows the error.
        checkStatus(reply);
        AbstractFlowManager.getInstance().displayResponse(response);
        // The current action is cleared only after the response has been handed on.
        AbstractFlowManager.getInstance().setCurrentAction(null);
    }
}
