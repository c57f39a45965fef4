package com.cyvevex.dp4mobile.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The app's fixed properties (asset {@code static.properties}): {@code xmlSigningErrorMessage},
 * {@code splashscreenImage}, {@code splashscreenBackgroundColor}, {@code serverUrl}, …
 *
 * <p>A Java system property {@code security.<key>} overrides the file's value (tests and tries
 * point the app at their own server or files this way).</p>
 */
public abstract class AbstractStaticProperties
{
    /**
     * Shared by every caller. load only adds or overwrites keys and never clears one.
     */
    private static final Properties properties = new Properties();

    /**
     * Loads (adds to) the properties from a UTF-8 properties text, and closes the stream.
     *
     * @throws IllegalStateException when the stream cannot be read
     */
    public static void load(InputStream in)
    {
        // The charset is given explicitly because Properties.load(InputStream) would read
        // ISO-8859-1.
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8))
        {
            properties.load(reader);
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Cannot read the static properties", e);
        }
    }

    /**
     * @return the system property {@code security.<key>} when set, else the loaded value; null
     *         when neither exists
     */
    public static String getProperty(String key)
    {
        // The override is looked up on every call, so a system property set later still wins.
        // AppTestBase points serverUrl at its own server this way.
        String override = System.getProperty("security." + key);
        return override != null ? override : properties.getProperty(key);
    }
}
