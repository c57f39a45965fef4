// Stand-in for the maker's camera scanner activity
// com.cyvevex.digipass.mobile.android.views.activities.KillableQRCodeScannerSDKActivity. There is no
// camera here: it decodes, with ZXing, the QR code in the image file that the setting "scannerImage"
// names (a path on disk), and takes and returns the scanner's intent extras.
package com.cyvevex.digipass.mobile.android.views.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.cyvevex.digipass.sdk.utils.qrcodescanner.QRCodeScannerSDKException;
import com.cyvevex.dp4mobile.common.utils.AbstractStaticProperties;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * Scanner activity. In: int extra {@code extra_code_type} (1 QR code, 2 the maker's own 2D code,
 * 3 either). Out:
 * <ul>
 * <li>{@code RESULT_OK} with {@code output_result} (the decoded text) and {@code output_code_type} 1
 * (QR code);</li>
 * <li>{@code RESULT_CANCELED} when no image is set, the file is missing, or it holds no readable QR
 * code;</li>
 * <li>result 2 with {@code output_exception}, a {@link QRCodeScannerSDKException} with error code
 * {@link #ERROR_UNSUPPORTED_CODE_TYPE}, when only the maker's own code (type 2, which cannot be
 * decoded here) or an unknown type is asked for;</li>
 * <li>result 3 when the screen goes off while the scanner is showing.</li>
 * </ul>
 * The image is decoded when the activity resumes; the screen-off receiver is registered from
 * creation to destruction.
 */
public class KillableQRCodeScannerSDKActivity extends Activity
{
    /** Result code of a scanner failure (extra "output_exception"). */
    private static final int RESULT_ERROR = 2;

    /** Result code of a scanner killed by the screen going off. */
    private static final int RESULT_KILLED = 3;

    /** Error code: the code type asked for cannot be read by this scanner. */
    private static final int ERROR_UNSUPPORTED_CODE_TYPE = 1002;

    private BroadcastReceiver screenOffReceiver;

    private boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        screenOffReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
                {
                    finishWith(RESULT_KILLED, null);
                }
            }
        };
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (done)
        {
            return;
        }
        int codeType = getIntent().getIntExtra("extra_code_type", 0);
        if (codeType == 1 || codeType == 3)
        {
            String text = decodeImage(AbstractStaticProperties.getProperty("scannerImage"));
            if (text == null)
            {
                finishWith(RESULT_CANCELED, null);
            }
            else
            {
                Intent data = new Intent();
                data.putExtra("output_result", text);
                data.putExtra("output_code_type", 1);
                finishWith(RESULT_OK, data);
            }
        }
        else
        {
            Intent data = new Intent();
            data.putExtra("output_exception", new QRCodeScannerSDKException(ERROR_UNSUPPORTED_CODE_TYPE));
            finishWith(RESULT_ERROR, data);
        }
    }

    @Override
    protected void onDestroy()
    {
        if (screenOffReceiver != null)
        {
            unregisterReceiver(screenOffReceiver);
            screenOffReceiver = null;
        }
        super.onDestroy();
    }

    /** Sets the result once and finishes. */
    private void finishWith(int resultCode, Intent data)
    {
        if (done)
        {
            return;
        }
        done = true;
        setResult(resultCode, data);
        finish();
    }

    /**
     * @return the text of the QR code in the image file, or null when there is no file or no
     * readable QR code in it
     */
    private static String decodeImage(String path)
    {
        if (path == null || path.isEmpty() || !new File(path).isFile())
        {
            return null;
        }
        // decodeStream over a stream of our own: decodeFile closes its stream through a platform path
        // that the Robolectric host cannot run without extra JVM options.
        Bitmap bitmap;
        try (InputStream in = new FileInputStream(path))
        {
            bitmap = BitmapFactory.decodeStream(in);
        }
        catch (IOException e)
        {
            return null;
        }
        if (bitmap == null)
        {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        bitmap.recycle();

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try
        {
            Result result = new QRCodeReader().decode(
                new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
            return result.getText();
        }
        catch (ReaderException e)
        {
            return null;
        }
    }
}
