package com.cyvevex.digipass.mobile.android.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.cyvevex.digipass.sdk.utils.utilities.b_2;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.models.settings.events.AppEvent;
import com.cyvevex.dp4mobile.common.models.xml.templates.ResponseTemplate;

import app.ui.otp.DataTable;
import app.ui.otp.OtpButton;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The flow manager of the Android app. It is also the click listener of every screen button and
 * list entry: the action of the view clicked goes to {@link #handleStateAction(int)} on one
 * background thread, in click order, because the flows behind the buttons wait for prompts and
 * dialogs that the UI thread must stay free to show.
 */
public class AndroidFlowManager extends AbstractFlowManager implements View.OnClickListener
{
    /**
     * Root status: no sign of a rooted device.
     */
    private static final byte NOT_ROOTED = 0;

    /**
     * Root status: the device is rooted.
     */
    private static final byte ROOTED = 2;

    /**
     * Where a root tool installs the <code>su</code> binary (or its manager app).
     */
    private static final String[] ROOT_FILES = {
        "/system/bin/su", "/system/xbin/su", "/system/sbin/su", "/sbin/su", "/su/bin/su",
        "/system/bin/failsafe/su", "/system/sd/xbin/su", "/data/local/su", "/data/local/bin/su",
        "/data/local/xbin/su", "/vendor/bin/su", "/system/app/Superuser.apk"
    };

    /**
     * Runs the clicked actions one after the other, off the UI thread.
     */
    private final ExecutorService actionExecutor = Executors.newSingleThreadExecutor(runnable ->
    {
        // The daemon flag keeps a queued or blocked action from holding the process open when the
        // runtime exits.
        Thread thread = new Thread(runnable, "flow-actions");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Creates the manager and makes it the app's flow manager.
     */
    public AndroidFlowManager()
    {
        // This sets the base class's shared instance, so a second manager replaces this one as the
        // one the common code reaches.
        instance = this;
    }

    /**
     * Only screen buttons (OtpButton) and list entries (DataTable) have this listener.
     */
    @Override
    public void onClick(View view)
    {
        // The action id is read here on the UI thread, before queuing, so the action thread never
        // touches the view. Any other view type fails this cast on the UI thread.
        final int action = view instanceof OtpButton ? ((OtpButton) view).getActionId()
            : ((DataTable) view).getActionId();
        // One thread means actions run in click order, and a click waits until the flow of the
        // previous click returns, including any prompt it waits on.
        actionExecutor.execute(() -> handleStateAction(action));
    }

    /**
     * A popup answer (sent on the UI thread) runs on the action thread like a click: its flow may wait for
     * the biometric prompt or the PIN dialog, which answer on the UI thread.
     */
    @Override
    public void handleAction(int action)
    {
        // The flow waits for answers that come on the UI thread, so running it on the UI thread
        // would keep those answers from ever arriving.
        actionExecutor.execute(() -> super.handleAction(action));
    }

    /**
     * Runs a state action on the action thread like a click, for an action the UI thread receives from
     * outside the screen (the scanner's result), whose flow may wait for the biometric prompt.
     */
    public void postStateAction(int action)
    {
        actionExecutor.execute(() -> handleStateAction(action));
    }

    /**
     * The manager takes actions from its creation on; nothing ends that (closing the session clears
     * the view instead).
     */
    @Override
    public boolean isActive()
    {
        return true;
    }

    /**
     * Looks for the files a root tool leaves and for a system built with test keys.
     *
     * @return 2 when the device looks rooted, 0 otherwise.
     */
    @Override
    public byte computeRootStatus()
    {
        // Build.TAGS may be null. The tag check comes first because it needs no file access.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys"))
        {
            return ROOTED;
        }
        // The first path found ends the search, so the order of the paths only changes how long
        // the check takes.
        for (String path : ROOT_FILES)
        {
            if (new File(path).exists())
            {
                return ROOTED;
            }
        }
        return NOT_ROOTED;
    }

    /**
     * Nothing to do: the activity draws the whole screen again each time a screen is launched.
     */
    @Override
    public void refreshView()
    {
    }

    /**
     * The account is locked out while the lockout end lies in the future.
     */
    @Override
    public boolean isLocked()
    {
        return getLockoutTime() > System.currentTimeMillis();
    }

    /**
     * Performs the event: opens its address with the app that handles it (a store page for an
     * update, a page to return to after a transaction).
     */
    @Override
    public void handleEvent(AppEvent event) throws ControllerException
    {
        // A null event is logged and ignored rather than reported as a failure.
        if (event == null || b_2.v(event.getUrl()))
        {
            AppLogger.log(this, "Event without an address, nothing to open");
            return;
        }
        openUri(event.getUrl());
    }

    /**
     * Hands the filled response on to the app that handles its address, then shows the home screen
     * again (the controller that produced the response lets go of the screen right after).
     */
    @Override
    public void displayResponse(ResponseTemplate response) throws ControllerException
    {
        String content = response.getContent();
        if (!b_2.v(content))
        {
            // The content is taken as an address as it is.
            openUri(content);
        }
        // This is not reached when openUri throws, so on that failure the controller's caller
        // still holds the current screen.
        showHome(false);
    }

    /**
     * Nothing to tear down: the activity clears its own views when the session ends.
     */
    @Override
    public void onFinish()
    {
    }

    /**
     * Nothing to prepare: the session state lives in the common managers.
     */
    @Override
    public void onSessionStart()
    {
    }

    /**
     * No screen of the app asks the manager for a title.
     */
    @Override
    public String getTitle()
    {
        return null;
    }

    /**
     * No screen of the app asks the manager for a prompt.
     */
    @Override
    public String getPrompt()
    {
        return null;
    }

    /**
     * No screen of the app asks the manager for a subtitle.
     */
    @Override
    public String getSubtitle()
    {
        return null;
    }

    /**
     * Opens the address with the app that handles it, from the activity that shows the screens.
     */
    private void openUri(String address) throws ControllerException
    {
        // This requires an activity set through DPMobileApplication.setActivity before any address
        // is opened.
        Activity activity = DPMobileApplication.getCurrentActivity();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
        try
        {
            activity.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            // Only "no handler" is turned into a ControllerException, and its message carries the
            // address.
            throw new ControllerException("No application can open " + address, e);
        }
    }
}
