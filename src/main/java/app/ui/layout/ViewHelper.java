package app.ui.layout;

import android.view.View;

/**
 * Tags the views of a screen with the id or name of the model element they show, so that a view can
 * be found again by its tag (<code>View.findViewWithTag</code>). A <code>null</code> view is skipped:
 * dialogs hand over views they may not have (a list view, a button for a list index).
 */
public final class ViewHelper
{
    private ViewHelper()
    {
    }

    /**
     * Tags an input field with its input id.
     */
    public static void setInputTag(View view, int inputId)
    {
        tag(view, inputId);
    }

    /**
     * Tags a button with the action it sends.
     */
    public static void setButtonTag(View view, int actionId)
    {
        tag(view, actionId);
    }

    /**
     * Tags the content of a screen with the screen id.
     */
    public static void setScreenTag(View view, int screenId)
    {
        tag(view, screenId);
    }

    /**
     * Tags the list of a popup with the popup's list tag.
     */
    public static void setListTag(View view, String listTag)
    {
        tag(view, listTag);
    }

    /**
     * Tags the message of an alert with the alert's message tag.
     */
    public static void setMessageTag(View view, String messageTag)
    {
        tag(view, messageTag);
    }

    /**
     * Tags the value of a label/value entry.
     */
    public static void setValueTag(View view, String valueTag)
    {
        tag(view, valueTag);
    }

    /**
     * Tags a text view with its item's tag.
     */
    public static void setTextTag(View view, String textTag)
    {
        tag(view, textTag);
    }

    /**
     * Tags a label: the id of the input it describes, or the tag of a label/value entry.
     */
    public static void setLabelTag(View view, Object labelTag)
    {
        tag(view, labelTag);
    }

    /**
     * All setters end here. The tag is the boxed Integer or the String given, and findViewWithTag
     * compares with equals, so the Integer 5 does not match the String "5". An input id and an
     * action id with the same number give equal tags.
     */
    private static void tag(View view, Object value)
    {
        if (view != null)
        {
            view.setTag(value);
        }
    }
}
