/*
 * Routes camera orientation, preview sizes and task execution to helper singletons by the running
 * SDK level, checking the level before each helper is touched. Orientation setting goes to
 * LegacyCameraHelper on Eclair MR1 and Froyo and to CameraHelper from Gingerbread on. Tasks use
 * the thread-pool executor from Honeycomb on. The is... predicates compare Build.VERSION.SDK_INT
 * with the version codes.
 */
package unnamed;

import android.app.Activity;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Display;

import java.util.List;

public class CameraUtil {


    /**
     * @param cameraId
     *            on systems running API levels releases prior to Gingerbread
     *            (before SDK 9) no changes will be made to the camera and will
     *            return 0.
     */
    public static int getCameraDisplayOrientation(int cameraId, Camera camera) {

        int result = 0;
        if (isGingerbreadOrLater()) {
            CameraHelper helper = CameraHelper.getInstance();
            result = helper.getCameraInfoOrientation(cameraId, camera);
        }
        return result;
    }


    /**
     * From Froyo on this is Display.getRotation through LegacyCameraHelper; earlier releases use
     * Display.getOrientation.
     */
    public static int getDisplayRotation(Display display) {
        int result = 0;
        if (isFroyoOrLater()) {
            LegacyCameraHelper helper = LegacyCameraHelper.getInstance();
            result = helper.getDisplayRotation(display);
        } else {
            result = display.getOrientation();
        }

        return result;
    }


    /**
     * Returns null before Eclair, so callers must handle a null list.
     */
    public static List<Camera.Size> getPreviewSizes(Camera.Parameters params) {
        List<Camera.Size> result = null;

        if (isEclairOrLater()) {
            CameraParamsHelper helper = CameraParamsHelper.getInstance();
            result = helper.getSupportedPreviewSizes(params);
        }

        return result;
    }


    /**
     * @param cameraId
     *            ignored on systems running API releases prior to Gingerbread
     *            (before SDK 9). As such a best guess will always be provided
     *            for the orientation
     */
    public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {

        // Releases before Eclair MR1 match neither branch, so the orientation is left unchanged.
        if (isEclairMr1OrFroyo()) {
            LegacyCameraHelper helper = LegacyCameraHelper.getInstance();
            helper.setCameraDisplayOrientation(activity, camera);
        } else if (isGingerbreadOrLater()) {
            CameraHelper helper = CameraHelper.getInstance();
            helper.setDisplayOrientation(activity, cameraId, camera);
        }
    }


    public static void executeTask(AsyncTask<Object, ?, ?> task, Void arg) {

        // Before Honeycomb the task runs with execute() and no parameters, so arg never reaches
        // it.
        if (isHoneycombOrLater()) {
            TaskExecutor.getInstance().executeOnThreadPool(task, arg);
        } else {
            task.execute();
        }
    }


    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }


    public static boolean isEclairMr1OrFroyo() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO;
    }


    public static boolean isEclairMr1() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1;
    }


    public static boolean isGingerbreadOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }


    public static boolean isEclairOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
    }

    public static boolean isFroyoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }


    /**
     * Private so the class is used only through its static methods.
     */
    private CameraUtil() {

    }
}
