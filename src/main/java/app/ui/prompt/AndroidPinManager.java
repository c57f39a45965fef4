package app.ui.prompt;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.dp4mobile.common.managers.PinManager;

import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Android part of the PIN manager: the device credential (KeyguardManager), the biometric sensors
 * (BiometricManager) and the biometric prompt (BiometricPrompt, API 28), shown while the calling
 * thread waits for its answer like BlockingPromptManager's dialog.
 */
public class AndroidPinManager extends PinManager
{
    /**
     * Makes this the app's PIN manager.
     */
    public static void install()
    {
        // Each call replaces what PinManager.instance held with a new object.
        PinManager.instance = new AndroidPinManager();
    }

    @Override
    public boolean hasDeviceCredential()
    {
        KeyguardManager keyguard = (KeyguardManager) DPMobileApplication.getContext()
            .getSystemService(Context.KEYGUARD_SERVICE);
        // A missing keyguard service counts as no device credential.
        return keyguard != null && keyguard.isDeviceSecure();
    }

    /**
     * Shows the biometric prompt and blocks the calling thread, which must not be the UI thread
     * (the prompt answers there), until the prompt answers. The system chooses the sensor.
     * Answers: 0 authenticated; 1 error (value: the system's error text; also without a prompt,
     * below API 28); 2 cancelled by the user, by the system or through
     * {@code biometricsensor.a_2.e()}; 3 the negative button when it is the PIN fallback, 2 when it
     * is the cancel button. A not recognised attempt keeps the prompt waiting.
     */
    @Override
    public Map.Entry<Integer, String> authenticate(String description, int biometricType, String cancelLabel,
      String errorText, String fallbackLabel, boolean fallbackAllowed)
    {
        // Below API 28 there is no BiometricPrompt: the answer is 1 with the caller's error text,
        // and no prompt is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            return new AbstractMap.SimpleEntry<>(1, errorText);

        final Answer answer = new Answer();
        // The prompt needs the current activity. Its main executor runs every callback on the UI
        // thread, so waiting there would block the thread the answer must arrive on.
        Context context = DPMobileApplication.getCurrentActivity();
        BiometricPrompt prompt = new BiometricPrompt.Builder(context)
            .setTitle(description)
            .setNegativeButton(fallbackAllowed ? fallbackLabel : cancelLabel, context.getMainExecutor(),
              new DialogInterface.OnClickListener()
              {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                      answer.complete(fallbackAllowed ? 3 : 2, null);
                  }
              })
            .build();

        CancellationSignal cancellation = new CancellationSignal();
        com.cyvevex.digipass.sdk.utils.biometricsensor.a_2.register(cancellation);
        try
        {
            prompt.authenticate(cancellation, context.getMainExecutor(),
              new BiometricPrompt.AuthenticationCallback()
              {
                  @Override
                  public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result)
                  {
                      answer.complete(0, null);
                  }

                  @Override
                  public void onAuthenticationError(int errorCode, CharSequence errString)
                  {
                      // A user cancel and a system cancel both answer 2. Any other error answers 1
                      // with the system's text, or null when it gave none.
                      if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                          || errorCode == BiometricPrompt.BIOMETRIC_ERROR_CANCELED)
                          answer.complete(2, null);
                      else
                          answer.complete(1, errString == null ? null : errString.toString());
                  }
              });
            // Waits with no time limit until one of the callbacks answers.
            answer.await();
        }
        catch (InterruptedException e)
        {
            // On interrupt the prompt is cancelled and the interrupt flag restored for the caller.
            // The answer becomes 2 unless a callback answered first.
            cancellation.cancel();
            Thread.currentThread().interrupt();
            answer.complete(2, null);
        }
        finally
        {
            // Runs on every way out, so the signal registered above does not outlive this prompt.
            com.cyvevex.digipass.sdk.utils.biometricsensor.a_2.register(null);
        }
        return answer.result;
    }

    /**
     * @return 0 when a strong biometric can be used and the device has a fingerprint sensor, 1
     *         for a face sensor, -1 when no biometric can be used
     */
    @Override
    @SuppressWarnings("deprecation")
    public int getBiometricType()
    {
        Context context = DPMobileApplication.getContext();
        boolean usable;
        // From R a strong biometric is required; Q only has the plain canAuthenticate(); P has no
        // BiometricManager, so enrolled fingerprints decide.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            BiometricManager manager = context.getSystemService(BiometricManager.class);
            usable = manager != null
                && manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    == BiometricManager.BIOMETRIC_SUCCESS;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            BiometricManager manager = context.getSystemService(BiometricManager.class);
            usable = manager != null && manager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            FingerprintManager fingerprints = context.getSystemService(FingerprintManager.class);
            usable = fingerprints != null && fingerprints.isHardwareDetected()
                && fingerprints.hasEnrolledFingerprints();
        }
        else
            // no BiometricPrompt to authenticate with
            usable = false;
        if (!usable)
            return -1;
        PackageManager packages = context.getPackageManager();
        // A fingerprint sensor wins when both are present. The face feature constant exists only
        // from API 29 (Q).
        if (packages.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT))
            return 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && packages.hasSystemFeature(PackageManager.FEATURE_FACE))
            return 1;
        return -1;
    }

    /**
     * @return true when the device has a StrongBox keystore (API 28)
     */
    @Override
    public boolean isStrongProtectionSupported()
    {
        // The StrongBox feature constant exists only from API 28.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            && DPMobileApplication.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE);
    }

    /**
     * The prompt's first answer; later ones (e.g. an error after a cancel) are ignored.
     */
    private static final class Answer
    {
        private final CountDownLatch done = new CountDownLatch(1);

        /**
         * Set once, then read by the waiting thread after the latch opens.
         */
        private volatile Map.Entry<Integer, String> result;

        /**
         * Synchronized because the UI thread callbacks and the interrupted waiter may answer at
         * the same time; only the first answer is kept.
         */
        synchronized void complete(int key, String value)
        {
            if (result == null)
            {
                result = new AbstractMap.SimpleEntry<>(key, value);
                done.countDown();
            }
        }

        void await() throws InterruptedException
        {
            done.await();
        }
    }
}
