/*
 * Stand-in for the JSR 184 (M3G) class javax.microedition.m3g.TriangleStripArray, written for this
 * project's own calls; it is not any vendor's code. Only the implicit-index constructor: strips
 * of stripLengths[i] consecutive vertex indices starting at firstIndex.
 */
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {

    private final int firstIndex;
    private final int[] stripLengths;

    public TriangleStripArray(int firstIndex, int[] stripLengths) {
        if (stripLengths == null) {
            throw new NullPointerException();
        }
        if (stripLengths.length == 0 || firstIndex < 0) {
            throw new IllegalArgumentException();
        }
        long total = firstIndex;
        for (int i = 0; i < stripLengths.length; i++) {
            if (stripLengths[i] < 3) {
                throw new IllegalArgumentException("strip shorter than 3");
            }
            total += stripLengths[i];
        }
        if (total > 65536) {
            throw new IllegalArgumentException("indices beyond 65535");
        }
        this.firstIndex = firstIndex;
        this.stripLengths = (int[]) stripLengths.clone();
    }
}
