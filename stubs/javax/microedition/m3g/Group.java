/*
 * Stand-in for the JSR 184 (M3G) class javax.microedition.m3g.Group, written for this project's own
 * calls; it is not any vendor's code. An ordered list of child nodes.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {

    private final Vector children = new Vector();

    public Group() {
    }

    public void addChild(Node child) {
        children.addElement(child);
    }

    public void removeChild(Node child) {
        children.removeElement(child);
    }

    public int getChildCount() {
        return children.size();
    }

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }
}
