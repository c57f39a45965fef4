package com.cyvevex.dp4mobile.common.models.screens.items;

import com.cyvevex.dp4mobile.common.models.customization.text.TextElement;
import com.cyvevex.dp4mobile.common.models.style.RgbColor;

import lombok.Getter;

/**
 * A progress bar that runs for the given time, with an optional label. When it runs out the host sends
 * action 29.
 */
@Getter
public class TimerItem implements ScreenItem
{
    private final String tag;

    private final TextElement label;

    /**
     * Whole seconds the bar runs before the host sends action 29. The bar is drawn in
     * progressColor.
     */
    private final int durationSeconds;

    private final RgbColor progressColor;

    public TimerItem(String tag, TextElement label, int durationSeconds, RgbColor progressColor)
    {
        this.tag = tag;
        this.label = label;
        this.durationSeconds = durationSeconds;
        this.progressColor = progressColor;
    }
}
