/*
 * Stand-in for Google Maps v1 (com.google.android.maps), a map renderer and tile service that can't
 * be had: turns pixels of the map view into coordinates and back, in spherical Mercator from the
 * view's centre and zoom level.
 */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {

  private final MapView mapView;

  Projection(MapView mapView) {
    this.mapView = mapView;
  }

  static double worldSize(int zoom) {
    return 256.0 * (1 << zoom);
  }

  static double toWorldX(double lon, int zoom) {
    return (lon + 180.0) / 360.0 * worldSize(zoom);
  }

  static double toWorldY(double lat, int zoom) {
    double sin = Math.sin(Math.toRadians(lat));
    return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize(zoom);
  }

  static GeoPoint fromWorld(double x, double y, int zoom) {
    double size = worldSize(zoom);
    double lon = x / size * 360.0 - 180.0;
    double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
    return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
  }

  public GeoPoint fromPixels(int x, int y) {
    GeoPoint center = mapView.getMapCenter();
    int zoom = mapView.getZoomLevel();
    double cx = toWorldX(center.getLongitudeE6() / 1E6, zoom);
    double cy = toWorldY(center.getLatitudeE6() / 1E6, zoom);
    return fromWorld(cx + x - mapView.getWidth() / 2.0, cy + y - mapView.getHeight() / 2.0, zoom);
  }

  public Point toPixels(GeoPoint in, Point out) {
    GeoPoint center = mapView.getMapCenter();
    int zoom = mapView.getZoomLevel();
    double x = toWorldX(in.getLongitudeE6() / 1E6, zoom) - toWorldX(center.getLongitudeE6() / 1E6, zoom);
    double y = toWorldY(in.getLatitudeE6() / 1E6, zoom) - toWorldY(center.getLatitudeE6() / 1E6, zoom);
    if (out == null)
      out = new Point();
    out.set((int) Math.round(x + mapView.getWidth() / 2.0), (int) Math.round(y + mapView.getHeight() / 2.0));
    return out;
  }

}
