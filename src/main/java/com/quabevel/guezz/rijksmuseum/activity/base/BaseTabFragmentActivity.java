/*
 * Base for screens whose tabs each hold a fragment in the R.id.realtabcontent frame. onTabChanged
 * and getFragment look up a tab in mapTabInfo by its tag, so each tab needs an entry there under
 * the same tag its fragment is added with. A fragment is created on its first selection and
 * afterwards only hidden or shown, so it keeps its state while other tabs are in front. mLastTab
 * tracks the visible one.
 */
package com.quabevel.guezz.rijksmuseum.activity.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.quabevel.guezz.rijksmuseum.R;

import java.util.HashMap;

/**
 * Base of the tab screens: each tab is a fragment in the realtabcontent frame, made on first use
 * and then shown or hidden as the tabs change.
 */
public abstract class BaseTabFragmentActivity extends BaseFragmentActivity implements TabHost.OnTabChangeListener {

  protected TabHost mTabHost;
  /**
   * The tab whose fragment is visible; null until the first change.
   */
  protected TabInfo mLastTab;
  protected HashMap<String, TabInfo> mapTabInfo = new HashMap<String, TabInfo>();

  protected static class TabInfo {
    public final String tag;
    private final Class<?> clss;
    private final Bundle args;
    /**
     * Null until the tab is first selected, or until a restored fragment is found for it in
     * addTab.
     */
    public Fragment fragment;

    public TabInfo(String tag, Class<?> clss, Bundle args) {
      this.tag = tag;
      this.clss = clss;
      this.args = args;
    }
  }

  /**
   * Gives a tab an empty view; its content is the fragment.
   */
  private static class TabFactory implements TabHost.TabContentFactory {
    private final Context context;

    public TabFactory(Context context) {
      this.context = context;
    }

    public View createTabContent(String tag) {
      View v = new View(context);
      v.setMinimumWidth(0);
      v.setMinimumHeight(0);
      return v;
    }
  }

  protected abstract void initialiseTabHost(Bundle args);

  /**
   * Adds the tab; a fragment that the system restored for it is taken over and hidden.
   */
  protected static void addTab(BaseTabFragmentActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo) {
    tabSpec.setContent(new TabFactory(activity));
    // After a restart the fragment manager may already hold this tab's fragment under its tag;
    // that fragment is taken over instead of a second one being created.
    tabInfo.fragment = activity.getSupportFragmentManager().findFragmentByTag(tabInfo.tag);
    if (tabInfo.fragment != null && !tabInfo.fragment.isHidden()) {
      activity.getSupportFragmentManager().beginTransaction().hide(tabInfo.fragment).commit();
      // Runs the hide at once, so the fragment is already hidden before addTab can fire
      // onTabChanged, which then shows only the chosen tab.
      activity.getSupportFragmentManager().executePendingTransactions();
    }
    tabHost.addTab(tabSpec);
  }

  protected View createIndicatorView(Context context, int layoutId, String title, int drawableId, boolean showDivider) {
    // The layout must contain views with the ids title, icon and divider.
    View view = LayoutInflater.from(context).inflate(layoutId, null);
    ((TextView) view.findViewById(R.id.title)).setText(title);
    ((ImageView) view.findViewById(R.id.icon)).setImageResource(drawableId);
    view.findViewById(R.id.divider).setVisibility(showDivider ? View.VISIBLE : View.GONE);
    return view;
  }

  public void onTabChanged(String tag) {
    TabInfo newTab = mapTabInfo.get(tag);
    // An unknown tag, or the tab already shown, does nothing.
    if (newTab == null || mLastTab == newTab)
      return;
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    if (mLastTab != null && mLastTab.fragment != null)
      ft.hide(mLastTab.fragment);
    if (newTab.fragment == null) {
      // Created with the tab's args and added under its tag, so addTab can find it again after a
      // restore.
      newTab.fragment = Fragment.instantiate(this, newTab.clss.getName(), newTab.args);
      ft.add(R.id.realtabcontent, newTab.fragment, newTab.tag);
    } else {
      ft.show(newTab.fragment);
    }
    mLastTab = newTab;
    ft.commit();
    // Applies the transaction now instead of on a later pass of the main loop.
    getSupportFragmentManager().executePendingTransactions();
  }

  public void setCurrentTab(int index) {
    mTabHost.setCurrentTab(index);
  }

  public Fragment getFragment(String tag) {
    TabInfo tabInfo = mapTabInfo.get(tag);
    return tabInfo != null ? tabInfo.fragment : null;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Saves the current tab's tag under "tab"; restoring it is left to subclasses.
    if (mTabHost != null)
      outState.putString("tab", mTabHost.getCurrentTabTag());
    super.onSaveInstanceState(outState);
  }

}
