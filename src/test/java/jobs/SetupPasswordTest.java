/*
 * Tests option 26 (rename, state 26) and option 27 (create PIN, state 28) from the options menu.
 * `openOption` starts with an account and takes the selected token. With `withoutPin` it
 * reactivates that token with a null PIN and clears its password flag. It returns the token so
 * each test can check the name, PIN or flag after the flow ends.
 */
package jobs;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.models.registry.RegisteredDevice;
import com.cyvevex.dp4mobile.common.models.xml.CustomizationSettings;

import org.junit.Test;

import digipass.wrapper.core.api.DigipassWrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The setup (rename, option 26) and password creation (option 27) controllers, with their rules. */
public class SetupPasswordTest extends AppTestBase
{
    @Override
    protected void customize(CustomizationSettings settings)
    {
        settings.getSettings().setTokenChoiceEnabled(false);
    }

    private RegisteredDevice openOption(int option, boolean withoutPin) throws Exception
    {
        startBehindCheck(true);
        waitForState(1);
        // The tests read name, PIN and protection from this same object once the flow ends.
        RegisteredDevice device = AbstractFlowManager.getInstance().getSelectedToken();
        if (withoutPin)
        {
            // an account activated without a PIN
            device.setDynamicVector(DigipassWrapper.activate(device.getStaticVector(), SERIAL, CODE, null).getCounters());
            // Cleared along with the reactivation above.
            device.setPasswordProtected(false);
        }
        clickHeaderIcon();
        waitForState(2);
        click(option);
        return device;
    }

    @Test
    public void renameChangesTheAccountName() throws Exception
    {
        RegisteredDevice device = openOption(26, false);
        waitForState(26);
        type(13, "Main account");
        click(17);
        waitForState(2);
        // Rename is field 13 and OK is 17; the new name is on the token once the options menu is
        // back.
        assertEquals("Main account", device.getName());
    }

    @Test
    public void cancelledRenameKeepsTheName() throws Exception
    {
        RegisteredDevice device = openOption(26, false);
        waitForState(26);
        type(13, "Main account");
        activity.onBackPressed();
        waitForState(2);
        // Back discards the typed name; the unchanged name equals `SERIAL`.
        assertEquals(SERIAL, device.getName());
    }

    @Test
    public void createdPinProtectsTheAccount() throws Exception
    {
        RegisteredDevice device = openOption(27, true);
        waitForState(28);
        type(2, "1357");
        type(14, "1357");
        click(17);
        waitForState(2);
        // The new PIN opens the token's dynamic vector: the PIN check returns 0.
        assertEquals(0, DigipassWrapper.verifyPin(device.getDynamicVector(), "1357"));
        assertTrue(device.isPasswordProtected());
    }

    @Test
    public void mismatchedConfirmationIsRefused() throws Exception
    {
        RegisteredDevice device = openOption(27, true);
        waitForState(28);
        type(2, "1357");
        type(14, "1358");
        click(17);
        waitFor(() -> alertMessage() != null);
        assertEquals("The two PINs differ", alertMessage());
        assertEquals(28, activity.getCurrentStateValue());
        // A refused PIN leaves the account unprotected and the flow on state 28.
        assertFalse(device.isPasswordProtected());
    }

    @Test
    public void emptyPinIsRefused() throws Exception
    {
        openOption(27, true);
        waitForState(28);
        // OK with both PIN fields left empty.
        click(17);
        waitFor(() -> alertMessage() != null);
        assertEquals("Enter a PIN", alertMessage());
    }
}
