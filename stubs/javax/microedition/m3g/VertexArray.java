/*
 * Stand-in for the JSR 184 (M3G) class javax.microedition.m3g.VertexArray, written for this
 * project's own calls; it is not any vendor's code. Stores numVertices * numComponents values of
 * componentSize bytes (1: byte[], 2: short[]); set() copies values in.
 */
package javax.microedition.m3g;

public class VertexArray extends Object3D {

    final int vertexCount;
    final int componentCount;
    private final int componentSize;
    private byte[] bytes;
    private short[] shorts;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        if (numVertices < 1 || numVertices > 65535 || numComponents < 2 || numComponents > 4
                || (componentSize != 1 && componentSize != 2)) {
            throw new IllegalArgumentException();
        }
        this.vertexCount = numVertices;
        this.componentCount = numComponents;
        this.componentSize = componentSize;
        if (componentSize == 1) {
            bytes = new byte[numVertices * numComponents];
        } else {
            shorts = new short[numVertices * numComponents];
        }
    }

    public void set(int firstVertex, int numVertices, short[] values) {
        check(firstVertex, numVertices, values == null ? -1 : values.length, 2);
        System.arraycopy(values, 0, shorts, firstVertex * componentCount, numVertices * componentCount);
    }

    public void set(int firstVertex, int numVertices, byte[] values) {
        check(firstVertex, numVertices, values == null ? -1 : values.length, 1);
        System.arraycopy(values, 0, bytes, firstVertex * componentCount, numVertices * componentCount);
    }

    private void check(int firstVertex, int numVertices, int length, int size) {
        if (length < 0) {
            throw new NullPointerException();
        }
        if (componentSize != size) {
            throw new IllegalStateException("component size is " + componentSize);
        }
        if (numVertices < 0 || length < numVertices * componentCount) {
            throw new IllegalArgumentException();
        }
        if (firstVertex < 0 || firstVertex + numVertices > vertexCount) {
            throw new IndexOutOfBoundsException();
        }
    }
}
