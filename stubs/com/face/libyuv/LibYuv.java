/*
 * Stand-in for libyuv's JNI wrapper (com.face.libyuv, native code that does not load on the JVM),
 * with the one conversion its callers use, done in Java: ARGB bitmap to NV21 (BT.601 limited
 * range; a full-resolution Y plane, then V and U interleaved at half resolution).
 */
package com.face.libyuv;

import android.graphics.Bitmap;

public final class LibYuv {
    private LibYuv() {
    }

    public static byte[] bitmapToNv21(Bitmap bitmap, int width, int height) {
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        int cw = (width + 1) / 2, ch = (height + 1) / 2;
        byte[] nv21 = new byte[width * height + 2 * cw * ch];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = argb[y * width + x];
                int r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
                nv21[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int i = width * height + 2 * ((y / 2) * cw + x / 2);
                    nv21[i] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[i + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return nv21;
    }
}
