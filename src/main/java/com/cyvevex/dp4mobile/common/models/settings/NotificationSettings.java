package com.cyvevex.dp4mobile.common.models.settings;

import lombok.Getter;
import lombok.Setter;

/**
 * Whether several pending notifications are offered in a chooser, and its title.
 */
@Getter
@Setter
public class NotificationSettings
{
    private boolean chooserEnabled;

    /**
     * Chooser title; with chooserEnabled false no chooser is offered.
     */
    private String chooserTitle;
}
