/*
 * Stand-in for the JSR 184 (M3G) class javax.microedition.m3g.Image2D, written for this project's
 * own calls; it is not any vendor's code. Holds the width, height and pixel bytes of a decoded
 * image. Only the RGBA format (4 bytes per pixel, R G B A) is provided; Loader creates it.
 */
package javax.microedition.m3g;

public class Image2D extends Object3D {

    public static final int RGBA = 100;

    final int format;
    final int width;
    final int height;
    final byte[] pixels;

    public Image2D(int format, int width, int height, byte[] image) {
        if (image == null) {
            throw new NullPointerException();
        }
        if (format != RGBA) {
            throw new IllegalArgumentException("only RGBA is provided by this stand-in");
        }
        if (width <= 0 || height <= 0 || image.length < width * height * 4) {
            throw new IllegalArgumentException();
        }
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new byte[width * height * 4];
        System.arraycopy(image, 0, this.pixels, 0, this.pixels.length);
    }
}
