package com.quabevel.guezz.rijksmuseum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.quabevel.guezz.rijksmuseum.activity.splash.SplashScreen;
import com.quabevel.guezz.rijksmuseum.activity.start.StartActivity;
import com.quabevel.guezz.rijksmuseum.http.Http;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StandInServer;

/**
 * Starts the stand-in server once as this JVM's proxy, and runs the app's own start.
 */
public final class TestSupport {

  /**
   * Kept for the whole JVM, so the server starts once; only the synchronized method writes it.
   */
  private static StandInServer server;

  public static synchronized void useStandInServer() throws Exception {
    if (server == null)
      server = StandInServer.startAsProxy();
    // Set on every call because tests change the proxy port and need it back.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
    Http.updateProxySettings(GuezzApplication.get());
    // Emptied so a test never sees JSON answers cached by an earlier one.
    Http.getJsonCache().evictAll();
    // Robolectric's activity thread has no system context until asked, and a hosted activity
    // (LocalActivityManager) needs one.
    ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callStaticMethod(
        Class.forName("android.app.ActivityThread"), "currentActivityThread"), "getSystemContext");
  }

  /**
   * Runs the main looper until the condition holds, while background tasks go on.
   */
  public static void waitUntil(BooleanSupplier condition) {
    // Ten seconds of wall time before the "timed out" assertion fails.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      // Runs what background work posted to the main looper; the 10 ms sleep lets those threads go
      // on.
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
    // One more idle runs whatever the last posted work queued itself.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Launches the splash screen, lets it load the model and returns the start screen it opens.
   */
  public static StartActivity launch() throws Exception {
    useStandInServer();
    Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
    Intent[] next = new Intent[1];
    // Stored on first sight, since reading the next started activity also removes it.
    waitUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
    assertEquals(StartActivity.class.getName(), next[0].getComponent().getClassName());
    // Built from the splash screen's own intent so its extras reach the start screen.
    StartActivity start = Robolectric.buildActivity(StartActivity.class, next[0]).setup().get();
    // Tests look at the start screen's views only after its progress dialog has closed.
    waitForProgress();
    return start;
  }

  /**
   * A server that gives every request the same answer, as text.
   */
  public static HttpServer answering(int status, String body) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] bytes = body.getBytes("UTF-8");
      exchange.getResponseHeaders().set("Content-Type", "text/plain");
      // A length of -1 sends no body; 0 would announce a chunked body of unknown length.
      exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
    return server;
  }

  /**
   * The latest dialog when it is an alert, not a progress dialog, or null.
   */
  public static Dialog latestAlert() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    // ProgressDialog is itself an AlertDialog, so it has to be ruled out by name.
    return dialog instanceof android.app.AlertDialog && !(dialog instanceof ProgressDialog) ? dialog : null;
  }

  /**
   * Waits until no progress dialog shows.
   */
  public static void waitForProgress() {
    waitUntil(() -> {
      for (Dialog dialog : ShadowDialog.getShownDialogs())
        if (dialog instanceof ProgressDialog && dialog.isShowing())
          return false;
      return true;
    });
  }

  /**
   * The view itself or its first descendant of the class.
   */
  @SuppressWarnings("unchecked")
  public static <T extends View> T find(View view, Class<T> cls) {
    // Depth-first, the view before its children and children in order; null when none matches.
    if (cls.isInstance(view))
      return (T) view;
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        T found = find(((ViewGroup) view).getChildAt(i), cls);
        if (found != null)
          return found;
      }
    return null;
  }

  public static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
    return Robolectric.buildActivity(cls, intent).setup();
  }

}
