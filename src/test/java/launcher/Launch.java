/*
 * Boots the main activity from a MAIN/LAUNCHER intent against a local server, lets the main looper
 * run for about five seconds, then prints the flow state, every non-empty text in the view tree
 * and any dialog still showing. It asserts nothing, and its output is meant for reading.
 */
package launcher;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvevex.digipass.mobile.android.views.activities.DigipassActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as the Android launcher does (manifest, Application class,
 * MAIN/LAUNCHER intent), with the stand-in server running, and prints what the screen shows.
 * Run with: mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    @Test
    public void start() throws Exception
    {
        // The port passed is 0; the port actually used is read back with getPort for the URL
        // property.
        StandInServer server = new StandInServer(0);
        server.start();
        // The property is set before the activity is built, so the app sees this server's address
        // from its start.
        System.setProperty("security.serverUrl", "http://127.0.0.1:" + server.getPort());
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(RuntimeEnvironment.getApplication(), DigipassActivity.class.getName());
        DigipassActivity activity = Robolectric.buildActivity(DigipassActivity.class, intent).setup().get();
        // No condition ends the loop early: it idles the main looper every 50 ms for the full 5000
        // ms, so posted work can finish.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("== Screen (state " + activity.getCurrentStateValue() + ") ==");
        print(activity.getWindow().getDecorView());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog that is still showing is printed; a dismissed latest dialog is skipped.
        if (dialog != null && dialog.isShowing())
            System.out.println("== Dialog ==\n" + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
        server.stop();
    }

    /**
     * Depth-first walk: a TextView with text is printed, then a ViewGroup's children are visited
     * in index order.
     */
    private static void print(View v)
    {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i));
    }
}
