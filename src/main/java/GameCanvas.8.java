/*
 * Runs the per-frame logic of every menu, pause and set-piece screen of the game, drawing into the
 * canvas Graphics g and reacting to key input. updateScreen switches on currentScreen. Each case
 * paints its screen through helper draw calls, reads keys through moveSelection, isKeyPressed and
 * handleInput, and leaves by calling setScreen or setGameState. All state is static and shared
 * across screens: selection is the cursor of whichever screen is active, needsRedraw asks for a
 * one-time repaint of static parts, and tick counts frames for blinking and first-frame actions.
 * Match-facing screens start set pieces through Battle and read positions from Entity.player.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;

/**
 * Every member shown is static, so all screens share one copy of this state no matter how many
 * canvas instances exist.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    public static int verticalShift;
    public static float scaleFactor;
    public static boolean active = true;
    private static boolean firstPaint = true;
    public static long lastFrameTime = 0L;
    public static int playMode = 1;
    public static int subState = 0;
    public static boolean menuMusicPending = true;
    private static Graphics g;
    /**
     * Obtained once when the class is loaded and held for the life of the class.
     */
    static Graphics3D g3d = Graphics3D.getInstance();
    public static long elapsedTime = 0L;
    /**
     * Localised strings addressed by fixed indices throughout updateScreen, often as a base plus
     * an offset, for example texts[43 + difficulty] or texts[141 + optionToggle].
     */
    public static String[] texts;
    static int[][] tableData;
    private static String arrayFile = "/array.bin";
    /**
     * Selects the case run by updateScreen. Values 3 to 11 are in-match menus, 50 to 54 are resume
     * and save dialogs, 101 to 128 are front-end menus, and 201 and 251 are single special
     * screens.
     */
    public static int currentScreen;
    /**
     * Starts at 101, the main menu case, and is set back to 101 after a save is confirmed on
     * screen 53.
     */
    public static int pendingScreen = 101;
    private static Image menuBackground;
    /**
     * Four slots filled lazily by screen 251 from "/0.png" to "/3.png", indexed by selection. A
     * failed load stores null, so the load is attempted again on the next frame.
     */
    private static Image[] splashImages = new Image[4];
    private static Image headerImage;
    private static Image logoImage;
    private static Image handImage;
    private static Image fontImage;
    private static Image arrowImage;
    private static Image panelImage;
    private static Image iconImage;
    static Graphics bufferGraphics;
    public static int frameSkip = 0;
    /**
     * Frame counter, incremented once at the very end of every updateScreen call. It drives
     * blinking, as in tick % 10 < 5 (five frames on, five off), and one-shot work on early frames
     * such as tick == 1 or tick < 2.
     */
    private static int tick;
    /**
     * Cursor of the active screen. Besides a menu row, it is reused as a team index on screen 103,
     * a record index on screen 125 and a page index on screen 251, so any screen change must leave
     * it in a range the next screen accepts.
     */
    private static int selection;
    /**
     * Index into matchLengths. It starts at 1, so the default shown value is 5, and it is stepped
     * with wrap over 5 entries.
     */
    private static int durationIndex = 1;
    /**
     * Number of filled entries in chosenTeams. Screen 103 outlines only picked sides and keeps
     * blinking the cursor while fewer than two are picked.
     */
    private static int pickedCount = 0;
    /**
     * With competition 0 these hold team ids directly. Otherwise they are positions in
     * tournamentTeams, which then supplies the id.
     */
    private static int[] chosenTeams = new int[2];
    public static boolean dirtyFlag = false;
    /**
     * Vertical position of the scrolling statistics list on screen 106, decremented each frame
     * there. Screen 125 overwrites it with 65 on every frame.
     */
    private static int scrollY = 0;
    private static String playerName;
    /**
     * Set to texts[176] while the save dialogs 52 and 53 run.
     */
    private static String softKeyLabel;
    private static boolean repaintAll = true;
    /**
     * Width of the blinking prompt box on screen 251: the measured width of the prompt text plus
     * 30, taken during the first two ticks.
     */
    public static int promptWidth = 0;
    /**
     * Y of a list's first row. Rows are laid out at menuTop + row * 15, with labels 3 or 4 pixels
     * lower.
     */
    private static int menuTop;
    /**
     * Per-line scroll positions. Screen 125 resets entry 0 whenever the shown record changes, so
     * the new text starts from its beginning.
     */
    private static int[] textScroll = new int[20];
    private static boolean loaded = false;
    /**
     * Either 0 or 1, flipped by either step key on screen 102. It picks texts[141] or texts[142]
     * for the third option.
     */
    private static int optionToggle = 0;
    /**
     * Split into two label indices: kitChoice / 2 for the left side and kitChoice % 2 for the
     * right. For example, 2 gives texts[62] on the left and texts[61] on the right.
     */
    public static int kitChoice;
    /**
     * Offset into texts[63 + tacticIndex] on screen 107. The default 2 shows texts[65].
     */
    private static int tacticIndex = 2;
    /**
     * Drawn on screen 107 as a bar attackLevel * 6 pixels wide and as the number attackLevel * 10.
     * The default 5 gives 30 pixels and "50", and 10 fills the 60-pixel bar interior.
     */
    private static int attackLevel = 5;
    /**
     * Shown like attackLevel, in the lower bar of screen 107.
     */
    private static int defenseLevel = 5;
    public static String[] formationNames = new String[2];
    /**
     * When true, menu screens skip drawing the menu background, and several pass it to
     * drawScrollingTextLines. Choosing the first pause-menu item clears it.
     */
    public static boolean inGame = false;
    /**
     * 0 means save and 1 means load on screen 53, and screen 124 uses it to pick its title
     * texts[78 + confirmAction]. It is sometimes assigned just after setScreen, which works
     * because it is read only on later frames.
     */
    private static int confirmAction = 0;
    /**
     * While set, a screen draws its static parts once and then clears it. Parts that animate or
     * blink are drawn on every frame regardless.
     */
    private static boolean needsRedraw = false;
    /**
     * Set to 1, 2 or 99 by the half-match, end-match and penalty-mode entries of screen 6.
     */
    public static int matchPhase;
    public static int displayMode;
    public static int eventCode;
    protected static int cameraX = 0;
    protected static int cameraY = -550;
    protected static int cameraPitch = 58;
    protected static int cameraYaw = 0;
    public static int cameraVariant = 0;
    public static int layoutMode = 0;
    public static int lastKey;
    public static int refreshCount;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int viewWidth = 320;
    public static int scrollOffset;
    public static int boardBottom = 238;
    /**
     * Entry 1 serves as the text height. The blinking prompt box on screen 251 is fontMetrics[1] +
     * 4, that is 9, pixels tall.
     */
    static final byte[] fontMetrics = {10, 5};
    public static int posY;
    public static int targetY;
    public static int gameType;
    /**
     * These constants are used as row indices into matchStats on screen 106. Row TAB_INFO (6) is
     * divided by row goalTotalStat (7), and row TAB_EXIT (8) by row passTotalStat (9), to give
     * percentages.
     */
    public static int TAB_NONE = 0;
    public static int TAB_HELP = 1;
    public static int TAB_TIME = 2;
    public static int TAB_INFO = 6;
    public static int goalTotalStat = 7;
    public static int TAB_EXIT = 8;
    public static int passTotalStat = 9;
    /**
     * Per-side counters, [0] for the home side and [1] for the away side. Screen 106 prints rows 0
     * to 5 as plain numbers and turns rows 6 and 7 into percentages using rows 6 to 9.
     */
    public static short[][] matchStats = new short[2][statCount];
    /**
     * One row per goal, at most 100. Column 0 and column 2 are compared to mark own goals, column
     * 2 (or column 0) picks the name list, column 1 indexes a player name, and column 3 holds the
     * minute, with -1 printed as " P".
     */
    private static byte[][] goalLog = new byte[100][5];
    /**
     * Names indexed by team id, either from chosenTeams or through tournamentTeams.
     */
    private static String[] teamNames = new String[49];
    static String[] sideNames = new String[2];
    /**
     * Row 1 supplies away-side scorer names in the goal list of screen 106. Home scorers come from
     * homePlayerNames.
     */
    public static String[][] squadNames = new String[2][20];
    public static String[] homePlayerNames = new String[11];
    /**
     * Four ratings per side. Screen 103 turns each into a diamond radius (5 - r) * 2, so 5 gives
     * 0, 3 gives 4 and 0 gives 10.
     */
    public static byte[][] teamRatings = new byte[2][4];
    /**
     * Flipped on options screen 120. While false, the main-menu music request stays pending.
     */
    private static boolean soundOn = true;
    /**
     * Ranges over three values through wrap(..., 3) and selects the label texts[43 + difficulty].
     */
    public static int difficulty = 0;
    /**
     * Five selectable match lengths, printed as plain numbers on screens 102 and 120.
     */
    private static final byte[] matchLengths = {3, 5, 7, 10, 20};
    /**
     * Team ids for a tournament. When competition is not 0, chosenTeams hold positions into this
     * array.
     */
    private static byte[] tournamentTeams = new byte[32];
    /**
     * Tournament progress. Screens 110, 113 and 114 choose intro text, ceremony, bracket or table
     * from it.
     */
    private static int roundIndex = 0;
    /**
     * 0 uses team ids directly and shows the extra option row. 1 and 2 go through tournamentTeams
     * and pick titles by offset, such as texts[6 + competition - 1].
     */
    private static int competition = 0;
    /**
     * cupVariant % 2 shortens the round counts on screen 110, texts[148 + cupVariant] is the intro
     * title, and value 2 enables the selector on screen 103.
     */
    private static int cupVariant = 0;
    /**
     * Number of valid rows in records. When it is 0, screen 125 shows texts[152] instead of a
     * record.
     */
    private static int recordCount = 0;
    /**
     * Four bytes per team. Screen 103 prints the first three of the selected team's group, at 4 *
     * selection, 4 * selection + 1 and 4 * selection + 2.
     */
    private static byte[] teamStats = new byte[267];
    /**
     * Up to ten rows of 12 bytes. In byte 0, the low nibble offsets texts[48] and the high nibble
     * offsets texts[43]. Byte 1 is a team id, and bytes 2 to 11 are name characters ending at the
     * first zero.
     */
    private static byte[][] records = new byte[10][12];
    /**
     * When set, the pause menu gains two extra rows labelled PLACEMENT and STREAKING, which open
     * screens 6 and 201.
     */
    private static boolean debugMenu;

    /**
     * One frame of whichever screen currentScreen names. Callers must have set g before this runs,
     * and a case that changes screen usually breaks at once, so the new screen first runs on the
     * next call. tick is incremented only after the switch, so every case reads the count from
     * before this frame.
     */
    private static void updateScreen() {
        switch (currentScreen) {
            // Pause menu shown over a running match.
            case 3:
                {
                    // The short form applies for gameType 2, 5 or 6, or when Battle.phase is 9 and
                    // isSpecialPhase() holds. It hides the entries texts[74] and texts[75].
                    int shortMenu = gameType != 2 && gameType != 5 && gameType != 6
                            && (Battle.phase != 9 || !isSpecialPhase()) ? 0 : 1;
                    int debug = debugMenu ? 1 : 0;
                    int itemCount;
                    // Full menu: 7 rows, or 9 with debugMenu. Short menu: 5 rows, or 7 with
                    // debugMenu.
                    if (debug != 0) {
                        itemCount = shortMenu != 0 ? 7 : 9;
                    } else {
                        itemCount = shortMenu != 0 ? 5 : 7;
                    }
                    // On the first frame after a redraw request, the match is paused and sounds
                    // stopped before the captured screen, text lines and grid are drawn. Later
                    // frames repaint only the header and title bar.
                    if (needsRedraw) {
                        pauseMatch();
                        stopAllSounds();
                        captureScreen();
                        drawScrollingTextLines(true, true);
                        drawPlayerGrid(30, 50, 116, itemCount, 22, 72, false);
                        int drawn = 0;
                        for (int row = 0; row < itemCount; row++) {
                            // In the short menu, every row from 1 on skips two labels. For
                            // example, short row 1 shows texts[76] and short row 4 shows
                            // texts[79], the same labels as full rows 3 and 6.
                            String label = texts[73 + row];
                            if (shortMenu != 0 && row >= 1) {
                                label = texts[73 + row + 2];
                            }
                            // With debugMenu, the two rows after the normal ones get fixed English
                            // labels instead of texts entries.
                            if (debug != 0) {
                                if (shortMenu != 0) {
                                    if (row == 5) {
                                        label = "PLACEMENT";
                                    } else if (row == 6) {
                                        label = "STREAKING";
                                    }
                                } else if (row == 7) {
                                    label = "PLACEMENT";
                                } else if (row == 8) {
                                    label = "STREAKING";
                                }
                            }
                            // Style 2 marks the row under the cursor. The rows start 3 pixels
                            // below menuTop and sit 15 pixels apart.
                            drawMenuItem(g, label, 44, menuTop + row * 15 + 3, 1, 0, row == selection ? 2 : 0);
                        }
                        needsRedraw = false;
                    }
                    paintScrollingHeader();
                    paintTitleBar(texts[145], false, true);
                    // itemCount bounds the cursor, so the debug branches below cannot be reached
                    // unless debugMenu raised the count.
                    moveSelection(itemCount);
                    // Key code 8448 confirms the highlighted row.
                    if (isKeyPressed(8448)) {
                        // Row 0 resumes play and clears inGame, so the front-end screens draw
                        // their own background again afterwards.
                        if (selection == 0) {
                            setGameState(4);
                            inGame = false;
                            break;
                        }
                        // Rows 1 and 2 of the full menu open screens 105 and 107, and the short
                        // menu lacks them. Each later comparison uses the full index or that index
                        // minus 2. For example, selection 1 in the short menu and selection 3 in
                        // the full menu both reach screen 54.
                        if (shortMenu != 0 || selection != 1) {
                            if (shortMenu != 0 || selection != 2) {
                                if (selection == (shortMenu != 0 ? 1 : 3)) {
                                    setGameState(2);
                                    setScreen(54);
                                    break;
                                }
                                if (selection == (shortMenu != 0 ? 2 : 4)) {
                                    setGameState(2);
                                    setScreen(120);
                                    break;
                                }
                                // Both rows lead to the confirm screen 124 and differ only in
                                // confirmAction, which there picks the title and which action is
                                // run.
                                if (selection == (shortMenu != 0 ? 3 : 5)) {
                                    confirmAction = 0;
                                    setScreen(124);
                                    break;
                                }
                                if (selection == (shortMenu != 0 ? 4 : 6)) {
                                    confirmAction = 1;
                                    setScreen(124);
                                    break;
                                }
                                // These two positions exist only with debugMenu, because
                                // moveSelection never moves the cursor past itemCount - 1.
                                if (selection == (shortMenu != 0 ? 5 : 7)) {
                                    setScreen(6);
                                    break;
                                }
                                if (selection == (shortMenu != 0 ? 6 : 8)) {
                                    setScreen(201);
                                }
                                break;
                            }
                            setGameState(2);
                            setScreen(107);
                            break;
                        }
                        setGameState(2);
                        setScreen(105);
                    }
                    break;
                }
            // Set-piece menu, drawn with plain drawString on a cleared 176 by 208 area, 14 pixels
            // per row, with the cursor row in its own colour.
            case 6:
                {
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                    String[] options = {"CORNER KICK", "GOAL KICK", "THROWIN", "FREE KICK", "PENALTY KICK", "HALF_MATCH",
                            "END_MATCH", "PENALTY MODE"};
                    for (int item = 0; item < options.length; item++) {
                        if (item == selection) {
                            g.setColor(16777215);
                        } else {
                            g.setColor(13027530);
                        }
                        g.drawString(options[item], 10, 10 + item * 14, 0);
                    }
                    moveSelection(options.length);
                    // Key code 256 confirms. Before acting, streaker control is dropped, and if a
                    // sound player exists, playback is stopped, closed and released.
                    if (isKeyPressed(256)) {
                        Battle.streakerControl = false;
                        if (Sound.player != null) {
                            Sound.stopPlayback();
                            Sound.closePlayer();
                            releaseSounds();
                        }
                        // The first five options open the side pickers, screens 7 to 11, and reset
                        // selection so each picker starts on its first row.
                        if (selection == 0) {
                            setScreen(7);
                            selection = 0;
                            break;
                        }
                        if (selection == 1) {
                            setScreen(8);
                            selection = 0;
                            break;
                        }
                        if (selection == 2) {
                            setScreen(9);
                            selection = 0;
                            break;
                        }
                        if (selection == 3) {
                            setScreen(10);
                            selection = 0;
                            break;
                        }
                        if (selection == 4) {
                            setScreen(11);
                            selection = 0;
                            break;
                        }
                        // Half match and end match set matchPhase to 1 and 2 and start set piece 9
                        // for the current attacking side at the player's position.
                        if (selection == 5) {
                            selection = 0;
                            setGameState(4);
                            matchPhase = 1;
                            Battle.startSetPiece(9, Battle.attackingSide, Entity.player.posX, Entity.player.posZ);
                            break;
                        }
                        if (selection == 6) {
                            selection = 0;
                            setGameState(4);
                            matchPhase = 2;
                            Battle.startSetPiece(9, Battle.attackingSide, Entity.player.posX, Entity.player.posZ);
                            break;
                        }
                        // Penalty mode sets matchPhase to 99, resets the penalty count, gives side
                        // 0 the attack with flag1 human and flag2 not, and starts set piece 8 at
                        // the fixed point 107008, 0.
                        if (selection == 7) {
                            selection = 0;
                            setGameState(4);
                            matchPhase = 99;
                            Battle.penaltyCount = 0;
                            Battle.attackingSide = 0;
                            Battle.flag1.isHuman = true;
                            Battle.flag2.isHuman = false;
                            Battle.startSetPiece(8, Battle.attackingSide, 107008, 0);
                        }
                    }
                    break;
                }
            // Side picker for set piece 5. The first row gives side 0 and the second side 1.
            case 7:
                {
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                    String[] options = {"HUMAN", "COMPUTER"};
                    for (int item = 0; item < options.length; item++) {
                        if (item == selection) {
                            g.setColor(16777215);
                        } else {
                            g.setColor(13027530);
                        }
                        g.drawString(options[item], 10, 10 + item * 14, 0);
                    }
                    moveSelection(2);
                    if (isKeyPressed(256)) {
                        setGameState(4);
                        int side = selection == 0 ? 0 : 1;
                        // x is +133632 when the chosen side is the attacking side, and -133632
                        // otherwise. z takes the sign of the player's posZ, with zero counting as
                        // negative. For example, attackingSide 0, choosing side 1 and posZ 500
                        // gives x -133632 and z 84480.
                        Battle.startSetPiece(5, side, side == Battle.attackingSide ? 133632 : -133632,
                                Entity.player.posZ <= 0 ? -84480 : 84480);
                    }
                    break;
                }
            // Side picker for set piece 4, placed on the z = 0 line.
            case 8:
                {
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                    String[] options = {"HUMAN", "COMPUTER"};
                    for (int item = 0; item < options.length; item++) {
                        if (item == selection) {
                            g.setColor(16777215);
                        } else {
                            g.setColor(13027530);
                        }
                        g.drawString(options[item], 10, 10 + item * 14, 0);
                    }
                    moveSelection(2);
                    if (isKeyPressed(256)) {
                        setGameState(4);
                        int side = selection == 0 ? 0 : 1;
                        // The sign is reversed from screen 7: the attacking side gets -121088 and
                        // the other side +121088.
                        Battle.startSetPiece(4, side, side == Battle.attackingSide ? -121088 : 121088, 0);
                    }
                    break;
                }
            // Side picker for set piece 3. The player's x is kept.
            case 9:
                {
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                    String[] options = {"HUMAN", "COMPUTER"};
                    for (int item = 0; item < options.length; item++) {
                        if (item == selection) {
                            g.setColor(16777215);
                        } else {
                            g.setColor(13027530);
                        }
                        g.drawString(options[item], 10, 10 + item * 14, 0);
                    }
                    moveSelection(2);
                    if (isKeyPressed(256)) {
                        setGameState(4);
                        // z becomes -86016 when the player's posZ is zero or below, and 86016
                        // otherwise.
                        Battle.startSetPiece(3, selection == 0 ? 0 : 1, Entity.player.posX,
                                Entity.player.posZ <= 0 ? -86016 : 86016);
                    }
                    break;
                }
            // Side picker for set piece 7, started at the player's current position.
            case 10:
                {
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                    String[] options = {"HUMAN", "COMPUTER"};
                    for (int item = 0; item < options.length; item++) {
                        if (item == selection) {
                            g.setColor(16777215);
                        } else {
                            g.setColor(13027530);
                        }
                        g.drawString(options[item], 10, 10 + item * 14, 0);
                    }
                    moveSelection(2);
                    if (isKeyPressed(256)) {
                        setGameState(4);
                        Battle.startSetPiece(7, selection == 0 ? 0 : 1, Entity.player.posX, Entity.player.posZ);
                    }
                    break;
                }
            // Side picker for set piece 8, with the same 107008 magnitude that penalty mode uses.
            case 11:
                {
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                    String[] options = {"HUMAN", "COMPUTER"};
                    for (int item = 0; item < options.length; item++) {
                        if (item == selection) {
                            g.setColor(16777215);
                        } else {
                            g.setColor(13027530);
                        }
                        g.drawString(options[item], 10, 10 + item * 14, 0);
                    }
                    moveSelection(2);
                    if (isKeyPressed(256)) {
                        setGameState(4);
                        int side = selection == 0 ? 0 : 1;
                        // The attacking side gets +107008 on the x axis, the other side -107008,
                        // and z is always 0.
                        Battle.startSetPiece(8, side, Battle.attackingSide == side ? 107008 : -107008, 0);
                    }
                    break;
                }
            // Waits for input. While no key is down and neither key code 256 nor 8192 was pressed,
            // it shows prompt texts[134] and an "R" marker on 5 of every 10 frames.
            case 50:
                if (!isAnyKeyDown() && !isKeyPressed(256) && !isKeyPressed(8192)) {
                    drawPrompt(texts[134]);
                    if (tick % 10 < 5) {
                        drawMenuItem(g, "R", 5, 8, 0, 0, 1);
                    }
                    break;
                }
                // Any key asks Battle to resume and hands control back to game state 4.
                Battle.resumeRequested = true;
                setGameState(4);
                break;
            // Copies posY into targetY and then shows the wait screen 50.
            case 51:
                targetY = posY;
                setScreen(50);
                break;
            // Three-row dialog. Row 0 uses texts[73], and later rows skip four entries, so rows 1
            // and 2 show texts[78] and texts[79].
            case 52:
                if (needsRedraw) {
                    drawDialogBackground();
                    drawPlayerGrid(30, 50, 116, 3, 22, 72, false);
                    for (int row = 0; row < 3; row++) {
                        int textIndex = row;
                        if (row > 0) {
                            textIndex += 4;
                        }
                        drawMenuItem(g, texts[73 + textIndex], 88, menuTop + row * 15 + 3, 1, 1, 0);
                    }
                    needsRedraw = false;
                }
                // softKeyLabel is set on every frame, so it stays current even when the static
                // part is not repainted.
                softKeyLabel = texts[176];
                paintScrollingHeader();
                moveSelection(3);
                if (isKeyPressed(8448)) {
                    // Row 0 returns to the wait screen. Rows 1 and 2 open confirmation screen 53
                    // with confirmAction 0 or 1.
                    if (selection == 0) {
                        setScreen(50);
                        break;
                    }
                    if (selection == 1) {
                        setScreen(53);
                        confirmAction = 0;
                        break;
                    }
                    if (selection == 2) {
                        setScreen(53);
                        confirmAction = 1;
                    }
                }
                break;
            // Yes/no confirmation for the action chosen on screen 52, labelled texts[141] and
            // texts[142].
            case 53:
                if (needsRedraw) {
                    drawDialogBackground();
                    drawPlayerGrid(28, 88, 120, 2, 20, 80, false);
                    for (int row = 0; row < 2; row++) {
                        drawMenuItem(g, texts[141 + row], 88, menuTop + row * 15 + 3, 1, 1, 0);
                    }
                    needsRedraw = false;
                }
                softKeyLabel = texts[176];
                paintScrollingHeader();
                moveSelection(2);
                if (isKeyPressed(8448)) {
                    // Yes with confirmAction 0 saves, repaints the dialog and header, and sets
                    // pendingScreen to 101 without changing currentScreen here. Yes with
                    // confirmAction 1 calls loadProgress. No (row 1) returns to screen 52.
                    if (selection == 0) {
                        if (confirmAction == 0) {
                            saveProgress();
                            drawDialogBackground();
                            paintScrollingHeader();
                            pendingScreen = 101;
                            break;
                        }
                        loadProgress();
                        break;
                    }
                    setScreen(52);
                }
                break;
            // Three-row menu labelled texts[32] to texts[34]. inGame decides the two flags passed
            // to drawScrollingTextLines.
            case 54:
                if (needsRedraw) {
                    drawScrollingTextLines(!inGame, inGame);
                    drawPlayerGrid(28, 88, 120, 3, 20, 80, false);
                    for (int row = 0; row < 3; row++) {
                        drawMenuItem(g, texts[32 + row], 88, menuTop + row * 15 + 3, 1, 1, row == selection ? 2 : 0);
                    }
                    needsRedraw = false;
                }
                paintScrollingHeader();
                paintTitleBar(texts[76], true, false);
                handleInput();
                break;
            // Main menu.
            case 101:
                // The background image is loaded lazily. On failure it stays null, and the load is
                // tried again on every frame this screen runs.
                if (menuBackground == null) {
                    try {
                        menuBackground = Image.createImage("/menu_bg.png");
                    } catch (Exception e) {
                        System.out.println("aaa");
                    }
                }
                // On tick 1, track 19 is requested. The pending flag is cleared only while sound
                // is on, so with sound off the request repeats the next time this screen runs at
                // tick 1.
                if (tick == 1 && menuMusicPending) {
                    playTrack(19);
                    if (soundOn) {
                        menuMusicPending = false;
                    }
                }
                // The static part, including ten list entries through drawSelectList, is drawn
                // while needsRedraw is set. The menu background is skipped when a match is in
                // progress.
                if (needsRedraw) {
                    drawScrollingTextLines(true, false);
                    if (!inGame) {
                        g.setClip(0, 0, 176, 208);
                        g.clipRect(0, 0, 176, 208);
                        drawMenuBackground();
                    }
                    drawSelectList(g, 33, 36, 10, selection, 19, 22);
                }
                paintScrollingHeader();
                paintTitleBar(texts[0], false, true);
                moveSelection(10);
                handleInput();
                // Runs after handleInput on every frame, so it sees this frame's key handling.
                updateMainMenu();
                break;
            // Match settings.
            case 102:
                {
                    if (needsRedraw) {
                        drawScrollingTextLines(true, false);
                        needsRedraw = false;
                    }
                    if (!inGame) {
                        g.setClip(0, 0, 176, 208);
                        g.clipRect(0, 0, 176, 208);
                        drawMenuBackground();
                    }
                    paintScrollingHeader();
                    // The third row, the optionToggle setting, exists only when competition is 0.
                    int itemCount = competition == 0 ? 3 : 2;
                    drawPlayerGrid(8, 74, 160, itemCount, 90, 47, true);
                    for (int item = 0; item < itemCount; item++) {
                        drawMenuItem(g, texts[36 + item], 19, menuTop + item * 15 + 3, 1, 0, selection == item ? 2 : 0);
                        if (item == selection) {
                            // The selector is drawn beside the cursor row, in the value column at
                            // x 121.
                            drawSelector(121, menuTop + item * 15, 27, 1);
                        }
                    }
                    // Value column: the match length from matchLengths, the difficulty label, and
                    // the toggle label for competition 0.
                    drawMenuItem(g, "" + matchLengths[durationIndex], 121, menuTop + 4, 1, 1, 2);
                    drawMenuItem(g, texts[43 + difficulty], 121, menuTop + 15 + 4, 1, 1, 2);
                    if (competition == 0) {
                        drawMenuItem(g, texts[141 + optionToggle], 121, menuTop + 30 + 4, 1, 1, 2);
                    }
                    paintTitleBar(texts[1], true, true);
                    moveSelection(itemCount);
                    // Key code 64 steps the value at the cursor backward and key code 4 forward.
                    // Each call to wrap is given the number of choices (5 lengths, 3
                    // difficulties), and the toggle simply flips on either key.
                    if (isKeyPressed(64)) {
                        if (selection == 0) {
                            durationIndex = wrap(--durationIndex, 5);
                        } else if (selection == 1) {
                            difficulty = wrap(--difficulty, 3);
                        } else if (selection == 2) {
                            optionToggle = 1 - optionToggle;
                        }
                    }
                    if (isKeyPressed(4)) {
                        if (selection == 0) {
                            durationIndex = wrap(++durationIndex, 5);
                        } else if (selection == 1) {
                            difficulty = wrap(++difficulty, 3);
                        } else if (selection == 2) {
                            optionToggle = 1 - optionToggle;
                        }
                    }
                    handleInput();
                    break;
                }
            // Team selection. One team panel is shown for competitions 1 and 2, and two for
            // competition 0.
            case 103:
                {
                    if (needsRedraw) {
                        drawScrollingTextLines(true, false);
                        needsRedraw = false;
                    }
                    if (!inGame) {
                        g.setClip(0, 0, 176, 208);
                        g.clipRect(0, 0, 176, 208);
                        drawMenuBackground();
                    }
                    g.setColor(16777215);
                    // Each panel is 34 pixels tall, so the outline is 69 pixels with two panels
                    // and 35 with one. The dark lines on its bottom and right edge sit one pixel
                    // outside it.
                    g.drawRect(10, 40, 82, (competition == 0 ? 2 : 1) * 34 + 1);
                    g.setColor(0);
                    g.drawLine(11, 40 + (competition == 0 ? 2 : 1) * 34 + 2, 93, 40 + (competition == 0 ? 2 : 1) * 34 + 2);
                    g.drawLine(93, 41, 93, 40 + (competition == 0 ? 2 : 1) * 34 + 1);
                    for (int slot = 0; slot < (competition == 0 ? 2 : 1); slot++) {
                        g.setColor(6381153);
                        g.fillRect(11, 41 + slot * 34, 81, 15);
                        g.setColor(8355711);
                        g.fillRect(11, 56 + slot * 34, 81, 19);
                    }
                    drawTensDigit(g, chosenTeams[0], 19, 43);
                    drawMarker(g, chosenTeams[0], 19, 43, 0);
                    drawMenuItem(g, sideNames[0], 36, 45, 1, 0, 0);
                    drawMenuItem(g, texts[116], 20, 59, 1, 0, 0);
                    drawMenuItem(g, formationNames[0], 20, 67, 1, 0, 0);
                    if (competition == 0) {
                        drawMenuItem(g, texts[116], 20, 93, 1, 0, 0);
                        // Until a second team is picked, the second panel shows a -1 placeholder
                        // instead of a team.
                        if (pickedCount > 0) {
                            drawTensDigit(g, chosenTeams[1], 19, 77);
                            drawMenuItem(g, sideNames[1], 36, 79, 1, 0, 0);
                            drawMenuItem(g, formationNames[1], 20, 101, 1, 0, 0);
                        } else {
                            drawTensDigit(g, -1, 19, 77);
                        }
                        drawMarker(g, -1, 19, 77, 0);
                    }
                    g.setClip(0, 0, 176, 208);
                    g.clipRect(0, 0, 176, 208);
                    drawBar(100, 40, 65, 69, 10986151, 0);
                    drawDirectionArrows(132, 74, 15, false);
                    // Radii are (5 - rating) * 2 per axis, with ratings 3, 2, 1 and 0 on the four
                    // arms. A second diamond and four split triangles, one per quadrant with signs
                    // giving the direction, are added once the second side is picked.
                    if (competition == 0) {
                        drawDiamond(132, 74, (5 - teamRatings[0][3]) * 2, (5 - teamRatings[0][2]) * 2,
                                (5 - teamRatings[0][1]) * 2, (5 - teamRatings[0][0]) * 2, false);
                        if (pickedCount > 0) {
                            drawDiamond(132, 74, (5 - teamRatings[1][3]) * 2, (5 - teamRatings[1][2]) * 2,
                                    (5 - teamRatings[1][1]) * 2, (5 - teamRatings[1][0]) * 2, true);
                            drawSplitTriangle(132, 74, (5 - teamRatings[0][3]) * 2, -(5 - teamRatings[0][0]) * 2,
                                    (5 - teamRatings[1][3]) * 2, -(5 - teamRatings[1][0]) * 2);
                            drawSplitTriangle(132, 74, -(5 - teamRatings[0][2]) * 2, -(5 - teamRatings[0][0]) * 2,
                                    -(5 - teamRatings[1][2]) * 2, -(5 - teamRatings[1][0]) * 2);
                            drawSplitTriangle(132, 74, -(5 - teamRatings[0][2]) * 2, (5 - teamRatings[0][1]) * 2,
                                    -(5 - teamRatings[1][2]) * 2, (5 - teamRatings[1][1]) * 2);
                            drawSplitTriangle(132, 74, (5 - teamRatings[0][3]) * 2, (5 - teamRatings[0][1]) * 2,
                                    (5 - teamRatings[1][3]) * 2, (5 - teamRatings[1][1]) * 2);
                        }
                    }
                    // Competitions 1 and 2 show only the first side's diamond.
                    if (competition == 1 || competition == 2) {
                        drawDiamond(132, 74, (5 - teamRatings[0][3]) * 2, (5 - teamRatings[0][2]) * 2,
                                (5 - teamRatings[0][1]) * 2, (5 - teamRatings[0][0]) * 2, false);
                    }
                    paintScrollingHeader();
                    paintTitleBar(texts[2], true, true);
                    g.setClip(0, 0, 176, 208);
                    g.clipRect(0, 0, 176, 208);
                    drawBar(11, 116, 152, 65, 10986151, 1);
                    g.setColor(16777215);
                    g.drawRect(11, 171, 152, 10);
                    g.setColor(8355711);
                    g.fillRect(12, 172, 151, 9);
                    // Stats strip for the team under the cursor. For example, selection 3 prints
                    // teamStats[12], [13] and [14], each followed by its label texts[169] to
                    // texts[171].
                    drawMenuItem(g, teamStats[4 * selection] + " " + texts[169] + " " + teamStats[4 * selection + 1] + " "
                            + texts[170] + " " + teamStats[4 * selection + 2] + " " + texts[171], 88, 174, 1, 1, 0);
                    // The selector under the grid appears only for competition 0 or cupVariant 2.
                    if (competition == 0 || cupVariant == 2) {
                        drawSelector(88, 138, 79, 1);
                    }
                    // The grid is paged by 32. Page 0 draws 32 cells, page 1 draws 16 cells 12
                    // pixels lower, in 8 columns 18 pixels apart and rows 13 pixels apart. For
                    // example, selection 37 is page 1, cell 5, outlined at x 107 and y 131.
                    int offset = selection / 32 >= 1 ? 12 : 0;
                    for (int cell = 0; cell < (2 - selection / 32) * 16; cell++) {
                        drawTensDigit(g, selection / 32 * 32 + cell, 18 + cell % 8 * 18, 120 + offset + cell / 8 * 13);
                    }
                    g.setColor(16777215);
                    // A picked team's outline is drawn only when it is on the page currently
                    // shown.
                    for (int side = 0; side < 2; side++) {
                        if (pickedCount > side && (chosenTeams[side] < 32 && selection < 32
                                || chosenTeams[side] >= 32 && selection >= 32)) {
                            g.setClip(0, 0, 176, 208);
                            g.clipRect(0, 0, 176, 208);
                            g.drawRect(12 + chosenTeams[side] % 32 % 8 * 18 + 5,
                                    116 + offset + chosenTeams[side] % 32 / 8 * 13 + 3, 14, 11);
                        }
                    }
                    // While picks remain, the cursor outline blinks on 5 of every 10 frames.
                    if (pickedCount < 2 && tick % 10 < 5) {
                        g.setClip(0, 0, 176, 208);
                        g.clipRect(0, 0, 176, 208);
                        g.setColor(16776960);
                        g.drawRect(12 + selection % 32 % 8 * 18 + 5, 116 + offset + selection % 32 / 8 * 13 + 3, 14, 11);
                    }
                    handleInput();
                    break;
                }
            // Kit screen. With competition 0, team ids come straight from chosenTeams; otherwise
            // they are looked up in tournamentTeams.
            case 104:
                {
                    if (needsRedraw) {
                        drawScrollingTextLines(true, false);
                        needsRedraw = false;
                    }
                    if (!inGame) {
                        g.setClip(0, 0, 176, 208);
                        g.clipRect(0, 0, 176, 208);
                        drawMenuBackground();
                    }
                    drawSeparator(51, 27);
                    if (competition == 0) {
                        drawTensDigit(g, chosenTeams[0], 8, 60);
                        drawFrame(g, chosenTeams[0], 8, 60);
                    } else {
                        drawTensDigit(g, tournamentTeams[chosenTeams[0]], 8, 60);
                        drawFrame(g, tournamentTeams[chosenTeams[0]], 8, 60);
                    }
                    drawMenuItem(g, sideNames[0], 25, 63, 1, 0, 0);
                    if (competition == 0) {
                        drawTensDigit(g, chosenTeams[1], 155, 60);
                        drawFrame(g, chosenTeams[1], 155, 60);
                    } else {
                        drawTensDigit(g, tournamentTeams[chosenTeams[1]], 155, 60);
                        drawFrame(g, tournamentTeams[chosenTeams[1]], 155, 60);
                    }
                    drawMenuItem(g, sideNames[1], 151, 63, 1, 2, 0);
                    paintScrollingHeader();
                    g.setClip(0, 0, 176, 208);
                    g.clipRect(0, 0, 176, 208);
                    g.setColor(16777215);
                    g.drawRect(7, 95, 161, 49);
                    g.setColor(10986151);
                    g.fillRect(8, 96, 160, 48);
                    g.setColor(16752128);
                    g.fillRect(8, 144, 160, 12);
                    g.setColor(16777215);
                    g.drawRect(7, 144, 161, 12);
                    g.setColor(15425025);
                    g.drawRect(8, 145, 159, 10);
                    g.setColor(0);
                    g.drawLine(8, 157, 168, 157);
                    g.drawLine(169, 96, 169, 157);
                    // The left label uses kitChoice / 2 and the right uses kitChoice % 2, each
                    // offsetting texts[61].
                    drawMenuItem(g, texts[61 + kitChoice / 2], 60, 148, 1, 1, 2);
                    drawMenuItem(g, texts[61 + kitChoice % 2], 116, 148, 1, 1, 2);
                    drawSelector(88, 145, 60, 1);
                    g.setClip(0, 0, 176, 208);
                    g.clipRect(0, 0, 176, 208);
                    // The goal sprite's animation advances only on even ticks, so it runs at half
                    // the frame rate. It is then drawn twice with frame-data variants 0 and 1,
                    // under the two labels at x 60 and 116.
                    if (tick % 2 == 0) {
                        Entity.goal.advanceFrame();
                    }
                    Entity.goal.setAnimation(31, false);
                    Entity.goal.sprite.draw(g, 60, 133, ((Entity) Entity.goal).flipX, ((Entity) Entity.goal).flipY,
                            Entity.goal.frameData, 0);
                    Entity.goal.sprite.draw(g, 116, 133, ((Entity) Entity.goal).flipX, ((Entity) Entity.goal).flipY,
                            Entity.goal.frameData, 1);
                    // Back navigation is offered only for competition 0.
                    paintTitleBar(texts[3], competition == 0, true);
                    handleInput();
                    break;
                }
            // Squad screen, drawn with the panel set, a selector and the squad.
            case 105:
                if (needsRedraw) {
                    drawScrollingTextLines(!inGame, inGame);
                    needsRedraw = false;
                }
                if (!inGame) {
                    g.setClip(0, 0, 176, 208);
                    g.clipRect(0, 0, 176, 208);
                    drawMenuBackground();
                }
                drawPanelSet();
                drawSelector(40, 104, 70, 0);
                drawSquad();
                paintScrollingHeader();
                paintTitleBar(texts[13], true, false);
                handleInput();
                break;
            // Match statistics with an auto-scrolling list. The menu background is drawn here even
            // when inGame is set.
            case 106:
                {
                    if (needsRedraw) {
                        drawScrollingTextLines(true, false);
                        needsRedraw = false;
                    }
                    g.setClip(0, 0, 176, 208);
                    g.clipRect(0, 0, 176, 208);
                    drawMenuBackground();
                    paintScrollingHeader();
                    paintTitleBar(texts[8], false, true);
                    drawSeparator(53, 120);
                    drawMenuItem(g, competition == 0 ? teamNames[chosenTeams[0]] : teamNames[tournamentTeams[chosenTeams[0]]],
                            18, 63, 1, 0, 0);
                    drawMenuItem(g, competition == 0 ? teamNames[chosenTeams[1]] : teamNames[tournamentTeams[chosenTeams[1]]],
                            158, 63, 1, 2, 0);
                    if (competition == 0) {
                        drawTensDigit(g, chosenTeams[0], 37, 60);
                        drawTensDigit(g, chosenTeams[1], 126, 60);
                    } else {
                        drawTensDigit(g, tournamentTeams[chosenTeams[0]], 37, 60);
                        drawTensDigit(g, tournamentTeams[chosenTeams[1]], 126, 60);
                    }
                    // The score is taken from Battle's two flags.
                    drawMenuItem(g, "" + Battle.flag1.score + " : " + Battle.flag2.score, 88, 60, 0, 1, 1);
                    int rowCount;
                    // There are eight statistic rows, plus one row per goal, minus one when
                    // Battle.hasPenaltyGoal is set. For example, 2 : 1 with no penalty goal gives
                    // 11 rows, with goals in rows 8 to 10. The count is capped at 108, which
                    // matches the 100 rows of goalLog.
                    if (Battle.flag1.score + Battle.flag2.score > 100) {
                        rowCount = 108;
                    } else {
                        rowCount = 8 + Battle.flag1.score + Battle.flag2.score - (Battle.hasPenaltyGoal ? 1 : 0);
                    }
                    // The list moves up one pixel per frame. Once the last row's baseline is above
                    // y 88, it restarts at 148.
                    scrollY--;
                    if (scrollY + rowCount * 14 + 3 < 88) {
                        scrollY = 148;
                    }
                    for (int row = 0; row < rowCount; row++) {
                        // Only rows whose text y falls between 98 and 148 are drawn, which keeps
                        // the list inside the box.
                        if (scrollY + row * 14 + 3 >= 98 && scrollY + row * 14 + 3 <= 148) {
                            // The first eight rows also get their centred label from texts[161]
                            // onward.
                            if (row < 8) {
                                drawMenuItem(g, texts[161 + row], 88, scrollY + row * 14 + 3, 1, 1, 0);
                            }
                            // Row 6 shows each side's row-6 stat as a percentage of its row-7
                            // stat, 0 when that divisor is 0 and at most 100. For example, 3 of 4
                            // gives 75%. The higher side is drawn in style 3.
                            if (row == TAB_INFO) {
                                int homeRate = matchStats[0][goalTotalStat] == 0 ? 0
                                        : 100 * matchStats[0][TAB_INFO] / matchStats[0][goalTotalStat];
                                int awayRate = matchStats[1][goalTotalStat] == 0 ? 0
                                        : 100 * matchStats[1][TAB_INFO] / matchStats[1][goalTotalStat];
                                int homePercent = homeRate > 100 ? 100 : homeRate;
                                int awayPercent = awayRate > 100 ? 100 : awayRate;
                                drawMenuItem(g, "" + homePercent + '%', 18, scrollY + row * 14 + 3, 1, 0,
                                        homePercent > awayPercent ? 3 : 0);
                                drawMenuItem(g, "" + awayPercent + '%', 158, scrollY + row * 14 + 3, 1, 2,
                                        awayPercent > homePercent ? 3 : 0);
                            } else if (row == 7) {
                                int homePercent = matchStats[0][TAB_EXIT] == 0 ? 0
                                        : 100 * matchStats[0][TAB_EXIT] / matchStats[0][passTotalStat];
                                int awayPercent = matchStats[1][TAB_EXIT] == 0 ? 0
                                        : 100 * matchStats[1][TAB_EXIT] / matchStats[1][passTotalStat];
                                drawMenuItem(g, "" + homePercent + '%', 18, scrollY + row * 14 + 3, 1, 0,
                                        homePercent > awayPercent ? 3 : 0);
                                drawMenuItem(g, "" + awayPercent + '%', 158, scrollY + row * 14 + 3, 1, 2,
                                        awayPercent > homePercent ? 3 : 0);
                            } else if (row > 7) {
                                // goal list: scorer, own goal marker and minute
                                String prefix = "";
                                String entry;
                                // A goal is labelled "OG" when columns 0 and 2 differ. In that
                                // case column 2 picks the name list (0 for home names, otherwise
                                // away squad names); otherwise column 0 picks it.
                                if (goalLog[row - 8][0] != goalLog[row - 8][2]) {
                                    String ownGoal = prefix + "OG ";
                                    if (goalLog[row - 8][2] == 0) {
                                        entry = ownGoal + homePlayerNames[goalLog[row - 8][1]] + " ";
                                    } else {
                                        entry = ownGoal + squadNames[1][goalLog[row - 8][1]] + " ";
                                    }
                                } else if (goalLog[row - 8][0] == 0) {
                                    entry = prefix + homePlayerNames[goalLog[row - 8][1]] + " ";
                                } else {
                                    entry = prefix + squadNames[1][goalLog[row - 8][1]] + " ";
                                }
                                String line;
                                // Column 3 equal to -1 prints " P" in place of a minute. Any other
                                // value is printed as the minute with an apostrophe.
                                if (goalLog[row - 8][3] == -1) {
                                    line = entry + " P";
                                } else if (goalLog[row - 8][4] < 10) {
                                    line = entry + " " + goalLog[row - 8][3] + "'";
                                } else {
                                    line = entry + " " + goalLog[row - 8][3] + "'";
                                }
                                drawMenuItem(g, "" + line, 88, scrollY + row * 14 + 3, 1, 1, 0);
                            } else {
                                drawMenuItem(g, "" + matchStats[0][row], 18, scrollY + row * 14 + 3, 1, 0,
                                        matchStats[0][row] > matchStats[1][row] ? 3 : 0);
                                drawMenuItem(g, "" + matchStats[1][row], 158, scrollY + row * 14 + 3, 1, 2,
                                        matchStats[1][row] > matchStats[0][row] ? 3 : 0);
                            }
                        }
                    }
                    handleInput();
                    break;
                }
            // Tactics screen: a formation preview, a two-row list of formation and tactic, and the
            // attack and defence level bars.
            case 107:
                {
                    if (needsRedraw) {
                        drawScrollingTextLines(!inGame, inGame);
                        needsRedraw = false;
                    }
                    if (!inGame) {
                        g.setClip(0, 0, 176, 208);
                        g.clipRect(0, 0, 176, 208);
                        drawMenuBackground();
                    }
                    paintScrollingHeader();
                    paintTitleBar(texts[71], true, false);
                    drawBar(15, 60, 146, 50, 10986151, 1);
                    drawFormation(22, 67);
                    g.setColor(0);
                    g.drawLine(24, 103, 90, 103);
                    g.drawLine(90, 68, 90, 103);
                    // The selector follows the cursor in 15-pixel steps below y 130.
                    drawPlayerGrid(15, 130, 146, 2, 41, 69, true);
                    drawSelector(90, 130 + 15 * selection + 2, 38, 1);
                    drawMenuItem(g, formationNames[0], 91, menuTop + 4, 1, 1, 2);
                    drawMenuItem(g, texts[63 + tacticIndex], 91, menuTop + 15 + 4, 1, 1, 2);
                    drawBar(94, 77, 61, 4, 0, 1);
                    g.setColor(15425025);
                    g.fillRect(95, 78, attackLevel * 6, 3);
                    drawMenuItem(g, texts[66], 96, 68, 1, 0, 2);
                    drawMenuItem(g, "" + attackLevel * 10, 156, 68, 1, 2, 2);
                    drawBar(94, 97, 61, 4, 0, 1);
                    g.setColor(16752128);
                    g.fillRect(95, 98, defenseLevel * 6, 3);
                    drawMenuItem(g, texts[64], 96, 88, 1, 0, 2);
                    drawMenuItem(g, "" + defenseLevel * 10, 156, 88, 1, 2, 2);
                    handleInput();
                    break;
                }
            // Four-row menu. Rows 0 to 2 use texts[69] to texts[71], and row 3 reuses the
            // main-menu title texts[0].
            case 108:
                if (needsRedraw) {
                    drawScrollingTextLines(true, false);
                    needsRedraw = false;
                }
                if (!inGame) {
                    g.setClip(0, 0, 176, 208);
                    g.clipRect(0, 0, 176, 208);
                    drawMenuBackground();
                }
                paintScrollingHeader();
                paintTitleBar(texts[12], true, true);
                drawPlayerGrid(28, 88, 120, 4, 20, 80, false);
                for (int row = 0; row < 4; row++) {
                    if (row == 3) {
                        drawMenuItem(g, texts[0], 44, menuTop + row * 15 + 3, 1, 0, row == selection ? 2 : 0);
                    } else {
                        drawMenuItem(g, texts[69 + row], 44, menuTop + row * 15 + 3, 1, 0, row == selection ? 2 : 0);
                    }
                }
                handleInput();
                break;
            // Squad view like screen 105, without the selector.
            case 109:
                if (needsRedraw) {
                    drawScrollingTextLines(true, false);
                    needsRedraw = false;
                }
                if (!inGame) {
                    g.setClip(0, 0, 176, 208);
                    g.clipRect(0, 0, 176, 208);
                    drawMenuBackground();
                }
                drawPanelSet();
                drawSquad();
                paintScrollingHeader();
                paintTitleBar(texts[11], true, true);
                handleInput();
                break;
            // Tournament status. Selection 0 shows texts[154 + (competition - 1) * 2] and
            // texts[158]. Otherwise, round 0 shows a single line, and later rounds show the team,
            // player name, difficulty and round.
            case 110:
                if (needsRedraw) {
                    drawScrollingTextLines(true, false);
                    needsRedraw = false;
                }
                if (!inGame) {
                    g.setClip(0, 0, 176, 208);
                    g.clipRect(0, 0, 176, 208);
                    drawMenuBackground();
                }
                drawSeparator(115, 56);
                if (selection == 0) {
                    drawMenuItem(g, texts[154 + (competition - 1) * 2], 88, 127, 1, 1, 0);
                    drawMenuItem(g, texts[158], 88, 144, 1, 1, 0);
                } else if (roundIndex == 0) {
                    drawMenuItem(g, texts[155 + (competition - 1) * 2], 88, 135, 1, 1, 0);
                } else {
                    drawTensDigit(g, tournamentTeams[chosenTeams[0]], 40, 120);
                    // loadPlayer fills sideNames[0], which is drawn next, so it must run before
                    // that line.
                    loadPlayer(0, tournamentTeams[chosenTeams[0]], 0);
                    drawMenuItem(g, sideNames[0], 60, 124, 1, 0, 0);
                    drawMenuItem(g, texts[5] + ": " + playerName, 40, 135, 1, 0, 0);
                    drawMenuItem(g, texts[37] + ": " + texts[43 + difficulty], 40, 146, 1, 0, 0);
                    // In competition 1, cupVariant % 2 is subtracted from rounds 3 and later and
                    // from the total. For example, cupVariant 1 and roundIndex 4 print "3 of 6".
                    // Otherwise the total is 31, or 15 when cupVariant is odd.
                    if (competition == 1) {
                        drawMenuItem(g, texts[160] + "  " + (roundIndex - (roundIndex < 3 ? 0 : cupVariant % 2)) + " of "
                                + (7 - cupVariant % 2), 40, 157, 1, 0, 0);
                    } else {
                        drawMenuItem(g, texts[160] + "  " + roundIndex + " of " + (31 - cupVariant % 2 * 16), 40, 157,
                                1, 0, 0);
                    }
                }
                paintScrollingHeader();
                paintTitleBar(texts[81], true, true);
                // This two-entry list is drawn on every frame, after the dynamic text.
                drawSelectList(g, 30, 67, 2, selection, 80, 45);
                handleInput();
                break;
            // These screens do all their work in handleInput.
            case 111:
            case 122:
                handleInput();
                break;
            case 112:
                drawMatchIntro();
                handleInput();
                break;
            // On tick 1, track 19 is played for the final round 7 of competition 1 or any non-zero
            // round of competition 2.
            case 113:
                if (tick == 1 && (roundIndex == 7 && competition == 1 || competition == 2 && roundIndex != 0)) {
                    playTrack(19);
                }
                // Competition 1 shows a ceremony at round 7, an intro message at round 0 and
                // texts[35] otherwise. Other competitions show the intro at round 0 and the
                // ceremony otherwise.
                if (competition == 1) {
                    if (roundIndex == 7) {
                        drawCeremony();
                    } else if (roundIndex == 0) {
                        drawMessage(texts[148 + cupVariant], texts[21]);
                    } else {
                        drawMessage(texts[35], (String) null);
                    }
                } else if (roundIndex == 0) {
                    drawMessage(texts[148 + cupVariant], texts[22]);
                } else {
                    drawCeremony();
                }
                handleInput();
                break;
            // Competition progress. The ranking table is used from round 3 on, except in
            // competition 2, which always shows the bracket.
            case 114:
                if (needsRedraw) {
                    drawScrollingTextLines(true, false);
                    needsRedraw = false;
                }
                if (!inGame) {
                    g.setClip(0, 0, 176, 208);
                    g.clipRect(0, 0, 176, 208);
                    drawMenuBackground();
                }
                paintScrollingHeader();
                paintTitleBar(texts[6 + competition - 1], true, true);
                if (roundIndex >= 3 && competition != 2) {
                    drawRankingTable();
                } else {
                    drawBracket();
                }
                handleInput();
                break;
            // Team menu with a fixed title texts[10].
            case 115:
                if (needsRedraw) {
                    drawScrollingTextLines(true, false);
                    needsRedraw = false;
                }
                if (!inGame) {
                    g.setClip(0, 0, 176, 208);
                    g.clipRect(0, 0, 176, 208);
                    drawMenuBackground();
                }
                paintScrollingHeader();
                paintTitleBar(texts[10], false, true);
                paintTeamMenu();
                handleInput();
                break;
            // The same team menu, titled by competition through texts[6 + competition - 1].
            case 116:
                if (needsRedraw) {
                    drawScrollingTextLines(true, false);
                    needsRedraw = false;
                }
                if (!inGame) {
                    g.setClip(0, 0, 176, 208);
                    g.clipRect(0, 0, 176, 208);
                    drawMenuBackground();
                }
                paintScrollingHeader();
                paintTitleBar(texts[6 + competition - 1], false, true);
                paintTeamMenu();
                handleInput();
                break;
            // Name entry. Unlike its neighbours it has no handleInput call, leaving input to
            // paintNameEntry.
            case 117:
                if (needsRedraw) {
                    drawScrollingTextLines(true, false);
                    needsRedraw = false;
                }
                if (!inGame) {
                    g.setClip(0, 0, 176, 208);
                    g.clipRect(0, 0, 176, 208);
                    drawMenuBackground();
                }
                paintScrollingHeader();
                paintTitleBar(texts[5], true, true);
                paintNameEntry();
                break;
            case 118:
                paintSquadList();
                break;
            // Information page showing texts[191].
            case 119:
                if (needsRedraw) {
                    drawScrollingTextLines(true, false);
                    needsRedraw = false;
                }
                if (!inGame) {
                    g.setClip(0, 0, 176, 208);
                    g.clipRect(0, 0, 176, 208);
                    drawMenuBackground();
                }
                paintScrollingHeader();
                paintTitleBar(texts[27], true, false);
                showMessage(texts[191], 27);
                handleInput();
                break;
            // Options. During a match only sound and texts[30] are offered; from the front end
            // there are five rows: sound, match length, difficulty, texts[30] and texts[31].
            case 120:
                {
                    if (needsRedraw) {
                        drawScrollingTextLines(!inGame, inGame);
                        needsRedraw = false;
                    }
                    if (!inGame) {
                        g.setClip(0, 0, 176, 208);
                        g.clipRect(0, 0, 176, 208);
                        drawMenuBackground();
                    }
                    paintScrollingHeader();
                    paintTitleBar(texts[25], true, false);
                    int itemCount = inGame ? 2 : 5;
                    drawPlayerGrid(8, 74, 160, itemCount, 90, 47, true);
                    if (inGame) {
                        for (int item = 0; item < itemCount; item++) {
                            drawMenuItem(g, texts[29 + item], 19, menuTop + item * 15 + 3, 1, 0, selection == item ? 2 : 0);
                        }
                        if (selection == 0) {
                            drawSelector(121, menuTop, 27, 1);
                        }
                        drawMenuItem(g, texts[146 + (soundOn ? 0 : 1)], 121, menuTop + 4, 1, 1, 2);
                    } else {
                        for (int item = 0; item < itemCount; item++) {
                            if (item == 0) {
                                drawMenuItem(g, texts[29 + item], 19, menuTop + item * 15 + 3, 1, 0, selection == item ? 2 : 0);
                                drawMenuItem(g, texts[146 + (soundOn ? 0 : 1)], 121, menuTop + 4, 1, 1, 2);
                            } else if (item < 3) {
                                // Rows 1 and 2 borrow the labels texts[36] and texts[37] from
                                // settings screen 102, and rows 3 and 4 show texts[30] and
                                // texts[31].
                                drawMenuItem(g, texts[36 + item - 1], 19, menuTop + item * 15 + 3, 1, 0,
                                        selection == item ? 2 : 0);
                            } else {
                                drawMenuItem(g, texts[29 + item - 2], 19, menuTop + item * 15 + 3, 1, 0,
                                        !inGame && selection == item ? 2 : 0);
                            }
                            if (selection == item && item < 3) {
                                drawSelector(121, menuTop + item * 15, 27, 1);
                            }
                        }
                        drawMenuItem(g, "" + matchLengths[durationIndex], 121, menuTop + 15 + 4, 1, 1, 2);
                        drawMenuItem(g, texts[43 + difficulty], 121, menuTop + 30 + 4, 1, 1, 2);
                    }
                    // Here handleInput runs before moveSelection, the reverse of most screens, so
                    // it sees the cursor from before this frame's move.
                    handleInput();
                    moveSelection(itemCount);
                    if (selection == 0) {
                        // On the sound row, key code 68 flips sound. Turning it off also stops
                        // music, and any exception from that is swallowed.
                        if (isKeyPressed(68)) {
                            soundOn = !soundOn;
                            if (!soundOn) {
                                try {
                                    stopMusic();
                                } catch (Exception e) {
                                    // a failed stop leaves the sound state as it is
                                }
                            }
                        }
                        break;
                    }
                    // This check comes before the duration branch on purpose: during a match, row
                    // 1 is the texts[30] entry and must open screen 121 rather than change the
                    // match length.
                    if (selection == (inGame ? 1 : 3)) {
                        if (isKeyPressed(256)) {
                            setScreen(121);
                        }
                        break;
                    }
                    // Row 4 loads team ids 36 and 37 into the two sides and enters game state 6
                    // with gameType 6.
                    if (selection == 4) {
                        if (isKeyPressed(256)) {
                            loadPlayer(0, 36, 0);
                            loadPlayer(1, 37, 0);
                            gameType = 6;
                            setGameState(6);
                        }
                        break;
                    }
                    // The match length and difficulty rows call applySettings(true) only on a
                    // frame where one of the step keys changed the value.
                    if (selection == 1) {
                        int changed = 0;
                        if (isKeyPressed(64)) {
                            durationIndex = wrap(--durationIndex, 5);
                            changed = 1;
                        }
                        if (isKeyPressed(4)) {
                            durationIndex = wrap(++durationIndex, 5);
                            changed = 1;
                        }
                        if (changed != 0) {
                            applySettings(true);
                        }
                        break;
                    }
                    int changed = 0;
                    if (isKeyPressed(64)) {
                        difficulty = wrap(--difficulty, 3);
                        changed = 1;
                    }
                    if (isKeyPressed(4)) {
                        difficulty = wrap(++difficulty, 3);
                        changed = 1;
                    }
                    if (changed != 0) {
                        applySettings(true);
                    }
                    break;
                }
            // Information page showing texts[228] under title texts[30].
            case 121:
                if (needsRedraw) {
                    drawScrollingTextLines(!inGame, inGame);
                    needsRedraw = false;
                }
                if (!inGame) {
                    g.setClip(0, 0, 176, 208);
                    g.clipRect(0, 0, 176, 208);
                    drawMenuBackground();
                }
                paintScrollingHeader();
                paintTitleBar(texts[30], true, false);
                showMessage(texts[228], 30);
                handleInput();
                break;
            // Three-entry list titled by texts[20 + competition].
            case 123:
                if (needsRedraw) {
                    drawScrollingTextLines(true, false);
                    needsRedraw = false;
                }
                if (!inGame) {
                    g.setClip(0, 0, 176, 208);
                    g.clipRect(0, 0, 176, 208);
                    drawMenuBackground();
                }
                paintScrollingHeader();
                paintTitleBar(texts[20 + competition], true, true);
                drawSelectList(g, 28, 88, 3, selection, 148, 25);
                handleInput();
                break;
            // Yes/no confirmation, titled texts[78] for save or texts[79] for load through
            // confirmAction.
            case 124:
                if (needsRedraw) {
                    drawScrollingTextLines(!inGame, inGame);
                    needsRedraw = false;
                }
                if (!inGame) {
                    g.setClip(0, 0, 176, 208);
                    g.clipRect(0, 0, 176, 208);
                    drawMenuBackground();
                }
                drawPlayerGrid(28, 88, 120, 2, 20, 80, false);
                for (int row = 0; row < 2; row++) {
                    drawMenuItem(g, texts[141 + row], 88, menuTop + row * 15 + 3, 1, 1, row == selection ? 2 : 0);
                }
                paintScrollingHeader();
                paintTitleBar(texts[78 + confirmAction], false, true);
                handleInput();
                break;
            // Browser for saved records. The list area is clipped to a box, with a footer showing
            // "position / count".
            case 125:
                {
                    if (needsRedraw) {
                        drawScrollingTextLines(true, false);
                        needsRedraw = false;
                    }
                    if (!inGame) {
                        g.setClip(0, 0, 176, 208);
                        g.clipRect(0, 0, 176, 208);
                        drawMenuBackground();
                    }
                    g.setClip(5, 47, 165, 134);
                    g.clipRect(5, 47, 165, 134);
                    g.setColor(8355711);
                    g.fillRect(5, 47, 166, 123);
                    g.setColor(16751166);
                    g.fillRect(5, 170, 166, 12);
                    drawSelector(88, 170, 41, 1);
                    g.setClip(5, 47, 167, 136);
                    g.clipRect(5, 47, 167, 136);
                    g.setColor(16777215);
                    g.drawRect(5, 47, 167, 136);
                    g.setColor(0);
                    g.drawLine(4, 182, 171, 182);
                    g.drawLine(171, 46, 171, 182);
                    drawBorder(5, 47, 166, 135);
                    String footer = texts[159];
                    if (recordCount != 0) {
                        footer = footer + "   " + (selection + 1) + " / " + recordCount;
                    }
                    drawMenuItem(g, footer, 88, 173, 1, 1, 0);
                    paintScrollingHeader();
                    paintTitleBar(texts[24], true, false);
                    scrollY = 65;
                    // With no records, texts[152] is shown in place of record data.
                    if (recordCount == 0) {
                        g.setClip(0, 0, 176, 208);
                        g.clipRect(0, 0, 176, 208);
                        g.setColor(16777215);
                        drawTextLines(texts[152], 88, 52, 10, 1, 1);
                        drawHeader(5);
                    } else {
                        drawHeader(4);
                        String[] lines = new String[3];
                        // The low nibble of byte 0 offsets texts[48] and the high nibble offsets
                        // texts[43]. For example, 0x21 gives texts[49] and texts[45].
                        lines[0] = texts[48 + (records[selection][0] & 0xf)] + " --- "
                                + texts[43 + ((records[selection][0] & 0xf0) >> 4)];
                        lines[1] = "";
                        lines[2] = texts[5] + ": ";
                        // loadPlayer(0, ...) fills sideNames[0] for the record's team, which
                        // becomes the second line.
                        loadPlayer(0, records[selection][1], 0);
                        lines[1] = sideNames[0];
                        // the stored name ends at the first zero byte
                        for (int pos = 2; pos < 12 && (char) records[selection][pos] != '\0'; pos++) {
                            lines[2] = lines[2] + (char) records[selection][pos];
                        }
                        drawTensDigit(g, records[selection][1], 81, 52);
                        for (int line = 1; line < 4; line++) {
                            drawMenuItem(g, lines[line - 1], 88, 59 + line * 8, 1, 1, 0);
                        }
                        // needsRedraw is cleared before the keys are read, so a step below re-arms
                        // it for the next frame.
                        needsRedraw = false;
                        if (isKeyPressed(64)) {
                            selection = wrap(--selection, recordCount);
                            loadPlayer(0, records[selection][1], 0);
                            textScroll[0] = 0;
                            needsRedraw = true;
                        } else if (isKeyPressed(4)) {
                            selection = wrap(++selection, recordCount);
                            loadPlayer(0, records[selection][1], 0);
                            textScroll[0] = 0;
                            needsRedraw = true;
                        }
                    }
                    handleInput();
                    break;
                }
            // Bracket view titled texts[6].
            case 126:
                if (needsRedraw) {
                    drawScrollingTextLines(true, false);
                    needsRedraw = false;
                }
                if (!inGame) {
                    g.setClip(0, 0, 176, 208);
                    g.clipRect(0, 0, 176, 208);
                    drawMenuBackground();
                }
                paintScrollingHeader();
                paintTitleBar(texts[6], false, true);
                drawBracket();
                handleInput();
                break;
            // This screen draws the menu background on every frame, whatever inGame is.
            case 128:
                if (needsRedraw) {
                    drawScrollingTextLines(true, false);
                    needsRedraw = false;
                }
                drawMenuBackground();
                paintScrollingHeader();
                paintTitleBar(texts[35], false, true);
                handleInput();
                break;
            // Streaker screen. Confirming closes the sound player and stops playback if a player
            // exists, starts set piece 7 for side 1, and only then sets streakerControl.
            case 201:
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                g.setColor(16777215);
                g.drawString("CONTROL STREAKER", 10, 10, 0);
                moveSelection(1);
                if (isKeyPressed(256)) {
                    if (Sound.player != null) {
                        Sound.closePlayer();
                        Sound.stopPlayback();
                    }
                    setGameState(4);
                    Battle.startSetPiece(7, 1, Entity.player.posX, Entity.player.posZ);
                    Battle.streakerControl = true;
                }
                break;
            // Illustrated help pages indexed by selection. Pages 0 to 2 place text low with the
            // prompt box higher up; page 3 moves the text 100 pixels up and keeps the prompt at y
            // 134.
            case 251:
                {
                    if (tick < 2) {
                        // The prompt text is texts[226] for pages below 3 and texts[225]
                        // otherwise. Its width plus 30 is measured only on the first two ticks and
                        // then reused.
                        promptWidth = measureText(texts[225 + (selection < 3 ? 1 : 0)], 1) + 30;
                    }
                    fillScreen(16777215);
                    g.setClip(0, 0, 176, 208);
                    g.clipRect(0, 0, 176, 208);
                    // Each page image is loaded at most once when it succeeds. A failed load
                    // leaves null, so that page draws no image and the load is retried next frame.
                    if (selection < 4 && splashImages[selection] == null) {
                        try {
                            splashImages[selection] = Image.createImage("/" + selection + ".png");
                        } catch (Exception e) {
                            splashImages[selection] = null;
                        }
                    }
                    if (selection < 4 && splashImages[selection] != null) {
                        g.drawImage(splashImages[selection], 0, 5, 0);
                    }
                    drawSelector(88, 84, 80, 1);
                    drawWrappedText(texts[221 + selection], 88, 181 - (selection < 3 ? 0 : 100), 10, 1, 1, 2, -1);
                    // From tick 2, while flagPixels has an entry for the page, the prompt box
                    // blinks on 10 of every 15 frames. It is centred by shifting (176 -
                    // promptWidth) right by one; for example, a width of 100 puts it at x 38.
                    if (tick >= 2 && tick % 15 < 10 && flagPixels[selection] != null) {
                        g.setColor(16711680);
                        g.fillRect(176 - promptWidth >> 1, 134 - (selection < 3 ? 50 : 0), promptWidth, fontMetrics[1] + 4);
                        drawWrappedText(texts[225 + (selection < 3 ? 1 : 0)], 88, 136 - (selection < 3 ? 50 : 0), 10, 1,
                                1, selection < 3 ? 0 : 2, -1);
                    }
                    drawSoftKeyBar(false, true);
                    drawMenuItem(g, texts[0], 173, 201, 1, 2, 1);
                    // The short two-line mark is drawn inside a 50 by 10 clip at the bottom-left
                    // corner.
                    g.setColor(13421772);
                    g.setClip(0, 198, 50, 10);
                    g.clipRect(0, 198, 50, 10);
                    g.drawLine(13, 202, 15, 204);
                    g.drawLine(19, 200, 15, 204);
                    handleInput();
                    break;
                }
            default:
                break;
        }
        // The frame counter advances once per call on every path, including the default case, so
        // blink timing stays steady across screens.
        tick++;
    }
}
