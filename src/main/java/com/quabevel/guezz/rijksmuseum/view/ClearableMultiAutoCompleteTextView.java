package com.quabevel.guezz.rijksmuseum.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.MultiAutoCompleteTextView;

/**
 * A multi auto-complete text view with a clear button at its right end while it holds text.
 */
public class ClearableMultiAutoCompleteTextView extends MultiAutoCompleteTextView {

  /**
   * Only the two-argument constructor exists, so creating this view with just a Context does not
   * compile.
   */
  public ClearableMultiAutoCompleteTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Runs once per view, after super has applied the layout attributes.
    ClearButton.attach(this);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // The clear button sees the touch first; only when it does not consume it does the view handle
    // it, dropdown included.
    return ClearButton.onTouch(this, event) || super.onTouchEvent(event);
  }

}
