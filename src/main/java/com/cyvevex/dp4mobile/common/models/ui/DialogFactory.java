package com.cyvevex.dp4mobile.common.models.ui;

import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import com.cyvevex.dp4mobile.common.models.customization.text.MessageCatalog;
import com.cyvevex.dp4mobile.common.models.screens.items.PopupModel;
import com.cyvevex.dp4mobile.common.models.settings.actions.ActionSettings;
import com.cyvevex.dp4mobile.common.models.settings.actions.TransactionAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the popups the flow manager asks questions with. Every text comes from the active
 * customization; the answers arrive as actions in AbstractFlowManager.handleAction.
 */
public final class DialogFactory
{
    /** Answer "confirm" of the yes/no popups. */
    private static final int ACTION_CONFIRM = 17;

    /** Answer "decline" of the yes/no popups. */
    private static final int ACTION_DECLINE = 0;

    /** Answers of the transaction preference popup (the flow manager stores ALWAYS / NEVER). */
    private static final int ACTION_ALWAYS = 6;

    /**
     * Answer "never" of the transaction preference popup.
     */
    private static final int ACTION_NEVER = 7;

    /** Any other answer keeps the preference (ask again next time). */
    private static final int ACTION_LATER = 17;

    private DialogFactory()
    {
    }

    /**
     * Asks how to start the pending-transactions action from now on: always, never, or ask again later.
     * Texts come from that action's catalog.
     */
    public static PopupModel laterChoice()
    {
        // Precondition: the actions list holds a TransactionAction. With none, getTransactionIndex
        // returns -1 and get throws IndexOutOfBoundsException. The cast holds because the index
        // only ever points at a TransactionAction.
        ActionSettings actions = CustomizationManager.getActiveSettings().getActions();
        TransactionAction transaction = (TransactionAction) actions.getItems().get(actions.getTransactionIndex());
        List<PopupModel.Option> options = new ArrayList<PopupModel.Option>();
        // Options are added as always, never, later, and the popup keeps that order.
        options.add(new PopupModel.Option(transaction.getLabel("Always").getText(), ACTION_ALWAYS));
        options.add(new PopupModel.Option(transaction.getLabel("Never").getText(), ACTION_NEVER));
        options.add(new PopupModel.Option(transaction.getLabel("Later").getText(), ACTION_LATER));
        // The title is the action's TransactionPreferenceMessage, and "popup_laterChoice" tags the
        // option list view.
        return new PopupModel(transaction.getMessage("TransactionPreferenceMessage").getText(), "popup_laterChoice",
            options);
    }

    /**
     * Asks whether to add an account. Texts come from the account list screen's catalog.
     */
    public static PopupModel addAccountLater()
    {
        // The account list screen's catalog must supply both the question and the OK and Cancel
        // labels.
        MessageCatalog catalog = CustomizationManager.getActiveSettings().getInstanceListScreen();
        return confirmation(catalog, "AddInstanceConfirmationMessage", "popup_addAccount");
    }

    /**
     * Proposes to turn biometric login on, with the fingerprint or the face texts.
     */
    public static PopupModel enableBiometric(boolean fingerprint)
    {
        // Fingerprint and face use separate catalogs and message ids. Each catalog needs its own
        // message and OK and Cancel labels.
        return confirmation(biometricTexts(fingerprint),
            fingerprint ? "BiometricFingerprintRecognitionEnableMessage" : "BiometricFaceRecognitionEnableMessage",
            "popup_enableBiometric");
    }

    /**
     * Proposes to turn biometric login off, with the fingerprint or the face texts.
     */
    public static PopupModel disableBiometric(boolean fingerprint)
    {
        return confirmation(biometricTexts(fingerprint),
            fingerprint ? "BiometricFingerprintRecognitionDisableMessage" : "BiometricFaceRecognitionDisableMessage",
            "popup_disableBiometric");
    }

    /**
     * Both catalogs come from the main menu settings; any value other than fingerprint selects the
     * face texts.
     */
    private static MessageCatalog biometricTexts(boolean fingerprint)
    {
        if (fingerprint)
        {
            return CustomizationManager.getActiveSettings().getMainMenu().getFingerprintTexts();
        }
        return CustomizationManager.getActiveSettings().getMainMenu().getFaceTexts();
    }

    /**
     * A yes/no popup: the catalog's message as title, its OK label confirming (17) and its Cancel label
     * declining (0).
     */
    private static PopupModel confirmation(MessageCatalog catalog, String messageId, String listTag)
    {
        // Confirm is added first and decline second.
        List<PopupModel.Option> options = new ArrayList<PopupModel.Option>();
        options.add(new PopupModel.Option(catalog.getLabel("OK").getText(), ACTION_CONFIRM));
        options.add(new PopupModel.Option(catalog.getLabel("Cancel").getText(), ACTION_DECLINE));
        // The catalog must define messageId and the labels OK and Cancel.
        return new PopupModel(catalog.getMessage(messageId).getText(), listTag, options);
    }
}
