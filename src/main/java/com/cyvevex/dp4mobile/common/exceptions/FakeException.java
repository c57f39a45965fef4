package com.cyvevex.dp4mobile.common.exceptions;

/**
 * Signals that the user backed out of a prompt (for instance dismissed the biometric prompt): the flow
 * unwinds without showing an error. It is deliberately not a {@link ControllerException}, so it is
 * never shown as one.
 */
public class FakeException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * There is no message or cause: the exception carries only the fact that the user backed out.
     */
    public FakeException()
    {
        super();
    }
}
