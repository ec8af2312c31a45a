/*
 * Converts ARGB bitmaps to NV21 bytes and writes bitmaps and byte buffers to disk, with small
 * helpers to build a filled rounded-rectangle bitmap and to recycle one. saveYUVFile ties the
 * chain together: BitmapToNv21 reads the pixels and calls ARGBToNv21, then saveData writes the
 * bytes. The helpers share no state. Failures are logged and returned as false, except in
 * savePngFile, which rethrows stream errors as RuntimeException.
 */
package android.hardware.watermark;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.BYDLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class GraphicUtils {
    private static final String TAG = "GraphicUtils";

    /**
     * Writes a full-resolution Y plane of width*height bytes, then interleaved V,U pairs, one per
     * 2x2 block, taken from its top-left pixel; alpha is ignored. yuv420sp must hold at least
     * width*height*3/2 bytes, and argb at least width*height pixels in row order.
     */
    public static void ARGBToNv21(byte[] yuv420sp, int[] argb, int width, int height) {
        int frameSize = width * height;
        int uvIndex = frameSize;
        int yIndex = 0;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int r = (argb[index] & 0xff0000) >> 16;
                int g = (argb[index] & 0xff00) >> 8;
                int b = (argb[index] & 0xff) >> 0;
                // Integer BT.601 limited-range formulas. White (255,255,255) gives y =
                // ((220*255+128)>>8)+16 = 235 and u = v = 128; black gives y = 16. Each value is
                // clamped to 0..255 before the byte cast.
                int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                yuv420sp[yIndex++] = (byte) (y < 0 ? 0 : y > 255 ? 255 : y);
                // interleaved VU plane, one pair per whole 2x2 block, so an odd last row or
                // column adds none and the plane fits in width*height/2 bytes
                if (j % 2 == 0 && index % 2 == 0 && j + 1 < height && i + 1 < width) {
                    yuv420sp[uvIndex++] = (byte) (v < 0 ? 0 : v > 255 ? 255 : v);
                    yuv420sp[uvIndex++] = (byte) (u < 0 ? 0 : u > 255 ? 255 : u);
                }
                index++;
            }
        }
    }

    public static byte[] BitmapToNv21(int w, int h, Bitmap bmp) {
        // w and h must not exceed the bitmap's size, since getPixels reads a w by h region from
        // the top-left with stride w.
        int[] argb = new int[(w * h)];
        bmp.getPixels(argb, 0, w, 0, 0, w, h);
        // Sized for 4:2:0: a 4x2 bitmap gives 12 bytes, 8 Y plus two VU pairs. With odd sizes not
        // every byte is written: 3x3 gives 13 bytes but only one whole 2x2 block, so the last 2
        // bytes stay zero.
        byte[] yuv = new byte[((w * h * 3) / 2)];
        ARGBToNv21(yuv, argb, w, h);
        return yuv;
    }

    public static Bitmap createBitmap(int target_w, int target_h, float k, int color) {
        Bitmap output = Bitmap.createBitmap(target_w, target_h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, target_w, target_h);
        RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        // Cleared to fully transparent first, so the corners outside the rounded rectangle (radius
        // k on both axes) stay transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, k, k, paint);
        return output;
    }

    /**
     * Returns false for null or when recycle throws. True means recycle was called, and the bitmap
     * must not be drawn afterwards.
     */
    public static boolean freeBitmap(Bitmap bmp) {
        if (bmp == null) {
            BYDLog.e(TAG, "freeBitmap: bmp is null");
            return false;
        }
        try {
            bmp.recycle();
            return true;
        } catch (Exception e) {
            BYDLog.e(TAG, "freeBitmap Exception: ", e);
            BYDLog.e("", "", e);
            return false;
        }
    }

    public static boolean saveData(byte[] data, String path, String yuvName, int dataLen) {
        // dataLen lets callers write a prefix of a larger buffer: only the first dataLen bytes are
        // written, and an existing file is truncated first.
        if (data == null || data.length < dataLen) {
            BYDLog.e(TAG, "saveData: data is invalid.");
            return false;
        }
        try {
            File dirFile = new File(path);
            // mkdirs creates missing parent directories too. Any exception while opening or
            // writing is logged and turned into false.
            if (dirFile.exists() || dirFile.isDirectory() || dirFile.mkdirs()) {
                File file = new File(path + File.separator + yuvName);
                try (FileOutputStream fileOS = new FileOutputStream(file);
                     BufferedOutputStream bufferedOS = new BufferedOutputStream(fileOS)) {
                    bufferedOS.write(data, 0, dataLen);
                }
                return true;
            }
            BYDLog.e(TAG, "saveData: mkdir " + dirFile.getAbsolutePath() + " fail");
            return false;
        } catch (Exception e) {
            BYDLog.e("", "", e);
            return false;
        }
    }

    public static boolean savePngFile(Bitmap bitmap, String filePath, String fileName) {
        if (bitmap == null) {
            BYDLog.e(TAG, "savePngFile: bitmap is null.");
            return false;
        } else if (filePath == null || fileName == null) {
            BYDLog.e(TAG, "savePngFile:  file path is null.filePath=" + filePath + ", fileName=" + fileName);
            return false;
        } else {
            File dirFile = new File(filePath);
            if (dirFile.exists() || dirFile.isDirectory() || dirFile.mkdirs()) {
                File file = new File(new StringBuilder()
                        .append(filePath).append(File.separator).append(fileName).toString());
                FileOutputStream outputStream;
                try {
                    // Unlike saveData, open and close failures escape as RuntimeException instead
                    // of a false return.
                    outputStream = new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    throw new RuntimeException(e);
                }
                // PNG is lossless, so the quality value of 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                try {
                    outputStream.flush();
                    outputStream.close();
                    return true;
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            } else {
                BYDLog.e(TAG, "savePngFile: mkdir " + dirFile.getAbsolutePath() + " fail");
                return false;
            }
        }
    }

    public static boolean saveYUVFile(Bitmap bitmap, int w, int h, File file) {
        // Refuses to overwrite: an existing destination returns false, so stale files must be
        // deleted first. Bytes are written into the file's parent directory, which saveData
        // creates when missing.
        if (bitmap == null || w <= 0 || h <= 0) {
            BYDLog.e(TAG, "saveYUVFile: input is null.");
            return false;
        } else if (file == null) {
            BYDLog.e(TAG, "saveYUVFile: dst file is null.");
            return false;
        } else if (file.exists()) {
            BYDLog.e(TAG, "saveYUVFile: dst file is exists.");
            return false;
        } else {
            byte[] wantData = BitmapToNv21(w, h, bitmap);
            if (wantData == null) {
                BYDLog.e(TAG, "saveYUVFile: data from bitmap is null.");
                return false;
            }
            if (wantData.length < (w * h * 3) / 2) {
                BYDLog.e(TAG, "saveYUVFile: data len is " + wantData.length);
                BYDLog.e(TAG, "saveYUVFile: w is " + w + " and h  is " + h);
                return false;
            }
            return saveData(wantData, file.getParent(), file.getName(), wantData.length);
        }
    }
}
