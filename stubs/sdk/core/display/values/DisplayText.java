// Stand-in for the maker's SDK display value sdk.core.display.values.DisplayText (a text of a parsed
// transaction message, see d.b.e.a.c_2).
package sdk.core.display.values;

/**
 * A text shown on a transaction (banner) screen.
 */
public class DisplayText
{
    private final String text;

    public DisplayText(String text)
    {
        this.text = text;
    }

    public String getText()
    {
        return text;
    }
}
