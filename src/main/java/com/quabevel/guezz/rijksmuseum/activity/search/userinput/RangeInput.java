/*
 * Combines two child views, built by UIBuilder from the from and to criteria, into one range value
 * "[from TO to]". setValue splits that form back into the two children.
 */
package com.quabevel.guezz.rijksmuseum.activity.search.userinput;

import android.content.Context;

import com.quabevel.guezz.rijksmuseum.model.RangeUserInputCriterion;
import com.quabevel.guezz.rijksmuseum.model.UserInputCriterion;
import com.quabevel.guezz.rijksmuseum.utils.StringUtils;
import com.quabevel.guezz.rijksmuseum.view.UIBuilder;

public class RangeInput extends UserInputView {

  private static final long serialVersionUID = 1L;

  private UserInputView fromView;

  private UserInputView toView;

  public RangeInput(Context context, RangeUserInputCriterion criterion) {
    super(context, criterion);
    fromView = UIBuilder.newUserInputView(context, (UserInputCriterion) criterion.getFromCriterion());
    toView = UIBuilder.newUserInputView(context, (UserInputCriterion) criterion.getToCriterion());
    addView(fromView);
    addView(toView);
  }

  @Override
  public String[] getValues() {
    String[] result;
    // Reads the first element of each child's values, so each child must return a non-empty array.
    String from = fromView.getValues()[0];
    String to = toView.getValues()[0];
    // A blank end is an open end, "*"; both ends open means no criterion, not "[* TO *]".
    if (StringUtils.isBlank(from)) {
      from = "*";
    }
    if (StringUtils.isBlank(to)) {
      to = "*";
    }
    if (from.equals("*") && to.equals("*")) {
      result = null;
    } else {
      // For example, from "1600" and a blank to give "[1600 TO *]".
      result = new String[] { String.format("[%s TO %s]", from, to) };
    }
    return result;
  }

  @Override
  public void setValue(String value) {
    // "[from TO to]" goes back into the two ends; an open end shows as empty.
    String[] ends = value == null ? new String[2] : value.substring(1, value.length() - 1).split(" TO ");
    fromView.setValue("*".equals(ends[0]) ? null : ends[0]);
    toView.setValue("*".equals(ends[1]) ? null : ends[1]);
  }

}
