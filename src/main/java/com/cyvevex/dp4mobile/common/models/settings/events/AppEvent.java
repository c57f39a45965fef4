package com.cyvevex.dp4mobile.common.models.settings.events;

import lombok.Getter;
import lombok.Setter;

/**
 * Something the app hands to the platform to perform, such as opening the address of an update.
 */
@Getter
@Setter
public class AppEvent
{
    /**
     * Address handed to the platform as a plain string; it is not checked here.
     */
    private String url;
}
