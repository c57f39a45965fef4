/*
 * Extends the inherited screen texts with one boolean flag that Lombok exposes as
 * isAddInstanceHidden and setAddInstanceHidden.
 */
package com.cyvevex.dp4mobile.common.models.customization.transactions;

import com.cyvevex.dp4mobile.common.models.customization.text.MessageCatalog;

import lombok.Getter;
import lombok.Setter;

/**
 * The account choice screen.
 */
@Getter
@Setter
public class InstanceListScreen extends MessageCatalog
{
    private boolean addInstanceHidden;
}
