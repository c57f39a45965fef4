package com.cyvevex.dp4mobile.common.models.screens;

import com.cyvevex.dp4mobile.common.models.customization.text.ElementStyle;
import com.cyvevex.dp4mobile.common.models.customization.text.TextElement;

import sdk.core.display.values.DisplayText;

/**
 * Turns a text of a transaction message into a screen text in a style of the customization.
 */
final class TextBuilder
{
    private TextBuilder()
    {
    }

    /**
     * A new text element holding the message text, styled with the element style's text style.
     */
    static TextElement create(DisplayText text, ElementStyle style)
    {
        // Only the message's text is taken; the style always comes from the element style.
        TextElement element = new TextElement(text.getText());
        element.setStyle(style.getTextStyle());
        return element;
    }
}
