package app.flow;

import com.cyvevex.dp4mobile.common.models.screens.ScreenBuilder;
import com.cyvevex.dp4mobile.common.models.screens.items.AlertModel;
import com.cyvevex.dp4mobile.common.models.screens.items.PopupModel;

/**
 * The host that shows the screens of a flow: the flow manager and the controllers drive it, the
 * activity implements it. Screens are built by ScreenFactory, the host renders them and reports the
 * user's actions back to the flow manager.
 */
public interface FlowHost
{
    /**
     * Shows the given screen; its screen id becomes the current state.
     */
    void launchView(ScreenBuilder modelView);

    /**
     * Shows the screen that was shown before the current one, the flow staying where it is.
     */
    void launchPreviousView();

    /**
     * Shows an error alert, or a progress dialog when the model is a progress model.
     */
    void showAlertDialog(AlertModel alert);

    /**
     * Shows a list of options; the chosen option's action goes to the flow manager.
     */
    void showPopup(PopupModel popup);

    /**
     * Removes the progress dialog shown through {@link #showAlertDialog(AlertModel)}, if any.
     */
    void dismissProgressDialog();

    /**
     * Returns the current value of the input with the given id, or <code>null</code> if there is none.
     */
    String getInputValue(int inputId);

    /**
     * Sets the current state without showing a screen; launchView sets it to the id of the screen
     * it shows.
     */
    void setCurrentState(int state);

    /**
     * The state last set by launchView or setCurrentState.
     */
    int getCurrentStateValue();

    /**
     * Tells the flow that the scanner was left without a result.
     */
    void notifyScannerCancelled();

    /**
     * Closes the flow manager and ends the app.
     */
    void closeView();

    /**
     * Leaves the app.
     */
    void finish();

    /**
     * Cancels what the host currently shows (sends the cancel action 0 to the flow).
     */
    void onBackPressed();
}
