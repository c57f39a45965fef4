/*
 * Loads language-specific customization entries from subclass-provided streams, picks one default
 * and one alternate entry, and turns the chosen entry into CustomizationSettings after checking an
 * RSA/SHA-256 signature and AES-decrypting it. initialize drives the chain loadEntries,
 * buildSettings, selectSettings, decryptAndVerify, parseSettings, and it must run before
 * getActiveSettings or getEntryLabels can return anything but null. Subclasses supply the key
 * listings, the streams, the current language and the static instance that getInstance hands out;
 * nothing in this class assigns that instance. The selected token in AbstractFlowManager decides
 * whether default or alternate settings and labels are served. getDecryptedStrings reuses the same
 * verify-and-decrypt path for a separate set of string streams.
 */
package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.models.xml.CustomizationParser;
import com.cyvevex.dp4mobile.common.models.xml.CustomizationSettings;
import com.cyvevex.dp4mobile.common.utils.AbstractStaticProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import lombok.SneakyThrows;

public abstract class CustomizationManager
{
    // Private variables.

    private List<String[]> defaultEntryLabels;
    /**
     * Filled by loadEntries with {id, display name, description} triples for alternate entries
     * whose id isn't "00". It stays null when no alternate keys are listed, and getEntryLabels
     * then returns null for tokens that use alternate settings.
     */
    private List<String[]> alternateEntryLabels;

    // Singleton instance.
    protected static CustomizationManager instance = null;

    /**
     * Constructor.
     */
    public CustomizationManager()
    {
    }
    /**
     * loadEntries calls each list method once and then the matching open method for every returned
     * key. A null or empty list yields no entries, and readAll closes every stream opened this
     * way.
     */
    protected abstract List<String> listDefaultEntryKeys() throws ControllerException;
    protected abstract InputStream openDefaultEntryStream(String sName) throws ControllerException;
    protected abstract List<String> listAlternateEntryKeys() throws ControllerException;
    protected abstract InputStream openAlternateEntryStream(String sName) throws ControllerException;
    /**
     * Unlike the entry listings, this must not return null: getDecryptedStrings calls size() on
     * it, and the resulting exception surfaces as a ControllerException.
     */
    protected abstract List<String> listStringKeys() throws ControllerException;
    protected abstract InputStream openStringStream(String sName) throws ControllerException;

    /**
     * Combined with keyHexB through b_2.g in decryptAndVerify to produce the key handed to
     * AESEngine, which accepts only 16, 24 or 32 key bytes.
     */
    private static byte[] encryptedKeyB = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Combined with keyHexA to produce the key bytes that PublicKeyFactory parses in
     * verifySignature.
     */
    private static byte[] encryptedKeyA = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    private static String keyHexB = "7AE8110A35C4BEBABC88A562486EB96E16D6F6CAADBBB944A817D4BE394EEC8E";
    private static String keyHexA = "E3EF0A18B68672F1F44235FF72AA99BF7C4AABDB6FA350B48525F372A93DEA5CDA7156784165F3C0DFE44231D917941B3B5ECC47552DEB4104A722354467F848B80786C31B9A732B6D4A2C996725B85A726A15FA758178897577AAD808EC7BFE284A4C2F0C068B7A9D19F5612BC41F45DADEA209D1AB0331A9EE3A864FBC1276F4594404188F602B39C53946F6EBD7649518FC879B7664CA90DD86CB935356ACAF75F59E6A16845B06F84DA80420F56CBD7C7AAE6D520F8C46DAC66FB969CD153E42D15A42E933D721A3D94CC5B14A842C80939EE64C5841C786F25AEBD346932244347EC9A2C144269359B66FDE8DEEADEE9B9D15BE096CD4B2C9FCF2922BC4BD8868EC9CA0496251D79B40CA7EBFA7546F892581AF3A298ED9AADDB13D8E36AEB15866DDD7";

    /**
     * Checks the 256-byte signature that prefixes the hex content, then decrypts the rest.
     */
    @SneakyThrows
    private static byte[] decryptAndVerify(String content)
    {
        byte[] result;

        try
        {
            // This key is derived anew on every call and is used only for the signature check
            // below.
            byte[] clearKeyA = com.cyvevex.digipass.sdk.utils.utilities.b_2.g(encryptedKeyA,
                    com.cyvevex.digipass.sdk.utils.utilities.b_2.o(keyHexA)).a();

            byte[] contentBytes = com.cyvevex.digipass.sdk.utils.utilities.b_2.o(content);

            // The first 256 bytes returned by b_2.o are the signature, which is the size of a
            // 2048-bit RSA signature; the rest is the ciphertext. Input yielding fewer than 256
            // bytes makes arraycopy or the negative array size throw, and the generic catch turns
            // that into a ControllerException.
            byte[] signature = new byte[256];
            System.arraycopy(contentBytes, 0, signature, 0, signature.length);

            byte[] encrypted = new byte[contentBytes.length - signature.length];
            System.arraycopy(contentBytes, signature.length, encrypted, 0, encrypted.length);

            // The signature covers the ciphertext, so verification runs before any decryption and
            // altered data never reaches AES. A failed check throws the same
            // xmlSigningErrorMessage that every other failure here produces.
            if (!CustomizationManager.verifySignature(clearKeyA, encrypted, signature))
            {
                com.cyvevex.digipass.sdk.utils.utilities.b_2.y(clearKeyA);
                throw new ControllerException(AbstractStaticProperties.getProperty("xmlSigningErrorMessage"));
            }
            com.cyvevex.digipass.sdk.utils.utilities.b_2.y(clearKeyA);

            byte[] clearKeyB = com.cyvevex.digipass.sdk.utils.utilities.b_2.g(encryptedKeyB,
                    com.cyvevex.digipass.sdk.utils.utilities.b_2.o(keyHexB)).a();

            result = CustomizationManager.decryptWithKey(clearKeyB, encrypted);
            com.cyvevex.digipass.sdk.utils.utilities.b_2.y(clearKeyB);
        }
        catch (ControllerException ex)
        {
            // Rethrown unchanged so the catch below doesn't wrap the signing error a second time.
            throw ex;
        }
        catch (Exception ex)
        {
            throw new ControllerException(AbstractStaticProperties.getProperty("xmlSigningErrorMessage"), ex);
        }

        return result;
    }

    /**
     * Throws IllegalStateException until instance has been set. The static getActiveSettings goes
     * through here as well.
     */
    public static CustomizationManager getInstance()
    {
        if (instance == null)
            throw new IllegalStateException("AbstractCustomizationManager not initialized");

        return (instance);
    }

    /**
     * Builds a BouncyCastle public key from the encoded key bytes and checks a PKCS#1 v1.5 RSA
     * signature over the SHA-256 digest of sXML, which here is the ciphertext rather than XML. A
     * malformed key makes createKey throw, and decryptAndVerify wraps that exception.
     */
    private static boolean verifySignature(byte[] key, byte[] sXML, byte[] sig) throws IOException
    {
        boolean ret = false;

        org.bouncycastle.crypto.params.AsymmetricKeyParameter publicKey = org.bouncycastle.crypto.util.PublicKeyFactory.createKey(key);

        org.bouncycastle.crypto.signers.RSADigestSigner verifier = new org.bouncycastle.crypto.signers.RSADigestSigner(new org.bouncycastle.crypto.digests.SHA256Digest());
        verifier.init(false, publicKey);
        verifier.update(sXML, 0, sXML.length);
        if (verifier.verifySignature(sig))
            ret = true;

        return (ret);
    }

    /**
     * Decrypts with AES in CBC mode, using the buffered cipher's default PKCS#7 padding. Any
     * engine or padding error becomes a ControllerException with the signing error text.
     */
    private static byte[] decryptWithKey(byte[] key, byte[] toBeDecrypted) throws ControllerException
    {
        byte[] result;

        try
        {
            org.bouncycastle.crypto.engines.AESEngine engine = new org.bouncycastle.crypto.engines.AESEngine();
            org.bouncycastle.crypto.params.KeyParameter param = new org.bouncycastle.crypto.params.KeyParameter(key);
            org.bouncycastle.crypto.BufferedBlockCipher cipher = new org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher(new org.bouncycastle.crypto.modes.CBCBlockCipher(engine));
            cipher.init(false, param);

            byte[] buffer = new byte[cipher.getOutputSize(toBeDecrypted.length)];
            int i = cipher.processBytes(toBeDecrypted, 0, toBeDecrypted.length, buffer, 0);
            i += cipher.doFinal(buffer, i);

            // getOutputSize is only an upper bound, so the real length is what processBytes plus
            // doFinal report once the padding is stripped. For example, 48 ciphertext bytes ending
            // in 5 padding bytes give a 43-byte result copied out of the 48-byte buffer.
            result = new byte[i];
            System.arraycopy(buffer, 0, result, 0, result.length);
        }
        catch (Exception ex)
        {
            throw new ControllerException(AbstractStaticProperties.getProperty("xmlSigningErrorMessage"), ex);
        }
        return (result);
    }

    /**
     * Initializes this customization manager by loading and parsing default and alternate
     * customization entries.
     */
    protected void initialize() throws ControllerException
    {
        // Both tables must be loaded before buildSettings reads them; the default set is loaded
        // first.
        defaultEntries = loadEntries(false);
        alternateEntries = loadEntries(true);

        buildSettings();
    }

    /**
     * Determines whether or not this customization manager supplied alternate settings.
     * Alternate settings are used when the selected token asks for them.
     */
    public boolean hasAlternateSettings(){
        // Non-null only when buildSettings found at least one alternate entry and that entry
        // verified and parsed.
        return alternateSettings != null;
    }

    @SneakyThrows
    private Hashtable<String, String> loadEntries(boolean bAlt)
    {
        List<String> entryKeys;
        if (bAlt)
        {
            entryKeys = listAlternateEntryKeys();
            // The labels list is created only when keys exist. With no keys it keeps its previous
            // value, which is null on the first load.
            if (entryKeys != null &&entryKeys.size() > 0)
                alternateEntryLabels = new ArrayList<String[]>();
        }
        else
        {
            entryKeys = listDefaultEntryKeys();
            if (entryKeys != null && entryKeys.size() > 0)
                defaultEntryLabels = new ArrayList<String[]>();
        }

        // Read all customization entries.
        Hashtable<String, String> entries = new Hashtable<String, String>();
        if (entryKeys != null)
        {
            try
            {
                for (int i = 0; i < entryKeys.size(); i++)
                {
                    InputStream stream;
                    if (bAlt)
                        stream = openAlternateEntryStream(entryKeys.get(i));
                    else
                        stream = openDefaultEntryStream(entryKeys.get(i));

                    byte[] fileBytes = readAll(stream);
                    String strEntry = new String(fileBytes, "UTF-8");

                    // Entry layout: id, display name, description and content, separated by '\u00a8'.
                    int len;
                    String fileId = strEntry.substring(0, len = strEntry.indexOf("\u00a8"));
                    String fileContent = strEntry.substring(len + 1);
                    String displayLanguage = fileContent.substring(0, len = fileContent.indexOf("\u00a8"));
                    fileContent = fileContent.substring(len + 1);
                    String languageDescription = fileContent.substring(0, len = fileContent.indexOf("\u00a8"));
                    String content = fileContent.substring(len + 1);

                    // Add <id,display,description> to Labels
                    if (fileId.compareTo("00") != 0)
                    {
                        String[] strLanguage = new String[]{fileId, displayLanguage, languageDescription};
                        if (bAlt)
                            alternateEntryLabels.add(strLanguage);
                        else
                            defaultEntryLabels.add(strLanguage);
                    }

                    // Ids are lower-cased to match the lower-cased lookups in selectSettings. A
                    // repeated id replaces the earlier content, while both of its labels remain.
                    entries.put(fileId.toLowerCase(), content);
                }
            }
            catch (ControllerException ex)
            {
                throw ex;
            }
            catch (Exception ex)
            {
                throw new ControllerException(AbstractStaticProperties.getProperty("xmlSigningErrorMessage"), ex);
            }
        }
        return (entries);
    }

    /**
     * Reads in 1024-byte chunks until read reports no more bytes. The stream is closed in every
     * case, so callers must not reuse it.
     */
    private byte[] readAll(InputStream stream) throws IOException
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        try
        {
            int nRead;
            byte[] data = new byte[1024];
            while ((nRead = stream.read(data)) > 0)
                buffer.write(data, 0, nRead);
        }
        finally
        {
            stream.close();
        }

        return buffer.toByteArray();
    }

    /**
     * A null or empty table leaves the matching settings null rather than failing;
     * hasAlternateSettings and getActiveSettings see that null.
     */
    protected void buildSettings() throws ControllerException
    {
        // Select default settings
        if (defaultEntries != null && defaultEntries.size() > 0)
            defaultSettings = selectSettings(defaultEntries);

        // Select alternate settings, if any
        if (alternateEntries != null && alternateEntries.size() > 0)
            alternateSettings = selectSettings(alternateEntries);
    }

    /**
     * A single entry is used whatever the language. Otherwise the lookup tries the registry
     * language, then the full code from getLanguage, then its first two characters, then "00". For
     * example, getLanguage "fr-FR" tries "fr-fr" and then "fr". getLanguage must return at least
     * two characters, or substring throws.
     */
    private CustomizationSettings selectSettings(Hashtable<String, String> entries) throws ControllerException
    {
        String sContent;
        if (entries.size() == 1)
            sContent = entries.elements().nextElement();
        else
        {
            String sIn = AppContext.getInstance().getRegistry().getLanguage();
            String lang = getLanguage();
            lang = lang.toLowerCase();
            String langShort = lang.substring(0, 2);

            if (!com.cyvevex.digipass.sdk.utils.utilities.b_2.v(sIn) && entries.containsKey(sIn.toLowerCase()))
                sContent = entries.get(sIn.toLowerCase());
            else if (entries.containsKey(lang))
                sContent = entries.get(lang);
            else if (entries.containsKey(langShort))
                sContent = entries.get(langShort);
            else
                sContent = entries.get("00");
        }
        // Only the chosen entry is verified and decrypted here; the other entries stay unchecked
        // until they are selected.
        return parseSettings(decryptAndVerify(sContent));
    }

    /**
     * The stream is closed whether or not parsing succeeds, and ControllerExceptions from the
     * parser pass through unchanged.
     */
    private CustomizationSettings parseSettings(byte[] xml) throws ControllerException
    {
        CustomizationSettings returnValue;
        InputStream customizationSetttingsStream = null;
        try
        {
            customizationSetttingsStream = new ByteArrayInputStream(xml);
            returnValue = CustomizationParser.parse(customizationSetttingsStream);
        }
        catch (ControllerException ex)
        {
            throw ex;
        }
        finally
        {
            if (customizationSetttingsStream != null)
            {
                try
                {
                    customizationSetttingsStream.close();
                }
                catch (IOException ex)
                {
                    throw new ControllerException(AbstractStaticProperties.getProperty("xmlSigningErrorMessage"), ex);
                }
            }
        }

        return returnValue;
    }

    // Private variables.

    private CustomizationSettings defaultSettings;
    private CustomizationSettings alternateSettings;

    /**
     * Keyed by lower-cased entry id. The values remain signed and encrypted until selectSettings
     * picks one of them.
     */
    private Hashtable<String, String> defaultEntries;
    private Hashtable<String, String> alternateEntries;

    // Public methods

    /**
     * Reads and decrypts a list of strings.
     * @throws ControllerException
     */
    @SneakyThrows
    public List<String> getDecryptedStrings()
    {
        List<String> strings;

        try
        {
            // Strings come back in listStringKeys order, each verified and decrypted by
            // decryptAndVerify and then decoded as UTF-8. One failing entry aborts the whole list
            // with a ControllerException.
            strings = new ArrayList<String>();
            List<String> keys = listStringKeys();
            for (int i = 0; i < keys.size(); i++)
            {
                InputStream stream = openStringStream(keys.get(i));

                byte[] entry = readAll(stream);
                String strContent = new String(entry, "UTF-8");
                byte[] decrypted = decryptAndVerify(strContent);
                strings.add(new String(decrypted, "UTF-8"));
            }
        }
        catch (ControllerException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new ControllerException(AbstractStaticProperties.getProperty("xmlSigningErrorMessage"), ex);
        }

        return strings;
    }

    public List<String[]> getEntryLabels()
    {
        // Alternate labels are returned only when a token is selected and that token asks for
        // alternate settings. Otherwise the default labels are returned, which are null if no
        // default keys were listed.
        if (AbstractFlowManager.getInstance().getSelectedToken() == null || !AbstractFlowManager.getInstance().getSelectedToken().usesAlternateSettings())
        {
            return defaultEntryLabels;
        }
        else
        {
            return (alternateEntryLabels);
        }
    }

    public static CustomizationSettings getActiveSettings()
    {
        CustomizationSettings ret;

        // Select alternate or default settings.
        if (AbstractFlowManager.getInstance().getSelectedToken() == null || !AbstractFlowManager.getInstance().getSelectedToken().usesAlternateSettings())
            ret = getInstance().defaultSettings;
        else
            ret = getInstance().alternateSettings;

        return ret;
    }

    /**
     * @return the code of the current language.
     */
    public abstract String getLanguage();

}
