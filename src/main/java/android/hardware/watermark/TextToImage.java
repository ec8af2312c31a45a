/*
 * Renders a short string into a transparent ARGB_8888 bitmap, and saves bitmaps to disk either as
 * the raw in-memory pixel bytes or as a PNG. The string-taking writers load a typeface from the
 * app's assets, call txtToBitmap and then write the result. The bitmap-taking writers only
 * validate their input and write it. Every writer first deletes any existing target file. If an
 * IOException occurs it deletes the file again, and it recycles the bitmap after the write
 * attempt, so a caller must not use a bitmap it passed in afterwards. Validation failures return
 * false before any recycling, leaving the bitmap untouched.
 */
package android.hardware.watermark;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.BYDLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stateless helper: every member is static, and the only thing they share is the log tag.
 */
@SuppressLint("NewApi")
public class TextToImage {
    private static final String TAG = "baiyu_TextToImage";
    /**
     * Sizes the bitmap from measurements: the height is textSize rounded down to an even number,
     * and the width is the ink width of content rounded down to even plus padding. The text is
     * drawn horizontally centred with its baseline on the bottom row, so any part of a glyph below
     * the baseline falls outside the bitmap. The caller owns the returned bitmap.
     */
    public static Bitmap txtToBitmap(Context context, Typeface typeface, String content, int size,
                                     int pixelGap, int strokeWidth, int textSize, int color) {

        // 先创建Paint，主要去计算文本的大小，以便创建Bitmap
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);

        // A zero or negative strokeWidth falls back to 5 px.
        if (strokeWidth > 0) {
            paint.setStrokeWidth(strokeWidth);
        } else {
            paint.setStrokeWidth(5);
        }

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        //获取真实的文本大小
        int gap = 2;
        // Integer divide then multiply rounds down to an even value: textSize 31 gives height 30,
        // and 30 stays 30. A textSize of 0 or 1 gives height 0, which makes Bitmap.createBitmap
        // throw IllegalArgumentException.
        int height = (textSize / gap) * gap;


        BYDLog.i(TAG, " gap = " + gap + ", height=" + height + ", mSize=" + textSize);
        Rect rect = new Rect();
        // Fills rect with the tight ink bounds of the whole string, so characters that draw no ink
        // measure 0 wide.
        paint.getTextBounds(content, 0, content.length(), rect);
        BYDLog.i(TAG, "rect: [" + rect.left + "," + rect.top + ", " + rect.right + ", " + rect.bottom + "]");
        // Same even rounding as the height: an ink width of 17 becomes 16.
        int content_width = (rect.width() / gap) * gap;
        // A lone space has no ink, so without this it would get only the 2 px pad; forcing 4 gives
        // it 6 px in total.
        if (content_width == 0 && content.equals(" ")) {
            content_width = 4;
        }
        // A colon gets its rounded ink width added a second time (16 becomes 32), while every
        // other string gets only the 2 px gap (16 becomes 18). An empty string ends up 2 px wide.
        if (content.equals(":")) {
            content_width = content_width + (rect.width() / gap) * gap;
        } else {
            content_width = content_width + gap;
        }
        BYDLog.i(TAG, "content_width = " + content_width + ", height=" + height + ", mSize=" + textSize);
        BYDLog.i(TAG, "content.length= " + content.length() + ", content=" + content);
        BYDLog.i(TAG, "rect width= " + rect.width() + " height= " + rect.height());
        // 创建Bitmap和Canvas，Canvas将使用Bitamp进行初始化，使得后续操作的结果都会保存到Bitmap中
        Bitmap bmp = Bitmap.createBitmap(content_width, height, Bitmap.Config.ARGB_8888);
        bmp.setHasAlpha(true);

        Canvas cv = new Canvas(bmp);
        // CLEAR mode zeroes every pixel, including alpha; the following TRANSPARENT fill uses the
        // default SRC_OVER mode and leaves those zeroed pixels as they are.
        cv.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        cv.drawColor(Color.TRANSPARENT);

        // 计算文本在bitmap中的baseline
        Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
        int baseline = rect.top + (rect.bottom - rect.top) / 2 - fontMetricsInt.top - (fontMetricsInt.bottom - fontMetricsInt.top) / 2;
        // 字体居中对齐
        paint.setTextAlign(Paint.Align.CENTER);
        BYDLog.i(TAG, "baseline x, y:  ( " + rect.centerX() + ", " + baseline + " )");
        //绘制内容
        if (content.equals("-")) {
            cv.drawText(content, rect.centerX(), height, paint);
        } else if (content.equals("0")) {
            cv.drawText(content, rect.centerX() + 1, height, paint);
        } else {
            cv.drawText(content, rect.centerX(), height, paint);
        }
        return bmp;
    }

    /**
     * Writes the bitmap's pixels exactly as stored in memory, with no header, so a reader must
     * already know the width, height and pixel format. The context is only null-checked. Returns
     * true only if the file was opened and fully written.
     */
    public static boolean textToRgbFile(Context context, Bitmap bmp, String file) {
        BYDLog.d(TAG, "textToRgbFile: E, fileName is " + file);
        if (context == null) {
            BYDLog.e(TAG, "textTorgbFile: context is null");
            return false;
        }

        if (bmp == null) {
            BYDLog.e(TAG, "textTorgbFile: bmp is null");
            return false;
        }

        if (file == null) {
            BYDLog.e(TAG, "textTorgbFile: file is null");
            return false;
        }

        //判断bmp内容是否准备好
        if (bmp.getRowBytes() <= 0) {
            BYDLog.e(TAG, "textTorgbFile: bmp data is invalid");
            return false;
        }

        File dst = new File(file);

        // The delete result is not checked; FileOutputStream truncates an existing file when it
        // opens it in any case.
        if (dst.exists()) {
            dst.delete();
        }

        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(dst);

            BYDLog.d(TAG, "textToRgbFile: will get pixels.");
            // The buffer size is stride times rows, so it holds every byte copyPixelsToBuffer
            // copies. For example, an 18 x 30 bitmap with a 72-byte stride needs 72 x 30 = 2160
            // bytes. The whole backing array is then written in one call.
            ByteBuffer dstBuffer = ByteBuffer.allocate(bmp.getRowBytes() * bmp.getHeight());
            bmp.copyPixelsToBuffer(dstBuffer);

            BYDLog.d(TAG, "textToRgbFile: will write file.");
            fos.write(dstBuffer.array());
            BYDLog.d(TAG, "textToRgbFile: end write file.");
            fos.close();
        } catch (IOException e) {
            BYDLog.e("", "", e);
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    BYDLog.e("", "", e1);
                }
            }

            dst.delete();
            dst = null;
        }

        // Runs on both the success path and the IOException path; after it, the bitmap's pixels
        // can no longer be read or drawn.
        bmp.recycle();

        if (dst == null) {
            BYDLog.d(TAG, "textToRgbFile: X, err");
            return false;
        }

        BYDLog.d(TAG, "textToRgbFile: X");
        return true;
    }
    /**
     * The body is identical to the bitmap-taking textToRgbFile, including its log messages: the
     * file receives the same raw pixel bytes with no format conversion.
     */
    public static boolean textTo12File(Context context, Bitmap bmp, String file) {
        BYDLog.d(TAG, "textToRgbFile: E");
        if (context == null) {
            BYDLog.e(TAG, "textTorgbFile: context is null");
            return false;
        }

        if (bmp == null) {
            BYDLog.e(TAG, "textTorgbFile: bmp is null");
            return false;
        }

        if (file == null) {
            BYDLog.e(TAG, "textTorgbFile: file is null");
            return false;
        }

        //判断bmp内容是否准备好
        if (bmp.getRowBytes() <= 0) {
            BYDLog.e(TAG, "textTorgbFile: bmp data is invalid");
            return false;
        }

        File dst = new File(file);

        if (dst.exists()) {
            dst.delete();
        }

        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(dst);

            BYDLog.d(TAG, "textToRgbFile: will get pixels.");
            ByteBuffer dstBuffer = ByteBuffer.allocate(bmp.getRowBytes() * bmp.getHeight());
            bmp.copyPixelsToBuffer(dstBuffer);

            BYDLog.d(TAG, "textToRgbFile: will write file.");
            fos.write(dstBuffer.array());
            BYDLog.d(TAG, "textToRgbFile: end write file.");
            fos.close();
        } catch (IOException e) {
            BYDLog.e("", "", e);
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    BYDLog.e("", "", e1);
                }
            }

            dst.delete();
            dst = null;
        }

        bmp.recycle();

        if (dst == null) {
            BYDLog.d(TAG, "textToRgbFile: X, err");
            return false;
        }

        BYDLog.d(TAG, "textToRgbFile: X");
        return true;
    }
    /**
     * Renders content through txtToBitmap with the asset font named by fontfamlyName, then writes
     * the raw pixel bytes the same way as the bitmap overload. The bitmap is created and recycled
     * inside this call, so only the file outlives it.
     */
    public static boolean textToRgbFile(Context context, String fontfamlyName, String content, int size, int strokeWidth,
                                        int pixelGap, int textSize, int color, String file) {
        BYDLog.d(TAG, "textToRgbFile: E");
        if (context == null) {
            BYDLog.e(TAG, "textTorgbFile: context is null");
            return false;
        }

        if (content == null) {
            BYDLog.e(TAG, "textTorgbFile: txt is null");
            return false;
        }

        if (file == null) {
            BYDLog.e(TAG, "textTorgbFile: file is null");
            return false;
        }

        // fontfamlyName is used as a path inside the app's assets.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontfamlyName);
        BYDLog.d(TAG, "textToRgbFile: will to bitmap.");
        Bitmap bmp = txtToBitmap(context, typeface, content, size, pixelGap, strokeWidth, textSize, color);
        BYDLog.d(TAG, "textToRgbFile: end to bitmap" + bmp + ".");

        if (bmp == null) {
            BYDLog.e(TAG, "textTorgbFile: bmp is null");
            return false;
        }

        //判断bmp内容是否准备好
        if (bmp.getRowBytes() <= 0) {
            BYDLog.e(TAG, "textTorgbFile: bmp data is invalid");
            return false;
        }

        File dst = new File(file);

        if (dst.exists()) {
            dst.delete();
        }

        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(dst);

            BYDLog.d(TAG, "textToRgbFile: will get pixels.");
            ByteBuffer dstBuffer = ByteBuffer.allocate(bmp.getRowBytes() * bmp.getHeight());
            bmp.copyPixelsToBuffer(dstBuffer);

            BYDLog.d(TAG, "textToRgbFile: will write file.");
            fos.write(dstBuffer.array());
            BYDLog.d(TAG, "textToRgbFile: end write file.");
            fos.close();
        } catch (IOException e) {
            BYDLog.e("", "", e);
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    BYDLog.e("", "", e1);
                }
            }

            dst.delete();
            dst = null;
        }

        bmp.recycle();

        if (dst == null) {
            BYDLog.d(TAG, "textToRgbFile: X, err");
            return false;
        }

        BYDLog.d(TAG, "textToRgbFile: X");
        return true;
    }

    /**
     * Performs the same byte-for-byte raw dump as the other bitmap writers; no YUV or other
     * conversion happens here.
     */
    public static boolean textToNv21File(Context context, Bitmap bmp, String file) {
        BYDLog.d(TAG, "textToRgbFile: E");
        if (context == null) {
            BYDLog.e(TAG, "textTorgbFile: context is null");
            return false;
        }

        if (bmp == null) {
            BYDLog.e(TAG, "textTorgbFile: bmp is null");
            return false;
        }

        if (file == null) {
            BYDLog.e(TAG, "textTorgbFile: file is null");
            return false;
        }

        //判断bmp内容是否准备好
        if (bmp.getRowBytes() <= 0) {
            BYDLog.e(TAG, "textTorgbFile: bmp data is invalid");
            return false;
        }

        File dst = new File(file);

        if (dst.exists()) {
            dst.delete();
        }

        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(dst);

            BYDLog.d(TAG, "textToRgbFile: will get pixels.");
            ByteBuffer dstBuffer = ByteBuffer.allocate(bmp.getRowBytes() * bmp.getHeight());
            bmp.copyPixelsToBuffer(dstBuffer);

            BYDLog.d(TAG, "textToRgbFile: will write file.");
            fos.write(dstBuffer.array());
            BYDLog.d(TAG, "textToRgbFile: end write file.");
            fos.close();
        } catch (IOException e) {
            BYDLog.e("", "", e);
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    BYDLog.e("", "", e1);
                }
            }

            dst.delete();
            dst = null;
        }

        bmp.recycle();

        if (dst == null) {
            BYDLog.d(TAG, "textToRgbFile: X, err");
            return false;
        }

        BYDLog.d(TAG, "textToRgbFile: X");
        return true;
    }


    /**
     * Follows the same flow as the string-taking textToRgbFile, but writes the file through
     * Bitmap.compress as PNG. The file is therefore compressed and carries its own dimensions,
     * unlike the raw dumps.
     */
    public static boolean textToBmpFile(Context context, String fontfamlyName, String content, int size, int strokeWidth,
                                        int pixelGap, int textSize, int color, String file) {
        BYDLog.d(TAG, "textToBmpFile: E.");
        if (context == null) {
            BYDLog.e(TAG, "textTorgbFile: context is null");
            return false;
        }

        if (content == null) {
            BYDLog.e(TAG, "textTorgbFile: txt is null");
            return false;
        }

        if (file == null) {
            BYDLog.e(TAG, "textTorgbFile: file is null");
            return false;
        }

        BYDLog.d(TAG, "textToBmpFile: will to bitmap.");
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontfamlyName);
        Bitmap bmp = txtToBitmap(context, typeface, content, size, pixelGap, strokeWidth, textSize, color);
        BYDLog.d(TAG, "textToBmpFile: end to bitmap " + bmp + ".");

        if (bmp == null) {
            BYDLog.e(TAG, "textTorgbFile: bmp is null");
            return false;
        }

        //判断bmp内容是否准备好
        if (bmp.getRowBytes() <= 0) {
            BYDLog.e(TAG, "textTorgbFile: bmp data is invalid");
            return false;
        }

        File dst = new File(file);

        if (dst.exists()) {
            dst.delete();
        }

        FileOutputStream fos = null;

        try {
            dst.createNewFile();
            fos = new FileOutputStream(dst);

            BYDLog.d(TAG, "textToRgbFile: will compress and write file.");

            // PNG is lossless, so the quality value 100 does not change the output; flush before
            // close pushes out any buffered bytes.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            BYDLog.d(TAG, "textToBmpFile: end write file.");
            fos.flush();
            fos.close();
        } catch (IOException e) {
            BYDLog.e("", "", e);
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    BYDLog.e("", "", e1);
                }
            }

            dst.delete();
            dst = null;
        }

        bmp.recycle();

        if (dst == null) {
            BYDLog.d(TAG, "textToBmpFile: X, err.");
            return false;
        }

        BYDLog.d(TAG, "textToBmpFile: X.");
        return true;
    }
}
