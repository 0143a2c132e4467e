/*
 * Stand-in for the evvivo architect AR SDK, a camera and OpenGL renderer that cannot be had.
 * The pixels of a texture and the size of what it shows.
 */
package com.evvivo.architect;

public class BitmapDataWithSize {

  private final int[] pixels;
  private final int height;
  private final int width;

  public BitmapDataWithSize(int[] pixels, int height, int width) {
    this.pixels = pixels;
    this.height = height;
    this.width = width;
  }

  public int[] getPixels() {
    return pixels;
  }

  public int getHeight() {
    return height;
  }

  public int getWidth() {
    return width;
  }

}
