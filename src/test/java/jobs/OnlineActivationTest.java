package jobs;

import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.models.xml.CustomizationSettings;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Online activation (option 25 and the start without an account) through the stand-in server. */
public class OnlineActivationTest extends AppTestBase
{
    private static final String IDENTIFIER = "alice.online";
    private static final String NEW_SERIAL = "7654321";
    private static final String NEW_CODE = "1234567890";
    private static final String AUTHORIZATION = "AUTH-42";

    /** The start with an account goes home (state 1), where the options hold option 25. */
    @Override
    protected void customize(CustomizationSettings settings)
    {
        settings.getSettings().setTokenChoiceEnabled(false);
    }

    /** The server knows the identifier; the online form (state 10) is filled with it and sent. */
    private void sendOnlineForm(String authorizationCode)
    {
        // Registered before the form is sent, so the server can answer for this identifier and
        // authorization code.
        server.registerIdentifier(IDENTIFIER, NEW_SERIAL, NEW_CODE, AUTHORIZATION, null);
        waitForState(10);
        type(7, IDENTIFIER);
        // Any code other than AUTHORIZATION makes the server refuse the activation.
        type(6, authorizationCode);
        click(17);
    }

    /** Creates the PIN (state 12) and returns the response of the signature activation (state 23). */
    private String createPin()
    {
        waitForState(12);
        // Input 2 takes the PIN and input 14 its confirmation; both must match.
        type(2, "2468");
        type(14, "2468");
        click(17);
        waitForState(23);
        List<String> texts = screenTexts();
        // If the "Response" label is missing, indexOf gives -1 and the first text is returned
        // instead.
        return texts.get(texts.indexOf("Response") + 1);
    }

    @Test
    public void addOptionActivatesOnlineAndAccountInformationShowsTheIdentifier() throws Exception
    {
        startBehindCheck(true);
        waitForState(1);
        clickHeaderIcon();
        waitForState(2);
        click(25);
        sendOnlineForm(AUTHORIZATION);
        String otp = createPin();
        // the new account computes the codes of the server's token
        assertEquals("OK", post("/validate", "serial", NEW_SERIAL, "app", "1", "content", otp).getProperty("status"));
        click(17);
        waitForState(1);
        clickHeaderIcon();
        waitForState(2);
        click(12);
        waitForState(4);
        assertTrue(screenTexts() + "", screenTexts().contains(IDENTIFIER));
    }

    @Test
    public void startWithoutAccountActivatesOnline() throws Exception
    {
        // Without an account the flow opens the online form (state 10) directly, with no option
        // 25.
        startBehindCheck(false);
        sendOnlineForm(AUTHORIZATION);
        createPin();
        assertEquals(IDENTIFIER, AppContext.findDevice(NEW_SERIAL).getRegistrationIdentifier());
        assertTrue(AppContext.getAccount().isActivated());
    }

    @Test
    public void wrongAuthorizationCodeIsRefusedByTheServer() throws Exception
    {
        startBehindCheck(false);
        sendOnlineForm("AUTH-43");
        waitFor(() -> "Internal error KO".equals(alertMessage()));
        // A refused activation keeps the form and leaves the account not activated.
        assertEquals(10, activity.getCurrentStateValue());
        assertFalse(AppContext.getAccount().isActivated());
    }
}
