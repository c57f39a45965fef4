package com.cyvevex.digipass.mobile.android.core;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import com.cyvevex.dp4mobile.common.utils.AbstractStaticProperties;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The Android customization manager: its entries are APK assets, one file per entry, in
 * <ul>
 * <li>{@code assets/customization/default/}: the default entries (one per language);</li>
 * <li>{@code assets/customization/alternate/}: the entries for accounts that ask for alternate
 * settings;</li>
 * <li>{@code assets/customization/strings/}: the encrypted string entries.</li>
 * </ul>
 * A missing folder means no entries of that kind. Entry files are UTF-8 text
 * {@code id¨display name¨icon name¨hex content} (separator U+00A8), as CustomizationManager reads
 * them.
 */
public class AssetCustomizationManager extends CustomizationManager
{
    /**
     * Asset paths are relative to the assets root, with no leading slash.
     */
    private static final String DEFAULT_FOLDER = "customization/default";

    private static final String ALTERNATE_FOLDER = "customization/alternate";

    private static final String STRINGS_FOLDER = "customization/strings";

    /**
     * Becomes the app's customization manager. Nothing is loaded until the flow manager asks.
     */
    public AssetCustomizationManager()
    {
        // Constructing a second manager replaces this one as the shared instance.
        instance = this;
    }

    @Override
    protected List<String> listDefaultEntryKeys() throws ControllerException
    {
        // The names are passed on in the order AssetManager lists them; this code does not sort
        // them.
        return list(DEFAULT_FOLDER);
    }

    @Override
    protected InputStream openDefaultEntryStream(String sName) throws ControllerException
    {
        // The caller owns the returned stream and must close it.
        return open(DEFAULT_FOLDER, sName);
    }

    @Override
    protected List<String> listAlternateEntryKeys() throws ControllerException
    {
        return list(ALTERNATE_FOLDER);
    }

    @Override
    protected InputStream openAlternateEntryStream(String sName) throws ControllerException
    {
        return open(ALTERNATE_FOLDER, sName);
    }

    @Override
    protected List<String> listStringKeys() throws ControllerException
    {
        return list(STRINGS_FOLDER);
    }

    @Override
    protected InputStream openStringStream(String sName) throws ControllerException
    {
        return open(STRINGS_FOLDER, sName);
    }

    /**
     * The device language, e.g. "en_US".
     */
    @Override
    public String getLanguage()
    {
        // Locale.toString gives "language_COUNTRY", just "en" when no country is set, and may add
        // a variant or script suffix.
        return Locale.getDefault().toString();
    }

    /**
     * The file names of an asset folder; empty when the folder is missing.
     */
    private static List<String> list(String folder) throws ControllerException
    {
        try
        {
            String[] names = DPMobileApplication.getAssetManager().list(folder);
            // AssetManager gives an empty array for a missing folder. The list from Arrays.asList
            // is fixed-size, so callers must not add to it or remove from it.
            return names == null ? new ArrayList<String>() : Arrays.asList(names);
        }
        catch (IOException ex)
        {
            // Both list and open failures carry the text of this one property; the IOException is
            // kept as the cause.
            throw new ControllerException(AbstractStaticProperties.getProperty("xmlSigningErrorMessage"), ex);
        }
    }

    private static InputStream open(String folder, String name) throws ControllerException
    {
        try
        {
            // The name is joined with "/", so it must be a bare file name within the folder.
            return DPMobileApplication.getAssetManager().open(folder + "/" + name);
        }
        catch (IOException ex)
        {
            throw new ControllerException(AbstractStaticProperties.getProperty("xmlSigningErrorMessage"), ex);
        }
    }
}
