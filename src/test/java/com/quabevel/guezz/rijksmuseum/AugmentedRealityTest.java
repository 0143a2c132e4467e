/*
 * Tests the augmented-reality tab of the results and detail screens under Robolectric. Each test
 * searches from the start screen through openResults and switches tabs with showTab. It reaches
 * the ArchitectView's inner WebView through TestSupport.find. points() reads back the JSON the app
 * last passed to the page's newData function. invoke() feeds the page's architectsdk URLs to the
 * WebView client as if the page had navigated. The tests that need a working view call supportAr
 * before opening the screen.
 */
package com.quabevel.guezz.rijksmuseum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.evvivo.architect.ArchitectView;
import com.quabevel.guezz.rijksmuseum.activity.base.BaseTabFragmentActivity;
import com.quabevel.guezz.rijksmuseum.activity.detail.TabDetailFragmentActivity;
import com.quabevel.guezz.rijksmuseum.activity.results.TabResultsFragmentActivity;
import com.quabevel.guezz.rijksmuseum.activity.start.StartActivity;
import com.quabevel.guezz.rijksmuseum.dialog.FilterDialog;
import com.quabevel.guezz.rijksmuseum.http.Http;
import com.quabevel.guezz.rijksmuseum.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AugmentedRealityTest {

  /**
   * The screen under test. One test swaps it for a detail screen, while controller still drives
   * the results activity.
   */
  private BaseTabFragmentActivity screen;
  private ActivityController<TabResultsFragmentActivity> controller;

  /**
   * Turns on the camera, compass and accelerometer features in the shadowed package manager. The
   * test that leaves them off gets the not-supported alert instead of the view.
   */
  private static void supportAr() {
    PackageManager pm = GuezzApplication.get().getPackageManager();
    for (String feature : new String[] { PackageManager.FEATURE_CAMERA_ANY, PackageManager.FEATURE_SENSOR_COMPASS,
        PackageManager.FEATURE_SENSOR_ACCELEROMETER })
      shadowOf(pm).setSystemFeature(feature, true);
  }

  /**
   * Keeps the controller so that a test can drive the results activity's later lifecycle steps
   * itself.
   */
  private void openResults() throws Exception {
    StartActivity start = TestSupport.launch();
    start.findViewById(R.id.searchButton).performClick();
    controller = TestSupport.start(TabResultsFragmentActivity.class, shadowOf(start).getNextStartedActivity());
    screen = controller.get();
  }

  private void showTab(String tag) {
    ((TabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
    // Idling the main looper runs the work that the tab change posted, so the tab's fragment view
    // exists before the test looks for it.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private ArchitectView architect() {
    // Finds the fragment by its tab tag; its view exists only after showTab has shown that tab.
    return (ArchitectView) screen.getFragment("augmentedrealityresults").getView().findViewById(R.id.architectView);
  }

  /**
   * The points of the last newData(...) call that the page got.
   */
  private JSONArray points() {
    // Only the last evaluated script is seen, so any later script other than newData makes this
    // return null until the next newData.
    String js = shadowOf(TestSupport.find(architect(), WebView.class)).getLastEvaluatedJavascript();
    if (js == null || !js.startsWith("newData("))
      return null;
    try {
      // The argument is one whole JavaScript string, whatever the titles hold.
      JSONTokener script = new JSONTokener(js.substring(8));
      Object json = script.nextValue();
      // Only ");" may follow the string, with nothing after it, so a second argument or an extra
      // statement fails here.
      assertEquals(");", script.next(2));
      assertFalse(script.more());
      // The string literal holds JSON text, which is parsed a second time into the array of
      // points.
      return new JSONArray((String) json);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  private boolean invoke(String url) {
    WebView webView = TestSupport.find(architect(), WebView.class);
    // True means the app's client claimed the URL and handled it, instead of letting the page
    // navigate.
    return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
  }

  private String info(int id) {
    return ((TextView) screen.getFragment("augmentedrealityresults").getView().findViewById(id)).getText().toString();
  }

  @Test
  public void withoutTheSensorsTheTabSaysSoAndCloses() throws Exception {
    openResults();
    showTab("augmentedrealityresults");
    // No sensor features were turned on, so opening the tab shows the not-supported alert and
    // finishes the screen.
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(screen.getString(R.string.error_message_device_not_ar_supported), shadowOf(dialog).getMessage());
    assertTrue(screen.isFinishing());
  }

  @Test
  public void theArTabHandsThePageAPointPerHitAroundTheLocation() throws Exception {
    supportAr();
    openResults();
    showTab("augmentedrealityresults");
    assertEquals("file:///android_asset/arworld.html", shadowOf(TestSupport.find(architect(), WebView.class)).getLastLoadedUrl());
    // Points arrive in the background, and the wait ends when all seven hits of the search are
    // present as points.
    TestSupport.waitUntil(() -> points() != null && points().length() == 7);
    assertEquals("Winter Landscape with Ice Skaters", points().getJSONObject(0).getString("title"));
    assertEquals("Hendrick Avercamp", points().getJSONObject(0).getString("customInfo1"));
    assertEquals("1608", points().getJSONObject(0).getString("customInfo2"));
    // The distance reaches the page as preformatted text with one decimal and a km unit, not as a
    // number.
    assertEquals("1.2 km", points().getJSONObject(0).getString("distance"));
    assertEquals(52.361, points().getJSONObject(0).getDouble("latitude"), 1e-9);
    // Checking the serialised array shows that the apostrophe in this title survives both levels
    // of JSON.
    assertTrue(points().toString().contains("\"title\":\"Dolls' house of Petronella Oortman\""));
    for (int i = 0; i < 7; i++)
      if (points().getJSONObject(i).getString("title").equals("The Three Trees"))
        assertEquals("http://images.example/noimage.png", points().getJSONObject(i).getString("imageUrl"));
  }

  @Test
  public void leavingTheScreenReleasesTheArView() throws Exception {
    supportAr();
    openResults();
    showTab("augmentedrealityresults");
    WebView webView = TestSupport.find(architect(), WebView.class);
    // The activity finishes and then runs pause, stop and destroy, as a real exit does. The
    // assertions check that this teardown both paused and destroyed the WebView.
    screen.finish();
    controller.pause().stop().destroy();
    assertTrue(shadowOf(webView).wasOnPauseCalled());
    assertTrue(shadowOf(webView).wasDestroyCalled());
  }

  @Test
  public void aPointsUrlShowsItsPanelWhichOpensItsDetail() throws Exception {
    supportAr();
    openResults();
    showTab("augmentedrealityresults");
    TestSupport.waitUntil(() -> points() != null);
    View infoView = screen.getFragment("augmentedrealityresults").getView().findViewById(R.id.infoView);
    // With the first point being another hit, id 1 selects the second point sent, so ids count
    // from zero in the order of the list.
    assertTrue(invoke("architectsdk://markerselected?id=1"));
    assertEquals(View.VISIBLE, infoView.getVisibility());
    assertEquals("The Night Watch", info(R.id.title_text_view));
    assertEquals("Rembrandt van Rijn", info(R.id.custominfo1_text_view));
    assertEquals("1.3 km", info(R.id.distance_text_view));
    // The panel also starts loading the hit's thumbnail, and the wait ends once the image is in
    // the HTTP cache.
    TestSupport.waitUntil(() -> Http.getBitmapFromCache("http://images.example/thumbs/SK-C-5.png") != null);
    assertTrue(invoke("architectsdk://hideinfoview"));
    assertEquals(View.GONE, infoView.getVisibility());
    // The page reports a failed image through a URL of its own, which the app turns into a toast.
    assertTrue(invoke("architectsdk://loadimageerror"));
    assertEquals(screen.getString(R.string.error_loading_image), ShadowToast.getTextOfLatestToast());
    // The panel is opened again before the click, because hideinfoview left it gone.
    invoke("architectsdk://markerselected?id=1");
    infoView.performClick();
    Intent detail = shadowOf(screen).getNextStartedActivity();
    // The detail URL carries no paging or output parameters. The test appends them, using the hit
    // number the app stored in the global bundle as start, and fetches the page the detail screen
    // would load.
    String page = StringUtils.toStringPreservingWhitespace(Http.getInputStream(detail.getStringExtra("detailurl")
        + "&fl=*&rows=1&wt=xslt&tr=rijksmuseum.xsl&start=" + GuezzApplication.get().getGlobalBundle().getLong("detailhitnum")), "UTF-8");
    assertTrue(page.contains("The Night Watch"));

    // A detail screen opened straight from a URL has only its own hit, so its AR tab gets a single
    // point.
    Intent intent = new Intent().putExtra("resulttype", 0).putExtra("detailurl", detail.getStringExtra("detailurl"));
    screen = TestSupport.start(TabDetailFragmentActivity.class, intent).get();
    showTab("augmentedrealityresults");
    TestSupport.waitUntil(() -> points() != null && points().length() == 1);
    invoke("architectsdk://markerselected?id=0");
    screen.getFragment("augmentedrealityresults").getView().findViewById(R.id.infoView).performClick();
    // In the detail screen the panel switches back to the detail tab instead of starting another
    // activity.
    assertEquals("detailresults", ((TabHost) screen.findViewById(android.R.id.tabhost)).getCurrentTabTag());
  }

  @Test
  public void aFilterFromTheListReloadsThePointsWhenTheTabShows() throws Exception {
    supportAr();
    openResults();
    showTab("augmentedrealityresults");
    TestSupport.waitUntil(() -> points() != null && points().length() == 7);
    // The filter is set from the list tab, and the AR tab is then shown again to see whether it
    // reloads.
    showTab("listresults");
    screen.findViewById(R.id.filterButton).performClick();
    FilterDialog dialog = (FilterDialog) ShadowDialog.getLatestDialog();
    Spinner type = TestSupport.find(dialog.findViewById(R.id.filterLayout), Spinner.class);
    TestSupport.waitUntil(() -> type.getAdapter() != null);
    // Item 3 of the type spinner narrows the seven hits to one.
    type.setSelection(3);
    // Idling lets the spinner's selection listener run before OK is pressed.
    shadowOf(Looper.getMainLooper()).idle();
    dialog.findViewById(R.id.okButton).performClick();
    showTab("augmentedrealityresults");
    // points() cannot be null here, since it already held seven points; the wait ends when the
    // reload replaces them with the filtered one.
    TestSupport.waitUntil(() -> points().length() == 1);
    assertEquals("The Three Trees", points().getJSONObject(0).getString("title"));
  }

  @Test
  public void aJavaScriptAlertReachesTheViewAndIsConfirmed() throws Exception {
    supportAr();
    openResults();
    showTab("augmentedrealityresults");
    boolean[] confirmed = new boolean[1];
    // The receiver sets the flag when the result is confirmed, so the test can see whether the
    // chrome client confirmed the alert.
    JsResult result = new JsResult(r -> confirmed[0] = true);
    WebView webView = TestSupport.find(architect(), WebView.class);
    assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, "file:///android_asset/arworld.html", "hello", result));
    assertTrue(confirmed[0]);
    // The alert's message is also written to the log under the ArchitectView tag.
    assertTrue(ShadowLog.getLogsForTag("ArchitectView").get(0).msg.contains("hello"));
  }

}
