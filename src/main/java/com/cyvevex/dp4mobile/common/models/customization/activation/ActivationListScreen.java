package com.cyvevex.dp4mobile.common.models.customization.activation;

import com.cyvevex.dp4mobile.common.models.customization.text.MessageCatalog;
import com.cyvevex.dp4mobile.common.models.settings.activation.SignatureFlow;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The activation list (activation entries, separators, action items and info pages, in display
 * order), the static vector every account is activated with, the signature flows and the
 * multi-device activation.
 */
@Getter
@Setter
public class ActivationListScreen extends MessageCatalog
{
    /**
     * Holds entries of several types in display order, hence Object; readers pick entries by
     * instanceof, as getActivationItems does.
     */
    private final List<Object> items = new ArrayList<>();

    private boolean multiUserEnabled;

    /**
     * Static vector shared by all accounts, hex-encoded.
     */
    private String staticVector;

    private final List<SignatureFlow> signatureFlows = new ArrayList<>();

    /**
     * Texts and settings used when accounts are activated as devices of a multi-device licence.
     */
    private MultiDeviceActivationScreen multiDeviceActivationScreen;

    /**
     * Only the activation entries of the list, in order.
     */
    public List<ActivationContext> getActivationItems()
    {
        // A new list on each call, so changes to it don't reach items; it is empty when the list
        // has no activation entries.
        List<ActivationContext> activationItems = new ArrayList<>();
        for (Object item : items)
            if (item instanceof ActivationContext)
                activationItems.add((ActivationContext) item);
        return activationItems;
    }
}
