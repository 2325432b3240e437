/*
 * Stand-in for the JSR 184 (M3G) class javax.microedition.m3g.VertexArray, written for this
 * project's own calls; it is not any vendor's code. Stores numVertices * numComponents values of
 * componentSize bytes (1: byte[], 2: short[]); set() copies values in.
 */
package javax.microedition.m3g;

public class VertexArray extends Object3D {

    final int vertexCount;
    private final int componentCount;
    private byte[] bytes;
    private short[] shorts;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        this.vertexCount = numVertices;
        this.componentCount = numComponents;
        if (componentSize == 1) {
            bytes = new byte[numVertices * numComponents];
        } else {
            shorts = new short[numVertices * numComponents];
        }
    }

    public void set(int firstVertex, int numVertices, short[] values) {
        System.arraycopy(values, 0, shorts, firstVertex * componentCount, numVertices * componentCount);
    }

    public void set(int firstVertex, int numVertices, byte[] values) {
        System.arraycopy(values, 0, bytes, firstVertex * componentCount, numVertices * componentCount);
    }
}
