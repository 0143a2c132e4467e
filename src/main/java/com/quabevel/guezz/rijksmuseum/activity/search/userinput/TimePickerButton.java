/*
 * A button that holds an hour and minute for a criterion, shows them in the device's time format
 * and reports them as one ISO 8601 time string. Clicking asks the hosting Activity to show the
 * time dialog and passes this button in the dialog's bundle. TimeSetListener feeds a chosen time
 * back through setTime, and refresh reloads the time from the criterion.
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
import com.quabevel.guezz.rijksmuseum.utils.StringUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimePickerButton extends Button implements Serializable, UserInputViewIf {
  
  private static final long serialVersionUID = 1L;
  
  private UserInputCriterion criterion;
  
  private int hourOfDay;
  
  private int minute;
  
  public TimePickerButton(final Context context, UserInputCriterion criterion) {
    
    super(context);
    
    this.criterion = criterion;
    
    setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    
    setTag(criterion);
    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Bundle bundle = new Bundle();
        // putSerializable needs a Serializable, which this class declares itself to be.
        bundle.putSerializable("picker", TimePickerButton.this);
        // A dialog made for another button would report to that one.
        ((Activity) context).removeDialog(Definitions.DIALOG_ID_TIME);
        ((Activity) context).showDialog(Definitions.DIALOG_ID_TIME, bundle);
      }
    });
  }

  /**
   * Uses today's date with the stored hour and minute and zero seconds and milliseconds, so only
   * the time of day carries meaning.
   */
  public Date getTime() {
    Calendar calendar = new GregorianCalendar();
    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
    calendar.set(Calendar.MINUTE, minute);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTime();
  }
  
  @Override
  public void refresh() {
    setValues(criterion.getValues());
  }
  
  @Override
  public String[] getValues() {
    return new String[] { StringUtils.TIMEFORMAT_ISO8601.format(getTime()) };
  }
  
  @Override
  public void setValues(String[] values) {
    // Any count other than one, including an empty array, leaves the time unchanged.
    if (values.length == 1) {
      setValue(values[0]);
    }
  }
  
  @Override
  public void setValue(String value) {
    try {
      Calendar calendar = new GregorianCalendar();
      // A blank or null value falls back to the current time of day, and a value that fails to
      // parse is rethrown unchecked.
      if (StringUtils.isNotBlank(value)) {
        calendar.setTime(StringUtils.TIMEFORMAT_ISO8601.parse(value));
      }
      setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    } catch (Exception e) {
        throw new RuntimeException(e);
      }
  }
  
  @Override
  public UserInputCriterion getCriterion() {
    return criterion;
  }
  
  public int getHourOfDay() {
    return hourOfDay;
  }

  public int getMinute() {
    return minute;
  }

  public void setTime(int hourOfDay, int minute) {
    this.hourOfDay = hourOfDay;
    this.minute = minute;
    // The label follows the device's 12- or 24-hour setting, while getValues uses the fixed ISO
    // format.
    setText(DateFormat.getTimeFormat(getContext()).format(getTime()));
  }
}
