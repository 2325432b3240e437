/*
 * Stand-in for the JSR 184 (M3G) class javax.microedition.m3g.Graphics3D, written for this
 * project's own calls; it is not any vendor's code. clear fills the viewport of the bound lcdui
 * Graphics with the Background's colour; render draws nothing. getInstance() never throws.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {

    private static final Graphics3D INSTANCE = new Graphics3D();

    private Object target;
    private int viewportX;
    private int viewportY;
    private int viewportWidth;
    private int viewportHeight;

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        return INSTANCE;
    }

    public synchronized void bindTarget(Object target) {
        this.target = target;
    }

    public synchronized void releaseTarget() {
        target = null;
    }

    public synchronized void setViewport(int x, int y, int width, int height) {
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
    }

    /** Fills the viewport with the background's colour; a null background clears to 0x00000000. */
    public synchronized void clear(Background background) {
        if (target instanceof Graphics) {
            Graphics g = (Graphics) target;
            g.setColor(background == null ? 0 : background.getColor());
            g.fillRect(viewportX, viewportY, viewportWidth, viewportHeight);
        }
    }

    public synchronized void setCamera(Camera camera, Transform transform) {
    }

    /** Draws nothing. */
    public synchronized void render(Node node, Transform transform) {
    }

    public synchronized void resetLights() {
    }

    public synchronized int addLight(Light light, Transform transform) {
        return 0;
    }
}
