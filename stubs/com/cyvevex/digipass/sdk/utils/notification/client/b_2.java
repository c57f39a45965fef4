// Stand-in for the maker's SDK notification client com.cyvevex.digipass.sdk.utils.notification.client.b_2
// (reads push-notification intents). The extra names below are the stand-in's own.
package com.cyvevex.digipass.sdk.utils.notification.client;

import android.content.Intent;
import android.os.Bundle;

import com.cyvevex.digipass.sdk.utils.notification.client.exceptions.NotificationSDKClientException;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads a notification intent: a notification intent carries the String extra {@link #EXTRA_KEY}
 * (the notification key), the Bundle extra {@link #EXTRA_PAYLOAD} (String values) and the boolean
 * extra {@link #EXTRA_ACKNOWLEDGEMENT} (true for an acknowledgement of an earlier notification).
 */
public final class b_2
{
    /** String extra: the notification key; its presence marks a notification intent. */
    public static final String EXTRA_KEY = "notification_key";

    /** Bundle extra of String values: the notification payload. */
    public static final String EXTRA_PAYLOAD = "notification_payload";

    /** Boolean extra: the intent acknowledges an earlier notification. */
    public static final String EXTRA_ACKNOWLEDGEMENT = "notification_acknowledgement";

    private b_2()
    {
    }

    /**
     * @return true when the intent is a notification intent (not null and carrying a key)
     * @throws NotificationSDKClientException when the intent's extras cannot be read
     */
    public static boolean h(Intent intent) throws NotificationSDKClientException
    {
        if (intent == null)
        {
            return false;
        }
        try
        {
            return intent.getStringExtra(EXTRA_KEY) != null;
        }
        catch (RuntimeException e)
        {
            // Extras that cannot be unparcelled (unknown classes, corrupt data).
            throw new NotificationSDKClientException("Unreadable notification intent", e);
        }
    }

    /**
     * @return the notification key of a notification intent
     */
    public static String j(Intent intent)
    {
        return intent.getStringExtra(EXTRA_KEY);
    }

    /**
     * @return the payload as a map of String values
     * @throws NotificationSDKClientException when the payload is missing or holds a non-String value
     */
    @SuppressWarnings("deprecation")
    public static Map<String, String> f(Intent intent) throws NotificationSDKClientException
    {
        Bundle bundle = intent.getBundleExtra(EXTRA_PAYLOAD);
        if (bundle == null)
        {
            throw new NotificationSDKClientException("Notification without payload");
        }
        Map<String, String> payload = new HashMap<>();
        for (String name : bundle.keySet())
        {
            Object value = bundle.get(name);
            if (value != null && !(value instanceof String))
            {
                throw new NotificationSDKClientException("Payload value '" + name + "' is not a string");
            }
            payload.put(name, (String) value);
        }
        return payload;
    }

    /**
     * @return true when the intent acknowledges an earlier notification
     */
    public static boolean g(Intent intent)
    {
        return intent.getBooleanExtra(EXTRA_ACKNOWLEDGEMENT, false);
    }
}
