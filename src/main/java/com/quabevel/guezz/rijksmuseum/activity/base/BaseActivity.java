package com.quabevel.guezz.rijksmuseum.activity.base;

import android.app.Activity;

import com.quabevel.guezz.rijksmuseum.GuezzApplication;

/**
 * Base activity which monitors the current running activity and the application
 * in use/background state.
 */
public abstract class BaseActivity extends Activity {

  @Override
  protected void onPause() {
    // Clears the current activity before the superclass pause runs, so while paused the
    // application never points at this activity.
    GuezzApplication app = GuezzApplication.get();
    app.setInBackGround(true);
    app.setCurrentActivity(null);
    super.onPause();
  }

  @Override
  protected void onResume() {
    // The superclass resume runs first; only then is this activity registered as current and the
    // application marked in use.
    super.onResume();
    GuezzApplication app = GuezzApplication.get();
    app.setInBackGround(false);
    app.setCurrentActivity(this);
  }

}
