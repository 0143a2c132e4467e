package com.quabevel.guezz.rijksmuseum.activity.base;

import android.support.v4.app.FragmentActivity;

import com.quabevel.guezz.rijksmuseum.GuezzApplication;

/**
 * Base fragment activity which monitors the current running activity and the application
 * in use/background state.
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

  @Override
  protected void onPause() {
    // Marks the application as in background and drops this activity as current before the
    // framework pause, mirroring onResume.
    GuezzApplication app = GuezzApplication.get();
    app.setInBackGround(true);
    app.setCurrentActivity(null);
    super.onPause();
  }

  @Override
  protected void onResume() {
    // Registering after super.onResume keeps the current activity set only while it is actually
    // resumed.
    super.onResume();
    GuezzApplication app = GuezzApplication.get();
    app.setInBackGround(false);
    app.setCurrentActivity(this);
  }

}
