package com.quabevel.guezz.rijksmuseum.view;

import android.app.Activity;
import android.net.Uri;

import com.quabevel.guezz.rijksmuseum.GuezzApplication;
import com.quabevel.guezz.rijksmuseum.R;
import com.quabevel.guezz.rijksmuseum.activity.results.OnFacetSelectListener;
import com.quabevel.guezz.rijksmuseum.activity.search.userinput.OptionInfo;
import com.quabevel.guezz.rijksmuseum.http.Http;
import com.quabevel.guezz.rijksmuseum.http.HttpAsyncTaskJSONObjectCallback;
import com.quabevel.guezz.rijksmuseum.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;

/**
 * Refresh facet search fields. This is done by updating the URL and making a call to Solr (faceted query) for each
 * search field in the UI that has facet support. Should be called when an option in one of the search fields is
 * selected.
 */
public class FacetManager implements OnFacetSelectListener {

  private Activity activity;
  private String baseUrl;
  private boolean showCounts;
  /**
   * Registration order is the order in which refreshSelectInputs() issues its requests.
   */
  private ArrayList<FacetView> facetViews = new ArrayList<FacetView>();
  /**
   * Last request URL per criterion name; views sharing a criterion name share one entry.
   */
  private Map<String, String> currentUrlMap = new HashMap<String, String>(5);
  private OnFacetSelectListener onFacetSelectListener = null;

  public FacetManager(Activity activity, String baseUrl, boolean showCounts) {
    this.activity = activity;
    this.baseUrl = baseUrl;
    this.showCounts = showCounts;
  }

  public void addFacetView(FacetView facetView) {
    facetViews.add(facetView);
    // New views take the manager's count setting, so it must be chosen at construction.
    facetView.setShowCounts(showCounts);
  }

  public FacetView[] getFacetViews() {
    return facetViews.toArray(new FacetView[facetViews.size()]);
  }

  /**
   * Refresh the values in the UI so they reflect the selections of the user.
   */
  public void refreshSelectInputs() {
    for (final FacetView facetView : facetViews) {
      String criterionName = facetView.getCriterion().getName();
      // Each field's facet query leaves out that field's own criterion, so its options are counted
      // against the other selections only.
      HashSet<String> ignoreCriterionNames = new HashSet<String>();
      ignoreCriterionNames.add(criterionName);

      String url = GuezzApplication.get().buildRequestUrl(baseUrl, null, null, ignoreCriterionNames);
      // Adds a Solr facet.field parameter naming this criterion, encoded so names with reserved
      // characters stay one parameter.
      url = String.format("%s&%s=%s", url, "facet.field", Uri.encode(criterionName));
      // A request is skipped when the URL equals the last one sent for this criterion; the view
      // then just redraws its existing result.
      if (!StringUtils.equals(url, currentUrlMap.get(criterionName))) {
        // Stored before the response arrives, so a failed request is not retried until the URL
        // changes.
        currentUrlMap.put(criterionName, url);
        Http.executeJSONRequest(
            activity, url, true, R.string.facet_manager_progress_message, new HttpAsyncTaskJSONObjectCallback() {
              @Override
              public void processJSONResponse(JSONObject jsonResponse) {
                facetView.setFacetQueryResult(jsonResponse);
              }
            }
        );
      } else {
        facetView.refresh();
      }
    }
  }

  /**
   * Listens to selected options in the facet search fields.
   * Refreshes all facetviews and passes the selection on to its own select listener.
   */
  @Override
  public void onSelect(OptionInfo optionInfo) {
    // Facets are refreshed before the outer listener is told, so it sees the request already in
    // flight.
    refreshSelectInputs();

    if (onFacetSelectListener != null) {
      onFacetSelectListener.onSelect(optionInfo);
    }
  }

  public OnFacetSelectListener getOnFacetSelectListener() {
    return onFacetSelectListener;
  }

  public void setOnFacetSelectListener(OnFacetSelectListener onFacetSelectListener) {
    this.onFacetSelectListener = onFacetSelectListener;
  }
}
