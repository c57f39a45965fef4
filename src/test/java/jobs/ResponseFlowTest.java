/*
 * Drives the signature entry (action 100) through the data-field screen (state 6) with PIN field 2
 * and data field 100. OK (17) leads to the response screen (state 18), where action 10 hands the
 * response on as an intent's data. `customize` turns the first action's internal validation on
 * unless `plain` is set. With validation on, the response is checked with the test server before
 * the intent is sent. The other tests cover the empty field, a wrong PIN, back, the response timer
 * and a restart from a deep link.
 */
package jobs;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.cyvevex.dp4mobile.common.models.customization.transactions.Transaction;
import com.cyvevex.dp4mobile.common.models.xml.CustomizationSettings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Response / signature from typed data fields; its rules (field length, PIN, validation, timer, back, restart). */
public class ResponseFlowTest extends AppTestBase
{
    static final String CHALLENGE = "12345678";

    /**
     * Read by `customize`, so it must be set before `startBehindCheck`.
     */
    private boolean plain;

    @Override
    protected void customize(CustomizationSettings settings)
    {
        settings.getSettings().setTokenChoiceEnabled(false);
        Transaction sign = (Transaction) settings.getActions().getItems().get(0);
        sign.getResponseSettings().setInternalValidation(!plain);
    }

    /** From home: signature entry, PIN and data field typed, OK. */
    private void sign(String pin, String challenge)
    {
        click(100);
        waitForState(6);
        type(2, pin);
        type(100, challenge);
        click(17);
    }

    @Test
    public void signsDataFieldAndServerValidatesIt() throws Exception
    {
        startBehindCheck(true);
        sign(PIN, CHALLENGE);
        waitForState(18);
        assertShowsResponse(CHALLENGE);
        // The challenge is known to the server only from here, so validation at action 10
        // succeeds. "87654321" is never added, and that gives "Error KO".
        server.addChallenge(CHALLENGE);
        click(10);
        waitForState(1);
        // The sent data must be one of the values from `responses(CHALLENGE)`.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(responses(CHALLENGE).contains(sent.getDataString()));
    }

    @Test
    public void plainResponseIsHandedOnWithoutTheServer() throws Exception
    {
        // Without internal validation the unknown challenge "87654321" is still sent.
        plain = true;
        startBehindCheck(true);
        sign(PIN, "87654321");
        waitForState(18);
        click(10);
        waitForState(1);
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(responses("87654321").contains(sent.getDataString()));
    }

    @Test
    public void responseTheServerRejectsIsNotSent() throws Exception
    {
        startBehindCheck(true);
        sign(PIN, "87654321");
        waitForState(18);
        click(10);
        waitFor(() -> "Error KO".equals(alertMessage()));
        // Rejected by the server, so no activity is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void tooShortDataFieldIsRefused() throws Exception
    {
        startBehindCheck(true);
        // An empty data field fails the one-character minimum and the flow stays on the data-field
        // screen.
        sign(PIN, "");
        waitFor(() -> alertMessage() != null);
        assertEquals("At least 1 characters", alertMessage());
        assertEquals(6, activity.getCurrentStateValue());
    }

    @Test
    public void wrongPinGivesNoResponse() throws Exception
    {
        startBehindCheck(true);
        sign("9999", CHALLENGE);
        waitFor(() -> alertMessage() != null);
        // Same alert as for a wrong PIN in `LoginRequestTest`.
        assertEquals("Internal error -4027", alertMessage());
        assertEquals(6, activity.getCurrentStateValue());
    }

    @Test
    public void timerEndAndBackLeaveTheResponse() throws Exception
    {
        startBehindCheck(true);
        sign(PIN, CHALLENGE);
        waitForState(18);
        // Back from the response returns to the data-field screen, where PIN and data are typed
        // again.
        activity.onBackPressed();
        waitForState(6);
        type(2, PIN);
        type(100, CHALLENGE);
        click(17);
        waitForState(18);
        // Runs 31 seconds of main-looper time, past the response timer, which sends the flow home.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        waitForState(1);
    }

    @Test
    public void cancelOnDataFieldScreenGoesHome() throws Exception
    {
        startBehindCheck(true);
        click(100);
        waitForState(6);
        activity.onBackPressed();
        waitForState(1);
    }

    @Test
    public void mainMenuEntryOfALinkedFlowRestartsIt() throws Exception
    {
        startBehindCheck(true);
        // A deep link opens the signature flow directly, with no click on home.
        deliverIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("bank://start?action=sign")));
        waitForState(6);
        type(2, PIN);
        type(100, CHALLENGE);
        click(17);
        waitForState(18);
        // From a linked flow's response, the header icon leads home (state 1), not to the options
        // menu.
        clickHeaderIcon();
        waitForState(1);
    }
}
