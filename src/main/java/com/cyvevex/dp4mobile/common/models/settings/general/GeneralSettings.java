package com.cyvevex.dp4mobile.common.models.settings.general;

import com.cyvevex.dp4mobile.common.models.customization.style.ScreenStyle;
import com.cyvevex.dp4mobile.common.models.customization.text.MessageCatalog;

import lombok.Getter;
import lombok.Setter;

/**
 * App-wide settings that belong to no screen: default colours, timeouts, start-up checks and the
 * exit policy. Flags are XML attributes of the same name.
 */
@Getter
@Setter
public class GeneralSettings extends MessageCatalog
{
    private boolean clipboardCopyEnabled;

    private ScreenStyle screenStyle;

    private boolean contextBackupEnabled;

    private boolean staticVectorCheckEnabled;

    private boolean updateCheckRequired;

    private boolean exitOnError;

    /**
     * These three are filled only from the child elements IdleTimeout, Geolocation and Update, and
     * each stays null when its element is absent.
     */
    private IdleTimeout idleTimeout;

    private Geolocation geolocation;

    private UpdateSettings update;

    // Device capabilities that only the customization can give.

    private boolean passwordConfirmationRequired;

    private boolean passwordCreationSkipped;

    private boolean multiDeviceEnabled;

    private boolean tokenChoiceEnabled;

    private boolean offlineActivationEnabled;

    /**
     * Stays 0 when the attribute is absent, like every int here. Absent booleans stay false.
     */
    private int activationCodeLength;

    private boolean homeMenuForced;

    private boolean hostCodeHidden;

    private boolean pinAtStart;

    private boolean backNavigationEnabled;

    private boolean responseBackEnabled;
}
