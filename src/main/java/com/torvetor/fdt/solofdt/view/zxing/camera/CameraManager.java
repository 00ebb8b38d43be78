package com.torvetor.fdt.solofdt.view.zxing.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * The one back camera the scan screen uses: opens it onto the preview surface, starts and stops
 * the preview, and hands single preview frames (NV21 bytes, with their width and height as arg1
 * and arg2) to a handler on request.
 */
public final class CameraManager {
    private static CameraManager cameraManager;

    private Camera camera;
    private Camera.Size previewSize;
    private Handler previewHandler;
    private int previewMessage;

    /** Hands the next frame to the handler that asked for it, once. */
    private final Camera.PreviewCallback previewCallback = (data, cam) -> {
        if (previewHandler != null) {
            previewHandler.obtainMessage(previewMessage, previewSize.width, previewSize.height, data).sendToTarget();
            previewHandler = null;
        }
    };

    private CameraManager() {
    }

    public static void initialize(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager();
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    /** Opens the camera, if not yet open, with its preview on the holder's surface; focus is continuous where the camera has it. */
    public void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            previewSize = parameters.getPreviewSize();
        }
    }

    public void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
            previewHandler = null;
        }
    }

    public void startPreview() {
        camera.startPreview();
    }

    public void stopPreview() {
        camera.setOneShotPreviewCallback(null);
        camera.stopPreview();
        previewHandler = null;
    }

    /** Sends the next preview frame to handler as message what. */
    public void requestPreviewFrame(Handler handler, int what) {
        previewHandler = handler;
        previewMessage = what;
        camera.setOneShotPreviewCallback(previewCallback);
    }
}
