/*
 * Robolectric shadow that lets a LocalActivityManager host activities inside a test. The hosted
 * map keeps one controller per id, in insertion order, and startActivity reuses the controller for
 * an id it has already seen. The resumed flag records the manager's state, so an activity started
 * while resumed is brought up to resumed, and repeated resume or pause calls are not passed on
 * twice.
 */
package com.quabevel.guezz.rijksmuseum;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric can't launch an activity through the activity thread, as LocalActivityManager does
 * on a device; this shadow builds the hosted activity with Robolectric instead, with the manager's
 * activity as its parent, and passes the manager's lifecycle on to it.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {

  /**
   * Parent given to every hosted activity.
   */
  private Activity parent;
  private boolean resumed;
  /**
   * Cleared on destroy, so a later start builds new activities.
   */
  private final Map<String, ActivityController<? extends Activity>> hosted = new LinkedHashMap<>();

  @Implementation
  protected void __constructor__(Activity parent, boolean singleMode) {
    this.parent = parent;
  }

  @Implementation
  protected Window startActivity(String id, Intent intent) throws Exception {
    ActivityController<? extends Activity> controller = hosted.get(id);
    if (controller == null) {
      controller = Robolectric.buildActivity(
          Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
      Shadows.shadowOf(controller.get()).setParent(parent);
      // A new activity is brought up to started, and is resumed only if the manager already is.
      controller.create().start().postCreate(null);
      if (resumed)
        controller.resume();
      hosted.put(id, controller);
    }
    // For an id that is already hosted, this returns the existing window without restarting that
    // activity.
    return controller.get().getWindow();
  }

  @Implementation
  protected void dispatchCreate(Bundle state) {
  }

  @Implementation
  protected void dispatchResume() {
    if (!resumed)
      for (ActivityController<? extends Activity> controller : hosted.values())
        controller.resume();
    resumed = true;
  }

  @Implementation
  protected void dispatchPause(boolean finishing) {
    if (resumed)
      for (ActivityController<? extends Activity> controller : hosted.values())
        controller.pause();
    resumed = false;
  }

  @Implementation
  protected void dispatchStop() {
    for (ActivityController<? extends Activity> controller : hosted.values())
      controller.stop();
  }

  @Implementation
  protected void dispatchDestroy(boolean finishing) {
    for (ActivityController<? extends Activity> controller : hosted.values())
      controller.destroy();
    hosted.clear();
  }

  @Implementation
  protected Bundle saveInstanceState() {
    Bundle state = new Bundle();
    for (Map.Entry<String, ActivityController<? extends Activity>> e : hosted.entrySet()) {
      Bundle activityState = new Bundle();
      e.getValue().saveInstanceState(activityState);
      state.putBundle(e.getKey(), activityState);
    }
    return state;
  }

}
