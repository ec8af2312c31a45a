package camerasupport;

import android.hardware.AVMCamera;
import android.view.SurfaceHolder;

import com.fenvevia.smarttravel.camera.BydCameraActivity;

import logging.Logger;

/**
 * Runs the camera of BydCameraActivity for the life of its preview surface: opens the camera for
 * activity.cameraId when the surface exists and previews on it, shows the error views when that
 * fails or the camera reports an error (its events are handed to the main thread), and stops and
 * closes the camera when the surface goes.
 */
public class CameraSurfaceCallback implements SurfaceHolder.Callback {
    private final BydCameraActivity activity;

    public CameraSurfaceCallback(BydCameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        AVMCamera camera = AVMCamera.open(activity.cameraId);
        activity.avmCamera = camera;
        if (camera == null) {
            Logger.log("打开摄像头失败, id = " + activity.cameraId);
            activity.setUiVisible(true);
            return;
        }
        // The camera reports events from its own thread; the screen's callback touches views.
        camera.setEventCallback((c, event, ext, ret) ->
                activity.runOnUiThread(() -> activity.cameraEventCallback.onEvent(c, event, ext, ret)));
        if (!camera.setPreviewSurface(holder.getSurface(), AVMCamera.VIEW_DEFAULT) || !camera.startPreview()) {
            Logger.log("摄像头预览失败, id = " + activity.cameraId);
            activity.setUiVisible(true);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        AVMCamera camera = activity.avmCamera;
        if (camera != null) {
            camera.setEventCallback(null);
            camera.stopPreview();
            camera.close();
            activity.avmCamera = null;
        }
    }
}
