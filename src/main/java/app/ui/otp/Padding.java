package app.ui.otp;

import android.view.View;

import lombok.Getter;

/**
 * Four padding values in pixels (left, top, right, bottom), as the layout styles give them per screen
 * density bucket.
 */
@Getter
public class Padding
{
    private final int left;

    private final int top;

    private final int right;

    private final int bottom;

    public Padding(int left, int top, int right, int bottom)
    {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Sets the given padding on the view.
     */
    public static void apply(View view, Padding padding)
    {
        // Replaces all four paddings of the view, including any the background gave it. A null
        // padding throws NullPointerException.
        view.setPadding(padding.getLeft(), padding.getTop(), padding.getRight(), padding.getBottom());
    }
}
