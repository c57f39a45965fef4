package com.cyvevex.dp4mobile.common.models.screens.items;

import com.cyvevex.dp4mobile.common.models.customization.text.TextElement;

import lombok.Getter;

/**
 * Two buttons side by side in the item area (e.g. Accept / Deny), each with its own action.
 */
@Getter
public class ActionPair implements ScreenItem
{
    private final TextElement leftLabel;

    private final int leftActionId;

    private final TextElement rightLabel;

    private final int rightActionId;

    /**
     * Both sides are stored as given and are independent; nothing stops the two buttons from
     * sending the same action.
     */
    public ActionPair(TextElement leftLabel, int leftActionId, TextElement rightLabel, int rightActionId)
    {
        this.leftLabel = leftLabel;
        this.leftActionId = leftActionId;
        this.rightLabel = rightLabel;
        this.rightActionId = rightActionId;
    }
}
