/*
 * Stand-in for the evvivo architect AR SDK, a camera and OpenGL renderer that cannot be had.
 * The view hands one in to receive the images that the page asks for: their pixels, or an error.
 */
package com.evvivo.architect;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public abstract class ImageResourceInterface {

  public final List<Bitmap> bitmaps = new ArrayList<Bitmap>();

  /**
   * @return whether the image was taken
   */
  public abstract boolean finishedLoadingImage(long imageId, int width, int height, byte[] pixels, int length,
      boolean bigEndian);

  public abstract void errorLoadingImage(long imageId, String message);

}
