/*
 * Draws the game's 176x208 screen pieces on a Nokia full-screen canvas through one shared static
 * Graphics. It covers blinking red arrow pairs, a bitmap font cut from tall glyph-strip images by
 * clipping, black header and footer bands, an opening wipe box, and a two-side line-up screen
 * whose content follows the Battle.phaseTicks timeline. The helpers share static state. animStep,
 * offsetX and offsetY drive the wipe, blinkPhase flips the arrows, and polyX/polyY are scratch
 * outline buffers that every arrow call overwrites. The graphics field must be set before any
 * helper runs.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Shared drawing helpers: arrows, bitmap-font text, footer/title bars and the line-up screen
public final class GameCanvas extends FullCanvas implements Runnable {
    public static int screenId;
    public static int frameCount;
    /**
     * Target of every helper except drawText, drawTextClipped and drawDigits, which take the
     * Graphics as a parameter; it is null until assigned.
     */
    private static Graphics graphics;
    
    public static DirectGraphics directGraphics = null;
    public static String[] texts;
    private static Image bgImage;

    static int[][] grid;

    
    private static String dataPath = "/o.bin";

    public static int stage;

    /**
     * Only the images actually referenced below are drawn here: glyphImages, digitImage and
     * lockImage.
     */
    private static Image[] arrowImages = new Image[4];
    private static Image cursorImage;
    private static Image pointerImage;
    private static Image digitImage;
    private static Image frameImage;
    private static Image lockImage;
    private static Image[] glyphImages = new Image[16];

    private static boolean ready = false;
    /**
     * Frame counter for the wipe and title animations; drawWipe advances it once per call.
     */
    public static int animStep = 0;
    /**
     * Inset that drawWipe adds toward the centre while the box closes.
     */
    public static int offsetY = 0;
    /**
     * Left start of the closing middle line in drawWipe; it grows by 88 per frame once the wipe
     * has finished.
     */
    public static int offsetX = 0;
    public static int tick;
    public static String[] labels = new String[2];
    /**
     * Five-point outline buffers shared by both arrow drawers; each call overwrites them.
     */
    public static int[] polyX = new int[5];
    public static int[] polyY = new int[5];

    public static int selected;

    public static int maxX = 580;
    public static int maxY = 386;
    public static int scrollX;
    public static int scrollY;
    public static int menuIndex;

    /**
     * Horizontal shift of the lock image inside its 33-pixel clip on the entry screen; larger
     * values move it further left.
     */
    public static int lockOffset = 92;
    /**
     * Flipped between 0 and 1 on every drawArrows call, so each arrow moves one pixel back and
     * forth from frame to frame.
     */
    static int blinkPhase = 0;

    /**
     * Row height of one glyph in each font's strip image, indexed by font (0 or 1); glyph n starts
     * n rows above the draw position.
     */
    static final byte[] lineHeights = { 10, 5 };
    static final byte[] charSpacing = { 1, 1 };
    static final byte[] spaceWidths = { 6, 3 };
    
    /**
     * A symbol's position in its font's string gives glyph index 36 + position, after the 26
     * letters and 10 digits.
     */
    static final String[] symbolTables = {
        ":.-,",
        ":.-',%#?\u00bf/@\u00a9\\!\u00a1()&"
    };
    
    /**
     * Height (offsets) and width (widths) of the accent-mark band, per font.
     */
    static final byte[] shadowOffsets = { 3, 3 };
    static final byte[] shadowWidths = { 11, 4 };

    // Base letter drawn under each accented character
    static final byte[] accentBase = { 65, 79, 85, 65, 65, 69, 69, 73, 73, 79,
            79, 85, 85, 65, 65, 69, 79, 79, 67, 78 };

    // Row of the accent mark in the accent strip
    static final byte[] accentLift = { 0, 0, 0, 1, 2, 1, 2, 1, 2, 1,
            2, 1, 2, 4, 3, 4, 3, 4, 5, 3 };

    // Whether the accent mark sits above (true) or below (false) the letter
    static final boolean[] accentAbove = { true, true, true, true, true, true, true, true, true, true,
            true, true, true, true, true, true, true, true, false, true };

    public static boolean showHint = false;

    static String[] infoLines = new String[2];
    /**
     * One text per unit slot for each of the two sides; slot i is shown while unit i is
     * highlighted.
     */
    public static String[][] entryTexts = new String[2][20];
    /**
     * Two 160-byte side blocks of 8 bytes per entry; byte 7 of an entry picks its label from
     * texts[135 + value].
     */
    public static byte[] saveData = new byte[320];

    /**
     * Draws a pair of arrows offset pixels either side of (x, y). Anchor 1 gives a left/right
     * pair, larger when stage is 114; any other anchor gives an up/down pair. Each clip is set and
     * then intersected with the same rectangle, so the result is that rectangle alone.
     */
    private static void drawArrows(int x, int y, int offset, int anchor) {
        y += 5;
        // The blink shifts the two arrows in opposite directions, so the pair pulses in and out by
        // one pixel.
        blinkPhase = blinkPhase == 0 ? 1 : 0;
        if (anchor == 1) {
            if (stage == 114) {
                graphics.setClip(x - offset - 9 + blinkPhase, y - 4, 10, 15);
                graphics.clipRect(x - offset - 9 + blinkPhase, y - 4, 10, 15);
                drawHorizontalArrow(x - offset + blinkPhase, y - 4, 2, 7, 14, true);
                graphics.setClip(x + offset - blinkPhase, y - 4, 10, 15);
                graphics.clipRect(x + offset - blinkPhase, y - 4, 10, 15);
                drawHorizontalArrow(x + offset - blinkPhase, y - 4, 2, 7, 14, false);
            } else {
                graphics.setClip(x - offset - 6 + blinkPhase, y - 4, 7, 9);
                graphics.clipRect(x - offset - 6 + blinkPhase, y - 4, 7, 9);
                drawHorizontalArrow(x - offset + blinkPhase, y - 4, 2, 4, 8, true);
                graphics.setClip(x + offset - blinkPhase, y - 4, 7, 9);
                graphics.clipRect(x + offset - blinkPhase, y - 4, 7, 9);
                drawHorizontalArrow(x + offset - blinkPhase, y - 4, 2, 4, 8, false);
            }
        } else {
            graphics.setClip(x - 2, y - 2 - offset - blinkPhase, 20, 20);
            graphics.clipRect(x - 2, y - 2 - offset - blinkPhase, 20, 20);
            drawVerticalArrow(x - 2, y + 1 - offset + blinkPhase, 10, 2, 10, true);
            graphics.setClip(x - 2, y - 2 + offset - blinkPhase, 20, 20);
            graphics.clipRect(x - 2, y - 2 + offset - blinkPhase, 20, 20);
            drawVerticalArrow(x - 2, y + 1 + offset + blinkPhase, 10, 2, 10, false);
        }
    }

    /**
     * Draws a filled arrow with a shaft w wide and h tall and a tip dx beyond it, then a white
     * outline. With x=10, y=0, w=2, dx=4, h=8 unflipped, the shaft covers x 10..12 and the tip is
     * at (16,4).
     */
    public static final void drawHorizontalArrow(int x, int y, int w, int dx, int h, boolean flip) {
        graphics.setColor(15425025);
        // Flipping negates w and dx so the shaft and tip extend left. For the same numbers the
        // shaft is at x 8..10 and the tip at (4,4); fillRect gets x+w and -w so its width stays
        // positive.
        if (flip) {
            w = -w;
            dx = -dx;
            graphics.fillRect(x + w, y, -w, h);
        } else {
            graphics.fillRect(x, y, w, h);
        }
        graphics.fillTriangle(x + w, y, x + w, y + h, x + w + dx, y + h / 2);
        // Outline points run around shaft corner, tip and back, matching the filled shape.
        polyX[0] = x;
        polyY[0] = y;
        polyX[1] = x + w;
        polyY[1] = y;
        polyX[2] = x + w + dx;
        polyY[2] = y + h / 2;
        polyX[3] = x + w;
        polyY[3] = y + h;
        polyX[4] = x;
        polyY[4] = y + h;
        graphics.setColor(16777215);
        drawPolygon(graphics, polyX, polyY, polyY.length);
    }

    /**
     * Vertical counterpart of drawHorizontalArrow: a shaft w wide and h tall with a triangular tip
     * dy/2 past its end.
     */
    public static final void drawVerticalArrow(int x, int y, int w, int h, int dy, boolean flip) {
        if (flip) {
            h = -h;
            dy = -dy;
            graphics.setColor(15425025);
            // When flipped, y moves down by 3 - h. With h=2 (now -2) and y=Y, y becomes Y+5, the
            // shaft fills Y+3..Y+5 and the tip reaches Y-2. The outline below uses this shifted y.
            y = y - h + 3;
            graphics.fillRect(x, y + h, w, -h);
            graphics.fillTriangle(x, y + h, x + w, y + h, x + w / 2, y + h + dy / 2);
        } else {
            graphics.setColor(15425025);
            graphics.fillRect(x, y, w, h);
            graphics.fillTriangle(x, y + h, x + w, y + h, x + w / 2, y + h + dy / 2);
        }
        polyX[0] = x;
        polyY[0] = y;
        polyX[1] = x + w;
        polyY[1] = y;
        polyX[2] = x + w;
        polyY[2] = y + h;
        polyX[3] = x + w / 2;
        polyY[3] = y + h + dy / 2;
        polyX[4] = x;
        polyY[4] = y + h;
        graphics.setColor(16777215);
        drawPolygon(graphics, polyX, polyY, polyY.length);
    }

    /**
     * Draws the line-up screen. Page 0 shows the intro gauge and two sliding info lines; pages 1
     * and 2 show one side's units as dots on a panel, with a caption that changes every 12 ticks
     * of Battle.phaseTicks.
     */
    private static void drawEntryScreen(int page) {
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 24);
        graphics.setColor(0);
        graphics.fillRect(0, 197, 176, 11);
        drawText(graphics, texts[134], 8, 200, 1, 0, 0);

        // The grey caption band is shown during ticks 6..171 and 193..357. The slider runs during
        // ticks 6..185 and again after 192, and counters are reset exactly at tick 186 between the
        // two sides.
        if (page != 0) {
            if ((Battle.phaseTicks > 5 && Battle.phaseTicks < 172)
                    || (Battle.phaseTicks > 192 && Battle.phaseTicks < 358)) {
                graphics.setClip(0, 0, 176, 208);
                graphics.clipRect(0, 0, 176, 208);
                graphics.setColor(8355711);
                graphics.fillRect(0, 154, 176, 24);
                graphics.setColor(16777215);
                graphics.drawRect(-1, 154, 178, 23);
            }
            if (Battle.phaseTicks > 5 && Battle.phaseTicks < 186) {
                drawSlider(50, 164, 0, 3, 161);
            }
            if (Battle.phaseTicks - 186 == 0) {
                resetCounters();
            }
            if (Battle.phaseTicks > 192) {
                drawSlider(50, 164, 0, 3, 161);
            }
        }

        // Outside ticks 10..176 a non-zero page draws nothing more, except during ticks 197..361,
        // when the second side is forced.
        if ((Battle.phaseTicks < 10 || Battle.phaseTicks > 176) && page != 0) {
            if (Battle.phaseTicks <= 196 || Battle.phaseTicks >= 362) {
                return;
            }
            // second half of the sequence shows the second side
            page = 2;
        }

        if (page == 0) {
            // The intro content only exists for ticks 20..99, and counters reset once at tick 100.
            if (Battle.phaseTicks < 20 || Battle.phaseTicks >= 100) {
                if (Battle.phaseTicks == 100) {
                    resetCounters();
                }
            } else {
                drawGauge(80, 53, 50, 6, 8355711);
                if (animStep > 4) {
                    // For the first 10 ticks the two lines slide in from opposite sides at 20 px
                    // per tick. At tick 20 the first is at x 190 and the second at -14; by tick 29
                    // they are at 10 and 166.
                    if (Battle.phaseTicks < 30 && animStep < 45) {
                        drawText(graphics, infoLines[0], 190 - (Battle.phaseTicks - 20) * 20, 85, 0, 0, 0);
                        drawText(graphics, infoLines[1], -14 + (Battle.phaseTicks - 20) * 20, 117, 0, 2, 0);
                        return;
                    }
                    if (animStep < 45) {
                        drawText(graphics, infoLines[0], 10, 85, 0, 0, 0);
                        drawText(graphics, infoLines[1], 166, 117, 0, 2, 0);
                    }
                    if (animStep < 47) {
                        graphics.setClip(72, 100, 33, 18);
                        graphics.clipRect(72, 100, 33, 18);
                        graphics.drawImage(lockImage, 72 - lockOffset, 100, 0);
                    }
                }
            }
        } else {
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(0, 0, 176, 208);
            drawTiledPanel(8, 33, 160, 80);
            int step;
            // step counts ticks from 10, and each 12-tick window shows one caption. Steps 0..11
            // show the info line, 12..23 the label, 24..35 unit 0, and unit i appears when
            // (step-24)/12 equals i.
            if ((step = Battle.phaseTicks - 10) >= 0 && step < 12) {
                drawText(graphics, infoLines[page - 1], 70, 167 - lineHeights[1], 1, 0, 0);
            }
            if (step >= 12 && step < 24) {
                drawText(graphics, texts[116] + ": " + labels[page - 1], 70, 167 - lineHeights[1], 1, 0, 0);
            }
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(0, 0, 176, 208);
            graphics.setColor(16777215);
            graphics.drawRect(62, 85, 52, 28);
            graphics.drawArc(62, 7, 52, 52, 180, 180);
            drawStatusDot(88, 103, 0, (Battle.phaseTicks >= 34 && Battle.phaseTicks < 46)
                    || (Battle.phaseTicks < 236 && Battle.phaseTicks > 218));
            if (step >= 24 && step < 36) {
                // Entry 0 of this side: byte 7 of its 8-byte record picks the label text, followed
                // by its entry text.
                drawText(graphics, texts[135 + saveData[(page - 1) * 160 + 0 + 7]] + "  " + entryTexts[page - 1][0], 70,
                        167 - lineHeights[1], 1, 0, 0);
            }

            for (int i = 1; i < 11; i++) {
                Soldier soldier;
                int value;
                // The plotted value depends on the unit's slot: slot 3 uses damageTaken minus 6,
                // slot 2 attackRange, and the rest morale.
                if ((soldier = Battle.sides[page - 1].units[i]).slot == 3) {
                    value = soldier.damageTaken - 6;
                } else if (soldier.slot == 2) {
                    value = soldier.attackRange;
                } else {
                    value = soldier.morale;
                }
                // Scales value so that 33 maps to 80 pixels (33*32*80/1056 = 80). The dot's y is
                // 58 minus this length, so 0 gives y 58 and 33 gives y -22.
                int barLength = (value << 5) * 80 / 1056;
                int cellX;
                // attackCooldown is scaled so that 21 maps to 160 (21*32*160/672); the dot is
                // drawn 87 pixels right of that.
                drawStatusDot((cellX = (soldier.attackCooldown << 5) * 160 / 672) - 1 + 80 + 8,
                        80 - (barLength + 15 + 40) + 33, soldier.slot,
                        (step - 24) / 12 == i
                                && (page == 1 ? Battle.phaseTicks % 12 < 6 : (Battle.phaseTicks - 186) % 12 < 6));
                if ((step - 24) / 12 == i) {
                    drawText(graphics,
                            texts[135 + saveData[(page - 1) * 160 + i * 8 + 7]] + "  " +
                                    entryTexts[page - 1][i],
                            70, 167 - lineHeights[1], 1, 0, 0);
                }
            }

            // The digit box and button appear only once Battle.phase exceeds 101 and before step
            // 156.
            if (Battle.phase - 101 > 0 && step < 156) {
                drawDigit(page - 1, 50, 159);
                graphics.setClip(50, 159, 14, 11);
                graphics.clipRect(50, 159, 14, 11);
                graphics.setColor(0);
                graphics.drawRect(50, 159, 13, 10);
                drawButton(5, 124, 0);
            }
        }
    }

    /**
     * Draws a 4x4 marker whose colour depends on kind (0 and 1 share one, 2 another, anything else
     * a third). When blink is set, a highlight covers it on even ticks only, so it flashes every
     * other frame.
     */
    private static void drawStatusDot(int x, int y, int kind, boolean blink) {
        graphics.setClip(x - 2, y, 10, 10);
        graphics.clipRect(x - 2, y, 10, 10);
        if (kind == 0 || kind == 1) {
            graphics.setColor(48177);
        } else if (kind == 2) {
            graphics.setColor(3645659);
        } else {
            graphics.setColor(13381181);
        }
        graphics.fillRect(x - 2, y, 4, 4);
        if (blink & Battle.phaseTicks % 2 == 0) {
            graphics.setColor(16768904);
            graphics.fillRect(x - 2, y, 4, 4);
        }
    }

    /**
     * Maps letters to glyphs 0..25 and digits to 26..35, and returns -1 for anything else; font is
     * not used. Callers must upper-case text first, since lower case gives -1.
     */
    private static int charIndex(char c, int font) {
        if (c >= 'A' && c <= 'Z')
            return c - 65;
        if (c >= '0' && c <= '9')
            return 26 + c - 48;
        return -1;
    }

    /**
     * Sums glyph widths plus spacing for each character. Symbols use glyph 36+position, accented
     * letters use their base letter's width, and any other character, including space, adds
     * spaceWidths. For example, "A1" in font 0 is glyphWidths[0][0]+1 + glyphWidths[0][27]+1.
     */
    private static int textWidth(String s, int font) {
        int width = 0;
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c;
            int idx;
            if ((idx = charIndex(c = s.charAt(i), font)) == -1) {
                int sym;
                if ((sym = symbolTables[font].indexOf(c)) == -1) {
                    int acc;
                    if ((acc = "ÄÖÜÁÀÉÈÍÌÓÒÚÙÂÃÊÕÔÇÑ".indexOf(c)) == -1) {
                        width += spaceWidths[font];
                    } else {
                        width += glyphWidths[font][accentBase[acc] - 65] + charSpacing[font];
                    }
                } else {
                    width += glyphWidths[font][36 + sym] + charSpacing[font];
                }
            } else {
                width += glyphWidths[font][idx] + charSpacing[font];
            }
        }
        return width;
    }

    /**
     * Draws text from the glyph strip for font and colorRow (image font*4+colorRow) and returns
     * its width. Align 0 is left, 1 centred and 2 right of x. Null draws nothing and returns 0.
     * The clip is replaced, not intersected.
     */
    private static int drawText(Graphics g, String text, int x, int y, int font, int align, int colorRow) {
        if (text == null)
            return 0;
        int w = textWidth(text = text.toUpperCase(), font);
        int px = x;
        if (align == 1) {
            px = x - (w >> 1);
        } else if (align == 2) {
            px = x - w;
        }
        // Clip height is one glyph row, so drawing the tall strip shifted up by index*lineHeight
        // leaves only that glyph visible. In font 1, 'C' (index 2) is drawn 10 px above y. Anchor
        // 20 is TOP|LEFT.
        g.setClip(px, y, w + 20, lineHeights[font]);
        g.clipRect(px, y, w + 20, lineHeights[font]);
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char c;
            int idx;
            if ((idx = charIndex(c = text.charAt(i), font)) == -1) {
                int sym;
                if ((sym = symbolTables[font].indexOf(c)) == -1) {
                    int acc;
                    if ((acc = "ÄÖÜÁÀÉÈÍÌÓÒÚÙÂÃÊÕÔÇÑ".indexOf(c)) == -1) {
                        px += spaceWidths[font];
                    } else {
                        int base = accentBase[acc] - 65;
                        // An accented letter is drawn as its base letter, then its mark is taken
                        // from the accent strip 8 images further on. The mark comes from row
                        // accentLift, clipped into a band just above the glyph, or below it when
                        // accentAbove is false.
                        g.drawImage(glyphImages[font * 4 + colorRow], px, y - base * lineHeights[font], 20);
                        if (accentAbove[acc]) {
                            g.setClip(px, y - shadowOffsets[font], shadowWidths[font], shadowOffsets[font]);
                            g.clipRect(px, y - shadowOffsets[font], shadowWidths[font], shadowOffsets[font]);
                            g.drawImage(glyphImages[font * 4 + colorRow + 8], px, y - shadowOffsets[font] - shadowOffsets[font] * accentLift[acc], 20);
                        } else {
                            g.setClip(px, y + lineHeights[font], shadowWidths[font], shadowOffsets[font]);
                            g.clipRect(px, y + lineHeights[font], shadowWidths[font], shadowOffsets[font]);
                            g.drawImage(glyphImages[font * 4 + colorRow + 8], px, y + lineHeights[font] - shadowOffsets[font] * accentLift[acc], 20);
                        }
                        // The text clip is restored after the mark band so later glyphs are not
                        // cut off.
                        g.setClip(px, y, w + 20, lineHeights[font]);
                        g.clipRect(px, y, w + 20, lineHeights[font]);
                        px += glyphWidths[font][base] + charSpacing[font];
                    }
                } else {
                    g.drawImage(glyphImages[font * 4 + colorRow], px, y - (36 + sym) * lineHeights[font], 20);
                    px += glyphWidths[font][36 + sym] + 1;
                }
            } else {
                g.drawImage(glyphImages[font * 4 + colorRow], px, y - idx * lineHeights[font], 20);
                px += glyphWidths[font][idx] + charSpacing[font];
            }
        }
        return w;
    }

    /**
     * Same glyph drawing as drawText, but it intersects with the caller's current clip instead of
     * replacing it. The saved clip is restored after each accent and at the end, so the caller's
     * clip survives the call.
     */
    private static int drawTextClipped(Graphics g, String s, int x, int y, int font, int align, int colorRow) {
        if (s == null)
            return 0;
        int w = textWidth(s = s.toUpperCase(), font);
        int px = x;
        if (align == 1) {
            px = x - (w >> 1);
        } else if (align == 2) {
            px = x - w;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(px, y, w + 20, lineHeights[font]);
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c;
            int idx;
            if ((idx = charIndex(c = s.charAt(i), font)) == -1) {
                int sym;
                if ((sym = symbolTables[font].indexOf(c)) == -1) {
                    int acc;
                    if ((acc = "ÄÖÜÁÀÉÈÍÌÓÒÚÙÂÃÊÕÔÇÑ".indexOf(c)) == -1) {
                        px += spaceWidths[font];
                    } else {
                        int base = accentBase[acc] - 65;
                        g.drawImage(glyphImages[font * 4 + colorRow], px, y - base * lineHeights[font], 20);
                        g.setClip(cx, cy, cw, ch);
                        if (accentAbove[acc]) {
                            g.clipRect(px, y - shadowOffsets[font], shadowWidths[font], shadowOffsets[font]);
                            g.drawImage(glyphImages[font * 4 + colorRow + 8], px, y - shadowOffsets[font] - shadowOffsets[font] * accentLift[acc], 20);
                            g.setClip(cx, cy, cw, ch);
                        } else {
                            g.clipRect(px, y + lineHeights[font], shadowWidths[font], shadowOffsets[font]);
                            g.drawImage(glyphImages[font * 4 + colorRow + 8], px, y + lineHeights[font] - shadowOffsets[font] * accentLift[acc], 20);
                            g.setClip(cx, cy, cw, ch);
                        }
                        g.clipRect(px, y, w + 20, lineHeights[font]);
                        px += glyphWidths[font][base] + charSpacing[font];
                    }
                } else {
                    g.drawImage(glyphImages[font * 4 + colorRow], px, y - (36 + sym) * 5, 20);
                    px += glyphWidths[font][36 + sym] + 1;
                }
            } else {
                g.drawImage(glyphImages[font * 4 + colorRow], px, y - idx * lineHeights[font], 20);
                px += glyphWidths[font][idx] + charSpacing[font];
            }
        }
        g.setClip(cx, cy, cw, ch);
        return w;
    }

    /**
     * Draws the digits of s from a strip with 12-pixel rows and skips any other character without
     * moving. The returned width assumes 10 pixels per character.
     */
    private static int drawDigits(Graphics g, String s, int x, int y, int align) {
        if (s == null)
            return 0;
        int w = s.length() * 10;
        int px = x;
        if (align == 1) {
            px = x - (w >> 1);
        } else if (align == 2) {
            px = x - w;
        }
        g.setClip(px, y, 176, 12);
        g.clipRect(px, y, 176, 12);
        for (int i = 0; i < s.length(); i++) {
            char c;
            if ((c = s.charAt(i)) <= '9' && c >= '0') {
                g.drawImage(digitImage, px, y - (c - 48) * 12, 20);
                px += 12;
            }
        }
        return w;
    }

    /**
     * Counts lines split by '^'. A string without '^' counts 1, and "AB^CD^E" counts 3. The loop
     * stops at the first '^' found at index 0.
     */
    public static final int countLines(String text) {
        int count = 1;
        int idx = -1;
        while ((idx = text.indexOf('^', idx + 1)) > 0) {
            count++;
        }
        return count;
    }

    /**
     * Draws the title header and the stage message inside a wipe box sized to the message. Two
     * lines give height 25, or 85 with the hint, and the box top is 163 - height + 22.
     */
    private static void drawTitle() {
        showFooterText(134);
        drawText(graphics, texts[175], 88, 12, 1, 1, 0);
        String text = texts[Battle.stageMessage];
        int height = countLines(text) * 10 + 5 + (showHint ? 60 : 0);
        if (animStep < 44) {
            drawWipe(163 - height + 22, height - (showHint ? 60 : 0), 50, 4, 8355711);
            // drawWipe has just advanced animStep. Clamping at 43 keeps it below 44 on every later
            // frame, so the box is redrawn each frame and the text window (4..44) stays open.
            if (animStep >= 44) {
                animStep = 43;
            }
        }
        if (animStep > 4 && animStep < 45) {
            drawScrollingTextLines(texts[Battle.stageMessage], 110, 168 - height + 22, 10, 1, 1, 0, -1);
            drawButton(5, 138 - height + 22, 0);
        }
    }

    /**
     * Blacks out the top 20 and bottom 11 pixels of the 176x208 screen and writes text in the
     * footer at (8,200), font 1; null leaves the footer empty.
     */
    private static void showFooter(String text) {
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 20);
        graphics.setColor(0);
        graphics.fillRect(0, 197, 176, 11);
        if (text != null) {
            drawText(graphics, text, 8, 200, 1, 0, 0);
        }
    }

    /**
     * Same as showFooter but takes an index into texts; -1 leaves the footer empty.
     */
    private static void showFooterText(int index) {
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 20);
        graphics.setColor(0);
        graphics.fillRect(0, 197, 176, 11);
        if (index != -1) {
            drawText(graphics, texts[index], 8, 200, 1, 0, 0);
        }
    }

    /**
     * Like showFooterText, but each band can be skipped. The clip is only set here, not
     * intersected.
     */
    private static void clearBands(int index, boolean top, boolean bottom) {
        graphics.setClip(0, 0, 176, 208);
        if (top) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 20);
        }
        if (bottom) {
            graphics.setColor(0);
            graphics.fillRect(0, 197, 176, 11);
            if (index != -1) {
                drawText(graphics, texts[index], 8, 200, 1, 0, 0);
            }
        }
    }

    /**
     * Advances the opening box animation by one frame. Before steps, two white lines grow 36 px
     * per frame from opposite edges and cover the full 176 px by frame 5. After that a middle line
     * remains, starting at offsetX.
     */
    public static final void drawWipe(int y, int height, int steps, int delta, int color) {
        graphics.setClip(0, y, 176, height + 1);
        graphics.clipRect(0, y, 176, height + 1);
        graphics.setColor(16777215);
        if (animStep < steps) {
            graphics.drawLine(0, y + offsetY, animStep * 36, y + offsetY);
            graphics.drawLine(176 - animStep * 36, y + height - offsetY, 176, y + height - offsetY);
        } else {
            graphics.drawLine(offsetX, y + height / 2, 176, y + height / 2);
        }
        // From frame 5 the box is filled. In the five frames before steps (45..49 when steps is
        // 50) offsetY grows by delta, pulling both edges toward the centre. After steps, offsetX
        // grows by 88 per frame, so the middle line is gone two frames later.
        if (animStep > 4) {
            graphics.setColor(color);
            graphics.fillRect(0, y + 1 + offsetY, 176, height - 1 - offsetY * 2);
            if (animStep > steps - 6 && animStep < steps) {
                offsetY += delta;
            }
            if (animStep > steps) {
                offsetX += 88;
            }
        }
        animStep++;
    }
}
