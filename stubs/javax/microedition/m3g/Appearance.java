/*
 * Stand-in for the JSR 184 (M3G) class javax.microedition.m3g.Appearance, written for this
 * project's own calls; it is not any vendor's code. As in JSR 184 every component starts as null.
 * This stand-in has one texture unit.
 */
package javax.microedition.m3g;

public class Appearance extends Object3D {

    private final Texture2D[] textures = new Texture2D[1];
    private Material material;
    private CompositingMode compositingMode;
    private PolygonMode polygonMode;

    public Appearance() {
    }

    public void setTexture(int index, Texture2D texture) {
        if (index < 0 || index >= textures.length) {
            throw new IndexOutOfBoundsException();
        }
        textures[index] = texture;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public PolygonMode getPolygonMode() {
        return polygonMode;
    }
}
