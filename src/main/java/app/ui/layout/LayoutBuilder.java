/*
 * Builds Android view hierarchies for app screens from style data, and supplies small helpers for
 * colors, screen density, scaling and asset images. createPageLayout nests a scroll view either
 * inside a layout with a background image or inside a plain colored background, and returns the
 * inner vertical layout that callers fill with content. Views are created against the
 * application's current activity, so these methods need that activity to be set before they run.
 * addProgressRow builds a colored, rounded progress bar with an optional label and appends that
 * row to a given layout.
 */
package app.ui.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.BRACBankAccess.R;
import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.digipass.sdk.utils.utilities.b_2;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.models.screens.items.TimerItem;
import com.cyvevex.dp4mobile.common.models.style.RgbColor;

import app.ui.otp.BackgroundImageDrawable;
import app.ui.otp.Padding;
import app.ui.otp.UiFactory;
import app.ui.style.LayoutStyles;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * This class represents a layout Builder from UI elements.
 */
public class LayoutBuilder
		implements LayoutStyles {

    /**
     * Creates a hexadecimal color string from RGB components.
     */
    public static String toHexColor(int red, int green, int blue) {
        // Each component is expected to be in the range 0 to 255. Only then does each part come
        // out as exactly two hex digits, so (10, 255, 0) gives "#0aff00".
        String redHex = Integer.toHexString(red);
        String greenHex = Integer.toHexString(green);
        String blueHex = Integer.toHexString(blue);
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append("#");
        // Integer.toHexString drops leading zeros, so 5 becomes "5". The zero is added back here
        // so that the string keeps six digits.
        if (redHex.length() == 1) {
            redHex = "0" + redHex;
        }
        stringbuilder.append(redHex);
        if (greenHex.length() == 1) {
            greenHex = "0" + greenHex;
        }
        stringbuilder.append(greenHex);
        if (blueHex.length() == 1) {
            blueHex = "0" + blueHex;
        }
        stringbuilder.append(blueHex);
        return stringbuilder.toString();
    }

    /**
     * Gets the appropriate step (in dip) depending on the density of the screen.
     */
    public static int getDensityStep(DisplayMetrics displaymetrics) {
        int step = 25;
        // The comparisons are strict, so a density equal to a bucket constant falls into the lower
        // step. For example, 240 dpi (DENSITY_HIGH) passes the LOW and MEDIUM tests but not the
        // HIGH one, and gives 100. Above XXHIGH the step is 600.
        if (displaymetrics.densityDpi > DisplayMetrics.DENSITY_LOW) {
            step = 40;
            if (displaymetrics.densityDpi > DisplayMetrics.DENSITY_MEDIUM) {
                step = 100;
                if (displaymetrics.densityDpi > DisplayMetrics.DENSITY_HIGH) {
                    step = 150;
                    if (displaymetrics.densityDpi > DisplayMetrics.DENSITY_XHIGH) {
                        step = 300;
                        if (displaymetrics.densityDpi > DisplayMetrics.DENSITY_XXHIGH) {
                            step = 600;
                        }
                    }
                }
            }
        }
        return step;
    }

    /**
     * Loads an image from the "images" folder of the application assets.
     */
    public static BitmapDrawable loadImage(String imageName) throws ControllerException {
        InputStream is = null;
        try {
            is = DPMobileApplication.getAssetManager().open("images/" + imageName);
            // The image is decoded with the current activity's resources, so the bitmap's density
            // is taken from that activity's display.
            return new BitmapDrawable(DPMobileApplication.getCurrentActivity().getResources(), is);
        } catch (IOException ioe) {
            throw new ControllerException("The application was unable to get the image file: " + imageName, ioe);
        } finally {
            // The stream is closed after the drawable has already read it. A close failure is also
            // turned into a ControllerException, and because it is thrown from finally, it takes
            // the place of the returned drawable or of any exception already being thrown.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ioe) {
                throw new ControllerException("Unable to finalize the image reading process.", ioe);
            }
        }
    }

    /**
     * Creates the default variable page elements.
     */
    @SuppressLint("NewApi")
    public static LinearLayout createPageLayout(ViewGroup viewgroup, String filePath, RgbColor color,
            String placement, boolean fitImage, boolean isCentered)
            throws ControllerException {
        // Creation of the scroll view
        Activity activity = DPMobileApplication.getCurrentActivity();
        ScrollView scrollview = new ScrollView(activity);
        if (isCentered) {
            scrollview.setLayoutParams(LayoutStyles.CONTAINER_PARAMS);
        }
        // Layout that will contain the content
        LinearLayout innerContainer = new LinearLayout(activity);
        innerContainer.setOrientation(LinearLayout.VERTICAL);
        innerContainer.setLayoutParams(LayoutStyles.CONTAINER_PARAMS);
        // With an image, the views nest as backgroundLayout, then mainLayout (which carries the
        // image), then the scroll view, then a new centered container. That container replaces the
        // one created above and is the one returned.
        if (filePath != null) {
            // Get the image from the assets folder
            BitmapDrawable bitmapdrawable = loadImage(filePath);
            // Layout that will contain the scroll view
            LinearLayout mainLayout = new LinearLayout(activity);
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            mainLayout.setLayoutParams(LayoutStyles.CONTAINER_PARAMS);
            if (fitImage) {
                mainLayout.setGravity(Gravity.CENTER_VERTICAL);
                if (isCentered) {
                    // setGravity replaces the previous value, so when both flags are set,
                    // FILL_VERTICAL wins over CENTER_VERTICAL.
                    mainLayout.setGravity(Gravity.FILL_VERTICAL);
                }
            }
            // Outer layout that holds the image layout
            LinearLayout backgroundLayout = new LinearLayout(activity);
            backgroundLayout.setOrientation(LinearLayout.VERTICAL);
            backgroundLayout.setLayoutParams(LayoutStyles.CONTAINER_PARAMS);
            BackgroundImageDrawable backgroundimagedrawable = new BackgroundImageDrawable(mainLayout,
                    bitmapdrawable, placement);
            // code for LOGO
            if ("logo".equals(placement)) {
                // The arguments are passed as getRed(), getGreen(), getBlue() in that order to
                // Color.rgb; every color conversion in this class keeps the same order.
                backgroundLayout.setBackgroundColor(Color.rgb(color.getRed(), color.getGreen(), color.getBlue()));
            }
            // setBackground exists only from API 16 on. Older devices use the deprecated
            // setBackgroundDrawable, which is why the method suppresses the NewApi lint check.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                mainLayout.setBackgroundDrawable(backgroundimagedrawable);
            } else {
                mainLayout.setBackground(backgroundimagedrawable);
            }
            scrollview.setBackgroundColor(Color.TRANSPARENT);
            scrollview.setScrollbarFadingEnabled(true);
            mainLayout.addView(scrollview);
            backgroundLayout.addView(mainLayout);
            innerContainer = createCenteredLayout(activity);
            innerContainer.setBackgroundColor(Color.TRANSPARENT);
            scrollview.addView(innerContainer);
            viewgroup.addView(backgroundLayout);
        } else // Image is null and color is not null
        if (color != null) {
            // Without an image, the scroll view and the inner container both get the same color.
            // Scrollbar fading is also turned off here, unlike in the image path.
            scrollview.setBackgroundColor(Color.rgb(color.getRed(), color.getGreen(), color.getBlue()));
            scrollview.setScrollbarFadingEnabled(false);
            innerContainer = createCenteredLayout(activity);
            scrollview.addView(innerContainer);
            setBackgroundFromColor(color, innerContainer);
            viewgroup.addView(scrollview);
        }
        // This gravity is applied to whichever container is returned. When both filePath and color
        // are null, that container is the one created at the start, and no view is added to
        // viewgroup.
        if (fitImage) {
            innerContainer.setGravity(Gravity.CENTER_VERTICAL);
            if (isCentered) {
                innerContainer.setGravity(Gravity.FILL_VERTICAL);
            }
        }
        return innerContainer;
    }

    /**
     * Creates the padded, transparent content container used by both branches of createPageLayout.
     * Its gravity starts at top and horizontal center, and createPageLayout may later change the
     * vertical part.
     */
    private static LinearLayout createCenteredLayout(Context context) {
        LinearLayout centerLayout = new LinearLayout(context);
        centerLayout.setOrientation(LinearLayout.VERTICAL);
        centerLayout.setBackgroundColor(Color.TRANSPARENT);
        centerLayout.setHorizontalGravity(Gravity.FILL_HORIZONTAL);
        Padding.apply(centerLayout, PADDING_STYLE);
        centerLayout.setLayoutParams(CONTENT_PARAMS);
        centerLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        return centerLayout;
    }

    /**
     * Sets a specified RGB color as the background color of a group.
     */
    public static void setBackgroundFromColor(RgbColor color, ViewGroup viewgroup) {
        viewgroup.setBackgroundColor(Color.rgb(color.getRed(), color.getGreen(), color.getBlue()));
    }

    /**
     * Gets the scaled value of an input according to the device screen resolution value.
     */
    public static int scaleToScreen(int inputVal) {
        // DPMobileApplication.getDensityDpi() is treated as a percentage, so 100 leaves values
        // unchanged and 150 turns an input of 7 into (int)(10.5 + 0.5) = 11; the added 0.5 rounds
        // to nearest for non-negative inputs.
        double multiplier = DPMobileApplication.getDensityDpi() / 100.0D;
        // The cast truncates toward zero, so negative inputs are rounded differently. At 150, -7
        // gives (int)(-10.5 + 0.5) = -10.
        return (int) (inputVal * multiplier + 0.5D);
    }

    /**
     * Adds a progress bar, with an optional label, to the screen.
     */
    @SuppressLint("NewApi")
    public static void addProgressRow(ProgressBar progressBar, TimerItem timerItem, LinearLayout linearLayout,
            int progressValue, boolean hideTimer, ArrayList<View> hiddenViews) {
        LinearLayout progressRow = new LinearLayout(DPMobileApplication.getCurrentActivity());
        progressRow.setOrientation(LinearLayout.VERTICAL);
        progressRow.setLayoutParams(LayoutStyles.CONTAINER_PARAMS);
        // Only the maximum is set here. The current progress must be set by the caller, and its
        // ratio to this maximum sets how much of the clip drawable shows.
        progressBar.setMax(progressValue);

        // Progress color taken from the timer item
        String progressColorHex = toHexColor(timerItem.getProgressColor().getRed(), timerItem.getProgressColor().getGreen(), timerItem.getProgressColor().getBlue());

        // Eight values give an x and y radius for each of the four corners. A null inner shape
        // means the rounded rectangle is filled solid.
        float[] cornerRadii = {5, 5, 5, 5, 5, 5, 5, 5};

        RoundRectShape rshape = new RoundRectShape(cornerRadii, null, null);
        ShapeDrawable pshape = new ShapeDrawable(rshape);
        Paint paint = pshape.getPaint();
        paint.setColor(Color.parseColor(progressColorHex));

        // aligned to left
        final ClipDrawable progress = new ClipDrawable(pshape, Gravity.LEFT,
                ClipDrawable.HORIZONTAL);
        progressBar.setProgressDrawable(progress);

        Drawable progressBackground;
        // The two-argument getDrawable with a null theme is used on newer APIs. The one-argument
        // form is used below LOLLIPOP_MR1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            progressBackground = DPMobileApplication.getCurrentActivity().getResources()
                    .getDrawable(android.R.drawable.progress_horizontal);
        } else {
            progressBackground = DPMobileApplication.getCurrentActivity().getResources()
                    .getDrawable(android.R.drawable.progress_horizontal, null);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            progressBar.setBackgroundDrawable(progressBackground);
        } else {
            progressBar.setBackground(progressBackground);
        }
        // The id is a single fixed value, so when several rows share one hierarchy, findViewById
        // returns only the first bar.
        progressBar.setId(R.id.progress_bar);
        progressRow.addView(progressBar);

        // A label is added under the bar only when b_2.v returns false for its text. The label and
        // its text must be non-null, because they are read before that check.
        if (!b_2.v(timerItem.getLabel().getText())) {
            TextView textView = UiFactory.createTextView(DPMobileApplication.getCurrentActivity(),
                    timerItem.getLabel().getText(), timerItem.getLabel().getStyle(), null);

            progressRow.addView(textView);
            ViewHelper.setTextTag(textView, timerItem.getTag());
        }

        linearLayout.addView(progressRow);
        // The row is always added to the layout, and its visibility is not changed here. When
        // hideTimer is true, the row is only recorded in hiddenViews, which must then be non-null.
        if (hideTimer) {
            hiddenViews.add(progressRow);
        }
    }
}
