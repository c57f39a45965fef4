package com.cyvevex.dp4mobile.common.models.customization.transactions;

import lombok.Getter;
import lombok.Setter;

/**
 * How a result is shown: secure screen, display masks of the response and host code, serial line,
 * display time (seconds), and what the TDS flow does with it.
 */
@Getter
@Setter
public class OutputSettings
{
    private boolean secureScreen;

    private boolean responseFormatted;

    /**
     * Mask applied to the response when it is formatted.
     */
    private String responseFormat;

    private boolean hostCodeFormatted;

    /**
     * Mask applied to the host code when hostCodeFormatted is true.
     */
    private String hostCodeFormat;

    private boolean serialNumberShown;

    /**
     * Display time in seconds.
     */
    private int displayDuration;

    private boolean actionEnabled;

    private boolean validationRequired;

    private boolean autoSubmit;
}
