package com.quabevel.guezz.rijksmuseum.activity.base;

import android.app.ListActivity;

import com.quabevel.guezz.rijksmuseum.GuezzApplication;

/**
 * Base list activity which monitors the current running activity and the application
 * in use/background state.
 */
public abstract class BaseListActivity extends ListActivity {

  @Override
  protected void onPause() {
    // The background flag and current activity are reset before the superclass pause so no one
    // sees a paused list activity as current.
    GuezzApplication app = GuezzApplication.get();
    app.setInBackGround(true);
    app.setCurrentActivity(null);
    super.onPause();
  }

  @Override
  protected void onResume() {
    // After the superclass resume, this list activity becomes the current activity and the
    // application is marked in use.
    super.onResume();
    GuezzApplication app = GuezzApplication.get();
    app.setInBackGround(false);
    app.setCurrentActivity(this);
  }

}
