package com.cyvevex.dp4mobile.common.models.settings.actions;

import com.cyvevex.dp4mobile.common.models.customization.text.MessageCatalog;
import com.cyvevex.dp4mobile.common.models.customization.transactions.OutputSettings;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * The transaction-signing (TDS) action: fetches pending transactions from the server and signs
 * them.
 */
@Getter
@Setter
public class TransactionAction extends MessageCatalog
{
    /**
     * Also matched against the action type of a push notification.
     */
    private String id;

    /**
     * Getter suppressed so the flag reads as requiresSecureChannel(). The Lombok setter stays, so
     * the XML attribute of the same name still binds.
     */
    @Getter(AccessLevel.NONE)
    private boolean secureChannelRequired;

    /**
     * Read through supportsLaterChoice(); the setter remains for the attribute binding.
     */
    @Getter(AccessLevel.NONE)
    private boolean laterChoiceSupported;

    private boolean pinRequired;

    private boolean biometricRequired;

    private boolean serverMode;

    private boolean secureMode;

    private boolean acceptDenyEnabled;

    /**
     * Index of the crypto application that signs.
     */
    private int serialNumber;

    /**
     * Filled from a child element named Config, because the parser matches a child by its setter
     * name.
     */
    private OutputSettings config;

    public boolean requiresSecureChannel()
    {
        return secureChannelRequired;
    }

    /**
     * Whether the user may answer "later" when asked how to handle pending transactions.
     */
    public boolean supportsLaterChoice()
    {
        return laterChoiceSupported;
    }
}
