// Stand-in for the npi blur effect: a box blur (a horizontal then a vertical pass) returning a new Bitmap.
package com.npi.blureffect;

import android.content.Context;
import android.graphics.Bitmap;

public class Blur {

    public static Bitmap fastblur(Context context, Bitmap sentBitmap, int radius) {
        int w = sentBitmap.getWidth();
        int h = sentBitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] temp = new int[w * h];
        sentBitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        blurLines(pixels, temp, w, h, 1, w, radius);
        blurLines(temp, pixels, h, w, w, 1, radius);
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    private static void blurLines(int[] src, int[] dst, int length, int lines, int step, int lineStep, int radius) {
        int count = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0;
                for (int k = i - radius; k <= i + radius; k++) {
                    int pixel = src[base + Math.max(0, Math.min(k, length - 1)) * step];
                    a += pixel >>> 24;
                    r += (pixel >> 16) & 0xff;
                    g += (pixel >> 8) & 0xff;
                    b += pixel & 0xff;
                }
                dst[base + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
            }
        }
    }
}
