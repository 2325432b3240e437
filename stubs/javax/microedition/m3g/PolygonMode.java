/*
 * Stand-in for the JSR 184 (M3G) class javax.microedition.m3g.PolygonMode, written for this
 * project's own calls; it is not any vendor's code. Nothing is rendered, so the
 * perspective-correction flag is not kept.
 */
package javax.microedition.m3g;

public class PolygonMode extends Object3D {

    public PolygonMode() {
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
    }
}
