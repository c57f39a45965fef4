package com.cyvevex.dp4mobile.common.models.customization.activation;

import lombok.Getter;
import lombok.Setter;

/**
 * How the device code of a multi-device activation is shown.
 */
@Getter
@Setter
public class MultiDeviceSettings extends InfoPageSettings
{
    private boolean secureScreen;

    private boolean deviceCodeFormatted;

    /**
     * Display mask for the device code, used when deviceCodeFormatted is true.
     */
    private String deviceCodeFormat;
}
