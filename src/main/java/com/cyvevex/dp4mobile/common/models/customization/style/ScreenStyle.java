package com.cyvevex.dp4mobile.common.models.customization.style;

import com.cyvevex.dp4mobile.common.models.style.RgbColor;

import lombok.Getter;
import lombok.Setter;

/**
 * Default colours of every screen; the progress colour is the one of result timers.
 */
@Getter
@Setter
public class ScreenStyle
{
    private RgbColor titleTextColor;

    private RgbColor titleBackgroundColor;

    private RgbColor backgroundColor;

    private RgbColor buttonBackgroundColor;

    private RgbColor textColor;

    private RgbColor listBackgroundColor;

    private RgbColor buttonTextColor;

    private RgbColor listTextColor;

    /**
     * Colour of the system status bar of each screen.
     */
    private RgbColor statusBarColor;

    /**
     * Besides being a screen default, this is the colour result timers are drawn in.
     */
    private RgbColor progressColor;
}
