/*
 * Singleton, created on first use, that returns the camera parameters' supported preview sizes;
 * CameraUtil.getPreviewSizes calls it only on Eclair or later.
 */
package unnamed;

import android.hardware.Camera;

import java.util.List;

public class CameraParamsHelper {

    private static CameraParamsHelper instance;


    public static final CameraParamsHelper getInstance() {
        if (instance == null) {
            instance = new CameraParamsHelper();
        }

        return instance;
    }


    public List<Camera.Size> getSupportedPreviewSizes(Camera.Parameters params) {
        return params.getSupportedPreviewSizes();
    }

}
