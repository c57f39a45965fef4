package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.dp4mobile.common.models.xml.CustomizationSettings;

/**
 * Optional screen features of the customization.
 */
public final class FeatureFlags
{
    private FeatureFlags()
    {
    }

    /**
     * @return true when screens colour the status bar: the screen style gives a status bar colour
     */
    public static boolean isEnabled()
    {
        CustomizationSettings settings = CustomizationManager.getActiveSettings();
        // Any missing level gives false rather than an exception.
        return settings != null && settings.getSettings() != null
            && settings.getSettings().getScreenStyle() != null
            && settings.getSettings().getScreenStyle().getStatusBarColor() != null;
    }
}
