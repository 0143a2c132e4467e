/*
 * Lets the user pick one of the given Sort options from a single-choice list. When OK is pressed,
 * it reports the chosen index through OnSortListener. Cancel just closes the dialog, and
 * setCancelable lets Back do the same.
 */
package com.quabevel.guezz.rijksmuseum.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quabevel.guezz.rijksmuseum.R;
import com.quabevel.guezz.rijksmuseum.activity.results.OnSortListener;
import com.quabevel.guezz.rijksmuseum.model.Sort;
import com.quabevel.guezz.rijksmuseum.utils.GuezzUtils;

import java.util.Arrays;
import java.util.List;

public class SortDialog extends Dialog implements View.OnClickListener {
  
  protected OnSortListener onSortListener = null;
  
  private ListView listView;

  public SortDialog(Context context, Sort[] sortings, int sortIndex, int theme) {
    super(context, theme);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.sortdialog);
    setWindowWidth();

    setCancelable(true);
    
    listView = (ListView) findViewById(R.id.listView);
    ((TextView) findViewById(R.id.headerTitleTextView)).setText(R.string.listresults_activity_sort_dialog_title);
    // ArrayAdapter shows each Sort through toString(), in array order, so list positions equal
    // indexes into sortings.
    List<Sort> sortList = Arrays.asList(sortings);
    ArrayAdapter<Sort> adapter = new ArrayAdapter<Sort>(context, R.layout.simple_list_item_single_choice_with_radiobutton, sortList);
    listView.setAdapter(adapter);
    // Pre-checks the current sort; sortIndex is a position in sortings.
    listView.setItemChecked(sortIndex, true);
    
    ((Button) findViewById(R.id.cancelButton)).setOnClickListener(this);
    ((Button) findViewById(R.id.okButton)).setOnClickListener(this);
    
  }
  
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.cancelButton :
        // Closes without calling the listener, so no sort change is reported.
        dismiss();
        break;
      case R.id.okButton :
        // The callback receives the checked position, an index into sortings; if nothing is
        // checked, ListView reports INVALID_POSITION (-1).
        dismiss();
        if (onSortListener != null)
          onSortListener.onSort(listView.getCheckedItemPosition());
        break;
    }
  }
  
  public OnSortListener getOnSortListener() {
    return onSortListener;
  }

  public void setOnSortListener(OnSortListener onSortListener) {
    this.onSortListener = onSortListener;
  }
  
  public void setWindowWidth() {
    GuezzUtils.setWindowWidth(getContext(), getWindow(), getContext().getResources().getDimensionPixelSize(R.dimen.sort_dialog_maxwidth));
  }

}
