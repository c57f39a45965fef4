package com.cyvevex.dp4mobile.common.models.customization.activation;

import lombok.Getter;
import lombok.Setter;

/**
 * Online activation: which of identifier and authorization code are asked for.
 */
@Getter
@Setter
public class OnlineSettings extends InfoPageSettings
{
    /**
     * Whether the online form asks for the identifier; authorizationCodeRequired does the same for
     * the code.
     */
    private boolean identifierRequired;

    private boolean authorizationCodeRequired;
}
