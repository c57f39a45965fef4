package com.cyvevex.dp4mobile.common.models.style.text;

import com.cyvevex.dp4mobile.common.models.style.RgbColor;

import lombok.Getter;
import lombok.Setter;

/**
 * How a text of the customization is drawn: font, size, colour, alignment and decorations. The XML
 * gives them as the attributes fontName, fontSize, textColor, alignment, underlined and fontStyle.
 */
@Getter
@Setter
public class TextStyle
{
    /**
     * Font file name under assets/fonts or a system font family; null for the default font.
     */
    private String fontName;

    /**
     * Size in dip; 0 makes the text invisible.
     */
    private int fontSize;

    /**
     * Never null: black unless the customization gives a colour, because the host applies it
     * unconditionally.
     */
    private RgbColor textColor = new RgbColor();

    /**
     * 1 centre, 8 right, anything else left.
     */
    private int alignment;

    private boolean underlined;

    /**
     * Bit 1 bold, bit 2 italic (the values of android.graphics.Typeface).
     */
    private int fontStyle;

    public boolean isBold()
    {
        // fontStyle 1 is bold; 3 is bold and italic.
        return (fontStyle & 1) != 0;
    }

    public boolean isItalic()
    {
        // fontStyle 2 or 3 gives italic.
        return (fontStyle & 2) != 0;
    }
}
