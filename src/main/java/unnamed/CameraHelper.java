/*
 * Sets a camera's preview display orientation from the current screen rotation and the sensor's
 * mounting angle. The sensor angle is read from the static camera info through
 * CameraUtil.getCameraDisplayOrientation, and the front camera uses a mirrored formula. A single
 * shared instance is created on the first getInstance call.
 */
package unnamed;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

public class CameraHelper {

    private static CameraHelper instance;

    public static final CameraHelper getInstance() {
        if (instance == null) {
            instance = new CameraHelper();
        }

        return instance;
    }

    /**
     * Returns the sensor's mounting angle in degrees, read from the static camera info for
     * cameraId.
     */
    public int getCameraInfoOrientation(int cameraId, Camera camera) {

        android.hardware.Camera.CameraInfo info =
                new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);

        return info.orientation;

    }


    public void setDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        // A rotation value outside the four constants leaves degrees at 0.
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result;
        int cameraDisplayOrientation = CameraUtil.getCameraDisplayOrientation(cameraId, camera);
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera's preview is mirrored, so it turns the other way: sensor 270,
            // display 0 gives 90.
            result = (360 - (cameraDisplayOrientation + degrees) % 360) % 360;
        } else {
            // Back camera example: sensor 90 with display rotation 270 gives (90 - 270 + 360) %
            // 360 = 180.
            result = (cameraDisplayOrientation - degrees + 360) % 360;
        }

        camera.setDisplayOrientation(result);

    }

}
