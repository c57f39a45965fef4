package com.cyvevex.dp4mobile.common.models.customization.activation;

import com.cyvevex.dp4mobile.common.models.customization.text.MessageCatalog;

import lombok.Getter;
import lombok.Setter;

/**
 * Texts of the loyalty programme sign-up and the info pages shown after acceptance and at login.
 */
@Getter
@Setter
public class LoyaltyProgramScreen extends MessageCatalog
{
    /**
     * Info page shown after the programme is accepted; loginSettings gives the one shown at login.
     */
    private InfoPageSettings acceptedSettings;

    private InfoPageSettings loginSettings;
}
