/*
 * Stand-in for the JSR 184 (M3G) class javax.microedition.m3g.Node, written for this project's own
 * calls; it is not any vendor's code. A Transformable that a Group can hold.
 */
package javax.microedition.m3g;

public abstract class Node extends Transformable {

    Node() {
    }
}
