package com.cyvevex.dp4mobile.common.models.customization.items;

import com.cyvevex.dp4mobile.common.models.customization.text.TextElement;

import lombok.Getter;
import lombok.Setter;

/**
 * A heading text between list entries.
 */
@Getter
@Setter
public class Separator
{
    /**
     * Separator doesn't extend MessageCatalog, so this text is all it carries: no title or menu
     * item.
     */
    private TextElement text;
}
