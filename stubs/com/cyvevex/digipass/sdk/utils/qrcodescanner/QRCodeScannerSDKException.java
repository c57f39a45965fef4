// Stand-in for the maker's SDK exception com.cyvevex.digipass.sdk.utils.qrcodescanner.QRCodeScannerSDKException,
// returned by the scanner activity (KillableQRCodeScannerSDKActivity) as the extra "output_exception".
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

/**
 * A scanner failure with a numeric error code. Serializable (as every Exception), so it travels as
 * an intent extra.
 */
public class QRCodeScannerSDKException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public QRCodeScannerSDKException(int errorCode)
    {
        super("Scanner error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
