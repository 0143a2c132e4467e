/*
 * Shows short messages as Android toasts. showToast must run on the UI thread, so the other two
 * methods get there through Activity.runOnUiThread or View.post and then call it with the matching
 * context.
 */
package com.quabevel.guezz.rijksmuseum.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

public final class ToastUtils {

  public static void showToast(final Context context, final String msg, final int duration) {
    Toast toast = Toast.makeText(context, msg, duration);
    toast.show();
  }

  public static void showToastInUIThread(final Activity activity, final String msg, final int duration) {
    activity.runOnUiThread(new Runnable() {
      public void run() {
        showToast(activity, msg, duration);
      }
    });
  }
  
  public static void showToastInUIThread(final View view, final String msg, final int duration) {
    // The view's context is read only when the runnable runs.
    view.post(new Runnable() {
      public void run() {
        showToast(view.getContext(), msg, duration);
      }
    });
  }
  
}
