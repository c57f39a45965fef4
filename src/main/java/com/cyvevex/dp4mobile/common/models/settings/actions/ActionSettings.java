package com.cyvevex.dp4mobile.common.models.settings.actions;

import com.cyvevex.dp4mobile.common.models.customization.text.MessageCatalog;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The home screen's list: response transactions, the TDS action, device actions, info pages,
 * separators and domains, in the order they are shown (their position gives their action id).
 */
public class ActionSettings extends MessageCatalog
{
    @Getter
    private final List<Object> items = new ArrayList<>();

    /**
     * Id of the item started directly at launch; empty for the home screen.
     */
    @Getter
    @Setter
    private String defaultActionId;

    /**
     * Position of the TDS action in the list (every TDS entry has action id 8, so there is one);
     * -1 when there is none.
     */
    public int getTransactionIndex()
    {
        // Stops at the first TransactionAction, so a later one is never returned.
        for (int i = 0; i < items.size(); i++)
            if (items.get(i) instanceof TransactionAction)
                return i;
        return -1;
    }
}
