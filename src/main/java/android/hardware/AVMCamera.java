/*
 * Wraps a native camera object behind a Java API and keeps at most one cached instance per camera
 * id in each of two static maps: one for cameras opened plainly and one for cameras opened with a
 * watermark render. The static open methods run under a shared lock. Each returns the cached
 * instance if there is one; otherwise it checks the id, builds an instance (which creates the
 * native camera and registers two JNI callbacks), opens it natively and caches it. Close undoes
 * both steps under the same lock. Most instance methods forward to the native camera and return
 * false or -1 once close has cleared it. Preview frames and events come back through the JNI
 * callbacks, which map the native camera id back to the cached instance before calling the user's
 * callback. A layout is chosen either by a type constant or by four channel numbers packed into a
 * four-digit index.
 */
package android.hardware;

import android.graphics.SurfaceTexture;
import android.hardware.watermark.WatermarkRender;
import android.media.MediaCodec;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AVMCamera {
    //the following view define the layout of 1-set.
    public static final int VIEW_CHANNEL_1 = 1;
    public static final int VIEW_CHANNEL_2 = 2;
    public static final int VIEW_CHANNEL_3 = 3;
    public static final int VIEW_CHANNEL_4 = 4;
    public static final int VIEW_DECUSSATION = 5;
    public static final int VIEW_DECUSSATION_HFLIP = 6;
    public static final int VIEW_DECUSSATION_VFLIP = 7;
    //post line layout
    public static final int VIEW_1_2_H = 8;
    /**
     * Line layouts come in four blocks of six: H is 8 to 13, V is 14 to 19, HF is 20 to 25 and VF
     * is 26 to 31. Each block is ordered 1_2, 1_3, 1_4, 2_3, 2_4, 3_4, so VIEW_2_4_V is 14 + 4 =
     * 18.
     */
    public static final int VIEW_1_2_V = 14;
    public static final int VIEW_2_3_H = 11;
    public static final int VIEW_2_3_V = 17;
    public static final int VIEW_3_4_H = 13;
    public static final int VIEW_3_4_V = 19;
    public static final int VIEW_1_4_H = 10;
    public static final int VIEW_1_4_V = 16;
    public static final int VIEW_2_4_H = 12;
    public static final int VIEW_2_4_V = 18;
    public static final int VIEW_1_3_H = 9;
    public static final int VIEW_1_3_V = 15;
    public static final int VIEW_1_2_HF = 20;
    public static final int VIEW_1_2_VF = 26;
    public static final int VIEW_2_3_HF = 23;
    public static final int VIEW_2_3_VF = 29;
    public static final int VIEW_3_4_HF = 25;
    public static final int VIEW_3_4_VF = 31;
    public static final int VIEW_1_4_HF = 22;
    public static final int VIEW_1_4_VF = 28;
    public static final int VIEW_2_4_HF = 24;
    public static final int VIEW_2_4_VF = 30;
    public static final int VIEW_1_3_HF = 21;
    public static final int VIEW_1_3_VF = 27;
    //type 1 layout: decussation.
    public static final int VIEW_TYPE_DECUSSATION = 1;
    /**
     * Each of the 24 values reads as its own channel order, one for every permutation of 1 to 4.
     * Each equals what composeViewIndex returns for those four digits, and isValidView accepts
     * exactly these orders.
     */
    public static final int VIEW_DECUSSATION_1234 = 1234;
    public static final int VIEW_DECUSSATION_1243 = 1243;
    public static final int VIEW_DECUSSATION_1324 = 1324;
    public static final int VIEW_DECUSSATION_1342 = 1342;
    public static final int VIEW_DECUSSATION_1423 = 1423;
    public static final int VIEW_DECUSSATION_1432 = 1432;
    public static final int VIEW_DECUSSATION_2134 = 2134;
    public static final int VIEW_DECUSSATION_2143 = 2143;
    public static final int VIEW_DECUSSATION_2314 = 2314;
    public static final int VIEW_DECUSSATION_2341 = 2341;
    public static final int VIEW_DECUSSATION_2413 = 2413;
    public static final int VIEW_DECUSSATION_2431 = 2431;
    public static final int VIEW_DECUSSATION_3124 = 3124;
    public static final int VIEW_DECUSSATION_3142 = 3142;
    public static final int VIEW_DECUSSATION_3214 = 3214;
    public static final int VIEW_DECUSSATION_3241 = 3241;
    public static final int VIEW_DECUSSATION_3412 = 3412;
    public static final int VIEW_DECUSSATION_3421 = 3421;
    public static final int VIEW_DECUSSATION_4123 = 4123;
    public static final int VIEW_DECUSSATION_4132 = 4132;
    public static final int VIEW_DECUSSATION_4213 = 4213;
    public static final int VIEW_DECUSSATION_4231 = 4231;
    public static final int VIEW_DECUSSATION_4312 = 4312;
    public static final int VIEW_DECUSSATION_4321 = 4321;
    //type 0 layout: vertical line and horizontal line. The default.
    public static final int VIEW_TYPE_LINE = 0;
    public static final int VIEW_DEFAULT= 0;
    public static final int VIEW_MIN = 0;
    /**
     * VIEW_MAX is 31, the top of the line blocks, so the four-digit decussation indices lie
     * outside the VIEW_MIN to VIEW_MAX range.
     */
    public static final int VIEW_MAX = VIEW_3_4_VF;

    /**
     * Set in both constructors and cleared only by close. The null checks on it are what make the
     * forwarding methods return false or -1 after close.
     */
    private JNIBMMCamera mNativeCamera;
    private static String TAG = "AVMCamera";
    /**
     * Holds the constructor's id until close resets it to -1. As a decimal string it is also the
     * key this instance is cached under.
     */
    private int mCameraId = -1;

    /**
     * Static, so it guards both maps across all instances; open and close hold it while they read
     * or change them. The maps are concurrent, so the native callback threads read them without it.
     */
    private static Object mLockObj = new Object();
    /**
     * Keyed by String.valueOf(id), for example "3" for id 3. Holds cameras opened without a
     * render.
     */
    private static Map<String, AVMCamera> mCameras = new ConcurrentHashMap<String, AVMCamera>();
    /**
     * Uses the same keys, for cameras opened through open(id, render). One id can have an entry in
     * each map at once, each a separate instance with its own native camera.
     */
    private static Map<String, AVMCamera> mCameraRenders = new ConcurrentHashMap<String, AVMCamera>();

    /**
     * Non-null only when the instance was built with a render. getOpenedCamera uses it to choose
     * which map the callbacks search.
     */
    private Object mRender;

    /**
     * The camera argument is null when the native camera is null or its id is no longer in the map
     * this instance was opened into.
     */
    public interface IEventCallback {
        public void onEvent(AVMCamera camera, int event, int ext, int ret);
    }

    /**
     * Read once per event by the JNI event callback, so a new value or null takes effect on the
     * next event.
     */
    IEventCallback mEventCallback;

    public interface IPreviewCallback {
        public void onPreview(AVMCamera camera, byte[] data, int width, int height, int SN, int ptsHigh, int ptsLow, long flag);
    }

    IPreviewCallback mPreviewCallback;

    /**
     * Receives frames from the native layer, resolves the cached AVMCamera for the frame's camera
     * id and passes everything else through unchanged.
     */
    private JNIBMMCamera.IJNIPreviewCallback mJNIPreviewCallback =
            new JNIBMMCamera.IJNIPreviewCallback() {
        @Override
        public void onPreview(JNIBMMCamera nativeCamera, byte[] data, int width, int height,
                              int SN, int ptsHigh, int ptsLow, long flag) {
            // Reading the field once into a local means a concurrent setPreviewCallback(null)
            // between the check and the call cannot cause a NullPointerException.
            IPreviewCallback callback = mPreviewCallback;
            if (callback != null) {
                if (nativeCamera != null) {
                    int camId = nativeCamera.nativeGetCameraId();
                    // The map this camera was opened into is searched, so a camera opened with a
                    // render is reported as itself, not as a plain camera of the same id.
                    AVMCamera camera = getOpenedCamera(camId);
                    if (camera != null) {
                        callback.onPreview(camera, data, width, height, SN, ptsHigh, ptsLow, flag);
                    } else {
                        // The camera is reported as null when its id has no entry in that map, as
                        // after close has removed it.
                        callback.onPreview(null, data, width, height, SN, ptsHigh, ptsLow, flag);
                    }
                } else {
                    callback.onPreview(null, data, width, height, SN, ptsHigh, ptsLow, flag);
                }
            }
        }

        @Override
        public void onPreview(JNIBMMCamera nativeCamera, ByteBuffer byteBuffer, int width, int height, int SN, int ptsHigh, int ptsLow, long flag) {
            // Unwraps the buffer to its backing array and forwards it to the byte[] overload
            // above. A null array, or one shorter than ptsHigh, is logged and the frame is
            // dropped.
            if (mPreviewCallback != null) {
                // The do/while(false) lets break skip the forward yet still reach the clear below.
                // The clear runs for every frame, resetting position and limit for the next fill.
                do {
                    byte[] data = byteBuffer.array();
                    if (data == null) {
                        BYDLog.e(TAG, "onPreview: the bytebuffer is err.");
                        break;
                    }
                    if (data.length < ptsHigh) {
                        BYDLog.e(TAG, "onPreview: the bytebuffer is err.");
                        break;
                    }
                    onPreview(nativeCamera, data, width, height, SN, ptsHigh, ptsLow, flag);
                } while (false);
                // clear the position.
                ((Buffer)byteBuffer).clear();
            }
        }
    };

    /**
     * Resolves the cached camera in the same way as the preview path, logging each step. Events
     * arrive with a null camera when the native camera is null or the id is no longer cached.
     */
    JNIBMMCamera.IJNIEventCallback mJNIEventCallback =
            new JNIBMMCamera.IJNIEventCallback() {
        @Override
        public void onEvent(JNIBMMCamera nativeCamera, int event, int ext, int ret) {
            IEventCallback callback = mEventCallback;
            BYDLog.v(TAG, "AVMCamera: onEvent:E, type is " + event);
            if (callback != null) {
                if (nativeCamera != null) {
                    int camId = nativeCamera.nativeGetCameraId();
                    BYDLog.v(TAG, "AVMCamera: onEvent: camId is " + camId);
                    AVMCamera camera = getOpenedCamera(camId);
                    BYDLog.v(TAG, "AVMCamera: onEvent: localCamera is " + camera);
                    if (camera != null) {
                        callback.onEvent(camera, event, ext, ret);
                    } else {
                        callback.onEvent(null, event, ext, ret);
                    }
                } else {
                    callback.onEvent(null, event, ext, ret);
                }
            }
            BYDLog.v(TAG, "AVMCamera: onEvent:X, type is " + event);
        }
    };

    /**
     * Creates the native camera for the id and registers both JNI callbacks. The device itself is
     * opened only later, by open(), from the static factory.
     */
    private AVMCamera(int id) {
        BYDLog.d(TAG, "AVMCamera: camera id is " + id);
        mCameraId = id;
        mRender = null;
        mNativeCamera = new JNIBMMCamera(id);
        mNativeCamera.setPreviewCallback(mJNIPreviewCallback);
        mNativeCamera.setEventCallback(mJNIEventCallback);
    }

    /**
     * render.getNative() is called here, so render must be non-null. The non-null mRender then
     * makes getOpenedCamera and close treat this instance as a render camera.
     */
    private AVMCamera(int id, WatermarkRender render) {
        BYDLog.d(TAG, "AVMCamera: camera id is " + id);
        mCameraId = id;
        mRender = render;
        mNativeCamera = new JNIBMMCamera(id, render.getNative());
        mNativeCamera.setPreviewCallback(mJNIPreviewCallback);
        mNativeCamera.setEventCallback(mJNIEventCallback);
    }

    /**
     * Packs four channel numbers into a decimal index, one digit each: (2, 4, 1, 3) gives 2000 +
     * 400 + 10 + 3 = 2413, which is VIEW_DECUSSATION_2413. Every caller runs isValidView first, so
     * only single digits from 1 to 4 reach it.
     */
    private int composeViewIndex(int view1, int view2, int view3, int view4) {
        int viewIndex = view1 * 1000 + view2 * 100 + view3 * 10 + view4;
        BYDLog.d(TAG, "composeViewIndex:intex = " + viewIndex);
        return viewIndex;
    }
    /**
     * Accepts only a permutation of 1 to 4: each value must be in range and all six pairs must
     * differ. For example, (0, 1, 2, 3) fails the range test and (1, 2, 2, 4) fails on view2 ==
     * view3.
     */
    private boolean isValidView(int view1, int view2, int view3, int view4) {
        if ((view1 > 4 || view1 < 1)
                || (view2 > 4 || view2 < 1)
                || (view3 > 4 || view3 < 1)
                || (view4 > 4 || view4 < 1)) {
            return false;
        }
        if (view1 == view2 || view1 == view3 || view1 == view4) {
            return false;
        }
        if (view2 == view3) {
            return false;
        }
        if (view2 == view4) {
            return false;
        }
        if (view3 == view4) {
            return false;
        }
        return true;
    }

    public int getCameraId() {
        return mCameraId;
    }

    /**
     * Returns -1 after close; otherwise it returns the native camera's value.
     */
    public int getPreviewHeight() {
        if (mNativeCamera != null) {
            return mNativeCamera.nativeGetPreviewHeight();
        }
        return -1;
    }

    public int getPreviewWidth() {
        if (mNativeCamera != null) {
            return mNativeCamera.nativeGetPreviewWidth();
        }
        return -1;
    }

    /**
     * Stored without locking. The JNI callbacks read the field on each delivery, so a change
     * applies from the next event or frame, and null stops delivery.
     */
    public void setEventCallback(IEventCallback callback) {
        mEventCallback = callback;
    }

    public void setPreviewCallback(IPreviewCallback callback) {
        mPreviewCallback = callback;
    }

    /**
     * The type goes to the native layer unchecked here, unlike enablePreviewCallback, which
     * rejects unknown types first.
     */
    public boolean addTexture(SurfaceTexture texture, int type) {
        boolean ret = false;
        if (mNativeCamera != null) {
            ret = mNativeCamera.nativeAddTexture(texture, type);
        }
        return ret;
    }

    public boolean rmTexture(SurfaceTexture texture, int type) {
        boolean ret = false;
        if (mNativeCamera != null) {
            ret = mNativeCamera.nativeRmTexture(texture, type);
        }
        return ret;
    }

    public boolean setTexture(SurfaceTexture texture, int type) {
        boolean ret = false;
        if (mNativeCamera != null) {
            ret = mNativeCamera.nativeSetTexture(texture, type);
        }
        return ret;
    }

    /**
     * An invalid channel order returns false without reaching the native layer. Otherwise the
     * packed index, such as 1324 for (1, 3, 2, 4), is passed as the type.
     */
    public boolean setTexture(SurfaceTexture texture, int rs, int view1,
                              int view2, int view3, int view4) {
        if (isValidView(view1, view2, view3, view4)) {
           int viewIndex = composeViewIndex(view1, view2, view3, view4);
           boolean ret = false;
           if (mNativeCamera != null) {
               ret = mNativeCamera.nativeSetTexture(texture, viewIndex);
           }
           return ret;
        }
        return false;
    }

    /**
     * Forwards the surface and type unchanged; returns false after close.
     */
    public boolean addPreviewSurface(Surface surface, int type) {
        boolean ret = false;
        if (mNativeCamera != null) {
            ret = mNativeCamera.nativeAddPreviewSurface(surface, type);
        }
        return ret;
    }

    public boolean rmPreviewSurface(Surface surface, int type) {
        boolean ret = false;
        if (mNativeCamera != null) {
            ret = mNativeCamera.nativeRmPreviewSurface(surface, type);
        }
        return ret;
    }

    public boolean setPreviewSurface(Surface surface, int type) {
        boolean ret = false;
        if (mNativeCamera != null) {
            ret = mNativeCamera.nativeSetPreviewSurface(surface, type);
        }
        return ret;
    }

    /**
     * Same validation and packing as the six-argument setTexture, applied to a Surface instead of
     * a SurfaceTexture.
     */
    public boolean setPreviewSurface(Surface surface, int rs, int view1,
                                     int view2, int view3, int view4) {
        if (isValidView(view1, view2, view3, view4)) {
            int viewIndex = composeViewIndex(view1, view2, view3, view4);
            boolean ret = false;
            if (mNativeCamera != null) {
                ret = mNativeCamera.nativeSetPreviewSurface(surface, viewIndex);
            }
            return ret;
        }
        return false;
    }

    /**
     * Returns false after close; otherwise it returns whatever the native layer reports for this
     * surface.
     */
    public boolean setDisplayOrientation(Surface surface, int orientation) {
        boolean ret = false;
        if (mNativeCamera != null) {
            ret = mNativeCamera.nativeSetDisplayOrientation(surface, orientation);
        }
        return ret;
    }

    /**
     * Validates the type, makes sure the shared direct buffer exists, registers it with the native
     * layer for that type and then enables callbacks for the type. The frames come back through
     * mJNIPreviewCallback.
     */
    private boolean enablePreviewCallbackWithBuffer(int type) {
        ByteBuffer byteBuffer = mByteBuffer;
        // The accepted types are 0, every single and line layout from 1 to 31, and the 24
        // decussation indices. Anything else is logged and rejected before any buffer is
        // allocated.
        switch (type) {
            case VIEW_DEFAULT:
            case VIEW_CHANNEL_1:case VIEW_CHANNEL_2:case VIEW_CHANNEL_3:case VIEW_CHANNEL_4:
            case VIEW_DECUSSATION:case VIEW_DECUSSATION_HFLIP:case VIEW_DECUSSATION_VFLIP:
            case VIEW_1_2_H:case VIEW_2_3_H:case VIEW_3_4_H:case VIEW_1_4_H:case VIEW_2_4_H:
            case VIEW_1_3_H:case VIEW_1_2_V:case VIEW_2_3_V:case VIEW_3_4_V:case VIEW_1_4_V:
            case VIEW_2_4_V:case VIEW_1_3_V:case VIEW_1_2_HF:case VIEW_2_3_HF:case VIEW_3_4_HF:
            case VIEW_1_4_HF:case VIEW_2_4_HF:case VIEW_1_3_HF:case VIEW_1_2_VF:case VIEW_2_3_VF:
            case VIEW_3_4_VF:case VIEW_1_4_VF:case VIEW_2_4_VF:case VIEW_1_3_VF:
            case VIEW_DECUSSATION_1234:case VIEW_DECUSSATION_1243:case VIEW_DECUSSATION_1324:
            case VIEW_DECUSSATION_1342:case VIEW_DECUSSATION_1423:case VIEW_DECUSSATION_1432:
            case VIEW_DECUSSATION_2134:case VIEW_DECUSSATION_2143:case VIEW_DECUSSATION_2314:
            case VIEW_DECUSSATION_2341:case VIEW_DECUSSATION_2413:case VIEW_DECUSSATION_2431:
            case VIEW_DECUSSATION_3124:case VIEW_DECUSSATION_3142:case VIEW_DECUSSATION_3214:
            case VIEW_DECUSSATION_3241:case VIEW_DECUSSATION_3412:case VIEW_DECUSSATION_3421:
            case VIEW_DECUSSATION_4123:case VIEW_DECUSSATION_4132:case VIEW_DECUSSATION_4213:
            case VIEW_DECUSSATION_4231:case VIEW_DECUSSATION_4312:case VIEW_DECUSSATION_4321:
                break;
            default:
                BYDLog.e(TAG, "enablePreviewCallbackWithBuffer: index[" + type + "] is err");
                return false;
        }
        // The buffer is allocated on the first valid call and kept in mByteBuffer, so later calls
        // for other types register the same buffer. Its size works out to 7,372,800 bytes.
        if (byteBuffer == null) {
            // size is 4 * w * h * (12/8).
            byteBuffer = ByteBuffer.allocateDirect(SINGLE_PREVIEW_WIDTH * SINGLE_PREVIEW_HEIGHT * 3 / 2 * 4);
        }
        mByteBuffer = byteBuffer;
        // The buffer is stored even when the native camera is gone; in that case it is kept but
        // registered nowhere.
        if (mNativeCamera == null) {
            return false;
        }
        mNativeCamera.nativeAddPreviewCallbackBuffer(byteBuffer, type);
        return mNativeCamera.nativeEnablePreviewCallbackWithBuffer(type);
    }

    /**
     * Single-type form; enablePreviewCallbackWithBuffer lists the accepted values.
     */
    public boolean enablePreviewCallback(int type) {
        return enablePreviewCallbackWithBuffer(type);
    }

    /**
     * Enables frames for a packed channel order, such as 4321 for (4, 3, 2, 1). An invalid order
     * returns false before any buffer is allocated.
     */
    public boolean enablePreviewCallback(int rs, int view1, int view2, int view3, int view4) {
        if (isValidView(view1, view2, view3, view4)) {
            int viewIndex = composeViewIndex(view1, view2, view3, view4);
            return enablePreviewCallbackWithBuffer(viewIndex);
        }
        return false;
    }

    /**
     * Clears the native buffer registration for the type before disabling it. The Java buffer in
     * mByteBuffer is kept for reuse. The type is not validated here.
     */
    public boolean disablePreviewCallback(int type) {
        boolean ret = false;
        do {
            if (mNativeCamera == null) {
                break;
            }
            mNativeCamera.nativeClearPreviewCallbackBuffer(type);
            ret = mNativeCamera.nativeDisablePreviewCallback(type);
        } while (false);
        return ret;
    }

    /**
     * Packed-index form: returns false for an invalid order or after close; otherwise it clears
     * and disables as the single-type form does.
     */
    public boolean disablePreviewCallback(int rs, int view1, int view2, int view3, int view4) {
        if (isValidView(view1, view2, view3, view4)) {
            int viewIndex = composeViewIndex(view1, view2, view3, view4);
            if (mNativeCamera == null) {
                return false;
            }
            mNativeCamera.nativeClearPreviewCallbackBuffer(viewIndex);
            return mNativeCamera.nativeDisablePreviewCallback(viewIndex);
        }
        return false;
    }

    /**
     * The short-circuit && returns false after close without calling the native layer.
     */
    public boolean setMediaCodec(MediaCodec codec, int type) {
        return (mNativeCamera != null && mNativeCamera.nativeSetMediaCodec(codec, type));
    }

    public boolean setMediaCodec(MediaCodec codec, int rs, int view1, int view2, int view3, int view4) {
        if (isValidView(view1, view2, view3, view4)) {
            int viewIndex = composeViewIndex(view1, view2, view3, view4);
            return (mNativeCamera != null && mNativeCamera.nativeSetMediaCodec(codec, viewIndex));
        }
        return false;
    }

    /**
     * Opens the device natively with the id given to the constructor. Only the static open methods
     * call it, and they cache the instance only when it returns true.
     */
    private boolean open() {
        if (mNativeCamera != null) {
            return mNativeCamera.nativeOpen(mCameraId);
        }
        return false;
    }

    /**
     * Returns false after close; otherwise it returns the native state.
     */
    public boolean isOpen() {
        boolean ret = false;
        if (mNativeCamera != null) {
            ret = mNativeCamera.nativeIsOpen();
        }
        return ret;
    }

//isPreview == false means the preview has been stopped.
    public boolean isPreview() {
        boolean ret = false;
        if (mNativeCamera != null) {
            ret = mNativeCamera.nativeIsPreview();
        }
        return ret;
    }

    /**
     * Returns false after close; otherwise it returns whatever the native layer reports.
     * stopPreview behaves the same way.
     */
    public boolean startPreview() {
        boolean ret = false;
        if (mNativeCamera != null) {
            ret = mNativeCamera.nativeStartPreview();
        }
        return ret;
    }

    public boolean stopPreview() {
        boolean ret = false;
        if (mNativeCamera != null) {
            ret = mNativeCamera.nativeStopPreview();
        }
        return ret;
    }

    public void setLogLevel(int level) {
        mNativeCamera.nativeSetLogLevel(level);
    }

    public int getLogLevel() {
        return mNativeCamera.nativeGetLogLevel();
    }

    /**
     * Removes this instance from whichever map holds it, stops any running preview, detaches both
     * JNI callbacks and closes the native camera. All of this runs under the static lock, so it
     * cannot interleave with open for any id. A second call only logs, because no map entry
     * matches and the native camera is already null.
     */
    public void close() {
        synchronized (mLockObj) {
            String key = String.valueOf(mCameraId);
            BYDLog.d(TAG, "close: key is " + key);
            // Only this instance's own entry is removed, so a camera of the same id opened the
            // other way stays cached.
            if (mCameras.get(key) == this) {
                BYDLog.d(TAG, "close: find key " + key);
                AVMCamera camera = mCameras.remove(key);
                BYDLog.d(TAG, "close: remove value " + camera);
            }
            if (mCameraRenders.get(key) == this) {
                BYDLog.d(TAG, "close: find key " + key);
                AVMCamera camera = mCameraRenders.remove(key);
                BYDLog.d(TAG, "close: remove value " + camera);
            }
            // Preview is stopped before the callbacks are detached and the native camera closed.
            // Nulling the field afterwards makes the forwarding methods that check it return false
            // or -1.
            if (mNativeCamera != null) {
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

    /**
     * Looks only in the plain map, so a camera opened with a render is not returned here. Returns
     * null when the id is not cached, and reads without the lock, relying on the concurrent map.
     */
    public static AVMCamera getLocalCamera(int id) {
        String key = String.valueOf(id);
        if (mCameras.containsKey(key)) {
            return mCameras.get(key);
        }
        return null;
    }

    /** Reads the map this camera was opened into: the plain one, or the render one. */
    private AVMCamera getOpenedCamera(int id) {
        return (mRender == null ? mCameras : mCameraRenders).get(String.valueOf(id));
    }

    /**
     * Returns the cached render camera for the id if one exists, whatever render is passed now.
     * Otherwise it checks the id, builds and opens a new instance, and caches it only if the
     * native open succeeds, returning null on either failure. Holding mLockObj throughout means
     * two threads opening the same id get the same instance.
     */
    public static AVMCamera open(int id, WatermarkRender render) {
        BYDLog.d(TAG, "open: camera id is " + id + ", render is " + render);
        synchronized (mLockObj) {
            AVMCamera camera = null;
            String key = String.valueOf(id);
            // first find in camera hashmap to see if the camera is already opened.
            camera = mCameraRenders.get(key);
            BYDLog.d(TAG, "open: find camera " + camera);
            if (camera != null) {
                BYDLog.d(TAG, "open:return camera " + camera);
                return camera;
            }

            do {
                if (!BmmCameraInfo.isValidCamera(id)) {
                    break;
                }
                camera = new AVMCamera(id, render);
                BYDLog.d(TAG, "open: new camera " + camera);
                if (!camera.open()) {
                    camera = null;
                    break;
                }
                // camera has been opened sucessfully.
                mCameraRenders.put(key, camera);
            } while (false);
            BYDLog.d(TAG, "open:return camera " + camera);
            return camera;
        }
    }

    /**
     * Same sequence against the plain map. A render camera with the same id is ignored, so both
     * kinds can be open for one id at once.
     */
    public static AVMCamera open(int id) {
        BYDLog.d(TAG, "open: camera id is " + id);
        synchronized (mLockObj) {
            AVMCamera camera = null;
            String key = String.valueOf(id);
            // first find in camera hashmap to see if the camera is already opened.
            camera = mCameras.get(key);
            BYDLog.d(TAG, "open: find camera " + camera);
            if (camera != null) {
                BYDLog.d(TAG, "open:return camera " + camera);
                return camera;
            }

            do {
                if (!BmmCameraInfo.isValidCamera(id)) {
                    break;
                }
                camera = new AVMCamera(id);
                BYDLog.d(TAG, "open: new camera " + camera);
                if (!camera.open()) {
                    camera = null;
                    break;
                }
                // camera has been opened sucessfully.
                mCameras.put(key, camera);
            } while (false);
            BYDLog.d(TAG, "open:return camera " + camera);
            return camera;
        }
    }

    /**
     * Passes the frame rate straight to the native layer; returns false after close.
     */
    public boolean setCameraFps(int fps) {
        boolean ret = false;
        if (mNativeCamera != null) {
            ret = mNativeCamera.nativeSetCameraFPS(fps);
        }
        return ret;
    }

    public boolean setMediaCodecFps(MediaCodec mediaCodec, int fps) {
        boolean ret = false;
        if (mNativeCamera != null) {
            ret = mNativeCamera.nativeSetMediaCodecFPS(mediaCodec, fps);
        }
        return ret;
    }

    /**
     * Forwards to the native layer; the preview callback buffer stays sized for 1280 x 960
     * whatever size is set here.
     */
    public boolean setPreviewSize(int width, int height) {
        boolean ret = false;
        if (mNativeCamera != null) {
            ret =  mNativeCamera.nativeSetPreviewSize(width, height);
        }
        return ret;
    }

    public boolean setAlgMode(int mode) {
        BYDLog.d(TAG, "zam set alg mode: mode = " + mode);
        boolean ret = false;
        if (mNativeCamera != null) {
            ret =  mNativeCamera.nativeSetAlgMode(mode);
        }
        return ret;
    }
    /**
     * Used only to size the shared preview callback buffer in enablePreviewCallbackWithBuffer.
     */
    private static final int SINGLE_PREVIEW_WIDTH = 1280;
    private static final int SINGLE_PREVIEW_HEIGHT = 960;
    /**
     * Created lazily by enablePreviewCallbackWithBuffer and shared by every type registered on
     * this instance. Close leaves it in place.
     */
    private ByteBuffer mByteBuffer;
}
