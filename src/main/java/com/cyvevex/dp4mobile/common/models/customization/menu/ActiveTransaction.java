package com.cyvevex.dp4mobile.common.models.customization.menu;

import com.cyvevex.dp4mobile.common.models.customization.text.MessageCatalog;
import com.cyvevex.dp4mobile.common.models.customization.transactions.OutputSettings;

import lombok.Getter;
import lombok.Setter;

/**
 * Menu entry (id 19) that shows a response of the current account on its own result screen.
 */
@Getter
@Setter
public class ActiveTransaction extends MessageCatalog
{
    /**
     * Index of the crypto application that computes the response.
     */
    private int applicationName;

    /**
     * How the computed response is shown on its result screen: masks, display time and secure
     * screen.
     */
    private OutputSettings output;
}
