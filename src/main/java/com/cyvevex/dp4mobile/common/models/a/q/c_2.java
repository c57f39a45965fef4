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
}
