/*
 * Passes a date picked in a DatePickerDialog to its DatePickerButton. setDate runs first so that
 * UserInputView.storeValuesOf then reads the new date from the button.
 */
package com.quabevel.guezz.rijksmuseum.activity.search.userinput;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

public class DateSetListener
    implements DatePickerDialog.OnDateSetListener
{
    private DatePickerButton datePickerButton;

    public DateSetListener(DatePickerButton datePickerButton)
    {
        this.datePickerButton = datePickerButton;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
    {
        datePickerButton.setDate(year, monthOfYear, dayOfMonth);
        UserInputView.storeValuesOf(datePickerButton);
    }
}
