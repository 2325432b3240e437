/*
 * Stand-in for the JSR 184 (M3G) class javax.microedition.m3g.IndexBuffer, written for this
 * project's own calls; it is not any vendor's code. The game only passes it on to Mesh.
 */
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {

    IndexBuffer() {
    }
}
