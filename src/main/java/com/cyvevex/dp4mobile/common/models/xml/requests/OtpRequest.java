package com.cyvevex.dp4mobile.common.models.xml.requests;

import com.cyvevex.dp4mobile.common.models.customization.text.MessageCatalog;

/**
 * The OTP generation step of a signature flow; its catalog gives the error texts.
 */
public class OtpRequest extends MessageCatalog
{
}
