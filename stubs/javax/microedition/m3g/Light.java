/*
 * Stand-in for the JSR 184 (M3G) class javax.microedition.m3g.Light, written for this project's
 * own calls; it is not any vendor's code. Stores the mode (AMBIENT..SPOT, 128..131; DIRECTIONAL
 * is the default) and the intensity.
 */
package javax.microedition.m3g;

public class Light extends Node {

    public static final int AMBIENT = 128;
    private static final int DIRECTIONAL = 129;
    private static final int SPOT = 131;

    private int mode = DIRECTIONAL;
    private float intensity = 1.0F;

    public Light() {
    }

    public void setMode(int mode) {
        if (mode < AMBIENT || mode > SPOT) {
            throw new IllegalArgumentException("light mode " + mode);
        }
        this.mode = mode;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }
}
