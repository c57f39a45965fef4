/*
 * Plain data holder for one language's customization: eleven typed sections, each with a
 * Lombok-generated getter and setter and no logic of its own. The tests take it from the parser,
 * change general-settings flags through getSettings(), and read the static vector for test
 * accounts from getActivationListScreen().
 */
package com.cyvevex.dp4mobile.common.models.xml;

import com.cyvevex.dp4mobile.common.models.customization.activation.ActivationListScreen;
import com.cyvevex.dp4mobile.common.models.customization.menu.MainMenu;
import com.cyvevex.dp4mobile.common.models.customization.text.MessageCatalog;
import com.cyvevex.dp4mobile.common.models.customization.timestamp.TimestampScreen;
import com.cyvevex.dp4mobile.common.models.customization.transactions.InstanceListScreen;
import com.cyvevex.dp4mobile.common.models.settings.ApplicationSettings;
import com.cyvevex.dp4mobile.common.models.settings.NotificationSettings;
import com.cyvevex.dp4mobile.common.models.settings.PushSettings;
import com.cyvevex.dp4mobile.common.models.settings.actions.ActionSettings;
import com.cyvevex.dp4mobile.common.models.settings.general.GeneralSettings;
import com.cyvevex.dp4mobile.common.models.settings.security.SecuritySettings;

import lombok.Getter;
import lombok.Setter;

/**
 * One language's customization, as CustomizationParser reads it: each member is the child element
 * of &lt;Customization&gt; named after it (getActions → &lt;Actions&gt;); an absent element gives null.
 */
@Getter
@Setter
public class CustomizationSettings
{
    private ActionSettings actions;

    private MainMenu mainMenu;

    /**
     * General settings section: AccountActivationTest switches token choice and multi-device here
     * before the object reaches CustomizationManager.
     */
    private GeneralSettings settings;

    private SecuritySettings securitySettings;

    /**
     * AppTestBase.addAccount passes this screen's static vector through b_2.o to build an
     * activated test account.
     */
    private ActivationListScreen activationListScreen;

    private TimestampScreen termsSettings;

    private InstanceListScreen instanceListScreen;

    private PushSettings pushSettings;

    private NotificationSettings notificationSettings;

    private ApplicationSettings applicationSettings;

    private MessageCatalog messageCatalog;
}
