/*
 * Draws the overlay layer of a battle screen on a Nokia FullCanvas. drawScreen reads Battle.phase,
 * Battle.subPhase and Battle.phaseTicks to choose which banners, stat bars, result panels and HUD
 * pieces to paint over the base drawn by drawOverlay. All state is static and shared between
 * calls. Counters such as blinkCounter, animPhase and panelY advance each time their drawing
 * method runs, so the animations assume one call per frame. Small HUD parts are prerendered into
 * offscreen images (hudGraphics for the score and clock strip, backBuffer for messages, bgImage
 * and frameImage for two-digit numbers) and blitted later. Nearly every step calls setClip and
 * then clipRect with the same rectangle, then draws a shared image at an offset so only the wanted
 * strip shows through.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * projectedX and projectedY are read straight after projectSprite(screenId, frameCount, camZ,
     * matrix) and become the aim marker's screen position.
     */
    public static int screenId, frameCount, camZ, projectedX, projectedY;
    public static boolean running = true;
    /**
     * The frame clock that blinkDeadline, flashDeadline and Soldier.nextSpawnTime are compared
     * against; the blink effects alternate colours on its parity.
     */
    public static long clockTicks = 0L;
    public static int screenState = 1;
    public static int subState2 = 0;
    private static Graphics graphics;
    public static boolean paused;

    public static String[] texts;

    static int[][] grid;

    private static Image arrowImage, boardImage, numberImage, bgImage,
            hudBuffer, backgroundImage, bannerImage, buttonImage, frameImage,
            smallDigitImage;

    static Graphics hudGraphics,
            backBuffer, backGraphics;

    private static boolean loaded = false;

    private static int selectedIndex;
    private static int[] digitCodes = new int[2];       // two-digit number being displayed

    static int highlightedIndex = -1;

    private static int cursorX2 = 0;
    private static int cursorPos = 0;
    private static boolean busy = false;

    public static int gameMode2;

    public static boolean paused3 = false;
    public static int extraTime = 0;
    public static int currentScreen;
    public static int clockHour;
    public static int angleMin;
    public static int angleMax;
    private static boolean blinkOn;

    /**
     * Sixteen floats, handed unchanged to projectSprite when the aim marker is placed.
     */
    public static float[] matrix = new float[16];
    public static int cameraVariant = 0;
    public static int pageIndex;
    public static int boundRight;

    public static int ballY;
    public static int boundTop;
    public static int cycleLimit = 0x00004E20;
    public static int firstPointY;
    public static int lastPointY;
    public static int altFirstPointY;
    /**
     * drawPopup plays its slide-in only while this is below 10 and sets it back to 10 when the
     * popup animation ends, so writing a lower value starts a popup.
     */
    public static int capacity = 0x0000000A;
    /**
     * Recomputed on every drawScreen pass by the phase switch; when true, the aim marker, HUD
     * strip, progress bar, popup and radar are drawn after the phase graphics.
     */
    private static boolean needsRedraw = true;
    /**
     * Cycles 0..4 in drawTimerBar and picks the marker's vertical bob: phases 0,1,2,3,4 give
     * shifts 2,1,0,1,1 pixels.
     */
    private static int animPhase = 0;
    /**
     * Incremented once per drawTimerBar pass; while below 12, values 2,3,6,7,10,11 flash the bars
     * white, giving three short flashes, then the normal image shows until it is set lower again.
     */
    public static int blinkCounter = 0;
    /**
     * hudX and horizonY are the banner's width and height, boardLeft its resting centre x,
     * boardTop its y, baseY its slide step per tick and boardBottom its starting centre x; all are
     * used only by drawBanner.
     */
    public static int hudX = 92;
    public static int horizonY = 18;
    public static int boardLeft = 88;
    public static int boardTop = 80;
    public static int baseY = 30;
    public static int boardBottom = 238;
    private static int slideX = 0;// 效果图x坐标
    private static int barWidthCurrent;// 血条变化长度
    /**
     * Used as the popup's screen x in drawPopup: it starts at 176 and drops by 16 per frame while
     * above 75, so it stops at 64.
     */
    private static int panelY = 0x000000B0;// 效果图坐标
    // 血条闪烁参数
    public static long flashDeadline = 0L; // 血条闪烁时长结束
    /**
     * Set elsewhere together with flashDeadline; drawProgressBar clears it once clockTicks reaches
     * the deadline.
     */
    public static boolean flashing = false;
    public static long blinkDeadline = 0L;
    public static boolean blinking = false;
    public static int animTick;
    public static int animStep;
    public static int gameMode;

    public static boolean hideHud = false;

    /**
     * Passed as the second argument of drawStatBar in drawScreen, one per phase and sub-phase
     * combination.
     */
    public static int TAB_NONE = 0;
    public static int TAB_HELP = 1;
    public static int TAB_TIME = 2;
    public static int TAB_TARGET = 3;
    public static int TAB_MAP = 4;
    public static int TAB_LIST = 5;
    public static int TAB_INFO = 6;
    public static int TAB_EXIT = 8;

    private static byte[][] goalRecords = new byte[100][5]; // per goal: [0] team, [1] scorer index, [2] scorer's team, [3] minute

    /**
     * Row 1 holds the names shown for scorers on team 1; team 0 scorers are named from
     * positionNames.
     */
    public static String[][] cardNames = new String[2][20];
    public static String[] positionNames = new String[11];
    /**
     * Lookup from a digit code to the glyph value drawn when fontMode is not 0.
     */
    private static byte[] cellOrder = new byte[32];
    /**
     * 0 draws digitCodes directly; any other value routes them through cellOrder first.
     */
    private static int fontMode = 0;

    /**
     * Composes one frame: the base overlay, the bottom caption strip, the timer bar, the slot
     * icon, then the phase-specific graphics and the HUD. Phase graphics are drawn only when
     * gameMode is neither 2 nor 6.
     */
    private static void drawScreen() {
        boolean bool;
        // Drawn first so every later element sits on top of it.
        drawOverlay();
        // During phases 1 and 9, sub-phases 0 and 2 show a black strip with caption text at the
        // bottom of the 208-pixel-high area.
        if ((Battle.phase == 1 || Battle.phase == 9)
                && (Battle.subPhase == 0 || Battle.subPhase == 2)) {
            graphics.setColor(0);
            graphics.fillRect(0, 197, 176, 11);
            drawText(graphics, texts[134], 8, 200, 1, 0, 0);
        }
        drawTimerBar();
        // Modes 5 and 6 show an icon: screenState 4 draws icon 134 with Battle.stageStarted, any
        // other state draws the empty slot (-1).
        if (gameMode == 5
                || gameMode == 6) {
            if (screenState == 4) {
                drawIcon(134, Battle.stageStarted, true);
            } else {
                drawSlotIcon(-1);
            }
        }
        if (gameMode != 2
                && gameMode != 6) {
            // Reset each pass so that only cases that set it, or the default case, turn on the
            // HUD.
            needsRedraw = false;
            switch (Battle.phase) {
                case 1:
                    needsRedraw = Battle.subPhase > 2;
                    // The goal banner animates only for the first 150 ticks of phase 1; afterwards
                    // only the needsRedraw result is kept.
                    if (Battle.phaseTicks > 150) {
                        break;
                    }
                    drawBanner();
                    break;
                case 2: {
                    if (Battle.subPhase == 3) {
                        drawScoreboard();
                    }
                    break;
                }
                case 3:
                    needsRedraw = Battle.subPhase > 2;
                    if (Battle.subPhase == 3) {
                        drawStatBar(texts[168], TAB_EXIT);
                    }
                    // Phases 3 to 7 share one pattern: the sub-phase 3 stat bar is drawn on every
                    // tick, while the sliding banner and its first stat bar appear only during the
                    // first 250 ticks.
                    if (Battle.phaseTicks > 250) {
                        break;
                    }
                    drawSlidingBanner(texts[112]);
                    drawStatBar(texts[167], TAB_INFO);
                    break;
                case 4:
                    needsRedraw = Battle.subPhase > 2;
                    if (Battle.subPhase == 3) {
                        drawStatBar(new StringBuffer().append(texts[161]).append(' ').append(texts[162]).toString(), TAB_HELP);
                    }
                    if (Battle.phaseTicks > 250) {
                        break;
                    }
                    drawSlidingBanner(texts[109]);
                    drawStatBar(texts[161], TAB_NONE);
                    break;
                case 5:
                    needsRedraw = Battle.subPhase > 2;
                    if (Battle.subPhase == 3) {
                        drawStatBar(texts[110], TAB_TIME);
                    }
                    if (Battle.phaseTicks > 250) {
                        break;
                    }
                    drawSlidingBanner(texts[110]);
                    drawStatBar(texts[110], TAB_TIME);
                    break;
                case 6:
                    needsRedraw = Battle.subPhase > 2;
                    if (Battle.subPhase == 3) {
                        drawStatBar(texts[111], TAB_TARGET);
                    }
                    if (Battle.phaseTicks > 250) {
                        break;
                    }
                    drawSlidingBanner(texts[114]);
                    drawStatBar(texts[114], TAB_LIST);
                    break;
                case 7:
                    needsRedraw = Battle.subPhase > 2;
                    if (Battle.subPhase == 3) {
                        drawStatBar(texts[111], TAB_TARGET);
                    }
                    if (Battle.phaseTicks > 250) {
                        break;
                    }
                    drawSlidingBanner(texts[115]);
                    drawStatBar(texts[115], TAB_MAP);
                    break;
                case 8: {
                    if (Battle.phaseTicks > 250) {
                        break;
                    }
                    // For screen 99 with rounds played, a result panel shows two stacked digits
                    // and one marker per round.
                    if (currentScreen == 99 && Battle.roundNumber != 0) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.clipRect(0, 0, 176, 208);
                        drawBar(37, 129, 101, 11, 16751166, 1);
                        drawSegmentedBar(37, 140, 36, 26, 15, 5, 8355711, 6710886, 1);
                        drawDigit(0, 42, 144);
                        drawDigit(1, 42, 162);
                        drawText(graphics, texts[113], 87, 132, 1, 1, 0);
                        // Draws (roundNumber - 1) % 10 + 1 markers, so roundNumber 13 gives 3 and
                        // roundNumber 10 gives 10. Marker i goes in column i / 2 and row i % 2,
                        // which fills two rows of up to five, 15 pixels apart horizontally and 17
                        // vertically.
                        for (int i = 0; i < (Battle.roundNumber - 1) % 10 + 1; i++) {
                            // The marker animation is chosen per round: 23 when roundHistory[i] is
                            // true, 22 otherwise.
                            Entity.sentinelC.setAnimation(
                                    (Battle.roundHistory[i] ? 23 : 22), false);
                            Entity.sentinelC.sprite.draw(
                                    graphics,
                                    70 + 15 * (i / 2),
                                    149 + 17 * (i % 2),
                                    false, false,
                                    Entity.sentinelC.frameData,
                                    0);
                        }
                    } else {
                        graphics.setColor(0);
                        drawSlidingBanner(texts[113]);
                    }
                    break;
                }
                case 9:
                    // needsRedraw was cleared above, so in phase 9 the HUD is redrawn only on the
                    // first tick.
                    if (Battle.phaseTicks == 1) {
                        needsRedraw = true;
                    }

                    drawScoreboard();
                    break;
                case 14: {
                    drawCaption(null);
                    drawOverlay();

                    // Sub-tracks 1 and 2 show a button and one text for the first 20 ticks, then a
                    // two-line message. Sub-tracks 3 and 6 show a different two-line message, and
                    // any other sub-track adds nothing.
                    if (Battle.subTrack != 1
                            && Battle.subTrack != 2) {
                        if (Battle.subTrack != 6
                                && Battle.subTrack != 3) {
                            break;
                        }

                        drawSeparator(130, 48);
                        drawText(graphics, texts[130], 88, 143, 1, 1, 0);
                        drawText(graphics, texts[131], 88, 161, 1, 1, 0);
                    } else {
                        drawSeparator(130, 48);
                        if (Battle.phaseTicks < 20) {

                            drawButton(5, 120, 0);
                            drawText(graphics, texts[127], 50, 150, 0, 0, 0);
                            break;
                        }
                        drawText(graphics, texts[128], 88, 143, 1, 1, 0);
                        drawText(graphics, texts[129], 88, 161, 1, 1, 0);
                    }
                    break;
                }
                case 15: {
                    drawCaption(null);
                    drawOverlay();
                    // countdown * 50 / 1000 is the whole number shown, so a countdown of 600
                    // displays 30.
                    drawText(graphics, new StringBuffer().append("").append(Battle.countdown * 50 / 1000).
                            toString(), 5, 7, 0);
                    drawText(graphics, new StringBuffer().append(texts[117]).append(" ").append(Soldier.targetsHit).
                            toString(), 88, 201, 1, 1, 0);
                    break;
                }
                case 16:
                    drawCaption(null);
                    drawOverlay();
                    if (Soldier.leaderUnit != null) {
                        String str;
                        // The result text is chosen in priority order: battle ended, exactly 22
                        // targets hit, countdown run out, leader's team aiMode 0, otherwise the
                        // last text.
                        if (Soldier.battleEnded) {
                            str = texts[118];
                        } else if (Soldier.targetsHit == 22) {
                            str = texts[120];
                        } else if (Battle.countdown < 1) {
                            str = texts[121];
                        } else if (Soldier.leaderUnit.team.aiMode == 0) {
                            str = texts[122];
                        } else {
                            str = texts[123];
                        }

                        // For the first 30 ticks only the result message shows; afterwards a
                        // three-row summary panel with the message in its footer replaces it.
                        if (Battle.phaseTicks < 30) {
                            drawSeparator(130, 48);
                            drawText(graphics, str, 88, 151, 1, 1, 0);
                            break;
                        }
                        graphics.setClip(0, 0, 176, 208);
                        graphics.clipRect(0, 0, 176, 208);
                        graphics.setColor(8355711);
                        graphics.fillRect(28, 70, 120, 36);
                        graphics.setColor(16751166);
                        graphics.fillRect(28, 106, 120, 12);
                        drawBorder(28, 70, 120, 48);
                        graphics.setColor(0);
                        graphics.drawLine(28, 118, 148, 118);
                        graphics.drawLine(148, 70, 148, 118);
                        drawText(graphics, texts[124], 33, 73, 1, 0, 0);
                        // Shows 60 minus the displayed countdown value, so a countdown of 400
                        // gives 60 - 20 = 40.
                        drawText(graphics, new StringBuffer().append("").
                                append(60 - Battle.countdown * 50 / 1000).
                                toString(), 143, 73, 1, 2, 0);
                        drawText(graphics, texts[125], 33, 85, 1, 0, 0);
                        drawText(graphics, new StringBuffer().append("").
                                append(Soldier.killCount).
                                toString(), 143, 85, 1, 2, 0);
                        drawText(graphics, texts[126], 33, 97, 1, 0, 0);
                        drawText(graphics, new StringBuffer().append("").
                                append(Soldier.moraleBonus).
                                toString(), 143, 97, 1, 2, 0);
                        drawText(graphics, str, 88, 109,
                                1, 1, 2);
                    }
                    break;
                case 101:
                case 102:
                case 103:
                    // Phases 101 to 103 map to setup screens 0 to 2.
                    drawSetupScreen(Battle.phase - 101);
                    break;
                default:
                    needsRedraw = true;
                    break;
            }

            if (needsRedraw) {
                if (currentScreen != 99) {
                    // The aim marker is drawn only in Entity.mode 1 with the camera free. The
                    // cursor is set from the aim point, projected through matrix, and its result
                    // is copied into the marker before painting.
                    bool = Entity.mode == 1 && !Entity.cameraLocked;
                    if (bool) {
                        setCursor(Entity.aimX, Entity.aimY, 0);
                        projectSprite(screenId, frameCount, camZ, matrix);
                        Entity.sentinelC.screenX = projectedX;
                        Entity.sentinelC.screenY = projectedY;
                        Entity.sentinelC.setAnimation(10, true);
                        Entity.sentinelC.paint(graphics);
                    }

                    graphics.setClip(99, 3, 76, 13);
                    graphics.clipRect(99, 3, 76, 13);
                    // Copies the prerendered 76x13 strip from hudBuffer to (99,3); drawMinimap and
                    // drawClock fill hudGraphics, and both render a 73x11 score and clock strip.
                    graphics.drawImage(hudBuffer, 99, 3, 0);

                    if (!hideHud) {
                        drawProgressBar();
                    }

                    drawPopup();

                    if (!hideHud) {
                        drawRadar();
                    }
                } else {
                    if (!hideHud) {
                        drawProgressBar();
                    }
                }
            } else if (Battle.phase == 8
                    && Battle.subPhase > 1) {
                if (!hideHud) {
                    drawProgressBar();
                }
            } else if (Battle.phase == 15
                    || Battle.phase == 14
                    || Battle.phase == 16) {
                drawPopup();
            }

            // Restores the full 176x208 clip so the last element's clip does not cut off drawing
            // that follows.
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(0, 0, 176, 208);
            return;
        }
    }

    /**
     * Draws two gauges 45 pixels wide at x 7, y 159, each value scaled so that 12 fills the bar:
     * idleCount as an animated bar with a bobbing end marker, and selectCount from the arrowImage
     * strip. Grey fills the rest, and a white frame goes around it.
     */
    private static void drawTimerBar() {
        int bidwidth = 0;
        // && binds tighter than ||, so the order check applies only when a unit is selected. The
        // gauges show in pick modes 2 and 3, for pending orders 3 and 4, or before the next spawn
        // time.
        if (Soldier.pickMode == 2
                || Soldier.pickMode == 3
                || Soldier.selectedUnit != null
                && (Soldier.selectedUnit.pendingOrder == 3
                || Soldier.selectedUnit.pendingOrder == 4)
                || clockTicks < Soldier.nextSpawnTime
        ) {
            if (Soldier.idleCount != 0) {
                // Scales to 45 pixels for 12 units, so an idleCount of 6 gives 45 * 6 / 12 = 22
                // pixels.
                bidwidth = 45 * Soldier.idleCount / 12;
                graphics.setClip(7, 159, bidwidth, 6);
                graphics.clipRect(7, 159, bidwidth, 6);
                if (blinkCounter < 12 && (blinkCounter >> 1) % 2 == 1) {
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(7, 159, bidwidth, 6);
                } else {
                    // arrowImage is drawn at different y offsets throughout, so each clip shows a
                    // different strip of it; here y 131 exposes the rows starting 28 pixels down.
                    graphics.drawImage(arrowImage, 7, 131, 0);
                }
                graphics.setClip(7, 138, bidwidth + 20, 40);
                int yShift = 1;
                if (animPhase == 0) {
                    yShift = 2;
                } else if (animPhase == 2) {
                    yShift = 0;
                }
                // The marker sits at the idle bar's right end, raised by the yShift chosen from
                // animPhase.
                graphics.drawImage(boardImage, 6 + bidwidth - 2, 153 - yShift, 0);
                animPhase++;
                if (animPhase > 4) {
                    animPhase = 0;
                }
            }
            int maxwidth;
            maxwidth = 45 * Soldier.selectCount / 12;
            graphics.setClip(7, 159, maxwidth, 6);
            graphics.clipRect(7, 159, maxwidth, 6);
            graphics.drawImage(arrowImage, 7, 136, 0);
            // Grey starts after the wider of the two bars, so with an idle width of 22 and a
            // select width of 30 it covers x 37 onward for 17 pixels.
            maxwidth = bidwidth > maxwidth ? bidwidth : maxwidth;
            graphics.setClip(7 + maxwidth, 159, 47 - maxwidth, 6);
            graphics.clipRect(7 + maxwidth, 159, 47 - maxwidth, 6);
            graphics.setColor(8355711);
            graphics.fillRect(7 + maxwidth, 159, 47 - maxwidth, 6);
            graphics.setClip(6, 158, 46, 8);
            graphics.clipRect(6, 158, 46, 8);
            graphics.drawImage(arrowImage, 5, 157, 0);
            graphics.setClip(53, 159, 15, 6);
            graphics.clipRect(53, 159, 15, 6);
            if (blinkCounter < 12 && (blinkCounter >> 1) % 2 == 1) {
                graphics.setColor(255, 255, 255);
                graphics.fillRect(53, 159, 15, 6);
            } else {
                graphics.drawImage(arrowImage, 7, 136, 0);
            }
            graphics.setClip(6, 158, 47, 13);
            graphics.clipRect(6, 158, 47, 13);
            graphics.setColor(16777215);
            graphics.drawRect(6, 158, 46, 7);
            blinkCounter++;
        }
    }

    /**
     * Renders the 73x11 score strip into hudGraphics. It shows the two frameImage glyphs on either
     * side, then either the target count or the side scores with the clock.
     */
    public static final void drawMinimap() {
        hudGraphics.setClip(0, 0, 73, 11);
        hudGraphics.clipRect(0, 0, 73, 11);
        hudGraphics.setColor(16751166);
        hudGraphics.fillRect(0, 0, 46, 11);
        hudGraphics.setColor(16777215);
        hudGraphics.drawRect(0, 0, 72, 10);
        hudGraphics.setColor(15425025);
        hudGraphics.drawRect(1, 1, 44, 8);
        if (frameImage != null) {
            hudGraphics.setClip(3, 2, 8, 7);
            hudGraphics.clipRect(3, 2, 8, 7);
            // frameImage stacks two 7-pixel glyphs, so drawing it at y 2 shows the first at x 3,
            // and drawing it at y -5 shows the second at x 36.
            hudGraphics.drawImage(frameImage, 3, 2, 0);
            hudGraphics.setClip(36, 2, 8, 7);
            hudGraphics.clipRect(36, 2, 8, 7);
            hudGraphics.drawImage(frameImage, 36, -5, 0);
        }
        // When a leader unit exists, only Soldier.targetsHit is shown and the clock is not drawn.
        if (Soldier.leaderUnit != null) {
            drawText(hudGraphics,
                    Integer.toString(Soldier.targetsHit), 24, 2, 1, 1, 0);
        } else {
            drawText(
                    hudGraphics,
                    new StringBuffer().append(Battle.leftSide.score).append("-").
                    append(Battle.rightSide.score).
                    toString(),
                    24, 3, 1, 1, 2);
//        虚拟时钟
            drawClock();
        }
    }

    /**
     * Clears the 26x9 clock cell and writes clockHour and angleMin as zero-padded HH:MM, so 7 and
     * 5 become "07:05".
     */
    public static final void drawClock() {
        hudGraphics.setClip(46, 1, 26, 9);
        hudGraphics.clipRect(46, 1, 26, 9);
        hudGraphics.setColor(6381153);
        hudGraphics.fillRect(46, 1, 26, 9);
        // The time is hidden whenever a leader unit exists. While blinkOn is set, it is also
        // hidden for 5 of every 10 subState2 values, which makes it blink.
        if (!(blinkOn && subState2 % 10 < 5)
                && Soldier.leaderUnit == null) {
            drawText(hudGraphics,
                    new StringBuffer().
                    append(clockHour < 10 ? "0" : "").append(clockHour).
                    append(angleMin < 10 ? ":0" : ":").append(angleMin).
                    toString(), 59, 3,
                    1, 1,
                    0);
        }
    }

    /**
     * Plays the goal or phase banner by phaseTicks: a sliding image for ticks 0 to 34, the
     * scoreboard until tick 99, then a grey bar with a caption.
     */
    private static void drawBanner() {
        if (Battle.phaseTicks < 35) // 5+10+20
        {
            // With the default fields, ticks 0 to 4 move the centre from 238 to 118 in steps of
            // 30, ticks 5 to 14 hold it at 88, and ticks 15 to 20 move it from 88 to -62. Ticks 21
            // to 34 keep the last value, which is off screen.
            if (Battle.phaseTicks < 5) {
                // 一阶段移动
                slideX = boardBottom - Battle.phaseTicks * baseY;
            } else if (Battle.phaseTicks < 15) {
                // 二阶段静止
                slideX = boardLeft;
            } else if (Battle.phaseTicks < 21) {
                // 三阶段左移
                slideX = boardLeft - (Battle.phaseTicks - 15) * baseY;
            }
            // 二阶段闪烁
            if (Battle.phaseTicks > 5 && Battle.phaseTicks < 15
                    && Battle.phaseTicks % 4 < 2) {
                // Skips drawing on ticks 8, 9, 12 and 13, so the resting banner blinks twice.
                return;
            }

            // The clip is centred on slideX; at rest that is x 42 to 134 at y 80, 18 pixels high.
            graphics.setClip(slideX - (hudX >> 1), boardTop, hudX, horizonY);
            graphics.clipRect(slideX - (hudX >> 1), boardTop, hudX, horizonY);
            graphics.drawImage(bannerImage, slideX - (hudX >> 1), boardTop, 0);
            return;
        }

        if (Battle.phaseTicks < 100) {
            drawScoreboard();
            return;
        }

        graphics.setClip(0, 0x00000079, 0x000000B0, 0x00000016);
        graphics.clipRect(0, 0x00000079, 0x000000B0, 0x00000016);
        graphics.setColor(8355711);
        graphics.fillRect(0, 0x00000079, 0x000000B0, 0x00000016);
        graphics.setColor(16777215);
        graphics.drawLine(0, 0x0000008D, 0x000000B0, 0x0000008D);
        graphics.drawLine(0, 0x00000079, 0x000000B0, 0x00000079);
        graphics.setColor(0);
        graphics.drawLine(0, 0x0000008E, 0x000000B0, 0x0000008E);

        String string = "";
        if (Battle.phase == 1 && Battle.subPhase != 3) {
            int index;
            // The newest goal is recorded at total score minus one, capped at 99, so a 2-1 score
            // reads record 2.
            if ((index = (Battle.leftSide.score + Battle.rightSide.score - 1)) >= 100) {
                index = 99;
            }

            // If the scoring team differs from the scorer's own team, the text is prefixed "OG ".
            // The name always comes from the scorer's team list, for example "OG name 37'".
            if (goalRecords[index][0] != goalRecords[index][2]) {
                string = "OG ";
                if (goalRecords[index][2] == 0) {
                    string = new StringBuffer().append(string).append(positionNames[goalRecords[index][1]]).append(" ").toString();
                } else {
                    string = new StringBuffer().append(string).append(cardNames[1][goalRecords[index][1]]).append(" ").toString();
                }
            } else if (goalRecords[index][0] == 0) {
                string = new StringBuffer().append(string).append(positionNames[goalRecords[index][1]]).append(" ").toString();
            } else {
                string = new StringBuffer().append(string).append(cardNames[1][goalRecords[index][1]]).append(" ").toString();
            }

            string = new StringBuffer().append(string).append(goalRecords[index][3]).append("'").toString();
        } else {
            if (currentScreen == 99) {
                string = texts[113];
            } else {
                // Screen n uses texts[103 + n], so screen 2 shows texts[105]; phase 9 prefixes
                // texts[108].
                string = texts[104 + currentScreen - 1];
            }
            if (Battle.phase == 9) {
                if (currentScreen == 99) {
                    string = new StringBuffer().append(texts[108]).append(" ").append(texts[113]).toString();
                } else {
                    string = new StringBuffer().append(texts[108]).append(" ").append(texts[104 + currentScreen - 1]).toString();
                }
            }
        }
        drawText(graphics, string, 88, 131, 1, 1, 0);
        drawButton(5, 94, 0);
    }

    /**
     * Draws the morale gauge for the selected unit, or for the assist target in phase 15. It then
     * always draws the foreground decoration, even when there is no unit.
     */
    private static void drawProgressBar() {
        if (gameMode == 3 || gameMode == 6) {
            return;
        }
        // 设置当前被控角色
        Soldier unit = Soldier.selectedUnit;
        if (Battle.phase == 15 && Soldier.assistTarget != null) {
            unit = Soldier.assistTarget;
        }

        if (unit != null) {
            // 一次性血条闪烁 100%~110%
            if (!blinking && unit.team.morale > 107) {
                blinking = true;
                blinkDeadline = clockTicks + 60L;
            }
            // 血条闪烁
            if (blinking) {
                if (clockTicks < blinkDeadline) {
                    graphics.setClip(7, 183, 45, 6);
                    graphics.clipRect(7, 183, 45, 6);
                    if (clockTicks % 2L == 0L) {
                        graphics.setColor(16777215);
                    } else {
                        graphics.setColor(75421);
                    }
                    graphics.fillRect(7, 183, 45, 6);
                }
                if (clockTicks >= blinkDeadline) {
                    blinking = false;
                    unit.team.morale = 55;
                }
            } else {
                // Maps morale 0..110 onto 45 pixels, so morale 55 gives 22 pixels.
                barWidthCurrent = (45 * unit.team.morale) / 110;
                // 血条闪烁
                if (flashing && clockTicks < flashDeadline) {
                    graphics.setClip(7, 183, barWidthCurrent, 6);
                    graphics.clipRect(7, 183, barWidthCurrent, 6);
                    if (clockTicks % 2L == 0L) {
                        graphics.setColor(16777215);
                    } else {
                        graphics.setColor(75421);
                    }
                    graphics.fillRect(7, 183, barWidthCurrent, 6);
                } else {
                    // 正常绘制血条
                    graphics.setClip(7, 183, 45, 6);
                    graphics.clipRect(7, 183, 45, 6);
                    graphics.drawImage(arrowImage, 7, 155, 0);
                    graphics.setColor(8355711);
                    graphics.fillRect(7 + barWidthCurrent, 183, 45 - barWidthCurrent, 6);
                }
                // 非血条闪烁状态
                if (clockTicks >= flashDeadline) {
                    flashing = false;
                }
            }
        }
        // 放在前景修饰
        graphics.setClip(5, 181, 70, 23);
        graphics.clipRect(5, 181, 70, 23);
        graphics.drawImage(arrowImage, 5, 181, 0);
        // The clip is reset before this image so it is drawn unclipped at (7,193).
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 0, 176, 208);
        graphics.drawImage(backgroundImage, 7, 193, 0);
    }

    /**
     * Slides the sentinelD popup in from x 176 by 16 pixels per call until it reaches 64. It sits
     * higher in phases 14 to 16. Once its animation ends, capacity returns to 10 and the next call
     * resets its x to 176.
     */
    private static void drawPopup() {
        if (capacity < 10) {
            if (panelY > 75) {
                panelY -= 16;
            }
            Entity.sentinelD.screenX = panelY;
            if (Battle.phase == 15
                    || Battle.phase == 14
                    || Battle.phase == 16) {
                Entity.sentinelD.screenY = 32;
            } else {
                Entity.sentinelD.screenY = 18;
            }

            Entity.sentinelD.advanceFrame();
            Entity.sentinelD.paint(graphics);
            if (((Entity) Entity.sentinelD).animEnded) {
                capacity = 10;
            }
        } else {
            panelY = 176;
        }
    }

    /**
     * Clears the 64x7 message buffer to black and writes the string centred on x 32, for blitting
     * later.
     */
    public static final void showMessage(String string) {
        backBuffer.setClip(0, 0, 64, 7);
        backBuffer.clipRect(0, 0, 64, 7);
        backBuffer.setColor(0);
        backBuffer.fillRect(0, 0, 64, 7);
        drawText(backBuffer, string, 32, 1, 1, 1, 0);
    }

    /**
     * Selects one 10-pixel row of numberImage by shifting the image up. A value equal to the
     * character '0' (48) shows the first row; any other value d shows row d + 1, so 3 shifts up 40
     * pixels.
     */
    private static void drawTensDigit(Graphics graphics, int digit, int x, int y) {
        if (digit == '0') {
            digit = -1;
        }
        graphics.setClip(x, y, 13, 10);
        graphics.clipRect(x, y, 13, 10);
        graphics.drawImage(numberImage, x, y - (digit + 1) * 10, 0);
    }

    /**
     * Draws a bottom line and a 2-pixel strip down the right side of a 15x11 cell in the given
     * colour.
     */
    private static void drawMarker(Graphics graphics, int value, int x, int y, int color) {
        graphics.setClip(x, y, 15, 11);
        graphics.clipRect(x, y, 15, 11);
        graphics.setColor(color);
        graphics.drawLine(x + 1, y + 10, x + 13, y + 10);
        graphics.fillRect(x + 13, y + 1, 2, 10);
    }

    /**
     * Draws a one-pixel black outline one pixel outside a 13x10 cell.
     */
    private static void drawFrame(Graphics graphics, int value, int x, int y) {
        graphics.setClip(x - 1, y - 1, 15, 12);
        graphics.clipRect(x - 1, y - 1, 15, 12);
        graphics.setColor(0);
        graphics.drawRect(x - 1, y - 1, 14, 11);
    }

    /**
     * Works like drawTensDigit on smallDigitImage, using 7-pixel rows inside an 8x7 cell.
     */
    private static void drawSmallDigit(Graphics graphics, int digit, int x, int y) {
        if (digit == '0') {
            digit = -1;
        }
        graphics.setClip(x, y, 8, 7);
        graphics.clipRect(x, y, 8, 7);
        graphics.drawImage(smallDigitImage, x, y - (digit + 1) * 7, 0);
    }

    /**
     * bgImage holds two 10-pixel glyphs, so digit 0 shows the top one and digit 1 shows the bottom
     * one.
     */
    private static void drawDigit(int digit, int x, int y) {
        graphics.setClip(x, y, 13, 10);
        graphics.clipRect(x, y, 13, 10);
        graphics.drawImage(bgImage, x, y - digit * 10, 0);
    }

    /**
     * Rebuilds the two-digit images from digitCodes: bgImage (13x20) with large glyphs and
     * frameImage (8x14) with small ones, first code on top. It must run before drawDigit or
     * drawMinimap shows new codes. In modes 2 and 5 the old images are kept.
     */
    private static void buildDigitImages() {
        if (gameMode == 5 || gameMode == 2) {
            return;
        }
        bgImage = Image.createImage(13, 20);
        backGraphics = bgImage.getGraphics();
        if (fontMode == 0) {
            drawTensDigit(backGraphics, digitCodes[0], 0, 0);
            drawTensDigit(backGraphics, digitCodes[1], 0, 10);
        } else {
            drawTensDigit(backGraphics, cellOrder[digitCodes[0]], 0, 0);
            drawTensDigit(backGraphics, cellOrder[digitCodes[1]], 0, 10);
        }
        // backGraphics is reused for both images, so afterwards it draws into frameImage.
        frameImage = Image.createImage(8, 14);
        backGraphics = frameImage.getGraphics();
        if (fontMode == 0) {
            drawSmallDigit(backGraphics, digitCodes[0], 0, 0);
            drawSmallDigit(backGraphics, digitCodes[1], 0, 7);
        } else {
            drawSmallDigit(backGraphics, cellOrder[digitCodes[0]], 0, 0);
            drawSmallDigit(backGraphics, cellOrder[digitCodes[1]], 0, 7);
        }
    }

}
