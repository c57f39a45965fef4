package com.cyvevex.dp4mobile.common.models.customization.timestamp;

import com.cyvevex.dp4mobile.common.models.customization.text.MessageCatalog;
import com.cyvevex.dp4mobile.common.models.style.text.TextStyle;

import lombok.Getter;
import lombok.Setter;

/**
 * The terms screen: whether the terms must be accepted, the terms file (under assets/eula/) and
 * the style its text is drawn in.
 */
@Getter
@Setter
public class TimestampScreen extends MessageCatalog
{
    private boolean acceptanceRequired;

    /**
     * Name of the terms file under assets/eula/.
     */
    private String timestamp;

    /**
     * Style the terms text is drawn in.
     */
    private TextStyle validity;
}
