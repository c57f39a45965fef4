package app.ui.otp;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyvevex.digipass.mobile.android.core.AppLogger;
import com.cyvevex.digipass.sdk.utils.utilities.b_2;
import com.cyvevex.dp4mobile.common.models.style.text.TextStyle;

import app.ui.layout.LayoutBuilder;

import java.io.IOException;
import java.io.InputStream;

/**
 * One entry of a screen list (home actions, menu options, accounts): an optional icon from the
 * "images" assets followed by the entry text, in a one-row table. It carries the action that the
 * shared click listener (the flow manager) sends when the entry is tapped.
 */
public class DataTable extends TableLayout
{
    private final int actionId;

    /**
     * @param context The context of the list.
     * @param actionId The action sent when the entry is tapped.
     * @param imageName The icon file under "images/" in the assets, blank for none.
     * @param text The entry text.
     * @param style The style of the entry text.
     * @param spacingLarge The padding around the icon.
     * @param inset The padding of the whole entry.
     * @param spacingMedium The padding of the text.
     * @param assets The assets holding the icon.
     * @param reserved1 Not used (the only caller passes <code>null</code>).
     * @param reserved2 Not used (the only caller passes <code>null</code>).
     * @param headerIcon Whether the entry is shown in the header; header entries are drawn by the
     *            activity, so this is always false here and not used.
     * @param shortcutIcon The shortcut icon of a header entry; not used, as above.
     * @param displayMetrics The screen metrics, giving the icon size.
     */
    public DataTable(Context context, int actionId, String imageName, String text, TextStyle style,
        Padding spacingLarge, Padding inset, Padding spacingMedium, AssetManager assets, Object reserved1,
        Object reserved2, boolean headerIcon, String shortcutIcon, DisplayMetrics displayMetrics)
    {
        super(context);
        this.actionId = actionId;

        Padding.apply(this, inset);
        // Clickable and focusable so the entry takes taps and can be reached by keyboard or D-pad;
        // the listener reads getActionId().
        setClickable(true);
        setFocusable(true);

        TableRow row = new TableRow(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Index of the text column: 0 without an icon, 1 when the icon comes first.
        int textColumn = 0;

        Bitmap icon = readIcon(imageName, assets);
        if (icon != null)
        {
            // The icon is drawn as a square of this many pixels on each side, whatever its own
            // proportions.
            int side = LayoutBuilder.getDensityStep(displayMetrics);
            ImageView iconView = new ImageView(context);
            iconView.setImageBitmap(Bitmap.createScaledBitmap(icon, side, side, true));
            Padding.apply(iconView, spacingLarge);
            row.addView(iconView);
            textColumn = 1;
        }

        TextView textView = UiFactory.createTextView(context, text, style, spacingMedium);
        row.addView(textView);
        // The text takes the width left by the icon and wraps inside it.
        setColumnStretchable(textColumn, true);
        setColumnShrinkable(textColumn, true);

        addView(row);
    }

    /**
     * The action sent to the flow manager when the entry is tapped.
     */
    public int getActionId()
    {
        return actionId;
    }

    /**
     * Reads the icon, or returns <code>null</code> when there is none or it cannot be read (the entry
     * is then shown without it).
     */
    private static Bitmap readIcon(String imageName, AssetManager assets)
    {
        if (b_2.v(imageName))
        {
            return null;
        }
        // Try-with-resources closes the asset stream even when decoding fails. A missing or
        // unreadable file is logged and the entry is shown without an icon; decodeStream gives
        // null for data it cannot decode, with the same result.
        try (InputStream in = assets.open("images/" + imageName))
        {
            return BitmapFactory.decodeStream(in);
        }
        catch (IOException e)
        {
            AppLogger.logException(e);
            return null;
        }
    }
}
