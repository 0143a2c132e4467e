/*
 * Callback contract with one method for each activity lifecycle stage, each receiving the activity
 * whose state changed.
 */
package unnamed;

import android.app.Activity;

public interface ActivityLifecycleListener {

    public void onCreate(Activity activity);

    public void onStart(Activity activity);

    public void onResume(Activity activity);

    public void onPause(Activity activity);

    public void onStop(Activity activity);

    public void onDestroy(Activity activity);
}
