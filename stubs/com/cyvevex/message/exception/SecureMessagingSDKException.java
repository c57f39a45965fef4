// Stand-in for the maker's secure-messaging SDK exception
// com.cyvevex.message.exception.SecureMessagingSDKException (thrown by d.b.e.a.c_2.c).
package com.cyvevex.message.exception;

/**
 * Thrown when a transaction message cannot be parsed.
 */
public class SecureMessagingSDKException extends Exception
{
    public SecureMessagingSDKException(String message)
    {
        super(message);
    }

    public SecureMessagingSDKException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
