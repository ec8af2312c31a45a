/*
 * Shows a full-screen camera preview that can appear over the lock screen and swaps to an error
 * layout when an error callback fires. onCreate looks up the views, picks the camera id by trying
 * "pano_h" and then "pano_l", hides the switch button and registers a CameraSurfaceCallback that
 * is given this activity. All three error callbacks share setUiVisible, which shows the error
 * views and hides the preview, or the reverse.
 */
package com.fenvevia.smarttravel.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.AVMCamera;
import android.hardware.AVMCameraEvent;
import android.hardware.BmmCameraInfo;
import android.hardware.Camera;
import android.hardware.NormalCamera;
import android.hardware.bydauto.setting.BYDAutoSettingDevice;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import camerasupport.CameraSurfaceCallback;

import com.fenvevia.smarttravel2.R;

import logging.Logger;

public class BydCameraActivity extends Activity {
    /**
     * Sets the switch button unclickable and then straight back to clickable within one call, so
     * it ends up clickable.
     */
    private final View.OnClickListener onSwitchCamera = view -> {
        this.switchCameraButton.setClickable(false);
        this.switchCameraButton.setClickable(true);
    };

    /**
     * Only the daemon-died, map/unmap-done, error and server-died events bring up the error views; any
     * other code is only logged.
     */
    public final AVMCamera.IEventCallback cameraEventCallback = (camera, errorCode, arg2, arg3) -> {
        Logger.log("ErrorCallback : error is " + errorCode);
        if (errorCode == AVMCameraEvent.EVT_TYPE_DAEMON_DIED || errorCode == AVMCameraEvent.EVT_TYPE_MAP_UNMAP_DONE
                || errorCode == AVMCameraEvent.EVT_TYPE_ERR || errorCode == AVMCameraEvent.EVT_TYPE_SERVER_DIED) {
            setUiVisible(true);
        }
    };

    /**
     * Applies the same four-event filter as the AVM callback to NormalCamera events, comparing
     * against the AVMCameraEvent constants as well.
     */
    private final NormalCamera.IEventCallback normalEventCallback = (normalCamera, error, arg2, arg3) -> {
        Logger.log("ErrorCallback : error is " + error);
        if (error == AVMCameraEvent.EVT_TYPE_DAEMON_DIED || error == AVMCameraEvent.EVT_TYPE_MAP_UNMAP_DONE
                || error == AVMCameraEvent.EVT_TYPE_ERR || error == AVMCameraEvent.EVT_TYPE_SERVER_DIED) {
            setUiVisible(true);
        }
    };

    /**
     * Unlike the two event callbacks, this one shows the error views for every error code, with no
     * filtering.
     */
    private final Camera.ErrorCallback legacyCallback = (error, camera) -> {
        Logger.log("ErrorCallback : error is" + error);
        setUiVisible(true);
    };

    public Context appContext;
    public BYDAutoSettingDevice settingDevice;
    public SurfaceView surfaceView;
    public SurfaceHolder surfaceHolder;
    /**
     * Starts at -1; onCreate overwrites it with the lookup result, which can still be negative if
     * neither camera name is found.
     */
    public int cameraId = -1;
    public Button switchCameraButton;
    public View errorLayout;
    public TextView errorMessage;
    public AVMCamera avmCamera;

    /**
     * Does nothing while errorLayout is null, so it has no effect before onCreate has found the
     * views. The preview is switched only when errorMessage was also found; GONE removes the
     * hidden view from layout, letting the visible one take its space.
     */
    public final void setUiVisible(boolean visible) {
        Logger.log("setUIVisible() visible = " + visible);
        if (visible) {
            if (errorLayout != null) {
                errorLayout.setVisibility(View.VISIBLE);
                if (errorMessage != null) {
                    errorMessage.setVisibility(View.VISIBLE);
                    surfaceView.setVisibility(View.GONE);
                }
            }
        } else if (errorLayout != null) {
            errorLayout.setVisibility(View.GONE);
            if (errorMessage != null) {
                errorMessage.setVisibility(View.GONE);
                surfaceView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("onCreate");

        appContext = getApplicationContext();

        // Must come before setContentView below, because the framework rejects window feature
        // requests once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Passing the same flags as both value and mask sets these two and leaves all other window
        // flags unchanged, so the activity can show over the lock screen and turn the screen on.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        settingDevice = BYDAutoSettingDevice.getInstance(appContext);

        Logger.log("onResume : isChanged = false");

        setContentView(R.layout.activity_byd_camera);

        switchCameraButton = findViewById(R.id.switch_camera);
        errorLayout = findViewById(R.id.error_layout);

        errorMessage = findViewById(R.id.error_msg);

        Log.e("BydCameraDeviceStatus", "getCameraType mType = 0");

        Logger.log("initUI: type is 0.");

        // Treats a negative id as no such camera and falls back to "pano_l"; for example, if
        // "pano_h" gives -1 and "pano_l" gives 3, cameraId becomes 3.
        cameraId = BmmCameraInfo.getCameraId("pano_h");
        if (cameraId < 0) {
            cameraId = BmmCameraInfo.getCameraId("pano_l");
        }
        switchCameraButton.setVisibility(View.GONE);

        Logger.log("initUI: mCameraID is " + cameraId + ".");

        Logger.log("initUI: mCameraIDS is null.");

        surfaceView = findViewById(R.id.surface_view);
        surfaceHolder = surfaceView.getHolder();
        Logger.log("initSurfaceView() mSurfaceHolder = " + surfaceHolder);
        // Registered only after cameraId and the surface fields are set, because the callback is
        // handed this activity.
        surfaceHolder.addCallback(new CameraSurfaceCallback(this));
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onStop() {
        super.onStop();
        Logger.log("onStop :  isChanged = false");
        Logger.log("onStop :  mBYDAutoSettingDevice = " + settingDevice);
    }

}
