/*
 * Stand-in for the evvivo architect AR SDK, a camera and OpenGL renderer that cannot be had.
 * How a text texture is drawn: font colour, style (1 bold, 2 italic) and background colour.
 */
package com.evvivo.architect;

public class StyleOptionsFont {

  private final int fontColor;
  private final int fontStyle;
  private final int backgroundColor;

  public StyleOptionsFont(int fontColor, int fontStyle, int backgroundColor) {
    this.fontColor = fontColor;
    this.fontStyle = fontStyle;
    this.backgroundColor = backgroundColor;
  }

  public int getFontColor() {
    return fontColor;
  }

  public int getFontStyle() {
    return fontStyle;
  }

  public int getBackgroundColor() {
    return backgroundColor;
  }

}
