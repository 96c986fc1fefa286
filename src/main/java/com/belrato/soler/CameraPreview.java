/*
 * Shows a live camera preview in this surface view and connects the caller's frame and autofocus
 * callbacks to the camera. The surface holder drives the work: surfaceCreated attaches the camera
 * to the surface, and surfaceChanged stops any running preview, picks a preview size that fits the
 * view's shape, sets the focus mode, rotates the display by 90 degrees and starts the preview
 * again. The caller owns the camera, and this view never opens or releases it. focusFixed is
 * worked out again on each surfaceChanged.
 */
package com.belrato.soler;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

@SuppressLint("ViewConstructor")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Set in surfaceChanged from the focus mode held in the parameters. It is true only when that
     * mode is fixed, and false until the first surface change.
     */
    public Boolean focusFixed;
    private final String TAG = "CAMERA_PREVIEW";
    private Camera.PreviewCallback previewCallback;
    private Camera camera;
    private SurfaceHolder holder;
    private Camera.AutoFocusCallback autoFocusCallback;

    public CameraPreview(Context context, Camera camera,
                         Camera.PreviewCallback previewCb,
                         Camera.AutoFocusCallback autoFocusCb) {
        super(context);
        this.camera = camera;
        this.previewCallback = previewCb;
        this.autoFocusCallback = autoFocusCb;
        focusFixed = false;
        holder = getHolder();
        holder.addCallback(this);
        // Older Android versions need the push-buffer surface type for a camera preview; newer
        // ones set it on their own.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Compares the view's height/width with each size's width/height, because camera sizes are
     * landscape and the display is rotated 90°. bestRatio holds the best ratio so far,
     * and its start value of 999 lets the first size win. currentPreferred is skipped so a
     * rejected size can be replaced. For a 1080x1920 view the target is 1.778: 1920x1080 matches
     * and 640x480 (1.333) does not.
     */
    private Camera.Size getOptimalPreviewSize(Camera.Size currentPreferred) {
        float ratio;
        float bestRatio = 999f;
        Camera.Size bestPick = null;

        float heightToWidthRatio = (float) getHeight() / (float) getWidth();

        Camera.Parameters cameraConfig = camera.getParameters();
        List<Camera.Size> previewSizes = cameraConfig.getSupportedPreviewSizes();

        for (Camera.Size size : previewSizes) {
            ratio = (float) size.width / (float) size.height;
            if (size.equals(currentPreferred)) {
                continue;
            }
            // A size is taken when it is closer to the target than the best so far, or within 0.1
            // of it. For a 1.778 target with sizes listed as 640x480, 1920x1080, 1280x720: 640x480
            // beats the start value; 1920x1080 replaces it (gap 0 against 0.445); 1280x720 passes
            // the 0.1 test and, being narrower, replaces 1920x1080.
            if ((Math.abs(heightToWidthRatio - bestRatio) > Math.abs(heightToWidthRatio - ratio))
                    || Math.abs(ratio - heightToWidthRatio) < 0.1) {
                // keep the narrower size when a wider one has almost the same ratio
                if (bestPick != null && size.width > bestPick.width
                        && !(Math.abs(ratio - bestRatio) > 0.1)) {
                    continue;
                }
                bestRatio = (float) size.width / (float) size.height;
                bestPick = size;
            }
        }
        // When no size was chosen, the last listed supported size is used.
        if (bestPick == null) {
            bestPick = previewSizes.get(previewSizes.size() - 1);
            return bestPick;
        }
        return bestPick;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // With no surface there is nothing to draw the preview on.
        if (this.holder.getSurface() == null) {
            return;
        }

        try {
            camera.stopPreview();
        } catch (Exception e) {
        }

        if (camera == null) {
            return;
        }

        Camera.Parameters parameters = camera.getParameters();

        // Passing null skips no size on the first try.
        Camera.Size optimalSize = getOptimalPreviewSize(null);
        parameters.setPreviewSize(optimalSize.width, optimalSize.height);

        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            // When continuous picture focus is supported, auto mode is set instead, so the
            // autoFocus call at the end runs a single focus pass.
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        try {
            camera.setParameters(parameters);
        }catch (Exception exc){
            // If the camera rejects the chosen size, the search runs again with that size skipped.
            // A second rejection is ignored and the preview starts with the camera's current
            // settings.
            optimalSize = getOptimalPreviewSize(optimalSize);
            parameters.setPreviewSize(optimalSize.width,optimalSize.height);
            try {
                camera.setParameters(parameters);
            }catch (Exception ignored){}
        }

        // Matches the portrait comparison in getOptimalPreviewSize, where the view's height is set
        // against the camera width.
        this.camera.setDisplayOrientation(90);

        try {
            this.camera.setPreviewDisplay(this.holder);
        } catch (IOException e) {
            Log.e(TAG, "Error Setting PreviewDisplay: " + e.getMessage());
        }
        // Read from the requested parameters, not from the camera, so it shows the mode that was
        // asked for.
        focusFixed = parameters.getFocusMode().contentEquals(Camera.Parameters.FOCUS_MODE_FIXED);
        this.camera.setPreviewCallback(this.previewCallback);
        // startPreview comes after the frame callback is set, and autoFocus is only valid once the
        // preview is running, so these three calls must stay in this order.
        this.camera.startPreview();
        this.camera.autoFocus(this.autoFocusCallback);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // surfaceChanged sets the preview display again afterwards. A failure here is shown in a
        // dialog whose OK button only closes it.
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.e(TAG, "Error setting camera preview: " + e.getMessage());
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
            alertDialogBuilder.setMessage(R.string.CAMERA_ERROR);
            alertDialogBuilder.setPositiveButton(R.string.OK, null);

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } catch (Exception e) {
            Log.e(TAG, " Unexpected error setting camera preview: " + e.getMessage());
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
            alertDialogBuilder.setMessage(R.string.CAMERA_ERROR);
            alertDialogBuilder.setPositiveButton(R.string.OK, null);

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // since we don't have to do anything when the
        // surface is destroyed, the following is empty
    }
}
