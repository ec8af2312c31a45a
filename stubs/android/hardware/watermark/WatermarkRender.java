/*
 * Stand-in for the car's watermark renderer (Java face of a native renderer in the device's camera
 * service). Here it only owns its native object, which AVMCamera/NormalCamera pass to the camera
 * when opened with a render; no rendering takes place.
 */
package android.hardware.watermark;

public class WatermarkRender {
    private final JNIWatermarkRender mNative = new JNIWatermarkRender();

    public JNIWatermarkRender getNative() {
        return mNative;
    }
}
