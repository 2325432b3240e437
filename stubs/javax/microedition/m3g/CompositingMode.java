/*
 * Stand-in for the JSR 184 (M3G) class javax.microedition.m3g.CompositingMode, written for this
 * project's own calls; it is not any vendor's code. Stores the blending mode (ALPHA..REPLACE,
 * 64..68; REPLACE is the default) and the alpha threshold (0..1).
 */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {

    public static final int ALPHA = 64;
    private static final int REPLACE = 68;

    private int blending = REPLACE;
    private float alphaThreshold;

    public CompositingMode() {
    }

    public void setBlending(int mode) {
        if (mode < ALPHA || mode > REPLACE) {
            throw new IllegalArgumentException("blending mode " + mode);
        }
        this.blending = mode;
    }

    public void setAlphaThreshold(float threshold) {
        if (!(threshold >= 0.0F && threshold <= 1.0F)) {
            throw new IllegalArgumentException("alpha threshold " + threshold);
        }
        this.alphaThreshold = threshold;
    }
}
