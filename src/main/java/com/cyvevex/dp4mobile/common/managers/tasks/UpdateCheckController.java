package com.cyvevex.dp4mobile.common.managers.tasks;

import app.flow.FlowHost;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;

import java.util.Properties;

/**
 * Startup update check (state 0 with the check required): asks the server whether a newer version
 * than this one exists, records the answer in the update settings and lets the flow manager
 * resume in state 45, which fires the update event or goes on with the start.
 */
public class UpdateCheckController extends BackgroundTask
{
    public UpdateCheckController(FlowHost host)
    {
        super(host);
    }

    @Override
    protected Properties run() throws Exception
    {
        // State 45 first: should the request fail, dismissing its error resumes the start
        // (handleResume in state 45) instead of finishing the app (state 0).
        host.setCurrentState(45);
        return post("/update", "version", AbstractFlowManager.getInstance().getVersion());
    }

    @Override
    protected void done(Properties reply) throws ControllerException
    {
        // A missing "update" entry becomes the string "null" through String.valueOf, which
        // parseBoolean reads as false; only "true" in any letter case, after trimming, marks an
        // update as available.
        boolean available = Boolean.parseBoolean(String.valueOf(reply.getProperty("update")).trim());
        // Recorded before handleResume, so state 45 finds the answer when it decides between the
        // update event and the rest of the start.
        CustomizationManager.getActiveSettings().getSettings().getUpdate().setUpdateAvailable(available);
        // the host is in state 45 since run()
        AbstractFlowManager.getInstance().handleResume();
    }
}
