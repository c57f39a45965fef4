package com.cyvevex.dp4mobile.common.models.customization.transactions;

import lombok.Getter;
import lombok.Setter;

/**
 * What happens with a computed response: shown, stored, validated through the server, and the
 * template it is put in.
 */
@Getter
@Setter
public class ResponseSettings
{
    private boolean responseDisplayed;

    private boolean responseStored;

    /**
     * When true, the response is validated through the server.
     */
    private boolean internalValidation;

    private ResponseTemplates templates;
}
