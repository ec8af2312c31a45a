/*
 * Stand-in for a node (one text or image item) of the car's watermark renderer. The device keeps
 * a native node behind it; here there is no native side, so the node is its own handle.
 */
package android.hardware.watermark;

public class WatermarkNode {
    public WatermarkNode getNativeNode() {
        return this;
    }
}
