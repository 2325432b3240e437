/*
 * Stand-in for the JSR 184 (M3G) class javax.microedition.m3g.Loader, written for this project's
 * own calls; it is not any vendor's code. Only load(String) is provided.
 *
 * - The M3G file reader is not written, and the game's four .m3g scenes are not shipped: for a
 *   name ending in ".m3g" load returns a PLACEHOLDER FOR THE UNSHIPPED SCENES (see
 *   placeholderScene).
 * - Any other name is a PNG (the game loads /adv_02.png, which ships): it is decoded for real with
 *   lcdui Image and returned as {Image2D} (RGBA).
 *
 * Resources are read through Loader.class: the game's resources sit in target/classes, which is on
 * the JVM class path as well as on MicroEmulator's application class path.
 */
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

public class Loader {

    private Loader() {
    }

    public static Object3D[] load(String name) throws IOException {
        if (name.endsWith(".m3g")) {
            System.out.println("m3g Loader stand-in: " + name + " not parsed (no M3G reader), using the placeholder scene");
            return placeholderScene();
        }
        InputStream in = Loader.class.getResourceAsStream(name);
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(in);
        in.close();
        int width = image.getWidth();
        int height = image.getHeight();
        int[] argb = new int[width * height];
        image.getRGB(argb, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[width * height * 4];
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            rgba[4 * i] = (byte) (p >> 16);
            rgba[4 * i + 1] = (byte) (p >> 8);
            rgba[4 * i + 2] = (byte) p;
            rgba[4 * i + 3] = (byte) (p >>> 24);
        }
        return new Object3D[] {new Image2D(Image2D.RGBA, width, height, rgba)};
    }

    /**
     * Placeholder for the unshipped .m3g scenes: the plainest structure every caller in
     * GameCanvas.java (loadStadium, loadBackground, loadBackdrop, loadFlag) can walk.
     * [0] is a Group of 10 Meshes (drawScene reads sceneRoot children 0..9 and grassEdgeGroup
     * children 0 and 1) followed by one SkinnedMesh (the flag that loadFlag takes out); its
     * skeleton holds one Group with an ORIENTATION track whose KeyframeSequence lasts 1000 ms, so
     * the game's animate(time % flagAnimDuration) stays valid. [1] is a Group of 10 Meshes (loadBackdrop
     * needs two objects, and drawScene reads propGroup children 0 and 1). Every Mesh has its own
     * empty Appearance. The geometry is one degenerate triangle at the origin; nothing is drawn
     * anyway.
     */
    private static Object3D[] placeholderScene() {
        VertexArray positions = new VertexArray(3, 3, 2);
        positions.set(0, 3, new short[9]);
        VertexBuffer vertices = new VertexBuffer();
        vertices.setPositions(positions, 1.0F, null);
        IndexBuffer strip = new TriangleStripArray(0, new int[] {3});

        Group first = new Group();
        for (int i = 0; i < 10; i++) {
            first.addChild(new Mesh(vertices, strip, new Appearance()));
        }
        KeyframeSequence sequence = new KeyframeSequence(2, 4, KeyframeSequence.LINEAR);
        sequence.setDuration(1000);
        Group bone = new Group();
        bone.addAnimationTrack(new AnimationTrack(sequence, AnimationTrack.ORIENTATION));
        Group skeleton = new Group();
        skeleton.addChild(bone);
        first.addChild(new SkinnedMesh(vertices, strip, new Appearance(), skeleton));

        Group second = new Group();
        for (int i = 0; i < 10; i++) {
            second.addChild(new Mesh(vertices, strip, new Appearance()));
        }
        return new Object3D[] {first, second};
    }
}
