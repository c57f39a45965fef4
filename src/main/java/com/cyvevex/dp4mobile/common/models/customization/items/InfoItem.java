package com.cyvevex.dp4mobile.common.models.customization.items;

import com.cyvevex.dp4mobile.common.models.customization.text.MessageCatalog;

import lombok.Getter;
import lombok.Setter;

/**
 * An information page listed on the home screen, the main menu or the activation list.
 */
@Getter
@Setter
public class InfoItem extends MessageCatalog
{
    /**
     * Paragraphs of the page; its title and list entry come from MessageCatalog.
     */
    private InfoContent content;
}
