/*
 * Draws the loading screens, the lineup screen and the in-match overlays (banner, scoreboard, stat
 * panel, menu box, formation view) of a football game onto a 176 by 208 area, all through the
 * single static Graphics in graphics. Nothing is passed between the routines except through static
 * fields: subState2 drives both progress views and picks which squad block is shown, animFrame,
 * animStep and slideX2 advance by one step on each drawn banner frame, and selectedIndex and
 * highlightedIndex pick the animated formation marker and the highlighted menu row. The screen
 * routines build on shared helpers that split '^'-separated text, scale a value into a bar or
 * outline a box, and they read match state from Battle. graphics must hold a valid Graphics before
 * any method here runs, because every one of them uses it without a check.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every helper is static and writes to the same static fields, so clip, colour and animation
 * counters carry over from one call and one frame to the next.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    public static int frameCount;
    public static float scale;
    /**
     * drawLineup treats the value 3 as "draw even when subState2 is 0" and then fills its bar
     * completely.
     */
    public static int screenState = 1;
    /**
     * While this is 0, drawProgress and drawLineup draw nothing. drawLineup divides it by 15 to
     * index squadStarts: 0 to 14 use entry 0, 15 to 29 entry 1, 30 to 44 entry 2.
     */
    public static int subState2 = 0;
    private static Graphics graphics;
    public static String[] texts;
    public static int level;
    private static Image logoImage;
    private static Image backgroundImage;
    private static Image titleImage;
    private static Image buttonImage;
    private static Image iconImage;
    /**
     * Row highlighted by drawPlayerGrid, and on level 105 the formation marker drawn with the
     * advancing animation.
     */
    private static int selectedIndex;
    /**
     * One entry per side, used as an index into labels2 either directly or through cellOrder,
     * depending on fontMode.
     */
    private static int[] digitCodes = new int[2];
    /**
     * -1 matches no marker index 0 to 19, so nothing gets the second highlight until this is set.
     */
    static int highlightedIndex = -1;
    /**
     * Read once, when the class is initialised, through RealFootball.instance, so that instance
     * must already exist at that point. It is appended to the second text line on levels 119 and
     * 113.
     */
    private static final String appVersion = ((MIDlet) RealFootball.instance).getAppProperty("MIDlet-Version");
    /**
     * Top y of the window that drawScrollingTextLines draws in when it is given a line count.
     */
    public static int scrollY2 = 0;
    /**
     * Selects the black-screen logo loading view and the thin outlined bar style in
     * drawProgressBar.
     */
    private static boolean compactLayout = true;
    /**
     * One-shot flag: drawProgress paints the green backdrop and its caption once, then clears it.
     */
    private static boolean loadingDone         = false;
    /**
     * Indexed [squad][entry][byte]. drawLineup uses byte 0 as the Sprite.sprites index, byte 3 and
     * the short in bytes 4–5 as the next two draw arguments, byte 6 equal to 1 as the first flag,
     * and the short in bytes 1–2 and byte 7 as the last two arguments.
     */
    static byte[][][] mapData = null;
    private static int[] squadStarts = new int[3];
    /**
     * Counts the frames drawSlidingBanner has actually drawn. drawScoreboard reads the same
     * counter to decide when the score is visible.
     */
    public static int animFrame      = 0;
    /**
     * Shrinks the banner band: it grows by 3 on frames 18 to 22.
     */
    public static int animStep       = 0;
    /**
     * Left end of the white line once the banner is past frame 22. It moves 88 px per frame.
     */
    public static int slideX2     = 0;
    /**
     * 30 puts the stat panel on screen; 200 places it beyond the 176 px width.
     */
    public static int panelX      = 30;
    /**
     * y of the first menu row plus 2, set each time drawPlayerGrid runs.
     */
    private static int menuBaseY;
    private static final int MENU_ITEM_HEIGHT = 15;
    public static final int STRIPE_COLORS[] = { 0xB6A16, 0x238423 };
    public static int gameMode2;
    public static boolean paused3 = false;
    private static final Font defaultFont = Font.getFont(Font.FACE_PROPORTIONAL , Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int extraTime =0;
    public static int TAB_PLAYERCARD;
    public static int overviewIndex;
    public static int nextScene;
    public static int gameMode;
    /**
     * Column indices into teamStats. drawStatBar shows column 6 as a percentage of column 7, and
     * column 8 as a percentage of column 9.
     */
    public static int TAB_INFO = 6, goalTotalStat = 7, TAB_EXIT = 8, passTotalStat = 9;
    /**
     * One row per side, one column per statistic index.
     */
    public static short[][] teamStats = new short[2][GameCanvas.statCount];
    private static String[] labels2 = new String[49];
    static String[] teamNames = new String[2];
    /**
     * Card names per side; drawLineup only ever reads side 0.
     */
    public static String[][] cardNames = new String[2][20];
    /**
     * Read as 8-byte records. drawFormation takes byte 7 of records 11 to 19 as the slot code of
     * each substitute marker.
     */
    public static byte[] cellData = new byte[320];
    /**
     * Remaps digitCodes into labels2 when fontMode is not 0.
     */
    private static byte[] cellOrder = new byte[32];
    private static int fontMode = 0;

    /**
     * Draws multiple lines of text separated by '^'
     */
    private static int drawTextLines(String text, int x, int y, int lineHeight, int isFont, int anchor) {
        // Returns the number of '^'-separated lines, counting those outside the visible band.
        // "A^B^C" returns 3. A trailing '^' adds no empty line, since the loop stops once start
        // reaches the length: "A^" returns 1.
        int textLen = text.length();
        int start = 0;
        int line = 0;
        graphics.setFont( defaultFont );
        while(start < textLen) {
            int end = text.indexOf( '^', start );
            if( end == -1 )
                end = textLen;
            // Only lines whose y lies strictly between 0 and 208 are drawn, but y and line still
            // advance, so later lines keep their positions.
            if((y > 0) && (y < 208)) {
                String substr = text.substring( start, end);
                // On levels 119 and 113: the second line gets appVersion appended, any other line
                // containing the studio string gets a © prefix, and a leading '-' is removed and
                // turns that line yellow. Because of the else-if, the second line never gets the
                // ©.
                if (level == 119 || level == 113) {
                    if ( line == 1)
                        substr += appVersion;
                    else if( substr.indexOf( "2006 EXAMPLE STUDIO") != -1)
                        substr = "\u00A9 " + substr;
                    if ( substr.length() != 0 && substr.charAt(0) == '-'){
                        graphics.setColor(0xffff00);
                        substr = substr.substring( 1, substr.length() );
                    }
                    else graphics.setColor(0xffffff);
                }
                // isFont 0 uses the system font through drawString; any other value uses drawText
                // in style 0.
                if(isFont == 0)
                    graphics.drawString(substr, x, y, anchor);
                else
                    drawText(graphics, substr, x, y, 1, anchor, 0);
            }
            y += lineHeight;
            // Skips past the '^' so that it never appears in the next line.
            start = end + 1;
            line++;
        }
        return line;
    }

    /**
     * Draws multiple lines of text separated by '^'; with lines != -1 only the lines
     * inside the visible window starting at scrollY2 are drawn with the bitmap font
     */
    private static int drawScrollingTextLines(String text, int x, int y, int lineHeight, int isFont, int anchor, int bold, int lines) {
        int textLen = text.length();
        int start = 0;
        int line = 0;
        graphics.setFont( defaultFont );
        while(start < textLen) {
            int end = text.indexOf( '^', start );
            if( end == -1 )
                end = textLen;
            if((y > 0) && (y < 208)) {
                String substr = text.substring( start, end);
                if (level == 119 || level == 113) {
                    if ( line == 1)
                        substr += appVersion;
                    else if( substr.indexOf( "2006 EXAMPLE STUDIO") != -1)
                        substr = "\u00A9 " + substr;
                    // Unlike drawTextLines, a line marked with '-' stays white here; only the
                    // marker is removed.
                    if ( substr.length() != 0 && substr.charAt(0) == '-'){
                        graphics.setColor(0xffffff);
                        substr = substr.substring( 1, substr.length() );
                    }
                    else graphics.setColor(0xffffff);
                }
                // System-font lines ignore the scroll window and are drawn whenever they are on
                // screen.
                if(isFont == 0)
                    graphics.drawString(substr, x, y, anchor);
                else {
                    if (lines == -1) {
                        drawText(graphics, substr, x, y, 1, anchor, bold);
                    } else {
                        if (y >= scrollY2 && y <= scrollY2 + lineHeight * (lines-1)) {
                            drawText(graphics, substr, x, y, 1, anchor, bold);
                        }
                    }
                }
            }
            y += lineHeight;
            start = end + 1;
            line++;
        }
        return line;
    }

    private static void drawProgress() {
        // Nothing is drawn until the progress counter has started.
        if (subState2 == 0) return;
        // Compact view: black screen with the logo centred horizontally at x 88 (anchor 17 is
        // HCENTER plus TOP). The bar gets subState2 + 9 out of 31, so it starts at 10/31 and is
        // full at subState2 22.
        if (compactLayout) {
            graphics.setClip( 0, 0, 176, 208 );
            graphics.clipRect( 0, 0, 176, 208 );
            graphics.setColor( 0x000000 );
            graphics.fillRect( 0, 0, 176, 208 );
            graphics.drawImage( logoImage, 88, 80, 17 );
            drawProgressBar( 48, 150, 80, subState2 + 9, 31 );
            return;
        }

        // The backdrop and caption are painted on the first call only. Later calls redraw just the
        // box and bar over what is already on screen.
        if (loadingDone) {
            graphics.setClip( 0, 0, 176, 208 );
            graphics.clipRect( 0, 0, 176, 208 );
            graphics.setColor( 0x007236 );
            graphics.fillRect( 0, 0, 176, 208 );
            drawText( graphics, texts[78], 88, 65, 1, 1, 0 );
            loadingDone = false;
        }

        // A two-tone box of 116 by 24, light top half and dark bottom half, with the caption on
        // top and the bar below.
        graphics.setClip( 0, 0, 176, 208 );
        graphics.clipRect( 0, 0, 176, 208 );
        graphics.setColor( 0x7F7F7F );
        graphics.fillRect( 30, 100, 116, 12 );
        graphics.setColor( 0x333333 );
        graphics.fillRect( 30, 112, 116, 12 );
        drawBorder( 30, 100, 116, 24 );
        graphics.setClip( 0, 0, 176, 208 );
        graphics.clipRect( 0, 0, 176, 208 );
        graphics.setColor( 0xFFFFFF );
        drawText( graphics, texts[192], 88, 103, 1, 1, 0 );

        // The bar fills over 22 steps and stays full after that, because drawProgressBar clamps
        // the value.
        if (subState2 != 0) {
            drawProgressBar(48, 116, 80, subState2, 22);
        }
    }

    private static void drawLineup() {
        // Draws while loading is in progress, or always when screenState is 3.
        if (subState2 == 0 && (screenState != 3)) return;
        graphics.setClip( 0, 0, 176, 208 );
        graphics.clipRect( 0, 0, 176, 208 );
        graphics.setColor( 0x1A352B );
        graphics.fillRect( 0, 0, 176, 208 );

        drawBar( 10, 55, 156, 112, 0x7F7F7F, 1 );
        drawPanel( graphics, 10, 55, 157, 15 );
        graphics.setColor( 0x333333 );
        graphics.fillRect( 11, 156, 154, 11 );
        graphics.setColor( 0xFFFFFF );
        graphics.drawLine( 11, 156, 165, 156 );
        drawText( graphics, texts[144], 88, 58, 0, 1, 0 );
        // Display names
        int squad = squadStarts[(int) subState2 / 15];
        // Passing -1 draws every name line, whatever scrollY2 is.
        drawScrollingTextLines( texts[193 + squad], 20, 76, 9, 1, 0, 0, -1 );
        // Caption priority: gameMode 2, then gameMode 5 or 6, then the "VS." line for the first 10
        // steps (only once teamNames[0] is set), then one card name every 3 steps. subState2 16
        // gives (16-10)/3 = 2, so cardNames[0][2] is shown.
        if( gameMode == 2 )
            drawText( graphics, texts[23], 88, 148, 1, 1, 0 );
        else if(  (gameMode == 5) || (gameMode == 6) )
            drawText( graphics, texts[31], 88, 148, 1, 1, 0 );
        else if( subState2 < 10) {
            if( teamNames[0] != null )
                drawText( graphics, teamNames[0]+ "   VS.   " + teamNames[1], 88, 148, 1, 1, 0 );
        }
        else if( (subState2 - 10 ) / 3 < 11)
            drawText( graphics, (cardNames[0])[(subState2 - 10 ) / 3], 88, 148, 1, 1, 0 );
        if( screenState == 3 )
            drawProgressBar( 48, 160, 80, 42, 42 );
        else
            drawProgressBar( 48, 160, 80, subState2, 42 );
        // Same squad index as above; it selects the sprite layout for the current block.
        int nextStartOffset = (int) subState2 / 15;
        squad = squadStarts[nextStartOffset];
        // Returns quietly when the layout for this block is not loaded or is out of range.
        if (mapData == null || squad >= mapData.length || mapData[squad] == null) return;
        for (int i = 0; i < mapData[squad].length; i++) {
            Sprite.sprites[mapData[squad][i][0]].draw(graphics, mapData[squad][i][3],
                    ConvertByteToShort( mapData[squad][i], 4 ),
                    mapData[squad][i][6] == 1, false, ConvertByteToShort( mapData[squad][i], 1 ), mapData[squad][i][7]);
        }
    }

    /**
     * Display the progress bar
     */
    private static void drawProgressBar(int startX, int startY, int width, int progressBarValue, int total) {
        // Resets the clip, since earlier calls may have narrowed it.
        graphics.setClip( 0, 0, 176, 208 );
        graphics.clipRect( 0, 0, 176, 208 );
        // Compact style: the clip is tightened to the 2 px bar plus its 1 px outline, so nothing
        // outside it can be touched.
        if (compactLayout) {
            graphics.setClip( startX - 1, startY - 1, width + 2, 4 );
            graphics.clipRect( startX - 1, startY - 1, width + 2, 4 );
            graphics.setColor( 0x7F7F7F );
            graphics.fillRect( startX, startY, width, 2 );
            graphics.setColor( 0xffffff );
            graphics.drawRect( startX - 1, startY - 1, width + 1, 3 );
            graphics.setColor( 0xFF7402 );
            // Values above total are clamped. total must be non-zero, because it is the divisor.
            if( progressBarValue > total ) progressBarValue = total;
            // Fill width is proportional: value 21 of 42 on width 80 gives 40 px.
            graphics.fillRect( startX, startY, progressBarValue * width / total, 2 );
            return;
        }
        graphics.setColor( 0xFFFFFF );
        graphics.fillRect( startX, startY, width, 4 );
        graphics.setColor( 0x000000 );
        graphics.drawRect( startX, startY, width-1, 3 );
        graphics.setColor( 0xFF7402 );
        if( progressBarValue > total ) progressBarValue = total;
        // The fill is inset by 1 px on each side: 11 of 22 on width 80 gives 38 px. A value of 0
        // gives a width of -2, which fillRect does not paint.
        graphics.fillRect( startX + 1 , startY + 1 , progressBarValue * width / total - 2, 2 );
    }

    /**
     * Full-width grey band of height h, with white lines on both edges and a black shadow line one
     * pixel below.
     */
    private static void drawSeparator(int y, int h) {

        graphics.setClip( 0, 0, 176, 208 );
        graphics.clipRect( 0, 0, 176, 208 );
        graphics.setColor( 0x999999 );
        graphics.fillRect( 0, y , 176, h );
        graphics.setColor( 0xFFFFFF );
        graphics.drawLine( 0, y + h, 176, y + h );
        graphics.drawLine( 0, y, 176, y );
        graphics.setColor( 0x000000 );
        graphics.drawLine( 0, y + h + 1, 176, y + h + 1 );
    }

    private static void drawSlidingBanner(String str) {
        // In phase 6 the banner shows for ticks 10 to 240; in other phases only for ticks 210 to
        // 240. Early returns leave animFrame unchanged.
        if (Battle.phase == 6) {
            if (Battle.phaseTicks < 10 || Battle.phaseTicks > 240) return;
        } else {
            if (Battle.phaseTicks < 210 || Battle.phaseTicks > 240) return;
        }
        // Everything is clipped to the band from y 65 to 95.
        graphics.setClip( 0, 65, 176, 31 );
        graphics.clipRect( 0, 65, 176, 31 );

        // For the first 23 frames, two white lines grow from opposite edges by 36 px per frame and
        // cross the whole width by frame 5.
        if (animFrame < 23) {
            graphics.setColor( 0xffffff );
            graphics.drawLine(0, 65 + animStep, animFrame * 36, 65 + animStep);
            graphics.drawLine(176-animFrame*36, 94-animStep, 176, 94-animStep);
        } else {
            graphics.setColor( 0xffffff);
            graphics.drawLine(slideX2, 65 + animStep, 176, 65 + animStep);
        }

        if (animFrame > 4) {
            if (Battle.phase == 8 || Battle.phase == 5) graphics.setColor( 0xFF9E00 );
            else graphics.setColor( 0xFF9A3E );
            // The band height is 28 - 2*animStep. Frames 19 to 22 draw 22, 16, 10 and 4 px, and
            // from frame 23 the height is negative and nothing is filled.
            graphics.fillRect(0, 66 + animStep, 176, 28 - animStep*2);
            // The clip is widened upward to y 46 so that the image at y 46 can extend above the
            // band.
            graphics.setClip( 0, 46, 176, 208 );
            graphics.clipRect( 0, 46, 176, 208 );
            // The image disappears after frame 16 and the text after frame 17, before the band
            // collapses.
            if (animFrame < 17) graphics.drawImage(buttonImage, 128, 46, 0);
            if (animFrame < 18) drawText(graphics, str, 65, 80, 0, 1, 0);
            if (animFrame > 17 && animFrame < 23) animStep += 3;
            // Starting from 0, slideX2 reaches 176 after two frames, and the line is then gone.
            // This method never resets animFrame, animStep or slideX2, so they must be reset
            // before the next banner.
            if (animFrame > 22) slideX2 += 4*22;
        }
        animFrame++;
    }

    private static void drawScoreboard() {
        // No scoreboard is drawn in gameMode 2.
        if (gameMode == 2) return;
        graphics.setClip( 0,0,176,208);
        graphics.clipRect( 0,0,176,208);

        drawHighlightBar(160, 24, 50, 3, 0xFF9E00 );
        // Visible only on shared banner frames 5 to 44.
        if (animFrame > 4 && animFrame < 20+25) {
            drawDigit( 0, 44, 167 );
            drawMarker(graphics, 0,44,167,0);
            drawDigit( 1, 117, 167 );
            drawMarker(graphics,1,117,167,0);
            // The left label is anchored left at x 4 and the right one anchored right at x 172.
            drawText(graphics, labels2[fontMode == 0 ? digitCodes[0]:cellOrder[digitCodes[0]]], 4, 167, 0, 0, 0);
            drawText(graphics, labels2[fontMode == 0 ? digitCodes[1] : cellOrder[digitCodes[1]]], 172, 167, 0, 2, 0);
            // During phase 1 the conceding side's score blinks
            label:
            {
                // phaseTicks % 6 >= 3 hides a score for 3 ticks out of every 6. The left score
                // blinks when playerSide is not 0, the right when it is not 1.
                if(!(Battle.phase == 1 && Battle.playerSide != 0 && Battle.phaseTicks % 6 >= 3)) {
                    drawText(graphics, ""+Battle.leftSide.score, 81, 167, 0, 2, 0);
                }
                // Breaking out of the block skips only the right score; the colon below is still
                // drawn.
                if (Battle.phase == 1 && Battle.playerSide != 1 && Battle.phaseTicks % 6 >= 3) break label;
                drawText(graphics, ""+Battle.rightSide.score, 99, 167, 0, 0, 0);
            }
            drawText(graphics, ":", 90, 167, 0, 1, 0);
        }
    }

    private static void drawStatBar(String name, int stat) {
        // Set before the tick checks, so the panel position updates even on frames that return
        // early.
        panelX = Battle.subPhase > 2 ? 200 : 30;

        // In phase 6 the panel appears after tick 30; in other phases after tick 230.
        if (Battle.phase == 6) {
            if (Battle.phaseTicks < 30) {
                return;
            }
        } else {
            if (Battle.phaseTicks < 230) {
                return;
            }
        }
        int progress = 0;
        graphics.setClip( 0, 0, 176, 208 );
        graphics.clipRect( 0, 0, 176, 208 );
        graphics.setColor( 0x7F7F7F );
        graphics.fillRect( panelX, 172, 120, 16 );
        graphics.setColor( 0xFF9A3E ); //orange
        graphics.fillRect( panelX, 188, 120, 12 );
        drawBorder( panelX, 172, 120, 28 );
        graphics.setColor( 0x000000 );
        graphics.drawLine( panelX, 200, panelX + 120, 200 );
        graphics.drawLine( panelX + 120, 172, panelX + 120, 200 );

        // Pick the team the statistic is shown for
        progress = 0;
        // && binds before ||, so the player's side is chosen when subPhase is 3 in phase 6 or 7,
        // or in any tick of phase 5. Otherwise the opposing side is shown.
        if (Battle.subPhase == 3 && ((Battle.phase == 6) || (Battle.phase == 7)) || Battle.phase == 5) {
            progress = Battle.playerSide;
        } else {
            progress = 1 - Battle.playerSide;
        }
        drawDigit( progress, panelX + 25, 186 );
        drawText(graphics, teamNames[progress], panelX + 45, 191, 1, 0, 2);
        // Percentages use integer division and give 0 when the total is 0. If column 6 is 3 and
        // column 7 is 4, 300/4 shows 75%. Only this percentage is capped at 100.
        if (stat == TAB_INFO ) {
            progress = (teamStats[progress][goalTotalStat] == 0  ? 0 : (100 * teamStats[progress][TAB_INFO] / teamStats[progress][goalTotalStat]));
            if( progress > 100 ) progress = 100;
            drawText(graphics, name + "  " + progress + "%", panelX + 60, 178, 1, 1, 0);
        } else if (stat == TAB_EXIT) {
            progress = (teamStats[progress][passTotalStat] == 0  ? 0 : (100 * teamStats[progress][TAB_EXIT] / teamStats[progress][passTotalStat]));
            drawText(graphics, name + "  " + progress + "%", panelX + 60, 178, 1, 1, 0);
        } else {
            // Any other column is shown as its raw count.
            drawText(graphics, name + "  " + teamStats[progress][stat], panelX + 60, 178, 1, 1, 0);
        }
    }

    /**
     * Draws a menu box with the selected row highlighted and, if asked, a white field on each row
     */
    private static void drawPlayerGrid(int iX, int iY, int rectWidth, int itemCount, int textOffsetX, int fieldWidth, boolean drawFields) {
        graphics.setClip( 0, 0, 176, 208 );
        graphics.clipRect( 0, 0, 176, 208 );
        graphics.setColor( 0xFFFFFF );
        // Kept for code that needs the first row position after this call.
        menuBaseY = iY + 2;
        graphics.setColor( 0xFFFFFF );
        // The box height is 15 px per row: 4 rows give 60 px.
        graphics.drawRect( iX, iY, rectWidth, MENU_ITEM_HEIGHT * itemCount );
        graphics.setColor( 0x615E61 );
        graphics.fillRect( iX + 1, iY + 1, rectWidth - 1, MENU_ITEM_HEIGHT * itemCount - 1 );

        graphics.setColor( 0x000000 );
        // Black lines one pixel outside the bottom and right edges form a drop shadow.
        graphics.drawLine( iX + 1, iY + MENU_ITEM_HEIGHT * itemCount + 1, iX + rectWidth, iY + MENU_ITEM_HEIGHT * itemCount + 1 );
        graphics.drawLine( iX + rectWidth + 1, iY + 1, iX + rectWidth + 1, iY + MENU_ITEM_HEIGHT * itemCount + 1 );

        graphics.setColor( 0xFFFFFF );
        // The highlight comes from selectedIndex, not from a parameter, so the caller must keep it
        // within 0 to itemCount-1 or the highlight lands outside the box.
        graphics.drawRect( iX , iY + MENU_ITEM_HEIGHT * selectedIndex , rectWidth, MENU_ITEM_HEIGHT );
        graphics.setColor( 0xEB5E01 );
        graphics.drawRect( iX + 1 , iY + MENU_ITEM_HEIGHT * selectedIndex + 1, rectWidth - 2, MENU_ITEM_HEIGHT - 2 );
        graphics.setColor( 0xFF9E00 );
        graphics.fillRect( iX + 2, iY + MENU_ITEM_HEIGHT * selectedIndex + 2 , rectWidth - 3, MENU_ITEM_HEIGHT - 3 );
        if( !drawFields )
            return;
        for (int i = 0; i < itemCount; i++) {
            // On level 120 only the first row gets a field when paused3 is set, and the first
            // three rows otherwise.
            if (level == 120) {
                if (i > (paused3 ? 0 : 2)) continue;
            }
            graphics.setColor( 0xFFFFFF );
            // Each field is inset 2 px from the top of its row and is 11 px tall. Black lines on
            // its left and top edges give a sunken look.
            graphics.fillRect( iX + textOffsetX, iY + 2 + MENU_ITEM_HEIGHT * i, fieldWidth, MENU_ITEM_HEIGHT - 4 );
            graphics.setColor( 0x000000 );
            graphics.drawLine( iX + textOffsetX, iY + 2 + MENU_ITEM_HEIGHT * i, iX + textOffsetX, iY + 2 + MENU_ITEM_HEIGHT * i + MENU_ITEM_HEIGHT - 5 );
            graphics.drawLine( iX + textOffsetX, iY + 2 + MENU_ITEM_HEIGHT * i, iX + textOffsetX + fieldWidth - 1, iY + 2 + MENU_ITEM_HEIGHT * i );
        }
    }

    /**
     * The third and fourth arguments act as width and height: the outline covers startX to
     * startX+endX-1 and startY to startY+endY-1.
     */
    private static void drawBorder(int startX, int startY, int endX, int endY) {
        graphics.setClip( 0, 0, 176, 208 );
        graphics.clipRect( 0, 0, 176, 208 );
        graphics.setColor( 0xFFFFFF );
        graphics.drawLine( startX, startY, startX, startY + endY -1 );
        graphics.drawLine( startX + endX -1, startY, startX + endX -1, startY + endY -1 );
        graphics.drawLine( startX, startY, startX + endX-1, startY  );
        graphics.drawLine( startX, startY + endY -1, startX + endX-1, startY + endY -1 );
    }

    private static void drawFormation(int startX, int startY) {
        graphics.setClip( 0, 0, 176, 208 );
        graphics.clipRect( 0, 0, 176, 208 );
        //Field
        for (int i = 0; i < 7; i++) {
            graphics.setColor( STRIPE_COLORS[i % 2] );
            graphics.fillRect( startX, startY + i * 35 / 7, 67, 5 );
        }
        graphics.setColor( 0xFFFFFF );
        graphics.drawRect( startX, startY, 67, 35 );
        graphics.drawLine( startX + 33, startY, startX + 33, startY + 35 );

        // Goal areas and centre circle
        graphics.drawRect( startX , startY  + 10, 8, 15);
        graphics.drawRect( startX + 67 - 8, startY + 10, 8, 15 );
        graphics.drawArc( startX + 33 - 8, startY + 17 - 8, 16, 16, 0, 360 );

        // Player markers
        int horizontalPosition = 0, verticalPosition  = 0, animation = 0;

        // Marker positions are offsets from the pitch centre at (startX+33, startY+17). The keeper
        // is fixed at -32, one pixel inside the left edge.
        for(int i = 0; i < 11; i++) {
            if (i  == 0) {
                horizontalPosition = -32;
                verticalPosition = 0;
                animation =  17; //goal keeper
            } else {
                // The shift and division scale unit values onto the pitch. attackRange 16 gives
                // 512*67/1056 = 32, and attackCooldown 10 gives 320*35/672 = 16.
                horizontalPosition = (Battle.sides[0].units[i].attackRange<< 5) * 67 / 1056;
                verticalPosition = (Battle.sides[0].units[i].attackCooldown<< 5) * 35 / 672;
                // Slot 3 uses animation 18, slot 2 uses 19, and all others use 17.
                if (Battle.sides[0].units[i].slot == 3) {
                    animation =  18;
                }  else if (Battle.sides[0].units[i].slot == 2) {
                    animation =  19;
                } else {
                    animation =  17;
                }
            }

            // A 3 by 3 clip around each marker shows only a dot of the sprite.
            graphics.setClip( horizontalPosition-1 + startX + 33, verticalPosition-1 + startY + 17, 3, 3 );
            graphics.clipRect( horizontalPosition-1 + startX + 33, verticalPosition-1 + startY + 17, 3, 3 );
            // On level 105 the selected marker advances sentinelB's animation on every call, so it
            // animates. The highlighted marker uses sentinelC's animation 21 without advancing it.
            if (i  == selectedIndex && level == 105){
                Entity.sentinelB.setAnimation( 20, false );
                Entity.sentinelB.advanceFrame();
                Entity.sentinelB.sprite.draw( graphics, horizontalPosition + startX + 33, verticalPosition + startY + 17 + 2, false, false, Entity.sentinelB.frameData, 0 );
            }
            else if (i  == highlightedIndex && level == 105) {
                Entity.sentinelC.setAnimation( 21, false );
                Entity.sentinelC.sprite.draw( graphics, horizontalPosition + startX + 33, verticalPosition + startY + 17 + 2, false, false, Entity.sentinelC.frameData, 0 );
            }
            else {
                Entity.sentinelC.setAnimation( animation, false );
                Entity.sentinelC.sprite.draw( graphics, horizontalPosition + startX + 33, verticalPosition + startY + 17 + 2, false, false, Entity.sentinelC.frameData, 0 );
            }
        }
        // Levels 107 and 109 show no substitutes.
        if (level == 107 || level == 109) return;
        // Substitutes in a row at a fixed screen position
        for (int i = 11; i < 20; i++) {
            graphics.setClip( 119 + (i-11) * 5, 102, 3, 3 );
            graphics.clipRect( 119 + (i-11) * 5, 102, 3, 3 );
            if (i  == selectedIndex && level == 105){
                Entity.sentinelB.setAnimation( 20, false );
                Entity.sentinelB.advanceFrame();
                Entity.sentinelB.sprite.draw( graphics, 119 + (i-11) * 5, 104, false, false, Entity.sentinelB.frameData, 0 );
            }
            else if (i  == highlightedIndex && level == 105) {
                Entity.sentinelC.setAnimation( 21, false );
                Entity.sentinelC.sprite.draw( graphics, 119 + (i-11) * 5, 104, false, false, Entity.sentinelC.frameData, 0 );
            }
            else {
                // Substitutes take their slot from record i of cellData instead of from
                // Battle.sides.
                byte fieldTile = cellData[0 + i * 8 + 7];
                if (fieldTile  == 3) animation =  18;
                else if (fieldTile  == 2) animation =  19;
                else animation =  17;
                Entity.sentinelC.setAnimation( animation, false );
                Entity.sentinelC.sprite.draw( graphics, 119 + (i-11) * 5, 104, false, false, Entity.sentinelC.frameData, 0 );
            }
        }

    }
}
