package com.cyvevex.dp4mobile.common.models.customization.style;

import com.cyvevex.dp4mobile.common.models.a.q.c_2;

import lombok.Getter;
import lombok.Setter;

/**
 * Default colours of every screen; the progress colour is the one of result timers.
 */
@Getter
@Setter
public class ScreenStyle
{
    private c_2 titleTextColor;

    private c_2 titleBackgroundColor;

    private c_2 backgroundColor;

    private c_2 buttonBackgroundColor;

    private c_2 textColor;

    private c_2 listBackgroundColor;

    private c_2 buttonTextColor;

    private c_2 listTextColor;

    private c_2 statusBarColor;

    private c_2 progressColor;
}
