/*
 * WebView that turns horizontal edge swipes into page changes in the loaded page. Each touch goes
 * through a GestureDetector whose fling callback runs the page's changePage script and sets a
 * flag, and onTouchEvent then consumes that event instead of passing it to normal WebView
 * handling.
 */
package com.quabevel.guezz.rijksmuseum.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

public class FlingWebView extends WebView {

  private static final int SWIPE_MIN_DISTANCE =      320;
  private static final int SWIPE_MAX_OFF_PATH =      250;
  private static final int SWIPE_THRESHOLD_VELOCITY = 200;

  private GestureDetector gestureDetector;
  private boolean flinged;

  GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      // Only flings starting near the horizontal edges and staying roughly horizontal change the page
      if (e1.getX() < 1200 && e1.getX() > 80 ||
          Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
        // Rejected: the fling started between x 80 and 1200 (exclusive) or drifted more than 250
        // px vertically.
        return false;
      }

      // right to left swipe
      if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
        // Example: a fling from x 1250 to 900 covers 350 px (more than 320), so with speed above
        // 200 px/s it turns the page left.
        loadUrl("javascript:changePage('LEFT')");
        Log.i("Swiped", "swipe left");
        flinged = true;
      } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
        loadUrl("javascript:changePage('RIGHT')");
        Log.i("Swiped", "swipe right");
        flinged = true;
      }

      // Returns true even when neither direction matched, but flinged then stays false and the
      // touch still reaches the WebView.
      return true;
    }
  };

  public FlingWebView(Context context, AttributeSet attrSet) {
    super(context, attrSet);
    gestureDetector = new GestureDetector(context, simpleOnGestureListener);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    gestureDetector.onTouchEvent(ev);
    // flinged is set synchronously by the detector call just above, so it reflects this event;
    // clearing it lets the next touch be handled normally.
    if (flinged) {
      flinged = false;
      return true;
    } else {
      return super.onTouchEvent(ev);
    }
  }
}
