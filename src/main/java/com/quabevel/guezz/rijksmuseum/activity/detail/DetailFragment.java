/*
 * Shows the details page for search results in a JavaScript-enabled WebView, in one of two modes
 * chosen from the host activity's intent extras. With a "detailid" extra it resolves the model's
 * single-result URL template and loads that one page, with navigation hidden. Otherwise it builds
 * a request from "detailurl" and pages through hits with previous and next buttons. The current
 * hit index lives under "detailhitnum" in the application's global bundle, and each move updates
 * the buttons, notifies the host through OnPositionSelectListener, then reloads. The share menu
 * item fetches text for the current URL and hands it to a send chooser.
 */
package com.quabevel.guezz.rijksmuseum.activity.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.quabevel.guezz.rijksmuseum.GuezzApplication;
import com.quabevel.guezz.rijksmuseum.R;
import com.quabevel.guezz.rijksmuseum.activity.results.OnPositionSelectListener;
import com.quabevel.guezz.rijksmuseum.activity.start.StartActivity;
import com.quabevel.guezz.rijksmuseum.dialog.AboutDialog;
import com.quabevel.guezz.rijksmuseum.http.Http;
import com.quabevel.guezz.rijksmuseum.http.HttpAsyncTaskInputStreamCallback;
import com.quabevel.guezz.rijksmuseum.model.DetailResultView;
import com.quabevel.guezz.rijksmuseum.utils.GuezzUtils;
import com.quabevel.guezz.rijksmuseum.utils.StringUtils;
import com.quabevel.guezz.rijksmuseum.utils.ToastUtils;
import com.quabevel.guezz.rijksmuseum.view.GuezzWebViewClient;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

@SuppressLint("SetJavaScriptEnabled")
public class DetailFragment extends Fragment {
  
  private GuezzApplication app;
  private WebView webView;
  private AboutDialog aboutDialog;
  private TextView hitNumTextView;
  /**
   * Base request URL without start and tr parameters; getUrl appends those for each load and for
   * sharing. In single-id mode it holds the resolved details URL instead.
   */
  private String url;
  /**
   * Total hit count from the "detailnumfound" extra, or -1 when that extra is absent; it bounds
   * the hit index to 0 through numFound - 1.
   */
  private long numFound;
  private ImageButton prevResultImageView;
  private ImageButton nextResultImageView;

  /*
   * (non-Javadoc)
   * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Enable options menu
    setHasOptionsMenu(true);
  }

  /*
   * (non-Javadoc)
   * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A null container means there is no parent to attach to, so no view is inflated.
    if (container == null) {
      return null;
    }
    // Releases a WebView left from an earlier view of this same instance before the new layout
    // replaces it.
    if (webView != null)
      webView.destroy();
    return inflater.inflate(R.layout.detail, container, false);
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    app = GuezzApplication.get();
    // Nothing is set up when the application state is not initialized, leaving the page blank.
    if (app.isInitialized()) {
      webView = (WebView) getView().findViewById(R.id.webView);
      
      // Get a handle of WebSettings object
      WebSettings webSettings = webView.getSettings();
      // Enable Javascript execution
      webSettings.setJavaScriptEnabled(true);
      // Disable image/text zooming functionality
      webSettings.setSupportZoom(false);
      webSettings.setBuiltInZoomControls(false);
  
      webView.setWebViewClient(new GuezzWebViewClient(getActivity()));
      
      webView.setWebChromeClient(new WebChromeClient());
      
      Bundle bundle = getActivity().getIntent().getExtras();
      String id = bundle.getString("detailid");
      // Example: without "detailnumfound" the count is -1 and the next line hides the navigation
      // bar; with 25 hits the bar stays and valid indexes run 0 to 24.
      numFound = bundle.containsKey("detailnumfound") ? bundle.getLong("detailnumfound") : -1;
          
      if (numFound <= 1)
        getView().findViewById(R.id.bottomLayout).setVisibility(View.GONE);

      // Show details page for single selected result?
      if (StringUtils.isNotBlank(id)) {
        // The url of the details page:
        url = app.getModel().getResult().getDetailResultView().getSingleResultUrl();
        // Hidden here whatever numFound is, because a single item has no neighbours to page to.
        getView().findViewById(R.id.bottomLayout).setVisibility(View.GONE);
        HashMap<String,String> vars = new HashMap<String,String>();
        // The id is URI-encoded before it replaces the id variable in the URL template; the share
        // request builds on this resolved URL too.
        vars.put("id", Uri.encode(id));
        url = GuezzUtils.resolveVariables(url, vars);
        webView.loadUrl(url);
        
      // or show details page for currently selected hit
      } else {
        url = bundle.getString("detailurl");
        HashMap<String,String> values = new HashMap<String,String>();
        // The request asks for one row, and getUrl sets its start offset to the current hit index,
        // so each load returns exactly one hit.
        values.put("fl", "*");
        values.put("rows", "1");
        values.put("version", "2.2");
        values.put("wt", "xslt");
        url = app.buildRequestUrl(url, values, null);
        
        hitNumTextView = (TextView) getView().findViewById(R.id.hitNumTextView);
        prevResultImageView = (ImageButton) getView().findViewById(R.id.prevResultImageButton);
        // Each button first moves and clamps the shared index, then loads; loading first would
        // show the hit that was current before the tap.
        prevResultImageView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            decrementHitNumber();
            loadResult();
          }
        });
        nextResultImageView = (ImageButton) getView().findViewById(R.id.nextResultImageButton);
        nextResultImageView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            incrementHitNumber();
            loadResult();
          }
        });
        // The counter and buttons are set from the index the caller left in the global bundle
        // before the first page loads.
        updateNavigationButtons();
        loadResult();
      }
    }
  }

  /*
   * (non-Javadoc)
   * @see android.support.v4.app.Fragment#onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)
   */
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.detailactivity, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }
  
  /*
   * (non-Javadoc)
   * @see android.support.v4.app.Fragment#onDestroy()
   */
  @Override
  public void onDestroy() {
    // The field is nulled after destroy so onSaveInstanceState and onCreateView skip the released
    // WebView.
    if (webView != null) {
      webView.destroy();
      webView = null;
    }
    super.onDestroy();
  }

  /*
   * (non-Javadoc)
   * @see android.support.v4.app.Fragment#onOptionsItemSelected(android.view.MenuItem)
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;

    switch (item.getItemId()) {
      case R.id.menu_common_search:
        Intent searchIntent = new Intent(getActivity(), StartActivity.class);
        searchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // activity already running? Bring it to front.
        startActivity(searchIntent);
        break;
      case R.id.menu_common_about:
        // A new dialog is created only when none is showing, so repeated taps do not stack
        // dialogs.
        if (aboutDialog == null || !aboutDialog.isShowing()) {
          aboutDialog = new AboutDialog(getActivity(), R.style.GuezzDialogTheme);
          aboutDialog.show();
        }
        break;
      case R.id.menu_detail_share:
        try {
          final DetailResultView detail = GuezzApplication.get().getModel().getResult().getDetailResultView();        
          // The share text uses the current hit URL with the stylesheet name suffixed "-share";
          // for model id "abc" at hit 3 the tail is "&start=3&tr=abc-share.xsl". The response
          // bytes are decoded as UTF-8 and sent with the detail view's MIME type and subject.
          Http.executeInputStreamRequest(getActivity(), getUrl(GuezzApplication.get().getModel().getId()+"-share"), R.string.share_progress_message, 
              new HttpAsyncTaskInputStreamCallback() {
                @Override
                public void processInputStreamResponse(byte[] content) {
                  Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                  shareIntent.setType(detail.getShareMimeType());
                  shareIntent.putExtra(Intent.EXTRA_SUBJECT, detail.getShareSubject());
                  String bodyText =StringUtils.toStringPreservingWhitespace(new ByteArrayInputStream(content), "UTF-8");
                  shareIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
                  startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.detail_share_title)));
                }
              });          
        } catch (Exception e) {
          // Any exception thrown while starting the share request is logged and shown as a long
          // toast rather than propagated.
          Log.e("Guezz", "Share error", e);
          ToastUtils.showToast(getActivity(), "Share error", Toast.LENGTH_LONG);
        }
        break;
      default:
        // Items not handled here go to the superclass, whose return value is passed on.
        handled = super.onOptionsItemSelected(item);
        break;
    }
    
    return handled;
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (webView != null)
      webView.saveState(outState);
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // On recreation the WebView's history is restored from the saved state; onActivityCreated runs
    // afterwards and loads the URL again.
    if (savedInstanceState != null) {
      webView = (WebView) view.findViewById(R.id.webView);
      if (webView != null)
        webView.restoreState(savedInstanceState);
    }
  }
  
  private void updateNavigationButtons() {
    long hitNumber = app.getGlobalBundle().getLong("detailhitnum");
    // The counter is 1-based: index 0 of 25 hits is formatted as 1 and 25. A missing
    // "detailhitnum" reads as 0.
    hitNumTextView.setText(String.format(getResources().getString(R.string.detail_activity_hitnumber), hitNumber + 1, numFound));
    // Previous is enabled above index 0 and next below numFound - 1, so at index 24 of 25 only
    // previous is active.
    prevResultImageView.setEnabled(hitNumber > 0);
    nextResultImageView.setEnabled(hitNumber < numFound - 1);
  }
  
  private void callPositionSelectListener() {
    // Only a host implementing OnPositionSelectListener is told of the new index; any other host
    // is ignored.
    Activity parentActivity = getActivity();
    if (parentActivity instanceof OnPositionSelectListener)
      ((OnPositionSelectListener)parentActivity).onPositionSelect();
  }
  
  private void decrementHitNumber() {
    // Clamped at 0, so pressing previous on the first hit keeps index 0.
    long hitNumber = Math.max(app.getGlobalBundle().getLong("detailhitnum") - 1, 0);
    app.getGlobalBundle().putLong("detailhitnum", hitNumber);
    updateNavigationButtons();
    callPositionSelectListener();
  }

  private void incrementHitNumber() {
    long hitNumber = app.getGlobalBundle().getLong("detailhitnum") + 1;
    // Clamped at numFound - 1; with 25 hits, index 24 stays 24.
    hitNumber = Math.min(hitNumber, numFound - 1);
    app.getGlobalBundle().putLong("detailhitnum", hitNumber);
    updateNavigationButtons();
    callPositionSelectListener();
  }
  
  private String getUrl(String id) {
    long hitNumber = app.getGlobalBundle().getLong("detailhitnum");
    // A '&' is prepended, so url must already carry a query string; for hit 4 and id "rm" the
    // result ends in "&start=4&tr=rm.xsl".
    return String.format("%s&%s=%d&tr=%s.xsl", url, "start", hitNumber, Uri.encode(id));
  }
  
  private void loadResult() {
    // The model id names the stylesheet, so the same hit can be rendered differently by changing
    // only the id.
    String url = getUrl(app.getModel().getId());
    webView.loadUrl(url);
  }
}
