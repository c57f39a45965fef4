package com.cyvevex.dp4mobile.common.models.customization.text;

import com.cyvevex.dp4mobile.common.models.style.text.TextStyle;

import lombok.Getter;
import lombok.Setter;

/**
 * A named style of a screen for texts made at run time (values, list entries); the base style is
 * the one those texts start from.
 */
@Getter
@Setter
public class ElementStyle
{
    private TextStyle textStyle;

    /**
     * The style runtime texts start from; as an ElementStyle itself, it can have a base style of
     * its own.
     */
    private ElementStyle baseStyle;
}
