/*
 * Stand-in for the evvivo architect AR SDK, a camera and OpenGL renderer that cannot be had.
 * How a circle texture is drawn: fill and outline colours, their alphas and the outline size.
 */
package com.evvivo.architect;

public class StyleOptionsCircle {

  private final int color;
  private final int colorAlpha;
  private final int outlineColor;
  private final int outlineAlpha;
  private final int outlineSize;

  public StyleOptionsCircle(int color, int colorAlpha, int outlineColor, int outlineAlpha, int outlineSize) {
    this.color = color;
    this.colorAlpha = colorAlpha;
    this.outlineColor = outlineColor;
    this.outlineAlpha = outlineAlpha;
    this.outlineSize = outlineSize;
  }

  public int getColor() {
    return color;
  }

  public int getColorAlpha() {
    return colorAlpha;
  }

  public int getOutlineColor() {
    return outlineColor;
  }

  public int getOutlineAlpha() {
    return outlineAlpha;
  }

  public int getOutlineSize() {
    return outlineSize;
  }

}
