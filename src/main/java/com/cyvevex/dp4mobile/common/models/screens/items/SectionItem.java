package com.cyvevex.dp4mobile.common.models.screens.items;

import java.util.List;

import lombok.Getter;

/**
 * A block made of a message followed by key/value rows (the banner of a transaction message).
 */
@Getter
public class SectionItem implements ScreenItem
{
    private final TextItem message;

    /**
     * Rows shown under the message, in list order; the list is stored as passed.
     */
    private final List<TextPair> textPairs;

    public SectionItem(TextItem message, List<TextPair> textPairs)
    {
        this.message = message;
        this.textPairs = textPairs;
    }
}
