/*
 * A GuezzException subtype with only its implicit no-argument constructor, so it has no message or
 * cause.
 */
package com.quabevel.guezz.rijksmuseum.exception;

public class WifiLoginNeeded extends GuezzException {

  private static final long serialVersionUID = 1L;

}
