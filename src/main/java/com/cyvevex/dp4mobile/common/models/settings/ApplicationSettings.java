package com.cyvevex.dp4mobile.common.models.settings;

import lombok.Getter;
import lombok.Setter;

/**
 * Settings handed to the OTP generation.
 */
@Getter
@Setter
public class ApplicationSettings
{
    /**
     * Format selector read by the OTP generation; this class does not check its range.
     */
    private int otpFormat;
}
