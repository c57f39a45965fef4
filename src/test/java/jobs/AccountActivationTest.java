package jobs;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.models.registry.RegisteredDevice;
import com.cyvevex.dp4mobile.common.models.xml.CustomizationSettings;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import digipass.wrapper.core.api.DigipassWrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Adding an account (activation) and the start without an account, with their rules. */
public class AccountActivationTest extends AppTestBase
{
    private static final String NEW_SERIAL = "7654321";
    private static final String NEW_CODE = "1234567890";

    /**
     * Read only when customize runs inside startBehindCheck; JUnit builds a new instance per test,
     * so both start false.
     */
    private boolean tokenChoice;
    private boolean multiDevice;

    /**
     * Runs after the test customization is parsed and before it is set as CustomizationManager's
     * defaultSettings.
     */
    @Override
    protected void customize(CustomizationSettings settings)
    {
        settings.getSettings().setTokenChoiceEnabled(tokenChoice);
        settings.getSettings().setMultiDeviceEnabled(multiDevice);
    }

    /** Fills the offline activation form (state 9) and sends it. */
    private void activate(String pin, String confirmation)
    {
        // Input tags: 9 takes the serial, 3 the activation code, 2 and 14 the PIN and its
        // confirmation, 4 the user identifier; action 17 sends the form.
        waitForState(9);
        type(9, NEW_SERIAL);
        type(3, NEW_CODE);
        type(2, pin);
        type(14, confirmation);
        type(4, "alice");
        type(11, "12345678");
        click(17);
    }

    /** Starts with an account and opens the options menu entry. */
    private void openOption(int option) throws Exception
    {
        // With one account and token choice off, the start lands on home (state 1); the header
        // icon opens the options (state 2).
        startBehindCheck(true);
        waitForState(1);
        clickHeaderIcon();
        waitForState(2);
        click(option);
    }

    private void assertRefused(String message)
    {
        // A refused form leaves the app on the form (state 9) and the account AppContext reports
        // still not activated.
        waitFor(() -> alertMessage() != null);
        assertEquals(message, alertMessage());
        assertEquals(9, activity.getCurrentStateValue());
        assertFalse(AppContext.getAccount().isActivated());
    }

    @Test
    public void offlineOptionActivatesOneThatTheServerAccepts() throws Exception
    {
        // Token choice on makes the start show the account choice (state 25); action 300 picks its
        // first entry.
        tokenChoice = true;
        startBehindCheck(true);
        waitForState(25);
        click(300);
        waitForState(1);
        clickHeaderIcon();
        waitForState(2);
        click(14);
        activate("2468", "2468");
        waitForState(23);
        List<String> texts = screenTexts();
        // On the result screen (state 23) the response is the text right after the "Response"
        // label.
        String otp = texts.get(texts.indexOf("Response") + 1);
        server.registerToken(NEW_SERIAL, NEW_CODE);
        // Same value as the one typed into input 11, so the server's check of the response can
        // succeed.
        server.addChallenge("12345678");
        assertEquals("OK", post("/validate", "serial", NEW_SERIAL, "app", "1", "content", otp).getProperty("status"));

        // Leaving home with back returns to the choice, which must now list the new serial;
        // "alice" comes from input 4.
        click(17);
        waitForState(1);
        activity.onBackPressed();
        waitForState(25);
        assertTrue(screenTexts().contains(NEW_SERIAL));
        assertEquals("alice", AppContext.findDevice(NEW_SERIAL).getUserIdentifier());
    }

    @Test
    public void exitAtTheStartFinishesAndTheNextStartCompletesTheSameAccount() throws Exception
    {
        // Without an account the start goes to state 10; back there finishes the activity, and the
        // second start keeps the same registry because resetSession runs only before each test.
        startBehindCheck(false);
        waitForState(10);
        activity.onBackPressed();
        waitFor(() -> activity.isFinishing());
        startBehindCheck(false);
        server.registerIdentifier("bob", NEW_SERIAL, NEW_CODE, "AUTH-1", null);
        waitForState(10);
        type(7, "bob");
        type(6, "AUTH-1");
        click(17);
        waitForState(12);
        type(2, "2468");
        type(14, "2468");
        click(17);
        waitForState(23);
        List<RegisteredDevice> devices = AppContext.getInstance().getRegistry().getDevices();
        // Exactly one device: the exit at the start left no second, partial account behind.
        assertEquals(1, devices.size());
        assertTrue(AppContext.getAccount(devices.get(0)).isActivated());
    }

    @Test
    public void mismatchedConfirmationIsRefused() throws Exception
    {
        openOption(14);
        activate("2468", "2469");
        assertRefused("The two PINs differ");
        // the user dismisses the alert, corrects the confirmation and sends the form again
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        waitFor(() -> alertMessage() == null);
        type(14, "2468");
        click(17);
        waitForState(23);
        // The stored dynamic vector must accept 2468, the PIN typed twice after the correction.
        assertEquals(0, DigipassWrapper.verifyPin(AbstractFlowManager.getInstance().getSelectedToken().getDynamicVector(), "2468"));
    }

    @Test
    public void emptyPinIsRefused() throws Exception
    {
        openOption(14);
        activate("", "");
        assertRefused("Enter a PIN");
    }

    @Test
    public void nonNumericPinIsRefusedFromTheOfflineOption() throws Exception
    {
        openOption(14);
        activate("24ab", "24ab");
        assertRefused("The PIN may contain digits only");
    }

    @Test
    public void cancelFromTheAddOptionRemovesThePartialAccount() throws Exception
    {
        // Option 25 adds an account; entering state 10 already creates a second, partial device.
        openOption(25);
        waitForState(10);
        assertEquals(2, AppContext.getInstance().getRegistry().getDevices().size());
        activity.onBackPressed();
        waitForState(2);
        List<RegisteredDevice> devices = AppContext.getInstance().getRegistry().getDevices();
        // Back removes the partial device and selects the original account again.
        assertEquals(1, devices.size());
        assertSame(devices.get(0), AbstractFlowManager.getInstance().getSelectedToken());
    }

    @Test
    public void multiDeviceAddShowsTheDeviceCodeAndCancelKeepsTheAccount() throws Exception
    {
        // With multi-device on, option 25 shows the device screen (state 35) instead, and
        // cancelling it keeps the registry at one device.
        multiDevice = true;
        openOption(25);
        waitForState(35);
        assertTrue(screenTexts().contains("This device is registered"));
        activity.onBackPressed();
        waitForState(2);
        assertEquals(1, AppContext.getInstance().getRegistry().getDevices().size());
    }
}
