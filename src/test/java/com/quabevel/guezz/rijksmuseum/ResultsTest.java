/*
 * Robolectric tests for the tabbed results screen, which show its tabs, list rows, filter and sort
 * dialogs, row taps, error dialogs and menu. Each test starts at the start screen, clicks search,
 * and starts the results activity with the intent that click produced. The helpers share the
 * controller and results fields, so search() or an equivalent start must run before list(), row()
 * or waitForRows(). The failure test points requests at a dead proxy port and then at a server
 * that answers with a non-JSON body. It does this by changing the http.proxyPort system property
 * and calling Http.updateProxySettings, then restores the old port before retrying.
 */
package com.quabevel.guezz.rijksmuseum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.quabevel.guezz.rijksmuseum.activity.detail.TabDetailFragmentActivity;
import com.quabevel.guezz.rijksmuseum.activity.results.ListResultsFragment;
import com.quabevel.guezz.rijksmuseum.activity.results.TabResultsFragmentActivity;
import com.quabevel.guezz.rijksmuseum.activity.search.userinput.OptionInfo;
import com.quabevel.guezz.rijksmuseum.activity.start.StartActivity;
import com.quabevel.guezz.rijksmuseum.dialog.AboutDialog;
import com.quabevel.guezz.rijksmuseum.dialog.FilterDialog;
import com.quabevel.guezz.rijksmuseum.dialog.SortDialog;
import com.quabevel.guezz.rijksmuseum.http.Http;
import com.quabevel.guezz.rijksmuseum.model.UserInputCriterion;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ResultsTest {

  /**
   * Kept so that a test can call recreate() and then take the new activity instance from get().
   */
  private ActivityController<TabResultsFragmentActivity> controller;
  /**
   * Must be reassigned after every recreate, because the old instance is no longer the one on
   * screen.
   */
  private TabResultsFragmentActivity results;

  /**
   * Searches with whatever criteria the launched start screen holds, and fills both fields.
   */
  private void search() throws Exception {
    StartActivity start = TestSupport.launch();
    start.findViewById(R.id.searchButton).performClick();
    Intent intent = shadowOf(start).getNextStartedActivity();
    controller = TestSupport.start(TabResultsFragmentActivity.class, intent);
    results = controller.get();
  }

  private ListView list() {
    // Looks the fragment up by tag on every call instead of caching it, so after a recreate it
    // finds the new fragment.
    return ((ListResultsFragment) results.getSupportFragmentManager().findFragmentByTag("listresults")).getListView();
  }

  @Test
  public void searchOpensTheTabsWithTheListShownAndBackReturnsToIt() throws Exception {
    search();
    TabHost tabs = (TabHost) results.findViewById(android.R.id.tabhost);
    for (String tag : new String[] { "listresults", "mapresults", "augmentedrealityresults" })
      assertNotNull(shadowOf(tabs).getSpecByTag(tag));
    assertEquals("listresults", tabs.getCurrentTabTag());
    tabs.setCurrentTabByTag("mapresults");
    // Runs queued main-looper work, so the fragment changes from the tab switch are applied before
    // isHidden is checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(results.getSupportFragmentManager().findFragmentByTag("listresults").isHidden());
    // Back from a tab other than the list returns to the list tab instead of leaving, so the
    // activity is not finishing.
    results.onBackPressed();
    assertEquals("listresults", tabs.getCurrentTabTag());
    assertFalse(results.isFinishing());
    tabs.setCurrentTabByTag("mapresults");
    // Goes through save and restore; the assertion that follows expects the selected tab to
    // survive.
    controller.recreate();
    results = controller.get();
    assertEquals("mapresults", ((TabHost) results.findViewById(android.R.id.tabhost)).getCurrentTabTag());
  }

  @Test
  public void withoutAListTheFirstTabShowsAndBackFromItLeaves() throws Exception {
    PackageManager pm = GuezzApplication.get().getPackageManager();
    // Marks camera, compass and accelerometer as present, so the switch to the augmented reality
    // tab later in this test runs with those features available.
    for (String feature : new String[] { PackageManager.FEATURE_CAMERA_ANY, PackageManager.FEATURE_SENSOR_COMPASS,
        PackageManager.FEATURE_SENSOR_ACCELEROMETER })
      shadowOf(pm).setSystemFeature(feature, true);
    StartActivity start = TestSupport.launch();
    // Clears listResultView on the model's result by reflection before searching, so the results
    // screen opens without a list and mapresults becomes the current tab.
    ReflectionHelpers.setField(GuezzApplication.get().getModel().getResult(), "listResultView", null);
    start.findViewById(R.id.searchButton).performClick();
    results = TestSupport.start(TabResultsFragmentActivity.class, shadowOf(start).getNextStartedActivity()).get();
    TabHost tabs = (TabHost) results.findViewById(android.R.id.tabhost);
    assertEquals("mapresults", tabs.getCurrentTabTag());
    assertNotNull(results.getFragment("mapresults"));
    tabs.setCurrentTabByTag("augmentedrealityresults");
    shadowOf(Looper.getMainLooper()).idle();
    results.onBackPressed();
    assertEquals("mapresults", tabs.getCurrentTabTag());
    assertFalse(results.isFinishing());
    // A second back press, this time from the first tab, finishes the activity.
    results.onBackPressed();
    assertTrue(results.isFinishing());
  }

  @Test
  public void theListShowsTheHitCountAndLoadsEveryPage() throws Exception {
    search();
    // Both the adapter count and the hit-count label must reach 7.
    waitForRows(7);
    java.util.Set<String> titles = new java.util.HashSet<>();
    for (int i = 0; i < 7; i++)
      titles.add(text(row(i), R.id.title_text_view));
    // Seven distinct titles show that every row holds a different hit, so no page was loaded twice
    // or skipped.
    assertEquals(7, titles.size());
  }


  private View row(int position) {
    // Passes a null convertView, so each call inflates and binds a new row, which also starts that
    // row's thumbnail load.
    return list().getAdapter().getView(position, null, list());
  }

  private String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  private void waitForRows(int count) {
    // The label must match exactly; for example, a count of 7 expects "7 found" and a count of 0
    // expects "0 found".
    TestSupport.waitUntil(() -> list().getAdapter() != null && list().getAdapter().getCount() == count
        && (count + " found").equals(((TextView) results.findViewById(R.id.hitCountTextView)).getText().toString()));
  }

  @Test
  public void rowsShowTitleCustomInfoAndDistanceAndThumbnailsAreCached() throws Exception {
    search();
    waitForRows(7);
    View first = row(0);
    assertEquals("The Night Watch", text(first, R.id.title_text_view));
    assertEquals("Rembrandt van Rijn", text(first, R.id.custominfo1_text_view));
    assertEquals("1642", text(first, R.id.custominfo2_text_view));
    assertEquals("1.3 km", text(first, R.id.distance_text_view));
    // Builds a further row only to start one more thumbnail load; the wait after it needs both
    // listed URLs in the Http cache.
    row(4);
    TestSupport.waitUntil(() -> Http.getBitmapFromCache("http://images.example/thumbs/SK-C-5.png") != null
        && Http.getBitmapFromCache("http://images.example/noimage.png") != null);
    // A freshly built first row now finds its thumbnail in the cache and shows a drawable.
    assertNotNull(((ImageView) row(0).findViewById(R.id.thumbnail_image_view)).getDrawable());
  }

  @Test
  public void aQueryWithoutHitsShowsZero() throws Exception {
    StartActivity start = TestSupport.launch();
    ((UserInputCriterion) GuezzApplication.get().getModel().getCriteria().getUserInputCriterion("text")).setValue("zzzz");
    start.findViewById(R.id.searchButton).performClick();
    results = TestSupport.start(TabResultsFragmentActivity.class, shadowOf(start).getNextStartedActivity()).get();
    waitForRows(0);
  }

  @Test
  public void filterShowsCountsAndOkReloadsCancelRollsBackResetClears() throws Exception {
    search();
    waitForRows(7);
    // Held so the test can watch the filter value being committed, reset and rolled back.
    UserInputCriterion type = (UserInputCriterion) GuezzApplication.get().getModel().getCriteria().getUserInputCriterion("type");
    results.findViewById(R.id.filterButton).performClick();
    FilterDialog dialog = (FilterDialog) ShadowDialog.getLatestDialog();
    Spinner spinner = TestSupport.find(dialog.findViewById(R.id.filterLayout), Spinner.class);
    TestSupport.waitUntil(() -> spinner.getAdapter() != null);
    assertEquals("All types", spinner.getItemAtPosition(0).toString());
    // Each option after the "All types" entry shows its hit count in brackets; position 3 is the
    // one with a single hit.
    assertEquals("schilderij [5]", spinner.getItemAtPosition(1).toString());
    assertEquals("prent [1]", spinner.getItemAtPosition(3).toString());
    spinner.setSelection(3);
    // Choosing an option updates the count inside the dialog before anything is committed.
    TestSupport.waitUntil(() -> "1 result".equals(((TextView) dialog.findViewById(R.id.resultCountTextView)).getText().toString()));
    dialog.findViewById(R.id.okButton).performClick();
    // OK reloads the list with the filter applied, giving one row.
    waitForRows(1);

    results.findViewById(R.id.filterButton).performClick();
    FilterDialog again = (FilterDialog) ShadowDialog.getLatestDialog();
    Spinner spinner2 = TestSupport.find(again.findViewById(R.id.filterLayout), Spinner.class);
    // The reopened dialog should show the committed value "prent".
    TestSupport.waitUntil(() -> spinner2.getAdapter() != null && "prent".equals(type.getValue()));
    again.findViewById(R.id.resetButton).performClick();
    // Reset clears the criterion at once, before OK or cancel.
    assertNull(type.getValue());
    TestSupport.waitUntil(() -> ((OptionInfo) spinner2.getSelectedItem()).isAllOption);
    again.findViewById(R.id.cancelButton).performClick();
    // Cancel restores the value that was there when the dialog opened.
    assertEquals("prent", type.getValue());

    results.findViewById(R.id.filterButton).performClick();
    FilterDialog third = (FilterDialog) ShadowDialog.getLatestDialog();
    third.findViewById(R.id.resetButton).performClick();
    assertNull(type.getValue());
    // Back behaves like cancel and restores the earlier value.
    third.onBackPressed();
    assertEquals("prent", type.getValue());
  }

  @Test
  public void anotherSortingReloadsTheListInItsOrder() throws Exception {
    search();
    waitForRows(7);
    results.findViewById(R.id.sortButton).performClick();
    SortDialog dialog = (SortDialog) ShadowDialog.getLatestDialog();
    ListView sortings = (ListView) dialog.findViewById(R.id.listView);
    // Position 2 of the sort list is labelled "Oldest first"; checking it and pressing OK triggers
    // a reload.
    assertEquals("Oldest first", sortings.getItemAtPosition(2).toString());
    sortings.setItemChecked(2, true);
    dialog.findViewById(R.id.okButton).performClick();
    // The wait requires the count to still be 7 and the new first title to appear, so it does not
    // pass on the old list.
    TestSupport.waitUntil(() -> list().getAdapter().getCount() == 7
        && "Winter Landscape with Ice Skaters".equals(text(row(0), R.id.title_text_view)));
    assertEquals("Self-portrait", text(row(1), R.id.title_text_view));
  }

  @Test
  public void tappingARowOpensItsDetail() throws Exception {
    search();
    waitForRows(7);
    // Clicks position 2 with id 2, using a row view built for that position.
    list().performItemClick(row(2), 2, 2);
    Intent detail = shadowOf(results).getNextStartedActivity();
    assertEquals(TabDetailFragmentActivity.class.getName(), detail.getComponent().getClassName());
    // The detail URL ends with the default sort clause.
    assertTrue(detail.getStringExtra("detailurl").endsWith("&sort=score%20desc"));
    assertEquals(7, detail.getLongExtra("detailnumfound", 0));
    // The clicked position is handed over through the application's global bundle, not through the
    // intent.
    assertEquals(2, GuezzApplication.get().getGlobalBundle().getLong("detailhitnum"));
  }

  @Test
  public void aFailedPageOffersTryAgainWhichReloadsTheFirstPage() throws Exception {
    StartActivity start = TestSupport.launch();
    start.findViewById(R.id.searchButton).performClick();
    // Saves the current proxy port so that the working setting can be put back before the retry.
    String standIn = System.getProperty("http.proxyPort");
    // Port 0 makes the system pick a free port; the socket is closed at once, so requests through
    // that proxy port are expected to fail to connect.
    ServerSocket socket = new ServerSocket(0);
    socket.close();
    System.setProperty("http.proxyPort", Integer.toString(socket.getLocalPort()));
    // Called after each change of the property, so Http uses the new port.
    Http.updateProxySettings(GuezzApplication.get());
    results = TestSupport.start(TabResultsFragmentActivity.class, shadowOf(start).getNextStartedActivity()).get();
    // The first page load fails, and the results screen shows a try-again-or-quit alert.
    TestSupport.waitUntil(() -> TestSupport.latestAlert() != null);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(results.getString(R.string.tryagainorquit_dialog_title_no_internet), shadowOf(dialog).getTitle());
    assertEquals(results.getString(R.string.tryagainorquit_dialog_message_no_internet), shadowOf(dialog).getMessage());
    // The working port is restored before the positive button is tapped, so the reload of the
    // first page succeeds and shows 7 rows.
    System.setProperty("http.proxyPort", standIn);
    Http.updateProxySettings(GuezzApplication.get());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitForRows(7);

    // A local server that answers status 200 with a body that is not JSON, so the connection
    // succeeds but the response cannot be read.
    HttpServer garbled = TestSupport.answering(200, "not json");
    try {
      System.setProperty("http.proxyPort", Integer.toString(garbled.getAddress().getPort()));
      Http.updateProxySettings(GuezzApplication.get());
      ((ListResultsFragment) results.getSupportFragmentManager().findFragmentByTag("listresults")).onSort(1);
      // Waits for an alert that is a new one, not the earlier no-internet dialog.
      TestSupport.waitUntil(() -> TestSupport.latestAlert() != dialog && TestSupport.latestAlert() != null);
      AlertDialog other = (AlertDialog) TestSupport.latestAlert();
      assertEquals(results.getString(R.string.tryagainorquit_dialog_title_other_error), shadowOf(other).getTitle());
      assertEquals(results.getString(R.string.tryagainorquit_dialog__message_other_error), shadowOf(other).getMessage());
    } finally {
      // Stopped in finally, so the server is released even if an assertion fails.
      garbled.stop(0);
    }
  }

  @Test
  public void menuSearchReturnsToTheStartAndAboutShowsTheAboutPage() throws Exception {
    search();
    shadowOf(results).clickMenuItem(R.id.menu_common_search);
    Intent intent = shadowOf(results).getNextStartedActivity();
    assertEquals(StartActivity.class.getName(), intent.getComponent().getClassName());
    // assertEquals on the whole flag value means CLEAR_TOP is the only flag set.
    assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags());
    shadowOf(results).clickMenuItem(R.id.menu_common_about);
    assertTrue(ShadowDialog.getLatestDialog() instanceof AboutDialog);
  }

}
