/*
 * Draws each screen model the flow manager passes to launchView into one root layout, and turns
 * button taps, back presses, menu choices, scanner results and dialog answers into actions sent to
 * AbstractFlowManager. launchView records the model and posts to the UI thread, where clearViews
 * tears down the previous screen and showCurrentView either starts the scanner activity or builds
 * the header, fields and buttons; inputViews then lets the flow read entered values back through
 * getInputValue. onResume first checks permissions, then hands the latest intent to an IntentTask,
 * which either runs the notification queue logic or passes a URI to UriHandler. showPopup and
 * showAlertDialog may be called from any thread and block until the UI thread has shown the
 * dialog. Screen-off, stop and some scanner results end in resetActivity or in finish, which kills
 * the whole process.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.app.ActivityCompat;

import com.BRACBankAccess.R;
import com.cyvevex.digipass.mobile.android.core.AppLogger;
import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.digipass.sdk.utils.notification.client.b_2;
import com.cyvevex.digipass.sdk.utils.notification.client.exceptions.NotificationSDKClientException;
import com.cyvevex.digipass.sdk.utils.qrcodescanner.QRCodeScannerSDKException;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import com.cyvevex.dp4mobile.common.managers.NotificationQueue;
import com.cyvevex.dp4mobile.common.managers.UriHandler;
import com.cyvevex.dp4mobile.common.models.NotificationModel;
import com.cyvevex.dp4mobile.common.models.screens.DeviceCapabilities;
import com.cyvevex.dp4mobile.common.models.screens.ScreenBuilder;
import com.cyvevex.dp4mobile.common.models.screens.items.ActionButton;
import com.cyvevex.dp4mobile.common.models.screens.items.AlertModel;
import com.cyvevex.dp4mobile.common.models.screens.items.ActionPair;
import com.cyvevex.dp4mobile.common.models.screens.items.DateTimeItem;
import com.cyvevex.dp4mobile.common.models.screens.items.EulaContent;
import com.cyvevex.dp4mobile.common.models.screens.items.InputField;
import com.cyvevex.dp4mobile.common.models.screens.items.FieldItem;
import com.cyvevex.dp4mobile.common.models.screens.items.ListItem;
import com.cyvevex.dp4mobile.common.models.screens.items.PopupModel;
import com.cyvevex.dp4mobile.common.models.screens.items.ScreenItem;
import com.cyvevex.dp4mobile.common.models.screens.items.SectionItem;
import com.cyvevex.dp4mobile.common.models.screens.items.SeparatorItem;
import com.cyvevex.dp4mobile.common.models.screens.items.TextItem;
import com.cyvevex.dp4mobile.common.models.screens.items.TextPair;
import com.cyvevex.dp4mobile.common.models.screens.items.TimerItem;
import com.cyvevex.dp4mobile.common.models.style.text.TextStyle;
import com.cyvevex.dp4mobile.common.utils.AbstractStaticProperties;
import com.cyvevex.dp4mobile.common.utils.PlaceholderUtils;

import app.flow.FlowHost;
import app.ui.layout.CountdownTimer;
import app.ui.layout.LayoutBuilder;
import app.ui.layout.ViewHelper;
import app.ui.otp.BackgroundImageDrawable;
import app.ui.otp.DateTimeInputView;
import app.ui.otp.UiFactory;
import app.ui.prompt.ProgressTimer;
import app.ui.style.LayoutStyles;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Main activity for the app. It simply hosts a single controller (login or transaction, for instance) inside a parent
 * linear layout, and delegates the processing of events to this controller.
 */
public class DigipassActivity extends Activity implements FlowHost, LayoutStyles, CountdownTimer.Callback
{
    
    
    /**
     * The latest alert or popup built by showAlertDialog or showPopup; clearViews dismisses it if
     * it is still visible.
     */
    private AlertDialog alertDialog;
    
    /**
     * Set by showAlertDialog for progress models and set back to null by dismissProgressDialog.
     */
    private ProgressDialog progressDialog;
    
    /**
     * The mocked scanner dialog; each of its buttons dismisses it and sets the field back to null,
     * which lets showCurrentView create a new one.
     */
    private AlertDialog scannerDialog;
    
    /**
     * The bar of the last TimerItem drawn. A non-null value makes launchView start
     * ProgressUpdater, and clearViews resets it to null.
     */
    private ProgressBar progressBar;
    
    /**
     * The last intent received in onCreate or onNewIntent, waiting for onResume; startIntentTask
     * hands it to an IntentTask and then sets it to null.
     */
    private Intent pendingIntent;
    
    /**
     * true from the scanner launch until the next onResume or resetActivity; while it is true,
     * onScreenOff only clears the views instead of finishing.
     */
    private boolean scannerPending = false;
    
    /**
     * <code>true</code> if an alert is currently being displayed, and <code>false</code> otherwise.
     */
    private boolean dialogShowing = false;
    
    /**
     * Countdown started when the current view requires one.
     */
    private CountdownTimer pendingCountdown;
    
    /**
     * The menu items associated with the latest view that was displayed on screen.
     */
    private ArrayList<ListItem> menuItems = new ArrayList<ListItem>();
    
    /**
     * Views created for a full-width screen, collected while the page is built and passed to
     * BackgroundImageDrawable.adjustViews once the page is complete.
     */
    private ArrayList<View> actionViews = new ArrayList<View>();
    
    /**
     * Listens for screen on and off broadcasts from onCreate until onDestroy.
     */
    private ScreenStateReceiver screenReceiver;
    
    /**
     * The display metrics of the screen.
     */
    private DisplayMetrics displayMetrics;
    
    // Caching various UI objects to speed up look ups.
    private Menu optionsMenu;
    
    /**
     * The container every screen is drawn into; showCurrentView removes its previous children
     * before drawing.
     */
    private LinearLayout rootLayout;
    
    /**
     * The date-time input of the last DateTimeItem drawn; the same object is also stored in
     * inputViews.
     */
    private DateTimeInputView dateTimeInput;
    
    /**
     * The screen model currently shown. It is null before the first launch and after
     * resetActivity, and onResume then starts an IntentTask.
     */
    private ScreenBuilder currentView;
    
    /**
     * The screens shown before the current one, most recent last, for {@link #launchPreviousView()}.
     */
    private final ArrayList<ScreenBuilder> viewHistory = new ArrayList<ScreenBuilder>();
    
    /**
     * The state reported to the flow. It is taken from the shown screen, set to 0 when an intent
     * is handled, and can be changed through setCurrentState.
     */
    private int currentState;
    
    /**
     * Keeping track of input values (so that they can be easily accessed with their id). The possible objects are
     * {@link EditText}, {@link DateTimeInputView} or a {@link String}.
     */
    private SparseArray<Object> inputViews = new SparseArray<Object>();
    
    /**
     * Whether the window had focus when the activity was paused.
     */
    private boolean hadFocus = false;
    
    /**
     * The most recently started background intent task.
     */
    private IntentTask intentTask;
    
    /**
     * true after a screen-off broadcast until onBackPressed, onUserLeaveHint or onStop clears it.
     */
    private boolean screenOff = false;
    
    /**
     * volatile because IntentTask writes it on its background thread while onScreenOff reads it on
     * the main thread.
     */
    private volatile boolean taskIdle = true;
    
    /**
     * true if the pending intent carries a URI to handle, in which case the scanner is not launched.
     */
    private boolean intentHandled = false;
    
    /**
     * Updates the progress bar while a timer is displayed.
     */
    private ProgressUpdater progressUpdater = new ProgressUpdater();
    
    /**
     * The interval between two successive updates of the progress display, in milliseconds.
     */
    public int progressIntervalMs = 50;
    
    /**
     * The handler used to schedule the progress updates.
     */
    private Handler handler = new Handler();
    
    /**
     * true if closing the current alert must cancel the flow.
     */
    private boolean cancelPending = false;
    
    /**
     * Number of pending notifications (the intent task and the UI thread both change it)
     */
    private final AtomicInteger notificationCount = new AtomicInteger();
    
    /**
     * true if at least one notification is waiting to be processed
     */
    private boolean notificationPending = false;
    
    /**
     * Static, so the orientation recorded at the first creation is kept across activity
     * recreations in the same process; MAX_VALUE means it has not been recorded yet.
     */
    public static int lockedOrientation = Integer.MAX_VALUE;
    
    /**
     * Builds the current view, or launches the scanner (or the mocked one for automation) when the view requires it.
     */
    @SuppressLint("NewApi")
	private void showCurrentView()
        throws ControllerException
    {
        // Set before either branch, so getCurrentStateValue sees currentState matching the
        // screen's id even when only the scanner is launched.
        currentState = currentView.getStateId();
        
        // If dealing with a scanner, launch the barcode scanner app and wait for the result. (also take care of the
        // mocked scanner for automation purposes)
        if (currentView.isScanner() && !intentHandled)
        {
        	// In the branch below, the camera is replaced by a dialog whose text feeds the same
        	// inputs, 12 and 15, and the same action 17 that onActivityResult uses after a real
        	// scan, so the flow handles both results the same way.
        	if( "production".toLowerCase().contains("automation") )
            {
                // Instead of displaying the camera, retrieve the result from an EditText.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Mocked Scanner Popup");
                
                // Set up the input
                final EditText editText = new EditText(this);
                
                ViewHelper.setInputTag(editText, 999);
                
                // Multi-line text input
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                
                editText.setLines(1);
                
                editText.setHeight(displayMetrics.heightPixels);
                
                editText.setGravity(Gravity.TOP | Gravity.START);
                
                builder.setView(editText);
                
                // Set up the buttons
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Stores the typed text under id 12 and "0" under id 15, the same values a
                        // real scan with output_code_type 1 stores, before action 17 lets the flow
                        // read them through getInputValue.
                        inputViews.put(12, editText.getText().toString());
                        inputViews.put(15, String.valueOf(0));
                        AbstractFlowManager.getInstance().handleStateAction(17);
                        scannerDialog.dismiss();
                        scannerDialog = null;
                    }
                });
                
                builder.setCancelable(false);
                
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Cancel sends action 0, the same action that a cancelled real scan or the
                        // back key sends.
                        AbstractFlowManager.getInstance().handleStateAction(0);
                        scannerDialog.dismiss();
                        scannerDialog = null;
                    }
                });
                
                // Only one mocked dialog exists at a time. If showCurrentView runs again while it
                // is visible, the existing dialog stays and the new builder is not used.
                if (scannerDialog == null || scannerDialog.isShowing() == false)
                {
                    // Show the popup
                    scannerDialog = builder.create();
                    
                    ViewHelper.setListTag(scannerDialog.getListView(), "popup_mockedQRCode");
                    
                    scannerDialog.show();
                }
            } else
            // Normal (non-mocked) version.
            {
                // The model's scanner type becomes the extra_code_type value: 0 becomes 1, 1
                // becomes 2 and anything else becomes 3. onActivityResult maps the returned
                // output_code_type values 1 and 2 back to 0 and 1.
                Intent intent = new Intent(this, KillableQRCodeScannerSDKActivity.class);
                switch (currentView.getScannerType())
                {
                    case 0:
                        intent.putExtra("extra_code_type", 1);
                        break;
                    case 1:
                        intent.putExtra("extra_code_type", 2);
                        break;
                    default:
                        intent.putExtra("extra_code_type", 3);
                        break;
                }
                
                // Request code 0 is the only one onActivityResult acts on. scannerPending tells
                // onResume, onScreenOff and resetActivity that the activity is waiting for the
                // scanner rather than showing a screen.
                startActivityForResult(intent, 0);
                scannerPending = true;
            }
        } else
        {
            // Remove all views from before.
            rootLayout.removeAllViews();
            String backgroundImage = null;
            boolean fullWidth = currentView.isFullWidth();
            // Only the screen whose state id is 40 gets a page layout with wrap-content height;
            // every other screen passes false to createPageLayout.
            boolean setWrapContentHeight = currentView.getStateId() == 40;
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The header is inflated first so that the findViewById calls below can reach the
            // title, the container and the header buttons; the page content is appended after it
            // in rootLayout.
            inflater.inflate(R.layout.header, rootLayout);
            
            TextStyle titleStyle = currentView.getTitleStyle();
            TextView header = (TextView) findViewById(R.id.header_title);
            header.setTypeface(Typeface.DEFAULT_BOLD);
            header.setText(currentView.getTitle());
            
            // Moves accessibility focus to the title so that a screen reader announces the new
            // screen first.
            header.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);

            // Without a title style, the header is auto-sized, bold, centred and coloured from the
            // model; with one, UiFactory.applyTextStyle alone decides its look.
            if (titleStyle == null)
            {
                // Find out if we must leave some free space for an image that could be
                // put next to the title.
                int paddingRight = 0;
                // A header icon is scaled to a square whose side is the density step, so its
                // bitmap width equals that step. For example, a step of 96 reserves 96 px to the
                // right of the title. Only the first ListItem marked as a header icon counts.
                if (currentView.getItems() != null)
                {
                    for (ScreenItem screenItem : currentView.getItems())
                    {
                        if (screenItem instanceof ListItem)
                        {
                            if (((ListItem) screenItem).isHeaderIcon())
                            {
                                paddingRight = createNotificationDrawable((ListItem) screenItem).getBitmap()
                                    .getWidth();
                                break;
                            }
                        }
                    }
                }
                
                // Get the width of the screen to resize the text for the header based on the
                // available space.
                int width;
                // Display.getSize exists from API 13, so the deprecated getWidth is used below
                // that level.
                if (Build.VERSION.SDK_INT < 13)
                {
                    @SuppressWarnings("deprecation")
                    int w = getWindowManager().getDefaultDisplay().getWidth();
                    width = w;
                } else
                {
                    Point size = new Point();
                    getWindowManager().getDefaultDisplay().getSize(size);
                    width = size.x;
                }
                
                // Set the text size for the header so it fits inside the space available.
                float size = header.getTextSize();
                // Shrinks the title one pixel at a time until it fits. The post-decrement applies
                // the current size before lowering the variable, and the body runs at least once,
                // so a title that already fits keeps its size. Example: starting at 60 px with a
                // width of 1080 and padding of 96, sizes 60, 59 and so on are tried until the
                // measured title is at most 984 px.
                do
                {
                    header.setTextSize(TypedValue.COMPLEX_UNIT_PX, size--);
                } while (header.getPaint().measureText(currentView.getTitle()) > (width - paddingRight));
                // Color.rgb builds an opaque colour, so only the red, green and blue parts of the
                // model's title colour are used; the header background below is built the same
                // way.
                header.setTextColor(Color.rgb(currentView.getTitleColor().getRed(), currentView.getTitleColor().getGreen(), currentView.getTitleColor()
                    .getBlue()));
                header.setGravity(Gravity.CENTER_HORIZONTAL);
            } else
            {
                UiFactory.applyTextStyle(this, header, titleStyle, null);
            }
            RelativeLayout headerContainer = (RelativeLayout) findViewById(R.id.header_container);
            headerContainer.setBackgroundColor(Color.rgb(currentView.getHeaderColor().getRed(), currentView.getHeaderColor().getGreen(), currentView
                .getHeaderColor().getBlue()));
            
            if (currentView.getNotificationImage() != null)
            {
                // The notification image is scaled to the same density step as the header icons.
                final ImageButton notificationButton = (ImageButton) findViewById(R.id.header_notification);
                int iconSize = LayoutBuilder.getDensityStep(displayMetrics);
                notificationButton.setImageDrawable(createScaledDrawable(currentView.getNotificationImage(), iconSize));
                notificationButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The button is disabled for 500 ms after a tap so that a quick second tap
                        // cannot open a second chooser; the re-enable is posted to the main
                        // looper.
                        notificationButton.setEnabled(false);
                        showNotificationChooser();
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                notificationButton.setEnabled(true);
                            }
                        }, 500);
                    }
                });
            }
            
            int orientation = getResources().getConfiguration().orientation;
            
            backgroundImage = currentView.getBackgroundImage();
            
            // === BEGIN EULA ==========================================================================

            // Handle EULA screen separately.
            if (currentView.getItems() != null && currentView.getItems().get(0) instanceof EulaContent)
            {
                // Only the first item decides whether the screen is a EULA, so a non-null item
                // list must hold at least one element. showEula builds its own page from that item
                // and the model's buttons.
                EulaContent eulaContent = (EulaContent) currentView.getItems().get(0);
                showEula(currentView, eulaContent);

            // === END EULA ============================================================================
            } else
            {
                // Build the main view (inside the header), with the background image, and all the elements in this
                // screen.
                LinearLayout mainContent = LayoutBuilder.createPageLayout(rootLayout, backgroundImage,
                    currentView.getBackgroundColor(), currentView.getBackgroundMode(), fullWidth, setWrapContentHeight);
                ViewHelper.setScreenTag(mainContent, currentView.getStateId());
                
                // Keep track of the views that need adjusting once the screen is built.
                actionViews.clear();
                
                // Fields are added before buttons, so the button row always sits below every item.
                // Both methods fill actionViews when fullWidth is set, and adjustViews then
                // receives the complete list.
                addFields(currentView.getItems(), fullWidth, mainContent, currentView.getButtonStyle(), currentView.getInputStyle());
                addButtons(currentView.getButtons(), fullWidth, mainContent, currentView.getButtonStyle());

                BackgroundImageDrawable.adjustViews(actionViews);
            }
        }
    }
    
    /**
     * Check if all required permissions are granted and ask for them if some are missing.
     *
     * @return true if the device need to request a permission, false otherwise
     */
    private boolean checkPermissions() throws PackageManager.NameNotFoundException {
        // Collects, in manifest order, the requested permissions this activity handles: phone
        // state only up to API 28, camera, either location permission, and notifications only from
        // API 33 (TIRAMISU).
        List<String> permissions = new ArrayList<>();

        PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (packageInfo.requestedPermissions != null) {
            for (String p : packageInfo.requestedPermissions) {
                if (p.equals(Manifest.permission.READ_PHONE_STATE) && Build.VERSION.SDK_INT <= 28)
                    permissions.add(p);
                if (p.equals(Manifest.permission.CAMERA))
                    permissions.add(p);
                if (p.equals(Manifest.permission.ACCESS_FINE_LOCATION) || p.equals(Manifest.permission.ACCESS_COARSE_LOCATION))
                    permissions.add(p);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && p.equals(Manifest.permission.POST_NOTIFICATIONS))
                    permissions.add(p);
            }
        } else {
            // This exception reaches the catch in onResume, which only logs it, so no intent is
            // processed on that resume.
            throw new RuntimeException("No permissions found in manifest");
        }

        // Get rid of allowed permissions
        List<String> unauthorizedPermissions = new ArrayList<>();
        List<String> unauthorizedRationales = new ArrayList<>();
        for (String s : permissions) {
            // Permissions for which the system would show a rationale go into a second list that
            // is appended afterwards, so permissions that were never refused are asked first.
            // Example: missing CAMERA without a rationale and ACCESS_FINE_LOCATION with one give
            // the order CAMERA, ACCESS_FINE_LOCATION.
            if (ContextCompat.checkSelfPermission(this, s) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(DigipassActivity.this, s)) {
                    // Permissions for which a rationale should be shown are asked for last
                    unauthorizedRationales.add(s);
                    continue;
                }
                unauthorizedPermissions.add(s);
            }
        }

        // Add all rationales that have been denied at the end of the list to ask for them
        unauthorizedPermissions.addAll(unauthorizedRationales);

        // Get saved preferences to handle discreet location permissions
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

        // Dont ask for ACCESS_LOCATION_PERMISSION if the user has already denied it once
        if ( settings.getBoolean("ACCESS_LOCATION_PERMISSION_DENIED", false) ) {
            // Once a location request has been recorded as denied, both location permissions are
            // dropped from the list, so the app carries on without them instead of stopping here.
            unauthorizedPermissions.remove(Manifest.permission.ACCESS_FINE_LOCATION);
            unauthorizedPermissions.remove(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        // If there are no permissions to ask for
        if ( unauthorizedPermissions.isEmpty() )
            return false;

        // Display generic message for permissions denied
        for (String s : unauthorizedPermissions) {
            // For phone state, camera and notifications, a stored denial ends the normal request
            // path. One generic dialog is shown whose OK button opens the app's system settings
            // page, and returning true stops onResume. The check covers the whole list, so any one
            // such permission triggers it.
            if (s.equals(Manifest.permission.READ_PHONE_STATE) && settings.getBoolean("READ_PHONE_STATE_PERMISSION_DENIED", false) ||
                s.equals(Manifest.permission.CAMERA) && settings.getBoolean("CAMERA_PERMISSION_DENIED", false) ||
                s.equals(Manifest.permission.POST_NOTIFICATIONS) && settings.getBoolean("POST_NOTIFICATIONS_PERMISSION_DENIED", false)) {
                showPermissionDialog(getString(R.string.MandatoryPermissionsMissing), (DialogInterface dialog, int which) -> openAppSettings(dialog, which));
                return true;
            }
        }

        // Explain and request the first missing permission
        String text;
        // Only the first missing permission is explained, with the usage text that matches it.
        if (unauthorizedPermissions.get(0).equals(Manifest.permission.READ_PHONE_STATE)) {
            text = getString(R.string.ReadPhoneStateUsageDescription);
        } else if (unauthorizedPermissions.get(0).equals(Manifest.permission.CAMERA)) {
            text = getString(R.string.CameraUsageDescription);
        } else if (unauthorizedPermissions.get(0).equals(Manifest.permission.ACCESS_FINE_LOCATION) || unauthorizedPermissions.get(0).equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            text = getString(R.string.LocationUsageDescription);
        } else if (unauthorizedPermissions.get(0).equals(Manifest.permission.POST_NOTIFICATIONS)) {
            text = getString(R.string.NotificationsUsageDescription);
        } else {
            throw new RuntimeException("Should not request " + unauthorizedPermissions + " permission");
        }

        // OK requests just that first permission. onRequestPermissionsResult stores the answer,
        // and because the system request pauses the activity, the next onResume calls
        // checkPermissions again and moves on to the next missing permission.
        showPermissionDialog(text, (DialogInterface dialog, int which) -> requestPermissionFromDialog(unauthorizedPermissions, dialog, which));
        return true;
    }

    /**
     * The dialog cannot be cancelled and has only an OK button, so the user can continue only
     * through the given listener.
     */
    private void showPermissionDialog(String text, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setCancelable(false);

        builder.setMessage(text);
        builder.setPositiveButton(android.R.string.ok, listener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Scales the item's image to the density step; used for the title padding, the header settings
     * button and the options menu icons.
     */
    private BitmapDrawable createNotificationDrawable(ListItem listItem)
        throws ControllerException
    {
        int iconSize = LayoutBuilder.getDensityStep(displayMetrics);
        return createScaledDrawable(listItem.getContent().getImageName(), iconSize);
    }
    
    /**
     * Scales to a size-by-size square with bilinear filtering; the aspect ratio is not kept, so a
     * non-square image is stretched.
     */
    private BitmapDrawable createScaledDrawable(String imageName, int size)
        throws ControllerException
    {
        Bitmap bitmap1 = LayoutBuilder.loadImage(imageName).getBitmap();
        Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap1, size, size, true);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap2);
        drawable.setTargetDensity(DisplayMetrics.DENSITY_DEFAULT);
        return drawable;
    }
    
    private void handleNotificationIntent(Intent intent)
    {
        try
        {
            // Runs on the IntentTask background thread. Only intents for which b_2.h holds are
            // processed. The key comes from b_2.j and the payload from b_2.f; the payload stays
            // null when b_2.f throws.
            if (b_2.h(intent))
            {
                String key = b_2.j(intent);
                Map<String, String> payload = null;
                try
                {
                    payload = b_2.f(intent);
                } catch (NotificationSDKClientException e)
                {
                    // Cannot read payload, ignore.
                }
                
                // When b_2.g is false, the intent goes through the counting logic below; otherwise
                // it is queued with the last flag false and only lowers a positive count.
                if (!b_2.g(intent))
                {
                    // add the new notification to the queue
                    if (notificationCount.get() == 0 && NotificationQueue.getSelected() == null)
                    {
                        NotificationModel notification = NotificationQueue.add(key, payload, true, true);
                        NotificationQueue.setSelected(notification);
                        currentState = 0;
                        AbstractFlowManager.getInstance().updateView(DigipassActivity.this);
                        
                        if (DeviceCapabilities.isPullDownEnabled())
                        {
                            // pull notifications
                            AbstractFlowManager.getInstance().handleStateAction(18);
                        }
                        
                        sendPendingNotifications();
                    } else
                    {
                        // Each later intent uses up one fired notification. Example: with two
                        // fired, the count goes from 2 to 1 on the first arrival and from 1 to 0
                        // on the second. An intent arriving with the count at 0 while a
                        // notification is already selected is not queued.
                        if (notificationCount.get() > 0)
                        {
                            notificationCount.decrementAndGet();
                            NotificationQueue.add(key, payload, true, false);
                        }
                    }
                    
                    // no notification pending
                    if (notificationCount.get() == 0)
                    {
                        // A count back at 0 means the whole batch has arrived. The selected
                        // notification is activated and the flow restarted, and then the selection
                        // is cleared so that the next intent starts a new batch. Without a
                        // selection, the chooser is shown when enabled, posted to the UI thread
                        // because dialogs must be built there.
                        if (NotificationQueue.getSelected() != null)
                        {
                            // run the selected notification
                            NotificationQueue.activate(NotificationQueue
                                .getSelected());
                            
                            resumeAfterNotification();
                            
                            // reset the notification queue
                            NotificationQueue.setSelected(null);
                        } else if (CustomizationManager.getActiveSettings().getNotificationSettings().isChooserEnabled())
                        {
                            // display the notification chooser - switch to the UI thread because
                            // this code is called from a background thread
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showNotificationChooser();
                                }
                            });
                        }
                    }
                } else
                // add acknowledgement to the queue
                {
                    NotificationQueue.add(key, payload, true, false);
                    if (notificationCount.get() > 0)
                    {
                        notificationCount.decrementAndGet();
                    }
                }
            }
        } catch (NotificationSDKClientException e)
        {
            // Notification intent processing failed - ignore
        } catch (ControllerException e)
        {
            // ignored
        }
    }
    
    /**
     * If notifications are waiting in the status bar (only real notifications and not the
     * ranker_group summary), fires the contentIntent of each one of them and cancels them all.
     * Otherwise, marks a notification as pending.
     */
    private void sendPendingNotifications()
    {
        // getActiveNotifications needs API 23 (M); below that nothing is fired and
        // notificationPending stays unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) getApplicationContext()
            .getSystemService(NOTIFICATION_SERVICE);
        StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
        // Notifications are fired oldest first.
        if (notifications != null && notifications.length > 0)
        {
            // sort by post time
            Arrays.sort(notifications, new Comparator<StatusBarNotification>()
            {
                @Override
                public int compare(StatusBarNotification lhs, StatusBarNotification rhs)
                {
                    return (int) (lhs.getPostTime() - rhs.getPostTime());
                }
            });
            // The count is reset, then raised once for each notification that has a content intent
            // and is not the ranker_group summary, and send() is called on each of those.
            // handleNotificationIntent lowers the count as the resulting intents arrive.
            notificationCount.set(0);
            for (int index = 0; index < notifications.length; index++)
            {
                if (notifications[index].getNotification() != null
                    && notifications[index].getNotification().contentIntent != null
                    && !"ranker_group".equals(notifications[index].getTag()))
                {
                    notificationCount.incrementAndGet();
                    try
                    {
                        notifications[index].getNotification().contentIntent.send();
                    } catch (PendingIntent.CanceledException e)
                    {
                        // ignore if the pending intent was cancelled.
                    }
                }
            }
            
            // Cancels all notification from this package.
            notificationManager.cancelAll();
        } else
        {
            // set that we have a notification pending
            notificationPending = true;
        }
    }
    
    /**
     * Displays the Android settings page of the app where the permissions can be reviewed (and granted).
     *
     * @param dialog Not used.
     */
    private void openAppSettings(DialogInterface dialog, int ignored) {
        // Opens the system application-details screen for this package in its own task; the
        // signature matches DialogInterface.OnClickListener so that checkPermissions can pass it
        // in a lambda.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Request code 0 is the one onRequestPermissionsResult checks; the rest of the list is picked
     * up by later checkPermissions calls.
     */
    private void requestPermissionFromDialog(List<String> permissions, DialogInterface dialogInterface, int i) {
        // Request one permission at a time to check which ones are denied to get it on the next attempt
        ActivityCompat.requestPermissions(DigipassActivity.this,
                new String[]{permissions.get(0)}, 0);
    }
    
    /**
     * Starts the AsyncTask responsible for handling the pending intent in the background.
     */
    private void startIntentTask()
    {
        // taskIdle becomes false before the task starts and true at the end of doInBackground;
        // onScreenOff polls it for up to 500 ms.
        taskIdle = false;
        // The flow's launch URI is cleared only when the activity is at state 0, no dialog is
        // showing and the screen is on.
        if (currentState == 0 && dialogShowing == false && screenOff == false)
        {
            AbstractFlowManager.getInstance().setLaunchUri(null);
        }
        try
        {
            // intentHandled is true exactly when doInBackground will take the UriHandler branch
            // for this intent: the intent is non-null, b_2.h is false and b_2.v is false for its
            // data string. showCurrentView reads it to draw a scanner screen as an ordinary page
            // instead of launching the camera. If b_2.h throws, the previous value is kept.
            intentHandled = pendingIntent != null && !b_2.h(pendingIntent)
                && !com.cyvevex.digipass.sdk.utils.utilities.b_2.v(pendingIntent.getDataString());
        } catch (NotificationSDKClientException e)
        {
            // ignored
        }
        // execute receives the intent before pendingIntent is cleared, so the task keeps its own
        // reference and a later onNewIntent can store the next intent. AsyncTask runs its tasks
        // one after another on a single background thread by default.
        intentTask = new IntentTask();
        intentTask.execute(pendingIntent);
        pendingIntent = null;
    }
    
    /**
     * Used by "showCurrentView" to control which buttons are added to the screen.
     * 
     * @param buttons The model containing the specifications for the buttons to display.
     * @param fullWidth If <code>true</code>, the buttons are tracked in the action views.
     * @param parentView The parent layout of the buttons.
     */
    private void addButtons(List<ActionButton> buttons, boolean fullWidth,
        LinearLayout parentView, TextStyle style)
    {
        // A null list adds nothing. A non-null list always adds the row, and null or hidden
        // entries in it are skipped.
        if (buttons != null)
        {
            // Add a row to hold the (potential) buttons.
            LinearLayout rowLayout = UiFactory.createRow(this);
            parentView.addView(rowLayout);
            
            for (ActionButton actionButton : buttons)
            {
                if (actionButton != null && !actionButton.isHidden())
                {
                    Button button = UiFactory.createButton(this, actionButton.getActionId(), actionButton
                        .getLabel().getText(), DEFAULT_BUTTON_STYLE, style);
                    rowLayout.addView(button);
                    // The flow manager instance is cast to View.OnClickListener and shared by
                    // every button, so that instance must implement the interface.
                    button.setOnClickListener((View.OnClickListener) AbstractFlowManager.getInstance());
                    if (fullWidth)
                    {
                        actionViews.add(button);
                    }
                }
            }
        }
    }
    
    /**
     * Used by "showCurrentView" to control which fields are added to the layout.
     * 
     * @param items The model containing the specifications for the elements to display.
     * @param fullWidth If <code>true</code>, the created views are tracked in the action views.
     * @param verticalLayout The vertical parent layout of the fields.
     * @throws ControllerException If an image cannot be loaded.
     */
    private void addFields(List<ScreenItem> items, boolean fullWidth,
        LinearLayout verticalLayout, TextStyle buttonStyle, TextStyle inputStyle)
        throws ControllerException
    {
        // A null list adds nothing. Each item is matched by type in a fixed order and becomes one
        // or more views appended to verticalLayout; an item of any other type is skipped.
        if (items != null)
        {
            // Add all label/value pairs.
            ArrayList<ScreenItem> elements = new ArrayList<ScreenItem>(items.size());
            // The loop below builds the views from this snapshot rather than from the model's own
            // list.
            for (ScreenItem element : items)
            {
                elements.add(element);
            }
            
            for (ScreenItem screenElement : elements)
            {
                if (screenElement instanceof InputField)
                {
                    InputField inputField = (InputField) screenElement;
                    EditText inputElement = UiFactory.addInputField(this, inputField,
                        verticalLayout, fullWidth, actionViews, inputStyle);
                    // Registering the EditText under its input id lets getInputValue read the
                    // typed text later; clearViews empties it and drops the entry when the next
                    // screen is launched.
                    inputViews.put(inputField.getInputId(), inputElement);
                } else
                // Case 2
                if (screenElement instanceof FieldItem)
                {
                    // Label and value related information are stored on a single line.
                    FieldItem labelValue = (FieldItem) screenElement;
                    // Create the label.
                    TextView valueLabel = UiFactory.createTextView(this, labelValue.getLabel().getText(),
                        labelValue.getLabel().getStyle(), null);
                    ViewHelper.setLabelTag(valueLabel, labelValue.getLabelTag());
                    verticalLayout.addView(valueLabel);
                    
                    // Create the value
                    TextView value = UiFactory.createTextView(this, labelValue.getValue().getText(),
                        labelValue.getValue().getStyle(), null);
                    ViewHelper.setValueTag(value, labelValue.getValueTag());
                    // Each label/value pair is two stacked text views, and 12 units scaled by
                    // LayoutBuilder.scaleToScreen are added below the value to separate entries.
                    verticalLayout.addView(value);
                    
                    // Add a custom padding below to space out entries a little.
                    value.setPadding(value.getPaddingLeft(), value.getPaddingTop(),
                        value.getPaddingRight(),
                        value.getPaddingBottom() + LayoutBuilder.scaleToScreen(12));
                } else
                // Case 3
                if (screenElement instanceof ListItem)
                {
                    ListItem listItem = (ListItem) screenElement;
                    
                    // A header-icon item is not placed on the page. It configures the
                    // header_settings button in the header inflated earlier; it is the same item
                    // that reserved title padding in showCurrentView.
                    if (listItem.isHeaderIcon())
                    {
                        ImageButton button = (ImageButton) findViewById(R.id.header_settings);
                        BitmapDrawable icon = createNotificationDrawable(listItem);
                        button.setContentDescription(listItem.getContent().getText());
                        UiFactory.bindImageButton(button, listItem, icon);
                    } else
                    {
                        UiFactory.addDataTable(listItem, verticalLayout, currentState,
                            displayMetrics, currentView.hasCountdown(), fullWidth, actionViews);
                    }
                } else
                // Case 4
                if (screenElement instanceof TextPair)
                {
                    UiFactory.addTextPair(this, (TextPair) screenElement, verticalLayout,
                        fullWidth, actionViews);
                } else
                // Case 5
                if (screenElement instanceof SectionItem)
                {
                    UiFactory.addSection(this, (SectionItem) screenElement,
                        verticalLayout, fullWidth, actionViews);
                } else
                // Case 6
                if (screenElement instanceof TimerItem)
                {
                    TimerItem timerItem = (TimerItem) screenElement;
                    // The shared ProgressTimer is reset and restarted for every TimerItem drawn;
                    // for example, a 30-second item starts it with 30000 ms. The inflated bar is
                    // kept in progressBar, which tells launchView to start ProgressUpdater; with
                    // several TimerItems only the last bar is tracked.
                    ProgressTimer.getInstance().reset();
                    // Get the length of the progress timer in milliseconds.
                    int timeoutMs = timerItem.getDurationSeconds() * 1000;
                    ProgressTimer.getInstance().start(timeoutMs);
                    LayoutInflater inflater = LayoutInflater.from(this);
                    
                    progressBar = (ProgressBar) inflater.inflate(R.layout.progressbar, null);
                    
                    LayoutBuilder.addProgressRow(progressBar, timerItem, verticalLayout, timeoutMs,
                        fullWidth, actionViews);
                } else
                // Case 7
                if (screenElement instanceof DateTimeItem)
                {
                    DateTimeItem dateTimeItem = (DateTimeItem) screenElement;
                    // Add a DatePicker for the date and a TimePicker for the time.
                    if (DateTimeInputView.getTmpCalendar() != null)
                    {
                        // A saved temporary calendar restores the last picked date and time when
                        // the screen is drawn again; otherwise null is passed.
                        dateTimeInput = DateTimeInputView.create(dateTimeItem,
                            DateTimeInputView.getTmpCalendar(),
                            verticalLayout);
                    } else
                    {
                        dateTimeInput = DateTimeInputView.create(dateTimeItem, null,
                            verticalLayout);
                    }
                    // Re-initialising the date picker with its own current values only attaches
                    // the change listener. Each listener rebuilds a GMT calendar from both pickers
                    // and saves it as the temporary calendar, so the latest choice survives a
                    // redraw. Months are zero-based in both DatePicker and Calendar, so they pass
                    // through unchanged.
                    DateTimeInputView.getDatePicker().init(DateTimeInputView.getDatePicker().getYear(),
                        DateTimeInputView.getDatePicker().getMonth(),
                        DateTimeInputView.getDatePicker().getDayOfMonth(), new DatePicker.OnDateChangedListener()
                        {
                            @SuppressLint("NewApi")
                            @Override
                            public void
                                onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                            {
                                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                                TimePicker timePicker = DateTimeInputView.getTimePicker();
                                int hour;
                                int minute;
                                // TimePicker.getHour and getMinute exist from API 23; lower levels
                                // use the deprecated getCurrentHour and getCurrentMinute.
                                if (Build.VERSION.SDK_INT < 23)
                                {
                                    hour = timePicker.getCurrentHour();
                                    minute = timePicker.getCurrentMinute();
                                } else
                                {
                                    hour = timePicker.getHour();
                                    minute = timePicker.getMinute();
                                }
                                calendar.set(year, monthOfYear, dayOfMonth, hour, minute);
                                DateTimeInputView.setTmpCalendar(calendar);
                            }
                        });
                    DateTimeInputView.getTimePicker().setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
                    {
                        @Override
                        public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
                        {
                            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                            calendar.set(DateTimeInputView.getDatePicker().getYear(),
                                DateTimeInputView.getDatePicker().getMonth(),
                                DateTimeInputView.getDatePicker().getDayOfMonth(), hourOfDay,
                                minute);
                            DateTimeInputView.setTmpCalendar(calendar);
                        }
                    });
                    
                    // Registered under its input id so that getInputValue can read the chosen time
                    // once; that read removes the entry and resets DateTimeInputView.
                    inputViews.put(dateTimeItem.getInputId(), dateTimeInput);
                } else
                // Case 8
                if (screenElement instanceof TextItem)
                {
                    TextView otpView = UiFactory.createOtpView((TextItem) screenElement);
                    if (fullWidth)
                    {
                        actionViews.add(otpView);
                    }
                    verticalLayout.addView(otpView);
                } else
                // Case 9
                if (screenElement instanceof SeparatorItem)
                {
                    UiFactory.addSeparator(((SeparatorItem) screenElement).getContent(),
                        verticalLayout, currentState, currentView.hasCountdown(), fullWidth,
                        actionViews);
                } else
                // Case 10
                if (screenElement instanceof ActionPair)
                {
                    // Buttons inside a pair get buttonStyle, the same style as the screen's bottom
                    // button row.
                    UiFactory.addButtonRow(this, (ActionPair) screenElement,
                        verticalLayout, fullWidth, actionViews, buttonStyle);
                }
            }
        }
    }
    
    /**
     * Will show the user the list of notifications he can currently choose from.
     */
    private void showNotificationChooser()
    {
        // Lists the notifications currently held in the registry. A single entry resumes the flow
        // at once without a dialog; more than one entry, or more than one fired notification still
        // outstanding, opens a chooser.
        final ArrayList<NotificationModel> notifications = AppContext
            .getInstance().getRegistry().getNotifications().getNotifications();
        if (notifications.size() == 1)
        {
            // Handle the only notification immediately.
            resumeAfterNotification();
        } else if (notifications.size() > 1 || notificationCount.get() > 1)
        {
            // Display the available notifications in a familiar format
            AlertDialog.Builder builder = new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
            builder.setTitle(CustomizationManager.getActiveSettings().getNotificationSettings().getChooserTitle());
            
            // Populate a list of the labels of the notifications
            final String[] labels = new String[notifications.size()];
            for (int index = 0; index < notifications
                .size(); index++)
            {
                labels[index] = notifications.get(index).getLabel();
            }
            // Reverse the array to display more recent notifications first.
            Collections.reverse(Arrays.asList(labels));
            // Labels are shown newest first, so a tap at position which maps back to index
            // labels.length - 1 - which. Example: notifications A, B and C are shown as C, B, A,
            // and tapping the first row gives 3 - 1 - 0 = 2, which is C.
            builder.setItems(labels, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        // Reverse the order again (due to the previous note)
                        NotificationQueue.activate(notifications.get(labels.length
                            - 1 - which));
                        resumeAfterNotification();
                    } catch (ControllerException e)
                    {
                        // A failed activation is only printed, and the flow is not resumed.
                        e.printStackTrace();
                    }
                }
            });
            
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
    
    /**
     * Restarts the current flow after a notification was selected.
     */
    private void resumeAfterNotification()
    {
        // Called from the UI thread (through the chooser) and from the IntentTask thread.
        // notificationPending is cleared here so that a later launchView does not open the chooser
        // again for the notification just taken.
        AbstractFlowManager.getInstance().endSession(false);
        AbstractFlowManager.getInstance().updateView(DigipassActivity.this);
        NotificationQueue.setPending(true);
        notificationPending = false;
        AbstractFlowManager.getInstance().handleStateAction(802);
    }
    
    /**
     * The current activity is reset to the initial state and the splash screen is displayed again.
     * 
     * @param afterError Passed to the flow manager when resetting it.
     */
    private void resetActivity(final boolean afterError)
    {
        // The model side is reset on the calling thread. With currentView null and the history
        // cleared, launchPreviousView has nothing to go back to and the next onResume starts an
        // IntentTask. Clearing scannerPending keeps an old scanner launch from changing what
        // onResume does.
        AppLogger.log(this, "resetActivity");
        AbstractFlowManager.getInstance().endSession(afterError);
        currentView = null;
        viewHistory.clear();
        scannerPending = false;
        // View changes are posted with runOnUiThread so that resetActivity may be called from any
        // thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    clearViews();
                    rootLayout.removeAllViews();
                    String splashscreenImage = AbstractStaticProperties.getProperty("splashscreenImage");
                    // The splash image path is "images/" followed by the splashscreenImage
                    // property, as in onCreate.
                    UiFactory.showSplashScreen(DigipassActivity.this, rootLayout, "images/" + splashscreenImage);
                } catch (Exception initialException)
                {
                    AppLogger.logException(initialException);
                }
            }
        });
    }
    
    /**
     * Waits for the settings to be available, then either closes the app or resets the activity, depending on the
     * settings.
     */
    private void waitAndFinish()
    {
        try
        {
            // Wait for the settings to be read
            int count = 0;
            // Polls up to 10 times at 100 ms, about one second in total. If the settings are still
            // null afterwards, the call below throws a NullPointerException and the catch finishes
            // the app instead.
            while (CustomizationManager.getActiveSettings() == null && count < 10)
            {
                Thread.sleep(100);
                count++;
            }
            
            // With exitOnError false, the activity is reset to the splash screen with afterError
            // true; otherwise finish ends the process.
            if (CustomizationManager.getActiveSettings().getSettings().isExitOnError() == false)
            {
                resetActivity(true);
            } else
            {
                finish();
            }
        } catch (Exception initialException)
        {
            finish();
        }
    }
    
    /**
     * Can be used to clear all visible viewfields, button fields etc.
     */
    private void clearViews()
    {
        // Tries to close the keyboard if one is currently displayed for the previous view.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Hides the keyboard of the focused view so that it does not stay open over the next
        // screen.
        if (getCurrentFocus() != null)
        {
            inputManager.hideSoftInputFromWindow(
                getCurrentFocus().getWindowToken(), 0);
        }
        
        // Clear any pending inputs and text that could be on the screen.
        for (int index = 0; index < inputViews.size(); index++)
        {
            // Only EditText contents are wiped before the map is cleared; date-time views and
            // stored strings, such as a scan result under id 12, are just dropped.
            final Object obj = inputViews.get(inputViews.keyAt(index));
            if (obj instanceof EditText)
            {
                ((EditText) obj).getText().clear();
            }
        }
        inputViews.clear();
        menuItems.clear();
        // The cached menu is emptied and closed; onPrepareOptionsMenu fills it again from
        // menuItems.
        if (optionsMenu != null)
        {
            optionsMenu.clear();
            optionsMenu.close();
        }
        
        // The previous screen's countdown is stopped and dropped; launchView creates a new one
        // when the next screen has a countdown.
        if (pendingCountdown != null)
        {
            pendingCountdown.stop();
            pendingCountdown = null;
        }
        
        // Removing the queued ProgressUpdater and stopping the shared timer ends the previous
        // progress display. Resetting progressBar to null keeps launchView from restarting the
        // updater unless the new screen draws a TimerItem.
        if (progressBar != null)
        {
            // Stop the progress bar if currently active.
            handler.removeCallbacks(progressUpdater);
            ProgressTimer.getInstance().stop();
            progressBar = null;
        }
        
        // Open alert and progress dialogs are dismissed together with the screen.
        if (alertDialog != null && alertDialog.isShowing())
        {
            alertDialog.dismiss();
        }
        
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }
    
    /**
     * This block of code is only used for the EULA state. It reads the EULA file and displays it in a text view with
     * an accept and a cancel button.
     * 
     * @param modelView
     * @param eulaContent
     * @throws ControllerException
     */
    @SuppressLint("NewApi")
	public void showEula(ScreenBuilder modelView, EulaContent eulaContent)
        throws ControllerException
    {
        try
        {
            // Inflated into rootLayout after the header, so the EULA page sits below the title.
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.eula, rootLayout);
            
            // Set background image
            RelativeLayout parent = (RelativeLayout) findViewById(R.id.eula_container);
            // The colour is applied only when the model gives one; the background image is loaded
            // either way.
            if (modelView.getBackgroundColor() != null)
            {
                LayoutBuilder.setBackgroundFromColor(modelView.getBackgroundColor(), parent);
            }

            BitmapDrawable background = LayoutBuilder.loadImage(modelView.getBackgroundImage());
            BackgroundImageDrawable backgroundImageDrawable = new BackgroundImageDrawable(parent, background, modelView.getBackgroundMode());
            // View.setBackground exists from API 16; lower levels use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < 16)
            {
                parent.setBackgroundDrawable(backgroundImageDrawable);
            } else
            {
                parent.setBackground(backgroundImageDrawable);
            }
            
            ViewHelper.setScreenTag(parent, modelView.getStateId());
            
            TextView eula = (TextView) parent.findViewById(R.id.eula_text);
            // read the file from the assets
            String eulaText = readEulaText(eulaContent.getFileName());
            String chunk;
            
            // Append the text in chunks of at most 4096 characters, cut at the last line break
            while (eulaText.length() > 0)
            {
                // Example: for 10000 characters whose last newline within the first 4096 is at
                // index 4000, the first chunk is the 4000 characters before it, and 4001
                // characters are consumed, which drops the newline. With no newline in those 4096
                // characters, all 4096 are appended and consumed. The final piece of fewer than
                // 4096 is appended whole. A newline at index 0 gives an empty chunk and consumes
                // one character, so the loop always advances.
                int position = -1;
                // Take one chunk of the eula text.
                int textLimit = eulaText.length() > 4096 ? 4096
                    : eulaText.length();
                chunk = eulaText.substring(0, textLimit);
                if (textLimit == 4096)
                {
                    position = chunk.lastIndexOf("\n");
                    if (position != -1)
                    {
                        chunk = chunk.substring(0, position);
                    }
                }
                eula.append(chunk);
                if (position != -1)
                {
                    // The chunk was cut at a line break: this skips the newline character.
                    eulaText = eulaText
                        .substring(chunk.length() + 1);
                } else
                {
                    eulaText = eulaText.substring(chunk.length());
                }
            }
            
            // Text
            TextStyle textStyle = eulaContent.getTextStyle();
            UiFactory.applyTextStyle(this, eula, textStyle, null);
            // The loop reads exactly the first two buttons of the model, so a EULA screen must
            // define at least two. The button whose action id is 17 is wired to the OK view and
            // sends 17; any other is wired to the cancel view and sends 0, whatever its own id.
            for (int i = 0; i < 2; i++)
            {
                ActionButton actionButton = modelView.getButtons().get(i);
                Button eulaButton;
                if (actionButton.getActionId() == 17)
                {
                    eulaButton = (Button) parent.findViewById(R.id.command_ok);
                    ViewHelper.setButtonTag(eulaButton, actionButton.getActionId());
                    eulaButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            AbstractFlowManager.getInstance().handleStateAction(17);
                        }
                    });
                } else
                {
                    eulaButton = (Button) parent.findViewById(R.id.command_cancel);
                    ViewHelper.setButtonTag(eulaButton, actionButton.getActionId());
                    eulaButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            AbstractFlowManager.getInstance().handleStateAction(0);
                        }
                    });
                }
                eulaButton.setText(actionButton.getLabel().getText());
                
                if (modelView.getButtonStyle() != null)
                {
                    UiFactory.applyTextStyle(this, eulaButton, modelView.getButtonStyle(), null);
                }
            }
        } catch (Exception initialException)
        {
            // Any failure, including a missing file, reaches the caller of showCurrentView as a
            // single ControllerException.
            throw new ControllerException("Error while displaying EULA content.", initialException);
        }
    }
    
    /**
     * Shows a list popup on the UI thread and waits until it is displayed.
     */
    @Override
    public void showPopup(final PopupModel popup)
    {
        // The lock, the condition and the one-element flag let the calling thread wait until the
        // UI thread has built the dialog; the flag is an array so that the anonymous Runnable can
        // set it.
        final Lock completionLock = new ReentrantLock();
        final Condition conditionVar = completionLock.newCondition();
        final Boolean[] completionFlag = new Boolean[] {
            false
        };
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    AppLogger.log(this, "Creating alert dialog with populist model: " + popup.getName());
                    // The runnable holds the lock while it builds the dialog. In finally it sets
                    // the flag, signals and unlocks, so the waiting caller is released even if
                    // building fails.
                    completionLock.lock();
                    
                    AlertDialog.Builder builder = UiFactory.createTitledDialog(DigipassActivity.this, popup);
                    final Hashtable<Integer, Integer> actions = new Hashtable<Integer, Integer>();
                    int size = popup.getOptions().size();
                    CharSequence[] labels = new CharSequence[size];
                    for (int index = 0; index < size; index++)
                    {
                        PopupModel.Option option = popup.getOptions().get(index);
                        labels[index] = option.getLabel();
                        // actions maps each list position to its option's action id, so a tap at
                        // position which sends that action to the flow manager and marks the
                        // dialog as closed.
                        actions.put(index, option.getActionId());
                    }
                    builder.setItems(labels, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            AbstractFlowManager.getInstance().handleAction(actions.get(which));
                            dialogShowing = false;
                        }
                    });
                    alertDialog = builder.show();
                    ViewHelper.setListTag(alertDialog.getListView(), popup.getListTag());
                    for (int index = 0; index < size; index++)
                    {
                        ViewHelper.setButtonTag(alertDialog.getButton(index),
                            popup.getOptions().get(index).getActionId());
                    }
                    dialogShowing = true;
                } catch (Exception initialException)
                {
                    AppLogger.logException(initialException);
                } finally
                {
                    completionFlag[0] = true;
                    conditionVar.signal();
                    completionLock.unlock();
                }
            }
        });
        // The caller then waits on the condition. The loop re-checks the flag, so a signal sent
        // before the caller reaches await is not missed and spurious wakeups are ignored. When
        // called on the UI thread itself, runOnUiThread runs the runnable immediately, the flag is
        // already true and no wait happens.
        completionLock.lock();
        try
        {
            while (!completionFlag[0])
            {
                conditionVar.await();
            }
        } catch (InterruptedException e)
        {
            // Keep going if the thread is interrupted.
        } finally
        {
            completionLock.unlock();
        }
    }
    
    /**
     * Called when the screen goes off or the app is left: waits briefly for the intent task, then either finishes the
     * activity or, while the scanner is pending, only clears the views.
     */
    protected void onScreenOff()
    {
        try
        {
            // Gives a running IntentTask up to five polls of 100 ms, half a second, to finish.
            // While the scanner activity is open only this screen's views are cleared, so
            // onActivityResult can still handle the scan; otherwise waitAndFinish resets or ends
            // the app.
            int count = 0;
            while (!taskIdle && count < 5)
            {
                Thread.sleep(100);
                count++;
            }
            if (!scannerPending)
            {
                waitAndFinish();
            } else
            {
                clearViews();
            }
        } catch (Exception initialException)
        {
            AppLogger.logException(initialException);
        }
    }
    
    /**
     * Registered in code in onCreate and removed in onDestroy; screen on and off broadcasts are
     * only delivered to receivers registered this way. A screen-off sets screenOff, which stops
     * onResume from firing status-bar notifications and stops startIntentTask from clearing the
     * launch URI.
     */
    public class ScreenStateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            AppLogger.log(this, "BroadcastReceiver.onReceive");
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
            {
                screenOff = true;
                AppLogger.log(this, "ACTION_SCREEN_OFF");
                onScreenOff();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
            {
                AppLogger.log(this, "ACTION_SCREEN_ON");
            }
        }
    }
    
    /**
     * Refreshes the progress bar from the progress timer. When the remaining time drops to the update interval or
     * below, the timeout state action is sent to the flow manager.
     */
    private class ProgressUpdater implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                // Runs on the main thread through handler. When the progress is at most
                // progressIntervalMs (50 by default), action 29 is sent and the updater stops
                // rescheduling itself; otherwise it runs again after that interval. Example: a
                // 30000 ms timer is redrawn about every 50 ms, roughly 600 times.
                progressBar.setProgress((int) ProgressTimer.getInstance().getRemaining());
                
                if (progressBar.getProgress() <= progressIntervalMs)
                {
                    AbstractFlowManager.getInstance().handleStateAction(29);
                } else
                {
                    handler.postDelayed(this, progressIntervalMs);
                }
            } catch (Exception initialException)
            {
                AppLogger.logException(initialException);
            }
        }
    }
    
    /**
     * Will handle any intent (notification, URI, etc.) in a background thread
     */
    private class IntentTask extends AsyncTask<Intent, Void, Void>
    {
        @Override
        protected Void doInBackground(Intent... params)
        {
            try
            {
                // Runs off the main thread. When b_2.h holds, the intent goes to
                // handleNotificationIntent. Otherwise the state is reset to 0 and the view
                // refreshed; a data string for which b_2.v is false is passed to UriHandler, and
                // any other case sends action 18.
                Intent intent = params[0];
                if (b_2.h(intent))
                {
                    // main complex notification flow
                    handleNotificationIntent(intent);
                } else
                {
                    currentState = 0;
                    AbstractFlowManager.getInstance().updateView(DigipassActivity.this);
                    String receivedURI = null;
                    if (intent != null)
                    {
                        receivedURI = intent.getDataString();
                    }
                    if (!com.cyvevex.digipass.sdk.utils.utilities.b_2.v(receivedURI))
                    {
                        UriHandler.handle(receivedURI);
                    } else
                    {
                        AbstractFlowManager.getInstance().handleStateAction(18);
                    }
                }
            } catch (NotificationSDKClientException e)
            {
                // ignored
            } catch (Exception initialException)
            {
                AppLogger.logException(initialException);
            }
            // Also reached after every caught exception, so the wait in onScreenOff ends.
            taskIdle = true;
            return null;
        }
    }
    
    /**
     * Returns the current value of the input with the given id, or <code>null</code> if there is none.
     * 
     * @param inputId The id of the input.
     */
    @Override
    public String getInputValue(int inputId)
    {
        AppLogger.log(this, "Getting input value for id: " + inputId);
        try
        {
            // With the default of get(inputId, null), an unknown id returns null. EditText and
            // string entries can be read repeatedly. A DateTimeInputView can be read only once,
            // because its entry is removed and the static picker state reset, so a second call
            // returns null.
            final Object obj = inputViews.get(inputId, null);
            if (obj == null)
            {
                // nothing to get
            } else if (obj instanceof EditText)
            {
                return ((EditText) obj).getText().toString();
            } else if (obj instanceof DateTimeInputView)
            {
                DateTimeInputView dateTimeInput = (DateTimeInputView) obj;
                long value = dateTimeInput.getTimeLong();
                inputViews.remove(inputId);
                DateTimeInputView.reset();
                return Long.toString(value);
            } else if (obj instanceof String)
            {
                return (String) obj;
            }
        } catch (Exception initialException)
        {
            AppLogger.logException(initialException);
        }
        return null;
    }
    
    /**
     * Removes the progress dialog from the screen and resets <code>dialogShowing</code> to false.
     */
    @Override
    public void dismissProgressDialog()
    {
        try
        {
            AppLogger.log(this, "Dismissing alert dialog");
            // dialogShowing is reset only when a progress dialog existed; ordinary alerts reset it
            // through their own listeners.
            if (progressDialog != null)
            {
                progressDialog.dismiss();
                progressDialog = null;
                dialogShowing = false;
            }
        } catch (Exception initialException)
        {
            AppLogger.logException(initialException);
        }
    }
    
    /**
     * Reads the text content of the EULA file specified by <b>fileName</b>.
     * 
     * @param fileName The name of the file that is to be read.
     * @return The contents of the file.
     */
    public String readEulaText(String fileName)
        throws ControllerException, IOException
    {
        InputStream input = null;
        try
        {
            // EULA files are read from the eula/ folder of the assets. Bytes are copied one at a
            // time and turned into a String with the platform default charset, which is UTF-8 on
            // Android.
            input = DPMobileApplication.getAssetManager().open("eula/" + fileName);
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            for (int next = input.read(); next != -1; next = input.read())
            {
                bs.write(next);
            }
            return bs.toString();
        } catch (Resources.NotFoundException e)
        {
            // Errors from opening and reading are wrapped in ControllerException, so the
            // IOException declared on the method can only come from close() in finally.
            throw new ControllerException("The specified EULA file was not found.", e);
        } catch (IOException e)
        {
            throw new ControllerException("Unable to read EULA file. Process has been stopped.", e);
        } finally
        {
            if (input != null)
            {
                input.close();
            }
        }
    }
    
    @Override
    public void setCurrentState(int state)
    {
        // Lets the flow override the state without launching a screen; getCurrentStateValue may
        // then report this value.
        currentState = state;
    }
    
    @Override
    public int getCurrentStateValue()
    {
        // Reports currentState unless a screen is shown, the flow has a current action and the two
        // values differ; then the screen's own id wins. Example: IntentTask sets currentState to 0
        // while a screen with id 5 is shown; 5 is returned while an action runs, and 0 when there
        // is none.
        if (currentView == null || currentState == currentView.getStateId()
            || AbstractFlowManager.getInstance().getCurrentAction() == null)
        {
            return currentState;
        }
        return currentView.getStateId();
    }
    
    @Override
    public void notifyScannerCancelled()
    {
        try
        {
            // Action 20 is sent only when no dialog is showing, so a cancelled scan does not move
            // the flow on behind an open alert.
            if (dialogShowing == false)
            {
                // move to the next state in the flow.
                AbstractFlowManager.getInstance().handleStateAction(20);
            }
        } catch (Exception initialException)
        {
            AppLogger.logException(initialException);
        }
    }
    
    @Override
    public void finish()
    {
        // After the normal finish, the whole process is killed, so code after a call to finish
        // does not run and static state such as lockedOrientation starts fresh at the next launch.
        super.finish();
        
        try
        {
            AppLogger.log(this, "finish");
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception initialException)
        {
            AppLogger.logException(initialException);
        }
    }
    
    /**
     * The flow manager is closed and the app is shut down.
     */
    @Override
    public void closeView()
    {
        try
        {
            AppLogger.log(this, "Closing view");
            // The session is reset before finish because finish kills the process.
            AbstractFlowManager.getInstance().resetSession();
            finish();
        } catch (Exception initialException)
        {
            AppLogger.logException(initialException);
        }
    }
    
    @Override
    public void updateViewText(String textValue)
    {
        if (currentView != null)
        {
            // The text is changed on the model and the same screen object launched again, which
            // redraws it without adding a history entry.
            currentView.updateText(textValue);
            launchView(currentView);
        }
    }
    
    /**
     * Displays the given view on the UI thread, starts its progress updates and countdown if needed, and shows the
     * notification chooser if a notification is pending.
     * 
     * @param modelView Contains all information needed to construct the view.
     */
    @Override
    public void launchView(final ScreenBuilder modelView)
    {
        AppLogger.log(this, "Launching view: " + modelView.getTitle());
        
        // A relaunch of the same screen (text update, resume) is not a new step in the history.
        if (currentView != null && modelView != currentView)
        {
            viewHistory.add(currentView);
        }
        // currentView is set on the calling thread, and the runnable reads the field when it runs.
        // If launchView is called twice before the UI thread runs it, both runs draw the newest
        // screen.
        currentView = modelView;
        
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (currentView != null)
                    {
                        // clearViews must run first: it stops the old timer and countdown and
                        // empties inputViews before showCurrentView registers the new inputs.
                        clearViews();
                        showCurrentView();
                        // progressBar is non-null only if showCurrentView has just drawn a
                        // TimerItem, because clearViews reset it; the first update comes after one
                        // interval.
                        if (progressBar != null)
                        {
                            handler.postDelayed(progressUpdater, progressIntervalMs);
                        }
                        
                        if (currentView.hasCountdown())
                        {
                            // A new CountdownTimer is created on each launch, with this activity
                            // as both context and callback; clearViews stops it when the next
                            // screen is launched.
                            pendingCountdown = new CountdownTimer(DigipassActivity.this,
                                DigipassActivity.this);
                            pendingCountdown.start();
                        }
                    }
                    
                    // show the notification chooser
                    if (notificationPending
                        && CustomizationManager.getActiveSettings().getNotificationSettings().isChooserEnabled())
                    {
                        // reset the notification pending state
                        notificationPending = false;
                        // The chooser waits for a screen launch when notifications were marked
                        // pending, and it opens only when the settings enable it.
                        showNotificationChooser();
                    }
                } catch (Exception initialException)
                {
                    AppLogger.logException(initialException);
                }
            }
        });
    }
    
    /**
     * Shows again the screen that was shown before the current one, the flow staying where it is.
     * Nothing happens when no earlier screen is known.
     */
    @Override
    public void launchPreviousView()
    {
        if (!viewHistory.isEmpty())
        {
            // Popping the last entry and clearing currentView makes launchView redraw the older
            // screen without pushing the one being left, so repeated calls go back one screen at a
            // time.
            ScreenBuilder previous = viewHistory.remove(viewHistory.size() - 1);
            // launchView must not push the screen being left.
            currentView = null;
            launchView(previous);
        }
    }
    
    /**
     * Displays an alert, or a progress dialog when the model asks for one, on the UI thread and waits until it is
     * displayed.
     */
    @Override
    public void showAlertDialog(final AlertModel alert)
    {
        // Uses the same lock-and-flag handshake as showPopup, so the caller returns only once the
        // dialog is on screen.
        final Lock completionLock = new ReentrantLock();
        final Condition conditionVar = completionLock.newCondition();
        final Boolean[] completionFlag = new Boolean[] {
            false
        };
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    AppLogger.log(this, "Creating alert dialog: " + alert.getMessage());
                    completionLock.lock();
                    
                    // A progress model opens an indeterminate ProgressDialog that the user cannot
                    // cancel; only dismissProgressDialog or clearViews removes it.
                    if (alert.isProgress())
                    {
                        // Show progress dialogue but do not change the state
                        progressDialog = ProgressDialog.show(DigipassActivity.this, null,
                            alert.getMessage(), true, false);
                        dialogShowing = true;
                    } else
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(DigipassActivity.this);
                        StringBuffer message = new StringBuffer().append(alert.getMessage());
                        alert.getDetails();
                        builder.setMessage(message.toString());
                        
                        // The alert has no buttons, so it closes through cancellation, which runs
                        // this listener. A fatal alert ends the process. Otherwise cancelPending
                        // decides between action 0, used after a scanner error, and handleBack.
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                try
                                {
                                    if (alert.isFatal())
                                    {
                                        finish();
                                    } else
                                    {
                                        if (cancelPending)
                                        {
                                            AbstractFlowManager.getInstance().handleStateAction(0);
                                            cancelPending = false;
                                        } else
                                        {
                                            AbstractFlowManager.getInstance().handleBack();
                                        }
                                    }
                                    dialogShowing = false;
                                } catch (Exception initialException)
                                {
                                    AppLogger.logException(initialException);
                                }
                            }
                        });
                        
                        alertDialog = builder.show();
                        // The message view gets accessibility focus so that a screen reader reads
                        // it first, and it receives the tag from the model.
                        View messageView = alertDialog.findViewById(android.R.id.message);
                        messageView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                        ViewHelper.setMessageTag(messageView, alert.getMessageTag());
                        
                        dialogShowing = true;
                    }
                } catch (Exception initialException)
                {
                    AppLogger.logException(initialException);
                } finally
                {
                    completionFlag[0] = true;
                    conditionVar.signal();
                    completionLock.unlock();
                }
            }
        });
        completionLock.lock();
        try
        {
            while (!completionFlag[0])
            {
                conditionVar.await();
            }
        } catch (InterruptedException e)
        {
            // Keep going if the thread is interrupted.
        } finally
        {
            completionLock.unlock();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            AppLogger.log(this, "onActivityResult");
            
            // cancelPending is cleared for every result and set again only in the scanner error
            // case.
            cancelPending = false;
            
            // Only request code 0, the scanner started by showCurrentView, is handled; all other
            // results are ignored.
            if (requestCode == 0)
            {
                AppLogger.log(this, "Receiving Image scan result: " + resultCode);
                switch (resultCode)
                {
                    case Activity.RESULT_OK:
                        String result = data.getStringExtra("output_result");
                        
                        // The scanned text goes under input id 12. The returned code type goes
                        // under id 15, mapped 1 to 0, 2 to 1 and anything else to 0; both are
                        // stored as strings read through getInputValue. Example: output_code_type
                        // 2 stores "1".
                        inputViews.put(12, result);
                        
                        int suggestionValue;
                        switch (data.getIntExtra("output_code_type", 0))
                        {
                            case 1:
                                suggestionValue = 0;
                                break;
                            case 2:
                                suggestionValue = 1;
                                break;
                            default:
                                suggestionValue = 0;
                        }
                        // Action 17 is posted through AndroidFlowManager.postStateAction, so the
                        // flow manager instance must be of that class for the cast to succeed.
                        inputViews.put(15, String.valueOf(suggestionValue));
                        
                        // Start processing the scanned value
                        ((com.cyvevex.digipass.mobile.android.core.AndroidFlowManager) AbstractFlowManager.getInstance()).postStateAction(17);
                        break;
                    case Activity.RESULT_CANCELED:
                        // NO RESULT
                        AbstractFlowManager.getInstance().handleStateAction(0);
                        break;
                    // Result code 2 carries a QRCodeScannerSDKException whose error code replaces
                    // %_ErrorCode_% in the InternalError label. Example: a label "Error
                    // %_ErrorCode_%" with code 42 becomes "Error 42". With cancelPending set,
                    // cancelling that alert sends action 0.
                    case 2:
                        // ERROR
                        QRCodeScannerSDKException e = (QRCodeScannerSDKException) data
                            .getSerializableExtra("output_exception");
                        
                        String errorMessage = PlaceholderUtils
                            .replace(CustomizationManager.getActiveSettings().getSettings().getLabel(
                                "InternalError").getText(), "%_ErrorCode_%",
                                Integer.toString(e.getErrorCode()));
                        ControllerException exception = new ControllerException(errorMessage, e);
                        
                        cancelPending = true;
                        showAlertDialog(new AlertModel(exception));
                        break;
                    // Result code 3 leads to waitAndFinish, which resets or ends the app depending
                    // on the exitOnError setting.
                    case 3:
                        waitAndFinish();
                        break;
                }
            }
        } catch (Exception initialException)
        {
            AppLogger.logException(initialException);
        }
    }
    
    /**
     * The back button sends a cancel action to the flow manager.
     */
    @Override
    public void onBackPressed()
    {
        // super.onBackPressed is never called, so the back key never finishes the activity by
        // itself; the flow decides through action 0. screenOff is cleared here.
        screenOff = false;
        try
        {
            AppLogger.log(this, "onBackPressed");
            // Leaving state 22 with back discards the date picker's saved values, so the next date
            // screen does not show them.
            if (currentState == 22)
            {
                DateTimeInputView.reset();
            }
            AbstractFlowManager.getInstance().handleStateAction(0);
        } catch (Exception initialException)
        {
            AppLogger.logException(initialException);
        }
    }
    
    /**
     * Registers the screen state receiver, prepares the window and shows the splash screen. The intent that started
     * the activity is processed in onResume().
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        AppLogger.log(this, "onCreate");
        super.onCreate(savedInstanceState);
        try
        {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            screenReceiver = new ScreenStateReceiver();
            registerReceiver(screenReceiver, filter);
            
            // The launch intent is only stored here; onResume processes it after the permission
            // check.
            pendingIntent = getIntent();
            
            // requestWindowFeature must be called before setContentView, otherwise Android throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            
            // FLAG_SECURE keeps the window out of screenshots and non-secure displays; it is
            // guarded by the same automation check as the mocked scanner.
            if( !"production".toLowerCase().contains("automation") )
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            setContentView(R.layout.activity_digipass);
            rootLayout = (LinearLayout) findViewById(R.id.root_layout);
            
            DPMobileApplication.setActivity(this);
            DPMobileApplication.setDisplay(getWindowManager().getDefaultDisplay());
            // The orientation requested at the first creation is recorded once. When it was
            // portrait, portrait is requested again on each creation.
            if (lockedOrientation == Integer.MAX_VALUE)
            {
                lockedOrientation = getRequestedOrientation();
            }
            if (lockedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            
            // showCurrentView and addFields use these metrics for icon sizes and data tables.
            displayMetrics = getResources().getDisplayMetrics();
            
            String splashscreenImage = AbstractStaticProperties.getProperty("splashscreenImage");
            UiFactory.showSplashScreen(this, rootLayout, "images/" + splashscreenImage);
        } catch (Exception initialException)
        {
            initialException.printStackTrace();
            
            AppLogger.logException(initialException);
        }
    }
    
    @Override
    protected void onDestroy()
    {
        AppLogger.log(this, "onDestroy");
        super.onDestroy();
        
        try
        {
            // Unregistering matches the registerReceiver call in onCreate; a failure is only
            // logged.
            unregisterReceiver(screenReceiver);
            System.gc();
        } catch (Exception initialException)
        {
            AppLogger.logException(initialException);
        }
        
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
        AppLogger.log(this, "onNewIntent");
        super.onNewIntent(intent);
        // The intent is stored for the onResume that follows, which decides whether to start an
        // IntentTask for it.
        pendingIntent = intent;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try
        {
            AppLogger.log(this, "onOptionsItemSelected: " + item.getTitle());
            // Menu item ids are the action ids set in onPrepareOptionsMenu, so they go to the flow
            // unchanged; returning true marks the selection as consumed.
            AbstractFlowManager.getInstance().handleStateAction(item.getItemId());
        } catch (Exception initialException)
        {
            AppLogger.logException(initialException);
        }
        return true;
    }
    
    @Override
    protected void onPause()
    {
        AppLogger.log(this, "onPause");
        // Window focus is read before super.onPause; onStop calls onScreenOff only if the window
        // had focus at this point.
        hadFocus = hasWindowFocus();
        
        super.onPause();
    }
    
    /**
     * Fills the options menu with the menu items of the current view.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        try
        {
            AppLogger.log(this, "onPrepareOptionsMenu");
            // The menu is cached for clearViews. Returning false when there are no menu items
            // keeps the menu from being shown.
            optionsMenu = menu;
            if (menuItems.size() == 0)
            {
                return false;
            }
            menu.clear();
            
            for (ListItem listItem : menuItems)
            {
                // Each menu item's id is its action id, and its icon is the scaled image of the
                // item.
                MenuItem menuItem = menu.add(Menu.NONE, listItem.getActionId(), Menu.NONE, listItem.getContent().getText());
                menuItem.setIcon(createNotificationDrawable(listItem));
            }
        } catch (Exception initialException)
        {
            AppLogger.logException(initialException);
        }
        return true;
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0) {
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            for (int i = 0; i < permissions.length; i++) {
                // A permission counts as denied when it was refused and the system would no longer
                // show a rationale. A grant writes false, so granting it later in settings clears
                // the flag. Both location permissions share one flag, and checkPermissions reads
                // these flags on the next resume.
                boolean isPermissionDenied = (grantResults[i] == PackageManager.PERMISSION_DENIED && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]));
                if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE))
                    editor.putBoolean("READ_PHONE_STATE_PERMISSION_DENIED", isPermissionDenied);
                else if (permissions[i].equals(Manifest.permission.CAMERA))
                    editor.putBoolean("CAMERA_PERMISSION_DENIED", isPermissionDenied);
                else if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION) || permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION))
                    editor.putBoolean("ACCESS_LOCATION_PERMISSION_DENIED", isPermissionDenied);
                else if (permissions[i].equals(Manifest.permission.POST_NOTIFICATIONS))
                    editor.putBoolean("POST_NOTIFICATIONS_PERMISSION_DENIED", isPermissionDenied);
            }
            // commit writes the flags synchronously before returning.
            editor.commit();
        }
    }

    @Override
    protected void onResume()
    {
        AppLogger.log(this, "onResume");
        super.onResume();
        
        try
        {
            // While permissions are missing, a dialog is open and nothing else runs; the resume
            // that follows the user's answer tries again.
            if (checkPermissions()) {
                return;
            }

            // Status-bar notifications are fired only when the screen was not switched off, the
            // scanner is not pending and the pending intent does not satisfy b_2.h.
            if (screenOff == false && scannerPending == false
                && b_2.h(pendingIntent) == false)
            {
                sendPendingNotifications();
            }
            // onActivityResult runs before onResume, so on return from the scanner the result has
            // already been handled; this resume only clears the flag, and starts a task only when
            // the pending intent satisfies b_2.h.
            if (scannerPending)
            {
                // Scanner pending: only a notification intent is processed
                scannerPending = false;
                if (b_2.h(pendingIntent))
                {
                    startIntentTask();
                }
            } else if (currentView != null
                && !b_2.h(pendingIntent) && pendingIntent != null
                && pendingIntent.getDataString() != null && !pendingIntent.getDataString().isEmpty())
            {
                // A URI was received while a view is displayed
                startIntentTask();
            } else if (currentView != null
                && !b_2.h(pendingIntent))
            {
                // Not coming from pendingIntent (navigating on current activity)
                launchView(currentView);
            } else
            {
                // Reached when there is no screen yet (first start or after resetActivity) or when
                // the pending intent satisfies b_2.h; startIntentTask then processes whatever
                // intent is pending, even none. A URI that arrives while a screen is shown is also
                // processed, and without one that screen is just redrawn.
                startIntentTask();
            }
        } catch (NotificationSDKClientException e)
        {
            // ignored
        } catch (Exception initialException)
        {
            AppLogger.logException(initialException);
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        com.cyvevex.digipass.sdk.utils.biometricsensor.a_2.e();
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onStop()
    {
        AppLogger.log(this, "onStop");
        super.onStop();
        
        // Only a stop that follows a focused window leads to onScreenOff; screenOff is cleared
        // first because this path is not a screen switch-off.
        if (hadFocus)
        {
            screenOff = false;
            onScreenOff();
        }
    }
    
    /**
     * Notifies the flow manager of any user interaction.
     */
    @Override
    public void onUserInteraction()
    {
        try
        {
            super.onUserInteraction();
            // Every touch, key or trackball event delivered to the activity restarts the flow
            // manager's timers.
            AbstractFlowManager.resetTimers();
        } catch (Exception initialException)
        {
            AppLogger.logException(initialException);
        }
    }
    
    @Override
    protected void onUserLeaveHint()
    {
        super.onUserLeaveHint();
        // Called when the user leaves by choice, for example with the home key. Clearing screenOff
        // makes the next resume treat the screen as on.
        screenOff = false;
    }



}
