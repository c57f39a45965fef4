package com.cyvevex.dp4mobile.common.models.screens.items;

import com.cyvevex.dp4mobile.common.models.customization.text.TextElement;

import lombok.Getter;

/**
 * A date and time entry, started at the given time. Its value is read back as milliseconds under
 * {@link #INPUT_ID}.
 */
@Getter
public class DateTimeItem implements ScreenItem
{
    /**
     * Input id of the entry: the server-time screen (the only date screen) reads its value as input 10.
     */
    public static final int INPUT_ID = 10;

    private final TextElement label;

    /**
     * Start value in milliseconds, the same unit the entry's value is read back in.
     */
    private final long timeMillis;

    public DateTimeItem(TextElement label, long timeMillis)
    {
        this.label = label;
        this.timeMillis = timeMillis;
    }

    /**
     * The id is fixed rather than per instance: every DateTimeItem reports input 10.
     */
    public int getInputId()
    {
        return INPUT_ID;
    }
}
