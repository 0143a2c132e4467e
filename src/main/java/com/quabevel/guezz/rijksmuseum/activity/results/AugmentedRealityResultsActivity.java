/*
 * Shows the augmented reality results fragment in the activity's content area. The fragment is
 * added only when the application needs no reinitialising and none is there yet, so a recreated
 * activity keeps the fragment the manager restored.
 */
package com.quabevel.guezz.rijksmuseum.activity.results;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.quabevel.guezz.rijksmuseum.activity.base.BaseFragmentActivity;
import com.quabevel.guezz.rijksmuseum.utils.GuezzUtils;

public class AugmentedRealityResultsActivity extends BaseFragmentActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (!GuezzUtils.checkReinitializeApplication(this)) {
      FragmentManager fragMan = getSupportFragmentManager();
      Fragment fragment = fragMan.findFragmentById(android.R.id.content);
      if (fragment == null) {
        fragment = new AugmentedRealityResultsFragment();
        fragMan.beginTransaction().add(android.R.id.content, fragment).commit(); 
      }      
    }
  }

}
