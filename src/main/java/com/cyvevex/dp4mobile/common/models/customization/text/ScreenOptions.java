package com.cyvevex.dp4mobile.common.models.customization.text;

import lombok.Getter;
import lombok.Setter;

/**
 * Per-screen presentation options: the background image (an asset under images/) and how it is
 * placed.
 */
@Getter
@Setter
public class ScreenOptions
{
    private String backgroundImage;

    /**
     * Placement mode of the background image, kept as its settings string.
     */
    private String backgroundMode;
}
