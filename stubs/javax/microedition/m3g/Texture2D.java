/*
 * Stand-in for the JSR 184 (M3G) class javax.microedition.m3g.Texture2D, written for this
 * project's own calls; it is not any vendor's code. Nothing is rendered, so the image is not kept.
 */
package javax.microedition.m3g;

public class Texture2D extends Transformable {

    public Texture2D(Image2D image) {
    }
}
