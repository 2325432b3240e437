/*
 * Draws the screens of a full-screen canvas game on a 176x208 area: menu rows, header and footer
 * bands, bars, diamonds and markers, a scrolling background and two timed reveal animations. Every
 * helper is static and draws either through the shared graphics field or through a passed
 * Graphics. Several helpers reuse the polyX/polyY scratch arrays, so they are meant to run one
 * after another within a single drawing pass. Animation advances as a side effect of drawing: each
 * call to drawStarfield, drawIntro, drawMessage or drawItemRows moves counters such as scrollX,
 * animFrame, animStep, slideX2 and blinkPhase, so the frame rate sets the speed.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All drawing state lives in static fields, so there is one shared copy of every counter and
 * scratch array, whatever the number of instances.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

  // --- General variables ---
  public static int frameCount;
  public static float ballY2;
  /**
   * Target of the helpers that take no Graphics argument; it must be assigned before any of them
   * runs, otherwise they throw NullPointerException.
   */
  private static Graphics graphics;
  public static DirectGraphics directGraphics = null;
  /**
   * While false, drawItemRows shows cursorImage beside row 7 of the selected list on level 101.
   */
  private static boolean hintShown = false;
  /**
   * Read at fixed indices such as 56 to 60, 132 and 143, and at baseIdx plus row, so it must be at
   * least that long.
   */
  public static String[] texts;
  public static int level;

  // --- Images, animation ---
  private static Image background2;
  private static Image boardImage;
  private static Image background3;
  private static Image cursorImage;
  public static int animFrame = 0;
  public static int animStep = 0;
  public static int slideX2 =0;
  /**
   * Cycles 0 to 3, advancing once each time drawItemRows draws a selected row, and shifts that
   * row's arrow and cursor right by that many pixels.
   */
  public static int blinkPhase = 0;


  /**
   * Shared five-point scratch buffers for outlines; drawLeftButton, drawRightButton, drawDiamond
   * and drawDiamondMarker overwrite them on every call, so their contents hold only until the next
   * such call.
   */
  public static int[] polyX = new int[5];
  public static int[] polyY = new int[5];

  /**
   * Horizontal position of the scrolling background, advanced by one per drawStarfield call and
   * wrapped to 0 at 225, the spacing between the two tiled copies.
   */
  public static int scrollX = 0;
  public static int extraTime = 0;

  public static int bgIndex = 0;
  /**
   * Colour of the pulsing marker in drawStarfield; it starts at 0xFFAAAA and each frame adds 257,
   * which raises the green and blue bytes together toward white.
   */
  public static int colorLevel = 0xFFAAAA;
  /**
   * Rows of x, y offsets relative to the background drawn at y 46: rows bgIndex place the marker,
   * rows taken from cellOrder place sprites.
   */
  public static short[][] shortTableA;

  /**
   * Frame count of the marker cycle in drawStarfield, running from 5 to 71; it is also the
   * marker's scale, so the marker grows through the cycle.
   */
  public static int starTimer = 5;
  /**
   * Rows of fixed-point pairs scaled by 10000, picked by angleIdx % 8 in drawDiamondMarker.
   */
  public static short[][] rotationTable;

  private static boolean ceremonyActive = false;

  /**
   * Index 0 sets the height of the reveal strips in drawMessage; index 1 feeds textTop when there
   * is no second line.
   */
  static final byte[] lineHeights = new byte[]{10, 5};

  /**
   * Indices into cellOrder, stored in groups; groupOffsets gives each group's start, and the gaps
   * between starts (16, 8, 4, 2) match the counts drawn in phases 3 to 6.
   */
  private static byte[] cellPartners = new byte[32];
  private static final byte[] groupOffsets = new byte[]{0, 16, 24, 28, 30};
  /**
   * Maps a drawing slot to the sprite index passed to drawSmallDigit; the same index selects that
   * sprite's row in shortTableA.
   */
  private static byte[] cellOrder = new byte[32];

  /**
   * Phase passed to drawSprites on level 128; drawIntro sets it back to 0 when its sequence ends.
   */
  private static int phase2 = 0;
  /**
   * Entry that blinks in drawSprites: it is drawn only when scrollX % 10 >= 5, so it is hidden for
   * 5 of every 10 frames.
   */
  private static int focusIndex = 0;

  /**
   * Its parity decides whether phase 0 of drawSprites draws 32 or 16 sprites.
   */
  private static int variant = 0;


  /**
   * Draws count menu rows from y downward, taking row i's label from texts[baseIdx + i]. The
   * selected row gets the button and arrow and takes 18 pixels of height; every other row gets a
   * slot and takes 16. For example, with y 40 and selected 1 the rows start at 40, 56 and 74.
   */
  public static final void drawItemRows(Graphics g, int x, int y, int count, int selected, int baseIdx, int xOffset) {
    boolean secondaryActive;

    int currentY = y;

    for (int i = 0; i < count; i++) {
      int textFlag = 0;
      if (selected == i) {
        // The clip is 121 wide, wider than the 110-pixel button. Applying setClip and then
        // clipRect with the same rectangle leaves exactly this rectangle as the clip.
        g.setClip(x, currentY, 121, 16);
        g.clipRect(x, currentY, 121, 16);
        drawLeftButton(x, currentY);

        // The arrow is drawn under a clip spanning the full width, because drawRightButton reaches
        // a few pixels left of x.
        g.setClip(0, currentY, 176, 16);
        g.clipRect(0, currentY, 176, 16);
        drawRightButton(x + blinkPhase, currentY);

        // The phase advances after the arrow is drawn but before the cursor, so the cursor uses
        // the next phase value.
        if (blinkPhase < 3) {
          blinkPhase++;
        } else {
          blinkPhase = 0;
        }



        drawText(g, texts[baseIdx + i + 0], x + xOffset, currentY + 5, 1, textFlag, 2);
        // Only row 7 on level 101 gets the extra cursor, and only until hintShown is set.
        secondaryActive = level == 101 && i == 7;
        if (secondaryActive && !hintShown) {
          g.setClip(x + 110 + blinkPhase, currentY + 3, 21, 9);
          g.drawImage(cursorImage, x + 110 + blinkPhase, currentY + 3, 0);
        
        }

        currentY += 18;
      } else {
        // Unselected rows clip to the slot's 110x14 footprint, which includes its shadow.
        g.setClip(x, currentY, 110, 14);
        g.clipRect(x, currentY, 110, 14);
        drawSlot(x, currentY);

        drawText(g, texts[baseIdx + i + 0], x + xOffset, currentY + 4, 1, textFlag, i == 7 ? 3 : 0);

        currentY += 16;
      }
    }

  }

  /**
   * Paints a top band from y 0 to 29 and a bottom band from y 198, each a solid fill with orange
   * edge lines. Each band is clipped before it is painted, so its strokes stay inside it. The clip
   * is left on the bottom band when the method returns.
   */
  public static final void drawHeader(Graphics g, String title) {
    g.setClip(0, 0, 176, 30);
    g.clipRect(0, 0, 176, 30);
    g.setColor(0x1A352B);
    g.fillRect(0, 0, 176, 22);

    g.fillRect(0, 22, 16, 4);
    g.fillTriangle(16, 25, 16, 22, 20, 22);

    g.setColor(0);
    g.fillRect(0, 27, 16, 8);

    g.setColor(0xEB5E01);
    g.drawLine(0, 25, 16, 25);
    g.drawLine(20, 20, 15, 25);

    g.drawLine(21, 20, 176, 20);

    g.setColor(0xFF9E00);
    g.drawLine(0, 26, 15, 26);
    g.drawLine(19, 22, 16, 25);

    g.drawLine(20, 21, 176, 21);

    g.setClip(0, 198, 176, 30);
    g.clipRect(0, 198, 176, 30);
    g.setColor(0x0E4D4D);

    int rightInset = 0;
    // On level 114 the right-hand stepped line stops 20 pixels sooner; on its first row it spans x
    // 121 to 176 instead of 141 to 176.
    if (level == 114) {
      rightInset = 20;
    }

    // Three rows of lines, each one pixel longer than the last, give the bottom band slanted ends.
    for (int i = 0; i < 3; i++) {
      g.drawLine(0, 198 + i, 35 + i, 198 + i);
      g.drawLine(176, 198 + i, 141 - i - rightInset, 198 + i);
    }

    g.fillRect(0, 201, 176, 7);
  }

  /**
   * Box for an unselected row: a 108x12 white outline around a grey fill, plus a black shadow at
   * x+109 and y+13, for a total footprint of 110x14.
   */
  public static final void drawSlot(int x, int y) {
    graphics.setColor(0xFFFFFF);
    graphics.drawRect(x, y, 108, 12);

    graphics.setColor(0x615E61);
    graphics.fillRect(x + 1, y + 1, 107, 11);

    graphics.setColor(0);
    graphics.drawLine(x + 1, y + 14 - 1, x + 110 - 1, y + 14 - 1);
    graphics.drawLine(x + 110 - 1, y + 1, x + 110 - 1, y + 14 - 1);
  }

  /**
   * Button for the selected row, 110x16 including its shadow. The outline's fifth vertex at (x+8,
   * y+7) cuts a notch into the left edge. An orange inner outline follows, then six pairs of
   * orange lines fill the band between them, and finally a black shadow is drawn on the right and
   * bottom.
   */
  public static final void drawLeftButton(int x, int y) {
    graphics.setColor(0xFFFFFF);
    polyX[0] = x + 1;
    polyY[0] = y;
    polyX[1] = x + 110 - 2;
    polyY[1] = y;
    polyX[2] = x + 110 - 2;
    polyY[2] = y + 16 - 2;
    polyX[3] = x + 1;
    polyY[3] = y + 16 - 2;
    polyX[4] = x + 8;
    polyY[4] = y + 7;
    drawPolygon(graphics, polyX, polyY, polyY.length);

    graphics.setColor(0xEB5E01);
    polyX[0] = x + 3;
    polyY[0] = y + 1;
    polyX[1] = x + 110 - 3;
    polyY[1] = y + 1;
    polyX[2] = x + 110 - 3;
    polyY[2] = y + 16 - 3;
    polyX[3] = x + 3;
    polyY[3] = y + 16 - 3;
    // polyY[4] is not reassigned here, so the inner notch reuses y+7 from the outer outline.
    polyX[4] = x + 9;
    drawPolygon(graphics, polyX, polyY, polyY.length);

    graphics.setColor(0xFF9E00);
    // Each pair starts one pixel further right as it moves toward the middle, following the notch:
    // for i 0 the lines start at x+4, for i 5 at x+9.
    for (int i = 0; i < 6; i++) {
      graphics.drawLine(x + 4 + i, y + 2 + i, x + 110 - 4, y + 2 + i);
      graphics.drawLine(x + 4 + i, y + 16 - 4 - i, x + 110 - 4, y + 16 - 4 - i);
    }

    graphics.setColor(0);
    graphics.drawLine(x + 1, y + 16 - 1, x + 110 - 1, y + 16 - 1);
    graphics.drawLine(x + 110 - 1, y + 1, x + 110 - 1, y + 16 - 1);
  }

  /**
   * Draws a closed outline through the first n points, joining the last point back to index 0. n
   * must not exceed either array's length; n 1 draws a single pixel and n 0 draws nothing.
   */
  public static final void drawPolygon(Graphics g, int[] px, int[] py, int n) {
    for (int i = 0; i < n; i++) {
      g.drawLine(px[i], py[i],
              px[(i < n - 1 ? (i + 1) : 0)],
              py[(i < n - 1 ? (i + 1) : 0)]);
    }
  }

  /**
   * Arrow with its tip at (x+3, y+7), made of an outline and six line pairs that lengthen toward
   * the tip row; it reaches back to x-4, left of the given x.
   */
  public static final void drawRightButton(int x, int y) {
    graphics.setColor(0xEB5E01);
    polyX[0] = x - 3;
    polyY[0] = y + 1;
    polyX[1] = x - 1 - 3;
    polyY[1] = y + 1;
    polyX[2] = x - 1 - 3;
    polyY[2] = y + 16 - 3;
    polyX[3] = x - 3;
    polyY[3] = y + 16 - 3;
    polyX[4] = x + 3;
    polyY[4] = y + 7;
    drawPolygon(graphics, polyX, polyY, polyY.length);

    for (int i = 0; i < 6; i++) {
      graphics.drawLine(x - 2 + i, y + 2 + i, x - 1 - 3, y + 2 + i);
      graphics.drawLine(x - 2 + i, y + 16 - 4 - i, x - 1 - 3, y + 16 - 4 - i);
    }

  }

  /**
   * Fills a w by h rectangle, gives it a white border and an optional black drop shadow: mode 0
   * puts the shadow on the left and bottom, mode 1 on the right and bottom, and any other value
   * draws none. The clip is widened by the shadow margin first and reset to the full 176x208 area
   * afterwards, so any clip a caller had set is lost.
   */
  public static final void drawBar(int x, int y, int w, int h, int color, int mode) {
    graphics.setClip(x - 1, y - 1, w + 3, h + 5);
    graphics.clipRect(x - 1, y - 1, w + 3, h + 5);
    graphics.setColor(color);
    graphics.fillRect(x, y, w, h);

    graphics.setColor(0xFFFFFF);
    graphics.drawRect(x, y, w, h);

    graphics.setColor(0);

    if (mode == 0) {
      graphics.drawLine(x - 1, y + 1, x - 1, y + h);
      graphics.drawLine(x - 1, y + h + 1, x + w - 1, y + h + 1);
    }

    if (mode == 1) {
      graphics.drawLine(x + w + 1, y + 1, x + w + 1, y + h);
      graphics.drawLine(x + 1, y + h + 1, x + w + 1, y + h + 1);
    }

    graphics.setClip(0, 0, 176, 208);
    graphics.clipRect(0, 0, 176, 208);
  }

  // Segmented progress bar with alternating colors
  public static final void drawSegmentedBar(int x, int y, 
                                            int h, int segmentWidth, 
                                            int w, int count, 
                                            int colorEven, int colorOdd, 
                                            int mode) {
    // A count of zero or less draws nothing and leaves the clip unchanged.
    if (count <= 0) {
      return;
    }

    // The outline spans the leading block plus every segment; for example, segmentWidth 10, w 4
    // and count 5 give 30.
    int totalWidth = segmentWidth + w * count;
    graphics.setClip(x - 1, y - 1, totalWidth + 3, h + 5);
    graphics.clipRect(x - 1, y - 1, totalWidth + 3, h + 5);
    graphics.setColor(colorEven);

    graphics.fillRect(x, y, x + segmentWidth, h);

    for (int i = 0; i < count; i++) {
      // Segment 0 uses colorOdd so it contrasts with the leading block; after that the colours
      // alternate.
      graphics.setColor(i % 2 == 0 ? colorOdd : colorEven);
      graphics.fillRect(x + segmentWidth + i * w, y, x + segmentWidth + (i + 1) * w, h);
    }

    graphics.setColor(0xFFFFFF);
    graphics.drawRect(x, y, totalWidth, h);

    graphics.setColor(0);

    if (mode == 0) {
      graphics.drawLine(x - 1, y + 1, x - 1, y + h);
      graphics.drawLine(x - 1, y + h + 1, x + totalWidth - 1, y + h + 1);
    }

    if (mode == 1) {
      graphics.drawLine(x + totalWidth + 1, y + 1, x + totalWidth + 1, y + h);
      graphics.drawLine(x + 1, y + h + 1, x + totalWidth + 1, y + h + 1);
    }

    graphics.setClip(0, 0, 176, 208);
    graphics.clipRect(0, 0, 176, 208);
  }

  /**
   * Places four labels around (cx, cy): texts[58], or texts[60] when inner, above; texts[57] to
   * the left; texts[59] below; and texts[56] to the right. It then draws a white diamond of radius
   * size with a black edge offset one pixel along its right side.
   */
  public static final void drawTargetMarker(int cx, int cy, int size, boolean inner) {
    drawText(graphics, texts[58 + (inner ? 2 : 0)], cx, cy - size - 6, 1, 1, 2);

    drawText(graphics, texts[57], cx - size - 1, cy - 1, 1, 2, 2);

    drawText(graphics, texts[59],
            cx,
            cy + size + 2, 1, 1, 2);

    drawText(graphics, texts[56],
            cx + size + 2,
            cy - 1, 1, 0, 2);

    // The clip is reset to the full area before filling, so no earlier clip can cut the shape.
    graphics.setColor(0xFFFFFF);
    graphics.setClip(0, 0, 176, 208);
    graphics.clipRect(0, 0, 176, 208);

    graphics.fillTriangle(cx, cy - size, cx, cy + size, cx - size, cy);
    graphics.fillTriangle(cx, cy - size, cx, cy + size, cx + size, cy);

    graphics.setColor(0);
    graphics.drawLine(cx + 1, cy - size, cx + size + 1, cy);
    graphics.drawLine(cx + 1, cy + size, cx + size + 1, cy);
  }

  /**
   * Vertices go top, right, bottom, left. halfWidth extends to the right and halfWidthRight to the
   * left, so all four extents can differ. The fill is two triangles sharing the left-right
   * diagonal, and the outline uses only four points, leaving polyX[4] and polyY[4] untouched.
   */
  public static final void drawDiamond(int cx, int cy, int halfWidth, int halfWidthRight, int halfHeightBottom, int halfHeightTop, boolean inner) {
    polyX[0] = cx;
    polyY[0] = cy - halfHeightTop;
    polyX[1] = cx + halfWidth;
    polyY[1] = cy;
    polyX[2] = cx;
    polyY[2] = cy + halfHeightBottom;
    polyX[3] = cx - halfWidthRight;
    polyY[3] = cy;

    graphics.setColor(inner ? 0x99FF : 0xFFCC99);
    graphics.fillTriangle(polyX[0], polyY[0], polyX[1], polyY[1], polyX[3], polyY[3]);
    graphics.fillTriangle(polyX[2], polyY[2], polyX[1], polyY[1], polyX[3], polyY[3]);

    graphics.setColor(inner ? 0xFF : 0xFF9900);

    drawPolygon(graphics, polyX, polyY, 4);
  }

  /**
   * Fills the part of the quadrant at (x, y) that lies under both lines: the one joining (dx1, 0)
   * to (0, dy1) and the one joining (dx2, 0) to (0, dy2). The base triangle uses the shorter
   * intercept on each axis. When the lines cross, a second triangle out to the crossing point
   * completes the region, and each edge is coloured by the line it belongs to.
   */
  public static final void drawSplitTriangle(int x, int y, int dx1, int dy1, int dx2, int dy2) {
    graphics.setColor(0xC2A47E);
    graphics.fillTriangle(x, y,
            x + (absValue(dx1) < absValue(dx2) ? dx1 : dx2),
            y,
            x,
            y + (absValue(dy1) < absValue(dy2) ? dy1 : dy2));

    // The lines cross exactly when one has the shorter x intercept and the other the shorter y
    // intercept; for example, (2, 4) and (4, 2) cross at (1, 1) after integer truncation.
    if (((absValue(dx1) < absValue(dx2)) && (absValue(dy1) > absValue(dy2))) || ((absValue(dx1) > absValue(dx2)) && (absValue(dy1) < absValue(dy2)))) {
      graphics.fillTriangle(x + intersectX(dx1, dy1, dx2, dy2),
              y + intersectY(dx1, dy1, dx2, dy2),
              x + (absValue(dx1) < absValue(dx2) ? dx1 : dx2),
              y,
              x,
              y + (absValue(dy1) < absValue(dy2) ? dy1 : dy2));

      graphics.setColor(absValue(dx1) < absValue(dx2) ? 0xFF : 0x9E6301);
      graphics.drawLine(x + intersectX(dx1, dy1, dx2, dy2),
              y + intersectY(dx1, dy1, dx2, dy2),
              x + (absValue(dx1) < absValue(dx2) ? dx1 : dx2),
              y);

      graphics.setColor(absValue(dx1) > absValue(dx2) ? 0xFF : 0x9E6301);
      graphics.drawLine(x + intersectX(dx1, dy1, dx2, dy2),
              y + intersectY(dx1, dy1, dx2, dy2),
              x,
              y + (absValue(dy1) < absValue(dy2) ? dy1 : dy2));

    } else {
      // With no crossing a single edge is drawn. Its colour is chosen by which x intercept is
      // shorter, or by the y intercepts when the x intercepts are equal in size.
      if ((absValue(dx1) < absValue(dx2)) || (absValue(dx1) > absValue(dx2))) {
        graphics.setColor(absValue(dx1) < absValue(dx2) ? 0xFF : 0x9E6301);
        graphics.drawLine(x + (absValue(dx1) < absValue(dx2) ? dx1 : dx2),
                y,
                x,
                y + (absValue(dy1) < absValue(dy2) ? dy1 : dy2));
      } else {
        graphics.setColor(absValue(dy1) < absValue(dy2) ? 0xFF : 0x9E6301);
        graphics.drawLine(x + (absValue(dx1) < absValue(dx2) ? dx1 : dx2),
                y,
                x,
                y + (absValue(dy1) < absValue(dy2) ? dy1 : dy2));
      }
    }
  }

  /**
   * Integer.MIN_VALUE has no positive counterpart, so it comes back unchanged and negative.
   */
  public static final int absValue(int v) {
    if (v < 0) {
      return -v;
    }
    return v;
  }

  /**
   * Gives the x of the point where the line through (x1, 0) and (0, y1) meets the line through
   * (x2, 0) and (0, y2), truncated toward zero; for (2, 4) and (4, 2) it is 16 / 12 = 1. When x2 *
   * y1 equals x1 * y2 the divisor is zero and ArithmeticException is thrown.
   */
  public static final int intersectX(int x1, int y1, int x2, int y2) {
    return x1 * x2 * (y1 - y2) / (x2 * y1 - x1 * y2);
  }

  /**
   * Gives the y of the same crossing point, with the same zero-divisor case.
   */
  public static final int intersectY(int x1, int y1, int x2, int y2) {
    return y1 * y2 * (x2 - x1) / (x2 * y1 - x1 * y2);
  }

  /**
   * Clears to white and tiles background2 twice, 225 pixels apart, so it scrolls without a gap. On
   * level 128 it then draws the sprite layer over both copies; on other levels it draws a pulsing
   * marker. Each call advances scrollX and the marker counters, so one call is one animation
   * frame.
   */
  public static final void drawStarfield() {
    graphics.setColor(0xFFFFFF);
    graphics.setClip(0, 0, 176, 208);  
    graphics.clipRect(0, 0, 176, 208);
    graphics.fillRect(0, 0, 176, 208);

    for (int i = 0; i < 2; i++) {
      // The copy at scrollX is skipped once its left edge passes x 176, where it could not be
      // seen; the copy at scrollX - 225 is always drawn.
      if (i != 0 || scrollX <= 176) {
        graphics.drawImage(background2, scrollX - 225 * i, 46, 0);
      }
    }

    if (level == 128) {
      for (int i = 0; i < 2; i++) {
        if (i != 0 || scrollX <= 176) {
          drawSprites(phase2, scrollX - 225 * i);
        }
      }

    } else {
      // Adds 257 per frame until the colour reaches white. From 0xFFAAAA that would take 85 steps,
      // but the cycle below resets it after about 67 frames.
      colorLevel = (colorLevel < 0xFFFFFF) ? (colorLevel += 257) : 0xFFFFFF;

      for (int i = 0; i < 2; i++) {
        if (i != 0 || scrollX <= 176) {
          drawDiamondMarker(scrollX - i * 225 + shortTableA[bgIndex][0],
                  46 + shortTableA[bgIndex][1],
                  colorLevel,
                  extraTime,
                  starTimer);

          graphics.setColor(0xFFFFFF);
          graphics.fillRect(scrollX - i * 225 + shortTableA[bgIndex][0] - 2,
                  46 + shortTableA[bgIndex][1] - 2,
                  5, 5);

          // The centre dot is pink for 5 of every 7 values of extraTime and white for the rest,
          // which makes it blink.
          graphics.setColor((extraTime % 7 < 5) ? 0xFF9999 : 0xFFFFFF);
          graphics.fillRect(scrollX - i * 225 + shortTableA[bgIndex][0] - 1,
                  46 + shortTableA[bgIndex][1] - 1,
                  3, 3);
        }
      }

      // extraTime runs from 1 to 80 and wraps; through extraTime % 8 it also picks the marker's
      // rotation.
      extraTime = (extraTime == 80) ? 1 : ++extraTime;

      // When the cycle ends the marker shrinks back to scale 5 and returns to its start colour.
      // Toggling bgIndex between 0 and 1 moves it to the other shortTableA position.
      if (starTimer > 70) {
        starTimer = 5;
        colorLevel = 0xFFAAAA;
        bgIndex = 1 - bgIndex;
      }
      starTimer++;
    }

    scrollX++;

    // The wrap at 225 matches the tile spacing, so the picture stays continuous across the reset.
    if (scrollX - 225 == 0) {
      scrollX = 0;
    }

  }

  /**
   * Phase 0 draws the first 32 sprites listed in cellOrder, or 16 when variant is odd. Phases 3 to
   * 6 draw the group of cellPartners starting at groupOffsets[phase - 3], with the count from
   * intPow(2, 7 - phase). Other phases draw nothing. Each entry is placed at its shortTableA
   * offset from x xOrig - 5 and y 46, and the focusIndex entry blinks.
   */
  public static final void drawSprites(int phase, int xOrig) {
    if (phase == 0) {
      byte indexLimit = (byte) (variant % 2 == 0 ? 32 : 16);

      for (int i = 0; i < indexLimit; i++) {
        if (i != focusIndex || scrollX % 10 >= 5) {
          drawSmallDigit(graphics, cellOrder[i],
                  -5 + xOrig + shortTableA[cellOrder[i]][0],
                  46 + shortTableA[cellOrder[i]][1]);
        }
      }
    } else {
      if (phase > 2 && phase < 7) {
        for (int i = 0; i < intPow(2, 7 - phase); i++) {
          // In these phases the blink test compares the cellPartners value with focusIndex, not
          // the loop position.
          if (cellPartners[groupOffsets[phase - 3] + i] != focusIndex || scrollX % 10 >= 5) {
            drawSmallDigit(graphics,
                    cellOrder[cellPartners[groupOffsets[phase - 3] + i]],
                    -5 + xOrig + shortTableA[cellOrder[cellPartners[groupOffsets[phase - 3] + i]]][0],
                    46 + shortTableA[cellOrder[cellPartners[groupOffsets[phase - 3] + i]]][1]);
          }
        }

      }
    }
  }

  /**
   * Outlines a square rotated by the table entry; each vertex is the previous one turned 90
   * degrees about (cx, cy). radius and offset are the table pair times scaleFactor, divided by
   * 10000; for example, an entry of 5000 with scaleFactor 20 gives 10.
   */
  public static final void drawDiamondMarker(int cx, int cy, int color, int angleIdx, int scaleFactor) {
    int radius = scaleFactor * rotationTable[angleIdx % 8][0] / 10000;
    int offset = scaleFactor * rotationTable[angleIdx % 8][1] / 10000;

    polyX[0] = cx - radius;
    polyY[0] = cy - offset;
    polyX[1] = cx + offset;
    polyY[1] = cy - radius;
    polyX[2] = cx + radius;
    polyY[2] = cy + offset;
    polyX[3] = cx - offset;
    polyY[3] = cy + radius;

    graphics.setColor(color);

    drawPolygon(graphics, polyX, polyY, 4);
  }

  /**
   * Each call is one frame. It bumps animFrame and shows background2 through a window spanning y
   * 62 to 142, with a wobbling title. While ceremonyActive is set, it also runs a closing sequence
   * timed by animFrame. Each animStep narrows the window by 8 pixels from both sides. animStep
   * rises on frames 6, 8, 10, 12 and 14, so after five steps the shift is 40 and the window has
   * shut at y 102.
   */
  public static final void drawIntro() {
    animFrame++;
    graphics.setColor(0xFFFFFF);
    graphics.setClip(0, 0, 176, 208);
    graphics.clipRect(0, 0, 176, 208);
    graphics.fillRect(0, 0, 176, 208);

    if (!ceremonyActive || animFrame < 15) {
      int shift = animStep * 80 / 10;

      graphics.drawImage(background2, -25, 36, 0);

      graphics.setColor(0xFFFFFF);
      graphics.fillRect(0, 0, 176, 62 + shift);
      graphics.fillRect(0, 142 - shift, 176, 66 + shift);

      graphics.setColor(0xFF9E00);
      graphics.drawLine(0, 62 + shift, 176, 62 + shift);
      graphics.drawLine(0, 142 - shift, 176, 142 - shift);

      // The title is drawn twice, 2 pixels apart, at an offset that rises and falls as t =
      // (animFrame >> 1) % 20 runs from 0 to 19; for example, animFrame 30 gives t 15 and offsets
      // 7 and 5.
      drawText(graphics, texts[143], 83 + (((animFrame >> 1) % 20 < 10)
              ? ((animFrame >> 1) % 20 - 2)
              : (22 - (animFrame >> 1) % 20)),
              99, 0, 1, 1);

      drawText(graphics, texts[143], 83 + (((animFrame >> 1) % 20 < 10)
              ? ((animFrame >> 1) % 20)
              : (20 - (animFrame >> 1) % 20)),
              99, 0, 1, 2);
    }

    drawText(graphics, texts[132], 8, 200, 1, 0, 2);

    // Without the ceremony only animFrame advances, so the window stays as it is.
    if (!ceremonyActive) {
      return;
    }
    if (animFrame >= 5 && animFrame < 15 && (animFrame % 2 == 0)) {
      animStep++;
    }

    // Frames 15 to 19 sweep a line along the window's closed seam, its left end moving 35 pixels
    // per frame from slideX2, a value that drawMessage also changes.
    if (animFrame > 14 && animFrame < 20) {
      graphics.setColor(0xFF9E00);
      graphics.drawLine(0 + slideX2, 102, 176, 102);
      slideX2 += 35;
    }

    // After frame 20 the screen switches through setScreen(101) and ceremonyActive is cleared, so
    // later calls return right after the footer text.
    if (animFrame > 20) {

      setScreen(101);
      phase2 = 0;
      resetCounters();
      ceremonyActive = false;
    }
  }

  /**
   * Reveals one or two text lines over background2, one frame per call. On frames 1 to 5 two
   * orange lines slide in from opposite sides, 35 pixels per frame. On frames 7 to 9 animStep
   * grows, narrowing the window (y 32 to 172) by 8 pixels per side per step and growing the text
   * strips. The timings assume animFrame, animStep and slideX2 start at zero.
   */
  public static final void drawMessage(String first, String second) {
    animFrame++;

    graphics.setColor(0xFFFFFF);
    graphics.setClip(0, 0, 176, 208);
    graphics.clipRect(0, 0, 176, 208);
    graphics.fillRect(0, 0, 176, 208);

    int shift = animStep * 80 / 10;

    graphics.drawImage(background2, -25, 36, 0);

    graphics.setColor(0xFFFFFF);
    graphics.fillRect(0, 0, 176, 32 + shift);
    graphics.fillRect(0, 172 - shift, 176, 36 + shift);

    graphics.setColor(0xFF9E00);
    graphics.drawLine(176 - slideX2, 32 + shift, 176, 32 + shift);
    graphics.drawLine(0, 172 - shift, slideX2, 172 - shift);

    // The shift binds after the subtraction, so textTop is (208 - 5) >> 1 = 101 with no second
    // line and (208 - 30) >> 1 = 89 with one.
    int textTop = 208 - (second == null ? lineHeights[1] : (byte) 30) >> 1;
    int oscillationY = 0;

    if (animFrame > 6) {
      graphics.setColor(0xFFFFFF);
      // Each strip is animStep * 10 / 3 tall and centred near y 94 for the first line or y 114 for
      // the second; animStep 1 gives top 93 and height 3, animStep 3 gives top 89 and height 10.
      graphics.setClip(0, 89 + (lineHeights[0] / 2 - animStep * lineHeights[0] / 6),
              176, animStep * lineHeights[0] / 3);
      graphics.clipRect(0, 89 + (lineHeights[0] / 2 - animStep * lineHeights[0] / 6),
              176, animStep * lineHeights[0] / 3);

      int t = (animFrame >> 1) % 20;

      drawText(graphics, first,
              88 + (t < 10 ? ((animFrame >> 1) % 20 - 2) : (22 - t)),
              textTop, 0, 1, 1);

      drawText(graphics, first,
              88 + (t < 10 ? ((animFrame >> 1) % 20) : (20 - t)),
              textTop, 0, 1, 2);

      graphics.setClip(0, 109 + (lineHeights[0] / 2 - animStep * lineHeights[0] / 6),
              176, animStep * lineHeights[0] / 3);
      graphics.clipRect(0, 109 + (lineHeights[0] / 2 - animStep * lineHeights[0] / 6),
              176, animStep * lineHeights[0] / 3);

      if (second != null) {
        drawText(graphics, second,
                88 + (t < 10 ? ((animFrame >> 1) % 20 - 2) : (22 - t)),
                109, 0, 1, 1);

        drawText(graphics, second,
                88 + (t < 10 ? ((animFrame >> 1) % 20) : (20 - t)),
                109, 0, 1, 2);

      }
    }

    // The footer is clipped to a 5-pixel strip at y 200.
    graphics.setClip(0, 200, 176, 5);
    graphics.clipRect(0, 200, 176, 5);
    drawText(graphics, texts[132], 8, 200, 1, 0, 2);

    if (animFrame < 6) {
      slideX2 += 35;
    }

    if (animFrame > 6 && animFrame < 10) {
      animStep++;
    }
  }

 
}
