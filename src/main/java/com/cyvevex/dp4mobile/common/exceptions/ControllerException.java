package com.cyvevex.dp4mobile.common.exceptions;

/**
 * A failure the flow reports to the user. The message is the text to show; the optional key names the
 * catalog entry the text came from, so callers can recognise particular failures.
 */
public class ControllerException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * The catalog key of the failure, <code>null</code> when it was raised without one.
     */
    private final String key;

    public ControllerException(String message)
    {
        super(message);
        // A null key means the failure cannot be matched to a catalog entry.
        this.key = null;
    }

    public ControllerException(String message, Throwable cause)
    {
        super(message, cause);
        this.key = null;
    }

    /**
     * The key comes first and the text second; swapping them makes getKey return the text.
     */
    public ControllerException(String key, String message)
    {
        super(message);
        this.key = key;
    }

    public String getKey()
    {
        return key;
    }
}
