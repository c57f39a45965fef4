// Stand-in for the maker's SDK token API digipass.wrapper.core.api.DigipassWrapper: token activation,
// PIN handling and OTP generation over the stand-in's own vector format. The OTP is a real
// OCRA-1:HOTP-SHA1-8:QA64-T30S (RFC 6287) response, which the stand-in server recomputes.
package digipass.wrapper.core.api;

import com.cyvevex.digipass.sdk.models.a_2;
import com.cyvevex.digipass.sdk.utils.utilities.b_2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import digipass.wrapper.core.api.results.AuthResponse;
import digipass.wrapper.core.api.results.OtpResult;

/**
 * Token operations of the stand-in SDK.
 * <p>
 * Vectors are UTF-8 {@link Properties} text. The static vector (the same for every device) holds
 * {@code app.<i>.fields}, {@code app.<i>.lengths} (crypto application i, 1-based),
 * {@code password.required}, {@code password.maxLength}, {@code password.numeric}. The dynamic vector
 * (one per device) holds {@code serial}, {@code seed} (hex), {@code pin.salt} (hex), {@code pin.hash}
 * (hex SHA-256 of salt followed by the UTF-8 PIN; both empty when the token has no PIN),
 * {@code tries} (remaining PIN tries; never changed), {@code counter.<i>} (OTPs computed for crypto
 * application i) and {@code sequence} (OTPs computed in all).
 * <p>
 * Return codes: 0 ok, -4027 wrong PIN, -4000 unusable input (missing serial or activation code, a
 * vector without a seed), -4029 {@link #generateOtp} on a token that {@link #authenticate} did not
 * unlock.
 */
public final class DigipassWrapper
{
    private static final String SUITE = "OCRA-1:HOTP-SHA1-8:QA64-T30S";
    private static final long TIME_STEP_MS = 30_000L;
    private static final int QUESTION_MAX_CHARS = 64;
    private static final int QUESTION_BYTES = 128;
    private static final int SEED_LENGTH = 20;
    private static final int SALT_LENGTH = 16;
    private static final int INITIAL_TRIES = 8;

    private static final int OK = 0;
    private static final int INVALID_INPUT = -4000;
    private static final int WRONG_PIN = -4027;
    private static final int NOT_UNLOCKED = -4029;

    private static final SecureRandom RANDOM = new SecureRandom();

    private DigipassWrapper()
    {
    }

    /**
     * Computes the RFC 6287 response of suite {@code OCRA-1:HOTP-SHA1-8:QA64-T30S}: HMAC-SHA1 over
     * the suite name, a zero byte, the question (its UTF-8 bytes, zero-padded to 128 bytes) and the
     * 30-second time step, truncated to 8 digits.
     *
     * @param seed   the token seed (HMAC key)
     * @param q      the question; null is empty, and only its first 64 characters are used
     * @param timeMs the time in epoch milliseconds
     * @return the 8-digit response
     */
    public static String ocra(byte[] seed, String q, long timeMs)
    {
        String question = q == null ? "" : q;
        if (question.length() > QUESTION_MAX_CHARS)
        {
            question = question.substring(0, QUESTION_MAX_CHARS);
        }
        byte[] suite = SUITE.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer message = ByteBuffer.allocate(suite.length + 1 + QUESTION_BYTES + 8);
        message.put(suite).put((byte) 0);
        message.put(Arrays.copyOf(question.getBytes(StandardCharsets.UTF_8), QUESTION_BYTES));
        message.putLong(Math.floorDiv(timeMs, TIME_STEP_MS));
        byte[] mac = hmac("HmacSHA1", seed, message.array());

        // HOTP dynamic truncation (RFC 4226 section 5.3) to 8 digits
        int offset = mac[mac.length - 1] & 0x0F;
        int binary = ((mac[offset] & 0x7F) << 24) | ((mac[offset + 1] & 0xFF) << 16)
            | ((mac[offset + 2] & 0xFF) << 8) | (mac[offset + 3] & 0xFF);
        String otp = Integer.toString(binary % 100_000_000);
        return "00000000".substring(otp.length()) + otp;
    }

    /**
     * Derives a token seed: the first 20 bytes of HMAC-SHA256 keyed with the activation code
     * (UTF-8) over the serial number (UTF-8). The stand-in server derives it the same way.
     */
    public static byte[] deriveSeed(String serial, String activationCode)
    {
        byte[] mac = hmac("HmacSHA256", activationCode.getBytes(StandardCharsets.UTF_8),
            serial.getBytes(StandardCharsets.UTF_8));
        return Arrays.copyOf(mac, SEED_LENGTH);
    }

    /**
     * Computes a response OTP with a token.
     *
     * @param sv     the static vector (not needed by the stand-in's computation)
     * @param dv     the dynamic vector
     * @param pin    the PIN to check, or null to skip the PIN check
     * @param app    the crypto application index whose counter is advanced
     * @param fields the data fields (null entries skipped); concatenated they are the OCRA question
     * @param timeMs the time in epoch milliseconds (device time plus server time shift)
     * @return the OTP and the new dynamic vector, or a failure code
     */
    public static OtpResult computeResponse(byte[] sv, byte[] dv, String pin, int app, String[] fields, long timeMs)
    {
        Properties vector = readVector(dv);
        byte[] seed = seedOf(vector);
        if (seed == null)
        {
            return new OtpResult(INVALID_INPUT, null, null);
        }
        if (pin != null && !pinMatches(vector, pin))
        {
            return new OtpResult(WRONG_PIN, null, null);
        }
        StringBuilder question = new StringBuilder();
        if (fields != null)
        {
            for (String field : fields)
            {
                if (field != null)
                {
                    question.append(field);
                }
            }
        }
        String otp = ocra(seed, question.toString(), timeMs);
        b_2.y(seed);
        increment(vector, "counter." + app);
        increment(vector, "sequence");
        return new OtpResult(OK, otp, writeVector(vector));
    }

    /**
     * Activates a token: derives its seed from the serial number and activation code and sets its
     * PIN.
     *
     * @param sv             the static vector (not needed by the stand-in: a counter starts at 0 when first advanced)
     * @param serial         the serial number
     * @param activationCode the activation code
     * @param pin            the PIN; null or empty for a token without PIN
     * @return the new dynamic vector, or a failure code
     */
    public static AuthResponse activate(byte[] sv, String serial, String activationCode, String pin)
    {
        if (b_2.v(serial) || b_2.v(activationCode))
        {
            return new AuthResponse(INVALID_INPUT, null);
        }
        byte[] seed = deriveSeed(serial, activationCode);
        Properties vector = new Properties();
        vector.setProperty("serial", serial);
        vector.setProperty("seed", b_2.e(seed));
        b_2.y(seed);
        setPin(vector, pin);
        vector.setProperty("tries", Integer.toString(INITIAL_TRIES));
        vector.setProperty("sequence", "0");
        return new AuthResponse(OK, writeVector(vector));
    }

    /**
     * Changes the PIN of a token. A null old PIN matches only a token without PIN.
     *
     * @return the new dynamic vector, or a failure code (-4027 when the old PIN is wrong)
     */
    public static AuthResponse changePin(byte[] dv, String oldPin, String newPin)
    {
        Properties vector = readVector(dv);
        if (vector.getProperty("seed") == null)
        {
            return new AuthResponse(INVALID_INPUT, null);
        }
        if (!pinMatches(vector, oldPin))
        {
            return new AuthResponse(WRONG_PIN, null);
        }
        setPin(vector, newPin);
        return new AuthResponse(OK, writeVector(vector));
    }

    /**
     * Checks a PIN against a token. A null or empty PIN matches only a token without PIN.
     *
     * @return 0 when it matches, -4027 when not, -4000 for a vector without a seed
     */
    public static int verifyPin(byte[] dv, String pin)
    {
        Properties vector = readVector(dv);
        if (vector.getProperty("seed") == null)
        {
            return INVALID_INPUT;
        }
        return pinMatches(vector, pin) ? OK : WRONG_PIN;
    }

    /**
     * Unlocks a token with its PIN for a following {@link #generateOtp} on the same message model:
     * the seed and dynamic vector are kept in the model's SDK-internal fields.
     *
     * @param sv         the static vector (not needed by the stand-in)
     * @param dv         the dynamic vector
     * @param dp         the message model the OTP will be generated for
     * @param pin        the PIN (null or empty for a token without PIN)
     * @param deviceInfo the device identity (not used by the stand-in)
     * @return code 0 (the vector is unchanged: no counters), or a failure code
     */
    public static AuthResponse authenticate(byte[] sv, byte[] dv, a_2 dp, String pin, String deviceInfo)
    {
        Properties vector = readVector(dv);
        byte[] seed = seedOf(vector);
        if (seed == null)
        {
            return new AuthResponse(INVALID_INPUT, null);
        }
        if (!pinMatches(vector, pin))
        {
            b_2.y(seed);
            return new AuthResponse(WRONG_PIN, null);
        }
        dp.unlockedSeed = seed;
        dp.unlockedVector = dv.clone();
        return new AuthResponse(OK, null);
    }

    /**
     * Generates the signature OTP of a message with the token {@link #authenticate} unlocked on it:
     * the OCRA question is the upper-case hex SHA-256 of the message text (empty question for no
     * text), the time is now.
     *
     * @return the OTP and the new dynamic vector ({@code sequence} advanced), or -4029 when the model
     * holds no unlocked token
     */
    public static OtpResult generateOtp(a_2 dp, int otpFormat, String deviceInfo, byte rootStatus, String platformData)
    {
        if (dp == null || dp.unlockedSeed == null || dp.unlockedVector == null)
        {
            return new OtpResult(NOT_UNLOCKED, null, null);
        }
        String question = b_2.v(dp.f) ? "" : b_2.e(sha256(dp.f.getBytes(StandardCharsets.UTF_8)));
        String otp = ocra(dp.unlockedSeed, question, System.currentTimeMillis());
        Properties vector = readVector(dp.unlockedVector);
        increment(vector, "sequence");
        byte[] counters = writeVector(vector);
        dp.unlockedVector = counters.clone();
        return new OtpResult(OK, otp, counters);
    }

    /**
     * Reads a static or dynamic vector.
     *
     * @return its entries; empty for a null vector
     */
    public static Properties readVector(byte[] vector)
    {
        Properties p = new Properties();
        if (vector != null)
        {
            try
            {
                p.load(new InputStreamReader(new ByteArrayInputStream(vector), StandardCharsets.UTF_8));
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
        }
        return p;
    }

    /** Writes a vector as UTF-8 Properties text. */
    private static byte[] writeVector(Properties vector)
    {
        StringWriter out = new StringWriter();
        try
        {
            vector.store(out, null);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] seedOf(Properties vector)
    {
        String seed = vector.getProperty("seed");
        return b_2.v(seed) ? null : b_2.o(seed);
    }

    private static boolean pinMatches(Properties vector, String pin)
    {
        String hash = vector.getProperty("pin.hash", "");
        if (hash.isEmpty())
        {
            return pin == null || pin.isEmpty();
        }
        if (pin == null)
        {
            return false;
        }
        byte[] expected = b_2.o(hash);
        byte[] actual = pinHash(b_2.o(vector.getProperty("pin.salt", "")), pin);
        return MessageDigest.isEqual(expected, actual);
    }

    private static void setPin(Properties vector, String pin)
    {
        if (b_2.v(pin))
        {
            vector.setProperty("pin.salt", "");
            vector.setProperty("pin.hash", "");
            return;
        }
        byte[] salt = new byte[SALT_LENGTH];
        RANDOM.nextBytes(salt);
        vector.setProperty("pin.salt", b_2.e(salt));
        vector.setProperty("pin.hash", b_2.e(pinHash(salt, pin)));
    }

    private static byte[] pinHash(byte[] salt, String pin)
    {
        byte[] pinBytes = pin.getBytes(StandardCharsets.UTF_8);
        byte[] input = new byte[salt.length + pinBytes.length];
        System.arraycopy(salt, 0, input, 0, salt.length);
        System.arraycopy(pinBytes, 0, input, salt.length, pinBytes.length);
        byte[] hash = sha256(input);
        b_2.y(input);
        b_2.y(pinBytes);
        return hash;
    }

    private static void increment(Properties vector, String key)
    {
        long value = Long.parseLong(vector.getProperty(key, "0").trim());
        vector.setProperty(key, Long.toString(value + 1));
    }

    private static byte[] hmac(String algorithm, byte[] key, byte[] message)
    {
        try
        {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
            return mac.doFinal(message);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(algorithm + " is not available", e);
        }
    }

    private static byte[] sha256(byte[] data)
    {
        try
        {
            return MessageDigest.getInstance("SHA-256").digest(data);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}
