/*
 * Keeps one NormalCamera per camera id and forwards calls to a JNIBMMCamera native camera. There
 * are two registries, one for cameras opened plainly and one for cameras opened with a
 * WatermarkRender, so the same id can have a separate instance in each. The static open methods
 * run under mLockObj: each returns the registered instance, or builds one, opens it natively and
 * registers it only if that succeeds. Frames and events from the native camera reach the two inner
 * JNI callbacks, which look up the registered instance by id and pass it to the client's
 * callbacks. Most instance methods pass VIEW_DEFAULT to the native layer and return false or -1
 * once close() has nulled mNativeCamera.
 */
package android.hardware;

import android.graphics.SurfaceTexture;
import android.hardware.watermark.WatermarkRender;
import android.media.MediaCodec;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Normal camera.
 */
public class NormalCamera {
    /**
     * PreviewCallback.
     */
    public interface IPreviewCallback {
        /**
         * camera is null when the id reported by the native camera isn't found in the map this
         * camera was opened into; on the ByteBuffer path data is the buffer's whole backing array,
         * so its length can exceed one frame and width and height must be used to read it.
         */
        void onPreview(NormalCamera camera, byte[] data, int width, int height, int interlace, int channelnum,
                long timestamp);
    }

    /**
     * EventCallback.
     */
    public interface IEventCallback {
        /**
         * camera is null under the same lookup rule as preview frames; msgid is compared against
         * AVMCameraEvent values such as EVT_TYPE_FRAME_UPDATE.
         */
        void onEvent(NormalCamera camera, int msgid, int arg1, int arg2);
    }

    /**
     * DEFAULT view.
     */
    private static final int VIEW_DEFAULT = 0;

    /**
     * Together with SINGLE_PREVIEW_HEIGHT this only sizes the callback buffer: 1280 * 720 * 6 =
     * 5,529,600 bytes; it does not change the preview size set through setPreviewSize.
     */
    private static final int SINGLE_PREVIEW_WIDTH = 1280;

    private static final int SINGLE_PREVIEW_HEIGHT = 720;

    private static String TAG = "NormalCamera";

    /**
     * Makes the lookup, create, native open and put in open, and the removals in close, one step,
     * so two threads opening one id cannot register two instances; the maps are concurrent so
     * callbacks can read them without this lock.
     */
    private static Object mLockObj = new Object();

    /**
     * Cameras opened without a render, keyed by the id as a decimal string, for example id 3 under
     * "3".
     */
    private static Map<String, NormalCamera> mCameras = new ConcurrentHashMap<String, NormalCamera>();

    /**
     * Set to -1 by close(), so getCameraId() on a closed camera returns -1.
     */
    private int mCameraId = -1;

    /**
     * Cameras opened with a render; it can hold a different instance for an id that is also in
     * mCameras.
     */
    private static Map<String, NormalCamera> mCameraRenders = new ConcurrentHashMap<String, NormalCamera>();

    /**
     * Non-null selects mCameraRenders instead of mCameras in getOpenedCamera.
     */
    private Object mRender = null;

    /**
     * Allocated on the first enablePreviewCallback and kept after disablePreviewCallback, so a
     * later enable registers the same buffer again.
     */
    private ByteBuffer mByteBuffer;

    /**
     * Null after close(), which makes the guarded methods return false or -1.
     */
    private JNIBMMCamera mNativeCamera;

    /**
     * Read by the JNI preview callback on each frame; while it is null, frames are dropped.
     */
    IPreviewCallback mPreviewCallback;

    /**
     * Read by the JNI event callback; while it is null, events are only logged.
     */
    IEventCallback mEventCallback;

    /**
     * Resolves the camera in the map this camera was opened into, so frames from a camera opened
     * with a render reach the client with that camera.
     */
    private JNIBMMCamera.IJNIPreviewCallback mJNIPreviewCallback =
            new JNIBMMCamera.IJNIPreviewCallback() {
                @Override
                public void onPreview(JNIBMMCamera jniCamera, byte[] data, int width, int height,
                        int interlace, int channelNum, int bufferId, long timestamp) {
                    // Read once, so a concurrent setPreviewCallback(null) cannot clear it between
                    // the null check and the call.
                    IPreviewCallback previewCallback = mPreviewCallback;
                    // Without a client callback the id lookup is skipped entirely.
                    if (null != previewCallback) {
                        if (null != jniCamera) {
                            int cameraId = jniCamera.nativeGetCameraId();
                            NormalCamera localCamera = getOpenedCamera(cameraId);
                            if (null != localCamera) {
                                previewCallback.onPreview(localCamera, data, width, height,
                                        interlace, channelNum, timestamp);
                            } else {
                                previewCallback.onPreview(null /* camera */, data, width, height,
                                        interlace, channelNum, timestamp);
                            }
                        } else {
                            previewCallback.onPreview(null /* camera */, data, width, height,
                                    interlace, channelNum, timestamp);
                        }
                    }
                }

                @Override
                public void onPreview(JNIBMMCamera jniCamera, ByteBuffer byteBuffer, int width,
                        int height, int interlace, int channelNum, int bufferId, long timestamp) {

                    // Unlike the byte[] variant this reads the field directly; the byte[] variant
                    // it calls reads it again and checks for null.
                    if (null != mPreviewCallback) {
                        byte[] data;
                        // With a nonzero offset the bytes from the offset to the end are moved
                        // down to index 0 in place; for offset 16 and a 100-byte array, 84 bytes
                        // land at 0 to 83 and the last 16 keep their old contents.
                        if (byteBuffer.arrayOffset() > 0) {
                            data = byteBuffer.array();
                            // Move the buffer content to the start of the backing array
                            System.arraycopy(data, byteBuffer.arrayOffset(), data, 0,
                                    data.length - byteBuffer.arrayOffset());
                        } else {
                            data = byteBuffer.array();
                        }
                        // A null array or one shorter than channelNum is logged and dropped;
                        // either way the buffer is cleared before returning.
                        if (data != null && (data.length >= channelNum)) {
                            // bufferId is passed to the byte[] variant but never reaches the
                            // client callback.
                            onPreview(jniCamera, data, width, height, interlace, channelNum, bufferId,
                                    timestamp);
                            // clear() resets position and limit so the buffer can be filled again;
                            // it does not zero the bytes.
                            byteBuffer.clear();
                            return;
                        } else {
                            BYDLog.e(TAG, "onPreview: the bytebuffer is err.");
                            byteBuffer.clear();
                            return;
                        }
                    }
                }
            };

    JNIBMMCamera.IJNIEventCallback mJNIEventCallback = new JNIBMMCamera.IJNIEventCallback() {
        @Override
        public void onEvent(JNIBMMCamera jniCamera, int msgid, int arg1, int arg2) {
            // Read once so one value is checked and used for the whole event.
            IEventCallback eventCallback = mEventCallback;
            // Frame updates are not logged
            if (msgid != AVMCameraEvent.EVT_TYPE_FRAME_UPDATE) {
                BYDLog.d(TAG, "NormalCamera: onEvent:E, type is " + msgid);
            }
            if (null != eventCallback) {
                // As with preview frames, the camera passed on is null when the id is not found in
                // the map this camera was opened into.
                if (null != jniCamera) {
                    int cameraId = jniCamera.nativeGetCameraId();
                    if (msgid != AVMCameraEvent.EVT_TYPE_FRAME_UPDATE) {
                        BYDLog.d(TAG, "NormalCamera: onEvent: camId is " + cameraId);
                    }
                    NormalCamera localCamera = getOpenedCamera(cameraId);
                    if (msgid != AVMCameraEvent.EVT_TYPE_FRAME_UPDATE) {
                        BYDLog.d(TAG, "NormalCamera: onEvent: localCamera is " + localCamera);
                    }
                    if ((null != localCamera)) {
                        eventCallback.onEvent(localCamera, msgid, arg1, arg2);
                    } else {
                        eventCallback.onEvent(null /* camera */, msgid, arg1, arg2);
                    }
                } else {
                    eventCallback.onEvent(null /* camera */, msgid, arg1, arg2);
                }
            }
            if (msgid != AVMCameraEvent.EVT_TYPE_FRAME_UPDATE) {
                BYDLog.d(TAG, "NormalCamera: onEvent:X, type is " + msgid);
            }
        }
    };

    /**
     * The JNI callbacks are attached here, before the static open calls nativeOpen, so nothing the
     * native camera reports after opening is missed.
     */
    private NormalCamera(int cameraid) {
        BYDLog.d(TAG, "NormalCamera: camera id is " + cameraid);
        mCameraId = cameraid;
        mRender = null;
        mNativeCamera = new JNIBMMCamera(cameraid);
        mNativeCamera.setPreviewCallback(mJNIPreviewCallback);
        mNativeCamera.setEventCallback(mJNIEventCallback);
    }

    /**
     * Hands the render's native handle to the native camera; the render is also kept in mRender,
     * which routes lookups to mCameraRenders.
     */
    private NormalCamera(int cameraid, WatermarkRender render) {
        BYDLog.d(TAG, "NormalCamera: camera id is " + cameraid);
        mCameraId = cameraid;
        mRender = render;
        mNativeCamera = new JNIBMMCamera(cameraid, render.getNative());
        mNativeCamera.setPreviewCallback(mJNIPreviewCallback);
        mNativeCamera.setEventCallback(mJNIEventCallback);
    }

    /**
     * Backs enablePreviewCallback; returns false once closed.
     */
    private boolean enablePreviewCallbackWithBuffer() {
        if (null != mNativeCamera) {
            ByteBuffer buffer = mByteBuffer;
            // Allocates the direct buffer only on first use; later calls reuse it.
            if (null == buffer) {
                buffer = ByteBuffer
                        .allocateDirect(SINGLE_PREVIEW_WIDTH * SINGLE_PREVIEW_HEIGHT * 6);
            }
            mByteBuffer = buffer;
            // The buffer is registered for VIEW_DEFAULT before delivery is enabled; the result of
            // the add is ignored and only the enable result is returned.
            mNativeCamera.nativeAddPreviewCallbackBuffer(mByteBuffer,
                    VIEW_DEFAULT);
            return mNativeCamera
                    .nativeEnablePreviewCallbackWithBuffer(VIEW_DEFAULT);
        }
        return false;
    }

    /**
     * Looks only in mCameras, so a camera opened with a render returns null here.
     */
    public static NormalCamera getLocalCamera(int cameraId) {
        String cameraKey = String.valueOf(cameraId);
        if (mCameras.containsKey(cameraKey)) {
            return mCameras.get(cameraKey);
        }
        return null;
    }

    /** Reads the map this camera was opened into: the plain one, or the render one. */
    private NormalCamera getOpenedCamera(int id) {
        // For example, a render camera reporting id 3 is resolved through mCameraRenders.get("3").
        return (mRender == null ? mCameras : mCameraRenders).get(String.valueOf(id));
    }

    /**
     * Callers opening the same id share one instance; an invalid id or a failed native open
     * returns null and registers nothing.
     */
    public static NormalCamera open(int cameraid) {
        BYDLog.d(TAG, "open: camera id is " + cameraid);
        synchronized (mLockObj) {
            String cameraKey = String.valueOf(cameraid);
            NormalCamera currentCamera = mCameras.get(cameraKey);
            BYDLog.d(TAG, "open: find camera " + currentCamera);
            if (null != currentCamera) {
                BYDLog.d(TAG, "open:return camera " + currentCamera);
                return currentCamera;
            }
            if (BmmCameraInfo.isValidCamera(cameraid)) {
                currentCamera = new NormalCamera(cameraid);
                BYDLog.d(TAG, "open: new camera " + currentCamera);
                if (currentCamera.open()) {
                    mCameras.put(cameraKey, currentCamera);
                    BYDLog.d(TAG, "open:return camera " + currentCamera);
                    return currentCamera;
                }
            }
            BYDLog.d(TAG, "open:return camera null");
            return null;
        }
    }

    /**
     * Keyed by id alone, so a second call with a different render returns the instance bound to
     * the first render.
     */
    public static NormalCamera open(int cameraid, WatermarkRender render) {
        BYDLog.d(TAG, "open: camera id is " + cameraid + ", render is " + render);
        synchronized (mLockObj) {
            String cameraKey = String.valueOf(cameraid);
            NormalCamera currentCamera = mCameraRenders.get(cameraKey);
            BYDLog.d(TAG, "open: find camera " + currentCamera);
            if (null != currentCamera) {
                BYDLog.d(TAG, "open:return camera " + currentCamera);
                return currentCamera;
            }
            if (BmmCameraInfo.isValidCamera(cameraid)) {
                currentCamera = new NormalCamera(cameraid, render);
                BYDLog.d(TAG, "open: new camera " + currentCamera);
                if (currentCamera.open()) {
                    mCameraRenders.put(cameraKey, currentCamera);
                    BYDLog.d(TAG, "open:return camera " + currentCamera);
                    return currentCamera;
                }
            }
            BYDLog.d(TAG, "open:return camera null");
            return null;
        }
    }

    public boolean addPreviewSurface(Surface surface) {
        if (null != mNativeCamera) {
            return mNativeCamera
                    .nativeAddPreviewSurface(surface, VIEW_DEFAULT);
        }
        return false;
    }

    public boolean addTexture(SurfaceTexture surfaceTexture) {
        if (null != mNativeCamera) {
            return mNativeCamera
                    .nativeAddTexture(surfaceTexture, VIEW_DEFAULT);
        }
        return false;
    }

    /**
     * Removes this instance's own entry only, so another instance opened with the same id the
     * other way stays registered. Preview is stopped before the callbacks are detached and the
     * native camera is closed. Afterwards mNativeCamera is null and mCameraId is -1.
     */
    public void close() {
        synchronized (mLockObj) {
            String cameraKey = String.valueOf(mCameraId);
            BYDLog.d(TAG, "close: key is " + cameraKey);
            // Compared by identity so only this instance's entry is removed.
            if (mCameras.get(cameraKey) == this) {
                BYDLog.d(TAG, "close: find key " + cameraKey);
                NormalCamera camera = mCameras.remove(cameraKey);
                BYDLog.d(TAG, "close: remove value " + camera);
            }
            if (mCameraRenders.get(cameraKey) == this) {
                BYDLog.d(TAG, "close: find key " + cameraKey);
                NormalCamera normalCamera = mCameraRenders.remove(cameraKey);
                BYDLog.d(TAG, "close: remove value " + normalCamera);
            }
            if (null != mNativeCamera) {
                // Preview is stopped only if running, before callbacks are detached.
                if (mNativeCamera.nativeIsPreview()) {
                    mNativeCamera.nativeStopPreview();
                }
                mNativeCamera.setPreviewCallback(null);
                mNativeCamera.setEventCallback(null);
                mNativeCamera.nativeClose();
                mNativeCamera = null;
            }
            mCameraId = -1;
        }
    }

    public boolean disablePreviewCallback() {
        if (null != mNativeCamera) {
            // Native buffers are cleared before delivery is disabled; the Java mByteBuffer is
            // kept.
            mNativeCamera
                    .nativeClearPreviewCallbackBuffer(VIEW_DEFAULT);
            return mNativeCamera
                    .nativeDisablePreviewCallback(VIEW_DEFAULT);
        }
        return false;
    }

    public boolean enablePreviewCallback() {
        // Preview delivery always goes through the buffered path.
        return enablePreviewCallbackWithBuffer();
    }

    public int getCameraId() {
        return mCameraId;
    }

    public int getLogLevel() {
        return mNativeCamera.nativeGetLogLevel();
    }

    public int getPreviewHeight() {
        if (null != mNativeCamera) {
            return mNativeCamera.nativeGetPreviewHeight();
        }
        // Returns -1 once closed; the same holds for getPreviewWidth.
        return -1;
    }

    public int getPreviewWidth() {
        if (null != mNativeCamera) {
            return mNativeCamera.nativeGetPreviewWidth();
        }
        return -1;
    }

    public boolean isOpen() {
        // Returns false after close without asking the native layer.
        if (null != mNativeCamera) {
            return mNativeCamera.nativeIsOpen();
        }
        return false;
    }

    public boolean isPreview() {
        if (null != mNativeCamera) {
            return mNativeCamera.nativeIsPreview();
        }
        return false;
    }

    public boolean rmPreviewSurface(Surface surface) {
        if (null != mNativeCamera) {
            return mNativeCamera
                    .nativeRmPreviewSurface(surface, VIEW_DEFAULT);
        }
        return false;
    }

    public boolean rmTexture(SurfaceTexture surfaceTexture) {
        if (null != mNativeCamera) {
            return mNativeCamera
                    .nativeRmTexture(surfaceTexture, VIEW_DEFAULT);
        }
        return false;
    }

    public boolean setAlgMode(int mode) {
        BYDLog.d(TAG, "zam set alg mode: mode = " + mode);
        if (null != mNativeCamera) {
            return mNativeCamera.nativeSetAlgMode(mode);
        }
        return false;
    }

    public boolean setCameraFps(int fps) {
        if (null != mNativeCamera) {
            return mNativeCamera.nativeSetCameraFPS(fps);
        }
        return false;
    }

    public boolean setDisplayOrientation(Surface surface, int orientation) {
        if (null != mNativeCamera) {
            // Orientation is set per surface, so each surface needs its own call.
            return mNativeCamera.nativeSetDisplayOrientation(surface, orientation);
        }
        return false;
    }

    public void setEventCallback(IEventCallback callback) {
        // Only stores the callback; the next native event reads it, with no native call made.
        mEventCallback = callback;
    }

    public void setLogLevel(int level) {
        mNativeCamera.nativeSetLogLevel(level);
    }

    public boolean setMediaCodec(MediaCodec codec) {
        if (null != mNativeCamera) {
            return mNativeCamera
                    .nativeSetMediaCodec(codec, VIEW_DEFAULT);
        }
        return false;
    }

    /**
     * The frame rate is given for the codec passed in, not for a view.
     */
    public boolean setMediaCodecFps(MediaCodec codec, int fps) {
        if (null != mNativeCamera) {
            return mNativeCamera.nativeSetMediaCodecFPS(codec, fps);
        }
        return false;
    }

    public void setPreviewCallback(IPreviewCallback callback) {
        // Only stores the callback; setting null makes the JNI callback drop frames from the next
        // one on.
        mPreviewCallback = callback;
    }

    public boolean setPreviewSize(int width, int height) {
        if (null != mNativeCamera) {
            return mNativeCamera.nativeSetPreviewSize(width, height);
        }
        return false;
    }

    public boolean setPreviewSurface(Surface surface) {
        if (null != mNativeCamera) {
            return mNativeCamera
                    .nativeSetPreviewSurface(surface, VIEW_DEFAULT);
        }
        return false;
    }

    public boolean setTexture(SurfaceTexture surfaceTexture) {
        if (null != mNativeCamera) {
            return mNativeCamera
                    .nativeSetTexture(surfaceTexture, VIEW_DEFAULT);
        }
        return false;
    }

    public boolean startPreview() {
        if (null != mNativeCamera) {
            return mNativeCamera.nativeStartPreview();
        }
        return false;
    }

    public boolean stopPreview() {
        if (null != mNativeCamera) {
            return mNativeCamera.nativeStopPreview();
        }
        return false;
    }

    /**
     * Called only by the static open methods after construction; its result decides whether the
     * instance is registered.
     */
    private boolean open() {
        if (null != mNativeCamera) {
            return mNativeCamera.nativeOpen(mCameraId);
        }
        return false;
    }
}
