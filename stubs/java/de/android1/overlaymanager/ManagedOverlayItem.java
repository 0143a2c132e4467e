/*
 * Stand-in for the OverlayManager library (de.android1.overlaymanager), which no registry serves.
 * One item of a managed overlay.
 */
package de.android1.overlaymanager;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;

public class ManagedOverlayItem {

  private final GeoPoint point;
  private final String title;
  private Drawable customRenderedDrawable;

  public ManagedOverlayItem(GeoPoint point, String title, String snippet) {
    this.point = point;
    this.title = title;
  }

  public GeoPoint getPoint() {
    return point;
  }

  public String getTitle() {
    return title;
  }

  public Drawable getCustomRenderedDrawable() {
    return customRenderedDrawable;
  }

  public void setCustomRenderedDrawable(Drawable drawable) {
    this.customRenderedDrawable = drawable;
  }

}
