package com.cyvevex.dp4mobile.common.models.screens.items;

import com.cyvevex.dp4mobile.common.models.customization.items.Domain;

import lombok.Getter;

/**
 * A separator line between list entries, drawn in the colour and alpha of its style.
 */
@Getter
public class SeparatorItem implements ScreenItem
{
    /**
     * The Domain whose style gives the line's colour and alpha.
     */
    private final Domain content;

    public SeparatorItem(Domain content)
    {
        this.content = content;
    }
}
