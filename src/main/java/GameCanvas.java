/*
 * Main game canvas that paints and steps the game from one thread and keeps almost all game and
 * menu state in static fields shared by every screen. run() repaints about every 80 ms and counts
 * frames in clockTicks until stopLoop() clears the loop flag, after which it destroys the MIDlet.
 * The 3D helpers work as a chain: extractViewMatrix() turns an M3G camera into one row-major
 * matrix, projectPoint() maps world points through that matrix onto a 176x208 screen, and
 * intersectGround() runs the same mapping backwards onto the z = 0 plane. resampleShorts()
 * rescales 16-bit pixel buffers, and setScreenState() switches screens and resets the per-screen
 * sub-state.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexArray;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * One instance serves both as the painted canvas and as the Runnable body of the frame loop, so
 * repaint() and serviceRepaints() in run() paint this same object.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
   /**
    * baseX, frameCount and camZ are whole-unit copies of the last values given to
    * setCameraPosition(), which drops 8 fractional bits from each.
    */
   public static int baseX;
   public static int frameCount;
   public static int camZ;
   /**
    * Scratch storage shared by extractViewMatrix(): it holds the angle and axis from
    * getOrientation(), then the first three slots are overwritten by the translation. Because it
    * is static, two threads must not build view matrices at the same time.
    */
   private static float[] floatBuffer = new float[4];
   /**
    * Output of projectPoint(): both coordinates are written before the behind-camera test, so they
    * hold values even when the call returns false.
    */
   public static int projectedX;
   public static int projectedY;
   /**
    * scale and ballY2 are the ground-plane x and y solved by intersectGround(). They are written
    * before its w test and stay unchanged when the determinant is zero.
    */
   public static float scale;
   public static float ballY2;
   public static boolean running = true;
   /**
    * Loop condition for run(). Only stopLoop() clears it, and once it is false run() exits and
    * destroys the application.
    */
   private static boolean running2 = true;
   /**
    * Incremented once per painted frame. It does not advance while inBackground is set.
    */
   public static long clockTicks = 0L;
   /**
    * Change this through setScreenState() so that subState2 is reset together with it.
    */
   public static int screenState = 1;
   public static int subState2 = 0;
   public static boolean autoTrack = true;
   private static Graphics graphics;
   public static DirectGraphics directGraphics = null;
   public static boolean paused;
   static Graphics3D graphics3d = Graphics3D.getInstance();
   public static long frameTime = 0L;
   public static long elapsedTime = 0L;
   private static int exitDelay = 0;
   private static boolean hintShown = false;
   public static String[] texts;
   private static Image splashImage;
   private static Image titleImage;
   public static boolean debugMode = true;
   public static boolean paused2 = false;
   static int[] lookupTable;
   static int[][] lookupGrid;
   private static String objectFile = "/o.bin";
   private static String arrayFile = "/array.bin";
   public static int level;
   public static int animDelay = 101;
   private static Image introImage;
   private static Image logoImage;
   private static Image background2;
   private static Image[] flagImages = new Image[4];
   private static Image arrowImage;
   private static Image numberImage;
   private static Image bgImage;
   private static Image hudBuffer;
   private static Image backgroundImage;
   private static Image panelImage;
   private static Image bannerImage;
   private static Image buttonImage;
   private static Image frameImage;
   private static Image smallDigitImage;
   private static Image spriteImage;
   private static Image iconImage;
   private static Image overlayImage;
   private static Image tileImage;
   private static Image borderImage;
   private static Image[] images = new Image[16];
   private static Image cursorImage;
   static Graphics hudGraphics;
   static Graphics backBuffer;
   static Graphics backGraphics;
   public static int selection = 0;
   private static boolean loaded = false;
   /**
    * Built during class initialisation from application properties, so RealFootball.instance must
    * already be set when GameCanvas is first loaded, otherwise class initialisation fails with a
    * NullPointerException.
    */
   public static final String[] urls = {RealFootball.instance.getAppProperty("URL-MDPL"),
         RealFootball.instance.getAppProperty("URL-ASP2"),
         RealFootball.instance.getAppProperty("URL-PPTT"),
         RealFootball.instance.getAppProperty("URL-OPERATOR")};
   private static String errorMessage = null;
   private static int tick;
   private static int selectedIndex;
   private static int timeIndex = 1;
   private static int humanPlayers = 0;
   private static int[] digitCodes = new int[2];
   static int highlightedIndex = -1;
   public static int pageOffset;
   public static boolean dirty = false;
   private static int rowCount = 0;
   private static int scrollY = 0;
   private static int cursorX2 = 0;
   private static boolean initialized = false;
   private static char[] charBuffer = new char[10];
   // First letter on each phone key
   private static final char[] keyLetters = {'A', 'D', 'G', 'J', 'M', 'P', 'T', 'W', '['};
   private static int cursorPos = 0;
   private static int holdTimer = -1;
   private static int letterIndex = 0;
   private static String inputText;
   private static int inputState;
   private static int viewMode = 0;
   private static int savedSelection = 0;
   private static int bestIndex = 0;
   private static int layoutHeight = 0;
   private static int textWidth = 0;
   private static String errorText;
   private static final String appVersion = RealFootball.instance.getAppProperty("MIDlet-Version");
   public static int scrollY2 = 0;
   private static boolean compactLayout = true;
   private static boolean loadingDone = false;
   static byte[][][] levelData = null;
   /**
    * Three starting indices filled by setScreenState() on entry to state 6.
    */
   private static int[] squadStarts = new int[3];
   public static int animFrame = 0;
   public static int animStep = 0;
   public static int slideX2 = 0;
   public static int panelX = 30;
   private static int menuBaseY;
   public static final int[] gradientColors = {748054, 2327587};
   private static int[] scores = new int[20];
   private static boolean initialized2 = false;
   private static int halfFlag = 0;
   public static int roundIndex;
   private static int cupSizeIndex = 2;
   private static int attackLevel = 5;
   private static int defenseLevel = 5;
   public static String[] teamLabels = new String[2];
   public static boolean paused3 = false;
   private static int firstRun = 0;
   public static int blinkPhase = 0;
   public static int scrollX = 0;
   /**
    * Standard MIDP constants: face 64 is FACE_PROPORTIONAL, style 0 is STYLE_PLAIN and size 8 is
    * SIZE_SMALL.
    */
   private static final Font defaultFont = Font.getFont(64, 0, 8);
   private static boolean canvasReady = false;
   public static int tickerOffset = 0;
   public static int[] slotValues = new int[5];
   public static int[] slotTargets = new int[5];
   public static int cursorRow = 0;
   public static int cursorCol = 0;
   public static int colorIndex = 0;
   public static int highlightColor = 16755370;
   public static short[][] pixelData;
   public static int starTimer = 5;
   public static short[][] scaledPixelData;
   private static boolean ceremonyActive = false;
   private static final int[] badgeOffsets = {32, 78, 114, 174, 222, 258};
   private static final int[] badgeWidths = {32, 46, 36, 60, 48, 36};
   private static final int[] badgeHeights = {79, 79, 79, 79, 78, 78};
   private static int minOffset = -4;
   private static int maxOffset = 8;
   private static int roundCounter;
   public static int timerValue;
   public static long accumulatedTime;
   private static long lastTickTime;
   public static int angleMin;
   public static int angleMax;
   public static int maxMinutes;
   public static int angleStep;
   private static boolean blinkOn;
   private static int maxPanX = 462;
   private static int maxPanY = 226;
   private static Camera sceneCamera = null;
   public static float[] viewMatrix = new float[16];
   protected static int cameraX = 0;
   protected static int cameraY = -550;
   protected static float cameraZ = 340.0F;
   protected static int cameraPitch = 58;
   protected static int cameraYaw = 0;
   protected static float cameraZoom = 18.0F;
   private static int panX;
   private static int panY;
   public static int phase;
   public static int phaseTimer = 0;
   private static int stateArg;
   private static boolean instant;
   private static Entity followedEntity;
   private static boolean followingTarget;
   private static int targetX;
   private static int targetY;
   private static int targetZ;
   private static int targetPitch;
   private static int targetYaw;
   private static int subState;
   private static int lagX;
   private static int lagY;
   public static float offsetX = 0.0F;
   public static float offsetY = 0.0F;
   public static int animFrames = 0;
   public static int pageIndex;
   public static int pendingPhase;
   public static int frameSelect;
   public static int pendingScene;
   public static int sceneArg;
   public static int sceneTimer;
   public static int[] yawKeys = new int[8];
   public static int keyCount = 0;
   public static int keyIndex = 0;
   public static int[] keyFrames = new int[8];
   public static boolean showOverlay = true;
   public static boolean animating = false;
   // Sine of 0..90 degrees scaled by 256
   static final short[] sinTable = {0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87, 91,
         95, 100, 104, 108, 112, 116, 120, 124, 127, 131, 135, 139, 143, 146, 150, 154, 157, 161, 164, 167, 171, 174,
         177, 181, 184, 187, 190, 193, 196, 198, 201, 204, 207, 209, 212, 214, 217, 219, 221, 223, 226, 228, 230,
         232, 233, 235, 237, 238, 240, 242, 243, 244, 246, 247, 248, 249, 250, 251, 252, 252, 253, 254, 254, 255,
         255, 255, 255, 255, 256};
   /**
    * Equal to the last entry of tanTable, the tangent of 89 degrees at the same 256 scale.
    */
   private static int ratioLimit = 14666;
   // Tangent of 0..89 degrees scaled by 256
   static final int[] tanTable = {0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 45, 49, 54, 59, 63, 68, 73, 78, 83, 88, 93, 98, 103,
         108, 113, 119, 124, 130, 136, 141, 147, 153, 159, 166, 172, 179, 185, 192, 200, 207, 214, 222, 230, 238,
         247, 256, 265, 274, 284, 294, 305, 316, 327, 339, 352, 365, 379, 394, 409, 426, 443, 461, 481, 502, 524,
         548, 574, 603, 633, 666, 703, 743, 787, 837, 892, 955, 1026, 1108, 1204, 1317, 1451, 1616, 1821, 2084, 2435,
         2926, 3660, 4884, 7330, 14666};
   private static int ratio;
   public static Group sceneRoot = null;
   public static Group characterGroup = null;
   public static SkinnedMesh characterMesh = null;
   public static int skinFrame;
   public static Group propGroup = null;
   public static Mesh propMesh = null;
   public static Group stadiumGroup = null;
   public static Group fieldGroup = null;
   public static Group overlayGroup = null;
   public static Background background = null;
   public static Light light = null;
   public static int edgeX = 580;
   public static int edgeY = 386;
   public static int farEdgeX = 745;
   public static int farEdgeY = 460;
   public static int bottomBound = -96;
   public static int cornerX = 612;
   public static int cornerY = 370;
   public static int adPhase = 0;
   public static byte[] vertexBytes = null;
   public static VertexArray vertexArray = null;
   public static int viewWidth = 320;
   public static boolean hitRightWall;
   public static boolean hitLeftWall;
   /**
    * Reused by extractViewMatrix() and overwritten in full on every call through getProjection(),
    * so nothing that must last can be kept in it.
    */
   private static Transform pivotTransform = new Transform();
   private static Transform scratchTransform2 = new Transform();
   public static int scrollOffset;
   public static int boundRight;
   public static int boundTop;
   public static int boundBottom;
   public static int cycleLimit = 20000;
   private static int[][] tileMap = null;
   private static int[][] tileColors = null;
   private static boolean[][] tileVisible = null;
   private static int[][] backTileMap = null;
   private static int[][] backTileColors = null;
   private static boolean[][] backTileVisible = null;
   public static int regionX;
   public static int regionY;
   public static int regionWidth;
   public static int regionHeight;
   static final int[] particleX = new int[60];
   static final int[] particleY = new int[60];
   static final byte[] particleSpeedX = new byte[60];
   static final byte[] particleSpeedY = new byte[60];
   static final int[] particleSize = new int[60];
   static int hintX;
   static int hintY;
   static final int[] particleColor = new int[60];
   private static int updateCounter = 0;
   public static int capacity = 10;
   private static boolean needsRedraw = true;
   private static int animPhase = 0;
   public static int hudOffset = 0;
   public static int hudX = 92;
   public static int horizonY = 18;
   public static int boardLeft = 88;
   public static int boardTop = 80;
   public static int boardMargin = 30;
   public static int boardBottom = 238;
   private static int slideX = 0;
   private static int slideY;
   private static int panelY = 176;
   public static long flashDeadline = 0L;
   public static boolean flashing = false;
   public static long blinkDeadline = 0L;
   public static boolean blinking = false;
   static int charIndex = 0;
   static final byte[][] sequenceTable = {{11, 11, 11, 11, 11, 11, 11, 11, 3, 10, 11, 11, 11, 11, 11, 11, 11, 11, 11, 9, 11, 11,
         11, 11, 9, 11, 9, 7, 11, 11, 11, 11, 11, 11, 11, 11, 3, 3, 11, 4},
         {4, 4, 4, 4, 4, 4, 4, 4, 1, 3, 4, 3, 4, 4, 4, 4, 4, 4, 4, 3, 4, 4, 4, 4, 3, 4, 4, 1, 4, 4, 4, 4, 4, 4, 4, 4,
         2, 2, 3, 2, 3, 4, 4, 4, 4, 4, 4, 4, 4, 1, 1, 2, 2, 4}};
   static final byte[] lineHeights = {10, 5};
   static final byte[] charSpacing = {1, 1};
   static final byte[] spaceWidths = {6, 3};
   static final String[] symbolTables = {":.-,", ":.-',%#?\u00bf/@\u00a9\\!\u00a1()&"};
   static final byte[] shadowOffsets = {3, 3};
   static final byte[] shadowWidths = {11, 4};
   static final byte[] accentBase = {65, 79, 85, 65, 65, 69, 69, 73, 73, 79, 79, 85, 85, 65, 65, 69, 79, 79, 67, 78};
   static final byte[] accentLift = {0, 0, 0, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 4, 3, 4, 3, 4, 5, 3};
   static final boolean[] accentAbove = {true, true, true, true, true, true, true, true, true, true, true, true, true, true,
         true, true, true, true, false, true};
   private static int[] pixelBuffer = new int[7361];
   public static int bufferX;
   public static int bufferY;
   public static int bufferWidth;
   public static boolean isMatchReady;
   private static int[] rowOffsets = new int[92];
   private static int bufferRows;
   public static boolean fieldFlag1 = false;
   public static boolean fieldFlag2 = false;
   private static long[] pressTimes = new long[14];
   private static long[] durations = new long[14];
   private static int hideTicks = 0;
   private static int keysPressedNow = 0;
   private static int keysReleasedNow = 0;
   private static int keysPrev = 0;
   public static int keyState;
   public static boolean hideHud = false;
   public static int flagC = 0;
   public static int flagD = 0;
   public static int awayColor = 0;
   public static int awayLineColor = 0;
   private static boolean blinkState;
   public static int barX = 0;
   public static boolean barGoingUp = true;
   public static boolean barVisible = false;
   public static long paintStartMs;
   public static long logicMs;
   public static long overlayMs;
   private static long lastTimeMs;
   private static Random random = new Random();
   public static int panelHeight = 365;
   public static int formCount = 0;
   public static byte[] resourceData;
   public static int teamCount = 10;
   public static int TAB_NONE = 0;
   public static int TAB_HELP = 1;
   public static int TAB_TIME = 2;
   public static int TAB_TARGET = 3;
   public static int TAB_MAP = 4;
   public static int TAB_LIST = 5;
   public static int TAB_INFO = 6;
   public static int goalTotalStat = 7;
   public static int TAB_EXIT = 8;
   public static int passTotalStat = 9;
   /**
    * Sized once from teamCount during class initialisation. Changing teamCount later does not
    * resize this array.
    */
   public static short[][] teamStats = new short[2][teamCount];
   private static byte[][] goalRecords = new byte[100][5];
   static byte[] playerData;
   private static String[] labels2 = new String[49];
   static String[] teamNames = new String[2];
   public static String[][] cardNames = new String[2][20];
   public static String[] positionNames = new String[11];
   public static byte[] saveData = new byte[320];
   public static byte[][] handBits = new byte[2][4];
   private static byte[] pieceType = new byte[2];
   private static boolean autoPlay = true;
   private static int currentTrack = 15;
   private static Sound[] sounds;
   private static Player midiPlayer;
   private static byte[][] soundData;
   static short[] dataBuffer;
   public static int soundIndex = 0;
   public static int soundTimer = 0;
   /**
    * Index into this table with timeIndex. The default timeIndex of 1 selects 5 minutes, which
    * matches the initial timeLimitMs of 300000 ms (5 x 60000).
    */
   private static final byte[] durationMinutes = {3, 5, 7, 10, 20};
   private static int timeLimitMs = 300000;
   private static boolean canAdvanceCup = true;
   private static boolean canAdvanceLeague = true;
   public static final byte[] tableData = new byte[693];
   private static byte[][] cellStats = new byte[32][7];
   private static byte[] cellFlags = new byte[32];
   /**
    * The gaps between successive entries are 16, 8, 4 and 2, and every offset stays within the 32
    * rows of cellStats and cellFlags.
    */
   private static final byte[] groupOffsets = {0, 16, 24, 28, 30};
   /**
    * Single-bit masks for bits 0 through 8.
    */
   static final short[] bitMasks = {1, 2, 4, 8, 16, 32, 64, 128, 256};
   private static byte[] cellOrder = new byte[32];
   private static byte[] keyC = new byte[48];
   private static int phase2 = 0;
   private static int focusIndex = 0;
   private static int targetSlot = 0;
   private static byte[] keyD = new byte[64];
   private static int historyCount = 0;
   private static byte baseScore = 0;
   private static boolean cupDone = false;
   private static int slotCount = 0;
   private static int groupIndex = 0;
   private static int fontMode = 0;
   private static int variant = 0;
   static RecordStore recordStore = null;
   private static byte[] keyE;
   private static byte[][] keyRowsB;
   private static byte[] keyF;
   private static int leagueStage = 0;
   private static int historyCount2 = 0;
   public static int bonusCount = 0;
   private static byte[] gameSaveBuffer = new byte[267];
   private static byte[] historyRecords = new byte[267];
   private static byte[][] historyEntries = new byte[10][12];
   public static byte[] settingsBuffer = new byte[3];
   private static int cheatStep;
   private static boolean cheatEnabled;
   private static boolean debugMenuOpen;
   private static boolean inBackground = false;

   /**
    * Inputs carry 8 fractional bits, and the arithmetic shift rounds toward negative infinity. y
    * is negated before the shift: y = -512 gives frameCount = 2, while y = 300 gives -300 >> 8 =
    * -2, the floor of -1.17.
    */
   public static final void setCameraPosition(int x, int y, int z) {
      baseX = x >> 8;
      frameCount = -y >> 8;
      camZ = z >> 8;
   }

   /**
    * Builds P x R(-angle) x T(-position), which is the projection times the inverse of the
    * camera's own transform. postRotate is applied before postTranslate, so a point is first moved
    * relative to the camera and then rotated. Transform.get() returns the 16 values row-major,
    * which projectPoint() and intersectGround() rely on when they read rows 0, 1 and 3.
    */
   public static final void extractViewMatrix(Camera camera, float[] matrix) {
      camera.getProjection(pivotTransform);
      camera.getOrientation(floatBuffer);
      // M3G rejects a zero rotation axis combined with a nonzero angle, so the rotation is skipped
      // when the axis is all zero.
      if (floatBuffer[1] != 0.0F || floatBuffer[2] != 0.0F || floatBuffer[3] != 0.0F) {
         pivotTransform.postRotate(-floatBuffer[0], floatBuffer[1], floatBuffer[2], floatBuffer[3]);
      }

      // getTranslation() writes only three values, so the angle left in slot 0 by getOrientation()
      // is simply overwritten and slot 3 is ignored.
      camera.getTranslation(floatBuffer);
      pivotTransform.postTranslate(-floatBuffer[0], -floatBuffer[1], -floatBuffer[2]);
      pivotTransform.get(matrix);
   }

   // Projects a point to screen coordinates; false when it lies behind the camera
   public static final boolean projectPoint(int x, int y, int z, float[] m) {
      // Only rows 0, 1 and 3 are needed. The depth row is skipped because only screen position and
      // the behind-camera sign are used.
      float px = m[0] * (float)x + m[1] * (float)y + m[2] * (float)z + m[3];
      float py = m[4] * (float)x + m[5] * (float)y + m[6] * (float)z + m[7];
      float pw = m[12] * (float)x + m[13] * (float)y + m[14] * (float)z + m[15];
      // Dividing by twice w gives half of the normalised coordinate, and adding 0.5 then maps
      // -1..1 onto 0..1. y is divided by -w because screen y grows downward. A point with px = 0
      // lands at 0.5 * 176 = 88, the horizontal centre.
      float w = pw * 2.0F;
      float nx = px / w;
      float ny = py / -w;
      float sx = nx + 0.5F;
      float sy = ny + 0.5F;
      // The screen size of 176x208 is fixed here and does not follow the canvas dimensions.
      float screenX = sx * 176.0F;
      float screenY = sy * 208.0F;
      // Adding 0.5 and casting rounds positive values to the nearest pixel. The cast truncates
      // toward zero, so -0.7 becomes -0.2 and then 0.
      projectedX = (int)(screenX + 0.5F);
      projectedY = (int)(screenY + 0.5F);
      // A w of zero or below means the point is at or behind the camera plane. The division above
      // has already produced infinite or mirrored coordinates in that case, so callers should
      // ignore projectedX and projectedY.
      if (w <= 0.0F) {
         return false;
      }
      return true;
   }

   /**
    * Same projection with z taken as zero, for points on the ground plane. The third column is
    * never read.
    */
   public static final boolean projectPoint(int x, int y, float[] m) {
      float px = m[0] * (float)x + m[1] * (float)y + m[3];
      float py = m[4] * (float)x + m[5] * (float)y + m[7];
      float pw = m[12] * (float)x + m[13] * (float)y + m[15];
      float w = pw * 2.0F;
      float nx = px / w;
      float ny = py / -w;
      float sx = nx + 0.5F;
      float sy = ny + 0.5F;
      float screenX = sx * 176.0F;
      float screenY = sy * 208.0F;
      projectedX = (int)(screenX + 0.5F);
      projectedY = (int)(screenY + 0.5F);
      if (w <= 0.0F) {
         return false;
      }
      return true;
   }

   // Solves for the ground-plane point that projects to (x, y)
   public static final boolean intersectGround(float x, float y, float[] m) {
      // The inputs are the ratios px/pw and py/pw, not pixels and not the halved, y-flipped values
      // projectPoint() produces. Each equation m0*X + m1*Y + m3 = x*(m12*X + m13*Y + m15) is
      // rearranged into a*X + b*Y = e, and likewise c*X + d*Y = f.
      float a = m[0] - m[12] * x;
      float b = m[1] - m[13] * x;
      float c = m[4] - m[12] * y;
      float d = m[5] - m[13] * y;
      // A zero determinant means the view ray through this screen point never meets the plane at a
      // single point, so there is no answer.
      float det = a * d - b * c;
      if (det == 0.0F) {
         return false;
      } else {
         float e = m[15] * x - m[3];
         float f = m[15] * y - m[7];
         // Cramer's rule. With m0 = m5 = m15 = 1 and the rest zero, a = d = 1, b = c = 0 and det =
         // 1, so scale = x, ballY2 = y and w = 1.
         scale = (d * e - b * f) / det;
         ballY2 = (a * f - c * e) / det;
         float w = m[12] * scale + m[13] * ballY2 + m[15];
         // A solution with w of zero or below lies behind the camera.
         if (w <= 0.0F) {
            return false;
         }
         return true;
      }
   }

   // Nearest-neighbour rescale of a short pixel buffer, 16.16 fixed point
   public static final void resampleShorts(int srcW, int srcH, short[] src, int dstW, int dstH, short[] dst) {
      // The steps span (size - 1) over (target - 1), so the first and last destination samples
      // land exactly on the first and last source samples. For srcW = 4 and dstW = 7, xStep = 3 *
      // 65536 / 6 = 32768, which is half a source pixel per output pixel. A target width or height
      // of 1 divides by zero and throws ArithmeticException.
      int yStep = (srcH - 1 << 16) / (dstH - 1);
      int xStep = (srcW - 1 << 16) / (dstW - 1);
      int dstIndex = 0;
      // Starts at 0.5 in 16.16, so the truncating >> 16 picks the nearest source row.
      int srcYPos = 32768;
      // dstW mod 4. The main loop copies four pixels per pass and the second loop copies the
      // leftover pixels. For dstW = 7 that is one group of four followed by three single pixels.
      int rest = dstW & 3;

      for(int row = dstH; row > 0; --row) {
         // Shift binds looser than +, so this is (row * srcW) << 16 plus 32768: the start of the
         // source row plus a half pixel for rounding. Because it is an int, row * srcW must stay
         // below 32768, which keeps usable sources under 32768 pixels.
         int xPos = ((srcYPos >> 16) * srcW << 1) + 1 << 15;

         // dst must hold dstW * dstH entries, and it is filled in order through the single running
         // dstIndex.
         for(int end = dstIndex + dstW - rest; dstIndex < end; dstIndex += 4) {
            dst[dstIndex] = src[xPos >> 16];
            xPos += xStep;
            dst[dstIndex + 1] = src[xPos >> 16];
            xPos += xStep;
            dst[dstIndex + 2] = src[xPos >> 16];
            xPos += xStep;
            dst[dstIndex + 3] = src[xPos >> 16];
            xPos += xStep;
         }

         for(int rowEnd = dstIndex + rest; dstIndex < rowEnd; ++dstIndex) {
            dst[dstIndex] = src[xPos >> 16];
            xPos += xStep;
         }

         // xStep is not reset inside a row. Each new row restarts from its own xPos computed
         // above.
         srcYPos += yStep;
      }

   }

   /**
    * Each pass paints synchronously, because serviceRepaints() waits for paint, and then yields
    * until 80 ms after the pass began. That caps the rate near 12.5 frames per second, and a paint
    * slower than 80 ms simply stretches the frame.
    */
   public final void run() {
      while(running2) {
         // While the application is in the background, the loop keeps spinning without painting or
         // counting ticks, so timing based on clockTicks pauses.
         if (inBackground) {
            Thread.yield();
         } else {
            long l1 = System.currentTimeMillis() + 80L;
            this.repaint();
            this.serviceRepaints();

            while(System.currentTimeMillis() < l1) {
               Thread.yield();
            }

            ++clockTicks;
         }
      }

      // Runs once after the loop ends. Clearing instance afterwards means the null check stops a
      // second destroyApp() call.
      if (RealFootball.instance != null) {
         RealFootball.instance.destroyApp(true);
         RealFootball.instance = null;
      }

   }

   private static void stopLoop() {
      // Any exception from stopTrack() is ignored, so the loop flag is always cleared and the
      // application can still shut down.
      try {
         stopTrack();
      } catch (Exception e) {
      }

      running2 = false;
   }

   public static final void setScreenState(int state) {
      // Every screen change restarts the new screen at sub-state 0.
      screenState = state;
      subState2 = 0;
      if (state == 6) {
         // With no bonus the three starts are always 2, 5 and 4. Otherwise each start is drawn
         // separately from randomRange(0, 10).
         if (bonusCount == 0) {
            squadStarts[0] = 2;
            squadStarts[1] = 5;
            squadStarts[2] = 4;
         } else {
            for(int i = 0; i < 3; ++i) {
               squadStarts[i] = randomRange(0, 10);
            }
         }
      }

   }
}
