/*
 * Drives the scan entry (action 101) from home through the external QR scanner activity and back.
 * `scan` encodes the text as a QR image with ZXing and writes it to a temp PNG. It passes the file
 * path in the `security.scannerImage` system property. It then catches the scanner intent the app
 * started, runs the scanner with Robolectric and delivers the scanner's result to DigipassActivity
 * between a pause and a resume. The scanned text then goes to the PIN screen (state 6) or the
 * biometric prompt, and the response shows in state 18.
 */
package jobs;

import android.app.Activity;
import android.app.Instrumentation;

import com.cyvevex.digipass.mobile.android.views.activities.KillableQRCodeScannerSDKActivity;
import com.cyvevex.dp4mobile.common.models.customization.transactions.Transaction;
import com.cyvevex.dp4mobile.common.models.xml.CustomizationSettings;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowInstrumentation;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scanning (and the response from a scan, with PIN or biometrics): the scanner screen starts the scanner, its result fills the data field. */
public class QrScanTest extends AppTestBase
{
    /**
     * `customize` copies this into the second action's disclaimer id, so it must be set before
     * `startBehindCheck`; 0 by default, 1 in `scannerErrorShowsInternalError`.
     */
    private int scannerType;


    @Override
    protected void customize(CustomizationSettings settings)
    {
        settings.getSettings().setTokenChoiceEnabled(false);
        ((Transaction) settings.getActions().getItems().get(1)).setDisclaimerId(scannerType);
    }

    /** From home: the scan entry; the scanner runs over a QR code of the text (none: no code) and answers. */
    private void scan(String text) throws Exception
    {
        // Cleared first so a path left by an earlier test is not used; with null text it stays
        // unset, which gives a scan with no code.
        System.clearProperty("security.scannerImage");
        if (text != null)
        {
            // 200 by 200 modules; each set module becomes a black pixel (0), the rest white
            // (0xFFFFFF).
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
            BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 200; x++)
                for (int y = 0; y < 200; y++)
                    image.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
            File file = File.createTempFile("scan", ".png");
            file.deleteOnExit();
            ImageIO.write(image, "png", file);
            System.setProperty("security.scannerImage", file.getPath());
        }
        click(101);
        // Polls until the activity has asked for a result.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(KillableQRCodeScannerSDKActivity.class.getName(), started.intent.getComponent().getClassName());
        Instrumentation in = ShadowInstrumentation.getInstrumentation();
        // Paused before the scanner is built, as when another activity comes on top.
        in.callActivityOnPause(activity);
        Activity scanner = Robolectric.buildActivity(KillableQRCodeScannerSDKActivity.class, started.intent).setup().get();
        // The scanner finishes during `setup()`, so its result code and intent are already set
        // when read below.
        assertTrue(scanner.isFinishing());
        // Hands the scanner's result back to the waiting activity.
        shadowOf(activity).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        in.callActivityOnResume(activity);
    }

    @Test
    public void scannedChallengeIsSigned() throws Exception
    {
        startBehindCheck(true);
        // Eight characters, accepted; `codeLongerThanTheFieldIsRefused` scans nine.
        scan("87654321");
        waitForState(6);
        type(2, PIN);
        click(17);
        waitForState(18);
        assertShowsResponse("87654321");
    }

    @Test
    public void scanWithBiometricLoginIsSignedAfterThePrompt() throws Exception
    {
        fingerprintSensor();
        // With biometric login the scan leads to the prompt instead of the PIN screen.
        biometricLogin = true;
        startBehindCheck(true);
        scan("87654321");
        biometricPrompt();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitForState(18);
        assertShowsResponse("87654321");
    }

    @Test
    public void cancelledScanGoesHome() throws Exception
    {
        startBehindCheck(true);
        // No image property, so the scanner returns without a code and the flow goes home.
        scan(null);
        waitForState(1);
    }

    @Test
    public void codeLongerThanTheFieldIsRefused() throws Exception
    {
        startBehindCheck(true);
        scan("123456789");
        waitFor(() -> alertMessage() != null);
        assertEquals("This code cannot be used here", alertMessage());
    }

    @Test
    public void scannerErrorShowsInternalError() throws Exception
    {
        scannerType = 1;
        startBehindCheck(true);
        scan("87654321");
        waitFor(() -> alertMessage() != null);
        assertEquals("Error 1002", alertMessage());
    }
}
