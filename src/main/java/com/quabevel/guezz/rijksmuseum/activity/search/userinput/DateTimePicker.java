/*
 * Places a DatePickerButton and a TimePickerButton side by side, the horizontal default of
 * LinearLayout, and combines them into one date-time value. Year, month and day are read from the
 * date button, and hour and minute from the time button. getDate joins them with seconds and
 * milliseconds set to zero, and getValues formats the result with the ISO 8601 date-time format.
 * setValue parses a string with DateParser, with blank meaning now, and splits it back into both
 * buttons.
 */
package com.quabevel.guezz.rijksmuseum.activity.search.userinput;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quabevel.guezz.rijksmuseum.model.DateTimeUserInputCriterion;
import com.quabevel.guezz.rijksmuseum.model.UserInputCriterion;
import com.quabevel.guezz.rijksmuseum.utils.DateParser;
import com.quabevel.guezz.rijksmuseum.utils.StringUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateTimePicker
    extends LinearLayout
    implements Serializable,
    UserInputViewIf
{

    private static final long serialVersionUID = 1L;
    private UserInputCriterion criterion;
    private DatePickerButton datePicker;
    private TimePickerButton timePicker;

    public DateTimePicker(final Context context, final DateTimeUserInputCriterion criterion)
    {
        super(context);
        this.criterion = criterion;
        setLayoutParams(new android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        setTag(criterion);
        // The date button gets the same criterion, so its own refresh would read the same values
        // as this view.
        datePicker = new DatePickerButton(context, criterion);
        addView(datePicker);
        timePicker = new TimePickerButton(context, criterion);
        addView(timePicker);
    }

    public Date getDate()
    {
        // Every field down to milliseconds is set, so the result depends only on the two buttons.
        // For example, month 2 at 14:05 gives a March date at 14:05:00.000.
        Calendar cal = new GregorianCalendar();
        cal.set(Calendar.YEAR, getYear());
        cal.set(Calendar.MONTH, getMonthOfYear());
        cal.set(Calendar.DAY_OF_MONTH, getDayOfMonth());
        cal.set(Calendar.HOUR_OF_DAY, getHourOfDay());
        cal.set(Calendar.MINUTE, getMinute());
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    @Override
    public void refresh()
    {
        setValues(criterion.getValues());
    }

    @Override
    public String[] getValues()
    {
        return new String[]
        { StringUtils.DATETIMEFORMAT_ISO8601.format(getDate()) };
    }

    @Override
    public void setValues(String[] values)
    {
        // Zero or several values are ignored, which leaves both buttons unchanged.
        if (values.length == 1)
        {
            setValue(values[0]);
        }
    }

    @Override
    public void setValue(String value)
    {
        try
        {
            Calendar cal = new GregorianCalendar();
            // A null or blank value keeps the current moment, including its hour and minute.
            if (StringUtils.isNotBlank(value))
            {
                cal.setTime(DateParser.parse(value));
            }
            setDateTime(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        }
        catch (Exception e)
        {
            // A value that DateParser cannot read is rethrown unchecked, and both buttons keep
            // their old values.
            throw new RuntimeException(e);
        }
    }

    @Override
    public UserInputCriterion getCriterion()
    {
        return criterion;
    }

    public int getYear()
    {
        return datePicker.getYear();
    }

    public int getMonthOfYear()
    {
        return datePicker.getMonthOfYear();
    }

    public int getDayOfMonth()
    {
        return datePicker.getDayOfMonth();
    }

    public int getHourOfDay()
    {
        return timePicker.getHourOfDay();
    }

    public int getMinute()
    {
        return timePicker.getMinute();
    }

    public void setDateTime(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute)
    {
        // Each button updates its own text; the month is zero-based, as in Calendar.
        datePicker.setDate(year, monthOfYear, dayOfMonth);
        timePicker.setTime(hourOfDay, minute);
    }
}
