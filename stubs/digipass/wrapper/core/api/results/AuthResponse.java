// Stand-in for the maker's SDK result type digipass.wrapper.core.api.results.AuthResponse (result of
// DigipassWrapper.activate / changePin / authenticate).
package digipass.wrapper.core.api.results;

/**
 * Result of a token operation: a return code (0 ok, negative on failure, see DigipassWrapper) and
 * the new dynamic vector (null when unchanged or on failure).
 */
public class AuthResponse
{
    private final int returnCode;
    private final byte[] counters;

    public AuthResponse(int returnCode, byte[] counters)
    {
        this.returnCode = returnCode;
        this.counters = counters;
    }

    public int getReturnCode()
    {
        return returnCode;
    }

    /**
     * @return the new dynamic vector, or null when it did not change
     */
    public byte[] getCounters()
    {
        return counters;
    }
}
