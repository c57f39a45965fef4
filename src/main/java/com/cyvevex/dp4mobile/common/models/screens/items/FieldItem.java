package com.cyvevex.dp4mobile.common.models.screens.items;

import com.cyvevex.dp4mobile.common.models.customization.text.ElementStyle;
import com.cyvevex.dp4mobile.common.models.customization.text.TextElement;

import lombok.Getter;

/**
 * A label with its value below it (one line of the account information screen).
 */
@Getter
public class FieldItem implements ScreenItem
{
    private final String labelTag;

    private final TextElement label;

    private final String valueTag;

    /**
     * The value text, styled with the value style given at construction.
     */
    private final TextElement value;

    public FieldItem(String labelTag, TextElement label, String valueTag, ElementStyle valueStyle, String value)
    {
        this.labelTag = labelTag;
        this.label = label;
        this.valueTag = valueTag;
        // The value text is always wrapped in a new TextElement here, so its style comes only from
        // valueStyle. A null valueStyle throws.
        this.value = new TextElement(value);
        this.value.setStyle(valueStyle.getTextStyle());
    }
}
