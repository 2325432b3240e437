/*
 * Draws a 3D arena view with a falling-particle backdrop. drawGrid outlines one side of the arena
 * by passing world points through projectAt; each projectAt call leaves its screen result in
 * projectedX and projectedY, and the caller copies the pair before the next call. sortCarsByDepth
 * rebuilds Entity.sideEntities and Entity.spawnCount as a list in ascending screen-Y order, so it
 * must run before renderFrame reads that list. renderFrame paints the entities in that order and
 * inserts cage rings and grids at list positions found from firstPointY/lastPointY and
 * altFirstPointY/altLastPointY, so the cage sides overlap entities by depth. The particle arrays
 * are seeded by initParticles and then moved and drawn each frame by drawParticles.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * renderFrame passes screenId, frameCount and camZ to projectAt as its three coordinates,
     * right after setCameraAngles.
     */
    public static int screenId;
    public static int frameCount;

    public static int camZ;

    /**
     * Output of every projectAt call. The next call overwrites both values, so callers copy them
     * into locals at once.
     */
    public static int projectedX, projectedY;

    public static float scale;

    static private boolean running2 = true;

    public static long clockTicks = 0L;

    public static int screenState = 1;

    private static Graphics screenGraphics;

    public static boolean paused;

    public static String texts[];
    private static Image bannerImage;

    private static Image images[] = new Image[16];

    private static final char letterCodes[] = {(char) 65,
            (char) 68,
            (char) 71,
            (char) 74,
            (char) 77,
            (char) 80,
            (char) 84,
            (char) 87,
            (char) 91
    };

    private static boolean initialized2 = false;

    public static int gameMode2;

    public static boolean paused3 = false;

    public static int angleMin;
    public static int angleMax;
    /**
     * Passed as the last argument of every projectAt, drawRings and drawGrid call in renderFrame.
     */
    public static float[] matrix = new float[16];

    /**
     * In drawGrid, phase 3 skips the first three-pixel outline pass and, together with
     * Battle.phase 8, selects the filled-bar frame.
     */
    public static int phase;
    private static int subState;

    public static int viewWidth = 320;

    /**
     * These two flags decide whether renderFrame draws each cage side at all, whether as rings and
     * grid or with paintLeftSide/paintRightSide.
     */
    public static boolean hitRightWall;
    public static boolean hitLeftWall;

    public static int scrollOffset;
    public static int boundRight;
    public static int boundTop;
    /**
     * Screen-Y thresholds that renderFrame compares with entity depths to find where in the sorted
     * list each ring set is drawn. The first pair is used for the hitRightWall side and the alt
     * pair for the hitLeftWall side.
     */
    public static int firstPointY;
    public static int lastPointY;
    public static int altFirstPointY;
    public static int altLastPointY;

    /**
     * State of 60 particles. particleSpeedX is added to the Y position and particleSpeedY to the X
     * position, so the names are swapped relative to the axes they move.
     */
    static final int particleX[] = new int[60];
    static final int particleY[] = new int[60];
    static final byte particleSpeedX[] = new byte[60];
    static final byte particleSpeedY[] = new byte[60];
    static final int particleSize[] = new int[60];
    /**
     * hintY counts frames down to the next re-roll of hintX, a sideways drift added to every
     * particle's X each frame.
     */
    static int hintX;
    static int hintY;
    static final int particleColor[] = new int[60];

    /**
     * A single counter shared by all type-2 entities. It paces their animation steps in
     * renderFrame's paused branch.
     */
    private static int updateCounter = 0;
    public static int blinkCounter = 0;

    public static int horizonY = 18;
    public static int boardLeft = 88;
    public static int animTick;

    public static int drawY;
    public static int gameMode;

    /**
     * barVisible makes renderFrame paint Entity.sentinelC. barX is mapped linearly onto the
     * Soldier.rangeFrom..rangeTo span.
     */
    public static int barX = 0;
    public static boolean barVisible = false;

    private static Random random = new Random();

    public static int TAB_NONE = 0;

    public static int TAB_INFO = 6;

    public static int goalTotalStat = 7;

    public static int TAB_EXIT = 8;

    /* Draws the projected wire grid of one side of the arena (depth lines,
     * vertical lines, cross lines and the white frame around the opening). */
    public static final void drawGrid(int offX, int y, int depth, int cell, boolean positive, Graphics graphics, float[] fs) {
        // Integer division truncates, so a partial cell gets no line. For example, offX 100 with
        // cell 32 gives 3 cells.
        int cellsX = offX / cell;
        int cellsY = y / cell;
        int cellsZ = depth / cell;
        // The side is mirrored by sign. On the negative side offX is negated as well, so baseX +
        // offX always extends away from the centre: 529 + offX or -529 - offX.
        int baseX = positive ? 529 : -529;
        int stepX = positive ? cell : -cell;
        if (!positive) {
            offX = -offX;
        }
        // Resets the clip to the full 176x208 area, because earlier drawing may have narrowed it.
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(170, 170, 170);
        // For each depth slice i*cell, draws three edges of the rectangle between baseX and baseX
        // + offX and between y and -y: the top edge, the far edge and the bottom edge. The edge at
        // baseX stays open.
        for (int i = 0; i <= cellsZ; ++i) {
            // The visibility flag and the projected point are both handed to drawSegment, which
            // decides how to draw a segment whose ends differ in visibility.
            boolean visA = projectAt(baseX, y, i * cell, fs);
            int xA = projectedX;
            int yA = projectedY;
            boolean visB = projectAt(baseX + offX, y, i * cell, fs);
            int xB = projectedX;
            int yB = projectedY;
            drawSegment(graphics, xA, yA, visA, xB, yB, visB);
            boolean visC = projectAt(baseX + offX, -y, i * cell, fs);
            int xC = projectedX;
            int yC = projectedY;
            drawSegment(graphics, xC, yC, visC, xB, yB, visB);
            boolean visD = projectAt(baseX, -y, i * cell, fs);
            drawSegment(graphics, xC, yC, visC, projectedX, projectedY, visD);
        }
        // Depth lines run from the near plane out to depth at each x cell, with a cross segment at
        // the far end. Counting down makes i == 0, the line at baseX itself, come last. That line
        // turns white, and in Battle.phase 8 it is skipped entirely.
        for (int i = cellsX; i >= 0; --i) {
            if (i == 0) {
                graphics.setColor(255, 255, 255);
                if (Battle.phase == 8) {
                    break;
                }
            }
            boolean visA = projectAt(baseX + i * stepX, y, fs);
            int xA = projectedX;
            int yA = projectedY;
            boolean visB = projectAt(baseX + i * stepX, y, depth, fs);
            int xB = projectedX;
            int yB = projectedY;
            drawSegment(graphics, xA, yA, visA, xB, yB, visB);
            boolean visC = projectAt(baseX + i * stepX, -y, depth, fs);
            int xC = projectedX;
            int yC = projectedY;
            // The far cross segment C-B is always white, whatever the line colour.
            graphics.setColor(255, 255, 255);
            drawSegment(graphics, xC, yC, visC, xB, yB, visB);
            boolean visD = projectAt(baseX + i * stepX, -y, fs);
            int xD = projectedX;
            int yD = projectedY;
            // Grey is restored only for i != 0, so every segment of the baseX line stays white.
            if (i != 0) {
                graphics.setColor(170, 170, 170);
            }
            drawSegment(graphics, xC, yC, visC, xD, yD, visD);
        }
        // Horizontal rows from cellsY down to -cellsY run along the outer edge baseX + offX in
        // grey and across the back face at depth in white.
        for (int i = cellsY; i >= -cellsY; --i) {
            boolean visA = projectAt(baseX + offX, i * cell, fs);
            int xA = projectedX;
            int yA = projectedY;
            boolean visB = projectAt(baseX + offX, i * cell, depth, fs);
            int xB = projectedX;
            int yB = projectedY;
            graphics.setColor(170, 170, 170);
            drawSegment(graphics, xA, yA, visA, xB, yB, visB);
            boolean visC = projectAt(baseX, i * cell, depth, fs);
            int xC = projectedX;
            int yC = projectedY;
            graphics.setColor(255, 255, 255);
            drawSegment(graphics, xC, yC, visC, xB, yB, visB);
        }
        // Thickens the opening's outline to three pixels. The whole U shape is drawn at x offsets
        // -1, 0 and 1, and the top and bottom edges again at y offsets of ±1. Offset 0 of the
        // second loop is skipped because the first loop already covers that line.
        if (phase != 3) {
            graphics.setColor(255, 255, 255);
            for (int i = -1; i <= 1; ++i) {
                boolean visA = projectAt(baseX + i, y, fs);
                int xA = projectedX;
                int yA = projectedY;
                boolean visB = projectAt(baseX + i, y, depth, fs);
                int xB = projectedX;
                int yB = projectedY;
                drawSegment(graphics, xA, yA, visA, xB, yB, visB);
                boolean visC = projectAt(baseX + i, -y, depth, fs);
                int xC = projectedX;
                int yC = projectedY;
                drawSegment(graphics, xC, yC, visC, xB, yB, visB);
                boolean visD = projectAt(baseX + i, -y, fs);
                drawSegment(graphics, xC, yC, visC, projectedX, projectedY, visD);
            }
            for (int i = -1; i <= 1; ++i) {
                if (i == 0) continue;
                boolean visA = projectAt(baseX, y + i, fs);
                int xA = projectedX;
                int yA = projectedY;
                boolean visB = projectAt(baseX, y + i, depth + i, fs);
                int xB = projectedX;
                int yB = projectedY;
                drawSegment(graphics, xA, yA, visA, xB, yB, visB);
                boolean visC = projectAt(baseX, -y - i, depth + i, fs);
                int xC = projectedX;
                int yC = projectedY;
                drawSegment(graphics, xC, yC, visC, xB, yB, visB);
                boolean visD = projectAt(baseX, -y - i, fs);
                drawSegment(graphics, xC, yC, visC, projectedX, projectedY, visD);
            }
        }
        // Battle.phase 8 together with phase 3 replaces the line outline with three filled 3-pixel
        // bars. Any other combination draws the three-pixel line outline.
        if (Battle.phase == 8 && phase == 3) {
            // Solid frame made of three filled bars
            int dir = 1;
            if (!positive) {
                // On the negative side, y and the one-pixel nudge dir are flipped so the bars land
                // on the matching edges of the mirrored opening.
                y = -y;
                dir = -1;
            }
            graphics.setColor(255, 255, 255);
            projectAt(baseX, y - dir, fs);
            int bottomY = projectedY;
            projectAt(baseX, y + dir, depth + 1, fs);
            int leftX = projectedX;
            int topY = projectedY;
            // Left bar: starts at the projected far corner and extends down to the projected near
            // bottom point, so its height is bottomY - topY.
            graphics.fillRect(leftX, topY, 3, bottomY - topY);
            projectAt(baseX, -y - dir, depth - 1, fs);
            // Top bar: runs from leftX to the projected far corner on the opposite edge.
            graphics.fillRect(leftX, topY, projectedX - leftX, 3);
            projectAt(baseX, -y - dir, fs);
            int otherBottomY = projectedY;
            projectAt(baseX, -y + dir, depth + 1, fs);
            int rightX = projectedX;
            int rightTopY = projectedY;
            // Right bar, built the same way from the opposite corner pair.
            graphics.fillRect(rightX, rightTopY, 3, otherBottomY - rightTopY);
        } else {
            graphics.setColor(255, 255, 255);
            for (int i = -1; i <= 1; ++i) {
                boolean visA = projectAt(baseX + i, y, fs);
                int xA = projectedX;
                int yA = projectedY;
                boolean visB = projectAt(baseX + i, y, depth, fs);
                int xB = projectedX;
                int yB = projectedY;
                drawSegment(graphics, xA, yA, visA, xB, yB, visB);
                boolean visC = projectAt(baseX + i, -y, depth, fs);
                int xC = projectedX;
                int yC = projectedY;
                drawSegment(graphics, xC, yC, visC, xB, yB, visB);
                boolean visD = projectAt(baseX + i, -y, fs);
                drawSegment(graphics, xC, yC, visC, projectedX, projectedY, visD);
            }
            for (int i = -1; i <= 1; ++i) {
                if (i == 0) continue;
                boolean visA = projectAt(baseX, y + i, fs);
                int xA = projectedX;
                int yA = projectedY;
                boolean visB = projectAt(baseX, y + i, depth + i, fs);
                int xB = projectedX;
                int yB = projectedY;
                drawSegment(graphics, xA, yA, visA, xB, yB, visB);
                boolean visC = projectAt(baseX, -y - i, depth + i, fs);
                int xC = projectedX;
                int yC = projectedY;
                drawSegment(graphics, xC, yC, visC, xB, yB, visB);
                boolean visD = projectAt(baseX, -y - i, fs);
                drawSegment(graphics, xC, yC, visC, projectedX, projectedY, visD);
            }
        }
        // Leaves the colour black for whatever draws next.
        graphics.setColor(0, 0, 0);
    }

    static final void initParticles() {
        for (int i = 0; i < 60; ++i) {
            // Java % keeps the sign of nextInt, so the factor ranges over -99..99. Positions
            // therefore start between -174 and 174 in X and between -206 and 206 in Y;
            // drawParticles wraps them into view.
            particleX[i] = random.nextInt() % 100 * 176 / 100;
            particleY[i] = random.nextInt() % 100 * 208 / 100;
            // 6 + (-99..99)*6/100 gives a fall speed of 1..11, always positive. The drift is 3 +
            // (-4..4), which gives -1..7 before drawParticles clamps it.
            particleSpeedX[i] = (byte) (6 + random.nextInt() % 100 * 6 / 100);
            particleSpeedY[i] = (byte) (3 + random.nextInt() % 100 * 5 / 100);
            particleSize[i] = (byte) GameCanvas.randomRange(1, 3);
            particleColor[i] = GameCanvas.randomRange(0, 0xFFFFFF);
        }
    }

    /* Moves the particles (falling down, drifting sideways) and draws them. */
    static final void drawParticles(Graphics graphics) {
        int digits = 0;
        graphics.setClip(0, 0, 176, 208);
        // When the countdown reaches 1 or below, it restarts at 200 + (-79..79), that is 121..279
        // frames. hintX gets a new drift of -9..9 at the same time.
        if (hintY > 1) {
            --hintY;
        } else {
            hintY = 200 + random.nextInt() % 100 * 80 / 100;
            hintX = random.nextInt() % 100 * 10 / 100;
        }
        for (int i = 0; i < 60; ++i) {
            // One random int supplies the jitter digits for a run of 9 particles, one decimal
            // digit each. A negative value yields digits of 0 down to -9, and each of those counts
            // as a low digit.
            if (i % 9 == 0) {
                digits = random.nextInt();
            }
            // The Y position falls by particleSpeedX and snaps back to 0 once it passes 208. A
            // particle that starts above the top is left to fall into view.
            particleY[i] += particleSpeedX[i];
            if (particleY[i] > 208) {
                particleY[i] = 0;
            }
            particleX[i] += particleSpeedY[i] + hintX;
            // X wraps both ways. Past 176 it snaps to 0, and below 0 it gets 176 added, so a drift
            // of -9 at x 3 lands at 170.
            if (particleX[i] > 176) {
                particleX[i] = 0;
            }
            if (particleX[i] < 0) {
                particleX[i] += 176;
            }
            // one decimal digit of the random value per particle jitters its drift
            int digit = digits % 10;
            digits /= 10;
            // A digit of 9 adds one to the drift, and a digit of 0 or 1 (or any negative digit)
            // removes one.
            if (digit > 8) {
                particleSpeedY[i]++;
            }
            if (digit < 2) {
                particleSpeedY[i]--;
            }
            // Clamps the drift into 0..5, but a value above 5 drops to 4. For example, 6 becomes
            // 4.
            if (particleSpeedY[i] < 0) {
                particleSpeedY[i] = 0;
            }
            if (particleSpeedY[i] > 5) {
                particleSpeedY[i] = 4;
            }
            graphics.setColor(particleColor[i]);
            // The rectangle's width and height are re-rolled with randomRange(1, 4) on every
            // frame, so its size changes from frame to frame.
            int width = GameCanvas.randomRange(1, 4);
            int height = GameCanvas.randomRange(1, 4);
            graphics.fillRect(particleX[i], particleY[i], width, height);
        }
    }

    /* Insertion-sorts visible entities by screenY into Entity.sideEntities. */

    private static void sortCarsByDepth() {
        recordState();
        // The list is rebuilt from empty on every call. Only entries below spawnCount are
        // meaningful.
        Entity.spawnCount = 0;
        if (Soldier.leaderUnit != null) {
            // Index reinforcementCount stands for the leader, so the leader is inserted after all
            // the reinforcements.
            for (int i = 0; i <= Soldier.reinforcementCount; ++i) {
                Entity unit = i == Soldier.reinforcementCount ? Soldier.leaderUnit : Soldier.reinforcements[i];
                // project(0, 0) refreshes inView and screenY, and the visibility test and the sort
                // key both read them.
                unit.project(0, 0);
                if (!unit.inView) continue;
                int slot = 0;
                // Insertion sort in ascending screenY. The slot is the first entry whose screenY
                // is not smaller, so an entry with equal depth goes ahead of earlier ones. For
                // example, screenYs [40, 90] with a new 60 give slot 1, and 90 shifts to index 2.
                while (slot < Entity.spawnCount && Entity.sideEntities[slot].screenY < unit.screenY) {
                    ++slot;
                }
                int last = Entity.spawnCount;
                while (last > slot) {
                    Entity.sideEntities[last] = Entity.sideEntities[last - 1];
                    --last;
                }
                Entity.sideEntities[slot] = unit;
                ++Entity.spawnCount;
            }
        }
        int savedX = 0;
        int savedY = 0;
        for (int i = 0; i < Entity.entityTotal; ++i) {
            Entity entity = Entity.entities[i];
            // Stance 3 is skipped before projecting. Stance 2 is projected and then still left out
            // of the list.
            if (entity.stance == 3) continue;
            entity.project(0, 0);
            if (!entity.inView || entity.stance == 2) continue;
            // A type-2 entity is sorted by Entity.cameraX/cameraY in place of its projected point.
            // The projected point is kept in savedX/savedY.
            if (entity.type == 2) {
                savedX = entity.screenX;
                savedY = entity.screenY;
                entity.screenX = Entity.cameraX;
                entity.screenY = Entity.cameraY;
            }
            // Mode 2 hides Soldiers on side 1 except index 0. Mode 6 below stage 10 hides Soldiers
            // on any non-zero side except index 0. Otherwise the type-2 entity is hidden during
            // Battle.phase 101–103. The casts rely on type 0 being a Soldier.
            if (GameCanvas.gameMode == 2
                    ? (entity.type == 0 && ((Soldier) entity).team.sideIndex == 1 && ((Soldier) entity).index != 0)
                    : (GameCanvas.gameMode == 6 && Battle.stageIndex < 10
                        ? (entity.type == 0 && ((Soldier) entity).team.sideIndex != 0 && ((Soldier) entity).index != 0)
                        : (Battle.phase == 101 || Battle.phase == 102 || Battle.phase == 103) && entity.type == 2)) continue;
            int slot = 0;
            while (slot < Entity.spawnCount && Entity.sideEntities[slot].screenY < entity.screenY) {
                ++slot;
            }
            int last = Entity.spawnCount;
            while (last > slot) {
                Entity.sideEntities[last] = Entity.sideEntities[last - 1];
                --last;
            }
            Entity.sideEntities[slot] = entity;
            ++Entity.spawnCount;
        }
        // The saved point is written to Entity.player. If no visible type-2 entity was met, both
        // coordinates are set to 0.
        Entity.player.screenX = savedX;
        Entity.player.screenY = savedY;
    }

    /* Draws the sorted entities and interleaves the cage sides between them
     * so that they overlap in depth order. */

    private static void renderFrame() {
        // updateBar runs first, so barVisible and barX below are read after it.
        updateBar();
        if (barVisible) {
            int sideX = Battle.player.facingRight ? 135168 : -135168;
            // Linear map in which barX 8 gives rangeFrom and barX 53 gives rangeTo. With range
            // 0..90 and barX 23, the result is 90*15/45 = 30. It multiplies before dividing to
            // keep integer precision.
            int barY = Soldier.rangeFrom + (Soldier.rangeTo - Soldier.rangeFrom) * (barX - 8) / 45;
            int facing = Battle.player.facingRight ? 2 : 6;
            // The facing value 2 or 6 minus the sector, masked with & 7, gives a relative
            // direction in 0..7 that wraps negatives. For example, 2 - 5 = -3 becomes 5. That
            // direction picks animation 26, 24, 27 or 25.
            switch (facing - GameCanvas.getSectorIndex() & 7) {
                case 0: {
                    Entity.sentinelC.setAnimation(26, true);
                    break;
                }
                case 1:
                case 2:
                case 3: {
                    Entity.sentinelC.setAnimation(24, true);
                    break;
                }
                case 4: {
                    Entity.sentinelC.setAnimation(27, true);
                    break;
                }
                case 5:
                case 6:
                case 7: {
                    Entity.sentinelC.setAnimation(25, true);
                }
            }
            GameCanvas.setCameraAngles(sideX, barY, 0);
            GameCanvas.projectAt(GameCanvas.screenId, GameCanvas.frameCount, GameCanvas.camZ, GameCanvas.matrix);
            // In Battle.phase 8 the projected X is clamped to 0..176 before sentinelC is painted.
            if (Battle.phase == 8) {
                GameCanvas.projectedX = GameCanvas.projectedX < 0 ? 0 : GameCanvas.projectedX;
                GameCanvas.projectedX = GameCanvas.projectedX > 176 ? 176 : GameCanvas.projectedX;
            }
            Entity.sentinelC.screenX = GameCanvas.projectedX;
            Entity.sentinelC.screenY = GameCanvas.projectedY;
            Entity.sentinelC.paint(screenGraphics);
        }
        int sector = GameCanvas.getSectorIndex();
        int rightBehind = 0;
        int leftBehind = 0;
        int frontal = 0;
        // Sectors 0 and 4 use cage mode, which draws rings and grids and sets all three flags.
        // Sectors 1–3 set only rightBehind and 5–7 only leftBehind. Any other value leaves all of
        // them at 0.
        int cageMode = sector == 0 || sector == 4 ? 1 : 0;
        switch (sector) {
            case 0:
            case 4: {
                rightBehind = 1;
                leftBehind = 1;
                frontal = 1;
                break;
            }
            case 1:
            case 2:
            case 3: {
                rightBehind = 1;
                break;
            }
            case 5:
            case 6:
            case 7: {
                leftBehind = 1;
            }
        }
        if (GameCanvas.hitRightWall && cageMode != 0) {
            GameCanvas.drawRings(true, GameCanvas.matrix);
        }
        if (GameCanvas.hitLeftWall && cageMode != 0) {
            GameCanvas.drawRings(false, GameCanvas.matrix);
        }
        // Outside cage mode a side that is behind is painted before any entity so entities cover
        // it. A side that is not behind is painted after all entities.
        if (GameCanvas.hitRightWall && rightBehind != 0 && cageMode == 0) {
            GameCanvas.paintLeftSide(screenGraphics);
        }
        if (GameCanvas.hitLeftWall && leftBehind != 0 && cageMode == 0) {
            GameCanvas.paintRightSide(screenGraphics);
        }
        int rightFirst = 0;
        int rightLast = GameCanvas.firstPointY > GameCanvas.lastPointY ? 0 : Entity.spawnCount;
        int rightFence = Entity.spawnCount;
        int leftFirst = 0;
        int leftLast = 0;
        int leftFence = 0;
        if (GameCanvas.hitRightWall && cageMode != 0) {
            // Scans from the deepest entry down. rightFirst ends at the lowest index whose depth
            // is at least firstPointY, or at spawnCount if there is none. For example, depths [30,
            // 60, 90] with firstPointY 50 give 1.
            rightFirst = Entity.spawnCount;
            for (int i = Entity.spawnCount - 1; i >= 0; --i) {
                Entity entity = Entity.sideEntities[i];
                // Type-2 entries are measured by Entity.cameraY, the value sortCarsByDepth ordered
                // them by.
                int depth = entity.type == 2 ? Entity.cameraY : entity.screenY;
                if (depth < GameCanvas.firstPointY) break;
                rightFirst = i;
            }
            rightLast = Entity.spawnCount;
            for (int i = Entity.spawnCount - 1; i >= 0; --i) {
                Entity entity = Entity.sideEntities[i];
                int depth = entity.type == 2 ? Entity.cameraY : entity.screenY;
                if (depth < GameCanvas.lastPointY) break;
                rightLast = i;
            }
            int low = rightFirst < rightLast ? rightFirst : rightLast;
            int high = rightFirst > rightLast ? rightFirst : rightLast;
            // In frontal mode the grid goes at the low or the high ring index, depending on
            // rightBehind. A type-2 entity between the two indices moves it to that entity's
            // index, or to high when its posX > 0 and Entity.isInPit() holds. Outside frontal mode
            // the grid goes before everything (0) or after everything (spawnCount).
            if (frontal != 0) {
                rightFence = rightBehind != 0 ? low : high;
                for (int i = low; i < high; ++i) {
                    Entity entity = Entity.sideEntities[i];
                    if (entity.type != 2) continue;
                    if (entity.posX > 0 && Entity.isInPit()) {
                        rightFence = high;
                    } else {
                        rightFence = i;
                    }
                    break;
                }
            } else {
                rightFence = rightBehind != 0 ? 0 : Entity.spawnCount;
            }
        }
        if (GameCanvas.hitLeftWall && cageMode != 0) {
            // Mirrors the right-side search, but it breaks on <=. An entity exactly on an alt
            // threshold therefore counts as behind that line here, while on the right side it
            // counts as past it. posX < 0 replaces posX > 0.
            leftFirst = Entity.spawnCount;
            for (int i = Entity.spawnCount - 1; i >= 0; --i) {
                Entity entity = Entity.sideEntities[i];
                int depth = entity.type == 2 ? Entity.cameraY : entity.screenY;
                if (depth <= GameCanvas.altFirstPointY) break;
                leftFirst = i;
            }
            leftLast = Entity.spawnCount;
            for (int i = Entity.spawnCount - 1; i >= 0; --i) {
                Entity entity = Entity.sideEntities[i];
                int depth = entity.type == 2 ? Entity.cameraY : entity.screenY;
                if (depth <= GameCanvas.altLastPointY) break;
                leftLast = i;
            }
            int low = leftFirst < leftLast ? leftFirst : leftLast;
            int high = leftFirst > leftLast ? leftFirst : leftLast;
            if (frontal != 0) {
                leftFence = leftBehind != 0 ? low : high;
                for (int i = low; i < high; ++i) {
                    Entity entity = Entity.sideEntities[i];
                    if (entity.type != 2) continue;
                    if (entity.posX < 0 && Entity.isInPit()) {
                        leftFence = high;
                    } else {
                        leftFence = i;
                    }
                    break;
                }
            } else {
                leftFence = leftBehind != 0 ? 0 : Entity.spawnCount;
            }
        }
        // Starts at -1 so that items placed at index 0 are drawn before any entity. After entity i
        // is painted, items whose index is i+1 follow, and items at spawnCount come after the last
        // entity.
        for (int i = -1; i < Entity.spawnCount; ++i) {
            if (i >= 0) {
                Entity.sideEntities[i].paint(screenGraphics);
            }
            if (GameCanvas.hitRightWall && cageMode != 0) {
                // When both ring sets share one slot, they are drawn in screen-Y order around the
                // grid. The set for the smaller threshold goes first. The true set belongs to
                // firstPointY and the false set to lastPointY, and equal thresholds draw false and
                // then true.
                if (rightFirst == rightLast) {
                    if (rightFirst == i + 1) {
                        GameCanvas.drawRings(true, GameCanvas.firstPointY < GameCanvas.lastPointY, screenGraphics);
                        if (GameCanvas.firstPointY == GameCanvas.lastPointY) {
                            GameCanvas.drawRings(true, true, screenGraphics);
                        }
                        if (rightFence == rightFirst) {
                            GameCanvas.drawGrid(true, screenGraphics, GameCanvas.matrix);
                        }
                        if (GameCanvas.firstPointY != GameCanvas.lastPointY) {
                            GameCanvas.drawRings(true, GameCanvas.firstPointY > GameCanvas.lastPointY, screenGraphics);
                        }
                    }
                    // A grid placed at a different slot from the shared ring slot is drawn on its
                    // own when the loop reaches that slot.
                    if (rightFence != rightFirst && rightFence == i + 1) {
                        GameCanvas.drawGrid(true, screenGraphics, GameCanvas.matrix);
                    }
                } else if (rightFirst > rightLast) {
                    if (rightLast == i + 1) {
                        GameCanvas.drawRings(true, false, screenGraphics);
                    }
                    if (rightFence == i + 1) {
                        GameCanvas.drawGrid(true, screenGraphics, GameCanvas.matrix);
                    }
                    if (rightFirst == i + 1) {
                        GameCanvas.drawRings(true, true, screenGraphics);
                    }
                } else {
                    if (rightFirst == i + 1) {
                        GameCanvas.drawRings(true, true, screenGraphics);
                    }
                    if (rightFence == i + 1) {
                        GameCanvas.drawGrid(true, screenGraphics, GameCanvas.matrix);
                    }
                    if (rightLast == i + 1) {
                        GameCanvas.drawRings(true, false, screenGraphics);
                    }
                }
            }
            if (!GameCanvas.hitLeftWall || cageMode == 0) continue;
            // The left side repeats the right side's slot logic with the alt thresholds and false
            // as the side argument.
            if (leftFirst == leftLast) {
                if (leftFirst == i + 1) {
                    GameCanvas.drawRings(false, GameCanvas.altFirstPointY < GameCanvas.altLastPointY, screenGraphics);
                    if (GameCanvas.altFirstPointY == GameCanvas.altLastPointY) {
                        GameCanvas.drawRings(false, true, screenGraphics);
                    }
                    if (leftFence == leftFirst) {
                        GameCanvas.drawGrid(false, screenGraphics, GameCanvas.matrix);
                    }
                    if (GameCanvas.altFirstPointY != GameCanvas.altLastPointY) {
                        GameCanvas.drawRings(false, GameCanvas.altFirstPointY > GameCanvas.altLastPointY, screenGraphics);
                    }
                }
                if (leftFence != leftFirst && leftFence == i + 1) {
                    GameCanvas.drawGrid(false, screenGraphics, GameCanvas.matrix);
                }
                continue;
            }
            if (leftFirst > leftLast) {
                if (leftLast == i + 1) {
                    GameCanvas.drawRings(false, false, screenGraphics);
                }
                if (leftFence == i + 1) {
                    GameCanvas.drawGrid(false, screenGraphics, GameCanvas.matrix);
                }
                if (leftFirst == i + 1) {
                    GameCanvas.drawRings(false, true, screenGraphics);
                }
                continue;
            }
            if (leftFirst == i + 1) {
                GameCanvas.drawRings(false, true, screenGraphics);
            }
            if (leftFence == i + 1) {
                GameCanvas.drawGrid(false, screenGraphics, GameCanvas.matrix);
            }
            if (leftLast != i + 1) continue;
            GameCanvas.drawRings(false, false, screenGraphics);
        }
        if (GameCanvas.hitRightWall && rightBehind == 0 && cageMode == 0) {
            GameCanvas.paintLeftSide(screenGraphics);
        }
        if (GameCanvas.hitLeftWall && leftBehind == 0 && cageMode == 0) {
            GameCanvas.paintRightSide(screenGraphics);
        }
        if (!GameCanvas.hitRightWall && GameCanvas.phase == 5 && GameCanvas.subState == 53) {
            System.out.println("Not draw Right Cage in END_MATCH!!");
        }
        // While paused is set, animations advance here once per call instead of wherever they
        // otherwise advance.
        if (GameCanvas.paused) {
            for (int i = 0; i < Entity.entityTotal; ++i) {
                Entity entity = Entity.entities[i];
                if (entity.type == 2) {
                    // faster movement advances the animation more often
                    int speed = (entity.velX >= 0 ? entity.velX : -entity.velX)
                            + (entity.velY >= 0 ? entity.velY : -entity.velY)
                            + (entity.velZ >= 0 ? entity.velZ : -entity.velZ);
                    if (speed > 1024) {
                        speed = 1024;
                    }
                    int interval = 10 - (speed >> 6);
                    if (updateCounter++ >= interval && interval < 8) {
                        updateCounter = 0;
                        entity.advanceFrame();
                    }
                } else if (entity.stance != 3) {
                    entity.advanceFrame();
                }
            }
            if (Soldier.leaderUnit != null) {
                for (int i = 0; i <= Soldier.reinforcementCount; ++i) {
                    Entity entity = i == Soldier.reinforcementCount ? Soldier.leaderUnit : Soldier.reinforcements[i];
                    entity.advanceFrame();
                }
            }
        }
    }

    private static void drawOverlay() {
        // Resets the clip to the full area before drawing frame 14 of sentinelC at (170, 203).
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.clipRect(0, 0, 176, 208);
        Entity.sentinelC.setAnimation(14, true);
        Entity.sentinelC.sprite.drawFrame(screenGraphics, 170, 203, false, true, Entity.sentinelC.frameData, 0);
    }
}
