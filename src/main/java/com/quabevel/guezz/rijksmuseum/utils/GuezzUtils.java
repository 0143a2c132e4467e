package com.quabevel.guezz.rijksmuseum.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.speech.RecognizerIntent;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;

import com.quabevel.guezz.rijksmuseum.GuezzApplication;
import com.quabevel.guezz.rijksmuseum.R;
import com.quabevel.guezz.rijksmuseum.activity.start.StartActivity;
import com.quabevel.guezz.rijksmuseum.config.Definitions;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers shared by the screens.
 */
public final class GuezzUtils {

  /**
   * A {name} of word characters, e.g. "{q}".
   */
  private static final Pattern VARIABLE_PATTERN = Pattern.compile("\\{(\\w+)\\}");
  /**
   * The whole value must be one range, e.g. "[1 TO 5]" or "{a TO *]"; bounds hold no spaces.
   */
  private static final Pattern RANGE_PATTERN = Pattern.compile("^[\\[{]\\S+ TO \\S+[\\]}]$");
  /**
   * Each of these gets a backslash; a space is not among them, so words stay apart.
   */
  private static final String SOLR_SPECIAL_CHARS = "\\+-!():^[]\"{}~*?|&/;";

  /**
   * When the application lost its model (the process was restarted), the start screen is asked
   * to restart the application and this activity finishes.
   *
   * @return true when the application is being restarted
   */
  public static boolean checkReinitializeApplication(Activity activity) {
    if (GuezzApplication.get().isInitialized())
      return false;
    Intent intent = new Intent(activity, StartActivity.class);
    // If the start screen is in the task, the screens above it are finished.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra(Definitions.BUNDLE_KEYNAME_RESTARTAPP, true);
    activity.startActivity(intent);
    activity.finish();
    return true;
  }

  public static void startLaunchIntent(Context context) {
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    // NEW_TASK lets the context be a non-activity one.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    context.startActivity(intent);
  }

  public static boolean intentHasKey(Intent intent, String key) {
    return intent != null && intent.getExtras() != null && intent.getExtras().containsKey(key);
  }

  public static int convertDpToPixel(float dp, Context context) {
    return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
  }

  /**
   * Replaces each {name} in the text by its value; names without a value stay.
   */
  public static String resolveVariables(String text, Map<String, String> vars) {
    Matcher m = VARIABLE_PATTERN.matcher(text);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      String value = vars.get(m.group(1));
      // quoteReplacement keeps '$' and '\' in a value literal; a missing value puts the matched
      // {name} back.
      m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  /**
   * Escapes a value for a Solr query. A range passes as it is; a fixed value becomes one quoted
   * phrase; free input keeps its words apart, with Solr's operators escaped.
   */
  public static String escapeSolrQuery(String value, boolean asPhrase) {
    if (RANGE_PATTERN.matcher(value).matches())
      return value;
    if (asPhrase)
      return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    StringBuilder sb = new StringBuilder();
    for (char c : value.toCharArray()) {
      // E.g. C++ becomes C\+\+.
      if (SOLR_SPECIAL_CHARS.indexOf(c) > -1)
        sb.append('\\');
      sb.append(c);
    }
    return sb.toString();
  }

  /**
   * Distance from the current location, or the default one, to a "lat,lon" location, e.g. "350 m"
   * or "2.4 km"; empty for a blank location.
   */
  public static String getDistanceText(String location) {
    if (StringUtils.isBlank(location))
      return "";
    double[] to = GeoUtils.toDegrees(location);
    Location from = GuezzApplication.get().getCurrentLocation();
    float[] results = new float[3];
    // Without a current fix the distance is measured from the default location.
    Location.distanceBetween(from != null ? from.getLatitude() : Definitions.DEFAULT_LATITUDE,
        from != null ? from.getLongitude() : Definitions.DEFAULT_LONGITUDE, to[0], to[1], results);
    // Locale.US keeps the decimal point; 349.6 m gives "350 m", 2400 m gives "2.4 km", and 999.6 m
    // gives "1000 m" as the test is made before rounding.
    return results[0] < 1000 ? String.format(Locale.US, "%d m", Math.round(results[0]))
        : String.format(Locale.US, "%.1f km", results[0] / 1000);
  }

  public static boolean isSpeechRecognitionSupported(Context context) {
    // False when no installed activity handles the speech recognition intent.
    return !context.getPackageManager().queryIntentActivities(
        new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isEmpty();
  }

  /**
   * Makes a dialog's window as wide as the screen allows, up to maxWidth pixels.
   */
  public static void setWindowWidth(Context context, Window window, int maxWidth) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    int padding = 2 * context.getResources().getDimensionPixelSize(R.dimen.window_padding_left_right);
    WindowManager.LayoutParams params = window.getAttributes();
    // E.g. a 720 px wide screen with 16 px padding per side leaves 688 px; with maxWidth 600 the
    // window is 600 px.
    params.width = Math.min(metrics.widthPixels - padding, maxWidth);
    window.setAttributes(params);
  }

  public static void showError(Context context, int messageId) {
    showError(context, context.getString(messageId));
  }

  public static void showError(Context context, String message) {
    showMessage(context, R.string.common_error, message);
  }

  public static void showInformation(Context context, int messageId) {
    showMessage(context, R.string.common_information, context.getString(messageId));
  }

  private static void showMessage(Context context, int titleId, String message) {
    new AlertDialog.Builder(context).setTitle(titleId).setMessage(message)
        .setPositiveButton(R.string.common_ok, null).create().show();
  }

  /**
   * Try again runs the callback; Quit finishes the activity.
   */
  public static void showTryAgainOrQuitDialog(final Activity activity, int titleId, int messageId,
      final TryAgainCallback callback) {
    // Not cancelable, so the user must pick Try again or Quit.
    new AlertDialog.Builder(activity).setTitle(titleId).setMessage(messageId).setCancelable(false)
        .setPositiveButton(R.string.http_async_task_dialog_try_again, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            callback.tryAgain();
          }
        })
        .setNegativeButton(R.string.http_async_task_dialog_quit, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            activity.finish();
          }
        }).create().show();
  }

}
