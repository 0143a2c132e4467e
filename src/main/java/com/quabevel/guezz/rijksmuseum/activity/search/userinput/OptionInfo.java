/*
 * A value and label pair for choice lists. toString returns the label, so an ArrayAdapter shows
 * the text while code reads the value.
 */
package com.quabevel.guezz.rijksmuseum.activity.search.userinput;

public class OptionInfo {
  
  public String value;
  
  public String text;
  
  public boolean isAllOption;

  public OptionInfo(String value, String text, boolean isAllOption) {
    this.value = value;
    this.text = text;
    this.isAllOption = isAllOption;
  }

  public OptionInfo(String value, String text) {
    // The two-argument form marks the option as not being an "all" option.
    this(value, text, false);
  }
  
  @Override
  public String toString() {
    return text;
  }
  
}
