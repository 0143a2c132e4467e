/*
 * One-method callback; implementers supply the action that tryAgain runs.
 */
package com.quabevel.guezz.rijksmuseum.utils;

public interface TryAgainCallback {
  
  public void tryAgain();
  
}
