package com.cyvevex.dp4mobile.common.models.customization.activation;

import com.cyvevex.dp4mobile.common.models.customization.text.MessageCatalog;

import lombok.Getter;
import lombok.Setter;

/**
 * The activation form (offline or online) and its texts.
 */
@Getter
@Setter
public class ActivationScreen extends MessageCatalog
{
    /**
     * When true, the form also asks for an activation password.
     */
    private boolean activationPasswordRequired;

    private OfflineSettings offlineSettings;

    private OnlineSettings onlineSettings;
}
