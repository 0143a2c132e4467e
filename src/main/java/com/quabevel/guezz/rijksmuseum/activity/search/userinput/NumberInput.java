package com.quabevel.guezz.rijksmuseum.activity.search.userinput;

import android.content.Context;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quabevel.guezz.rijksmuseum.model.NumberUserInputCriterion;
import com.quabevel.guezz.rijksmuseum.utils.StringUtils;

/**
 * Numeric text field; its value is the raw text, which may be empty.
 */
public class NumberInput extends UserInputView {

  private static final long serialVersionUID = 1L;

  private EditText editText;

  public NumberInput(Context context, NumberUserInputCriterion criterion) {
    super(context, criterion);
    editText = new EditText(context);
    editText.setHint(criterion.getHint());
    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
    editText.setTag(criterion);
    editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    setValue(criterion.getValue());
    addView(editText);
  }

  @Override
  public String[] getValues() {
    return new String[] { editText.getText().toString() };
  }

  @Override
  public void setValue(String value) {
    // Blank values are ignored, so this cannot clear text already entered.
    if (StringUtils.isNotBlank(value)) {
      editText.setText(value);
    }
  }

}
