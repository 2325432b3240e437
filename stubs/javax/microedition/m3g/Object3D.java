/*
 * Stand-in for the JSR 184 (M3G) class javax.microedition.m3g.Object3D, written for this project's
 * own calls; it is not any vendor's code. It keeps the animation tracks of an object. animate()
 * checks nothing and applies no keyframes, because the stand-in renderer (Graphics3D) renders
 * no mesh; it returns Integer.MAX_VALUE, meaning "no change ahead".
 */
package javax.microedition.m3g;

import java.util.Vector;

public abstract class Object3D {

    private final Vector tracks = new Vector();

    Object3D() {
    }

    public void addAnimationTrack(AnimationTrack track) {
        tracks.addElement(track);
    }

    public int getAnimationTrackCount() {
        return tracks.size();
    }

    public AnimationTrack getAnimationTrack(int index) {
        return (AnimationTrack) tracks.elementAt(index);
    }

    public int animate(int time) {
        return Integer.MAX_VALUE;
    }
}
