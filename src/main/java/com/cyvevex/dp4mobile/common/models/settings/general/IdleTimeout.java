package com.cyvevex.dp4mobile.common.models.settings.general;

import lombok.Getter;
import lombok.Setter;

/**
 * Seconds without user interaction before the app goes back to its start.
 */
@Getter
@Setter
public class IdleTimeout
{
    /**
     * 0 when the attribute is absent. A non-numeric value fails the whole customization load.
     */
    private int seconds;
}
