/*
 * Shows a live preview from the device's default camera in a SurfaceView that fills this frame,
 * with the preview size picked from a list of supported sizes. The caller passes camera parameters
 * to setCameraParams so that each measure pass can choose previewSize. openCamera then opens and
 * attaches the camera. The preview starts at once if a size is already known, or else on the first
 * surfaceChanged after opening. restartPreview is the only place that applies orientation and size
 * and calls startPreview, and closeCamera stops and releases the camera.
 */
package com.evvivo.tools.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.List;

import unnamed.CameraUtil;

public class CameraPreview extends FrameLayout implements SurfaceHolder.Callback {

    protected Camera camera;
    protected SurfaceHolder holder;
    /**
     * Chosen in onMeasure from supportedSizes; while it is null, restartPreview returns without
     * starting anything and onLayout sizes the child from this view's own bounds.
     */
    protected Camera.Size previewSize;

    SurfaceView surfaceView;

    List<Camera.Size> supportedSizes;

    private final String logTag = "Preview";

    /**
     * previewRunning is set by restartPreview and cleared by closeCamera, so stopPreview is only
     * called before a restart when a preview is running; surfaceStarted makes surfaceChanged start
     * the preview just once after each openCamera.
     */
    protected boolean previewRunning = false;
    protected boolean surfaceStarted = false;


    public CameraPreview(Context context) {
        super(context);
        setup(context);
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    /**
     * Picks by width alone: the smallest supported width at or above the requested width, or
     * failing that the width closest to it; height and aspect ratio play no part, and a null or
     * empty list gives null.
     */
    private Camera.Size findBestSize(List<Camera.Size> sizes, int width, int height) {
        Camera.Size optimalSize = null;
        double minDiffHeight = Double.MAX_VALUE;
        double targetRatio = (double) width / height;

        if (sizes == null) return optimalSize;

        double minDiffWidth = Double.MAX_VALUE;
        Camera.Size optimalSizeWidth = null;

        // With widths 640, 800 and 1280 and a request of 720, 640 is skipped as too small and 800
        // wins over 1280 with a difference of 80.
        for (Camera.Size size : sizes) {
            if ((size.width - width) < minDiffWidth && (size.width - width) >= 0) {
                minDiffWidth = Math.abs(size.width - width);
                optimalSizeWidth = size;
            }
        }

        // Reached only when every width is below the request; for a request of 2000 with the
        // widths above, 1280 is closest (difference 720) and is returned.
        if (optimalSizeWidth == null) {
            for (Camera.Size size : sizes) {
                if (Math.abs(size.width - width) < minDiffHeight) {
                    optimalSizeWidth = size;
                    minDiffHeight = Math.abs(size.width - width);
                }
            }
        }

        optimalSize = optimalSizeWidth;

        return optimalSize;
    }

    public void refresh() {
        restartPreview();
    }

    /**
     * The SurfaceView takes the size that onLayout works out from the preview, and this view
     * receives its surface callbacks.
     */
    protected void setup(Context context) {
        setBackgroundColor(Color.TRANSPARENT);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        holder = surfaceView.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void restartPreview() {
        if (camera == null) return;

        if (getContext() == null) return;

        if (previewSize == null) return;

        if (previewRunning) {
            camera.stopPreview();
        }

        // Parameters are read fresh from the camera each time, so the size set below is applied on
        // top of the orientation values configureParameters chose.
        Camera.Parameters cameraParameters = configureParameters();

        // The view's context is cast to Activity here, so this view must be created with an
        // Activity context or the cast throws.
        CameraUtil.setCameraDisplayOrientation((Activity) getContext(), 0, camera);

        cameraParameters.setPreviewSize(previewSize.width, previewSize.height);
        camera.setParameters(cameraParameters);
        camera.startPreview();

        previewRunning = true;
    }

    /**
     * Opens the camera and attaches the preview to the preview surface.
     */
    public void openCamera() {
        // Calling this again while a camera is held skips opening and only clears surfaceStarted.
        if (camera == null) {
            camera = Camera.open();

            try {
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Forces a new measure and layout so previewSize and the child bounds are worked out
            // for the camera just opened.
            requestLayout();

            if (previewSize != null) {
                restartPreview();
            }
        }
        // Cleared so the next surfaceChanged runs restartPreview for this camera.
        surfaceStarted = false;
    }

    /**
     * Stops the preview and releases the camera
     */
    public void closeCamera() {
        if (camera != null) {
            camera.stopPreview();
            previewRunning = false;
            camera.release();
            camera = null;
        }
    }

    public void setCameraParams(Camera.Parameters cameraParams){
        if(cameraParams == null) return;
        // The sizes are only read in onMeasure, so this must run before a layout pass for
        // previewSize to be set.
        this.supportedSizes = CameraUtil.getPreviewSizes(cameraParams);
    }

    public Camera.Parameters configureParameters() {
        // Maps the display rotation to the camera's "orientation" and "rotation" string
        // parameters; reading camera.getParameters() below requires an open camera.
        int rotation = CameraUtil.getDisplayRotation(((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());

        Camera.Parameters cameraParameters = camera.getParameters();
        switch (rotation) {
            case Surface.ROTATION_0:
                cameraParameters.set("orientation", "portrait");
                // On API level ECLAIR_MR1 only "orientation" is set and "rotation" is left out.
                if (Build.VERSION.SDK_INT != Build.VERSION_CODES.ECLAIR_MR1)
                    cameraParameters.set("rotation", 90);
                break;
            case Surface.ROTATION_90:
                cameraParameters.set("orientation", "landscape");
                if (Build.VERSION.SDK_INT != Build.VERSION_CODES.ECLAIR_MR1)
                    cameraParameters.set("rotation", 0);
                break;
            // An upside-down display leaves both parameters as the camera reports them.
            case Surface.ROTATION_180:
                break;
            case Surface.ROTATION_270:
                cameraParameters.set("orientation", "landscape");
                if (Build.VERSION.SDK_INT != Build.VERSION_CODES.ECLAIR_MR1)
                    cameraParameters.set("rotation", 180);
                break;
            default:
                break;
        }
        return cameraParameters;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed && getChildCount() > 0) {
            int _width = r - l;
            int _height = b - t;
            // Sizes are compared in landscape form, so a 1080 by 1920 area becomes 1920 by 1080
            // before matching it against the preview size.
            if (_height > _width) {
                int tmp;
                tmp = _width;
                _width = _height;
                _height = tmp;
            }

            int previewWidth = _width;
            int previewHeight = _height;

            if (previewSize != null) {
                previewWidth = previewSize.width;
                previewHeight = previewSize.height;
            }

            int diffHeight = previewHeight - _height;
            int diffWidth = previewWidth - _width;

            // Use the preview size if it covers the area, otherwise scale it keeping its aspect ratio.
            if (diffWidth >= 0 && diffHeight >= 0) {
                _height = previewHeight;
                _width = previewWidth;
            } else if (diffWidth < diffHeight) {
                _height = (int) (((float) _width / previewWidth) * previewHeight);
            } else {
                _width = (int) (((float) _height / previewHeight) * previewWidth);
            }

            for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {
                View child = getChildAt(childIndex);
                // In a portrait view the landscape result is swapped back, so the child gets 1080
                // wide by 1920 tall in the example above.
                if (this.getMeasuredHeight() > this.getMeasuredWidth()) {
                    child.layout(l, t, _height, _width);
                } else {
                    child.layout(l, t, _width, _height);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = this.getMeasuredWidth();
        int height = this.getMeasuredHeight();

        if (supportedSizes != null) {
            // The longer measured side is always passed as the width, to match the landscape sizes
            // the camera reports.
            if (width >= height) previewSize = findBestSize(supportedSizes, width, height);
            else previewSize = findBestSize(supportedSizes, height, width);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Now that the size is known, set up the camera parameters and begin the preview once
        if (camera != null && !surfaceStarted) {
            restartPreview();
            surfaceStarted = true;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, tell the camera where to draw.
        try {
            // Attaching again here makes the camera draw to the surface that now exists, even if
            // openCamera attached it before the surface was created.
            if (camera != null) {
                camera.setPreviewDisplay(holder);
            }
        } catch (Exception ex) {
            Log.e(logTag, "Exception caused by setPreviewDisplay()", ex);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
