// Stand-in for the maker's SDK result type core.mobile.auth.response.model.ServerResponse: a computed
// response (OTP or signature) with the host code the server answered, if any.
package core.mobile.auth.response.model;

/**
 * A response message (the OTP or signature to send or show) and the server's host code (null when
 * there is none).
 */
public class ServerResponse
{
    private final String message;
    private final String hostCode;

    public ServerResponse(String message, String hostCode)
    {
        this.message = message;
        this.hostCode = hostCode;
    }

    public String getMessage()
    {
        return message;
    }

    public String getHostCode()
    {
        return hostCode;
    }
}
