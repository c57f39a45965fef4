package com.cyvevex.dp4mobile.common.models.settings.activation;

import com.cyvevex.dp4mobile.common.models.customization.activation.ActivationStep;
import com.cyvevex.dp4mobile.common.models.xml.requests.AuthRequest;
import com.cyvevex.dp4mobile.common.models.xml.requests.OtpRequest;
import com.cyvevex.dp4mobile.common.models.xml.requests.TransactionInfo;

import lombok.Getter;
import lombok.Setter;

/**
 * An electronic-signature flow, chosen by its key: the password step and the requests it runs.
 */
@Getter
@Setter
public class SignatureFlow
{
    /**
     * Key the flow is chosen by, from the key attribute. The other properties come from child
     * elements named ActivationStep, AuthRequest, OtpRequest and TransactionInfo.
     */
    private String key;

    private ActivationStep activationStep;

    private AuthRequest authRequest;

    private OtpRequest otpRequest;

    private TransactionInfo transactionInfo;
}
