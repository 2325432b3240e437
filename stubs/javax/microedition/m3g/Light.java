/*
 * Stand-in for the JSR 184 (M3G) class javax.microedition.m3g.Light, written for this project's
 * own calls; it is not any vendor's code. Nothing is lit, so the mode and intensity are not kept.
 */
package javax.microedition.m3g;

public class Light extends Node {

    public Light() {
    }

    public void setMode(int mode) {
    }

    public void setIntensity(float intensity) {
    }
}
