/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils, written for this project's
 * own calls; it is not the vendor's code. getDirectGraphics wraps a MIDP 2.0 Graphics:
 *  - drawImage(img, x, y, anchor, manip) becomes Graphics.drawRegion over the whole image with
 *    the matching Sprite.TRANS_* value, so the Graphics clip applies as usual;
 *  - drawPixels(..., 4444) converts 4444 ARGB to 8888 ARGB (each nibble times 17), applies the
 *    flips and draws with Graphics.drawRGB (processAlpha = transparency).
 * Supported manipulations: 0, FLIP_HORIZONTAL, FLIP_VERTICAL, ROTATE_180 and their combinations
 * (a 180 degree turn equals both flips). 90 and 270 degree turns are not used by the game and are
 * rejected with IllegalArgumentException.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    private static Wrapper last;

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        if (g == null) {
            throw new NullPointerException();
        }
        // The game asks for a wrapper every frame and for every sprite frame; the last one is
        // reused while the Graphics object stays the same.
        Wrapper w = last;
        if (w == null || w.g != g) {
            w = new Wrapper(g);
            last = w;
        }
        return w;
    }

    /** Returns {flipH, flipV} as bits 1 and 2 for a manipulation value. */
    static int flips(int manipulation) {
        int rotation = manipulation & ~(DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
        int result = 0;
        if ((manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0) {
            result ^= 1;
        }
        if ((manipulation & DirectGraphics.FLIP_VERTICAL) != 0) {
            result ^= 2;
        }
        if (rotation == DirectGraphics.ROTATE_180) {
            result ^= 3;
        } else if (rotation != 0) {
            throw new IllegalArgumentException("manipulation " + manipulation + " not supported by this stand-in");
        }
        return result;
    }

    private static final class Wrapper implements DirectGraphics {
        final Graphics g;
        private int[] buffer = new int[0];

        Wrapper(Graphics g) {
            this.g = g;
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            if (img == null) {
                throw new NullPointerException();
            }
            int transform;
            switch (flips(manipulation)) {
                case 1:
                    transform = Sprite.TRANS_MIRROR;
                    break;
                case 2:
                    transform = Sprite.TRANS_MIRROR_ROT180;
                    break;
                case 3:
                    transform = Sprite.TRANS_ROT180;
                    break;
                default:
                    transform = Sprite.TRANS_NONE;
                    break;
            }
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
        }

        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                               int x, int y, int width, int height, int manipulation, int format) {
            if (pixels == null) {
                throw new NullPointerException();
            }
            if (format != TYPE_USHORT_4444_ARGB) {
                throw new IllegalArgumentException("format " + format + " not supported by this stand-in");
            }
            int f = flips(manipulation);
            if (width <= 0 || height <= 0) {
                return;
            }
            boolean flipH = (f & 1) != 0;
            boolean flipV = (f & 2) != 0;
            int count = width * height;
            if (buffer.length < count) {
                buffer = new int[count];
            }
            int[] out = buffer;
            for (int dy = 0; dy < height; dy++) {
                int sy = flipV ? height - 1 - dy : dy;
                int src = offset + sy * scanlength;
                int dst = dy * width;
                for (int dx = 0; dx < width; dx++) {
                    int p = pixels[src + (flipH ? width - 1 - dx : dx)];
                    int a = (p >> 12) & 0xF;
                    int r = (p >> 8) & 0xF;
                    int gr = (p >> 4) & 0xF;
                    int b = p & 0xF;
                    out[dst + dx] = (a * 17) << 24 | (r * 17) << 16 | (gr * 17) << 8 | (b * 17);
                }
            }
            // A phone clips to the clip rectangle; the emulator's drawRGB does not, so only the
            // visible part is passed on.
            int cx = Math.max(x, g.getClipX());
            int cy = Math.max(y, g.getClipY());
            int cr = Math.min(x + width, g.getClipX() + g.getClipWidth());
            int cb = Math.min(y + height, g.getClipY() + g.getClipHeight());
            if (cr > cx && cb > cy) {
                g.drawRGB(out, (cy - y) * width + cx - x, width, cx, cy, cr - cx, cb - cy, transparency);
            }
        }
    }
}
