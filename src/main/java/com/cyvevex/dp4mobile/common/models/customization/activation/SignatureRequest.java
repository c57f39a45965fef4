package com.cyvevex.dp4mobile.common.models.customization.activation;

import com.cyvevex.dp4mobile.common.models.customization.text.MessageCatalog;
import com.cyvevex.dp4mobile.common.models.customization.transactions.OutputSettings;
import com.cyvevex.dp4mobile.common.models.customization.transactions.ResponseSettings;

import lombok.Getter;
import lombok.Setter;

/**
 * An electronic signature: the crypto application that signs, how the result is shown and the
 * response it is delivered in.
 */
@Getter
@Setter
public class SignatureRequest extends MessageCatalog
{
    /**
     * An index into the token's crypto applications, not a name.
     */
    private int cryptoApplicationIndex;

    private OutputSettings output;

    /**
     * Whether the signature response is shown, stored or validated, and its template.
     */
    private ResponseSettings response;
}
