package com.cyvevex.dp4mobile.common.models.screens.items;

import com.cyvevex.dp4mobile.common.models.customization.text.TextElement;

import lombok.Getter;

/**
 * A key and a value shown on one row.
 */
@Getter
public class TextPair implements ScreenItem
{
    /**
     * Also a ScreenItem, so a pair can stand alone in the item list as well as inside a
     * SectionItem.
     */
    private final TextElement key;

    private final TextElement value;

    public TextPair(TextElement key, TextElement value)
    {
        this.key = key;
        this.value = value;
    }
}
