/*
 * Holds the match screen's shared static state and the helpers around it: key translation into bit
 * flags, heads-up drawing (mini pitch, kick power bar, frame rate), integer and 8-bit fixed-point
 * maths, and loading team and squad data from the bundled db.bin resource. loadDatabase must run
 * before any team is loaded. loadTeam then reads one 16-byte team record, fills the squad through
 * loadSquad and paints kits through KitPainter, leaving names, attributes and ratings in static
 * arrays for the rest of the game. All drawing uses the static graphics field, which must be
 * assigned before any draw method runs. recordGoal and addStat collect match data into goalLog and
 * matchStats.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    public static int screenState;
    public static int keyLayout = 1;
    private static Graphics graphics;
    public static int currentScreen;
    public static int nextScreen = 101;
    private static Image screenImage;
    private static Image hudImage;
    private static Image splashImage;
    private static Image fontImage;
    private static Image[] frameImages = new Image[16];
    private static Image cursorImage;
    static Graphics offscreenGraphics;
    static Graphics backGraphics;
    public static boolean needsRepaint = false;
    private static char[] digitChars = new char[10];
    private static String messageText;
    private static String titleText;
    /**
     * Read while the class is initialised, so RealFootball.instance must already be set when
     * GameCanvas is first touched; otherwise the cast yields null and class initialisation fails
     * with a NullPointerException.
     */
    private static final String appVersion = ((MIDlet) RealFootball.instance).getAppProperty("MIDlet-Version");
    private static boolean firstRun = true;
    static byte[][][] tileData = null;
    public static int homeFormation = 0;
    public static int awayFormation = 0;
    /**
     * Per the MIDP Font constants, 64, 0 and 8 request a proportional, plain, small font.
     */
    private static final Font smallFont = Font.getFont(64, 0, 8);
    public static short[][] colorTables;
    public static int matchPeriod;
    public static int matchMinute;
    public static int matchSecond;
    public static int offsetX;
    public static int offsetY;
    static int targetX;
    static int targetY;
    public static int soundVolume = 10;
    public static int menuIndex = 0;
    public static int homeFill = 0;
    public static int awayFill = 0;
    public static int homeOutline = 0;
    public static int awayOutline = 0;
    private static boolean blinkOn;
    public static int powerCursor = 0;
    public static boolean powerRising = true;
    public static boolean showPowerBar = false;
    private static long lastFrameTime;
    private static Random random = new Random();
    public static int formCount = 0;
    public static byte[] formData;
    public static short[][] matchStats = new short[2][statCount];
    /**
     * Up to 100 goals, five bytes each: credited side, scorer squad index, scorer team side,
     * minute, second.
     */
    private static byte[][] goalLog = new byte[100][5];
    /**
     * Raw db.bin contents: 49 leading bytes, then 49 team records of 16 bytes from offset 49,
     * squad records of 7 bytes from offset 833, and a text area from offset 7693 that readString
     * indexes into.
     */
    static byte[] database;
    private static String[] teamCodes = new String[49];
    static String[] teamNames = new String[2];
    public static String[][] squadNames = new String[2][20];
    public static String[] lineupNames = new String[11];
    /**
     * Eight bytes per player and 160 per side (20 players), so player p of side s starts at s *
     * 160 + p * 8.
     */
    public static byte[] squadAttributes = new byte[320];
    /**
     * Four team ratings per side, each 0 to 3, unpacked from one packed byte in loadTeam.
     */
    public static byte[][] teamRatings = new byte[2][4];
    private static byte[] kitColors = new byte[2];
    private static byte[][] leagueTable = new byte[32][7];
    private static byte[] leagueTeams = new byte[32];
    private static int leagueSize = 0;
    private static boolean showFps;

    // Translates a device key code into the game's key bit mask.
    private static int mapKey(int keyCode) {
        // Each result is a single bit, so callers can OR several keys into one mask; unknown codes
        // give 0. Digit keys 0 to 9 arrive as codes 48 to 57 (Canvas.KEY_NUM0 to KEY_NUM9), and
        // several share a bit with a negative device code, for example 50 with -1 and 56 with -2.
        switch (keyCode) {
            case -7:
                return 4096;
            case -6:
                return 8192;
            case -5:
                // In key layout 2 on screen 117 this key and the digit keys 4 and 6 switch to bits
                // 8192, 16384 and 32768 instead of their usual bits.
                if (keyLayout == 2 && currentScreen == 117) {
                    return 8192;
                }
                return 256;
            case -4:
                return 4;
            case -3:
                return 64;
            case -2:
            case 56:
                return 16;
            case -1:
            case 50:
                return 1;
            case 35:
                return 512;
            case 42:
                return 2048;
            case 48:
                return 1024;
            case 49:
                return 128;
            case 51:
                return 2;
            case 52:
                if (keyLayout == 2 && currentScreen == 117) {
                    return 16384;
                }
                return 64;
            case 53:
                return 256;
            case 54:
                if (keyLayout == 2 && currentScreen == 117) {
                    return 32768;
                }
                return 4;
            case 55:
                return 32;
            case 57:
                return 8;
            default:
                return 0;
        }
    }

    /**
     * Only the fill colours are set; homeOutline and awayOutline keep whatever value they had.
     */
    public static final void setDefaultColors() {
        homeFill = 255;
        awayFill = 16711680;
    }

    // Draws the mini pitch with both teams, the ball and the active player.
    private static void drawRadar() {
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 128, 160);
        graphics.drawRect(78, 109, 44, 28);
        graphics.drawLine(100, 109, 100, 137);
        graphics.drawRect(78, 115, 6, 16);
        graphics.drawRect(116, 115, 6, 16);
        graphics.drawArc(94, 117, 12, 12, 0, 360);
        for (int i = 0; i < 11; i++) {
            PitchObject player;
            if ((player = GameState.awayTeam.players[i]) != null) {
                // Pitch units are divided by 25 and then by 256 with rounding, around the centre
                // (100, 123) of the 44x28 outline. For x = 12800: 512 + 128 = 640, and 640 >> 8 =
                // 2, giving column 102; for x = -12800, -640 >> 8 = -3 because the shift rounds
                // toward minus infinity.
                int x = 100 + (player.x / 25 + (player.x < 0 ? -128 : 128) >> 8);
                int y = 123 + (player.y / 25 + (player.y < 0 ? -128 : 128) >> 8);
                graphics.setColor(awayOutline);
                graphics.drawRect(x - 1, y - 1, 2, 2);
                graphics.setColor(awayFill);
                graphics.drawLine(x, y, x, y);
            }
        }
        for (int i = 0; i < 11; i++) {
            PitchObject player;
            if ((player = GameState.homeTeam.players[i]) != null) {
                int x = 100 + (player.x / 25 + (player.x < 0 ? -128 : 128) >> 8);
                int y = 123 + (player.y / 25 + (player.y < 0 ? -128 : 128) >> 8);
                graphics.setColor(homeOutline);
                graphics.drawRect(x - 1, y - 1, 2, 2);
                graphics.setColor(homeFill);
                graphics.drawLine(x, y, x, y);
            }
        }
        // blinkOn flips on every call, so the ball and active-player markers alternate between two
        // colours from frame to frame; the active-player colour uses the already flipped value.
        if (blinkOn) {
            blinkOn = false;
            graphics.setColor(16768134);
        } else {
            blinkOn = true;
            graphics.setColor(15310398);
        }
        PitchObject ball = PitchObject.ball;
        int ballX = 100 + (ball.x / 25 + (ball.x < 0 ? -128 : 128) >> 8);
        int ballY = 123 + (ball.y / 25 + (ball.y < 0 ? -128 : 128) >> 8);
        graphics.fillRect(ballX - 1, ballY - 1, 4, 4);
        graphics.setColor(13193474);
        graphics.drawRect(ballX - 2, ballY - 2, 5, 5);
        PitchObject active;
        if ((active = GameState.activePlayer) != null) {
            if (blinkOn) {
                graphics.setColor(4494062);
            } else {
                graphics.setColor(4486894);
            }
            int x = 100 + (active.x / 25 + (active.x < 0 ? -128 : 128) >> 8);
            int y = 123 + (active.y / 25 + (active.y < 0 ? -128 : 128) >> 8);
            graphics.fillRect(x - 1, y - 1, 4, 4);
            graphics.setColor(20172);
            graphics.drawRect(x - 2, y - 2, 5, 5);
        }
    }

    // Moves the power bar cursor back and forth between 5 and 42.
    private static void updatePowerBar() {
        // The bar appears only in open play or after the set piece is taken, while a
        // human-controlled side (aiLevel 0) or nobody holds the ball, the controlled player is
        // charging and the aim range is non-empty; the last test also keeps drawPowerBar from
        // dividing by zero.
        showPowerBar = (GameState.setPiece == 0 || GameState.setPieceTaken)
                && (Footballer.ballHolder == null || Footballer.ballHolder.team.aiLevel == 0)
                && Footballer.controlled != null && Footballer.controlled.isCharging()
                && Footballer.aimMin != Footballer.aimMax;
        if (!showPowerBar) {
            return;
        }
        // The cursor freezes while kickType is 3 or the controlled player is in state 4, unless a
        // set piece is under way at a stage other than 8.
        if (Footballer.kickType != 3 && (Footballer.controlled == null || Footballer.controlled.state != 4)
                || GameState.setPiece != 0 && GameState.setPieceStage != 8) {
            int step;
            if (powerRising) {
                step = 5;
            } else {
                step = -5;
            }
            powerCursor += step;
            // The cursor bounces between 5 and 42 in steps of 5: rising 5, 10 … 40, then 45 is
            // clamped to 42 and it falls 37, 32 … 7, then 2 is clamped to 5.
            if (powerCursor >= 42) {
                powerCursor = 42;
                powerRising = false;
                return;
            }
            if (powerCursor <= 5) {
                powerCursor = 5;
                powerRising = true;
            }
        }
    }

    private static void drawPowerBar() {
        // In period 99 the bar is hidden whenever no set piece is active, whatever updatePowerBar
        // decided.
        if (matchPeriod == 99 && GameState.setPiece == 0) {
            showPowerBar = false;
        }
        if (!showPowerBar) {
            return;
        }
        int range = Footballer.aimMax - Footballer.aimMin;
        // The aim range maps onto the 37 pixels between 5 and 42, and 1041920 equals 37 * 28160,
        // so the highlighted zone is 28160 aim units wide starting at -14080. For aimMin -28160
        // and aimMax 28160, range 56320 gives width 18 and start 5 + (520960 + 28160) / 56320 =
        // 14.
        int barWidth = 1041920 / range;
        int barStart;
        // The length is cut so the zone never runs past pixel 42.
        int barLength = (barStart = 5 + ((-14080 - Footballer.aimMin) * 37 + range / 2) / range) + barWidth <= 42
                ? barWidth
                : 42 - barStart;
        // A zone starting left of pixel 5 is shortened by the overhang and pinned to 5.
        if (barStart < 5) {
            barLength = barStart + barLength - 5;
            barStart = 5;
        }
        // The clip limits the HUD image to its 7-pixel-high bar background strip (image rows 34 to
        // 40).
        graphics.setClip(4, 131, 52, 7);
        graphics.drawImage(hudImage, 4, 97, 0);
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(16754250);
        if (Footballer.controlled.team.attacksRight) {
            graphics.fillRect(barStart, 132, barLength, 5);
        } else {
            // For a side attacking left the bar is mirrored about 47 = 5 + 42, so the 5 to 42 span
            // maps onto itself.
            graphics.fillRect(47 - barStart - barLength, 132, barLength, 5);
        }
        int cursorX = powerCursor;
        if (!Footballer.controlled.team.attacksRight) {
            cursorX = 47 - powerCursor;
        }
        // A 7x7 window of hudImage, starting at image column 53 and row 33, is drawn as the cursor
        // marker centred on cursorX.
        graphics.setClip(cursorX - 3, 131, 7, 7);
        graphics.drawImage(hudImage, cursorX - 3 - 53, 98, 0);
    }

    private static void drawFps() {
        if (!showFps) {
            return;
        }
        // lastFrameTime holds the previous call's timestamp on entry, so this turns it into the
        // elapsed time; values of 0 or below become 1 to avoid dividing by zero.
        lastFrameTime = System.currentTimeMillis() - lastFrameTime;
        if (lastFrameTime <= 0L) {
            lastFrameTime = 1L;
        }
        // Rounded frames per second: 30 ms gives (1000 + 15) / 30 = 33.
        long fps = (1000L + lastFrameTime / 2L) / lastFrameTime;
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(255, 255, 255);
        graphics.drawString(new StringBuffer().append("F:").append(fps).toString(), 88, 120, 0);
        lastFrameTime = System.currentTimeMillis();
    }

    public static final int readInt(byte[] data, int offset) {
        // Big-endian: bytes 01 02 03 04 give 0x01020304; each byte is masked so negative bytes do
        // not sign-extend.
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
                | data[offset + 3] & 0xff;
    }

    public static final short readShort(byte[] data, int offset) {
        // Big-endian 16-bit value; the cast keeps the sign, so bytes FF FE read as -2.
        return (short) ((data[offset] & 0xff) << 8 | data[offset + 1] & 0xff);
    }

    // Reads a little-endian int.
    public static final int readIntLE(DataInputStream stream) throws Exception {
        int b0 = stream.readUnsignedByte();
        int b1 = stream.readUnsignedByte();
        int b2 = stream.readUnsignedByte();
        int b3 = stream.readUnsignedByte();
        // The first byte read is the least significant: bytes 04 03 02 01 give 0x01020304.
        return b3 << 24 | b2 << 16 | b1 << 8 | b0;
    }

    // Expands a 12-bit 0xRGB colour to opaque ARGB.
    public static final int toArgb(short color) {
        // Zero is kept as a fully transparent 0 rather than opaque black.
        if (color == 0) {
            return 0;
        }
        // Each nibble is duplicated into a full byte: 0xF80 becomes red 0xFF, green 0x88, blue
        // 0x00, giving 0xFFFF8800.
        return -16777216 + ((color & 0xf00) << 12) + ((color & 0xf00) << 8) + ((color & 0xf0) << 8)
                + ((color & 0xf0) << 4) + ((color & 0xf) << 4) + (color & 0xf);
    }

    // Integer base-2 logarithm by binary search.
    public static final int log2(int value) {
        // Returns the floor of log2 for positive input by halving the bit range at 16, 8, 4, 2 and
        // 1 bits. For 1000: not above 65536, at least 256 (+8), below 4096, below 1024, at least
        // 512 (+1), so 9. Zero and negative input return 0.
        int result;
        int threshold8;
        if (value >= 65536) {
            result = 16;
            threshold8 = 16777216;
        } else {
            result = 0;
            threshold8 = 256;
        }
        int threshold4;
        if (value >= threshold8) {
            result += 8;
            threshold4 = threshold8 << 4;
        } else {
            threshold4 = threshold8 >> 4;
        }
        int threshold2;
        if (value >= threshold4) {
            result += 4;
            threshold2 = threshold4 << 2;
        } else {
            threshold2 = threshold4 >> 2;
        }
        int threshold1;
        if (value >= threshold2) {
            result += 2;
            threshold1 = threshold2 << 1;
        } else {
            threshold1 = threshold2 >> 1;
        }
        if (value >= threshold1) {
            result++;
        }
        return result;
    }

    public static final int clamp(int value, int min, int max) {
        if (value > max) {
            return max;
        }
        if (value < min) {
            return min;
        }
        return value;
    }

    public static final int randomBetween(int low, int high) {
        if (high == low) {
            return low;
        }
        // Reversed bounds are swapped, so the result is always in the inclusive range between
        // them; 0 and 4 give one of five values.
        if (high < low) {
            int swap = low;
            low = high;
            high = swap;
        }
        return Math.abs(random.nextInt()) % (high - low + 1) + low;
    }

    // Octagonal approximation of the vector length.
    public static final int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int shorter = dx > dy ? dy : dx;
        // Evaluates max + 3/8 * min using shifts. For (300, 400): 700 - 150 - 75 + 37 = 512
        // against an exact 500; small inputs lose precision to the shifts, (3, 4) gives 6.
        return dx + dy - (shorter >> 1) - (shorter >> 2) + (shorter >> 3);
    }

    public static final int distance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        // Squares are divided by 256 before fixedSqrt, which returns 16 times the square root, so
        // the result is the true length in the input's units. For dx 768 and dy 1024: 2304 + 4096
        // = 6400 and fixedSqrt(6400) = 1280.
        return fixedSqrt((dx >> 8) * dx + (dy >> 8) * dy);
    }

    public static final int distanceEstimate(int dx, int dy) {
        return approxDistance(dx, dy);
    }

    // True when point (px, py) projects onto the segment between (x1, y1) and (x2, y2).
    public static final boolean isBetween(int px, int py, int x1, int y1, int x2, int y2) {
        // The two sums are the dot products of (P1 - P2) with (P1 - P) and with (P2 - P); they
        // differ in sign only when P's projection falls strictly between the endpoints. Equal
        // endpoints make both zero and return false.
        int dx = x1 - x2;
        int dy = y1 - y2;
        int offset = x2 * px - x1 * px + y2 * py - y1 * py;
        return dx * x1 + dy * y1 + offset > 0 ^ dx * x2 + dy * y2 + offset > 0;
    }

    // True when point (px, py) lies alongside the segment and closer to its line than the given radius.
    public static final boolean isNearSegment(int px, int py, int x1, int y1, int x2, int y2, int radius) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        int offset = x2 * px - x1 * px + y2 * py - y1 * py;
        if (((dx * x1 + dy * y1 + offset > 0 ? 1 : 0) ^ (dx * x2 + dy * y2 + offset > 0 ? 1 : 0)) != 0) {
            // The left side is the cross product of the segment with the point, equal to the
            // perpendicular distance times the segment length; approxDistance slightly overstates
            // that length, so the accepted band is slightly wider than radius.
            if (Math.abs(-dy * px + dx * py + (x2 * y1 - x1 * y2)) < radius * approxDistance(dx, dy)) {
                return true;
            }
            return false;
        }
        return false;
    }

    // Newton iteration for the square root in 8-bit fixed point.
    public static final int fixedSqrt(int value) {
        if (value == 0) {
            return 0;
        }
        int guess = value;
        while (true) {
            // Newton step for the root of value * 256; value / guess is taken before multiplying
            // by 256 to keep the product small.
            int next = guess + value / guess * 256 >> 1;
            // Stops once successive guesses differ by less than 256, one whole unit in 8-bit fixed
            // point, and returns the earlier guess.
            if ((guess >= next ? guess - next : next - guess) < 256) {
                return guess;
            }
            guess = next;
        }
    }

    /**
     * Prints the label followed by the heap currently in use, total minus free memory.
     */
    public static final void logMemory(String label) {
        System.out.println(new StringBuffer().append(label)
                .append(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()).toString());
    }

    public static final void logError(String message) {
        try {
            // Throwing and catching at once only serves to print a stack trace that shows where
            // logError was called.
            throw new Exception(message);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    public static final void loadForms() {
        try {
            DataInputStream stream = new DataInputStream("/form.bin".getClass().getResourceAsStream("/form.bin"));
            // form.bin starts with one signed count byte, followed by that many 67-byte formation
            // records; any failure is printed and leaves the fields as they were.
            formCount = stream.readByte();
            formData = new byte[formCount * 67];
            stream.readFully(formData);
            stream.close();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    public static final void addStat(int side, int stat) {
        // The side and stat index are not range-checked; out-of-range values throw
        // ArrayIndexOutOfBoundsException.
        matchStats[side][stat]++;
    }

    public static final void recordGoal(int side) {
        Footballer scorer;
        if (matchPeriod == 99) {
            scorer = GameState.penaltyTaker;
        } else {
            scorer = Footballer.lastTouch;
        }
        int goalIndex;
        // Uses the combined score minus one, so the score must already include the new goal; goals
        // beyond the hundredth are not logged.
        if ((goalIndex = GameState.homeTeam.goals + GameState.awayTeam.goals - 1) >= 100) {
            return;
        }
        goalLog[goalIndex][0] = (byte) side;
        goalLog[goalIndex][2] = (byte) scorer.team.side;
        // Periods 3 and 4 add 90 to the minute, and period 99 stores -1 instead of a minute.
        if (matchPeriod != 3 && matchPeriod != 4) {
            if (matchPeriod == 99) {
                goalLog[goalIndex][3] = -1;
            } else {
                goalLog[goalIndex][3] = (byte) matchMinute;
            }
        } else {
            goalLog[goalIndex][3] = (byte) (matchMinute + 90);
        }
        goalLog[goalIndex][4] = (byte) matchSecond;
        // For side 0 the squad index is found by comparing String references, so it is set only
        // when lineupNames holds the same object as squadNames; if none matches, byte 1 keeps its
        // earlier value.
        if (scorer.team.side == 0) {
            for (int i = 0; i < 20; i++) {
                if (lineupNames[scorer.lineupIndex] == squadNames[0][i]) {
                    goalLog[goalIndex][1] = (byte) i;
                    break;
                }
            }
        } else {
            goalLog[goalIndex][1] = (byte) scorer.lineupIndex;
        }
        // The rating change goes to Footballer.lastTouch, plus 5 when the credited side is the
        // scorer's own side and minus 5 otherwise.
        if (side == scorer.team.side) {
            Footballer.lastTouch.rating += 5;
            return;
        }
        Footballer.lastTouch.rating -= 5;
    }

    static final void loadDatabase() {
        // The buffer is sized for the whole file; readResource's result is not checked, so a
        // missing file leaves zeros.
        database = new byte[15155];
        readResource("/db.bin", database);
        readTeamCodes();
    }

    private static void readTeamCodes() {
        for (int i = 0; i < 49; i++) {
            // The three characters at bytes 3 to 5 of each team record.
            teamCodes[i] = new String(database, 49 + 16 * i + 3, 3);
        }
    }

    private static void fillLeagueTable() {
        for (int i = 0; i < leagueSize; i++) {
            // Only column 0 is filled, with the database byte whose index is stored in
            // leagueTeams[i].
            leagueTable[i][0] = database[leagueTeams[i]];
        }
    }

    // Loads a team record from the database: name, kits, formation, squad and ratings.
    static final void loadTeam(int side, int teamIndex, int kitChoice) {
        // Record layout: bytes 0-1 name offset, 2 name length, 3-5 team code, 6-8 home colours,
        // 9-11 away colours, 12 formation, 13-14 squad start, 15 packed ratings.
        int offset = 49 + 16 * teamIndex;
        short nameOffset = readShort(database, offset);
        offset += 2;
        byte nameLength = database[offset];
        offset++;
        teamNames[side] = readString(nameOffset, nameLength);
        // Skips the three team-code bytes already read by readTeamCodes.
        offset += 3;
        byte homeKit1 = database[offset];
        offset++;
        byte homeKit2 = database[offset];
        offset++;
        byte homeKit3 = database[offset];
        offset++;
        byte awayKit1 = database[offset];
        offset++;
        byte awayKit2 = database[offset];
        offset++;
        byte awayKit3 = database[offset];
        offset++;
        if (side == 0) {
            homeFormation = database[offset];
            GameState.homeTeam.setFormation(homeFormation);
        } else {
            awayFormation = database[offset];
            GameState.awayTeam.setFormation(awayFormation);
        }
        offset++;
        // Team 48 gets kit ids -1 or -2 instead of a colour byte, and every squad member's kit
        // index is set to the side number.
        if (teamIndex == 48) {
            if (kitChoice == 0) {
                kitColors[side] = -1;
                KitPainter.paintKit(side, -1, homeKit1, homeKit2, homeKit3, 19, 19);
            } else {
                kitColors[side] = -2;
                KitPainter.paintKit(side, -2, awayKit1, awayKit2, awayKit3, 19, 19);
            }
        } else if (kitChoice == 0) {
            kitColors[side] = homeKit1;
            KitPainter.paintKit(side, 19, homeKit1, homeKit2, homeKit3, 19, 19);
        } else {
            kitColors[side] = awayKit1;
            KitPainter.paintKit(side, 19, awayKit1, awayKit2, awayKit3, 19, 19);
        }
        short squadStart = readShort(database, offset);
        offset += 2;
        loadSquad(side, squadStart);
        byte ratings = database[offset];
        // Four 2-bit fields, highest first, each stored as 3 minus the value: a byte of 00 01 10
        // 11 gives 3, 2, 1, 0.
        teamRatings[side][0] = (byte) (3 - (ratings >> 6 & 3));
        teamRatings[side][1] = (byte) (3 - (ratings >> 4 & 3));
        teamRatings[side][2] = (byte) (3 - (ratings >> 2 & 3));
        teamRatings[side][3] = (byte) (3 - (ratings & 3));
        byte kitCount = 0;
        byte[][] kits = new byte[22][2];
        for (int player = 0; player < 20; player++) {
            // The same eight-byte-per-player layout that loadSquad filled just before.
            int base = side * 160 + player * 8;
            if (teamIndex == 48) {
                squadAttributes[base + 5] = (byte) side;
                if (player < 11) {
                    GameState.teams[side].players[player].kitIndex = squadAttributes[base + 5];
                }
            } else {
                // Skin colour comes from bits 6-7 plus 12 and hair from bits 3-5 plus 15; hair
                // value 4 is replaced by the skin colour.
                byte skinColor = (byte) ((squadAttributes[base + 5] >> 6 & 3) + 12);
                byte hairColor;
                if ((hairColor = (byte) ((squadAttributes[base + 5] >> 3 & 7) + 15)) - 15 == 4) {
                    hairColor = skinColor;
                }
                // Outfield players whose byte 7 is non-zero share a kit slot with an earlier
                // player of the same skin and hair. Slots run from 6 + 22 * side, so side 0 uses 6
                // onward and side 1 uses 28 onward. The search starts at slot 1, so slot 0 is
                // never shared.
                if (player != 0 && squadAttributes[base + 7] != 0) {
                    // Reuse an already painted kit with the same skin and hair colours.
                    boolean found = false;
                    int kit = 1;
                    while (kit < kitCount) {
                        if (kits[kit][0] != hairColor || kits[kit][1] != skinColor) {
                            kit++;
                            continue;
                        }
                        found = true;
                        squadAttributes[base + 5] = (byte) (6 + 22 * side + kit);
                        if (player < 11) {
                            GameState.teams[side].players[player].kitIndex = squadAttributes[base + 5];
                        }
                        break;
                    }
                    if (!found) {
                        kits[kitCount][0] = hairColor;
                        kits[kitCount][1] = skinColor;
                        if (kitChoice == 0) {
                            KitPainter.paintKit(6 + 22 * side + kitCount, 19, homeKit1, homeKit2, homeKit3,
                                    skinColor, hairColor);
                        } else {
                            KitPainter.paintKit(6 + 22 * side + kitCount, 19, awayKit1, awayKit2, awayKit3,
                                    skinColor, hairColor);
                        }
                        squadAttributes[base + 5] = (byte) (6 + 22 * side + kitCount);
                        if (player < 11) {
                            GameState.teams[side].players[player].kitIndex = squadAttributes[base + 5];
                        }
                        kitCount++;
                    }
                    continue;
                }
                // Player 0 and players whose byte 7 is zero each get a new slot painted with
                // colour 6 in all three kit positions.
                KitPainter.paintKit(6 + 22 * side + kitCount, 6, 6, 6, 6, skinColor, hairColor);
                squadAttributes[base + 5] = (byte) (6 + 22 * side + kitCount);
                if (player < 11) {
                    GameState.teams[side].players[player].kitIndex = squadAttributes[base + 5];
                }
                kitCount++;
            }
        }
    }

    // Reads the 20 squad records (7 bytes each) of a team.
    static final void loadSquad(int side, int squadStart) {
        for (int player = 0; player < 20; player++) {
            int base = side * 160 + player * 8;
            // squadStart is 1-based: squadStart 1 reads its first player at 833.
            int offset = 833 + 7 * (squadStart + player - 1);
            short nameOffset = readShort(database, offset);
            offset += 2;
            byte nameLength = database[offset];
            offset++;
            squadNames[side][player] = readString(nameOffset, nameLength);
            // Byte 3 of the record keeps only its low two bits, in attribute byte 7.
            squadAttributes[base + 7] = (byte) (database[offset] & 3);
            offset++;
            short skills = database[offset];
            // Skill byte fields are read lowest first, unlike the team ratings, each stored as 3
            // minus the field; masking after the shift makes the byte's sign irrelevant.
            squadAttributes[base + 0] = (byte) (3 - (skills & 3));
            squadAttributes[base + 1] = (byte) (3 - (skills >> 2 & 3));
            squadAttributes[base + 2] = (byte) (3 - (skills >> 4 & 3));
            squadAttributes[base + 3] = (byte) (3 - (skills >> 6 & 3));
            // Attribute 4 does not come from the database; it is rolled from 0 to 4 each time the
            // squad is loaded.
            squadAttributes[base + 4] = (byte) randomBetween(0, 4);
            offset++;
            squadAttributes[base + 5] = database[offset];
            offset++;
            squadAttributes[base + 6] = database[offset];
            squadAttributes[base + 5] = database[offset - 3];
        }
    }

    public static final int readResource(String resourcePath, byte[] buffer) {
        try {
            InputStream stream = resourcePath.getClass().getResourceAsStream(resourcePath);
            // Returns -1 when the resource is absent or reading fails, otherwise the count read
            // until the buffer is full or the resource ends.
            if (stream == null) {
                return -1;
            }
            int bytesRead = 0;
            int count;
            while (bytesRead < buffer.length && (count = stream.read(buffer, bytesRead, buffer.length - bytesRead)) > 0) {
                bytesRead += count;
            }
            stream.close();
            return bytesRead;
        } catch (Exception e) {
            return -1;
        }
    }

    // Reads a string from the text area of the database.
    static final String readString(int offset, int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // Offsets are relative to the text area at 7693, and each byte becomes one character
            // from 0 to 255.
            chars[i] = (char) (database[offset + 7693 + i] & 0xff);
        }
        return new String(chars);
    }
}
