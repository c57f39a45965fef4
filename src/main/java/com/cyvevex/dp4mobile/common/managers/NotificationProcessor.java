package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.dp4mobile.common.models.settings.events.AppEvent;

/**
 * Notification side of an event the flow manager reports to the user.
 */
public final class NotificationProcessor
{
    private NotificationProcessor()
    {
    }

    /**
     * An event ends the flow that was running, so the notification that may have started it is
     * done: the session's notification selection and pending flag are cleared.
     */
    public static void process(AppEvent event)
    {
        // The event itself is not read: every reported event clears the session state.
        NotificationQueue.reset();
    }
}
