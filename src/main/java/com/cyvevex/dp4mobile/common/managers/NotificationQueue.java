package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.models.NotificationModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 * Received push notifications.
 *
 * <p>An instance is the registry's store (saved with it): the notifications waiting to be handled
 * and the latest one, the notification the flow manager resumes (action 802). The static part is
 * session state only: the notification selected while several intents arrive, and the flag that
 * tells the flow manager a notification is pending.</p>
 */
public class NotificationQueue implements Serializable
{
    /**
     * A fixed id keeps saved registries readable after compatible changes to this class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Static fields are not serialized, so the selection lives for the session only.
     */
    private static NotificationModel selected;

    /**
     * Volatile, so a flag set on one thread is seen by the flow manager's thread.
     */
    private static volatile boolean pending;

    private final ArrayList<NotificationModel> notifications = new ArrayList<>();

    private NotificationModel latest;

    /**
     * Adds a received notification to the registry's queue.
     *
     * @param key     the notification key
     * @param payload the notification payload (may be null)
     * @param save    write the registry at once
     * @param current the notification is the one to handle now: it becomes the latest. Otherwise
     *                the latest is cleared, so that the newest queued notification is taken unless
     *                one is activated
     * @return the new notification
     */
    public static NotificationModel add(String key, Map<String, String> payload, boolean save,
      boolean current) throws ControllerException
    {
        NotificationModel model = new NotificationModel(key, payload);
        NotificationQueue queue = AppContext.getInstance().getRegistry().getNotifications();
        // This locks the same monitor as the synchronized getLatest, so the list and latest change
        // together.
        synchronized (queue)
        {
            queue.notifications.add(model);
            // Clearing latest makes getLatest fall back to the newest queued notification.
            queue.latest = current ? model : null;
        }
        // The registry is saved outside the lock.
        if (save)
            AppContext.getInstance().save();
        return model;
    }

    /**
     * Makes a notification the one to handle: it leaves the waiting list and becomes the latest.
     * The registry is saved.
     */
    public static void activate(NotificationModel model) throws ControllerException
    {
        take(model, model);
    }

    /**
     * The notification's flow starts: it leaves the queue, and the next one to handle is the newest
     * waiting one. The registry is saved.
     */
    public static void remove(NotificationModel model) throws ControllerException
    {
        take(model, null);
    }

    private static void take(NotificationModel model, NotificationModel latest) throws ControllerException
    {
        NotificationQueue queue = AppContext.getInstance().getRegistry().getNotifications();
        synchronized (queue)
        {
            // Removal goes by equals. A model not in the list leaves it unchanged, but latest is
            // still set.
            queue.notifications.remove(model);
            queue.latest = latest;
        }
        AppContext.getInstance().save();
    }

    public static NotificationModel getSelected()
    {
        return selected;
    }

    public static void setSelected(NotificationModel model)
    {
        selected = model;
    }

    /**
     * @return true while a notification waits for the flow manager (action 802)
     */
    public static boolean isPending()
    {
        return pending;
    }

    public static void setPending(boolean value)
    {
        pending = value;
    }

    /**
     * Clears the session state: no selected notification, none pending.
     */
    public static void reset()
    {
        selected = null;
        pending = false;
    }

    /**
     * @return the notifications waiting to be handled, oldest first
     */
    public ArrayList<NotificationModel> getNotifications()
    {
        // This is the live list, not a copy. Change it only while holding the queue's lock.
        return notifications;
    }

    /**
     * @return the notification to handle: the one activated or added as current, else the newest
     *         waiting one; null when there is none
     */
    public synchronized NotificationModel getLatest()
    {
        if (latest != null)
            return latest;
        // add appends, so the last element is the newest.
        return notifications.isEmpty() ? null : notifications.get(notifications.size() - 1);
    }
}
