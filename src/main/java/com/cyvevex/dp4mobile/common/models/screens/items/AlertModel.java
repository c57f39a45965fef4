package com.cyvevex.dp4mobile.common.models.screens.items;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;

import lombok.Getter;

/**
 * What the host shows in an alert: an error raised by the flow, or the progress dialog of a running
 * background task. Cancelling a fatal error ends the app.
 */
@Getter
public class AlertModel
{
    /**
     * Shown as the alert text; for an error it is the exception's message.
     */
    private final String message;

    /**
     * The message's catalog key (the exception's key, or the wait message key), used as the view tag.
     */
    private final String messageTag;

    /**
     * The message of the error's cause, <code>null</code> when there is none.
     */
    private final String details;

    private final boolean progress;

    private final boolean fatal;

    /**
     * An error alert the user dismisses to go back into the flow.
     */
    public AlertModel(ControllerException exception)
    {
        // Non-fatal, so dismissing the alert returns to the flow instead of ending the app.
        this(exception, false);
    }

    /**
     * An error alert; a fatal one ends the app when dismissed.
     */
    public AlertModel(ControllerException exception, boolean fatal)
    {
        this.message = exception.getMessage();
        this.messageTag = exception.getKey();
        // Only the direct cause's message is kept; a cause without a message also leaves details
        // null.
        this.details = exception.getCause() == null ? null : exception.getCause().getMessage();
        this.progress = false;
        this.fatal = fatal;
    }

    /**
     * The progress dialog shown while a background task runs.
     */
    public AlertModel(String message, String messageTag)
    {
        this.message = message;
        this.messageTag = messageTag;
        this.details = null;
        // A progress dialog is never fatal and has no details, so progress and fatal are never
        // both true.
        this.progress = true;
        this.fatal = false;
    }
}
