package com.cyvevex.dp4mobile.common.models.screens.items;

import com.cyvevex.dp4mobile.common.models.customization.text.MenuItemText;

import lombok.Getter;

/**
 * An entry of a list or menu that sends its action when tapped. A header-icon entry (the main-menu
 * shortcut) is drawn as a button in the screen header instead of in the list.
 */
@Getter
public class ListItem implements ScreenItem
{
    private final MenuItemText content;

    /**
     * Action sent to the flow manager when the entry is tapped.
     */
    private final int actionId;

    private final boolean headerIcon;

    /**
     * Image name of the header button, <code>null</code> when the entry has none.
     */
    private final String shortcutIcon;

    public ListItem(MenuItemText content, int actionId)
    {
        // A plain list entry, drawn in the list and without a header image.
        this(content, actionId, false, null);
    }

    public ListItem(MenuItemText content, int actionId, boolean headerIcon)
    {
        // A header entry built here has no image name.
        this(content, actionId, headerIcon, null);
    }

    public ListItem(MenuItemText content, int actionId, boolean headerIcon, String shortcutIcon)
    {
        this.content = content;
        this.actionId = actionId;
        this.headerIcon = headerIcon;
        this.shortcutIcon = shortcutIcon;
    }
}
