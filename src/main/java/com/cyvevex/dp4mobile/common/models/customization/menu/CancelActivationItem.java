package com.cyvevex.dp4mobile.common.models.customization.menu;

import com.cyvevex.dp4mobile.common.models.customization.text.MessageCatalog;

/**
 * Options-menu entry with action id 27; only its menu item is read. What the id does is decided by
 * AbstractFlowManager.handleMenuAction, not by the class name.
 */
public class CancelActivationItem extends MessageCatalog
{
}
