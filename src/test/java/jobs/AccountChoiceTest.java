/*
 * UI tests for the account choice screen (state 25), with two accounts made by overriding
 * addAccount. Entries send action 300 for the first account and 301 for the second, so the
 * registry order decides which token is selected. Further tests cover back on home and on the
 * choice, the account information list, and cancelling an account added by a long press.
 */
package jobs;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.models.registry.RegisteredDevice;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import digipass.wrapper.core.api.DigipassWrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account choice (state 25), and removing the account being added. */
public class AccountChoiceTest extends AppTestBase
{
    private static final String SECOND = "SER7654321";

    /** Two activated accounts: SERIAL, then SECOND. */
    @Override
    protected RegisteredDevice addAccount() throws Exception
    {
        // The first account comes from the base, which also registers SERIAL on the server and
        // marks it password protected; the second shares its static vector, CODE and PIN but is
        // neither registered nor protected.
        RegisteredDevice first = super.addAccount();
        RegisteredDevice second = AppContext.getInstance().newDevice();
        second.setStaticVector(first.getStaticVector());
        second.setDynamicVector(DigipassWrapper.activate(first.getStaticVector(), SECOND, CODE, PIN).getCounters());
        second.setName(SECOND);
        // One save stores both devices; the method returns the first, as the base's callers
        // expect.
        AppContext.getInstance().save();
        return first;
    }

    private List<RegisteredDevice> devices()
    {
        return AppContext.getInstance().getRegistry().getDevices();
    }

    @Test
    public void choosingAnAccountOpensItsHome() throws Exception
    {
        startBehindCheck(true);
        waitForState(25);
        assertTrue(screenTexts().containsAll(List.of("Accounts", SERIAL, SECOND)));
        click(301);
        waitForState(1);
        // Registry index 1 is the second entry, so the choice list keeps registry order.
        assertSame(devices().get(1), AbstractFlowManager.getInstance().getSelectedToken());
    }

    @Test
    public void backOnHomeReturnsToTheChoice() throws Exception
    {
        startBehindCheck(true);
        waitForState(25);
        click(300);
        waitForState(1);
        activity.onBackPressed();
        waitForState(25);
        // Back from home clears the selection instead of keeping the last account.
        assertNull(AbstractFlowManager.getInstance().getSelectedToken());
    }

    @Test
    public void exitOnTheChoiceFinishes() throws Exception
    {
        startBehindCheck(true);
        waitForState(25);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void accountInformationListsEveryAccount() throws Exception
    {
        startBehindCheck(true);
        waitForState(25);
        click(300);
        waitForState(1);
        clickHeaderIcon();
        waitForState(2);
        click(12);
        waitForState(4);
        // Each account appears as its name followed by " - 0".
        assertTrue(screenTexts().containsAll(List.of(SERIAL + " - 0", SECOND + " - 0")));
    }

    @Test
    public void cancellingAnAddedAccountRemovesIt() throws Exception
    {
        startBehindCheck(true);
        waitForState(25);
        // A long press asks to add an account; item 0 accepts and starts activation (state 10)
        // with a third, partial device.
        longClick(300);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Add an account now?", 
            ((android.widget.TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getCustomTitleView()).getText().toString());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitForState(10);
        assertEquals(3, devices().size());
        activity.onBackPressed();
        // with several accounts allowed, the default flow (home, no account chosen) follows
        waitForState(1);
        // Back removes the partial device, leaving the two accounts and no selection.
        assertEquals(2, devices().size());
        assertNull(AbstractFlowManager.getInstance().getSelectedToken());
    }
}
