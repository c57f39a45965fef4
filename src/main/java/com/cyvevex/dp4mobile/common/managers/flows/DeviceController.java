package com.cyvevex.dp4mobile.common.managers.flows;

import app.flow.FlowHost;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.BiometricSuppression;
import com.cyvevex.dp4mobile.common.managers.PinManager;
import com.cyvevex.dp4mobile.common.managers.ResponseProcessor;
import com.cyvevex.dp4mobile.common.managers.controllers.BaseController;
import com.cyvevex.dp4mobile.common.managers.tasks.BackgroundTask;
import com.cyvevex.dp4mobile.common.models.screens.DeviceCapabilities;
import com.cyvevex.dp4mobile.common.models.screens.ScreenFactory;
import com.cyvevex.dp4mobile.common.models.screens.items.AlertModel;
import com.cyvevex.dp4mobile.common.models.settings.actions.DeviceAction;

import com.cyvevex.message.exception.SecureMessagingSDKException;

import java.util.Map;
import java.util.Properties;

/**
 * A login request (device action): shows the request of a service, answers it with a response of
 * the selected account (Accept) or rejects it (Deny), through the server.
 *
 * <p>Started from home (500+i) or from a push notification, whose payload may carry the request's
 * message ({@code message}, shown as a banner) and id ({@code id}; else the action's own id names
 * the request). States: 46 request (30 Accept, 31 Deny, 0 Back), 47 password (17, 0).</p>
 */
public class DeviceController extends BaseController
{
    private final DeviceAction deviceAction;

    /** Payload of the notification that brought the request; null from home. */
    private Map<String, String> notificationData;

    public DeviceController(FlowHost host, DeviceAction deviceAction)
    {
        super(host);
        this.deviceAction = deviceAction;
    }

    /**
     * A request brought by a notification. Nothing is kept: what differs from a start from home
     * comes with {@link #setNotificationData(Map)}.
     */
    public void prepareFromNotification()
    {
    }

    public void setNotificationData(Map<String, String> payload)
    {
        notificationData = payload;
    }

    /**
     * The notification's product key. Nothing is kept: it is the id of the device action this
     * controller was made for.
     */
    public void setProductKey(String key)
    {
    }

    @Override
    protected void startAuthentication() throws ControllerException
    {
        // A start from home has no payload, so the message is null; a payload without a "message"
        // entry also gives null.
        String message = notificationData == null ? null : notificationData.get("message");
        if (com.cyvevex.digipass.sdk.utils.utilities.b_2.v(message))
        {
            // When the check on the message holds, the request is shown without a banner, and the
            // start ends here.
            host.launchView(ScreenFactory.createLoginRequestScreen(deviceAction));
            return;
        }
        try
        {
            host.launchView(ScreenFactory.createBannerLoginRequestScreen(deviceAction, d.b.e.a.c_2.c(message)));
        }
        catch (SecureMessagingSDKException e)
        {
            // A message that cannot be made into the banner ends the start with the action's own
            // "TransactionMessageNotValid" text, and no screen is launched.
            throw new ControllerException("TransactionMessageNotValid",
                deviceAction.getError("TransactionMessageNotValid").getText());
        }
    }

    @Override
    public void onActionResult(int action)
    {
        try
        {
            // The state decides what an action means: 47 is the password screen and 46 the request
            // screen. Actions in any other state are ignored.
            if (host.getCurrentStateValue() == 47)
            {
                // On the password screen, any action other than 0 (Back) accepts with input 2, the
                // typed password. Back returns to the request screen.
                if (action == 0)
                    host.launchPreviousView();
                else
                    accept(host.getInputValue(2));
            }
            else if (host.getCurrentStateValue() == 46)
            {
                // Actions other than 30, 31 and 0 on the request screen do nothing.
                if (action == 30)
                    authenticate();
                else if (action == 31)
                    send(null);
                else if (action == 0)
                {
                    // Back sends no answer to the server. The request is left pending, and reset
                    // runs before going home, as in the reply path of send.
                    reset();
                    AbstractFlowManager.getInstance().navigateHome();
                }
            }
        }
        catch (ControllerException e)
        {
            // Errors of any step, including those from accept and authenticate, show as an alert,
            // and the current screen stays.
            host.showAlertDialog(new AlertModel(e));
        }
    }

    /** The account's password: from the biometric credential when enabled, else asked (screen 47). */
    private void authenticate() throws ControllerException
    {
        // Biometrics are used only when enabled and not suppressed. Otherwise the action's PIN
        // requirement decides between the password screen and accepting without a PIN.
        if (DeviceCapabilities.isBiometricEnabled() && !BiometricSuppression.isSuppressed())
        {
            // Type 0 selects the fingerprint texts; every other type uses the face texts.
            boolean fingerprint = DeviceCapabilities.getBiometricType() == 0;
            String errorText = deviceAction.getError(fingerprint ? "BiometricFingerprintRecognitionAuthenticationFailed"
                : "BiometricFaceRecognitionAuthenticationFailed").getText();
            Map.Entry<Integer, String> result = PinManager.getInstance().authenticate(
                deviceAction.getMessage(fingerprint ? "BiometricFingerprintRecognitionDescriptionMessage"
                    : "BiometricFaceRecognitionDescriptionMessage").getText(),
                DeviceCapabilities.getBiometricType(), deviceAction.getLabel("Cancel").getText(), errorText, "", false);
            // Key 1 fails the step. The alert shows either errorText or the prompt's own text,
            // chosen by the same check that is applied to the banner message.
            if (result.getKey() == 1)
                throw new ControllerException(com.cyvevex.digipass.sdk.utils.utilities.b_2.v(result.getValue())
                    ? errorText : result.getValue());
            if (result.getKey() == 2)
                return; // prompt dismissed: the request stays
            // Any key other than 1 and 2 is a success: the stored PIN for the account's serial is
            // read and used.
            String pin = PinManager.getInstance().getPin(AppContext.getAccount().getSerialNumber());
            // The PIN is stored with BiometricSuppression before accept runs, so it is kept even
            // if accept throws.
            BiometricSuppression.storeFallback(pin);
            accept(pin);
        }
        else if (deviceAction.isPinRequired())
            host.launchView(ScreenFactory.createPasswordScreen(deviceAction));
        else
            accept(null);
    }

    /** Accepts the request with the response of the action's crypto application. */
    private void accept(String pin) throws ControllerException
    {
        // The last argument tells the response builder whether a PIN is required; pin is null when
        // the action needs none.
        send(ResponseProcessor.buildResponse(deviceAction, deviceAction.getApplicationName(), pin, null,
            deviceAction.isPinRequired()).getMessage());
    }

    /**
     * Sends the answer to the server behind a wait dialog, then leaves to home.
     *
     * @param response the response (validation), null to reject
     */
    private void send(final String response)
    {
        // Serial and id are read on the calling thread and captured by the task. A null response
        // means a rejection.
        final String serial = AppContext.getAccount().getSerialNumber();
        // The payload's id takes precedence. With no payload, or a payload without "id", the
        // action's own id names the request.
        final String id = notificationData != null && notificationData.get("id") != null
            ? notificationData.get("id") : deviceAction.getId();
        BackgroundTask task = new BackgroundTask(host)
        {
            @Override
            protected Properties run() throws Exception
            {
                // A rejection posts only serial and id; a validation adds the response.
                if (response == null)
                    return post("/tds/reject", "serial", serial, "id", id);
                return post("/tds/validate", "serial", serial, "id", id, "response", response);
            }

            @Override
            protected void done(Properties reply) throws ControllerException
            {
                // A status other than OK throws here, before reset, so the flow stays where it is
                // and the error is shown as an alert.
                checkStatus(reply);
                DeviceController.this.reset();
                AbstractFlowManager.getInstance().navigateHome();
            }
        };
        // The key both looks up the wait text and tags the dialog.
        String key = response == null ? "TransactionRejectionWaitMessage" : "TransactionValidationtWaitMessage";
        // The worker thread is named after this class.
        task.showWaitScreen(DeviceController.class.getName(), deviceAction.getMessage(key).getText(), key);
    }
}
