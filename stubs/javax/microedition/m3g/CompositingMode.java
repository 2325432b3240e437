/*
 * Stand-in for the JSR 184 (M3G) class javax.microedition.m3g.CompositingMode, written for this
 * project's own calls; it is not any vendor's code. Nothing is rendered, so the blending mode and
 * the alpha threshold are not kept.
 */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {

    public CompositingMode() {
    }

    public void setBlending(int mode) {
    }

    public void setAlphaThreshold(float threshold) {
    }
}
