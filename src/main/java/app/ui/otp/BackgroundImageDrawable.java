package app.ui.otp;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * The background image of a page. With the placement "logo" the image is drawn at its own size,
 * centred at the top of the page (the page around it keeps its background colour); with any other
 * placement it is stretched over the whole page.
 */
public class BackgroundImageDrawable extends Drawable
{
    /**
     * The placement that draws the image as a logo.
     */
    private static final String LOGO = "logo";

    private final View host;

    private final BitmapDrawable image;

    private final String placement;

    /**
     * @param host The view whose background this is.
     * @param image The image.
     * @param placement How the image is placed ("logo", or anything else to fill the view).
     */
    public BackgroundImageDrawable(View host, BitmapDrawable image, String placement)
    {
        this.host = host;
        this.image = image;
        this.placement = placement;
    }

    @Override
    public void draw(Canvas canvas)
    {
        Rect bounds = getBounds();
        if (LOGO.equals(placement))
        {
            int width = image.getIntrinsicWidth();
            int height = image.getIntrinsicHeight();
            // A logo wider than the page is scaled down to the page width.
            if (width > bounds.width())
            {
                // Keeps the aspect ratio: a 400 x 100 logo on a 200 px wide page becomes 200 x 50
                // (100 * 200 / 400). Multiplying first keeps integer division from losing more.
                height = height * bounds.width() / width;
                width = bounds.width();
            }
            // Centred across the page; with an odd leftover the extra pixel goes to the right
            // side.
            int left = bounds.left + (bounds.width() - width) / 2;
            // The logo starts below the host's top padding, not at the top edge of the bounds.
            int top = bounds.top + host.getPaddingTop();
            image.setBounds(left, top, left + width, top + height);
        }
        else
        {
            image.setBounds(bounds);
        }
        image.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha)
    {
        image.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter)
    {
        image.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity()
    {
        // Always translucent: the logo placement leaves part of the bounds undrawn.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Makes the given views as wide as their parent layout allows: the full width in a vertical
     * layout, an equal share of the row in a horizontal one (the screen buttons). Each view gets a
     * layout parameter object of its own, so shared styles are left as they are.
     */
    public static void adjustViews(ArrayList<View> views)
    {
        for (View view : views)
        {
            // Only views sitting directly in a LinearLayout are changed; the others keep their
            // parameters.
            if (!(view.getParent() instanceof LinearLayout))
            {
                continue;
            }
            ViewGroup.LayoutParams current = view.getLayoutParams();
            LinearLayout.LayoutParams params;
            if (current instanceof LinearLayout.LayoutParams)
            {
                // A copy, so a shared object such as one from LayoutStyles is left unchanged;
                // weight, gravity and margins carry over.
                params = new LinearLayout.LayoutParams((LinearLayout.LayoutParams) current);
            }
            else
            {
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            }
            if (((LinearLayout) view.getParent()).getOrientation() == LinearLayout.HORIZONTAL)
            {
                // Width 0 with weight 1 splits the row equally among the weighted views: three
                // buttons each get a third.
                params.width = 0;
                params.weight = 1f;
            }
            else
            {
                params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            }
            view.setLayoutParams(params);
        }
    }
}
