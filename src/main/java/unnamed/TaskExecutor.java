/*
 * Singleton, created on first use, that hands an AsyncTask and one parameter to
 * AsyncTask.THREAD_POOL_EXECUTOR, so tasks may run in parallel; CameraUtil.executeTask calls it
 * only from Honeycomb on.
 */
package unnamed;

import android.os.AsyncTask;

public class TaskExecutor {

    private static TaskExecutor instance;

    private TaskExecutor() {

        // Do nothing, exists for privacy.
    }


    public static final TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }

        return instance;
    }


    public void executeOnThreadPool(AsyncTask<Object, ?, ?> task, Object params) {

        task.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

}
