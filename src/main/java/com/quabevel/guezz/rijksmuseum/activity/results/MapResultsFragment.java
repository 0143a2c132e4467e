/*
 * Hosts MapResultsActivity inside a fragment through ActivityHostFragment, with getActivityClass
 * naming the activity to embed. The embedded activity is supplied through setMapResultsActivity,
 * and every use of it here is skipped until then. The options menu offers a new search, the about
 * dialog, a satellite toggle and centering on the current location, and onPrepareOptionsMenu
 * labels the toggle with the mode it switches to. Hidden-state changes, filter events and position
 * selections are forwarded to the embedded activity.
 */
package com.quabevel.guezz.rijksmuseum.activity.results;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.quabevel.guezz.rijksmuseum.GuezzApplication;
import com.quabevel.guezz.rijksmuseum.R;
import com.quabevel.guezz.rijksmuseum.activity.start.StartActivity;
import com.quabevel.guezz.rijksmuseum.dialog.AboutDialog;
import com.quabevel.guezz.rijksmuseum.utils.GeoUtils;
import com.google.android.maps.MapView;

public class MapResultsFragment extends ActivityHostFragment implements OnFilterListener, OnPositionSelectListener {
    
    private AboutDialog aboutDialog;
    /**
     * Null until setMapResultsActivity is called; each use checks for that.
     */
    private MapResultsActivity mapResultsActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
    
    @Override
    protected Class<? extends Activity> getActivityClass() {
        return MapResultsActivity.class;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.mapresultsactivity, menu);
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
        // Flips the map between satellite and plain view.
        case R.id.menu_map_toggle_satellite:
            if (mapResultsActivity != null) {
                MapView mapView = mapResultsActivity.getMapView();
                mapView.setSatellite(!mapView.isSatellite());
            }
            handled = true;
            break;
        case R.id.menu_map_mylocation:
            // Centers only when a current location is known and the map activity is set.
            Location location = GuezzApplication.get().getCurrentLocation();
            if (location != null && mapResultsActivity != null) {
                mapResultsActivity.getMapView().getController().animateTo(GeoUtils.toGeoPoint(location));
            }
            handled = true;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (mapResultsActivity != null) {
            MenuItem toggleSatelliteMenuItem = menu.findItem(R.id.menu_map_toggle_satellite);
            int toggleSatelliteMenuTextResorceId;
            // The label names the other mode: in satellite view the item reads as the map option.
            if (mapResultsActivity.getMapView().isSatellite())
                toggleSatelliteMenuTextResorceId = R.string.menu_map_map;
            else
                toggleSatelliteMenuTextResorceId = R.string.menu_map_satellite;
            toggleSatelliteMenuItem.setTitle(toggleSatelliteMenuTextResorceId);
        }
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Tells the embedded activity whether its fragment is shown, as when switching tabs.
        if (mapResultsActivity != null)
            mapResultsActivity.setIsVisible(!hidden);
    }
    
    public void setMapResultsActivity(MapResultsActivity mapResultsActivity) {
        this.mapResultsActivity = mapResultsActivity;
    }
    
    @Override
    public void onFilter() {
        // Forwards filter changes so the map activity reloads its own results.
        if (mapResultsActivity != null)
            mapResultsActivity.onFilter();
    }
    
    @Override
    public void onPositionSelect() {
        if (mapResultsActivity != null) {
            mapResultsActivity.onPositionSelect();
            // The chosen hit is loaded once the map tab shows again.
            mapResultsActivity.setRefreshOnResume(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    
}
