/*
 * Shows a time criterion as a TimePickerButton seeded with the criterion's current value, and
 * hands all reading and writing of values straight to that button.
 */
package com.quabevel.guezz.rijksmuseum.activity.search.userinput;

import android.content.Context;

import com.quabevel.guezz.rijksmuseum.model.TimeUserInputCriterion;

public class TimeInput extends UserInputView {

  private static final long serialVersionUID = 1L;
  
  private TimePickerButton timePickerButton;
  
  public TimeInput(Context context, TimeUserInputCriterion criterion) {
    super(context, criterion);
    timePickerButton = new TimePickerButton(context, criterion);
    timePickerButton.setValue(criterion.getValue());
    addView(timePickerButton);
  }

  @Override
  public String[] getValues() {
    return timePickerButton.getValues();
  }
  
  @Override
  public void setValue(String value) {
    timePickerButton.setValue(value);
  }
}
