/*
 * Stand-in for the JSR 184 (M3G) class javax.microedition.m3g.Material, written for this project's
 * own calls; it is not any vendor's code. Empty: the game only passes null to
 * Appearance.setMaterial, which needs the type.
 */
package javax.microedition.m3g;

public class Material extends Object3D {

    public Material() {
    }
}
