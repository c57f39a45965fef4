package com.cyvevex.dp4mobile.common.models.customization.text;

import lombok.Getter;
import lombok.Setter;

/**
 * The label of an input field, with the hint shown inside the empty field.
 */
@Getter
@Setter
public class InputLabel extends TextElement
{
    /**
     * Shown inside the field only while the field is empty; the label's own text is the inherited
     * text.
     */
    private String hint;
}
