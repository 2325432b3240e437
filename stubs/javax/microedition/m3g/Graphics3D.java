/*
 * Stand-in for the JSR 184 (M3G) class javax.microedition.m3g.Graphics3D, written for this
 * project's own calls; it is not any vendor's code. It is a renderer that draws nothing: it keeps
 * the bound target, viewport, camera and lights and checks the arguments, so the game's 3-D pass
 * runs without effect. getInstance() never throws.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Graphics3D {

    private static final Graphics3D INSTANCE = new Graphics3D();

    private Object target;
    private int viewportX;
    private int viewportY;
    private int viewportWidth;
    private int viewportHeight;
    private Camera camera;
    private final Transform cameraTransform = new Transform();
    private final Vector lights = new Vector();

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        return INSTANCE;
    }

    public synchronized void bindTarget(Object target) {
        if (target == null) {
            throw new NullPointerException();
        }
        if (this.target != null) {
            throw new IllegalStateException("a target is already bound");
        }
        if (!(target instanceof javax.microedition.lcdui.Graphics) && !(target instanceof Image2D)) {
            throw new IllegalArgumentException("target must be a Graphics or an Image2D");
        }
        this.target = target;
    }

    public synchronized void releaseTarget() {
        target = null;
    }

    public synchronized void setViewport(int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("viewport size");
        }
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
    }

    /** Draws nothing; the background (null means the default) is not used. */
    public synchronized void clear(Background background) {
        checkBound();
    }

    public synchronized void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        if (transform == null) {
            cameraTransform.setIdentity();
        } else {
            cameraTransform.copyFrom(transform);
        }
    }

    /** Draws nothing. A null transform stands for the identity. */
    public synchronized void render(Node node, Transform transform) {
        if (node == null) {
            throw new NullPointerException();
        }
        if (!(node instanceof Mesh) && !(node instanceof Group)) {
            throw new IllegalArgumentException("only a Mesh or a Group can be rendered");
        }
        checkBound();
    }

    public synchronized void resetLights() {
        lights.removeAllElements();
    }

    public synchronized int addLight(Light light, Transform transform) {
        if (light == null) {
            throw new NullPointerException();
        }
        lights.addElement(light);
        return lights.size() - 1;
    }

    private void checkBound() {
        if (target == null) {
            throw new IllegalStateException("no target is bound");
        }
    }
}
