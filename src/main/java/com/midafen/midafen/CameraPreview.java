/*
 * Shows the camera's live picture on a SurfaceView once two conditions hold: a camera is set and
 * the surface exists. Whichever comes second starts the preview, either setCamera when mHasSurface
 * is already true or surfaceChanged when a camera is set. surfaceDestroyed stops it. startPreview
 * stops any running preview, binds the surface, applies the largest supported size that fits the
 * view and starts again.
 */
package com.midafen.midafen;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

/**
 * Shows the live picture of the camera given by setCamera. The preview starts as soon as both the
 * camera and the surface exist. setCamera(null) must come before the camera is released.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "CameraPreview";

    private Camera mCamera;
    /**
     * Set by the surface callbacks and cleared when the surface is destroyed; setCamera reads it
     * to decide whether to start at once.
     */
    private boolean mHasSurface;

    @SuppressWarnings("deprecation")
    public CameraPreview(Context context) {
        super(context);
        getHolder().addCallback(this);
        // Needed before Honeycomb, ignored after
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void setCamera(Camera camera) {
        mCamera = camera;
        if (mCamera != null && mHasSurface) {
            startPreview(getWidth(), getHeight());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // surfaceChanged follows surfaceCreated at least once, so a camera set beforehand starts
        // here with the real surface size.
        mHasSurface = true;
        if (mCamera != null) {
            startPreview(width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
        if (mCamera != null) {
            // Stopped before the surface goes away, because the camera must no longer draw into
            // it.
            mCamera.stopPreview();
        }
    }

    private void startPreview(int width, int height) {
        // The preview size cannot change while the preview runs
        mCamera.stopPreview();
        try {
            mCamera.setPreviewDisplay(getHolder());
        } catch (IOException e) {
            Log.e(TAG, "Error setting the preview display", e);
            // On failure the preview is left stopped.
            return;
        }
        Camera.Parameters params = mCamera.getParameters();
        Camera.Size size = choosePreviewSize(params.getSupportedPreviewSizes(), width, height);
        // Without a choice, the camera keeps its current preview size.
        if (size != null) {
            params.setPreviewSize(size.width, size.height);
            mCamera.setParameters(params);
        }
        mCamera.startPreview();
    }

    /**
     * The largest size that fits in width x height, or the smallest one when none fits. Null
     * when the camera reports no sizes.
     */
    private static Camera.Size choosePreviewSize(List<Camera.Size> sizes, int width, int height) {
        if (sizes == null) {
            return null;
        }
        Camera.Size best = null;
        Camera.Size smallest = null;
        for (Camera.Size s : sizes) {
            int area = s.width * s.height;
            // For an 800x480 view and sizes 1280x720, 640x480 and 320x240, 640x480 is the largest
            // that fits; for a 200x100 view none fits and 320x240, the smallest, is returned.
            if (s.width <= width && s.height <= height && (best == null || area > best.width * best.height)) {
                best = s;
            }
            if (smallest == null || area < smallest.width * smallest.height) {
                smallest = s;
            }
        }
        return best != null ? best : smallest;
    }
}
