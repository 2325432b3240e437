/*
 * Stand-in for the JSR 184 (M3G) class javax.microedition.m3g.Mesh, written for this project's own
 * calls; it is not any vendor's code. Only the single-submesh constructor the game uses; it keeps
 * the vertex buffer and the appearance the game reads back.
 */
package javax.microedition.m3g;

public class Mesh extends Node {

    private final VertexBuffer vertices;
    private final Appearance appearance;

    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        this.vertices = vertices;
        this.appearance = appearance;
    }

    public VertexBuffer getVertexBuffer() {
        return vertices;
    }

    public int getSubmeshCount() {
        return 1;
    }

    public Appearance getAppearance(int index) {
        return appearance;
    }
}
