package com.cyvevex.dp4mobile.common.managers.tasks;

import app.flow.FlowHost;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.FlowOperations;
import com.cyvevex.dp4mobile.common.models.screens.ScreenFactory;

import java.util.Properties;

/**
 * Asks the server for its time (options menu), stores the device's clock shift and shows the
 * server time screen (state 22), where the user may confirm or correct it.
 */
public class ServerWaitController extends BackgroundTask
{
    public ServerWaitController(FlowHost host)
    {
        super(host);
    }

    @Override
    protected Properties run() throws Exception
    {
        // There are no form fields, so the POST body is empty.
        return post("/time");
    }

    @Override
    protected void done(Properties reply) throws ControllerException
    {
        // The trimmed "time" is parsed as a long, and the clock shift is stored before the screen
        // that shows it is launched.
        FlowOperations.setServerTime(Long.parseLong(reply.getProperty("time").trim()));
        host.launchView(ScreenFactory.createServerTimeScreen());
    }
}
