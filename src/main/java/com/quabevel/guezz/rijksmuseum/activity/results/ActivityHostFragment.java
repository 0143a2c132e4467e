/*
 * Runs an Activity inside the fragment through the local activity manager and returns that
 * activity's window decor view as the fragment's view. Subclasses name the activity class. The
 * host activity's intent extras are copied onto the launch intent, so the hosted activity sees the
 * same arguments.
 */
package com.quabevel.guezz.rijksmuseum.activity.results;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;

public abstract class ActivityHostFragment extends LocalActivityManagerFragment {

  private static final String ACTIVITY_TAG = "hosted";

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    Intent intent = new Intent(getActivity(), getActivityClass());
    Intent activityIntent = getActivity().getIntent();
    if (activityIntent != null && activityIntent.getExtras() != null)
      intent.putExtras(activityIntent.getExtras());
    Window window = getLocalActivityManager().startActivity(ACTIVITY_TAG, intent);
    // When no window is started, the fragment has no view.
    View hostedView = window == null ? null : window.getDecorView();
    if (hostedView != null) {
      // The decor view can still be attached to a container from an earlier onCreateView, and
      // Android throws when a view that has a parent is added again, so it is detached first.
      ViewParent parent = hostedView.getParent();
      if (parent != null)
        ((ViewGroup) parent).removeView(hostedView);
      hostedView.setVisibility(View.VISIBLE);
      hostedView.setFocusableInTouchMode(true);
      // The decor view can take touch focus, but its children get focus first.
      if (hostedView instanceof ViewGroup)
        ((ViewGroup) hostedView).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
    }
    return hostedView;
  }

  protected abstract Class<? extends Activity> getActivityClass();

}
