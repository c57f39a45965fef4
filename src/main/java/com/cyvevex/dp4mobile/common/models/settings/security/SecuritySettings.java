package com.cyvevex.dp4mobile.common.models.settings.security;

import com.cyvevex.dp4mobile.common.models.customization.text.MessageCatalog;

import lombok.Getter;
import lombok.Setter;

/**
 * Root-detection policy ("block" stops a rooted device at start) and whether the biometric prompt
 * offers a PIN fallback.
 */
@Getter
@Setter
public class SecuritySettings extends MessageCatalog
{
    /**
     * Null when the attribute is absent; the value is not checked against a list here.
     */
    private String rootPolicy;

    private boolean pinFallbackEnabled;
}
