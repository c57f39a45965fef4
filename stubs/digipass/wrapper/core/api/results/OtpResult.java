// Stand-in for the maker's SDK result type digipass.wrapper.core.api.results.OtpResult (result of
// DigipassWrapper.computeResponse / generateOtp).
package digipass.wrapper.core.api.results;

/**
 * Result of an OTP computation: a return code (0 ok, negative on failure, see DigipassWrapper), the
 * OTP (null on failure) and the new dynamic vector (null on failure).
 */
public class OtpResult
{
    private final int returnCode;
    private final String otp;
    private final byte[] counters;

    public OtpResult(int returnCode, String otp, byte[] counters)
    {
        this.returnCode = returnCode;
        this.otp = otp;
        this.counters = counters;
    }

    public int getReturnCode()
    {
        return returnCode;
    }

    public String getOtp()
    {
        return otp;
    }

    /**
     * @return the new dynamic vector, or null when it did not change
     */
    public byte[] getCounters()
    {
        return counters;
    }
}
