/*
 * Renders a 3D stadium view with M3G each frame, drawing only the scene pieces whose area falls
 * inside a footprint box, then draws 2D layers on top. calcBounds calls unprojectPoint for the
 * four corners (±1, ±1) and folds the scale/ballY2 values left after each call into
 * scrollOffset/boundRight (the x range) and boundTop/ballY (the y range). drawScene tests that box
 * against fixed edge constants to choose which stadium pieces, ad boards, corner flags and seats
 * to render. The load methods fill the static groups and meshes that drawScene reads, so they must
 * run before drawing, and all of this state is static and shared. drawScene also sets hitRightWall
 * and hitLeftWall, which drawBackground clears at the start of every frame, and getAngle turns a
 * vector into whole degrees through a tangent lookup.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.AnimationTrack;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.KeyframeSequence;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static int frameCount;
    /**
     * scale and ballY2 are read by calcBounds and updateBounds as the x and y of a corner after
     * each unprojectPoint call.
     */
    public static float scale = 0.0F;
    public static float ballY2 = 0.0F;
    private static Graphics graphics;
    /**
     * The Graphics3D singleton is fetched once; drawBackground binds it to graphics, so graphics
     * must be set before the first frame is drawn.
     */
    static Graphics3D graphics3D = Graphics3D.getInstance();
    public static String[] texts = null;
    private static Image atlasImage;
    static int[] intTable;
    private static Image iconImage;
    private static Image background3;
    private static Image iconImageB;

    private static Camera camera;
    /**
     * Passed to drawProjected after the 3D pass has been released.
     */
    public static float[] matrix = new float[16];
    /**
     * Reference point for clamping: a hidden corner whose value lies past cameraX or cameraY is
     * pushed to -cycleLimit, otherwise to +cycleLimit.
     */
    protected static int cameraX = 0;
    protected static int cameraY = -550;
    public static int phase;
    /**
     * ratio is shared between getAngle and lookupAngle: getAngle writes it and lookupAngle reads
     * it, so the two must run back to back on one thread.
     */
    private static int ratioLimit = 14666;
    private static int ratio;
    public static Group pitchGroup;
    public static Group bodyGroup;
    public static SkinnedMesh flagMesh;
    public static int flagDuration;
    public static Group headGroup;
    public static Mesh adMesh;
    public static Group currentBgGroup;
    public static Group backdropGroup;
    public static Group effectGroup;
    public static Background background;
    public static Light light;
    /**
     * drawScene's outer test draws stadium pieces only when the box reaches past ±edgeX or ±edgeY;
     * farEdge values gate the side pieces and corner values gate the corner pieces.
     */
    public static int edgeX = 580;
    public static int edgeY = 386;
    public static int farEdgeX = 745;
    public static int farEdgeY = 460;
    /**
     * Splits bodyGroup: child 0 is drawn when the box's maximum y is above this value, child 1
     * when its minimum y is below it.
     */
    public static int bottomBound = -96;
    public static int cornerX = 612;
    public static int cornerY = 370;
    /**
     * Records what scrollAd last wrote: 0 and 2 are the resting parts of the two halves of the
     * period, 1 and 3 the sliding parts.
     */
    public static int adPhase = 0;
    /**
     * Texture coordinates, four bytes per strip column (s and t of the top vertex, then s and t of
     * the bottom vertex); scrollAd rewrites the t bytes in place and reloads texCoords from this
     * array.
     */
    public static byte[] modelBytes;
    public static VertexArray texCoords;
    /**
     * Set by buildAdMesh to segmentCount * segmentWidth (264 for the 4 × 66 board) and used to
     * space the board copies.
     */
    public static int viewWidth = 320;
    /**
     * Set by drawScene during the current frame and cleared at the start of drawBackground.
     */
    public static boolean hitRightWall;
    public static boolean hitLeftWall;
    /**
     * Scratch transforms: each render step reloads pivotTransform before using it, so it carries
     * nothing from one step to the next.
     */
    private static Transform pivotTransform = new Transform();
    private static Transform scratchTransform2 = new Transform();
    /**
     * Footprint box filled by calcBounds: scrollOffset is its minimum x, boundRight its maximum x,
     * boundTop its minimum y and ballY its maximum y.
     */
    public static int scrollOffset;
    public static int boundRight;
    public static int ballY;
    public static int boundTop;
    /**
     * Value given to a hidden corner; it exceeds every edge constant, so the box opens out fully
     * on that side.
     */
    public static int cycleLimit = 20000;

    // Binary search of the tangent table for the current ratio; returns an angle in degrees
    private static int lookupAngle() {
        // Bisects indices 0..89 of tanTable, which must be ascending; low + high >> 1 parses as
        // (low + high) >> 1 because + binds tighter than a shift.
        int low = 0;
        int high = 89;
        int mid = 44;
        while (low + 1 < high) {
            mid = low + high >> 1;
            // An exact match returns at once; otherwise the range narrows until low and high are
            // adjacent and the last mid is returned, so the result lies between 1 and 88.
            if (ratio == tanTable[mid]) {
                return mid;
            }
            if (ratio < tanTable[mid]) {
                high = mid;
                continue;
            }
            low = mid;
        }
        return mid;
    }

    // Angle in whole degrees (0..359) of the vector (dx, dy)
    public static final int getAngle(int dx, int dy) {
        // ratio is the tangent scaled by 256, computed with integer division; dx = 0 is given
        // ratioLimit + 1 so it falls into the near-vertical branch instead of dividing by zero.
        if (dx == 0) {
            ratio = ratioLimit + 1;
        } else {
            ratio = (dy << 8) / dx;
        }
        // Only the magnitude is searched and the signs of dx and dy pick the quadrant. Example: dx
        // = -5, dy = 3 gives 768 / -5 = -153, so ratio is 153, and dx < 0 with dy > 0 returns 180
        // minus the lookup.
        if (ratio < 0) {
            ratio = -ratio;
        }
        // Above ratioLimit the vector counts as vertical: dy > 0 gives 90 and dy < 0 gives 270; dy
        // == 0 is reachable here only when dx and dy are both 0, which gives 0.
        if (ratio > ratioLimit) {
            if (dy > 0) {
                return 90;
            }
            if (dy == 0) {
                return 0;
            }
            return 270;
        }
        // A nonzero dx with dy = 0 gives ratio 0 and is answered directly as 0 or 180, with no
        // search.
        if (dx > 0) {
            if (dy > 0) {
                return lookupAngle();
            }
            if (dy == 0) {
                return 0;
            }
            return 360 - lookupAngle();
        }
        if (dy > 0) {
            return 180 - lookupAngle();
        }
        if (dy == 0) {
            return 180;
        }
        return 180 + lookupAngle();
    }

    public static final void drawBackground() {
        // Cleared first so that only this frame's drawScene can set them.
        hitRightWall = false;
        hitLeftWall = false;
        try {
            // The target and viewport are fixed at 176 by 208.
            graphics3D.bindTarget(graphics);
            graphics3D.setViewport(0, 0, 176, 208);
            drawScene(graphics3D);
        } catch (Exception e1) {
            Exception err = e1;
            err.printStackTrace();
            System.out.println("drawBgFast Error");
        }
        // Release runs in its own try so the target is let go even when binding or drawing threw.
        try {
            graphics3D.releaseTarget();
        } catch (Exception e1) {
            Exception err = e1;
            err.printStackTrace();
        }
        // Drawn after releaseTarget, so these 2D layers land on top of the 3D frame.
        drawProjected(graphics, matrix);
        // && binds tighter than ||: the HUD is shown in phases 101 to 103, in phase 9 only when
        // isHudVisible(), and in phase 1 only with subPhase 0, not paused and timer at least 100.
        if (Battle.phase == 101 || Battle.phase == 102 || Battle.phase == 103 || Battle.phase == 9 && isHudVisible()
                || Battle.phase == 1 && Battle.subPhase == 0 && !Battle.paused && Battle.timer >= 100) {
            drawHud(graphics);
        }
    }

    public static final void resetCounters() {
        animFrame = 0;
        slideX2 = 0;
        animStep = 0;
    }


    public static final void buildAdMesh(int segmentCount, int segmentWidth, int hHeight, int depth, Image2D image) {
        // Six shorts per column: a top vertex (x, 0, depth) and a bottom vertex (x, -hHeight, 0),
        // so the vertices alternate top and bottom as a triangle strip needs.
        short[] shorts = new short[6 * (segmentCount + 1)];
        modelBytes = null;
        modelBytes = new byte[4 * (segmentCount + 1)];
        for (int index = 0; index <= segmentCount; ++index) {
            // Columns are centred on x = 0: with segmentCount 4 and segmentWidth 66, index 0 gives
            // (-4 * 66) >> 1 = -132 and index 4 gives 132.
            shorts[6 * index] = (short) (((2 * index - segmentCount) * segmentWidth) >> 1);
            shorts[6 * index + 1] = 0;
            shorts[6 * index + 2] = (short) depth;
            shorts[6 * index + 3] = shorts[6 * index];
            shorts[6 * index + 4] = (short) (-hHeight);
            shorts[6 * index + 5] = 0;
            // s = index * 8, with t = 0 on top and 16 on the bottom; at the 1/32 scale set below,
            // four segments span s 0..1 and the board shows t 0..0.5 of the texture.
            modelBytes[4 * index] = (byte) ((index << 3) & 0xFF);
            modelBytes[4 * index + 1] = 0;
            modelBytes[4 * index + 2] = (byte) ((index << 3) & 0xFF);
            modelBytes[4 * index + 3] = 16;
        }
        VertexBuffer buffer = new VertexBuffer();
        // 2(n + 1) vertices with three 2-byte components each, bound at scale 1.
        VertexArray array = new VertexArray(2 * (segmentCount + 1), 3, 2);
        array.set(0, 2 * (segmentCount + 1), shorts);
        buffer.setPositions(array, 1.0F, null);
        texCoords = null;
        // Kept in a field together with modelBytes so scrollAd can rewrite the t values later; one
        // byte per component.
        texCoords = new VertexArray(2 * (segmentCount + 1), 2, 1);
        texCoords.set(0, 2 * (segmentCount + 1), modelBytes);
        buffer.setTexCoords(0, texCoords, 0.03125F, null);
        int[] counts = new int[1];
        counts[0] = 2 * (segmentCount + 1);
        // A single strip covering every vertex from index 0.
        TriangleStripArray strip = new TriangleStripArray(0, counts);
        Appearance appearance = new Appearance();
        appearance.setTexture(0, new Texture2D(image));
        adMesh = new Mesh(buffer, strip, appearance);
        // Total board width, which drawScene uses to place neighbouring copies edge to edge.
        viewWidth = segmentCount * segmentWidth;
    }


    public static int animDelay = 101;
    public static int animFrame = 0;
    public static int animStep = 0;
    public static int slideX2 = 0;

    public static final void scrollAd(int period, int step) {
        if (adMesh != null) {
            VertexBuffer vertexBuffer = adMesh.getVertexBuffer();
            // With drawScene's call scrollAd(19200, 100), offsetUnits is 1600 and each half is
            // 9600 ms long: it rests for its first 8000 ms and slides during its last 1600 ms.
            int offsetUnits = step << 4;
            int offset = 0;
            int phasePos = (int) (System.currentTimeMillis() % period);
            int h = 0;
            int shift;
            // First half: phasePos 9000 gives shift 1000 and offset 10. Second half: the base
            // offset is 16 and h is 2, so phasePos 19000 gives shift 1400 and offset 16 + 14 = 30.
            if (phasePos < (period >> 1)) {
                shift = phasePos - ((period >> 1) - offsetUnits);
            } else {
                shift = phasePos - (period - offsetUnits);
                offset = 16;
                h = 2;
            }
            // While resting, the buffer is rewritten once on entering the half and then left
            // alone; while sliding it is rewritten on every call, moving t by one unit per step
            // milliseconds.
            if (shift < 0) {
                if (adPhase == h) {
                    return;   // already showing correct half
                }
                adPhase = h;
            } else {
                offset += shift / step;
                adPhase = h + 1;
            }

            int count = vertexBuffer.getVertexCount();
            // two vertices per strip column
            int halfVertices = count >> 1;
            for (int index = 0; index < halfVertices; ++index) {
                // Bytes 1 and 3 of each column are the t of its top and bottom vertex, so the
                // window stays 16 units tall and only moves.
                modelBytes[4 * index + 1] = (byte) offset;
                modelBytes[4 * index + 3] = (byte) (16 + offset);
            }
            texCoords.set(0, halfVertices << 1, modelBytes);
            // Rebound with the same 1/32 scale that buildAdMesh used.
            vertexBuffer.setTexCoords(0, texCoords, 0.03125F, null);
        }
    }

    public static final int getAnimationDuration(SkinnedMesh mesh) {
        Group skeleton = mesh.getSkeleton();
        int duration = 0;

        int childCount = skeleton.getChildCount();
        // Takes the first skeleton child that has any animation track and reads only its track 0;
        // returns 0 when no child is animated.
        for (int index = 0; index < childCount; ++index) {
            if (((Object3D) skeleton.getChild(index)).getAnimationTrackCount() > 0) {
                AnimationTrack animationTrack = ((Object3D) skeleton.getChild(index)).getAnimationTrack(0);
                KeyframeSequence keyframeSequence = animationTrack.getKeyframeSequence();
                // The repeat mode is changed on the mesh's own sequence, so it also applies to
                // later animate calls.
                keyframeSequence.setRepeatMode(193);
                duration = keyframeSequence.getDuration();
                break;
            }
        }
        return duration;
    }

    public static final void drawScene(Graphics3D g3d) {
        // Each stage has its own try, so a failure in one stage is printed and the later stages
        // still draw.
        try {
            g3d.clear(background);
        } catch (Exception e1) {
            Exception err = e1;
            err.printStackTrace();
            System.out.println("drawBgFast Error:draw bg ");
        }

        // pivotTransform receives the camera's composite transform for setCamera and is then
        // reused as scratch by every later stage.
        try {
            ((Transformable) camera).getCompositeTransform(pivotTransform);
            g3d.setCamera(camera, pivotTransform);
        } catch (Exception e1) {
            Exception err = e1;
            err.printStackTrace();
            System.out.println("drawBgFast Error:Set camera ");
        }

        try {
            // Example: boundRight 600 is above edgeX 580, so this block runs; with ballY 400,
            // child 0 still needs boundRight above cornerX 612, so it is skipped.
            if (pitchGroup != null && (boundRight > edgeX || scrollOffset < -edgeX || ballY > edgeY || boundTop < -edgeY)) {
                if (bodyGroup != null) {
                    if (ballY > bottomBound) {
                        ((Transformable) bodyGroup.getChild(0)).getCompositeTransform(pivotTransform);
                        g3d.render(bodyGroup.getChild(0), pivotTransform);
                    }
                    if (boundTop < bottomBound) {
                        ((Transformable) bodyGroup.getChild(1)).getCompositeTransform(pivotTransform);
                        g3d.render(bodyGroup.getChild(1), pivotTransform);
                    }
                }


                // Children map to parts of the box: 0 is the +x/+y corner, 1 and 8 the +x side, 2
                // the +x/-y corner, 3 the -y side, 4 the -x/-y corner, 5 and 9 the -x side, 6 the
                // -x/+y corner and 7 the +y side; pitchGroup needs at least ten children.
                if (boundRight > cornerX && ballY > cornerY) {
                    ((Transformable) pitchGroup.getChild(0)).getCompositeTransform(pivotTransform);
                    g3d.render(pitchGroup.getChild(0), pivotTransform);
                }

                if (boundRight > farEdgeX) {
                    ((Transformable) pitchGroup.getChild(1)).getCompositeTransform(pivotTransform);
                    g3d.render(pitchGroup.getChild(1), pivotTransform);
                    ((Transformable) pitchGroup.getChild(8)).getCompositeTransform(pivotTransform);
                    g3d.render(pitchGroup.getChild(8), pivotTransform);
                }

                if (boundRight > cornerX && boundTop < -cornerY) {
                    ((Transformable) pitchGroup.getChild(2)).getCompositeTransform(pivotTransform);
                    g3d.render(pitchGroup.getChild(2), pivotTransform);
                }

                if (boundTop < -farEdgeY) {
                    ((Transformable) pitchGroup.getChild(3)).getCompositeTransform(pivotTransform);
                    g3d.render(pitchGroup.getChild(3), pivotTransform);
                }

                if (scrollOffset < -cornerX && boundTop < -cornerY) {
                    ((Transformable) pitchGroup.getChild(4)).getCompositeTransform(pivotTransform);
                    g3d.render(pitchGroup.getChild(4), pivotTransform);
                }

                if (scrollOffset < -farEdgeX) {
                    ((Transformable) pitchGroup.getChild(5)).getCompositeTransform(pivotTransform);
                    g3d.render(pitchGroup.getChild(5), pivotTransform);
                    ((Transformable) pitchGroup.getChild(9)).getCompositeTransform(pivotTransform);
                    g3d.render(pitchGroup.getChild(9), pivotTransform);
                }

                if (scrollOffset < -cornerX && ballY > cornerY) {
                    ((Transformable) pitchGroup.getChild(6)).getCompositeTransform(pivotTransform);
                    g3d.render(pitchGroup.getChild(6), pivotTransform);
                }

                if (ballY > farEdgeY) {
                    ((Transformable) pitchGroup.getChild(7)).getCompositeTransform(pivotTransform);
                    g3d.render(pitchGroup.getChild(7), pivotTransform);
                }
            }
        } catch (Exception e1) {
            Exception err = e1;
            err.printStackTrace();
            System.out.println("drawBgFast Error:draw stadium ");
        }

        try {
            if (adMesh != null) {
                // Advances the ad texture before any board is drawn, so every copy shows the same
                // offset in this frame.
                scrollAd(19200, 100);

                // Boards on the +y edge sit at y = edgeY + 40 = 426 and are drawn once the box's
                // maximum y passes 416; with viewWidth 264 their x centres are -396, -132, 132 and
                // 396, each drawn only when the box's x range reaches it.
                if (ballY > (edgeY + 40 - 10)) {
                    if (scrollOffset < -viewWidth) {
                        pivotTransform.setIdentity();
                        pivotTransform.postTranslate(((float) ((-(viewWidth * 3) >> 1))), (float) (edgeY + 40), 0.0F);
                        g3d.render(adMesh, pivotTransform);
                        // The second draw, turned 180° about z at the same spot, mirrors the board
                        // in x and y, so it extends 0..hHeight instead of 0..-hHeight.
                        pivotTransform.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
                        g3d.render(adMesh, pivotTransform);
                    }


                    if (scrollOffset < 0 && boundRight > -viewWidth) {
                        pivotTransform.setIdentity();
                        pivotTransform.postTranslate(((float) (-viewWidth >> 1)), (float) (edgeY + 40), 0.0F);
                        g3d.render(adMesh, pivotTransform);
                        pivotTransform.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
                        g3d.render(adMesh, pivotTransform);
                    }

                    if (scrollOffset < viewWidth && boundRight > 0) {
                        pivotTransform.setIdentity();
                        pivotTransform.postTranslate(((float) (viewWidth >> 1)), (float) (edgeY + 40), 0.0F);
                        g3d.render(adMesh, pivotTransform);
                        pivotTransform.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
                        g3d.render(adMesh, pivotTransform);
                    }


                    if (boundRight > viewWidth) {
                        pivotTransform.setIdentity();
                        pivotTransform.postTranslate(((float) ((viewWidth * 3) >> 1)), (float) (edgeY + 40), 0.0F);
                        g3d.render(adMesh, pivotTransform);
                        pivotTransform.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
                        g3d.render(adMesh, pivotTransform);
                    }
                }


                // On the -y edge at y = -426 only the two outer boards are placed; (viewWidth *
                // -3) >> 1 is -396 for viewWidth 264.
                if (boundTop < ((-edgeY) - 40 + 10)) {
                    if (scrollOffset < -viewWidth) {
                        pivotTransform.setIdentity();
                        pivotTransform.postTranslate(((float) ((viewWidth * -3) >> 1)), (float) ((-edgeY) - 40), 0.0F);
                        g3d.render(adMesh, pivotTransform);
                        pivotTransform.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
                        g3d.render(adMesh, pivotTransform);
                    }

                    if (boundRight > viewWidth) {
                        pivotTransform.setIdentity();
                        pivotTransform.postTranslate(((float) ((viewWidth * 3) >> 1)), (float) ((-edgeY) - 40), 0.0F);
                        g3d.render(adMesh, pivotTransform);
                        pivotTransform.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
                        g3d.render(adMesh, pivotTransform);
                    }
                }


                // Side boards at x = ±(edgeX + 60) = ±640 are turned 90° about z so they run along
                // y, centred at y = ±viewWidth / 2 = ±132.
                if (boundRight > (edgeX + 60 - 10)) {
                    if (ballY > 0) {
                        pivotTransform.setIdentity();
                        pivotTransform.postTranslate((float) (edgeX + 60), (float) (viewWidth >> 1), 0.0F);
                        pivotTransform.postRotate(90.0F, 0.0F, 0.0F, 1.0F);
                        g3d.render(adMesh, pivotTransform);
                        pivotTransform.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
                        g3d.render(adMesh, pivotTransform);
                    }

                    if (boundTop < 0) {
                        pivotTransform.setIdentity();
                        pivotTransform.postTranslate((float) (edgeX + 60), ((float) (-viewWidth >> 1)), 0.0F);
                        pivotTransform.postRotate(90.0F, 0.0F, 0.0F, 1.0F);
                        g3d.render(adMesh, pivotTransform);
                        pivotTransform.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
                        g3d.render(adMesh, pivotTransform);
                    }
                }

                if (scrollOffset < ((-edgeX) - 60 + 10)) {
                    if (ballY > 0) {
                        pivotTransform.setIdentity();
                        pivotTransform.postTranslate((float) ((-edgeX) - 60), (float) (viewWidth >> 1), 0.0F);
                        pivotTransform.postRotate(90.0F, 0.0F, 0.0F, 1.0F);
                        g3d.render(adMesh, pivotTransform);
                        pivotTransform.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
                        g3d.render(adMesh, pivotTransform);
                    }

                    if (boundTop < 0) {
                        pivotTransform.setIdentity();
                        pivotTransform.postTranslate((float) ((-edgeX) - 60), ((float) (-viewWidth >> 1)), 0.0F);
                        pivotTransform.postRotate(90.0F, 0.0F, 0.0F, 1.0F);
                        g3d.render(adMesh, pivotTransform);
                        pivotTransform.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
                        g3d.render(adMesh, pivotTransform);
                    }
                }
            }
        } catch (Exception e1) {
            Exception err = e1;
            err.printStackTrace();
            System.out.println("drawBgFast Error:draw ad ");
        }

        try {
            // The pose is set once per frame from the clock modulo flagDuration, and that same
            // pose is then drawn at up to four corners.
            if (flagMesh != null) {
                ((Transformable) flagMesh).getCompositeTransform(pivotTransform);
                ((Object3D) flagMesh).animate((int) (System.currentTimeMillis() % flagDuration));


                // scratchTransform2 becomes T(corner) times the flag's transform: the flag's own
                // rotate, scale and translate apply first, then the move to (±528, ±336); each
                // corner is drawn when the box reaches within 10 units of it.
                if (boundRight > 518 && ballY > 326) {
                    scratchTransform2.setIdentity();
                    scratchTransform2.postTranslate(528.0F, 336.0F, 0.0F);
                    scratchTransform2.postMultiply(pivotTransform);
                    g3d.render(flagMesh, scratchTransform2);
                }


                if (boundRight > 518 && boundTop < -326) {
                    scratchTransform2.setIdentity();
                    scratchTransform2.postTranslate(528.0F, -336.0F, 0.0F);
                    scratchTransform2.postMultiply(pivotTransform);
                    g3d.render(flagMesh, scratchTransform2);
                }


                if (scrollOffset < -518 && boundTop < -326) {
                    scratchTransform2.setIdentity();
                    scratchTransform2.postTranslate(-528.0F, -336.0F, 0.0F);
                    scratchTransform2.postMultiply(pivotTransform);
                    g3d.render(flagMesh, scratchTransform2);
                }

                if (scrollOffset < -518 && ballY > 326) {
                    scratchTransform2.setIdentity();
                    scratchTransform2.postTranslate(-528.0F, 336.0F, 0.0F);
                    scratchTransform2.postMultiply(pivotTransform);
                    g3d.render(flagMesh, scratchTransform2);
                }
            }
        } catch (Exception e1) {
            Exception err = e1;
            err.printStackTrace();
            System.out.println("drawBgFast Error:draw cornerflag ");
        }

        try {
            // Seats are drawn only when the box's minimum y is below -edgeY - 10 = -396; child 0
            // when the x range overlaps (-380, -220), child 1 when it overlaps (220, 380).
            if (headGroup != null && boundTop < (-edgeY) - 10) {
                if (scrollOffset < -220 && boundRight > -380) {
                    ((Transformable) headGroup.getChild(0)).getCompositeTransform(pivotTransform);
                    scratchTransform2.setIdentity();
                    // The scale is multiplied in before the node's own transform, so the node
                    // transform acts on vertices first and the (0.71, 1, 0.8) scale then works
                    // about the world origin.
                    scratchTransform2.postScale(0.71F, 1.0F, 0.8F);
                    scratchTransform2.postMultiply(pivotTransform);
                    g3d.render(headGroup.getChild(0), scratchTransform2);
                }


                if (scrollOffset < 380 && boundRight > 220) {
                    ((Transformable) headGroup.getChild(1)).getCompositeTransform(pivotTransform);
                    scratchTransform2.setIdentity();
                    scratchTransform2.postScale(0.71F, 1.0F, 0.8F);
                    scratchTransform2.postMultiply(pivotTransform);
                    g3d.render(headGroup.getChild(1), scratchTransform2);
                }
            }
        } catch (Exception e1) {
            Exception err = e1;
            err.printStackTrace();
            System.out.println("drawBgFast Error:draw coachSeat ");
        }

        try {
            if (currentBgGroup != null) {
                // A null transform is taken by M3G as identity.
                g3d.render(currentBgGroup, null);
            }
        } catch (Exception e1) {
            Exception err = e1;
            err.printStackTrace();
            System.out.println("drawBgFast Error:draw grassLand");
        }

        try {
            // Wall flags are set only when the box's y range overlaps (-91, 91): right when its
            // maximum x passes 528, or 493 while getSectorIndex() is 6; left mirrors this with
            // sector 2.
            if (ballY > -91 && boundTop < 91) {
                if (boundRight > 528 || boundRight > 493 && getSectorIndex() == 6) {
                    hitRightWall = true;

                    // Cleared again when the player is on that side during Battle.phase 4 with
                    // this class's phase 3.
                    if (Entity.player.posX > 0 && Battle.phase == 4 && phase == 3) {
                        hitRightWall = false;
                    }


                }


                if (scrollOffset < -528 || scrollOffset < -493 && getSectorIndex() == 2) {
                    hitLeftWall = true;

                    if (Entity.player.posX < 0 && Battle.phase == 4 && phase == 3) {
                        hitLeftWall = false;
                    }


                }
            }
        } catch (Exception e1) {
            Exception err = e1;
            err.printStackTrace();
            System.out.println("drawBgFast Error:cal  cage status ");
        }
    }

    public static final void updateBounds(boolean skip) {
        // skip is false when the corner was not visible: its x and y are replaced by ±cycleLimit,
        // negative when the value lies past cameraX or cameraY. Example: scale 100 with cameraX 0
        // becomes -20000, which drags scrollOffset out to -20000.
        if (!skip) {
            scale = (scale - ((float) cameraX)) > 0.0F ? -(float) cycleLimit : (float) cycleLimit;
            ballY2 = (ballY2 - ((float) cameraY)) > 0.0F ? -(float) cycleLimit : (float) cycleLimit;
        }
        // Only widens the box; (int)(v + 0.5F) rounds half up for positive values but truncates
        // toward zero for negative ones, so -2.7 becomes -2.
        if (scale < (float) scrollOffset) {
            scrollOffset = (int) (scale + 0.5F);
        }
        if (scale > (float) boundRight) {
            boundRight = (int) (scale + 0.5F);
        }
        if (ballY2 < (float) boundTop) {
            boundTop = (int) (ballY2 + 0.5F);
        }
        if (ballY2 > (float) ballY) {
            ballY = (int) (ballY2 + 0.5F);
        }
    }

    public static final void calcBounds(final float[] points) {
        // The first corner (-1, 1) seeds the box as a single point, so no values survive from the
        // previous frame; the other three corners only widen it.
        boolean visible = unprojectPoint(-1.0F, 1.0F, points);
        int index = 0;
        if (!visible) {
            scale = (scale - ((float) cameraX)) > 0.0F ? -(float) cycleLimit : (float) cycleLimit;
            ballY2 = (ballY2 - ((float) cameraY)) > 0.0F ? -(float) cycleLimit : (float) cycleLimit;
        }

        boundRight = scrollOffset = (int) (scale + 0.5F);
        ballY = boundTop = (int) (ballY2 + 0.5F);

        visible = unprojectPoint(1.0F, 1.0F, points);
        updateBounds(visible);
        visible = unprojectPoint(-1.0F, -1.0F, points);
        updateBounds(visible);
        visible = unprojectPoint(1.0F, -1.0F, points);
        updateBounds(visible);
    }

    // Initialize stadium resources from m3g file
    private static void loadStadium() throws Exception {
        // Index 0 must be a Group whose children are all Meshes, and index 1 is optional; every
        // submesh has its material removed, its compositing reset and perspective correction
        // turned off.
        Object3D[] loaded = Loader.load("/stad01.m3g");

        pitchGroup = (Group) loaded[0];
        configureGroup(pitchGroup, false, false, false);

        if (loaded.length >= 2) {
            headGroup = (Group) loaded[1];
            configureGroup(headGroup, false, false, false);
        }
    }

    // Initialize background resources from m3g file
    private static void loadBackground() throws Exception {
        background = null;
        background = new Background();
        // Clear colour used by drawScene's g3d.clear.
        background.setColor(-16752640);
        Object3D[] loaded = Loader.load("/grassedge01.m3g");
        bodyGroup = (Group) loaded[0];
        // useAlpha true keeps bodyGroup's materials.
        configureGroup(bodyGroup, true, false, false);
        // A board of four segments of width 66, 10 high, with its top row pushed 20 forward in z;
        // viewWidth becomes 264.
        buildAdMesh(4, 66, 10, 20, (Image2D) Loader.load("/adv_02.png")[0]);
    }

    // Initialize game background resources from m3g file
    private static void loadBackdrop() throws Exception {
        // The file must hold at least two objects: index 1 is the backdrop drawn by default and
        // index 0 is kept in effectGroup.
        Object3D[] loaded = Loader.load("/bg.m3g");
        backdropGroup = (Group) loaded[1];
        effectGroup = (Group) loaded[0];
        currentBgGroup = backdropGroup;
        configureGroup(backdropGroup, false, false, false);
        configureGroup(effectGroup, false, false, false);
    }

    private static void loadFlag() throws Exception {
        Object3D[] loaded = Loader.load("/flag04.m3g");
        Group group = (Group) loaded[0];

        // The skinned mesh is taken out of its group and drawn on its own by drawScene; when none
        // is found flagMesh stays null and drawScene skips the flags.
        flagMesh = extractSkinnedMesh(group);
        if (flagMesh != null) {
            // The duration becomes the modulus for animate in drawScene; the rotate, scale and
            // translate below form the flag's own transform that each corner placement builds on.
            flagDuration = getAnimationDuration(flagMesh);
            ((Transformable) flagMesh).preRotate(180.0F, 0.0F, 0.0F, 1.0F);
            ((Transformable) flagMesh).scale(0.05F, 0.05F, 0.05F);
            ((Transformable) flagMesh).translate(9.0F, 0.0F, -20.0F);
            configureMesh(flagMesh, true, false, false);
        }

        // Runs whether or not a flag mesh was found.
        allocatePoints();
    }

    private static void initScene() throws Exception {
        // Added after resetLights, so this single light of intensity 1.5 is the only light on the
        // Graphics3D singleton.
        light = new Light();
        light.setMode(128);
        light.setIntensity(1.5F);
        camera = new Camera();
        // camera must exist before applyCamera is called.
        applyCamera(0.0F, -550.0F, 340.0F, 58, 0, 18.0F);
        Graphics3D g3d = Graphics3D.getInstance();
        g3d.resetLights();
        g3d.addLight(light, null);
    }

    public static final SkinnedMesh extractSkinnedMesh(Group container) {
        int index = 0;
        int count = container.getChildCount();
        SkinnedMesh found = null;

        // Matches on the runtime class name ending in SkinnedMesh rather than on instanceof; only
        // the first match is removed and returned, and the result is null when nothing matches.
        while (index < count) {
            if (container.getChild(index).getClass().getName().endsWith("SkinnedMesh")) {
                found = (SkinnedMesh) container.getChild(index);
                container.removeChild(found);
                break;
            }
            ++index;
        }

        return found;
    }

    public static final void configureGroup(Group group, boolean useAlpha, boolean perspectiveCorrect, boolean showAlphaTex) {
        // Uses an alpha threshold of 1.0.
        configureGroup(group, useAlpha, perspectiveCorrect, showAlphaTex, 1.0F);
    }

    public static final void configureGroup(Group group, boolean useAlpha, boolean perspectiveCorrect, boolean showAlphaTex, float alphaThreshold) {
        // A null group is ignored; otherwise every child is cast to Mesh, so a child of any other
        // type throws ClassCastException.
        if (group == null) {
            return;
        }

        int index = 0;
        int count = group.getChildCount();

        while (index < count) {
            Mesh mesh = (Mesh) group.getChild(index);
            configureMesh(mesh, useAlpha, perspectiveCorrect, showAlphaTex, alphaThreshold);
            ++index;
        }
    }

    public static final void configureMesh(Mesh mesh, boolean useAlpha, boolean perspectiveCorrect, boolean showAlphaTex) {
        configureMesh(mesh, useAlpha, perspectiveCorrect, showAlphaTex, 1.0F);
    }

    public static final void configureMesh(Mesh mesh, boolean useAlpha, boolean perspectiveCorrect, boolean showAlphaTex, float alphaThreshold) {
        if (mesh == null) {
            return;
        }

        // One CompositingMode is shared by all submeshes of this mesh; with the default threshold
        // 1.0, only fragments whose alpha is 1.0 pass the alpha test.
        CompositingMode alphaBlendMode = new CompositingMode();
        alphaBlendMode.setBlending(64);
        alphaBlendMode.setAlphaThreshold(alphaThreshold);

        int submeshCount = mesh.getSubmeshCount();

        for (int index = 0; index < submeshCount; ++index) {
            Appearance appearance = mesh.getAppearance(index);

            // With useAlpha false the material is removed, which in M3G turns lighting off for
            // that submesh.
            if (!useAlpha) {
                appearance.setMaterial(null);
            }

            if (showAlphaTex) {
                appearance.setCompositingMode(alphaBlendMode);
            } else {
                // Otherwise the compositing mode goes back to the default.
                appearance.setCompositingMode(null);
            }

            // Perspective correction is changed only when the appearance already has a
            // PolygonMode.
            PolygonMode polyMode = appearance.getPolygonMode();
            if (polyMode != null) {
                polyMode.setPerspectiveCorrectionEnable(perspectiveCorrect);
            }
        }
    }


}
