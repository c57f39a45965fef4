package app.ui.otp;

import android.content.Context;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.cyvevex.dp4mobile.common.models.customization.text.TextElement;
import com.cyvevex.dp4mobile.common.models.screens.items.DateTimeItem;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The date and time input of a screen: the item's label, a date picker and a time picker. The
 * pickers of the last input created and the last value picked are kept statically, so that a value
 * picked survives the screen being drawn again. Values are GMT fields.
 */
public class DateTimeInputView extends LinearLayout
{
    private static DatePicker lastDatePicker;

    private static TimePicker lastTimePicker;

    /**
     * The last value picked, <code>null</code> when none was picked since the last reset.
     */
    private static Calendar tmpCalendar;

    private final DatePicker datePicker;

    private final TimePicker timePicker;

    private DateTimeInputView(Context context, DateTimeItem item, Calendar initial)
    {
        super(context);
        setOrientation(LinearLayout.VERTICAL);

        TextElement label = item.getLabel();
        addView(UiFactory.createTextView(context, label.getText(), label.getStyle(), null));

        // Fields are read in GMT, so the pickers show the GMT date and time of the value, not the
        // local one.
        Calendar value = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        if (initial != null)
        {
            // Only the instant is taken from the given calendar; its time zone is ignored.
            value.setTimeInMillis(initial.getTimeInMillis());
        }
        else
        {
            value.setTimeInMillis(item.getTimeMillis());
        }

        datePicker = new DatePicker(context);
        datePicker.updateDate(value.get(Calendar.YEAR), value.get(Calendar.MONTH),
            value.get(Calendar.DAY_OF_MONTH));
        addView(datePicker);

        timePicker = new TimePicker(context);
        timePicker.setIs24HourView(true);
        // setHour and setMinute need API 23.
        timePicker.setHour(value.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(value.get(Calendar.MINUTE));
        addView(timePicker);
    }

    /**
     * Creates the input for the item and adds it to the parent.
     *
     * @param item The date/time item of the screen.
     * @param initial The value to show, or <code>null</code> to show the item's time.
     * @param parent The layout the input is added to.
     */
    public static DateTimeInputView create(DateTimeItem item, Calendar initial, LinearLayout parent)
    {
        DateTimeInputView view = new DateTimeInputView(parent.getContext(), item, initial);
        // Statically kept: the next input created replaces these references.
        lastDatePicker = view.datePicker;
        lastTimePicker = view.timePicker;
        parent.addView(view);
        return view;
    }

    /**
     * The date picker of the last input created.
     */
    public static DatePicker getDatePicker()
    {
        return lastDatePicker;
    }

    /**
     * The time picker of the last input created.
     */
    public static TimePicker getTimePicker()
    {
        return lastTimePicker;
    }

    public static Calendar getTmpCalendar()
    {
        return tmpCalendar;
    }

    /**
     * The calendar is kept as given, not copied.
     */
    public static void setTmpCalendar(Calendar calendar)
    {
        tmpCalendar = calendar;
    }

    /**
     * Forgets the last value picked.
     */
    public static void reset()
    {
        tmpCalendar = null;
    }

    /**
     * The value of the input in milliseconds: the last value picked, or else the date and time the
     * pickers show, as GMT fields (seconds zero).
     */
    public long getTimeLong()
    {
        // A value set through setTmpCalendar wins over the pickers until reset(), even for an
        // input created later.
        if (tmpCalendar != null)
        {
            return tmpCalendar.getTimeInMillis();
        }
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // clear() zeroes the seconds and milliseconds; set() with minutes would otherwise keep
        // those of the current time.
        calendar.clear();
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
            timePicker.getHour(), timePicker.getMinute());
        return calendar.getTimeInMillis();
    }
}
