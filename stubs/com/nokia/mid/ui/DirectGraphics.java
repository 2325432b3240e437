/*
 * Stand-in for the Nokia UI API interface com.nokia.mid.ui.DirectGraphics, written for this
 * project's own calls; it is not the vendor's code. Only the two methods the game calls are
 * declared (Sprite.java: drawImage with a flip or 180 degree manipulation, drawPixels with
 * 4444 ARGB pixels). The game passes the constants below as literals. The implementation is in
 * DirectUtils.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;
    int ROTATE_180 = 180;
    int TYPE_USHORT_4444_ARGB = 4444;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format);
}
