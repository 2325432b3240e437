/*
 * Stand-in for the JSR 184 (M3G) class javax.microedition.m3g.Mesh, written for this project's own
 * calls; it is not any vendor's code. Only the single-submesh constructor the game uses.
 */
package javax.microedition.m3g;

public class Mesh extends Node {

    private final VertexBuffer vertices;
    private final IndexBuffer[] submeshes;
    private final Appearance[] appearances;

    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        if (vertices == null || submesh == null) {
            throw new NullPointerException();
        }
        this.vertices = vertices;
        this.submeshes = new IndexBuffer[] {submesh};
        this.appearances = new Appearance[] {appearance};
    }

    public VertexBuffer getVertexBuffer() {
        return vertices;
    }

    public int getSubmeshCount() {
        return submeshes.length;
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }
}
