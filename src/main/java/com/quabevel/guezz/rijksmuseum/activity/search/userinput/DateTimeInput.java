/*
 * Wraps a DateTimePicker in a UserInputView for a date-time criterion. The picker starts at the
 * criterion's value, and all reading and writing of values goes through it.
 */
package com.quabevel.guezz.rijksmuseum.activity.search.userinput;

import android.content.Context;

import com.quabevel.guezz.rijksmuseum.model.DateTimeUserInputCriterion;

public class DateTimeInput
    extends UserInputView
{

    private static final long serialVersionUID = 1L;
    private DateTimePicker dateTimePicker;

    public DateTimeInput(final Context context, final DateTimeUserInputCriterion criterion)
    {
        super(context, criterion);
        dateTimePicker = new DateTimePicker(context, criterion);
        // A blank value starts the picker at the current date and time.
        dateTimePicker.setValue(criterion.getValue());
        addView(dateTimePicker);
    }

    @Override
    public String[] getValues()
    {
        return dateTimePicker.getValues();
    }

    @Override
    public void setValue(String value)
    {
        dateTimePicker.setValue(value);
    }
}
