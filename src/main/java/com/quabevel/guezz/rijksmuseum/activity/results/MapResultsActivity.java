/*
 * Shows search results on a Google map and keeps them in step with the user's position and
 * panning. After the activity is visible, showResults waits until the MapView has a size and then
 * builds a base request URL. It then fits the map to the results and starts the overlay's lazy
 * load, whose callback runs executeSearch or executeClusterSearch and turns the JSON into plain
 * markers or count-labelled cluster circles. Tapping a marker fills a small info panel, and
 * tapping that panel opens the detail view. The fields baseUrl, detailUrl, numFound, items and
 * mapViewTouched are shared by these callbacks, so the order of calls decides which request URL
 * and hit count each step sees.
 */
package com.quabevel.guezz.rijksmuseum.activity.results;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.conn.HttpHostConnectException;

import com.quabevel.guezz.rijksmuseum.GuezzApplication;
import com.quabevel.guezz.rijksmuseum.R;
import com.quabevel.guezz.rijksmuseum.activity.base.BaseMapActivity;
import com.quabevel.guezz.rijksmuseum.activity.base.BaseTabFragmentActivity;
import com.quabevel.guezz.rijksmuseum.activity.start.StartActivity;
import com.quabevel.guezz.rijksmuseum.config.Definitions;
import com.quabevel.guezz.rijksmuseum.dialog.AboutDialog;
import com.quabevel.guezz.rijksmuseum.dialog.FilterDialog;
import com.quabevel.guezz.rijksmuseum.exception.GuezzException;
import com.quabevel.guezz.rijksmuseum.http.DownloadImageTask;
import com.quabevel.guezz.rijksmuseum.http.Http;
import com.quabevel.guezz.rijksmuseum.http.HttpAsyncTaskJSONObjectCallback;
import com.quabevel.guezz.rijksmuseum.model.LocationUserInputCriterion;
import com.quabevel.guezz.rijksmuseum.model.MapResultView;
import com.quabevel.guezz.rijksmuseum.utils.GeoUtils;
import com.quabevel.guezz.rijksmuseum.utils.GuezzUtils;
import com.quabevel.guezz.rijksmuseum.utils.StringUtils;
import com.quabevel.guezz.rijksmuseum.utils.ToastUtils;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

import de.android1.overlaymanager.ManagedOverlay;
import de.android1.overlaymanager.ManagedOverlayGestureDetector;
import de.android1.overlaymanager.ManagedOverlayItem;
import de.android1.overlaymanager.MarkerRenderer;
import de.android1.overlaymanager.OverlayManager;
import de.android1.overlaymanager.ZoomEvent;
import de.android1.overlaymanager.lazyload.LazyLoadCallback;
import de.android1.overlaymanager.lazyload.LazyLoadException;
import de.android1.overlaymanager.lazyload.LazyLoadListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the filter and position listeners so that a parent tab activity or a filter dialog
 * can ask this map to reload or to recentre on the user's chosen position.
 */
public class MapResultsActivity extends BaseMapActivity implements OnFilterListener, OnPositionSelectListener {

    /**
     * Base value of the "fl" request parameter. onCreate appends any configured custom field names
     * to a copy of it.
     */
    private static String URL_VARVALUE_FIELDS = "id,title,thumbnailurl,marker,location";

    private GuezzApplication app;

    private MapResultView mapResultView;
    private int resultViewType;
    /**
     * Request URL built by showResultsInternal, still holding the "location" and "distance"
     * variables that each search method fills in through resolveVariables.
     */
    private String baseUrl;
    /**
     * Last resolved search URL, without the paging parameters. It is overwritten by each of the
     * three search methods and handed to the detail activity when the info panel is clicked.
     */
    private String detailUrl;

    private String customInfoFieldName1;
    private String customInfoFieldName2;
    /**
     * Field list sent as "fl" by both executeSearch variants. The cluster search does not send it.
     */
    private String urlVarValueFields;

    private MapView mapView;
    private MapController mapController;
    private OverlayManager overlayManager;
    private ManagedOverlay searchResultsOverlay;
    private TextView hitCountTextView;

    /**
     * Cluster circle radius in pixels. The rendered cluster bitmap is twice this value on each
     * side.
     */
    private int clusterRadius;
    private int textSize;
    /**
     * Bounding box, in microdegrees, of the plain markers from the last lazy load. It is reset to
     * inverted extremes before each load, so the first point sets both of its bounds.
     */
    private int maxLat, maxLon, minLat, minLon;

    private FilterDialog filterDialog;
    private AboutDialog aboutDialog;

    private LinearLayout infoView;
    private TextView titleView, customInfoView1, customInfoView2, distanceView;
    private ImageView thumbnailImageView;
    private ProgressBar thumbnailProgressBar;

    /**
     * Total hit count from the last parsed response, written by jsonResponseToList and by the
     * setZoomAndCenter callback. It decides between markers and clusters, feeds the hit count text
     * and is passed to the detail view.
     */
    private long numFound;

    /**
     * List last returned by the lazy load. In single mode it is returned again without a request
     * once the user has moved the map.
     */
    private List<ManagedOverlayItem> items = null;

    private boolean isMapViewLayout = false;

    /**
     * True once the user scrolls or zooms, or after an automatic fit in multiple mode. While it is
     * set, searches centre on the map centre and showResultsInternal skips the automatic fit.
     * onPositionSelect clears it.
     */
    private boolean mapViewTouched;

    /**
     * Starts true so that the first onResume in multiple mode loads results. onFilter sets it when
     * a filter arrives while the map is hidden.
     */
    private boolean refreshOnResume = true;

    /**
     * Tracks whether results can be shown now. It is set by onResume and onPause and by the tab
     * host through setIsVisible.
     */
    private boolean isVisible;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the helper reports that the application must be reinitialized, setup stops here,
        // before any view or the overlay is bound.
        if (GuezzUtils.checkReinitializeApplication(this))
            return;

        // When hosted by a tab fragment activity, this activity registers itself with the
        // "mapresults" fragment so that the fragment can reach the map.
        if (getParent() instanceof BaseTabFragmentActivity) {
            MapResultsFragment mapResultsFragment = (MapResultsFragment)((BaseTabFragmentActivity)getParent()).getFragment("mapresults");
            if (mapResultsFragment != null) {
                mapResultsFragment.setMapResultsActivity(this);
            }
        }

        setContentView(R.layout.mapresults);

        app = GuezzApplication.get();

        mapResultView = app.getModel().getResult().getMapResultView();

        // "resulttype" must be present in the intent extras. RESULTVIEW_TYPE_MULTIPLE selects the
        // searchable results map; RESULTVIEW_TYPE_SINGLE selects the single-result detail map.
        resultViewType = getIntent().getExtras().getInt("resulttype");

        customInfoFieldName1 = mapResultView.getCustomInfoFieldName1();
        customInfoFieldName2 = mapResultView.getCustomInfoFieldName2();

        // Example: with customInfoFieldName1 set to "maker" and the second name blank, the field
        // list becomes "id,title,thumbnailurl,marker,location,maker".
        urlVarValueFields = URL_VARVALUE_FIELDS;
        if (StringUtils.isNotBlank(customInfoFieldName1))
            urlVarValueFields += "," + customInfoFieldName1;
        if (StringUtils.isNotBlank(customInfoFieldName2))
            urlVarValueFields += "," + customInfoFieldName2;

        initInfoView();

        // Sizes are given in dp and converted, so cluster circles and their labels keep the same
        // physical size on screens of different density.
        clusterRadius = GuezzUtils.convertDpToPixel(45f, this);
        textSize = GuezzUtils.convertDpToPixel(30f, this);

        mapView =  (MapView) findViewById(R.id.mapView);
        // The built-in zoom buttons are turned off, so zooming happens through gestures, which the
        // overlay listener reports as onZoom.
        mapView.setBuiltInZoomControls(false);
        mapView.setEnabled(true);
        mapView.setSatellite(false);

        mapController = mapView.getController();

        // The overlay manager must exist before initSearchResultsOverlay creates the results
        // overlay from it.
        overlayManager = new OverlayManager(this, mapView);

        hitCountTextView = (TextView)findViewById(R.id.hitCountTextView);

        if (resultViewType == Definitions.RESULTVIEW_TYPE_MULTIPLE) {
            // Because showFilter is false, the filter button is never wired and the bottom panel
            // is hidden.
            boolean showFilter = false; // currently programmatically disabled
            if (showFilter) {
                Button filterButton = (Button)findViewById(R.id.filterButton);
                filterButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Only one filter dialog is shown at a time. Filter events go to the
                        // parent activity when it listens for them, otherwise to this activity.
                        if (filterDialog == null || !filterDialog.isShowing()) {
                            filterDialog = new FilterDialog(MapResultsActivity.this, R.style.GuezzDialogTheme);
                            Activity parentActivity = MapResultsActivity.this.getParent();
                            if (parentActivity instanceof OnFilterListener)
                                filterDialog.setOnFilterListener((OnFilterListener)parentActivity);
                            else
                                filterDialog.setOnFilterListener(MapResultsActivity.this);
                            filterDialog.show();
                        }
                    }
                });
            } else {
                ((LinearLayout)findViewById(R.id.bottomPanel)).setVisibility(View.GONE);
            }
        } else {
            // When we are not in mapedit mode, we have no top panel with hitcount
            // and no bottom panel with filterbutton. Therefore, set the bottom of
            // the loaderPanel to the bottom of the relative layout.
            ((LinearLayout)findViewById(R.id.topPanel)).setVisibility(View.GONE);
            LinearLayout loaderPanel = (LinearLayout)findViewById(R.id.loaderPanel);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)loaderPanel.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            LinearLayout bottomPanel = (LinearLayout)findViewById(R.id.bottomPanel);
            bottomPanel.setVisibility(View.GONE);
        }

        // The overlay is only configured here. No results are requested until onResume, onFilter
        // or setIsVisible calls showResults.
        initSearchResultsOverlay();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // While the activity is finishing, null is returned so that no dialog is attached to a
        // closing window. The progress dialog is indeterminate and cannot be cancelled by the
        // user.
        if (!isFinishing()) {
            switch(id) {
            case Definitions.DIALOG_ID_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getResources().getText(R.string.mapresults_activity_progressbar_lazyloading));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                dialog = progressDialog;
                break;
            default:
                dialog = null;
            }
        }
        return dialog;
    }

    /**
     * Builds baseUrl, optionally fits the map, then triggers the overlay's lazy load. It must run
     * after the MapView has a size, because the lazy load reads the map projection and dimensions.
     */
    private void showResultsInternal() {
        // Cleared so that a later onResume does not start the same load a second time.
        refreshOnResume = false;
        // "distance" and "location" are the variables that the search methods later resolve, and
        // they are passed as the ignore set when building the request URL.
        HashSet<String> ignoreSet = new HashSet<String>();
        ignoreSet.add("distance");
        ignoreSet.add("location");
        HashMap<String, String> values = new HashMap<String, String>();
        // Results are requested sorted by geodist() ascending. executeClusterSearch rewrites this
        // sort in its own URL.
        values.put("sort", "geodist() asc");
        values.put("version", "2.2");
        Bundle extras = getIntent().getExtras();
        String detailUrl = extras.getString("detailurl");
        String resultsUrl = extras.getString("resultsurl");
        String initialUrl;
        // The URL source is chosen by precedence: the "detailurl" extra, then the "resultsurl"
        // extra, then the model's map result view URL.
        if (detailUrl != null)
            initialUrl = detailUrl;
        else if (resultsUrl != null)
            initialUrl = resultsUrl;
        else
            initialUrl = mapResultView.getUrl();
        baseUrl = app.buildRequestUrl(initialUrl, values, ignoreSet);

        // The automatic fit runs only until the user has moved the map. It issues its own request
        // and moves the map inside that request's callback.
        if (!mapViewTouched) {
            setZoomAndCenter();
        }

        // Populating the overlay and invoking the lazy load starts the LazyLoadCallback set up in
        // initSearchResultsOverlay.
        overlayManager.populate();
        searchResultsOverlay.invokeLazyLoad(0);
    }

    /**
     * Polls every 50 ms on a background thread until the MapView has a non-zero width and height,
     * or the activity is finishing. It then calls showResultsInternal from onPostExecute on the UI
     * thread. An interrupt ends the wait early.
     */
    public void showResults() {
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                while((mapView.getWidth() == 0 || mapView.getHeight() == 0) && !isFinishing()) {
                    try {
                        Log.d("Guezz", "MapView not ready, waiting for 50ms");
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                return null;
            }

            protected void onPostExecute(Void res) {
                showResultsInternal();
            }
        // Waits in the pool, not in the one thread that runs the app's other tasks in turn.
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isVisible = true;

        // In multiple mode the map reloads only when a refresh is pending. In single mode it
        // reloads on every resume.
        if (resultViewType == Definitions.RESULTVIEW_TYPE_MULTIPLE) {
            if (refreshOnResume) {
                refreshOnResume = false;
                showResults();
            }
        } else {
            showResults();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
      // The map state and the touched flag are saved so that after recreation searches stay
      // centred on the user's view instead of refitting.
      mapView.onSaveInstanceState(savedInstanceState);
      savedInstanceState.putBoolean("mapviewtouched", mapViewTouched);
      super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      // The flag and map state are restored only when the application reports that it is
      // initialized. Otherwise mapViewTouched keeps its default of false.
      if (GuezzApplication.get().isInitialized()) {
          mapViewTouched = savedInstanceState.getBoolean("mapviewtouched", false);
          mapView.onRestoreInstanceState(savedInstanceState);
      }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      super.onCreateOptionsMenu(menu);
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.mapresultsactivity, menu);
      return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
      int stringId;
      MenuItem item = menu.findItem(R.id.menu_map_toggle_satellite);
      // The toggle's title names the mode it switches to, so it shows "map" while satellite is on,
      // and the reverse.
      if (mapView.isSatellite())
          stringId = R.string.menu_map_map;
      else
          stringId = R.string.menu_map_satellite;
      item.setTitle(stringId);
      return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
      boolean returnValue = true;
      switch(item.getItemId()) {
      case R.id.menu_common_search:
          Intent intent = new Intent(this, StartActivity.class);
          // CLEAR_TOP brings back an existing start activity and closes the activities above it,
          // instead of stacking a new search screen.
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(intent);
          break;
      case R.id.menu_common_about:
          // A new about dialog is created only when none is showing, which avoids duplicates.
          if (aboutDialog == null || !aboutDialog.isShowing()) {
              aboutDialog = new AboutDialog(this, R.style.GuezzDialogTheme);
              aboutDialog.show();
          }
          break;
      case R.id.menu_map_toggle_satellite:
          mapView.setSatellite(!mapView.isSatellite());
          break;
      case R.id.menu_map_mylocation:
          // Without a known device location this item does nothing.
          Location l = app.getCurrentLocation();
          if (l != null)
              mapView.getController().animateTo(GeoUtils.toGeoPoint(l));
          break;
      default:
          returnValue = super.onMenuItemSelected(featureId, item);
      }
      return returnValue;
    }

    @Override
    protected boolean isRouteDisplayed() {
      return false;
    }

    private void initInfoView() {
        infoView = (LinearLayout)findViewById(R.id.infoView);

        // In single mode, a click switches the parent tab host to tab 0. Otherwise it opens the
        // detail activity with detailUrl, numFound and the tapped item's position, stored as
        // "detailhitnum" in the global bundle. executeSearch later reads that key as the start
        // offset for single mode.
        infoView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (resultViewType == Definitions.RESULTVIEW_TYPE_SINGLE) {
                    Activity activity = getParent();
                    if (activity instanceof BaseTabFragmentActivity) {
                        ((BaseTabFragmentActivity)activity).setCurrentTab(0);
                    }
                } else {
                    // onSingleTap sets the tag before it makes the panel visible, so a click on
                    // the panel sees the last tapped search result.
                    SearchResultOverlayItem searchResultItem = (SearchResultOverlayItem)infoView.getTag();
                    Bundle bundle = new Bundle();
                    bundle.putString("detailurl", detailUrl);
                    bundle.putLong("detailnumfound", numFound);
                    app.getGlobalBundle().putLong("detailhitnum", searchResultItem.position);
                    app.startDetailActivity(MapResultsActivity.this, bundle);
                }
            }
        });

        thumbnailImageView = (ImageView)findViewById(R.id.thumbnail_image_view);
        thumbnailImageView.setTag(0);
        thumbnailProgressBar = (ProgressBar)findViewById(R.id.thumbnail_progress_bar);
        titleView = (TextView)findViewById(R.id.title_text_view);
        customInfoView1 = (TextView)findViewById(R.id.custominfo1_text_view);
        customInfoView2 = (TextView)findViewById(R.id.custominfo2_text_view);
        distanceView = (TextView)findViewById(R.id.distance_text_view);
    }

    private void initSearchResultsOverlay() {

        searchResultsOverlay = overlayManager.createOverlay("searchResultsOverlay",
            getResources().getDrawable(R.drawable.marker));

        ImageView loaderImageView = (ImageView)findViewById(R.id.loader);
        searchResultsOverlay.enableLazyLoadAnimation(loaderImageView);

        // Lazy load callback that returns every item for the overlay. In single mode after a user
        // move it returns the cached list without a request. Otherwise it fetches one page of
        // results and keeps the plain markers, or replaces them with clusters.
        searchResultsOverlay.setLazyLoadCallback(new LazyLoadCallback() {
            public List<ManagedOverlayItem> lazyload(
                    GeoPoint topLeftGeopoint,
                    GeoPoint bottomRightGeopoint,
                    ManagedOverlay managedOverlay) throws LazyLoadException {
                if (resultViewType == Definitions.RESULTVIEW_TYPE_SINGLE && mapViewTouched) {
                    return items;
                }
                try {
                    // These are the same bounding-box fields declared on the class, not locals, so
                    // every load overwrites the previous box.
                    maxLat = Integer.MIN_VALUE;
                    minLat = Integer.MAX_VALUE;
                    maxLon = Integer.MIN_VALUE;
                    minLon = Integer.MAX_VALUE;
                    ManagedOverlayItem currentPosItem = null;
                    // When a device location is known, a marker for it is built with its drawable
                    // centred on the point. It is inserted at index 0 after the results are
                    // chosen.
                    Location l = app.getCurrentLocation();
                    if (l != null) {
                        currentPosItem = new ManagedOverlayItem(GeoUtils.toGeoPoint(l), null, null);
                        Drawable currentPosDrawable =
                                    MapResultsActivity.this.getResources()
                                        .getDrawable(R.drawable.ic_maps_indicator_current_position);
                        ManagedOverlay.boundToCenter(currentPosDrawable);
                        currentPosItem.setCustomRenderedDrawable(currentPosDrawable);
                    }
                    // The first search always runs, because it also sets numFound, which decides
                    // between plain markers and clusters.
                    JSONObject jsonResponse = executeSearch(null);
                    items = jsonResponseToList(jsonResponse);
                    // All hits fit in one page, or single mode applies, so the plain markers are
                    // kept with shadows and the bounds are taken from them. Example: with 50 rows,
                    // 30 hits keep the markers, while 120 hits switch to clusters.
                    if (numFound <= mapResultView.getRows() || resultViewType == Definitions.RESULTVIEW_TYPE_SINGLE) {
                        managedOverlay.setDrawShadow(true);
                        for (Iterator<ManagedOverlayItem> iter = items.iterator(); iter.hasNext();) {
                            ManagedOverlayItem item = iter.next();
                            GeoPoint geo = item.getPoint();
                            int lat = geo.getLatitudeE6();
                            int lon = geo.getLongitudeE6();
                            maxLat = Math.max(lat, maxLat);
                            minLat = Math.min(lat, minLat);
                            maxLon = Math.max(lon, maxLon);
                            minLon = Math.min(lon, minLon);
                        }
                    } else {
                        managedOverlay.setDrawShadow(false);
                        // In cluster mode the marker list is replaced, and each entry of
                        // clusters.cluster[] becomes one item placed at its "centroid" and
                        // labelled with its "count".
                        items = new ArrayList<ManagedOverlayItem>();
                        jsonResponse = executeClusterSearch(null);
                        JSONArray clusterArray = ((JSONObject)jsonResponse.get("clusters")).getJSONArray("cluster");
                        for (int i = 0; i < clusterArray.length(); i++) {
                            JSONObject clusterObj = (JSONObject)clusterArray.get(i);
                            String location = clusterObj.getString("centroid");
                            int count = clusterObj.getInt("count");
                            ManagedOverlayItem item = new ClusterOverlayItem(MapResultsActivity.this, location, count);
                            items.add(item);
                        }
                    }
                    if (currentPosItem != null)
                        items.add(0, currentPosItem);
                    return items;
                } catch (Exception e) {
                    throw new LazyLoadException(e);
                }
            }
        });

        searchResultsOverlay.setOnOverlayGestureListener(new ManagedOverlayGestureDetector.OnOverlayGestureListener() {

            public boolean onZoom(ZoomEvent zoom, ManagedOverlay overlay) {
                // Zooming or scrolling marks the map as touched, so the next search centres on the
                // map centre, and it hides the info panel, which may no longer match what is on
                // screen.
                mapViewTouched = true;
                infoView.setVisibility(View.GONE);
                return false;
            }

            public boolean onDoubleTap(MotionEvent e, ManagedOverlay overlay,
                                       GeoPoint geoPoint, ManagedOverlayItem item) {
                return false;
            }

            public void onLongPress(MotionEvent e, ManagedOverlay overlay) { }

            public void onLongPressFinished(MotionEvent e,
                                            ManagedOverlay overlay, GeoPoint geoPoint, ManagedOverlayItem item) {
            }

            public boolean onScrolled(MotionEvent e1, MotionEvent e2,
                                      float distanceX, float distanceY, ManagedOverlay overlay) {
                mapViewTouched = true;
                infoView.setVisibility(View.GONE);
                return false;
            }

            public boolean onSingleTap(MotionEvent e, ManagedOverlay overlay,
                                       GeoPoint geoPoint, final ManagedOverlayItem item) {
                boolean returnValue = false;

                // Every tap first hides the info panel, so tapping an empty part of the map closes
                // it.
                if (infoView.getVisibility() != View.GONE)
                    infoView.setVisibility(View.GONE);

                if (item == null) {
                    returnValue = false;
                } else if (item instanceof ClusterOverlayItem) {
                    // Tapping a cluster pans the map to it, then zooms in one level while keeping
                    // that point fixed. The point is projected again after the animation, because
                    // its pixel position has changed by then.
                    mapView.getController().animateTo(
                        item.getPoint(),
                        new Runnable() {
                            public void run() {
                                Point pt = mapView.getProjection().toPixels(item.getPoint(), null);
                                mapView.getController().zoomInFixing(pt.x, pt.y);
                            }
                        });
                    returnValue = true;
                } else if (item instanceof SearchResultOverlayItem){
                    SearchResultOverlayItem searchResultItem = (SearchResultOverlayItem)item;
                    infoView.setTag(searchResultItem);
                    titleView.setText(searchResultItem.getTitle());
                    // Missing custom fields are shown as empty text rather than null.
                    customInfoView1.setText(searchResultItem.customInfo1 != null ? searchResultItem.customInfo1 : "");
                    customInfoView2.setText(searchResultItem.customInfo2 != null ? searchResultItem.customInfo2 : "");
                    String distance = GuezzUtils.getDistanceText(searchResultItem.location);
                    distanceView.setText(distance);

                    // If the item has no thumbnail, the configured no-image URL is used instead. A
                    // cached bitmap is shown at once. Otherwise the view is cleared first, so the
                    // previous item's image does not remain, and the image is downloaded in the
                    // background with the progress bar.
                    String bitmapUrl = searchResultItem.thumbnailUrl != null ? searchResultItem.thumbnailUrl : mapResultView.getNoImageAvailableUrl();
                    if (bitmapUrl != null) {
                        Bitmap bitmap = Http.getBitmapFromCache(bitmapUrl);
                        if (bitmap != null)
                            thumbnailImageView.setImageBitmap(bitmap);
                        else {
                            thumbnailImageView.setImageDrawable(null);
                            new DownloadImageTask(0, thumbnailImageView, thumbnailProgressBar, null)
                                .execute(bitmapUrl);
                        }
                    } else
                        thumbnailImageView.setImageDrawable(null);

                    infoView.setVisibility(View.VISIBLE);

                    returnValue = true;

                } else
                    returnValue = false;

                return returnValue;
            }
        });

        searchResultsOverlay.setLazyLoadListener(new LazyLoadListener() {

            public void onBegin(ManagedOverlay overlay) {
            }

            public void onSuccess(ManagedOverlay overlay) {
                if (!MapResultsActivity.this.isFinishing()) {
                    // The hit count is narrowed to int for plural selection. In cluster mode it is
                    // the total from the first search, not the number of clusters.
                    String quantityString = getResources().getQuantityString(
                        R.plurals.map_results_found,
                        (int)numFound,
                        (int)numFound);
                    hitCountTextView.setText(quantityString);
                }
            }

            public void onError(LazyLoadException e, ManagedOverlay overlay) {
                Throwable t = e.getCause();
                Log.e("Guezz", "Error on lazyload of map items", t);
                if (!MapResultsActivity.this.isFinishing()) {
                    // HttpHostConnectException is a subclass of IOException, so it has to be
                    // tested first to get its own message.
                    if (t instanceof HttpHostConnectException) {
                        ToastUtils.showToast(MapResultsActivity.this,
                            getResources().getString(R.string.mapresults_activity_no_internet),
                            Toast.LENGTH_SHORT);
                    } else if (t instanceof IOException) {
                        ToastUtils.showToast(MapResultsActivity.this,
                            getResources().getString(R.string.mapresults_activity_connection_error),
                            Toast.LENGTH_SHORT);
                    } else {
                        ToastUtils.showToast(MapResultsActivity.this,
                            getResources().getString(R.string.mapresults_activity_other_error),
                            Toast.LENGTH_SHORT);
                    }
                }
            }
        });

        searchResultsOverlay.setCustomMarkerRenderer(new MarkerRenderer() {

            public Drawable render(ManagedOverlayItem item, Drawable draw,
                    int bitState) {
                Drawable d = draw;
                // A custom drawable, such as the current position marker, takes precedence.
                // Clusters get a bitmap drawn on the fly, and every other item uses the overlay's
                // default marker.
                if (item.getCustomRenderedDrawable() != null) {
                    d = item.getCustomRenderedDrawable();
                } else if (item instanceof ClusterOverlayItem) {
                    ClusterOverlayItem clusterItem = (ClusterOverlayItem)item;
                    // Example: with clusterRadius 90 px, the bitmap is 180 by 180 and the circle
                    // is centred at (90, 90). A label "12" that is 30 px wide starts at x 75, with
                    // its baseline at 90 plus half the text height, which centres it.
                    Bitmap bitmap = Bitmap.createBitmap(clusterRadius * 2 , clusterRadius * 2, Bitmap.Config.ARGB_8888);
                    bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
                    Canvas canvas = new Canvas(bitmap);
                    Paint p = new Paint();
                    p.setAntiAlias(true);
                    p.setTextSize(textSize);
                    String text = Integer.toString(clusterItem.count);
                    float textWidth = p.measureText(text);
                    Rect r = new Rect();
                    p.getTextBounds(text, 0, text.length(), r);
                    int height = r.height();
                    p.setColor(getResources().getColor(R.color.mapresults_circle_clusterbackground));
                    canvas.drawCircle(clusterRadius, clusterRadius, clusterRadius, p);
                    p.setColor(getResources().getColor(R.color.mapresults_circle_clustertextcolor));
                    canvas.drawText(text, clusterRadius - textWidth / 2, clusterRadius + height / 2, p);
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
                    // The drawable is bounded to its centre, so the circle sits on the cluster
                    // point instead of hanging above it like a pin.
                    ManagedOverlay.boundToCenter(bitmapDrawable);
                    d = bitmapDrawable;
                }
                return d;
            }
        });

    }

    /**
     * Fits the map to the results. It issues an unlimited-distance search through the callback
     * variant of executeSearch and, in the callback, centres on the bounding box of the returned
     * locations. Exceptions thrown while starting the request are caught below and shown as a
     * toast chosen by exception type.
     */
    private void setZoomAndCenter() {
        try {
            // A distance of Integer.MAX_VALUE removes the radius limit, so the box covers the
            // returned page wherever its hits lie.
            executeSearch(this, Integer.toString(Integer.MAX_VALUE), new HttpAsyncTaskJSONObjectCallback() {
                public void processJSONResponse(JSONObject jsonResponse) {
                    try {
                        JSONObject responseObj = jsonResponse.getJSONObject("response");
                        numFound = responseObj.getLong("numFound");
                        // With no hits there is nothing to fit, so the map keeps its centre and
                        // only zoom level 16 is set.
                        if (numFound == 0) {
                            mapController.setZoom(16);
                        } else {
                            int maxLat = Integer.MIN_VALUE;
                            int minLat = Integer.MAX_VALUE;
                            int maxLon = Integer.MIN_VALUE;
                            int minLon = Integer.MAX_VALUE;
                            // In single mode the box is seeded with the device position, so both
                            // the user and the result end up in view.
                            if (resultViewType == Definitions.RESULTVIEW_TYPE_SINGLE) {
                                Location l = app.getCurrentLocation();
                                if (l != null) {
                                    maxLat = GeoUtils.toDegreesE6(l.getLatitude());
                                    minLat = maxLat;
                                    maxLon = GeoUtils.toDegreesE6(l.getLongitude());
                                    minLon = maxLon;
                                }
                            }
                            JSONArray docArray = responseObj.getJSONArray("docs");
                            for (int i=0; i < docArray.length(); i++) {
                                JSONObject doc = docArray.getJSONObject(i);
                                String location = doc.optString("location", null);
                                if (location != null) {
                                    GeoPoint geo = GeoUtils.toGeoPoint(location);
                                    int lat = geo.getLatitudeE6();
                                    int lon = geo.getLongitudeE6();
                                    maxLat = Math.max(lat, maxLat);
                                    minLat = Math.min(lat, minLat);
                                    maxLon = Math.max(lon, maxLon);
                                    minLon = Math.min(lon, minLon);
                                }
                            }
                            double fitFactor = 1.0;
                            // Example: latitudes 52000000 and 52100000 give a centre of 52050000
                            // and a latitude span of 100000 microdegrees.
                            mapController.setCenter(new GeoPoint((maxLat + minLat)/2, (maxLon + minLon)/2));
                            mapController.zoomToSpan((int)(Math.abs(maxLat - minLat) * fitFactor), (int)(Math.abs(maxLon - minLon) * fitFactor));
                            // In multiple mode the fit marks the map as touched, so later searches
                            // use this fitted centre instead of the input location.
                            if (resultViewType == Definitions.RESULTVIEW_TYPE_MULTIPLE)
                                mapViewTouched = true;
                        }
                    } catch (Exception e) {
                        // Failures inside the callback are rethrown wrapped, because the callback
                        // cannot throw checked exceptions.
                        throw new GuezzException(e);
                    }
                }
            });
        } catch (Exception e) {
            Log.e("Guezz", "Error setting initial zoom and center", e);
            if (e instanceof HttpHostConnectException) {
                ToastUtils.showToast(this,
                    getResources().getString(R.string.mapresults_activity_no_internet),
                    Toast.LENGTH_SHORT);
            } else if (e instanceof IOException) {
                ToastUtils.showToast(this,
                    getResources().getString(R.string.mapresults_activity_connection_error),
                    Toast.LENGTH_SHORT);
            } else {
                ToastUtils.showToast(this,
                    getResources().getString(R.string.mapresults_activity_other_error),
                    Toast.LENGTH_SHORT);
            }
        }
    }

    private String getCenterLocation() {
        // Formats the map centre as "lat,lon" in degrees. Locale.US keeps the decimal point.
        // Example: 52370000 microdegrees becomes "52.370000".
        GeoPoint geo = mapView.getMapCenter();
        return String.format(Locale.US, "%f,%f", geo.getLatitudeE6() / 1000000.0, geo.getLongitudeE6() / 1000000.0);
    }

    /**
     * Measures from the top-left corner to the top middle and to the left middle, which gives half
     * the view's width and half its height in metres. The smaller one is taken, so the search
     * circle fits inside the view, and it is returned in km with 3 decimals. Example: 1200 m and
     * 1800 m give "1.200".
     */
    private String getDistanceInnerCircle() {
        Projection projection = mapView.getProjection();
        GeoPoint topLeft = projection.fromPixels(0, 0);
        GeoPoint topRight = projection.fromPixels(mapView.getWidth() / 2, 0);
        GeoPoint bottomLeft = projection.fromPixels(0, mapView.getHeight() / 2);
        float distTopLeft2TopRight = GeoUtils.distanceInMeters(topLeft, topRight);
        float distTopLeft2BottomLeft = GeoUtils.distanceInMeters(topLeft, bottomLeft);
        float distanceInMetersInnerCircle = Math.min(distTopLeft2TopRight, distTopLeft2BottomLeft);
        return String.format(Locale.US, "%.3f", distanceInMetersInnerCircle / 1000.0);
    }

    private String getDistance() {
        // Single mode uses an unlimited distance. Otherwise the search radius follows the visible
        // map area.
        return (resultViewType == Definitions.RESULTVIEW_TYPE_SINGLE) ? Integer.toString(Integer.MAX_VALUE) : getDistanceInnerCircle();
    }

    /**
     * Picks the search centre by precedence: the map centre once the map is touched, otherwise the
     * user's typed location, otherwise the device location, otherwise the default location.
     */
    private String getLocation() {
        String location;
        if (mapViewTouched) {
            location = getCenterLocation();
        } else {
            LocationUserInputCriterion userLocationCriterion = app.getModel().getCriteria().getLocationUserInputCriterion();
            if (userLocationCriterion != null && StringUtils.isNotBlank(userLocationCriterion.getValue())) {
                location = userLocationCriterion.getValue();
            } else if (app.getCurrentLocation() != null) {
                location = GeoUtils.toLatLonString(app.getCurrentLocation());
            } else {
                location = Definitions.DEFAULT_LOCATION;
            }
        }
        return location;
    }
    /**
     * Blocking search that fills the location and distance variables into baseUrl, then appends
     * paging, field list and JSON format. A null distance falls back to getDistance. In single
     * mode it asks for one row starting at "detailhitnum", so it returns exactly the chosen hit.
     * Example for multiple mode with 100 rows: "&rows=100&start=0&fl=...&wt=json".
     */
    private JSONObject executeSearch(String distance) throws ClientProtocolException, IOException, JSONException {
        String location = getLocation();
        HashMap<String, String> vars = new HashMap<String, String>();
        vars.put("location", location);
        vars.put("distance", (distance == null) ? getDistance() : distance);
        detailUrl = GuezzUtils.resolveVariables(baseUrl, vars);

        int rows = (resultViewType == Definitions.RESULTVIEW_TYPE_SINGLE) ? 1 : mapResultView.getRows();
        long start = (resultViewType == Definitions.RESULTVIEW_TYPE_SINGLE) ? app.getGlobalBundle().getLong("detailhitnum") : 0;
        String finalUrl = String.format(
            Locale.US,
            "%s&%s=%d&%s=%d&%s=%s&%s=%s",
            detailUrl,
            "rows", rows,
            "start", start,
            "fl", urlVarValueFields,
            "wt", "json");
        return Http.getJSONObject(finalUrl);
    }

    /**
     * Builds the same URL as the blocking variant, so a change to one must be made in the other.
     * The request runs through executeJSONRequest with a progress message, and the result is
     * passed to the callback.
     */
    private void executeSearch(Activity context, String distance, HttpAsyncTaskJSONObjectCallback callback) throws ClientProtocolException, IOException, JSONException {
        String location = getLocation();
        HashMap<String, String> vars = new HashMap<String, String>();
        vars.put("location", location);
        vars.put("distance", (distance == null) ? getDistance() : distance);
        detailUrl = GuezzUtils.resolveVariables(baseUrl, vars);

        int rows = (resultViewType == Definitions.RESULTVIEW_TYPE_SINGLE) ? 1 : mapResultView.getRows();
        long start = (resultViewType == Definitions.RESULTVIEW_TYPE_SINGLE) ? app.getGlobalBundle().getLong("detailhitnum") : 0;
        String finalUrl = String.format(
            Locale.US,
            "%s&%s=%d&%s=%d&%s=%s&%s=%s",
            detailUrl,
            "rows", rows,
            "start", start,
            "fl", urlVarValueFields,
            "wt", "json");
        Http.executeJSONRequest(
            context,
            finalUrl,
            true,
            R.string.mapresults_activity_progressbar_lazyloading,
            callback);
    }

    /**
     * Cluster request for every hit, with Integer.MAX_VALUE rows, the "cluster" response writer, 5
     * clusters and the "location" field. No "fl" list is sent.
     */
    private JSONObject executeClusterSearch(String distance) throws ClientProtocolException, IOException, JSONException {
        String location = getLocation();
        HashMap<String, String> vars = new HashMap<String, String>();
        vars.put("location", location);
        vars.put("distance", (distance == null) ? getDistance() : distance);
        detailUrl = GuezzUtils.resolveVariables(baseUrl, vars);
        String finalUrl = String.format(
            Locale.US,
            "%s&%s=%d&%s=%d&%s=%s&%s=%d&%s=%s",
            detailUrl,
            "rows", Integer.MAX_VALUE,
            "start", 0,
            "wt", "cluster",
            "cluster.count", 5,
            "cluster.field.name", "location")
            .replaceAll("sort=geodist\\(\\)", "sort=_docid_"); // sort clusters by document id instead of distance
        return Http.getJSONObject(finalUrl);
    }

    /**
     * Converts one page of results into markers and sets numFound as it goes. Zero hits return an
     * empty list. Documents without a location are skipped, and a missing title becomes "-". The
     * position stored is the index within the page, and since multiple mode starts at 0, it is
     * also the hit's rank for "detailhitnum".
     */
    private List<ManagedOverlayItem> jsonResponseToList(JSONObject jsonResponse) throws JSONException {
        List<ManagedOverlayItem> items = new LinkedList<ManagedOverlayItem>();
        JSONObject responseObj = jsonResponse.getJSONObject("response");
        numFound = responseObj.getLong("numFound");
        if (numFound == 0)
            return items;
        JSONArray docArray = responseObj.getJSONArray("docs");
        for (int i=0; i < docArray.length(); i++) {
            JSONObject doc = docArray.getJSONObject(i);
            String location = doc.optString("location", null);
            if (location != null) {
                String title = doc.optString("title", "-");
                String thumbnailUrl = doc.optString("thumbnailurl", null);
                String markerRenderer = doc.optString("marker", null);
                String customInfo1 = doc.optString(customInfoFieldName1, null);
                String customInfo2 = doc.optString(customInfoFieldName2, null);
                SearchResultOverlayItem item = new SearchResultOverlayItem(this, location, markerRenderer,
                    title, "", i, thumbnailUrl, customInfo1, customInfo2);
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Overlay item for a server-side cluster. The marker renderer draws its count.
     */
    private static class ClusterOverlayItem extends ManagedOverlayItem {
        public int count;
        public ClusterOverlayItem(Context context, String location, int count) {
            super(GeoUtils.toGeoPoint(location), "", "");
            this.count = count;
        }
    }

    /**
     * Overlay item for one result. It keeps the raw location string for the distance text, and the
     * page position, thumbnail and custom fields that onSingleTap shows.
     */
    private class SearchResultOverlayItem extends ManagedOverlayItem {
        public long position;
        public String location;
        public String thumbnailUrl;
        public String customInfo1;
        public String customInfo2;

        public SearchResultOverlayItem(Context context, String location, String markerRenderer, String title, String snippit,
                long position, String thumbnailUrl, String customInfo1, String customInfo2) {
            super(GeoUtils.toGeoPoint(location), title, snippit);
            this.position = position;
            this.location = location;
            this.thumbnailUrl = thumbnailUrl;
            this.customInfo1 = customInfo1;
            this.customInfo2 = customInfo2;
        }
    }

    public MapView getMapView() {
        return mapView;
    }

    public void setIsMapViewLayout(boolean isMapViewLayout) {
        this.isMapViewLayout = isMapViewLayout;
    }

    public boolean getIsMapViewLayout() {
        return isMapViewLayout;
    }

    // OnFilterListener implementation

    public void onFilter() {
        if (isVisible) {
            showResults();
        } else {
            refreshOnResume  = true;
        }
    }

    // OnPositionSelectListener implementation

    public void onPositionSelect() {
        // Clearing the flag makes the next search use the selected position and fit the map again.
        mapViewTouched = false;
    }

    public void setIsVisible(boolean isVisible) {
        // Used by the tab host. Becoming visible with a pending refresh reloads, and
        // showResultsInternal then clears the flag.
        this.isVisible = isVisible;
        if (isVisible && refreshOnResume)
            showResults();
    }

    public void setRefreshOnResume(boolean refreshOnResume) {
        // Lets the host mark a pending reload that runs on the next onResume in multiple mode or
        // the next setIsVisible(true).
        this.refreshOnResume = refreshOnResume;
    }

}
