package jobs;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.BRACBankAccess.R;
import com.cyvevex.digipass.mobile.android.views.activities.DigipassActivity;
import com.cyvevex.digipass.sdk.utils.utilities.b_2;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.BiometricSuppression;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import com.cyvevex.dp4mobile.common.managers.NotificationQueue;
import com.cyvevex.dp4mobile.common.managers.PinManager;
import com.cyvevex.dp4mobile.common.managers.tasks.BackgroundTask;
import com.cyvevex.dp4mobile.common.models.registry.RegisteredDevice;
import com.cyvevex.dp4mobile.common.models.xml.CustomizationParser;
import com.cyvevex.dp4mobile.common.models.xml.CustomizationSettings;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import app.ui.otp.DataTable;
import app.ui.otp.OtpButton;
import digipass.wrapper.core.api.DigipassWrapper;
import standin.server.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does and drives it as a user: clicks, typed inputs, dialog answers.
 * Tests begin behind the customization signature check: the shipped entry is refused at start,
 * then the plain test customization, parsed by the app's own parser, is handed to the app's manager.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
    protected static final String SERIAL = "SER1234567";
    protected static final String CODE = "ACTIVATE01";
    protected static final String PIN = "1234";

    protected static StandInServer server;

    protected DigipassActivity activity;
    protected CustomizationSettings settings;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // Started once per JVM and shared by every test class. Port 0 lets the server take a free
        // port.
        if (server == null)
        {
            server = new StandInServer(0);
            server.start();
        }
        // Set for every class, because AbstractStaticProperties reads the security. override on
        // each lookup.
        System.setProperty("security.serverUrl", "http://127.0.0.1:" + server.getPort());
    }

    @Before
    public void resetSession() throws Exception
    {
        // Statics outlive a test in Robolectric's sandbox: start each test with a fresh registry.
        setField(AppContext.class, null, "instance", null);
        ContextDataManager.clear();
        NotificationQueue.reset();
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so that no permission dialog interrupts a flow or is taken for the
        // latest alert.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.READ_PHONE_STATE);
    }

    protected static Intent launcherIntent()
    {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(RuntimeEnvironment.getApplication(), DigipassActivity.class.getName());
    }

    /** Launches the activity with the intent and waits for the start to settle. */
    protected DigipassActivity launch(Intent intent)
    {
        // setup() drives the activity through create, start and resume before the test goes on.
        activity = Robolectric.buildActivity(DigipassActivity.class, intent).setup().get();
        return activity;
    }

    /** Starts the app; the shipped customization is refused; the test customization takes over. */
    protected void startBehindCheck(boolean withAccount) throws Exception
    {
        // What the start does once its checks pass (AbstractFlowManager state 0).
        startBehindCheck(withAccount, () -> AbstractFlowManager.getInstance().resumeFromContext());
    }

    /** As above, with the step that the start runs once its checks pass. */
    protected void startBehindCheck(boolean withAccount, FlowStep afterChecks) throws Exception
    {
        launch(launcherIntent());
        // The start must first refuse the shipped customization; only then is the test
        // customization swapped in.
        waitFor(() -> alertMessage() != null);
        // Parsed again on each start, so changes made by customize never carry over to another
        // test.
        settings = CustomizationParser.parse(getClass().getResourceAsStream("/customization.xml"));
        customize(settings);
        // Set by reflection; the test customization replaces the manager's default settings.
        setField(CustomizationManager.class, CustomizationManager.getInstance(), "defaultSettings", settings);
        // Forgets the refusal dialog, so alertMessage() and getLatestAlertDialog() see only
        // dialogs the test causes.
        ShadowAlertDialog.reset();
        // With the terms already accepted, no terms screen comes between the start and the test.
        AppContext.getInstance().getRegistry().setTermsAccepted(true);
        // Added before the flow resumes, so the first screen already sees the account.
        if (withAccount)
            addAccount();
        onFlowThread(afterChecks);
    }

    /** Lets a test change the parsed test customization before the app gets it. */
    protected void customize(CustomizationSettings settings)
    {
    }

    /** Whether addAccount also turns biometric login on for the account. */
    protected boolean biometricLogin;

    /** An activated account, as activation leaves it. */
    protected RegisteredDevice addAccount() throws Exception
    {
        // The static vector is taken from the test customization's activation list screen.
        byte[] sv = b_2.o(settings.getActivationListScreen().getStaticVector());
        RegisteredDevice device = AppContext.getInstance().newDevice();
        device.setStaticVector(sv);
        // Activated with SERIAL, CODE and PIN. responses() derives its seed from the same SERIAL
        // and CODE.
        device.setDynamicVector(DigipassWrapper.activate(sv, SERIAL, CODE, PIN).getCounters());
        device.setName(SERIAL);
        device.setPasswordProtected(true);
        AppContext.getInstance().save();
        // Lets the server validate this token's responses.
        server.registerToken(SERIAL, CODE);
        if (biometricLogin)
            biometricLogin(device);
        return device;
    }

    protected interface FlowStep
    {
        void run() throws Exception;
    }

    /** Runs a step on a worker thread, as the app runs its flows, and waits for the screen to settle. */
    protected void onFlowThread(FlowStep step)
    {
        Thread t = new Thread(() ->
        {
            try
            {
                step.run();
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
        t.start();
        // A join would not idle the main looper, so a step that waits for the UI would never end.
        // waitFor idles while it waits.
        waitFor(() -> !t.isAlive());
    }

    protected void waitFor(BooleanSupplier condition)
    {
        // Ten seconds at most, polled every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end)
        {
            // Work posted to the main thread runs only when the test idles the looper.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        // The failure names the state and screen texts to show where the flow stopped.
        fail("timed out; state " + activity.getCurrentStateValue() + ", screen " + screenTexts());
    }

    /** Waits for the state and for its screen to be drawn (the host reports a controller's next state first). */
    protected void waitForState(int state)
    {
        // Both the reported state and the drawn one must match, or the test could act on the
        // previous screen.
        waitFor(() -> activity.getCurrentStateValue() == state
            && state == (int) ReflectionHelpers.getField(activity, "currentState"));
    }

    /** The token's responses to the challenge for this and the previous 30 s step: the app computed it a moment ago. */
    protected static List<String> responses(String challenge)
    {
        // Valid only for the account addAccount creates.
        byte[] seed = DigipassWrapper.deriveSeed(SERIAL, CODE);
        long now = System.currentTimeMillis();
        return Arrays.asList(DigipassWrapper.ocra(seed, challenge, now),
            DigipassWrapper.ocra(seed, challenge, now - 30000));
    }

    protected void assertShowsResponse(String challenge)
    {
        assertTrue(screenTexts() + " shows no response to " + challenge,
            screenTexts().stream().anyMatch(responses(challenge)::contains));
    }

    protected String alertMessage()
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog counts as no alert.
        if (dialog == null || !dialog.isShowing())
            return null;
        CharSequence message = shadowOf(dialog).getMessage();
        return message == null ? null : message.toString();
    }

    /** Every text the current screen shows, in order. */
    protected List<String> screenTexts()
    {
        List<String> texts = new ArrayList<>();
        if (activity != null)
            collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View v, List<String> texts)
    {
        // An invisible view hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE)
            return;
        // Inputs are left out, so typed values never appear among screen texts. Empty texts are
        // skipped.
        if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().length() > 0)
            texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), texts);
    }

    /** Clicks the button or list entry that sends the action. */
    protected void click(int action)
    {
        View v = find(activity.getWindow().getDecorView(), action);
        assertTrue("no control for action " + action + " on " + screenTexts(), v != null);
        v.performClick();
    }

    private static View find(View v, int action)
    {
        // Only OtpButton and DataTable carry actions. The first match in depth-first order wins.
        if ((v instanceof OtpButton && ((OtpButton) v).getActionId() == action)
            || (v instanceof DataTable && ((DataTable) v).getActionId() == action))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                View found = find(((ViewGroup) v).getChildAt(i), action);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Types into the input of the current screen. */
    protected void type(int inputId, String text)
    {
        // setText runs on the UI thread. The idle that follows runs it and its listeners before
        // the test goes on.
        activity.runOnUiThread(() -> ((EditText) findInput(inputId)).setText(text));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View findInput(int inputId)
    {
        List<View> all = new ArrayList<>();
        all(activity.getWindow().getDecorView(), all);
        for (View v : all)
            if (v instanceof EditText && Integer.valueOf(inputId).equals(v.getTag()))
                return v;
        throw new AssertionError("no input " + inputId + " on " + screenTexts());
    }

    protected static void all(View v, List<View> out)
    {
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                all(((ViewGroup) v).getChildAt(i), out);
    }

    /** Posts the form to the stand-in server as the app's server tasks do, and returns the reply. */
    protected static Properties post(String path, String... keyValues) throws Exception
    {
        return new BackgroundTask(null)
        {
            @Override
            protected Properties run() throws Exception
            {
                return post(path, keyValues);
            }

            @Override
            protected void done(Properties reply)
            {
            }
        }.run();
    }

    /** Runs the step while the server cannot be reached. */
    protected static void withServerUnreachable(FlowStep step) throws Exception
    {
        String url = System.getProperty("security.serverUrl");
        // Port 1 on loopback refuses the connection, so every server call fails.
        System.setProperty("security.serverUrl", "http://127.0.0.1:1");
        try
        {
            step.run();
        }
        finally
        {
            // Restored even when the step throws, because later tests read the same system
            // property.
            System.setProperty("security.serverUrl", url);
        }
    }

    protected static void setField(Class<?> type, Object target, String name, Object value) throws Exception
    {
        // getDeclaredField finds only fields declared by that class itself, not inherited ones.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** The session PIN of a biometric check is static: no test inherits one. */
    @Before
    public void clearBiometricSession()
    {
        BiometricSuppression.storeFallback(null);
    }

    /** Gives the device an enrolled fingerprint sensor (BiometricManager and the system feature). */
    protected void fingerprintSensor()
    {
        Application app = RuntimeEnvironment.getApplication();
        ((ShadowBiometricManager) Shadow.extract(
            app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
    }

    /** Waits for the platform's biometric prompt and returns it. */
    protected BiometricPrompt biometricPrompt()
    {
        waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        return ShadowBiometricPrompt.getCurrentPrompt();
    }

    /** Biometric login on for the account, as turning it on leaves it: credential stored, proposal made. */
    protected void biometricLogin(RegisteredDevice device) throws Exception
    {
        device.setBiometricEnabled(true);
        // The credential is stored under the account name, which addAccount sets to the serial.
        PinManager.getInstance().storeCredential(PIN, device.getName());
        AppContext.getInstance().getRegistry().setBiometricProposed(true);
        AppContext.getInstance().save();
    }


    /** The user taps the prompt's negative button (as the platform reports it). */
    protected void tapPromptNegativeButton()
    {
        // The dismissal is reported through the prompt's own receiver, as the platform does, so
        // the app's callback sees the negative button.
        Object receiver = ReflectionHelpers.getField(biometricPrompt(), "mBiometricServiceReceiver");
        ReflectionHelpers.callInstanceMethod(receiver, "onDialogDismissed",
            ClassParameter.from(int.class,
                BiometricPrompt.DISMISSED_REASON_NEGATIVE));
    }

    /** Taps the header icon: the options shortcut (action 9) that list screens put in the title bar. */
    protected void clickHeaderIcon()
    {
        // Header icon and options entry are the same action; tests reach the options only this
        // way.
        activity.findViewById(R.id.header_settings).performClick();
    }

    /** Long-presses the list entry that sends the action (on screens 1 and 25 it asks to add an account). */
    protected void longClick(int action)
    {
        View v = find(activity.getWindow().getDecorView(), action);
        assertTrue("no control for action " + action + " on " + screenTexts(), v != null);
        v.performLongClick();
    }

    /** The running app receives an intent (singleTop): paused, onNewIntent, resumed. */
    protected void deliverIntent(Intent intent)
    {
        Instrumentation in = ShadowInstrumentation.getInstrumentation();
        // Pause, new intent, resume: the order the platform uses for a singleTop activity.
        in.callActivityOnPause(activity);
        in.callActivityOnNewIntent(activity, intent);
        in.callActivityOnResume(activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new app process starts without the flow manager's session flags of an earlier test. */
    @Before
    public void resetFlowFlags() throws Exception
    {
        // Static, so a value left by an earlier test would change how the next start proceeds.
        setField(AbstractFlowManager.class, null, "laterPending", false);
    }

    /** Waits for a list popup (items) and picks its item at index. */
    protected void chooseItem(int index)
    {
        // Waits for the list as well as the dialog: an item can be clicked only once the list view
        // exists.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
            && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }
}
