/*
 * Renders barcode contents to an ARGB bitmap with ZXing, colouring each set module and leaving the
 * rest transparent. Null contents give a null bitmap instead of an exception.
 */
package at.privatra.sdk.ui;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws a card's barcode: the bars in the given colour on a transparent ground.
 */
public final class BCBarcodeBitmapGenerator {

    /**
     * Height of the drawn barcode over its width.
     */
    public static final float heightRatio = 0.3f;

    private BCBarcodeBitmapGenerator() {
    }

    public static Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int width, int height, int color)
            throws WriterException {
        if (contents == null) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // A margin of zero stops ZXing from adding a quiet zone, so the bars reach the bitmap's
        // edges.
        hints.put(EncodeHintType.MARGIN, 0);
        BitMatrix matrix = new MultiFormatWriter().encode(contents, format, width, height, hints);
        // The bitmap takes the matrix's size, which ZXing may make larger than the width and
        // height asked for.
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Row-major layout: for w = 200, the module at x = 5, y = 2 lands at index 2 * 200
                // + 5 = 405, matching setPixels with stride w.
                pixels[y * w + x] = matrix.get(x, y) ? color : Color.TRANSPARENT;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
