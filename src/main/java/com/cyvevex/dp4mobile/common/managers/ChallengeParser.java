package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.dp4mobile.common.models.customization.transactions.Transaction;
import com.cyvevex.dp4mobile.common.models.profile.transactions.DataFieldDefinition;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Turns a scanned code into data-field values, keyed {@code CHALLENGE} (the first data field of a
 * single-field application) or {@code DTF1}…{@code DTF8} (data field 1…8).
 *
 * <p>Rule:</p>
 * <ul>
 * <li>Format flag 1 (scanner code type 2): the code is a list of {@code name=value} pairs joined
 * by {@code &}, URL-encoded as in a query string, e.g. {@code DTF1=1234&DTF2=5678}. Names
 * {@code CHALLENGE} and {@code DTF1}…{@code DTF8} (any case) are kept, others ignored.</li>
 * <li>Format flag 0 (code type 1, or typed in): the code is plain text. A single-field
 * application takes it whole as {@code CHALLENGE}. Otherwise it is split into lines: line k goes
 * to the k-th data field whose definition is scanned (source 1); lines beyond them go to the
 * following field numbers, which the flow then rejects.</li>
 * </ul>
 */
public final class ChallengeParser
{
    /** Highest data field number a code may carry. */
    static final int MAX_FIELDS = 8;

    private ChallengeParser()
    {
    }

    /**
     * @param text             the scanned code
     * @param formatFlag       1 for a code of pairs, 0 for plain text
     * @param transaction      the transaction whose data fields are filled
     * @param isMultiDataField the transaction's application has more than one data field
     * @return the values found, empty when none
     */
    public static Hashtable<String, String> parse(String text, int formatFlag, Transaction transaction,
      boolean isMultiDataField)
    {
        Hashtable<String, String> values = new Hashtable<>();
        // Null or empty text gives an empty table, whatever the flag.
        if (text == null || text.isEmpty())
            return values;
        // Any flag other than 1 is read as plain text. A code of pairs ignores the transaction and
        // the field count.
        if (formatFlag == 1)
            return parsePairs(text);
        if (!isMultiDataField)
        {
            // The whole text is kept, line breaks included.
            values.put("CHALLENGE", text);
            return values;
        }
        List<Integer> scanned = new ArrayList<>();
        DataFieldDefinition[] definitions = transaction.getDataFieldDefinitions();
        // Only the first eight definitions are looked at, and null definitions mean no scanned
        // fields.
        if (definitions != null)
            for (int i = 0; i < definitions.length && i < MAX_FIELDS; i++)
                if (definitions[i].getSource() == 1)
                    scanned.add(i);
        // This splits on LF or CRLF. String.split drops trailing empty lines, and a lone CR stays
        // in the line.
        String[] lines = text.split("\r?\n");
        // Extra lines continue after the last scanned field. For example, scanned fields DTF1 and
        // DTF3 with four lines give DTF1, DTF3, DTF4, DTF5; with no scanned fields the lines fill
        // DTF1, DTF2, and so on.
        int next = scanned.isEmpty() ? 0 : scanned.get(scanned.size() - 1) + 1;
        for (int k = 0; k < lines.length; k++)
        {
            int index = k < scanned.size() ? scanned.get(k) : next++;
            // Lines that would go past DTF8 are dropped.
            if (index < MAX_FIELDS)
                values.put("DTF" + (index + 1), lines[k]);
        }
        return values;
    }

    /**
     * Reads {@code name=value} pairs joined by {@code &} (URL-encoded), keeping the data-field
     * names {@code CHALLENGE} and {@code DTF1}…{@code DTF8} (upper-cased) and, when
     * {@code extraNames} are given, those names too (as written).
     */
    static Hashtable<String, String> parsePairs(String text, String... extraNames)
    {
        Hashtable<String, String> values = new Hashtable<>();
        for (String pair : text.split("&"))
        {
            int equals = pair.indexOf('=');
            // A pair with no '=' or an empty name is skipped. Only the first '=' splits, so the
            // value may contain '='.
            if (equals <= 0)
                continue;
            // The name is trimmed, the value is not.
            String name = decode(pair.substring(0, equals)).trim();
            String value = decode(pair.substring(equals + 1));
            String upper = name.toUpperCase(Locale.ROOT);
            // Names differing only in case land on the same key, and the last pair wins, so
            // "dtf1=a&DTF1=b" gives DTF1=b.
            if (upper.equals("CHALLENGE") || isDataFieldName(upper))
                values.put(upper, value);
            else
                for (String extra : extraNames)
                    if (extra.equals(name))
                        values.put(name, value);
        }
        return values;
    }

    private static boolean isDataFieldName(String name)
    {
        // The name must be exactly four characters, so "DTF10" is rejected; "DTF0" and "DTF9" fail
        // the range check.
        if (!name.startsWith("DTF") || name.length() != 4)
            return false;
        int number = name.charAt(3) - '0';
        return number >= 1 && number <= MAX_FIELDS;
    }

    private static String decode(String text)
    {
        try
        {
            // '+' becomes a space. Malformed '%' escapes throw IllegalArgumentException, and then
            // the raw text is kept.
            return URLDecoder.decode(text, "UTF-8");
        }
        catch (UnsupportedEncodingException | IllegalArgumentException e)
        {
            // not URL-encoded: taken as it is
            return text;
        }
    }
}
