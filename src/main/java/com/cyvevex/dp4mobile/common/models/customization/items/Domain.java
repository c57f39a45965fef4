package com.cyvevex.dp4mobile.common.models.customization.items;

import com.cyvevex.dp4mobile.common.models.style.RgbColor;

import lombok.Getter;
import lombok.Setter;

/**
 * A separator bar between list entries: its colour and opacity (0-255).
 */
@Getter
@Setter
public class Domain extends RgbColor
{
    /**
     * Opacity of the separator colour, from 0 (transparent) to 255 (opaque).
     */
    private int alpha;
}
