/*
 * Draws outlines over the camera preview. drawFaces and drawTouchRect only store their rect and
 * call invalidate, and onDraw draws whatever is stored at that moment. toViewRect maps each rect
 * from the camera's -1000..1000 range to view pixels. It mirrors the face rects when they came
 * from the front camera. The one RectF is reused for every rect drawn.
 */
package com.midafen.midafen;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Build;
import android.view.View;

/**
 * Transparent layer over the camera preview that outlines the detected faces and the touched
 * focus area. Both come in camera coordinates (-1000..1000 on each axis).
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class CameraOverlayDrawableView extends View {
    /**
     * Converted by screen density; at density 2 the lines are 4 px wide.
     */
    private static final int STROKE_DP = 2;

    private final Paint mFacePaint = new Paint();
    private final Paint mTouchPaint = new Paint();
    /**
     * Reused in onDraw so drawing allocates nothing per frame.
     */
    private final RectF mDrawRect = new RectF();

    private Camera.Face[] mFaces;
    /**
     * Kept with the faces because mirroring depends on the camera that found them.
     */
    private int mFacesCameraType;
    private Rect mTouchRect;

    public CameraOverlayDrawableView(Context context) {
        super(context);
        float stroke = STROKE_DP * context.getResources().getDisplayMetrics().density;
        mFacePaint.setStyle(Paint.Style.STROKE);
        mFacePaint.setStrokeWidth(stroke);
        mFacePaint.setColor(Color.GREEN);
        mTouchPaint.setStyle(Paint.Style.STROKE);
        mTouchPaint.setStrokeWidth(stroke);
        mTouchPaint.setColor(Color.WHITE);
    }

    /** Removes the faces and the touch area. */
    public void clear() {
        mFaces = null;
        mTouchRect = null;
        invalidate();
    }

    /** Outlines the focus area; null removes it. */
    public void drawTouchRect(Rect rect, int cameraType) {
        // The caller builds the rect from the unmirrored touch point, so it is drawn where the
        // finger was, whatever the camera
        mTouchRect = rect;
        invalidate();
    }

    /** Outlines the faces; an empty array removes them. */
    public void drawFaces(Camera.Face[] faces, int cameraType) {
        mFaces = faces;
        mFacesCameraType = cameraType;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mFaces != null) {
            // The front camera's picture is shown mirrored
            boolean mirror = mFacesCameraType == Camera.CameraInfo.CAMERA_FACING_FRONT;
            for (Camera.Face face : mFaces) {
                toViewRect(face.rect, mirror, mDrawRect);
                canvas.drawRect(mDrawRect, mFacePaint);
            }
        }
        if (mTouchRect != null) {
            toViewRect(mTouchRect, false, mDrawRect);
            canvas.drawRect(mDrawRect, mTouchPaint);
        }
    }

    private void toViewRect(Rect r, boolean mirror, RectF out) {
        float w = getWidth();
        float h = getHeight();
        // Scales -1000..1000 to 0..w; with w 1080, left -500 maps to 270 and right 500 to 810.
        float left = (r.left + 1000) * w / 2000f;
        float right = (r.right + 1000) * w / 2000f;
        // Swapping around the centre: left 0 and right 500 at w 1080 give 540..810, which mirrors
        // to 270..540. The temporary holds w - right before right is overwritten.
        if (mirror) {
            float mirroredLeft = w - right;
            right = w - left;
            left = mirroredLeft;
        }
        // Vertical coordinates are never mirrored.
        out.set(left, (r.top + 1000) * h / 2000f, right, (r.bottom + 1000) * h / 2000f);
    }
}
