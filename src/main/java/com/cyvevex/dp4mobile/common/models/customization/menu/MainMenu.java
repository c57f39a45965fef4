package com.cyvevex.dp4mobile.common.models.customization.menu;

import com.cyvevex.dp4mobile.common.models.customization.text.MessageCatalog;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The options menu: its entries in display order (the entry classes of this package, info pages
 * and separators) and the texts of the screens it leads to. Its own menu item is the "main menu"
 * shortcut of other screens.
 */
@Getter
@Setter
public class MainMenu extends MessageCatalog
{
    /**
     * Holds entries of several types in display order, hence Object; the entry class gives the
     * action id.
     */
    private final List<Object> items = new ArrayList<>();

    /**
     * Icon of the "main menu" shortcut.
     */
    private String shortcutIcon;

    private MessageCatalog fingerprintTexts;

    private MessageCatalog faceTexts;

    private MessageCatalog serverTimeScreen;

    private MessageCatalog changePasswordScreen;

    private MessageCatalog diagnosticsScreen;

    private MessageCatalog languageScreen;

    private MessageCatalog providerInfoScreen;

    private MessageCatalog renameInstanceScreen;

    private MessageCatalog unlockScreen;

    /**
     * Position of the active transaction entry in the list; -1 when there is none.
     */
    public int getActiveTransactionIndex()
    {
        // Finds the first active transaction entry only; the index counts every entry, separators
        // and info pages included.
        for (int i = 0; i < items.size(); i++)
            if (items.get(i) instanceof ActiveTransaction)
                return i;
        return -1;
    }
}
