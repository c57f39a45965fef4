package com.cyvevex.dp4mobile.common.models.customization.activation;

import com.cyvevex.dp4mobile.common.models.customization.text.MessageCatalog;

import lombok.Getter;
import lombok.Setter;

/**
 * One way to activate an account, as listed on the activation list: its form, its password step
 * and the signature asked for during activation.
 */
@Getter
@Setter
public class ActivationContext extends MessageCatalog
{
    private SignatureRequest signatureRequest;

    /**
     * Form of this activation; its offline or online settings decide which fields are asked for.
     */
    private ActivationScreen activationScreen;

    private ActivationStep activationStep;
}
