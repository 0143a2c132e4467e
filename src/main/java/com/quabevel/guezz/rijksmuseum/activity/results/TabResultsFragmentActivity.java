/*
 * Builds a tabbed results screen with up to three tabs: list, map and augmented reality, one for
 * each result view that the application model's result holds. onCreate does nothing more when
 * GuezzUtils.checkReinitializeApplication returns true. Otherwise it inflates the layout, builds
 * the tabs and, after a restart, selects the tab saved under "tab". Each tab's TabInfo is stored
 * in mapTabInfo by its tag, and onFilter walks that map to pass filter events on to the tab
 * fragments that listen for them.
 */
package com.quabevel.guezz.rijksmuseum.activity.results;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.TabHost;

import com.quabevel.guezz.rijksmuseum.GuezzApplication;
import com.quabevel.guezz.rijksmuseum.R;
import com.quabevel.guezz.rijksmuseum.activity.base.BaseTabFragmentActivity;
import com.quabevel.guezz.rijksmuseum.model.AugmentedRealityResultView;
import com.quabevel.guezz.rijksmuseum.model.ListResultView;
import com.quabevel.guezz.rijksmuseum.model.MapResultView;
import com.quabevel.guezz.rijksmuseum.model.Model;
import com.quabevel.guezz.rijksmuseum.utils.GuezzUtils;

public class TabResultsFragmentActivity
    extends BaseTabFragmentActivity
    implements OnFilterListener
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // When this returns true, the activity gets no content view and no tabs.
        if (!GuezzUtils.checkReinitializeApplication(this))
        {
            this.setContentView(R.layout.tabresults);
            initialiseTabHost(savedInstanceState);
            // Only a restored activity has a "tab" entry. The tab host is created in
            // initialiseTabHost, so this lookup must come after that call.
            if (savedInstanceState != null)
            {
                mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back first returns to the first tab, index 0 (the list tab when there is one), and only
        // closes the activity from there. With no tab selected yet, back closes at once.
        if ((mLastTab != null) && mTabHost.getCurrentTab() != 0)
        {
            // If not already viewing first result tab, go back to first result tab
            mTabHost.setCurrentTab(0);
        }
        else
        {
            // Execute the regular 'onBackPressed' procedure
            super.onBackPressed();
        }
    }

    /**
     * Initializes the tab host
     */
    @Override
    protected void initialiseTabHost(Bundle args)
    {
        // A null result view gets no tab, so tab indexes shift: with no list view, index 0 is the
        // map tab, or the augmented reality tab when the map view is missing too.
        GuezzApplication app = GuezzApplication.get();
        Model model = app.getModel();
        ListResultView listResultView = model.getResult().getListResultView();
        MapResultView mapResultView = model.getResult().getMapResultView();
        AugmentedRealityResultView arResultView = model.getResult().getAugmentedRealityResultView();
        mTabHost = (TabHost)findViewById(android.R.id.tabhost);
        // setup() must run before tabs are added, because the TabHost is found by id rather than
        // hosted by a TabActivity.
        mTabHost.setup();
        TabHost.TabSpec spec;
        TabInfo tabInfo;
        if (listResultView != null)
        {
            spec = mTabHost.newTabSpec("listresults").setIndicator(createIndicatorView(mTabHost.getContext(),
                R.layout.tabresults_tab_content, listResultView.getTitle(), R.drawable.ic_tab_listresultsview, true));
            // Every tab gets the same bundle, which is the saved state passed in from onCreate and
            // may be null on a fresh start.
            tabInfo = new TabInfo("listresults", ListResultsFragment.class, args);
            TabResultsFragmentActivity.addTab(this, mTabHost, spec, tabInfo);
            // The tag is the key that onFilter later uses to reach this tab's fragment.
            mapTabInfo.put(tabInfo.tag, tabInfo);
        }
        if (mapResultView != null)
        {
            spec = mTabHost.newTabSpec("mapresults").setIndicator(createIndicatorView(
                mTabHost.getContext(), R.layout.tabresults_tab_content, mapResultView.getTitle(),
                R.drawable.ic_tab_mapresultsview, true));
            tabInfo = new TabInfo("mapresults", MapResultsFragment.class, args);
            TabResultsFragmentActivity.addTab(this, mTabHost, spec, tabInfo);
            mapTabInfo.put(tabInfo.tag, tabInfo);
        }
        if (arResultView != null)
        {
            spec = mTabHost.newTabSpec("augmentedrealityresults").setIndicator(createIndicatorView(
                mTabHost.getContext(), R.layout.tabresults_tab_content, arResultView.getTitle(),
                R.drawable.ic_tab_augmentedrealityresultsview, false));
            tabInfo = new TabInfo("augmentedrealityresults", AugmentedRealityResultsFragment.class, args);
            TabResultsFragmentActivity.addTab(this, mTabHost, spec, tabInfo);
            mapTabInfo.put(tabInfo.tag, tabInfo);
        }
        // Shows the first tab, the list tab when there is one, before the listener is attached, so
        // this first selection does not come back through the listener.
        this.onTabChanged(mTabHost.getCurrentTabTag());
        mTabHost.setOnTabChangedListener(this);
    }

    @Override
    public void onFilter()
    {
        // A tab whose fragment field is null fails the instanceof test and is skipped.
        for (TabInfo tabInfo : mapTabInfo.values())
        {
            Fragment fragResults = tabInfo.fragment;
            if (fragResults instanceof OnFilterListener)
            {
                ((OnFilterListener)fragResults).onFilter();
            }
        }
    }
}
