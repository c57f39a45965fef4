package com.cyvevex.dp4mobile.common.models.a.q;

import lombok.Getter;
import lombok.Setter;

/**
 * An RGB colour of the customization (components 0-255).
 */
@Getter
@Setter
public class c_2
{
    private int red;

    private int green;

    private int blue;

    public c_2()
    {
    }

    public c_2(int red, int green, int blue)
    {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }
}
