/*
 * A button that shows a date for a criterion and opens the activity's date dialog when clicked.
 * setDate stores year, month and day in fields and updates the text. getDate turns those fields
 * into a Date, and getValues formats it with the ISO 8601 date format. Incoming strings are parsed
 * by DateParser, with blank meaning the current date.
 */
package com.quabevel.guezz.rijksmuseum.activity.search.userinput;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quabevel.guezz.rijksmuseum.config.Definitions;
import com.quabevel.guezz.rijksmuseum.model.UserInputCriterion;
import com.quabevel.guezz.rijksmuseum.utils.DateParser;
import com.quabevel.guezz.rijksmuseum.utils.StringUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DatePickerButton
    extends Button
    implements Serializable,
    UserInputViewIf
{

    private static final long serialVersionUID = 1L;
    private int year;
    /**
     * Zero-based like Calendar.MONTH, so 0 is January.
     */
    private int monthOfYear;
    private int dayOfMonth;
    private UserInputCriterion criterion;

    public DatePickerButton(final Context context, final UserInputCriterion criterion)
    {
        super(context);
        this.criterion = criterion;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        setTag(criterion);
        setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The button passes itself in the bundle under "picker", which tells the dialog
                // which button to update. The context must be an Activity, or the casts below fail
                // on click.
                Bundle bundle = new Bundle();
                bundle.putSerializable("picker", DatePickerButton.this);
                // A dialog made for another button would report to that one.
                ((Activity)context).removeDialog(Definitions.DIALOG_ID_DATE);
                ((Activity)context).showDialog(Definitions.DIALOG_ID_DATE, bundle);
            }
        });
    }

    public Date getDate()
    {
        // The calendar starts at the current moment and only the date fields are set, so the
        // current time of day stays in the returned Date.
        Calendar cal = new GregorianCalendar();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, monthOfYear);
        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        return cal.getTime();
    }

    @Override
    public void refresh()
    {
        // Reloads from the criterion's values; nothing changes unless exactly one value is
        // present.
        setValues(criterion.getValues());
    }

    @Override
    public String[] getValues()
    {
        return new String[]
        { StringUtils.DATEFORMAT_ISO8601.format(getDate()) };
    }

    @Override
    public void setValues(String[] values)
    {
        // Zero or several values are ignored, which leaves the current date shown.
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
            // A null or blank value keeps the calendar at the current moment, so the button shows
            // today.
            if (StringUtils.isNotBlank(value))
            {
                cal.setTime(DateParser.parse(value));
            }
            setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
        }
        catch (Exception e)
        {
            // A value that DateParser cannot read is rethrown unchecked, and the previous date
            // stays in the fields.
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
        return year;
    }

    public int getMonthOfYear()
    {
        return monthOfYear;
    }

    public int getDayOfMonth()
    {
        return dayOfMonth;
    }

    public void setDate(int year, int monthOfYear, int dayOfMonth)
    {
        this.year = year;
        this.monthOfYear = monthOfYear;
        this.dayOfMonth = dayOfMonth;
        // The text uses the device's long date format, while getValues uses ISO 8601, so the shown
        // form and the stored form differ.
        this.setText(DateFormat.getLongDateFormat(this.getContext()).format(getDate()));
    }
}
