package com.cyvevex.dp4mobile.common.models.customization.activation;

import com.cyvevex.dp4mobile.common.models.customization.text.MessageCatalog;

/**
 * Texts of the password creation or verification step of an activation.
 */
public class ActivationStep extends MessageCatalog
{
}
