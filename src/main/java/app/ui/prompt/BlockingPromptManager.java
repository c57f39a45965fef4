/*
 * Shows a password prompt as a dialog and blocks the calling thread until the user answers, then
 * returns a code and text pair. showPinFallbackDialog builds an InputDialogFragment, shows it on
 * the current activity and waits on a lock condition. The fragment's confirm button, Enter key,
 * cancel button and onPause call back into complete or cancel, which store the pair, set
 * resultReady and signal the waiter. The codes used are 0 with the typed text on confirm, 2 with
 * null on cancel, and 1 with null if the wait ends through interruption. The caller must not be on
 * the UI thread, because the dialog's callbacks run there while the caller is parked.
 */
package app.ui.prompt;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.PinFallbackManager;
import com.cyvevex.dp4mobile.common.models.screens.DeviceCapabilities;

import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BlockingPromptManager extends PinFallbackManager {
    /**
     * Guards the wait loop, so a wakeup counts only after complete has set it; a spurious wakeup
     * just waits again.
     */
    private boolean resultReady;
    /**
     * A new lock and condition are created on each showPinFallbackDialog call and shared with
     * complete through these fields.
     */
    private Lock lock;
    private Condition resultCondition;
    private Map.Entry<Integer, String> result;

    private void cancel() {
        // Code 2 with no text marks a cancelled prompt; it is used by the cancel button and by the
        // fragment's onPause.
        complete(2, null);
    }

    // Stores the result and wakes up the thread waiting in showPinFallbackDialog
    private void complete(int resultCode, String value) {
        // The pair is stored before the signal, so the waiting thread reads it after it wakes and
        // returns it.
        result = new AbstractMap.SimpleEntry<>(resultCode, value);

        lock.lock();
        resultReady = true;
        resultCondition.signal();
        lock.unlock();
    }

    public static void install()  {
        // Replaces the shared static manager, so later prompts requested through
        // PinFallbackManager go through this blocking dialog; it must run before the first prompt
        // is needed.
        PinFallbackManager.instance = new BlockingPromptManager();
    }

    @Override
    public Map.Entry<Integer, String> showPinFallbackDialog(String dialogTitle, String cancelButtonLabel, String confirmButtonLabel, int maximumLength) {
        // A numeric password gets the numeric keyboard, any other a text keyboard.
        boolean numeric = DeviceCapabilities.isPasswordNumeric();

        // The dialog gets this manager as its owner so its listeners can call complete and cancel
        // on it.
        final DialogFragment fragment = new InputDialogFragment(dialogTitle, cancelButtonLabel, confirmButtonLabel, numeric, maximumLength, this);
        fragment.show(DPMobileApplication.getCurrentActivity().getFragmentManager(), "fallbackFragment");


        try {
            // Code 1 with null is the default result, returned unchanged if the await is
            // interrupted before any completion.
            result = new AbstractMap.SimpleEntry<>(1, null);

            resultReady = false;
            lock = new ReentrantLock();
            resultCondition = lock.newCondition();

            // Block the calling thread until the dialog reports a result
            lock.lock();
            while (!resultReady) {
                // await releases the lock while parked, which lets complete take it from the UI
                // thread and signal.
                resultCondition.await();
            }

        } catch (InterruptedException e) {


        } finally {
            // Runs both on normal exit and after an interruption, so the lock is released on every
            // path out of the wait.
            lock.unlock();
        }

        // The dialog is closed here, by the waiting thread, after a result is in, whichever
        // callback produced it.
        fragment.dismiss();
        return result;
    }

    /**
     * Builds its whole view in code and reports the user's answer to the owning manager rather
     * than through a return value.
     */
    public static class InputDialogFragment extends DialogFragment {

        private String title;
        private String cancelLabel;
        private String confirmLabel;
        private boolean numeric;
        private int maxLength;
        private BlockingPromptManager owner;

        /**
         * Arguments go through the constructor instead of a Bundle, which is why onCreate retains
         * the instance.
         */
        @SuppressLint("ValidFragment")
        public InputDialogFragment(String title, String cancelLabel, String confirmLabel, boolean numeric, int maxLength, BlockingPromptManager owner) {
            this.title = title;
            this.cancelLabel = cancelLabel;
            this.confirmLabel = confirmLabel;
            this.maxLength = maxLength;
            this.numeric = numeric;
            this.owner = owner;
        }

        private int dpToPx(int dp) {
            // Converts density-independent pixels using the screen density, truncating to int; at
            // density 2.0, 24 dp gives 48 px.
            return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Keeps this instance across configuration changes, so the constructor-set fields and
            // owner survive recreation.
            this.setRetainInstance(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Must run before the dialog has content, which is why it comes first in onCreateView.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(false);

            LinearLayout mainLayout = new LinearLayout(getActivity());
            mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            mainLayout.setBackgroundColor(0xFFFFFFFF);

            RelativeLayout titleContainer = new RelativeLayout(getActivity());
            LinearLayout.LayoutParams titleContainerLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The 24 dp side margin and 12 dp top margin are shared by the title and the edit
            // text; the 6 dp bottom margin is used only under the edit text.
            int leftMargin = dpToPx(24); int topMargin = dpToPx(12); int bottomMargin = dpToPx(6);
            titleContainerLp.setMargins(leftMargin, topMargin, leftMargin, 0);
            titleContainer.setLayoutParams(titleContainerLp);

            TextView titleTextView = new TextView(getActivity());
            titleTextView.setTextColor(0xFF000000);
            titleTextView.setText(title);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            titleTextView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

            titleContainer.addView(titleTextView);

            LinearLayout buttonContainer = new LinearLayout(getActivity());
            LinearLayout.LayoutParams buttonContainerLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int buttonContainerPadding = dpToPx(12);
            buttonContainerLp.setMargins(buttonContainerPadding, 0, buttonContainerPadding, buttonContainerPadding);
            buttonContainer.setLayoutParams(buttonContainerLp);
            // The buttons are packed to the end edge; confirm is added first, so it sits to the
            // left of cancel.
            buttonContainer.setGravity(Gravity.END);

            int sdk = Build.VERSION.SDK_INT;
            Button confirmButton;
            // The Material borderless style exists only from API 21, so older devices get a
            // default-styled button.
            if (sdk < Build.VERSION_CODES.LOLLIPOP) {
                confirmButton = new Button(this.getActivity());
            } else {
                confirmButton = new Button(this.getActivity(), null, android.R.style.Widget_Material_Button_Borderless);
            }
            confirmButton.setTextColor(0xFF000000);
            // The right padding is twice the left, 24 dp against 12 dp, which adds space between
            // confirm and cancel.
            confirmButton.setPadding(buttonContainerPadding, 0, buttonContainerPadding * 2, 0);
            confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            confirmButton.setTypeface(null, Typeface.BOLD);
            confirmButton.setText(confirmLabel);

            buttonContainer.addView(confirmButton);

            Button cancelButton;
            if (sdk < Build.VERSION_CODES.LOLLIPOP) {
                cancelButton = new Button(this.getActivity());
            } else {
                cancelButton = new Button(this.getActivity(), null, android.R.style.Widget_Material_Button_Borderless);
            }
            cancelButton.setTextColor(0xFF000000);
            cancelButton.setText(cancelLabel);
            cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            cancelButton.setTypeface(null, Typeface.BOLD);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    owner.cancel();
                }
            });

            buttonContainer.addView(cancelButton);

            LinearLayout editTextContainer = new LinearLayout(getActivity());
            editTextContainer.setLayoutTransition(new LayoutTransition());
            editTextContainer.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams editTextContainerLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            editTextContainerLp.setMargins(leftMargin, topMargin, leftMargin, bottomMargin);

            EditText editText = new EditText(getActivity());
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            editText.setLayoutParams(editTextContainerLp);
            editText.setMaxLines(1);
            // Numeric mode gives a number password field; any other gives a text password field
            // with suggestions off.
            editText.setInputType(numeric ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            // Caps the input at maxLength characters; with a maxLength of 0 nothing can be typed.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});

            editTextContainer.addView(editText);

            editText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // Enter (once, on key down) completes with code 0 and the current text, the same
                    // as the confirm button. Returning false lets the edit text still handle the key itself.
                    if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                        // Without the ACTION_DOWN check, one Enter press would complete twice,
                        // once on down and once on up.
                        owner.complete(0, editText.getText().toString());
                    }
                    return false;
                }
            });

            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Focus is asked for now and again after 100 ms; only then is the keyboard requested,
            // and the service lookup may give null, so it is checked.
            editText.requestFocus();
            editText.postDelayed(new Runnable(){

                public void run()
                {
                    editText.requestFocus();
                    if (imm != null) {
                        imm.showSoftInput(editText, 0);
                    }
                }
            }, 100);

            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Code 0 with the field's current text, which may be empty, is the confirmed
                    // result.
                    owner.complete(0, editText.getText().toString());
                }
            });

            mainLayout.addView(titleContainer);
            mainLayout.addView(editTextContainer, editTextContainerLp);
            mainLayout.addView(buttonContainer);

            return mainLayout;
        }

        @Override
        public void onPause() {
            super.onPause();
            // Leaving the screen counts as a cancel with code 2, so a paused dialog does not leave
            // the caller waiting.
            owner.cancel();
        }
    }
}
