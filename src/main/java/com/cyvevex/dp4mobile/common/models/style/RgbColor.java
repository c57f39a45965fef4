package com.cyvevex.dp4mobile.common.models.style;

import lombok.Getter;
import lombok.Setter;

/**
 * An RGB colour of the customization (components 0-255).
 */
@Getter
@Setter
public class RgbColor
{
    /**
     * The setters accept any int. The parser only stores 0-255 values taken from #RRGGBB.
     */
    private int red;

    private int green;

    private int blue;
}
