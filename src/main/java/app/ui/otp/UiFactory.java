/*
 * Builds the Android views for screens described by model objects and appends most of them to a
 * LinearLayout the caller passes in: titled dialogs, rows of two buttons, labelled input fields,
 * key/value rows, copyable text, menu tables, separators and a splash image. Text views and
 * buttons go through applyTextStyle, which gets a font from the assets "fonts" folder via
 * loadTypeface and then sets alignment, style flags, colour and size. Clicks reach the shared
 * AbstractFlowManager.getInstance() listener or call its handleStateAction directly, and every
 * text change in a built EditText calls AbstractFlowManager.resetTimers(). The density helpers
 * choose LayoutStyles paddings and a row height from DPMobileApplication.getDensityDpi(). Several
 * builders also put the view they built into the caller's switchControlViews list, depending on
 * one of their boolean flags.
 */
package app.ui.otp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.BRACBankAccess.R;
import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.digipass.sdk.utils.utilities.b_2;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.models.style.text.TextStyle;
import com.cyvevex.dp4mobile.common.models.screens.items.SectionItem;
import com.cyvevex.dp4mobile.common.utils.AbstractStaticProperties;
import app.ui.style.LayoutStyles;
import app.ui.layout.LayoutBuilder;
import app.ui.layout.ViewHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every member is static, so there is no instance state; the two static fields below are shared by
 * all callers in the process.
 */
public class UiFactory implements LayoutStyles {

    /**
     * Share of the display width, in percent, that addSeparator gives each separator. The integer
     * arithmetic there truncates: a 1080 px wide display gives 1080 * 85 / 100 = 918 px.
     */
    private static int widthPercent = 85;
    /**
     * Corner radius passed to PaintDrawable.setCornerRadius in applyBackground. That call takes
     * pixels, so the rounding does not scale with screen density.
     */
    private static int cornerRadius = 4;

    /**
     * Returns a builder, not a dialog, so the caller still adds the body and buttons and then
     * creates and shows it. The custom title is a plain TextView holding the popup name at size 20
     * in the default scaled unit, with 10 px padding on each side.
     */
    public static AlertDialog.Builder createTitledDialog(final Context context, final com.cyvevex.dp4mobile.common.models.screens.items.PopupModel popup) {

        final TextView titleTextView = new TextView(context);
        titleTextView.setTextSize(20);
        titleTextView.setText(popup.getName());
        titleTextView.setPadding(10, 10, 10, 10);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        //to disable back button
        builder.setCancelable(false);

        builder.setCustomTitle(titleTextView);

        return builder;
    }

    /**
     * Sets gravity only. Any alignment code other than the two handled falls to left, so an
     * unknown code gives left-aligned text and not an error.
     */
    private static void applyAlignment(TextStyle textStyle, TextView textView) {

        // alignment codes of the text style: 1 centers, 8 aligns right
        if (textStyle.getAlignment() == 1) {
            textView.setGravity(Gravity.CENTER);
        }
        else if (textStyle.getAlignment() == 8) {
            // This replaces all four paddings: left, top and bottom become 0. applyTextStyle calls
            // this before it applies its own Padding, so a non-null Padding there overrides this
            // value.
            textView.setPadding(0, 0, LayoutBuilder.scaleToScreen(2), 0);
            textView.setGravity(Gravity.RIGHT);

        }
        else {

            textView.setGravity(Gravity.LEFT);
        }
    }

    /**
     * Builds one horizontal row holding two buttons of equal width and appends it to contentView.
     * No view goes into switchControlViews here.
     */
    public static void addButtonRow(final Context context, final com.cyvevex.dp4mobile.common.models.screens.items.ActionPair buttonPair,
                                    final LinearLayout contentView, final boolean longClickable, final ArrayList<View> switchControlViews, final TextStyle style) {

        final LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackgroundColor(Color.TRANSPARENT);
        row.setHorizontalGravity(Gravity.FILL_HORIZONTAL);
        Padding.apply(row, LayoutStyles.ROW_PADDING);
        // With weightSum 1 and each button at weight 0.5 and width 0, the row is split exactly in
        // half whatever the label lengths.
        row.setWeightSum(1f);
        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // Both buttons receive this one LayoutParams object, so a later change to it affects both
        // buttons.
        final LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);

        // The left button uses getLeftActionId() as its action and getLeftLabel() for its text. The
        // right button uses getRightActionId() and getRightLabel().
        final Button leftButton = createButton(context, buttonPair.getLeftActionId(), buttonPair.getLeftLabel().getText(), buttonParams, style);
        final Button rightButton = createButton(context, buttonPair.getRightActionId(), buttonPair.getRightLabel().getText(), buttonParams, style);

        row.addView(leftButton);
        // Both buttons send their clicks to the shared AbstractFlowManager.getInstance() listener,
        // which tells them apart by the action each OtpButton carries.
        leftButton.setOnClickListener((View.OnClickListener) AbstractFlowManager.getInstance());

        row.addView(rightButton);
        rightButton.setOnClickListener((View.OnClickListener) AbstractFlowManager.getInstance());

        contentView.addView(row);
    }


    /**
     * The action id is stored twice, once inside the OtpButton through its constructor and once as
     * a view tag through ViewHelper.setButtonTag. With a null style the button keeps the platform
     * look. Otherwise applyTextStyle runs with no Padding, so only a right alignment changes the
     * button's padding.
     */
    public static OtpButton createButton(final Context context, final int action, final String text, final LinearLayout.LayoutParams buttonParams, final TextStyle style) {

        final OtpButton button = new OtpButton(context, action);
        ViewHelper.setButtonTag(button, action);

        button.setText(text);
        button.setLayoutParams(buttonParams);

        if (style != null) {

            applyTextStyle(context, button, style, null);
        }

        return button;
    }

    /**
     * numericOnly chooses between a digits-only field and a free-text field. isPIN masks the
     * characters, maxLength -1 means no limit, and id -1 leaves the view id unset. A non-null text
     * becomes the initial value.
     */
    private static EditText createEditText(final Context context, final int id, final String text, final String hint, final boolean numericOnly, final int maxLength, final boolean isPIN, final boolean isReadOnly, final boolean masked, final TextStyle style) {

        // Every text change first notifies the flow manager (resetTimers()), and only then lets the
        // EditText do its own handling.
        final EditText editText = new EditText(context) {
            @Override
            protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
                AbstractFlowManager.resetTimers();
                super.onTextChanged(text, start, lengthBefore, lengthAfter);
            }
        };

        // Touches are dropped while another window covers this view.
        editText.setFilterTouchesWhenObscured(true);

        // keep the keyboard out of the full-screen extract mode
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // Lets long input wrap onto further lines instead of scrolling sideways.
        editText.setHorizontallyScrolling(false);

        // addInputField sets this same tag again with the same id after this method returns.
        ViewHelper.setInputTag(editText, id);

        // -1 means no id is given
        if (id != -1) {
            editText.setId(id);
        }

        if (numericOnly) {

            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            // In the numeric branch, masking is set up only when isPIN is set and masked is clear.
            if (isPIN && !masked) {
                editText.setTransformationMethod(new PasswordTransformationMethod());
            }
            // DigitsKeyListener(false, false) accepts only 0 to 9, with no sign and no decimal
            // point.
            editText.setKeyListener(new DigitsKeyListener(false, false));
        } else {

            if (isPIN) {
                editText.setTransformationMethod(new PasswordTransformationMethod());
            }

            // The visible-password variation together with the no-suggestions flag keeps the
            // keyboard from offering or learning words. The multi-line flag allows the text to
            // wrap.
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }

        editText.setSingleLine(false);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(final View v, final boolean hasFocus) {

                // The keyboard service is looked up from the context captured at creation, not
                // from the view passed in.
                final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

                // While focused the field is single-line and the soft keyboard is requested. When
                // focus leaves, the keyboard is hidden for this field's window.
                if (hasFocus) {
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

                    editText.setSingleLine(true);
                } else {

                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                    //an empty field goes back to multi-line
                    if (editText.getText().length() == 0) {
                        editText.setSingleLine(false);
                    }
                }

                // setSingleLine in both branches above swaps the view's transformation method. PIN
                // masking is therefore set again after it on every focus change, both on gaining
                // and on losing focus.
                if (isPIN) {
                    editText.setTransformationMethod(new PasswordTransformationMethod());
                }
            }
        });

        editText.setEllipsize(TextUtils.TruncateAt.END);

        // A null hint leaves the field without a hint, and a null style gives a plain hint in the
        // default font.
        if (hint != null) {

            if (style == null) {
                editText.setHint(hint);
            } else {

                // A styled hint is drawn with the style's font and alignment, with the size turned
                // from getFontSize() into pixels. For example, getFontSize() = 14 with
                // scaledDensity 2.0 gives 28 px.
                final Typeface typeface = loadTypeface(context, style);

                final float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
                final StyledText styledHint = new StyledText(typeface, hint, null, style.getFontSize() * scaledDensity);
                // The style's alignment is applied only on this path. A field with no hint, or
                // with no style, keeps the default gravity.
                applyAlignment(style, editText);
                editText.setHint(styledHint);
            }
        }

        // Only -1 skips the limit. Any other value installs a length filter, so 0 would accept no
        // characters. setFilters replaces any filters the view already had.
        if (maxLength != -1) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }

        // The length filter is installed first, so setText passes the initial value through it:
        // maxLength 4 with text "123456" shows "1234". The call also goes through the
        // onTextChanged override, so it calls resetTimers() as well.
        if (text != null) {
            editText.setText(text);
        }

        // A read-only field is disabled and cannot take focus, so the focus listener above never
        // shows the keyboard for it.
        if (isReadOnly) {
            editText.setClickable(false);
            editText.setFocusable(false);
            editText.setEnabled(false);
        }

        return editText;
    }

    /**
     * Returns the EditText so the caller can keep it and read the user's input later. The label
     * sits above the field in a vertical row.
     */
    public static EditText addInputField(final Context context, final com.cyvevex.dp4mobile.common.models.screens.items.InputField inputField, final LinearLayout contentView, final boolean longClickable, final ArrayList<View> switchControlViews, final TextStyle style) {

        final LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setHorizontalGravity(Gravity.FILL_HORIZONTAL);
        Padding.apply(row, LayoutStyles.ROW_PADDING);
        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // The label uses the label model's own style. The style argument only reaches the field
        // and its hint.
        final TextView fieldDescription = createTextView(DPMobileApplication.getCurrentActivity(), inputField.getLabel().getText(), inputField.getLabel().getStyle(), null);

        // Built with the current activity (DPMobileApplication.getCurrentActivity()), not the context passed
        // in. Argument order: id, initial text, hint, numeric flag, max length, PIN, read-only,
        // masked.
        final EditText editText = createEditText(DPMobileApplication.getCurrentActivity(), inputField.getInputId(), inputField.getValue(), inputField.getLabel().getHint(), inputField.isNumeric(), inputField.getMaxLength(), inputField.isPin(), inputField.isReadOnly(), inputField.isMasked(), style);

        // The label and the field are tagged with the same input id, which ties the pair together.
        ViewHelper.setLabelTag(fieldDescription, inputField.getInputId());
        ViewHelper.setInputTag(editText, inputField.getInputId());

        row.addView(fieldDescription);
        row.addView(editText);
        contentView.addView(row);

        // Only the row goes into switchControlViews, not the field itself.
        if (longClickable) {
            switchControlViews.add(row);
        }

        return editText;
    }

    /**
     * Builds one row with the key on the left and the value on the right, each styled from its own
     * text model. No view goes into switchControlViews here.
     */
    public static void addTextPair(final Context context, final com.cyvevex.dp4mobile.common.models.screens.items.TextPair pair, final LinearLayout contentView, final boolean longClickable, final ArrayList<View> switchControlViews) {

        final LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackgroundColor(Color.TRANSPARENT);
        row.setHorizontalGravity(Gravity.FILL_HORIZONTAL);
        Padding.apply(row, LayoutStyles.ROW_PADDING);
        row.setWeightSum(1f);
        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        final TextView leftText = createTextView(context, pair.getKey().getText(), pair.getKey().getStyle(), null);
        // Each half has width 0 and weight 0.5, so a long key wraps inside its half instead of
        // pushing the value aside.
        leftText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));

        final TextView rightText = createTextView(context, pair.getValue().getText(), pair.getValue().getStyle(), null);
        rightText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));

        row.addView(leftText);
        row.addView(rightText);

        contentView.addView(row);
    }

    /**
     * Builds the OTP text view.
     */
    public static TextView createOtpView(final com.cyvevex.dp4mobile.common.models.screens.items.TextItem textItem) {

        // The view is built with the current activity and no Padding, so only a right alignment in
        // the style changes its padding.
        final TextView textView = createTextView(DPMobileApplication.getCurrentActivity(), textItem.getContent().getText(), textItem.getContent().getStyle(), null);

        // Only items whose isCopyable() flag is set can be copied by long press. The others stay
        // plain text views.
        if (textItem.isCopyable()) {

            // Register the view for the context menu and copy its text on long press.
            DPMobileApplication.getCurrentActivity().registerForContextMenu(textView);
            // The listener reads the model again on every long press. It copies
            // getContent().getText(), not the displayed text, so the two spaces applyTextStyle
            // puts before italic text are not copied.
            textView.setOnLongClickListener(new View.OnLongClickListener() {

                @SuppressLint("NewApi")
                public boolean onLongClick(View v) {
                    // Below Honeycomb only the older text ClipboardManager exists. From Honeycomb
                    // on, the text is set as the primary clip with the label "OTP".
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        final ClipboardManager clipboard = (ClipboardManager) DPMobileApplication.getCurrentActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(textItem.getContent().getText());
                    } else {
                        final android.content.ClipboardManager clipboard = (android.content.ClipboardManager) DPMobileApplication.getCurrentActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        final android.content.ClipData clip = ClipData.newPlainText("OTP", textItem.getContent().getText());
                        clipboard.setPrimaryClip(clip);
                    }

                    // Shows the message from getCopyMessage() near the top of the screen, offset by
                    // the density row height so it clears the first row.
                    final Toast toast = Toast.makeText(DPMobileApplication.getCurrentActivity(), textItem.getCopyMessage(), 3);
                    // The vertical offset is a raw pixel count from getDensityRowHeight(), for
                    // example 70 on an xhdpi screen.
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, getDensityRowHeight());
                    toast.show();
                    // Returning true marks the long press as handled, so the view does not go on
                    // to open the context menu registered above.
                    return true;
                }
            });
        }

        // Tags the view with the item's tag whether or not it is copyable.
        ViewHelper.setTextTag(textView, textItem.getTag());
        textView.setFilterTouchesWhenObscured(true);

        return textView;
    }

    /**
     * Returns an empty horizontal row that centres its children. Callers fill it and add it to a
     * parent themselves.
     */
    public static LinearLayout createRow(final Context context) {

        final LinearLayout row = new LinearLayout(context);
        row.setLayoutParams(LayoutStyles.ROW_LAYOUT_PARAMS);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setHorizontalGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        row.setBackgroundColor(Color.TRANSPARENT);
        Padding.apply(row, LayoutStyles.CENTERED_ROW_PADDING);

        return row;
    }

    public static void addDataTable(com.cyvevex.dp4mobile.common.models.screens.items.ListItem listItem, LinearLayout contentView, int rowHeight, DisplayMetrics displayMetrics, boolean longClickable, boolean clickable, ArrayList<View> switchControlViews) {

        com.cyvevex.dp4mobile.common.models.customization.text.MenuItemText content = listItem.getContent();

        // The table gets its spacing, inset and the asset source from the density-dependent
        // helpers and DPMobileApplication.getAssetManager().
        final TableLayout dataTable = new DataTable(contentView.getContext(), listItem.getActionId(), content.getImageName(), content.getText(), content.getStyle(), getSpacingLarge(), getInsetStyle(), getSpacingMedium(), DPMobileApplication.getAssetManager(), null, null, listItem.isHeaderIcon(), listItem.getShortcutIcon(), displayMetrics);

        final Context context = contentView.getContext();
        // The screen-reader description fills the menu_button_desc format string with the item
        // text and the button_desc string.
        dataTable.setContentDescription(context.getString(R.string.menu_button_desc, content.getText(), context.getResources().getString(R.string.button_desc)));

        contentView.addView(dataTable);

        // A click goes to the shared flow-manager listener. The DataTable carries the action id it
        // was built with.
        dataTable.setOnClickListener((View.OnClickListener) AbstractFlowManager.getInstance());

        // The two flags do different things here: longClickable adds the long-press handler, while
        // clickable decides whether the table joins switchControlViews.
        if (longClickable) {
            dataTable.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    // long-press action
                    AbstractFlowManager.getInstance().handleStateAction(20);
                    return true;
                }
            });
        }

        if (clickable) {
            switchControlViews.add(dataTable);
        }
    }

    /**
     * A null message leaves the view empty but still styled. applyTextStyle reads the style's
     * fields, so callers need a non-null textStyle even though the underline check allows null.
     */
    public static TextView createTextView(final Context context, final String message, final TextStyle textStyle, final Padding padding) {

        final TextView textView = new TextView(context);

        if ((textStyle != null) && textStyle.isUnderlined() && (message != null)) {

            final SpannableString content = new SpannableString(message);
            // The underline span covers the whole message, from 0 to its length.
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            textView.setText(content);

        }
        else if (message != null){

            textView.setText(message);
        }

        // Runs after the text is set because applyTextStyle may rewrite the text, for example by
        // adding the italic prefix.
        UiFactory.applyTextStyle(context, textView, textStyle, padding);
        textView.setFilterTouchesWhenObscured(true);

        return textView;
    }

    /**
     * Stacks the section message, built by createOtpView and so copyable when flagged, above one
     * key/value row for each text pair. Returns the section so the caller can change it further.
     */
    public static ViewGroup addSection(final Context context, final SectionItem section, final LinearLayout contentView, final boolean longClickable, final ArrayList<View> switchControlViews) {

        final LinearLayout sectionView = new LinearLayout(context);
        sectionView.setOrientation(LinearLayout.VERTICAL);
        sectionView.setHorizontalGravity(Gravity.FILL_HORIZONTAL);
        Padding.apply(sectionView, LayoutStyles.ROW_PADDING);
        sectionView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final TextView timerTextView = createOtpView(section.getMessage());
        // Adds scaleToScreen(5) to the bottom padding only and keeps the other three sides as the
        // style left them.
        timerTextView.setPadding(timerTextView.getPaddingLeft(), timerTextView.getPaddingTop(), timerTextView.getPaddingRight(), timerTextView.getPaddingBottom() + LayoutBuilder.scaleToScreen(5));
        sectionView.addView(timerTextView);

        final List<com.cyvevex.dp4mobile.common.models.screens.items.TextPair> textPairs = section.getTextPairs();
        // An empty list gives a section that holds only the message.
        for (int i = 0; i < textPairs.size(); i++) {

            addTextPair(context, textPairs.get(i), sectionView, longClickable, switchControlViews);
        }

        contentView.addView(sectionView);

        if (longClickable) {

            switchControlViews.add(sectionView);
        }

        return sectionView;
    }

    /**
     * Each click calls handleStateAction with the action id of the captured model. The given
     * drawable replaces the button's image.
     */
    public static void bindImageButton(ImageButton backButton, final com.cyvevex.dp4mobile.common.models.screens.items.ListItem button, BitmapDrawable backButtonDrawable) {

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A click sends this button's action getActionId() to the controller.
                AbstractFlowManager.getInstance().handleStateAction(button.getActionId());
            }
        });

        backButton.setImageDrawable(backButtonDrawable);
    }

    @SuppressLint("NewApi")
    public static void applyBackground(View separator, com.cyvevex.dp4mobile.common.models.customization.items.Domain separatorBackGround) {
        // A new drawable is made on each call, so separators never share one drawable's state.
        final PaintDrawable paintable = new PaintDrawable();
        paintable.getPaint().setColor(Color.rgb(separatorBackGround.getRed(), separatorBackGround.getGreen(), separatorBackGround.getBlue()));
        // Color.rgb always gives an opaque colour, so the alpha is set on the paint afterwards: an
        // alpha of 128 draws the separator at about half opacity.
        paintable.getPaint().setAlpha(separatorBackGround.getAlpha());
        paintable.setCornerRadius(cornerRadius);

        // setBackground exists only from Jelly Bean on. Older devices use setBackgroundDrawable
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            separator.setBackgroundDrawable(paintable);
        } else {

            separator.setBackground(paintable);
        }
    }

    @SuppressLint("NewApi")
    public static void addSeparator(com.cyvevex.dp4mobile.common.models.customization.items.Domain separatorBackGround, LinearLayout contentView, int rowHeight, boolean longClickable, boolean clickable, ArrayList<View> switchControlViews) {
        // The scaled margin is applied both above and below the separator.
        int ySeparatorMargin = LayoutBuilder.scaleToScreen(10);

        // Code to set custom width
        int displayWidth;
        final Display display = ((WindowManager) DPMobileApplication.getCurrentActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // Display.getSize exists only from HONEYCOMB_MR2 on. Older devices read the width
        // directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            displayWidth = display.getWidth();
        } else {
            final Point size = new Point();
            display.getSize(size);
            displayWidth = size.x;
        }

        int separatorWidth = displayWidth * widthPercent / 100;

        LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(separatorWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        lparam.setMargins(0, ySeparatorMargin, 0, ySeparatorMargin);

        LayoutInflater inflater = LayoutInflater.from(DPMobileApplication.getCurrentActivity());
        // Inflating with a null parent drops the layout root's own layout parameters, which is why
        // lparam is set right after.
        View separator = inflater.inflate(R.layout.separator, null, false);
        separator.setLayoutParams(lparam);

        // Append separator to the LinearLayout
        contentView.addView(separator);
        // The background is applied after the view is added. The drawable gets the colour from the
        // style, its alpha from getAlpha() and the fixed corner radius.
        applyBackground(separator, separatorBackGround);

        // Code for long click
        if (longClickable) {

            separator.setOnLongClickListener(new View.OnLongClickListener() {

                public boolean onLongClick(View v) {
                    // long-press action
                    AbstractFlowManager.getInstance().handleStateAction(20);
                    return true;
                }
            });
        }

        // The clickable flag, not longClickable, decides whether the separator joins
        // switchControlViews.
        if (clickable) {
            switchControlViews.add(separator);
        }
    }

    /**
     * Does nothing for a null or empty path. Otherwise the layout is attached to rootView, the
     * asset image is shown, and the background comes from the splashscreenBackgroundColor
     * property. Any IOException becomes a ControllerException.
     */
    public static void showSplashScreen(Context context, ViewGroup rootView, String splashScreenUrl) throws ControllerException {
        try {
            if (splashScreenUrl != null && !splashScreenUrl.equals("")) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Because a root is given, inflate attaches the layout and returns rootView
                // itself. The cast therefore needs rootView to be a LinearLayout, and the
                // background colour below is set on rootView.
                LinearLayout splashScreen = (LinearLayout) inflater.inflate(R.layout.splash_screen, rootView);
                ImageView imageView = (ImageView) splashScreen.findViewById(R.id.splash_screen_image);

                final Bitmap bitmap;
                // The stream is closed when the block ends. If the asset cannot be opened,
                // IOException goes to the outer catch.
                try (InputStream inputStream = DPMobileApplication.getAssetManager().open(splashScreenUrl)) {
                    final BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), inputStream);
                    bitmap = Bitmap.createBitmap(bitmapDrawable.getBitmap());
                }

                imageView.setImageBitmap(bitmap);

                String colorString = AbstractStaticProperties.getProperty("splashscreenBackgroundColor");
                com.cyvevex.dp4mobile.common.models.style.RgbColor backgroundColor = new com.cyvevex.dp4mobile.common.models.style.RgbColor();
                // Parses the configured colour string into backgroundColor. Only its RGB parts are
                // used, so the background is always opaque.
                com.cyvevex.dp4mobile.common.models.xml.CustomizationParser.parseColor(colorString, backgroundColor);

                splashScreen.setBackgroundColor(Color.rgb(backgroundColor.getRed(), backgroundColor.getGreen(), backgroundColor.getBlue()));

            }

        } catch (IOException e) {
            e.printStackTrace();
            throw new ControllerException("Unable to draw the splashscreen.", e);
        }
    }

    /**
     * Builds the asset name from the style: "Open Sans" with bold and italic becomes
     * "OpenSans-BoldItalic", bold alone becomes "OpenSans-Bold", and a plain style keeps
     * "OpenSans". Returns null when no file matches or the folder cannot be listed.
     */
    public static Typeface loadTypeface(Context context, TextStyle textStyle) {
        Typeface typeface = null;
        String fontName = textStyle.getFontName();
        if (!b_2.v(fontName)) {

            boolean isBold = textStyle.isBold();
            boolean isItalic = textStyle.isItalic();

            //remove all whitespace from the name
            fontName = fontName.replaceAll("\\s+", "");

            if (isBold || isItalic) {
                fontName = fontName + "-";
            }

            if (isBold) {
                fontName = fontName + "Bold";
            }

            if (isItalic) {
                fontName = fontName + "Italic";
            }

            try {
                AssetManager assetManager = context.getAssets();
                // The "fonts" folder is listed once. The .ttf name is tried first, so when both
                // files exist the .ttf is used.
                List<String> fileList = Arrays.asList(assetManager.list("fonts"));
                if (fileList.contains(fontName + ".ttf")) {
                    typeface = Typeface.createFromAsset(assetManager, "fonts/" + fontName + ".ttf");
                } else if (fileList.contains(fontName + ".otf")) {
                    typeface = Typeface.createFromAsset(assetManager, "fonts/" + fontName + ".otf");
                }
            } catch (IOException e) { //just swallow the exception
            }
        }
        // A null result makes applyTextStyle fall back to Typeface.create with the raw font name.
        return typeface;
    }

    /**
     * Each density helper maps getDensityDpi() to one LayoutStyles constant. Densities with no
     * case use a default: MDPI here and in getTextStyleForDensity, HDPI in the medium, large and
     * inset helpers.
     */
    public static Padding getSpacingSmall() {
        int density = DPMobileApplication.getDensityDpi();
        Padding padding;
        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                padding = LayoutStyles.SMALL_LDPI;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                padding = LayoutStyles.SMALL_MDPI;
                break;
            case DisplayMetrics.DENSITY_TV:
                padding = LayoutStyles.SMALL_TVDPI;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                padding = LayoutStyles.SMALL_HDPI;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                padding = LayoutStyles.SMALL_XHDPI;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                padding = LayoutStyles.SMALL_XXHDPI;
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                padding = LayoutStyles.SMALL_XXXHDPI;
                break;
            default:
                padding = LayoutStyles.SMALL_MDPI;
        }
        return padding;
    }

    /**
     * Used by addDataTable for the table's medium spacing. An unlisted density falls back to the
     * HDPI value.
     */
    public static Padding getSpacingMedium() {
        int density = DPMobileApplication.getDensityDpi();
        Padding padding;
        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                padding = LayoutStyles.MEDIUM_LDPI;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                padding = LayoutStyles.MEDIUM_MDPI;
                break;
            case DisplayMetrics.DENSITY_TV:
                padding = LayoutStyles.MEDIUM_TVDPI;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                padding = LayoutStyles.MEDIUM_HDPI;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                padding = LayoutStyles.MEDIUM_XHDPI;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                padding = LayoutStyles.MEDIUM_XXHDPI;
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                padding = LayoutStyles.MEDIUM_XXXHDPI;
                break;
            default:
                padding = LayoutStyles.MEDIUM_HDPI;
        }
        return padding;
    }

    /**
     * Used by addDataTable for the table's large spacing.
     */
    public static Padding getSpacingLarge() {
        int density = DPMobileApplication.getDensityDpi();
        Padding padding;
        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                padding = LayoutStyles.LARGE_LDPI;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                padding = LayoutStyles.LARGE_MDPI;
                break;
            case DisplayMetrics.DENSITY_TV:
                padding = LayoutStyles.LARGE_TVDPI;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                padding = LayoutStyles.LARGE_HDPI;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                padding = LayoutStyles.LARGE_XHDPI;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                padding = LayoutStyles.LARGE_XXHDPI;
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                padding = LayoutStyles.LARGE_XXXHDPI;
                break;
            default:
                padding = LayoutStyles.LARGE_HDPI;
        }
        return padding;
    }

    /**
     * Used by addDataTable as the table's inset padding.
     */
    public static Padding getInsetStyle() {
        int density = DPMobileApplication.getDensityDpi();
        Padding padding;
        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                padding = LayoutStyles.INSET_LDPI;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                padding = LayoutStyles.INSET_MDPI;
                break;
            case DisplayMetrics.DENSITY_TV:
                padding = LayoutStyles.MEDIUM_TVDPI;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                padding = LayoutStyles.INSET_HDPI;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                padding = LayoutStyles.INSET_XHDPI;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                padding = LayoutStyles.INSET_XXHDPI;
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                padding = LayoutStyles.INSET_XXXHDPI;
                break;
            default:
                padding = LayoutStyles.INSET_HDPI;
        }
        return padding;
    }

    public static Padding getTextStyleForDensity() {
        int density = DPMobileApplication.getDensityDpi();
        Padding padding;
        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                padding = LayoutStyles.TEXT_LDPI;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                padding = LayoutStyles.TEXT_MDPI;
                break;
            case DisplayMetrics.DENSITY_TV:
                padding = LayoutStyles.TEXT_TVDPI;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                padding = LayoutStyles.TEXT_HDPI;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                padding = LayoutStyles.TEXT_XHDPI;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                padding = LayoutStyles.TEXT_XXHDPI;
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                padding = LayoutStyles.TEXT_XXXHDPI;
                break;
            default:
                padding = LayoutStyles.TEXT_MDPI;
        }
        return padding;
    }

    /**
     * Returns plain pixel counts. DENSITY_HIGH and DENSITY_TV have no case and get the default 60,
     * so an hdpi screen gets 60 and an xhdpi screen gets 70.
     */
    public static int getDensityRowHeight() {
        int density = DPMobileApplication.getDensityDpi();
        int rowHeight;
        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                rowHeight = 20;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                rowHeight = 40;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                rowHeight = 70;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                rowHeight = 80;
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                rowHeight = 90;
                break;
            default:
                rowHeight = 60;

        }
        return rowHeight;
    }

    public static int getStyleFlags(TextStyle textStyle) {
        // Maps the two style booleans to a Typeface style constant: isItalic() is italic and
        // isBold() is bold here. Both give BOLD_ITALIC, only isItalic() gives ITALIC, only isBold()
        // gives BOLD, and neither gives 0 (normal).
        return (textStyle.isItalic() && textStyle.isBold()) ? Typeface.BOLD_ITALIC : (textStyle.isItalic() && !textStyle.isBold()) ? Typeface.ITALIC : (!textStyle.isItalic() && textStyle.isBold()) ? Typeface.BOLD : 0;
    }

    /**
     * The order of steps matters: the font is loaded first, then the alignment is applied, and
     * then a non-null Padding overrides any padding the alignment set. Text is styled in place, so
     * the view must already hold its text.
     */
    public static void applyTextStyle(final Context context, final TextView textView, final TextStyle textStyle, Padding padding) {

        final Typeface typeface = loadTypeface(context, textStyle);

        applyAlignment(textStyle, textView);

        if (padding != null) {
            textView.setPadding(padding.getLeft(), padding.getTop(), padding.getRight(), padding.getBottom());
        }

        // The two spaces are added on every call, so styling the same view twice with an italic
        // style leaves four leading spaces.
        if (textStyle.isItalic()) {
            textView.setText("  " + textView.getText());
        }

        final int flags = getStyleFlags(textStyle);
        // When no font file was found under assets, the family name from getFontName() goes to
        // Typeface.create, so a system font of that name can still be used. The same flags are
        // passed again so the style also applies to a bundled font that has no bold or italic file
        // of its own.
        textView.setTypeface((typeface == null) ? Typeface.create(textStyle.getFontName(), flags) : typeface, flags);

        // Color.rgb builds an opaque colour from the three parts.
        final com.cyvevex.dp4mobile.common.models.style.RgbColor foregroundColor = textStyle.getTextColor();
        textView.setTextColor(Color.rgb(foregroundColor.getRed(), foregroundColor.getGreen(), foregroundColor.getBlue()));
        // The size from getFontSize() is read as dip. The hint path in createEditText multiplies
        // the same getFontSize() by scaledDensity instead, so a hint and its text size are scaled
        // by different factors.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textStyle.getFontSize());
    }
}
