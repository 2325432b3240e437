/*
 * Stand-in for the JSR 184 (M3G) class javax.microedition.m3g.Loader, written for this project's
 * own calls; it is not any vendor's code. Only load(String) is provided.
 *
 * - A resource whose bytes start with the PNG signature is decoded for real and returned as
 *   {Image2D} (RGBA). Decoding uses lcdui Image (MicroEmulator) and falls back to javax.imageio
 *   when lcdui is not initialised.
 * - The M3G file reader is not written, and the game's four .m3g scenes are not shipped. For a
 *   name ending in ".m3g", and for any other resource that is missing, load returns a PLACEHOLDER
 *   FOR THE UNSHIPPED SCENES (see placeholderScene); a missing ".png" gives a 1x1 transparent
 *   Image2D instead.
 * - Any other existing resource gives an IOException (format not supported).
 *
 * Resources are looked up with Loader.class, then the thread context class loader, then the
 * class of MicroEmulator's current MIDlet (found by reflection), because the game's resources sit
 * on MicroEmulator's application class path while this class is on the JVM class path.
 */
package javax.microedition.m3g;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Loader {

    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A};

    private Loader() {
    }

    public static Object3D[] load(String name) throws IOException {
        if (name == null) {
            throw new NullPointerException();
        }
        byte[] data = readResource(name);
        if (data != null && startsWith(data, PNG_SIGNATURE)) {
            return new Object3D[] {decodePng(data)};
        }
        String lower = name.toLowerCase();
        if (data == null && lower.endsWith(".png")) {
            System.out.println("m3g Loader stand-in: " + name + " not found, using a 1x1 transparent image");
            return new Object3D[] {new Image2D(Image2D.RGBA, 1, 1, new byte[4])};
        }
        if (data == null || lower.endsWith(".m3g")) {
            System.out.println("m3g Loader stand-in: " + name
                    + (data == null ? " not found" : " not parsed (no M3G reader)")
                    + ", using the placeholder scene");
            return placeholderScene();
        }
        throw new IOException(name + ": format not supported by the m3g Loader stand-in");
    }

    /**
     * Placeholder for the unshipped .m3g scenes: the plainest structure every caller in
     * GameCanvas.12.java (loadStadium, loadBackground, loadBackdrop, loadFlag) can walk.
     * [0] is a Group of 10 Meshes (drawScene reads pitchGroup children 0..9) followed by one
     * SkinnedMesh (the flag that loadFlag takes out); its skeleton holds one Group with an
     * ORIENTATION track whose KeyframeSequence lasts 1000 ms, so the game's
     * animate(time % duration) stays valid. [1] is a Group of 10 Meshes (headGroup and
     * backdropGroup need at least 2). Every Mesh has its own empty Appearance. The geometry is one
     * degenerate triangle at the origin; nothing is drawn anyway.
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

    private static Image2D decodePng(byte[] data) throws IOException {
        int width;
        int height;
        int[] argb;
        try {
            javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(data, 0, data.length);
            width = image.getWidth();
            height = image.getHeight();
            argb = new int[width * height];
            image.getRGB(argb, 0, width, 0, 0, width, height);
        } catch (Throwable lcduiFailed) {
            java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new ByteArrayInputStream(data));
            if (image == null) {
                throw new IOException("PNG could not be decoded");
            }
            width = image.getWidth();
            height = image.getHeight();
            argb = image.getRGB(0, 0, width, height, null, 0, width);
        }
        byte[] rgba = new byte[width * height * 4];
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            rgba[4 * i] = (byte) (p >> 16);
            rgba[4 * i + 1] = (byte) (p >> 8);
            rgba[4 * i + 2] = (byte) p;
            rgba[4 * i + 3] = (byte) (p >>> 24);
        }
        return new Image2D(Image2D.RGBA, width, height, rgba);
    }

    /** The resource's bytes, or null when no class loader can find it. */
    private static byte[] readResource(String name) throws IOException {
        InputStream in = null;
        try {
            in = Loader.class.getResourceAsStream(name);
        } catch (Throwable t) {
            in = null;
        }
        if (in == null) {
            try {
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                if (cl != null) {
                    in = cl.getResourceAsStream(name.startsWith("/") ? name.substring(1) : name);
                }
            } catch (Throwable t) {
                in = null;
            }
        }
        if (in == null) {
            try {
                Object midlet = Class.forName("org.microemu.MIDletBridge")
                        .getMethod("getCurrentMIDlet", new Class[0]).invoke(null, new Object[0]);
                if (midlet != null) {
                    in = midlet.getClass().getResourceAsStream(name.startsWith("/") ? name : "/" + name);
                }
            } catch (Throwable t) {
                in = null;
            }
        }
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static boolean startsWith(byte[] data, byte[] prefix) {
        if (data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }
}
