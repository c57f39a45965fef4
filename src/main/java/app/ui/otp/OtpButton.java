package app.ui.otp;

import android.content.Context;
import android.widget.Button;

/**
 * A screen button that carries the action it sends: every button shares one click listener (the flow
 * manager), which reads the action from the button clicked.
 */
public class OtpButton extends Button
{
    private final int actionId;

    /**
     * The action is fixed at creation; another action needs another button.
     */
    public OtpButton(Context context, int actionId)
    {
        super(context);
        this.actionId = actionId;
    }

    /**
     * The action sent to the flow manager when the button is clicked.
     */
    public int getActionId()
    {
        return actionId;
    }
}
