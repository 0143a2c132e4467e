/*
 * Stand-in for the OverlayManager library (de.android1.overlaymanager), which no registry serves.
 * A failure of a lazy load; its cause is the failure of the callback.
 */
package de.android1.overlaymanager.lazyload;

public class LazyLoadException extends Exception {

  private static final long serialVersionUID = 1L;

  public LazyLoadException(Throwable cause) {
    super(cause);
  }

}
