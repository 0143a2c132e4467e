/*
 * Unchecked application exception that can carry the Activity it arose in, which getActivity()
 * returns. Constructors without an Activity leave it null, and the no-argument constructor sets no
 * message or cause.
 */
package com.quabevel.guezz.rijksmuseum.exception;

import android.app.Activity;

public class GuezzException extends RuntimeException {

  private static final long serialVersionUID = 1L;
  
  private Activity activity;
  
  public GuezzException() {
    super();
  }

  public GuezzException(Activity activity, String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
    this.activity = activity;  
  }

  public GuezzException(Activity activity, Throwable throwable) {
    super(throwable);
    this.activity = activity;
  }

  public GuezzException(String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
  }

  public GuezzException(String detailMessage) {
    super(detailMessage);
  }

  public GuezzException(Throwable throwable) {
    super(throwable);
  }

  public Activity getActivity() {
    return activity;
  }

}
