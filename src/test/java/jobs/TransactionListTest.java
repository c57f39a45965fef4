/*
 * Exercises the server transaction list end to end. Each test starts past the start checks through
 * startBehindCheck, queues transactions on the test server, opens the list through the LATER popup
 * and the PIN screen, and then signs, rejects or fails. Outcomes are read from the flow's current
 * state value, the on-screen texts, the latest alert message and whether the server still holds
 * the transaction. The customize override applies to every test in the class.
 */
package jobs;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.models.customization.items.InfoItem;
import com.cyvevex.dp4mobile.common.models.customization.items.Separator;
import com.cyvevex.dp4mobile.common.models.settings.actions.TransactionAction;
import com.cyvevex.dp4mobile.common.models.xml.CustomizationSettings;

import org.junit.Test;

import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The transaction list, signed or rejected through the server; its errors and the LATER popup. */
public class TransactionListTest extends AppTestBase
{
    @Override
    protected void customize(CustomizationSettings settings)
    {
        settings.getSettings().setTokenChoiceEnabled(false);
    }

    /** Home → LATER popup answered with an item → PIN screen → the server's list (13). */
    private void openList(int popupItem)
    {
        // The popup item index decides the answer: the tests pass 2 to reach the list and 1 to
        // store NEVER, as neverIsStoredAndAskedNoMore checks.
        click(8);
        chooseItem(popupItem);
        waitForState(7);
        // PIN is the correct PIN from the base class; the wrong-PIN tests type 9999 instead and
        // stay on state 7.
        type(2, PIN);
        click(17);
        waitForState(13);
    }

    private void openDetails(String id) throws Exception
    {
        startBehindCheck(true);
        // The transaction is queued before the list is fetched so that it appears there; its map
        // puts 12345678 under key 1, which the details screen at state 8 must show.
        server.addTransaction(id, "Pay " + id, "Pay 10 EUR", Map.of(1, "12345678"));
        openList(2);
        assertTrue(screenTexts().contains("Pay " + id));
        // Clicking element 200 on the list leads to the details state 8 here, and to the message
        // state 39 in server mode.
        click(200);
        waitForState(8);
        assertTrue(screenTexts().contains("12345678"));
    }

    @Test
    public void signedTransactionIsValidatedByServer() throws Exception
    {
        openDetails("T1");
        type(2, PIN);
        click(30);
        waitForState(20);
        click(10);
        waitFor(() -> screenTexts().contains("Host code"));
        // After signing, the server no longer holds T1.
        assertFalse(server.hasTransaction("T1"));
    }

    @Test
    public void deniedTransactionIsRejectedOnServer() throws Exception
    {
        openDetails("T2");
        // Denying needs no PIN: element 31 on the details screen returns home at state 1, and the
        // server drops T2.
        click(31);
        waitForState(1);
        assertFalse(server.hasTransaction("T2"));
    }

    @Test
    public void wrongPinFetchesNoList() throws Exception
    {
        startBehindCheck(true);
        click(8);
        chooseItem(2);
        waitForState(7);
        type(2, "9999");
        click(17);
        waitFor(() -> alertMessage() != null);
        // A wrong PIN gives this alert text while the flow stays on the PIN screen at state 7, and
        // no list state is reached.
        assertEquals("Internal error -4027", alertMessage());
        assertEquals(7, activity.getCurrentStateValue());
    }

    @Test
    public void wrongPinSignsNothing() throws Exception
    {
        openDetails("T3");
        type(2, "9999");
        click(30);
        waitFor(() -> alertMessage() != null);
        assertEquals("Internal error -4027", alertMessage());
        assertEquals(8, activity.getCurrentStateValue());
        // The transaction stays on the server after the failed signature; element 31 then rejects
        // it so the test ends at home.
        assertTrue(server.hasTransaction("T3"));
        click(31);
        waitForState(1);
    }

    /** Server mode: the message (39) is signed and sent at once; a second send is refused. */
    @Test
    public void signedMessageIsValidatedByServer() throws Exception
    {
        startBehindCheck(true);
        // Reads the transaction action at the index the action list reports and changes it in
        // place before the list is opened.
        TransactionAction session = (TransactionAction) settings.getActions().getItems()
            .get(settings.getActions().getTransactionIndex());
        session.setServerMode(true);
        session.getConfig().setValidationRequired(false);
        // The payload is key=value lines; the message screen must show the title, key.1 and
        // value.1 values checked below.
        server.addTransaction("M1", "Pay M1", "code=1\ntitle=Payment\nkey.1=Amount\nvalue.1=10 EUR", null);
        openList(2);
        click(200);
        waitForState(39);
        assertTrue(screenTexts().containsAll(Arrays.asList("Payment", "Amount", "10 EUR")));
        type(2, PIN);
        click(30);
        waitFor(() -> screenTexts().contains("Host code"));
        assertEquals(20, activity.getCurrentStateValue());
        assertFalse(server.hasTransaction("M1"));
        click(10);
        // A second send of the same message: the wait skips any alert not starting with Error, and
        // the server answers Error KO.
        waitFor(() -> alertMessage() != null && alertMessage().startsWith("Error"));
        assertEquals("Error KO", alertMessage());
    }

    @Test
    public void unreachableServerKeepsPinScreen() throws Exception
    {
        // The whole run happens with the server unreachable, so the list request fails with Error
        // -1 and the PIN screen remains.
        withServerUnreachable(() ->
        {
            startBehindCheck(true);
            click(8);
            chooseItem(2);
            waitForState(7);
            type(2, PIN);
            click(17);
            waitFor(() -> alertMessage() != null && alertMessage().startsWith("Error"));
            assertEquals("Error -1", alertMessage());
            assertEquals(7, activity.getCurrentStateValue());
        });
    }

    /** Quick launch with the list as default action: the start shows home, then the list's PIN screen. */
    @Test
    public void quickLaunchOpensList() throws Exception
    {
        startBehindCheck(true, () ->
        {
            // Runs inside startBehindCheck: with separators, info items and the menu item gone,
            // resuming from the context starts the default action tds, which ends on its PIN
            // screen at state 7.
            settings.getActions().setDefaultActionId("tds");
            settings.getActions().getItems().removeIf(item -> item instanceof Separator || item instanceof InfoItem);
            settings.getMainMenu().setMenuItem(null);
            AbstractFlowManager.getInstance().resumeFromContext();
        });
        waitForState(7);
    }

    @Test
    public void neverIsStoredAndAskedNoMore() throws Exception
    {
        startBehindCheck(true);
        openList(1);
        // Popup item 1 stores NEVER as the first registered device's transaction preference.
        assertEquals("NEVER", AppContext.getInstance().getRegistry().getDevices().get(0).getTransactionPreference());
        activity.onBackPressed();
        waitForState(1);
        // With NEVER stored, element 8 reaches the PIN screen with no chooseItem call in between.
        click(8);
        waitForState(7);
    }
}
