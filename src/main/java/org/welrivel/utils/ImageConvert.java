/*
 * Converts a packed YUV frame into an int array holding one R, G and B value per pixel. Each pass
 * of the loop reads a four-byte group and writes two pixels that share its U and V samples.
 */
package org.welrivel.utils;

public class ImageConvert {
     public static final int[] YUV2RGB(byte[] yuv, int width, int height)
    {
        int u, y1, y2, y3, y4, v;
        int i, sz;
        double Y1r, Y1g, Y1b, Y2r, Y2g, Y2b, U, V;

        i = 0;
        // Three output ints per pixel, while the input is read at two bytes per pixel, so yuv
        // needs at least width*height*2 bytes.
        sz = width * height * 3;

        int[] bRGB = new int[sz];
        // Each 4-byte group (Y1 U Y2 V) yields two RGB pixels
        for (int idx = 0; idx < sz; idx += 6) {
            y1 = yuv[i++] & 0xFF;
            u = yuv[i] & 0xFF;
            y2 = yuv[i + 1] & 0xFF;
            // The i++ inside the index reads V at offset 3 of the group and leaves i at offset 2;
            // the i += 2 below then moves i on by four per pass.
            v = yuv[i++ + 2] & 0xFF;

            // Chroma is centred on 128: u=200 gives U=72, which raises blue by 1.7790*72 ≈ 128.
            U = u - 128;
            V = v - 128;

            Y1r = y1 + 1.4065    * V;
            Y1g = y1 - 0.3455 * U - 0.7169 * V;
            Y1b = y1 + 1.7790 * U;

            Y2r = y2 + 1.4065    * V;
            Y2g = y2 - 0.3455 * U - 0.7169 * V;
            Y2b = y2 + 1.7790 * U;

            // Clamp each channel to 0..255; the int casts below then truncate, so 254.9 becomes
            // 254.
            Y1r = (Y1r < 0.0 ? 0.0 : (Y1r > 255.0 ? 255.0 : Y1r));
            Y1g = (Y1g < 0.0 ? 0.0 : (Y1g > 255.0 ? 255.0 : Y1g));
            Y1b = (Y1b < 0.0 ? 0.0 : (Y1b > 255.0 ? 255.0 : Y1b));

            Y2r = (Y2r < 0.0 ? 0.0 : (Y2r > 255.0 ? 255.0 : Y2r));
            Y2g = (Y2g < 0.0 ? 0.0 : (Y2g > 255.0 ? 255.0 : Y2g));
            Y2b = (Y2b < 0.0 ? 0.0 : (Y2b > 255.0 ? 255.0 : Y2b));

            bRGB[idx    ] = (int) Y1r;
            bRGB[idx + 1] = (int) Y1g;
            bRGB[idx + 2] = (int) Y1b;

            bRGB[idx + 3] = (int) Y2r;
            bRGB[idx + 4] = (int) Y2g;
            bRGB[idx + 5] = (int) Y2b;

            i += 2;
        }

        return bRGB;
    }
}
