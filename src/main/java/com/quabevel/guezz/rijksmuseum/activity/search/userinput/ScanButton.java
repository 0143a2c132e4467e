/*
 * A horizontal row holding one full-width button labelled with the scan functionality's label.
 * Tapping it starts a barcode scan through IntentIntegrator from the hosting activity, and the
 * scan result returns to that activity as an activity result.
 */
package com.quabevel.guezz.rijksmuseum.activity.search.userinput;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.quabevel.guezz.rijksmuseum.model.ScanFunctionality;
import com.quabevel.guezz.rijksmuseum.utils.GuezzUtils;
import com.google.zxing.integration.android.IntentIntegrator;

import java.io.Serializable;

public class ScanButton extends LinearLayout implements Serializable {

  private static final long serialVersionUID = 1L;

  private Button scanButton;

  public ScanButton(final Context context, ScanFunctionality scanFunctionality) {
    super(context);
    LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    // 4dp of bottom margin, converted to pixels for the current screen density.
    params.setMargins(0, 0, 0, GuezzUtils.convertDpToPixel(4, context));
    setLayoutParams(params);
    setOrientation(LinearLayout.HORIZONTAL);
    // The row is tagged with its scan functionality.
    setTag(scanFunctionality);
    scanButton = new Button(context);
    scanButton.setHint(scanFunctionality.getLabel());
    scanButton.setText(scanFunctionality.getLabel());
    // Zero width with weight 1 lets the button take the whole row.
    scanButton.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.FILL_PARENT, 1.0f));
    scanButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The context must be an Activity, or this cast fails.
        IntentIntegrator integrator = new IntentIntegrator((Activity) context);
        integrator.initiateScan();
      }
    });
    addView(scanButton);
  }

}
