// Stand-in for the maker's SDK utility class com.cyvevex.digipass.sdk.utils.utilities.b_2 (string and
// byte-array helpers). The SDK itself cannot be had; this keeps the obfuscated name the app calls.
package com.cyvevex.digipass.sdk.utils.utilities;

import org.bouncycastle.util.encoders.Hex;

import java.util.Arrays;

/**
 * String and byte helpers of the SDK: empty check, hex conversion, wiping, and the key unwrap that
 * the customization loader calls. The key unwrap does not decode anything: its {@code a()} throws,
 * so the customization signature check stays in force.
 */
public final class b_2
{
    private b_2()
    {
    }

    /**
     * @return true when the string is null or empty
     */
    public static boolean v(String s)
    {
        return s == null || s.isEmpty();
    }

    /**
     * Decodes a hex string (upper or lower case) into bytes, with BouncyCastle's Hex.
     *
     * @return the bytes, or null for a null string
     * @throws org.bouncycastle.util.encoders.DecoderException on an odd length or a non-hex character
     */
    public static byte[] o(String hex)
    {
        return hex == null ? null : Hex.decode(hex);
    }

    /**
     * Encodes bytes as upper-case hex, with BouncyCastle's Hex.
     *
     * @return the hex string, or null for a null array
     */
    public static String e(byte[] bytes)
    {
        return bytes == null ? null : Hex.toHexString(bytes).toUpperCase();
    }

    /**
     * Wipes a byte array (fills it with zeros); a null array is left alone.
     */
    public static void y(byte[] bytes)
    {
        if (bytes != null)
        {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    /**
     * Prepares the unwrap of a wrapped key with a key-encryption key. The stand-in has no key
     * material and decodes nothing: the returned object's {@code a()} always throws.
     */
    public static KeyUnwrap g(byte[] wrappedKey, byte[] keyEncryptionKey)
    {
        return new KeyUnwrap();
    }

    /**
     * A pending key unwrap. Unwrapping is not available in the stand-in.
     */
    public static final class KeyUnwrap
    {
        private KeyUnwrap()
        {
        }

        /**
         * @throws UnsupportedOperationException always: the stand-in SDK unwraps no key
         */
        public byte[] a()
        {
            throw new UnsupportedOperationException("Key unwrap is not available in the stand-in SDK");
        }
    }
}
