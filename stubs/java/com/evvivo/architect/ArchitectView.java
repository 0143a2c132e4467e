/*
 * Stand-in for the evvivo architect AR SDK, a camera and OpenGL renderer that cannot be had. The
 * view is a FrameLayout with a WebView that shows the app's AR world page, with no camera and no
 * 3D: the page's architectsdk:// URLs go to the URL listeners, its alerts to the view's callback
 * listener, and the orientation sensors, through ArchitectSensorAdapter, to the view. The key given
 * to onCreate is checked against no server: the view always runs unlicensed, as the SDK does
 * without a valid key, and says so in a label.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.ArchitectChromeClient;
import unnamed.ArchitectSensorAdapter;
import unnamed.OrientationManager;

public class ArchitectView extends FrameLayout implements ArchitectCallbackListener {

  private static final String URL_SCHEME = "architectsdk://";

  private final WebView webView;
  private final List<ArchitectUrlListener> urlListeners = new ArrayList<ArchitectUrlListener>();
  private final List<SensorAccuracyChangeListener> accuracyListeners = new ArrayList<SensorAccuracyChangeListener>();
  private final DisplayChange displayChange = new DisplayChange();
  private OrientationManager orientationManager;
  private float[] deviceAlignment;

  /**
   * Tells the renderer that the display rotation changed.
   */
  public static final class DisplayChange {
    private boolean changed;

    public void a() {
      changed = true;
    }
  }

  public ArchitectView(Context context, AttributeSet attrs) {
    super(context, attrs);
    webView = new WebView(context);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebChromeClient(new ArchitectChromeClient(this));
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (!url.startsWith(URL_SCHEME))
          return false;
        for (ArchitectUrlListener listener : urlListeners)
          if (listener.urlWasInvoked(url))
            break;
        return true;
      }
    });
    addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  /**
   * AR needs a camera, a compass and an accelerometer.
   */
  public static boolean isDeviceSupported(Context context) {
    PackageManager pm = context.getPackageManager();
    return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
        && pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)
        && pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
  }

  public void onCreate(String key) {
    TextView label = new TextView(getContext());
    label.setText("unlicensed");
    addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
    orientationManager = new OrientationManager(getContext(), SensorManager.SENSOR_DELAY_GAME);
    orientationManager.addSensorListener(new ArchitectSensorAdapter(this));
  }

  public void onPostCreate() {
    orientationManager.onCreate((Activity) getContext());
  }

  public void onResume() {
    orientationManager.onResume((Activity) getContext());
    webView.onResume();
  }

  public void onPause() {
    orientationManager.onPause((Activity) getContext());
    webView.onPause();
  }

  public void onDestroy() {
    orientationManager.onDestroy((Activity) getContext());
    webView.destroy();
  }

  public void onLowMemory() {
    webView.freeMemory();
  }

  /**
   * Opens the app's asset page.
   */
  public void load(String page) {
    webView.loadUrl("file:///android_asset/" + page);
  }

  public void callJavascript(String js) {
    webView.evaluateJavascript(js, null);
  }

  public void registerUrlListener(ArchitectUrlListener listener) {
    urlListeners.add(listener);
  }

  public void setLocation(float latitude, float longitude, float altitude, float accuracy) {
    callJavascript(String.format(Locale.US, "if (window.setLocation) setLocation(%f, %f, %f, %f);",
        latitude, longitude, altitude, accuracy));
  }

  public void onJsAlert(String message) {
    Log.i("ArchitectView", "alert: " + message);
  }

  public void onDeviceAlignmentChanged(float[] rotationMatrix) {
    deviceAlignment = rotationMatrix.clone();
  }

  /** The renderer that follows the device's alignment: here the view itself. */
  public static ArchitectView a(ArchitectView view) {
    return view;
  }

  public static List<SensorAccuracyChangeListener> b(ArchitectView view) {
    return view.accuracyListeners;
  }

  public static DisplayChange c(ArchitectView view) {
    return view.displayChange;
  }

}
