/*
 * An input field for a number criterion. Each edit calls storeValues, so the criterion follows the
 * typed text. getValues reports that text as a one-element array.
 */
package com.quabevel.guezz.rijksmuseum.activity.search.userinput;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quabevel.guezz.rijksmuseum.model.NumberUserInputCriterion;
import com.quabevel.guezz.rijksmuseum.utils.StringUtils;

public class NumberInput extends UserInputView {

  private static final long serialVersionUID = 1L;

  private EditText editText;

  public NumberInput(Context context, NumberUserInputCriterion criterion) {
    super(context, criterion);
    editText = new EditText(context);
    editText.setHint(criterion.getHint());
    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
    // Tagging the field with its criterion links the view to the criterion it edits.
    editText.setTag(criterion);
    editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    // Runs before the watcher is added, so filling in the initial value does not call storeValues.
    setValue(criterion.getValue());
    editText.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      public void onTextChanged(CharSequence s, int start, int before, int count) {}
      public void afterTextChanged(Editable s) {
        storeValues();
      }
    });
    addView(editText);
  }

  @Override
  public String[] getValues() {
    // Always one element, an empty string when nothing is typed.
    return new String[] { editText.getText().toString() };
  }

  @Override
  public void setValue(String value) {
    // Anything but a number's text, null among them, empties the field.
    editText.setText(StringUtils.isNotBlank(value) ? value : "");
  }

}
