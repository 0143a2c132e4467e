/*
 * Dialog without a title bar that lists the caller's adapter items under a fixed heading. Picking
 * an item only calls the caller's listener, and the dialog stays open unless that listener
 * dismisses it. The cancel button and back both dismiss it.
 */
package com.quabevel.guezz.rijksmuseum.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quabevel.guezz.rijksmuseum.R;
import com.quabevel.guezz.rijksmuseum.utils.GuezzUtils;

/**
 * Offers a list of choices; the listener handles the chosen one.
 */
public class DidYouMeanDialog extends Dialog {

  public DidYouMeanDialog(Context context, ListAdapter adapter, AdapterView.OnItemClickListener listener, int theme) {
    super(context, theme);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.didyoumeandialog);
    setCancelable(true);
    ((TextView) findViewById(R.id.headerTitleTextView)).setText(R.string.common_didyoumean);
    ListView listView = (ListView) findViewById(R.id.listView);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(listener);
    ((Button) findViewById(R.id.cancelButton)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
    // The width is the screen width less twice the side padding, capped at the didyoumean maximum;
    // e.g. a 1080 px screen with 32 px padding per side and a 600 px cap gives 600.
    GuezzUtils.setWindowWidth(context, getWindow(), context.getResources().getDimensionPixelSize(R.dimen.didyoumean_dialog_maxwidth));
  }

}
