package com.cyvevex.dp4mobile.common.models;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One received push notification: its key and payload, kept in the registry until it is handled.
 *
 * <p>The payload is the notification client's map of String values. The account, action type,
 * product key and label are read from it under the keys below (these names are this app's own).</p>
 */
public class NotificationModel implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Payload key: serial number of the account the notification is for. */
    private static final String KEY_SERIAL_NUMBER = "serialNumber";

    /** Payload key: id of the transaction action the notification starts. */
    private static final String KEY_ACTION_TYPE = "actionType";

    /** Payload key: id of the device action the notification starts. */
    private static final String KEY_PRODUCT_KEY = "productKey";

    /** Payload key: text listed in the notification chooser. */
    private static final String KEY_LABEL = "label";

    /** Identifies the notification across a reload of the registry. */
    private final String id = UUID.randomUUID().toString();

    private final String key;

    private final HashMap<String, String> payload;

    /**
     * @param key     the notification key
     * @param payload the payload; null is kept as an empty payload
     */
    public NotificationModel(String key, Map<String, String> payload)
    {
        this.key = key;
        // Copied into a HashMap, so later changes to the caller's map don't reach the model, and
        // the field stays serializable with the registry.
        this.payload = payload == null ? new HashMap<>() : new HashMap<>(payload);
    }

    /**
     * @return the payload, handed to the device controller as its notification data
     */
    public Map<String, String> getPayload()
    {
        // Returns the model's own map, not a copy: changes made through it change this
        // notification.
        return payload;
    }

    public String getSerialNumber()
    {
        return payload.get(KEY_SERIAL_NUMBER);
    }

    public String getActionType()
    {
        return payload.get(KEY_ACTION_TYPE);
    }

    public String getProductKey()
    {
        return payload.get(KEY_PRODUCT_KEY);
    }

    /**
     * @return the payload's label, or the notification key when the payload has none
     */
    public String getLabel()
    {
        String label = payload.get(KEY_LABEL);
        // Falls back to the key, which is null when the model was built with a null key.
        return label != null ? label : key;
    }

    @Override
    public boolean equals(Object other)
    {
        // Equality is by the random id only, so two notifications with the same key and payload
        // stay distinct. A reloaded copy equals its original because the id is serialized with it.
        return other instanceof NotificationModel && id.equals(((NotificationModel) other).id);
    }

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }
}
