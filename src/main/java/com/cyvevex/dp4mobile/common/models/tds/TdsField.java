package com.cyvevex.dp4mobile.common.models.tds;

import com.cyvevex.dp4mobile.common.models.style.RgbColor;

import lombok.Getter;
import lombok.Setter;

/**
 * One field of a pending transaction: the text shown and how, and the value signed as data field
 * index (1-based; 0 or less is not signed).
 */
@Getter
@Setter
public class TdsField
{
    /**
     * 1-based data field index; a value of 0 or less leaves the field out of the signature.
     */
    private int index;

    private String value;

    private boolean hidden;

    private String text;

    private int fontStyle;

    /**
     * Null unless set, unlike TextStyle, whose colour defaults to black.
     */
    private RgbColor textColor;

    private int fontSize;
}
