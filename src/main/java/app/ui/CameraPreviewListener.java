/*
 * Opens the back camera when the preview surface appears, shows its frames on the TextureView and
 * sends each frame to a QrPreviewCallback for barcode scanning. The display orientation comes from
 * the sensor mounting angle and the current screen rotation, and the preview size is picked to
 * match the view's aspect ratio. The holders share state with the other callbacks: cameraHolder
 * lets onSurfaceTextureDestroyed detach, stop and release the camera, and the width, height and
 * orientation holders keep the preview size and rotation that correctPreviewTransform needs at
 * start and on every resize. Any failure during setup ends in a short toast.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;
import android.widget.Toast;

import com.google.zxing.MultiFormatReader;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import runtime.BitmapHolder;
import runtime.LongRef;
import runtime.IntRef;

public final class CameraPreviewListener implements TextureView.SurfaceTextureListener {
    public final BitmapHolder cameraHolder;
    public final IntRef orientationHolder;
    public final Activity activity;
    public final TextureView textureView;
    public final IntRef widthHolder;
    public final IntRef heightHolder;
    public final AtomicBoolean scanningFlag;
    public final LongRef callbackHolder;
    public final MultiFormatReader barcodeReader;
    public final Dialog dialog;

    public CameraPreviewListener(
        BitmapHolder cameraHolder,
        IntRef orientationHolder,
        Activity activity,
        TextureView textureView,
        IntRef widthHolder,
        IntRef heightHolder,
        AtomicBoolean scanningFlag,
        LongRef callbackHolder,
        MultiFormatReader barcodeReader,
        Dialog dialog
    ) {
        this.cameraHolder = cameraHolder;
        this.orientationHolder = orientationHolder;
        this.activity = activity;
        this.textureView = textureView;
        this.widthHolder = widthHolder;
        this.heightHolder = heightHolder;
        this.scanningFlag = scanningFlag;
        this.callbackHolder = callbackHolder;
        this.barcodeReader = barcodeReader;
        this.dialog = dialog;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Throwable setupFailure;
        try {
            // CAMERA_FACING_BACK is passed here as the camera id.
            Camera camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
            // The camera is stored before any later step can throw, so onSurfaceTextureDestroyed
            // can still release it if setup fails partway.
            cameraHolder.value = camera;
            // Used as the orientation if reading the camera info or the rotation throws.
            int displayOrientation = 90;
            try {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
                int rotation = 0;
                try {
                    // If this lookup fails, rotation stays 0 and is treated as an upright screen.
                    rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                } catch (Throwable ignored) {
                }
                int degrees;
                // Maps the display rotation constants 1, 2 and 3 to 90, 180 and 270 degrees; 0 and
                // any other value give 0.
                switch (rotation) {
                    case 1:
                        degrees = 90;
                        break;
                    case 2:
                        degrees = 180;
                        break;
                    case 3:
                        degrees = 270;
                        break;
                    default:
                        degrees = 0;
                        break;
                }
                // The front camera is mirrored, so its rotation is compensated the other way round.
                displayOrientation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                        ? (360 - (info.orientation + degrees) % 360) % 360
                        : (info.orientation - degrees + 360) % 360;
            } catch (Throwable ignored) {
            }
            // Example for a back sensor mounted at 90: an upright screen gives (90 - 0 + 360) %
            // 360 = 90, and rotation 1 gives (90 - 90 + 360) % 360 = 0.
            orientationHolder.value = displayOrientation;
            camera.setDisplayOrientation(displayOrientation);
            Camera.Parameters params = camera.getParameters();
            List<String> modes = params.getSupportedFocusModes();
            // Continuous focus is requested only when the camera lists it; otherwise the camera
            // keeps its default focus mode.
            if ((modes != null) && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            // Dividing the longer side by the shorter keeps the ratio at 1 or more in either
            // orientation, so 1080x1920 gives about 1.78; before layout the view has no size and
            // 4:3 is used instead.
            float aspect = (textureView.getWidth() > 0 && textureView.getHeight() > 0)
                    ? ((float) Math.max(textureView.getWidth(), textureView.getHeight()) / (float) Math.min(textureView.getWidth(), textureView.getHeight()))
                    : (4f / 3f);
            Camera.Size selected = AccountPlanDialog.selectPreviewSize(params.getSupportedPreviewSizes(), aspect);
            if (selected != null) params.setPreviewSize(selected.width, selected.height);
            // If the camera rejects the parameters, the failure is ignored and the preview runs
            // with the camera's current settings.
            try { camera.setParameters(params); } catch (Throwable ignored) { }
            // Reading the size back records what the camera actually uses, which may differ from
            // the requested size if setParameters failed.
            selected = camera.getParameters().getPreviewSize();
            if (selected != null) { widthHolder.value = selected.width; heightHolder.value = selected.height; }
            camera.setPreviewTexture(surface);
            camera.setPreviewCallback(new QrPreviewCallback(scanningFlag, callbackHolder, barcodeReader, activity, dialog));
            camera.startPreview();
            // Scales the view to the recorded preview size and orientation once the preview is
            // running.
            AccountPlanDialog.correctPreviewTransform(textureView, widthHolder.value, heightHolder.value, orientationHolder.value);
            return;
        } catch (Throwable t) { setupFailure = t; }
        // Reached only when a step above threw, because a successful setup returns early.
        Toast.makeText(activity, "Camera error: " + setupFailure.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // All three steps share one try, so an exception skips the remaining ones, but the holder
        // is still cleared below.
        try {
            Camera callbackCamera = (Camera) cameraHolder.value;
            if (callbackCamera != null) { callbackCamera.setPreviewCallback(null); }
            Camera previewCamera = (Camera) cameraHolder.value;
            if (previewCamera != null) { previewCamera.stopPreview(); }
            Camera releasedCamera = (Camera) cameraHolder.value;
            if (releasedCamera != null) { releasedCamera.release(); }
        } catch (Throwable ignored) {}
        cameraHolder.value = null;
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Reapplies the transform with the stored preview size and orientation because only the
        // view's size changed.
        AccountPlanDialog.correctPreviewTransform(textureView, widthHolder.value, heightHolder.value, orientationHolder.value);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
