/*
 * Stand-in for the JSR 184 (M3G) class javax.microedition.m3g.AnimationTrack, written for this
 * project's own calls; it is not any vendor's code. Holds the KeyframeSequence the game reads;
 * the animated property is not kept (ORIENTATION is the one Loader's placeholder passes).
 */
package javax.microedition.m3g;

public class AnimationTrack extends Object3D {

    public static final int ORIENTATION = 268;

    private final KeyframeSequence sequence;

    public AnimationTrack(KeyframeSequence sequence, int property) {
        this.sequence = sequence;
    }

    public KeyframeSequence getKeyframeSequence() {
        return sequence;
    }
}
