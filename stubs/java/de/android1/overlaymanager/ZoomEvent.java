/*
 * Stand-in for the OverlayManager library (de.android1.overlaymanager), which no registry serves.
 * A zoom of the map by a gesture: the zoom level before and after.
 */
package de.android1.overlaymanager;

public class ZoomEvent {

  private final int fromZoom;
  private final int toZoom;

  public ZoomEvent(int fromZoom, int toZoom) {
    this.fromZoom = fromZoom;
    this.toZoom = toZoom;
  }

  public int getFromZoom() {
    return fromZoom;
  }

  public int getToZoom() {
    return toZoom;
  }

}
