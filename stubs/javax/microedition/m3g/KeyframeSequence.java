/*
 * Stand-in for the JSR 184 (M3G) class javax.microedition.m3g.KeyframeSequence, written for this
 * project's own calls; it is not any vendor's code. Keeps the keyframe layout, the repeat mode
 * (CONSTANT by default, or LOOP) and the duration (0 until set, as in JSR 184).
 */
package javax.microedition.m3g;

public class KeyframeSequence extends Object3D {

    public static final int LINEAR = 176;
    public static final int CONSTANT = 192;
    public static final int LOOP = 193;

    private final int keyframeCount;
    private final int componentCount;
    private final int interpolation;
    private int repeatMode = CONSTANT;
    private int duration;

    public KeyframeSequence(int numKeyframes, int numComponents, int interpolation) {
        if (numKeyframes < 1 || numComponents < 1 || interpolation < LINEAR || interpolation > 180) {
            throw new IllegalArgumentException();
        }
        this.keyframeCount = numKeyframes;
        this.componentCount = numComponents;
        this.interpolation = interpolation;
    }

    public void setRepeatMode(int mode) {
        if (mode != CONSTANT && mode != LOOP) {
            throw new IllegalArgumentException("repeat mode " + mode);
        }
        this.repeatMode = mode;
    }

    public void setDuration(int duration) {
        if (duration <= 0) {
            throw new IllegalArgumentException("duration " + duration);
        }
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }
}
