/*
 * Draws the cup and league screens of a game on a 176×208 Nokia full-screen canvas and steps a
 * match through its stages. All state is static: the shared Graphics, images, text table and
 * counters such as tick, ceremonyFrame and phase2 are set elsewhere and read by each paint method.
 * paintCeremonyTab is called once per frame and moves through a scripted sequence by its own frame
 * count, ending by saving and switching screens. setupMatch resets Battle and both sides and opens
 * stage 1, and each later processTurn call either swaps ends into the next stage, enters stage 99,
 * or ends the match through startSeason.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;

public final class GameCanvas extends FullCanvas implements Runnable
{
    public static int frameCount;

    private static boolean running2 = true;

    /**
     * Screen state starts at 1.
     */
    public static int screenState = 1;

    public static int subState = 0;

    public static boolean autoTrack = true;

    private static Graphics graphics;

    static Graphics3D graphics3D = Graphics3D.getInstance();
    private static boolean hintShown = false;

    public static String[] texts;
    private static String dataPath = "/array.bin";

    public static int level;

    /**
     * Set to 106 by processTurn when a match ends.
     */
    public static int animDelay = 101;

    private static Image background2;
    private static Image cupImage;
    private static Image backgroundImage;
    private static Image iconImage;
    private static Image background3;
    private static Image buttonImage;

    private static Image frameImage;

    private static Image[] images = new Image[16];

    private static int tick;
    private static int selectedIndex;

    /**
     * Only element 0 is read here: it holds the team id that drawBracket compares with
     * cellPartners entries to pick which entry blinks and which lines turn red.
     */
    private static int[] digitCodes = new int[2];

    static byte[][][] mapData = null;

    public static int ceremonyFrame = 0;
    public static int animStep = 0;
    public static int slideX2 = 0;
    public static boolean optionFlag = false;

    private static boolean ceremonyActive = false;

    /**
     * Each entry is the right-hand edge of one badge frame in cupImage, and each frame starts
     * where the previous one ends: 0–32, 32–78, 78–114, 114–174, 174–222, 222–258; badgeWidths
     * gives the matching widths.
     */
    private static final int[] badgeOffsets = {32, 78, 114, 174, 222, 258};
    private static final int[] badgeWidths = {32, 46, 36, 60, 48, 36};
    private static final int[] badgeHeights = {79, 79, 79, 79, 78, 78};

    /**
     * Applied to the left side's upper and lower limits in gameMode 2 only.
     */
    private static int minOffset = -4;
    private static int maxOffset = 8;
    /**
     * Counts matches started in gameMode 0.
     */
    private static int roundCounter;

    public static int currentScreen;
    public static long accumulatedTime;
    public static int clockHour;
    public static int angleMin;
    public static int maxMinutes;
    private static boolean blinkOn;

    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int scrollStep = 0;
    public static int viewLeft;
    public static int pitchLength = 580;
    public static int pitchWidth = 320;
    public static int viewTop;
    public static int pitchCenter = 238;

    /**
     * Element 0 is the height of the text band that paintCeremonyTab clips its title and slide
     * text to.
     */
    static final byte[] barSizes = {10, 5};

    public static int cursorX;
    public static int animTick;
    public static boolean isMatchReady;
    public static int gameMode;
    public static int teamCount = 10;
    public static int selectedSide = 1;
    /**
     * One row per side, teamCount shorts each, zeroed by setupMatch before every match.
     */
    public static short[][] teamStats = new short[2][teamCount];

    private static String[] labels2 = new String[49];
    private static boolean canAdvanceCup = true;
    private static boolean canAdvanceLeague = true;


    /**
     * Resets the clip to the full 176×208 screen first, so the fill is never limited by a clip
     * left over from an earlier draw.
     */
    private static final void fillScreen(int color)
    {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(color);
        graphics.fillRect(0, 0, 176, 208);
    }

    /**
     * Call once per frame; every step is keyed to ceremonyFrame, which this method increments.
     * While ceremonyActive is false only the idle screen is drawn; while it is true the sequence
     * runs: grid until frame 18, badge with rising text, bars closing at frames 63–72, slide-in
     * text at frames 73–89, and at frame 91 saving and leaving the screen.
     */
    public static final void paintCeremonyTab()
    {
        ceremonyFrame++;

        graphics.setColor(16777215);
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 0, 176, 208);
        graphics.fillRect(0, 0, 176, 208);

        // Before frame 73 the letterbox bars are still open, so the full scene is drawn; after
        // that only the slide-in text is added on top.
        if(!ceremonyActive || ceremonyFrame < 73)
        {
            // Bar travel is 8 px per animStep, so 5 steps bring the top edge (62 + 40) and the
            // bottom edge (142 − 40) together at y 102.
            int animSpeed = animStep * 80 / 10;
            int offset = 80;

            graphics.drawImage(background2, 0, 64, 0);

            if(ceremonyActive && ceremonyFrame >= 18)
            {
                graphics.setColor(16777215);
                graphics.fillRect(0, 62, 176, 80);

                // fontMode 1 picks badges 0–2 and fontMode 2 picks badges 3–5, offset by variant.
                drawBadge((fontMode - 1) * 3 + variant);

                if(ceremonyFrame > 28)
                {
                    level = 0x71;
                    // The start y moves up 8 px per frame after frame 28, so the lines scroll up
                    // from the bottom of the band at y 142.
                    drawScrollingTextLines(texts[191], 20, 142 - (8 * ((ceremonyFrame - 18) - 10)), 10, 1, 0, 2, -1);
                    level = 0x71;
                }
            } 
            else if(!ceremonyActive || ceremonyFrame < 18)
            {
                // Horizontal lines every 3 px across the 80 px band; while active, each line is
                // drawn 1 to 3 px thick, cycling every 6 frames.
                for(int gtz_x = 0; gtz_x < offset; gtz_x += 3)
                    for(int b = 0; b <= (!ceremonyActive ? 0 : (ceremonyFrame) / 6 % 3); b++)
                    graphics.drawLine(0, 62 + gtz_x + b, 208, 62 + gtz_x + b);
        
                // Vertical lines of the same grid; the loop runs to 208, past the 176 px screen
                // width, which the clip cuts off.
                for(int gtz_x = 0; gtz_x < 208; gtz_x += 3)
                    for(int b = 0; b <= (!ceremonyActive ? 0 : (ceremonyFrame) / 6 % 3); b++)
                    graphics.drawLine(0 + gtz_x + b, 62, 0 + gtz_x + b, 62 + offset);

                drawBadge((fontMode - 1) * 3 + variant);
            }

            graphics.setClip(0, 62, 176, offset);
            drawParticles(graphics);

            graphics.setColor(0xffffff);
            if(!ceremonyActive || ceremonyActive && ceremonyFrame < 98)
            {
                // The title band sits at y 99 and, once the ceremony passes frame 18, moves up 4
                // px per frame.
                graphics.setClip(0, (99 - ((ceremonyActive && ceremonyFrame >= 18) ? (ceremonyFrame - 18) * 4 : 0)), 176, barSizes[0]);
                graphics.clipRect(0, (99 - ((ceremonyActive && ceremonyFrame >= 18) ? (ceremonyFrame - 18) * 4 : 0)), 176, barSizes[0]);
        
                // Three copies of the title are drawn at slightly different x offsets to outline
                // it. While inactive the x follows a triangle wave of period 28 frames: at frame
                // 10, p = (10 >> 1) % 14 = 5, so the copies land at x 91, 93 and 92.
                drawText(graphics, texts[190], 87 + (ceremonyActive ? 0 : ((((ceremonyFrame) >> 1) % 14 < 7) ? (((ceremonyFrame) >> 1) % 14 - 1) : (16 - ((ceremonyFrame) >> 1) % 14))), (99 - ((ceremonyActive && ceremonyFrame >= 18) ? (ceremonyFrame - 18) * 4 : 0)), 0, 1, 2);

                graphics.setClip(0, (99 - ((ceremonyActive && ceremonyFrame >= 18) ? (ceremonyFrame - 18) * 4 : 0)), 176, barSizes[0]);
                graphics.clipRect(0, (99 - ((ceremonyActive && ceremonyFrame >= 18) ? (ceremonyFrame - 18) * 4 : 0)), 176, barSizes[0]);
                drawText(graphics, texts[190], 87 + (ceremonyActive ? 1 : ((((ceremonyFrame) >> 1) % 14 < 7) ? (((ceremonyFrame) >> 1) % 14 + 1) : (15 - ((ceremonyFrame) >> 1) % 14))), (99 - ((ceremonyActive && ceremonyFrame >= 18) ? (ceremonyFrame - 18) * 4 : 0)), 0, 1, 2);

                graphics.setClip(0, (99 - ((ceremonyActive && ceremonyFrame >= 18) ? (ceremonyFrame - 18) * 4 : 0)), 176, barSizes[0]);
                graphics.clipRect(0, (99 - ((ceremonyActive && ceremonyFrame >= 18) ? (ceremonyFrame - 18) * 4 : 0)), 176, barSizes[0]);
                drawText(graphics, texts[190], 87 + (ceremonyActive ? 0 : ((((ceremonyFrame) >> 1) % 14 < 7) ? (((ceremonyFrame) >> 1) % 14) : (14 - ((ceremonyFrame) >> 1) % 14))), (99 - ((ceremonyActive && ceremonyFrame >= 18) ? (ceremonyFrame - 18) * 4 : 0)), 0, 1, 1);
            }

            // Letterbox bars: the white fills cover everything above and below the band, and the
            // orange lines mark their inner edges, so the band narrows as animSpeed grows.
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(0, 0, 176, 208);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 176, 62 + animSpeed);
            graphics.fillRect(0, 142 - animSpeed, 176, 66 + animSpeed);
            graphics.setColor(0xff9e00);
            graphics.drawLine(0, 62 + animSpeed, 176, 62 + animSpeed);
            graphics.drawLine(0, 142 - animSpeed, 176, 142 - animSpeed);
            // Footer text is clipped to a 5 px strip at y 200.
            graphics.setClip(0, 200, 176, 5);
            graphics.clipRect(0, 200, 176, 5);
            drawText(graphics, texts[132], 8, 200, 1, 0, 2);
        }

        if(!ceremonyActive)
            return;

        // animStep grows on even frames 64–72, five steps in all, which closes the bars fully if
        // it started at 0.
        if(ceremonyFrame >= 63 && ceremonyFrame < 73)
        {
            if(ceremonyFrame % 2 == 0)
                animStep++;
        }

        if(ceremonyActive && ceremonyFrame >= 73 && ceremonyFrame < 90)
        {
            graphics.setColor(0xff9e00);
            // The clip width is slideX2, so texts[150] is revealed from the left while the orange
            // line at y 102 shrinks from the left.
            graphics.setClip(0, (102 - barSizes[0] / 2), 0 + (slideX2), barSizes[0]);
            graphics.clipRect(0, (102 - barSizes[0] / 2), 0 + (slideX2), barSizes[0]);

            drawTextShadow(graphics, texts[150], 88, (102 - barSizes[0] / 2), 0, 1, 1);

            graphics.setClip(0, (102 - barSizes[0] / 2), 176, barSizes[0]);
            graphics.clipRect(0, (102 - barSizes[0] / 2), 176, barSizes[0]);
            graphics.drawLine(0 + (slideX2), 102, 176, 102);

            // At 17 px per frame the reveal passes the 176 px width after 11 frames, before the
            // window ends at frame 90.
            slideX2 += 17;
        }

        // Frame 91 ends the ceremony: history is recorded, the screen switches to 125, the bracket
        // progress is cleared and the store is written, named "cup_sav" or "league_sav" plus the
        // variant digit depending on fontMode.
        if(ceremonyFrame > 90)
        {
            recordHistory();

            setScreen(125);

            phase2 = 0;

            accessRecordStore(true, (fontMode == 1 ? "cup_sav" : "league_sav") + variant);

            resetCounters();
            // Cleared last so that later calls draw only the idle screen.
            ceremonyActive = false;
        }
    }

    /**
     * Indices outside 0–5 draw nothing. The clip is a badge-sized box centred on screen, and the
     * sheet is shifted so that column badgeOffsets[i] − badgeWidths[i] lands on the clip's left
     * edge. For i = 1 the clip starts at x 65 and the sheet is drawn at 111 − 78 = 33, so sheet
     * columns 32–78 show.
     */
    public static final void drawBadge(int i)
    {
        if(i < 0 || i >= 6)
            return;

        graphics.setClip((176 - badgeWidths[i]) >> 1, (208 - badgeHeights[i]) >> 1, badgeWidths[i], badgeHeights[i]);
        graphics.clipRect((176 - badgeWidths[i]) >> 1, (208 - badgeHeights[i]) >> 1, badgeWidths[i], badgeHeights[i]);
        graphics.drawImage(cupImage, ((176 + badgeWidths[i]) >> 1) - badgeOffsets[i], (208 - badgeHeights[i]) >> 1, 0);
    }

    // Sorts the teams by wins, then by points, and draws the standings table
    private static void drawRankingTable()
    {
        // In cup mode (fontMode 1) each group has 4 teams, stored at cellStats[selectedIndex * 4
        // ..]; otherwise all slotCount teams are ranked.
        int numTeams;
        
        if(fontMode == 1)
            numTeams = 4;
        else
            numTeams = slotCount;

        byte[] arrIndices = new byte[numTeams];
        for(byte i = 0; i < numTeams; i++)
            arrIndices[i] = i;

        byte[] wins = new byte[numTeams];
        short[] points = new short[numTeams];
        if(fontMode == 1)
        {
            for(int i = 0; i < 4; i++)
            {
                wins[i] = cellStats[selectedIndex * 4 + i][1];
                // Points are a big-endian short in bytes 5 and 6 of the team's stat row; byte 1 is
                // the win count used as the first sort key.
                points[i] = readBigEndianShort(cellStats[selectedIndex * 4 + i], 5);
            }
        } else {
            for(int i = 0; i < numTeams; i++)
            {
                wins[i] = cellStats[i][1];
                points[i] = readBigEndianShort(cellStats[i], 5);
            }
        }

        short tmpS;
        byte index;
        // Exchange sort in descending order that swaps wins, points and arrIndices together, so
        // arrIndices[r] ends up as the team at rank r. Example: wins {1,3,3} and points {5,2,7}
        // end as team order {2,1,0}. Equal wins and points are not swapped, so their order depends
        // on the exchanges made.
        for(int i = 0; i < numTeams; i++)
        {
            for(int j = i + 1; j < numTeams; j++)
            {
                if(wins[i] < wins[j] || (wins[i] == wins[j] && points[i] < points[j]))
                {
                    // tmpS is a short, so the wins byte must be cast back when it is stored.
                    tmpS = wins[i];
                    wins[i] = wins[j];
                    wins[j] = (byte)tmpS;

                    index = arrIndices[i];
                    arrIndices[i] = arrIndices[j];
                    arrIndices[j] = index;

                    tmpS = points[i];
                    points[i] = points[j];
                    points[j] = tmpS;
                }
            }
        }

        int yPointer;
        if(fontMode == 1)
        {
            yPointer = 84;

            drawSeparator(55, 21);

            // The group letter is 'A' plus selectedIndex, so group 0 shows A and group 2 shows C.
            drawText(graphics, texts[99] + " " + (char)('A' + selectedIndex), 88, 62, 1, 1, 0);
            drawCounter(87, 57, 62, 1);
        } else {
            yPointer = 76;

            drawCounter(88, 107, 40, 0);
        }

        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 0, 176, 208);

        yPointer += 3;
        drawStripe(13, yPointer, 150, 71, 0xA7A2A7, 1);

        graphics.setColor(0);
        yPointer += 5;

        int xPointer;
        // Shades columns 0, 2 and 4 of the six stat columns, each 20 px wide starting at x 43, to
        // make them easier to read.
        for(xPointer = 0; xPointer < 6; xPointer++)
        {
            if(xPointer % 2 == 0)
            {
                graphics.setColor(0x7f7f7f);
                graphics.fillRect(22 + 21 + xPointer * 20, (yPointer + 9), 20, 56);
            }
        }

        drawPanel(graphics, 13, yPointer - 5, 151, 14);

        for(xPointer = 0; xPointer < 6; xPointer++)
            drawText(graphics, texts[82 + xPointer], 22 + 21 + xPointer * 20 + 10, yPointer, 1, 1, 2);

        // Exactly four rows are drawn, 13 px apart.
        yPointer += 14;
        for(xPointer = 0; xPointer < 4; xPointer++)
        {
            // The highlighted team is hidden for 5 of every 10 ticks, so it blinks; cup mode
            // compares the team's overall index (group base plus position) with highlightedTeam.
            if(fontMode == 1)
            {
                // The highlighted team blinks
                if(selectedIndex * 4 + arrIndices[xPointer] != highlightedTeam || (tick % 10) < 5)
                {
                    drawTensDigit(graphics, cellOrder[selectedIndex * 4 + arrIndices[xPointer]], 31 - 10, (yPointer + xPointer * 13));
                    drawFrame(graphics, cellOrder[selectedIndex * 4 + arrIndices[xPointer]], 31 - 10, (yPointer + xPointer * 13));
                }

                index = arrIndices[xPointer];

                drawText(graphics, "" + (xPointer + 1), 22 + 31, (yPointer + 3 + xPointer * 13), 1, 1, 2);
                // Columns k = 1–4 of the stat row go in columns centred at 73, 93, 113 and 133;
                // the points total gets its own column at x 153.
                for(int k = 1; k < 5; k++)
                drawText(graphics, "" + cellStats[selectedIndex * 4 + index][k], 22 + 21 + k * 20 + 10, (yPointer + 3 + xPointer * 13), 1, 1, 2);
                short pointsTotal = readBigEndianShort(cellStats[selectedIndex * 4 + index], 5);

                drawText(graphics, "" + pointsTotal, 153, (yPointer + 3 + xPointer * 13), 1, 1, 2);
            } else {
                // In league mode selectedIndex acts as a scroll offset into the ranking, so it
                // reads arrIndices up to selectedIndex + 3 and needs slotCount of at least
                // selectedIndex + 4. The rank shown is selectedIndex + row + 1.
                if(arrIndices[xPointer + selectedIndex] != highlightedTeam || (tick % 10) < 5)
                {
                    drawTensDigit(graphics, cellOrder[arrIndices[xPointer + selectedIndex]], 31 - 10, (yPointer + xPointer * 13));
                    drawFrame(graphics, cellOrder[arrIndices[xPointer + selectedIndex]], 31 - 10, (yPointer + xPointer * 13));
                }

                drawText(graphics, "" + (selectedIndex + xPointer + 1), 22 + 31, (yPointer + 3 + xPointer * 13), 1, 1, 2);
                for(int k = 1; k < 5; k++)
                drawText(graphics, "" + cellStats[arrIndices[xPointer + selectedIndex]][k], 22 + 21 + k * 20 + 10, (yPointer + 3 + xPointer * 13), 1, 1, 2);
                short pointsTotal = readBigEndianShort(cellStats[arrIndices[xPointer + selectedIndex]], 5);

                drawText(graphics, "" + pointsTotal, 153, (yPointer + 3 + xPointer * 13), 1, 1, 0);
            }
        }

    }

    /**
     * One row of 7 bytes per team: byte 1 is wins, bytes 1–4 are the four shown stats, and bytes
     * 5–6 are the big-endian points total.
     */
    private static byte[][] cellStats = new byte[32][7];
    /**
     * Bracket slots as laid out by drawBracket: 0–15 first round, 16–23 second, 24–27 third, 28–29
     * final. Each slot holds a team index used with cellOrder.
     */
    private static byte[] cellPartners = new byte[32];
    /**
     * Powers of two from 1 to 256, used by drawBracket for slot offsets and line spacing.
     */
    static final short[] bitMasks = {1, 2, 4, 8, 16, 32, 64, 128, 256};
    private static byte[] cellOrder = new byte[32];
    /**
     * Bracket progress: a round's lines are coloured only once phase2 passes 6 minus that round's
     * index; paintCeremonyTab resets it to 0.
     */
    private static int phase2 = 0;
    private static int highlightedTeam = 0;
    private static int slotCount = 0;
    /**
     * 1 selects cup mode (4-team groups, "cup_sav"); other values select league mode.
     */
    private static int fontMode = 0;
    private static int variant = 0;
    public static int bonusCount = 0;

    /**
     * Draws the team entries down both edges of the screen and then the connecting lines, round by
     * round from the outside in. When variant is odd (bo = 1) only 8 entries from slots 16–23 are
     * listed, 32 px apart; otherwise 16 entries from slots 0–15 are listed, 16 px apart.
     */
    private static void drawBracket()
    {
        int yPointer;
        int index1;
        int index2;

        drawSeparator(22 + 23, 140);

        int bo = variant % 2;
        for (int iTmp = 0; iTmp < 8 / (1 + bo); iTmp++)
        {
          int yPos;
          int matchCount = 16 * (1 + bo);
          int matchHeight = 16 + ((variant % 2) * 16);
          int xPos = 5 + bo * 10;

          // Entry y: with bo 0 the rows start at 55 and step 16 px; with bo 1 they start at 63 and
          // step 32 px.
          yPos = (31 + 16) + (matchCount >> 1) + (matchHeight * iTmp);

          graphics.setClip(0, 0, 176, 208);
          graphics.clipRect(0, 0, 176, 208);
          graphics.setColor(0x7f7f7f);
          graphics.fillRect(xPos, (yPos - 2), 15*2+1, 15);
          drawText(graphics, labels2[cellOrder[cellPartners[bo * 16 + iTmp]]], xPos + 1, (yPos + 4 - 1), 1, 0, 0);
          // The player's entry (digitCodes[0]) blinks for 5 of every 10 ticks.
          if(cellPartners[bo * 16 + iTmp] != digitCodes[0] || (tick % 10) < 5)
          {
            drawTensDigit(graphics, cellOrder[cellPartners[bo * 16 + iTmp]], ((xPos + 5) + 11), (yPos));
            drawFrame(graphics, cellOrder[cellPartners[bo * 16 + iTmp]], ((xPos + 5) + 11), (yPos));
          }

          xPos = 171 - bo * 10;
          graphics.setClip(0, 0, 176, 208);
          graphics.clipRect(0, 0, 176, 208);
          graphics.setColor(0x7f7f7f);
          graphics.fillRect(xPos - 10 - 20, (yPos - 2), 15*2, 15);
          // The right column holds the second half of the round, 8 / (1 + bo) slots after the left
          // entry.
          drawText(graphics, labels2[cellOrder[cellPartners[bo * 16 + iTmp + 8 / (1 + bo)]]], xPos - 15, (yPos + 4 - 1), 1, 0, 0);
          if(cellPartners[bo * 16 + iTmp + 8 / (1 + bo)] != digitCodes[0] || (tick % 10) < 5)
          {
            drawTensDigit(graphics, cellOrder[cellPartners[bo * 16 + iTmp + 8 / (1 + bo)]], (xPos - 10 - 20), (yPos));
            drawFrame(graphics, cellOrder[cellPartners[bo * 16 + iTmp + 8 / (1 + bo)]], (xPos - 10 - 20), (yPos));
          }

          graphics.setClip(0, 0, 176, 208);
          graphics.clipRect(0, 0, 176, 208);
        }

        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 0, 176, 208);
        // iTmp counts rounds from 4 (outermost, 16 lines) down to 1 (final, 2 lines); round 4 is
        // skipped when variant is 1. jTmp runs over 2^iTmp lines, and an even jTmp is the left
        // side (signTmp −1) while an odd one is the right side (signTmp +1).
        for (int iTmp = 1 + 3; iTmp > 0; iTmp--)
        {
            if (variant != 1 || iTmp != 4)
            {
                for (int jTmp = 0; jTmp < 2 << (iTmp - 1); jTmp++)
                {
                    int nTmp = jTmp % 2;
                    int signTmp = nTmp * 2 - 1;
                    // A line is coloured only once phase2 has passed 6 − iTmp: red if it carries
                    // the player's team, yellow otherwise. Until then it is dark teal.
                    if (phase2 > 6 - iTmp)
                    {
                        if (iTmp == 1)
                        {

                            if(cellPartners[28 + nTmp] == digitCodes[0])
                                graphics.setColor(255, 48, 0);
                            else
                                graphics.setColor(0xffff00);


                        }
                        else if (cellPartners[(4 - iTmp) * (10 - (2 * (4 - iTmp))) * 2 + nTmp * bitMasks[iTmp - 1] + jTmp / 2] == digitCodes[0])
                            graphics.setColor(255, 48, 0);
                        else
                        {
                            graphics.setColor(0xffff00);
                        }
                    }
                    else
                    {
                        graphics.setColor(0x336666);
                    }
                    // The y of a line is the midpoint of the two entries feeding it. Round 4 gives
                    // 0, 16, 32…; round 3 gives 8, 40…; round 2 gives 24, 88; the final gives 56.
                    // index2 is the same value for the next round inward.
                    yPointer = 8 * (bitMasks[4 - iTmp] - 1) + (jTmp / 2) * bitMasks[4 + (4 - iTmp)];
                    index2 = 8 * (bitMasks[4 - (iTmp - 1)] - 1) + (jTmp / 2 / 2) * bitMasks[4 + (4 - (iTmp - 1))];
                    for (int kTmp = 0; kTmp < 2; kTmp++) {
                        // Each round's horizontal segment is 10 px long and 2 px thick, stepping
                        // 10 px toward the centre per round. On the left, round 4 runs from x 40
                        // to 50; on the right it runs from 136 to 126.
                        graphics.drawLine(5 + (179 - 13) * nTmp - 35 * signTmp - 10 * (4 - iTmp) * signTmp, 50 + 13 + yPointer + kTmp, 5 + (179 - 13) * nTmp - 35 * signTmp - 10 * (4 - iTmp + 1) * signTmp, 50 + 13 + yPointer + kTmp);
                    }

                    index1 = yPointer;
                    // The vertical joiner is extended by one pixel at its lower end so it covers
                    // the second pixel row of the 2 px horizontal line there.
                    if (index1 > index2) {
                        index1 = index1 + 1;
                    } else {
                        index2 = index2 + 1;
                    }
                    if (iTmp != 1) {
                        // The joiner is coloured only when the team in this slot reappears in the
                        // next round's slot, meaning it advanced, and the next round's reveal
                        // threshold has also passed.
                        if (cellPartners[16 + (4 - iTmp) * (10 - (2 * (4 - iTmp))) + nTmp * bitMasks[iTmp - 2] + jTmp / 2 / 2] == cellPartners[(4 - iTmp) * (10 - (2 * (4 - iTmp))) * 2 + nTmp * bitMasks[iTmp - 1] + jTmp / 2] && phase2 > 6 - iTmp + 1)
                        {
                            
                            if(cellPartners[16 + (4 - iTmp) * (10 - (2 * (4 - iTmp))) + nTmp * bitMasks[iTmp - 2] + jTmp / 2 / 2] == digitCodes[0])
                                graphics.setColor(255, 48, 0);
                            else
                                graphics.setColor(0xffff00);


                        }
                        else
                        {
                            graphics.setColor(0x336666);
                        }
                        for (int kTmp = 0; kTmp < 2; kTmp++) {
                            graphics.drawLine(5 + (179 - 13) * nTmp - 35 * signTmp - 10 * (4 - iTmp + 1) * signTmp + kTmp, 50 + 13 + index1, 5 + (179 - 13) * nTmp - 35 * signTmp - 10 * (4 - iTmp + 1) * signTmp + kTmp, 50 + 13 + index2);
                        }
                    }
                }
            }
        }
    }

    /**
     * drawRect covers w + 1 by h + 1 pixels, so w − 1 and h − 1 keep the white border inside the
     * filled box, with a darker border one pixel further in.
     */
    public static final void drawPanel(Graphics gt, int x, int y, int w, int h)
    {
        gt.setColor(0xff9a3e);
        gt.fillRect(x, y, w, h);
        gt.setColor(0xffffff);
        gt.drawRect(x, y, w - 1, h - 1);
        gt.setColor(0xeb5e01);
        gt.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    // Bottom bar; the lines get longer on a side that shows a label
    public static final void drawSoftkeyBar(boolean leftLabel, boolean rightLabel)
    {
        graphics.setClip(0, 198, 176, 30);
        graphics.setColor(0x0e4d4d);
        int barOffset = 0;
        for(int i = 0; i < 3; i++)
        {
            // Each of the three rows gets one pixel longer toward the centre, giving a slanted
            // edge above the solid strip filled at y 201–207.
            graphics.drawLine(0, 198 + i, 35 + i + (leftLabel ? 20 : 0), 198 + i);
            graphics.drawLine(176, 198 + i, 141 - i - (rightLabel ? 20 : 0), 198 + i);
        }
        graphics.fillRect(0, 201, 176, 7);
    }

    /**
     * Resets Battle for a new match. gameMode picks the controllers: normally the left side has AI
     * mode 0 and the right side mode 1, while mode 3 sets both to 1. Modes 2 and 6 jump straight
     * to phase 2; others run the opening phase 101 with all 22 units placed at x ±2560, one on
     * each side. The method ends with currentScreen at 1.
     */
    private static void setupMatch()
    {
        Battle.roundOver = false;
        resetColors();

        Battle.roundResult = 0;
        if(gameMode == 0) {
          // After at least one bonus the intro can be shown again, with about a one-in-three
          // chance per match.
          if(bonusCount == 0)
            Battle.introShown = false;
          else
          {
            if(randomRange(0, 100) <= 33)
                Battle.introShown = true;
          }

          roundCounter++;
        }

        Battle.leftSide.aiMode = 0;
        Battle.rightSide.aiMode = 1;

        if(gameMode == 3)
        {
            Battle.leftSide.aiMode = 1;
        } 
        else if(gameMode == 2)
        {
            Battle.leftSide.upperLimit = minOffset;
            Battle.leftSide.lowerLimit = maxOffset;
        }

        Battle.turnSide = 0;
        Battle.leftSide.facingRight = true;
        Battle.rightSide.facingRight = false;

        int i;
        for(i = 0; i < teamCount; i++)
        {
            teamStats[0][i] = 0;
            teamStats[1][i] = 0;
        }

        Battle.leftSide.score = 0;
        Battle.rightSide.score = 0;

        for(i = 0; i < 2; i++)
        {
            for(int j = 0; j < 11; j++)
            {
                // Both sides always have 11 units, loaded again for every match.
                Battle.sides[i].units[j].loadProfile();
            }
        }

        for(i = 0; i < 2; i++)
        {
            Battle.sides[i].lastMoraleTick = 0L;
            // Every side starts a match with morale 55 and morale level 0.
            Battle.sides[i].morale = 55;
            Battle.sides[i].moraleLevel = 0;
        }

        Battle.stageStarted = false;
        if(gameMode == 2 || gameMode == 6)
        {
            Battle.startPhase(2, Battle.turnSide, 0, 0);
        } 
        else 
        {
            Battle.setupRound();

            Battle.phase = -1;
            // lastPhase is set equal to phase so the first phase change is not taken as a pending
            // transition.
            Battle.lastPhase = Battle.phase;

            applyPresetCamera(130, 0);
            updateCamera(true);

            Battle.startPhase(101, Battle.turnSide, 0, 0);

            for(i = 0; i < 11; i++){
                Soldier CatchingPlayer;
                CatchingPlayer = Battle.leftSide.units[i];
                CatchingPlayer.posX = -(640 * 4);
                CatchingPlayer.posY = 102656;
                CatchingPlayer.facing = 0;
                CatchingPlayer.stopMoving(true);

                CatchingPlayer = Battle.rightSide.units[i];
                CatchingPlayer.posX = 640 * 4;
                CatchingPlayer.posY = 102656;
                CatchingPlayer.facing = 0;
                CatchingPlayer.stopMoving(true);
            }
        }

        // advanceStage increments first, so starting from 0 makes the first stage 1.
        currentScreen = 0;

        advanceStage();

        drawMinimap();

        cursorX = 0;
        animTick = 0;
        isMatchReady = false;

        Soldier.breakaway = null;
    }

    /**
     * Starts the next stage with its clock reset. Stages 1 and 2 run 45 minutes, and stage 2
     * starts its clock at 45. Stages 3 and 4 run 15 minutes, and stage 4 starts at 15.
     */
    private static void advanceStage()
    {
        currentScreen++;

        accumulatedTime = 0L;
        clockHour = currentScreen == 2 ? 45 : currentScreen == 4 ? 15 : 0;

        angleMin = 0;
        blinkOn = false;

        maxMinutes = currentScreen <= 2 ? 45 : 15;
    }

    /**
     * Stages 1 and 3 are never complete. Stage 2 ends the match unless canAdvanceCup is set and
     * the scores are level; stage 4 works the same way with canAdvanceLeague. Stage 99 always ends
     * it.
     */
    public static final boolean isStageComplete()
    {
        boolean result = false;

        if(currentScreen == 2)
            result = !canAdvanceCup || Battle.leftSide.score != Battle.rightSide.score;
        else if(currentScreen == 4)
            result = !canAdvanceLeague || Battle.leftSide.score != Battle.rightSide.score;
        else if(currentScreen == 99)
            result = true;

        return result;
    }

    /**
     * Leaves the match: the army is reset only when a leader unit exists, then mode 5 is set and
     * the scene and title bar are drawn once before tracking is switched back on.
     */
    public static final void startSeason()
    {
        Battle.replayRequested = false;

        if(Soldier.leaderUnit != null)
        {
            Soldier.resetArmyFlags();
            Soldier.resetArmy();
        }

        setMode(5);
        sortCarsByDepth();
        renderScene2();
        renderFrame();
        updateHeaderText(false, true);
        paintScrollingHeader();
        paintTitleBar(texts[145], false, false);
        autoTrack = true;
    }

    /**
     * Called at the end of each stage. A drawn stage 2 leads to stage 3 with ends swapped, and a
     * drawn stage 4 goes to stage 99. The next call at stage 99 finishes through startSeason.
     * bonusCount is capped at 255.
     */
    public static final void processTurn()
    {
      if (isStageComplete()) {
          startSeason();

          animDelay = 106;
          if (bonusCount < 255) {
              bonusCount++;
          }
      } else if (currentScreen == 4) {
          // Stage 99 restarts with side 0 in the original facing and starts phase 8 instead of
          // advancing the stage counter.
          currentScreen = 99;

          Battle.roundNumber = 0;
          Battle.turnSide = 0;
          Battle.leftSide.facingRight = true;
          Battle.rightSide.facingRight = false;

          Battle.startPhase(8, Battle.turnSide, 107008, 0);
      } else {
          // Swaps ends: the starting side and both facings flip before the next stage begins.
          Battle.turnSide = 1 - Battle.turnSide;
          Battle.leftSide.facingRight = !Battle.leftSide.facingRight;
          Battle.rightSide.facingRight = !Battle.rightSide.facingRight;

          Battle.startPhase(2, Battle.turnSide, 0, 0);
          advanceStage();
      }

      // Any exception from stopTrack is swallowed, so a failure to stop the track cannot interrupt
      // the turn change.
      try
      {
          stopTrack();
      }
      catch (Exception e)
      {
      }
	  }
}
