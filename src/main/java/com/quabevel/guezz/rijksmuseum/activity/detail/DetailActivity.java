/*
 * Puts a DetailFragment into android.R.id.content, but only when
 * GuezzUtils.checkReinitializeApplication returns false.
 */
package com.quabevel.guezz.rijksmuseum.activity.detail;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.quabevel.guezz.rijksmuseum.activity.base.BaseFragmentActivity;
import com.quabevel.guezz.rijksmuseum.utils.GuezzUtils;

/**
 * Detail activity.
 */
public class DetailActivity extends BaseFragmentActivity {

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (!GuezzUtils.checkReinitializeApplication(this)) {
      FragmentManager fragMan = getSupportFragmentManager();
      // After recreation the fragment manager has already restored the earlier fragment into this
      // container, so adding only when none is found avoids a second copy on top.
      if (fragMan.findFragmentById(android.R.id.content) == null) { // fragment already initialized with "onSaveInstanceState"?
        DetailFragment fragment = new DetailFragment();
        fragMan.beginTransaction().add(android.R.id.content, fragment).commit();
      }
    }
  }

}
