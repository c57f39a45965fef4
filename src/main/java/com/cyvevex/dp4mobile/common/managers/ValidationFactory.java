package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.dp4mobile.common.models.settings.actions.TransactionAction;
import com.cyvevex.dp4mobile.common.models.settings.events.AppEvent;
import com.cyvevex.dp4mobile.common.utils.AbstractStaticProperties;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the event that hands a signed transaction over for validation when the transaction
 * action does not submit it itself (no auto-submit): the platform opens the server's validation
 * address with the account's serial number, the transaction id and the response.
 */
public final class ValidationFactory
{
    private ValidationFactory()
    {
    }

    /**
     * @param session       the transaction action (not needed: the address names the account)
     * @param response      the signed response
     * @param transactionId the id of the transaction signed
     */
    public static AppEvent create(TransactionAction session, String response, String transactionId)
    {
        AppEvent event = new AppEvent();
        // Each value is URL-encoded, so "&", "=" or spaces in the response cannot break the query.
        // For example, "a b" is sent as "a+b".
        event.setUrl(AbstractStaticProperties.getProperty("serverUrl") + "/tds/validate"
            + "?serial=" + encode(AppContext.getAccount().getSerialNumber())
            + "&id=" + encode(transactionId)
            + "&response=" + encode(response));
        return event;
    }

    private static String encode(String value)
    {
        try
        {
            // A null value is sent as an empty parameter rather than the text "null".
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // Every Java platform must support UTF-8, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }
}
