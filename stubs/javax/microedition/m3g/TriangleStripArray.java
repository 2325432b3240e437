/*
 * Stand-in for the JSR 184 (M3G) class javax.microedition.m3g.TriangleStripArray, written for this
 * project's own calls; it is not any vendor's code. Only the implicit-index constructor; nothing
 * is rendered, so the strips are not kept.
 */
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {

    public TriangleStripArray(int firstIndex, int[] stripLengths) {
    }
}
