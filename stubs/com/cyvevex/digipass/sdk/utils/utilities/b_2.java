// Stand-in for the maker's SDK utility class com.cyvevex.digipass.sdk.utils.utilities.b_2 (string and
// byte-array helpers). The SDK itself cannot be had; this keeps the obfuscated name the app calls.
package com.cyvevex.digipass.sdk.utils.utilities;

import java.util.Arrays;

/**
 * String and byte helpers of the SDK: empty check, hex conversion, wiping, and the key unwrap that
 * the customization loader calls. The key unwrap does not decode anything: its {@code a()} throws,
 * so the customization signature check stays in force.
 */
public final class b_2
{
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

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
     * Decodes a hex string (upper or lower case) into bytes.
     *
     * @return the bytes, or null for a null string
     * @throws IllegalArgumentException on an odd length or a non-hex character
     */
    public static byte[] o(String hex)
    {
        if (hex == null)
        {
            return null;
        }
        if (hex.length() % 2 != 0)
        {
            throw new IllegalArgumentException("Odd hex length: " + hex.length());
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++)
        {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0)
            {
                throw new IllegalArgumentException("Not a hex string at index " + (2 * i));
            }
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }

    /**
     * Encodes bytes as upper-case hex.
     *
     * @return the hex string, or null for a null array
     */
    public static String e(byte[] bytes)
    {
        if (bytes == null)
        {
            return null;
        }
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++)
        {
            out[2 * i] = HEX[(bytes[i] >> 4) & 0x0F];
            out[2 * i + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(out);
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
