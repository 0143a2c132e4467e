/*
 * Stand-in for Google Maps v1 (com.google.android.maps), a map renderer and tile service that can't
 * be had. The view keeps its centre, zoom level and satellite flag and draws no tiles; its overlays
 * draw themselves, take the touches and are told when the visible area moves or zooms.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

  static final int MIN_ZOOM = 1;
  static final int MAX_ZOOM = 21;

  /**
   * What the overlays of the overlay manager implement.
   */
  public interface Overlay {
    void draw(Canvas canvas, MapView mapView);
    boolean onTouchEvent(MotionEvent event, MapView mapView);
    void onVisibleAreaChanged(MapView mapView);
  }

  private GeoPoint center = new GeoPoint(0, 0);
  private int zoomLevel = MIN_ZOOM;
  private boolean satellite;
  private final MapController controller = new MapController(this);
  private final List<Overlay> overlays = new ArrayList<Overlay>();

  public MapView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setWillNotDraw(false);
  }

  public MapController getController() {
    return controller;
  }

  public Projection getProjection() {
    return new Projection(this);
  }

  public GeoPoint getMapCenter() {
    return center;
  }

  void setMapCenter(GeoPoint center) {
    boolean changed = center.getLatitudeE6() != this.center.getLatitudeE6()
        || center.getLongitudeE6() != this.center.getLongitudeE6();
    this.center = center;
    invalidate();
    if (changed)
      visibleAreaChanged();
  }

  public int getZoomLevel() {
    return zoomLevel;
  }

  void setZoomLevel(int zoomLevel) {
    int from = this.zoomLevel;
    this.zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
    invalidate();
    if (this.zoomLevel != from)
      visibleAreaChanged();
  }

  private void visibleAreaChanged() {
    for (Overlay overlay : overlays)
      overlay.onVisibleAreaChanged(this);
  }

  public boolean isSatellite() {
    return satellite;
  }

  public void setSatellite(boolean satellite) {
    this.satellite = satellite;
    invalidate();
  }

  /**
   * This stub ignores the flag and shows no controls, unlike Google Maps v1, where passing true
   * puts the built-in zoom controls on the map.
   */
  public void setBuiltInZoomControls(boolean on) {
  }

  public List<Overlay> getOverlays() {
    return overlays;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // This stub draws no map tiles, so the satellite flag changes nothing on screen; Google Maps
    // v1 renders the street or satellite map under the overlays.
    super.onDraw(canvas);
    for (Overlay overlay : overlays)
      overlay.draw(canvas, this);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean handled = false;
    for (Overlay overlay : overlays)
      handled |= overlay.onTouchEvent(event, this);
    return handled || super.onTouchEvent(event);
  }

  public void onSaveInstanceState(Bundle state) {
    state.putInt("mapview.lat", center.getLatitudeE6());
    state.putInt("mapview.lon", center.getLongitudeE6());
    state.putInt("mapview.zoom", zoomLevel);
    state.putBoolean("mapview.satellite", satellite);
  }

  public void onRestoreInstanceState(Bundle state) {
    if (state.containsKey("mapview.zoom")) {
      center = new GeoPoint(state.getInt("mapview.lat"), state.getInt("mapview.lon"));
      zoomLevel = state.getInt("mapview.zoom");
      satellite = state.getBoolean("mapview.satellite");
    }
  }

}
