/*
 * Stand-in for the OverlayManager library (de.android1.overlaymanager), which no registry serves.
 * An overlay of items on a MapView: it loads its items through the lazy-load callback off the UI
 * thread, when asked and after the map's visible area changes, draws each with the drawable its
 * marker renderer gives, and hands taps, scrolls and zooms to its gesture listener.
 */
package de.android1.overlaymanager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import de.android1.overlaymanager.lazyload.LazyLoadCallback;
import de.android1.overlaymanager.lazyload.LazyLoadException;
import de.android1.overlaymanager.lazyload.LazyLoadListener;

import java.util.ArrayList;
import java.util.List;

public class ManagedOverlay implements MapView.Overlay {

  private final MapView mapView;
  private final Drawable defaultMarker;
  private final GestureDetector gestureDetector;
  private final ScaleGestureDetector scaleGestureDetector;
  private List<ManagedOverlayItem> items = new ArrayList<ManagedOverlayItem>();
  private LazyLoadCallback lazyLoadCallback;
  private LazyLoadListener lazyLoadListener;
  private ManagedOverlayGestureDetector.OnOverlayGestureListener gestureListener;
  private MarkerRenderer markerRenderer;
  private ImageView lazyLoadAnimation;
  private int loads;

  ManagedOverlay(Context context, MapView mapView, String name, Drawable defaultMarker) {
    this.mapView = mapView;
    this.defaultMarker = boundToCenter(defaultMarker);
    gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDown(MotionEvent e) {
        return true;
      }
      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
        return gestureListener != null && gestureListener.onSingleTap(e, ManagedOverlay.this, pointAt(e), itemAt(e));
      }
      @Override
      public boolean onDoubleTap(MotionEvent e) {
        if (gestureListener != null && gestureListener.onDoubleTap(e, ManagedOverlay.this, pointAt(e), itemAt(e)))
          return true;
        int from = ManagedOverlay.this.mapView.getZoomLevel();
        ManagedOverlay.this.mapView.getController().zoomInFixing((int) e.getX(), (int) e.getY());
        return zoomed(from);
      }
      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        MapView map = ManagedOverlay.this.mapView;
        map.getController().setCenter(map.getProjection().fromPixels(
            (int) (map.getWidth() / 2 + distanceX), (int) (map.getHeight() / 2 + distanceY)));
        return gestureListener != null && gestureListener.onScrolled(e1, e2, distanceX, distanceY, ManagedOverlay.this);
      }
      @Override
      public void onLongPress(MotionEvent e) {
        // This stub never calls onLongPressFinished; the library calls it once the finger lifts
        // after a long press, with the point and the item under it.
        if (gestureListener != null)
          gestureListener.onLongPress(e, ManagedOverlay.this);
      }
    });
    scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
      private float scale;
      @Override
      public boolean onScaleBegin(ScaleGestureDetector detector) {
        scale = 1f;
        return true;
      }
      @Override
      public boolean onScale(ScaleGestureDetector detector) {
        scale *= detector.getScaleFactor();
        return true;
      }
      @Override
      public void onScaleEnd(ScaleGestureDetector detector) {
        MapView map = ManagedOverlay.this.mapView;
        int from = map.getZoomLevel();
        map.getController().setZoom(from + (int) Math.round(Math.log(scale) / Math.log(2)));
        zoomed(from);
      }
    });
  }

  private boolean zoomed(int fromZoom) {
    int toZoom = mapView.getZoomLevel();
    return toZoom != fromZoom && gestureListener != null
        && gestureListener.onZoom(new ZoomEvent(fromZoom, toZoom), this);
  }

  /**
   * Centres the drawable's bounds on the point where it is drawn.
   */
  public static Drawable boundToCenter(Drawable drawable) {
    int w = drawable.getIntrinsicWidth();
    int h = drawable.getIntrinsicHeight();
    drawable.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
    return drawable;
  }

  public List<ManagedOverlayItem> getOverlayItems() {
    return items;
  }

  public void setLazyLoadCallback(LazyLoadCallback callback) {
    this.lazyLoadCallback = callback;
  }

  public void setLazyLoadListener(LazyLoadListener listener) {
    this.lazyLoadListener = listener;
  }

  public void setOnOverlayGestureListener(ManagedOverlayGestureDetector.OnOverlayGestureListener listener) {
    this.gestureListener = listener;
  }

  public void setCustomMarkerRenderer(MarkerRenderer renderer) {
    this.markerRenderer = renderer;
  }

  public void enableLazyLoadAnimation(ImageView imageView) {
    this.lazyLoadAnimation = imageView;
  }

  /**
   * Markers are drawn without shadows here, so the setting changes nothing.
   */
  public void setDrawShadow(boolean drawShadow) {
  }

  /**
   * After the delay, asks the callback for the items between the view's corners.
   */
  public void invokeLazyLoad(long delayMillis) {
    mapView.postDelayed(load, delayMillis);
  }

  /**
   * Once the move or zoom is done, loads the items of the area then in view, as one load however
   * many steps the change took.
   */
  public void onVisibleAreaChanged(MapView mapView) {
    if (lazyLoadCallback != null) {
      mapView.removeCallbacks(load);
      mapView.post(load);
    }
  }

  /**
   * Loads run one after another; only the latest one's items stand.
   */
  private final Runnable load = new Runnable() {
    public void run() {
      final int loadNumber = ++loads;
      if (lazyLoadListener != null)
        lazyLoadListener.onBegin(ManagedOverlay.this);
      if (lazyLoadAnimation != null)
        lazyLoadAnimation.setVisibility(View.VISIBLE);
      final GeoPoint topLeft = mapView.getProjection().fromPixels(0, 0);
      final GeoPoint bottomRight = mapView.getProjection().fromPixels(mapView.getWidth(), mapView.getHeight());
      new AsyncTask<Void, Void, Object>() {
        @Override
        protected Object doInBackground(Void... params) {
          try {
            return lazyLoadCallback.lazyload(topLeft, bottomRight, ManagedOverlay.this);
          } catch (LazyLoadException e) {
            return e;
          }
        }
        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(Object result) {
          if (loadNumber != loads)
            return;
          if (lazyLoadAnimation != null)
            lazyLoadAnimation.setVisibility(View.GONE);
          if (result instanceof LazyLoadException) {
            if (lazyLoadListener != null)
              lazyLoadListener.onError((LazyLoadException) result, ManagedOverlay.this);
          } else {
            items = result != null ? new ArrayList<ManagedOverlayItem>((List<ManagedOverlayItem>) result)
                : new ArrayList<ManagedOverlayItem>();
            mapView.invalidate();
            if (lazyLoadListener != null)
              lazyLoadListener.onSuccess(ManagedOverlay.this);
          }
        }
      }.execute();
    }
  };

  private Drawable markerOf(ManagedOverlayItem item) {
    if (markerRenderer != null)
      return markerRenderer.render(item, defaultMarker, 0);
    return item.getCustomRenderedDrawable() != null ? item.getCustomRenderedDrawable() : defaultMarker;
  }

  private GeoPoint pointAt(MotionEvent e) {
    return mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());
  }

  /**
   * The nearest item whose marker covers the touched pixel, or null.
   */
  private ManagedOverlayItem itemAt(MotionEvent e) {
    ManagedOverlayItem nearest = null;
    double nearestDistance = Double.MAX_VALUE;
    for (ManagedOverlayItem item : items) {
      Point p = mapView.getProjection().toPixels(item.getPoint(), null);
      Rect bounds = new Rect(markerOf(item).getBounds());
      bounds.offset(p.x, p.y);
      double distance = Math.hypot(e.getX() - p.x, e.getY() - p.y);
      if (bounds.contains((int) e.getX(), (int) e.getY()) && distance < nearestDistance) {
        nearest = item;
        nearestDistance = distance;
      }
    }
    return nearest;
  }

  public void draw(Canvas canvas, MapView mapView) {
    for (ManagedOverlayItem item : items) {
      Point p = mapView.getProjection().toPixels(item.getPoint(), null);
      canvas.save();
      canvas.translate(p.x, p.y);
      markerOf(item).draw(canvas);
      canvas.restore();
    }
  }

  public boolean onTouchEvent(MotionEvent event, MapView mapView) {
    boolean scaled = scaleGestureDetector.onTouchEvent(event);
    return gestureDetector.onTouchEvent(event) || scaled;
  }

}
