/*
 * Stand-in for Google Maps v1 (com.google.android.maps), a map renderer and tile service that can't
 * be had: moves and zooms its MapView at once, without animation.
 */
package com.google.android.maps;

import android.graphics.Point;

public class MapController {

  private final MapView mapView;

  MapController(MapView mapView) {
    this.mapView = mapView;
  }

  public int setZoom(int zoomLevel) {
    mapView.setZoomLevel(zoomLevel);
    return mapView.getZoomLevel();
  }

  public void setCenter(GeoPoint point) {
    mapView.setMapCenter(point);
  }

  /**
   * Jumps at once, unlike Maps v1, which animates the move.
   */
  public void animateTo(GeoPoint point) {
    mapView.setMapCenter(point);
  }

  public void animateTo(GeoPoint point, Runnable whenDone) {
    mapView.setMapCenter(point);
    mapView.post(whenDone);
  }

  /**
   * Picks the closest zoom level at which the spans fit in the view.
   */
  public void zoomToSpan(int latSpanE6, int lonSpanE6) {
    int width = Math.max(mapView.getWidth(), 1);
    int height = Math.max(mapView.getHeight(), 1);
    GeoPoint center = mapView.getMapCenter();
    double lat = center.getLatitudeE6() / 1E6;
    double lon = center.getLongitudeE6() / 1E6;
    int zoom = MapView.MAX_ZOOM;
    while (zoom > MapView.MIN_ZOOM) {
      double w = Projection.toWorldX(lon + lonSpanE6 / 2E6, zoom) - Projection.toWorldX(lon - lonSpanE6 / 2E6, zoom);
      double h = Projection.toWorldY(lat - latSpanE6 / 2E6, zoom) - Projection.toWorldY(lat + latSpanE6 / 2E6, zoom);
      if (w <= width && h <= height)
        break;
      zoom--;
    }
    mapView.setZoomLevel(zoom);
  }

  /**
   * Zooms in one level, keeping the point under the pixel (x, y) where it is.
   */
  public boolean zoomInFixing(int x, int y) {
    GeoPoint fixed = mapView.getProjection().fromPixels(x, y);
    if (mapView.getZoomLevel() >= MapView.MAX_ZOOM)
      return false;
    mapView.setZoomLevel(mapView.getZoomLevel() + 1);
    Point p = mapView.getProjection().toPixels(fixed, null);
    mapView.setMapCenter(mapView.getProjection().fromPixels(
        mapView.getWidth() / 2 + p.x - x, mapView.getHeight() / 2 + p.y - y));
    return true;
  }

}
