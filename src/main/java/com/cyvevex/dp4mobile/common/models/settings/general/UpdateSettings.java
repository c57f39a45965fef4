package com.cyvevex.dp4mobile.common.models.settings.general;

import com.cyvevex.dp4mobile.common.models.customization.text.MessageCatalog;
import com.cyvevex.dp4mobile.common.models.settings.events.AppEvent;

import lombok.Getter;
import lombok.Setter;

/**
 * The update check: the event performed when an update is available. The flag starts with the XML
 * value and is set by the check at run time.
 */
@Getter
@Setter
public class UpdateSettings extends MessageCatalog
{
    private boolean updateAvailable;

    /**
     * Null unless an Event child element is given.
     */
    private AppEvent event;
}
