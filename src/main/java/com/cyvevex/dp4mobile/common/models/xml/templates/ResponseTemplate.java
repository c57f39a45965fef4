package com.cyvevex.dp4mobile.common.models.xml.templates;

import lombok.Getter;
import lombok.Setter;

/**
 * Text a response is delivered in, with placeholders such as %_OTP_%, %_SerialNumber_% or
 * %_UserIdentifier_% that are filled in before delivery.
 */
@Getter
@Setter
public class ResponseTemplate
{
    /**
     * May be null; PlaceholderUtils keeps a null content null.
     */
    private String content;
}
