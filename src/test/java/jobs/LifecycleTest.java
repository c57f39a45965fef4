/*
 * Checks that the session on DigipassActivity ends when the screen turns off or the user leaves
 * the app, and that it survives a stop while another window has focus. `launch` keeps the
 * Robolectric controller so the tests can drive pause and stop themselves. Each test first reaches
 * home (state 1), then sends one event. It then checks the activity's finishing flag, the screen
 * texts and the selected token.
 */
package jobs;

import android.content.Intent;
import android.os.Looper;

import com.cyvevex.digipass.mobile.android.views.activities.DigipassActivity;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.models.xml.CustomizationSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Back button (see also ScreensTest, AccountChoiceTest), screen off, stop. */
public class LifecycleTest extends AppTestBase
{
    /**
     * Set by `launch`, so it is null until the base class starts the activity; the tests use it
     * only after `startHome`.
     */
    private ActivityController<DigipassActivity> controller;

    @Override
    protected void customize(CustomizationSettings settings)
    {
        settings.getSettings().setTokenChoiceEnabled(false);
    }

    /** Keeps the activity's controller, to move the activity through its lifecycle. */
    @Override
    protected DigipassActivity launch(Intent intent)
    {
        // `setup()` runs create, start and resume, so the activity is already on screen when it is
        // returned.
        controller = Robolectric.buildActivity(DigipassActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    private void startHome() throws Exception
    {
        // `true` starts with an account; `OnlineActivationTest` passes `false` to start without
        // one.
        startBehindCheck(true);
        waitForState(1);
    }

    private void screenOff()
    {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The broadcast is only queued, so the main looper is idled to run the receiver before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The session ended and the splash replaced the screen. */
    private void assertSessionEnded()
    {
        // The activity stays alive; only the `exitOnError` case in the next test finishes it.
        assertFalse(activity.isFinishing());
        assertFalse(screenTexts().contains("Home"));
        assertNull(AbstractFlowManager.getInstance().getSelectedToken());
    }

    @Test
    public void screenOffEndsTheSession() throws Exception
    {
        startHome();
        screenOff();
        assertSessionEnded();
    }

    @Test
    public void screenOffFinishesWhenExitOnError() throws Exception
    {
        startHome();
        // Changed after start-up and before the broadcast, so its value is read when the screen
        // turns off.
        settings.getSettings().setExitOnError(true);
        screenOff();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingTheAppEndsTheSession() throws Exception
    {
        startHome();
        // With focus before the pause, the stop counts as leaving the app.
        controller.windowFocusChanged(true).pause().stop();
        assertSessionEnded();
    }

    @Test
    public void stopBehindAnotherWindowKeepsTheFlow() throws Exception
    {
        startHome();
        // Focus lost first, as when another window covers the activity, so the stop keeps the
        // flow.
        controller.windowFocusChanged(false).pause().stop();
        assertTrue(screenTexts().contains("Home"));
        assertNotNull(AbstractFlowManager.getInstance().getSelectedToken());
    }
}
