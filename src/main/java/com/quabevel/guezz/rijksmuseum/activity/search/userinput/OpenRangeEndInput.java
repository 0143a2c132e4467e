/*
 * The open end of a range: it has no widget, always reports "*" and ignores any value given to it.
 */
package com.quabevel.guezz.rijksmuseum.activity.search.userinput;

import android.content.Context;

import com.quabevel.guezz.rijksmuseum.model.OpenRangeEndUserInputCriterion;

public class OpenRangeEndInput extends UserInputView {

  private static final long serialVersionUID = 1L;

  public OpenRangeEndInput(Context context, OpenRangeEndUserInputCriterion criterion) {
    super(context, criterion);
  }

  @Override
  public String[] getValues() {
    return new String[] { "*" };
  }

  @Override
  public void setValue(String value) {
    // NOP
  }

}
