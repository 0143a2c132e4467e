/*
 * Shows a select criterion as a spinner and writes the chosen option back into the criterion. An
 * all-option clears the value, any other option stores its value, and in both cases the facet
 * listener is told. setFacetQueryResult fills the spinner from static options or from a facet
 * query result and preselects the criterion's current value. setValue restores the selection after
 * a background wait, since it can run before the spinner has an adapter.
 */
package com.quabevel.guezz.rijksmuseum.activity.search.userinput;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.quabevel.guezz.rijksmuseum.R;
import com.quabevel.guezz.rijksmuseum.activity.results.OnFacetSelectListener;
import com.quabevel.guezz.rijksmuseum.model.SelectUserInputCriterion;
import com.quabevel.guezz.rijksmuseum.model.SingleSelectUserInputCriterion;
import com.quabevel.guezz.rijksmuseum.model.UserInputCriterion;

import org.json.JSONObject;

public class SingleSelectInput extends SelectInput {

  private static final long serialVersionUID = 1L;
  
  private Spinner spinner;
  
  public SingleSelectInput(Context context, SingleSelectUserInputCriterion criterion) {
    super(context, criterion);
    // Both layouts must be set here, before setFacetQueryResult builds an adapter from
    // textViewResourceId.
    textViewResourceId = R.layout.start_spinner_criterion_item;
    dropdownResourceId = R.layout.simple_list_item_single_choice_with_radiobutton;
    // Inflated without a parent, so addView gives it default layout parameters.
    spinner = (Spinner) layoutInflater.inflate(R.layout.start_spinner_criterion_template, null);
    spinner.setTag(criterion);
    spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
    addView(spinner);
  }
  
  private class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      // The item is read back from the spinner rather than by position, and null means the spinner
      // has no selection.
      OptionInfo optionInfo = (OptionInfo) spinner.getSelectedItem();
      if (optionInfo != null) {
        if (optionInfo.isAllOption) {
          SingleSelectInput.this.criterion.setValue(null);
        } else {
          SingleSelectInput.this.criterion.setValue(optionInfo.value);
        }
        if (onFacetSelectListener != null) {
          onFacetSelectListener.onSelect(optionInfo);
        }
      }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
      
    }
    
  }
  
  @Override
  public void setFacetQueryResult(JSONObject jsonResponse) {
    // A static criterion ignores jsonResponse, while a dynamic one builds its options from the
    // response's facet counts.
    SingleSelectUserInputCriterion selectCriterion = (SingleSelectUserInputCriterion) criterion;
    ArrayAdapter<OptionInfo> adapter = selectCriterion.getOptionType() == SelectUserInputCriterion.OptionType.STATIC
        ? getStaticOptionsAdapter(getContext(), selectCriterion) : getDynamicOptionsAdapter(getContext(), jsonResponse);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(adapter);
    // The criterion's option is chosen at once, before the spinner reports its first option as the
    // user's choice.
    for (int i = 0; i < adapter.getCount(); i++)
      if (adapter.getItem(i).value != null && adapter.getItem(i).value.equals(criterion.getValue()))
        spinner.setSelection(i);
    refresh();
  }
  
  @Override
  public String[] getValues() {
    OptionInfo optionInfo = (OptionInfo) spinner.getSelectedItem();
    // No selection and the all-option both give null, meaning no restriction; otherwise the result
    // is a one-element array.
    return optionInfo != null && !optionInfo.isAllOption ? new String[] { optionInfo.value } : null;
  }
  
  /**
   * The background loop polls every 50 ms until the spinner has an adapter, the task is cancelled
   * or the thread is interrupted. onPostExecute then does the selection on the UI thread and is
   * skipped if the activity is finishing, so context must be an Activity.
   */
  private void selectOption(final UserInputCriterion criterion) {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        // Wait until the spinner has been given its adapter
        while (spinner.getAdapter() == null && !isCancelled()) {
          try {
            Thread.sleep(50);
          } catch (InterruptedException e) {
            break;
          }
        }
        return null;
      }
      
      @Override
      protected void onPostExecute(Void res) {
        if (!((Activity) context).isFinishing()) {
          String value = criterion.getValue();
          // Trace: a null value selects the all-option, then selectOption(null) matches nothing.
          // The default value is therefore selected and the criterion's values are reset.
          if (value == null) {
            selectAllOption();
          }
          // A value missing from the current options, such as a facet no longer in the result,
          // falls back to the criterion's default value.
          boolean selected = selectOption(value);
          if (!selected) {
            selectOption(criterion.getDefaultValue());
            criterion.resetValues();
          }
        }
      }
      
      private boolean selectOption(String value) {
        boolean foundOption = false;
        ArrayAdapter<OptionInfo> adapter = (ArrayAdapter<OptionInfo>) spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
          OptionInfo optionInfo = adapter.getItem(i);
          String optionValue = optionInfo.value;
          // An option with a null value, like an all-option, never matches, and the first match
          // ends the search.
          if (optionValue != null && value != null && value.equals(optionValue)) {
            spinner.setSelection(i);
            foundOption = true;
            break;
          }
        }
        return foundOption;
      }
      
      private boolean selectAllOption() {
        boolean foundOption = false;
        ArrayAdapter<OptionInfo> adapter = (ArrayAdapter<OptionInfo>) spinner.getAdapter();
        if (adapter != null) {
          for (int i = 0; i < adapter.getCount(); i++) {
            OptionInfo optionInfo = adapter.getItem(i);
            // A static or a dynamic list's all-option.
            if (optionInfo.isAllOption) {
              spinner.setSelection(i);
              foundOption = true;
              break;
            }
          }
        }
        return foundOption;
      }
    // Waits in the pool, not in the one thread that runs the app's other tasks in turn.
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }
  
  @Override
  public void setValue(String value) {
    selectOption(criterion);
  }
}
