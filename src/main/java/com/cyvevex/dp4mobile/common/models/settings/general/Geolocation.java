package com.cyvevex.dp4mobile.common.models.settings.general;

import lombok.Getter;
import lombok.Setter;

/**
 * Whether a fresh start needs the location service.
 */
@Getter
@Setter
public class Geolocation
{
    /**
     * Parsed with Boolean.parseBoolean: any value other than "true" (in any case) gives false.
     */
    private boolean required;
}
