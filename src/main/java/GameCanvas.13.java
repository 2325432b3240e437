/*
 * Draws a wireframe ground and two side grids onto a 176x208 area of a FullCanvas by projecting
 * world points through a float camera matrix. Every projection goes through projectPoint, which
 * returns a visibility flag and leaves its screen position in the shared static projectedX and
 * projectedY, so callers copy those values before the next projection. drawSegment turns two
 * projected points and their flags into either a full line or a one-sided extension. The side
 * grids use per-side caches: allocatePoints must run once, projectPoints then fills the caches for
 * a side, and drawRings and drawGrid read the cached rows.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that projects and draws the 3D scene.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    public static int canvasState;
    // Screen coordinates written by the last projectPoint call.
    public static int projectedX;
    public static int projectedY;
    private static Image image;
    /**
     * Sixteen-float matrix that paintLeftSide and paintRightSide hand to drawSideGrid; the other
     * drawing methods of this class take their matrix as a parameter instead.
     */
    public static float[] matrix = new float[16];
    /**
     * Only paintLeftSide reads this flag; paintRightSide reads hitLeftWall instead.
     */
    public static boolean hitRightWall;
    public static boolean hitLeftWall;
    /**
     * drawWireframe compares these four bounds against ground coordinates. scrollOffset acts as
     * the lowest x, scrollX as the highest x, boundTop as the lowest y and scrollY as the highest
     * y, so a marking is drawn only when the bounds reach past it.
     */
    public static int scrollOffset;
    public static int scrollX;
    public static int scrollY;
    public static int boundTop;
    /**
     * Per-side caches of 8 rows by 8 samples. For the positive-x side, indexRows holds screen x,
     * pointsY holds screen y and flagRows holds visibility; the alt arrays hold the same values
     * for the negative-x side. Rows 0..3 are edges sampled along x, and rows 4..7 are edges
     * sampled in height.
     */
    private static int[][] indexRows;
    private static int[][] pointsY;
    private static boolean[][] flagRows;
    private static int[][] altPointsX;
    private static int[][] altPointsY;
    private static boolean[][] altPointsVisible;
    /**
     * Screen y of sample 0 of cached rows 0 and 3, saved by projectPoints for the positive-x side;
     * the alt fields hold the same values for the negative-x side.
     */
    public static int firstPointY;
    public static int lastPointY;
    public static int altFirstPointY;
    public static int altLastPointY;

    /**
     * Draws the segment {@code (x1,y1)-(x2,y2)} when both endpoints are
     * valid. When only one is valid, the line is drawn from that endpoint
     * in the direction away from the other one; when neither is, nothing
     * is drawn.
     */
    public static final void drawSegment(Graphics graphics, int x1, int y1,
            boolean near1on, int x2, int y2, boolean near2on) {
        if (near1on && near2on) {
            graphics.drawLine(x1, y1, x2, y2);
        } else if (near1on || near2on) {
            if (near1on) {
                // The far end is x1 + 2*(x1 - x2), so the line leaves the valid point in the
                // direction away from the invalid one, for twice their screen distance. With x1 =
                // 10 and x2 = 20 it ends at 30 - 40 = -10.
                graphics.drawLine(x1, y1, 3 * x1 - (x2 << 1), 3 * y1 - (y2 << 1));
            } else {
                // Mirror case: the line runs from 3*x2 - 2*x1 to the valid second point, so the
                // endpoint order stays as the caller passed it.
                graphics.drawLine(3 * x2 - (x1 << 1), 3 * y2 - (y1 << 1), x2, y2);
            }
        }
    }

    /**
     * Draws the ground markings: outline, centre line, corner arcs, the
     * boxes and arcs at both ends and the centre circle. Parts lying outside
     * the current bounds are skipped.
     */
    public static final void drawWireframe(Graphics graphics, float[] cameraMatrix) {
        // Resets the clip to the whole 176x208 area so that projected lines far off screen are cut
        // at its edges.
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(207, 235, 190);

        // Corner (528,336). Its screen x and y are copied before the post top is projected,
        // because that second projectPoint call overwrites projectedX and projectedY.
        boolean p1near = projectPoint(528, 336, cameraMatrix);
        int p1x = projectedX, p1y = projectedY;
        if (p1near) {
            // The post is projected with a height of 18 on the positive-x corners and 15 on the
            // negative-x ones. It is drawn only when the ground corner is visible, so any
            // one-sided extension always starts from the ground point.
            boolean farNear = projectPoint(528, 336, 18, cameraMatrix);
            drawSegment(graphics, p1x, p1y, p1near, projectedX, projectedY,
                    farNear);
        }
        boolean p2near = projectPoint(528, -336, cameraMatrix);
        int p2x = projectedX, p2y = projectedY;
        if (p2near) {
            boolean farNear = projectPoint(528, -336, 18, cameraMatrix);
            drawSegment(graphics, p2x, p2y, p2near, projectedX, projectedY,
                    farNear);
        }
        boolean p3near = projectPoint(-528, -336, cameraMatrix);
        int p3x = projectedX, p3y = projectedY;
        if (p3near) {
            boolean farNear = projectPoint(-528, -336, 15, cameraMatrix);
            drawSegment(graphics, p3x, p3y, p3near, projectedX, projectedY,
                    farNear);
        }
        boolean p4near = projectPoint(-528, 336, cameraMatrix);
        int p4x = projectedX, p4y = projectedY;
        if (p4near) {
            boolean farNear = projectPoint(-528, 336, 15, cameraMatrix);
            drawSegment(graphics, p4x, p4y, p4near, projectedX, projectedY,
                    farNear);
        }
        // Outline through the four corners.
        boolean l1 = p1near, l2 = p2near, l3 = p3near, l4 = p4near;
        // Each outline edge uses the corner flags saved above, so an edge with one hidden corner
        // still gets the one-sided extension from its visible corner.
        drawSegment(graphics, p1x, p1y, l1, p2x, p2y, l2);
        drawSegment(graphics, p2x, p2y, l2, p3x, p3y, l3);
        drawSegment(graphics, p3x, p3y, l3, p4x, p4y, l4);
        drawSegment(graphics, p4x, p4y, l4, p1x, p1y, l1);

        // Centre line, then the corner arcs of the visible corners.
        boolean midTop = projectPoint(0, 336, cameraMatrix);
        int mx1 = projectedX, my1 = projectedY;
        boolean midBot = projectPoint(0, -336, cameraMatrix);
        // The centre line at x = 0 is always attempted without a bounds test, unlike the markings
        // that follow.
        drawSegment(graphics, mx1, my1, midTop, projectedX, projectedY, midBot);

        // Corner arc at (528,336), made of three segments through four points from (518,336) to
        // (528,326). It is drawn only when the corner is visible and the highest x and highest y
        // bounds pass beyond it.
        if (l1 && scrollX > 528 && scrollY > 336) {
            boolean a = projectPoint(518, 336, cameraMatrix);
            int ax = projectedX, ay = projectedY;
            boolean b = projectPoint(520, 330, cameraMatrix);
            int bx = projectedX, by = projectedY;
            boolean c = projectPoint(522, 328, cameraMatrix);
            int cx = projectedX, cy = projectedY;
            boolean d = projectPoint(528, 326, cameraMatrix);
            int dx = projectedX, dy = projectedY;
            drawSegment(graphics, ax, ay, a, bx, by, b);
            drawSegment(graphics, bx, by, b, cx, cy, c);
            drawSegment(graphics, cx, cy, c, dx, dy, d);
        }
        // Same arc mirrored to y = -336, now tested against the lowest y bound boundTop.
        if (l2 && scrollX > 528 && boundTop < -336) {
            boolean a = projectPoint(518, -336, cameraMatrix);
            int ax = projectedX, ay = projectedY;
            boolean b = projectPoint(520, -330, cameraMatrix);
            int bx = projectedX, by = projectedY;
            boolean c = projectPoint(522, -328, cameraMatrix);
            int cx = projectedX, cy = projectedY;
            boolean d = projectPoint(528, -326, cameraMatrix);
            int dx = projectedX, dy = projectedY;
            drawSegment(graphics, ax, ay, a, bx, by, b);
            drawSegment(graphics, bx, by, b, cx, cy, c);
            drawSegment(graphics, cx, cy, c, dx, dy, d);
        }
        // Mirror at (-528,-336), tested against the lowest x and lowest y bounds.
        if (l3 && scrollOffset < -528 && boundTop < -336) {
            boolean a = projectPoint(-518, -336, cameraMatrix);
            int ax = projectedX, ay = projectedY;
            boolean b = projectPoint(-520, -330, cameraMatrix);
            int bx = projectedX, by = projectedY;
            boolean c = projectPoint(-522, -328, cameraMatrix);
            int cx = projectedX, cy = projectedY;
            boolean d = projectPoint(-528, -326, cameraMatrix);
            int dx = projectedX, dy = projectedY;
            drawSegment(graphics, ax, ay, a, bx, by, b);
            drawSegment(graphics, bx, by, b, cx, cy, c);
            drawSegment(graphics, cx, cy, c, dx, dy, d);
        }
        // Mirror at (-528,336), tested against the lowest x and highest y bounds.
        if (l4 && scrollOffset < -528 && scrollY > 336) {
            boolean a = projectPoint(-518, 336, cameraMatrix);
            int ax = projectedX, ay = projectedY;
            boolean b = projectPoint(-520, 330, cameraMatrix);
            int bx = projectedX, by = projectedY;
            boolean c = projectPoint(-522, 328, cameraMatrix);
            int cx = projectedX, cy = projectedY;
            boolean d = projectPoint(-528, 326, cameraMatrix);
            int dx = projectedX, dy = projectedY;
            drawSegment(graphics, ax, ay, a, bx, by, b);
            drawSegment(graphics, bx, by, b, cx, cy, c);
            drawSegment(graphics, cx, cy, c, dx, dy, d);
        }

        // Large boxes at both ends, each with its centre spot.
        if (scrollX > 363) {
            // The box spans x 363..528 and y -201..201. Only three sides are drawn, because the
            // fourth lies on the outline at x = 528. The block runs when the highest x bound
            // passes 363, the box's inner edge.
            boolean a = projectPoint(528, -201, cameraMatrix);
            int ax = projectedX, ay = projectedY;
            boolean b = projectPoint(363, -201, cameraMatrix);
            int bx = projectedX, by = projectedY;
            boolean c = projectPoint(363, 201, cameraMatrix);
            int cx = projectedX, cy = projectedY;
            boolean d = projectPoint(528, 201, cameraMatrix);
            int dx = projectedX, dy = projectedY;
            drawSegment(graphics, ax, ay, a, bx, by, b);
            drawSegment(graphics, bx, by, b, cx, cy, c);
            drawSegment(graphics, cx, cy, c, dx, dy, d);
            // The centre spot at (418,0) is a zero-length drawLine, which plots a single pixel.
            // When that point is not visible it is skipped rather than extended.
            boolean center = projectPoint(418, 0, cameraMatrix);
            int centerX = projectedX, centerY = projectedY;
            if (center) {
                graphics.drawLine(centerX, centerY, centerX, centerY);
            }
        }
        if (scrollOffset < -363) {
            // Mirror box at x -528..-363, tested against the lowest x bound.
            boolean a = projectPoint(-528, -201, cameraMatrix);
            int ax = projectedX, ay = projectedY;
            boolean b = projectPoint(-363, -201, cameraMatrix);
            int bx = projectedX, by = projectedY;
            boolean c = projectPoint(-363, 201, cameraMatrix);
            int cx = projectedX, cy = projectedY;
            boolean d = projectPoint(-528, 201, cameraMatrix);
            int dx = projectedX, dy = projectedY;
            drawSegment(graphics, ax, ay, a, bx, by, b);
            drawSegment(graphics, bx, by, b, cx, cy, c);
            drawSegment(graphics, cx, cy, c, dx, dy, d);
            boolean center = projectPoint(-418, 0, cameraMatrix);
            int centerX = projectedX, centerY = projectedY;
            if (center) {
                graphics.drawLine(centerX, centerY, centerX, centerY);
            }
        }
        // Small boxes at both ends.
        if (scrollX > 473) {
            // Smaller box at x 473..528 and y -91..91, again with three sides because the outline
            // supplies the fourth.
            boolean a = projectPoint(528, -91, cameraMatrix);
            int ax = projectedX, ay = projectedY;
            boolean b = projectPoint(473, -91, cameraMatrix);
            int bx = projectedX, by = projectedY;
            boolean c = projectPoint(473, 91, cameraMatrix);
            int cx = projectedX, cy = projectedY;
            boolean d = projectPoint(528, 91, cameraMatrix);
            int dx = projectedX, dy = projectedY;
            drawSegment(graphics, ax, ay, a, bx, by, b);
            drawSegment(graphics, bx, by, b, cx, cy, c);
            drawSegment(graphics, cx, cy, c, dx, dy, d);
        }
        if (scrollOffset < -473) {
            // Mirror of the small box at negative x, tested against the lowest x bound.
            boolean a = projectPoint(-528, -91, cameraMatrix);
            int ax = projectedX, ay = projectedY;
            boolean b = projectPoint(-473, -91, cameraMatrix);
            int bx = projectedX, by = projectedY;
            boolean c = projectPoint(-473, 91, cameraMatrix);
            int cx = projectedX, cy = projectedY;
            boolean d = projectPoint(-528, 91, cameraMatrix);
            int dx = projectedX, dy = projectedY;
            drawSegment(graphics, ax, ay, a, bx, by, b);
            drawSegment(graphics, bx, by, b, cx, cy, c);
            drawSegment(graphics, cx, cy, c, dx, dy, d);
        }

        // Arcs on the inner edge of each large box.
        if (scrollX > 326) {
            // Arc from (363,73) through (326,0) to (363,-73), bulging out from the large box edge
            // at x = 363. The upper half is built first, and its end point d at (326,0) joins the
            // lower half, so d must keep its value until the last segment of this block.
            boolean a = projectPoint(363, 73, cameraMatrix);
            int ax = projectedX, ay = projectedY;
            boolean b = projectPoint(343, 53, cameraMatrix);
            int bx = projectedX, by = projectedY;
            boolean c = projectPoint(331, 27, cameraMatrix);
            int cx = projectedX, cy = projectedY;
            boolean d = projectPoint(326, 0, cameraMatrix);
            int dx = projectedX, dy = projectedY;
            drawSegment(graphics, ax, ay, a, bx, by, b);
            drawSegment(graphics, bx, by, b, cx, cy, c);
            drawSegment(graphics, cx, cy, c, dx, dy, d);
            boolean g = projectPoint(331, -27, cameraMatrix);
            int gx = projectedX, gy = projectedY;
            boolean h = projectPoint(343, -53, cameraMatrix);
            int hx = projectedX, hy = projectedY;
            boolean e = projectPoint(363, -73, cameraMatrix);
            // The point e is drawn straight from projectedX and projectedY, which only works
            // because no other projection happens between its projectPoint call and this line.
            drawSegment(graphics, projectedX, projectedY, e, hx, hy, h);
            drawSegment(graphics, hx, hy, h, gx, gy, g);
            drawSegment(graphics, gx, gy, g, dx, dy, d);
        }
        if (scrollOffset < -326) {
            // Mirror arc for the negative-x box, with the same reuse of the point d at (-326,0)
            // between the two halves.
            boolean a = projectPoint(-363, 73, cameraMatrix);
            int ax = projectedX, ay = projectedY;
            boolean b = projectPoint(-343, 53, cameraMatrix);
            int bx = projectedX, by = projectedY;
            boolean c = projectPoint(-331, 27, cameraMatrix);
            int cx = projectedX, cy = projectedY;
            boolean d = projectPoint(-326, 0, cameraMatrix);
            int dx = projectedX, dy = projectedY;
            drawSegment(graphics, ax, ay, a, bx, by, b);
            drawSegment(graphics, bx, by, b, cx, cy, c);
            drawSegment(graphics, cx, cy, c, dx, dy, d);
            boolean g = projectPoint(-331, -27, cameraMatrix);
            int gx = projectedX, gy = projectedY;
            boolean h = projectPoint(-343, -53, cameraMatrix);
            int hx = projectedX, hy = projectedY;
            boolean e = projectPoint(-363, -73, cameraMatrix);
            drawSegment(graphics, projectedX, projectedY, e, hx, hy, h);
            drawSegment(graphics, hx, hy, h, gx, gy, g);
            drawSegment(graphics, gx, gy, g, dx, dy, d);
        }

        // Centre circle, only when the bounds overlap it.
        if (scrollOffset >= 92 || scrollX <= -92 || scrollY <= -92 || boundTop >= 92) {
            // When the bounds lie entirely on one side of the circle of radius 92, no part of it
            // can show. This return also ends the method, so anything added after the circle would
            // be skipped along with it.
            return;
        }
        // Sixteen points on a circle of radius about 92 around the origin; for example (28,88)
        // gives sqrt(784 + 7744), about 92.3. Each projected position is copied out at once, and
        // every point is joined to its two neighbours.
        boolean a = projectPoint(0, 92, cameraMatrix);
        int ax = projectedX, ay = projectedY;
        boolean b = projectPoint(28, 88, cameraMatrix);
        int bx = projectedX, by = projectedY;
        boolean c = projectPoint(55, 74, cameraMatrix);
        int cx = projectedX, cy = projectedY;
        boolean d = projectPoint(74, 55, cameraMatrix);
        int dx = projectedX, dy = projectedY;
        drawSegment(graphics, ax, ay, a, bx, by, b);
        drawSegment(graphics, bx, by, b, cx, cy, c);
        drawSegment(graphics, cx, cy, c, dx, dy, d);
        boolean g = projectPoint(88, 28, cameraMatrix);
        int gx = projectedX, gy = projectedY;
        boolean h = projectPoint(92, 0, cameraMatrix);
        int hx = projectedX, hy = projectedY;
        // Segments are not drawn in ring order. Each pair is joined while both of its points are
        // still held in locals.
        drawSegment(graphics, hx, hy, h, gx, gy, g);
        drawSegment(graphics, gx, gy, g, dx, dy, d);
        boolean e2 = projectPoint(88, -28, cameraMatrix);
        int ex = projectedX, ey = projectedY;
        boolean f = projectPoint(74, -55, cameraMatrix);
        int fx = projectedX, fy = projectedY;
        drawSegment(graphics, hx, hy, h, ex, ey, e2);
        drawSegment(graphics, ex, ey, e2, fx, fy, f);
        boolean i2 = projectPoint(55, -74, cameraMatrix);
        int ix = projectedX, iy = projectedY;
        boolean j = projectPoint(28, -88, cameraMatrix);
        int jx = projectedX, jy = projectedY;
        drawSegment(graphics, jx, jy, j, ix, iy, i2);
        drawSegment(graphics, ix, iy, i2, fx, fy, f);
        boolean k = projectPoint(0, -92, cameraMatrix);
        int kx = projectedX, ky = projectedY;
        boolean l = projectPoint(-28, -88, cameraMatrix);
        int lx = projectedX, ly = projectedY;
        drawSegment(graphics, jx, jy, j, kx, ky, k);
        drawSegment(graphics, kx, ky, k, lx, ly, l);
        boolean m = projectPoint(-55, -74, cameraMatrix);
        int mx2 = projectedX, my2 = projectedY;
        boolean n = projectPoint(-74, -55, cameraMatrix);
        int nx = projectedX, ny = projectedY;
        drawSegment(graphics, nx, ny, n, mx2, my2, m);
        drawSegment(graphics, mx2, my2, m, lx, ly, l);
        boolean o = projectPoint(-88, -28, cameraMatrix);
        int ox = projectedX, oy = projectedY;
        boolean p = projectPoint(-92, 0, cameraMatrix);
        int px2 = projectedX, py = projectedY;
        drawSegment(graphics, nx, ny, n, ox, oy, o);
        drawSegment(graphics, ox, oy, o, px2, py, p);
        boolean q = projectPoint(-88, 28, cameraMatrix);
        int qx = projectedX, qy = projectedY;
        boolean r = projectPoint(-74, 55, cameraMatrix);
        int rx = projectedX, ry = projectedY;
        drawSegment(graphics, rx, ry, r, qx, qy, q);
        drawSegment(graphics, qx, qy, q, px2, py, p);
        boolean s = projectPoint(-55, 74, cameraMatrix);
        int sx2 = projectedX, sy = projectedY;
        boolean t = projectPoint(-28, 88, cameraMatrix);
        int tx = projectedX, ty = projectedY;
        drawSegment(graphics, rx, ry, r, sx2, sy, s);
        drawSegment(graphics, sx2, sy, s, tx, ty, t);
        // The final segment, from a back to t, closes the ring.
        drawSegment(graphics, ax, ay, a, tx, ty, t);
    }

    /**
     * Calls drawSideGrid with the shared matrix and a true flag, only while hitRightWall is set;
     * the numeric arguments are passed as they stand.
     */
    public static final void paintLeftSide(Graphics graphics) {
        if (hitRightWall) {
            drawSideGrid(35, 55, 35, 5, true, graphics, matrix);
        }
    }

    /**
     * Same call with the boolean argument false, gated by hitLeftWall.
     */
    public static final void paintRightSide(Graphics graphics) {
        if (hitLeftWall) {
            drawSideGrid(35, 55, 35, 5, false, graphics, matrix);
        }
    }

    /**
     * Allocates the 8x8 caches of projected points for both sides, once.
     */
    public static final void allocatePoints() {
        // All six caches are created together, so a non-null indexRows means the rest exist.
        // Repeated calls therefore keep the existing arrays and their contents.
        if (indexRows != null) {
            return;
        }
        indexRows = new int[8][];
        pointsY = new int[8][];
        flagRows = new boolean[8][];
        altPointsX = new int[8][];
        altPointsY = new int[8][];
        altPointsVisible = new boolean[8][];
        // Rows 0..3 and 4..7 are allocated the same way. Every row holds 8 samples, matching the
        // 0..7 column loops in projectPoints, drawRings and drawGrid.
        for (int i = 0; i < 4; ++i) {
            indexRows[i] = new int[8];
            pointsY[i] = new int[8];
            altPointsX[i] = new int[8];
            altPointsY[i] = new int[8];
            flagRows[i] = new boolean[8];
            altPointsVisible[i] = new boolean[8];
        }
        for (int i = 4; i < 8; ++i) {
            indexRows[i] = new int[8];
            pointsY[i] = new int[8];
            altPointsX[i] = new int[8];
            altPointsY[i] = new int[8];
            flagRows[i] = new boolean[8];
            altPointsVisible[i] = new boolean[8];
        }
    }

    /**
     * Projects the cached points of one side (positive x when
     * {@code toRadians}, negative x otherwise) and stores the screen
     * coordinates and visibility flags.
     */
    public static final void projectPoints(boolean toRadians, float[] cameraMatrix) {
        // Every offset takes the sign of the side, so the negative-x side mirrors the positive
        // one: xOffset is ±529, the step along x is ±5 and the depth zOffset is ±35.
        int xOffset = 529 * (toRadians ? 1 : -1);
        int yOffset = 5 * (toRadians ? 1 : -1);
        // The caches must already exist through allocatePoints; otherwise these rows are null and
        // the first store throws a NullPointerException.
        int[][] rowPoint = toRadians ? indexRows : altPointsX;
        int[][] rowIndex = toRadians ? pointsY : altPointsY;
        boolean[][] rowVisible = toRadians ? flagRows : altPointsVisible;
        int zOffset = 35 * (toRadians ? 1 : -1);
        // Rows 4..7: four vertical edges, sampled every 5 units of height.
        for (int col = 0; col <= 7; col++) {
            // Row 4 samples heights 0, 5, ..., 35 at (xOffset, 55). Rows 5 and 6 sit at xOffset +
            // zOffset, and row 7 returns to xOffset at y = -55. Together they give four vertical
            // edges of a box 35 deep and 110 wide.
            rowVisible[4][col] = projectPoint(xOffset, 55, 5 * col, cameraMatrix);
            rowPoint[4][col] = projectedX;
            rowIndex[4][col] = projectedY;

            rowVisible[5][col] = projectPoint(xOffset + zOffset, 55, 5 * col,
                    cameraMatrix);
            rowPoint[5][col] = projectedX;
            rowIndex[5][col] = projectedY;

            rowVisible[6][col] = projectPoint(xOffset + zOffset, -55, 5 * col,
                    cameraMatrix);
            rowPoint[6][col] = projectedX;
            rowIndex[6][col] = projectedY;

            rowVisible[7][col] = projectPoint(xOffset, -55, 5 * col, cameraMatrix);
            rowPoint[7][col] = projectedX;
            rowIndex[7][col] = projectedY;
        }
        // Rows 0..3: four edges running along x, sampled every 5 units.
        for (int col = 7; col >= 0; col--) {
            // Column col sits at x = xOffset + 5*col, so on the positive side x runs 529, 534,
            // ..., 564. Column 7 reaches 529 + 35, the same x as rows 5 and 6. Rows 0 and 3 use
            // the three-argument projection, while rows 1 and 2 pass a height of 35.
            rowVisible[0][col] = projectPoint(xOffset + col * yOffset, 55, cameraMatrix);
            rowPoint[0][col] = projectedX;
            rowIndex[0][col] = projectedY;
            rowVisible[1][col] = projectPoint(xOffset + col * yOffset, 55, 35,
                    cameraMatrix);
            rowPoint[1][col] = projectedX;
            rowIndex[1][col] = projectedY;

            rowVisible[2][col] = projectPoint(xOffset + col * yOffset, -55, 35,
                    cameraMatrix);
            rowPoint[2][col] = projectedX;
            rowIndex[2][col] = projectedY;
            rowVisible[3][col] = projectPoint(xOffset + col * yOffset, -55,
                    cameraMatrix);
            rowPoint[3][col] = projectedX;
            rowIndex[3][col] = projectedY;
        }
        // Saves the screen y of sample 0 of rows 0 and 3, the points (±529, 55) and (±529, -55),
        // into the fields of the side just projected.
        if (toRadians) {
            firstPointY = rowIndex[0][0];
            lastPointY = rowIndex[3][0];
        } else {
            altFirstPointY = rowIndex[0][0];
            altLastPointY = rowIndex[3][0];
        }
    }

    /**
     * Draws one pair of cached edge rows of a side ({@code act} picks the
     * pair); the outermost line of each set is drawn white, the rest grey.
     */
    public static final void drawRings(boolean toRadians, boolean act,
            Graphics graphics) {
        // Reads only the cached rows, so projectPoints must have run for the same side and matrix
        // first; otherwise stale positions are drawn.
        int vLow = 0;
        int vHigh = 0;
        int edgeLow = 0;
        int edgeHigh = 0;
        graphics.setColor(170, 170, 170);
        int[][] rowPoint = toRadians ? indexRows : altPointsX;
        int[][] rowIndex = toRadians ? pointsY : altPointsY;
        boolean[][] rowVisible = toRadians ? flagRows : altPointsVisible;
        // A true act picks the y = 55 pairs: rows 4 and 5 for the height edges and rows 0 and 1
        // for the x edges. Otherwise the y = -55 pairs are used: rows 6 and 7, and rows 2 and 3.
        if (act) {
            vLow = 4;
            vHigh = 5;
        } else {
            vLow = 6;
            vHigh = 7;
        }
        // Draws one segment per height sample, joining x = xOffset to x = xOffset + zOffset. The
        // last sample, at height 35, is switched to white.
        for (int col = 0; col <= 7; col++) {
            if (col == 7) {
                graphics.setColor(255, 255, 255);
            }
            drawSegment(graphics, rowPoint[vLow][col], rowIndex[vLow][col],
                    rowVisible[vLow][col], rowPoint[vHigh][col],
                    rowIndex[vHigh][col], rowVisible[vHigh][col]);
        }
        graphics.setColor(170, 170, 170);
        if (act) {
            edgeLow = 0;
            edgeHigh = 1;
        } else {
            edgeLow = 2;
            edgeHigh = 3;
        }
        // Runs from the back column down to column 0, so the switch to white lands on the last
        // line drawn, the one at x = xOffset.
        for (int col = 7; col >= 0; col--) {
            if (col == 0) {
                graphics.setColor(255, 255, 255);
            }
            drawSegment(graphics, rowPoint[edgeLow][col], rowIndex[edgeLow][col],
                    rowVisible[edgeLow][col], rowPoint[edgeHigh][col],
                    rowIndex[edgeHigh][col], rowVisible[edgeHigh][col]);
        }
        // Repeats column 0 one pixel to the left, making that front line two pixels wide.
        graphics.setColor(255, 255, 255);
        drawSegment(graphics, rowPoint[edgeLow][0] - 1, rowIndex[edgeLow][0],
                rowVisible[edgeLow][0], rowPoint[edgeHigh][0] - 1,
                rowIndex[edgeHigh][0], rowVisible[edgeHigh][0]);
    }

    /**
     * Draws the grid of one side in grey with its front frame in white. In
     * phase 8 the top front edge is thickened by lines one pixel above and
     * below; otherwise the front frame is thickened by projecting offset
     * copies of it.
     */
    public static final void drawGrid(boolean toRadians, Graphics graphics,
            float[] cameraMatrix) {
        // Uses cached rows 1, 2, 5 and 6, so projectPoints must have run for this side. The
        // offsets carry the side's sign, as in projectPoints.
        int xOffset = 529 * (toRadians ? 1 : -1);
        int[][] rowPoint = toRadians ? indexRows : altPointsX;
        int[][] rowIndex = toRadians ? pointsY : altPointsY;
        boolean[][] rowVisible = toRadians ? flagRows : altPointsVisible;
        int zOffset = 35 * (toRadians ? 1 : -1);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(170, 170, 170);
        int col = 0;
        // Back wall lines: for each height sample, rows 5 and 6 are joined, linking y = 55 to y =
        // -55 at x = xOffset + zOffset.
        while (col <= 7) {
            drawSegment(graphics, rowPoint[5][col], rowIndex[5][col],
                    rowVisible[5][col], rowPoint[6][col], rowIndex[6][col],
                    rowVisible[6][col]);
            col++;
        }
        // The 23 values of col, from 11 down to -11, give y = 55, 50, ..., -55, one every 5 units
        // across the width. Each step projects the back foot with the three-argument form and the
        // back top corner, then draws the grey back upright and a white top line from the front
        // top at xOffset to that same corner.
        col = 11;
        while (col >= -11) {
            int backX = xOffset + zOffset;
            int lineY = col * 5;
            boolean startVisible = projectPoint(backX, lineY, cameraMatrix);
            int x0 = projectedX;
            int y0 = projectedY;
            // cornerVisible, x1 and y1 are kept for the second segment, so the front-top
            // projection must write only into startVisible, x0 and y0.
            boolean cornerVisible = projectPoint(backX, col * 5, 35, cameraMatrix);
            int x1 = projectedX;
            int y1 = projectedY;
            graphics.setColor(170, 170, 170);
            drawSegment(graphics, x0, y0, startVisible, x1, y1, cornerVisible);
            startVisible = projectPoint(xOffset, col * 5, 35, cameraMatrix);
            x0 = projectedX;
            y0 = projectedY;
            graphics.setColor(255, 255, 255);
            drawSegment(graphics, x0, y0, startVisible, x1, y1, cornerVisible);
            --col;
        }
        // Top lines across the width (rows 1 to 2, at height 35) for each x sample. Column 0, the
        // front, is drawn last and in white.
        for (col = 7; col >= 0; --col) {
            if (col == 0) {
                graphics.setColor(255, 255, 255);
            }
            drawSegment(graphics, rowPoint[1][col], rowIndex[1][col],
                    rowVisible[1][col], rowPoint[2][col], rowIndex[2][col],
                    rowVisible[2][col]);
        }
        graphics.setColor(255, 255, 255);
        // Outside phase 8, the front top edge is thickened by drawing it at x offsets -1, 0 and +1
        // in world units. It is then drawn twice more with both y and height shifted by ±1; col =
        // 1 gives (xOffset, 56, 36) to (xOffset, -56, 36).
        if (GameState.phase != 8) {
            graphics.setColor(255, 255, 255);
            for (col = -1; col <= 1; col++) {
                boolean topVisible = projectPoint(xOffset + col, 55, 35, cameraMatrix);
                int x2 = projectedX;
                int y2 = projectedY;
                boolean bottomVisible = projectPoint(xOffset + col, -55, 35, cameraMatrix);
                int x3 = projectedX;
                int y3 = projectedY;
                drawSegment(graphics, x3, y3, bottomVisible, x2, y2, topVisible);
            }
            for (col = -1; col <= 1; ++col) {
                // col 0 is skipped here because the first loop already drew the unshifted edge at
                // offset 0.
                if (col != 0) {
                    boolean topVisible = projectPoint(xOffset, 55 + col, 35 + col,
                            cameraMatrix);
                    int x4 = projectedX;
                    int y4 = projectedY;
                    boolean bottomVisible = projectPoint(xOffset, -55 - col, 35 + col,
                            cameraMatrix);
                    drawSegment(graphics, projectedX, projectedY, bottomVisible, x4, y4,
                            topVisible);
                }
            }
            // This return stops the phase 8 screen-space thickening below from also running.
            return;
        }
        // In phase 8, the cached front top edge (rows 1 and 2, column 0) is redrawn one pixel
        // above and one pixel below in screen y, on top of the white line drawn by the loop above.
        drawSegment(graphics, rowPoint[1][0], rowIndex[1][0] - 1,
                rowVisible[1][0], rowPoint[2][0], rowIndex[2][0] - 1,
                rowVisible[2][0]);
        drawSegment(graphics, rowPoint[1][0], 1 + rowIndex[1][0],
                rowVisible[1][0], rowPoint[2][0], 1 + rowIndex[2][0],
                rowVisible[2][0]);
    }

}
