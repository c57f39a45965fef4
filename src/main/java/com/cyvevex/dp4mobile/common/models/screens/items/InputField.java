package com.cyvevex.dp4mobile.common.models.screens.items;

import com.cyvevex.dp4mobile.common.models.customization.text.InputLabel;

import lombok.Getter;

/**
 * A text entry field. The host reads its value back by input id.
 */
@Getter
public class InputField implements ScreenItem
{
    private final int inputId;

    private final InputLabel label;

    private final int maxLength;

    private final boolean numeric;

    /**
     * Secret entry (password, PIN): the typed text is hidden.
     */
    private final boolean pin;

    /**
     * Numeric secret shown in clear (a new password that is not typed twice).
     */
    private final boolean masked;

    private final boolean readOnly;

    /**
     * Initial text, <code>null</code> for an empty field.
     */
    private final String value;

    /**
     * An editable, unmasked field that starts empty.
     */
    public InputField(int inputId, InputLabel label, int maxLength, boolean numeric, boolean pin)
    {
        this(inputId, label, maxLength, numeric, pin, false, false, null);
    }

    /**
     * Editable and empty; only pin and masked are chosen by the caller.
     */
    public InputField(int inputId, InputLabel label, int maxLength, boolean numeric, boolean pin, boolean masked)
    {
        this(inputId, label, maxLength, numeric, pin, masked, false, null);
    }

    /**
     * Read-only or prefilled fields go through here and are never masked.
     */
    public InputField(int inputId, InputLabel label, int maxLength, boolean numeric, boolean pin, boolean readOnly,
        String value)
    {
        this(inputId, label, maxLength, numeric, pin, false, readOnly, value);
    }

    /**
     * Sets every field in one place; the public constructors differ only in which of masked,
     * readOnly and value they default.
     */
    private InputField(int inputId, InputLabel label, int maxLength, boolean numeric, boolean pin, boolean masked,
        boolean readOnly, String value)
    {
        this.inputId = inputId;
        this.label = label;
        this.maxLength = maxLength;
        this.numeric = numeric;
        this.pin = pin;
        this.masked = masked;
        this.readOnly = readOnly;
        this.value = value;
    }
}
