/*
 * Tests the map tab of the results and detail screens: fitting the view to the hits, clustering,
 * marker panels, gestures, menu items and failed loads. openMap sets one search criterion in the
 * shared model, then searches and opens the map tab. It waits until the hit count is filled and
 * the loader is gone. showMapTab reaches the MapView inside the activity that the tab's fragment
 * hosts. Taps and drags are sent as raw MotionEvents. The main looper is advanced in virtual time,
 * so delayed gesture handling gets to run.
 */
package com.quabevel.guezz.rijksmuseum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.Window;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.quabevel.guezz.rijksmuseum.activity.base.BaseTabFragmentActivity;
import com.quabevel.guezz.rijksmuseum.activity.detail.TabDetailFragmentActivity;
import com.quabevel.guezz.rijksmuseum.activity.results.MapResultsActivity;
import com.quabevel.guezz.rijksmuseum.activity.results.TabResultsFragmentActivity;
import com.quabevel.guezz.rijksmuseum.activity.start.StartActivity;
import com.quabevel.guezz.rijksmuseum.http.Http;
import com.quabevel.guezz.rijksmuseum.model.UserInputCriterion;
import com.quabevel.guezz.rijksmuseum.utils.StringUtils;
import com.sun.net.httpserver.HttpServer;

import de.android1.overlaymanager.ManagedOverlay;
import de.android1.overlaymanager.ManagedOverlayItem;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

  /**
   * The screen and map the current test works on; showMapTab reassigns the map on every call.
   */
  private BaseTabFragmentActivity screen;
  private MapView map;

  private void openMap(String type) throws Exception {
    // Searches by object type. With a null type no criterion is set, and the plain search runs.
    openMap("type", type);
  }

  /**
   * Searches with the one criterion and waits until the map has loaded what its fitted view holds.
   */
  private void openMap(String criterion, String value) throws Exception {
    StartActivity start = TestSupport.launch();
    // A null value leaves the criteria as they are.
    if (value != null)
      ((UserInputCriterion) GuezzApplication.get().getModel().getCriteria().getUserInputCriterion(criterion)).setValue(value);
    start.findViewById(R.id.searchButton).performClick();
    screen = TestSupport.start(TabResultsFragmentActivity.class, shadowOf(start).getNextStartedActivity()).get();
    showMapTab();
    // The hit count stays empty until the first results arrive. loaded() then waits for the loads
    // that fitting the map started.
    TestSupport.waitUntil(() -> !hitCount().isEmpty());
    loaded();
  }

  private void showMapTab() {
    ((TabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTabByTag("mapresults");
    shadowOf(Looper.getMainLooper()).idle();
    // The hosted activity's window is a root of its own, which a search from the screen skips.
    map = (MapView) ((ViewGroup) screen.getFragment("mapresults").getView()).getChildAt(0).findViewById(R.id.mapView);
  }

  private List<ManagedOverlayItem> items() {
    // The markers and clusters are the items of the map's first overlay.
    return ((ManagedOverlay) map.getOverlays().get(0)).getOverlayItems();
  }

  private String hitCount() {
    // The panels are looked up in the map's parent view, where the layout places them around the
    // map.
    return ((TextView) ((View) map.getParent()).findViewById(R.id.hitCountTextView)).getText().toString();
  }

  /**
   * Waits until the loads that a change of the map's view starts are done.
   */
  private void loaded() {
    shadowOf(Looper.getMainLooper()).idle();
    // The loader view turning GONE marks the end of the loads.
    TestSupport.waitUntil(() -> ((View) map.getParent()).findViewById(R.id.loader).getVisibility() == View.GONE);
  }

  @Test
  public void theMapFitsTheHitsAndShowsAMarkerEachTheSameOnEveryRun() throws Exception {
    // Three runs in one test show that the fit and the markers do not depend on anything left by
    // an earlier search.
    for (int run = 0; run < 3; run++) {
      openMap("maker", "Rembrandt");
      assertEquals("3 found", hitCount());
      assertEquals(3, items().size());
      // The centre is compared in microdegrees, with a tolerance of 2.
      assertEquals(52225350, map.getMapCenter().getLatitudeE6(), 2);
      assertEquals(4803200, map.getMapCenter().getLongitudeE6(), 2);
      for (ManagedOverlayItem item : items()) {
        Point p = map.getProjection().toPixels(item.getPoint(), null);
        // Each marker's pixel position lies within the map's bounds, so the fitted view shows all
        // three hits.
        assertTrue(p.x >= 0 && p.x <= map.getWidth() && p.y >= 0 && p.y <= map.getHeight());
      }
    }
  }


  private static void idleFor(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  private void touch(int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    // Down time and event time are the same, and no meta state is set.
    map.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
  }

  private void tap(GeoPoint point) {
    Point p = map.getProjection().toPixels(point, null);
    touch(MotionEvent.ACTION_DOWN, p.x, p.y);
    touch(MotionEvent.ACTION_UP, p.x, p.y);
    // Half a second of looper time lets the delayed handling of the tap run.
    idleFor(500);
  }

  private View infoView() {
    return ((View) map.getParent()).findViewById(R.id.infoView);
  }

  private String info(int id) {
    return ((TextView) infoView().findViewById(id)).getText().toString();
  }

  private ManagedOverlayItem item(String title) {
    for (ManagedOverlayItem item : items())
      if (title.equals(item.getTitle()))
        return item;
    return null;
  }

  /**
   * The hits that the clusters count, or -1 while the map shows other items.
   */
  private int clustered() {
    int total = 0;
    for (ManagedOverlayItem item : items()) {
      // Any item that is not a cluster means the map is showing plain markers, which returns -1.
      if (!item.getClass().getName().endsWith("ClusterOverlayItem"))
        return -1;
      // Each cluster's count is read by reflection and summed, so clusters of 4 and 3 give 7.
      total += (Integer) ReflectionHelpers.getField(item, "count");
    }
    return total;
  }

  @Test
  public void moreHitsThanRowsShowAsClustersAndATapZoomsIntoOne() throws Exception {
    openMap(null);
    // Once fitted, a view a level wider holds every hit.
    map.getController().setZoom(map.getZoomLevel() - 1);
    loaded();
    // All seven hits sit in clusters, and no more than five items are drawn.
    assertEquals(7, clustered());
    assertEquals("7 found", hitCount());
    assertTrue(items().size() <= 5);
    ManagedOverlayItem cluster = items().get(0);
    int zoom = map.getZoomLevel();
    tap(cluster.getPoint());
    // Tapping a cluster zooms in exactly one level and centres on the cluster, within 20
    // microdegrees.
    assertEquals(zoom + 1, map.getZoomLevel());
    assertEquals(cluster.getPoint().getLatitudeE6(), map.getMapCenter().getLatitudeE6(), 20);
    assertEquals(cluster.getPoint().getLongitudeE6(), map.getMapCenter().getLongitudeE6(), 20);
  }

  @Test
  public void tappingAMarkerShowsItsPanelWhichOpensItsDetail() throws Exception {
    openMap("schilderij");
    tap(item("The Milkmaid").getPoint());
    assertEquals(View.VISIBLE, infoView().getVisibility());
    // With the filter panel gone the info panel sits at the bottom, clear of the hit count.
    View screenArea = (View) map.getParent();
    assertEquals(screenArea.getHeight(), screenArea.findViewById(R.id.loaderPanel).getBottom());
    assertTrue(screenArea.findViewById(R.id.loaderPanel).getTop() > screenArea.findViewById(R.id.topPanel).getBottom());
    assertEquals("The Milkmaid", info(R.id.title_text_view));
    assertEquals("Johannes Vermeer", info(R.id.custominfo1_text_view));
    assertEquals("1660", info(R.id.custominfo2_text_view));
    // The distance depends on where the device is, so only the unit is checked.
    assertTrue(info(R.id.distance_text_view).endsWith(" km"));
    TestSupport.waitUntil(() -> Http.getBitmapFromCache("http://images.example/thumbs/SK-A-2344.png") != null);
    infoView().performClick();
    // The hosted map activity starts the detail screen, so its shadow, not the tab screen's,
    // records the intent.
    Intent detail = shadowOf((android.app.Activity) map.getContext()).getNextStartedActivity();
    assertEquals(TabDetailFragmentActivity.class.getName(), detail.getComponent().getClassName());
    String page = StringUtils.toStringPreservingWhitespace(Http.getInputStream(detail.getStringExtra("detailurl")
        + "&fl=*&rows=1&wt=xslt&tr=rijksmuseum.xsl&start=" + GuezzApplication.get().getGlobalBundle().getLong("detailhitnum")), "UTF-8");
    assertTrue(page.contains("The Milkmaid"));
  }

  @Test
  public void movingTheMapHidesThePanelAndTheNextLoadSearchesTheVisibleCircle() throws Exception {
    openMap("schilderij");
    tap(item("The Milkmaid").getPoint());
    int zoom = map.getZoomLevel();
    Point p = map.getProjection().toPixels(item("The Milkmaid").getPoint(), null);
    // Two taps on the same spot 100 ms apart form a double tap. It zooms in one level and hides
    // the open panel.
    for (int i = 0; i < 2; i++) {
      touch(MotionEvent.ACTION_DOWN, p.x, p.y);
      touch(MotionEvent.ACTION_UP, p.x, p.y);
      idleFor(100);
    }
    idleFor(500);
    assertEquals(zoom + 1, map.getZoomLevel());
    assertEquals(View.GONE, infoView().getVisibility());
    tap(item("The Milkmaid").getPoint());
    // A drag moves the map, which also hides the panel the tap before it opened.
    touch(MotionEvent.ACTION_DOWN, 100, 100);
    touch(MotionEvent.ACTION_MOVE, 140, 150);
    touch(MotionEvent.ACTION_MOVE, 180, 200);
    touch(MotionEvent.ACTION_UP, 180, 200);
    idleFor(500);
    assertEquals(View.GONE, infoView().getVisibility());

    // Centring on this point at zoom 14 shrinks the visible area until the search finds a single
    // painting.
    map.getController().setCenter(new GeoPoint(52011600, 4359700));
    map.getController().setZoom(14);
    loaded();
    assertEquals(1, items().size());
    assertEquals("The Milkmaid", items().get(0).getTitle());
    assertEquals("1 found", hitCount());
    // A drag that brings the Self-portrait to the centre loads it in place of the Milkmaid.
    Point selfPortrait = map.getProjection().toPixels(new GeoPoint(52156000, 4485000), null);
    touch(MotionEvent.ACTION_DOWN, selfPortrait.x, selfPortrait.y);
    // The touch moves from the painting's pixel to the map centre, so the map is dragged by that
    // offset and the painting ends up centred.
    touch(MotionEvent.ACTION_MOVE, map.getWidth() / 2, map.getHeight() / 2);
    touch(MotionEvent.ACTION_UP, map.getWidth() / 2, map.getHeight() / 2);
    loaded();
    assertEquals(1, items().size());
    assertEquals("Self-portrait", items().get(0).getTitle());
  }

  @Test
  public void inTheDetailScreenTheMapShowsTheHitAndTheUserAndItsPanelReturnsToTheDetail() throws Exception {
    StartActivity start = TestSupport.launch();
    // A fresh GPS fix is set before the detail screen opens. The map shows it as its first item,
    // next to the one hit.
    Location here = new Location(LocationManager.GPS_PROVIDER);
    here.setLatitude(52.37);
    here.setLongitude(4.89);
    here.setTime(System.currentTimeMillis());
    GuezzApplication.get().setCurrentGPSLocation(here);
    // The stored hit number picks hit 1 of the query given as detailurl.
    GuezzApplication.get().getGlobalBundle().putLong("detailhitnum", 1);
    Intent intent = new Intent().putExtra("resulttype", 0).putExtra("detailnumfound", 7L)
        .putExtra("detailurl", "http://www.solr-prod.example/solr/collection/select/?fq=doctype:artwork&pt=52.37,4.89&d=500&sort=score%20desc");
    screen = TestSupport.start(TabDetailFragmentActivity.class, intent).get();
    showMapTab();
    // The two items are the user's position and the hit.
    TestSupport.waitUntil(() -> items().size() == 2);
    assertEquals(here.getLatitude(), items().get(0).getPoint().getLatitudeE6() / 1E6, 1e-6);
    tap(item("The Milkmaid").getPoint());
    // In the detail screen the panel returns to the detail tab instead of opening another
    // activity.
    infoView().performClick();
    assertEquals("detailresults", ((TabHost) screen.findViewById(android.R.id.tabhost)).getCurrentTabTag());
  }

  @Test
  public void menuTogglesSatelliteAndCentresOnTheCurrentFix() throws Exception {
    openMap("schilderij");
    shadowOf(screen).clickMenuItem(R.id.menu_map_toggle_satellite);
    assertTrue(map.isSatellite());
    Menu menu = shadowOf(screen).getOptionsMenu();
    // Preparing the panel refreshes the menu, so the toggle's title now offers the map view.
    screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
    assertEquals(screen.getString(R.string.menu_map_map), menu.findItem(R.id.menu_map_toggle_satellite).getTitle().toString());
    GeoPoint center = map.getMapCenter();
    shadowOf(screen).clickMenuItem(R.id.menu_map_mylocation);
    // No fix has been set in this test, so my-location leaves the centre where it was.
    assertEquals(center, map.getMapCenter());
    Location here = new Location(LocationManager.NETWORK_PROVIDER);
    here.setLatitude(52.09);
    here.setLongitude(5.12);
    GuezzApplication.get().setCurrentNetworkLocation(here);
    shadowOf(screen).clickMenuItem(R.id.menu_map_mylocation);
    // A network fix is enough: the map centres on it, with 52.09 becoming 52090000 microdegrees.
    assertEquals(52090000, map.getMapCenter().getLatitudeE6());
    assertEquals(5120000, map.getMapCenter().getLongitudeE6());
  }

  private void loadThrough(int port, int messageId) {
    // Sets http.proxyPort to the given port and has Http reload its proxy settings. The test
    // relies on the load then going to that port.
    System.setProperty("http.proxyPort", Integer.toString(port));
    Http.updateProxySettings(GuezzApplication.get());
    // Emptying the JSON cache forces a real request instead of a cached answer.
    Http.getJsonCache().evictAll();
    // With toasts reset, the wait below can only end on a toast from this load.
    ShadowToast.reset();
    ((MapResultsActivity) map.getContext()).onFilter();
    TestSupport.waitUntil(() -> ShadowToast.getLatestToast() != null);
    assertEquals(screen.getString(messageId), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aFailedLoadShowsTheMatchingToast() throws Exception {
    openMap("schilderij");
    // Binding to port 0 and then closing the socket gives a free port with nothing listening, so
    // connections to it are refused.
    ServerSocket socket = new ServerSocket(0);
    socket.close();
    loadThrough(socket.getLocalPort(), R.string.mapresults_activity_no_internet);
    // Two local servers answer every request: one with status 503 and an empty body, the other
    // with status 200 and a body that is not JSON.
    HttpServer unavailable = TestSupport.answering(503, "");
    HttpServer garbled = TestSupport.answering(200, "not json");
    try {
      loadThrough(unavailable.getAddress().getPort(), R.string.mapresults_activity_connection_error);
      loadThrough(garbled.getAddress().getPort(), R.string.mapresults_activity_other_error);
    } finally {
      // Both servers are stopped at once even if an assertion fails.
      unavailable.stop(0);
      garbled.stop(0);
    }
  }

}
