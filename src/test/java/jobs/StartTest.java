/*
 * Drives the launcher start through AppTestBase's launch helper and checks two outcomes. With
 * permissions granted, the start ends in an alert refusing the customization, and the flow stays
 * at state 0. With camera, location and notification permissions denied, the camera rationale
 * shows first, and confirming it requests the camera permission alone.
 */
package jobs;

import android.Manifest;
import android.content.DialogInterface;

import com.BRACBankAccess.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The launcher start asks for the permissions, then its checks refuse the shipped customization. */
public class StartTest extends AppTestBase
{
    @Test
    public void shippedCustomizationIsRefusedAtStart()
    {
        launch(launcherIntent());
        // The refusal alert appears asynchronously, so the test polls until a message exists
        // before comparing its text.
        waitFor(() -> alertMessage() != null);
        assertEquals("The customization could not be verified.", alertMessage());
        assertEquals(0, activity.getCurrentStateValue());
    }

    @Test
    public void missingPermissionsAreExplainedAndRequested()
    {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS);
        launch(launcherIntent());
        // The rationale is checked right after launch with no wait, and its text comes from the
        // app's string resources.
        assertEquals(activity.getString(R.string.CameraUsageDescription), alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        // one permission at a time, the first one explained
        assertEquals(Arrays.asList(Manifest.permission.CAMERA),
            Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }
}
