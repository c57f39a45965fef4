package com.cyvevex.dp4mobile.common.models.screens.items;

import com.cyvevex.dp4mobile.common.models.customization.text.TextElement;

import lombok.Getter;

/**
 * A styled text. Built with a copy message, it can be copied to the clipboard by a long press, after
 * which the copy message is shown.
 */
@Getter
public class TextItem implements ScreenItem
{
    /**
     * Tag of the text view, <code>null</code> for none.
     */
    private final String tag;

    private final TextElement content;

    private final String copyMessage;

    /**
     * True only when the copy-message constructor is used, even with a null message. The
     * two-argument constructor always leaves it false.
     */
    private final boolean copyable;

    public TextItem(String tag, TextElement content)
    {
        this.tag = tag;
        this.content = content;
        this.copyMessage = null;
        this.copyable = false;
    }

    public TextItem(String tag, TextElement content, String copyMessage)
    {
        this.tag = tag;
        this.content = content;
        this.copyMessage = copyMessage;
        this.copyable = true;
    }
}
