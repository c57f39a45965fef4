package com.cyvevex.dp4mobile.common.models.xml.requests;

import com.cyvevex.dp4mobile.common.models.customization.activation.SignatureRequest;

import lombok.Getter;
import lombok.Setter;

/**
 * What a signature flow signs and shows.
 */
@Getter
@Setter
public class TransactionInfo
{
    /**
     * Everything the flow signs and shows comes from this one member.
     */
    private SignatureRequest signatureRequest;
}
