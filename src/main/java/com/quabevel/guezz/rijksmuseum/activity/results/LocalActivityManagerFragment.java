/*
 * Lets a fragment embed activities by giving it its own LocalActivityManager, created with the
 * host activity as parent. The manager is driven through create, resume, pause, stop and destroy
 * as the fragment goes through each of them. Its state is saved into the fragment's own saved
 * state under one key and handed back on re-creation.
 */
package com.quabevel.guezz.rijksmuseum.activity.results;

import android.app.LocalActivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * A fragment that hosts activities: it owns a LocalActivityManager whose parent is the fragment's
 * activity, and passes its own lifecycle on to it.
 */
@SuppressWarnings("deprecation")
public abstract class LocalActivityManagerFragment extends Fragment {

  private static final String KEY_STATE_BUNDLE = "localActivityManagerState";

  /**
   * Null until onCreate, so subclasses can use it only from then on.
   */
  private LocalActivityManager mLocalActivityManager;

  protected LocalActivityManager getLocalActivityManager() {
    return mLocalActivityManager;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Null on first creation, so the manager starts without any state.
    Bundle state = savedInstanceState != null ? savedInstanceState.getBundle(KEY_STATE_BUNDLE) : null;
    mLocalActivityManager = new LocalActivityManager(getActivity(), true);
    mLocalActivityManager.dispatchCreate(state);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBundle(KEY_STATE_BUNDLE, mLocalActivityManager.saveInstanceState());
  }

  @Override
  public void onResume() {
    super.onResume();
    mLocalActivityManager.dispatchResume();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Passes on whether the host activity is finishing, so the manager knows if its activities are
    // going away for good.
    mLocalActivityManager.dispatchPause(getActivity().isFinishing());
  }

  @Override
  public void onStop() {
    super.onStop();
    mLocalActivityManager.dispatchStop();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    mLocalActivityManager.dispatchDestroy(getActivity().isFinishing());
  }

}
