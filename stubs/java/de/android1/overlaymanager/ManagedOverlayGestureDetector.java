/*
 * Stand-in for the OverlayManager library (de.android1.overlaymanager), which no registry serves.
 * The gestures on the map that reach an overlay's listener.
 */
package de.android1.overlaymanager;

import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;

public class ManagedOverlayGestureDetector {

  public interface OnOverlayGestureListener {
    boolean onZoom(ZoomEvent zoom, ManagedOverlay overlay);
    boolean onDoubleTap(MotionEvent e, ManagedOverlay overlay, GeoPoint point, ManagedOverlayItem item);
    void onLongPress(MotionEvent e, ManagedOverlay overlay);
    void onLongPressFinished(MotionEvent e, ManagedOverlay overlay, GeoPoint point, ManagedOverlayItem item);
    boolean onScrolled(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, ManagedOverlay overlay);
    boolean onSingleTap(MotionEvent e, ManagedOverlay overlay, GeoPoint point, ManagedOverlayItem item);
  }

}
