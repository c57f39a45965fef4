package com.cyvevex.dp4mobile.common.models.screens.items;

import com.cyvevex.dp4mobile.common.models.style.text.TextStyle;

import lombok.Getter;

/**
 * The terms text: the host reads the named file from the app's <code>eula/</code> assets and shows it
 * in the given style. A screen whose first item is this one is shown as the terms screen.
 */
@Getter
public class EulaContent implements ScreenItem
{
    /**
     * File name looked up inside the app's eula/ assets folder; the style applies to the whole
     * file.
     */
    private final String fileName;

    private final TextStyle textStyle;

    public EulaContent(String fileName, TextStyle textStyle)
    {
        this.fileName = fileName;
        this.textStyle = textStyle;
    }
}
