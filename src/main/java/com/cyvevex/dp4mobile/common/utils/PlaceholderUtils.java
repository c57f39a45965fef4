package com.cyvevex.dp4mobile.common.utils;

import com.cyvevex.dp4mobile.common.models.xml.templates.ResponseTemplate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Placeholder replacement, display masks and time formatting for screen texts and response
 * templates.
 */
public final class PlaceholderUtils
{
    /** Character of a display mask that takes the next character of the value. */
    private static final char MASK_SLOT = '#';

    private PlaceholderUtils()
    {
    }

    /**
     * Replaces every occurrence of a token, literally (no pattern).
     *
     * @param text  the text; null gives null
     * @param token the placeholder
     * @param value its value; null is replaced by an empty string
     */
    public static String replace(String text, String token, String value)
    {
        if (text == null)
            return null;
        // String.replace matches literally and replaces every occurrence. A null token throws.
        return text.replace(token, value == null ? "" : value);
    }

    /**
     * Replaces every occurrence of a token in a response template's content, in place.
     */
    public static void replace(ResponseTemplate template, String token, String value)
    {
        template.setContent(replace(template.getContent(), token, value));
    }

    /**
     * @return true when the template's content holds the token
     */
    public static boolean contains(ResponseTemplate template, String token)
    {
        // A null content holds no token.
        return template.getContent() != null && template.getContent().contains(token);
    }

    /**
     * Lays a code out through a display mask: each {@code #} of the format takes the next
     * character of the code and every other character is copied as it is, e.g. code
     * {@code 12345678} with format {@code #### ####} gives {@code 1234 5678}. The layout stops at
     * the first {@code #} left without a character; code characters left over are appended.
     *
     * @param code   the code; null gives null
     * @param format the mask; null or empty gives the code unchanged
     */
    public static String fill(String code, String format)
    {
        // A null code returns before the format is read.
        if (code == null || format == null || format.isEmpty())
            return code;
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < format.length(); i++)
        {
            char c = format.charAt(i);
            if (c == MASK_SLOT)
            {
                // Literal characters placed before the unfilled slot stay. Code 1234 with ####
                // #### gives "1234 ", with a trailing space.
                if (next >= code.length())
                    break;
                out.append(code.charAt(next++));
            }
            else
                out.append(c);
        }
        // Characters left over are not laid out. Code 1234567890 with #### #### gives 1234 567890.
        out.append(code, next, code.length());
        return out.toString();
    }

    /**
     * Formats a time in milliseconds since the epoch as GMT, e.g. {@code 2024-05-01 13:45:00 GMT}.
     */
    public static String formatTime(long millis)
    {
        // A new formatter on each call, because SimpleDateFormat keeps state and cannot be shared
        // between threads. Locale.ROOT keeps the output independent of the device language.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'GMT'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }
}
