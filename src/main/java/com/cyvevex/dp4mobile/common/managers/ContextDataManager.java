package com.cyvevex.dp4mobile.common.managers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

/**
 * In-memory store of the values a flow hands on to a later step, one value per key
 * (type, origin, flow step). Forms without an origin use {@link Origin#UNDEFINED}; forms without a
 * step use no step. Entries without a step are volatile; entries of a step (the signature backup)
 * survive {@link #clearVolatile()}.
 */
public final class ContextDataManager
{
    /** What a value is. */
    public enum Type
    {
        /** Serial number of the account (String). */
        SERIAL_NUMBER,
        /** Data fields of a response (String[]). */
        DATA_FIELDS,
        /** Index of the action (String). */
        ACTION_INDEX,
        /** Computed response. */
        RESPONSE,
        /** Set once a location fix was obtained (any non-null value). */
        GEOLOCATION_STATUS_ACQUIRED,
        /** Transactions fetched from the server (List of TransactionItem). */
        TRANSACTION_LIST,
        /** The transaction chosen from the list (TransactionItem). */
        SELECTED_TRANSACTION
    }

    /** Where a value came from. */
    public enum Origin
    {
        UNDEFINED,
        /** Read by the scanner. */
        SCANNER,
        /** Given by the URI the app was started with. */
        AUTOLAUNCH
    }

    /** Flow step a value is kept for. */
    public enum FlowStep
    {
        /** Backup of a signature in progress, resumed after the session ends. */
        SIGNATURE_BACKUP
    }

    /**
     * One map for all threads. HashMap is not thread-safe, so every read and write locks on it.
     */
    private static final Map<Key, Object> values = new HashMap<>();

    private ContextDataManager()
    {
    }

    /**
     * Stores a value for (type, origin, step); null removes it.
     */
    public static void store(Object value, Type type, Origin origin, FlowStep step)
    {
        // The key is immutable, so it is built outside the lock. A null value removes the entry,
        // so the map never holds null and retrieve's null always means "none".
        Key key = new Key(type, origin, step);
        synchronized (values)
        {
            if (value == null)
                values.remove(key);
            else
                values.put(key, value);
        }
    }

    /**
     * @return the value stored for (type, origin, step), null if none
     */
    public static Object retrieve(Type type, Origin origin, FlowStep step)
    {
        synchronized (values)
        {
            return values.get(new Key(type, origin, step));
        }
    }

    /**
     * Stores a volatile value with its origin.
     */
    public static void storeDataWithOrigin(Object value, Type type, Origin origin)
    {
        // No step: the value is volatile and clearVolatile drops it.
        store(value, type, origin, null);
    }

    /**
     * @return the volatile value of that type and origin, null if none
     */
    public static Object getDataFromOrigin(Type type, Origin origin)
    {
        return retrieve(type, origin, null);
    }

    /**
     * Stores a volatile value of undefined origin.
     */
    public static void put(Object value, Type type)
    {
        store(value, type, Origin.UNDEFINED, null);
    }

    /**
     * @return the volatile value of that type and undefined origin, null if none
     */
    public static Object get(Type type)
    {
        return retrieve(type, Origin.UNDEFINED, null);
    }

    /**
     * Removes every value of that type, whatever its origin or step.
     */
    public static void clear(Type type)
    {
        synchronized (values)
        {
            // Entries are removed through the iterator; removing from the map inside this loop
            // would throw ConcurrentModificationException.
            for (Iterator<Key> it = values.keySet().iterator(); it.hasNext(); )
                if (it.next().type == type)
                    it.remove();
        }
    }

    /**
     * Removes every value.
     */
    public static void clear()
    {
        synchronized (values)
        {
            values.clear();
        }
    }

    /**
     * Removes every value kept for no flow step.
     */
    public static void clearVolatile()
    {
        synchronized (values)
        {
            // Only keys with a null step go. Keys of a flow step, such as SIGNATURE_BACKUP, stay.
            for (Iterator<Key> it = values.keySet().iterator(); it.hasNext(); )
                if (it.next().step == null)
                    it.remove();
        }
    }

    /**
     * A null origin or step is a key part of its own. A null origin differs from UNDEFINED, so
     * retrieve must be given the same parts as store.
     */
    private static final class Key
    {
        private final Type type;
        private final Origin origin;
        private final FlowStep step;

        private Key(Type type, Origin origin, FlowStep step)
        {
            this.type = type;
            this.origin = origin;
            this.step = step;
        }

        @Override
        public boolean equals(Object other)
        {
            if (!(other instanceof Key))
                return false;
            Key key = (Key) other;
            // Enum constants are singletons, so == compares them, and null equals null. This
            // agrees with Objects.hash, which accepts nulls.
            return type == key.type && origin == key.origin && step == key.step;
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(type, origin, step);
        }
    }
}
