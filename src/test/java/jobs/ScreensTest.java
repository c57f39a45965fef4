/*
 * Walks through the fixed screens: terms (5), home (1), info pages (42, 43), options menu (2),
 * account information (4), about (14) and language (27). Screen texts and registry values are
 * checked on each. `termsRequired` reaches the customization only when set, and
 * `startWithTermsPending` clears the accepted flag before the flow resumes. Info pages have ids
 * 600 plus their index in the actions, or 700 plus their index in the main menu. `infoIndex` finds
 * that index.
 */
package jobs;

import com.BRACBankAccess.R;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import com.cyvevex.dp4mobile.common.models.customization.items.InfoItem;
import com.cyvevex.dp4mobile.common.models.xml.CustomizationSettings;

import org.junit.Test;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Terms, home, info pages, options menu, account information, about, language. */
public class ScreensTest extends AppTestBase
{
    /**
     * Null leaves the customization's terms setting as it is.
     */
    private Boolean termsRequired;

    @Override
    protected void customize(CustomizationSettings settings)
    {
        settings.getSettings().setTokenChoiceEnabled(false);
        if (termsRequired != null)
            settings.getTermsSettings().setAcceptanceRequired(termsRequired);
    }

    /** As startBehindCheck, with an account whose user has not accepted the terms yet. */
    private void startWithTermsPending(boolean acceptanceRequired) throws Exception
    {
        termsRequired = acceptanceRequired;
        startBehindCheck(true, () ->
        {
            // The flag is cleared inside the start callback, then `resumeFromContext` runs the
            // flow again so it meets the pending terms.
            AppContext.getInstance().getRegistry().setTermsAccepted(false);
            AbstractFlowManager.getInstance().resumeFromContext();
        });
    }

    private static int infoIndex(List<Object> items)
    {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i) instanceof InfoItem)
                return i;
        // -1 when the list holds no `InfoItem`.
        return -1;
    }

    private void back(int expectedState)
    {
        activity.onBackPressed();
        waitForState(expectedState);
    }

    private void openOptions()
    {
        clickHeaderIcon();
        waitForState(2);
    }

    private void option(int action, int state)
    {
        openOptions();
        click(action);
        waitForState(state);
    }

    @Test
    public void acceptingTermsRecordsThemAndGoesHome() throws Exception
    {
        startWithTermsPending(true);
        waitForState(5);
        assertTrue(screenTexts().stream().anyMatch(t -> t.startsWith("Terms of use")));
        // Buttons are found by resource id and clicked directly.
        activity.findViewById(R.id.command_ok).performClick();
        waitForState(1);
        assertTrue(AppContext.getInstance().getRegistry().isTermsAccepted());
    }

    @Test
    public void decliningTermsFinishes() throws Exception
    {
        startWithTermsPending(true);
        waitForState(5);
        activity.findViewById(R.id.command_cancel).performClick();
        // Declining finishes the activity and leaves the terms unaccepted.
        assertTrue(activity.isFinishing());
        assertFalse(AppContext.getInstance().getRegistry().isTermsAccepted());
    }

    @Test
    public void termsNotRequiredAreRecordedWithoutScreen() throws Exception
    {
        startWithTermsPending(false);
        waitForState(1);
        assertTrue(AppContext.getInstance().getRegistry().isTermsAccepted());
    }

    @Test
    public void homeListsActionsAndExitFinishes() throws Exception
    {
        startBehindCheck(true);
        waitForState(1);
        List<String> texts = screenTexts();
        for (String entry : new String[] {"Signature", "Scan and sign", "Pending transactions", "Login request",
            "Security tips", "  Keep your PIN secret"})
            assertTrue(entry + " in " + texts, texts.contains(entry));
        assertEquals("Options", activity.findViewById(R.id.header_settings).getContentDescription());
        // Back on home finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void infoPagesShowTheirTextAndBackReturns() throws Exception
    {
        startBehindCheck(true);
        waitForState(1);
        // For an `InfoItem` at index 4 of the actions, the id is 604.
        click(600 + infoIndex(settings.getActions().getItems()));
        waitForState(42);
        assertTrue(screenTexts().contains("Never share your PIN."));
        back(1);
        openOptions();
        // Same rule for the main menu with base 700; back from this page returns to the options
        // menu (2).
        click(700 + infoIndex(settings.getMainMenu().getItems()));
        waitForState(43);
        assertTrue(screenTexts().contains("Contact your bank for help with this app."));
        back(2);
    }

    @Test
    public void optionsMenuListsEntriesAndBackGoesHome() throws Exception
    {
        startBehindCheck(true);
        waitForState(1);
        openOptions();
        List<String> texts = screenTexts();
        for (String entry : new String[] {"Change PIN", "Account information", "Add an account", "Server time",
            "Language", "About", "Help"})
            assertTrue(entry + " in " + texts, texts.contains(entry));
        back(1);
    }

    @Test
    public void accountInformationShowsTheAccount() throws Exception
    {
        startBehindCheck(true);
        waitForState(1);
        // one account allowed: the selected account is shown (AccountChoiceTest shows every account)
        settings.getActivationListScreen().setMultiUserEnabled(false);
        option(12, 4);
        List<String> texts = screenTexts();
        assertTrue(texts.toString(), texts.contains(SERIAL + " - 0"));
        assertTrue(texts.toString(), texts.contains("Counter 1"));
        assertTrue(texts.toString(), texts.containsAll(List.of("Phone time (GMT)", "Time shift (s)", "4.30.0")));
        back(2);
    }

    @Test
    public void aboutShowsProviderInformation() throws Exception
    {
        startBehindCheck(true);
        waitForState(1);
        option(11, 14);
        assertTrue(screenTexts().contains("Security 4.30.0"));
        back(2);
    }

    @Test
    public void choosingLanguageStoresItAndRereadsTheSignedCustomization() throws Exception
    {
        startBehindCheck(true);
        waitForState(1);
        // Option 400 opens the language list; `click(400)` there picks English.
        option(400, 27);
        assertTrue(screenTexts().contains("English"));
        click(400);
        waitFor(() -> alertMessage() != null);
        assertEquals("en", AppContext.getInstance().getRegistry().getLanguage());
        // The rebuild reads the shipped entry again, and the signature check refuses it.
        assertEquals("The customization could not be verified.", alertMessage());
    }

    /** The entry chosen under an id with capitals (file id DE) is the one the settings are built from. */
    @Test
    public void languageWithCapitalsSelectsItsEntry() throws Exception
    {
        startBehindCheck(true);
        AppContext.getInstance().getRegistry().setLanguage("DE");
        List<Object> read = new ArrayList<>();
        // Records every key passed to `get`, so the test sees which entries `selectSettings` looks
        // up.
        Hashtable<String, String> entries = new Hashtable<String, String>()
        {
            @Override
            public synchronized String get(Object id)
            {
                read.add(id);
                return super.get(id);
            }
        };
        // Both entries are empty strings, so only the order of lookups matters.
        entries.put("de", "");
        entries.put("00", "");
        // `selectSettings` is private, so it is called through reflection.
        Method select = CustomizationManager.class.getDeclaredMethod("selectSettings", Hashtable.class);
        select.setAccessible(true);
        try
        {
            select.invoke(CustomizationManager.getInstance(), entries);
        }
        catch (InvocationTargetException e)
        {
            // the chosen entry is refused by the signature check, as every entry is here
        }
        // Only "de" was read: the capitalised id was lowercased and "00" was never consulted.
        assertEquals(List.of("de"), read);
    }

    @Test
    public void cancellingLanguageKeepsTheDeviceLanguage() throws Exception
    {
        startBehindCheck(true);
        waitForState(1);
        option(400, 27);
        back(2);
        // Backing out of the list leaves no stored language.
        assertNull(AppContext.getInstance().getRegistry().getLanguage());
    }
}
