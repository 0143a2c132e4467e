/*
 * Shows the filter facets built by FilterActivityUIBuilder in a dialog and edits the
 * application-wide model inside a transaction opened in the constructor. Each facet selection
 * reports an option; when that option carries a hit count, the count label is updated. The
 * transaction ends with a commit on OK, or with a rollback on Cancel or through cancel().
 * OnFilterListener is told only after a commit.
 */
package com.quabevel.guezz.rijksmuseum.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quabevel.guezz.rijksmuseum.GuezzApplication;
import com.quabevel.guezz.rijksmuseum.R;
import com.quabevel.guezz.rijksmuseum.activity.filter.FilterActivityUIBuilder;
import com.quabevel.guezz.rijksmuseum.activity.results.OnFacetSelectListener;
import com.quabevel.guezz.rijksmuseum.activity.results.OnFilterListener;
import com.quabevel.guezz.rijksmuseum.activity.search.userinput.DynamicOptionInfo;
import com.quabevel.guezz.rijksmuseum.activity.search.userinput.OptionInfo;
import com.quabevel.guezz.rijksmuseum.model.Model;
import com.quabevel.guezz.rijksmuseum.utils.GuezzUtils;
import com.quabevel.guezz.rijksmuseum.view.FacetView;
import com.quabevel.guezz.rijksmuseum.view.UIBuilder;

/**
 * Edits filters inside a model transaction: OK commits, Cancel, Back and a touch outside roll
 * back, Reset only clears values and keeps the dialog open.
 */
public class FilterDialog extends Dialog implements View.OnClickListener, OnFacetSelectListener {
  
  /**
   * Optional; when it is null, OK still commits but notifies no one.
   */
  protected OnFilterListener onFilterListener = null;
  
  private Model model;
  private UIBuilder uiBuilder;
  private TextView resultCountTextView;

  public FilterDialog(Context context, int theme) {
    super(context, theme);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.filterdialog);
    setWindowWidth();

    setCancelable(true);
    model = GuezzApplication.get().getModel();
    
    LinearLayout filterLayout = (LinearLayout) findViewById(R.id.filterLayout);
    resultCountTextView = (TextView) findViewById(R.id.resultCountTextView);
    ((Button) findViewById(R.id.cancelButton)).setOnClickListener(this);
    ((Button) findViewById(R.id.resetButton)).setOnClickListener(this);
    ((Button) findViewById(R.id.okButton)).setOnClickListener(this);
    
    // Opened before the UI is built, so any value the facet inputs set falls inside the
    // transaction; every way out of the dialog must end it by commit or rollback.
    model.startTransaction();
    uiBuilder = new FilterActivityUIBuilder(context, filterLayout);
    uiBuilder.setOnFacetSelectListener(this);
    uiBuilder.buildUI();
    uiBuilder.getFacetManager().refreshSelectInputs();
    uiBuilder.getFacetManager().setOnFacetSelectListener(this);
  }
  
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.cancelButton :
        // dismiss() does not go through cancel(), so the rollback has to be done here.
        model.rollbackTransaction();
        dismiss();
        break;
      case R.id.resetButton :
        // Clears each criterion and refreshes the inputs; nothing is rolled back, so a later OK
        // commits the cleared values.
        FacetView[] facetViews = uiBuilder.getFacetManager().getFacetViews();
        for (FacetView facetView: facetViews)
          facetView.getCriterion().resetValues();
        uiBuilder.getFacetManager().refreshSelectInputs();
        break;
      case R.id.okButton :
        // The commit comes before the callback, so the listener reads the committed filters.
        model.commitTransaction();
        dismiss();
        if (onFilterListener != null)
          onFilterListener.onFilter();
        break;
    }
  }
  
  @Override
  public void onSelect(OptionInfo optionInfo) {
    // -1 marks "no count"; only DynamicOptionInfo supplies one, so other options leave the label
    // unchanged, while a count of 0 still updates it.
    long count = -1;
    if (optionInfo instanceof DynamicOptionInfo) {
      DynamicOptionInfo doi = (DynamicOptionInfo) optionInfo;
      count = doi.count;
    }
    if (count > -1) {
      // The count both picks the plural form and fills its placeholder; for example, 1 selects the
      // singular string.
      String s = getContext().getResources().getQuantityString(R.plurals.filter_dialog_result_count, (int) count, (int) count);
      resultCountTextView.setText(s);
    }
  }
  
  /**
   * Back and an outside touch arrive here rather than in onClick; rolling back before
   * super.cancel() treats them like the Cancel button.
   */
  @Override
  public void cancel() {
    model.rollbackTransaction();
    super.cancel();
  }

  public OnFilterListener getOnFilterListener() {
    return onFilterListener;
  }

  public void setOnFilterListener(OnFilterListener onFilterListener) {
    this.onFilterListener = onFilterListener;
  }
  
  public void setWindowWidth() {
    GuezzUtils.setWindowWidth(getContext(), getWindow(), getContext().getResources().getDimensionPixelSize(R.dimen.filter_dialog_maxwidth));
  }

}
