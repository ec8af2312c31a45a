/*
 * Java handle for one native watermark node group, identified by an integer key. create(key) is
 * the only public way to get an instance, and the constructor builds the JNIWatermarkNodeGroup.
 * Every other method forwards to that native object, passing nodes through as their native
 * handles. Each call checks the native object first and returns false, or does nothing, if it is
 * null. The node-taking calls also return false for a null node without reaching native code.
 */
package android.hardware.watermark;

import java.nio.ByteBuffer;

public class WatermarkNodeGroup {
    private static final String TAG = "WatermarkNodeGroup";

    private JNIWatermarkNodeGroup mNativeGroup;

    private int mKey;

    private WatermarkNodeGroup() {
    }

    public static WatermarkNodeGroup create(int key) {
        return new WatermarkNodeGroup(key);
    }

    public boolean addFont(String fontstyle, int fontId, String language, String fontType) {
        return  mNativeGroup != null && mNativeGroup.nativeAddFont(fontstyle, fontId, language, fontType);
    }

    public boolean addNode(WatermarkNode node) {
        // The node is handed over as node.getNativeNode(), so the group only ever sees the native
        // side of a node; rmNode and setNodeFont pass nodes the same way.
        return  mNativeGroup != null  && node != null && mNativeGroup.nativeAddNode(node.getNativeNode());
    }

    public boolean disable() {
        return  mNativeGroup != null  && mNativeGroup.nativeDisable();
    }

    public boolean enable() {
        return  mNativeGroup != null  && mNativeGroup.nativeEnable();
    }

    public int getKey() {
        return mKey;
    }

    public JNIWatermarkNodeGroup getNative() {
        return mNativeGroup;
    }

    public boolean isEnable() {
        return  mNativeGroup != null && mNativeGroup.nativeIsEnable();
    }


    public boolean lock() {
        return mNativeGroup != null && mNativeGroup.nativeLock();
    }

    public boolean render(byte[] data, int width, int height, int datasize, long finfoId) {
        return mNativeGroup != null && mNativeGroup.nativeRender(data, width, height, datasize, finfoId);
    }

    /**
     * Same as render, but takes the pixels in a ByteBuffer instead of a byte array; all arguments
     * are forwarded unchanged.
     */
    public boolean renderForDirect(ByteBuffer data, int width, int height, int datasize, long finfoId) {
        return mNativeGroup != null && mNativeGroup.nativeRenderForDirect(data, width, height, datasize, finfoId);
    }

    public boolean rmNode(WatermarkNode node) {
        return mNativeGroup != null && node != null && mNativeGroup.nativeRmNode(node.getNativeNode());
    }

    public boolean setNodeFont(WatermarkNode node, String fontstyle, int fontId, String language, String fontType) {
        return  mNativeGroup != null && node != null &&mNativeGroup.nativeSetNodeFont(node.getNativeNode(), fontstyle, fontId, language, fontType);
    }

    public boolean setPanoFrameNumber(int number) {
        return mNativeGroup != null  && mNativeGroup.nativeSetPanoFrameNumber(number);
    }

    /**
     * The arguments reach nativeSetPosition in the order left, top, bottom, right, which differs
     * from the left, top, right, bottom order of android.graphics.Rect.
     */
    public boolean setPostion(int left, int top, int bottom, int right) {
        return mNativeGroup != null  && mNativeGroup.nativeSetPosition(left, top, bottom, right);
    }

    public void unlock() {
        if (mNativeGroup != null) {
            mNativeGroup.nativeUnlock();
        }
    }

    /**
     * Stores the key next to the native object so that getKey() needs no native call.
     */
    private WatermarkNodeGroup(int key) {
        mNativeGroup = new JNIWatermarkNodeGroup(key);

        mKey = key;
    }

}
