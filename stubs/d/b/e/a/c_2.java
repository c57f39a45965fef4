// Stand-in for the maker's secure-messaging SDK parser d.b.e.a.c_2: parses a transaction message into
// a ScreenContent. The message format is the stand-in's own (java.util.Properties text).
package d.b.e.a;

import com.cyvevex.message.exception.SecureMessagingSDKException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import sdk.core.display.banner.ScreenContent;
import sdk.core.display.values.DisplayText;
import sdk.core.display.values.KeyValue;

/**
 * Transaction message parser. A message is {@link Properties} text with the keys:
 * <ul>
 * <li>{@code code}: the crypto application index to sign with (int, required)</li>
 * <li>{@code type}: 0 title with key/value lines (default), 1 title with announcement, 2 free text</li>
 * <li>{@code blocked}, {@code warning}: 1 / 0 (default)</li>
 * <li>{@code title}, {@code text} (the free text), {@code announcement}</li>
 * <li>{@code key.N} / {@code value.N}: key/value lines, N = 1, 2, ... consecutive</li>
 * </ul>
 * Missing texts are empty.
 */
public final class c_2
{
    private c_2()
    {
    }

    /**
     * Parses a transaction message.
     *
     * @throws SecureMessagingSDKException when the message is null, unreadable, or its code or type is
     *                                     missing or not valid
     */
    public static ScreenContent c(String message) throws SecureMessagingSDKException
    {
        if (message == null)
        {
            throw new SecureMessagingSDKException("No transaction message");
        }
        Properties p = new Properties();
        try
        {
            p.load(new StringReader(message));
        }
        catch (IOException | IllegalArgumentException e)
        {
            throw new SecureMessagingSDKException("Unreadable transaction message", e);
        }

        int code = parseInt(p.getProperty("code"), "code");
        String typeValue = p.getProperty("type");
        int type = typeValue == null ? 0 : parseInt(typeValue, "type");
        if (type < 0 || type > 2)
        {
            throw new SecureMessagingSDKException("Unknown message type " + type);
        }

        List<KeyValue> values = new ArrayList<>();
        for (int n = 1; p.getProperty("key." + n) != null; n++)
        {
            values.add(new KeyValue(text(p, "key." + n), text(p, "value." + n)));
        }

        return new ScreenContent(code, flag(p, "blocked"), type, text(p, "title"), text(p, "text"),
            text(p, "announcement"), values.toArray(new KeyValue[0]), flag(p, "warning"));
    }

    private static int parseInt(String value, String name) throws SecureMessagingSDKException
    {
        if (value == null)
        {
            throw new SecureMessagingSDKException("Transaction message without " + name);
        }
        try
        {
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            throw new SecureMessagingSDKException("Transaction message " + name + " is not a number", e);
        }
    }

    private static DisplayText text(Properties p, String name)
    {
        return new DisplayText(p.getProperty(name, ""));
    }

    private static boolean flag(Properties p, String name)
    {
        return p.getProperty(name, "0").trim().equals("1");
    }
}
