/*
 * Sets the camera preview orientation on older releases by mapping the screen rotation to a fixed
 * angle and calling Camera.setDisplayOrientation through reflection, leaving the camera untouched
 * if the call fails. The rotation comes from CameraUtil.getDisplayRotation, which on Froyo and
 * later calls back into getDisplayRotation here.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class LegacyCameraHelper {

    private static final String TAG = "Capsule";

    private static LegacyCameraHelper instance;


    public static final LegacyCameraHelper getInstance() {
        if (instance == null) {
            instance = new LegacyCameraHelper();
        }

        return instance;
    }

    public int getDisplayRotation(Display display) {
        return display.getRotation();
    }

    public void setCameraDisplayOrientation(Activity activity, Camera camera) {
        WindowManager windowManager =
                (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int rotation = CameraUtil.getDisplayRotation(display);
        int degrees = 0;
        // The table equals (90 - rotation + 360) % 360, as for a back camera mounted at 90
        // degrees: rotation 180 gives 270.
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 90;
                break;
            case Surface.ROTATION_90:
                degrees = 0;
                break;
            case Surface.ROTATION_180:
                degrees = 270;
                break;
            case Surface.ROTATION_270:
                degrees = 180;
                break;
        }

        try {
            // Looked up at run time; where Camera lacks the method, the exception is caught and
            // nothing changes.
            Method method =
                    camera.getClass().getMethod("setDisplayOrientation",
                            int.class);
            if (method != null) {
                method.invoke(camera, degrees);
            }
        } catch (Exception e) {
            // Do nothing... can't make it work for this device.
        }

    }
}
