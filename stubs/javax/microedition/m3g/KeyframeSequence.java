/*
 * Stand-in for the JSR 184 (M3G) class javax.microedition.m3g.KeyframeSequence, written for this
 * project's own calls; it is not any vendor's code. Keeps only the duration (0 until set, as in
 * JSR 184), which the game reads; the keyframe layout and the repeat mode are not kept.
 */
package javax.microedition.m3g;

public class KeyframeSequence extends Object3D {

    public static final int LINEAR = 176;

    private int duration;

    public KeyframeSequence(int numKeyframes, int numComponents, int interpolation) {
    }

    public void setRepeatMode(int mode) {
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }
}
