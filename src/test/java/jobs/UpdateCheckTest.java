/*
 * Tests the update check at start, with the update check required and token choice off. Each test
 * sets the latest version the test server reports, starts behind the start checks and shows the
 * update check controller's wait screen itself. A newer version opens an ACTION_VIEW intent on the
 * server's update address while the flow stays at state 45. An equal version goes on to home at
 * state 1. An unreachable server shows an error alert, and cancelling it goes on to home.
 */
package jobs;

import android.content.Intent;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.tasks.UpdateCheckController;
import com.cyvevex.dp4mobile.common.models.xml.CustomizationSettings;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The update check at start (state 45): the update event, or the start goes on. */
public class UpdateCheckTest extends AppTestBase
{
    @Override
    protected void customize(CustomizationSettings settings)
    {
        settings.getSettings().setTokenChoiceEnabled(false);
        settings.getSettings().setUpdateCheckRequired(true);
    }

    @After
    public void noLatestVersion()
    {
        // Clears the reported version after each test, whatever its outcome.
        server.setLatestVersion(null);
    }

    /**
     * Starts behind the check; then, as AbstractFlowManager's state 0 does once the start checks pass
     * with the update check required, the update check task runs.
     */
    private void startWithUpdateCheck() throws Exception
    {
        // The wait screen receives the controller's class name and the CheckUpdateMessage text
        // from the update settings; showing it runs the check.
        startBehindCheck(true, () -> new UpdateCheckController(activity).showWaitScreen(UpdateCheckController.class.getName(),
            settings.getSettings().getUpdate().getMessage("CheckUpdateMessage").getText(), "CheckUpdateMessage"));
    }

    @Test
    public void newerVersionFiresUpdateEvent() throws Exception
    {
        // 9.0.0 is compared with the app's version, and this test expects it to count as newer.
        server.setLatestVersion("9.0.0");
        startWithUpdateCheck();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1:8765/update", opened.getDataString());
        assertEquals(45, activity.getCurrentStateValue());
    }

    @Test
    public void sameVersionGoesOnToHome() throws Exception
    {
        // Reporting exactly the app's own version counts as up to date.
        server.setLatestVersion(AbstractFlowManager.getInstance().getVersion());
        startWithUpdateCheck();
        waitForState(1);
    }

    @Test
    public void unreachableServerErrorThenStartGoesOn() throws Exception
    {
        withServerUnreachable(() ->
        {
            startWithUpdateCheck();
            waitFor(() -> alertMessage() != null && alertMessage().startsWith("Error"));
            assertEquals("Error -1", alertMessage());
            assertEquals(45, activity.getCurrentStateValue());
            // Cancelling the error dialog is what lets the start go on to home.
            ShadowAlertDialog.getLatestAlertDialog().cancel();
            waitForState(1);
        });
    }
}
