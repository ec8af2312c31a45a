/*
 * Stand-in for the native side of the car's watermark renderer (part of the device's camera
 * service). Nothing on the Java side calls into it: the camera library only hands this object to
 * the native camera (JNIBMMCamera's render setup), whose stand-in keeps a reference to it.
 */
package android.hardware.watermark;

public class JNIWatermarkRender {
}
