package app.ui.style;

import android.widget.LinearLayout;

import app.ui.otp.Padding;

/**
 * Shared layout parameters and paddings of the screens. The layout parameters are shared by many
 * views, so nothing may change them; paddings are in pixels, one set per screen density bucket
 * (the medium density value scaled by 0.75, 1, 1.33, 1.5, 2, 3 and 4).
 */
public interface LayoutStyles
{
    /**
     * Fills the parent both ways (pages, scroll views, progress rows).
     */
    LinearLayout.LayoutParams CONTAINER_PARAMS = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

    /**
     * Full width, as high as the content (the content layout of a page).
     */
    LinearLayout.LayoutParams CONTENT_PARAMS = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    /**
     * Full width, as high as the content (the row holding the screen buttons).
     */
    LinearLayout.LayoutParams ROW_LAYOUT_PARAMS = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    /**
     * The size of a screen button: its own content.
     */
    LinearLayout.LayoutParams DEFAULT_BUTTON_STYLE = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    /**
     * Padding of the content layout of a page.
     */
    Padding PADDING_STYLE = new Padding(10, 10, 10, 10);

    /**
     * Padding of a row of the page (inputs, text pairs, sections, button pairs).
     */
    Padding ROW_PADDING = new Padding(0, 5, 0, 5);

    /**
     * Padding of the centred row holding the screen buttons.
     */
    Padding CENTERED_ROW_PADDING = new Padding(0, 10, 0, 0);

    // Small spacing: 4 px at medium density.
    Padding SMALL_LDPI = new Padding(3, 3, 3, 3);

    /**
     * The base value. The others are 4 x 0.75 = 3, x 1.33 = 5.32 giving 5, x 1.5 = 6, x 2 = 8, x 3
     * = 12 and x 4 = 16.
     */
    Padding SMALL_MDPI = new Padding(4, 4, 4, 4);

    Padding SMALL_TVDPI = new Padding(5, 5, 5, 5);

    Padding SMALL_HDPI = new Padding(6, 6, 6, 6);

    Padding SMALL_XHDPI = new Padding(8, 8, 8, 8);

    Padding SMALL_XXHDPI = new Padding(12, 12, 12, 12);

    Padding SMALL_XXXHDPI = new Padding(16, 16, 16, 16);

    // Medium spacing: 8 px at medium density.
    Padding MEDIUM_LDPI = new Padding(6, 6, 6, 6);

    Padding MEDIUM_MDPI = new Padding(8, 8, 8, 8);

    /**
     * 8 x 1.33 = 10.64, rounded to 11.
     */
    Padding MEDIUM_TVDPI = new Padding(11, 11, 11, 11);

    Padding MEDIUM_HDPI = new Padding(12, 12, 12, 12);

    Padding MEDIUM_XHDPI = new Padding(16, 16, 16, 16);

    Padding MEDIUM_XXHDPI = new Padding(24, 24, 24, 24);

    Padding MEDIUM_XXXHDPI = new Padding(32, 32, 32, 32);

    // Large spacing: 16 px at medium density.
    Padding LARGE_LDPI = new Padding(12, 12, 12, 12);

    Padding LARGE_MDPI = new Padding(16, 16, 16, 16);

    /**
     * 16 x 1.33 = 21.28, rounded to 21.
     */
    Padding LARGE_TVDPI = new Padding(21, 21, 21, 21);

    Padding LARGE_HDPI = new Padding(24, 24, 24, 24);

    Padding LARGE_XHDPI = new Padding(32, 32, 32, 32);

    Padding LARGE_XXHDPI = new Padding(48, 48, 48, 48);

    Padding LARGE_XXXHDPI = new Padding(64, 64, 64, 64);

    // Inset of a list entry: 12 px across and 8 px down at medium density (no TV set: the TV bucket
    // uses MEDIUM_TVDPI).
    Padding INSET_LDPI = new Padding(9, 6, 9, 6);

    /**
     * The base value; for LDPI, 12 x 0.75 = 9 across and 8 x 0.75 = 6 down, and each further
     * bucket scales both the same way.
     */
    Padding INSET_MDPI = new Padding(12, 8, 12, 8);

    Padding INSET_HDPI = new Padding(18, 12, 18, 12);

    Padding INSET_XHDPI = new Padding(24, 16, 24, 16);

    Padding INSET_XXHDPI = new Padding(36, 24, 36, 24);

    Padding INSET_XXXHDPI = new Padding(48, 32, 48, 32);

    // Text spacing: 2 px at medium density.
    Padding TEXT_LDPI = new Padding(2, 2, 2, 2);

    /**
     * For LDPI, 2 x 0.75 = 1.5 rounds up to 2, so LDPI matches MDPI. TVDPI 2.66 and HDPI 3 both
     * give 3.
     */
    Padding TEXT_MDPI = new Padding(2, 2, 2, 2);

    Padding TEXT_TVDPI = new Padding(3, 3, 3, 3);

    Padding TEXT_HDPI = new Padding(3, 3, 3, 3);

    Padding TEXT_XHDPI = new Padding(4, 4, 4, 4);

    Padding TEXT_XXHDPI = new Padding(6, 6, 6, 6);

    Padding TEXT_XXXHDPI = new Padding(8, 8, 8, 8);
}
