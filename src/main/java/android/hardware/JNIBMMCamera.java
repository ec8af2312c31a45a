package android.hardware;

import android.graphics.SurfaceTexture;
import android.hardware.watermark.JNIWatermarkRender;
import android.media.MediaCodec;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * @ingroup camera_group
 * @defgroup jni_bmm_camera_group JNI BMM Camera
 * The JNI layer is the camera layer implemented by using JNI
 * @{
 */
class JNIBMMCamera {
    private static String TAG = "J-JNIBMMCamera";

    /**
     * Java code here never assigns this after initialization. The render constructor logs it
     * before and after native setup so the log shows any change.
     */
    private long mNativeReference = 0;
    /**
     * Holds the render passed to the second constructor for the life of this object.
     */
    private Object mRender = null;
    private IJNIPreviewCallback mPreviewCallback = null;
    private IJNIEventCallback mEventCallback = null;

    static {
        // Calling load() initializes JNILoader, whose static block loads the native library before
        // any native method here can run.
        JNILoader.load();
    }

    /**
     * Hidden so that every instance is created with a camera id.
     */
    private JNIBMMCamera() {
    }

    /**
     * @brief Constructor, sets up the JNI layer camera object for the given camera id
     */
    public JNIBMMCamera(int id) {
        BYDLog.d(TAG, "JNIBMMCamera: camera id is " + id);
        native_setup(this, id, "JNIBMMCamera-java");
    }

    public JNIBMMCamera(int id, JNIWatermarkRender render) {
        BYDLog.d(TAG, "JNIBMMCamera: camera id is " + id);
        BYDLog.d(TAG, "JNIBMMCamera: render id is " + render);
        BYDLog.d(TAG, "JNIBMMCamera: before setup_render mNativeReference " + mNativeReference);
        native_setup_render(this, render, id, "JNIBMMCamera-java-render");
        BYDLog.d(TAG, "JNIBMMCamera: after setup_render mNativeReference " + mNativeReference);
        // Stored only after native setup returns.
        mRender = render;
    }


    private native int native_setup(JNIBMMCamera camera_this, int camera_id, String process_name);

    private native int native_setup_render(JNIBMMCamera camera_this, JNIWatermarkRender render_this, int camera_id, String process_name);

    /**
     * @brief Send JNI camera callback data to java layer
     */
    private static void postByteArrayFromNative(Object camera_ref, byte[] data, int size, int type, int height, int width, int format, long timestamp) {
        BYDLog.v(TAG, "postByteArrayFromNative: E");
        // camera_ref must be a JNIBMMCamera or null. Anything else throws ClassCastException.
        JNIBMMCamera obj = (JNIBMMCamera) camera_ref;
        if (obj != null) {
            // The callback is read once into a local, so a concurrent setPreviewCallback(null)
            // cannot null it between the check and the call.
            IJNIPreviewCallback cb = obj.mPreviewCallback;
            if (cb != null) {
                cb.onPreview(obj, data, size, type, height, width, format, timestamp);
            }
        }
    }

    /**
     * @brief Send JNI camera callback data to java layer
     */
    private static void postByteBufferFromNative(Object camera_ref, ByteBuffer data, int size, int type, int height, int width, int format, long timestamp) {
        BYDLog.v(TAG, "postByteBufferFromNative: E");
        JNIBMMCamera obj = (JNIBMMCamera) camera_ref;
        if (obj == null) {
            return;
        }
        // The buffer is cleared after onPreview returns, whether or not a callback is set. clear()
        // resets position and limit but not the bytes. The Buffer cast calls the Buffer form of
        // clear(), which exists on every Java runtime.
        IJNIPreviewCallback cb = obj.mPreviewCallback;
        if (cb != null) {
            cb.onPreview(obj, data, size, type, height, width, format, timestamp);
        }
        ((Buffer) data).clear();  // reset the buffer for the next frame
    }

    /**
     * @brief Send JNI camera callback event to java layer
     * <p>
     * When the JNI layer camera receives a callback, it forwards it to the java layer
     */
    private static void postEventFromNative(Object camera_ref, int msg, int ext1, int ext2) {
        // Frame updates get no info logging here. Every other message is logged on entry and exit.
        if (msg != AVMCameraEvent.EVT_TYPE_FRAME_UPDATE) {
            BYDLog.i(TAG, "postEventFromNative: E, camera_ref " + camera_ref);
            BYDLog.i(TAG, "postEventFromNative: msgType " + msg);
        }
        JNIBMMCamera obj = (JNIBMMCamera) camera_ref;
        // A null reference ends the call with a warning, and no callback is made.
        if (obj == null) {
            BYDLog.w(TAG, "postEventFromNative: X, camera is null");
            return;
        }
        IJNIEventCallback cb = obj.mEventCallback;
        if (msg != AVMCameraEvent.EVT_TYPE_FRAME_UPDATE) {
            BYDLog.i(TAG, "postEventFromNative: cb " + cb);
        }
        if (cb != null) {
            cb.onEvent(obj, msg, ext1, ext2);
        }
        if (msg != AVMCameraEvent.EVT_TYPE_FRAME_UPDATE) {
            BYDLog.i(TAG, "postEventFromNative: X");
        }
    }


    /**
     * Passing null stops event delivery. A replacement applies from the next event.
     */
    public void setEventCallback(IJNIEventCallback eventCallback) {
        mEventCallback = eventCallback;
    }

    /**
     * Passing null stops frame delivery. A replacement applies from the next frame.
     */
    public void setPreviewCallback(IJNIPreviewCallback cb) {
        mPreviewCallback = cb;
    }


    /**
     * @brief Get the preview callback from JNI to java
     */
    public interface IJNIPreviewCallback {
        /**
         * Receives frames posted by postByteArrayFromNative.
         */
        void onPreview(JNIBMMCamera camera, byte[] data, int size, int type, int height, int width, int format, long timestamp);

        /**
         * Receives frames posted by postByteBufferFromNative. The buffer's position and limit are
         * reset as soon as this returns.
         */
        void onPreview(JNIBMMCamera camera, ByteBuffer data, int size, int type, int height, int width, int format, long timestamp);
    }

    /**
     * @brief Get the event callback from JNI to java
     */
    public interface IJNIEventCallback {
        void onEvent(JNIBMMCamera camera, int msgType, int ext1, int ext2);
    }


    /******************************************************
     * JNI方法
     ******************************************************/
    /**
     * @brief  Set the surface and bind it with the JNI layer object
     */
    public native boolean nativeAddPreviewSurface(Surface surface, int surfaceId);

    /**
     * @brief delete the surface
     */
    public native boolean nativeRmPreviewSurface(Surface surface, int surfaceId);

    public native boolean nativeAddTexture(SurfaceTexture surface, int surfaceId);

    public native boolean nativeRmTexture(SurfaceTexture surface, int surfaceId);

    /**
     * @brief set Texture and bind it with the JNI layer object
     */
    public native boolean nativeSetTexture(SurfaceTexture surface, int surfaceId);

    /**
     * @brief set surface and bind it with the JNI layer object
     */
    public native boolean nativeSetPreviewSurface(Surface surface, int surfaceId);

    /**
     * @brief set camera preview size
     */
    public native boolean nativeSetPreviewSize(int width, int height);

    /**
     * @brief set camera preview fps
     */
    public native boolean nativeSetCameraFPS(int fps);

    /**
     * @brief Get CameraId from JNI layer
     */
    public native int nativeGetCameraId();

    /**
     * @brief Acquire preview width from the JNI layer
     */
    public native int nativeGetPreviewWidth();

    /**
     * @brief Acquire preview height from the JNI layer
     */
    public native int nativeGetPreviewHeight();

    /**
     * @brief open JNI layer camera
     */
    public native boolean nativeOpen(int camera_num);

    /**
     * @brief close JNI layer camera
     */
    public native boolean nativeClose();


    /**
     * @brief start camera preview
     */
    public native boolean nativeStartPreview();

    /**
     * @brief stop camera preview
     */
    public native boolean nativeStopPreview();

    /**
     * @brief Set the display orientation for the surface
     */
    public native boolean nativeSetDisplayOrientation(Surface surface, int orientation);

    /**
     * @brief Turn on JNI layer preview callback
     */
    public native boolean nativeEnablePreviewCallback(int mode);

    /**
     * @brief Close JNI layer preview callback
     */
    public native boolean nativeDisablePreviewCallback(int mode);

    /**
     * @brief Turn on JNI layer preview callback with buffer
     */
    public native boolean nativeEnablePreviewCallbackWithBuffer(int mode);

    /**
     * @brief Add a buffer for the JNI layer preview callback
     */
    public native boolean nativeAddPreviewCallbackBuffer(ByteBuffer buffer, int mode);

    /**
     * @brief Clear JNI layer preview callback buffers
     */
    public native boolean nativeClearPreviewCallbackBuffer(int mode);

    /**
     * @brief Get the log level from the JNI layer
     */
    public native int nativeGetLogLevel();

    /**
     * @brief Set the log level of the JNI layer
     */
    public native void nativeSetLogLevel(int level);

    /**
     * @brief Set mediacodec to JNI layer
     */
    public native boolean nativeSetMediaCodec(MediaCodec codec, int mode);

    public native boolean nativeSetMediaCodecFPS(MediaCodec codec, int fps);

    /**
     * @brief Get whether JNI layer is open
     */
    public native boolean nativeIsOpen();

    /**
     * @brief Get whether JNI layer preview
     */
    public native boolean nativeIsPreview();

    public native boolean nativeSetAlgMode(int mode);

}
/** @} */
