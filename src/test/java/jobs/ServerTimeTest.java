/*
 * Checks the server-time option (16). The test server's clock is moved 120 000 ms ahead, and the
 * fetched time sets the clock shift that `shift()` reads in seconds. The app then shows a
 * confirmation screen (22), and OK (17) stores the picked time and returns to the options menu
 * (2). `@After` puts the server clock back after each test.
 */
package jobs;

import com.cyvevex.dp4mobile.common.managers.InstanceManager;
import com.cyvevex.dp4mobile.common.models.xml.CustomizationSettings;

import org.junit.After;
import org.junit.Test;

import java.util.Calendar;
import java.util.TimeZone;

import app.ui.otp.DateTimeInputView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Server time asked from the options menu (16), confirmed on the server-time screen (22). */
public class ServerTimeTest extends AppTestBase
{
    @Override
    protected void customize(CustomizationSettings settings)
    {
        settings.getSettings().setTokenChoiceEnabled(false);
    }

    @After
    public void resetClock()
    {
        server.setClockOffset(0);
    }

    private long shift()
    {
        // Seconds: the 120 000 ms offset reads as about 120.
        return InstanceManager.getInstance().getServerTimeShift();
    }

    private void askServerTime() throws Exception
    {
        server.setClockOffset(120_000);
        startBehindCheck(true);
        clickHeaderIcon();
        waitForState(2);
        click(16);
    }

    @Test
    public void confirmedServerTimeStoresClockShift() throws Exception
    {
        askServerTime();
        waitForState(22);
        // One second of tolerance for the time taken by the request.
        assertTrue(Math.abs(shift() - 120) <= 1);
        // the user sets input 10 an hour ahead of the device clock
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // 3 600 000 ms is one hour.
        time.setTimeInMillis(System.currentTimeMillis() + 3_600_000);
        // The pickers are views, so they are changed on the UI thread.
        activity.runOnUiThread(() ->
        {
            DateTimeInputView.getDatePicker().updateDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH),
                time.get(Calendar.DAY_OF_MONTH));
            DateTimeInputView.getTimePicker().setHour(time.get(Calendar.HOUR_OF_DAY));
            DateTimeInputView.getTimePicker().setMinute(time.get(Calendar.MINUTE));
        });
        click(17);
        waitForState(2);
        // the screen shows hours and minutes: the confirmed time drops the seconds
        assertTrue("shift " + shift(), shift() > 3530 && shift() <= 3600);
    }

    /** OK twice before the menu shows: the first sets the time, the second finds no value and shows the error. */
    @Test
    public void secondConfirmationShowsError() throws Exception
    {
        askServerTime();
        waitForState(22);
        // Two clicks in a row, before the menu can appear.
        click(17);
        click(17);
        waitFor(() -> alertMessage() != null);
        assertEquals("Internal error -4000", alertMessage());
        assertEquals(2, activity.getCurrentStateValue());
    }

    @Test
    public void cancelKeepsServerShift() throws Exception
    {
        askServerTime();
        waitForState(22);
        activity.onBackPressed();
        waitForState(2);
        assertTrue(Math.abs(shift() - 120) <= 1);
    }

    @Test
    public void unreachableServerChangesNothing() throws Exception
    {
        // The server cannot be reached, so the clock offset set in `askServerTime` is never seen.
        withServerUnreachable(() ->
        {
            askServerTime();
            waitFor(() -> alertMessage() != null && alertMessage().startsWith("Error"));
            assertEquals("Error -1", alertMessage());
            assertEquals(2, activity.getCurrentStateValue());
            // No shift is stored, so it stays 0.
            assertEquals(0, shift());
        });
    }
}
