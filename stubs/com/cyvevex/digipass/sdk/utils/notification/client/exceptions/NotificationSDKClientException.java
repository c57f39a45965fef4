// Stand-in for the maker's SDK exception
// com.cyvevex.digipass.sdk.utils.notification.client.exceptions.NotificationSDKClientException.
package com.cyvevex.digipass.sdk.utils.notification.client.exceptions;

/**
 * Thrown by the notification client when a notification intent cannot be read.
 */
public class NotificationSDKClientException extends Exception
{
    public NotificationSDKClientException(String message)
    {
        super(message);
    }

    public NotificationSDKClientException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
