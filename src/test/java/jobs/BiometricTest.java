/*
 * Robolectric tests that drive the app's screens through inherited helpers to check biometric
 * login. They cover turning it on or off from the options, the PIN screen before enabling, a
 * stored response reached through the prompt or a PIN screen, the PIN dialog behind the prompt's
 * negative button, and the session PIN that spares a second prompt until the screen goes off. Each
 * test first calls start, then moves between numbered states by clicking numbered actions and
 * typing into numbered inputs. Results are checked on the current state, alert texts, the PIN kept
 * for SERIAL and the stored account.
 */
package jobs;

import android.app.DialogFragment;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.PinManager;
import com.cyvevex.dp4mobile.common.models.registry.RegisteredDevice;
import com.cyvevex.dp4mobile.common.models.xml.CustomizationSettings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Biometric login on/off, the stored-response check, the PIN fallback of the prompt. */
public class BiometricTest extends AppTestBase
{
    @Override
    protected void customize(CustomizationSettings settings)
    {
        settings.getSettings().setTokenChoiceEnabled(false);
    }

    /**
     * Order matters: the sensor and the biometricLogin flag are set before startBehindCheck, so
     * the app starts with them; start(true, false) gives a device with a sensor and biometric
     * login off.
     */
    private void start(boolean sensor, boolean login) throws Exception
    {
        if (sensor)
            fingerprintSensor();
        biometricLogin = login;
        startBehindCheck(true);
    }

    /**
     * Waits for home (state 1), opens the options (state 2) from the header icon, then clicks the
     * given entry; each wait keeps a click from reaching a screen not yet shown.
     */
    private void openOptionsEntry(int action)
    {
        waitForState(1);
        clickHeaderIcon();
        waitForState(2);
        click(action);
    }

    /**
     * Reads the registry held in memory; stored() goes through a new context instead.
     */
    private RegisteredDevice device()
    {
        return AppContext.getInstance().getRegistry().getDevices().get(0);
    }

    /** The account as stored: the registry read again from the app's storage. */
    private RegisteredDevice stored() throws Exception
    {
        // Clearing the static instance field by reflection discards the in-memory context, so the
        // account comes back from storage rather than from the cached object; call it only after
        // the flow has finished saving.
        setField(AppContext.class, null, "instance", null);
        return device();
    }

    @Test
    public void declinedProposalThenEnabledFromOptions() throws Exception
    {
        start(true, false);
        // Item 1 declines the biometric proposal, so login stays off until the options entry below
        // turns it on.
        chooseItem(1);
        openOptionsEntry(800);
        // Item 0 opens state 44, where the PIN goes into input 2 and action 17 submits it; a wrong
        // PIN stops there with an alert, as the password-screen test shows.
        chooseItem(0);
        waitForState(44);
        type(2, PIN);
        click(17);
        biometricPrompt();
        // Success at the prompt is the step that turns login on; after it the options return
        // (state 2).
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitForState(2);
        // Checked on the reloaded account, so the flag was persisted and not only set in memory;
        // the PIN kept for SERIAL is the one typed.
        assertTrue(stored().isBiometricEnabled());
        assertEquals(PIN, PinManager.getInstance().getPin(SERIAL));
    }

    @Test
    public void disabledFromOptions() throws Exception
    {
        start(true, true);
        openOptionsEntry(800);
        // The header title view is taken before the change, so the wait below can tell a rebuilt
        // options screen from the old one while the state number stays 2.
        View menu = activity.findViewById(com.BRACBankAccess.R.id.header_title);
        // With login on, item 0 goes straight to the prompt, with no PIN screen.
        chooseItem(0);
        biometricPrompt();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // the options menu is shown again once the change is saved
        waitFor(() -> activity.findViewById(com.BRACBankAccess.R.id.header_title) != menu);
        assertEquals(2, activity.getCurrentStateValue());
        // Turning login off clears the stored flag and drops the PIN kept for SERIAL.
        assertFalse(stored().isBiometricEnabled());
        assertNull(PinManager.getInstance().getPin(SERIAL));
    }

    @Test
    public void passwordScreenChecksThePin() throws Exception
    {
        start(true, false);
        chooseItem(0);
        waitForState(44);
        // Submitting the empty field gives the first alert.
        click(17);
        waitFor(() -> alertMessage() != null);
        assertEquals("Enter a PIN", alertMessage());
        // The alert is cleared so the next wait sees only a new one; otherwise the earlier alert
        // would end that wait at once.
        ShadowAlertDialog.reset();
        type(2, "9999");
        click(17);
        waitFor(() -> alertMessage() != null);
        assertEquals("Internal error -4027", alertMessage());
        assertEquals(44, activity.getCurrentStateValue());
        assertNull(PinManager.getInstance().getPin(SERIAL));
    }

    @Test
    public void cancelAtThePromptLeavesLoginOff() throws Exception
    {
        start(true, false);
        chooseItem(0);
        waitForState(44);
        type(2, PIN);
        click(17);
        biometricPrompt();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled");
        // The cancel error is delivered on the main looper; idling it runs the callback before the
        // state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(44, activity.getCurrentStateValue());
        // Back from state 44 returns home, and neither the PIN nor the flag were kept.
        activity.onBackPressed();
        waitForState(1);
        assertNull(PinManager.getInstance().getPin(SERIAL));
        assertFalse(device().isBiometricEnabled());
    }

    @Test
    public void storedResponseAfterBiometricCheck() throws Exception
    {
        start(true, true);
        // Entry 19 with login on opens the prompt first; success leads to the response screen
        // (state 24).
        openOptionsEntry(19);
        biometricPrompt();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitForState(24);
        assertShowsResponse("");
        // Action 17 leaves the response screen for the options (state 2).
        click(17);
        waitForState(2);
    }

    @Test
    public void storedResponseFromUnlockScreen() throws Exception
    {
        // Without a sensor and with login off, entry 19 shows its own screen (state 19), taking
        // the PIN in input 2 and the challenge in input 11.
        start(false, false);
        openOptionsEntry(19);
        waitForState(19);
        type(2, "9999");
        type(11, ResponseFlowTest.CHALLENGE);
        click(17);
        waitFor(() -> alertMessage() != null);
        assertEquals("Internal error -4027", alertMessage());
        // Only the PIN is typed again: the challenge from before stays in input 11 and the
        // response is checked against it.
        type(2, PIN);
        click(17);
        waitForState(24);
        assertShowsResponse(ResponseFlowTest.CHALLENGE);
    }

    /** From home, with biometric login on: signature, data field, OK, then "Use PIN" on the prompt. */
    private DialogFragment fallbackDialog() throws Exception
    {
        start(true, true);
        click(100);
        waitForState(6);
        type(100, ResponseFlowTest.CHALLENGE);
        click(17);
        // With login on, OK brings up the prompt; its negative button is labelled "Use PIN", and
        // tapping it opens the fallback dialog fragment.
        assertEquals("Use PIN", biometricPrompt().getNegativeButtonText());
        tapPromptNegativeButton();
        // The fragment is found by its tag first and its dialog awaited separately, since an added
        // DialogFragment creates and shows its dialog later.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("fallbackFragment") != null);
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("fallbackFragment");
        waitFor(() -> dialog.getDialog() != null && dialog.getDialog().isShowing());
        return dialog;
    }

    /**
     * Walks the views under the dialog's decor view and returns the first of the given type in the
     * order collected; a non-null text is compared with a Button label, so text is passed only
     * with Button.class. No match fails the test with an AssertionError naming type and text.
     */
    private static <T extends View> T view(DialogFragment dialog, Class<T> type, String text)
    {
        List<View> all = new ArrayList<>();
        all(dialog.getDialog().getWindow().getDecorView(), all);
        for (View v : all)
            if (type.isInstance(v) && (text == null || text.equals(((Button) v).getText().toString())))
                return type.cast(v);
        throw new AssertionError("no " + type.getSimpleName() + " " + text);
    }

    @Test
    public void fallbackPinSignsTheResponse() throws Exception
    {
        DialogFragment dialog = fallbackDialog();
        view(dialog, EditText.class, null).setText(PIN);
        // The correct PIN in the dialog stands in for the biometric check and reaches the response
        // screen (state 18) for the typed challenge.
        view(dialog, Button.class, "OK").performClick();
        waitForState(18);
        assertShowsResponse(ResponseFlowTest.CHALLENGE);
    }

    @Test
    public void wrongFallbackPinEnteredWithEnterIsRefused() throws Exception
    {
        DialogFragment dialog = fallbackDialog();
        EditText pin = view(dialog, EditText.class, null);
        pin.setText("9999");
        // A key-down ENTER on the field submits like OK; the wrong PIN gets the same alert as on
        // the other PIN screens.
        pin.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> alertMessage() != null);
        assertEquals("Internal error -4027", alertMessage());
    }

    @Test
    public void cancelledFallbackCancelsTheFlow() throws Exception
    {
        DialogFragment dialog = fallbackDialog();
        // Cancel ends the whole flow, not just the dialog: the app goes home and the fragment is
        // removed.
        view(dialog, Button.class, "Cancel").performClick();
        waitForState(1);
        assertFalse(dialog.isAdded());
    }

    @Test
    public void leavingTheAppCancelsTheFallback() throws Exception
    {
        DialogFragment dialog = fallbackDialog();
        // Pausing the activity removes the fallback fragment; after resume the flow is gone and
        // home is shown.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
        waitFor(() -> !dialog.isAdded());
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
        waitForState(1);
    }

    /** From home: signature entry, data field typed, OK. */
    private void signFromHome(String challenge)
    {
        // Unlike fallbackDialog, it does not start the app, so it can follow startBehindCheck
        // directly; entry 100 opens the data field screen (state 6).
        waitForState(1);
        click(100);
        waitForState(6);
        type(100, challenge);
        click(17);
    }

    @Test
    public void biometricCheckGivesTheSessionPinUntilTheSessionEnds() throws Exception
    {
        start(true, true);
        signFromHome(ResponseFlowTest.CHALLENGE);
        biometricPrompt();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // The first signature of the session needs the prompt; its success gives the response
        // screen (state 18).
        waitForState(18);
        assertShowsResponse(ResponseFlowTest.CHALLENGE);
        // back to the data field: the second signature of the session uses the session PIN, no prompt
        activity.onBackPressed();
        waitForState(6);
        type(100, "87654321");
        click(17);
        waitForState(18);
        assertShowsResponse("87654321");
        // No prompt is open, so the second response came from the session PIN.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        // the screen goes off: the session ends; the user opens the app again and signs
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Idling runs the screen-off receiver before the app is started again.
        shadowOf(Looper.getMainLooper()).idle();
        // After the restart, signing must reach a prompt again, since the session and its PIN are
        // gone.
        startBehindCheck(false);
        signFromHome(ResponseFlowTest.CHALLENGE);
        biometricPrompt();
    }
}
