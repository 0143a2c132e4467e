/*
 * Shows search results as points in an augmented reality camera view, with an info panel for the
 * chosen point. Once the activity exists it sets up the view and the list of requested fields. On
 * resume, or when shown, it passes the device location to the view. When a refresh is pending it
 * fetches JSON results for the user's or device's location, keeps them as beans and sends them to
 * the page script. URLs the page invokes show a toast, hide the panel or fill it for a bean.
 * Tapping the panel opens the detail screen or switches to the first tab.
 */
package com.quabevel.guezz.rijksmuseum.activity.results;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.utils.URLEncodedUtils;

import com.quabevel.guezz.rijksmuseum.GuezzApplication;
import com.quabevel.guezz.rijksmuseum.R;
import com.quabevel.guezz.rijksmuseum.activity.base.BaseTabFragmentActivity;
import com.quabevel.guezz.rijksmuseum.activity.start.StartActivity;
import com.quabevel.guezz.rijksmuseum.config.Definitions;
import com.quabevel.guezz.rijksmuseum.dialog.AboutDialog;
import com.quabevel.guezz.rijksmuseum.exception.GuezzException;
import com.quabevel.guezz.rijksmuseum.http.DownloadImageTask;
import com.quabevel.guezz.rijksmuseum.http.Http;
import com.quabevel.guezz.rijksmuseum.http.HttpAsyncTaskJSONObjectCallback;
import com.quabevel.guezz.rijksmuseum.model.AugmentedRealityResultView;
import com.quabevel.guezz.rijksmuseum.model.LocationUserInputCriterion;
import com.quabevel.guezz.rijksmuseum.utils.GeoUtils;
import com.quabevel.guezz.rijksmuseum.utils.GuezzUtils;
import com.quabevel.guezz.rijksmuseum.utils.StringUtils;
import com.evvivo.architect.ArchitectUrlListener;
import com.evvivo.architect.ArchitectView;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AugmentedRealityResultsFragment extends Fragment implements
    ArchitectUrlListener, OnFilterListener, OnPositionSelectListener {

  /**
   * Fields always requested; the configured custom info fields are appended to a copy held in
   * urlVarValueFields.
   */
  private static String URL_VARVALUE_FIELDS = "id,title,thumbnailurl,location";

  private GuezzApplication app;
  private ArchitectView architectView;
  /**
   * Set after the first load, so showResults loads the page only once.
   */
  private boolean isARWorldLoaded;
  private AugmentedRealityResultView arResultView;
  /**
   * Read from the intent's resulttype extra. The single type requests one row at the stored hit
   * number, and its panel tap switches tabs instead of opening details.
   */
  private int resultViewType;
  /**
   * True while results still need fetching; showResults clears it, and onFilter sets it again when
   * the fragment is not visible.
   */
  private boolean refreshOnResume = true;
  /**
   * Beans from the last non-empty response. Each id is the position of its document in the
   * response's docs array.
   */
  private ArrayList<PoiBean> beans = new ArrayList<PoiBean>();
  private LinearLayout infoView;
  private ImageView thumbnailImageView;
  private ProgressBar thumbnailProgressBar;
  private TextView titleView;
  private TextView distanceView;
  private AboutDialog aboutDialog;
  /**
   * Total hit count from the last response, passed to the detail screen.
   */
  private long numFound;
  /**
   * Request URL with the location variable still unresolved; it is resolved again on each fetch
   * and each panel tap, so the current location is used.
   */
  private String baseUrl;
  private String detailUrl;
  private String customInfoFieldName1;
  private String customInfoFieldName2;
  private TextView customInfoView1;
  private TextView customInfoView2;
  private String urlVarValueFields;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return container == null ? null : inflater.inflate(
        R.layout.augmentedrealityresults, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    app = GuezzApplication.get();
    // If the application is not initialised, nothing is set up and architectView stays null.
    if (!app.isInitialized())
      return;
    // On a device without AR support the user is told, and the activity is finished instead of
    // creating the view.
    if (!ArchitectView.isDeviceSupported(getActivity())) {
      GuezzUtils.showInformation(getActivity(), R.string.error_message_device_not_ar_supported);
      getActivity().finish();
    } else {
      architectView = (ArchitectView) getView().findViewById(R.id.architectView);
      // onCreate and onPostCreate run here, before any load or Javascript call from showResults.
      architectView.onCreate("YOUR_EVVIVO_LICENSE_KEY");
      architectView.onPostCreate();
      architectView.registerUrlListener(this);
      arResultView = app.getModel().getResult().getAugmentedRealityResultView();
      resultViewType = getActivity().getIntent().getExtras().getInt("resulttype");
      customInfoFieldName1 = arResultView.getCustomInfoFieldName1();
      customInfoFieldName2 = arResultView.getCustomInfoFieldName2();
      // Example: custom fields artist and date give id,title,thumbnailurl,location,artist,date;
      // blank names add nothing.
      urlVarValueFields = URL_VARVALUE_FIELDS;
      if (StringUtils.isNotBlank(customInfoFieldName1))
        urlVarValueFields += "," + customInfoFieldName1;
      if (StringUtils.isNotBlank(customInfoFieldName2))
        urlVarValueFields += "," + customInfoFieldName2;
      initInfoView();
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.augmentedrealityresultsactivity, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean consumed = true;
    Intent intent;
    switch (item.getItemId()) {
      case R.id.menu_common_search:
        intent = new Intent(getActivity(), StartActivity.class);
        // CLEAR_TOP returns to an existing start screen and finishes the activities above it,
        // instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        break;
      case R.id.menu_common_about:
        // A new dialog is made only when none is showing, so repeated taps don't stack dialogs.
        if (aboutDialog == null || !aboutDialog.isShowing()) {
          aboutDialog = new AboutDialog(getActivity(),
              R.style.GuezzDialogTheme);
          aboutDialog.show();
        }
        break;
      default:
        consumed = super.onOptionsItemSelected(item);
    }
    return consumed;
  }

  /**
   * Loads the page on first use, builds the request URL sorted by geographic distance, and fetches
   * results asynchronously. The callback turns each document that has a location into a bean and
   * passes them all to the page's newData function. Errors while building or starting the request
   * are shown and logged. Errors inside the callback are rethrown as GuezzException.
   */
  private void showResults() {
    try {
      // Cleared before the request, so a later resume does not fetch again unless onFilter sets
      // it.
      refreshOnResume = false;
      if (!isARWorldLoaded) {
        architectView.load("arworld.html");
        isARWorldLoaded = true;
      }
      
      HashSet<String> ignoreSet = new HashSet<String>();
      // The location placeholder goes into the ignore set and is filled in later by getFinalUrl
      // through resolveVariables.
      ignoreSet.add("location");
      HashMap<String, String> values = new HashMap<String, String>();
      values.put("sort", "geodist() asc");
      values.put("version", "2.2");
      Bundle extras = getActivity().getIntent().getExtras();
      String detailUrl = extras.getString("detailurl");
      String resultsUrl = extras.getString("resultsurl");
      // URL precedence: the detailurl extra, then the resultsurl extra, then the configured AR
      // view URL.
      baseUrl = app.buildRequestUrl(detailUrl != null ? detailUrl : (resultsUrl != null ? resultsUrl : arResultView.getUrl()), values, ignoreSet);
      String finalUrl = getFinalUrl();
      Http.executeJSONRequest(getActivity(), finalUrl, true, R.string.augmentedrealityresults_activity_facet_progress_message,
          new HttpAsyncTaskJSONObjectCallback() {
            @Override
            public void processJSONResponse(JSONObject json) {
              try {
                JSONObject response = json.getJSONObject("response");
                numFound = response.getLong("numFound");
                // With zero hits, beans and the page keep their previous data.
                if (numFound != 0) {
                  JSONArray jsonBeans = new JSONArray();
                  beans.clear();
                  JSONArray docs = response.getJSONArray("docs");
                  for (int i = 0; i < docs.length(); i++) {
                    JSONObject doc = docs.getJSONObject(i);
                    String location = doc.optString("location", null);
                    // Documents without a location are skipped, but their index is still used up,
                    // so bean ids can skip numbers.
                    if (location != null) {
                      String title = doc.optString("title", "-");
                      String distance = GuezzUtils.getDistanceText(location);
                      String thumbnailUrl = doc.optString("thumbnailurl", arResultView.getNoImageAvailableUrl());
                      String customInfo1 = doc.optString(customInfoFieldName1, null);
                      String customInfo2 = doc.optString(customInfoFieldName2, null);
                      
                      // location is latitude,longitude; "10.5,20.25" gives 10.5 and 20.25. A
                      // malformed value throws and ends up in the catch below.
                      String[] pos = location.split(",");
                      double latitude = Double.parseDouble(pos[0]);
                      double longitude = Double.parseDouble(pos[1]);
                      PoiBean bean = new PoiBean(Long.toString(i), title, distance, latitude, longitude, thumbnailUrl, customInfo1, customInfo2);
                      jsonBeans.put(bean.toJSONObject());
                      beans.add(bean);                    
                    }
                  }
                  // The array is passed as one quoted JSON string literal, so newData receives a
                  // string.
                  architectView.callJavascript("newData(" + JSONObject.quote(jsonBeans.toString())
                      + ");");
                }
              } catch (Exception e) {
                throw new GuezzException(getActivity(), e);
              }
            }
          });
    } catch (Exception e) {
      String message = "Error loading Augmented Reality results";
      GuezzUtils.showError(getActivity(), message);
      Log.e("Guezz", message, e);
    }
  }

  public ArchitectView getArchitectView() {
    return architectView;
  }
  
  /**
   * Location precedence: a non-blank user-entered location criterion, then the device's current
   * location as a lat/lon string, then Definitions.DEFAULT_LOCATION.
   */
  private String getLocation() {
    LocationUserInputCriterion locCrit = app.getModel().getCriteria().getLocationUserInputCriterion();
    return (locCrit != null && StringUtils.isNotBlank(locCrit.getValue())) ? locCrit.getValue() : 
      (app.getCurrentLocation() != null ? GeoUtils.toLatLonString(app.getCurrentLocation()) : Definitions.DEFAULT_LOCATION);
  }

  /**
   * Resolves the location into the base URL, stores the result in detailUrl, and appends paging,
   * the field list and JSON format. Example: single type with stored hit 7 gives
   * ...&rows=1&start=7&fl=id,title,thumbnailurl,location&wt=json. Other types use the AR view's
   * row count and start 0.
   */
  private String getFinalUrl() {
    String location = getLocation();
    HashMap<String, String> vars = new HashMap<String, String>();
    vars.put("location", location);
    detailUrl = GuezzUtils.resolveVariables(baseUrl, vars);
    int rows = resultViewType == Definitions.RESULTVIEW_TYPE_SINGLE ? 1 : arResultView.getRows();
    long start = resultViewType == Definitions.RESULTVIEW_TYPE_SINGLE ? app.getGlobalBundle().getLong("detailhitnum") : 0;
    String finalUrl = String.format("%s&%s=%d&%s=%d&%s=%s&%s=%s", detailUrl,
        "rows", rows, "start", start, "fl", urlVarValueFields, "wt", "json");
    return finalUrl;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Skipped while the activity is finishing. The device location is passed to the view on every
    // resume, but results are fetched only when a refresh is pending: on the first resume, or
    // after onFilter ran while the fragment was hidden.
    if (getActivity() != null && !getActivity().isFinishing()) {
      if (architectView != null)
        architectView.onResume();
      Location loc = app.getCurrentLocation();
      if (loc != null)
        architectView.setLocation((float) loc.getLatitude(),
            (float) loc.getLongitude(), (float) loc.getAltitude(), loc.getAccuracy());
      if (refreshOnResume)
        showResults();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Also when the activity is finishing, so the camera and sensors are let go.
    if (getActivity() != null && architectView != null)
      architectView.onPause();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (getActivity() != null && architectView != null)
      architectView.onDestroy();
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    // Does the same refresh as onResume for when a fragment transaction shows the fragment again,
    // but does not call the view's own onResume.
    if (!hidden && getActivity() != null && !getActivity().isFinishing()) {
      Location loc = app.getCurrentLocation();
      if (loc != null)
        architectView.setLocation((float) loc.getLatitude(),
            (float) loc.getLongitude(), (float) loc.getAltitude(), loc.getAccuracy());
      if (refreshOnResume)
        showResults();
    }
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    if (getActivity() != null && !getActivity().isFinishing()
        && architectView != null)
      architectView.onLowMemory();
  }

  /**
   * Handles URLs the page opens; the authority chooses the action. loadimageerror shows a toast,
   * hideinfoview hides the panel, and anything else selects the bean named by the id query
   * parameter and fills the panel. Every handled URL counts as consumed. A malformed URI is
   * rethrown as GuezzException.
   */
  @Override
  public boolean urlWasInvoked(String uriString) {
    URI uri;
    boolean consumed;
    try {
      uri = new URI(uriString);
    } catch (URISyntaxException e) {
      throw new GuezzException(e);
    }
    String host = uri.getAuthority();
    if (host.equals("loadimageerror")) {
      Toast.makeText(getActivity(), R.string.error_loading_image,
          Toast.LENGTH_SHORT).show();
      consumed = true;
    } else if (host.equals("hideinfoview")) {
      infoView.setVisibility(View.GONE);
      consumed = true;
    } else {
      // The "id" query parameter is the index of the selected bean
      List<NameValuePair> params = URLEncodedUtils.parse(URI.create(uriString),
          "UTF-8");
      // With no id parameter, id stays empty and parseInt throws NumberFormatException.
      String id = "";
      for (NameValuePair param : params)
        if (param.getName().equals("id"))
          id = param.getValue();
      PoiBean bean = beans.get(Integer.parseInt(id));
      // The bean is kept as the panel's tag, so the click listener knows which result was chosen.
      infoView.setTag(bean);
      titleView.setText(bean.getTitle());
      customInfoView1.setText(bean.getCustomInfo1() != null ? bean.getCustomInfo1() : "");
      customInfoView2.setText(bean.getCustomInfo2() != null ? bean.getCustomInfo2() : "");
      String distance = GuezzUtils.getDistanceText(bean.getLocation());
      distanceView.setText(distance);
      // Falls back to the configured no-image URL; if that is also null the thumbnail is simply
      // cleared.
      String imageUrl = bean.getImageUrl() != null ? bean.getImageUrl() : arResultView.getNoImageAvailableUrl(); 
      if (imageUrl != null) {
        // A cached thumbnail shows at once. Otherwise the image is cleared first, so no stale
        // picture stays, and handed to a DownloadImageTask together with the progress bar.
        Bitmap thumbNail = Http.getBitmapFromCache(imageUrl);
        if (thumbNail != null)
          thumbnailImageView.setImageBitmap(thumbNail);
        else {
          thumbnailImageView.setImageDrawable(null);
          DownloadImageTask downloadImageTask = new DownloadImageTask(
              0, thumbnailImageView,
              thumbnailProgressBar,
              null);
          downloadImageTask.execute(imageUrl);
        }
      } else
        thumbnailImageView.setImageDrawable(null);
      infoView.setVisibility(View.VISIBLE);
      consumed = true;
    }
    return consumed;
  }

  /**
   * Looks up the panel views once; it needs the layout from onCreateView, so it runs from
   * onActivityCreated.
   */
  private void initInfoView() {
    infoView = (LinearLayout) getView().findViewById(R.id.infoView);
    infoView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // In single mode, the tap switches a tab host to its first tab. Otherwise it opens details
        // for the tagged bean, passing the resolved URL and the hit count. The bean id is stored
        // as the global detailhitnum, which getFinalUrl reads as start in single mode.
        if (resultViewType == Definitions.RESULTVIEW_TYPE_SINGLE) {
          Activity activity = getActivity();
          if (activity instanceof BaseTabFragmentActivity)
            ((BaseTabFragmentActivity) activity).setCurrentTab(0);
        } else {
          PoiBean bean = (PoiBean) infoView.getTag();
          Bundle bundle = new Bundle();
          HashMap<String, String> vars = new HashMap<String, String>();
          vars.put("location", getLocation());
          String finalUrl = GuezzUtils.resolveVariables(baseUrl, vars);
          bundle.putString("detailurl", finalUrl);
          bundle.putLong("detailnumfound", numFound);
          app.getGlobalBundle().putLong("detailhitnum", Long.parseLong(bean.getId()));
          app.startDetailActivity(getActivity(), bundle);
        }
      }
    });
    thumbnailImageView = (ImageView) getView().findViewById(R.id.thumbnail_image_view);
    thumbnailImageView.setTag(Integer.valueOf(0));
    thumbnailProgressBar = (ProgressBar) getView().findViewById(R.id.thumbnail_progress_bar);
    titleView = (TextView) getView().findViewById(R.id.title_text_view);
    customInfoView1 = (TextView) getView().findViewById(R.id.custominfo1_text_view);
    customInfoView2 = (TextView) getView().findViewById(R.id.custominfo2_text_view);
    distanceView = (TextView) getView().findViewById(R.id.distance_text_view);
  }

  /**
   * Fetches at once when visible; otherwise the fetch waits for the next onResume or
   * onHiddenChanged.
   */
  @Override
  public void onFilter() {
    if (isVisible())
      showResults();
    else
      refreshOnResume = true;
  }
  
  @Override
  public void onPositionSelect() {
    
  }

}
