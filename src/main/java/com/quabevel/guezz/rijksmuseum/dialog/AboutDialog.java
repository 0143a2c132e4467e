/*
 * Dialog without a title bar that shows the About title from the model and loads the About page's
 * URL into a web view. It closes from its button or when cancelled.
 */
package com.quabevel.guezz.rijksmuseum.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.quabevel.guezz.rijksmuseum.GuezzApplication;
import com.quabevel.guezz.rijksmuseum.R;
import com.quabevel.guezz.rijksmuseum.model.About;

/**
 * Shows the model's About page under its title.
 */
public class AboutDialog extends Dialog {

  public AboutDialog(Context context, int theme) {
    super(context, theme);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.aboutdialog);
    setCancelable(true);
    // The application's model must be set before this dialog is built, or this line fails.
    About about = GuezzApplication.get().getModel().getAbout();
    ((TextView) findViewById(R.id.headerTitleTextView)).setText(about.getTitle());
    ((WebView) findViewById(R.id.webView)).loadUrl(about.getUrl());
    ((Button) findViewById(R.id.closeButton)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
  }

}
