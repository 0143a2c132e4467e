/*
 * Tests the detail screen: opening it from a tapped result row, paging through the hits, loading
 * by direct query or id, sharing, link handling in its WebView, and back navigation. Most tests
 * start with openHit, which searches, waits until the list shows all seven hits, taps a row, and
 * starts the detail activity from the intent the results screen fired. The WebView never renders
 * anything. The tests read the URL it was told to load and fetch that URL themselves through Http
 * to check the page.
 */
package com.quabevel.guezz.rijksmuseum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.quabevel.guezz.rijksmuseum.activity.detail.TabDetailFragmentActivity;
import com.quabevel.guezz.rijksmuseum.activity.results.ListResultsFragment;
import com.quabevel.guezz.rijksmuseum.activity.results.TabResultsFragmentActivity;
import com.quabevel.guezz.rijksmuseum.activity.start.StartActivity;
import com.quabevel.guezz.rijksmuseum.dialog.AboutDialog;
import com.quabevel.guezz.rijksmuseum.http.Http;
import com.quabevel.guezz.rijksmuseum.utils.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {

  /**
   * The detail activity the current test drives, set by openHit or by the test itself.
   */
  private TabDetailFragmentActivity detail;

  /**
   * Searches, lets the list load and taps its row.
   */
  private void openHit(int position) throws Exception {
    StartActivity start = TestSupport.launch();
    start.findViewById(R.id.searchButton).performClick();
    TabResultsFragmentActivity results = TestSupport.start(TabResultsFragmentActivity.class,
        shadowOf(start).getNextStartedActivity()).get();
    ListView list = ((ListResultsFragment) results.getSupportFragmentManager().findFragmentByTag("listresults")).getListView();
    // The hit-count label is checked along with the adapter, so the list and its header have both
    // caught up before the tap.
    TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 7
        && "7 found".equals(((TextView) results.findViewById(R.id.hitCountTextView)).getText().toString()));
    // A row view taken from the adapter is clicked, so the listener gets the same position and id
    // as a real touch would give.
    list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    detail = TestSupport.start(TabDetailFragmentActivity.class, shadowOf(results).getNextStartedActivity()).get();
  }

  private WebView webView() {
    return (WebView) detail.findViewById(R.id.webView);
  }

  private String loaded() {
    return shadowOf(webView()).getLastLoadedUrl();
  }

  /**
   * Reads the whole response as UTF-8 text and keeps its whitespace.
   */
  private static String fetch(String url) throws Exception {
    return StringUtils.toStringPreservingWhitespace(Http.getInputStream(url), "UTF-8");
  }

  @Test
  public void aTappedRowOpensThePageOfThatHit() throws Exception {
    openHit(2);
    // The row position becomes the zero-based start offset of the page request, so row 2 asks for
    // start=2.
    assertTrue(loaded().contains("&start=2&tr=rijksmuseum.xsl"));
    assertTrue(loaded().contains("wt=xslt"));
    assertTrue(fetch(loaded()).contains("<h1 id=\"title\">Self-portrait</h1>"));
  }

  @Test
  public void nextAndPreviousMoveWithinTheHitsAndTellTheMapTab() throws Exception {
    openHit(5);
    TextView hitNum = (TextView) detail.findViewById(R.id.hitNumTextView);
    View next = detail.findViewById(R.id.nextResultImageButton);
    View prev = detail.findViewById(R.id.prevResultImageButton);
    // The label counts from one, so zero-based hit 5 reads "Hit 6 of 7".
    assertEquals("Hit 6 of 7", hitNum.getText().toString());
    TabHost tabs = (TabHost) detail.findViewById(android.R.id.tabhost);
    // Visiting the map tab first creates its fragment, whose refresh flag is read below.
    tabs.setCurrentTabByTag("mapresults");
    tabs.setCurrentTabByTag("detailresults");
    next.performClick();
    assertEquals("Hit 7 of 7", hitNum.getText().toString());
    // On the last hit, next is disabled.
    assertFalse(next.isEnabled());
    assertTrue(fetch(loaded()).contains("Winter Landscape with Ice Skaters"));
    // The map activity's refreshOnResume flag is read by reflection. It shows that moving to
    // another hit tells the map tab to reload the next time it is shown.
    assertTrue((Boolean) org.robolectric.util.ReflectionHelpers.getField(
        org.robolectric.util.ReflectionHelpers.getField(detail.getFragment("mapresults"), "mapResultsActivity"), "refreshOnResume"));
    for (int i = 0; i < 7; i++)
      prev.performClick();
    assertEquals("Hit 1 of 7", hitNum.getText().toString());
    assertFalse(prev.isEnabled());
    assertTrue(next.isEnabled());
    // Back at the first hit, the request asks for start=0.
    assertTrue(loaded().contains("&start=0&"));
  }

  @Test
  public void aDirectSingleQueryOrAnIdLoadsItsOwnPageWithoutNavigation() throws Exception {
    StartActivity start = TestSupport.launch();
    ((android.view.ViewGroup) start.findViewById(R.id.directsearch_layout)).getChildAt(0).performClick();
    detail = TestSupport.start(TabDetailFragmentActivity.class, shadowOf(start).getNextStartedActivity()).get();
    assertEquals(View.GONE, detail.findViewById(R.id.bottomLayout).getVisibility());
    assertTrue(fetch(loaded()).contains("The Night Watch"));

    // Given a detailid, the screen builds an id query: the value is put in quotes and URL-encoded,
    // so the quotes become %22 and the slash %2F.
    Intent byId = new Intent().putExtra("detailid", "guezz/SK-A-2344").putExtra("resulttype", 0);
    detail = TestSupport.start(TabDetailFragmentActivity.class, byId).get();
    assertEquals("http://www.solr-prod.example/solr/collection/select/?q=id:%22guezz%2FSK-A-2344%22&fl=*&wt=xslt&tr=rijksmuseum.xsl", loaded());
    assertEquals(View.GONE, detail.findViewById(R.id.bottomLayout).getVisibility());
    assertTrue(fetch(loaded()).contains("The Milkmaid"));
    // The share request asks for this hit.
    shadowOf(detail).clickMenuItem(R.id.menu_detail_share);
    // The request runs in the background, so it is observed through the app's Guezz log tag; it
    // uses the share stylesheet in place of the display one.
    TestSupport.waitUntil(() -> ShadowLog.getLogsForTag("Guezz").stream().anyMatch(log ->
        log.msg.contains("q=id:%22guezz%2FSK-A-2344%22") && log.msg.contains("tr=rijksmuseum-share.xsl")));
  }

  @Test
  public void shareSendsTheShareTextWithTheModelsTypeAndSubject() throws Exception {
    openHit(1);
    shadowOf(detail).clickMenuItem(R.id.menu_detail_share);
    Intent[] chooser = new Intent[1];
    // Sharing fetches its text first, so the chooser intent is polled for instead of being read at
    // once.
    TestSupport.waitUntil(() -> (chooser[0] = shadowOf(detail).getNextStartedActivity()) != null);
    assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
    // The chooser carries the actual send intent as its EXTRA_INTENT.
    Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("text/plain", send.getType());
    assertEquals("An artwork in the Rijksmuseum", send.getStringExtra(Intent.EXTRA_SUBJECT));
    // The share text has the form: title, "by", maker, then the year in parentheses.
    assertEquals("The Milkmaid by Johannes Vermeer (1660)", send.getStringExtra(Intent.EXTRA_TEXT));
  }

  /**
   * Asserts that the client claimed the URL and returns the activity intent that handling it
   * started.
   */
  private Intent follow(WebViewClient client, String url) {
    assertTrue(client.shouldOverrideUrlLoading(webView(), url));
    return shadowOf(detail).getNextStartedActivity();
  }

  @Test
  public void linksOpenTheImageOrTheMatchingAppAndAFailedPageOffersARetry() throws Exception {
    openHit(0);
    WebViewClient client = shadowOf(webView()).getWebViewClient();
    // The app's image scheme shows the picture in a dialog. The cache check below shows it was
    // fetched over http from the same host and path.
    assertTrue(client.shouldOverrideUrlLoading(webView(), "guezzimg://images.example/thumbs/SK-C-5.png"));
    Dialog image = ShadowDialog.getLatestDialog();
    TestSupport.waitUntil(() -> Http.getBitmapFromCache("http://images.example/thumbs/SK-C-5.png") != null
        && image.findViewById(R.id.imageView).getVisibility() == View.VISIBLE);
    assertTrue(client.shouldOverrideUrlLoading(webView(), "guezzimg://images.example/thumbs/SK-A-180.png"));
    // A second image link reuses the open dialog instead of opening another one.
    assertSame(image, ShadowDialog.getLatestDialog());
    image.findViewById(R.id.imageView).performClick();
    // Tapping the image closes the dialog.
    assertFalse(image.isShowing());

    // Web, tel, mailto and geo links each leave the app through an intent. tel becomes a dial
    // action, mailto puts the address in EXTRA_EMAIL, and web and geo links pass the URL as data.
    assertEquals("http://www.rijksmuseum.nl/", follow(client, "http://www.rijksmuseum.nl/").getDataString());
    assertEquals(Intent.ACTION_DIAL, follow(client, "tel:0206747000").getAction());
    assertEquals("info@rijksmuseum.nl", follow(client, "mailto:info@rijksmuseum.nl").getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    assertEquals("geo:52.36,4.885", follow(client, "geo:52.36,4.885").getDataString());
    // PDF links open in an online document viewer, with the PDF's http address encoded as its url
    // parameter.
    assertTrue(follow(client, "guezzpdf://images.example/guide.pdf").getDataString()
        .startsWith("http://docs.google.com/gview?embedded=true&url=http%3A%2F%2Fimages.example%2Fguide.pdf"));

    // -2 is WebViewClient.ERROR_HOST_LOOKUP. The error replaces the page with an error page whose
    // retry link is the failed URL plus reload=true, joined with & because the URL already has a
    // query.
    client.onReceivedError(webView(), -2, "net::ERR_NAME_NOT_RESOLVED", "http://www.solr-prod.example/page?x=1");
    String html = shadowOf(webView()).getLastLoadData().data;
    assertTrue(html.contains(detail.getString(R.string.error_webview_received_error)));
    assertTrue(html.contains("href='http://www.solr-prod.example/page?x=1&reload=true'"));
    // The retry URL is not claimed by the client, so the WebView loads it itself.
    assertFalse(client.shouldOverrideUrlLoading(webView(), "http://www.solr-prod.example/page?x=1&reload=true"));
  }

  @Test
  public void backFromAnotherTabReturnsToTheDetailAndFromTheDetailLeaves() throws Exception {
    openHit(0);
    TabHost tabs = (TabHost) detail.findViewById(android.R.id.tabhost);
    tabs.setCurrentTabByTag("mapresults");
    shadowOf(Looper.getMainLooper()).idle();
    // Back from another tab returns to the detail tab instead of leaving.
    detail.onBackPressed();
    assertEquals("detailresults", tabs.getCurrentTabTag());
    shadowOf(detail).clickMenuItem(R.id.menu_common_about);
    assertTrue(ShadowDialog.getLatestDialog() instanceof AboutDialog);
    shadowOf(detail).clickMenuItem(R.id.menu_common_search);
    assertEquals(StartActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    detail.onBackPressed();
    // Back on the detail tab finishes the activity.
    assertTrue(detail.isFinishing());
  }

}
