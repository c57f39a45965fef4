package com.cyvevex.dp4mobile.common.models.settings;

import com.cyvevex.dp4mobile.common.models.customization.text.MessageCatalog;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * The actions a push notification can start (TransactionAction and DeviceAction entries).
 */
@Getter
public class PushSettings
{
    /**
     * Created empty and never replaced, because there is no setter. The parser adds entries to it
     * in place.
     */
    private final List<MessageCatalog> targets = new ArrayList<>();
}
