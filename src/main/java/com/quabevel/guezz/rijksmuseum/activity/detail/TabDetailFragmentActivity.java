/*
 * Hosts a TabHost with up to three tabs (details, map and augmented reality), each backed by a
 * fragment class and each added only when the model's result offers the matching view. Every added
 * tab is recorded in mapTabInfo by tag. The tab host is built in onCreate, and the tab open before
 * recreation is selected again from the saved "tab" value. When the details fragment moves to
 * another hit it calls onPositionSelect here, which passes the notice on to each tab fragment
 * implementing OnPositionSelectListener so the other tabs can react.
 */
package com.quabevel.guezz.rijksmuseum.activity.detail;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import com.quabevel.guezz.rijksmuseum.GuezzApplication;
import com.quabevel.guezz.rijksmuseum.R;
import com.quabevel.guezz.rijksmuseum.activity.base.BaseTabFragmentActivity;
import com.quabevel.guezz.rijksmuseum.activity.results.AugmentedRealityResultsFragment;
import com.quabevel.guezz.rijksmuseum.activity.results.MapResultsFragment;
import com.quabevel.guezz.rijksmuseum.activity.results.OnPositionSelectListener;
import com.quabevel.guezz.rijksmuseum.model.AugmentedRealityResultView;
import com.quabevel.guezz.rijksmuseum.model.DetailResultView;
import com.quabevel.guezz.rijksmuseum.model.MapResultView;
import com.quabevel.guezz.rijksmuseum.model.Model;
import com.quabevel.guezz.rijksmuseum.utils.GuezzUtils;

/**
 * Activity for Tab component
 * 
 */
public class TabDetailFragmentActivity extends BaseTabFragmentActivity implements OnPositionSelectListener {
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // When checkReinitializeApplication returns true no layout or tabs are built, as in
    // DetailActivity.
    if (!GuezzUtils.checkReinitializeApplication(this)) {
      setContentView(R.layout.tabdetail);
      initialiseTabHost(savedInstanceState);
      if (savedInstanceState != null)
        mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
    }
  }
  
  @Override
  public void onBackPressed() {
    // Back leaves the activity only from the details tab, or before any tab was recorded; from the
    // map or augmented reality tab it first returns to the first tab.
    if (mLastTab == null || mLastTab.tag.equals("detailresults")) 
      super.onBackPressed();
    else
      mTabHost.setCurrentTab(0);
  }
  
  @Override
  protected void initialiseTabHost(Bundle args) {
    Model model = GuezzApplication.get().getModel();
    DetailResultView detailResultView = model.getResult().getDetailResultView();
    MapResultView mapResultView = model.getResult().getMapResultView();
    AugmentedRealityResultView arResultView = model.getResult().getAugmentedRealityResultView();
        
    mTabHost = (TabHost) findViewById(android.R.id.tabhost);
    // setup must run before tabs are added, because this TabHost comes from the layout by id
    // rather than from a TabActivity.
    mTabHost.setup();

    if (detailResultView != null) {
      TabSpec detailresultsSpec = mTabHost.newTabSpec("detailresults")
        .setIndicator(createIndicatorView(mTabHost.getContext(), 
            R.layout.tabdetail_tab_content, detailResultView.getTitle(), 
            R.drawable.ic_tab_detailresultsview, true));
      // Every TabInfo gets the same args bundle, and the entry in mapTabInfo is what lets
      // onPositionSelect reach the tab's fragment later.
      TabInfo detailresultsTabInfo = new TabInfo("detailresults",  DetailFragment.class, args);
      addTab(this, mTabHost, detailresultsSpec, detailresultsTabInfo);    
      mapTabInfo.put(detailresultsTabInfo.tag, detailresultsTabInfo);
    }
    
    if (mapResultView != null) {
      TabSpec mapresultsSpec = mTabHost.newTabSpec("mapresults").setIndicator(
        createIndicatorView(mTabHost.getContext(), 
            R.layout.tabdetail_tab_content, mapResultView.getTitle(), 
            R.drawable.ic_tab_mapresultsview, true));
      TabInfo mapresultsTabInfo = new TabInfo("mapresults",  MapResultsFragment.class, args);
      addTab(this, mTabHost, mapresultsSpec, mapresultsTabInfo);
      mapTabInfo.put(mapresultsTabInfo.tag, mapresultsTabInfo);
    }
    
    if (arResultView != null) {
      TabSpec augmentedrealityresultsSpec = mTabHost.newTabSpec("augmentedrealityresults").setIndicator(
        createIndicatorView(mTabHost.getContext(), 
            R.layout.tabdetail_tab_content, arResultView.getTitle(), 
            R.drawable.ic_tab_augmentedrealityresultsview, false));
      TabInfo augmentedrealityresultsTabInfo = new TabInfo("augmentedrealityresults",  AugmentedRealityResultsFragment.class, args);
      addTab(this, mTabHost, augmentedrealityresultsSpec, augmentedrealityresultsTabInfo);
      mapTabInfo.put(augmentedrealityresultsTabInfo.tag, augmentedrealityresultsTabInfo);
    }
    
    // The details fragment is selected directly before the listener is registered, so this first
    // selection does not come through the listener.
    onTabChanged("detailresults");
    mTabHost.setOnTabChangedListener(this);
  }
  
  @Override
  public void onPositionSelect() {
    // A tab whose fragment has not been created yet has a null fragment; the instanceof test is
    // false for null, so that tab is skipped.
    for (TabInfo tabInfo : mapTabInfo.values()) {
      Fragment fragment = tabInfo.fragment;
      if (fragment instanceof OnPositionSelectListener)
        ((OnPositionSelectListener)fragment).onPositionSelect();
    }
  }
}
