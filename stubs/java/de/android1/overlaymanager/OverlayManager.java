/*
 * Stand-in for the OverlayManager library (de.android1.overlaymanager), which no registry serves.
 * Creates the managed overlays of one map view.
 */
package de.android1.overlaymanager;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;

public class OverlayManager {

  private final Context context;
  private final MapView mapView;

  public OverlayManager(Context context, MapView mapView) {
    this.context = context;
    this.mapView = mapView;
  }

  public ManagedOverlay createOverlay(String name, Drawable defaultMarker) {
    ManagedOverlay overlay = new ManagedOverlay(context, mapView, name, defaultMarker);
    mapView.getOverlays().add(overlay);
    return overlay;
  }

  /**
   * Has the map view draw its overlays anew.
   */
  public void populate() {
    mapView.invalidate();
  }

}
