// Stand-in for the maker's SDK display value sdk.core.display.values.KeyValue (a key/value line of a
// parsed transaction message, see d.b.e.a.c_2).
package sdk.core.display.values;

/**
 * One key/value line of a transaction message.
 */
public class KeyValue
{
    private final DisplayText key;
    private final DisplayText value;

    public KeyValue(DisplayText key, DisplayText value)
    {
        this.key = key;
        this.value = value;
    }

    public DisplayText getKey()
    {
        return key;
    }

    public DisplayText getValue()
    {
        return value;
    }
}
