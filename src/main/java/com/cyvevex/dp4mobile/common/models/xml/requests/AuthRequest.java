package com.cyvevex.dp4mobile.common.models.xml.requests;

import com.cyvevex.dp4mobile.common.models.customization.text.MessageCatalog;

import lombok.Getter;
import lombok.Setter;

/**
 * The authentication step of a signature flow: the texts of its prompts and the password texts a
 * PIN change reports its errors with.
 */
@Getter
@Setter
public class AuthRequest
{
    private MessageCatalog messageCatalog;

    /**
     * Also a text catalog: the password error texts, not policy values.
     */
    private MessageCatalog passwordSettings;
}
