/*
 * Stand-in for the JSR 184 (M3G) class javax.microedition.m3g.Appearance, written for this
 * project's own calls; it is not any vendor's code. Nothing is rendered, so the setters keep
 * nothing; getPolygonMode returns null, as in JSR 184 for an Appearance that never had one set.
 */
package javax.microedition.m3g;

public class Appearance extends Object3D {

    public Appearance() {
    }

    public void setTexture(int index, Texture2D texture) {
    }

    public void setMaterial(Material material) {
    }

    public void setCompositingMode(CompositingMode compositingMode) {
    }

    public PolygonMode getPolygonMode() {
        return null;
    }
}
