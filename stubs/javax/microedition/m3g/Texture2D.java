/*
 * Stand-in for the JSR 184 (M3G) class javax.microedition.m3g.Texture2D, written for this
 * project's own calls; it is not any vendor's code. As in JSR 184 the image must have
 * power-of-two width and height.
 */
package javax.microedition.m3g;

public class Texture2D extends Transformable {

    private final Image2D image;

    public Texture2D(Image2D image) {
        if (image == null) {
            throw new NullPointerException();
        }
        if ((image.width & (image.width - 1)) != 0 || (image.height & (image.height - 1)) != 0) {
            throw new IllegalArgumentException("texture size " + image.width + "x" + image.height
                    + " is not a power of two");
        }
        this.image = image;
    }
}
