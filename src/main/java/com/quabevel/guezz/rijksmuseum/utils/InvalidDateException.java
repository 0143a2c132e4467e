/*
 * Checked exception that carries only a message, with a fixed serial version.
 */
package com.quabevel.guezz.rijksmuseum.utils;

public class InvalidDateException extends Exception {
  
  private static final long serialVersionUID = 1L;

  public InvalidDateException(String msg) {
    super(msg);
  }
  
}
