/*
 * Abstract common base for the functionality kinds, adding nothing to ModelItem.
 */
package com.quabevel.guezz.rijksmuseum.model;

public abstract class Functionality extends ModelItem {
  
  public Functionality() {
    super();
  }
}
