/*
 * Wraps a DatePickerButton in a UserInputView for a date criterion. The button starts at the
 * criterion's value, and all reading and writing of values goes through it.
 */
package com.quabevel.guezz.rijksmuseum.activity.search.userinput;

import android.content.Context;

import com.quabevel.guezz.rijksmuseum.model.DateUserInputCriterion;

public class DateInput
    extends UserInputView
{

    private static final long serialVersionUID = 1L;
    private DatePickerButton datePickerButton;

    public DateInput(final Context context, final DateUserInputCriterion criterion)
    {
        super(context, criterion);
        datePickerButton = new DatePickerButton(context, criterion);
        // A blank value starts the button at the current date.
        datePickerButton.setValue(criterion.getValue());
        addView(datePickerButton);
    }

    @Override
    public String[] getValues()
    {
        return datePickerButton.getValues();
    }

    @Override
    public void setValue(String value)
    {
        datePickerButton.setValue(value);
    }
}
