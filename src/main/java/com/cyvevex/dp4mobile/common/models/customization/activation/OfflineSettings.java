/*
 * Lombok makes setters for all three flags; the two with suppressed getters are read through the
 * has-methods below instead.
 */
package com.cyvevex.dp4mobile.common.models.customization.activation;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * Offline activation: prefilled values, event counter and the long (10-character) serial number.
 */
@Getter
@Setter
public class OfflineSettings extends InfoPageSettings
{
    /**
     * Suppressing the getter avoids a generated isPrefilledValues accessor next to
     * hasPrefilledValues.
     */
    @Getter(AccessLevel.NONE)
    private boolean prefilledValues;

    private boolean eventCounterRequired;

    @Getter(AccessLevel.NONE)
    private boolean longSerialNumber;

    public boolean hasPrefilledValues()
    {
        return prefilledValues;
    }

    public boolean hasLongSerialNumber()
    {
        return longSerialNumber;
    }
}
