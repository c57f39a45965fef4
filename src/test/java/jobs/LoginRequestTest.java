/*
 * Opens a login request from home and answers it on the request screen (state 46). Accepting goes
 * through the PIN screen (state 47) before OK (17), and denying is action 31. Each outcome is
 * checked against the test server's list of pending transactions.
 */
package jobs;

import com.cyvevex.dp4mobile.common.models.xml.CustomizationSettings;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The login request (device action 500+i), accepted with the PIN or denied through the server. */
public class LoginRequestTest extends AppTestBase
{
    /**
     * 500 plus the item index 3, following the class comment's 500+i rule.
     */
    private static final int LOGIN = 503;

    @Override
    protected void customize(CustomizationSettings settings)
    {
        settings.getSettings().setTokenChoiceEnabled(false);
    }

    private void openRequest(boolean pending) throws Exception
    {
        startBehindCheck(true);
        // Without this transaction the server does not know the request, which
        // `requestUnknownToServerIsRefused` relies on.
        if (pending)
            server.addTransaction("login", "Log in", "", null);
        click(LOGIN);
        waitForState(46);
        assertTrue(screenTexts().contains(SERIAL + " (): log in to Online banking?"));
    }

    @Test
    public void acceptedRequestIsValidatedByServer() throws Exception
    {
        openRequest(true);
        click(30);
        waitForState(47);
        type(2, PIN);
        click(17);
        waitForState(1);
        // The transaction is gone, so the accepted answer reached the server.
        assertFalse(server.hasTransaction("login"));
    }

    @Test
    public void deniedRequestIsRejectedOnServer() throws Exception
    {
        openRequest(true);
        click(31);
        waitForState(1);
        assertFalse(server.hasTransaction("login"));
    }

    @Test
    public void wrongPinAnswersNothing() throws Exception
    {
        openRequest(true);
        click(30);
        waitForState(47);
        type(2, "9999");
        click(17);
        waitFor(() -> alertMessage() != null);
        assertEquals("Internal error -4027", alertMessage());
        // The transaction is still pending, so a wrong PIN sent no answer.
        assertTrue(server.hasTransaction("login"));
        // Back returns to the request screen, and denying there clears the transaction before the
        // test ends.
        activity.onBackPressed();
        waitForState(46);
        click(31);
        waitForState(1);
    }

    @Test
    public void requestUnknownToServerIsRefused() throws Exception
    {
        openRequest(false);
        click(31);
        // Waits for the alert that starts with "Error", not just any alert.
        waitFor(() -> alertMessage() != null && alertMessage().startsWith("Error"));
        assertEquals("Error KO", alertMessage());
        // A refused answer leaves the flow on the request screen.
        assertEquals(46, activity.getCurrentStateValue());
    }
}
