/*
 * Shows a paged list of search hits fetched as JSON using Solr-style query parameters (rows,
 * start, fl, sort, wt), loading further pages as the user scrolls, and lets the user filter, sort
 * and open a detail screen. onActivityCreated reads the result view settings, builds the requested
 * field list and wires the bottom-panel buttons. onResume calls showResults, which waits on a pool
 * thread until the fragment is attached and then installs a fresh SolrResultsAdapter. That adapter
 * fetches each page through getFinalUrl and jsonResponseToList and appends it to the wrapped
 * CustomArrayAdapter, whose getView binds rows and starts thumbnail downloads. Filter and sort
 * changes reload at once while the fragment is visible, or set refreshOnResume so the reload
 * happens on the next resume.
 */
package com.quabevel.guezz.rijksmuseum.activity.results;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.boye.httpclientandroidlib.conn.HttpHostConnectException;

import com.quabevel.guezz.rijksmuseum.GuezzApplication;
import com.quabevel.guezz.rijksmuseum.R;
import com.quabevel.guezz.rijksmuseum.activity.start.StartActivity;
import com.quabevel.guezz.rijksmuseum.dialog.AboutDialog;
import com.quabevel.guezz.rijksmuseum.dialog.FilterDialog;
import com.quabevel.guezz.rijksmuseum.dialog.SortDialog;
import com.quabevel.guezz.rijksmuseum.exception.GuezzException;
import com.quabevel.guezz.rijksmuseum.http.DownloadImageTask;
import com.quabevel.guezz.rijksmuseum.http.Http;
import com.quabevel.guezz.rijksmuseum.model.ListResultView;
import com.quabevel.guezz.rijksmuseum.model.Sort;
import com.quabevel.guezz.rijksmuseum.model.Sorting;
import com.quabevel.guezz.rijksmuseum.utils.GuezzUtils;
import com.quabevel.guezz.rijksmuseum.utils.StringUtils;
import com.quabevel.guezz.rijksmuseum.utils.TryAgainCallback;
import com.commonsware.cwac.endless.EndlessAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListResultsFragment extends ListFragment implements OnFilterListener, OnSortListener {
    
    /**
     * Base field list sent as the fl parameter; onActivityCreated builds urlVarValueFields from it
     * plus the custom info field names.
     */
    private static String URL_VARVALUE_FIELDS = "id,title,thumbnailurl,location";
    
    private GuezzApplication app;
    /**
     * Backing list of the wrapped CustomArrayAdapter, which getView also reads by position;
     * showResultsInternal replaces it with a new empty list on each reload, and its size is the
     * start offset of the next page request.
     */
    private ArrayList<SearchResult> searchResults;
    private ListResultView listResultView;
    /**
     * Total hit count from the latest response; reset to Integer.MAX_VALUE before a reload so the
     * first page request is treated as having more to load until the real count arrives.
     */
    private long numFound;
    /**
     * baseUrl plus the version parameter, built in showResultsInternal; page URLs and detail URLs
     * append their own parameters to it.
     */
    private String detailUrl;
    private String baseUrl;
    /**
     * True between onResume and onPause; onFilter and onSort use it to choose between reloading
     * now and deferring to the next resume.
     */
    private boolean isVisible;
    /**
     * Index into the result view's sortings array; kept across recreation under the "sortindex"
     * key.
     */
    private int sortIndex;
    private String customInfoFieldName1;
    private String customInfoFieldName2;
    private boolean showDistance;
    private TextView hitCountTextView;
    private FilterDialog filterDialog;
    private SortDialog sortDialog;
    private AboutDialog aboutDialog;
    /**
     * Starts true so the first onResume loads results; cleared as soon as that load is started.
     */
    private boolean refreshOnResume = true;
    private String urlVarValueFields;
    /**
     * Two-way mapping between list positions and the row views showing them, maintained by
     * getView; the synchronized wrappers make each single map call atomic across threads, and the
     * position map is passed to DownloadImageTask.
     */
    @SuppressLint("UseSparseArrays")
    private Map<Integer, View> positionToViewMap = Collections.synchronizedMap(new HashMap<Integer, View>());
    /**
     * Reverse lookup that lets getView drop a recycled view's stale position entry before
     * rebinding it.
     */
    private Map<View, Integer> viewToPositionMap = Collections.synchronizedMap(new HashMap<View, Integer>());
      
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns no view when there is no container, and inflates without attaching because the
        // framework adds the returned view itself.
        return container == null ? null : inflater.inflate(R.layout.listresults, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
              
        app = GuezzApplication.get();
        // Stops setup when the application isn't initialized, leaving the fields below unset.
        if (!app.isInitialized())
        	return;        
        
        sortIndex = (savedInstanceState != null ? savedInstanceState.getInt("sortindex", 0) : 0);

        listResultView = app.getModel().getResult().getListResultView();
        Bundle extras = getActivity().getIntent().getExtras();
        // A URL passed by the starting intent takes priority; otherwise the result view's own URL
        // is used.
        String resultsUrl = extras.getString("resultsurl");
        if (resultsUrl == null)
            resultsUrl = listResultView.getUrl();
        baseUrl = resultsUrl;
        
        customInfoFieldName1 = listResultView.getCustomInfoFieldName1();  
        customInfoFieldName2 = listResultView.getCustomInfoFieldName2();
        // Example: with custom names "maker" and "year" the value becomes
        // "id,title,thumbnailurl,location,maker,year"; a blank name is left out.
        urlVarValueFields = URL_VARVALUE_FIELDS;
        if (StringUtils.isNotBlank(customInfoFieldName1))
            urlVarValueFields += "," + customInfoFieldName1;
        if (StringUtils.isNotBlank(customInfoFieldName2))
            urlVarValueFields += "," + customInfoFieldName2;
        
        // The distance column is filled only when the search criteria include a location.
        showDistance = app.getModel().getCriteria().hasLocationCriterion();
        
        hitCountTextView = (TextView) getView().findViewById(R.id.hitCountTextView);
                
        sortIndex = (savedInstanceState != null ? savedInstanceState.getInt("sortindex", 0) : 0);
        
        boolean isDirectSearch = extras.getBoolean("isdirectsearch", false);
        // The filter button needs at least one filter; the sort button needs at least two
        // sortings, since one leaves nothing to choose.
        boolean showFilter = (app.getModel().getFilterCount() > 0);
        boolean showSorting = (app.getModel().getSortCount() > 1);
        // Direct searches, or having neither filters nor sortings, hide the whole bottom panel.
        if (isDirectSearch || (!showFilter && !showSorting)) {
            LinearLayout bottomPanel = (LinearLayout) getView().findViewById(R.id.bottomPanel);
            bottomPanel.setVisibility(LinearLayout.GONE);
        } else {
            Button filterButton = (Button) getView().findViewById(R.id.filterButton);
            if (showFilter) {
                filterButton.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // A new dialog is made only when none is showing, so repeated taps don't
                        // stack dialogs.
                        if (filterDialog == null || !filterDialog.isShowing()) {
                            filterDialog = new FilterDialog(getActivity(), R.style.GuezzDialogTheme);
                            
                            // In case this list results fragment is part of a tabhost, the onFilterListener 
                            // will be set to the tabhost activity, which - subsequently - will use the
                            // MapResultsFragment to store the new result set it gets back. 
                            Activity parentActivity = getActivity();
                            if (parentActivity instanceof OnFilterListener)
                                filterDialog.setOnFilterListener((OnFilterListener) parentActivity);
                            else
                                filterDialog.setOnFilterListener(ListResultsFragment.this);

                            filterDialog.show();
                        }
                    }
                });
            } else {
                filterButton.setVisibility(Button.GONE);
            }
            Button sortButton = (Button) getView().findViewById(R.id.sortButton);
            if (showSorting) {
                sortButton.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        if (sortDialog == null || !sortDialog.isShowing()) {
                            // The dialog preselects the current sortIndex and reports the choice
                            // back through onSort.
                            sortDialog = new SortDialog(
                              getActivity(), 
                              listResultView.getSorting().getSortings(),
                              sortIndex,
                              R.style.GuezzDialogTheme);
                            sortDialog.setOnSortListener(ListResultsFragment.this);
                            sortDialog.show();
                        }
                    }
                });
            } else {
                sortButton.setVisibility(Button.GONE);
            }              
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        isVisible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isVisible = true;
        // Loads only when a load is pending, so ordinary resumes keep the list and scroll
        // position.
        if (refreshOnResume) {
            refreshOnResume = false;
            showResults();
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("sortindex", sortIndex);
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Open dialogs recompute their window width for the new screen size.
        if (filterDialog != null && filterDialog.isShowing())
            filterDialog.setWindowWidth();
        if (sortDialog != null && sortDialog.isShowing())
            sortDialog.setWindowWidth();
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.listresultsactivity, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.menu_common_search:
            Intent newIntent = new Intent(getActivity(), StartActivity.class);
            // CLEAR_TOP returns to an existing StartActivity in the back stack and finishes the
            // activities above it.
            newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(newIntent);
            handled = true;
            break;
        case R.id.menu_common_about:
            if (aboutDialog == null || !aboutDialog.isShowing()) {
                aboutDialog = new AboutDialog(getActivity(), R.style.GuezzDialogTheme);
                aboutDialog.show();
            }
            handled = true;
            break;
        }
        // Items not handled here go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * Returns the URL-encoded sort expression for sortIndex, or "score desc" when the result view
     * has no sorting; for example "score desc" becomes "score%20desc".
     */
    private String getSortValue() {
        String sortValue = "score desc";
        Sorting sorting = listResultView.getSorting();
        if (sorting != null) {
            Sort sort = sorting.getSortings()[sortIndex];
            sortValue = sort.getValue();
        }
        return Uri.encode(sortValue);
    }
    
    private void showResultsInternal() {
        if (!getActivity().isFinishing()) { // Only update results when the activity is not finishing
            
            // The version=2.2 parameter is merged into baseUrl through buildRequestUrl.
            HashMap<String,String> values = new HashMap<String, String>();
            values.put("version", "2.2");
            detailUrl = app.buildRequestUrl(baseUrl, values, null);
            searchResults = new ArrayList<SearchResult>();
            numFound = Integer.MAX_VALUE;
            // The new EndlessAdapter starts from an empty list and fetches the first page itself,
            // so a reload discards all earlier rows.
            setListAdapter(new SolrResultsAdapter(searchResults));
        }
    }
    
    private void showResults() {
      // Polls every 50 ms off the main thread until the fragment has an activity and is added, or
      // the activity is finishing; an interrupt ends the wait early, and onPostExecute then runs
      // showResultsInternal on the main thread.
      new AsyncTask<Void, Void, Void>() {
          
          @Override
          protected Void doInBackground(Void... params) {
              while (((getActivity() != null && isAdded()) || (getActivity() != null && getActivity().isFinishing())) == false) {
                  try {
                      Log.d("Guezz", "ListResultsFragment not ready, waiting for 50ms");
                      Thread.sleep(50);
                  } catch (InterruptedException ex) {
                      break;
                  }
              }
              return null;
          }
          
          @Override
          protected void onPostExecute(Void res) {
              showResultsInternal();
          }
      // Waits in the pool, not in the one thread that runs the app's other tasks in turn.
      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Bundle bundle = new Bundle();
        // The detail URL carries the same sort so the detail screen pages through hits in the
        // list's order; the tapped position is stored as the hit number and numFound as the total.
        String url = String.format("%s&%s=%s", detailUrl, "sort", getSortValue());
        bundle.putString("detailurl", url);
        bundle.putLong("detailnumfound", numFound);
        app.getGlobalBundle().putLong("detailhitnum", position);
        app.startDetailActivity(getActivity(), bundle);
    }
    
    /**
     * Example: with 20 rows per page and start 40 the result is detailUrl followed by
     * "&rows=20&start=40&fl=...&sort=score%20desc&wt=json"; Locale.US keeps the %d digits ASCII.
     */
    private String getFinalUrl(long start) {
        return String.format(Locale.US, "%s&%s=%d&%s=%d&%s=%s&%s=%s&%s=%s",
          detailUrl,
          "rows", listResultView.getRows(),
          "start", start,
          "fl", urlVarValueFields,
          "sort", getSortValue(),
          "wt", "json");
    }

    /**
     * Reads response.numFound into the numFound field as a side effect, then turns each docs entry
     * into a SearchResult; a missing id throws JSONException, while missing optional fields become
     * null, except location, which becomes an empty string.
     */
    private ArrayList<SearchResult> jsonResponseToList(JSONObject jsonResponse) throws JSONException {
        ArrayList<SearchResult> list = new ArrayList<SearchResult>();
        JSONObject response = jsonResponse.getJSONObject("response");
        numFound = response.getLong("numFound");
        // With zero hits the docs array is not read and an empty list is returned.
        if (numFound != 0) {
            JSONArray docs = response.getJSONArray("docs");
            for (int i = 0; i < docs.length(); i++) {
                JSONObject doc = docs.getJSONObject(i);
                list.add(new SearchResult(
                  doc.getString("id"), 
                  doc.optString("title", null),
                  doc.optString("thumbnailurl", null),
                  doc.optString("location"),
                  doc.optString(customInfoFieldName1, null),
                  doc.optString(customInfoFieldName2, null)));
            }
        }
        return list;
    }

    @Override
    public void onFilter() {
        if (isVisible)
            showResults();
        else
            refreshOnResume = true;
    }
    
    @Override
    public void onSort(int sortIndex) {
        // The new index is stored also while paused, so the reload on resume uses it.
        this.sortIndex = sortIndex;
        if (isVisible) {
            showResults();
        } else {
            refreshOnResume = true;
        }
    }
    
    /**
     * Holds a row's child views in the row's tag so a recycled row skips the findViewById lookups.
     */
    private static class ViewHolder {
        ImageView thumbnailImageView;
        ProgressBar thumbnailProgressBar;
        TextView title;
        TextView customInfo1;
        TextView customInfo2;
        TextView distance;
    }
    
    /**
     * EndlessAdapter runs cacheInBackground off the main thread and then appendCachedData on it;
     * newResults carries the fetched page from the first call to the second.
     */
    class SolrResultsAdapter extends EndlessAdapter {
        
        private ArrayList<SearchResult> newResults;

        public SolrResultsAdapter(ArrayList<SearchResult> searchResults) {
            super(new CustomArrayAdapter<SearchResult>(
              getActivity(), R.layout.listresultsrow, R.id.title_text_view, searchResults));
        }

        @Override
        protected View getPendingView(ViewGroup parent) {
            // Placeholder row shown at the end of the list while the next page loads.
            return getActivity().getLayoutInflater().inflate(R.layout.listresultsrow, null);
        }
    
        @Override
        protected boolean cacheInBackground() {
            try {
                // The start offset equals the number of rows already held, so pages follow one
                // another.
                String url = getFinalUrl(searchResults.size());
                JSONObject jsonResponse = Http.getJSONObject(url);
                newResults = jsonResponseToList(jsonResponse);
            } catch (Exception e) {
                throw new GuezzException(e); // Just pass the exception; The onException() method (see below) will handle it...
            }
            // Compares the rows held before this page is appended with the total to report whether
            // more may be loaded.
            return getWrappedAdapter().getCount() < numFound;
        }
        
        @Override
        protected boolean onException(View pendingView, Exception e) {
            // The wrapped cause decides the message; HttpHostConnectException is an IOException
            // subtype, so it must be tested first to get the no-internet texts.
            Throwable exception = e.getCause();
            Log.e("Guezz", e.getMessage(), e);
            int titleId, messageId;
            if (exception instanceof HttpHostConnectException) {
                titleId = R.string.tryagainorquit_dialog_title_no_internet;
                messageId = R.string.tryagainorquit_dialog_message_no_internet;
            } else if (exception instanceof IOException) {
                titleId = R.string.tryagainorquit_dialog_title_connection_error;
                messageId = R.string.tryagainorquit_dialog_message_connection_error;
            } else {
                titleId = R.string.tryagainorquit_dialog_title_other_error;
                messageId = R.string.tryagainorquit_dialog__message_other_error;
            }
            GuezzUtils.showTryAgainOrQuitDialog(getActivity(), titleId, messageId, new TryAgainCallback() {
                @Override
                public void tryAgain() {
                    // Trying again restarts the whole load through showResults, rebuilding the
                    // adapter from the first page.
                    showResults();
                }
            });
            return false;
        }
    
        @SuppressLint("InlinedApi")
        @Override
        protected void appendCachedData() {
            // Skips the update once the activity is gone or finishing, or the fragment is
            // detached, because getResources and the views need an attached fragment.
            if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                // The plural form and count come from numFound cast to int.
                String countText = getResources().getQuantityString(R.plurals.list_results_found, (int) numFound, (int) numFound);
                hitCountTextView.setText(countText);
                @SuppressWarnings("unchecked")
                ArrayAdapter<SearchResult> adapter = (ArrayAdapter<SearchResult>) getWrappedAdapter();
                if (adapter.getCount() < numFound)
                    for (int i = 0; i < newResults.size(); i++)
                        adapter.add(newResults.get(i));
            }
        }
    }
    
    /**
     * ArrayAdapter over the shared searchResults list whose getView builds each row itself from
     * the listresultsrow layout.
     */
    public class CustomArrayAdapter<T> extends ArrayAdapter<SearchResult>  {
    	
    	private LayoutInflater inflater;

        /**
         * Constructor
         *
         * @param context The current context.
         * @param resource The resource ID for a layout file containing a TextView to use when instantiating views.
         * @param textViewResourceId The id of the TextView within the layout resource to be populated
         * @param objects The objects to represent in the ListView.
         */
        public CustomArrayAdapter(Context context, int resource, int textViewResourceId, List<SearchResult> objects) {
            super(context, resource, textViewResourceId, objects);
            inflater = LayoutInflater.from(context);
        }

        /** {@inheritDoc} */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	
        	ViewHolder holder;
        	// A new row gets a fresh holder stored in its tag; a recycled row reuses its holder.
        	if (convertView == null) {
                convertView = inflater.inflate(R.layout.listresultsrow, parent, false);
                holder = new ViewHolder();
                holder.thumbnailImageView = (ImageView) convertView.findViewById(R.id.thumbnail_image_view);
                holder.thumbnailProgressBar = (ProgressBar) convertView.findViewById(R.id.thumbnail_progress_bar);
                holder.title = (TextView) convertView.findViewById(R.id.title_text_view);
                holder.customInfo1 = (TextView) convertView.findViewById(R.id.custominfo1_text_view);
                holder.customInfo2 = (TextView) convertView.findViewById(R.id.custominfo2_text_view);
                holder.distance = (TextView) convertView.findViewById(R.id.distance_text_view);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                // Unlinks the recycled view's previous position so that position no longer maps to
                // a view now showing another hit.
                Integer oldPosition = viewToPositionMap.get(convertView);
                if (oldPosition != null) {
                    positionToViewMap.remove(oldPosition);
                }
            }
        	
        	positionToViewMap.put(position, convertView);
            viewToPositionMap.put(convertView, position);
            
            SearchResult searchResult = searchResults.get(position);

            // A missing title shows "-"; missing custom info fields show blank.
            holder.title.setText((searchResult.title != null) ? searchResult.title : "-");
            holder.customInfo1.setText((searchResult.customInfo1 != null) ? searchResult.customInfo1 : "");
            holder.customInfo2.setText((searchResult.customInfo2 != null) ? searchResult.customInfo2 : "");
            
            String distance = showDistance ? GuezzUtils.getDistanceText(searchResult.location) : "";
            holder.distance.setText(distance);
            
            ImageView thumbnailImageView = holder.thumbnailImageView;
            // Records the row's current position on the image view.
            thumbnailImageView.setTag(Integer.valueOf(position));
            ProgressBar thumbnailProgressBar = holder.thumbnailProgressBar;
            // Resets the progress bar and image visibility because a recycled row can keep the
            // state left from an earlier position's download.
            thumbnailProgressBar.setVisibility(ProgressBar.GONE);
            thumbnailImageView.setVisibility(ImageView.VISIBLE);

            String imageUrl = null;
            // Falls back to the result view's no-image URL; when neither exists the image is
            // simply cleared.
            if (searchResult.imageUrl != null) {
                imageUrl = searchResult.imageUrl;
            } else {
                imageUrl = listResultView.getNoImageAvailableUrl();
            }
            if (imageUrl != null) {
                // A cached bitmap is shown at once; otherwise the old picture is cleared and a
                // download is started with the position and the position-to-view map.
                Bitmap bitmap = Http.getBitmapFromCache(imageUrl);
                if (bitmap != null) {
                    thumbnailImageView.setImageBitmap(bitmap);
                } else {
                    thumbnailImageView.setImageDrawable(null);
                    new DownloadImageTask(
                        position, thumbnailImageView,
                        thumbnailProgressBar, positionToViewMap).execute(imageUrl);
                }
            } else {
                thumbnailImageView.setImageDrawable(null);
            }
            
            return convertView;
        }
    }
    
    /**
     * Fields copied from one docs entry of the response; title and both custom info fields may be
     * null.
     */
    private class SearchResult {

        public String id;
        public String imageUrl;
        public String location;
        public String title;
        public String customInfo1;
        public String customInfo2;

        public SearchResult(String id, String title, String imageUrl, String location, String customInfo1, String customInfo2) {
            this.id = id;
            this.imageUrl = imageUrl;
            this.location = location;
            this.title = title;
            this.customInfo1 = customInfo1;
            this.customInfo2 = customInfo2;
        }

        @Override
        public String toString() {
            return title;
        }
    }
    
}
