package com.quabevel.guezz.rijksmuseum.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An edit text with a clear button at its right end while it holds text.
 */
public class ClearableEditText extends EditText {

  /**
   * Only the two-argument constructor exists, so creating this view with just a Context does not
   * compile.
   */
  public ClearableEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Runs once per view, after super has applied the layout attributes.
    ClearButton.attach(this);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // The clear button sees the touch first; only when it does not consume it does the edit text
    // handle it.
    return ClearButton.onTouch(this, event) || super.onTouchEvent(event);
  }

}
