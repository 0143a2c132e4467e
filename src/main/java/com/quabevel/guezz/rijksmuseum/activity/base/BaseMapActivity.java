package com.quabevel.guezz.rijksmuseum.activity.base;

import com.quabevel.guezz.rijksmuseum.GuezzApplication;
import com.google.android.maps.MapActivity;

/**
 * Base map activity which monitors the current running activity and the application
 * in use/background state.
 */
public abstract class BaseMapActivity extends MapActivity {

  @Override
  protected void onPause() {
    // Marks the application as in background and clears the current activity before the map
    // superclass pauses.
    GuezzApplication app = GuezzApplication.get();
    app.setInBackGround(true);
    app.setCurrentActivity(null);
    super.onPause();
  }

  @Override
  protected void onResume() {
    // The map superclass resumes first; then this activity is registered as current and in use.
    super.onResume();
    GuezzApplication app = GuezzApplication.get();
    app.setInBackGround(false);
    app.setCurrentActivity(this);
  }

}
