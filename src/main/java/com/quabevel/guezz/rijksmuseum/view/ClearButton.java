package com.quabevel.guezz.rijksmuseum.view;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.widget.EditText;

import com.quabevel.guezz.rijksmuseum.R;

/**
 * The clear button of the clearable text views: the clear drawable at the right end, shown while
 * there is text; a tap on it empties the field.
 */
final class ClearButton {

  static void attach(final EditText editText) {
    final Drawable clear = editText.getResources().getDrawable(R.drawable.clear);
    // setCompoundDrawables draws with the drawable's own bounds, so they are set here.
    clear.setBounds(0, 0, clear.getIntrinsicWidth(), clear.getIntrinsicHeight());
    editText.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      public void onTextChanged(CharSequence s, int start, int before, int count) {}
      public void afterTextChanged(Editable s) {
        Drawable[] d = editText.getCompoundDrawables();
        // The left, top and bottom drawables are kept; only the right one follows the text.
        editText.setCompoundDrawables(d[0], d[1], s.length() > 0 ? clear : null, d[3]);
      }
    });
  }

  static boolean onTouch(EditText editText, MotionEvent event) {
    Drawable clear = editText.getCompoundDrawables()[2];
    // The hit zone is the clear icon's width plus the right padding, measured from the right edge.
    if (clear != null && event.getX() > editText.getWidth() - editText.getPaddingRight() - clear.getIntrinsicWidth()) {
      if (event.getAction() == MotionEvent.ACTION_UP)
        editText.setText("");
      // Every event in the zone is consumed, so the down does not move the cursor; only the up
      // clears the text.
      return true;
    }
    return false;
  }

}
