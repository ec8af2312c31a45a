package android.hardware;

/**
 * @brief Load the JNI library when this class is initialized
 */
public class JNILoader {
    static {
        BYDLog.d("JNILoader", "will load bmmcamera_jni");
        // Runs once, when this class is first initialized. System.loadLibrary throws
        // UnsatisfiedLinkError if the library cannot be found.
        System.loadLibrary("bmmcamera_jni");
        BYDLog.d("JNILoader", "end load bmmcamera_jni");
    }

    /**
     * @brief  Ensure the JNI library has been loaded
     */
    public static boolean load() {
        // Does no loading itself; calling it forces the static block above to run.
        BYDLog.d("JNILoader", "load: bmmcamera_jni");
        return true;
    }
}
