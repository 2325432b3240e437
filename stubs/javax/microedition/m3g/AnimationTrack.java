/*
 * Stand-in for the JSR 184 (M3G) class javax.microedition.m3g.AnimationTrack, written for this
 * project's own calls; it is not any vendor's code. Binds a KeyframeSequence to an animated
 * property (256..276); ORIENTATION is the one Loader's placeholder uses.
 */
package javax.microedition.m3g;

public class AnimationTrack extends Object3D {

    public static final int ORIENTATION = 268;

    private final KeyframeSequence sequence;
    private final int property;

    public AnimationTrack(KeyframeSequence sequence, int property) {
        if (sequence == null) {
            throw new NullPointerException();
        }
        if (property < 256 || property > 276) {
            throw new IllegalArgumentException("property " + property);
        }
        this.sequence = sequence;
        this.property = property;
    }

    public KeyframeSequence getKeyframeSequence() {
        return sequence;
    }
}
