/*
 * Tests that the app leaves an untouched screen and counts down a lockout, with the idle timeout
 * set to one second. The lockout field is read by the addAccount override, so a test sets it
 * before startBehindCheck; left at 0, no lockout is set.
 */
package jobs;

import android.os.Looper;

import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.models.registry.RegisteredDevice;
import com.cyvevex.dp4mobile.common.models.xml.CustomizationSettings;

import org.junit.Test;

import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The idle timeout (IdleTimeout seconds of the settings) and the lockout countdown. */
public class IdleTimeoutTest extends AppTestBase
{
    private long lockout;

    @Override
    protected void customize(CustomizationSettings settings)
    {
        settings.getSettings().setTokenChoiceEnabled(false);
        settings.getSettings().getIdleTimeout().setSeconds(1);
    }

    /** A locked account: the lockout ends {@code lockout} ms after it is added. */
    @Override
    protected RegisteredDevice addAccount() throws Exception
    {
        RegisteredDevice device = super.addAccount();
        if (lockout > 0)
            AppContext.getInstance().getRegistry().setLockoutEnd(System.currentTimeMillis() + lockout, true);
        return device;
    }

    @Test
    public void untouchedDataFieldScreenTimesOut() throws Exception
    {
        startBehindCheck(true);
        click(100);
        waitForState(6);
        // With the one-second timeout, the data field screen (state 6) falls back to home (state
        // 1) with no input from the test.
        waitForState(1);
    }

    @Test
    public void lockoutCountdownUpdatesTheTitle() throws Exception
    {
        lockout = 2500;
        startBehindCheck(true);
        assertEquals("Home", screenTexts().get(0));
        Set<String> titles = new LinkedHashSet<>();
        // Each try advances the main looper clock by one second and records the title; the set
        // keeps first-seen order and drops repeats, and the wait ends once "1" is seen.
        waitFor(() ->
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            titles.add(screenTexts().get(0));
            return titles.contains("1");
        });
        // So after "Home" at start the title read 3, 2 and 1, in that order and nothing else.
        assertEquals("[3, 2, 1]", titles.toString());
    }
}
