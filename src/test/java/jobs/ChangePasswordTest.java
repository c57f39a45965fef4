/*
 * Tests of the change-password screen: change opens it from the options, fills old PIN, new PIN
 * and confirmation, and submits. The outcome is checked both on screen and by verifying PINs
 * directly against the selected token's dynamic vector. A successful change returns to the options
 * (state 2) with only the new PIN accepted; each refused case must leave state 3 showing an alert
 * while the original PIN stays valid.
 */
package jobs;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.models.xml.CustomizationSettings;

import org.junit.Test;

import digipass.wrapper.core.api.DigipassWrapper;

import static org.junit.Assert.assertEquals;

/** Changing the password from the options (state 3), with its rules. */
public class ChangePasswordTest extends AppTestBase
{
    @Override
    protected void customize(CustomizationSettings settings)
    {
        settings.getSettings().setTokenChoiceEnabled(false);
    }

    /** Opens the change-password screen from the options and sends old, new and confirmation. */
    private void change(String oldPin, String newPin, String confirmation) throws Exception
    {
        startBehindCheck(true);
        waitForState(1);
        clickHeaderIcon();
        waitForState(2);
        // Options entry 13 opens state 3; inputs 0, 1 and 14 take old PIN, new PIN and
        // confirmation, and action 17 submits.
        click(13);
        waitForState(3);
        type(0, oldPin);
        type(1, newPin);
        type(14, confirmation);
        click(17);
    }

    private int verify(String pin)
    {
        // Checks a PIN against the token itself, bypassing the screens: 0 means accepted, and a
        // PIN no longer valid gives -4027, the number the wrong-PIN alert shows.
        return DigipassWrapper.verifyPin(AbstractFlowManager.getInstance().getSelectedToken().getDynamicVector(), pin);
    }

    private void assertRefused(String message)
    {
        waitFor(() -> alertMessage() != null);
        assertEquals(message, alertMessage());
        assertEquals(3, activity.getCurrentStateValue());
        // The original PIN still verifying shows that a refused change left the token as it was.
        assertEquals(0, verify(PIN));
    }

    @Test
    public void newPinReplacesTheOldOne() throws Exception
    {
        change(PIN, "5678", "5678");
        waitForState(2);
        assertEquals(0, verify("5678"));
        assertEquals(-4027, verify(PIN));
    }

    @Test
    public void wrongOldPinIsRefused() throws Exception
    {
        change("9999", "5678", "5678");
        assertRefused("Internal error -4027");
    }

    @Test
    public void mismatchedConfirmationIsRefused() throws Exception
    {
        change(PIN, "5678", "5679");
        assertRefused("The two PINs differ");
    }

    @Test
    public void nonNumericPinIsRefused() throws Exception
    {
        change(PIN, "56ab", "56ab");
        assertRefused("The PIN may contain digits only");
    }

    @Test
    public void emptyPinIsRefused() throws Exception
    {
        change(PIN, "", "");
        assertRefused("Enter a PIN");
    }
}
