/*
 * Stand-in for the native node group of the car's watermark renderer (device camera service).
 * It keeps the group's state in plain Java (fonts, nodes and their fonts, position, enable flag,
 * lock, panorama frame number) and draws nothing: render calls leave the frame as it is and
 * report whether the group is enabled and the frame holds datasize bytes.
 */
package android.hardware.watermark;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class JNIWatermarkNodeGroup {
    private final int mKey;
    private final Map<Integer, String> mFonts = new HashMap<>();
    private final List<WatermarkNode> mNodes = new ArrayList<>();
    private final Map<WatermarkNode, Integer> mNodeFonts = new HashMap<>();
    private final ReentrantLock mLock = new ReentrantLock();
    private final int[] mPosition = new int[4];
    private boolean mEnabled;
    private int mPanoFrameNumber;

    public JNIWatermarkNodeGroup(int key) {
        mKey = key;
    }

    public synchronized boolean nativeAddFont(String fontstyle, int fontId, String language, String fontType) {
        mFonts.put(fontId, fontstyle + "/" + language + "/" + fontType);
        return true;
    }

    public synchronized boolean nativeAddNode(WatermarkNode node) {
        return !mNodes.contains(node) && mNodes.add(node);
    }

    public synchronized boolean nativeRmNode(WatermarkNode node) {
        mNodeFonts.remove(node);
        return mNodes.remove(node);
    }

    public synchronized boolean nativeSetNodeFont(WatermarkNode node, String fontstyle, int fontId, String language, String fontType) {
        if (!mNodes.contains(node)) {
            return false;
        }
        nativeAddFont(fontstyle, fontId, language, fontType);
        mNodeFonts.put(node, fontId);
        return true;
    }

    public synchronized boolean nativeEnable() {
        mEnabled = true;
        return true;
    }

    public synchronized boolean nativeDisable() {
        mEnabled = false;
        return true;
    }

    public synchronized boolean nativeIsEnable() {
        return mEnabled;
    }

    public boolean nativeLock() {
        mLock.lock();
        return true;
    }

    public void nativeUnlock() {
        if (mLock.isHeldByCurrentThread()) {
            mLock.unlock();
        }
    }

    public synchronized boolean nativeRender(byte[] data, int width, int height, int datasize, long finfoId) {
        return mEnabled && data != null && datasize <= data.length;
    }

    public synchronized boolean nativeRenderForDirect(ByteBuffer data, int width, int height, int datasize, long finfoId) {
        return mEnabled && data != null && datasize <= data.capacity();
    }

    public synchronized boolean nativeSetPanoFrameNumber(int number) {
        mPanoFrameNumber = number;
        return true;
    }

    public synchronized boolean nativeSetPosition(int left, int top, int bottom, int right) {
        mPosition[0] = left;
        mPosition[1] = top;
        mPosition[2] = bottom;
        mPosition[3] = right;
        return true;
    }
}
