/*
 * Stand-in for the OverlayManager library (de.android1.overlaymanager), which no registry serves.
 * Loads the items of the map's visible area; it runs off the UI thread.
 */
package de.android1.overlaymanager.lazyload;

import com.google.android.maps.GeoPoint;

import de.android1.overlaymanager.ManagedOverlay;
import de.android1.overlaymanager.ManagedOverlayItem;

import java.util.List;

public interface LazyLoadCallback {

  List<ManagedOverlayItem> lazyload(GeoPoint topLeft, GeoPoint bottomRight, ManagedOverlay overlay) throws LazyLoadException;

}
