/*
 * Pre-renders a fixed set of characters (digits, a few punctuation marks, lowercase and uppercase
 * Latin letters) into one file per character, as PNG images or as raw RGBA data, so watermark text
 * can later be assembled from cached pieces. The name builders turn a character, a size and a
 * color into a file name. The two generator paths create the target directory, walk the three
 * character tables in order, and render only the files that do not yet exist. TextToImage does the
 * actual drawing and writing.
 */
package android.hardware.watermark;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.BYDLog;

import java.io.File;

/**
 * 字库辅助
 */
public class FontUtils {
    /**
     * Prefix for ordinary glyph names; the special-character branches in the name builders write
     * "font_" out literally instead of using this constant.
     */
    private static final String FILE_FONT_PREFIX = "font_";
    public static final String FILE_PNG_SUFFIX = ".png";
    public static final String FILE_RGBA_SUFFIX = ".rgba";
    public static final String FILE_YUV_SUFFIX = ".yuv";
    private static final String TAG = "FontUtils";
    /**
     * The generators index this table and alphaBig with the same counter, which only works because
     * both hold the same 26 entries.
     */
    private static final String[] alpha = {
            "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n"
            , "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z"
    };
    private static final String[] alphaBig = {
            "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N"
            , "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"
    };
    /**
     * Fifteen entries: digits plus the punctuation watermark text needs. numbersName holds, at the
     * same index, the word used in file names for each entry; "-" stays as itself.
     */
    private static final String[] numbers = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "/", ":", " ", "-", "'",};
    private static final String[] numbersName = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "slash", "colon", "blank", "-", "quote",};

    /**
     * 将color转成颜色字符串
     */
    public static String convertColorToString(int color) {
        // Integer.toHexString gives unpadded lowercase hex of all 32 bits, so 0xFFFF0000 yields
        // "#ffff0000" but 0x00FF00 yields "#ff00". The name builders format colors the same way,
        // so names match this helper.
        return "#" + Integer.toHexString(color);
    }

    /**
     * 生成字库文件名
     */
    public static String createPNGName(String text, int text_sz, int color) {
        // Space, slash, colon and apostrophe are replaced by words so a name never contains a path
        // separator or those marks; every other character, "-" included, is used as is. Example:
        // "A", size 24, color 0xFFFFFFFF gives "font_A_24_#ffffffff.png", and ":" with the same
        // values gives "font_colon_24_#ffffffff.png".
        String colorStr = "#" + Integer.toHexString(color);
        if (text.equals(" ")) {
            return "font_blank_" + text_sz + "_" + colorStr + ".png";
        } else if (text.equals("/")) {
            return "font_slash_" + text_sz + "_" + colorStr + ".png";
        } else if (text.equals(":")) {
            return "font_colon_" + text_sz + "_" + colorStr + ".png";
        } else if (text.equals("\'")) {
            return "font_quote_" + text_sz + "_" + colorStr + ".png";
        }
        return FILE_FONT_PREFIX + text + "_" + text_sz + "_" + colorStr + FILE_PNG_SUFFIX;
    }

    /**
     * 获取字库rgba名称
     *
     * @param text    文字
     * @param text_sz text_sz
     * @param color   color
     * @return String
     */
    public static String createRGBAName(String text, int text_sz, int color) {
        // Same scheme as createPNGName with the .rgba suffix, so a glyph's PNG and RGBA files
        // differ only in extension.
        String colorStr = "#" + Integer.toHexString(color);
        if (text.equals(" ")) {
            return "font_blank_" + text_sz + "_" + colorStr + ".rgba";
        } else if (text.equals("/")) {
            return "font_slash_" + text_sz + "_" + colorStr + ".rgba";
        } else if (text.equals(":")) {
            return "font_colon_" + text_sz + "_" + colorStr + ".rgba";
        } else if (text.equals("\'")) {
            return "font_quote_" + text_sz + "_" + colorStr + ".rgba";
        }
        return FILE_FONT_PREFIX + text + "_" + text_sz + "_" + colorStr + FILE_RGBA_SUFFIX;
    }

    /**
     * 生成文字bitmap
     */
    public static boolean createTxtBmp(Context context, String bitmapPath, int text_sz, int text_x, int text_y,
                                       int text_color, int text_bg) {
        // Returns false only when the directory is still missing after mkdir, which creates one
        // level and no parents. A glyph that fails to render is logged and skipped, and the method
        // still returns true.
        BYDLog.e(TAG, "createBmp: E");
        File bmp_dir = new File(bitmapPath);
        if (!bmp_dir.exists()) {
            bmp_dir.mkdir();
        }
        if (!bmp_dir.exists()) {
            BYDLog.e(TAG, "createBmp: path is ont exist");
            return false;
        }
        // The separator is needed because file names below are joined to the path by plain string
        // concatenation.
        if (!bitmapPath.endsWith("/") && !bitmapPath.endsWith("\\")) {
            bitmapPath = bitmapPath + "/";
        }
        BYDLog.e(TAG, "createBmp: will create num bmp");
        for (int i = 0; i < FontUtils.numbers.length; i++) {
            String numStr = FontUtils.numbers[i];
            BYDLog.e(TAG, "createTxtRGBA: is " + numStr);
            File bmp_file = new File(new StringBuilder()
                    .append(bitmapPath).append(createPNGName(FontUtils.numbers[i], text_sz, text_color))
                    .toString());
            // Existing files are kept, so repeated calls only fill in missing glyphs. Offsets and
            // background are not part of the name, so a file drawn earlier with different values
            // but the same size and color is reused as is.
            if (!bmp_file.exists()) {
                if (!TextToImage.textToBmpFile(context, "DroidSansMono.ttf", FontUtils.numbers[i], text_bg, text_y, text_x, text_sz, text_color, bmp_file.getAbsolutePath())) {
                    BYDLog.e(TAG, "createBmp: creat " + FontUtils.numbers[i] + " fail");
                }
            }
        }
        BYDLog.e(TAG, "createBmp: end create num bmp");
        BYDLog.e(TAG, "createBmp: will create alpha bmp");
        // Lowercase pass; the bound comes from alphaBig, which has the same length as alpha.
        for (int i = 0; i < FontUtils.alphaBig.length; i++) {
            File bmp_file = new File(new StringBuilder()
                    .append(bitmapPath).append(createPNGName(FontUtils.alpha[i], text_sz, text_color))
                    .toString());
            if (!bmp_file.exists() && !TextToImage.textToBmpFile(context, "DroidSansMono.ttf", FontUtils.alpha[i], text_bg, text_y, text_x, text_sz, text_color, bmp_file.getAbsolutePath())) {
                BYDLog.e(TAG, "createBmp: creat " + FontUtils.alpha[i] + " fail");
            }
        }
        BYDLog.e(TAG, "createBmp: end create alpha bmp");
        BYDLog.e(TAG, "createBmp: will create alpha big bmp");
        // Uppercase pass; it works the same way, with the two tables' roles swapped.
        for (int i = 0; i < FontUtils.alpha.length; i++) {
            File bmp_file = new File(new StringBuilder()
                    .append(bitmapPath).append(createPNGName(FontUtils.alphaBig[i], text_sz, text_color))
                    .toString());
            if (!bmp_file.exists() && !TextToImage.textToBmpFile(context, "DroidSansMono.ttf", FontUtils.alphaBig[i], text_bg, text_y, text_x, text_sz, text_color, bmp_file.getAbsolutePath())) {
                BYDLog.e(TAG, "createBmp: creat " + FontUtils.alphaBig[i] + " fail");
            }
        }
        BYDLog.e(TAG, "createBmp: X");
        return true;
    }

    /**
     * 生成水印文字的rgba数据
     *
     * @param context    context
     * @param rgbaPath   rgbaPath
     * @param fontName   fontName
     * @param text_sz    text_sz
     * @param text_x     text_x
     * @param text_color text_color
     * @param text_bg    text_bg
     * @return boolean
     */
    public static boolean createTxtRGBA(Context context, String rgbaPath, String fontName, int text_sz, int text_x,
                                        int text_color, int text_bg) {
        // Delegates with a text width of 5, which the full overload passes on to
        // TextToImage.txtToBitmap.
        return createTxtRGBA(context, rgbaPath, fontName, text_sz, text_x, 5, text_color, text_bg);
    }

    /**
     * 生成字库文件名
     */
    private String createYUVName(String text, int text_sz, int color) {
        // Same naming scheme as the other builders with the .yuv suffix, but declared as an
        // instance method.
        String colorStr = "#" + Integer.toHexString(color);
        if (text.equals(" ")) {
            return "font_blank_" + text_sz + "_" + colorStr + ".yuv";
        } else if (text.equals("/")) {
            return "font_slash_" + text_sz + "_" + colorStr + ".yuv";
        } else if (text.equals(":")) {
            return "font_colon_" + text_sz + "_" + colorStr + ".yuv";
        } else if (text.equals("\'")) {
            return "font_quote_" + text_sz + "_" + colorStr + ".yuv";
        }
        return FILE_FONT_PREFIX + text + "_" + text_sz + "_" + colorStr + FILE_YUV_SUFFIX;
    }

    /**
     * 生成水印文字的rgba数据
     *
     * @param context    context
     * @param rgbaPath   rgbaPath
     * @param fontName   fontName
     * @param text_sz    text_sz
     * @param text_x     text_x
     * @param text_width text_width
     * @param text_color text_color
     * @param text_bg    text_bg
     * @return boolean
     */
    public static boolean createTxtRGBA(Context context, String rgbaPath, String fontName
            , int text_sz, int text_x, int text_width, int text_color, int text_bg) {
        // Same directory handling and return contract as createTxtBmp. Each glyph is first drawn
        // to a Bitmap and then written with textToRgbFile, so drawing and writing failures are
        // logged separately.
        BYDLog.e(TAG, "createTxtRGBA: E");
        File bmp_dir = new File(rgbaPath);
        if (!bmp_dir.exists()) {
            bmp_dir.mkdir();
        }
        if (!bmp_dir.exists()) {
            BYDLog.e(TAG, "createTxtRGBA: path is ont exist");
            return false;
        }
        if (!rgbaPath.endsWith("/") && !rgbaPath.endsWith("\\")) {
            rgbaPath = rgbaPath + "/";
        }
        BYDLog.e(TAG, "createTxtRGBA: will create num bmp");
        // The typeface is loaded from the app assets once per call and shared by all 67 glyphs: 15
        // number entries, then 26 lowercase, then 26 uppercase.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontName);
        for (int i = 0; i < FontUtils.numbers.length; i++) {
            String numStr = FontUtils.numbers[i];
            BYDLog.e(TAG, "createTxtRGBA: is " + numStr);
            File bmp_file = new File(new StringBuilder()
                    .append(rgbaPath).append(createRGBAName(FontUtils.numbers[i], text_sz, text_color))
                    .toString());
            // Same skip-if-present caching as the PNG path. The name carries only size and color,
            // so text_x, text_width and text_bg have no effect on which cached files get reused.
            if (!bmp_file.exists()) {
                // The apostrophe only gets an extra log line; it is rendered like every other
                // entry.
                if (numStr.equals("\'")) {
                    BYDLog.e(TAG, "createTxtRGBA: is \' ");
                }
                Bitmap textRGBA = TextToImage.txtToBitmap(context, typeface, FontUtils.numbers[i], text_bg, text_x, text_width, text_sz, text_color);
                if (textRGBA != null) {
                    if (!TextToImage.textToRgbFile(context, textRGBA, bmp_file.getAbsolutePath())) {
                        BYDLog.e(TAG, "createBmp: creat " + FontUtils.numbers[i] + " fail");
                    }
                } else {
                    BYDLog.e(TAG, "createBmp: creat " + FontUtils.numbers[i] + " bmp fail");
                }
            }
        }
        BYDLog.e(TAG, "createTxtRGBA: end create num bmp");
        BYDLog.e(TAG, "createTxtRGBA: will create alpha bmp");
        // Lowercase pass, bounded by alphaBig's length, which equals alpha's.
        for (int i = 0; i < FontUtils.alphaBig.length; i++) {
            File bmpFile = new File(new StringBuilder()
                    .append(rgbaPath).append(createRGBAName(FontUtils.alpha[i], text_sz, text_color))
                    .toString());
            if (!bmpFile.exists()) {
                Bitmap textRGBA = TextToImage.txtToBitmap(context, typeface, FontUtils.alpha[i], text_bg, text_x, text_width, text_sz, text_color);
                if (textRGBA != null) {
                    if (!TextToImage.textToRgbFile(context, textRGBA, bmpFile.getAbsolutePath())) {
                        BYDLog.e(TAG, "createBmp: creat " + FontUtils.alpha[i] + " fail");
                    }
                } else {
                    BYDLog.e(TAG, "createBmp: creat " + FontUtils.alpha[i] + " bmp fail");
                }
            }
        }
        BYDLog.e(TAG, "createTxtRGBA: end create alpha bmp");
        BYDLog.e(TAG, "createTxtRGBA: will create alpha big bmp");
        for (int i = 0; i < FontUtils.alpha.length; i++) {
            File file = new File(new StringBuilder()
                    .append(rgbaPath).append(createRGBAName(FontUtils.alphaBig[i], text_sz, text_color))
                    .toString());
            if (!file.exists()) {
                Bitmap textRGBA = TextToImage.txtToBitmap(context, typeface, FontUtils.alphaBig[i], text_bg, text_x, text_width, text_sz, text_color);
                if (textRGBA != null) {
                    if (!TextToImage.textToRgbFile(context, textRGBA, file.getAbsolutePath())) {
                        BYDLog.e(TAG, "createBmp: creat " + FontUtils.alphaBig[i] + " fail");
                    }
                } else {
                    BYDLog.e(TAG, "createBmp: creat " + FontUtils.alphaBig[i] + " bmp fail");
                }
            }
        }
        BYDLog.e(TAG, "createTxtRGBA: X");
        return true;
    }

}
