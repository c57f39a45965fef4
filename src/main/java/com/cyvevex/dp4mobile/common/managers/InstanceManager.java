package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.dp4mobile.common.models.customization.text.MenuItemText;
import com.cyvevex.dp4mobile.common.models.customization.transactions.InstanceListScreen;
import com.cyvevex.dp4mobile.common.models.registry.RegisteredDevice;
import com.cyvevex.dp4mobile.common.models.xml.CustomizationSettings;

/**
 * Questions about the account instances: whether the selected one is active, the server clock
 * shift, and how the account list shows its menu shortcut.
 */
public final class InstanceManager
{
    private static final InstanceManager instance = new InstanceManager();

    private InstanceManager()
    {
    }

    public static InstanceManager getInstance()
    {
        return instance;
    }

    /**
     * @return true when the selected account is activated (a reactivation is running)
     */
    public boolean hasActiveInstance()
    {
        RegisteredDevice token = AbstractFlowManager.getInstance().getSelectedToken();
        // With no selected account this is false.
        return token != null && AppContext.getAccount(token).isActivated();
    }

    /**
     * @return the server clock minus the device clock, in seconds (kept in the registry)
     */
    public long getServerTimeShift()
    {
        // The value is in seconds. ResponseProcessor multiplies it by 1000 before adding it to the
        // device time.
        return AppContext.getInstance().getRegistry().getServerTimeShift();
    }

    /**
     * Records the server clock shift in seconds; saved with the registry's next save.
     */
    public void setServerTimeShift(long seconds)
    {
        // Nothing is saved here. setServerTime saves the registry right after.
        AppContext.getInstance().getRegistry().setServerTimeShift(seconds);
    }

    /**
     * @return true when the account list shows its "main menu" entry with the text only: the
     *         catalog entry has an icon, which the list's plain text entries do not show
     */
    public static boolean isShortcutTextCopied()
    {
        CustomizationSettings settings = CustomizationManager.getActiveSettings();
        InstanceListScreen screen = settings == null ? null : settings.getInstanceListScreen();
        MenuItemText item = screen == null ? null : screen.getMenuItem();
        // A missing settings, screen or item gives false. Only the presence of an icon decides.
        return item != null && item.getImageName() != null;
    }
}
