/*
 * Stand-in for the JSR 184 (M3G) class javax.microedition.m3g.Image2D, written for this project's
 * own calls; it is not any vendor's code. Holds the width, height and pixel bytes of a decoded
 * image in the RGBA format (4 bytes per pixel, R G B A), the one Loader creates.
 */
package javax.microedition.m3g;

public class Image2D extends Object3D {

    public static final int RGBA = 100;

    final int width;
    final int height;
    final byte[] pixels;

    public Image2D(int format, int width, int height, byte[] image) {
        this.width = width;
        this.height = height;
        this.pixels = image;
    }
}
