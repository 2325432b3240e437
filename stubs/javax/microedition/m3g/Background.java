/*
 * Stand-in for the JSR 184 (M3G) class javax.microedition.m3g.Background, written for this
 * project's own calls; it is not any vendor's code. Only the clear colour (ARGB), which
 * Graphics3D.clear fills the viewport with.
 */
package javax.microedition.m3g;

public class Background extends Object3D {

    private int color;

    public Background() {
    }

    public void setColor(int argb) {
        this.color = argb;
    }

    public int getColor() {
        return color;
    }
}
