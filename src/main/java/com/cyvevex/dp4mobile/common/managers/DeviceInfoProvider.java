package com.cyvevex.dp4mobile.common.managers;

/**
 * Identity of this device as handed to the token operations: the random installation identifier
 * kept in the registry (made when the registry is first created, like a per-app device id).
 */
public final class DeviceInfoProvider
{
    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static final DeviceInfoProvider instance = new DeviceInfoProvider();

    private DeviceInfoProvider()
    {
    }

    public static DeviceInfoProvider getInstance()
    {
        return instance;
    }

    /**
     * @return the installation identifier (16 hex digits)
     */
    public String getDeviceInfo()
    {
        // The registry is read on every call, so a registry replaced later is seen.
        return AppContext.getInstance().getRegistry().getInstallationId();
    }
}
