package com.cyvevex.dp4mobile.common.models.customization.text;

import com.cyvevex.dp4mobile.common.models.style.text.TextStyle;

import lombok.Getter;
import lombok.Setter;

/**
 * A text of the customization with the style it is drawn in.
 */
@Getter
@Setter
public class TextElement
{
    private String text;

    private TextStyle style;

    public TextElement()
    {
    }

    public TextElement(String text)
    {
        this.text = text;
    }

    /**
     * A new element with the same text and the same style object, so placeholders can be filled in
     * without changing the catalog entry.
     */
    public TextElement copy()
    {
        // The style object is shared, not copied. Changing that object through the copy also
        // changes the catalog entry; give the copy a new style instead.
        TextElement copy = new TextElement(text);
        copy.setStyle(style);
        return copy;
    }
}
