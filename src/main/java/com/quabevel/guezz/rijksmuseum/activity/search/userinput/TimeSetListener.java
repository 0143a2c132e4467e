/*
 * Receives the time chosen in a time picker dialog, puts it on the given TimePickerButton, then
 * has UserInputView store that button's values.
 */
package com.quabevel.guezz.rijksmuseum.activity.search.userinput;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

public class TimeSetListener implements TimePickerDialog.OnTimeSetListener {

  private TimePickerButton timePickerButton;
  
  public TimeSetListener(TimePickerButton timePickerButton) {
    this.timePickerButton = timePickerButton;
  }
  
  @Override
  public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    timePickerButton.setTime(hourOfDay, minute);
    UserInputView.storeValuesOf(timePickerButton);
  }
}
