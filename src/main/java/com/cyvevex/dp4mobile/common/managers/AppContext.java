package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.models.customization.activation.ActivationListScreen;
import com.cyvevex.dp4mobile.common.models.registry.RegisteredDevice;
import com.cyvevex.dp4mobile.common.models.registry.RegisteredDeviceList;
import com.cyvevex.dp4mobile.common.models.xml.CustomizationSettings;
import com.cyvevex.dp4mobile.common.utils.UserAccount;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The app's persistent session data: the registry of accounts (loaded from and saved to
 * {@link #storage}) and the accounts' token data seen through {@link UserAccount}.
 */
public class AppContext
{
    /**
     * Where the registry is kept; set once by the platform at start-up. Without it the registry
     * lives in memory only.
     */
    public static Storage storage;

    private static AppContext instance;

    /**
     * Volatile because Storage.load swaps the list from whatever thread loads, and readers take it
     * without a lock.
     */
    private volatile RegisteredDeviceList registry = new RegisteredDeviceList();

    /** The registry was read from storage, or that was tried, at least once. */
    private boolean loadTried;

    /** Accounts already read from a device's vectors, dropped by {@link #refresh()}. */
    private final Map<RegisteredDevice, CachedAccount> accounts = new WeakHashMap<>();

    private AppContext()
    {
    }

    /**
     * Returns the singleton. On first use, the registry is read from storage when the platform has
     * set it, so that nothing written before the start-up checks (e.g. a notification received at
     * a cold start) replaces the saved accounts.
     */
    public static AppContext getInstance()
    {
        synchronized (AppContext.class)
        {
            if (instance == null)
                instance = new AppContext();
            // The flag is set before loading, so a failed load is not retried on every call. If
            // storage is set later, the next call still loads.
            if (!instance.loadTried && storage != null)
            {
                instance.loadTried = true;
                try
                {
                    // This runs under the class lock, which Storage.load takes again; the lock is
                    // reentrant, so that is allowed. On failure the registry stays empty.
                    storage.load();
                }
                catch (ControllerException e)
                {
                    // Left empty: the start-up's own load reports the failure.
                }
            }
            return instance;
        }
    }

    /**
     * @return the registry of accounts
     */
    public RegisteredDeviceList getRegistry()
    {
        // This is the live list. A later load replaces it, so a reference held across a load still
        // sees the old list.
        return registry;
    }

    /**
     * Writes the registry to storage.
     */
    public void save() throws ControllerException
    {
        // Without storage this does nothing, and the registry is lost when the process ends.
        if (storage != null)
            storage.save(registry);
    }

    /**
     * Forgets the accounts read so far, so the next {@link #getAccount(RegisteredDevice)} reads the
     * vectors again. The registry object itself is kept.
     */
    public void refresh()
    {
        synchronized (accounts)
        {
            // WeakHashMap is not thread-safe, so every access goes through this lock.
            accounts.clear();
        }
    }

    /**
     * Creates an account entry and appends it to the registry's list (not saved).
     */
    public RegisteredDevice newDevice()
    {
        RegisteredDevice device = new RegisteredDevice();
        // The new entry is stored only at the next save().
        registry.getDevices().add(device);
        return device;
    }

    /**
     * @return the registered device whose account has this serial number, null if none
     */
    public static RegisteredDevice findDevice(String serial)
    {
        if (serial == null)
            return null;
        // This reads the account of every device until a match is found. When serial numbers
        // repeat, the first device in the list wins.
        for (RegisteredDevice device : getInstance().getRegistry().getDevices())
            if (serial.equals(getAccount(device).getSerialNumber()))
                return device;
        return null;
    }

    /**
     * @return the account of the token selected in the flow manager, null when none is selected
     */
    public static UserAccount getAccount()
    {
        RegisteredDevice token = AbstractFlowManager.getInstance().getSelectedToken();
        return token == null ? null : getAccount(token);
    }

    /**
     * The account of a registered device. A device not activated yet has no static vector; its
     * account is read with the settings' static vector, the one it will be activated with (the
     * static vector is the same for every device), so that its password and application policy
     * are known during activation.
     */
    public static UserAccount getAccount(RegisteredDevice device)
    {
        AppContext context = getInstance();
        byte[] staticVector = device.getStaticVector();
        byte[] dynamicVector = device.getDynamicVector();
        // Devices not yet activated are never cached: each call builds a new account, with a null
        // static vector when the settings give none.
        if (staticVector == null)
            return new UserAccount(settingsStaticVector(), dynamicVector);
        synchronized (context.accounts)
        {
            CachedAccount cached = context.accounts.get(device);
            // Arrays are compared by identity, not by content. An operation stores new arrays, so
            // a new array always rebuilds the account; equal contents in a new array rebuild it
            // too.
            if (cached == null || cached.staticVector != staticVector || cached.dynamicVector != dynamicVector)
            {
                cached = new CachedAccount(staticVector, dynamicVector);
                context.accounts.put(device, cached);
            }
            return cached.account;
        }
    }

    /**
     * @return the static vector the active settings give, null when there is none
     */
    public static byte[] settingsStaticVector()
    {
        CustomizationSettings settings = CustomizationManager.getActiveSettings();
        if (settings == null)
            return null;
        ActivationListScreen activation = settings.getActivationListScreen();
        if (activation == null || com.cyvevex.digipass.sdk.utils.utilities.b_2.v(activation.getStaticVector()))
            return null;
        return com.cyvevex.digipass.sdk.utils.utilities.b_2.o(activation.getStaticVector());
    }

    /**
     * An account read from a device's vectors; valid while the device holds the same arrays (the
     * vectors are replaced, not changed in place, when an operation updates them).
     */
    private static final class CachedAccount
    {
        /**
         * The arrays are kept only so they can be compared by identity with the device's current
         * ones.
         */
        private final byte[] staticVector;
        private final byte[] dynamicVector;
        private final UserAccount account;

        private CachedAccount(byte[] staticVector, byte[] dynamicVector)
        {
            this.staticVector = staticVector;
            this.dynamicVector = dynamicVector;
            this.account = new UserAccount(staticVector, dynamicVector);
        }
    }

    /**
     * The registry file: the Java-serialized {@link RegisteredDeviceList}.
     */
    public static class Storage
    {
        private final File file;

        /**
         * @param file the registry file, e.g. a file in the app's private directory
         */
        public Storage(File file)
        {
            this.file = file;
        }

        /**
         * Reads the file into the singleton's registry; without a file the registry starts empty.
         */
        public void load() throws ControllerException
        {
            RegisteredDeviceList list;
            if (file.exists())
            {
                // Any other serialized type in the file surfaces as a ClassCastException, caught
                // below.
                try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file))))
                {
                    list = (RegisteredDeviceList) in.readObject();
                }
                catch (IOException | ClassNotFoundException | ClassCastException e)
                {
                    // On failure the file and the current registry are left as they were.
                    throw new ControllerException("Cannot read the registry " + file + ": " + e.getMessage(), e);
                }
            }
            else
                list = new RegisteredDeviceList();
            AppContext context;
            synchronized (AppContext.class)
            {
                // The swap happens under the class lock and sets loadTried, so a concurrent first
                // getInstance cannot load again over this list.
                if (instance == null)
                    instance = new AppContext();
                context = instance;
                context.registry = list;
                context.loadTried = true;
            }
            // Cached accounts belong to the old device objects, so they are dropped once the new
            // list is in place.
            context.refresh();
        }

        /**
         * Writes the registry to a temporary file beside the registry file, then renames it over
         * the registry file, so that a failed write leaves the previous file intact.
         */
        public synchronized void save(RegisteredDeviceList list) throws ControllerException
        {
            // The temporary file is "<registry file>.tmp". The method is synchronized so
            // concurrent saves never write the same temporary file.
            File temp = new File(file.getPath() + ".tmp");
            try
            {
                File dir = file.getAbsoluteFile().getParentFile();
                // A missing parent folder is created before the first write.
                if (dir != null && !dir.isDirectory() && !dir.mkdirs())
                    throw new IOException("cannot create " + dir);
                // The stream is closed, which writes out its buffer, before the rename below.
                try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(temp))))
                {
                    out.writeObject(list);
                }
                // rename(2) replaces the target in one step (java.nio.file needs API 26)
                if (!temp.renameTo(file))
                    throw new IOException("cannot rename " + temp + " to " + file);
            }
            catch (IOException e)
            {
                // The partial temporary file is removed on any failure; the previous registry file
                // is not touched.
                temp.delete();
                throw new ControllerException("Cannot write the registry " + file + ": " + e.getMessage(), e);
            }
        }
    }
}
