/*
 * Tests that hand notification and link intents to a running activity and check which flow, queue
 * entry or alert follows. notification builds an intent to the activity carrying a key and a
 * bundle of string pairs, and link builds a view intent for a URI aimed at the same activity.
 * deliverIntent passes either to the running app, while launch starts the app with it. Waiting
 * notifications are read from the registry, and the status bar is simulated with the system
 * NotificationManager.
 */
package jobs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageButton;

import com.BRACBankAccess.R;
import com.cyvevex.digipass.mobile.android.views.activities.DigipassActivity;
import com.cyvevex.digipass.sdk.utils.notification.client.b_2;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.NotificationQueue;
import com.cyvevex.dp4mobile.common.models.xml.CustomizationSettings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A push notification or a deep link reaches the running app (onNewIntent) and
 * starts the flow it names. Delivered to the running app, the intent task runs the start checks
 * again (action 18 in state 0): the shipped customization is refused again, the test one stays.
 */
public class IncomingIntentTest extends AppTestBase
{
    @Override
    protected void customize(CustomizationSettings settings)
    {
        settings.getSettings().setTokenChoiceEnabled(false);
    }

    /**
     * Payload values come as key/value pairs, so an odd count runs past the array; each pair
     * becomes a string in the bundle put under the payload extra.
     */
    private static Intent notification(String key, String... payload)
    {
        Bundle values = new Bundle();
        for (int i = 0; i < payload.length; i += 2)
            values.putString(payload[i], payload[i + 1]);
        return new Intent(RuntimeEnvironment.getApplication(), DigipassActivity.class)
            .putExtra(b_2.EXTRA_KEY, key).putExtra(b_2.EXTRA_PAYLOAD, values);
    }

    private static Intent link(String uri)
    {
        // setClass makes the view intent explicit, so it reaches the activity without intent
        // filter matching.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(RuntimeEnvironment.getApplication(),
            DigipassActivity.class);
    }

    @Test
    public void notificationStartsItsTransactionFlow() throws Exception
    {
        startBehindCheck(true);
        // A "tds" action type for SERIAL leads to state 7.
        deliverIntent(notification("k1", "serialNumber", SERIAL, "actionType", "tds", "label", "Payment"));
        waitForState(7);
    }

    /** A handled notification leaves the queue; the one left waiting shows on the header and runs at the next resume. */
    @Test
    public void nextResumeHandlesTheNotificationLeft() throws Exception
    {
        startBehindCheck(true);
        // k0 carries the acknowledgement extra, so it is only queued while k1 runs its flow.
        deliverIntent(notification("k0", "serialNumber", SERIAL, "actionType", "login", "productKey", "login",
            "message", "code=1\ntitle=Login 0").putExtra(b_2.EXTRA_ACKNOWLEDGEMENT, true));
        deliverIntent(notification("k1", "serialNumber", SERIAL, "actionType", "tds", "label", "Payment"));
        waitForState(7);
        activity.onBackPressed();
        waitForState(1);
        // A bitmap on the header notification button marks the notification still waiting.
        ImageButton button = activity.findViewById(R.id.header_notification);
        assertTrue(button.getDrawable() instanceof BitmapDrawable);
        // Pause then resume handles the waiting k0, a login request reaching state 46, which
        // empties the queue.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
        waitForState(46);
        assertTrue(AppContext.getInstance().getRegistry().getNotifications().getNotifications().isEmpty());
    }

    /** A tap on a notification that starts the app runs the start checks first (they refuse the shipped entry). */
    @Test
    public void notificationStartRunsStartChecks()
    {
        // launch starts the activity with the intent instead of handing it to a running one.
        launch(notification("k1", "serialNumber", SERIAL, "actionType", "tds"));
        waitFor(() -> "The customization could not be verified.".equals(alertMessage()));
    }

    @Test
    public void acknowledgementIsOnlyQueued() throws Exception
    {
        startBehindCheck(true);
        deliverIntent(notification("k1", "serialNumber", SERIAL, "actionType", "tds").putExtra(b_2.EXTRA_ACKNOWLEDGEMENT, true));
        // The notification only joins the registry queue; no flow starts, so state 1 remains.
        waitFor(() -> AppContext.getInstance().getRegistry().getNotifications().getNotifications().size() == 1);
        assertEquals(1, activity.getCurrentStateValue());
    }

    /** Two more notifications wait in the status bar when the first is tapped: the user chooses. */
    @Test
    public void severalNotificationsOfferChooser() throws Exception
    {
        startBehindCheck(true);
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications 2 and 3 are posted to the status bar as login requests, each with a
        // content intent to the activity.
        for (int i = 2; i <= 3; i++)
        {
            Intent content = notification("k" + i, "serialNumber", SERIAL, "actionType", "login", "productKey", "login",
                "label", "Login " + i, "message", "code=1\ntitle=Login " + i);
            // Distinct request codes keep the two PendingIntents apart; with equal codes, intents
            // differing only in extras would match and share one PendingIntent.
            manager.notify(i, new Notification.Builder(app, "push").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentIntent(PendingIntent.getActivity(app, i, content, PendingIntent.FLAG_IMMUTABLE)).build());
        }
        deliverIntent(notification("k1", "serialNumber", SERIAL, "actionType", "tds", "label", "Payment"));
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        // Delivering k1 makes the app fire the content intents of the waiting notifications; both
        // started intents are captured in order.
        waitFor(() -> shadowApp.peekNextStartedActivity() != null);
        Intent fired1 = shadowApp.getNextStartedActivity();
        waitFor(() -> shadowApp.peekNextStartedActivity() != null);
        Intent fired2 = shadowApp.getNextStartedActivity();
        // The start checks end with NotificationQueue.reset(); refused here, the test does that last step.
        NotificationQueue.reset();
        // Handed back to the activity, the two intents produce a chooser list dialog.
        deliverIntent(fired1);
        deliverIntent(fired2);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
            && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        // The item is found by its label, so the test does not depend on list order.
        chooseItem(Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).indexOf("Login 3"));
        waitForState(46);
        // The screen texts combine the title from the message ("Login 3"), a line built from
        // SERIAL and the two answers.
        assertEquals(Arrays.asList("Login request", "Login 3", SERIAL + " (): log in to Online banking?", "Accept", "Deny"),
            screenTexts());
    }

    @Test
    public void unreadableRequestMessageIsRefused() throws Exception
    {
        startBehindCheck(true);
        // A login message with no code line cannot be read.
        deliverIntent(notification("k1", "serialNumber", SERIAL, "actionType", "login", "productKey", "login",
            "message", "title=no code"));
        waitFor(() -> "The request cannot be read".equals(alertMessage()));
    }

    @Test
    public void deepLinkStartsNamedResponseWithItsDataField() throws Exception
    {
        startBehindCheck(true);
        deliverIntent(link("app://start?action=sign&DTF1=12345678"));
        waitForState(6);
        // DTF1 in the query fills input 100 of the data field screen.
        assertEquals("12345678", activity.getInputValue(100));
        // the link's value served its flow only: neither the home entry nor a link without values gets it
        activity.onBackPressed();
        waitForState(1);
        click(100);
        waitForState(6);
        assertEquals("", activity.getInputValue(100));
        activity.onBackPressed();
        waitForState(1);
        deliverIntent(link("app://start?action=sign"));
        waitForState(6);
        assertEquals("", activity.getInputValue(100));
    }

    @Test
    public void deepLinkToTransactionListAsksLaterChoice() throws Exception
    {
        startBehindCheck(true);
        deliverIntent(link("app://start?action=tds"));
        // A link to the transaction list first asks for a choice, answered with item 2, before
        // state 7.
        chooseItem(2);
        waitForState(7);
    }
}
