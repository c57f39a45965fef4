// Stand-in for the maker's SDK type sdk.core.display.banner.ScreenContent: a transaction message
// parsed by d.b.e.a.c_2.c(String).
package sdk.core.display.banner;

import sdk.core.display.values.DisplayText;
import sdk.core.display.values.KeyValue;

/**
 * A parsed transaction message: the crypto application code to sign with, whether it is blocked,
 * and what the banner shows. Content type 0 shows a title with key/value lines, 2 a free text, 1 a
 * title with an announcement.
 */
public class ScreenContent
{
    private final int code;
    private final boolean blocked;
    private final int contentType;
    private final DisplayText title;
    private final DisplayText freeText;
    private final DisplayText announcement;
    private final KeyValue[] values;
    private final boolean warning;

    public ScreenContent(int code, boolean blocked, int contentType, DisplayText title, DisplayText freeText,
                         DisplayText announcement, KeyValue[] values, boolean warning)
    {
        this.code = code;
        this.blocked = blocked;
        this.contentType = contentType;
        this.title = title;
        this.freeText = freeText;
        this.announcement = announcement;
        this.values = values;
        this.warning = warning;
    }

    /**
     * @return the crypto application index the message is signed with
     */
    public int getCode()
    {
        return code;
    }

    public boolean isBlocked()
    {
        return blocked;
    }

    /**
     * @return 0 title with key/value lines, 2 free text, 1 title with announcement
     */
    public int getContentType()
    {
        return contentType;
    }

    public DisplayText getTitle()
    {
        return title;
    }

    public DisplayText getFreeText()
    {
        return freeText;
    }

    public DisplayText getAnnouncement()
    {
        return announcement;
    }

    public KeyValue[] getValues()
    {
        return values;
    }

    /**
     * @return true when the message has something to show: a title, a text or key/value lines
     */
    public boolean hasBanner()
    {
        return !title.getText().isEmpty() || !freeText.getText().isEmpty()
            || !announcement.getText().isEmpty() || values.length > 0;
    }

    public boolean hasWarning()
    {
        return warning;
    }
}
