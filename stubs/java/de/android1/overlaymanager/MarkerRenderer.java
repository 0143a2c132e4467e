/*
 * Stand-in for the OverlayManager library (de.android1.overlaymanager), which no registry serves.
 * Gives the drawable with which an item is drawn.
 */
package de.android1.overlaymanager;

import android.graphics.drawable.Drawable;

public interface MarkerRenderer {

  Drawable render(ManagedOverlayItem item, Drawable defaultMarker, int bitState);

}
