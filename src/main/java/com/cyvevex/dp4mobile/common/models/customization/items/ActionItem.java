package com.cyvevex.dp4mobile.common.models.customization.items;

import com.cyvevex.dp4mobile.common.models.customization.text.MessageCatalog;

/**
 * An extra action entry of the activation list.
 */
public class ActionItem extends MessageCatalog
{
}
