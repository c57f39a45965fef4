package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.dp4mobile.common.models.customization.transactions.Transaction;
import com.cyvevex.dp4mobile.common.models.registry.RegisteredDeviceList;
import com.cyvevex.dp4mobile.common.models.screens.DeviceCapabilities;
import com.cyvevex.dp4mobile.common.models.settings.actions.DeviceAction;
import com.cyvevex.dp4mobile.common.models.settings.actions.TransactionAction;
import com.cyvevex.dp4mobile.common.models.xml.CustomizationSettings;
import com.cyvevex.dp4mobile.common.utils.UserAccount;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.List;

/**
 * Starts the app from a URI (a VIEW intent's data).
 *
 * <p>URI format: the query holds {@code name=value} pairs,
 * URL-encoded: {@code action=<id>} names the home action to start (the id of a response
 * transaction, of the transaction list or of a device action), and {@code CHALLENGE} or
 * {@code DTF1}…{@code DTF8} give data-field values, e.g.
 * {@code myapp://start?action=sign&DTF1=12345678}. The scheme and path are not read.</p>
 */
public final class UriHandler
{
    private UriHandler()
    {
    }

    /**
     * Records the launch URI, runs the start as without a URI (action 18) and then, when the start
     * ended on the home screen, stores the URI's data fields as autolaunch values and starts the
     * action the URI names as its home entry does.
     */
    public static void handle(String uri)
    {
        AbstractFlowManager manager = AbstractFlowManager.getInstance();
        // Recorded before action 18 runs, so it is already set while the start runs.
        manager.setLaunchUri(uri);

        // Stays empty when the URI has no query or does not parse, so no data fields are stored
        // and no action is started.
        Hashtable<String, String> values = new Hashtable<>();
        try
        {
            // The raw query keeps its percent-escapes, so an encoded "&" or "=" inside a value
            // does not split a pair.
            String query = new URI(uri).getRawQuery();
            if (query != null)
                values = ChallengeParser.parsePairs(query, "action");
        }
        catch (URISyntaxException e)
        {
            // not a URI with a query: started without values
        }

        String[] dataFields = new String[ChallengeParser.MAX_FIELDS];
        boolean hasFields = false;
        // CHALLENGE fills slot 0, and so does DTF1. DTF1 is read later and wins:
        // "CHALLENGE=1&DTF1=2" gives slot 0 the value "2".
        if (values.containsKey("CHALLENGE"))
        {
            dataFields[0] = values.get("CHALLENGE");
            hasFields = true;
        }
        // DTFn goes to slot n-1. Names beyond DTF + MAX_FIELDS are ignored.
        for (int i = 0; i < ChallengeParser.MAX_FIELDS; i++)
            if (values.containsKey("DTF" + (i + 1)))
            {
                dataFields[i] = values.get("DTF" + (i + 1));
                hasFields = true;
            }

        RegisteredDeviceList registry = AppContext.getInstance().getRegistry();
        // Read before the start, because the start may show the biometric proposal and set this
        // flag; reachedHome compares against it.
        boolean proposedBefore = registry.isBiometricProposed();
        manager.handleStateAction(18);

        String actionId = values.get("action");
        // Without an action, or when the start ended elsewhere than home, the URI's data fields
        // are dropped.
        if (actionId != null && reachedHome(manager, proposedBefore))
        {
            int code = homeActionCode(actionId);
            // -1 (unknown or unavailable id) stores nothing and starts nothing.
            if (code >= 0)
            {
                // The link's data fields (or none) serve the flow it starts; the home screen clears them.
                ContextDataManager.storeDataWithOrigin(hasFields ? dataFields : null,
                  ContextDataManager.Type.DATA_FIELDS, ContextDataManager.Origin.AUTOLAUNCH);
                // The home screen is what the start showed; its entry's code is sent as from it.
                manager.getCurrentView().setCurrentState(1);
                manager.handleStateAction(code);
            }
        }
    }

    /**
     * Whether the start (action 18) ended on the home screen: no flow was started, an activated
     * account is selected, the terms are accepted and no biometric proposal was shown. The host's
     * own state cannot tell yet: it changes when the screen is drawn on the UI thread.
     */
    private static boolean reachedHome(AbstractFlowManager manager, boolean proposedBefore)
    {
        RegisteredDeviceList registry = AppContext.getInstance().getRegistry();
        UserAccount account = AppContext.getAccount();
        // A proposal already flagged before the start is no obstacle. Only a flag newly set during
        // the start means the proposal screen is showing.
        return manager.getCurrentAction() == null && manager.getCurrentView() != null
            && account != null && account.isActivated() && registry.isTermsAccepted()
            && (proposedBefore || !registry.isBiometricProposed());
    }

    /**
     * @return the home screen's code of the action with that id (100+i response transaction, 8
     *         transaction list, 500+i device action), -1 when there is none or it is not available
     */
    private static int homeActionCode(String id)
    {
        CustomizationSettings settings = CustomizationManager.getActiveSettings();
        // Without active settings or actions, no id matches.
        if (settings == null || settings.getActions() == null)
            return -1;
        List<Object> items = settings.getActions().getItems();
        // The first matching item in list order wins. Codes follow the item's position: a response
        // transaction at index 3 gives 103, a device action at index 5 gives 505. The transaction
        // list is always 8.
        for (int i = 0; i < items.size(); i++)
        {
            Object item = items.get(i);
            if (item instanceof Transaction && id.equals(((Transaction) item).getId())
                && DeviceCapabilities.isResponseActionAvailable((Transaction) item))
                return i + 100;
            if (item instanceof TransactionAction && id.equals(((TransactionAction) item).getId())
                && DeviceCapabilities.isTransactionActionAvailable((TransactionAction) item))
                return 8;
            if (item instanceof DeviceAction && id.equals(((DeviceAction) item).getId())
                && DeviceCapabilities.isDeviceActionAvailable())
                return i + 500;
        }
        return -1;
    }
}
