/*
 * A criterion view whose button starts a barcode scan. Before scanning, it registers itself with
 * the application as the scan receiver, so setScanResult later gets the scanned contents. The
 * contents are written into the criterion and the result activity starts at once.
 */
package com.quabevel.guezz.rijksmuseum.activity.search.userinput;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.quabevel.guezz.rijksmuseum.GuezzApplication;
import com.quabevel.guezz.rijksmuseum.R;
import com.quabevel.guezz.rijksmuseum.model.ScanUserInputCriterion;
import com.quabevel.guezz.rijksmuseum.utils.GuezzUtils;
import com.google.zxing.integration.android.IntentIntegrator;

public class ScanInput extends UserInputView implements ScanInputReceiver {

  private static final long serialVersionUID = 1L;

  /**
   * Set only through setValue; getValues returns it as is, so the array may hold a single null.
   */
  private String value;
  
  private Button scanButton;

  public ScanInput(final Context context, ScanUserInputCriterion criterion) {
    super(context, criterion, false);
    scanButton = (Button) layoutInflater.inflate(R.layout.start_scanbutton_criterion_template, null);
    scanButton.setHint(criterion.getHint());
    scanButton.setText(criterion.getLabel());
    scanButton.setTag(criterion);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    params.topMargin = GuezzUtils.convertDpToPixel(8, context); 
    scanButton.setLayoutParams(params);
    setValue(criterion.getValue());    
    scanButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Must register before the scan starts, so the result goes to this view.
        GuezzApplication.get().setScanInputReceiver(ScanInput.this);
        IntentIntegrator integrator = new IntentIntegrator((Activity) context);
        integrator.initiateScan();
      }
    });
    addView(scanButton);
  }

  @Override
  public String[] getValues() {
    return new String[] { value };
  }

  @Override
  public void setValue(String value) {
    this.value = value;
  }
  
  @Override
  public void setScanResult(String contents) {
    // The scanned contents go straight into the criterion; the value field is not changed.
    criterion.setValues(new String[] { contents });
    GuezzApplication app = GuezzApplication.get();
    // Resets detailhitnum in the global bundle to 0 before the result activity starts.
    app.getGlobalBundle().putLong("detailhitnum", 0l);
    app.startResultActivity((Activity)context);    
  }

}
