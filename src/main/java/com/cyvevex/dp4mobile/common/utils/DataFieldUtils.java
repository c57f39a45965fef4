package com.cyvevex.dp4mobile.common.utils;

import com.cyvevex.dp4mobile.common.models.customization.transactions.Transaction;
import com.cyvevex.dp4mobile.common.models.profile.transactions.DataFieldDefinition;

import sdk.core.otp.generation.model.CryptoApplications;

/**
 * Length rules of a transaction's data fields. The maximum is the field's length in the account's
 * crypto application; a typed or scanned field must not be empty, a generated one may be.
 */
public final class DataFieldUtils
{
    private DataFieldUtils()
    {
    }

    /**
     * @return the minimum length of data field i: 1 when it is typed (source 0) or scanned
     *         (source 1), else 0
     */
    public static int getMinLength(Transaction transaction, UserAccount account, int i)
    {
        DataFieldDefinition[] definitions = transaction.getDataFieldDefinitions();
        // A field past the transaction's definitions has no minimum.
        if (i >= definitions.length)
            return 0;
        int source = definitions[i].getSource();
        // Any other source may leave the field empty.
        return source == 0 || source == 1 ? 1 : 0;
    }

    /**
     * @return the maximum length of data field i: its length in the transaction's crypto
     *         application, 0 when the application does not define it
     */
    public static int getMaxLength(Transaction transaction, UserAccount account, int i)
    {
        CryptoApplications.CryptoApplicationInfo application =
            account.getCryptoApplication(transaction.getApplicationName());
        // An unknown application, or an index past its lengths, gives a maximum of 0. Any
        // non-empty value is then invalid.
        if (application == null || i >= application.getDataFieldLengths().length)
            return 0;
        return application.getDataFieldLengths()[i];
    }

    /**
     * @return true when the value's length is outside [minimum, maximum] of data field i (a
     *         missing value has length 0)
     */
    public static boolean isInvalidValue(Transaction transaction, UserAccount account, int i, String value)
    {
        int length = value == null ? 0 : value.length();
        // Example: a typed field with length 8 refuses "" (0 < 1) and a 9-character value, and
        // accepts 1 to 8 characters.
        return length < getMinLength(transaction, account, i) || length > getMaxLength(transaction, account, i);
    }
}
