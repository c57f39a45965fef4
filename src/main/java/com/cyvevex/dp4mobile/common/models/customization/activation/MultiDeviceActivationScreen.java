package com.cyvevex.dp4mobile.common.models.customization.activation;

import com.cyvevex.dp4mobile.common.models.customization.text.MessageCatalog;

import lombok.Getter;
import lombok.Setter;

/**
 * Texts and settings of the multi-device licence activation.
 */
@Getter
@Setter
public class MultiDeviceActivationScreen extends MessageCatalog
{
    /**
     * How the device code is shown during the multi-device activation.
     */
    private MultiDeviceSettings settings;
}
