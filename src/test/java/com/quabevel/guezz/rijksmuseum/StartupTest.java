/*
 * Robolectric tests of app startup: the splash screen either reports that there is no network and
 * closes, or loads the model over HTTP and then opens the start screen. The failure tests set the
 * JVM-wide http.proxyPort property to a port with nothing listening, or to a local server that
 * answers 503. They call Http.updateProxySettings so the app reads the new value, then check the
 * alert that the failed load shows. System properties outlive each test, so every test that needs
 * a working connection first calls TestSupport.useStandInServer or TestSupport.launch. These
 * restore the proxy and empty the JSON cache.
 */
package com.quabevel.guezz.rijksmuseum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quabevel.guezz.rijksmuseum.activity.search.userinput.UserInputView;
import com.quabevel.guezz.rijksmuseum.activity.splash.SplashScreen;
import com.quabevel.guezz.rijksmuseum.activity.start.StartActivity;
import com.quabevel.guezz.rijksmuseum.http.Http;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

  @Test
  public void withoutNetworkTheSplashScreenSaysSoAndFinishes() {
    ConnectivityManager cm = (ConnectivityManager) GuezzApplication.get().getSystemService(Context.CONNECTIVITY_SERVICE);
    // A null active network makes the device report no connectivity; it is set before the splash
    // screen is built, so the screen's first look already sees it.
    shadowOf(cm).setActiveNetworkInfo(null);
    SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(splash.getString(R.string.error_message_internet_not_available), shadowOf(dialog).getMessage());
    // Clicking the button only sends a message to the dialog's handler; idling the main looper
    // runs it, so finish() has taken effect before isFinishing is checked.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(splash.isFinishing());
  }

  @Test
  public void theModelIsLoadedAndTheStartScreenShowsItsForm() throws Exception {
    // launch goes through the splash screen, waits for the start screen's intent and for every
    // progress dialog to close, so the form below is fully built.
    StartActivity start = TestSupport.launch();
    assertTrue(GuezzApplication.get().isInitialized());
    assertEquals("Search the Rijksmuseum", start.getTitle().toString());
    LinearLayout search = (LinearLayout) start.findViewById(R.id.search_layout);
    // Each nested LinearLayout is a labelled group: child 0 is its TextView label and later
    // children may be inputs; direct children that are not LinearLayouts are skipped.
    int inputs = 0;
    StringBuilder labels = new StringBuilder();
    for (int i = 0; i < search.getChildCount(); i++) {
      if (!(search.getChildAt(i) instanceof LinearLayout))
        continue;
      LinearLayout group = (LinearLayout) search.getChildAt(i);
      labels.append(((TextView) group.getChildAt(0)).getText()).append(' ');
      for (int j = 1; j < group.getChildCount(); j++)
        if (group.getChildAt(j) instanceof UserInputView)
          inputs++;
    }
    // The trailing space comes from appending ' ' after each of the four labels.
    assertEquals("WHAT WHICH WHEN WHERE ", labels.toString());
    // Twelve inputs across the four groups; the test does not fix how many each group holds.
    assertEquals(12, inputs);
    LinearLayout direct = (LinearLayout) start.findViewById(R.id.directsearch_layout);
    assertEquals(2, direct.getChildCount());
    assertEquals("Paintings on view", ((Button) direct.getChildAt(1)).getText().toString());
    assertNotNull(start.findViewById(R.id.resetButton));
    assertNotNull(start.findViewById(R.id.searchButton));
  }


  @Test
  public void theModelLoadsUnderATurkishLocale() throws Exception {
    Locale before = Locale.getDefault();
    // Under Turkish rules, lowercasing 'I' gives a dotless 'ı', so text handling that depends on
    // the default locale can break. The finally block restores the default so later tests in the
    // same JVM run unaffected.
    Locale.setDefault(new Locale("tr", "TR"));
    try {
      TestSupport.launch();
      assertTrue(GuezzApplication.get().isInitialized());
    } finally {
      Locale.setDefault(before);
    }
  }

  @Test
  public void withAModelLoadedTheStartScreenFollowsAfterTheTimeout() throws Exception {
    TestSupport.launch();
    // A second splash screen, now that the model is loaded: right after setup it has started
    // nothing, so the start screen only follows after a delay.
    SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
    assertNull(shadowOf(splash).getNextStartedActivity());
    Intent[] next = new Intent[1];
    // The one-element array lets the lambda hand the intent out; waitUntil keeps idling the main
    // looper, which runs the delayed start, for up to ten seconds.
    TestSupport.waitUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
    assertEquals(StartActivity.class.getName(), next[0].getComponent().getClassName());
    assertTrue(splash.isFinishing());
  }

  @Test
  public void aScreenWithoutModelRestartsTheAppThroughItsLaunchIntent() {
    // Created with no model loaded, the start screen is expected to relaunch itself with the
    // restartapp extra and finish; a fresh instance given that intent then opens the splash
    // screen.
    StartActivity start = Robolectric.buildActivity(StartActivity.class).create().get();
    Intent restart = shadowOf(start).getNextStartedActivity();
    assertTrue(restart.getBooleanExtra("restartapp", false));
    assertTrue(start.isFinishing());
    StartActivity restarting = Robolectric.buildActivity(StartActivity.class, restart).create().get();
    assertEquals(SplashScreen.class.getName(), shadowOf(restarting).getNextStartedActivity().getComponent().getClassName());
    assertTrue(restarting.isFinishing());
  }

  /**
   * Sets the proxy to the given port, refreshes the app's proxy settings from the properties,
   * starts a splash screen and waits until an alert, not a progress dialog, is the latest dialog.
   * Callers restore the port themselves if later requests must succeed.
   */
  private static AlertDialog launchAndFail(int port) {
    System.setProperty("http.proxyPort", Integer.toString(port));
    Http.updateProxySettings(GuezzApplication.get());
    Robolectric.buildActivity(SplashScreen.class).setup();
    TestSupport.waitUntil(() -> TestSupport.latestAlert() != null);
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  @Test
  public void anUnreachableServerOffersTryAgainWhichSendsTheRequestAnew() throws Exception {
    TestSupport.useStandInServer();
    String standIn = System.getProperty("http.proxyPort");
    // Binding port 0 picks a free port; closing it at once leaves a port with nothing listening,
    // so connecting there is refused.
    ServerSocket socket = new ServerSocket(0);
    socket.close();
    AlertDialog dialog = launchAndFail(socket.getLocalPort());
    Context c = GuezzApplication.get();
    assertEquals(c.getString(R.string.tryagainorquit_dialog_title_no_internet), shadowOf(dialog).getTitle());
    assertEquals(c.getString(R.string.tryagainorquit_dialog_message_no_internet), shadowOf(dialog).getMessage());
    // The working proxy is restored before the click, so the retry that Try again sends reaches a
    // server and the model finishes loading.
    System.setProperty("http.proxyPort", standIn);
    Http.updateProxySettings(c);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    TestSupport.waitUntil(() -> GuezzApplication.get().isInitialized());
  }

  @Test
  public void errorAnswersGiveTheirPooledConnectionsBack() throws Exception {
    TestSupport.useStandInServer();
    // Running the requests on their own thread lets get(20, SECONDS) turn a request blocked on an
    // exhausted pool into a failure instead of a hung test.
    ExecutorService thread = Executors.newSingleThreadExecutor();
    try {
      // The pool holds five connections.
      thread.submit(() -> {
        // Six rounds of two failing requests make twelve 404 answers, more than the five pooled
        // connections; if an error kept its connection, later requests would wait for one.
        for (int i = 0; i < 6; i++) {
          for (boolean json : new boolean[] { true, false })
            try {
              if (json)
                Http.getJSONObject("http://www.solr-prod.example/missing", false);
              else
                Http.getInputStream("http://www.solr-prod.example/missing");
              // Reached only if the call returns normally; a 404 has to surface as an IOException.
              throw new AssertionError("a 404 answer");
            } catch (IOException expected) {
            }
        }
        // This successful request needs a free connection, so it completes only if the twelve
        // failures gave theirs back.
        Http.getInputStream("http://www.solr-prod.example/about/rijksmuseum.html").close();
        return null;
      }).get(20, TimeUnit.SECONDS);
    } finally {
      // shutdownNow interrupts the worker when get timed out, so a blocked request does not
      // outlive the test.
      thread.shutdownNow();
    }
  }

  @Test
  public void aStatusOtherThan200ShowsTheConnectionError() throws Exception {
    TestSupport.useStandInServer();
    // Every request to this server, used as the proxy, gets status 503 with an empty body, so the
    // app sees a non-200 answer rather than a refused connection.
    HttpServer failing = TestSupport.answering(503, "");
    try {
      AlertDialog dialog = launchAndFail(failing.getAddress().getPort());
      Context c = GuezzApplication.get();
      assertEquals(c.getString(R.string.tryagainorquit_dialog_title_connection_error), shadowOf(dialog).getTitle());
      assertEquals(c.getString(R.string.tryagainorquit_dialog_message_connection_error), shadowOf(dialog).getMessage());
    } finally {
      // stop(0) closes the server at once without waiting for open exchanges.
      failing.stop(0);
    }
  }

}
