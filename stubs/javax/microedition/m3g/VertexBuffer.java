/*
 * Stand-in for the JSR 184 (M3G) class javax.microedition.m3g.VertexBuffer, written for this
 * project's own calls; it is not any vendor's code. Holds the position array and the texture
 * coordinate arrays with their scale and bias; all bound arrays must have the same vertex count.
 */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {

    private static final int TEXTURE_UNITS = 1;

    private VertexArray positions;
    private float positionScale = 1.0F;
    private float[] positionBias;
    private final VertexArray[] texCoords = new VertexArray[TEXTURE_UNITS];
    private final float[] texCoordScale = new float[TEXTURE_UNITS];
    private final float[][] texCoordBias = new float[TEXTURE_UNITS][];

    public VertexBuffer() {
    }

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        if (positions != null) {
            if (positions.componentCount != 3) {
                throw new IllegalArgumentException("positions need 3 components");
            }
            if (bias != null && bias.length < 3) {
                throw new IllegalArgumentException("bias.length < 3");
            }
            checkCount(positions, -1);
        }
        this.positions = positions;
        this.positionScale = scale;
        this.positionBias = bias == null ? null : (float[]) bias.clone();
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        if (index < 0 || index >= TEXTURE_UNITS) {
            throw new IndexOutOfBoundsException();
        }
        if (texCoords != null) {
            if (texCoords.componentCount != 2 && texCoords.componentCount != 3) {
                throw new IllegalArgumentException("texture coordinates need 2 or 3 components");
            }
            if (bias != null && bias.length < texCoords.componentCount) {
                throw new IllegalArgumentException("bias too short");
            }
            checkCount(texCoords, index);
        }
        this.texCoords[index] = texCoords;
        this.texCoordScale[index] = scale;
        this.texCoordBias[index] = bias == null ? null : (float[]) bias.clone();
    }

    public int getVertexCount() {
        if (positions != null) {
            return positions.vertexCount;
        }
        for (int i = 0; i < TEXTURE_UNITS; i++) {
            if (texCoords[i] != null) {
                return texCoords[i].vertexCount;
            }
        }
        return 0;
    }

    /**
     * An array may be bound only if its vertex count matches the arrays bound in the other slots
     * (slot -1 is the positions, slot i the texture coordinates of unit i).
     */
    private void checkCount(VertexArray array, int slot) {
        int others = 0;
        if (positions != null && slot != -1) {
            others = positions.vertexCount;
        }
        for (int i = 0; i < TEXTURE_UNITS && others == 0; i++) {
            if (texCoords[i] != null && i != slot) {
                others = texCoords[i].vertexCount;
            }
        }
        if (others != 0 && others != array.vertexCount) {
            throw new IllegalArgumentException("vertex count differs from the other arrays");
        }
    }
}
