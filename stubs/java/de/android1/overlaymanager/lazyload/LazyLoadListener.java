/*
 * Stand-in for the OverlayManager library (de.android1.overlaymanager), which no registry serves.
 * Told on the UI thread when a lazy load begins, succeeds or fails.
 */
package de.android1.overlaymanager.lazyload;

import de.android1.overlaymanager.ManagedOverlay;

public interface LazyLoadListener {

  void onBegin(ManagedOverlay overlay);

  void onSuccess(ManagedOverlay overlay);

  void onError(LazyLoadException e, ManagedOverlay overlay);

}
