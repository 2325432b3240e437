/*
 * Stand-in for the JSR 184 (M3G) class javax.microedition.m3g.Node, written for this project's own
 * calls; it is not any vendor's code. It only remembers its parent so that Group and SkinnedMesh
 * can keep a node in one place of the scene graph.
 */
package javax.microedition.m3g;

public abstract class Node extends Transformable {

    Node parent;

    Node() {
    }
}
