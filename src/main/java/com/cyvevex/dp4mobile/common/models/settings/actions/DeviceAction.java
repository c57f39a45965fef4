package com.cyvevex.dp4mobile.common.models.settings.actions;

import com.cyvevex.dp4mobile.common.models.customization.text.MessageCatalog;

import lombok.Getter;
import lombok.Setter;

/**
 * A login request (device action) of the home screen, also started by a push notification whose
 * product key equals its id.
 */
@Getter
@Setter
public class DeviceAction extends MessageCatalog
{
    /**
     * Compared with a push notification's product key to start this action directly.
     */
    private String id;

    /**
     * Name put in the request message for %_ServiceName_%.
     */
    private String serviceName;

    /**
     * Info page shown by the contact-support screen.
     */
    private int supportPageId;

    /**
     * Index of the crypto application that answers the request.
     */
    private int applicationName;

    private boolean pinRequired;
}
