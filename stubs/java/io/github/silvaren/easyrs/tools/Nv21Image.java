// Stand-in for io.github.silvaren.easyrs.tools.Nv21Image (easyrs library): NV21 <-> ARGB_8888
// Bitmap conversion in plain Java with BT.601 video-range math. Chroma rows have the frame width as
// stride; even frame sizes are assumed.
package io.github.silvaren.easyrs.tools;

import android.graphics.Bitmap;

import androidx.renderscript.RenderScript;

public class Nv21Image {
    public final byte[] nv21ByteArray;
    public final int width;
    public final int height;

    public Nv21Image(byte[] nv21ByteArray, int width, int height) {
        this.nv21ByteArray = nv21ByteArray;
        this.width = width;
        this.height = height;
    }

    /**
     * In this stub rs is ignored by all three conversions; easyrs runs them through RenderScript
     * on that context.
     */
    public static Bitmap nv21ToBitmap(RenderScript rs, byte[] nv21ByteArray, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        nv21ToBitmapInPlace(rs, nv21ByteArray, bitmap);
        return bitmap;
    }

    public static void nv21ToBitmapInPlace(RenderScript rs, byte[] nv21ByteArray, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        int uvStart = width * height;
        for (int y = 0; y < height; y++) {
            int uvRow = uvStart + (y / 2) * width;
            for (int x = 0; x < width; x++) {
                int c = 298 * ((nv21ByteArray[y * width + x] & 0xFF) - 16);
                int uv = uvRow + (x & ~1);
                int v = (nv21ByteArray[uv] & 0xFF) - 128;
                int u = (nv21ByteArray[uv + 1] & 0xFF) - 128;
                int r = clamp((c + 409 * v + 128) >> 8);
                int g = clamp((c - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((c + 516 * u + 128) >> 8);
                pixels[y * width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    public static Nv21Image bitmapToNV21(RenderScript rs, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int uvStart = width * height;
        byte[] nv21 = new byte[uvStart + width * ((height + 1) / 2)];
        // Each VU pair is the average over its 2x2 block of pixels.
        int[] uSum = new int[nv21.length - uvStart];
        int[] vSum = new int[uSum.length];
        int[] count = new int[uSum.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = pixels[y * width + x];
                int r = (p >> 16) & 0xFF;
                int g = (p >> 8) & 0xFF;
                int b = p & 0xFF;
                nv21[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                int i = (y / 2) * width + (x & ~1);
                uSum[i] += ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                vSum[i] += ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                count[i]++;
            }
        }
        for (int i = 0; i + 1 < uSum.length; i += 2) {
            if (count[i] > 0) {
                nv21[uvStart + i] = (byte) (vSum[i] / count[i]);
                nv21[uvStart + i + 1] = (byte) (uSum[i] / count[i]);
            }
        }
        return new Nv21Image(nv21, width, height);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
