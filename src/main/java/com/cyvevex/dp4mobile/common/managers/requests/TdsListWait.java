/*
 * Fetches the account's pending transactions and shows them as a list. run posts the account
 * serial, the action's serial number and the token response to the list path. done runs on the
 * worker thread once the wait dialog is gone: it turns the numbered reply properties into
 * transaction items, keeps them in the context data and launches the list screen with them.
 */
package com.cyvevex.dp4mobile.common.managers.requests;

import app.flow.FlowHost;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.tasks.BackgroundTask;
import com.cyvevex.dp4mobile.common.models.screens.ScreenFactory;
import com.cyvevex.dp4mobile.common.models.settings.actions.TransactionAction;
import com.cyvevex.dp4mobile.common.models.style.text.TextStyle;
import com.cyvevex.dp4mobile.common.models.tds.TdsField;
import com.cyvevex.dp4mobile.common.models.transactions.TransactionItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Fetches the pending transactions of the current account from the server, authenticated by a
 * response of the account's token, keeps them in the context data and shows their list.
 */
public class TdsListWait extends BackgroundTask
{
    private final TransactionAction session;

    /** The token response that authenticates the request. */
    private final String message;

    public TdsListWait(TransactionAction session, FlowHost host, String message)
    {
        super(host);
        this.session = session;
        this.message = message;
    }

    @Override
    protected Properties run() throws Exception
    {
        // The serial number is sent as decimal text; a null message is left out of the form by
        // post.
        return post("/tds/list",
            "serial", AppContext.getAccount().getSerialNumber(),
            "app", Integer.toString(session.getSerialNumber()),
            "response", message);
    }

    @Override
    protected void done(Properties reply) throws ControllerException
    {
        // The server sends no text style: fields are drawn in the details screen's base style.
        TextStyle style = session.getElementStyle("TDSDetails").getBaseStyle().getTextStyle();
        List<TransactionItem> items = new ArrayList<TransactionItem>();
        // Items are read for n from 0 to count-1 from id.n, title.n, data.n and fields.n; without
        // a count property the list is empty.
        int count = Integer.parseInt(reply.getProperty("count", "0").trim());
        for (int n = 0; n < count; n++)
        {
            TransactionItem item = new TransactionItem();
            item.setId(reply.getProperty("id." + n));
            item.setTitle(reply.getProperty("title." + n));
            item.setData(reply.getProperty("data." + n));
            // fields: "index:value;index:value"
            for (String entry : reply.getProperty("fields." + n, "").split(";"))
            {
                // For fields "3:Amount;5:12.50" two fields come out, index 3 with value "Amount"
                // and index 5 with "12.50". Only the first colon splits, so "2:a:b" gives value
                // "a:b". The index is trimmed but the value is not, and entries without a colon,
                // including the single empty entry of a missing property, are skipped.
                int colon = entry.indexOf(':');
                if (colon < 0)
                    continue;
                TdsField field = new TdsField();
                field.setIndex(Integer.parseInt(entry.substring(0, colon).trim()));
                field.setValue(entry.substring(colon + 1));
                // The displayed text is the raw value, and every field takes the same base font
                // style, color and size.
                field.setText(field.getValue());
                field.setFontStyle(style.getFontStyle());
                field.setTextColor(style.getTextColor());
                field.setFontSize(style.getFontSize());
                item.getFields().add(field);
            }
            items.add(item);
        }
        ContextDataManager.put(items, ContextDataManager.Type.TRANSACTION_LIST);
        host.launchView(ScreenFactory.createTdsListScreen(session, items));
    }
}
