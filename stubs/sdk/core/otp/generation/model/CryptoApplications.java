// Stand-in for the maker's SDK model sdk.core.otp.generation.model.CryptoApplications: the crypto
// applications a static vector defines (vector format: see digipass.wrapper.core.api.DigipassWrapper).
package sdk.core.otp.generation.model;

import java.util.Arrays;
import java.util.Properties;

import digipass.wrapper.core.api.DigipassWrapper;

/**
 * The crypto applications of a static vector: for each application index i (1-based) the keys
 * {@code app.<i>.fields} (number of data fields) and {@code app.<i>.lengths} (comma list of their
 * lengths).
 */
public class CryptoApplications
{
    private final Properties vector;

    /**
     * @param staticVector the static vector (UTF-8 Properties text)
     */
    public CryptoApplications(byte[] staticVector)
    {
        this.vector = DigipassWrapper.readVector(staticVector);
    }

    /**
     * @param index the crypto application index (1-based)
     * @return the application, or null when the vector does not define it
     */
    public CryptoApplicationInfo get(int index)
    {
        String fields = vector.getProperty("app." + index + ".fields");
        if (fields == null)
        {
            return null;
        }
        int[] lengths = Arrays.stream(vector.getProperty("app." + index + ".lengths", "").split(","))
            .map(String::trim).filter(length -> !length.isEmpty()).mapToInt(Integer::parseInt).toArray();
        return new CryptoApplicationInfo(Byte.parseByte(fields.trim()), lengths);
    }

    /**
     * One crypto application: its number of data fields and their lengths.
     */
    public static class CryptoApplicationInfo
    {
        private final byte dataFieldCount;
        private final int[] dataFieldLengths;

        public CryptoApplicationInfo(byte dataFieldCount, int[] dataFieldLengths)
        {
            this.dataFieldCount = dataFieldCount;
            this.dataFieldLengths = dataFieldLengths;
        }

        public byte getDataFieldCount()
        {
            return dataFieldCount;
        }

        public int[] getDataFieldLengths()
        {
            return dataFieldLengths;
        }
    }
}
