/*
 * Stand-in for the JSR 184 (M3G) class javax.microedition.m3g.VertexBuffer, written for this
 * project's own calls; it is not any vendor's code. Keeps the position array, whose vertex count
 * getVertexCount returns (every caller binds positions first); nothing is rendered, so the
 * texture coordinates, scales and biases are not kept.
 */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {

    private VertexArray positions;

    public VertexBuffer() {
    }

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
    }

    public int getVertexCount() {
        return positions.vertexCount;
    }
}
