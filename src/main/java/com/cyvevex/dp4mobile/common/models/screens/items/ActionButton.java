package com.cyvevex.dp4mobile.common.models.screens.items;

import com.cyvevex.dp4mobile.common.models.customization.text.TextElement;

import lombok.Getter;

/**
 * A button of a screen's button row: its label and the action it sends.
 */
@Getter
public class ActionButton
{
    private final TextElement label;

    private final int actionId;

    /**
     * <code>true</code> for buttons the host does not draw because another control sends the same action
     * (hardware Back for 0, a tap on a list entry for 23).
     */
    private final boolean hidden;

    public ActionButton(TextElement label, int actionId)
    {
        // This form makes a visible button. Use the three-argument form with hidden true only when
        // another control sends the same action.
        this(label, actionId, false);
    }

    public ActionButton(TextElement label, int actionId, boolean hidden)
    {
        this.label = label;
        this.actionId = actionId;
        this.hidden = hidden;
    }
}
