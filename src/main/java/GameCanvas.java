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
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.AnimationTrack;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.KeyframeSequence;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;


/**
 * One instance serves both as the painted canvas and as the Runnable body of the frame loop, so
 * repaint() and serviceRepaints() in run() paint this same object.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
   /**
    * worldX, worldY and worldZ are whole-unit copies of the last values given to
    * setWorldPoint(), which drops 8 fractional bits from each.
    */
   public static int worldX;
   public static int worldY;
   public static int worldZ;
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
    * groundX and groundY are the ground-plane x and y solved by intersectGround(). They are written
    * before its w test and stay unchanged when the determinant is zero.
    */
   public static float groundX;
   public static float groundY;
   public static boolean running = true;
   /** Scale of the ball friction in a lofted kick, 256 = as given. */
   public static int dragScale = 256;
   /** Lets Entity use the direction variant on menu screens too. */
   public static boolean variantInCutscene;
   /**
    * Loop condition for run(). Only stopLoop() clears it, and once it is false run() exits and
    * destroys the application.
    */
   private static boolean gameLoopRunning = true;
   /**
    * Incremented once per painted frame. It does not advance while inBackground is set.
    */
   public static long clockTicks = 0L;
   /**
    * Change this through setScreenState() so that screenTicks is reset together with it.
    */
   public static int screenState = 1;
   public static int screenTicks = 0;
   public static boolean autoTrack = true;
   private static Graphics graphics;
   public static DirectGraphics directGraphics = null;
   public static boolean renderingFrame;
   static Graphics3D graphics3d = Graphics3D.getInstance();
   public static long heapTotal = 0L;
   public static long heapFree = 0L;
   private static int exitDelay = 0;
   private static boolean hintShown = false;
   public static String[] texts;
   private static Image shadeTileImage;
   private static Image titleImage;
   public static boolean attractMode = true;
   public static boolean attractMatchRunning = false;
   static int[] decodedPixels;
   static int[][] lookupGrid;
   private static String objectFile = "/o.bin";
   private static String arrayFile = "/array.bin";
   public static int level;
   public static int returnMenu = 101;
   private static Image introImage;
   private static Image logoImage;
   private static Image menuBackground;
   private static Image[] linkPageImages = new Image[4];
   private static Image arrowImage;
   private static Image teamFlagImage;
   private static Image sideFlagImage;
   private static Image hudBuffer;
   private static Image messageImage;
   private static Image panelImage;
   private static Image bannerImage;
   private static Image buttonImage;
   private static Image smallSideFlagImage;
   private static Image smallTeamFlagImage;
   private static Image spriteImage;
   private static Image patternImage;
   private static Image overlayImage;
   private static Image tileImage;
   private static Image borderImage;
   private static Image[] images = new Image[16];
   private static Image cursorImage;
   static Graphics hudGraphics;
   static Graphics messageGraphics;
   static Graphics sideFlagGraphics;
   public static int selection = 0;
   private static boolean seasonLost = false;
   /**
    * Built during class initialisation from application properties, so RealFootball.instance must
    * already be set when GameCanvas is first loaded, otherwise class initialisation fails with a
    * NullPointerException.
    */
   public static final String[] urls = {RealFootball.instance.getAppProperty("URL-MDPL"),
         RealFootball.instance.getAppProperty("URL-ASP2"),
         RealFootball.instance.getAppProperty("URL-PPTT"),
         RealFootball.instance.getAppProperty("URL-OPERATOR")};
   private static String pendingUrl = null;
   private static int tick;
   private static int selectedIndex;
   private static int timeIndex = 1;
   private static int pickingSide = 0;
   private static int[] matchTeams = new int[2];
   static int highlightedIndex = -1;
   public static int pageOffset;
   public static boolean dirty = false;
   private static int rowCount = 0;
   private static int scrollY = 0;
   private static int fixtureRowY = 0;
   private static boolean knockoutStage = false;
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
   private static int headerScrollX = 0;
   private static int headerTextWidth = 0;
   private static String headerText;
   private static final String appVersion = RealFootball.instance.getAppProperty("MIDlet-Version");
   public static int textWindowTop = 0;
   private static boolean compactLayout = true;
   private static boolean progressBackdropPending = false;
   static byte[][][] levelData = null;
   /**
    * Three starting indices filled by setScreenState() on entry to state 6.
    */
   private static int[] squadStarts = new int[3];
   public static int animFrame = 0;
   public static int animStep = 0;
   public static int wipeLineX = 0;
   public static int panelX = 30;
   private static int menuBaseY;
   public static final int[] gradientColors = {748054, 2327587};
   private static int[] sceneSteps = new int[20];
   private static boolean quickMatch = false;
   private static int noExtraTime = 0;
   public static int kitChoice;
   private static int tacticPreset = 2;
   private static int attackLevel = 5;
   private static int defenseLevel = 5;
   public static String[] formationNames = new String[2];
   public static boolean matchPaused = false;
   private static int quitAction = 0;
   public static int leftFormation = 0;
   public static int rightFormation = 0;
   /**
    * Standard MIDP constants: face 64 is FACE_PROPORTIONAL, style 0 is STYLE_PLAIN and size 8 is
    * SIZE_SMALL.
    */
   private static final Font defaultFont = Font.getFont(64, 0, 8);
   private static boolean canvasReady = false;
   public static int tickerOffset = 0;
   public static int[] polygonX = new int[5];
   public static int[] polygonY = new int[5];
   public static int backgroundScrollX = 0;
   public static int markerTick = 0;
   public static int markerSpot = 0;
   public static int highlightColor = 16755370;
   public static short[][] mapPositions;
   public static int markerScale = 5;
   public static short[][] markerRotations;
   private static boolean ceremonyActive = false;
   private static final int[] badgeOffsets = {32, 78, 114, 174, 222, 258};
   private static final int[] badgeWidths = {32, 46, 36, 60, 48, 36};
   private static final int[] badgeHeights = {79, 79, 79, 79, 78, 78};
   private static int defaultAttackBias = -4;
   private static int defaultDefenseBias = 8;
   private static int roundCounter;
   public static int matchPeriod;
   public static long accumulatedTime;
   private static long lastTickTime;
   public static int clockMinutes;
   public static int clockSeconds;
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
   public static int cameraMode;
   public static int cameraPreset = 0;
   private static int stateArg;
   private static boolean instant;
   private static Entity followedEntity;
   private static boolean followingTarget;
   private static int targetX;
   private static int targetY;
   private static int targetZ;
   private static int targetPitch;
   private static int targetYaw;
   private static int targetZoom;
   private static int lagX;
   private static int lagY;
   public static float offsetX = 0.0F;
   public static float offsetY = 0.0F;
   public static int animFrames = 0;
   public static int camStepZ;
   public static int camStepZoom;
   public static int camStepPitch;
   public static int camStepYaw;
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
   public static Group grassEdgeGroup = null;
   public static SkinnedMesh flagMesh = null;
   public static int flagAnimDuration;
   public static Group propGroup = null;
   public static Mesh propMesh = null;
   public static Group backdropGroup = null;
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
   public static int adBoardWidth = 320;
   public static boolean rightCageInView;
   public static boolean leftCageInView;
   /**
    * Reused by extractViewMatrix() and overwritten in full on every call through getProjection(),
    * so nothing that must last can be kept in it.
    */
   private static Transform pivotTransform = new Transform();
   private static Transform placementTransform = new Transform();
   public static int boundLeft;
   public static int boundRight;
   public static int boundTop;
   public static int boundBottom;
   public static int offGroundExtent = 20000;
   private static int[][] rightCageScreenX = null;
   private static int[][] rightCageScreenY = null;
   private static boolean[][] rightCageVisible = null;
   private static int[][] leftCageScreenX = null;
   private static int[][] leftCageScreenY = null;
   private static boolean[][] leftCageVisible = null;
   public static int rightUpperPostY;
   public static int rightLowerPostY;
   public static int leftUpperPostY;
   public static int leftLowerPostY;
   static final int[] particleX = new int[60];
   static final int[] particleY = new int[60];
   static final byte[] particleFallSpeed = new byte[60];
   static final byte[] particleDrift = new byte[60];
   static final int[] particleSize = new int[60];
   static int windDrift;
   static int windTimer;
   static final int[] particleColor = new int[60];
   private static int updateCounter = 0;
   public static int popupState = 10;
   private static boolean needsRedraw = true;
   private static int animPhase = 0;
   public static int timerBarTicks = 0;
   public static int bannerWidth = 92;
   public static int bannerHeight = 18;
   public static int bannerRestX = 88;
   public static int bannerY = 80;
   public static int bannerStep = 30;
   public static int bannerStartX = 238;
   private static int slideX = 0;
   private static int moraleBarWidth;
   private static int popupX = 176;
   public static long flashDeadline = 0L;
   public static boolean flashing = false;
   public static long blinkDeadline = 0L;
   public static boolean blinking = false;
   static int arrowPulse = 0;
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
   private static int[] replayBuffer = new int[7361];
   public static int replayStart;
   public static int replayEnd;
   public static int replayPos;
   public static boolean replayHasFrames;
   private static int[] replayFrame = new int[92];
   private static int replayFrameSize;
   public static boolean replayBallHidden = false;
   public static boolean replayInPlay = false;
   private static long[] pressTimes = new long[14];
   private static long[] durations = new long[14];
   private static int keysHeld = 0;
   private static int keysPressedNow = 0;
   private static int keysReleasedNow = 0;
   private static int keysPrev = 0;
   public static int keyState;
   public static boolean hideHud = false;
   public static int radarLeftColor = 0;
   public static int radarRightColor = 0;
   public static int radarLeftOutline = 0;
   public static int radarRightOutline = 0;
   private static boolean blinkState;
   public static int barX = 0;
   public static boolean barGoingUp = true;
   public static boolean barVisible = false;
   public static long paintStartMs;
   public static long backgroundMs;
   public static long overlayMs;
   private static long lastTimeMs;
   private static Random random = new Random();
   public static int panelHeight = 365;
   public static int formCount = 0;
   public static byte[] formData;
   public static int teamCount = 10;
   public static int shotStat = 0;
   public static int shotOnTargetStat = 1;
   public static int cornerStat = 2;
   public static int freeKickStat = 3;
   public static int foulStat = 4;
   public static int offsideStat = 5;
   public static int possessionStat = 6;
   public static int possessionTotalStat = 7;
   public static int passCompletedStat = 8;
   public static int passTotalStat = 9;
   /**
    * Sized once from teamCount during class initialisation. Changing teamCount later does not
    * resize this array.
    */
   public static short[][] teamStats = new short[2][teamCount];
   private static byte[][] goalRecords = new byte[100][5];
   static byte[] playerData;
   private static String[] teamShortNames = new String[49];
   static String[] teamNames = new String[2];
   public static String[][] cardNames = new String[2][20];
   public static String[] positionNames = new String[11];
   public static byte[] squadData = new byte[320];
   public static byte[][] teamRatings = new byte[2][4];
   private static byte[] kitColors = new byte[2];
   private static boolean soundOn = true;
   private static int currentTrack = 15;
   private static Sound[] sounds;
   private static Player midiPlayer;
   private static byte[][] soundData;
   static short[] dataBuffer;
   public static int difficultyLevel = 0;
   public static int soundTimer = 0;
   /**
    * Index into this table with timeIndex. The default timeIndex of 1 selects 5 minutes, which
    * matches the initial timeLimitMs of 300000 ms (5 x 60000).
    */
   private static final byte[] durationMinutes = {3, 5, 7, 10, 20};
   private static int timeLimitMs = 300000;
   private static boolean extraTimeAllowed = true;
   private static boolean penaltiesAllowed = true;
   public static final byte[] tableData = new byte[693];
   private static byte[][] cellStats = new byte[32][7];
   private static byte[] bracketSlots = new byte[32];
   /**
    * The gaps between successive entries are 16, 8, 4 and 2, and every offset stays within the 32
    * rows of cellStats and bracketSlots.
    */
   private static final byte[] groupOffsets = {0, 16, 24, 28, 30};
   /**
    * Single-bit masks for bits 0 through 8.
    */
   static final short[] bitMasks = {1, 2, 4, 8, 16, 32, 64, 128, 256};
   private static byte[] cellOrder = new byte[32];
   private static byte[] teamPool = new byte[48];
   private static int competitionRound = 0;
   private static int focusIndex = 0;
   private static int targetSlot = 0;
   private static byte[] roundFixtures = new byte[64];
   private static int fixtureCount = 0;
   private static byte lastResult = 0;
   private static boolean cupDone = false;
   private static int slotCount = 0;
   private static int groupIndex = 0;
   private static int competitionType = 0;
   private static int variant = 0;
   static RecordStore recordStore = null;
   private static byte[] tournamentSaveBuffer;
   private static byte[][] leagueSchedule;
   private static byte[] standingsOrder;
   private static int leagueRank = 0;
   private static int historyEntryCount = 0;
   public static int matchesPlayed = 0;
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
    * is negated before the shift: y = -512 gives worldY = 2, while y = 300 gives -300 >> 8 =
    * -2, the floor of -1.17.
    */
   public static final void setWorldPoint(int x, int y, int z) {
      worldX = x >> 8;
      worldY = -y >> 8;
      worldZ = z >> 8;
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
      float px = m[0] * x + m[1] * y + m[2] * z + m[3];
      float py = m[4] * x + m[5] * y + m[6] * z + m[7];
      float pw = m[12] * x + m[13] * y + m[14] * z + m[15];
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
      float px = m[0] * x + m[1] * y + m[3];
      float py = m[4] * x + m[5] * y + m[7];
      float pw = m[12] * x + m[13] * y + m[15];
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
         // 1, so groundX = x, groundY = y and w = 1.
         groundX = (d * e - b * f) / det;
         groundY = (a * f - c * e) / det;
         float w = m[12] * groundX + m[13] * groundY + m[15];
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
      while(gameLoopRunning) {
         // While the application is in the background, the loop keeps spinning without painting or
         // counting ticks, so timing based on clockTicks pauses.
         if (inBackground) {
            Thread.yield();
         } else {
            long frameEnd = System.currentTimeMillis() + 80L;
            this.repaint();
            this.serviceRepaints();

            while(System.currentTimeMillis() < frameEnd) {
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

      gameLoopRunning = false;
   }

   public static final void setScreenState(int state) {
      // Every screen change restarts screenTicks at 0 for the new screen.
      screenState = state;
      screenTicks = 0;
      if (state == 6) {
         // With no match played yet the three starts are always 2, 5 and 4. Otherwise each start
         // is drawn separately from randomRange(0, 10).
         if (matchesPlayed == 0) {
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

   /*
    * Drives the game from paint: each repaint reads key edges, may render the match behind the
    * current screen, runs the branch chosen by screenState, then increments screenTicks and checks heap
    * use. The loading screens are step machines: loadInitialAssets, loadGameAssets, waitStep and
    * runMenuStep do one piece of work on odd screenTicks values and sleep on the others. This spreads
    * loading over many frames, with a progress display drawn between steps. Screen 4 runs the match
    * and times its scene, render and overlay work. loadFrameImage decodes run-length images through
    * the shared decodedPixels pixel buffer and lookupGrid palette table, so it only works while both
    * arrays are allocated.
    */

	private static Image cupImage;

	protected final void paint(Graphics gfx) {
		// A pending pendingUrl replaces all normal drawing; the canvas keeps returning early
		// until the request is made.
		if (pendingUrl != null) {
			// Wait a few frames before handing the request to the platform and exiting
			exitDelay++;
			if (exitDelay < 8) {
				return;
			}
			try {
				RealFootball.instance.platformRequest(pendingUrl);
				gameLoopRunning = false;
				RealFootball.instance.destroyApp(true);
				RealFootball.instance = null;
				return;
			} catch (Exception e) {
				restoreCanvas();
				e.printStackTrace();
				return;
			}
		} else {
			graphics = gfx;
			canvasReady = true;
			directGraphics = DirectUtils.getDirectGraphics(gfx);
			// Key edges are updated before any branch so that every isKeyTapped call in this frame
			// sees the same presses.
			updateKeyEdges();
			// Renders the match behind loading screens while attractMode and attractMatchRunning are both set.
			refreshScreen();
			switch (screenState) {
			case 1:
				// Step 0 loads the logo and sounds; later steps go to loadInitialAssets, which
				// moves to screen 7 at step 9.
				if (screenTicks == 0) {
					try {
						logoImage = Image.createImage("/logo.png");
					} catch (Exception e) {
						e.printStackTrace();
					}

					loadSounds();
				} else {
					loadInitialAssets();
				}

				gfx.setColor(0);
				gfx.fillRect(0, 0, 176, 208);
				gfx.drawImage(logoImage, 88, 80, 17);
				if (screenTicks == 0 && screenState != 1) {
					drawProgressBar(48, 150, 80, 9, 35);
				} else {
					// The bar's fill argument follows screenTicks, so it grows as the loading steps
					// advance.
					drawProgressBar(48, 150, 80, screenTicks, 35);
				}
				break;
			case 2:
				updateScreen();
				break;
			case 3:
				// Screen 3 only prepares the match and moves straight to screen 4 within the same
				// frame.
				setupMatch();
				setScreenState(4);
				break;
			case 4:
				if (cheatEnabled) {
					updateCheatMenu();
					if (debugMenuOpen) {
						break;
					}
				}

				// The menu key is checked against mask 8192 in mode 6 and mask 4096 otherwise, and
				// it is ignored while the HUD is hidden, in phases 101 to 103, and at sub-phase 0
				// of phases 1 and 9.
				if ((keyState == 6 ? isKeyTapped(8192) : isKeyTapped(4096))
						&& !hideHud && Battle.phase != 101 && Battle.phase != 102
						&& Battle.phase != 103 && (Battle.phase != 1 || Battle.subPhase != 0)
						&& (Battle.phase != 9 || Battle.subPhase != 0)) {
					if (keyState == 6) {
						Battle.stageStarted = false;
						// In mode 6, a selection below 2 drops to mode 0 and re-runs match setup
						// through screen 3; otherwise leaveMatch runs and returnMenu becomes 120.
						if (selection < 2) {
							keyState = 0;
							setScreenState(3);
						} else {
							leaveMatch();
							returnMenu = 120;
						}
					} else {
						setScreenState(2);
						enterMenu(3);
						matchPaused = true;
						// Stopping the track may throw; the error is ignored so that leaving the
						// match still completes.
						if (soundOn) {
							try {
								stopTrack();
							} catch (Exception e) {
							}
						}
					}
				}

				// In mode 6 the next stage begins by itself in phases 0 and 1, and in phase 2 at
				// sub-phase 3.
				if (!Battle.stageStarted
						&& keyState == 6
						&& (Battle.phase == 0 || Battle.phase == 2 && Battle.subPhase == 3
								|| Battle.phase == 1) && screenState == 4) {
					Battle.advanceStage();
				}

				// While a stage is shown, the match clock and camera are not advanced; only the
				// frame is drawn. A key 256 tap dismisses the stage, but only once clockTicks has
				// passed stageStartTime, so the tap that opened it cannot close it.
				if (Battle.stageStarted) {
					if (clockTicks > Battle.stageStartTime && isKeyTapped(256)) {
						Battle.stageStarted = false;
					}

					sortEntitiesByDepth();
					drawBackground();

					renderFrame();

					updateCameraOffsets();

					drawTitle();
				} else {
					paintStartMs = System.currentTimeMillis();

					updateGameClock();

					updateScene();
					// updateScene may switch screens; if it did, the rest of the match frame is
					// skipped.
					if (screenState != 4) {
						break;
					}

					updateCamera(false);
					paintStartMs = System.currentTimeMillis() - paintStartMs;

					sortEntitiesByDepth();

					backgroundMs = System.currentTimeMillis();
					if ((graphics3d != null) && (sceneRoot != null)) {
						drawBackground();
					}

					backgroundMs = System.currentTimeMillis() - backgroundMs;
					overlayMs = System.currentTimeMillis();

					// renderingFrame is held true only for the duration of renderFrame.
					renderingFrame = true;

					renderFrame();

					renderingFrame = false;
					overlayMs = System.currentTimeMillis() - overlayMs;

					drawScreen();

					// The selectionMarker overlay is drawn in phases 0 to 2, after sub-phase 3, or once
					// phaseTicks reaches 10010; the targetMarker overlay is also left out in phases
					// 14 to 16.
					if (Battle.phase == 0 || Battle.phase == 1 || Battle.phase == 2
							|| Battle.subPhase > 3 || Battle.phaseTicks >= 10010) {
						Entity.selectionMarker.paintMarkerFor(gfx, 0, 0, Soldier.selectedUnit);
						if (Battle.phase != 14 && Battle.phase !=
								15 && Battle.phase != 16) {
							Entity.targetMarker.paintMarkerFor(gfx, 0, 0,
									Battle.targetUnit);
						}
					}

					if (hideHud) {
						// In the tutorial, a key 8192 tap jumps to stage 54 and ends the tutorial,
						// so the next line advances the stage at once.
						if (isKeyTapped(8192)) {
							Battle.stageIndex = 54;
							Battle.tutorialActive = false;
						}

						if (!Battle.tutorialActive) {
							Battle.advanceStage();
						}

						if (Battle.tutorialActive) {
							if (clockTicks > Battle.stageStartTime && isKeyTapped(256)) {
								Battle.tutorialActive = false;
							}

							updateCameraOffsets();
						}
					}

					drawBar();
					drawFps();
				}
				break;
			case 5:
				waitStep();
				drawProgress();
				break;
			case 6:
				runMenuStep();
				drawLineup();
				break;
			case 7:
				loadGameAssets();
				drawProgress();
				break;
			case 8:
				gfx.setClip(0, 0, 176, 208);
				gfx.clipRect(0, 0, 176, 208);
				gfx.drawImage(introImage, 0, 0, 0);
				if (soundOn) {
					drawHint();
				}

				// With soundOn set, the prompt and its key stay hidden until screenTicks reaches
				// 43.
				if (!soundOn || screenTicks >= 43) {
					// Blinking prompt
					if (screenTicks % 10 < 5) {
						drawText(gfx, texts[227], 88, 191, 1,
								1, 0);
					}

					// Leaving the intro releases introImage, since it is drawn only on this
					// screen.
					if (isKeyTapped(256)) {
						setScreenState(2);
						enterMenu(returnMenu);
						introImage = null;
					}
				}
				break;
			case 9:
				gfx.setClip(0, 0, 176, 208);
				gfx.clipRect(0, 0, 176, 208);
				gfx.setColor(0);
				gfx.fillRect(0, 0, 176, 208);
				gfx.setColor(6381153);
				gfx.fillRect(28, 84, 120, 54);
				gfx.setColor(16777215);
				gfx.drawRect(28, 84, 120, 55);
				drawTextLines(texts[151], 88, 94, 15, 1, 1);
				drawMenuBox(28, 138, 120, 2, 20, 80, false);

				// Draws both options and highlights the one at selectedIndex.
				for (int i = 0; i < 2; i++) {
					drawText(gfx, texts[141 + i], 88, menuBaseY
							+ i * 15 + 3, 1, 1,
							i == selectedIndex ? 2 : 0);
				}

				drawText(gfx, texts[14], 5, 200, 1, 0, 0);
				if (isKeyTapped(17)) {
					// 1 - selectedIndex toggles between 0 and 1, so either key in mask 17 moves
					// the selection.
					selectedIndex = 1 - selectedIndex;
				}

				if (isKeyTapped(8448)) {
					// The first option turns soundOn on, which screen 8 then uses to add its hint
					// and delay its prompt.
					soundOn = selectedIndex == 0;
					setScreenState(8);
					playTrack(19);
					autoTrack = false;
				}
			}

			screenTicks++;
			// Collect garbage once heap usage grows too large
			heapTotal = Runtime.getRuntime().totalMemory();
			heapFree = Runtime.getRuntime().freeMemory();
			// Used heap is total minus free bytes; above 2,300,000 bytes a collection is forced
			// and both readings are refreshed.
			if (heapTotal - heapFree > 2300000L) {
				System.gc();
				heapTotal = Runtime.getRuntime().totalMemory();
				heapFree = Runtime.getRuntime().freeMemory();
			}

			return;
		}
	}

	private static void fillTiledImage(int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
		graphics.clipRect(x, y, width, height);

		// width / 16 + 1 columns and height / 12 + 1 rows always reach past the right and bottom
		// edges, and the clip cuts off the overhang; a width of 40 draws 3 columns covering 48
		// pixels.
		for (int col = 0; col < width / 16 + 1; col++) {
			for (int row = 0; row < height / 12 + 1; row++) {
				graphics.drawImage(shadeTileImage, x + col * 16, y + row
						* 12, 0);
			}
		}

	}

	private static void loadInitialAssets() {
		try {
			// Only odd steps log memory, since only they do loading work.
			if ((screenTicks & 1) != 0) {
				logMemory(screenTicks + " begin: ");
			}

			switch (screenTicks) {
			case 1:
				clearBuffers();
				// 192 pixels fill one 16x12 tile with a single colour, and alpha processing is
				// turned on for it.
				int[] pixels = new int[192];

				for (int i = 0; i < 192; i++) {
					pixels[i] = -872415232;
				}

				shadeTileImage = Image
						.createRGBImage(pixels, 16, 12, true);
				break;
			case 3:
				loadData();
				break;
			case 5:
				// The resource is read into a fixed 1113-byte array, and sections 0, 2 and 5 are
				// parsed from it before dataBuffer is released.
				byte[] data = new byte[1113];
				readResource(arrayFile, data);
				loadTable(data, 0);
				loadTable(data, 2);
				loadTable(data, 5);
				dataBuffer = null;
				break;
			case 7:
				syncGameSave(false);
				resetCupStats();
				syncSettings(false);
				break;
			case 9:
				// The last initial step loads the intro image and then hands over to screen 7 for
				// loadGameAssets.
				introImage = Image.createImage(texts[252]);
				initParticles();
				setScreenState(7);
				break;
			default:
				// Even steps collect garbage and pause 20 ms, so each frame does at most one unit
				// of loading.
				System.gc();
				Thread.sleep(20L);
			}

			if ((screenTicks & 1) != 0) {
				logMemory(screenTicks + " end: ");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs on screen 7; each odd screenTicks from 1 to 25 loads one group of assets, and the others
	 * collect garbage and pause as in loadInitialAssets.
	 */
	private static void loadGameAssets() {
		try {
			if ((screenTicks & 1) != 0) {
				logMemory(screenTicks + " begin: ");
			}

			switch (screenTicks) {
			case 1:
				loadStadium();
				loadBackground();
				break;
			case 3:
				loadBackdrop();
				loadFlag();
				initScene();
				menuBackground = Image
						.createImage("/menu_bg.png");
				cupImage = Image.createImage("/cup.png");

				for (int i = 0; i < 4; i++) {
					try {
						linkPageImages[i] = Image
								.createImage("/" + i + ".png");
					} catch (Exception e) {
						// A missing page image leaves its slot null rather than stopping the step.
						linkPageImages[i] = null;
					}
				}
				break;
			case 5:
				loadForms();
				loadDatabase();
				break;
			case 7:
				Image.createImage(texts[254]);
				break;
			case 9:
				// decodedPixels must exist before any loadFrameImage call below; it is released again
				// at step 21.
				replayBuffer = new int[7361];
				decodedPixels = new int[8211];
				lookupGrid = new int[4][256];
				images[0] = loadFrameImage(texts[242], 0);
				images[1] = loadFrameImage(texts[242], 1);
				images[2] = loadFrameImage(texts[242], 2);

				// Slots 8 to 10 and 12 to 15 are filled only when empty, so images loaded earlier
				// are kept when this sequence runs again.
				if (images[8] == null) {
					images[8] = loadFrameImage("/mfha.gli", 0);
				}

				if (images[9] == null) {
					images[9] = loadFrameImage("/mfha.gli", 1);
				}

				if (images[10] == null) {
					images[10] = loadFrameImage("/mfha.gli", 2);
				}

				teamFlagImage = loadFrameImage(texts[241], 0);
				smallTeamFlagImage = Image
						.createImage("/small_flag.png");
				break;
			case 11:
				images[4] = loadFrameImage(texts[243], 0);
				images[5] = loadFrameImage(texts[243], 1);
				images[6] = loadFrameImage(texts[243], 2);
				images[7] = loadFrameImage(texts[243], 3);

				if (images[12] == null) {
					images[12] = loadFrameImage("/mfma.gli",
							0);
				}

				if (images[13] == null) {
					images[13] = loadFrameImage("/mfma.gli",
							1);
				}

				if (images[14] == null) {
					images[14] = loadFrameImage("/mfma.gli",
							2);
				}

				if (images[15] == null) {
					images[15] = loadFrameImage("/mfma.gli",
							3);
				}
				break;
			case 13:
				arrowImage = loadFrameImage(texts[244], 0);
				bannerImage = loadFrameImage(texts[240], 0);
				overlayImage = Image.createImage("/indicate.png");
				break;
			case 15:
				tileImage = loadFrameImage(texts[248], 0);
				borderImage = loadFrameImage(texts[249], 0);
				buttonImage = loadFrameImage(texts[239], 0);
				break;
			case 17:
				patternImage = loadFrameImage(texts[245], 0);
				panelImage = loadFrameImage(texts[247], 0);
				break;
			case 19:
				// the second button picture, drawn by drawButton(x, y, 1)
				spriteImage = loadFrameImage(texts[250], 0);
				// Only the reference is dropped here; loadFrameImage allocates a new palette table
				// on every call outside screen 5.
				lookupGrid = null;
				if (sideFlagImage == null) {
					sideFlagImage = Image
							.createImage("/st.bin");
				}
				break;
			case 21:
				// A 73x11 off-screen HUD image is cleared once here; its Graphics is kept in
				// hudGraphics for later drawing.
				hudBuffer = Image.createImage(73, 11);
				hudGraphics = hudBuffer.getGraphics();
				hudGraphics.setClip(0, 0, 73, 11);
				hudGraphics.setColor(0);
				hudGraphics.fillRect(0, 0, 73, 11);
				messageImage = Image.createImage(64, 7);
				messageGraphics = messageImage.getGraphics();
				cursorImage = null;
				// The cursor image is loaded only while hintShown is false, and this is the last
				// loadFrameImage call before decodedPixels is released.
				if (!hintShown) {
					cursorImage = loadFrameImage(texts[246], 0);
				}
				decodedPixels = null;
				break;
			case 23:
				startMatch();
				break;
			case 25:
				// compactLayout is true only on the first pass: that pass goes to the screen 9
				// menu and drops the logo, and later passes return to screen 2 with returnMenu.
				if (compactLayout) {
					drawProgress();
					setScreenState(9);
					compactLayout = false;
					logoImage = null;
				} else {
					setScreenState(2);
					enterMenu(returnMenu);
				}
				break;
			default:
				System.gc();
				Thread.sleep(20L);
			}

			if ((screenTicks & 1) != 0) {
				logMemory(screenTicks + " end: ");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs on screen 5 as a fixed wait: step 1 clears matchPaused, odd steps up to 21 do nothing, even
	 * steps sleep 20 ms, and step 23 returns to screen 2.
	 */
	private static void waitStep() {
		try {
			if ((screenTicks & 1) != 0) {
				logMemory(screenTicks + " begin: ");
			}

			switch (screenTicks) {
			case 1:
				matchPaused = false;
				break;
			case 3:
			case 5:
			case 7:
			case 9:
			case 11:
			case 13:
			case 15:
			case 17:
			case 19:
			case 21:
				break;
			case 23:
				setScreenState(2);
				enterMenu(returnMenu);
				break;
			default:
				Thread.sleep(20L);
			}

			if ((screenTicks & 1) != 0) {
				logMemory(screenTicks + " end: ");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs on screen 6 while drawLineup shows the lineup: step 1 builds the side flag images and
	 * stops music, step 7 picks the background, step 43 starts the match, and unlisted steps sleep
	 * 20 ms.
	 */
	private static void runMenuStep() {
		try {
			if ((screenTicks & 1) != 0) {
				logMemory(screenTicks + " begin: ");
			}

			switch (screenTicks) {
			case 1:
				buildSideFlagImages();
				stopTrack();
				break;
			case 3:
			case 11:
			case 13:
			case 15:
			case 17:
			case 19:
			case 23:
			case 25:
			case 27:
			case 29:
			case 31:
			case 33:
			case 35:
			case 37:
			case 39:
			case 41:
				break;
			case 7:
				// A roll below 60 picks fieldGroup and anything else picks overlayGroup.
				if (randomRange(0, 100) < 60) {
					backdropGroup = fieldGroup;
				} else {
					backdropGroup = overlayGroup;
				}
				break;
			case 43:
				// Clearing attractMode and attractMatchRunning stops refreshScreen's background rendering before
				// the match is set up.
				attractMode = false;
				attractMatchRunning = false;
				// Each side's formationId (the formation last applied) is passed back into
				// setFormation before screen 3 sets up the match.
				leftFormation = Battle.leftSide.formationId;
				rightFormation = Battle.rightSide.formationId;
				Battle.leftSide.setFormation(leftFormation);
				Battle.rightSide.setFormation(rightFormation);
				setScreenState(3);
				// With no match played yet and selection below 2, the match runs in mode 6, which
				// auto-advances stages in screen 4.
				if (matchesPlayed == 0 && selection < 2) {
					keyState = 6;
				}
				break;
			default:
				Thread.sleep(20L);
				break;
			}

			if ((screenTicks & 1) != 0) {
				logMemory(screenTicks + " end: ");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static final void startMatch() {
		// Has an effect only while attractMode is set: it marks the background match as running in
		// mode 3 and sets it up, so refreshScreen starts drawing it.
		if (attractMode) {
			attractMatchRunning = true;
			keyState = 3;
			setupMatch();
		}

	}

	public static final void refreshScreen() {
		try {
			if (attractMode && attractMatchRunning) {
				updateScene();
				updateCamera(false);
				sortEntitiesByDepth();
				renderingFrame = true;
				// The frame is not drawn on screens 3 and 9, or on screen 2 at levels 111 and 122;
				// the scene and camera still advance there.
				if ((screenState != 2 || level != 111 && level != 122)
						&& screenState != 3 && screenState != 9) {
					renderFrame();
				}

				renderingFrame = false;
				canvasReady = true;
			}

		} catch (Exception e) {
		}
	}

	// Decodes a palette-indexed, run-length encoded image using the given palette
	public static final Image loadFrameImage(String path, int palette)
			throws Exception {
		DataInputStream stream = new DataInputStream(path
				.getClass().getResourceAsStream(path));
		// Header: 4 skipped bytes, width and height as unsigned shorts, 1 skipped byte, the index
		// bit count, a skipped int, then the palette and colour counts.
		stream.skipBytes(4);
		int width = stream.readUnsignedShort();
		int height = stream.readUnsignedShort();
		stream.skipBytes(1);
		int indexBits = stream.readUnsignedByte();
		// Keeps the low indexBits bits; for example, an indexBits of 5 gives 255 >> 3 = 31.
		int indexMask = 255 >> 8 - indexBits;
		stream.readInt();
		int paletteCount = stream.readUnsignedByte();
		int colorCount = stream.readUnsignedByte();
		// On screen 5 the existing lookupGrid is refilled in place, so it must already have enough rows
		// and columns.
		if (screenState != 5) {
			lookupGrid = new int[paletteCount][];
		}

		for (int p = 0; p < paletteCount; p++) {
			if (screenState != 5) {
				lookupGrid[p] = new int[colorCount];
			}

			for (int c = 0; c < colorCount; c++) {
				int color;
				// Colors without alpha become fully transparent
				if (((color = stream.readInt()) & -16777216) == 0) {
					color = 0;
				}

				lookupGrid[p][c] = color;
			}
		}

		int pos = 0;
		int total = width * height;
		// Runs are expanded into decodedPixels until width * height pixels are written; the product
		// must not exceed decodedPixels's length.
		while (pos < total) {
			// Low bits hold the color index, high bits the run length minus one
			int code = stream.readUnsignedByte() & 255;
			// With indexBits 5, code 71 gives a run of (71 >> 5) + 1 = 3 pixels of palette colour
			// 71 & 31 = 7.
			int runLength = (code >> indexBits) + 1;
			int color = lookupGrid[palette][code & indexMask];
			int end = pos + runLength;
			while (pos < end) {
				decodedPixels[pos++] = color;
			}
		}

		if (screenState != 5) {
			// The palette table is dropped after each decode outside screen 5; on screen 5 it is
			// kept.
			lookupGrid = null;
		}

		// The pixels are taken from decodedPixels with alpha, so the next decode can reuse the buffer.
		return Image.createRGBImage(decodedPixels, width, height, true);
	}

   /*
    * Loads a game's packed resource file and frees its assets for a Nokia full-screen canvas that
    * also holds M3G 3D scene objects. loadData opens the file and reads its sections in a fixed
    * order: a skipped offset table, strings into texts, a skipped data block, entity records through
    * Entity.load, and sprite records that are then linked to entities by type. loadTable parses one
    * entry of an in-memory byte blob into map, short-table or short-array fields. The stream helpers
    * build big-endian values one byte at a time. releaseResources drops every static reference so the
    * collector can reclaim them.
    */

   /**
    * Field initializers never run again after this, so arrays and objects created at declaration
    * (sceneSteps, viewMatrix, pivotTransform, graphics3d) stay null after this call. Call it only once
    * nothing will draw or read these fields.
    */
   private static void releaseResources() {
      try {
         menuBackground = null;
         teamFlagImage = null;
         smallSideFlagImage = null;
         buttonImage = null;
         smallTeamFlagImage = null;
         spriteImage = null;
         patternImage = null;
         overlayImage = null;
         arrowImage = null;
         hudBuffer = null;
         messageGraphics = null;
         panelImage = null;
         bannerImage = null;
         decodedPixels = null;
         borderImage = null;
         cursorImage = null;
         sceneCamera = null;
         sceneRoot = null;
         grassEdgeGroup = null;
         flagMesh = null;
         propGroup = null;
         propMesh = null;
         backdropGroup = null;
         fieldGroup = null;
         overlayGroup = null;
         background = null;
         light = null;
         vertexBytes = null;
         vertexArray = null;
         panelImage = null;
         hudGraphics = null;
         bannerImage = null;
         sideFlagGraphics = null;
         playerData = null;
         replayBuffer = null;
         floatBuffer = null;
         directGraphics = null;
         graphics3d = null;
         shadeTileImage = null;

         // Each loop tests its outer array for null, so a second call finds every array already
         // null and skips the loop rather than throwing.
         int i;
         for(i = 0; texts != null && i < texts.length; ++i) {
            texts[i] = null;
         }
         texts = null;
         titleImage = null;
         decodedPixels = null;

         for(i = 0; lookupGrid != null && i < lookupGrid.length; ++i) {
            lookupGrid[i] = null;
         }
         lookupGrid = null;
         introImage = null;
         logoImage = null;
         menuBackground = null;
         arrowImage = null;
         teamFlagImage = null;
         sideFlagImage = null;
         hudBuffer = null;
         messageImage = null;
         panelImage = null;
         bannerImage = null;
         buttonImage = null;
         smallSideFlagImage = null;
         smallTeamFlagImage = null;
         spriteImage = null;
         patternImage = null;
         overlayImage = null;
         tileImage = null;
         borderImage = null;

         for(i = 0; images != null && i < images.length; ++i) {
            images[i] = null;
         }
         images = null;
         cursorImage = null;
         hudGraphics = null;
         sideFlagGraphics = null;
         messageGraphics = null;
         inputText = null;

         for(i = 0; levelData != null && i < levelData.length; ++i) {
            for(int j = 0; levelData[i] != null && j < levelData[i].length; ++j) {
               levelData[i][j] = null;
            }

            levelData[i] = null;
         }
         levelData = null;
         sceneSteps = null;
         polygonX = null;
         polygonY = null;

         for(i = 0; mapPositions != null && i < mapPositions.length; ++i) {
            mapPositions[i] = null;
         }
         mapPositions = null;

         for(i = 0; markerRotations != null && i < markerRotations.length; ++i) {
            markerRotations[i] = null;
         }
         markerRotations = null;
         sceneCamera = null;
         viewMatrix = null;
         followedEntity = null;
         sceneRoot = null;
         grassEdgeGroup = null;
         flagMesh = null;
         propGroup = null;
         propMesh = null;
         backdropGroup = null;
         fieldGroup = null;
         overlayGroup = null;
         background = null;
         light = null;
         vertexBytes = null;
         vertexArray = null;
         pivotTransform = null;
         placementTransform = null;

         for(i = 0; rightCageScreenX != null && i < rightCageScreenX.length; ++i) {
            rightCageScreenX[i] = null;
         }
         rightCageScreenX = null;

         for(i = 0; rightCageScreenY != null && i < rightCageScreenY.length; ++i) {
            rightCageScreenY[i] = null;
         }
         rightCageScreenY = null;

         for(i = 0; rightCageVisible != null && i < rightCageVisible.length; ++i) {
            rightCageVisible[i] = null;
         }
         rightCageVisible = null;

         for(i = 0; leftCageScreenX != null && i < leftCageScreenX.length; ++i) {
            leftCageScreenX[i] = null;
         }
         leftCageScreenX = null;

         for(i = 0; leftCageScreenY != null && i < leftCageScreenY.length; ++i) {
            leftCageScreenY[i] = null;
         }
         leftCageScreenY = null;

         for(i = 0; leftCageVisible != null && i < leftCageVisible.length; ++i) {
            leftCageVisible[i] = null;
         }
         leftCageVisible = null;
         replayBuffer = null;
         replayFrame = null;
         pressTimes = null;
         durations = null;
         formData = null;

         for(i = 0; soundData != null && i < soundData.length; ++i) {
            soundData[i] = null;
         }
         soundData = null;

         for(i = 0; cellStats != null && i < cellStats.length; ++i) {
            cellStats[i] = null;
         }
         cellStats = null;
         cellOrder = null;
         teamPool = null;
         roundFixtures = null;
         bracketSlots = null;
         tournamentSaveBuffer = null;

         for(i = 0; leagueSchedule != null && i < leagueSchedule.length; ++i) {
            leagueSchedule[i] = null;
         }
         leagueSchedule = null;
         standingsOrder = null;
         gameSaveBuffer = null;
         historyRecords = null;

         for(i = 0; historyEntries != null && i < historyEntries.length; ++i) {
            historyEntries[i] = null;
         }
         historyEntries = null;
         // The collection is only requested; the short pause gives the runtime a moment to act on
         // it before the caller goes on.
         System.gc();
         Thread.sleep(20L);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private static void loadData() {
      try {
         // getResourceAsStream returns null when the file is absent; the first read then throws,
         // which the catch below prints, leaving every field from the later sections unset.
         DataInputStream in = new DataInputStream(objectFile.getClass().getResourceAsStream(objectFile));
         // The file opens with a count of 4-byte entries that are not used here; a count of 5
         // skips 20 bytes.
         int entryCount = readUnsignedShort(in);
         in.skipBytes(entryCount << 2);

         // These calls must follow the file's section order, because each one leaves the stream at
         // the start of the next section and none can seek back.
         readStringTable(in);
         readDataBlock(in);
         readEntityBlock(in);
         readSpriteBlock(in);

         in.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private static void readStringTable(DataInputStream in) throws Exception {
      // The count is followed by count 4-byte entries, which are skipped, and then count strings
      // in readUTF format, each a 2-byte length and its modified UTF-8 bytes.
      int count = readUnsignedShort(in);
      in.skipBytes(count << 2);
      texts = new String[count];

      for(int i = 0; i < count; ++i) {
         texts[i] = in.readUTF();
      }

   }

   private static void readDataBlock(DataInputStream in) throws Exception {
      int count = readUnsignedShort(in);
      // Each table entry is 4 bytes, so a count of 3 reads 12 bytes.
      int bufferSize = count << 2;
      byte[] table = new byte[bufferSize];
      readFully(in, table, 0, bufferSize);
      in.skip(12L);
      // Together the two skips move past as many bytes as the int readBigEndianInt takes from the
      // table's first four bytes; with a value of 100 that is 12 plus 88.
      in.skip(readBigEndianInt(table, 0) - 12);
   }

   private static void readEntityBlock(DataInputStream in) throws Exception {
      int count = readUnsignedShort(in);
      // The table is skipped and Entity.load reads the rest of the section directly from the
      // stream.
      in.skipBytes(count << 2);
      Entity.load(in);
   }

   private static void readSpriteBlock(DataInputStream in) throws Exception {
      int count = readUnsignedShort(in);
      // A new array replaces any earlier one, so calling this again discards previously loaded
      // sprites.
      Sprite.sprites = new Sprite[count];

      for(int i = 0; i < count; ++i) {
         // Every sprite record is preceded by two bytes that are skipped before Sprite.load reads
         // the record.
         in.skipBytes(2);
         Sprite.sprites[i] = new Sprite();
         // spriteIndex is set to the sprite's position before load runs.
         Sprite.sprites[i].spriteIndex = i;
         Sprite.sprites[i].load(in);
      }

      // Relies on Entity.entities and Entity.entityTotal set up by readEntityBlock, which loadData
      // calls first. An entity type outside 0 to count-1 throws ArrayIndexOutOfBoundsException,
      // which loadData catches.
      for(int i = 0; i < Entity.entityTotal; ++i) {
         Entity.entities[i].sprite = Sprite.sprites[Entity.entities[i].type];
      }

   }

   // The blob starts with an entry count and a table of 2-byte offsets;
   // the entry at the given index is parsed into the matching field.
   static final void loadTable(byte[] data, int index) {
      // Entry data starts after the 2-byte count and its offset table. With 6 entries data begins
      // at byte 14; entry 0 starts there, and entry 3 adds the offset stored at byte 2 + 2*2 = 6,
      // so each stored offset counts from the end of the table.
      int pos = 2 + readBigEndianShort(data, 0) * 2;
      if(index != 0) {
         pos += readBigEndianShort(data, 2 + (index - 1) * 2);
      }

      if(index == 0) {
         // Entry 0 layout: a row count, then per row a column count followed by that many 8-byte
         // records.
         byte rows = data[pos++];
         levelData = new byte[rows][][];

         for(int i = 0; i < rows; ++i) {
            byte cols = data[pos++];
            levelData[i] = new byte[cols][];

            for(int j = 0; j < cols; ++j) {
               levelData[i][j] = new byte[8];
               System.arraycopy(data, pos, levelData[i][j], 0, 8);
               pos += 8;
            }
         }
      } else if(index == 2 || index == 5) {
         byte rows = data[pos++];
         // Same row layout as entry 0, but each value is a 2-byte short, so a row of 4 columns
         // uses 1 + 8 bytes.
         short[][] table = new short[rows][];

         for(int i = 0; i < rows; ++i) {
            byte cols = data[pos++];
            table[i] = new short[cols];

            for(int j = 0; j < cols; ++j) {
               table[i][j] = readBigEndianShort(data, pos);
               pos += 2;
            }
         }

         // Entries 2 and 5 share one parser and differ only in the field that receives the result.
         if(index == 2) {
            mapPositions = table;
         } else {
            markerRotations = table;
         }
      } else if(index == 1 || index == 4) {
         // Entries 1 and 4 use the same row layout with single-byte values: a column count, then
         // that many bytes.
         byte rows = data[pos++];
         byte[][] table = new byte[rows][];

         for(int i = 0; i < rows; ++i) {
            byte cols = data[pos++];
            table[i] = new byte[cols];
            System.arraycopy(data, pos, table[i], 0, cols);
            pos += cols;
         }
      } else if(index == 3) {
         // Entry 3 is a single flat list: a count, then count shorts, so a count of 2 takes 4 more
         // bytes. Any other index parses nothing.
         byte count = data[pos++];
         dataBuffer = new short[count];

         for(int i = 0; i < count; ++i) {
            dataBuffer[i] = readBigEndianShort(data, pos);
            pos += 2;
         }
      }

   }

   static final int readUnsignedShort(DataInputStream in) throws Exception {
      int value = 0;
      // Masking with 255 stops sign extension, so the result is always 0 to 65535; bytes 0x01 0x02
      // give 258.
      value = in.readByte() & 255;
      value = (value << 8) | in.readByte() & 255;
      return value;
   }

   static final short readShort(DataInputStream in) throws Exception {
      // The high byte is left signed, so bytes 0xFF 0x38 give -256 | 0x38 = -200.
      int value = in.readByte() << 8;
      value |= in.readByte() & 255;
      return (short)value;
   }

   static final int readInt(DataInputStream in) throws Exception {
      // Bytes are combined most significant first; 0x00 0x00 0x01 0x00 give 256.
      int value = (in.readByte() & 255) << 24;
      value |= (in.readByte() & 255) << 16;
      value |= (in.readByte() & 255) << 8;
      value |= in.readByte() & 255;
      return value;
   }

   static final int readFully(DataInputStream in, byte[] dest, int offset, int length) throws Exception {
      // Returns -1 for a null destination or a range past its end, before anything is read. A read
      // failure partway also returns -1, but bytes already stored stay in dest; on success the
      // result equals length.
      if(dest == null) {
         return -1;
      } else if(offset + length > dest.length) {
         return -1;
      } else {
         int bytes;
         for(bytes = 0; bytes < length; ++bytes) {
            try {
               dest[offset + bytes] = in.readByte();
            } catch (Exception e) {
               return -1;
            }
         }

         return bytes;
      }
   }

   /*
    * Drives the menu screens of a football game on a Nokia FullCanvas, with everything kept in static
    * fields shared across calls. handleMenuInput switches on level, reads key masks through
    * isKeyTapped and moves between screens by calling enterMenu. enterMenu resets the cursor, box
    * size, tick and animation counter, then applies defaults for the new state. Friendlies, cups and
    * leagues share matchTeams, cellOrder, competitionRound and historyRecords. Results are written through
    * syncTournament under names built from the competition kind and variant, and through
    * syncGameSave.
    */

  // Handles key input for the current menu state.
  private static void handleMenuInput() {
    // Most cases exit with return right after a transition, so a single call never handles two key
    // presses across two states.
    switch (level) {
      case 54:
        // 4352 is 4096 + 256, the two masks that separately mean back and mark elsewhere; either
        // one leaves this screen.
        if (isKeyTapped(4352)) {
          if (matchPaused) {
            enterMenu(3);
          } else {
            enterMenu(101);
          }
        }
        moveSelection(3);
        if (isKeyTapped(17)) {
          // Only cursor values 0 to 2 change the difficulty; anything else keeps the old value.
          if (selectedIndex == 0) {
            difficultyLevel = 0;
          } else if (selectedIndex == 1) {
            difficultyLevel = 1;
          } else if (selectedIndex == 2) {
            difficultyLevel = 2;
          }
          syncSettings(true);
          canvasReady = true;
          return;
        }
        break;
      case 101:
        // 8448 is 8192 + 256; both bits confirm in every state that tests this mask.
        if (isKeyTapped(8448)) {
          // Stored so that re-entering state 101 puts the cursor back on this entry.
          selection = selectedIndex;
          quickMatch = false;
          if (selectedIndex == 0) {
            // Quick match between two random teams
            quickMatch = true;
            timeIndex = 0;
            timeLimitMs = durationMinutes[timeIndex] * 60 * 1000;
            competitionType = 0;
            // Team 48 is only drawn when randomRange(0, 100) returns below 2; otherwise the first
            // team comes from randomRange(0, 48).
            if (randomRange(0, 100) < 2) {
              matchTeams[0] = 48;
            } else {
              matchTeams[0] = randomRange(0, 48);
            }
            // Draws again until the second team differs from the first, so a team never plays
            // itself.
            do {
              matchTeams[1] = randomRange(0, 48);
            } while (matchTeams[0] == matchTeams[1]);
            loadTeam(0, matchTeams[0], 0);
            loadTeam(1, matchTeams[1], 0);
            extraTimeAllowed = false;
            penaltiesAllowed = false;
            kitChoice = 0;
            // If the two loaded kits share a colour value, the second team switches to its
            // alternate kit and the combination becomes 1, matching the index scheme used in state
            // 104.
            if (kitColors[0] == kitColors[1]) {
              kitChoice = 1;
              loadTeam(1, matchTeams[1], 1);
            }
            enterMenu(104);
            return;
          }
          if (selectedIndex == 1) {
            enterMenu(102);
            competitionType = 0;
            return;
          }
          if (selectedIndex == 2) {
            enterMenu(123);
            competitionRound = 0;
            // Competition 1 uses group rounds 0 to 2 and knockout rounds 3 to 6; competition 2 is
            // the round-by-round league.
            competitionType = 1;
            return;
          }
          if (selectedIndex == 3) {
            enterMenu(123);
            competitionRound = 0;
            competitionType = 2;
            // League matches are set here to end without extra time or penalties; cup rounds set
            // both flags themselves when the opponent is chosen.
            extraTimeAllowed = false;
            penaltiesAllowed = false;
            return;
          }
          if (selectedIndex == 4) {
            loadTeam(0, 36, 0);
            loadTeam(1, 37, 0);
            keyState = 2;
            setScreenState(6);
            return;
          }
          if (selectedIndex == 5) {
            if (attractMode) {
              attractMode = false;
            }
            enterMenu(125);
            return;
          }
          if (selectedIndex == 6) {
            enterMenu(120);
            return;
          }
          if (selectedIndex == 8) {
            enterMenu(119);
            return;
          }
          if (selectedIndex == 9) {
            quitAction = 1;
            enterMenu(124);
            return;
          }
          if (selectedIndex == 7) {
            enterMenu(251);
            // Only the first visit to state 251 saves the settings and drops cursorImage; later
            // visits go straight to the link list.
            if (!hintShown) {
              hintShown = true;
              syncSettings(true);
              cursorImage = null;
              return;
            }
          }
        }
        break;
      case 102:
        if (isKeyTapped(8448)) {
          enterMenu(103);
          // Converts the chosen length to milliseconds: timeIndex 4 gives 20 * 60 * 1000 =
          // 1200000.
          timeLimitMs = durationMinutes[timeIndex] * 60 * 1000;
          if (competitionType == 0) {
            // A friendly enables both extra time and penalties only when noExtraTime is 0.
            penaltiesAllowed = extraTimeAllowed = noExtraTime == 0;
            return;
          }
          break;
        }
        if (isKeyTapped(4096)) {
          enterMenu(101);
          return;
        }
        break;
      case 103:
        if (isKeyTapped(8448)) {
          canvasReady = true;
          if (competitionType == 1 && pickingSide == 0) {
            // Types 0 and 1 pass slotCount as the third argument; type 2 adds 16, so 32
            // entries give 48.
            selectTeams(difficultyLevel == 0, slotCount, slotCount + variant / 2 * 16);
            // Converts the team id under the cursor into its position in cellOrder; with no
            // match, focusIndex keeps its previous value.
            for (int i = 0; i < slotCount; i++) {
              if (cellOrder[i] == selectedIndex) {
                matchTeams[0] = i;
                focusIndex = i;
              }
            }
            // Groups hold four consecutive positions, so position 13 is in group 3.
            groupIndex = focusIndex >> 2;
            enterMenu(113);
            return;
          }
          if (competitionType == 2 && pickingSide == 0) {
            selectTeams(difficultyLevel == 0, slotCount, slotCount + variant / 2 * 16);
            for (int i = 0; i < slotCount; i++) {
              if (cellOrder[i] == selectedIndex) {
                matchTeams[0] = i;
                focusIndex = i;
              }
            }
            enterMenu(113);
          } else {
            matchTeams[pickingSide] = selectedIndex;
            if (pickingSide == 0) {
              pickingSide++;
              // Presets the second slot to a team other than the first pick: 1 if team 0 was
              // taken, else 0.
              if (matchTeams[0] == 0) {
                selectedIndex = 1;
              } else {
                selectedIndex = 0;
              }
              matchTeams[1] = selectedIndex;
              loadTeam(pickingSide, selectedIndex, 0);
            } else {
              kitChoice = 0;
              if (kitColors[0] == kitColors[1]) {
                kitChoice = 1;
                loadTeam(1, matchTeams[1], 1);
              }
              enterMenu(104);
            }
          }
        } else if (isKeyTapped(4096)) {
          canvasReady = true;
          // Stepping back from slot 1 restores the cursor and reloads the first team; from slot 0
          // it returns to state 102.
          if (pickingSide > 0) {
            pickingSide--;
            selectedIndex = matchTeams[pickingSide];
            loadTeam(pickingSide, selectedIndex, 0);
          } else {
            enterMenu(102);
          }
        }
        if (pickingSide < 2) {
          // Size of the team grid shown for the current page
          int gridSize = (2 - selectedIndex / 32) * 16;
          // 85 equals 1 + 4 + 16 + 64, the four masks tested below, so any of them enters this
          // block.
          if (isKeyTapped(85)) {
            canvasReady = true;
            if (isKeyTapped(4)) {
              // Column 7 is the right edge. In friendlies and tournament type 2, id 7 becomes (32
              // + 0) % 48 = 32 and id 39 becomes (32 + 16) % 48 = 0, flipping pages. Other
              // tournaments step to the next id but stop at 31 or 47.
              if (selectedIndex % 8 == 7) {
                if (competitionType == 0) {
                  selectedIndex = (32 + gridSize % 32) % 48;
                } else if (variant == 2) {
                  selectedIndex = (32 + gridSize % 32) % 48;
                } else if (selectedIndex != 32 + gridSize % 32 - 1) {
                  selectedIndex++;
                }
              } else {
                selectedIndex++;
              }
            } else if (isKeyTapped(64)) {
              // From column 0, ids of 32 and above jump to 7 and lower ids to 39; other
              // tournaments stop at 0 on the first page and at 32 on the second.
              if (selectedIndex % 8 == 0) {
                if (competitionType == 0) {
                  selectedIndex = selectedIndex > 31 ? 7 : 39;
                } else if (variant == 2) {
                  selectedIndex = selectedIndex > 31 ? 7 : 39;
                } else if (selectedIndex != gridSize % 32 * 2) {
                  selectedIndex--;
                }
              } else {
                selectedIndex--;
              }
            } else if (isKeyTapped(1)) {
              // selectedIndex % 32 / 8 is the row within the page; up stops at row 0 and down
              // stops at row gridSize / 8 - 1.
              if (selectedIndex % 32 / 8 > 0) {
                selectedIndex -= 8;
              }
            } else if (isKeyTapped(16) && selectedIndex % 32 / 8 < gridSize / 8 - 1) {
              selectedIndex += 8;
            }
            // Every cursor move reloads the team in the active slot, so the preview follows the
            // cursor.
            loadTeam(pickingSide, selectedIndex, 0);
            matchTeams[pickingSide] = selectedIndex;
            return;
          }
        }
        break;
      case 104:
        if (isKeyTapped(8448)) {
          if (quickMatch) {
            keyState = 0;
            setScreenState(6);
          } else {
            enterMenu(109);
          }
        } else if (competitionType == 0 && isKeyTapped(4096)) {
          if (quickMatch) {
            enterMenu(101);
          } else {
            enterMenu(103);
          }
        }
        // 68 is 64 + 4, the two horizontal masks. The four combinations split as kitChoice /
        // 2 for the first team and % 2 for the second: value 3 gives both teams kit 1.
        if (isKeyTapped(68)) {
          if (isKeyTapped(64)) {
            kitChoice = wrapIndex(--kitChoice, 4);
          } else {
            kitChoice = wrapIndex(++kitChoice, 4);
          }
          if (competitionType == 0) {
            loadTeam(0, matchTeams[0], kitChoice / 2);
            loadTeam(1, matchTeams[1], kitChoice % 2);
            return;
          }
          // In competitions matchTeams holds positions, so cellOrder converts them to team
          // ids before loading.
          loadTeam(0, cellOrder[matchTeams[0]], kitChoice / 2);
          loadTeam(1, cellOrder[matchTeams[1]], kitChoice % 2);
          return;
        }
        break;
      case 105:
        if (isKeyTapped(4096)) {
          if (matchPaused) {
            enterMenu(3);
          } else {
            enterMenu(108);
          }
          highlightedIndex = -1;
        }
        moveSelection(20);
        // Keeps eleven rows visible: cursor 15 scrolls the list by 5, and cursors 0 to 10 show the
        // top.
        if (selectedIndex >= 11) {
          pageOffset = selectedIndex - 10;
        } else {
          pageOffset = 0;
        }
        if (isKeyTapped(256)) {
          // The first mark remembers a player; a mark on a different row swaps the two and clears
          // the mark, and marking the same row again does nothing.
          if (highlightedIndex == -1) {
            highlightedIndex = selectedIndex;
          } else if (highlightedIndex != selectedIndex) {
            swapPlayers(highlightedIndex, selectedIndex);
            highlightedIndex = -1;
          }
          canvasReady = true;
        }
        if (isKeyTapped(512) && highlightedIndex >= 0) {
          highlightedIndex = -1;
          canvasReady = true;
          return;
        }
        break;
      case 106:
        if (isKeyTapped(8448)) {
          // Each team keeps four history bytes: wins, draws, losses
          if (competitionType == 0) {
            enterMenu(101);
            // Friendlies record the first team's win, draw or loss from the final score, using
            // team ids directly.
            if (Battle.leftSide.score > Battle.rightSide.score && historyRecords[4 * matchTeams[0]] < 255) {
              historyRecords[4 * matchTeams[0]]++;
            } else if (Battle.leftSide.score == Battle.rightSide.score && historyRecords[4 * matchTeams[0] + 1] < 255) {
              historyRecords[4 * matchTeams[0] + 1]++;
            } else if (historyRecords[4 * matchTeams[0] + 2] < 255) {
              historyRecords[4 * matchTeams[0] + 2]++;
            }
          } else {
            if (Battle.leftSide.score > Battle.rightSide.score) {
              // lastResult is 3 for a win, 2 for a draw and 1 for a loss; state 111 checks for 1
              // after the final.
              lastResult = 3;
              if (historyRecords[4 * cellOrder[matchTeams[0]]] < 255) {
                historyRecords[4 * cellOrder[matchTeams[0]]]++;
              }
            } else if (Battle.leftSide.score == Battle.rightSide.score) {
              lastResult = 2;
              if (historyRecords[4 * cellOrder[matchTeams[0]] + 1] < 255) {
                historyRecords[4 * cellOrder[matchTeams[0]] + 1]++;
              }
            } else {
              lastResult = 1;
              if (historyRecords[4 * cellOrder[matchTeams[0]] + 2] < 255) {
                historyRecords[4 * cellOrder[matchTeams[0]] + 2]++;
              }
            }
            if (competitionType == 1) {
              playCupRound();
              competitionRound++;
              // A type 1 cup has 16 entrants, so its round counter skips 3 and goes from the group
              // rounds straight to round 4, the 8-entry block.
              if (competitionRound == 3 && variant == 1) {
                competitionRound++;
              }
              // Progress is saved only while the cup is running and the player is still in it.
              if (competitionRound < 7 && !cupDone) {
                syncTournament(true, new StringBuffer().append("cup_sav").append(variant).toString());
              }
            } else {
              applyRoundResults();
              sortStandings();
              syncTournament(true, new StringBuffer().append("league_sav").append(variant).toString());
            }
          }
          if (competitionType == 1) {
            // The seventh completed cup round sends control to state 111, which then handles the
            // end of the cup.
            if (competitionRound == 7) {
              enterMenu(111);
            } else {
              enterMenu(118);
            }
          } else if (competitionType == 2) {
            // A league of n teams ends after n - 1 rounds.
            if (competitionRound == slotCount - 1) {
              enterMenu(122);
            } else {
              enterMenu(118);
            }
          } else {
            enterMenu(118);
          }
          syncGameSave(true);
          return;
        }
        break;
      case 107:
        if (isKeyTapped(4352)) {
          // Preset 2 applies defaultAttackBias -4 and defaultDefenseBias 8 rather than values from
          // the levels.
          if (tacticPreset == 2) {
            Battle.leftSide.attackBias = defaultAttackBias;
            Battle.leftSide.defenseBias = defaultDefenseBias;
          } else {
            // Shift binds looser than minus, so attackLevel 7 gives (5 - 7) << 1 = -4 and
            // defenseLevel 3 gives (3 - 5) << 1 = -4.
            Battle.leftSide.attackBias = 5 - attackLevel << 1;
            Battle.leftSide.defenseBias = defenseLevel - 5 << 1;
          }
          if (matchPaused) {
            enterMenu(3);
          } else {
            enterMenu(108);
          }
        }
        if (selectedIndex == 0) {
          if (isKeyTapped(4)) {
            // wrapIndex needs formCount above zero; at zero the modulo throws
            // ArithmeticException.
            leftFormation = wrapIndex(++leftFormation, formCount);
            Battle.leftSide.setFormation(leftFormation);
            canvasReady = true;
          } else if (isKeyTapped(64)) {
            leftFormation = wrapIndex(--leftFormation, formCount);
            Battle.leftSide.setFormation(leftFormation);
            canvasReady = true;
          }
          formationNames[0] = texts[formData[leftFormation * 67] & 0xff];
        }
        if (selectedIndex == 1) {
          if (isKeyTapped(4)) {
            tacticPreset = wrapIndex(++tacticPreset, 5);
          } else if (isKeyTapped(64)) {
            tacticPreset = wrapIndex(--tacticPreset, 5);
          }
          // Each preset sets levels that sum to 10, from 0/10 up to 10/0.
          if (tacticPreset == 4) {
            defenseLevel = 0;
            attackLevel = 10;
          } else if (tacticPreset == 3) {
            defenseLevel = 3;
            attackLevel = 7;
          } else if (tacticPreset == 2) {
            attackLevel = 5;
            defenseLevel = 5;
          } else if (tacticPreset == 1) {
            defenseLevel = 7;
            attackLevel = 3;
          } else if (tacticPreset == 0) {
            defenseLevel = 10;
            attackLevel = 0;
          }
        }
        if (selectedIndex == 2) {
          if (isKeyTapped(4) && attackLevel < 10) {
            attackLevel++;
          } else if (isKeyTapped(64) && attackLevel > 0) {
            attackLevel--;
          }
          // Changing one level sets the other to its complement, keeping the sum at 10.
          defenseLevel = 10 - attackLevel;
        } else if (selectedIndex == 3) {
          if (isKeyTapped(4) && defenseLevel < 10) {
            defenseLevel++;
          } else if (isKeyTapped(64) && defenseLevel > 0) {
            defenseLevel--;
          }
          attackLevel = 10 - defenseLevel;
        }
        // The tactic change above runs before the cursor moves, so the keys act on the row that
        // was current at the start of the call.
        moveSelection(2);
        return;
      case 108:
        moveSelection(4);
        if (isKeyTapped(8448)) {
          // Cursor 0 starts the match, 1 opens state 105, 2 opens state 107; any other row returns
          // to state 101.
          if (selectedIndex == 0) {
            keyState = 0;
            setScreenState(6);
            return;
          }
          if (selectedIndex == 1) {
            enterMenu(105);
            return;
          }
          if (selectedIndex == 2) {
            enterMenu(107);
            return;
          }
          enterMenu(101);
          return;
        }
        if (isKeyTapped(4096)) {
          enterMenu(109);
          return;
        }
        break;
      case 109:
        if (isKeyTapped(8448)) {
          enterMenu(108);
          return;
        }
        if (isKeyTapped(4096)) {
          enterMenu(104);
          return;
        }
        break;
      case 110:
        moveSelection(2);
        if (isKeyTapped(4096)) {
          enterMenu(123);
          return;
        }
        if (isKeyTapped(8448)) {
          if (competitionType == 1) {
            if (selectedIndex == 0) {
              // Type 1 gives 32 - 16 = 16 entrants; types 0 and 2 give 32.
              slotCount = 32 - variant % 2 * 16;
              resetCupStats();
              enterMenu(117);
              knockoutStage = false;
              return;
            }
            // Cursor 1 resumes only when a saved competition has begun, that is, round above 0;
            // otherwise nothing happens.
            if (competitionRound > 0) {
              enterMenu(111);
              groupIndex = focusIndex >> 2;
              loadTeam(0, cellOrder[focusIndex], 0);
              return;
            }
            break;
          }
          // A new league runs its setup calls in this order: reset, shuffle, schedule, then
          // standings.
          if (selectedIndex == 0) {
            slotCount = 32 - variant % 2 * 16;
            allocLeagueTables();
            resetTeamOrder();
            buildLeagueSchedule();
            resetLeagueStats();
            enterMenu(117);
            return;
          }
          if (competitionRound > 0) {
            enterMenu(122);
            loadTeam(0, cellOrder[focusIndex], 0);
            return;
          }
        }
        break;
      case 111:
        // Find the player's opponent for the current cup round
        if (competitionRound == 0) {
          // Group rounds pair positions within a group of four: position 5 meets 4 in round 0, 7
          // in round 1 and 6 in round 2.
          if (focusIndex % 2 == 0) {
            targetSlot = (byte) (focusIndex + 1);
          } else {
            targetSlot = (byte) (focusIndex - 1);
          }
        } else if (competitionRound == 1) {
          if (focusIndex % 4 / 2 == 0) {
            targetSlot = (byte) (focusIndex + 2);
          } else {
            targetSlot = (byte) (focusIndex - 2);
          }
        } else if (competitionRound == 2) {
          targetSlot = (byte) (groupIndex * 4 + 3 - focusIndex % 4);
        } else if (competitionRound < 7) {
          // The state is re-evaluated on every call with no key test, so an eliminated player goes
          // straight to state 112.
          if (cupDone) {
            enterMenu(112);
            return;
          }
          int pairIndex;
          // Scans the current block for focusIndex. For round 4 it looks at entries 16 to 23; if
          // found at index 3, the odd index pairs it with entry 16 + 2 = 18.
          for (pairIndex = 0; pairIndex < bitMasks[7 - competitionRound] && bracketSlots[groupOffsets[competitionRound - 3] + pairIndex] != focusIndex; pairIndex++) {}
          if (pairIndex % 2 == 0) {
            targetSlot = bracketSlots[groupOffsets[competitionRound - 3] + pairIndex + 1];
          } else {
            targetSlot = bracketSlots[groupOffsets[competitionRound - 3] + pairIndex - 1];
          }
        } else if (competitionRound == 7) {
          // After the final, a loss goes to state 112; otherwise it goes to state 113 and the
          // record is saved.
          if (lastResult == 1) {
            enterMenu(112);
            return;
          }
          enterMenu(113);
          syncGameSave(true);
          return;
        }
        matchTeams[1] = targetSlot;
        loadTeam(1, cellOrder[matchTeams[1]], 0);
        // Extra time and penalties apply only in knockout rounds; group rounds 0 to 2 can end
        // level.
        extraTimeAllowed = penaltiesAllowed = competitionRound > 2;
        enterMenu(114);
        return;
      case 112:
        if (isKeyTapped(8448)) {
          enterMenu(101);
          competitionRound = 0;
          return;
        }
        break;
      case 113:
        if (isKeyTapped(8448)) {
          if (competitionType == 1) {
            if (competitionRound == 7) {
              // The first confirm after the final only sets ceremonyActive and refreshes; later
              // confirms fall through to break.
              if (!ceremonyActive) {
                ceremonyActive = true;
                refreshScreen();
                return;
              }
              break;
            }
            // Group-stage end is round 3 for 32-team cups and round 4 for 16-team ones.
            if (competitionRound == 3 + variant % 2) {
              enterMenu(111);
              return;
            }
            if (competitionRound == 0) {
              enterMenu(111);
              return;
            }
            break;
          }
          if (competitionRound == 0) {
            enterMenu(122);
            return;
          }
          // Any later round finishes the season, shows state 125, resets competitionRound and saves.
          addHistoryEntry();
          enterMenu(125);
          competitionRound = 0;
          syncTournament(true, new StringBuffer().append("league_sav").append(variant).toString());
          return;
        }
        break;
      case 114:
        if (isKeyTapped(8448)) {
          if (competitionType == 1) {
            // Rounds 1 and 2 go straight to state 116; round 0 and knockout rounds go to state 128
            // for tournament type 0.
            if (0 < competitionRound && competitionRound < 3) {
              enterMenu(116);
            } else {
              enterMenu(variant == 0 ? 128 : 116);
            }
            buildCupFixtures();
            // Group rounds 0 to 2 clear knockoutStage, later rounds set it; buildCupFixtures runs
            // before this flag changes.
            if (competitionRound < 3) {
              knockoutStage = false;
            } else {
              knockoutStage = true;
            }
          } else {
            enterMenu(116);
            // seasonLost was set by state 122 when the player's season ended without first place;
            // confirming saves and leaves for the main menu.
            if (seasonLost) {
              competitionRound = 0;
              syncTournament(true, new StringBuffer().append("league_sav").append(variant).toString());
              enterMenu(101);
              seasonLost = false;
            } else {
              buildLeagueFixtures();
            }
          }
        } else if (isKeyTapped(4096)) {
          enterMenu(101);
        }
        if (competitionType == 1) {
          if (isKeyTapped(4)) {
            // Browses the groups, slotCount >> 2 of them: 8 for 32 entrants.
            selectedIndex = wrapIndex(++selectedIndex, slotCount >> 2);
            return;
          }
          if (isKeyTapped(64)) {
            selectedIndex = wrapIndex(--selectedIndex, slotCount >> 2);
            return;
          }
          break;
        }
        // The league table cursor has slotCount - 3 positions, matching the clamp to
        // slotCount - 4 in enterMenu.
        moveSelection(slotCount - 3);
        return;
      case 115:
        if (isKeyTapped(8448)) {
          // The last group round of a cup leads to state 126 before the knockout matches.
          if (competitionRound == 3 + variant % 2 && competitionType == 1) {
            enterMenu(126);
            return;
          }
          if (competitionType == 1) {
            enterMenu(111);
            return;
          }
          enterMenu(114);
          return;
        }
        break;
      case 116:
        if (isKeyTapped(8448)) {
          enterMenu(104);
          return;
        }
        break;
      case 119:
        if (isKeyTapped(4352)) {
          enterMenu(101);
          return;
        }
        break;
      case 120:
        // Leaves only on mask 4096, or on mask 256 when the cursor is below 1 in a match or below
        // 3 outside one.
        if (!isKeyTapped(4096) && (selectedIndex >= (matchPaused ? 1 : 3) || !isKeyTapped(256))) {
          break;
        }
        if (matchPaused) {
          enterMenu(3);
          return;
        }
        enterMenu(101);
        return;
      case 121:
        if (isKeyTapped(4352)) {
          enterMenu(120);
          return;
        }
        break;
      case 122:
        // This state runs without input: each call either plays the next round or handles the last
        // one. leagueRank 0 after the last round goes to state 113; any other rank goes to 114
        // with seasonLost set.
        if (competitionRound == slotCount - 1) {
          sortStandings();
          if (leagueRank == 0) {
            enterMenu(113);
            return;
          }
          enterMenu(114);
          seasonLost = true;
          return;
        }
        competitionRound++;
        // Round 1 sets up the player's match; before later rounds state 115 shows the results of
        // the round state 106 has just applied.
        if (competitionRound == 1) {
          buildLeagueFixtures();
          enterMenu(114);
          return;
        }
          sortStandings();
        enterMenu(115);
        return;
      case 123:
        if (isKeyTapped(8448)) {
          // The cursor row becomes the tournament type, which also picks the save name, so each
          // type keeps its own cup and league save.
          variant = selectedIndex;
          competitionRound = 0;
          if (competitionType == 1) {
            syncTournament(false, new StringBuffer().append("cup_sav").append(variant).toString());
          } else {
            // The league defaults to 32 teams and rank 0 before the save load, which can override
            // them.
            slotCount = 32;
            leagueRank = 0;
            allocLeagueTables();
            syncTournament(false, new StringBuffer().append("league_sav").append(variant).toString());
          }
          enterMenu(110);
        } else if (isKeyTapped(4096)) {
          enterMenu(101);
        }
        moveSelection(3);
        return;
      case 124:
        if (isKeyTapped(8448)) {
          if (selectedIndex == 0) {
            // enterMenu(124) preselects row 1, so only moving to row 0 and confirming quits.
            if (quitAction == 0) {
              leaveMatch();
              returnMenu = 101;
              matchPaused = false;
            } else {
              stopLoop();
            }
          } else if (matchPaused) {
            enterMenu(3);
          } else {
            enterMenu(101);
          }
        }
        moveSelection(2);
        return;
      case 125:
        if (isKeyTapped(4352)) {
          enterMenu(101);
          return;
        }
        break;
      case 126:
        if (isKeyTapped(8448)) {
          if (!cupDone) {
            enterMenu(113);
            return;
          }
          enterMenu(112);
          return;
        }
        if (isKeyTapped(4)) {
          selectedIndex = wrapIndex(++selectedIndex, slotCount >> 2);
          return;
        }
        if (isKeyTapped(64)) {
          selectedIndex = wrapIndex(--selectedIndex, slotCount >> 2);
        }
        break;
      case 128:
        if (isKeyTapped(8448)) {
          enterMenu(116);
          return;
        }
        break;
      case 251:
        if (isKeyTapped(64)) {
          tick = 0;
          // Four link entries wrap around; tick restarts so the new choice animates from zero.
          selectedIndex = wrapIndex(--selectedIndex, 4);
          return;
        }
        if (isKeyTapped(4)) {
          tick = 0;
          selectedIndex = wrapIndex(++selectedIndex, 4);
          return;
        }
        // Entries with no URL are ignored. The chosen URL is kept for paint to open; failures while
        // stopping the music or releasing resources are swallowed, and on success the code pauses
        // for 500 ms.
        if (isKeyTapped(8448) && urls[selectedIndex] != null) {
          pendingUrl = urls[selectedIndex];
          try {
            stopTrack();
          } catch (Exception e) {}
          try {
            linkPageImages[0] = null;
            linkPageImages[1] = null;
            linkPageImages[2] = null;
            linkPageImages[3] = null;
            releaseResources();
            Thread.sleep(500L);
            return;
          } catch (Exception e) {
            return;
          }
        }
        if (isKeyTapped(4096)) {
          enterMenu(101);
          return;
        }
        break;
      default:
        break;
    }
  }

  public static final void enterMenu(int newState) {
    // The screen is refreshed before level changes, and canvasReady is set so the next paint shows
    // the new state.
    refreshScreen();
    level = newState;
    canvasReady = true;
    tick = 0;
    selectedIndex = 0;
    letterIndex = 176;
    rowCount = 130;
    sceneSteps[11] = 0;
    if (newState == 103) {
      // Tournament type 1 starts the team grid at id 32, the second page; both slots start on the
      // cursor's team.
      if (variant == 1) {
        selectedIndex = 32;
      }
      pickingSide = 0;
      matchTeams[0] = matchTeams[1] = selectedIndex;
      loadTeam(pickingSide, selectedIndex, 0);
      return;
    }
    if (newState == 117) {
      cursorPos = 0;
      for (int i = 0; i < 10; i++) {
        charBuffer[i] = '\0';
      }
    } else {
      if (newState == 124) {
        selectedIndex = 1;
        return;
      }
      if (newState == 106) {
        rowCount = 148;
        return;
      }
      // States 114 and 126 share the group or table cursor setup in the else branch; every other
      // state is checked below.
      if (newState != 114 && newState != 126) {
        if (newState == 101) {
          selectedIndex = selection;
          return;
        }
        if (newState == 125) {
          // With no stored records a message is shown; otherwise the cursor starts on the newest
          // record and loads the team id in its second byte.
          if (historyEntryCount == 0) {
          } else {
            selectedIndex = historyEntryCount - 1;
            loadTeam(0, historyEntries[selectedIndex][1], 0);
          }
          sceneSteps[0] = 0;
          return;
        }
        if (newState == 113) {
          sceneSteps[0] = 0;
          sceneSteps[1] = 0;
          return;
        }
        if (newState == 112) {
          sceneSteps[0] = 0;
          return;
        }
        // Competition matches reset to kit combination 0 and use the same kit clash check as quick
        // matches.
        if (newState == 104 && competitionType != 0) {
          kitChoice = 0;
          loadTeam(0, cellOrder[matchTeams[0]], kitChoice / 2);
          loadTeam(1, cellOrder[matchTeams[1]], kitChoice % 2);
          if (kitColors[0] == kitColors[1]) {
            kitChoice = 1;
            loadTeam(1, cellOrder[matchTeams[1]], 1);
            return;
          }
        } else {
          if (newState == 54) {
            selectedIndex = difficultyLevel;
            return;
          }
          if (newState == 105) {
            pageOffset = 0;
            return;
          }
          // The && binds first: state 102 always refreshes, state 120 only outside a match.
          if (newState == 102 || newState == 120 && !matchPaused) {
            syncSettings(false);
          }
        }
      } else {
        if (competitionType == 1) {
          selectedIndex = groupIndex;
          return;
        }
        // The table cursor starts at the player's rank but stops at slotCount - 4: rank 30
        // of 32 shows from 28.
        selectedIndex = leagueRank;
        if (selectedIndex > slotCount - 4) {
          selectedIndex = slotCount - 4;
          return;
        }
      }
    }
  }

  private static int wrapIndex(int i, int length) {
    // Adding length first keeps a decrement past zero in range: wrapIndex(-1, 4) is 3 and
    // wrapIndex(4, 4) is 0; values below -length stay negative.
    return (i + length) % length;
  }

   
  public static long lastTime;
  public static int counter;
  public static int targetLevel = 101;

  private static void moveSelection(int itemCount) {
    if (isKeyTapped(16)) {
      selectedIndex = wrapIndex(++selectedIndex, itemCount);
      canvasReady = true;
    } else if (isKeyTapped(1)) {
      selectedIndex = wrapIndex(--selectedIndex, itemCount);
      canvasReady = true;
    }
  }

  private static void paintSquad() {
    graphics.setClip(0, 0, 176, 208);
    graphics.clipRect(0, 0, 176, 208);
    drawBar(89, 46, 87, 131, 10986151, 0);
    if (matchPaused) {
      drawSideFlag(0, 94, 51);
    } else if (competitionType == 0) {
      drawTeamFlag(graphics, matchTeams[0], 94, 51);
      drawMarker(graphics, matchTeams[0], 94, 51, 0);
    } else {
      drawTeamFlag(graphics, cellOrder[matchTeams[0]], 94, 51);
      drawMarker(graphics, cellOrder[matchTeams[0]], 94, 51, 0);
    }
    drawText(graphics, teamNames[0], 112, 54, 1, 0, 2);
    if (level == 105) {
      drawTargetMarker(135, 154, 15, selectedIndex == 0);
      int cur = 0 + selectedIndex * 8;
      drawDiamond(135, 154,
              (5 - squadData[cur + 0]) * 2,
              (5 - squadData[cur + 1]) * 2,
              (5 - squadData[cur + 3]) * 2,
              (5 - squadData[cur + 2]) * 2, false);
      if (highlightedIndex != -1) {
        int hi = 0 + highlightedIndex * 8;
        drawDiamond(135, 154,
                (5 - squadData[hi + 0]) * 2,
                (5 - squadData[hi + 1]) * 2,
                (5 - squadData[hi + 3]) * 2,
                (5 - squadData[hi + 2]) * 2, true);
        drawSplitTriangle(135, 154,
                (5 - squadData[hi + 0]) * 2,
                -(5 - squadData[hi + 2]) * 2,
                (5 - squadData[cur + 0]) * 2,
                -(5 - squadData[cur + 2]) * 2);
        drawSplitTriangle(135, 154,
                -(5 - squadData[hi + 1]) * 2,
                -(5 - squadData[hi + 2]) * 2,
                -(5 - squadData[cur + 1]) * 2,
                -(5 - squadData[cur + 2]) * 2);
        drawSplitTriangle(135, 154,
                -(5 - squadData[hi + 1]) * 2,
                (5 - squadData[hi + 3]) * 2,
                -(5 - squadData[cur + 1]) * 2,
                (5 - squadData[cur + 3]) * 2);
        drawSplitTriangle(135, 154,
                (5 - squadData[hi + 0]) * 2,
                (5 - squadData[hi + 3]) * 2,
                (5 - squadData[cur + 0]) * 2,
                (5 - squadData[cur + 3]) * 2);
      }
      drawText(graphics, texts[116], 125, 109, 1, 1, 2);
      drawText(graphics, formationNames[0], 125, 120, 1, 1, 2);
      graphics.setClip(0, 0, 176, 208);
      graphics.clipRect(0, 0, 176, 208);
      graphics.setColor(0);
      for (int row = 1; row < 5; row++)
        graphics.drawLine(110 + row, 101 + row, 166, 101 + row);
    } else if (level == 109) {
      drawText(graphics, texts[116], 125, 109, 1, 1, 2);
      drawText(graphics, formationNames[0], 125, 120, 1, 1, 2);
      drawTargetMarker(135, 154, 15, false);
      drawDiamond(135, 154,
              (5 - teamRatings[0][3]) * 2,
              (5 - teamRatings[0][2]) * 2,
              (5 - teamRatings[0][1]) * 2,
              (5 - teamRatings[0][0]) * 2, true);
    }

    drawFormation(99, 65);
  }

  private static void showMessage(String text, int index) {
    graphics.setClip(0, 0, 176, 208);
    graphics.clipRect(0, 0, 176, 208);
    drawBar(5, 60, 166, 110, 10986151, 1);
    drawPanel(graphics, 5, 158, 167, 13);
    drawText(graphics, texts[index], 88, 162, 1, 1, 2);
    graphics.setClip(5, 62, 166, 96);
    graphics.clipRect(5, 62, 166, 96);
    graphics.setColor(16777215);
    int lines;
    if (level == 119) {
      lines = drawTextLines(text, 88, scrollY, 20, 0, 17);
    } else {
      lines = drawTextLines(text, 15, scrollY, 20, 0, 20);
    }

    scrollY--;
    if (scrollY + lines * 20 < 50) {
      scrollY = 170;
    }
  }

  private static void paintSquadList() {
    int start = level == 105 ? pageOffset : 0;
    int y = 50;
    for (int idx = start; idx < start + 11; idx++) {
      graphics.setClip(0, 0, 176, 208);
      graphics.clipRect(0, 0, 176, 208);
      if (idx < 11) {
        graphics.setColor(idx % 2 == 0 ? 13355465 : 12303291);
        graphics.fillRect(-2, y - 3, 84, 13);
        graphics.setColor(14736861);
        graphics.drawLine(15, y - 3, 15, 176);
      }

      if (level == 105) {
        if (idx == highlightedIndex) {
          graphics.setColor(15425025);
          graphics.fillRect(-2, y - 2, 84, 11);
        } else if (idx == selectedIndex) {
          graphics.setColor(16751166);
          graphics.fillRect(-2, y - 2, 84, 11);
          graphics.setColor(15425025);
          graphics.drawRect(-2, y - 2, 83, 10);
        } else if (idx > 10) {
          graphics.setColor(idx % 2 == 1 ? 9013641 : 7500145);
          graphics.fillRect(-2, y - 3, 84, 13);
          graphics.setColor(5658198);
          graphics.drawLine(15, y - 3, 15, 176);
        }
      }
      graphics.setColor(idx < 11 ? 14736861 : 5658198);
      graphics.drawLine(-2, y - 3, 81, y - 3);
      if (level == 105) {
        if (idx == selectedIndex) {
          graphics.setColor(16777215);
          graphics.drawLine(-2, y - 3, 81, y - 3);
        } else if (idx == selectedIndex + 1) {
          graphics.setColor(16777215);
          graphics.drawLine(-2, y - 3, 81, y - 3);
        }
      }


      drawText(graphics, idx < 11 ? texts[135 + Battle.leftSide.units[idx].slot] : texts[135 + squadData[0 + idx * 8 + 7]], 3, y + 1, 1, 0, 2);

      drawText(graphics, cardNames[0][idx], 19, y + 1, 1, 0, 2);
      y += 12;
    }

    graphics.setClip(0, 0, 176, 208);
    graphics.clipRect(0, 0, 176, 208);
    graphics.setColor(16777215);
    graphics.drawRect(-2, 46, 84, 131);
    graphics.setColor(0);
    graphics.drawLine(83, 47, 83, 177);
    graphics.drawLine(-1, 178, 83, 178);
  }

  final static void swapPlayers(int first, int second) {
    int offA = 0 + first * 8;
    int offB = 0 + second * 8;
    // only swap two entries whose flag byte is both zero or both non-zero
    if ((squadData[offA + 7] == 0) ^ (squadData[offB + 7] == 0)) return;
    for (int k = 0; k < 8; k++) {
      byte tmp = squadData[offA + k];
      squadData[offA + k] = squadData[offB + k];
      squadData[offB + k] = tmp;
    }

    String tmpName = cardNames[0][first];
    cardNames[0][first] = cardNames[0][second];
    cardNames[0][second] = tmpName;
    if (matchPaused) dirty = true;
  }

  private static void paintFixtures() {
    graphics.setClip(0, 0, 176, 208);
    graphics.clipRect(0, 0, 176, 208);
    drawBar(20, 67, 136, 100, 10986151, 1);
    drawPanel(graphics, 20, 155, 137, 13);
    String label;
    if (competitionType == 1) {
      int offset;
      if (level == 115) {
        offset = 4;
      } else {
        offset = 3;
      }
      if (!knockoutStage) {
        label = texts[99];
      } else {
        label = texts[100 + competitionRound - offset];
      }
    } else {
      label = texts[22];
    }
    drawText(graphics, label, 88, 159, 1, 1, 2);
    rowCount = 0;
    while (rowCount < slotCount >> 1 && roundFixtures[rowCount * 4] != -1) rowCount++;
    fixtureRowY = scrollY;
    for (int row = 0; row < rowCount; row++) {
      if (row % 2 == 0) {
        if (!knockoutStage && competitionType == 1) {
          fixtureRowY += 18;
          if (fixtureRowY > 67 + lineHeights[1] && fixtureRowY < 147 - lineHeights[1])
            drawText(graphics, new StringBuffer().append(texts[99]).append(" ").append((char) (65 + (row >> 1))).toString(), 88, fixtureRowY + 3, 1, 1, 2);
        }
      }
      fixtureRowY += 18;
      if (fixtureRowY > 79 && fixtureRowY < 143) {
        if (roundFixtures[row * 4] != matchTeams[0] || tick % 10 < 5) {
          drawTeamFlag(graphics, cellOrder[roundFixtures[row * 4]], 34, fixtureRowY);
          drawFrame(graphics, cellOrder[roundFixtures[row * 4]], 34, fixtureRowY);
        }

        drawText(graphics, teamShortNames[cellOrder[roundFixtures[row * 4]]], 56, fixtureRowY + 3, 1, 0, 2);
        if (roundFixtures[row * 4 + 1] != matchTeams[0] || tick % 10 < 5) {
          drawTeamFlag(graphics, cellOrder[roundFixtures[row * 4 + 1]], 130, fixtureRowY);
          drawFrame(graphics, cellOrder[roundFixtures[row * 4 + 1]], 130, fixtureRowY);
        }

        drawText(graphics, teamShortNames[cellOrder[roundFixtures[row * 4 + 1]]], 107, fixtureRowY + 3, 1, 0, 2);
        if (level == 115) {
          drawText(graphics, new StringBuffer().append(roundFixtures[row * 4 + 2]).append(" - ").append(roundFixtures[row * 4 + 3]).toString(), 88, fixtureRowY + 3, 1, 1, 2);
        } else {
          drawText(graphics, "    -   ", 88, fixtureRowY + 3, 1, 1, 2);
        }
      }
    }

    scrollY--;
    if (scrollY + rowCount * (!knockoutStage && competitionType == 1 ? 3 : 2) * 18 / 2 < 82) {
      scrollY = 122;
    }
  }

  private static void drawButton(int x, int y, int style) {
    graphics.setClip(x, y, 40, 45);
    graphics.clipRect(x, y, 40, 45);
    if (style == 1) {
      graphics.drawImage(spriteImage, x, y, 0);
    } else {
      graphics.drawImage(borderImage, x, y, 0);
    }
  }

  private static void paintNameEntry() {
    drawSeparator(90, 64);
    drawButton(16, 67, 1);
    String name = "";
    for (int k = 0; k < 10; k++) {
      if (charBuffer[k] != '\u0000') {
        name = new StringBuffer().append(name).append(charBuffer[k]).toString();
      }
    }
    drawText(graphics, name, 16, 122, 0, 0, 1);
    if (tick % 8 < 4 && inputState == 0) {
      graphics.setClip(0, 0, 176, 208);
      graphics.clipRect(0, 0, 176, 208);
      graphics.setColor(16777215);
      String typed = "";
      for (int k = 0; k < cursorPos; k++) {
        if (charBuffer[k] != '\u0000') {
          typed = new StringBuffer().append(typed).append(charBuffer[k]).toString();
        }
      }
      int typedWidth = textWidth(typed, 0);
      int caretWidth = 14;
      if (charBuffer[cursorPos] != '\u0000')
        caretWidth = textWidth(new StringBuffer().append("").append(charBuffer[cursorPos]).toString(), 0);

      graphics.drawLine(16 + typedWidth, 134, 16 + typedWidth + caretWidth, 134);
    }
    // any of the letter keys: pick its group and cycle through its letters
    if (isKeyTapped(49467) && inputState == 0) {
      if (isKeyTapped(1)) {
        letterIndex = 0;
      } else if (isKeyTapped(2)) {
        letterIndex = 1;
      } else if (isKeyTapped(16384)) {
        letterIndex = 2;
      } else if (isKeyTapped(256)) {
        letterIndex = 3;
      } else if (isKeyTapped(32768)) {
        letterIndex = 4;
      } else if (isKeyTapped(32)) {
        letterIndex = 5;
      } else if (isKeyTapped(16)) {
        letterIndex = 6;
      } else if (isKeyTapped(8)) {
        letterIndex = 7;
      }
      if (charBuffer[cursorPos] >= keyLetters[letterIndex] && charBuffer[cursorPos] < keyLetters[letterIndex + 1] - 1) {
        charBuffer[cursorPos]++;
      } else {
        charBuffer[cursorPos] = keyLetters[letterIndex];
      }

      holdTimer = 0;
    } else if (holdTimer > 10 && charBuffer[cursorPos] != '\u0000' && cursorPos < 9 && inputState == 0) {
      cursorPos++;
      holdTimer = -1;
    } else if (isKeyTapped(4) && cursorPos < 9 && inputState == 0) {
      if (charBuffer[cursorPos] != '\u0000') {
        cursorPos++;
      }
    } else if (isKeyTapped(64) && inputState == 0) {
      charBuffer[cursorPos] = '\u0000';
      if (cursorPos > 0) cursorPos--;
    }
    if (isKeyTapped(8192)) {
      if (charBuffer[0] != '\u0000') {
        enterMenu(102);
        inputText = "";
        for (int k = 0; k < 10 && charBuffer[k] != '\u0000'; k++)
          inputText = new StringBuffer().append(inputText).append(charBuffer[k]).toString();

        inputState = 0;
      }
    } else if (isKeyTapped(4096)) {
      enterMenu(110);
      inputState = 0;
      competitionRound = 0;

      if (competitionType == 1) {
        syncTournament(false, new StringBuffer().append("cup_sav").append(variant).toString());
      } else {
        syncTournament(false, new StringBuffer().append("league_sav").append(variant).toString());
      }
      for (int k = 0; k < 10; k++) charBuffer[k] = '\u0000';
    }
    if (holdTimer >= 0) {
      holdTimer++;
    }
  }

  private static void findBestPlayer() {
    bestIndex = 0;
    int bestBonus = Battle.leftSide.units[0].bonus;
    for (int i = 0; i < 11; i++) {
      if (bestBonus < Battle.leftSide.units[i].bonus) {
        bestBonus = Battle.leftSide.units[i].bonus;
        bestIndex = i;
      }
    }
  }

  private static void paintTeamMenu() {
    updateHeaderText(true, false);
    graphics.setClip(0, 0, 176, 208);
    graphics.clipRect(0, 0, 176, 208);
    drawStarfield();
    paintScrollingHeader();
    int offsetX = 0;
    int offsetY = 0;
    int x;
    int y;
    if (viewMode == 0) {
      x = 150;
      y = 159;
      drawSeparator(50, 52);
      drawButton(132, 42, 0);
      for (int k = 0; k < 3; k++) {
        drawText(graphics, texts[88 + k], 10, 64 + k * 12, 1, 0, 0);
      }

      drawSeparator(110, 69);
      drawButton(5, 142, 1);
      int top;
      for (int row = top = selectedIndex > 2 ? selectedIndex - 2 : 0; row < top + 3; row++) {
        if (row == selectedIndex) {
          graphics.setColor(16750848);
        } else {
          graphics.setColor(8355711);
        }
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 0, 176, 208);
        graphics.fillRect(50, 126 + 12 * (row - top), 80, 12);
        drawText(graphics, texts[135 + Battle.leftSide.units[row].slot], 53, 126 + 12 * (row - top) + 3, 1, 0, row == selectedIndex ? 2 : 0);
        drawText(graphics, positionNames[row], 65, 126 + 12 * (row - top) + 3, 1, 0, row == selectedIndex ? 2 : 0);
      }

      drawArrows(88, 135, 22, 0);
      moveSelection(11);
    } else {
      x = 20;
      y = 100;
      findBestPlayer();
      drawSeparator(68, 107);
      drawButton(132, 48, 0);
      drawText(graphics, new StringBuffer().append(teamNames[0]).append(" ").append(texts[135 + Battle.leftSide.units[bestIndex].slot]).append(" ").append(positionNames[bestIndex]).toString(), 15, 107, 1, 0, 0);
      drawText(graphics, texts[91], 15, 119, 1, 0, 0);
      int textBase;
      if (savedSelection == bestIndex) {
        textBase = 95;
      } else {
        textBase = 92;
      }
      for (int row = 0; row < 3; row++) {
        drawText(graphics, texts[textBase + row], 15, 131 + 12 * row, 1, 0, row == 2 ? 3 : 0);
      }
    }
    graphics.setClip(0, 0, 176, 208);
    graphics.clipRect(0, 0, 176, 208);
    Entity.menuFigure.advanceFrame();
    Entity.menuFigure.setAnimation(31, false);
    Entity.menuFigure.sprite.draw(graphics, x, y, Entity.menuFigure.flipX, Entity.menuFigure.flipY, Entity.menuFigure.frameData, viewMode == 0 ? squadData[0 + selectedIndex * 8 + 5] : squadData[0 + bestIndex * 8 + 5]);
    if (isKeyTapped(8448)) {
      if (viewMode == 0) {
        savedSelection = selectedIndex;
        viewMode++;
      } else {
        if (competitionType == 0) {
          enterMenu(101);
        } else if (competitionType == 1) {
          enterMenu(115);
        } else {
          enterMenu(122);
        }
        viewMode = 0;
      }
    }
    paintTitleBar(texts[9], false, true);
  }

  private static void updateHeaderText(boolean skipScene, boolean showTiles) {
    graphics.setClip(0, 0, 176, 208);
    graphics.clipRect(0, 0, 176, 208);
    if (!skipScene && matchPaused) {
      sortEntitiesByDepth();
      drawBackground();
      renderFrame();
    }
    if (showTiles && patternImage != null) {
      graphics.setClip(0, 0, 176, 208);
      graphics.clipRect(0, 0, 176, 208);
      for (int y = 28; y < 208; y += 12)
        graphics.drawImage(patternImage, 0, y, 0);
    }
    String versus = "  vs.  ";
    if (level == 108) {
      headerText = new StringBuffer().append(teamNames[0]).append(versus).append(teamNames[1]).toString();
    } else if (level == 3) {
      if (keyState == 2) {
        headerText = texts[23];
      } else {
        headerText = new StringBuffer().append(teamNames[0]).append(versus).append(teamNames[1]).append("    ").append(clockMinutes).append("'").append("    ").append(Battle.leftSide.score).append(" : ").append(Battle.rightSide.score).append("    ").toString();
        int limit;
        if ((limit = Battle.leftSide.score + Battle.rightSide.score) > 100) limit = 100;
        for (int k = 0; k < limit; k++) {
          if (goalRecords[k][0] != goalRecords[k][2]) {
            headerText = new StringBuffer().append(headerText).append("OG ").toString();
            if (goalRecords[k][2] == 0) {
              headerText = new StringBuffer().append(headerText).append(positionNames[goalRecords[k][1]]).append(" ").toString();
            } else {
              headerText = new StringBuffer().append(headerText).append(cardNames[1][goalRecords[k][1]]).append(" ").toString();
            }
          } else if (goalRecords[k][0] == 0) {
            headerText = new StringBuffer().append(headerText).append(positionNames[goalRecords[k][1]]).append(" ").toString();
          } else {
            headerText = new StringBuffer().append(headerText).append(cardNames[1][goalRecords[k][1]]).append(" ").toString();
          }
          if (goalRecords[k][3] == -1) {
            headerText = new StringBuffer().append(headerText).append(" P").toString();
          } else {
            headerText = new StringBuffer().append(headerText).append(" ").append(goalRecords[k][3]).append("'    ").toString();
          }
        }
      }
    } else if (level == 101 || level == 110 || level == 124 || level == 114 && competitionType == 2) {
      headerText = texts[176];
    } else if (level == 114 && competitionRound < 3 && competitionType == 1) {
      headerText = texts[177];
    } else if (level == 102 || level == 107) {
      headerText = texts[178];
    } else if (level == 103) {
      headerText = texts[181];
    } else if (level == 104) {
      headerText = texts[182];
    } else if (level == 121 || level == 119) {
      headerText = texts[180];
    } else if (level == 125) {
      headerText = texts[183];
    } else {
      headerText = texts[175];
    }
  }

  public static final void paintTitleBar(String text, boolean showRight, boolean showLeft) {
    drawHeader(graphics, null);
    drawText(graphics, text, 88, 6, 0, 1, 0);
    if (showRight) {
      drawText(graphics, texts[level == 114 ? 0 : 133], 171, 201, 1, 2, 1);
    }
    if (showLeft) {
      drawText(graphics, texts[132], 5, 201, 1, 0, 1);
    }
  }

  private static void paintScrollingHeader() {
    graphics.setClip(0, 0, 176, 208);
    graphics.clipRect(0, 0, 176, 208);
    graphics.setColor(0);
    graphics.fillRect(0, 21, 176, 10);
    headerTextWidth = drawText(graphics, headerText, headerScrollX, 24, 1, 0, 0);
    headerScrollX -= 3;
    if (headerScrollX + headerTextWidth < 0) {
      headerScrollX = 136;
    }
    graphics.setClip(0, 0, 176, 208);
    graphics.clipRect(0, 0, 176, 208);
  }

   /*
    * Draws the loading screens, the lineup screen and the in-match overlays (banner, scoreboard, stat
    * panel, menu box, formation view) of a football game onto a 176 by 208 area, all through the
    * single static Graphics in graphics. Nothing is passed between the routines except through static
    * fields: screenTicks drives both progress views and picks which squad block is shown, animFrame,
    * animStep and wipeLineX advance by one step on each drawn banner frame, and selectedIndex and
    * highlightedIndex pick the animated formation marker and the highlighted menu row. The screen
    * routines build on shared helpers that split '^'-separated text, scale a value into a bar or
    * outline a box, and they read match state from Battle. graphics must hold a valid Graphics before
    * any method here runs, because every one of them uses it without a check.
    */
    private static final int MENU_ITEM_HEIGHT = 15;

    /**
     * Draws multiple lines of text separated by '^'
     */
    private static int drawTextLines(String text, int x, int y, int lineHeight, int fontType, int anchor) {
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
                // fontType 0 uses the system font through drawString; any other value uses drawText
                // in style 0.
                if(fontType == 0)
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
     * Draws multiple lines of text separated by '^'; with visibleLines != -1 only the lines
     * inside the visible window starting at textWindowTop are drawn with the bitmap font
     */
    private static int drawScrollingTextLines(String text, int x, int y, int lineHeight, int fontType, int anchor, int colorRow, int visibleLines) {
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
                if(fontType == 0)
                    graphics.drawString(substr, x, y, anchor);
                else {
                    if (visibleLines == -1) {
                        drawText(graphics, substr, x, y, 1, anchor, colorRow);
                    } else {
                        if (y >= textWindowTop && y <= textWindowTop + lineHeight * (visibleLines-1)) {
                            drawText(graphics, substr, x, y, 1, anchor, colorRow);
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
        if (screenTicks == 0) return;
        // Compact view: black screen with the logo centred horizontally at x 88 (anchor 17 is
        // HCENTER plus TOP). The bar gets screenTicks + 9 out of 31, so it starts at 10/31 and is
        // full at screenTicks 22.
        if (compactLayout) {
            graphics.setClip( 0, 0, 176, 208 );
            graphics.clipRect( 0, 0, 176, 208 );
            graphics.setColor( 0x000000 );
            graphics.fillRect( 0, 0, 176, 208 );
            graphics.drawImage( logoImage, 88, 80, 17 );
            drawProgressBar( 48, 150, 80, screenTicks + 9, 31 );
            return;
        }

        // The backdrop and caption are painted on the first call only. Later calls redraw just the
        // box and bar over what is already on screen.
        if (progressBackdropPending) {
            graphics.setClip( 0, 0, 176, 208 );
            graphics.clipRect( 0, 0, 176, 208 );
            graphics.setColor( 0x007236 );
            graphics.fillRect( 0, 0, 176, 208 );
            drawText( graphics, texts[78], 88, 65, 1, 1, 0 );
            progressBackdropPending = false;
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
        if (screenTicks != 0) {
            drawProgressBar(48, 116, 80, screenTicks, 22);
        }
    }

    private static void drawLineup() {
        // Draws while loading is in progress, or always when screenState is 3.
        if (screenTicks == 0 && (screenState != 3)) return;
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
        int squad = squadStarts[screenTicks / 15];
        // Passing -1 draws every name line, whatever textWindowTop is.
        drawScrollingTextLines( texts[193 + squad], 20, 76, 9, 1, 0, 0, -1 );
        // Caption priority: keyState 2, then keyState 5 or 6, then the "VS." line for the first 10
        // steps (only once teamNames[0] is set), then one card name every 3 steps. screenTicks 16
        // gives (16-10)/3 = 2, so cardNames[0][2] is shown.
        if( keyState == 2 )
            drawText( graphics, texts[23], 88, 148, 1, 1, 0 );
        else if(  (keyState == 5) || (keyState == 6) )
            drawText( graphics, texts[31], 88, 148, 1, 1, 0 );
        else if( screenTicks < 10) {
            if( teamNames[0] != null )
                drawText( graphics, teamNames[0]+ "   VS.   " + teamNames[1], 88, 148, 1, 1, 0 );
        }
        else if( (screenTicks - 10 ) / 3 < 11)
            drawText( graphics, (cardNames[0])[(screenTicks - 10 ) / 3], 88, 148, 1, 1, 0 );
        if( screenState == 3 )
            drawProgressBar( 48, 160, 80, 42, 42 );
        else
            drawProgressBar( 48, 160, 80, screenTicks, 42 );
        // Same squad index as above; it selects the sprite layout for the current block.
        squad = squadStarts[screenTicks / 15];
        // Returns quietly when the layout for this block is not loaded or is out of range.
        if (levelData == null || squad >= levelData.length || levelData[squad] == null) return;
        for (int i = 0; i < levelData[squad].length; i++) {
            Sprite.sprites[levelData[squad][i][0]].draw(graphics, levelData[squad][i][3],
                    readBigEndianShort( levelData[squad][i], 4 ),
                    levelData[squad][i][6] == 1, false, readBigEndianShort( levelData[squad][i], 1 ), levelData[squad][i][7]);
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
            graphics.drawLine(wipeLineX, 65 + animStep, 176, 65 + animStep);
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
            // Starting from 0, wipeLineX reaches 176 after two frames, and the line is then gone.
            // This method never resets animFrame, animStep or wipeLineX, so they must be reset
            // before the next banner.
            if (animFrame > 22) wipeLineX += 4*22;
        }
        animFrame++;
    }

    private static void drawScoreboard() {
        // No scoreboard is drawn in keyState 2.
        if (keyState == 2) return;
        graphics.setClip( 0,0,176,208);
        graphics.clipRect( 0,0,176,208);

        drawWipePanel(160, 24, 50, 3, 0xFF9E00 );
        // Visible only on shared banner frames 5 to 44.
        if (animFrame > 4 && animFrame < 20+25) {
            drawSideFlag( 0, 44, 167 );
            drawMarker(graphics, 0,44,167,0);
            drawSideFlag( 1, 117, 167 );
            drawMarker(graphics,1,117,167,0);
            // The left label is anchored left at x 4 and the right one anchored right at x 172.
            drawText(graphics, teamShortNames[competitionType == 0 ? matchTeams[0]:cellOrder[matchTeams[0]]], 4, 167, 0, 0, 0);
            drawText(graphics, teamShortNames[competitionType == 0 ? matchTeams[1] : cellOrder[matchTeams[1]]], 172, 167, 0, 2, 0);
            // During phase 1 the conceding side's score blinks
            label:
            {
                // phaseTicks % 6 >= 3 hides a score for 3 ticks out of every 6. The left score
                // blinks when restartSide is not 0, the right when it is not 1.
                if(!(Battle.phase == 1 && Battle.restartSide != 0 && Battle.phaseTicks % 6 >= 3)) {
                    drawText(graphics, ""+Battle.leftSide.score, 81, 167, 0, 2, 0);
                }
                // Breaking out of the block skips only the right score; the colon below is still
                // drawn.
                if (Battle.phase == 1 && Battle.restartSide != 1 && Battle.phaseTicks % 6 >= 3) break label;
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
        int side = 0;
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
        side = 0;
        // && binds before ||, so the player's side is chosen when subPhase is 3 in phase 6 or 7,
        // or in any tick of phase 5. Otherwise the opposing side is shown.
        if (Battle.subPhase == 3 && ((Battle.phase == 6) || (Battle.phase == 7)) || Battle.phase == 5) {
            side = Battle.restartSide;
        } else {
            side = 1 - Battle.restartSide;
        }
        drawSideFlag( side, panelX + 25, 186 );
        drawText(graphics, teamNames[side], panelX + 45, 191, 1, 0, 2);
        // Percentages use integer division and give 0 when the total is 0. If column 6 is 3 and
        // column 7 is 4, 300/4 shows 75%. Only this percentage is capped at 100.
        if (stat == possessionStat ) {
            int percent = (teamStats[side][possessionTotalStat] == 0  ? 0 : (100 * teamStats[side][possessionStat] / teamStats[side][possessionTotalStat]));
            if( percent > 100 ) percent = 100;
            drawText(graphics, name + "  " + percent + "%", panelX + 60, 178, 1, 1, 0);
        } else if (stat == passCompletedStat) {
            int percent = (teamStats[side][passTotalStat] == 0  ? 0 : (100 * teamStats[side][passCompletedStat] / teamStats[side][passTotalStat]));
            drawText(graphics, name + "  " + percent + "%", panelX + 60, 178, 1, 1, 0);
        } else {
            // Any other column is shown as its raw count.
            drawText(graphics, name + "  " + teamStats[side][stat], panelX + 60, 178, 1, 1, 0);
        }
    }

    /**
     * Draws a menu box with the selected row highlighted and, if asked, a white field on each row
     */
    private static void drawMenuBox(int x, int y, int rectWidth, int itemCount, int textOffsetX, int fieldWidth, boolean drawFields) {
        graphics.setClip( 0, 0, 176, 208 );
        graphics.clipRect( 0, 0, 176, 208 );
        graphics.setColor( 0xFFFFFF );
        // Kept for code that needs the first row position after this call.
        menuBaseY = y + 2;
        graphics.setColor( 0xFFFFFF );
        // The box height is 15 px per row: 4 rows give 60 px.
        graphics.drawRect( x, y, rectWidth, MENU_ITEM_HEIGHT * itemCount );
        graphics.setColor( 0x615E61 );
        graphics.fillRect( x + 1, y + 1, rectWidth - 1, MENU_ITEM_HEIGHT * itemCount - 1 );

        graphics.setColor( 0x000000 );
        // Black lines one pixel outside the bottom and right edges form a drop shadow.
        graphics.drawLine( x + 1, y + MENU_ITEM_HEIGHT * itemCount + 1, x + rectWidth, y + MENU_ITEM_HEIGHT * itemCount + 1 );
        graphics.drawLine( x + rectWidth + 1, y + 1, x + rectWidth + 1, y + MENU_ITEM_HEIGHT * itemCount + 1 );

        graphics.setColor( 0xFFFFFF );
        // The highlight comes from selectedIndex, not from a parameter, so the caller must keep it
        // within 0 to itemCount-1 or the highlight lands outside the box.
        graphics.drawRect( x , y + MENU_ITEM_HEIGHT * selectedIndex , rectWidth, MENU_ITEM_HEIGHT );
        graphics.setColor( 0xEB5E01 );
        graphics.drawRect( x + 1 , y + MENU_ITEM_HEIGHT * selectedIndex + 1, rectWidth - 2, MENU_ITEM_HEIGHT - 2 );
        graphics.setColor( 0xFF9E00 );
        graphics.fillRect( x + 2, y + MENU_ITEM_HEIGHT * selectedIndex + 2 , rectWidth - 3, MENU_ITEM_HEIGHT - 3 );
        if( !drawFields )
            return;
        for (int i = 0; i < itemCount; i++) {
            // On level 120 only the first row gets a field when matchPaused is set, and the first
            // three rows otherwise.
            if (level == 120) {
                if (i > (matchPaused ? 0 : 2)) continue;
            }
            graphics.setColor( 0xFFFFFF );
            // Each field is inset 2 px from the top of its row and is 11 px tall. Black lines on
            // its left and top edges give a sunken look.
            graphics.fillRect( x + textOffsetX, y + 2 + MENU_ITEM_HEIGHT * i, fieldWidth, MENU_ITEM_HEIGHT - 4 );
            graphics.setColor( 0x000000 );
            graphics.drawLine( x + textOffsetX, y + 2 + MENU_ITEM_HEIGHT * i, x + textOffsetX, y + 2 + MENU_ITEM_HEIGHT * i + MENU_ITEM_HEIGHT - 5 );
            graphics.drawLine( x + textOffsetX, y + 2 + MENU_ITEM_HEIGHT * i, x + textOffsetX + fieldWidth - 1, y + 2 + MENU_ITEM_HEIGHT * i );
        }
    }

    /**
     * The third and fourth arguments act as width and height: the outline covers startX to
     * startX+width-1 and startY to startY+height-1.
     */
    private static void drawBorder(int startX, int startY, int width, int height) {
        graphics.setClip( 0, 0, 176, 208 );
        graphics.clipRect( 0, 0, 176, 208 );
        graphics.setColor( 0xFFFFFF );
        graphics.drawLine( startX, startY, startX, startY + height -1 );
        graphics.drawLine( startX + width -1, startY, startX + width -1, startY + height -1 );
        graphics.drawLine( startX, startY, startX + width-1, startY  );
        graphics.drawLine( startX, startY + height -1, startX + width-1, startY + height -1 );
    }

    private static void drawFormation(int startX, int startY) {
        graphics.setClip( 0, 0, 176, 208 );
        graphics.clipRect( 0, 0, 176, 208 );
        //Field
        for (int i = 0; i < 7; i++) {
            graphics.setColor( gradientColors[i % 2] );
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
                // The shift and division scale unit values onto the pitch. formX 16 gives
                // 512*67/1056 = 32, and formY 10 gives 320*35/672 = 16.
                horizontalPosition = (Battle.sides[0].units[i].formX<< 5) * 67 / 1056;
                verticalPosition = (Battle.sides[0].units[i].formY<< 5) * 35 / 672;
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
            // On level 105 the selected marker advances targetMarker's animation on every call, so it
            // animates. The highlighted marker uses overlayMarker's animation 21 without advancing it.
            if (i  == selectedIndex && level == 105){
                Entity.targetMarker.setAnimation( 20, false );
                Entity.targetMarker.advanceFrame();
                Entity.targetMarker.sprite.draw( graphics, horizontalPosition + startX + 33, verticalPosition + startY + 17 + 2, false, false, Entity.targetMarker.frameData, 0 );
            }
            else if (i  == highlightedIndex && level == 105) {
                Entity.overlayMarker.setAnimation( 21, false );
                Entity.overlayMarker.sprite.draw( graphics, horizontalPosition + startX + 33, verticalPosition + startY + 17 + 2, false, false, Entity.overlayMarker.frameData, 0 );
            }
            else {
                Entity.overlayMarker.setAnimation( animation, false );
                Entity.overlayMarker.sprite.draw( graphics, horizontalPosition + startX + 33, verticalPosition + startY + 17 + 2, false, false, Entity.overlayMarker.frameData, 0 );
            }
        }
        // Levels 107 and 109 show no substitutes.
        if (level == 107 || level == 109) return;
        // Substitutes in a row at a fixed screen position
        for (int i = 11; i < 20; i++) {
            graphics.setClip( 119 + (i-11) * 5, 102, 3, 3 );
            graphics.clipRect( 119 + (i-11) * 5, 102, 3, 3 );
            if (i  == selectedIndex && level == 105){
                Entity.targetMarker.setAnimation( 20, false );
                Entity.targetMarker.advanceFrame();
                Entity.targetMarker.sprite.draw( graphics, 119 + (i-11) * 5, 104, false, false, Entity.targetMarker.frameData, 0 );
            }
            else if (i  == highlightedIndex && level == 105) {
                Entity.overlayMarker.setAnimation( 21, false );
                Entity.overlayMarker.sprite.draw( graphics, 119 + (i-11) * 5, 104, false, false, Entity.overlayMarker.frameData, 0 );
            }
            else {
                // Substitutes take their slot from record i of squadData instead of from
                // Battle.sides.
                byte slot = squadData[0 + i * 8 + 7];
                if (slot  == 3) animation =  18;
                else if (slot  == 2) animation =  19;
                else animation =  17;
                Entity.overlayMarker.setAnimation( animation, false );
                Entity.overlayMarker.sprite.draw( graphics, 119 + (i-11) * 5, 104, false, false, Entity.overlayMarker.frameData, 0 );
            }
        }

    }

   /*
    * Plays scripted crowd scenes with the units of both battle sides, and restores and renders
    * recorded battle frames from a ring buffer. drawScreen is meant to be called once per frame. It
    * keeps its progress between calls in the static sceneSteps array and scrollY, so each call moves the
    * chosen scene on by one step and then draws it. loadSnapshot reads one record at replayEnd back
    * into the 23 entities. It then picks a camera, renders the scene, and overlays a marker line
    * during Battle.phase 6. rewindRing moves replayEnd back by one record, so calling it before
    * loadSnapshot replays earlier frames.
    */

   /**
    * Runs one frame of the scripted scene chosen by mode (0 to 5). Unit 0 of each side is switched
    * to sprite 0 during the scene and switched back to sprite 1 at the end. Because of this,
    * anything that draws these units between calls still sees sprite 1.
    */
   private static void drawScreen(int mode) {
      int i;
      for(i = 0; i < 0xb; ++i) {
         Entity leftUnit = Battle.leftSide.units[i];
         Battle.rightSide.units[i].looping = true;
         leftUnit.looping = true;
      }

      Battle.leftSide.units[0].sprite = Sprite.sprites[0];
      Battle.rightSide.units[0].sprite = Sprite.sprites[0];
      // Drawing is limited to the 176 by 208 area before any unit is drawn.
      graphics.setClip(0, 0, 176, 208);
      graphics.clipRect(0, 0, 176, 208);
      byte count = 0;
      switch(mode) {
      case 0:
         count = 11;
         // Modes 0 and 1 place the units only once, while sceneSteps[0] is still 0. They lay out a row
         // at x 10, 25, up to 160, with y jittered within 105 to 115.
         if(sceneSteps[0] == 0) {
            for(i = 0; i < count; ++i) {
               Battle.leftSide.units[i].flipX = randomRange(0, 1) == 1;
               Battle.leftSide.units[i].setAnimation(Soldier.ANIM_STAND + randomRange(0, 1), false);
               Battle.leftSide.units[i].screenX = 10 + i * 15;
               Battle.leftSide.units[i].screenY = 110 + randomRange(-5, 5);
            }

            sceneSteps[0] = 1;
         }
         break;
      case 1:
         count = 11;
         if(sceneSteps[0] == 0) {
            for(i = 0; i < count; ++i) {
               Battle.leftSide.units[i].flipX = randomRange(0, 1) == 1;
               Battle.leftSide.units[i].setAnimation(Soldier.ANIM_SAD + randomRange(0, 1), false);
               Battle.leftSide.units[i].screenX = 10 + i * 15;
               Battle.leftSide.units[i].screenY = 110 + randomRange(-5, 5);
            }

            sceneSteps[0] = 1;
         }
         break;
      case 2:
         count = 11;
         // Mode 2 spawns the units off the right edge, 30 pixels apart plus up to 15 of jitter. It
         // also picks one unit, sceneSteps[11] in the range 0 to 10, to act on its own.
         if(sceneSteps[1] == 0) {
            for(i = 0; i < count; ++i) {
               Battle.leftSide.units[i].setAnimation(Soldier.ANIM_WALK, true);
               Battle.leftSide.units[i].frameIndex += randomRange(0, 6);
               Battle.leftSide.units[i].flipX = true;
               Battle.leftSide.units[i].screenX = 176 + 30 * (i + 1);
               Battle.leftSide.units[i].screenX += randomRange(0, 15);
               Battle.leftSide.units[i].screenY = 110 + randomRange(-5, 5);
            }

            sceneSteps[1] = 1;
            sceneSteps[11] = randomRange(0, 10);
         } else {
            for(i = 0; i < count; ++i) {
               if(i != sceneSteps[11]) {
                  Battle.leftSide.units[i].screenX -= 4;
               } else {
                  // For the picked unit, sceneSteps[0] is a three-step script: walk until x drops
                  // below 88, play animation 115 until it ends, then run off at 6 pixels per frame
                  // while the others walk at 4.
                  switch(sceneSteps[0]) {
                  case 0:
                     Battle.leftSide.units[i].screenX -= 4;
                     if(Battle.leftSide.units[i].screenX < 88) {
                        sceneSteps[0] = 1;
                     }
                     break;
                  case 1:
                     Battle.leftSide.units[i].setAnimation(Soldier.ANIM_KICK, false);
                     if(Battle.leftSide.units[i].animEnded) {
                        sceneSteps[0] = 2;
                     }
                     break;
                  case 2:
                     Battle.leftSide.units[i].setAnimation(89, false);
                     Battle.leftSide.units[i].screenX -= 6;
                  }
               }

               // The scene respawns only when both the last unit and the picked unit are past x
               // -10. This way a slow picked unit is not cut off.
               if(Battle.leftSide.units[10].screenX < -10 && Battle.leftSide.units[sceneSteps[11]].screenX < -10) {
                  sceneSteps[1] = 0;
                  sceneSteps[0] = 0;
               }
            }
         }
         break;
      case 3:
         count = 11;
         // Mode 3 stage 0 sets up a wedge. Even units step upward and odd units downward, by steps
         // that shrink by 6 and 8. For example, y runs 90, 130, 76, 142, 68, 146 for units 0 to 5.
         if(sceneSteps[11] == 0) {
            int stepUp = 20;
            int stepDown = 20;
            int offsetUp = 0;
            int offsetDown = 0;

            for(int k = 0; k < count; ++k) {
               Battle.leftSide.units[k].flipX = true;
               if((k & 1) == 0) {
                  offsetUp += stepUp;
                  Battle.leftSide.units[k].screenY = 110 - offsetUp;
                  stepUp -= 6;
               } else {
                  offsetDown += stepDown;
                  Battle.leftSide.units[k].screenY = 110 + offsetDown;
                  stepDown -= 8;
               }

               Battle.leftSide.units[k].screenX = 176 + 15 * k;
               Battle.leftSide.units[k].setAnimation(Soldier.ANIM_WALK, true);
               Battle.leftSide.units[k].frameIndex += randomRange(0, 6);
            }

            sceneSteps[11] = 1;
            // The scrolling text below starts at y 180, under the 150 to 185 clip band, and climbs
            // into view.
            scrollY = 180;
            break;
         } else {
            if(sceneSteps[11] == 1) {
               for(i = 0; i < count; ++i) {
                  // Each unit's own sceneSteps entry drives it. At 0 it walks in until x drops below
                  // 15 plus 15 times its index. From 1 to 11 it counts finished animations. At 12
                  // it walks off.
                  if(sceneSteps[i] == 0) {
                     Battle.leftSide.units[i].screenX -= 4;
                     if(Battle.leftSide.units[i].screenX < 15 + 15 * i) {
                        sceneSteps[i] = 1;
                     }
                  } else if(sceneSteps[i] >= 1 && sceneSteps[i] < 12) {
                     byte anim;
                     if((i & 1) == 0) {
                        anim = Soldier.ANIM_PASS;
                     } else {
                        anim = Soldier.ANIM_KICK;
                     }

                     Battle.leftSide.units[i].setAnimation(anim, false);
                     Battle.leftSide.units[i].flipX = i < 5;
                     if(Battle.leftSide.units[i].animEnded) {
                        Battle.leftSide.units[i].animEnded = false;
                        ++sceneSteps[i];
                     }

                     // Each check draws a fresh random limit between 9 and 11, so the number of
                     // repeats varies from unit to unit.
                     if(sceneSteps[i] > randomRange(9, 0xb)) {
                        sceneSteps[i] = 12;
                     }
                  } else {
                     Battle.leftSide.units[i].setAnimation(Soldier.ANIM_WALK, false);
                     Battle.leftSide.units[i].flipX = true;
                     Battle.leftSide.units[i].screenX -= 4;
                  }

                  // Reaching stage 2 also clears sceneSteps[10]. The team parade then starts reading
                  // cellOrder from index 0.
                  if(Battle.leftSide.units[9].screenX < -40) {
                     sceneSteps[11] = 2;

                     for(int j = 0; j < 11; ++j) {
                        sceneSteps[j] = 0;
                     }
                  }
               }

               break;
            } else if(sceneSteps[11] == 2) {
               byte homeTeam;
               // A -1 in cellOrder skips straight to the finale stage, without drawing anything
               // this frame.
               if((homeTeam = cellOrder[sceneSteps[10]]) == -1) {
                  sceneSteps[11] = 4;
                  Battle.leftSide.units[0].sprite = Sprite.sprites[1];
                  Battle.rightSide.units[0].sprite = Sprite.sprites[1];
                  return;
               } else {
                  count = 22;

                  for(i = 0; i < count; ++i) {
                     Battle.sides[i / 11].units[i % 11].setAnimation(Soldier.ANIM_WALK, true);
                     Battle.sides[i / 11].units[i % 11].frameIndex += randomRange(0, 6);
                     Battle.sides[i / 11].units[i % 11].flipX = true;
                     // The 22 units of both sides queue far to the right, 40 pixels apart. For
                     // example, unit 21 starts at x 1056.
                     Battle.sides[i / 11].units[i % 11].screenX = 176 + 40 * (i + 1);
                     Battle.sides[i / 11].units[i % 11].screenY = 110 + randomRange(-25, 25);
                     Battle.sides[i / 11].units[i % 11].frameState = 0;
                     // Bit 4 marks a unit that will stop and perform mid-screen. A unit is marked
                     // only when randomRange(0, 4) returns less than 1.
                     if(randomRange(0, 4) < 1) {
                        Battle.sides[i / 11].units[i % 11].frameState |= 1 << 4;
                     }
                  }

                  loadTeam(0, homeTeam, 0);
                  loadTeam(1, cellOrder[sceneSteps[10] + 1], 0);
                  // sceneSteps[10] holds the last index read; each side that clears loads the next one.
                  ++sceneSteps[10];
                  ++sceneSteps[11];
                  break;
               }
            } else if(sceneSteps[11] == 3) {
               count = 22;

               for(i = 0; i < 2; ++i) {
                  boolean allGone = true;

                  for(int j = 0; j < 11; ++j) {
                     // low nibble is the unit's step, the bits above it hold the animation to play
                     switch(Battle.sides[i].units[j].frameState & 15) {
                     case 0:
                        Battle.sides[i].units[j].screenX -= 4;
                        // A marked unit stops at a random x between 20 and 176. Its step becomes
                        // 1, and its high bits are replaced with animation 185 plus up to 4.
                        if((Battle.sides[i].units[j].frameState & 0xfff0) != 0 && Battle.sides[i].units[j].screenX < 20 + randomRange(0, 156)) {
                           ++Battle.sides[i].units[j].frameState;
                           Battle.sides[i].units[j].frameState &= 15;
                           Battle.sides[i].units[j].frameState |= (Soldier.ANIM_CHEER + randomRange(0, 4)) << 4;
                        }
                        break;
                     case 1:
                        Battle.sides[i].units[j].setAnimation(Battle.sides[i].units[j].frameState >> 4, false);
                        ++Battle.sides[i].units[j].frameState;
                        break;
                     case 2:
                        if(Battle.sides[i].units[j].animEnded) {
                           ++Battle.sides[i].units[j].frameState;
                        }
                        break;
                     case 3:
                        Battle.sides[i].units[j].setAnimation(89, false);
                        Battle.sides[i].units[j].screenX -= 6;
                     }

                     if(Battle.sides[i].units[j].screenX > -10) {
                        allGone = false;
                     }
                  }

                  // When every unit of this side is past x -10, the side loads the next team from
                  // cellOrder. It then queues again from x 416 onward.
                  if(allGone) {
                     ++sceneSteps[10];
                     loadTeam(i, cellOrder[sceneSteps[10]], 0);

                     for(int j = 0; j < 11; ++j) {
                        Battle.sides[i].units[j].setAnimation(Soldier.ANIM_WALK, true);
                        Battle.sides[i].units[j].frameIndex += randomRange(0, 6);
                        Battle.sides[i].units[j].flipX = true;
                        Battle.sides[i].units[j].screenX = 376 + 40 * (j + 1);
                        Battle.sides[i].units[j].screenY = 110 + randomRange(-25, 25);
                        Battle.sides[i].units[j].frameState = 0;
                        if(randomRange(0, 4) < 1) {
                           Battle.sides[i].units[j].frameState |= 1 << 4;
                        }
                     }

                     // The parade ends after index 31, or after index 15 when variant is odd.
                     // sceneSteps[0] is cleared because the finale reuses it as its step.
                     if(sceneSteps[10] == 31 - variant % 2 * 16) {
                        sceneSteps[0] = 0;
                        ++sceneSteps[11];
                        Battle.leftSide.units[0].sprite = Sprite.sprites[1];
                        Battle.rightSide.units[0].sprite = Sprite.sprites[1];
                        return;
                     }
                  }
               }

               break;
            } else {
               // The finale uses units 1 to 5. Unit 1 walks to the centre, plays animation 147 and
               // runs off, and units 2 to 5 follow once sceneSteps[0] reaches 3.
               count = 6;
               if(sceneSteps[0] == 0) {
                  for(i = 1; i < count; ++i) {
                     Battle.leftSide.units[i].screenX = 186 + i * 8;
                  }

                  sceneSteps[0] = 1;
               } else if(sceneSteps[0] == 1) {
                  Battle.leftSide.units[1].setAnimation(Soldier.ANIM_WALK, false);
                  Battle.leftSide.units[1].screenX -= 4;
                  if(Battle.leftSide.units[1].screenX < 88) {
                     sceneSteps[0] = 2;
                  }
               } else if(sceneSteps[0] == 2) {
                  Battle.leftSide.units[1].setAnimation(Soldier.ANIM_SLIDE, false);
                  if(Battle.leftSide.units[1].animEnded) {
                     ++sceneSteps[0];
                     Battle.leftSide.units[1].animEnded = false;
                  }
               } else {
                  Battle.leftSide.units[1].setAnimation(89, false);
                  Battle.leftSide.units[1].screenX -= 5;
               }

               if(sceneSteps[0] >= 3) {
                  for(i = 2; i < count; ++i) {
                     Battle.leftSide.units[i].setAnimation(89, false);
                     Battle.leftSide.units[i].screenX -= 5;
                  }
               }

               // After unit 5 has left the screen, the scene calls addHistoryEntry and switches to
               // screen 125.
               if(Battle.leftSide.units[5].screenX < -10) {
                  addHistoryEntry();
                  enterMenu(125);
                  sceneSteps[0] = 0;
               }

               break;
            }
         }
      case 4:
      case 5:
         count = 11;
         if(sceneSteps[0] == 0) {
            for(i = 0; i < count; ++i) {
               Battle.leftSide.units[i].flipX = randomRange(0, 1) == 1;
               int pick;
               if((pick = randomRange(0, 2)) < 2) {
                  Battle.leftSide.units[i].setAnimation(Soldier.ANIM_STAND + pick, false);
               } else {
                  Battle.leftSide.units[i].setAnimation(154, false);
               }

               if(i < 8) {
                  Battle.leftSide.units[i].screenX = 25 + i * 15;
                  Battle.leftSide.units[i].screenY = 130 + randomRange(-5, 5);
               } else {
                  // Units 8 to 10 form a short second row at x 65, 85 and 105.
                  Battle.leftSide.units[i].screenX = 85 + 20 * (i - 9);
                  Battle.leftSide.units[i].screenY = 150 + randomRange(-5, 5);
               }

               // Two frame advances at placement keep the units out of step with the ones drawn
               // this frame.
               Battle.leftSide.units[i].advanceFrame();
               Battle.leftSide.units[i].advanceFrame();
            }

            sceneSteps[0] = 1;
         }
      }

      // The palette argument is 2 for each side's unit 0. Otherwise it is 0, or the side index in
      // the parade. The finale uses 4 for unit 1 and 3 for the rest, and mode 5 uses 0 for
      // everyone.
      if(mode == 3) {
         if(sceneSteps[11] < 2) {
            for(i = 0; i < count; ++i) {
               Battle.leftSide.units[i].advanceFrame();
               Battle.leftSide.units[i].sprite.draw(graphics, Battle.leftSide.units[i].screenX, Battle.leftSide.units[i].screenY, Battle.leftSide.units[i].flipX, Battle.leftSide.units[i].flipY, Battle.leftSide.units[i].frameData, i == 0?2:0);
            }
         } else if(sceneSteps[11] < 4) {
            for(i = 0; i < count; ++i) {
               int team = i / 11;
               Battle.sides[i / 11].units[i % 11].advanceFrame();
               Battle.sides[i / 11].units[i % 11].sprite.draw(graphics, Battle.sides[i / 11].units[i % 11].screenX, Battle.sides[i / 11].units[i % 11].screenY, Battle.sides[i / 11].units[i % 11].flipX, Battle.sides[i / 11].units[i % 11].flipY, Battle.sides[i / 11].units[i % 11].frameData, i % 11 == 0?2:team);
            }
         } else {
            for(i = 1; i < count; ++i) {
               int palette = i == 1?4:3;
               Battle.leftSide.units[i].advanceFrame();
               Battle.leftSide.units[i].sprite.draw(graphics, Battle.leftSide.units[i].screenX, Battle.leftSide.units[i].screenY, Battle.leftSide.units[i].flipX, Battle.leftSide.units[i].flipY, Battle.leftSide.units[i].frameData, palette);
            }
         }
      } else {
         for(i = 0; i < count; ++i) {
            Battle.leftSide.units[i].advanceFrame();
            Battle.leftSide.units[i].sprite.draw(graphics, Battle.leftSide.units[i].screenX, Battle.leftSide.units[i].screenY, Battle.leftSide.units[i].flipX, Battle.leftSide.units[i].flipY, Battle.leftSide.units[i].frameData, i == 0 && mode != 5?2:0);
         }
      }

      if(mode == 3) {
         graphics.setFont(defaultFont);
         graphics.setClip(0, 150, 176, 35);
         graphics.clipRect(0, 150, 176, 35);
         graphics.setColor(16777215);
         int lineCount = drawTextLines(texts[191], 88, scrollY, 18, 0, 17);
         // The text block climbs one pixel per frame until its bottom edge reaches y 140. For
         // example, with 5 lines of 18 pixels it stops at scrollY 50. After that, texts[189] is
         // shown at y 160.
         if(scrollY + 18 * lineCount > 140) {
            --scrollY;
         } else {
            graphics.drawString(texts[189], 88, 160, 17);
         }
      }

      Battle.leftSide.units[0].sprite = Sprite.sprites[1];
      Battle.rightSide.units[0].sprite = Sprite.sprites[1];
   }

   // Steps the playback position back by one record in the ring buffer.
   private static void rewindRing() {
      // Assumes replayFrameSize is already set. For example, with replayEnd at 40 and replayFrameSize 92,
      // the result is -52 plus 7361, which is 7309.
      replayEnd -= replayFrameSize;
      if(replayEnd < 0) {
         replayEnd += 7361;
      }

   }

   /**
    * Restores all 23 entities from the record at replayEnd and renders that frame. It never
    * moves replayEnd, so it is called after rewindRing to step backwards through the buffer.
    */
   private static void loadSnapshot() {
      replayFrameSize = 92;
      int i;
      // When the record runs past the end of the buffer, it is copied in two parts. The tail from
      // replayEnd comes first, then the rest from index 0.
      if(replayEnd + replayFrameSize < 7361) {
         System.arraycopy(replayBuffer, replayEnd, replayFrame, 0, replayFrameSize);
      } else {
         i = 7361 - replayEnd;
         System.arraycopy(replayBuffer, replayEnd, replayFrame, 0, i);
         System.arraycopy(replayBuffer, 0, replayFrame, i, replayFrameSize - i);
      }

      // four ints per unit: x, y, z and a packed word with animation, frame and flags
      for(i = 0; i < 23; ++i) {
         Entity unit;
         if(i < 11) {
            unit = Battle.leftSide.units[i];
         } else if(i < 22) {
            unit = Battle.rightSide.units[i - 11];
         } else {
            unit = Entity.player;
         }

         unit.posX = replayFrame[i * 4 + 0];
         unit.posY = replayFrame[i * 4 + 1];
         unit.posZ = replayFrame[i * 4 + 2];
         unit.animId = replayFrame[i * 4 + 3] & 0xffff;
         // Bits 16 to 23 hold the frame, bit 29 the horizontal flip, and bit 30 picks sprite 1
         // over sprite 0.
         unit.frameIndex = replayFrame[i * 4 + 3] >> 16 & 255;
         unit.flipX = (replayFrame[i * 4 + 3] >> 29 & 1) == 1;
         // Entity.player keeps its current sprite; only the 22 units have their sprite chosen by
         // the record.
         if(i != 22) {
            unit.sprite = Sprite.sprites[replayFrame[i * 4 + 3] >> 30 == 1?1:0];
         }

         // frameData is taken from the low ten bits of the first entry of the restored animation's
         // sequence.
         unit.frameData = unit.sprite.frameSequences[unit.animId][0] & 1023;
         if(i == 22) {
            // For the player, bits 27 and 28 carry two flags. They are cleared again at the end of
            // this method, so they only affect this frame's render.
            replayBallHidden = (replayFrame[i * 4 + 3] >> 27 & 1) == 1;
            replayInPlay = (replayFrame[i * 4 + 3] >> 28 & 1) == 1;
         }
      }

      int view;
      // A new camera view is picked except when cameraMode is 4. During Battle.phase 6 the view is
      // fixed at 2; otherwise it is chosen at random, along with a random direction.
      if(cameraMode != 4) {
         if(Battle.phase == 6) {
            view = 2;
         } else {
            view = randomRange(0, 2);
         }

         startOrbitView(view, randomRange(0, 1) > 0);
      }

      updateCamera(false);
      sortEntitiesByDepth();
      drawBackground();
      if(Battle.phase == 6) {
         graphics.setColor(16776960);
         // projectPoint leaves its result in projectedX and projectedY. Each result must therefore
         // be copied out before the next call overwrites it.
         boolean nearVisible = projectPoint(Soldier.offsideLineX >> 8, 336, viewMatrix);
         int nearX = projectedX;
         int nearY = projectedY;
         boolean farVisible = projectPoint(Soldier.offsideLineX >> 8, -336, viewMatrix);
         int farX = projectedX;
         int farY = projectedY;
         // Draws the yellow marker line at the offside line x, from z 336 to z -336, with the
         // visibility of each end passed along.
         drawSegment(graphics, nearX, nearY, nearVisible, farX, farY, farVisible);
      }

      renderFrame();
      replayBallHidden = false;
      replayInPlay = false;
   }

   /*
    * Runs the per-frame logic of every menu, pause and set-piece screen of the game, drawing into the
    * canvas Graphics graphics and reacting to key input. updateScreen switches on level. Each case
    * paints its screen through helper draw calls, reads keys through moveSelection, isKeyTapped and
    * handleMenuInput, and leaves by calling enterMenu or setScreenState. All state is static and
    * shared across screens: selectedIndex is the cursor of the active screen, canvasReady asks for a
    * one-time repaint of static parts, and tick counts frames for blinking and first-frame actions.
    * Match-facing screens start set pieces through Battle and read positions from Entity.player.
    */

    /**
     * One frame of whichever screen level names. Callers must have set graphics before this runs,
     * and a case that changes screen usually breaks at once, so the new screen first runs on the
     * next call. tick is incremented only after the switch, so every case reads the count from
     * before this frame.
     */
    private static void updateScreen() {
        switch (level) {
            // Pause menu shown over a running match.
            case 3:
                {
                    // The short form applies for keyState 2, 5 or 6, or when Battle.phase is 9 and
                    // isStageComplete() holds. It hides the entries texts[74] and texts[75].
                    int shortMenu = keyState != 2 && keyState != 5 && keyState != 6
                            && (Battle.phase != 9 || !isStageComplete()) ? 0 : 1;
                    int debug = cheatEnabled ? 1 : 0;
                    int itemCount;
                    // Full menu: 7 rows, or 9 with cheatEnabled. Short menu: 5 rows, or 7 with
                    // cheatEnabled.
                    if (debug != 0) {
                        itemCount = shortMenu != 0 ? 7 : 9;
                    } else {
                        itemCount = shortMenu != 0 ? 5 : 7;
                    }
                    // On the first frame after a redraw request, the match is paused and sounds
                    // stopped before the captured screen, text lines and menu box are drawn. Later
                    // frames repaint only the header and title bar.
                    if (canvasReady) {
                        pauseMatch();
                        releaseSounds();
                        captureScreen();
                        updateHeaderText(true, true);
                        drawMenuBox(30, 50, 116, itemCount, 22, 72, false);
                        for (int row = 0; row < itemCount; row++) {
                            // In the short menu, every row from 1 on skips two labels. For
                            // example, short row 1 shows texts[76] and short row 4 shows
                            // texts[79], the same labels as full rows 3 and 6.
                            String label = texts[73 + row];
                            if (shortMenu != 0 && row >= 1) {
                                label = texts[73 + row + 2];
                            }
                            // With cheatEnabled, the two rows after the normal ones get fixed
                            // English labels instead of texts entries.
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
                            // below menuBaseY and sit 15 pixels apart.
                            drawText(graphics, label, 44, menuBaseY + row * MENU_ITEM_HEIGHT + 3, 1, 0, row == selectedIndex ? 2 : 0);
                        }
                        canvasReady = false;
                    }
                    paintScrollingHeader();
                    paintTitleBar(texts[145], false, true);
                    // itemCount bounds the cursor, so the debug branches below cannot be reached
                    // unless cheatEnabled raised the count.
                    moveSelection(itemCount);
                    // Key code 8448 confirms the highlighted row.
                    if (isKeyTapped(8448)) {
                        // Row 0 resumes play and clears matchPaused, so the front-end screens draw
                        // their own background again afterwards.
                        if (selectedIndex == 0) {
                            setScreenState(4);
                            matchPaused = false;
                            break;
                        }
                        // Rows 1 and 2 of the full menu open screens 105 and 107, and the short
                        // menu lacks them. Each later comparison uses the full index or that index
                        // minus 2. For example, selectedIndex 1 in the short menu and
                        // selectedIndex 3 in the full menu both reach screen 54.
                        if (shortMenu != 0 || selectedIndex != 1) {
                            if (shortMenu != 0 || selectedIndex != 2) {
                                if (selectedIndex == (shortMenu != 0 ? 1 : 3)) {
                                    setScreenState(2);
                                    enterMenu(54);
                                    break;
                                }
                                if (selectedIndex == (shortMenu != 0 ? 2 : 4)) {
                                    setScreenState(2);
                                    enterMenu(120);
                                    break;
                                }
                                // Both rows lead to the confirm screen 124 and differ only in
                                // quitAction, which there picks the title and which action is
                                // run.
                                if (selectedIndex == (shortMenu != 0 ? 3 : 5)) {
                                    quitAction = 0;
                                    enterMenu(124);
                                    break;
                                }
                                if (selectedIndex == (shortMenu != 0 ? 4 : 6)) {
                                    quitAction = 1;
                                    enterMenu(124);
                                    break;
                                }
                                // These two positions exist only with cheatEnabled, because
                                // moveSelection never moves the cursor past itemCount - 1.
                                if (selectedIndex == (shortMenu != 0 ? 5 : 7)) {
                                    enterMenu(6);
                                    break;
                                }
                                if (selectedIndex == (shortMenu != 0 ? 6 : 8)) {
                                    enterMenu(201);
                                }
                                break;
                            }
                            setScreenState(2);
                            enterMenu(107);
                            break;
                        }
                        setScreenState(2);
                        enterMenu(105);
                    }
                    break;
                }
            // Set-piece menu, drawn with plain drawString on a cleared 176 by 208 area, 14 pixels
            // per row, with the cursor row in its own colour.
            case 6:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);
                    String[] options = {"CORNER KICK", "GOAL KICK", "THROWIN", "FREE KICK", "PENALTY KICK", "HALF_MATCH",
                            "END_MATCH", "PENALTY MODE"};
                    for (int item = 0; item < options.length; item++) {
                        if (item == selectedIndex) {
                            graphics.setColor(16777215);
                        } else {
                            graphics.setColor(13027530);
                        }
                        graphics.drawString(options[item], 10, 10 + item * 14, 0);
                    }
                    moveSelection(options.length);
                    // Key code 256 confirms. Before acting, streaker control is dropped, and if a
                    // sound player exists, playback is stopped, closed and released.
                    if (isKeyTapped(256)) {
                        Battle.streakerControl = false;
                        if (midiPlayer != null) {
                            releaseSounds();
                        }
                        // The first five options open the side pickers, screens 7 to 11, and reset
                        // selectedIndex so each picker starts on its first row.
                        if (selectedIndex == 0) {
                            enterMenu(7);
                            selectedIndex = 0;
                            break;
                        }
                        if (selectedIndex == 1) {
                            enterMenu(8);
                            selectedIndex = 0;
                            break;
                        }
                        if (selectedIndex == 2) {
                            enterMenu(9);
                            selectedIndex = 0;
                            break;
                        }
                        if (selectedIndex == 3) {
                            enterMenu(10);
                            selectedIndex = 0;
                            break;
                        }
                        if (selectedIndex == 4) {
                            enterMenu(11);
                            selectedIndex = 0;
                            break;
                        }
                        // Half match and end match set matchPeriod to 1 and 2 and start set piece 9
                        // for the current attacking side at the player's position.
                        if (selectedIndex == 5) {
                            selectedIndex = 0;
                            setScreenState(4);
                            matchPeriod = 1;
                            Battle.startSetPiece(9, Battle.turnSide, Entity.player.posX, Entity.player.posZ);
                            break;
                        }
                        if (selectedIndex == 6) {
                            selectedIndex = 0;
                            setScreenState(4);
                            matchPeriod = 2;
                            Battle.startSetPiece(9, Battle.turnSide, Entity.player.posX, Entity.player.posZ);
                            break;
                        }
                        // Penalty mode sets matchPeriod to 99, resets the penalty count, gives side
                        // 0 the attack with leftSide facing right and rightSide not, and starts set
                        // piece 8 at the fixed point 107008, 0.
                        if (selectedIndex == 7) {
                            selectedIndex = 0;
                            setScreenState(4);
                            matchPeriod = 99;
                            Battle.roundNumber = 0;
                            Battle.turnSide = 0;
                            Battle.leftSide.facingRight = true;
                            Battle.rightSide.facingRight = false;
                            Battle.startSetPiece(8, Battle.turnSide, 107008, 0);
                        }
                    }
                    break;
                }
            // Side picker for set piece 5. The first row gives side 0 and the second side 1.
            case 7:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);
                    String[] options = {"HUMAN", "COMPUTER"};
                    for (int item = 0; item < options.length; item++) {
                        if (item == selectedIndex) {
                            graphics.setColor(16777215);
                        } else {
                            graphics.setColor(13027530);
                        }
                        graphics.drawString(options[item], 10, 10 + item * 14, 0);
                    }
                    moveSelection(2);
                    if (isKeyTapped(256)) {
                        setScreenState(4);
                        int side = selectedIndex == 0 ? 0 : 1;
                        // x is +133632 when the chosen side is the attacking side, and -133632
                        // otherwise. z takes the sign of the player's posZ, with zero counting as
                        // negative. For example, turnSide 0, choosing side 1 and posZ 500
                        // gives x -133632 and z 84480.
                        Battle.startSetPiece(5, side, side == Battle.turnSide ? 133632 : -133632,
                                Entity.player.posZ <= 0 ? -84480 : 84480);
                    }
                    break;
                }
            // Side picker for set piece 4, placed on the z = 0 line.
            case 8:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);
                    String[] options = {"HUMAN", "COMPUTER"};
                    for (int item = 0; item < options.length; item++) {
                        if (item == selectedIndex) {
                            graphics.setColor(16777215);
                        } else {
                            graphics.setColor(13027530);
                        }
                        graphics.drawString(options[item], 10, 10 + item * 14, 0);
                    }
                    moveSelection(2);
                    if (isKeyTapped(256)) {
                        setScreenState(4);
                        int side = selectedIndex == 0 ? 0 : 1;
                        // The sign is reversed from screen 7: the attacking side gets -121088 and
                        // the other side +121088.
                        Battle.startSetPiece(4, side, side == Battle.turnSide ? -121088 : 121088, 0);
                    }
                    break;
                }
            // Side picker for set piece 3. The player's x is kept.
            case 9:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);
                    String[] options = {"HUMAN", "COMPUTER"};
                    for (int item = 0; item < options.length; item++) {
                        if (item == selectedIndex) {
                            graphics.setColor(16777215);
                        } else {
                            graphics.setColor(13027530);
                        }
                        graphics.drawString(options[item], 10, 10 + item * 14, 0);
                    }
                    moveSelection(2);
                    if (isKeyTapped(256)) {
                        setScreenState(4);
                        // z becomes -86016 when the player's posZ is zero or below, and 86016
                        // otherwise.
                        Battle.startSetPiece(3, selectedIndex == 0 ? 0 : 1, Entity.player.posX,
                                Entity.player.posZ <= 0 ? -86016 : 86016);
                    }
                    break;
                }
            // Side picker for set piece 7, started at the player's current position.
            case 10:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);
                    String[] options = {"HUMAN", "COMPUTER"};
                    for (int item = 0; item < options.length; item++) {
                        if (item == selectedIndex) {
                            graphics.setColor(16777215);
                        } else {
                            graphics.setColor(13027530);
                        }
                        graphics.drawString(options[item], 10, 10 + item * 14, 0);
                    }
                    moveSelection(2);
                    if (isKeyTapped(256)) {
                        setScreenState(4);
                        Battle.startSetPiece(7, selectedIndex == 0 ? 0 : 1, Entity.player.posX, Entity.player.posZ);
                    }
                    break;
                }
            // Side picker for set piece 8, with the same 107008 magnitude that penalty mode uses.
            case 11:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);
                    String[] options = {"HUMAN", "COMPUTER"};
                    for (int item = 0; item < options.length; item++) {
                        if (item == selectedIndex) {
                            graphics.setColor(16777215);
                        } else {
                            graphics.setColor(13027530);
                        }
                        graphics.drawString(options[item], 10, 10 + item * 14, 0);
                    }
                    moveSelection(2);
                    if (isKeyTapped(256)) {
                        setScreenState(4);
                        int side = selectedIndex == 0 ? 0 : 1;
                        // The attacking side gets +107008 on the x axis, the other side -107008,
                        // and z is always 0.
                        Battle.startSetPiece(8, side, Battle.turnSide == side ? 107008 : -107008, 0);
                    }
                    break;
                }
            // Waits for input. While no key is down and neither key code 256 nor 8192 was pressed,
            // it shows prompt texts[134] and an "R" marker on 5 of every 10 frames.
            case 50:
                // The replay plays over and over until a key is pressed.
                if (playReplayFrame()) {
                    replayPos = replayStart;
                }
                if (!isAnyKeyDown() && !isKeyTapped(256) && !isKeyTapped(8192)) {
                    showFooter(texts[134]);
                    if (tick % 10 < 5) {
                        drawText(graphics, "R", 5, 8, 0, 0, 1);
                    }
                    break;
                }
                // Any key asks Battle to resume and hands control back to game state 4.
                Battle.resumeRequested = true;
                setScreenState(4);
                break;
            // Starts the replay at the oldest recorded frame and then shows the wait screen 50.
            case 51:
                replayPos = replayStart;
                enterMenu(50);
                break;
            // Three-row dialog. Row 0 uses texts[73], and later rows skip four entries, so rows 1
            // and 2 show texts[78] and texts[79].
            case 52:
                if (canvasReady) {
                    loadSnapshot();
                    drawMenuBox(30, 50, 116, 3, 22, 72, false);
                    for (int row = 0; row < 3; row++) {
                        int textIndex = row;
                        if (row > 0) {
                            textIndex += 4;
                        }
                        drawText(graphics, texts[73 + textIndex], 88, menuBaseY + row * MENU_ITEM_HEIGHT + 3, 1, 1, 0);
                    }
                    canvasReady = false;
                }
                // headerText is set on every frame, so it stays current even when the static
                // part is not repainted.
                headerText = texts[176];
                paintScrollingHeader();
                moveSelection(3);
                if (isKeyTapped(8448)) {
                    // Row 0 returns to the wait screen. Rows 1 and 2 open confirmation screen 53
                    // with quitAction 0 or 1.
                    if (selectedIndex == 0) {
                        enterMenu(50);
                        break;
                    }
                    if (selectedIndex == 1) {
                        enterMenu(53);
                        quitAction = 0;
                        break;
                    }
                    if (selectedIndex == 2) {
                        enterMenu(53);
                        quitAction = 1;
                    }
                }
                break;
            // Yes/no confirmation for the action chosen on screen 52, labelled texts[141] and
            // texts[142].
            case 53:
                if (canvasReady) {
                    loadSnapshot();
                    drawMenuBox(28, 88, 120, 2, 20, 80, false);
                    for (int row = 0; row < 2; row++) {
                        drawText(graphics, texts[141 + row], 88, menuBaseY + row * MENU_ITEM_HEIGHT + 3, 1, 1, 0);
                    }
                    canvasReady = false;
                }
                headerText = texts[176];
                paintScrollingHeader();
                moveSelection(2);
                if (isKeyTapped(8448)) {
                    // Yes with quitAction 0 ends the match through leaveMatch, redraws the replay
                    // frame and header, and sets returnMenu to 101 without changing level here.
                    // Yes with quitAction 1 calls stopLoop. No (row 1) returns to screen 52.
                    if (selectedIndex == 0) {
                        if (quitAction == 0) {
                            leaveMatch();
                            loadSnapshot();
                            paintScrollingHeader();
                            returnMenu = 101;
                            break;
                        }
                        stopLoop();
                        break;
                    }
                    enterMenu(52);
                }
                break;
            // Three-row menu labelled texts[32] to texts[34]. matchPaused decides the two flags passed
            // to updateHeaderText.
            case 54:
                if (canvasReady) {
                    updateHeaderText(!matchPaused, matchPaused);
                    drawMenuBox(28, 88, 120, 3, 20, 80, false);
                    for (int row = 0; row < 3; row++) {
                        drawText(graphics, texts[32 + row], 88, menuBaseY + row * MENU_ITEM_HEIGHT + 3, 1, 1, row == selectedIndex ? 2 : 0);
                    }
                    canvasReady = false;
                }
                paintScrollingHeader();
                paintTitleBar(texts[76], true, false);
                handleMenuInput();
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
                if (tick == 1 && autoTrack) {
                    playTrack(19);
                    if (soundOn) {
                        autoTrack = false;
                    }
                }
                // The static part, including ten list entries through drawItemRows, is drawn
                // while canvasReady is set. The menu background is skipped when a match is in
                // progress.
                if (canvasReady) {
                    updateHeaderText(true, false);
                    if (!matchPaused) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.clipRect(0, 0, 176, 208);
                        drawStarfield();
                    }
                    drawItemRows(graphics, 33, 36, 10, selectedIndex, 19, 22);
                }
                paintScrollingHeader();
                paintTitleBar(texts[0], false, true);
                moveSelection(10);
                handleMenuInput();
                // Runs after handleMenuInput on every frame, so it sees this frame's key handling.
                updateCheatCode();
                break;
            // Match settings.
            case 102:
                {
                    if (canvasReady) {
                        updateHeaderText(true, false);
                        canvasReady = false;
                    }
                    if (!matchPaused) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.clipRect(0, 0, 176, 208);
                        drawStarfield();
                    }
                    paintScrollingHeader();
                    // The third row, the noExtraTime setting, exists only when competition is 0.
                    int itemCount = competitionType == 0 ? 3 : 2;
                    drawMenuBox(8, 74, 160, itemCount, 90, 47, true);
                    for (int item = 0; item < itemCount; item++) {
                        drawText(graphics, texts[36 + item], 19, menuBaseY + item * MENU_ITEM_HEIGHT + 3, 1, 0, selectedIndex == item ? 2 : 0);
                        if (item == selectedIndex) {
                            // The selector is drawn beside the cursor row, in the value column at
                            // x 121.
                            drawArrows(121, menuBaseY + item * MENU_ITEM_HEIGHT, 27, 1);
                        }
                    }
                    // Value column: the match length from durationMinutes, the difficulty label,
                    // and the toggle label for competition 0.
                    drawText(graphics, "" + durationMinutes[timeIndex], 121, menuBaseY + 4, 1, 1, 2);
                    drawText(graphics, texts[43 + difficultyLevel], 121, menuBaseY + MENU_ITEM_HEIGHT + 4, 1, 1, 2);
                    if (competitionType == 0) {
                        drawText(graphics, texts[141 + noExtraTime], 121, menuBaseY + 30 + 4, 1, 1, 2);
                    }
                    paintTitleBar(texts[1], true, true);
                    moveSelection(itemCount);
                    // Key code 64 steps the value at the cursor backward and key code 4 forward.
                    // Each call to wrap is given the number of choices (5 lengths, 3
                    // difficulties), and the toggle simply flips on either key.
                    if (isKeyTapped(64)) {
                        if (selectedIndex == 0) {
                            timeIndex = wrapIndex(--timeIndex, 5);
                        } else if (selectedIndex == 1) {
                            difficultyLevel = wrapIndex(--difficultyLevel, 3);
                        } else if (selectedIndex == 2) {
                            noExtraTime = 1 - noExtraTime;
                        }
                    }
                    if (isKeyTapped(4)) {
                        if (selectedIndex == 0) {
                            timeIndex = wrapIndex(++timeIndex, 5);
                        } else if (selectedIndex == 1) {
                            difficultyLevel = wrapIndex(++difficultyLevel, 3);
                        } else if (selectedIndex == 2) {
                            noExtraTime = 1 - noExtraTime;
                        }
                    }
                    handleMenuInput();
                    break;
                }
            // Team selection. One team panel is shown for competitions 1 and 2, and two for
            // competition 0.
            case 103:
                {
                    if (canvasReady) {
                        updateHeaderText(true, false);
                        canvasReady = false;
                    }
                    if (!matchPaused) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.clipRect(0, 0, 176, 208);
                        drawStarfield();
                    }
                    graphics.setColor(16777215);
                    // Each panel is 34 pixels tall, so the outline is 69 pixels with two panels
                    // and 35 with one. The dark lines on its bottom and right edge sit one pixel
                    // outside it.
                    graphics.drawRect(10, 40, 82, (competitionType == 0 ? 2 : 1) * 34 + 1);
                    graphics.setColor(0);
                    graphics.drawLine(11, 40 + (competitionType == 0 ? 2 : 1) * 34 + 2, 93, 40 + (competitionType == 0 ? 2 : 1) * 34 + 2);
                    graphics.drawLine(93, 41, 93, 40 + (competitionType == 0 ? 2 : 1) * 34 + 1);
                    for (int slot = 0; slot < (competitionType == 0 ? 2 : 1); slot++) {
                        graphics.setColor(6381153);
                        graphics.fillRect(11, 41 + slot * 34, 81, 15);
                        graphics.setColor(8355711);
                        graphics.fillRect(11, 56 + slot * 34, 81, 19);
                    }
                    drawTeamFlag(graphics, matchTeams[0], 19, 43);
                    drawMarker(graphics, matchTeams[0], 19, 43, 0);
                    drawText(graphics, teamNames[0], 36, 45, 1, 0, 0);
                    drawText(graphics, texts[116], 20, 59, 1, 0, 0);
                    drawText(graphics, formationNames[0], 20, 67, 1, 0, 0);
                    if (competitionType == 0) {
                        drawText(graphics, texts[116], 20, 93, 1, 0, 0);
                        // Until a second team is picked, the second panel shows a -1 placeholder
                        // instead of a team.
                        if (pickingSide > 0) {
                            drawTeamFlag(graphics, matchTeams[1], 19, 77);
                            drawText(graphics, teamNames[1], 36, 79, 1, 0, 0);
                            drawText(graphics, formationNames[1], 20, 101, 1, 0, 0);
                        } else {
                            drawTeamFlag(graphics, -1, 19, 77);
                        }
                        drawMarker(graphics, -1, 19, 77, 0);
                    }
                    graphics.setClip(0, 0, 176, 208);
                    graphics.clipRect(0, 0, 176, 208);
                    drawBar(100, 40, 65, 69, 10986151, 0);
                    drawTargetMarker(132, 74, 15, false);
                    // Radii are (5 - rating) * 2 per axis, with ratings 3, 2, 1 and 0 on the four
                    // arms. A second diamond and four split triangles, one per quadrant with signs
                    // giving the direction, are added once the second side is picked.
                    if (competitionType == 0) {
                        drawDiamond(132, 74, (5 - teamRatings[0][3]) * 2, (5 - teamRatings[0][2]) * 2,
                                (5 - teamRatings[0][1]) * 2, (5 - teamRatings[0][0]) * 2, false);
                        if (pickingSide > 0) {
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
                    if (competitionType == 1 || competitionType == 2) {
                        drawDiamond(132, 74, (5 - teamRatings[0][3]) * 2, (5 - teamRatings[0][2]) * 2,
                                (5 - teamRatings[0][1]) * 2, (5 - teamRatings[0][0]) * 2, false);
                    }
                    paintScrollingHeader();
                    paintTitleBar(texts[2], true, true);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.clipRect(0, 0, 176, 208);
                    drawBar(11, 116, 152, 65, 10986151, 1);
                    graphics.setColor(16777215);
                    graphics.drawRect(11, 171, 152, 10);
                    graphics.setColor(8355711);
                    graphics.fillRect(12, 172, 151, 9);
                    // Stats strip for the team under the cursor. For example, selectedIndex 3
                    // prints historyRecords[12], [13] and [14], each followed by its label
                    // texts[169] to texts[171].
                    drawText(graphics, historyRecords[4 * selectedIndex] + " " + texts[169] + " " + historyRecords[4 * selectedIndex + 1] + " "
                            + texts[170] + " " + historyRecords[4 * selectedIndex + 2] + " " + texts[171], 88, 174, 1, 1, 0);
                    // The selector under the grid appears only for competition 0 or variant 2.
                    if (competitionType == 0 || variant == 2) {
                        drawArrows(88, 138, 79, 1);
                    }
                    // The grid is paged by 32. Page 0 draws 32 cells, page 1 draws 16 cells 12
                    // pixels lower, in 8 columns 18 pixels apart and rows 13 pixels apart. For
                    // example, selectedIndex 37 is page 1, cell 5, outlined at x 107 and y 131.
                    int offset = selectedIndex / 32 >= 1 ? 12 : 0;
                    for (int cell = 0; cell < (2 - selectedIndex / 32) * 16; cell++) {
                        drawTeamFlag(graphics, selectedIndex / 32 * 32 + cell, 18 + cell % 8 * 18, 120 + offset + cell / 8 * 13);
                    }
                    graphics.setColor(16777215);
                    // A picked team's outline is drawn only when it is on the page currently
                    // shown.
                    for (int side = 0; side < 2; side++) {
                        if (pickingSide > side && (matchTeams[side] < 32 && selectedIndex < 32
                                || matchTeams[side] >= 32 && selectedIndex >= 32)) {
                            graphics.setClip(0, 0, 176, 208);
                            graphics.clipRect(0, 0, 176, 208);
                            graphics.drawRect(12 + matchTeams[side] % 32 % 8 * 18 + 5,
                                    116 + offset + matchTeams[side] % 32 / 8 * 13 + 3, 14, 11);
                        }
                    }
                    // While picks remain, the cursor outline blinks on 5 of every 10 frames.
                    if (pickingSide < 2 && tick % 10 < 5) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.clipRect(0, 0, 176, 208);
                        graphics.setColor(16776960);
                        graphics.drawRect(12 + selectedIndex % 32 % 8 * 18 + 5, 116 + offset + selectedIndex % 32 / 8 * 13 + 3, 14, 11);
                    }
                    handleMenuInput();
                    break;
                }
            // Kit screen. With competition 0, team ids come straight from matchTeams; otherwise
            // they are looked up in cellOrder.
            case 104:
                {
                    if (canvasReady) {
                        updateHeaderText(true, false);
                        canvasReady = false;
                    }
                    if (!matchPaused) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.clipRect(0, 0, 176, 208);
                        drawStarfield();
                    }
                    drawSeparator(51, 27);
                    if (competitionType == 0) {
                        drawTeamFlag(graphics, matchTeams[0], 8, 60);
                        drawFrame(graphics, matchTeams[0], 8, 60);
                    } else {
                        drawTeamFlag(graphics, cellOrder[matchTeams[0]], 8, 60);
                        drawFrame(graphics, cellOrder[matchTeams[0]], 8, 60);
                    }
                    drawText(graphics, teamNames[0], 25, 63, 1, 0, 0);
                    if (competitionType == 0) {
                        drawTeamFlag(graphics, matchTeams[1], 155, 60);
                        drawFrame(graphics, matchTeams[1], 155, 60);
                    } else {
                        drawTeamFlag(graphics, cellOrder[matchTeams[1]], 155, 60);
                        drawFrame(graphics, cellOrder[matchTeams[1]], 155, 60);
                    }
                    drawText(graphics, teamNames[1], 151, 63, 1, 2, 0);
                    paintScrollingHeader();
                    graphics.setClip(0, 0, 176, 208);
                    graphics.clipRect(0, 0, 176, 208);
                    graphics.setColor(16777215);
                    graphics.drawRect(7, 95, 161, 49);
                    graphics.setColor(10986151);
                    graphics.fillRect(8, 96, 160, 48);
                    graphics.setColor(16752128);
                    graphics.fillRect(8, 144, 160, 12);
                    graphics.setColor(16777215);
                    graphics.drawRect(7, 144, 161, 12);
                    graphics.setColor(15425025);
                    graphics.drawRect(8, 145, 159, 10);
                    graphics.setColor(0);
                    graphics.drawLine(8, 157, 168, 157);
                    graphics.drawLine(169, 96, 169, 157);
                    // The left label uses kitChoice / 2 and the right uses kitChoice % 2, each
                    // offsetting texts[61].
                    drawText(graphics, texts[61 + kitChoice / 2], 60, 148, 1, 1, 2);
                    drawText(graphics, texts[61 + kitChoice % 2], 116, 148, 1, 1, 2);
                    drawArrows(88, 145, 60, 1);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.clipRect(0, 0, 176, 208);
                    // menuFigure's animation advances only on even ticks, so it runs at half
                    // the frame rate. It is then drawn twice with frame-data variants 0 and 1,
                    // under the two labels at x 60 and 116.
                    if (tick % 2 == 0) {
                        Entity.menuFigure.advanceFrame();
                    }
                    Entity.menuFigure.setAnimation(31, false);
                    Entity.menuFigure.sprite.draw(graphics, 60, 133, Entity.menuFigure.flipX, Entity.menuFigure.flipY,
                            Entity.menuFigure.frameData, 0);
                    Entity.menuFigure.sprite.draw(graphics, 116, 133, Entity.menuFigure.flipX, Entity.menuFigure.flipY,
                            Entity.menuFigure.frameData, 1);
                    // Back navigation is offered only for competition 0.
                    paintTitleBar(texts[3], competitionType == 0, true);
                    handleMenuInput();
                    break;
                }
            // Squad screen, drawn with the panel set, a selector and the squad.
            case 105:
                if (canvasReady) {
                    updateHeaderText(!matchPaused, matchPaused);
                    canvasReady = false;
                }
                if (!matchPaused) {
                    graphics.setClip(0, 0, 176, 208);
                    graphics.clipRect(0, 0, 176, 208);
                    drawStarfield();
                }
                paintSquadList();
                drawArrows(40, 104, 70, 0);
                paintSquad();
                paintScrollingHeader();
                paintTitleBar(texts[13], true, false);
                handleMenuInput();
                break;
            // Match statistics with an auto-scrolling list. The menu background is drawn here even
            // when matchPaused is set.
            case 106:
                {
                    if (canvasReady) {
                        updateHeaderText(true, false);
                        canvasReady = false;
                    }
                    graphics.setClip(0, 0, 176, 208);
                    graphics.clipRect(0, 0, 176, 208);
                    drawStarfield();
                    paintScrollingHeader();
                    paintTitleBar(texts[8], false, true);
                    drawSeparator(53, 120);
                    drawText(graphics, competitionType == 0 ? teamShortNames[matchTeams[0]] : teamShortNames[cellOrder[matchTeams[0]]],
                            18, 63, 1, 0, 0);
                    drawText(graphics, competitionType == 0 ? teamShortNames[matchTeams[1]] : teamShortNames[cellOrder[matchTeams[1]]],
                            158, 63, 1, 2, 0);
                    if (competitionType == 0) {
                        drawTeamFlag(graphics, matchTeams[0], 37, 60);
                        drawTeamFlag(graphics, matchTeams[1], 126, 60);
                    } else {
                        drawTeamFlag(graphics, cellOrder[matchTeams[0]], 37, 60);
                        drawTeamFlag(graphics, cellOrder[matchTeams[1]], 126, 60);
                    }
                    // The score is taken from Battle.leftSide and Battle.rightSide.
                    drawText(graphics, "" + Battle.leftSide.score + " : " + Battle.rightSide.score, 88, 60, 0, 1, 1);
                    int rowCount;
                    // There are eight statistic rows, plus one row per goal, minus one when
                    // Battle.hasPenaltyGoal is set. For example, 2 : 1 with no penalty goal gives
                    // 11 rows, with goals in rows 8 to 10. The count is capped at 108, which
                    // matches the 100 rows of goalRecords.
                    if (Battle.leftSide.score + Battle.rightSide.score > 100) {
                        rowCount = 108;
                    } else {
                        rowCount = 8 + Battle.leftSide.score + Battle.rightSide.score - (Battle.hasPenaltyGoal ? 1 : 0);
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
                                drawText(graphics, texts[161 + row], 88, scrollY + row * 14 + 3, 1, 1, 0);
                            }
                            // Row 6 shows each side's row-6 stat as a percentage of its row-7
                            // stat, 0 when that divisor is 0 and at most 100. For example, 3 of 4
                            // gives 75%. The higher side is drawn in style 3.
                            if (row == possessionStat) {
                                int homeRate = teamStats[0][possessionTotalStat] == 0 ? 0
                                        : 100 * teamStats[0][possessionStat] / teamStats[0][possessionTotalStat];
                                int awayRate = teamStats[1][possessionTotalStat] == 0 ? 0
                                        : 100 * teamStats[1][possessionStat] / teamStats[1][possessionTotalStat];
                                int homePercent = homeRate > 100 ? 100 : homeRate;
                                int awayPercent = awayRate > 100 ? 100 : awayRate;
                                drawText(graphics, "" + homePercent + '%', 18, scrollY + row * 14 + 3, 1, 0,
                                        homePercent > awayPercent ? 3 : 0);
                                drawText(graphics, "" + awayPercent + '%', 158, scrollY + row * 14 + 3, 1, 2,
                                        awayPercent > homePercent ? 3 : 0);
                            } else if (row == 7) {
                                int homePercent = teamStats[0][passCompletedStat] == 0 ? 0
                                        : 100 * teamStats[0][passCompletedStat] / teamStats[0][passTotalStat];
                                int awayPercent = teamStats[1][passCompletedStat] == 0 ? 0
                                        : 100 * teamStats[1][passCompletedStat] / teamStats[1][passTotalStat];
                                drawText(graphics, "" + homePercent + '%', 18, scrollY + row * 14 + 3, 1, 0,
                                        homePercent > awayPercent ? 3 : 0);
                                drawText(graphics, "" + awayPercent + '%', 158, scrollY + row * 14 + 3, 1, 2,
                                        awayPercent > homePercent ? 3 : 0);
                            } else if (row > 7) {
                                // goal list: scorer, own goal marker and minute
                                String prefix = "";
                                String entry;
                                // A goal is labelled "OG" when columns 0 and 2 differ. In that
                                // case column 2 picks the name list (0 for home names, otherwise
                                // away squad names); otherwise column 0 picks it.
                                if (goalRecords[row - 8][0] != goalRecords[row - 8][2]) {
                                    String ownGoal = prefix + "OG ";
                                    if (goalRecords[row - 8][2] == 0) {
                                        entry = ownGoal + positionNames[goalRecords[row - 8][1]] + " ";
                                    } else {
                                        entry = ownGoal + cardNames[1][goalRecords[row - 8][1]] + " ";
                                    }
                                } else if (goalRecords[row - 8][0] == 0) {
                                    entry = prefix + positionNames[goalRecords[row - 8][1]] + " ";
                                } else {
                                    entry = prefix + cardNames[1][goalRecords[row - 8][1]] + " ";
                                }
                                String line;
                                // Column 3 equal to -1 prints " P" in place of a minute. Any other
                                // value is printed as the minute with an apostrophe.
                                if (goalRecords[row - 8][3] == -1) {
                                    line = entry + " P";
                                } else if (goalRecords[row - 8][4] < 10) {
                                    line = entry + " " + goalRecords[row - 8][3] + "'";
                                } else {
                                    line = entry + " " + goalRecords[row - 8][3] + "'";
                                }
                                drawText(graphics, "" + line, 88, scrollY + row * 14 + 3, 1, 1, 0);
                            } else {
                                drawText(graphics, "" + teamStats[0][row], 18, scrollY + row * 14 + 3, 1, 0,
                                        teamStats[0][row] > teamStats[1][row] ? 3 : 0);
                                drawText(graphics, "" + teamStats[1][row], 158, scrollY + row * 14 + 3, 1, 2,
                                        teamStats[1][row] > teamStats[0][row] ? 3 : 0);
                            }
                        }
                    }
                    handleMenuInput();
                    break;
                }
            // Tactics screen: a formation preview, a two-row list of formation and tactic, and the
            // attack and defence level bars.
            case 107:
                {
                    if (canvasReady) {
                        updateHeaderText(!matchPaused, matchPaused);
                        canvasReady = false;
                    }
                    if (!matchPaused) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.clipRect(0, 0, 176, 208);
                        drawStarfield();
                    }
                    paintScrollingHeader();
                    paintTitleBar(texts[71], true, false);
                    drawBar(15, 60, 146, 50, 10986151, 1);
                    drawFormation(22, 67);
                    graphics.setColor(0);
                    graphics.drawLine(24, 103, 90, 103);
                    graphics.drawLine(90, 68, 90, 103);
                    // The selector follows the cursor in 15-pixel steps below y 130.
                    drawMenuBox(15, 130, 146, 2, 41, 69, true);
                    drawArrows(90, 130 + MENU_ITEM_HEIGHT * selectedIndex + 2, 38, 1);
                    drawText(graphics, formationNames[0], 91, menuBaseY + 4, 1, 1, 2);
                    drawText(graphics, texts[63 + tacticPreset], 91, menuBaseY + MENU_ITEM_HEIGHT + 4, 1, 1, 2);
                    drawBar(94, 77, 61, 4, 0, 1);
                    graphics.setColor(15425025);
                    graphics.fillRect(95, 78, attackLevel * 6, 3);
                    drawText(graphics, texts[66], 96, 68, 1, 0, 2);
                    drawText(graphics, "" + attackLevel * 10, 156, 68, 1, 2, 2);
                    drawBar(94, 97, 61, 4, 0, 1);
                    graphics.setColor(16752128);
                    graphics.fillRect(95, 98, defenseLevel * 6, 3);
                    drawText(graphics, texts[64], 96, 88, 1, 0, 2);
                    drawText(graphics, "" + defenseLevel * 10, 156, 88, 1, 2, 2);
                    handleMenuInput();
                    break;
                }
            // Four-row menu. Rows 0 to 2 use texts[69] to texts[71], and row 3 reuses the
            // main-menu title texts[0].
            case 108:
                if (canvasReady) {
                    updateHeaderText(true, false);
                    canvasReady = false;
                }
                if (!matchPaused) {
                    graphics.setClip(0, 0, 176, 208);
                    graphics.clipRect(0, 0, 176, 208);
                    drawStarfield();
                }
                paintScrollingHeader();
                paintTitleBar(texts[12], true, true);
                drawMenuBox(28, 88, 120, 4, 20, 80, false);
                for (int row = 0; row < 4; row++) {
                    if (row == 3) {
                        drawText(graphics, texts[0], 44, menuBaseY + row * MENU_ITEM_HEIGHT + 3, 1, 0, row == selectedIndex ? 2 : 0);
                    } else {
                        drawText(graphics, texts[69 + row], 44, menuBaseY + row * MENU_ITEM_HEIGHT + 3, 1, 0, row == selectedIndex ? 2 : 0);
                    }
                }
                handleMenuInput();
                break;
            // Squad view like screen 105, without the selector.
            case 109:
                if (canvasReady) {
                    updateHeaderText(true, false);
                    canvasReady = false;
                }
                if (!matchPaused) {
                    graphics.setClip(0, 0, 176, 208);
                    graphics.clipRect(0, 0, 176, 208);
                    drawStarfield();
                }
                paintSquadList();
                paintSquad();
                paintScrollingHeader();
                paintTitleBar(texts[11], true, true);
                handleMenuInput();
                break;
            // Tournament status. Selection 0 shows texts[154 + (competitionType - 1) * 2] and
            // texts[158]. Otherwise, round 0 shows a single line, and later rounds show the team,
            // player name, difficulty and round.
            case 110:
                if (canvasReady) {
                    updateHeaderText(true, false);
                    canvasReady = false;
                }
                if (!matchPaused) {
                    graphics.setClip(0, 0, 176, 208);
                    graphics.clipRect(0, 0, 176, 208);
                    drawStarfield();
                }
                drawSeparator(115, 56);
                if (selectedIndex == 0) {
                    drawText(graphics, texts[154 + (competitionType - 1) * 2], 88, 127, 1, 1, 0);
                    drawText(graphics, texts[158], 88, 144, 1, 1, 0);
                } else if (competitionRound == 0) {
                    drawText(graphics, texts[155 + (competitionType - 1) * 2], 88, 135, 1, 1, 0);
                } else {
                    drawTeamFlag(graphics, cellOrder[matchTeams[0]], 40, 120);
                    // loadTeam fills teamNames[0], which is drawn next, so it must run before
                    // that line.
                    loadTeam(0, cellOrder[matchTeams[0]], 0);
                    drawText(graphics, teamNames[0], 60, 124, 1, 0, 0);
                    drawText(graphics, texts[5] + ": " + inputText, 40, 135, 1, 0, 0);
                    drawText(graphics, texts[37] + ": " + texts[43 + difficultyLevel], 40, 146, 1, 0, 0);
                    // In competition 1, variant % 2 is subtracted from rounds 3 and later and
                    // from the total. For example, variant 1 and competitionRound 4 print "3 of 6".
                    // Otherwise the total is 31, or 15 when variant is odd.
                    if (competitionType == 1) {
                        drawText(graphics, texts[160] + "  " + (competitionRound - (competitionRound < 3 ? 0 : variant % 2)) + " of "
                                + (7 - variant % 2), 40, 157, 1, 0, 0);
                    } else {
                        drawText(graphics, texts[160] + "  " + competitionRound + " of " + (31 - variant % 2 * 16), 40, 157,
                                1, 0, 0);
                    }
                }
                paintScrollingHeader();
                paintTitleBar(texts[81], true, true);
                // This two-entry list is drawn on every frame, after the dynamic text.
                drawItemRows(graphics, 30, 67, 2, selectedIndex, 80, 45);
                handleMenuInput();
                break;
            // These screens do all their work in handleMenuInput.
            case 111:
            case 122:
                handleMenuInput();
                break;
            case 112:
                drawIntro();
                handleMenuInput();
                break;
            // On tick 1, track 19 is played for the final round 7 of competition 1 or any non-zero
            // round of competition 2.
            case 113:
                if (tick == 1 && (competitionRound == 7 && competitionType == 1 || competitionType == 2 && competitionRound != 0)) {
                    playTrack(19);
                }
                // Competition 1 shows a ceremony at round 7, an intro message at round 0 and
                // texts[35] otherwise. Other competitions show the intro at round 0 and the
                // ceremony otherwise.
                if (competitionType == 1) {
                    if (competitionRound == 7) {
                        paintCeremonyTab();
                    } else if (competitionRound == 0) {
                        drawMessage(texts[148 + variant], texts[21]);
                    } else {
                        drawMessage(texts[35], null);
                    }
                } else if (competitionRound == 0) {
                    drawMessage(texts[148 + variant], texts[22]);
                } else {
                    paintCeremonyTab();
                }
                handleMenuInput();
                break;
            // Competition progress. The ranking table shows the group rounds before round 3 and
            // every round of competition 2 (the league); the cup's knockout rounds show the bracket.
            case 114:
                if (canvasReady) {
                    updateHeaderText(true, false);
                    canvasReady = false;
                }
                if (!matchPaused) {
                    graphics.setClip(0, 0, 176, 208);
                    graphics.clipRect(0, 0, 176, 208);
                    drawStarfield();
                }
                paintScrollingHeader();
                paintTitleBar(texts[6 + competitionType - 1], true, true);
                if (competitionRound < 3 || competitionType == 2) {
                    drawRankingTable();
                } else {
                    drawBracket();
                }
                handleMenuInput();
                break;
            // Round results with a fixed title texts[10].
            case 115:
                if (canvasReady) {
                    updateHeaderText(true, false);
                    canvasReady = false;
                }
                if (!matchPaused) {
                    graphics.setClip(0, 0, 176, 208);
                    graphics.clipRect(0, 0, 176, 208);
                    drawStarfield();
                }
                paintScrollingHeader();
                paintTitleBar(texts[10], false, true);
                paintFixtures();
                handleMenuInput();
                break;
            // The next fixtures, titled by competition through texts[6 + competitionType - 1].
            case 116:
                if (canvasReady) {
                    updateHeaderText(true, false);
                    canvasReady = false;
                }
                if (!matchPaused) {
                    graphics.setClip(0, 0, 176, 208);
                    graphics.clipRect(0, 0, 176, 208);
                    drawStarfield();
                }
                paintScrollingHeader();
                paintTitleBar(texts[6 + competitionType - 1], false, true);
                paintFixtures();
                handleMenuInput();
                break;
            // Name entry. Unlike its neighbours it has no handleMenuInput call, leaving input to
            // paintNameEntry.
            case 117:
                if (canvasReady) {
                    updateHeaderText(true, false);
                    canvasReady = false;
                }
                if (!matchPaused) {
                    graphics.setClip(0, 0, 176, 208);
                    graphics.clipRect(0, 0, 176, 208);
                    drawStarfield();
                }
                paintScrollingHeader();
                paintTitleBar(texts[5], true, true);
                paintNameEntry();
                break;
            case 118:
                paintTeamMenu();
                break;
            // Information page showing texts[191].
            case 119:
                if (canvasReady) {
                    updateHeaderText(true, false);
                    canvasReady = false;
                }
                if (!matchPaused) {
                    graphics.setClip(0, 0, 176, 208);
                    graphics.clipRect(0, 0, 176, 208);
                    drawStarfield();
                }
                paintScrollingHeader();
                paintTitleBar(texts[27], true, false);
                showMessage(texts[191], 27);
                handleMenuInput();
                break;
            // Options. During a match only sound and texts[30] are offered; from the front end
            // there are five rows: sound, match length, difficulty, texts[30] and texts[31].
            case 120:
                {
                    if (canvasReady) {
                        updateHeaderText(!matchPaused, matchPaused);
                        canvasReady = false;
                    }
                    if (!matchPaused) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.clipRect(0, 0, 176, 208);
                        drawStarfield();
                    }
                    paintScrollingHeader();
                    paintTitleBar(texts[25], true, false);
                    int itemCount = matchPaused ? 2 : 5;
                    drawMenuBox(8, 74, 160, itemCount, 90, 47, true);
                    if (matchPaused) {
                        for (int item = 0; item < itemCount; item++) {
                            drawText(graphics, texts[29 + item], 19, menuBaseY + item * MENU_ITEM_HEIGHT + 3, 1, 0, selectedIndex == item ? 2 : 0);
                        }
                        if (selectedIndex == 0) {
                            drawArrows(121, menuBaseY, 27, 1);
                        }
                        drawText(graphics, texts[146 + (soundOn ? 0 : 1)], 121, menuBaseY + 4, 1, 1, 2);
                    } else {
                        for (int item = 0; item < itemCount; item++) {
                            if (item == 0) {
                                drawText(graphics, texts[29 + item], 19, menuBaseY + item * MENU_ITEM_HEIGHT + 3, 1, 0, selectedIndex == item ? 2 : 0);
                                drawText(graphics, texts[146 + (soundOn ? 0 : 1)], 121, menuBaseY + 4, 1, 1, 2);
                            } else if (item < 3) {
                                // Rows 1 and 2 borrow the labels texts[36] and texts[37] from
                                // settings screen 102, and rows 3 and 4 show texts[30] and
                                // texts[31].
                                drawText(graphics, texts[36 + item - 1], 19, menuBaseY + item * MENU_ITEM_HEIGHT + 3, 1, 0,
                                        selectedIndex == item ? 2 : 0);
                            } else {
                                drawText(graphics, texts[29 + item - 2], 19, menuBaseY + item * MENU_ITEM_HEIGHT + 3, 1, 0,
                                        !matchPaused && selectedIndex == item ? 2 : 0);
                            }
                            if (selectedIndex == item && item < 3) {
                                drawArrows(121, menuBaseY + item * MENU_ITEM_HEIGHT, 27, 1);
                            }
                        }
                        drawText(graphics, "" + durationMinutes[timeIndex], 121, menuBaseY + MENU_ITEM_HEIGHT + 4, 1, 1, 2);
                        drawText(graphics, texts[43 + difficultyLevel], 121, menuBaseY + 30 + 4, 1, 1, 2);
                    }
                    // Here handleMenuInput runs before moveSelection, the reverse of most screens,
                    // so it sees the cursor from before this frame's move.
                    handleMenuInput();
                    moveSelection(itemCount);
                    if (selectedIndex == 0) {
                        // On the sound row, key code 68 flips sound. Turning it off also stops
                        // music, and any exception from that is swallowed.
                        if (isKeyTapped(68)) {
                            soundOn = !soundOn;
                            if (!soundOn) {
                                try {
                                    stopTrack();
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
                    if (selectedIndex == (matchPaused ? 1 : 3)) {
                        if (isKeyTapped(256)) {
                            enterMenu(121);
                        }
                        break;
                    }
                    // Row 4 loads team ids 36 and 37 into the two sides and enters game state 6
                    // with keyState 6.
                    if (selectedIndex == 4) {
                        if (isKeyTapped(256)) {
                            loadTeam(0, 36, 0);
                            loadTeam(1, 37, 0);
                            keyState = 6;
                            setScreenState(6);
                        }
                        break;
                    }
                    // The match length and difficulty rows call syncSettings(true) only on a
                    // frame where one of the step keys changed the value.
                    if (selectedIndex == 1) {
                        int changed = 0;
                        if (isKeyTapped(64)) {
                            timeIndex = wrapIndex(--timeIndex, 5);
                            changed = 1;
                        }
                        if (isKeyTapped(4)) {
                            timeIndex = wrapIndex(++timeIndex, 5);
                            changed = 1;
                        }
                        if (changed != 0) {
                            syncSettings(true);
                        }
                        break;
                    }
                    int changed = 0;
                    if (isKeyTapped(64)) {
                        difficultyLevel = wrapIndex(--difficultyLevel, 3);
                        changed = 1;
                    }
                    if (isKeyTapped(4)) {
                        difficultyLevel = wrapIndex(++difficultyLevel, 3);
                        changed = 1;
                    }
                    if (changed != 0) {
                        syncSettings(true);
                    }
                    break;
                }
            // Information page showing texts[228] under title texts[30].
            case 121:
                if (canvasReady) {
                    updateHeaderText(!matchPaused, matchPaused);
                    canvasReady = false;
                }
                if (!matchPaused) {
                    graphics.setClip(0, 0, 176, 208);
                    graphics.clipRect(0, 0, 176, 208);
                    drawStarfield();
                }
                paintScrollingHeader();
                paintTitleBar(texts[30], true, false);
                showMessage(texts[228], 30);
                handleMenuInput();
                break;
            // Three-entry list titled by texts[20 + competitionType].
            case 123:
                if (canvasReady) {
                    updateHeaderText(true, false);
                    canvasReady = false;
                }
                if (!matchPaused) {
                    graphics.setClip(0, 0, 176, 208);
                    graphics.clipRect(0, 0, 176, 208);
                    drawStarfield();
                }
                paintScrollingHeader();
                paintTitleBar(texts[20 + competitionType], true, true);
                drawItemRows(graphics, 28, 88, 3, selectedIndex, 148, 25);
                handleMenuInput();
                break;
            // Yes/no confirmation, titled texts[78] or texts[79] through quitAction.
            case 124:
                if (canvasReady) {
                    updateHeaderText(!matchPaused, matchPaused);
                    canvasReady = false;
                }
                if (!matchPaused) {
                    graphics.setClip(0, 0, 176, 208);
                    graphics.clipRect(0, 0, 176, 208);
                    drawStarfield();
                }
                drawMenuBox(28, 88, 120, 2, 20, 80, false);
                for (int row = 0; row < 2; row++) {
                    drawText(graphics, texts[141 + row], 88, menuBaseY + row * MENU_ITEM_HEIGHT + 3, 1, 1, row == selectedIndex ? 2 : 0);
                }
                paintScrollingHeader();
                paintTitleBar(texts[78 + quitAction], false, true);
                handleMenuInput();
                break;
            // Browser for saved records. The list area is clipped to a box, with a footer showing
            // "position / count".
            case 125:
                {
                    if (canvasReady) {
                        updateHeaderText(true, false);
                        canvasReady = false;
                    }
                    if (!matchPaused) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.clipRect(0, 0, 176, 208);
                        drawStarfield();
                    }
                    graphics.setClip(5, 47, 165, 134);
                    graphics.clipRect(5, 47, 165, 134);
                    graphics.setColor(8355711);
                    graphics.fillRect(5, 47, 166, 123);
                    graphics.setColor(16751166);
                    graphics.fillRect(5, 170, 166, 12);
                    drawArrows(88, 170, 41, 1);
                    graphics.setClip(5, 47, 167, 136);
                    graphics.clipRect(5, 47, 167, 136);
                    graphics.setColor(16777215);
                    graphics.drawRect(5, 47, 167, 136);
                    graphics.setColor(0);
                    graphics.drawLine(4, 182, 171, 182);
                    graphics.drawLine(171, 46, 171, 182);
                    drawBorder(5, 47, 166, 135);
                    String footer = texts[159];
                    if (historyEntryCount != 0) {
                        footer = footer + "   " + (selectedIndex + 1) + " / " + historyEntryCount;
                    }
                    drawText(graphics, footer, 88, 173, 1, 1, 0);
                    paintScrollingHeader();
                    paintTitleBar(texts[24], true, false);
                    scrollY = 65;
                    // With no records, texts[152] is shown in place of record data.
                    if (historyEntryCount == 0) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.clipRect(0, 0, 176, 208);
                        graphics.setColor(16777215);
                        drawTextLines(texts[152], 88, 52, 10, 1, 1);
                        drawScreen(5);
                    } else {
                        drawScreen(4);
                        String[] lines = new String[3];
                        // The low nibble of byte 0 offsets texts[48] and the high nibble offsets
                        // texts[43]. For example, 0x21 gives texts[49] and texts[45].
                        lines[0] = texts[48 + (historyEntries[selectedIndex][0] & 0xf)] + " --- "
                                + texts[43 + ((historyEntries[selectedIndex][0] & 0xf0) >> 4)];
                        lines[1] = "";
                        lines[2] = texts[5] + ": ";
                        // loadTeam(0, ...) fills teamNames[0] for the record's team, which
                        // becomes the second line.
                        loadTeam(0, historyEntries[selectedIndex][1], 0);
                        lines[1] = teamNames[0];
                        // the stored name ends at the first zero byte
                        for (int pos = 2; pos < 12 && (char) historyEntries[selectedIndex][pos] != '\0'; pos++) {
                            lines[2] = lines[2] + (char) historyEntries[selectedIndex][pos];
                        }
                        drawTeamFlag(graphics, historyEntries[selectedIndex][1], 81, 52);
                        for (int line = 1; line < 4; line++) {
                            drawText(graphics, lines[line - 1], 88, 59 + line * 8, 1, 1, 0);
                        }
                        // canvasReady is cleared before the keys are read, so a step below re-arms
                        // it for the next frame.
                        canvasReady = false;
                        if (isKeyTapped(64)) {
                            selectedIndex = wrapIndex(--selectedIndex, historyEntryCount);
                            loadTeam(0, historyEntries[selectedIndex][1], 0);
                            sceneSteps[0] = 0;
                            canvasReady = true;
                        } else if (isKeyTapped(4)) {
                            selectedIndex = wrapIndex(++selectedIndex, historyEntryCount);
                            loadTeam(0, historyEntries[selectedIndex][1], 0);
                            sceneSteps[0] = 0;
                            canvasReady = true;
                        }
                    }
                    handleMenuInput();
                    break;
                }
            // Bracket view titled texts[6].
            case 126:
                if (canvasReady) {
                    updateHeaderText(true, false);
                    canvasReady = false;
                }
                if (!matchPaused) {
                    graphics.setClip(0, 0, 176, 208);
                    graphics.clipRect(0, 0, 176, 208);
                    drawStarfield();
                }
                paintScrollingHeader();
                paintTitleBar(texts[6], false, true);
                drawBracket();
                handleMenuInput();
                break;
            // This screen draws the menu background on every frame, whatever matchPaused is.
            case 128:
                if (canvasReady) {
                    updateHeaderText(true, false);
                    canvasReady = false;
                }
                drawStarfield();
                paintScrollingHeader();
                paintTitleBar(texts[35], false, true);
                handleMenuInput();
                break;
            // Streaker screen. Confirming closes the sound player and stops playback if a player
            // exists, starts set piece 7 for side 1, and only then sets streakerControl.
            case 201:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(16777215);
                graphics.drawString("CONTROL STREAKER", 10, 10, 0);
                moveSelection(1);
                if (isKeyTapped(256)) {
                    if (midiPlayer != null) {
                        releaseSounds();
                    }
                    setScreenState(4);
                    Battle.startSetPiece(7, 1, Entity.player.posX, Entity.player.posZ);
                    Battle.streakerControl = true;
                }
                break;
            // Illustrated help pages indexed by selectedIndex. Pages 0 to 2 place text low with the
            // prompt box higher up; page 3 moves the text 100 pixels up and keeps the prompt at y
            // 134.
            case 251:
                {
                    if (tick < 2) {
                        // The prompt text is texts[226] for pages below 3 and texts[225]
                        // otherwise. Its width plus 30 is measured only on the first two ticks and
                        // then reused.
                        animFrame = textWidth(texts[225 + (selectedIndex < 3 ? 1 : 0)], 1) + 30;
                    }
                    fillScreen(16777215);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.clipRect(0, 0, 176, 208);
                    // Each page image is loaded at most once when it succeeds. A failed load
                    // leaves null, so that page draws no image and the load is retried next frame.
                    if (selectedIndex < 4 && linkPageImages[selectedIndex] == null) {
                        try {
                            linkPageImages[selectedIndex] = Image.createImage("/" + selectedIndex + ".png");
                        } catch (Exception e) {
                            linkPageImages[selectedIndex] = null;
                        }
                    }
                    if (selectedIndex < 4 && linkPageImages[selectedIndex] != null) {
                        graphics.drawImage(linkPageImages[selectedIndex], 0, 5, 0);
                    }
                    drawArrows(88, 84, 80, 1);
                    drawScrollingTextLines(texts[221 + selectedIndex], 88, 181 - (selectedIndex < 3 ? 0 : 100), 10, 1, 1, 2, -1);
                    // From tick 2, while urls has an entry for the page, the prompt box
                    // blinks on 10 of every 15 frames. It is centred by shifting (176 -
                    // animFrame) right by one; for example, a width of 100 puts it at x 38.
                    if (tick >= 2 && tick % 15 < 10 && urls[selectedIndex] != null) {
                        graphics.setColor(16711680);
                        graphics.fillRect(176 - animFrame >> 1, 134 - (selectedIndex < 3 ? 50 : 0), animFrame, lineHeights[1] + 4);
                        drawScrollingTextLines(texts[225 + (selectedIndex < 3 ? 1 : 0)], 88, 136 - (selectedIndex < 3 ? 50 : 0), 10, 1,
                                1, selectedIndex < 3 ? 0 : 2, -1);
                    }
                    drawSoftkeyBar(false, true);
                    drawText(graphics, texts[0], 173, 201, 1, 2, 1);
                    // The short two-line mark is drawn inside a 50 by 10 clip at the bottom-left
                    // corner.
                    graphics.setColor(13421772);
                    graphics.setClip(0, 198, 50, 10);
                    graphics.clipRect(0, 198, 50, 10);
                    graphics.drawLine(13, 202, 15, 204);
                    graphics.drawLine(19, 200, 15, 204);
                    handleMenuInput();
                    break;
                }
            default:
                break;
        }
        // The frame counter advances once per call on every path, including the default case, so
        // blink timing stays steady across screens.
        tick++;
    }

   /*
    * Draws the screens of a full-screen canvas game on a 176x208 area: menu rows, header and footer
    * bands, bars, diamonds and markers, a scrolling background and two timed reveal animations. Every
    * helper is static and draws either through the shared graphics field or through a passed
    * Graphics. Several helpers reuse the polygonX/polygonY scratch arrays, so they are meant to
    * run one after another within a single drawing pass. Animation advances as a side effect of
    * drawing: each call to drawStarfield, drawIntro, drawMessage or drawItemRows moves counters such
    * as backgroundScrollX, animFrame, animStep, wipeLineX and leftFormation, so the frame rate sets the speed.
    */


  /**
   * Draws count menu rows from y downward, taking row i's label from texts[baseIdx + i]. The
   * selected row gets the button and arrow and takes 18 pixels of height; every other row gets a
   * slot and takes 16. For example, with y 40 and selected 1 the rows start at 40, 56 and 74.
   */
  public static final void drawItemRows(Graphics g, int x, int y, int count, int selected, int baseIdx, int xOffset) {
    boolean secondaryActive;

    int currentY = y;

    for (int i = 0; i < count; i++) {
      int align = 0;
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
        drawRightButton(x + leftFormation, currentY);

        // leftFormation, reused here as the arrow wiggle, advances after the arrow is drawn but
        // before the cursor, so the cursor uses the next value.
        if (leftFormation < 3) {
          leftFormation++;
        } else {
          leftFormation = 0;
        }



        drawText(g, texts[baseIdx + i + 0], x + xOffset, currentY + 5, 1, align, 2);
        // Only row 7 on level 101 gets the extra cursor, and only until hintShown is set.
        secondaryActive = level == 101 && i == 7;
        if (secondaryActive && !hintShown) {
          g.setClip(x + 110 + leftFormation, currentY + 3, 21, 9);
          g.drawImage(cursorImage, x + 110 + leftFormation, currentY + 3, 0);
        
        }

        currentY += 18;
      } else {
        // Unselected rows clip to the slot's 110x14 footprint, which includes its shadow.
        g.setClip(x, currentY, 110, 14);
        g.clipRect(x, currentY, 110, 14);
        drawSlot(x, currentY);

        drawText(g, texts[baseIdx + i + 0], x + xOffset, currentY + 4, 1, align, i == 7 ? 3 : 0);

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
    polygonX[0] = x + 1;
    polygonY[0] = y;
    polygonX[1] = x + 110 - 2;
    polygonY[1] = y;
    polygonX[2] = x + 110 - 2;
    polygonY[2] = y + 16 - 2;
    polygonX[3] = x + 1;
    polygonY[3] = y + 16 - 2;
    polygonX[4] = x + 8;
    polygonY[4] = y + 7;
    drawPolygon(graphics, polygonX, polygonY, polygonY.length);

    graphics.setColor(0xEB5E01);
    polygonX[0] = x + 3;
    polygonY[0] = y + 1;
    polygonX[1] = x + 110 - 3;
    polygonY[1] = y + 1;
    polygonX[2] = x + 110 - 3;
    polygonY[2] = y + 16 - 3;
    polygonX[3] = x + 3;
    polygonY[3] = y + 16 - 3;
    // polygonY[4] is not reassigned here, so the inner notch reuses y+7 from the outer outline.
    polygonX[4] = x + 9;
    drawPolygon(graphics, polygonX, polygonY, polygonY.length);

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
    polygonX[0] = x - 3;
    polygonY[0] = y + 1;
    polygonX[1] = x - 1 - 3;
    polygonY[1] = y + 1;
    polygonX[2] = x - 1 - 3;
    polygonY[2] = y + 16 - 3;
    polygonX[3] = x - 3;
    polygonY[3] = y + 16 - 3;
    polygonX[4] = x + 3;
    polygonY[4] = y + 7;
    drawPolygon(graphics, polygonX, polygonY, polygonY.length);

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
                                            int h, int leadWidth, 
                                            int segmentWidth, int count, 
                                            int colorEven, int colorOdd, 
                                            int mode) {
    // A count of zero or less draws nothing and leaves the clip unchanged.
    if (count <= 0) {
      return;
    }

    // The outline spans the leading block plus every segment; for example, leadWidth 10,
    // segmentWidth 4 and count 5 give 30.
    int totalWidth = leadWidth + segmentWidth * count;
    graphics.setClip(x - 1, y - 1, totalWidth + 3, h + 5);
    graphics.clipRect(x - 1, y - 1, totalWidth + 3, h + 5);
    graphics.setColor(colorEven);

    graphics.fillRect(x, y, leadWidth, h);

    for (int i = 0; i < count; i++) {
      // Segment 0 uses colorOdd so it contrasts with the leading block; after that the colours
      // alternate.
      graphics.setColor(i % 2 == 0 ? colorOdd : colorEven);
      graphics.fillRect(x + leadWidth + i * segmentWidth, y, segmentWidth, h);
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
   * Vertices go top, right, bottom, left. halfWidthRight extends to the right and halfWidthLeft
   * to the left, so all four extents can differ. The fill is two triangles sharing the left-right
   * diagonal, and the outline uses four points, leaving polygonX[4] and polygonY[4] untouched.
   */
  public static final void drawDiamond(int cx, int cy, int halfWidthRight, int halfWidthLeft, int halfHeightBottom, int halfHeightTop, boolean inner) {
    polygonX[0] = cx;
    polygonY[0] = cy - halfHeightTop;
    polygonX[1] = cx + halfWidthRight;
    polygonY[1] = cy;
    polygonX[2] = cx;
    polygonY[2] = cy + halfHeightBottom;
    polygonX[3] = cx - halfWidthLeft;
    polygonY[3] = cy;

    graphics.setColor(inner ? 0x99FF : 0xFFCC99);
    graphics.fillTriangle(polygonX[0], polygonY[0], polygonX[1], polygonY[1], polygonX[3], polygonY[3]);
    graphics.fillTriangle(polygonX[2], polygonY[2], polygonX[1], polygonY[1], polygonX[3], polygonY[3]);

    graphics.setColor(inner ? 0xFF : 0xFF9900);

    drawPolygon(graphics, polygonX, polygonY, 4);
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
   * Clears to white and tiles menuBackground twice, 225 pixels apart, so it scrolls without a gap. On
   * level 128 it then draws the sprite layer over both copies; on other levels it draws a pulsing
   * marker. Each call advances backgroundScrollX and the marker counters, so one call is one animation
   * frame.
   */
  public static final void drawStarfield() {
    graphics.setColor(0xFFFFFF);
    graphics.setClip(0, 0, 176, 208);  
    graphics.clipRect(0, 0, 176, 208);
    graphics.fillRect(0, 0, 176, 208);

    for (int i = 0; i < 2; i++) {
      // The copy at backgroundScrollX is skipped once its left edge passes x 176, where it could not be
      // seen; the copy at backgroundScrollX - 225 is always drawn.
      if (i != 0 || backgroundScrollX <= 176) {
        graphics.drawImage(menuBackground, backgroundScrollX - 225 * i, 46, 0);
      }
    }

    if (level == 128) {
      for (int i = 0; i < 2; i++) {
        if (i != 0 || backgroundScrollX <= 176) {
          drawSprites(competitionRound, backgroundScrollX - 225 * i);
        }
      }

    } else {
      // Adds 257 per frame until the colour reaches white. From 0xFFAAAA that would take 85 steps,
      // but the cycle below resets it after about 67 frames.
      highlightColor = (highlightColor < 0xFFFFFF) ? (highlightColor += 257) : 0xFFFFFF;

      for (int i = 0; i < 2; i++) {
        if (i != 0 || backgroundScrollX <= 176) {
          drawDiamondMarker(backgroundScrollX - i * 225 + mapPositions[markerSpot][0],
                  46 + mapPositions[markerSpot][1],
                  highlightColor,
                  markerTick,
                  markerScale);

          graphics.setColor(0xFFFFFF);
          graphics.fillRect(backgroundScrollX - i * 225 + mapPositions[markerSpot][0] - 2,
                  46 + mapPositions[markerSpot][1] - 2,
                  5, 5);

          // The centre dot is pink for 5 of every 7 values of markerTick and white for the rest,
          // which makes it blink.
          graphics.setColor((markerTick % 7 < 5) ? 0xFF9999 : 0xFFFFFF);
          graphics.fillRect(backgroundScrollX - i * 225 + mapPositions[markerSpot][0] - 1,
                  46 + mapPositions[markerSpot][1] - 1,
                  3, 3);
        }
      }

      // markerTick runs from 1 to 80 and wraps; through markerTick % 8 it also picks the marker's
      // rotation.
      markerTick = (markerTick == 80) ? 1 : ++markerTick;

      // When the cycle ends the marker shrinks back to scale 5 and returns to its start colour.
      // Toggling markerSpot between 0 and 1 moves it to the other position in mapPositions.
      if (markerScale > 70) {
        markerScale = 5;
        highlightColor = 0xFFAAAA;
        markerSpot = 1 - markerSpot;
      }
      markerScale++;
    }

    backgroundScrollX++;

    // The wrap at 225 matches the tile spacing, so the picture stays continuous across the reset.
    if (backgroundScrollX - 225 == 0) {
      backgroundScrollX = 0;
    }

  }

  /**
   * Phase 0 draws the first 32 sprites listed in cellOrder, or 16 when variant is odd. Phases 3 to
   * 6 draw the group of bracketSlots starting at groupOffsets[phase - 3], with the count from
   * intPow(2, 7 - phase). Other phases draw nothing. Each entry is placed at its mapPositions
   * offset from x xOrig - 5 and y 46, and the focusIndex entry blinks.
   */
  public static final void drawSprites(int phase, int xOrig) {
    if (phase == 0) {
      byte indexLimit = (byte) (variant % 2 == 0 ? 32 : 16);

      for (int i = 0; i < indexLimit; i++) {
        if (i != focusIndex || backgroundScrollX % 10 >= 5) {
          drawSmallTeamFlag(graphics, cellOrder[i],
                  -5 + xOrig + mapPositions[cellOrder[i]][0],
                  46 + mapPositions[cellOrder[i]][1]);
        }
      }
    } else {
      if (phase > 2 && phase < 7) {
        for (int i = 0; i < intPow(2, 7 - phase); i++) {
          // In these phases the blink test compares the bracketSlots value with focusIndex, not
          // the loop position.
          if (bracketSlots[groupOffsets[phase - 3] + i] != focusIndex || backgroundScrollX % 10 >= 5) {
            drawSmallTeamFlag(graphics,
                    cellOrder[bracketSlots[groupOffsets[phase - 3] + i]],
                    -5 + xOrig + mapPositions[cellOrder[bracketSlots[groupOffsets[phase - 3] + i]]][0],
                    46 + mapPositions[cellOrder[bracketSlots[groupOffsets[phase - 3] + i]]][1]);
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
    int radius = scaleFactor * markerRotations[angleIdx % 8][0] / 10000;
    int offset = scaleFactor * markerRotations[angleIdx % 8][1] / 10000;

    polygonX[0] = cx - radius;
    polygonY[0] = cy - offset;
    polygonX[1] = cx + offset;
    polygonY[1] = cy - radius;
    polygonX[2] = cx + radius;
    polygonY[2] = cy + offset;
    polygonX[3] = cx - offset;
    polygonY[3] = cy + radius;

    graphics.setColor(color);

    drawPolygon(graphics, polygonX, polygonY, 4);
  }

  /**
   * Each call is one frame. It bumps animFrame and shows menuBackground through a window spanning y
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

      graphics.drawImage(menuBackground, -25, 36, 0);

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
    // per frame from wipeLineX, a value that drawMessage also changes.
    if (animFrame > 14 && animFrame < 20) {
      graphics.setColor(0xFF9E00);
      graphics.drawLine(0 + wipeLineX, 102, 176, 102);
      wipeLineX += 35;
    }

    // After frame 20 the screen switches through enterMenu(101) and ceremonyActive is cleared, so
    // later calls return right after the footer text.
    if (animFrame > 20) {

      enterMenu(101);
      competitionRound = 0;
      resetCounters();
      ceremonyActive = false;
    }
  }

  /**
   * Reveals one or two text lines over menuBackground, one frame per call. On frames 1 to 5 two
   * orange lines slide in from opposite sides, 35 pixels per frame. On frames 7 to 9 animStep
   * grows, narrowing the window (y 32 to 172) by 8 pixels per side per step and growing the text
   * strips. The timings assume animFrame, animStep and wipeLineX start at zero.
   */
  public static final void drawMessage(String first, String second) {
    animFrame++;

    graphics.setColor(0xFFFFFF);
    graphics.setClip(0, 0, 176, 208);
    graphics.clipRect(0, 0, 176, 208);
    graphics.fillRect(0, 0, 176, 208);

    int shift = animStep * 80 / 10;

    graphics.drawImage(menuBackground, -25, 36, 0);

    graphics.setColor(0xFFFFFF);
    graphics.fillRect(0, 0, 176, 32 + shift);
    graphics.fillRect(0, 172 - shift, 176, 36 + shift);

    graphics.setColor(0xFF9E00);
    graphics.drawLine(176 - wipeLineX, 32 + shift, 176, 32 + shift);
    graphics.drawLine(0, 172 - shift, wipeLineX, 172 - shift);

    // The shift binds after the subtraction, so textTop is (208 - 5) >> 1 = 101 with no second
    // line and (208 - 30) >> 1 = 89 with one.
    int textTop = 208 - (second == null ? lineHeights[1] : 30) >> 1;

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
      wipeLineX += 35;
    }

    if (animFrame > 6 && animFrame < 10) {
      animStep++;
    }
  }

   /*
    * Draws the cup and league screens of a game on a 176×208 Nokia full-screen canvas and steps a
    * match through its stages. All state is static: the shared Graphics, images, text table and
    * counters such as tick, animFrame and competitionRound are set elsewhere and read by each paint method.
    * paintCeremonyTab is called once per frame and moves through a scripted sequence by its own frame
    * count, ending by saving and switching screens. setupMatch resets Battle and both sides and opens
    * stage 1, and each later processTurn call either swaps ends into the next stage, enters stage 99,
    * or ends the match through leaveMatch.
    */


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
     * Call once per frame; every step is keyed to animFrame, which this method increments.
     * While ceremonyActive is false only the idle screen is drawn; while it is true the sequence
     * runs: grid until frame 18, badge with rising text, bars closing at frames 63–72, slide-in
     * text at frames 73–89, and at frame 91 saving and leaving the screen.
     */
    public static final void paintCeremonyTab()
    {
        animFrame++;

        graphics.setColor(16777215);
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 0, 176, 208);
        graphics.fillRect(0, 0, 176, 208);

        // Before frame 73 the letterbox bars are still open, so the full scene is drawn; after
        // that only the slide-in text is added on top.
        if(!ceremonyActive || animFrame < 73)
        {
            // Bar travel is 8 px per animStep, so 5 steps bring the top edge (62 + 40) and the
            // bottom edge (142 − 40) together at y 102.
            int barShift = animStep * 80 / 10;
            int bandHeight = 80;

            graphics.drawImage(menuBackground, 0, 64, 0);

            if(ceremonyActive && animFrame >= 18)
            {
                graphics.setColor(16777215);
                graphics.fillRect(0, 62, 176, 80);

                // competitionType 1 picks badges 0–2 and competitionType 2 picks badges 3–5, offset by variant.
                drawBadge((competitionType - 1) * 3 + variant);

                if(animFrame > 28)
                {
                    level = 0x71;
                    // The start y moves up 8 px per frame after frame 28, so the lines scroll up
                    // from the bottom of the band at y 142.
                    drawScrollingTextLines(texts[191], 20, 142 - (8 * ((animFrame - 18) - 10)), 10, 1, 0, 2, -1);
                    level = 0x71;
                }
            } 
            else if(!ceremonyActive || animFrame < 18)
            {
                // Horizontal lines every 3 px across the 80 px band; while active, each line is
                // drawn 1 to 3 px thick, cycling every 6 frames.
                for(int y = 0; y < bandHeight; y += 3)
                    for(int b = 0; b <= (!ceremonyActive ? 0 : (animFrame) / 6 % 3); b++)
                    graphics.drawLine(0, 62 + y + b, 208, 62 + y + b);
        
                // Vertical lines of the same grid; the loop runs to 208, past the 176 px screen
                // width, which the clip cuts off.
                for(int x = 0; x < 208; x += 3)
                    for(int b = 0; b <= (!ceremonyActive ? 0 : (animFrame) / 6 % 3); b++)
                    graphics.drawLine(0 + x + b, 62, 0 + x + b, 62 + bandHeight);

                drawBadge((competitionType - 1) * 3 + variant);
            }

            graphics.setClip(0, 62, 176, bandHeight);
            drawParticles(graphics);

            graphics.setColor(0xffffff);
            if(!ceremonyActive || ceremonyActive && animFrame < 98)
            {
                // The title band sits at y 99 and, once the ceremony passes frame 18, moves up 4
                // px per frame.
                graphics.setClip(0, (99 - ((ceremonyActive && animFrame >= 18) ? (animFrame - 18) * 4 : 0)), 176, lineHeights[0]);
                graphics.clipRect(0, (99 - ((ceremonyActive && animFrame >= 18) ? (animFrame - 18) * 4 : 0)), 176, lineHeights[0]);
        
                // Three copies of the title are drawn at slightly different x offsets to outline
                // it. While inactive the x follows a triangle wave of period 28 frames: at frame
                // 10, p = (10 >> 1) % 14 = 5, so the copies land at x 91, 93 and 92.
                drawText(graphics, texts[190], 87 + (ceremonyActive ? 0 : ((((animFrame) >> 1) % 14 < 7) ? (((animFrame) >> 1) % 14 - 1) : (13 - ((animFrame) >> 1) % 14))), (99 - ((ceremonyActive && animFrame >= 18) ? (animFrame - 18) * 4 : 0)), 0, 1, 2);

                graphics.setClip(0, (99 - ((ceremonyActive && animFrame >= 18) ? (animFrame - 18) * 4 : 0)), 176, lineHeights[0]);
                graphics.clipRect(0, (99 - ((ceremonyActive && animFrame >= 18) ? (animFrame - 18) * 4 : 0)), 176, lineHeights[0]);
                drawText(graphics, texts[190], 87 + (ceremonyActive ? 1 : ((((animFrame) >> 1) % 14 < 7) ? (((animFrame) >> 1) % 14 + 1) : (15 - ((animFrame) >> 1) % 14))), (99 - ((ceremonyActive && animFrame >= 18) ? (animFrame - 18) * 4 : 0)), 0, 1, 2);

                graphics.setClip(0, (99 - ((ceremonyActive && animFrame >= 18) ? (animFrame - 18) * 4 : 0)), 176, lineHeights[0]);
                graphics.clipRect(0, (99 - ((ceremonyActive && animFrame >= 18) ? (animFrame - 18) * 4 : 0)), 176, lineHeights[0]);
                drawText(graphics, texts[190], 87 + (ceremonyActive ? 0 : ((((animFrame) >> 1) % 14 < 7) ? (((animFrame) >> 1) % 14) : (14 - ((animFrame) >> 1) % 14))), (99 - ((ceremonyActive && animFrame >= 18) ? (animFrame - 18) * 4 : 0)), 0, 1, 1);
            }

            // Letterbox bars: the white fills cover everything above and below the band, and the
            // orange lines mark their inner edges, so the band narrows as barShift grows.
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(0, 0, 176, 208);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 176, 62 + barShift);
            graphics.fillRect(0, 142 - barShift, 176, 66 + barShift);
            graphics.setColor(0xff9e00);
            graphics.drawLine(0, 62 + barShift, 176, 62 + barShift);
            graphics.drawLine(0, 142 - barShift, 176, 142 - barShift);
            // Footer text is clipped to a 5 px strip at y 200.
            graphics.setClip(0, 200, 176, 5);
            graphics.clipRect(0, 200, 176, 5);
            drawText(graphics, texts[132], 8, 200, 1, 0, 2);
        }

        if(!ceremonyActive)
            return;

        // animStep grows on even frames 64–72, five steps in all, which closes the bars fully if
        // it started at 0.
        if(animFrame >= 63 && animFrame < 73)
        {
            if(animFrame % 2 == 0)
                animStep++;
        }

        if(ceremonyActive && animFrame >= 73 && animFrame < 90)
        {
            graphics.setColor(0xff9e00);
            // The clip width is wipeLineX, so texts[150] is revealed from the left while the orange
            // line at y 102 shrinks from the left.
            graphics.setClip(0, (102 - lineHeights[0] / 2), 0 + (wipeLineX), lineHeights[0]);
            graphics.clipRect(0, (102 - lineHeights[0] / 2), 0 + (wipeLineX), lineHeights[0]);

            drawTextClipped(graphics, texts[150], 88, (102 - lineHeights[0] / 2), 0, 1, 1);

            graphics.setClip(0, (102 - lineHeights[0] / 2), 176, lineHeights[0]);
            graphics.clipRect(0, (102 - lineHeights[0] / 2), 176, lineHeights[0]);
            graphics.drawLine(0 + (wipeLineX), 102, 176, 102);

            // At 17 px per frame the reveal passes the 176 px width after 11 frames, before the
            // window ends at frame 90.
            wipeLineX += 17;
        }

        // Frame 91 ends the ceremony: history is recorded, the screen switches to 125, the bracket
        // progress is cleared and the store is written, named "cup_sav" or "league_sav" plus the
        // variant digit depending on competitionType.
        if(animFrame > 90)
        {
            addHistoryEntry();

            enterMenu(125);

            competitionRound = 0;

            syncTournament(true, (competitionType == 1 ? "cup_sav" : "league_sav") + variant);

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
        // In cup mode (competitionType 1) each group has 4 teams, stored at cellStats[selectedIndex * 4
        // ..]; otherwise all slotCount teams are ranked.
        int numTeams;
        
        if(competitionType == 1)
            numTeams = 4;
        else
            numTeams = slotCount;

        byte[] arrIndices = new byte[numTeams];
        for(byte i = 0; i < numTeams; i++)
            arrIndices[i] = i;

        byte[] wins = new byte[numTeams];
        short[] points = new short[numTeams];
        if(competitionType == 1)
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

        short swap;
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
                    // swap is a short, so the wins byte must be cast back when it is stored.
                    swap = wins[i];
                    wins[i] = wins[j];
                    wins[j] = (byte)swap;

                    index = arrIndices[i];
                    arrIndices[i] = arrIndices[j];
                    arrIndices[j] = index;

                    swap = points[i];
                    points[i] = points[j];
                    points[j] = swap;
                }
            }
        }

        int yPointer;
        if(competitionType == 1)
        {
            yPointer = 84;

            drawSeparator(55, 21);

            // The group letter is 'A' plus selectedIndex, so group 0 shows A and group 2 shows C.
            drawText(graphics, texts[99] + " " + (char)('A' + selectedIndex), 88, 62, 1, 1, 0);
            drawArrows(87, 57, 62, 1);
        } else {
            yPointer = 76;

            drawArrows(88, 107, 40, 0);
        }

        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 0, 176, 208);

        yPointer += 3;
        drawBar(13, yPointer, 150, 71, 0xA7A2A7, 1);

        graphics.setColor(0);
        yPointer += 5;

        int i;
        // Shades columns 0, 2 and 4 of the six stat columns, each 20 px wide starting at x 43, to
        // make them easier to read.
        for(i = 0; i < 6; i++)
        {
            if(i % 2 == 0)
            {
                graphics.setColor(0x7f7f7f);
                graphics.fillRect(22 + 21 + i * 20, (yPointer + 9), 20, 56);
            }
        }

        drawPanel(graphics, 13, yPointer - 5, 151, 14);

        for(i = 0; i < 6; i++)
            drawText(graphics, texts[82 + i], 22 + 21 + i * 20 + 10, yPointer, 1, 1, 2);

        // Exactly four rows are drawn, 13 px apart.
        yPointer += 14;
        for(i = 0; i < 4; i++)
        {
            // The highlighted team is hidden for 5 of every 10 ticks, so it blinks; cup mode
            // compares the team's overall index (group base plus position) with focusIndex.
            if(competitionType == 1)
            {
                // The highlighted team blinks
                if(selectedIndex * 4 + arrIndices[i] != focusIndex || (tick % 10) < 5)
                {
                    drawTeamFlag(graphics, cellOrder[selectedIndex * 4 + arrIndices[i]], 31 - 10, (yPointer + i * 13));
                    drawFrame(graphics, cellOrder[selectedIndex * 4 + arrIndices[i]], 31 - 10, (yPointer + i * 13));
                }

                index = arrIndices[i];

                drawText(graphics, "" + (i + 1), 22 + 31, (yPointer + 3 + i * 13), 1, 1, 2);
                // Columns k = 1–4 of the stat row go in columns centred at 73, 93, 113 and 133;
                // the points total gets its own column at x 153.
                for(int k = 1; k < 5; k++)
                drawText(graphics, "" + cellStats[selectedIndex * 4 + index][k], 22 + 21 + k * 20 + 10, (yPointer + 3 + i * 13), 1, 1, 2);
                short goalDiff = readBigEndianShort(cellStats[selectedIndex * 4 + index], 5);

                drawText(graphics, "" + goalDiff, 153, (yPointer + 3 + i * 13), 1, 1, 2);
            } else {
                // In league mode selectedIndex acts as a scroll offset into the ranking, so it
                // reads arrIndices up to selectedIndex + 3 and needs slotCount of at least
                // selectedIndex + 4. The rank shown is selectedIndex + row + 1.
                if(arrIndices[i + selectedIndex] != focusIndex || (tick % 10) < 5)
                {
                    drawTeamFlag(graphics, cellOrder[arrIndices[i + selectedIndex]], 31 - 10, (yPointer + i * 13));
                    drawFrame(graphics, cellOrder[arrIndices[i + selectedIndex]], 31 - 10, (yPointer + i * 13));
                }

                drawText(graphics, "" + (selectedIndex + i + 1), 22 + 31, (yPointer + 3 + i * 13), 1, 1, 2);
                for(int k = 1; k < 5; k++)
                drawText(graphics, "" + cellStats[arrIndices[i + selectedIndex]][k], 22 + 21 + k * 20 + 10, (yPointer + 3 + i * 13), 1, 1, 2);
                short goalDiff = readBigEndianShort(cellStats[arrIndices[i + selectedIndex]], 5);

                drawText(graphics, "" + goalDiff, 153, (yPointer + 3 + i * 13), 1, 1, 0);
            }
        }

    }

    /**
     * Draws the team entries down both edges of the screen and then the connecting lines, round by
     * round from the outside in. When variant is odd (half = 1) only 8 entries from slots 16–23 are
     * listed, 32 px apart; otherwise 16 entries from slots 0–15 are listed, 16 px apart.
     */
    private static void drawBracket()
    {
        int lineY;
        int joinY;
        int nextY;

        drawSeparator(22 + 23, 140);

        int half = variant % 2;
        for (int i = 0; i < 8 / (1 + half); i++)
        {
          int yPos;
          int spacing = 16 * (1 + half);
          int matchHeight = 16 + ((variant % 2) * 16);
          int xPos = 5 + half * 10;

          // Entry y: with half 0 the rows start at 55 and step 16 px; with half 1 they start at 63 and
          // step 32 px.
          yPos = (31 + 16) + (spacing >> 1) + (matchHeight * i);

          graphics.setClip(0, 0, 176, 208);
          graphics.clipRect(0, 0, 176, 208);
          graphics.setColor(0x7f7f7f);
          graphics.fillRect(xPos, (yPos - 2), 15*2+1, 15);
          drawText(graphics, teamShortNames[cellOrder[bracketSlots[half * 16 + i]]], xPos + 1, (yPos + 4 - 1), 1, 0, 0);
          // The player's entry (matchTeams[0]) blinks for 5 of every 10 ticks.
          if(bracketSlots[half * 16 + i] != matchTeams[0] || (tick % 10) < 5)
          {
            drawTeamFlag(graphics, cellOrder[bracketSlots[half * 16 + i]], ((xPos + 5) + 11), (yPos));
            drawFrame(graphics, cellOrder[bracketSlots[half * 16 + i]], ((xPos + 5) + 11), (yPos));
          }

          xPos = 171 - half * 10;
          graphics.setClip(0, 0, 176, 208);
          graphics.clipRect(0, 0, 176, 208);
          graphics.setColor(0x7f7f7f);
          graphics.fillRect(xPos - 10 - 20, (yPos - 2), 15*2, 15);
          // The right column holds the second half of the round, 8 / (1 + half) slots after the left
          // entry.
          drawText(graphics, teamShortNames[cellOrder[bracketSlots[half * 16 + i + 8 / (1 + half)]]], xPos - 15, (yPos + 4 - 1), 1, 0, 0);
          if(bracketSlots[half * 16 + i + 8 / (1 + half)] != matchTeams[0] || (tick % 10) < 5)
          {
            drawTeamFlag(graphics, cellOrder[bracketSlots[half * 16 + i + 8 / (1 + half)]], (xPos - 10 - 20), (yPos));
            drawFrame(graphics, cellOrder[bracketSlots[half * 16 + i + 8 / (1 + half)]], (xPos - 10 - 20), (yPos));
          }

          graphics.setClip(0, 0, 176, 208);
          graphics.clipRect(0, 0, 176, 208);
        }

        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 0, 176, 208);
        // round counts down from 4 (outermost, 16 lines) to 1 (final, 2 lines); round 4 is
        // skipped when variant is 1. j runs over 2^round lines, and an even j is the left
        // side (sign −1) while an odd one is the right side (sign +1).
        for (int round = 1 + 3; round > 0; round--)
        {
            if (variant != 1 || round != 4)
            {
                for (int j = 0; j < 2 << (round - 1); j++)
                {
                    int side = j % 2;
                    int sign = side * 2 - 1;
                    // A line is coloured only once competitionRound has passed 6 − round: red if it carries
                    // the player's team, yellow otherwise. Until then it is dark teal.
                    if (competitionRound > 6 - round)
                    {
                        if (round == 1)
                        {

                            if(bracketSlots[28 + side] == matchTeams[0])
                                graphics.setColor(255, 48, 0);
                            else
                                graphics.setColor(0xffff00);


                        }
                        else if (bracketSlots[(4 - round) * (10 - (2 * (4 - round))) * 2 + side * bitMasks[round - 1] + j / 2] == matchTeams[0])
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
                    // nextY is the same value for the next round inward.
                    lineY = 8 * (bitMasks[4 - round] - 1) + (j / 2) * bitMasks[4 + (4 - round)];
                    nextY = 8 * (bitMasks[4 - (round - 1)] - 1) + (j / 2 / 2) * bitMasks[4 + (4 - (round - 1))];
                    for (int k = 0; k < 2; k++) {
                        // Each round's horizontal segment is 10 px long and 2 px thick, stepping
                        // 10 px toward the centre per round. On the left, round 4 runs from x 40
                        // to 50; on the right it runs from 136 to 126.
                        graphics.drawLine(5 + (179 - 13) * side - 35 * sign - 10 * (4 - round) * sign, 50 + 13 + lineY + k, 5 + (179 - 13) * side - 35 * sign - 10 * (4 - round + 1) * sign, 50 + 13 + lineY + k);
                    }

                    joinY = lineY;
                    // The vertical joiner is extended by one pixel at its lower end so it covers
                    // the second pixel row of the 2 px horizontal line there.
                    if (joinY > nextY) {
                        joinY = joinY + 1;
                    } else {
                        nextY = nextY + 1;
                    }
                    if (round != 1) {
                        // The joiner is coloured only when the team in this slot reappears in the
                        // next round's slot, meaning it advanced, and the next round's reveal
                        // threshold has also passed.
                        if (bracketSlots[16 + (4 - round) * (10 - (2 * (4 - round))) + side * bitMasks[round - 2] + j / 2 / 2] == bracketSlots[(4 - round) * (10 - (2 * (4 - round))) * 2 + side * bitMasks[round - 1] + j / 2] && competitionRound > 6 - round + 1)
                        {
                            
                            if(bracketSlots[16 + (4 - round) * (10 - (2 * (4 - round))) + side * bitMasks[round - 2] + j / 2 / 2] == matchTeams[0])
                                graphics.setColor(255, 48, 0);
                            else
                                graphics.setColor(0xffff00);


                        }
                        else
                        {
                            graphics.setColor(0x336666);
                        }
                        for (int k = 0; k < 2; k++) {
                            graphics.drawLine(5 + (179 - 13) * side - 35 * sign - 10 * (4 - round + 1) * sign + k, 50 + 13 + joinY, 5 + (179 - 13) * side - 35 * sign - 10 * (4 - round + 1) * sign + k, 50 + 13 + nextY);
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
    public static final void drawPanel(Graphics g, int x, int y, int w, int h)
    {
        g.setColor(0xff9a3e);
        g.fillRect(x, y, w, h);
        g.setColor(0xffffff);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(0xeb5e01);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    // Bottom bar; the lines get longer on a side that shows a label
    public static final void drawSoftkeyBar(boolean leftLabel, boolean rightLabel)
    {
        graphics.setClip(0, 198, 176, 30);
        graphics.setColor(0x0e4d4d);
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
     * Resets Battle for a new match. keyState picks the controllers: normally the left side has AI
     * mode 0 and the right side mode 1, while mode 3 sets both to 1. Modes 2 and 6 jump straight
     * to phase 2; others run the opening phase 101 with all 22 units placed at x ±2560, one on
     * each side. The method ends with matchPeriod at 1.
     */
    private static void setupMatch()
    {
        Battle.roundOver = false;
        setDefaultTeamColors();

        Battle.roundResult = 0;
        if(keyState == 0) {
          // After at least one match played the streaker can come on, with about a one-in-three
          // chance per match.
          if(matchesPlayed == 0)
            Battle.streakerDue = false;
          else
          {
            if(randomRange(0, 100) <= 33)
                Battle.streakerDue = true;
          }

          roundCounter++;
        }

        Battle.leftSide.aiMode = 0;
        Battle.rightSide.aiMode = 1;

        if(keyState == 3)
        {
            Battle.leftSide.aiMode = 1;
        } 
        else if(keyState == 2)
        {
            Battle.leftSide.attackBias = defaultAttackBias;
            Battle.leftSide.defenseBias = defaultDefenseBias;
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
        if(keyState == 2 || keyState == 6)
        {
            Battle.startSetPiece(2, Battle.turnSide, 0, 0);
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

            Battle.startSetPiece(101, Battle.turnSide, 0, 0);

            for(i = 0; i < 11; i++){
                Soldier unit;
                unit = Battle.leftSide.units[i];
                unit.posX = -(640 * 4);
                unit.posY = 102656;
                unit.facing = 0;
                unit.stopMoving(true);

                unit = Battle.rightSide.units[i];
                unit.posX = 640 * 4;
                unit.posY = 102656;
                unit.facing = 0;
                unit.stopMoving(true);
            }
        }

        // advanceStage increments first, so starting from 0 makes the first stage 1.
        matchPeriod = 0;

        advanceStage();

        drawScoreStrip();

        replayStart = 0;
        replayEnd = 0;
        replayHasFrames = false;

        Soldier.breakaway = null;
    }

    /**
     * Starts the next stage with its clock reset. Stages 1 and 2 run 45 minutes, and stage 2
     * starts its clock at 45. Stages 3 and 4 run 15 minutes, and stage 4 starts at 15.
     */
    private static void advanceStage()
    {
        matchPeriod++;

        accumulatedTime = 0L;
        clockMinutes = matchPeriod == 2 ? 45 : matchPeriod == 4 ? 15 : 0;

        clockSeconds = 0;
        blinkOn = false;

        maxMinutes = matchPeriod <= 2 ? 45 : 15;
    }

    /**
     * Stages 1 and 3 are never complete. Stage 2 ends the match unless extraTimeAllowed is set and
     * the scores are level; stage 4 works the same way with penaltiesAllowed. Stage 99 always ends
     * it.
     */
    public static final boolean isStageComplete()
    {
        boolean result = false;

        if(matchPeriod == 2)
            result = !extraTimeAllowed || Battle.leftSide.score != Battle.rightSide.score;
        else if(matchPeriod == 4)
            result = !penaltiesAllowed || Battle.leftSide.score != Battle.rightSide.score;
        else if(matchPeriod == 99)
            result = true;

        return result;
    }

    /**
     * Leaves the match: the interlude units are removed only when a streaker exists, then
     * screen state 5 is set and the scene and title bar are drawn once before tracking is
     * switched back on.
     */
    public static final void leaveMatch()
    {
        Battle.replayRequested = false;

        if(Soldier.streakerUnit != null)
        {
            Soldier.clearReached();
            Soldier.removeInterludeUnits();
        }

        setScreenState(5);
        sortEntitiesByDepth();
        drawBackground();
        renderFrame();
        updateHeaderText(false, true);
        paintScrollingHeader();
        paintTitleBar(texts[145], false, false);
        autoTrack = true;
    }

    /**
     * Called at the end of each stage. A drawn stage 2 leads to stage 3 with ends swapped, and a
     * drawn stage 4 goes to stage 99. The next call at stage 99 finishes through leaveMatch.
     * matchesPlayed is capped at 255.
     */
    public static final void processTurn()
    {
      if (isStageComplete()) {
          leaveMatch();

          returnMenu = 106;
          if (matchesPlayed < 255) {
              matchesPlayed++;
          }
      } else if (matchPeriod == 4) {
          // Stage 99 restarts with side 0 in the original facing and starts phase 8 instead of
          // advancing the stage counter.
          matchPeriod = 99;

          Battle.roundNumber = 0;
          Battle.turnSide = 0;
          Battle.leftSide.facingRight = true;
          Battle.rightSide.facingRight = false;

          Battle.startSetPiece(8, Battle.turnSide, 107008, 0);
      } else {
          // Swaps ends: the starting side and both facings flip before the next stage begins.
          Battle.turnSide = 1 - Battle.turnSide;
          Battle.leftSide.facingRight = !Battle.leftSide.facingRight;
          Battle.rightSide.facingRight = !Battle.rightSide.facingRight;

          Battle.startSetPiece(2, Battle.turnSide, 0, 0);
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

   
    public static int elapsedSeconds;
    /**
     * camStepX, camStepY, camStepZ, camStepPitch, camStepYaw and camStepZoom hold the
     * per-frame step times 256 for x, y, z, pitch, yaw and field of view.
     */
    public static int camStepX;
    public static int camStepY;

    /**
     * Clock only runs while screenTicks is not 1 and no battle phase is active. In any other state
     * lastTickTime is refreshed, so that time is never added to accumulatedTime later.
     */
    private static void updateGameClock()
    {
        if(screenTicks != 1 && Battle.phase == 0)
        {
            // Game modes 2 and 6 and stage 99 leave the clock frozen without touching
            // lastTickTime.
            if(keyState != 2 && keyState != 6)
            {
                if(matchPeriod == 99)
                {
                    return;
                }
                if(!blinkOn)
                {
                    // Example: accumulatedTime 150000 with the default limit 300000 gives 2700, so
                    // clockMinutes 45 and elapsedSeconds 0.
                    long now = System.currentTimeMillis();
                    accumulatedTime += now - lastTickTime;
                    lastTickTime = now;
                    // scale real play time onto a 90-minute match clock
                    elapsedSeconds = (int)(5400L * accumulatedTime / timeLimitMs);
                    clockMinutes = elapsedSeconds / 60;
                    elapsedSeconds %= 60;
                }
                // On reaching the limit, phase 9 starts only when the player is within ±67584 on
                // x. Otherwise blinkOn is set, which stops accumulation above. The clock is then
                // pinned at maxMinutes:00.
                if(clockMinutes >= maxMinutes)
                {
                    boolean canEnd = false;
                    if(Entity.player.posX <= 67584 && Entity.player.posX >= -67584)
                    {
                        canEnd = true;
                    } else
                    if(Entity.player.posX > 67584)
                    {
                        if(Battle.phase != 0 && Battle.phase == 3 && !Battle.sides[Battle.restartSide].facingRight)
                        {
                            canEnd = true;
                        }
                    } else
                    if(Entity.player.posX < -67584 && Battle.phase != 0 && Battle.phase == 3 && Battle.sides[Battle.restartSide].facingRight)
                    {
                        canEnd = true;
                    }
                    if(canEnd)
                    {
                        Battle.startSetPiece(9, Battle.turnSide, Entity.player.posX, Entity.player.posY);
                        blinkOn = false;
                    } else
                    {
                        blinkOn = true;
                    }
                    clockMinutes = maxMinutes;
                    elapsedSeconds = 0;
                }
                // The 45 and 15 offsets are added after the limit check, so they shift only the
                // shown value, not the end-of-time test.
                if(matchPeriod == 2)
                {
                    clockMinutes += 45;
                } else
                if(matchPeriod == 4)
                {
                    clockMinutes += 15;
                }
                // Redraws only when elapsedSeconds has moved more than 14 from the last drawn value or
                // wrapped to 0. Example: clockSeconds 20, elapsedSeconds 35 gives 35 > 34, so clockSeconds
                // becomes 35 and drawScoreStrip draws it.
                if(elapsedSeconds > clockSeconds + 14 || elapsedSeconds == 0 || elapsedSeconds + 14 < clockSeconds)
                {
                    clockSeconds = elapsedSeconds;
                    drawScoreStrip();
                }
                return;
            }
            return;
        }
        lastTickTime = System.currentTimeMillis();
    }

    /**
     * Advances the simulation one frame rather than drawing. Entities in stance 0 move first, in
     * reverse order. Then the streaker and stewardUnits move and possession is updated. If
     * Battle.advancePhase returns true, only the player state is updated that frame and all unit
     * logic is skipped.
     */
    private static void updateScene()
    {
        for(int i = Entity.entityTotal - 1; i >= 0; i--)
        {
            Entity entity;
            if((entity = Entity.entities[i]).stance == 0)
            {
                entity.move();
            }
        }

        if(Soldier.streakerUnit != null)
        {
            Soldier.streakerUnit.move();
            for(int j = 0; j < Soldier.stewardCount; j++)
            {
                Soldier.stewardUnits[j].move();
            }

        }
        Soldier.updatePossession();
        if(Battle.advancePhase())
        {
            Entity.player.updateState();
            return;
        }
        if(Soldier.streakerUnit != null)
        {
            Soldier.updateInterlude();
            // Checked again because updateInterlude may clear streakerUnit.
            if(Soldier.streakerUnit != null)
            {
                Soldier.streakerUnit.updateUnit();
            }
            for(int k = 0; k < Soldier.stewardCount; k++)
            {
                if(Soldier.stewardUnits[k] != null)
                {
                    Soldier.stewardUnits[k].updateUnit();
                }
            }

        }
        Battle.updateSide();
        Battle.leftSide.update();
        Battle.rightSide.update();
        // Walks unit slots 10 down to 0 on both sides. In modes 1 and 2, and in mode 6 unless one
        // of its conditions holds, right-side units are skipped; in that case only the goalkeeper
        // is updated, once, when l reaches 0.
        for(int l = 10; l >= 0; l--)
        {
            if(keyState != 6 || Battle.stageIndex < 10 || Battle.leftSide.units[l].selected)
            {
                Battle.leftSide.units[l].updateUnit();
            }
            if(keyState != 2 && keyState != 1 && (keyState != 6 || l == 0 || Battle.phase != 0 || Battle.stageIndex >= 10 && l == 9))
            {
                Battle.rightSide.units[l].updateUnit();
            } else
            if(l == 0)
            {
                Battle.rightSide.goalkeeper.updateUnit();
            }
        }

        Entity.player.updateState();
    }

    /**
     * Maps the camera yaw to one of eight 45-degree sectors. Yaw is negated, offset by 22 so each
     * sector is centred on a multiple of 45, and wrapped once into 0..359. Example: yaw -90
     * degrees gives 112, sector 2. The single wrap assumes the yaw is within one turn.
     */
    public static final int getSectorIndex()
    {
        int angle = -(cameraYaw >> 8) + 22;
        if(angle >= 360)
        {
            angle -= 360;
        } else
        if(angle < 0)
        {
            angle += 360;
        }
        return angle / 45;
    }

    /**
     * Aims the camera 300 units back from the aim point along angle. worldX and worldY are read
     * right after setWorldPoint, the same order updateCameraTarget uses. The >>8 removes
     * the table scale. Example: angle 90 gives a yaw of 180 degrees. 20992 is 82 degrees in the
     * 8-bit fixed point.
     */
    public static final void startCameraIntro(boolean instant, int x, int y, int z, int angle, int param)
    {
        cameraMode = 3;
        GameCanvas.instant = instant;
        setWorldPoint(x, y, z);
        targetX = worldX - (300 * cosDeg(angle) >> 8);
        targetY = worldY + (300 * sinDeg(angle) >> 8);
        targetZ = 90;
        targetPitch = 20992;
        targetYaw = (270 - angle << 8) + 0;
        targetZoom = 22;
    }

    /**
     * The near plane depends on the mode. Below height 130 in the remaining cases it follows the
     * camera: z 100 gives 70, and z 20 gives -10, which is raised to 1 so the projection stays
     * valid. The three try blocks are independent, so a failure in one still lets the later steps
     * run.
     */
    public static final void applyCamera(float x, float y, float z, int pitch, int yaw, float fov)
    {
        try
        {
            if(cameraMode == 0 && cameraPreset == 1)
            {
                sceneCamera.setPerspective(fov, 0.84615386F, 130F, 2000F);
            } else
            if(cameraMode == 0 && cameraPreset == 2)
            {
                sceneCamera.setPerspective(fov, 0.84615386F, 310F, 2000F);
            } else
            if(cameraMode == 4)
            {
                sceneCamera.setPerspective(fov, 0.84615386F, 180F, 2000F);
            } else
            if(130F < z || cameraMode == 3)
            {
                sceneCamera.setPerspective(fov, 0.84615386F, 130F, 2000F);
            } else
            {
                int near;
                if((near = (int)z - 30) <= 0)
                {
                    near = 1;
                }
                sceneCamera.setPerspective(fov, 0.84615386F, near, 2000F);
            }
            sceneCamera.setTranslation(x, y, z);
            // Orientation is set about X first and then pre-rotated about Z, so pitch tilts the
            // view and yaw spins it around the vertical axis.
            sceneCamera.setOrientation(pitch / 256F, 1.0F, 0.0F, 0.0F);
            sceneCamera.preRotate(yaw / 256F, 0.0F, 0.0F, 1.0F);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            System.out.println("setCamera Error:cal ");
        }
        try
        {
            extractViewMatrix(sceneCamera, viewMatrix);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            System.out.println("setCamera Error:GetCameraInverTransform() ");
        }
        try
        {
            calcBounds(viewMatrix);
            return;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            System.out.println("setCamera Error:Get3DBoundInGround() ");
        }
    }

    /**
     * Applies the pose at the origin, then takes the negated results of intersectGround as the
     * position offsets. Callers then reapply the camera at their own position plus these offsets.
     */
    public static final void setCameraPose(float z, int pitch, int yaw, float fov)
    {
        applyCamera(0.0F, 0.0F, z, pitch, yaw, fov);
        intersectGround(0.0F, 0.0F, viewMatrix);
        offsetX = -groundX;
        offsetY = -groundY;
    }

    /**
     * Orbit mode keeps instant set, because updateCameraTarget clears it only outside cameraMode 4,
     * so the orbit snaps to the player every frame. angle stays 0, so yaw is 90 degrees unless
     * state is 2, which draws from randomRange(0, 180); flip false turns it by 180.
     */
    public static final void startOrbitView(int state, boolean flip)
    {
        cameraMode = 4;
        instant = true;
        stateArg = state;
        int angle = 0;
        targetZ = 177;
        targetPitch = 18688;
        targetZoom = 21;
        if(stateArg != 2)
        {
            targetYaw = 90 + angle;
        } else
        {
            targetYaw = randomRange(0, 180);
        }
        if(!flip)
        {
            targetYaw -= 180;
        }
        // targetPitch is already stored shifted. Yaw is converted here, while targetZ and
        // targetZoom stay in plain units.
        targetYaw <<= 8;
        setCameraPose(targetZ, targetPitch, targetYaw, targetZoom);
    }

    public static final void setFreeView(boolean instant)
    {
        cameraMode = 0;
        GameCanvas.instant = instant;
    }

    /**
     * cameraMode 1 keeps the given entity; cameraMode 0 lets updateCameraTarget choose one every
     * frame.
     */
    public static final void followEntity(boolean instant, Entity entity, boolean follow)
    {
        cameraMode = 1;
        GameCanvas.instant = instant;
        followedEntity = entity;
        followingTarget = follow;
    }

    /**
     * Interpolates backwards from the end pose: with animFrames equal to the frame count this
     * yields the start pose, and at 0 the end pose, so frames+1 poses are applied. Once animFrames
     * drops below 0 nothing is reapplied and the camera holds its last pose until cameraMode
     * changes.
     */
    public static final void stepTransition()
    {
        if(animFrames >= 0)
        {
            cameraX = targetX - (animFrames * camStepX >> 8);
            cameraY = targetY - (animFrames * camStepY >> 8);
            cameraZ = targetZ - (animFrames * camStepZ >> 8);
            cameraZoom = ((targetZoom << 8) - animFrames * camStepZoom) / 256F;
            cameraPitch = targetPitch - animFrames * camStepPitch;
            cameraYaw = targetYaw - animFrames * camStepYaw;
            applyCamera(cameraX, cameraY, cameraZ, cameraPitch, cameraYaw, cameraZoom);
            animFrames--;
        }
    }

    /**
     * Only z, angles and field of view move. x and y stay at the stored start point, shifted by
     * the offsets setCameraPose derives from the current angle each frame.
     */
    public static final void stepTransitionFast()
    {
        if(animFrames >= 0)
        {
            cameraZ = ((targetZ << 8) - animFrames * camStepZ) / 256F;
            cameraZoom = ((targetZoom << 8) - animFrames * camStepZoom) / 256F;
            cameraPitch = targetPitch - animFrames * camStepPitch;
            cameraYaw = targetYaw - animFrames * camStepYaw;
            setCameraPose(cameraZ, cameraPitch, cameraYaw, cameraZoom);
            applyCamera(targetX + offsetX, targetY + offsetY, cameraZ, cameraPitch, cameraYaw, cameraZoom);
            animFrames--;
        }
    }

    /**
     * frames must be nonzero, since every step divides by it. Example: preset 0 yaw 124 to 140
     * over 16 frames gives camStepYaw (16<<8)/16 = 256, and the first frame yields
     * (140*256) - 16*256 = 124 degrees.
     */
    public static final void setFullTransition(int frames, int startX, int startY, int startZ, int startPitch, int startYaw, int startFov, int endX, int endY, int endZ, int endPitch, int endYaw, int endFov)
    {
        animFrames = frames;
        camStepX = (endX - startX << 8) / frames;
        camStepY = (endY - startY << 8) / frames;
        camStepZ = (endZ - startZ << 8) / frames;
        camStepPitch = (endPitch - startPitch << 8) / frames;
        camStepYaw = (endYaw - startYaw << 8) / frames;
        camStepZoom = (endFov - startFov << 8) / frames;
        targetX = endX;
        targetY = endY;
        targetZ = endZ;
        targetZoom = endFov;
        targetYaw = endYaw << 8;
        targetPitch = endPitch << 8;
        cameraMode = 5;
    }

    /**
     * Unlike setFullTransition, cameraMode is left unchanged; setMenuCamera sets cameraMode 6
     * afterwards so stepTransitionFast plays it.
     */
    public static final void setPartialTransition(int frames, int startX, int startY, int startZ, int startPitch, int startYaw, int startFov, int endZ, int endPitch, int endYaw, int endFov)
    {
        animFrames = frames;
        camStepZ = (endZ - startZ << 8) / frames;
        camStepPitch = (endPitch - startPitch << 8) / frames;
        camStepYaw = (endYaw - startYaw << 8) / frames;
        camStepZoom = (endFov - startFov << 8) / frames;
        targetX = startX;
        targetY = startY;
        targetZ = endZ;
        targetZoom = endFov;
        targetYaw = endYaw << 8;
        targetPitch = endPitch << 8;
    }

    /**
     * Each preset is a fixed pose, with presets 0, 2 and 3 panning yaw a few degrees over the
     * given frames. Unknown presets leave the camera mode unchanged.
     */
    public static final void applyPresetCamera(int frames, int preset)
    {
        switch(preset)
        {
        default:
            break;

        case 0:
            setFullTransition(frames, 610, 400, 92, 87, 124, 15, 610, 400, 92, 87, 140, 15);
            break;

        case 1:
            setFullTransition(frames, 90, 330, 227, 64, 168, 20, 90, 330, 227, 64, 168, 20);
            break;

        case 2:
            setFullTransition(frames, 20, -650, 151, 83, 47, 23, 20, -650, 151, 83, 5, 23);
            break;

        case 3:
            setFullTransition(frames, -10, -650, 151, 83, -47, 23, -10, -650, 151, 83, -5, 23);
            break;
        }
    }

    /**
     * Each variant ends on the same z, pitch, field of view and yaw that updateCameraParams uses
     * for that variant, for example 340, 58, 18 and 0 for variant 0, so the pose matches when
     * normal tracking resumes.
     */
    public static final void setMenuCamera(int frames, int mode)
    {
        switch(cameraPreset)
        {
        default:
            break;

        case 0:
            setPartialTransition(frames, 0, 0, 85, 82, -90, 13, 340, 58, 0, 18);
            cameraMode = 6;
            break;

        case 1:
            setPartialTransition(frames, 0, 0, 85, 82, -90, 13, 287, 65, 0, 15);
            cameraMode = 6;
            break;

        case 2:
            setPartialTransition(frames, 0, 0, 85, 82, 0, 13, 418, 67, 90, 14);
            cameraMode = 6;
            break;
        }
    }

    /**
     * Starts from the live camera position and the current angles converted to whole degrees, with
     * the field of view rounded. It moves over the given number of frames to a fixed pose on the side of the
     * field the player is on.
     */
    public static final void updateFollowCamera(int frames)
    {
        int endX;
        int endYaw;
        if(cameraPreset == 2)
        {
            return;
        }
        sceneCamera.getTranslation(floatBuffer);
        if(Entity.player.posX > 0)
        {
            endX = 280;
            endYaw = -37;
        } else
        {
            endX = -280;
            endYaw = 37;
        }
        if(cameraPreset == 2)
        {
            return;
        } else
        {
            setFullTransition(frames, (int)floatBuffer[0], (int)floatBuffer[1], (int)floatBuffer[2], cameraPitch >> 8, cameraYaw >> 8, (int)(0.5F + cameraZoom), endX, -310, 95, 78, endYaw, 22);
            return;
        }
    }

    public static final void setSideTransition(int frames, boolean mirrorX, boolean mirrorY)
    {
        if(!mirrorY)
        {
            if(!mirrorX)
            {
                setFullTransition(frames, -140, 650, 217, 80, 165, 16, -140, 650, 217, 80, 159, 16);
            } else
            {
                setFullTransition(frames, 140, 650, 217, 80, -165, 16, 140, 650, 217, 80, -159, 16);
            }
            return;
        }
        if(!mirrorX)
        {
            setFullTransition(frames, -140, -650, 217, 80, 15, 16, -140, -650, 217, 80, 21, 16);
        } else
        {
            setFullTransition(frames, 140, -650, 217, 80, -15, 16, 140, -650, 217, 80, -21, 16);
        }
    }

    /**
     * Start and end are equal, so the camera holds one fixed pose for the given frames. Sides
     * other than 0..2 change nothing.
     */
    public static final void setGoalCamera(int frames, int side)
    {
        switch(side)
        {
        case 0:
            setFullTransition(frames, 200, -340, 260, 54, 32, 22, 200, -340, 260, 54, 32, 22);
            break;

        case 1:
            setFullTransition(frames, 230, -730, 387, 54, 32, 25, 230, -730, 387, 54, 32, 25);
            break;

        case 2:
            setFullTransition(frames, 800, -200, 513, 50, 79, 53, 800, -200, 513, 50, 79, 53);
            break;
        }
    }

    /**
     * Builds a three-segment yaw sweep. It turns from a small offset to ±90 degrees in 12 frames,
     * holds for 12 frames because keys 1 and 2 are equal, then returns in 24 frames. Ignored while
     * a sweep is already running.
     */
    public static final void startKeyframes()
    {
        if(animating)
        {
            return;
        }
        if(cameraPreset == 2)
        {
            animating = false;
            return;
        }
        keyCount = 3;
        keyFrames[0] = 12;
        keyFrames[1] = 12;
        keyFrames[2] = 24;
        if(Entity.player.posX > 0)
        {
            switch(cameraPreset)
            {
            case 0:
                yawKeys[0] = -3;
                break;

            case 1:
                yawKeys[0] = -3;
                break;

            case 2:
                yawKeys[0] = 90;
                break;
            }
            yawKeys[1] = yawKeys[2] = -90;
        } else
        {
            switch(cameraPreset)
            {
            case 0:
                yawKeys[0] = 3;
                break;

            case 1:
                yawKeys[0] = 3;
                break;

            case 2:
                yawKeys[0] = -90;
                break;
            }
            yawKeys[1] = yawKeys[2] = 90;
        }
        // the sweep returns to the starting yaw
        yawKeys[3] = yawKeys[0];
        animating = true;
        // Both start at -1, so the first stepKeyframes call immediately advances into segment 0.
        animFrames = -1;
        keyIndex = -1;
    }

    /**
     * Example: player x > 0, variant 0, segment 0 goes from -3 to -90 over 12 frames.
     * camStepYaw is (-87<<8)/12 = -1856, and the first frame gives -23040 + 12*1856 =
     * -768, which is -3 degrees. While Entity.paused holds, the hold segment is never left.
     */
    public static final void stepKeyframes()
    {
        if(keyIndex < keyCount && keyCount > 0)
        {
            if(animFrames < 0 && (!Entity.paused || keyIndex != 1))
            {
                keyIndex++;
                if(keyIndex < keyCount)
                {
                    animFrames = keyFrames[keyIndex];
                    targetYaw = yawKeys[keyIndex + 1];
                    camStepYaw = (targetYaw - yawKeys[keyIndex] << 8) / animFrames;
                    targetYaw <<= 8;
                }
            }
            if(animFrames >= 0)
            {
                cameraYaw = targetYaw - animFrames * camStepYaw;
                animFrames--;
            }
        }
        if(keyIndex >= keyCount)
        {
            animating = false;
        }
    }

    public static final void setAnimating(boolean value)
    {
        animating = value;
    }

    public static final boolean isAnimating()
    {
        return animating;
    }

    /**
     * Smooths the camera toward a target point. A pending instant request forces a snap once,
     * except in orbit mode. In cameraMode 0 the target is chosen by priority: streaker, then
     * ballHolder, then passReceiver, else the player.
     */
    public static final void updateCameraTarget(boolean force)
    {
        if(instant)
        {
            force = true;
            if(cameraMode != 4)
            {
                instant = false;
            }
        }
        if(cameraMode == 0)
        {
            if(Soldier.streakerUnit == null && (Soldier.ballHolder == null || Soldier.possessionTicks <= 2 && Battle.phase == 0) && Soldier.passReceiver == null)
            {
                followedEntity = Entity.player;
                followingTarget = false;
            } else
            {
                if(Soldier.streakerUnit != null)
                {
                    followedEntity = Soldier.streakerUnit;
                } else
                if(Soldier.ballHolder != null)
                {
                    followedEntity = Soldier.ballHolder;
                } else
                if(Soldier.passReceiver != null)
                {
                    followedEntity = Soldier.passReceiver;
                } else
                {
                    followedEntity = Entity.player;
                }
                followingTarget = true;
            }
        }
        if(cameraMode == 0 || cameraMode == 1)
        {
            setWorldPoint(followedEntity.posX, followedEntity.posY, 0);
            if(!followingTarget)
            {
                // Lag is the per-frame step cap handed to clampDelta: 18 when just tracking the
                // player, 6 or 8 when following a unit.
                lagY = lagX = 18;
            } else
            {
                lagY = lagX = Soldier.passReceiver == null ? 6 : 8;
            }
            targetX = worldX;
            targetY = worldY;
            if(followingTarget)
            {
                // lead the camera in the direction the unit faces
                Soldier soldier = followedEntity.type == 2 ? Soldier.lastToucher : (Soldier)followedEntity;
                switch(soldier.facing)
                {
                case 3:
                case 2:
                case 1:
                    targetX += 29;
                    break;

                case 0:
                    targetY -= 10;
                    break;

                case 7:
                case 6:
                case 5:
                    targetX -= 29;
                    break;

                case 4:
                    targetY += 10;
                    break;
                }
            }
            if((Battle.phase == 1 || Battle.phase == 2) && (Battle.subPhase == 3 || Battle.subPhase == 3 || Battle.subPhase == 9))
            {
                targetY = targetX = 0;
            }
        }
        if(cameraMode == 4)
        {
            followedEntity = Entity.player;
            setWorldPoint(followedEntity.posX, followedEntity.posY, 0);
            targetX = worldX;
            targetY = worldY;
        }
        if(force)
        {
            cameraX = targetX;
            cameraY = targetY;
            panX = panY = 0;
        } else
        if(cameraMode != 2)
        {
            // After capping, a step is dropped for one frame when it reverses the previous step.
            // The x step is dropped when it opposes the player's x velocity, and the y step when
            // it has the same sign as velY. Recording the zeroed step lets movement resume on the
            // next frame.
            int dx = targetX - cameraX;
            int dy = targetY - cameraY;
            dx = clampDelta(dx, lagX);
            dy = clampDelta(dy, lagY);
            if(panX > 0 && dx < 0 || panX < 0 && dx > 0)
            {
                dx = 0;
            }
            if(panY > 0 && dy < 0 || panY < 0 && dy > 0)
            {
                dy = 0;
            }
            if(Entity.player.velX > 0 && dx < 0 || Entity.player.velX < 0 && dx > 0)
            {
                dx = 0;
            }
            if(Entity.player.velY < 0 && dy < 0 || Entity.player.velY > 0 && dy > 0)
            {
                dy = 0;
            }
            cameraX += dx;
            cameraY += dy;
            panX = dx;
            panY = dy;
        }
        // Clamps the camera to the pan area. In orbit mode the yaw is folded into -90..90 first.
        // Example: yaw 120 folds to 60, so maxX shrinks by 60 when the player is at positive x,
        // and the y bound grows by 30.
        if(cameraMode == 0 || cameraMode == 1 || cameraMode == 4)
        {
            int maxX = maxPanX;
            int minY = maxPanY;
            int maxY = maxPanY;
            if(cameraMode == 4)
            {
                int angle = targetYaw >> 8;
                if(angle > 90)
                {
                    angle = 180 - angle;
                } else
                if(angle < -90)
                {
                    angle = -180 - angle;
                }
                if(angle > 45)
                {
                    if(Entity.player.posX > 0)
                    {
                        maxX -= angle;
                    }
                    minY += angle >> 1;
                } else
                if(angle < -45)
                {
                    if(Entity.player.posX < 0)
                    {
                        maxX += angle;
                    }
                    minY -= angle >> 1;
                } else
                {
                    maxX += 50;
                    minY -= 20;
                }
                maxY = minY;
            } else
            if(Battle.phase == 1 || screenState == 2 && level == 51 && tick == 0)
            {
                maxX += 50;
                maxY += 50;
                minY += 30;
            } else
            if(isAnimating())
            {
                maxX += 200;
            }
            if(cameraPreset == 2)
            {
                cameraX = clamp(cameraX, -maxX, maxX - 50);
            } else
            if(cameraPreset == 1 && cameraMode == 0)
            {
                cameraX = clamp(cameraX, -maxX - 15, maxX + 15);
            } else
            {
                cameraX = clamp(cameraX, -maxX, maxX);
            }
            if(cameraPreset == 2 && cameraMode == 0)
            {
                cameraY = clamp(cameraY, -minY - 40, maxY + 40);
            } else
            {
                cameraY = clamp(cameraY, -minY, maxY);
            }
        }
    }

    /**
     * Sets the per-variant height, pitch and field of view. Outside variant 2 yaw follows the
     * target's x in fixed point: x 67584 gives 67584*-3/528 = -384, that is -1.5 degrees. While a
     * sweep runs, stepKeyframes owns the yaw.
     */
    public static final void updateCameraParams()
    {
        if(cameraMode == 0 || cameraMode == 1)
        {
            int followX = followedEntity.posX;
            if(cameraPreset == 0)
            {
                if(!animating)
                {
                    targetYaw = 0 + followX * -3 / 528;
                }
                targetZ = 340;
                targetZoom = 18;
                targetPitch = 14848;
            } else
            if(cameraPreset == 1)
            {
                if(!animating)
                {
                    targetYaw = 0 + followX * -3 / 528;
                }
                targetZ = 287;
                targetZoom = 15;
                targetPitch = 16640;
            } else
            {
                if(!animating)
                {
                    targetYaw = 23040;
                }
                targetZ = 418;
                targetZoom = 14;
                targetPitch = 17152;
            }
        }
        cameraZ = targetZ;
        cameraPitch = targetPitch;
        if(!animating)
        {
            cameraYaw = targetYaw;
        }
        cameraZoom = targetZoom;
    }

    /**
     * Shifts the camera sideways in proportion to yaw. Example: variant 0 with yaw -384 gives
     * -(211200/57) = -3705, shifted right by 8 to -15. Camera modes other than 0, 1 and 3 keep the
     * previous offsets.
     */
    public static final void updateCameraOffsets()
    {
        if(cameraMode == 0 || cameraMode == 1)
        {
            if(cameraPreset == 0)
            {
                offsetY = -550F;
                offsetX = -(-550 * cameraYaw / 57) >> 8;
            } else
            if(cameraPreset == 1)
            {
                offsetY = -610F;
                offsetX = -(-610 * cameraYaw / 57) >> 8;
            } else
            {
                offsetY = 0.0F;
                offsetX = 1000F;
            }
        } else
        if(cameraMode == 3)
        {
            offsetY = 0.0F;
            offsetX = 0.0F;
        }
    }

    public static final void updateCamera(boolean instant)
    {
        if(cameraMode == 5)
        {
            stepTransition();
            return;
        }
        if(cameraMode == 6)
        {
            stepTransitionFast();
            return;
        }
        updateCameraTarget(instant);
        updateCameraParams();
        // During a sweep the offsets come from setCameraPose for the swept yaw, not from the fixed
        // per-variant formula.
        if(animating)
        {
            stepKeyframes();
            setCameraPose(cameraZ, cameraPitch, cameraYaw, cameraZoom);
        } else
        {
            updateCameraOffsets();
        }
        applyCamera(cameraX + offsetX, cameraY + offsetY, cameraZ, cameraPitch, cameraYaw, cameraZoom);
    }

    /**
     * Returns delta unchanged when within |limit|. Otherwise it returns a step of |limit| plus 1,
     * or plus 2 when |delta| is 16 or more, with delta's sign. Example: delta 40, limit 6 gives 8;
     * delta 10 gives 7; delta -40 gives -8.
     */
    private static int clampDelta(int delta, int limit)
    {
        if((delta >= 0 ? delta : -delta) > (limit >= 0 ? limit : -limit))
        {
            if(delta > 0)
            {
                int step = delta < 16 ? 1 : 2;
                if(limit > 0)
                {
                    delta = step + limit;
                } else
                {
                    delta = step - limit;
                }
            } else
            {
                int step = delta > -16 ? -1 : -2;
                if(limit < 0)
                {
                    delta = step + limit;
                } else
                {
                    delta = step - limit;
                }
            }
        }
        return delta;
    }

    /**
     * Folds the angle into 0..90 by quadrant and reads sinTable, whose values are sine scaled by
     * 256. angle must be within 0..360; for example 200 returns -sinTable[20].
     */
    static final int sinDeg(int angle)
    {
        if(angle <= 90)
        {
            return sinTable[angle];
        }
        if(angle <= 180)
        {
            return sinTable[180 - angle];
        }
        if(angle <= 270)
        {
            return -sinTable[angle - 180];
        } else
        {
            return -sinTable[360 - angle];
        }
    }

    /**
     * Uses the same quadrant folding as sinDeg, reading the table at the complementary angle.
     * angle must be within 0..360.
     */
    static final int cosDeg(int angle)
    {
        if(angle <= 90)
        {
            return sinTable[90 - angle];
        }
        if(angle <= 180)
        {
            return -sinTable[angle - 90];
        }
        if(angle <= 270)
        {
            return -sinTable[270 - angle];
        } else
        {
            return sinTable[angle - 270];
        }
    }

    /**
     * Gets the angle from the ratio |y|/r scaled by 256, matched against the sine table. x is used
     * only for its sign when choosing the quadrant. r must be nonzero. The result lies in 0..360
     * inclusive.
     */
    static final int atan2Deg(int x, int y, int r)
    {
        int sine = (y << 8) / r;
        if(sine < 0)
        {
            sine = -sine;
        }
        // binary search of the sine table for the nearest angle in 0..90
        int begin = 0;
        int end = 90;
        int result;
        for(result = begin + end >> 1; sinTable[result] != sine && begin < end; result = begin + end >> 1)
        {
            if(begin + 1 == end)
            {
                // When the interval shrinks to two neighbours, the one whose table value is closer
                // to the ratio wins.
                result = (sine - sinTable[begin]) < (sinTable[end] - sine) ? begin : end;
                break;
            }
            if(sine < sinTable[result])
            {
                end = result;
            } else
            {
                begin = result;
            }
        }

        if(x >= 0)
        {
            if(y >= 0)
            {
                return result;
            } else
            {
                return 360 - result;
            }
        }
        if(y >= 0)
        {
            return 180 - result;
        } else
        {
            return 180 + result;
        }
    }

   /*
    * Renders a 3D stadium view with M3G each frame, drawing only the scene pieces whose area falls
    * inside a footprint box, then draws 2D layers on top. calcBounds calls intersectGround for the
    * four corners (±1, ±1) and folds the groundX/groundY values left after each call into
    * boundLeft/boundRight (the x range) and boundBottom/boundTop (the y range). drawScene tests that box
    * against fixed edge constants to choose which stadium pieces, ad boards, corner flags and seats
    * to render. The load methods fill the static groups and meshes that drawScene reads, so they must
    * run before drawing, and all of this state is static and shared. drawScene also sets rightCageInView
    * and leftCageInView, which drawBackground clears at the start of every frame, and getAngle turns a
    * vector into whole degrees through a tangent lookup.
    */

    // Binary search of the tangent table for the current ratio; returns an angle in degrees
    private static int lookupAngle() {
        // Bisects indices 0..89 of tanTable, which must be ascending; low + high >> 1 parses as
        // (low + high) >> 1 because + binds tighter than a shift.
        int low = 0;
        int high = 89;
        int mid = 44;
        while (low + 1 < high) {
            mid = low + high >> 1;
            // An exact match returns at once; otherwise the range narrows until low and high are
            // adjacent and the last mid is returned, so the result lies between 1 and 88.
            if (ratio == tanTable[mid]) {
                return mid;
            }
            if (ratio < tanTable[mid]) {
                high = mid;
                continue;
            }
            low = mid;
        }
        return mid;
    }

    // Angle in whole degrees (0..359) of the vector (dx, dy)
    public static final int getAngle(int dx, int dy) {
        // ratio is the tangent scaled by 256, computed with integer division; dx = 0 is given
        // ratioLimit + 1 so it falls into the near-vertical branch instead of dividing by zero.
        if (dx == 0) {
            ratio = ratioLimit + 1;
        } else {
            ratio = (dy << 8) / dx;
        }
        // Only the magnitude is searched and the signs of dx and dy pick the quadrant. Example: dx
        // = -5, dy = 3 gives 768 / -5 = -153, so ratio is 153, and dx < 0 with dy > 0 returns 180
        // minus the lookup.
        if (ratio < 0) {
            ratio = -ratio;
        }
        // Above ratioLimit the vector counts as vertical: dy > 0 gives 90 and dy < 0 gives 270; dy
        // == 0 is reachable here only when dx and dy are both 0, which gives 0.
        if (ratio > ratioLimit) {
            if (dy > 0) {
                return 90;
            }
            if (dy == 0) {
                return 0;
            }
            return 270;
        }
        // A nonzero dx with dy = 0 gives ratio 0 and is answered directly as 0 or 180, with no
        // search.
        if (dx > 0) {
            if (dy > 0) {
                return lookupAngle();
            }
            if (dy == 0) {
                return 0;
            }
            return 360 - lookupAngle();
        }
        if (dy > 0) {
            return 180 - lookupAngle();
        }
        if (dy == 0) {
            return 180;
        }
        return 180 + lookupAngle();
    }

    public static final void drawBackground() {
        // Cleared first so that only this frame's drawScene can set them.
        rightCageInView = false;
        leftCageInView = false;
        try {
            // The target and viewport are fixed at 176 by 208.
            graphics3d.bindTarget(graphics);
            graphics3d.setViewport(0, 0, 176, 208);
            drawScene(graphics3d);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("drawBgFast Error");
        }
        // Release runs in its own try so the target is let go even when binding or drawing threw.
        try {
            graphics3d.releaseTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Drawn after releaseTarget, so these 2D layers land on top of the 3D frame.
        drawWireframe(graphics, viewMatrix);
        // && binds tighter than ||: the HUD is shown in phases 101 to 103, in phase 9 only when
        // isStageComplete(), and in phase 1 only with subPhase 0, not paused and timer at least 100.
        if (Battle.phase == 101 || Battle.phase == 102 || Battle.phase == 103 || Battle.phase == 9 && isStageComplete()
                || Battle.phase == 1 && Battle.subPhase == 0 && !Battle.paused && Battle.phaseTicks >= 100) {
            drawParticles(graphics);
        }
    }

    public static final void resetCounters() {
        animFrame = 0;
        wipeLineX = 0;
        animStep = 0;
    }


    public static final void buildAdMesh(int segmentCount, int segmentWidth, int boardHeight, int depth, Image2D image) {
        // Six shorts per column: a top vertex (x, 0, depth) and a bottom vertex (x, -boardHeight, 0),
        // so the vertices alternate top and bottom as a triangle strip needs.
        short[] positions = new short[6 * (segmentCount + 1)];
        vertexBytes = null;
        vertexBytes = new byte[4 * (segmentCount + 1)];
        for (int index = 0; index <= segmentCount; ++index) {
            // Columns are centred on x = 0: with segmentCount 4 and segmentWidth 66, index 0 gives
            // (-4 * 66) >> 1 = -132 and index 4 gives 132.
            positions[6 * index] = (short) (((2 * index - segmentCount) * segmentWidth) >> 1);
            positions[6 * index + 1] = 0;
            positions[6 * index + 2] = (short) depth;
            positions[6 * index + 3] = positions[6 * index];
            positions[6 * index + 4] = (short) (-boardHeight);
            positions[6 * index + 5] = 0;
            // s = index * 8, with t = 0 on top and 16 on the bottom; at the 1/32 scale set below,
            // four segments span s 0..1 and the board shows t 0..0.5 of the texture.
            vertexBytes[4 * index] = (byte) ((index << 3) & 0xFF);
            vertexBytes[4 * index + 1] = 0;
            vertexBytes[4 * index + 2] = (byte) ((index << 3) & 0xFF);
            vertexBytes[4 * index + 3] = 16;
        }
        VertexBuffer buffer = new VertexBuffer();
        // 2(n + 1) vertices with three 2-byte components each, bound at scale 1.
        VertexArray positionArray = new VertexArray(2 * (segmentCount + 1), 3, 2);
        positionArray.set(0, 2 * (segmentCount + 1), positions);
        buffer.setPositions(positionArray, 1.0F, null);
        vertexArray = null;
        // Kept in a field together with vertexBytes so scrollAd can rewrite the t values later; one
        // byte per component.
        vertexArray = new VertexArray(2 * (segmentCount + 1), 2, 1);
        vertexArray.set(0, 2 * (segmentCount + 1), vertexBytes);
        buffer.setTexCoords(0, vertexArray, 0.03125F, null);
        int[] stripLengths = new int[1];
        stripLengths[0] = 2 * (segmentCount + 1);
        // A single strip covering every vertex from index 0.
        TriangleStripArray strip = new TriangleStripArray(0, stripLengths);
        Appearance appearance = new Appearance();
        appearance.setTexture(0, new Texture2D(image));
        propMesh = new Mesh(buffer, strip, appearance);
        // Total board width, which drawScene uses to place neighbouring copies edge to edge.
        adBoardWidth = segmentCount * segmentWidth;
    }

    public static final void scrollAd(int period, int step) {
        if (propMesh != null) {
            VertexBuffer vertexBuffer = propMesh.getVertexBuffer();
            // With drawScene's call scrollAd(19200, 100), offsetUnits is 1600 and each half is
            // 9600 ms long: it rests for its first 8000 ms and slides during its last 1600 ms.
            int offsetUnits = step << 4;
            int offset = 0;
            int phasePos = (int) (System.currentTimeMillis() % period);
            int halfPhase = 0;
            int shift;
            // First half: phasePos 9000 gives shift 1000 and offset 10. Second half: the base
            // offset is 16 and halfPhase is 2, so phasePos 19000 gives shift 1400 and offset 16 + 14 = 30.
            if (phasePos < (period >> 1)) {
                shift = phasePos - ((period >> 1) - offsetUnits);
            } else {
                shift = phasePos - (period - offsetUnits);
                offset = 16;
                halfPhase = 2;
            }
            // While resting, the buffer is rewritten once on entering the half and then left
            // alone; while sliding it is rewritten on every call, moving t by one unit per step
            // milliseconds.
            if (shift < 0) {
                if (adPhase == halfPhase) {
                    return;   // already showing correct half
                }
                adPhase = halfPhase;
            } else {
                offset += shift / step;
                adPhase = halfPhase + 1;
            }

            // two vertices per strip column
            int halfVertices = vertexBuffer.getVertexCount() >> 1;
            for (int index = 0; index < halfVertices; ++index) {
                // Bytes 1 and 3 of each column are the t of its top and bottom vertex, so the
                // window stays 16 units tall and only moves.
                vertexBytes[4 * index + 1] = (byte) offset;
                vertexBytes[4 * index + 3] = (byte) (16 + offset);
            }
            vertexArray.set(0, halfVertices << 1, vertexBytes);
            // Rebound with the same 1/32 scale that buildAdMesh used.
            vertexBuffer.setTexCoords(0, vertexArray, 0.03125F, null);
        }
    }

    public static final int getAnimationDuration(SkinnedMesh mesh) {
        Group skeleton = mesh.getSkeleton();
        int duration = 0;

        int childCount = skeleton.getChildCount();
        // Takes the first skeleton child that has any animation track and reads only its track 0;
        // returns 0 when no child is animated.
        for (int index = 0; index < childCount; ++index) {
            if (skeleton.getChild(index).getAnimationTrackCount() > 0) {
                AnimationTrack animationTrack = skeleton.getChild(index).getAnimationTrack(0);
                KeyframeSequence keyframeSequence = animationTrack.getKeyframeSequence();
                // The repeat mode is changed on the mesh's own sequence, so it also applies to
                // later animate calls.
                keyframeSequence.setRepeatMode(193);
                duration = keyframeSequence.getDuration();
                break;
            }
        }
        return duration;
    }

    public static final void drawScene(Graphics3D g3d) {
        // Each stage has its own try, so a failure in one stage is printed and the later stages
        // still draw.
        try {
            g3d.clear(background);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("drawBgFast Error:draw bg ");
        }

        // pivotTransform receives the camera's composite transform for setCamera and is then
        // reused as scratch by every later stage.
        try {
            sceneCamera.getCompositeTransform(pivotTransform);
            g3d.setCamera(sceneCamera, pivotTransform);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("drawBgFast Error:Set camera ");
        }

        try {
            // Example: boundRight 600 is above edgeX 580, so this block runs; with boundTop 400,
            // child 0 still needs boundRight above cornerX 612, so it is skipped.
            if (sceneRoot != null && (boundRight > edgeX || boundLeft < -edgeX || boundTop > edgeY || boundBottom < -edgeY)) {
                if (grassEdgeGroup != null) {
                    if (boundTop > bottomBound) {
                        grassEdgeGroup.getChild(0).getCompositeTransform(pivotTransform);
                        g3d.render(grassEdgeGroup.getChild(0), pivotTransform);
                    }
                    if (boundBottom < bottomBound) {
                        grassEdgeGroup.getChild(1).getCompositeTransform(pivotTransform);
                        g3d.render(grassEdgeGroup.getChild(1), pivotTransform);
                    }
                }


                // Children map to parts of the box: 0 is the +x/+y corner, 1 and 8 the +x side, 2
                // the +x/-y corner, 3 the -y side, 4 the -x/-y corner, 5 and 9 the -x side, 6 the
                // -x/+y corner and 7 the +y side; sceneRoot needs at least ten children.
                if (boundRight > cornerX && boundTop > cornerY) {
                    sceneRoot.getChild(0).getCompositeTransform(pivotTransform);
                    g3d.render(sceneRoot.getChild(0), pivotTransform);
                }

                if (boundRight > farEdgeX) {
                    sceneRoot.getChild(1).getCompositeTransform(pivotTransform);
                    g3d.render(sceneRoot.getChild(1), pivotTransform);
                    sceneRoot.getChild(8).getCompositeTransform(pivotTransform);
                    g3d.render(sceneRoot.getChild(8), pivotTransform);
                }

                if (boundRight > cornerX && boundBottom < -cornerY) {
                    sceneRoot.getChild(2).getCompositeTransform(pivotTransform);
                    g3d.render(sceneRoot.getChild(2), pivotTransform);
                }

                if (boundBottom < -farEdgeY) {
                    sceneRoot.getChild(3).getCompositeTransform(pivotTransform);
                    g3d.render(sceneRoot.getChild(3), pivotTransform);
                }

                if (boundLeft < -cornerX && boundBottom < -cornerY) {
                    sceneRoot.getChild(4).getCompositeTransform(pivotTransform);
                    g3d.render(sceneRoot.getChild(4), pivotTransform);
                }

                if (boundLeft < -farEdgeX) {
                    sceneRoot.getChild(5).getCompositeTransform(pivotTransform);
                    g3d.render(sceneRoot.getChild(5), pivotTransform);
                    sceneRoot.getChild(9).getCompositeTransform(pivotTransform);
                    g3d.render(sceneRoot.getChild(9), pivotTransform);
                }

                if (boundLeft < -cornerX && boundTop > cornerY) {
                    sceneRoot.getChild(6).getCompositeTransform(pivotTransform);
                    g3d.render(sceneRoot.getChild(6), pivotTransform);
                }

                if (boundTop > farEdgeY) {
                    sceneRoot.getChild(7).getCompositeTransform(pivotTransform);
                    g3d.render(sceneRoot.getChild(7), pivotTransform);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("drawBgFast Error:draw stadium ");
        }

        try {
            if (propMesh != null) {
                // Advances the ad texture before any board is drawn, so every copy shows the same
                // offset in this frame.
                scrollAd(19200, 100);

                // Boards on the +y edge sit at y = edgeY + 40 = 426 and are drawn once the box's
                // maximum y passes 416; with adBoardWidth 264 their x centres are -396, -132, 132 and
                // 396, each drawn only when the box's x range reaches it.
                if (boundTop > (edgeY + 40 - 10)) {
                    if (boundLeft < -adBoardWidth) {
                        pivotTransform.setIdentity();
                        pivotTransform.postTranslate(-(adBoardWidth * 3) >> 1, edgeY + 40, 0.0F);
                        g3d.render(propMesh, pivotTransform);
                        // The second draw, turned 180° about z at the same spot, mirrors the board
                        // in x and y, so it extends 0..boardHeight instead of 0..-boardHeight.
                        pivotTransform.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
                        g3d.render(propMesh, pivotTransform);
                    }


                    if (boundLeft < 0 && boundRight > -adBoardWidth) {
                        pivotTransform.setIdentity();
                        pivotTransform.postTranslate(-adBoardWidth >> 1, edgeY + 40, 0.0F);
                        g3d.render(propMesh, pivotTransform);
                        pivotTransform.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
                        g3d.render(propMesh, pivotTransform);
                    }

                    if (boundLeft < adBoardWidth && boundRight > 0) {
                        pivotTransform.setIdentity();
                        pivotTransform.postTranslate(adBoardWidth >> 1, edgeY + 40, 0.0F);
                        g3d.render(propMesh, pivotTransform);
                        pivotTransform.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
                        g3d.render(propMesh, pivotTransform);
                    }


                    if (boundRight > adBoardWidth) {
                        pivotTransform.setIdentity();
                        pivotTransform.postTranslate((adBoardWidth * 3) >> 1, edgeY + 40, 0.0F);
                        g3d.render(propMesh, pivotTransform);
                        pivotTransform.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
                        g3d.render(propMesh, pivotTransform);
                    }
                }


                // On the -y edge at y = -426 only the two outer boards are placed; (adBoardWidth *
                // -3) >> 1 is -396 for adBoardWidth 264.
                if (boundBottom < ((-edgeY) - 40 + 10)) {
                    if (boundLeft < -adBoardWidth) {
                        pivotTransform.setIdentity();
                        pivotTransform.postTranslate((adBoardWidth * -3) >> 1, (-edgeY) - 40, 0.0F);
                        g3d.render(propMesh, pivotTransform);
                        pivotTransform.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
                        g3d.render(propMesh, pivotTransform);
                    }

                    if (boundRight > adBoardWidth) {
                        pivotTransform.setIdentity();
                        pivotTransform.postTranslate((adBoardWidth * 3) >> 1, (-edgeY) - 40, 0.0F);
                        g3d.render(propMesh, pivotTransform);
                        pivotTransform.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
                        g3d.render(propMesh, pivotTransform);
                    }
                }


                // Side boards at x = ±(edgeX + 60) = ±640 are turned 90° about z so they run along
                // y, centred at y = ±adBoardWidth / 2 = ±132.
                if (boundRight > (edgeX + 60 - 10)) {
                    if (boundTop > 0) {
                        pivotTransform.setIdentity();
                        pivotTransform.postTranslate(edgeX + 60, adBoardWidth >> 1, 0.0F);
                        pivotTransform.postRotate(90.0F, 0.0F, 0.0F, 1.0F);
                        g3d.render(propMesh, pivotTransform);
                        pivotTransform.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
                        g3d.render(propMesh, pivotTransform);
                    }

                    if (boundBottom < 0) {
                        pivotTransform.setIdentity();
                        pivotTransform.postTranslate(edgeX + 60, -adBoardWidth >> 1, 0.0F);
                        pivotTransform.postRotate(90.0F, 0.0F, 0.0F, 1.0F);
                        g3d.render(propMesh, pivotTransform);
                        pivotTransform.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
                        g3d.render(propMesh, pivotTransform);
                    }
                }

                if (boundLeft < ((-edgeX) - 60 + 10)) {
                    if (boundTop > 0) {
                        pivotTransform.setIdentity();
                        pivotTransform.postTranslate((-edgeX) - 60, adBoardWidth >> 1, 0.0F);
                        pivotTransform.postRotate(90.0F, 0.0F, 0.0F, 1.0F);
                        g3d.render(propMesh, pivotTransform);
                        pivotTransform.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
                        g3d.render(propMesh, pivotTransform);
                    }

                    if (boundBottom < 0) {
                        pivotTransform.setIdentity();
                        pivotTransform.postTranslate((-edgeX) - 60, -adBoardWidth >> 1, 0.0F);
                        pivotTransform.postRotate(90.0F, 0.0F, 0.0F, 1.0F);
                        g3d.render(propMesh, pivotTransform);
                        pivotTransform.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
                        g3d.render(propMesh, pivotTransform);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("drawBgFast Error:draw ad ");
        }

        try {
            // The pose is set once per frame from the clock modulo flagAnimDuration, and that same
            // pose is then drawn at up to four corners.
            if (flagMesh != null) {
                flagMesh.getCompositeTransform(pivotTransform);
                flagMesh.animate((int) (System.currentTimeMillis() % flagAnimDuration));


                // placementTransform becomes T(corner) times the flag's transform: the flag's own
                // rotate, scale and translate apply first, then the move to (±528, ±336); each
                // corner is drawn when the box reaches within 10 units of it.
                if (boundRight > 518 && boundTop > 326) {
                    placementTransform.setIdentity();
                    placementTransform.postTranslate(528.0F, 336.0F, 0.0F);
                    placementTransform.postMultiply(pivotTransform);
                    g3d.render(flagMesh, placementTransform);
                }


                if (boundRight > 518 && boundBottom < -326) {
                    placementTransform.setIdentity();
                    placementTransform.postTranslate(528.0F, -336.0F, 0.0F);
                    placementTransform.postMultiply(pivotTransform);
                    g3d.render(flagMesh, placementTransform);
                }


                if (boundLeft < -518 && boundBottom < -326) {
                    placementTransform.setIdentity();
                    placementTransform.postTranslate(-528.0F, -336.0F, 0.0F);
                    placementTransform.postMultiply(pivotTransform);
                    g3d.render(flagMesh, placementTransform);
                }

                if (boundLeft < -518 && boundTop > 326) {
                    placementTransform.setIdentity();
                    placementTransform.postTranslate(-528.0F, 336.0F, 0.0F);
                    placementTransform.postMultiply(pivotTransform);
                    g3d.render(flagMesh, placementTransform);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("drawBgFast Error:draw cornerflag ");
        }

        try {
            // Seats are drawn only when the box's minimum y is below -edgeY - 10 = -396; child 0
            // when the x range overlaps (-380, -220), child 1 when it overlaps (220, 380).
            if (propGroup != null && boundBottom < (-edgeY) - 10) {
                if (boundLeft < -220 && boundRight > -380) {
                    propGroup.getChild(0).getCompositeTransform(pivotTransform);
                    placementTransform.setIdentity();
                    // The scale is multiplied in before the node's own transform, so the node
                    // transform acts on vertices first and the (0.71, 1, 0.8) scale then works
                    // about the world origin.
                    placementTransform.postScale(0.71F, 1.0F, 0.8F);
                    placementTransform.postMultiply(pivotTransform);
                    g3d.render(propGroup.getChild(0), placementTransform);
                }


                if (boundLeft < 380 && boundRight > 220) {
                    propGroup.getChild(1).getCompositeTransform(pivotTransform);
                    placementTransform.setIdentity();
                    placementTransform.postScale(0.71F, 1.0F, 0.8F);
                    placementTransform.postMultiply(pivotTransform);
                    g3d.render(propGroup.getChild(1), placementTransform);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("drawBgFast Error:draw coachSeat ");
        }

        try {
            if (backdropGroup != null) {
                // A null transform is taken by M3G as identity.
                g3d.render(backdropGroup, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("drawBgFast Error:draw grassLand");
        }

        try {
            // Cage flags are set only when the box's y range overlaps (-91, 91): right when its
            // maximum x passes 528, or 493 while getSectorIndex() is 6; left mirrors this with
            // sector 2.
            if (boundTop > -91 && boundBottom < 91) {
                if (boundRight > 528 || boundRight > 493 && getSectorIndex() == 6) {
                    rightCageInView = true;

                    // Cleared again when the player is on that side during Battle.phase 4 with
                    // cameraMode 3.
                    if (Entity.player.posX > 0 && Battle.phase == 4 && cameraMode == 3) {
                        rightCageInView = false;
                    }


                }


                if (boundLeft < -528 || boundLeft < -493 && getSectorIndex() == 2) {
                    leftCageInView = true;

                    if (Entity.player.posX < 0 && Battle.phase == 4 && cameraMode == 3) {
                        leftCageInView = false;
                    }


                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("drawBgFast Error:cal  cage status ");
        }
    }

    public static final void updateBounds(boolean visible) {
        // When the corner is not visible its x and y are replaced by ±offGroundExtent,
        // negative when the value lies past cameraX or cameraY. Example: groundX 100 with cameraX 0
        // becomes -20000, which drags boundLeft out to -20000.
        if (!visible) {
            groundX = (groundX - cameraX) > 0.0F ? -(float) offGroundExtent : (float) offGroundExtent;
            groundY = (groundY - cameraY) > 0.0F ? -(float) offGroundExtent : (float) offGroundExtent;
        }
        // Only widens the box; (int)(v + 0.5F) rounds half up for positive values but truncates
        // toward zero for negative ones, so -2.7 becomes -2.
        if (groundX < boundLeft) {
            boundLeft = (int) (groundX + 0.5F);
        }
        if (groundX > boundRight) {
            boundRight = (int) (groundX + 0.5F);
        }
        if (groundY < boundBottom) {
            boundBottom = (int) (groundY + 0.5F);
        }
        if (groundY > boundTop) {
            boundTop = (int) (groundY + 0.5F);
        }
    }

    public static final void calcBounds(final float[] cameraMatrix) {
        // The first corner (-1, 1) seeds the box as a single point, so no values survive from the
        // previous frame; the other three corners only widen it.
        boolean visible = intersectGround(-1.0F, 1.0F, cameraMatrix);
        if (!visible) {
            groundX = (groundX - cameraX) > 0.0F ? -(float) offGroundExtent : (float) offGroundExtent;
            groundY = (groundY - cameraY) > 0.0F ? -(float) offGroundExtent : (float) offGroundExtent;
        }

        boundRight = boundLeft = (int) (groundX + 0.5F);
        boundTop = boundBottom = (int) (groundY + 0.5F);

        visible = intersectGround(1.0F, 1.0F, cameraMatrix);
        updateBounds(visible);
        visible = intersectGround(-1.0F, -1.0F, cameraMatrix);
        updateBounds(visible);
        visible = intersectGround(1.0F, -1.0F, cameraMatrix);
        updateBounds(visible);
    }

    // Initialize stadium resources from m3g file
    private static void loadStadium() throws Exception {
        // Index 0 must be a Group whose children are all Meshes, and index 1 is optional; every
        // submesh has its material removed, its compositing reset and perspective correction
        // turned off.
        Object3D[] loaded = Loader.load("/stad01.m3g");

        sceneRoot = (Group) loaded[0];
        configureGroup(sceneRoot, false, false, false);

        if (loaded.length >= 2) {
            propGroup = (Group) loaded[1];
            configureGroup(propGroup, false, false, false);
        }
    }

    // Initialize background resources from m3g file
    private static void loadBackground() throws Exception {
        background = null;
        background = new Background();
        // Clear colour used by drawScene's g3d.clear.
        background.setColor(-16752640);
        Object3D[] loaded = Loader.load("/grassedge01.m3g");
        grassEdgeGroup = (Group) loaded[0];
        // useAlpha true keeps grassEdgeGroup's materials.
        configureGroup(grassEdgeGroup, true, false, false);
        // A board of four segments of width 66, 10 high, with its top row pushed 20 forward in z;
        // adBoardWidth becomes 264.
        buildAdMesh(4, 66, 10, 20, (Image2D) Loader.load("/adv_02.png")[0]);
    }

    // Initialize game background resources from m3g file
    private static void loadBackdrop() throws Exception {
        // The file must hold at least two objects: index 1 is the backdrop drawn by default and
        // index 0 is kept in overlayGroup.
        Object3D[] loaded = Loader.load("/bg.m3g");
        fieldGroup = (Group) loaded[1];
        overlayGroup = (Group) loaded[0];
        backdropGroup = fieldGroup;
        configureGroup(fieldGroup, false, false, false);
        configureGroup(overlayGroup, false, false, false);
    }

    private static void loadFlag() throws Exception {
        Object3D[] loaded = Loader.load("/flag04.m3g");
        Group group = (Group) loaded[0];

        // The skinned mesh is taken out of its group and drawn on its own by drawScene; when none
        // is found flagMesh stays null and drawScene skips the flags.
        flagMesh = extractSkinnedMesh(group);
        if (flagMesh != null) {
            // The duration becomes the modulus for animate in drawScene; the rotate, scale and
            // translate below form the flag's own transform that each corner placement builds on.
            flagAnimDuration = getAnimationDuration(flagMesh);
            flagMesh.preRotate(180.0F, 0.0F, 0.0F, 1.0F);
            flagMesh.scale(0.05F, 0.05F, 0.05F);
            flagMesh.translate(9.0F, 0.0F, -20.0F);
            configureMesh(flagMesh, true, false, false);
        }

        // Runs whether or not a flag mesh was found.
        allocatePoints();
    }

    private static void initScene() throws Exception {
        // Added after resetLights, so this single light of intensity 1.5 is the only light on the
        // Graphics3D singleton.
        light = new Light();
        light.setMode(128);
        light.setIntensity(1.5F);
        sceneCamera = new Camera();
        // sceneCamera must exist before applyCamera is called.
        applyCamera(0.0F, -550.0F, 340.0F, 58, 0, 18.0F);
        Graphics3D g3d = Graphics3D.getInstance();
        g3d.resetLights();
        g3d.addLight(light, null);
    }

    public static final SkinnedMesh extractSkinnedMesh(Group container) {
        int index = 0;
        int count = container.getChildCount();
        SkinnedMesh found = null;

        // Matches on the runtime class name ending in SkinnedMesh rather than on instanceof; only
        // the first match is removed and returned, and the result is null when nothing matches.
        while (index < count) {
            if (container.getChild(index).getClass().getName().endsWith("SkinnedMesh")) {
                found = (SkinnedMesh) container.getChild(index);
                container.removeChild(found);
                break;
            }
            ++index;
        }

        return found;
    }

    public static final void configureGroup(Group group, boolean useAlpha, boolean perspectiveCorrect, boolean showAlphaTex) {
        // Uses an alpha threshold of 1.0.
        configureGroup(group, useAlpha, perspectiveCorrect, showAlphaTex, 1.0F);
    }

    public static final void configureGroup(Group group, boolean useAlpha, boolean perspectiveCorrect, boolean showAlphaTex, float alphaThreshold) {
        // A null group is ignored; otherwise every child is cast to Mesh, so a child of any other
        // type throws ClassCastException.
        if (group == null) {
            return;
        }

        int index = 0;
        int count = group.getChildCount();

        while (index < count) {
            Mesh mesh = (Mesh) group.getChild(index);
            configureMesh(mesh, useAlpha, perspectiveCorrect, showAlphaTex, alphaThreshold);
            ++index;
        }
    }

    public static final void configureMesh(Mesh mesh, boolean useAlpha, boolean perspectiveCorrect, boolean showAlphaTex) {
        configureMesh(mesh, useAlpha, perspectiveCorrect, showAlphaTex, 1.0F);
    }

    public static final void configureMesh(Mesh mesh, boolean useAlpha, boolean perspectiveCorrect, boolean showAlphaTex, float alphaThreshold) {
        if (mesh == null) {
            return;
        }

        // One CompositingMode is shared by all submeshes of this mesh; with the default threshold
        // 1.0, only fragments whose alpha is 1.0 pass the alpha test.
        CompositingMode alphaBlendMode = new CompositingMode();
        alphaBlendMode.setBlending(64);
        alphaBlendMode.setAlphaThreshold(alphaThreshold);

        int submeshCount = mesh.getSubmeshCount();

        for (int index = 0; index < submeshCount; ++index) {
            Appearance appearance = mesh.getAppearance(index);

            // With useAlpha false the material is removed, which in M3G turns lighting off for
            // that submesh.
            if (!useAlpha) {
                appearance.setMaterial(null);
            }

            if (showAlphaTex) {
                appearance.setCompositingMode(alphaBlendMode);
            } else {
                // Otherwise the compositing mode goes back to the default.
                appearance.setCompositingMode(null);
            }

            // Perspective correction is changed only when the appearance already has a
            // PolygonMode.
            PolygonMode polyMode = appearance.getPolygonMode();
            if (polyMode != null) {
                polyMode.setPerspectiveCorrectionEnable(perspectiveCorrect);
            }
        }
    }

   /*
    * Draws a wireframe ground and two side grids onto a 176x208 area of a FullCanvas by projecting
    * world points through a float camera matrix. Every projection goes through projectPoint, which
    * returns a visibility flag and leaves its screen position in the shared static projectedX and
    * projectedY, so callers copy those values before the next projection. drawSegment turns two
    * projected points and their flags into either a full line or a one-sided extension. The side
    * grids use per-side caches: allocatePoints must run once, projectPoints then fills the caches for
    * a side, and drawRings and drawGrid read the cached rows.
    */

    /**
     * Draws the segment {@code (x1,y1)-(x2,y2)} when both endpoints are
     * valid. When only one is valid, the line is drawn from that endpoint
     * in the direction away from the other one; when neither is, nothing
     * is drawn.
     */
    public static final void drawSegment(Graphics graphics, int x1, int y1,
            boolean visible1, int x2, int y2, boolean visible2) {
        if (visible1 && visible2) {
            graphics.drawLine(x1, y1, x2, y2);
        } else if (visible1 || visible2) {
            if (visible1) {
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
            boolean topVisible = projectPoint(528, 336, 18, cameraMatrix);
            drawSegment(graphics, p1x, p1y, p1near, projectedX, projectedY,
                    topVisible);
        }
        boolean p2near = projectPoint(528, -336, cameraMatrix);
        int p2x = projectedX, p2y = projectedY;
        if (p2near) {
            boolean topVisible = projectPoint(528, -336, 18, cameraMatrix);
            drawSegment(graphics, p2x, p2y, p2near, projectedX, projectedY,
                    topVisible);
        }
        boolean p3near = projectPoint(-528, -336, cameraMatrix);
        int p3x = projectedX, p3y = projectedY;
        if (p3near) {
            boolean topVisible = projectPoint(-528, -336, 15, cameraMatrix);
            drawSegment(graphics, p3x, p3y, p3near, projectedX, projectedY,
                    topVisible);
        }
        boolean p4near = projectPoint(-528, 336, cameraMatrix);
        int p4x = projectedX, p4y = projectedY;
        if (p4near) {
            boolean topVisible = projectPoint(-528, 336, 15, cameraMatrix);
            drawSegment(graphics, p4x, p4y, p4near, projectedX, projectedY,
                    topVisible);
        }
        // Outline through the four corners.
        // Each outline edge uses the corner flags saved above, so an edge with one hidden corner
        // still gets the one-sided extension from its visible corner.
        drawSegment(graphics, p1x, p1y, p1near, p2x, p2y, p2near);
        drawSegment(graphics, p2x, p2y, p2near, p3x, p3y, p3near);
        drawSegment(graphics, p3x, p3y, p3near, p4x, p4y, p4near);
        drawSegment(graphics, p4x, p4y, p4near, p1x, p1y, p1near);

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
        if (p1near && boundRight > 528 && boundTop > 336) {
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
        // Same arc mirrored to y = -336, now tested against the lowest y bound boundBottom.
        if (p2near && boundRight > 528 && boundBottom < -336) {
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
        if (p3near && boundLeft < -528 && boundBottom < -336) {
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
        if (p4near && boundLeft < -528 && boundTop > 336) {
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
        if (boundRight > 363) {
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
        if (boundLeft < -363) {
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
        if (boundRight > 473) {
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
        if (boundLeft < -473) {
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
        if (boundRight > 326) {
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
        if (boundLeft < -326) {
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
        if (boundLeft >= 92 || boundRight <= -92 || boundTop <= -92 || boundBottom >= 92) {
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
        boolean e = projectPoint(88, -28, cameraMatrix);
        int ex = projectedX, ey = projectedY;
        boolean f = projectPoint(74, -55, cameraMatrix);
        int fx = projectedX, fy = projectedY;
        drawSegment(graphics, hx, hy, h, ex, ey, e);
        drawSegment(graphics, ex, ey, e, fx, fy, f);
        boolean i = projectPoint(55, -74, cameraMatrix);
        int ix = projectedX, iy = projectedY;
        boolean j = projectPoint(28, -88, cameraMatrix);
        int jx = projectedX, jy = projectedY;
        drawSegment(graphics, jx, jy, j, ix, iy, i);
        drawSegment(graphics, ix, iy, i, fx, fy, f);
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
        int px = projectedX, py = projectedY;
        drawSegment(graphics, nx, ny, n, ox, oy, o);
        drawSegment(graphics, ox, oy, o, px, py, p);
        boolean q = projectPoint(-88, 28, cameraMatrix);
        int qx = projectedX, qy = projectedY;
        boolean r = projectPoint(-74, 55, cameraMatrix);
        int rx = projectedX, ry = projectedY;
        drawSegment(graphics, rx, ry, r, qx, qy, q);
        drawSegment(graphics, qx, qy, q, px, py, p);
        boolean s = projectPoint(-55, 74, cameraMatrix);
        int sx = projectedX, sy = projectedY;
        boolean t = projectPoint(-28, 88, cameraMatrix);
        int tx = projectedX, ty = projectedY;
        drawSegment(graphics, rx, ry, r, sx, sy, s);
        drawSegment(graphics, sx, sy, s, tx, ty, t);
        // The final segment, from a back to t, closes the ring.
        drawSegment(graphics, ax, ay, a, tx, ty, t);
    }

    /**
     * Calls drawGrid with the shared viewMatrix and a true flag, only while rightCageInView is set;
     * the numeric arguments are passed as they stand.
     */
    public static final void paintRightCage(Graphics graphics) {
        if (rightCageInView) {
            drawGrid(35, 55, 35, 5, true, graphics, viewMatrix);
        }
    }

    /**
     * Same call with the boolean argument false, gated by leftCageInView.
     */
    public static final void paintLeftCage(Graphics graphics) {
        if (leftCageInView) {
            drawGrid(35, 55, 35, 5, false, graphics, viewMatrix);
        }
    }

    /**
     * Allocates the 8x8 caches of projected points for both sides, once.
     */
    public static final void allocatePoints() {
        // All six caches are created together, so a non-null rightCageScreenX means the rest exist.
        // Repeated calls therefore keep the existing arrays and their contents.
        if (rightCageScreenX != null) {
            return;
        }
        rightCageScreenX = new int[8][];
        rightCageScreenY = new int[8][];
        rightCageVisible = new boolean[8][];
        leftCageScreenX = new int[8][];
        leftCageScreenY = new int[8][];
        leftCageVisible = new boolean[8][];
        // Rows 0..3 and 4..7 are allocated the same way. Every row holds 8 samples, matching the
        // 0..7 column loops in projectPoints, drawRings and drawGrid.
        for (int i = 0; i < 4; ++i) {
            rightCageScreenX[i] = new int[8];
            rightCageScreenY[i] = new int[8];
            leftCageScreenX[i] = new int[8];
            leftCageScreenY[i] = new int[8];
            rightCageVisible[i] = new boolean[8];
            leftCageVisible[i] = new boolean[8];
        }
        for (int i = 4; i < 8; ++i) {
            rightCageScreenX[i] = new int[8];
            rightCageScreenY[i] = new int[8];
            leftCageScreenX[i] = new int[8];
            leftCageScreenY[i] = new int[8];
            rightCageVisible[i] = new boolean[8];
            leftCageVisible[i] = new boolean[8];
        }
    }

    /**
     * Projects the cached points of one side (positive x when
     * {@code positiveSide}, negative x otherwise) and stores the screen
     * coordinates and visibility flags.
     */
    public static final void projectPoints(boolean positiveSide, float[] cameraMatrix) {
        // Every offset takes the sign of the side, so the negative-x side mirrors the positive
        // one: xOffset is ±529, the step xStep along x is ±5 and the depth is ±35.
        int xOffset = 529 * (positiveSide ? 1 : -1);
        int xStep = 5 * (positiveSide ? 1 : -1);
        // The caches must already exist through allocatePoints; otherwise these rows are null and
        // the first store throws a NullPointerException.
        int[][] rowX = positiveSide ? rightCageScreenX : leftCageScreenX;
        int[][] rowY = positiveSide ? rightCageScreenY : leftCageScreenY;
        boolean[][] rowVisible = positiveSide ? rightCageVisible : leftCageVisible;
        int depth = 35 * (positiveSide ? 1 : -1);
        // Rows 4..7: four vertical edges, sampled every 5 units of height.
        for (int col = 0; col <= 7; col++) {
            // Row 4 samples heights 0, 5, ..., 35 at (xOffset, 55). Rows 5 and 6 sit at xOffset +
            // depth, and row 7 returns to xOffset at y = -55. Together they give four vertical
            // edges of a box 35 deep and 110 wide.
            rowVisible[4][col] = projectPoint(xOffset, 55, 5 * col, cameraMatrix);
            rowX[4][col] = projectedX;
            rowY[4][col] = projectedY;

            rowVisible[5][col] = projectPoint(xOffset + depth, 55, 5 * col,
                    cameraMatrix);
            rowX[5][col] = projectedX;
            rowY[5][col] = projectedY;

            rowVisible[6][col] = projectPoint(xOffset + depth, -55, 5 * col,
                    cameraMatrix);
            rowX[6][col] = projectedX;
            rowY[6][col] = projectedY;

            rowVisible[7][col] = projectPoint(xOffset, -55, 5 * col, cameraMatrix);
            rowX[7][col] = projectedX;
            rowY[7][col] = projectedY;
        }
        // Rows 0..3: four edges running along x, sampled every 5 units.
        for (int col = 7; col >= 0; col--) {
            // Column col sits at x = xOffset + 5*col, so on the positive side x runs 529, 534,
            // ..., 564. Column 7 reaches 529 + 35, the same x as rows 5 and 6. Rows 0 and 3 use
            // the three-argument projection, while rows 1 and 2 pass a height of 35.
            rowVisible[0][col] = projectPoint(xOffset + col * xStep, 55, cameraMatrix);
            rowX[0][col] = projectedX;
            rowY[0][col] = projectedY;
            rowVisible[1][col] = projectPoint(xOffset + col * xStep, 55, 35,
                    cameraMatrix);
            rowX[1][col] = projectedX;
            rowY[1][col] = projectedY;

            rowVisible[2][col] = projectPoint(xOffset + col * xStep, -55, 35,
                    cameraMatrix);
            rowX[2][col] = projectedX;
            rowY[2][col] = projectedY;
            rowVisible[3][col] = projectPoint(xOffset + col * xStep, -55,
                    cameraMatrix);
            rowX[3][col] = projectedX;
            rowY[3][col] = projectedY;
        }
        // Saves the screen y of sample 0 of rows 0 and 3, the points (±529, 55) and (±529, -55),
        // into the fields of the side just projected.
        if (positiveSide) {
            rightUpperPostY = rowY[0][0];
            rightLowerPostY = rowY[3][0];
        } else {
            leftUpperPostY = rowY[0][0];
            leftLowerPostY = rowY[3][0];
        }
    }

    /**
     * Draws one pair of cached edge rows of a side ({@code positiveY} picks the
     * pair); the outermost line of each set is drawn white, the rest grey.
     */
    public static final void drawRings(boolean positiveSide, boolean positiveY,
            Graphics graphics) {
        // Reads only the cached rows, so projectPoints must have run for the same side and matrix
        // first; otherwise stale positions are drawn.
        int vLow = 0;
        int vHigh = 0;
        int edgeLow = 0;
        int edgeHigh = 0;
        graphics.setColor(170, 170, 170);
        int[][] rowX = positiveSide ? rightCageScreenX : leftCageScreenX;
        int[][] rowY = positiveSide ? rightCageScreenY : leftCageScreenY;
        boolean[][] rowVisible = positiveSide ? rightCageVisible : leftCageVisible;
        // A true positiveY picks the y = 55 pairs: rows 4 and 5 for the height edges and rows 0 and 1
        // for the x edges. Otherwise the y = -55 pairs are used: rows 6 and 7, and rows 2 and 3.
        if (positiveY) {
            vLow = 4;
            vHigh = 5;
        } else {
            vLow = 6;
            vHigh = 7;
        }
        // Draws one segment per height sample, joining x = xOffset to x = xOffset + depth. The
        // last sample, at height 35, is switched to white.
        for (int col = 0; col <= 7; col++) {
            if (col == 7) {
                graphics.setColor(255, 255, 255);
            }
            drawSegment(graphics, rowX[vLow][col], rowY[vLow][col],
                    rowVisible[vLow][col], rowX[vHigh][col],
                    rowY[vHigh][col], rowVisible[vHigh][col]);
        }
        graphics.setColor(170, 170, 170);
        if (positiveY) {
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
            drawSegment(graphics, rowX[edgeLow][col], rowY[edgeLow][col],
                    rowVisible[edgeLow][col], rowX[edgeHigh][col],
                    rowY[edgeHigh][col], rowVisible[edgeHigh][col]);
        }
        // Repeats column 0 one pixel to the left, making that front line two pixels wide.
        graphics.setColor(255, 255, 255);
        drawSegment(graphics, rowX[edgeLow][0] - 1, rowY[edgeLow][0],
                rowVisible[edgeLow][0], rowX[edgeHigh][0] - 1,
                rowY[edgeHigh][0], rowVisible[edgeHigh][0]);
    }

    /**
     * Draws the grid of one side in grey with its front frame in white. In
     * phase 8 the top front edge is thickened by lines one pixel above and
     * below; otherwise the front frame is thickened by projecting offset
     * copies of it.
     */
    public static final void drawGrid(boolean positiveSide, Graphics graphics,
            float[] cameraMatrix) {
        // Uses cached rows 1, 2, 5 and 6, so projectPoints must have run for this side. The
        // offsets carry the side's sign, as in projectPoints.
        int xOffset = 529 * (positiveSide ? 1 : -1);
        int[][] rowX = positiveSide ? rightCageScreenX : leftCageScreenX;
        int[][] rowY = positiveSide ? rightCageScreenY : leftCageScreenY;
        boolean[][] rowVisible = positiveSide ? rightCageVisible : leftCageVisible;
        int depth = 35 * (positiveSide ? 1 : -1);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(170, 170, 170);
        int col = 0;
        // Back wall lines: for each height sample, rows 5 and 6 are joined, linking y = 55 to y =
        // -55 at x = xOffset + depth.
        while (col <= 7) {
            drawSegment(graphics, rowX[5][col], rowY[5][col],
                    rowVisible[5][col], rowX[6][col], rowY[6][col],
                    rowVisible[6][col]);
            col++;
        }
        // The 23 values of col, from 11 down to -11, give y = 55, 50, ..., -55, one every 5 units
        // across the width. Each step projects the back foot with the three-argument form and the
        // back top corner, then draws the grey back upright and a white top line from the front
        // top at xOffset to that same corner.
        col = 11;
        while (col >= -11) {
            int backX = xOffset + depth;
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
            drawSegment(graphics, rowX[1][col], rowY[1][col],
                    rowVisible[1][col], rowX[2][col], rowY[2][col],
                    rowVisible[2][col]);
        }
        graphics.setColor(255, 255, 255);
        // Outside phase 8, the front top edge is thickened by drawing it at x offsets -1, 0 and +1
        // in world units. It is then drawn twice more with both y and height shifted by ±1; col =
        // 1 gives (xOffset, 56, 36) to (xOffset, -56, 36).
        if (Battle.phase != 8) {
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
        drawSegment(graphics, rowX[1][0], rowY[1][0] - 1,
                rowVisible[1][0], rowX[2][0], rowY[2][0] - 1,
                rowVisible[2][0]);
        drawSegment(graphics, rowX[1][0], 1 + rowY[1][0],
                rowVisible[1][0], rowX[2][0], 1 + rowY[2][0],
                rowVisible[2][0]);
    }

   /*
    * Draws a 3D arena view with a falling-particle backdrop. drawGrid outlines one side of the arena
    * by passing world points through projectPoint; each call leaves its screen result in
    * projectedX and projectedY, and the caller copies the pair before the next call. sortEntitiesByDepth
    * rebuilds Entity.drawOrder and Entity.drawCount as a list in ascending screen-Y order, so it
    * must run before renderFrame reads that list. renderFrame paints the entities in that order and
    * inserts cage rings and grids at list positions found from boundBottom/rightUpperPostY and
    * rightLowerPostY/leftUpperPostY, so the cage sides overlap entities by depth. The particle arrays
    * are seeded by initParticles and then moved and drawn each frame by drawParticles.
    */

    /* Draws the projected wire grid of one side of the arena (depth lines,
     * vertical lines, cross lines and the white frame around the opening). */
    public static final void drawGrid(int offX, int y, int depth, int cell, boolean positive, Graphics graphics, float[] cameraMatrix) {
        // Integer division truncates, so a partial cell gets no line. For example, offX 100 with
        // cell 32 gives 3 cells.
        int cellsX = offX / cell;
        int cellsY = y / cell;
        int cellsZ = depth / cell;
        // The side is mirrored by sign. On the negative side offX is negated as well, so wallX +
        // offX always extends away from the centre: 529 + offX or -529 - offX.
        int wallX = positive ? 529 : -529;
        int stepX = positive ? cell : -cell;
        if (!positive) {
            offX = -offX;
        }
        // Resets the clip to the full 176x208 area, because earlier drawing may have narrowed it.
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(170, 170, 170);
        // For each depth slice i*cell, draws three edges of the rectangle between wallX and wallX
        // + offX and between y and -y: the top edge, the far edge and the bottom edge. The edge at
        // wallX stays open.
        for (int i = 0; i <= cellsZ; ++i) {
            // The visibility flag and the projected point are both handed to drawSegment, which
            // decides how to draw a segment whose ends differ in visibility.
            boolean visA = projectPoint(wallX, y, i * cell, cameraMatrix);
            int xA = projectedX;
            int yA = projectedY;
            boolean visB = projectPoint(wallX + offX, y, i * cell, cameraMatrix);
            int xB = projectedX;
            int yB = projectedY;
            drawSegment(graphics, xA, yA, visA, xB, yB, visB);
            boolean visC = projectPoint(wallX + offX, -y, i * cell, cameraMatrix);
            int xC = projectedX;
            int yC = projectedY;
            drawSegment(graphics, xC, yC, visC, xB, yB, visB);
            boolean visD = projectPoint(wallX, -y, i * cell, cameraMatrix);
            drawSegment(graphics, xC, yC, visC, projectedX, projectedY, visD);
        }
        // Depth lines run from the near plane out to depth at each x cell, with a cross segment at
        // the far end. Counting down makes i == 0, the line at wallX itself, come last. That line
        // turns white, and in Battle.phase 8 it is skipped entirely.
        for (int i = cellsX; i >= 0; --i) {
            if (i == 0) {
                graphics.setColor(255, 255, 255);
                if (Battle.phase == 8) {
                    break;
                }
            }
            boolean visA = projectPoint(wallX + i * stepX, y, cameraMatrix);
            int xA = projectedX;
            int yA = projectedY;
            boolean visB = projectPoint(wallX + i * stepX, y, depth, cameraMatrix);
            int xB = projectedX;
            int yB = projectedY;
            drawSegment(graphics, xA, yA, visA, xB, yB, visB);
            boolean visC = projectPoint(wallX + i * stepX, -y, depth, cameraMatrix);
            int xC = projectedX;
            int yC = projectedY;
            // The far cross segment C-B is always white, whatever the line colour.
            graphics.setColor(255, 255, 255);
            drawSegment(graphics, xC, yC, visC, xB, yB, visB);
            boolean visD = projectPoint(wallX + i * stepX, -y, cameraMatrix);
            int xD = projectedX;
            int yD = projectedY;
            // Grey is restored only for i != 0, so every segment of the wallX line stays white.
            if (i != 0) {
                graphics.setColor(170, 170, 170);
            }
            drawSegment(graphics, xC, yC, visC, xD, yD, visD);
        }
        // Horizontal rows from cellsY down to -cellsY run along the outer edge wallX + offX in
        // grey and across the back face at depth in white.
        for (int i = cellsY; i >= -cellsY; --i) {
            boolean visA = projectPoint(wallX + offX, i * cell, cameraMatrix);
            int xA = projectedX;
            int yA = projectedY;
            boolean visB = projectPoint(wallX + offX, i * cell, depth, cameraMatrix);
            int xB = projectedX;
            int yB = projectedY;
            graphics.setColor(170, 170, 170);
            drawSegment(graphics, xA, yA, visA, xB, yB, visB);
            boolean visC = projectPoint(wallX, i * cell, depth, cameraMatrix);
            int xC = projectedX;
            int yC = projectedY;
            graphics.setColor(255, 255, 255);
            drawSegment(graphics, xC, yC, visC, xB, yB, visB);
        }
        // Thickens the opening's outline to three pixels. The whole U shape is drawn at x offsets
        // -1, 0 and 1, and the top and bottom edges again at y offsets of ±1. Offset 0 of the
        // second loop is skipped because the first loop already covers that line.
        if (cameraMode != 3) {
            graphics.setColor(255, 255, 255);
            for (int i = -1; i <= 1; ++i) {
                boolean visA = projectPoint(wallX + i, y, cameraMatrix);
                int xA = projectedX;
                int yA = projectedY;
                boolean visB = projectPoint(wallX + i, y, depth, cameraMatrix);
                int xB = projectedX;
                int yB = projectedY;
                drawSegment(graphics, xA, yA, visA, xB, yB, visB);
                boolean visC = projectPoint(wallX + i, -y, depth, cameraMatrix);
                int xC = projectedX;
                int yC = projectedY;
                drawSegment(graphics, xC, yC, visC, xB, yB, visB);
                boolean visD = projectPoint(wallX + i, -y, cameraMatrix);
                drawSegment(graphics, xC, yC, visC, projectedX, projectedY, visD);
            }
            for (int i = -1; i <= 1; ++i) {
                if (i == 0) continue;
                boolean visA = projectPoint(wallX, y + i, cameraMatrix);
                int xA = projectedX;
                int yA = projectedY;
                boolean visB = projectPoint(wallX, y + i, depth + i, cameraMatrix);
                int xB = projectedX;
                int yB = projectedY;
                drawSegment(graphics, xA, yA, visA, xB, yB, visB);
                boolean visC = projectPoint(wallX, -y - i, depth + i, cameraMatrix);
                int xC = projectedX;
                int yC = projectedY;
                drawSegment(graphics, xC, yC, visC, xB, yB, visB);
                boolean visD = projectPoint(wallX, -y - i, cameraMatrix);
                drawSegment(graphics, xC, yC, visC, projectedX, projectedY, visD);
            }
        }
        // Battle.phase 8 together with cameraMode 3 replaces the line outline with three filled
        // 3-pixel bars. Any other combination draws the three-pixel line outline.
        if (Battle.phase == 8 && cameraMode == 3) {
            // Solid frame made of three filled bars
            int dir = 1;
            if (!positive) {
                // On the negative side, y and the one-pixel nudge dir are flipped so the bars land
                // on the matching edges of the mirrored opening.
                y = -y;
                dir = -1;
            }
            graphics.setColor(255, 255, 255);
            projectPoint(wallX, y - dir, cameraMatrix);
            int bottomY = projectedY;
            projectPoint(wallX, y + dir, depth + 1, cameraMatrix);
            int leftX = projectedX;
            int topY = projectedY;
            // Left bar: starts at the projected far corner and extends down to the projected near
            // bottom point, so its height is bottomY - topY.
            graphics.fillRect(leftX, topY, 3, bottomY - topY);
            projectPoint(wallX, -y - dir, depth - 1, cameraMatrix);
            // Top bar: runs from leftX to the projected far corner on the opposite edge.
            graphics.fillRect(leftX, topY, projectedX - leftX, 3);
            projectPoint(wallX, -y - dir, cameraMatrix);
            int otherBottomY = projectedY;
            projectPoint(wallX, -y + dir, depth + 1, cameraMatrix);
            int rightX = projectedX;
            int rightTopY = projectedY;
            // Right bar, built the same way from the opposite corner pair.
            graphics.fillRect(rightX, rightTopY, 3, otherBottomY - rightTopY);
        } else {
            graphics.setColor(255, 255, 255);
            for (int i = -1; i <= 1; ++i) {
                boolean visA = projectPoint(wallX + i, y, cameraMatrix);
                int xA = projectedX;
                int yA = projectedY;
                boolean visB = projectPoint(wallX + i, y, depth, cameraMatrix);
                int xB = projectedX;
                int yB = projectedY;
                drawSegment(graphics, xA, yA, visA, xB, yB, visB);
                boolean visC = projectPoint(wallX + i, -y, depth, cameraMatrix);
                int xC = projectedX;
                int yC = projectedY;
                drawSegment(graphics, xC, yC, visC, xB, yB, visB);
                boolean visD = projectPoint(wallX + i, -y, cameraMatrix);
                drawSegment(graphics, xC, yC, visC, projectedX, projectedY, visD);
            }
            for (int i = -1; i <= 1; ++i) {
                if (i == 0) continue;
                boolean visA = projectPoint(wallX, y + i, cameraMatrix);
                int xA = projectedX;
                int yA = projectedY;
                boolean visB = projectPoint(wallX, y + i, depth + i, cameraMatrix);
                int xB = projectedX;
                int yB = projectedY;
                drawSegment(graphics, xA, yA, visA, xB, yB, visB);
                boolean visC = projectPoint(wallX, -y - i, depth + i, cameraMatrix);
                int xC = projectedX;
                int yC = projectedY;
                drawSegment(graphics, xC, yC, visC, xB, yB, visB);
                boolean visD = projectPoint(wallX, -y - i, cameraMatrix);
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
            particleFallSpeed[i] = (byte) (6 + random.nextInt() % 100 * 6 / 100);
            particleDrift[i] = (byte) (3 + random.nextInt() % 100 * 5 / 100);
            particleSize[i] = (byte) GameCanvas.randomRange(1, 3);
            particleColor[i] = GameCanvas.randomRange(0, 0xFFFFFF);
        }
    }

    /* Moves the particles (falling down, drifting sideways) and draws them. */
    static final void drawParticles(Graphics graphics) {
        int digits = 0;
        graphics.setClip(0, 0, 176, 208);
        // When the countdown reaches 1 or below, it restarts at 200 + (-79..79), that is 121..279
        // frames. windDrift gets a new drift of -9..9 at the same time.
        if (windTimer > 1) {
            --windTimer;
        } else {
            windTimer = 200 + random.nextInt() % 100 * 80 / 100;
            windDrift = random.nextInt() % 100 * 10 / 100;
        }
        for (int i = 0; i < 60; ++i) {
            // One random int supplies the jitter digits for a run of 9 particles, one decimal
            // digit each. A negative value yields digits of 0 down to -9, and each of those counts
            // as a low digit.
            if (i % 9 == 0) {
                digits = random.nextInt();
            }
            // The Y position falls by particleFallSpeed and snaps back to 0 once it passes 208. A
            // particle that starts above the top is left to fall into view.
            particleY[i] += particleFallSpeed[i];
            if (particleY[i] > 208) {
                particleY[i] = 0;
            }
            particleX[i] += particleDrift[i] + windDrift;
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
                particleDrift[i]++;
            }
            if (digit < 2) {
                particleDrift[i]--;
            }
            // Clamps the drift into 0..5, but a value above 5 drops to 4. For example, 6 becomes
            // 4.
            if (particleDrift[i] < 0) {
                particleDrift[i] = 0;
            }
            if (particleDrift[i] > 5) {
                particleDrift[i] = 4;
            }
            graphics.setColor(particleColor[i]);
            // The rectangle's width and height are re-rolled with randomRange(1, 4) on every
            // frame, so its size changes from frame to frame.
            int width = GameCanvas.randomRange(1, 4);
            int height = GameCanvas.randomRange(1, 4);
            graphics.fillRect(particleX[i], particleY[i], width, height);
        }
    }

    /* Insertion-sorts visible entities by screenY into Entity.drawOrder. */

    private static void sortEntitiesByDepth() {
        recordReplayFrame();
        // The list is rebuilt from empty on every call. Only entries below drawCount are
        // meaningful.
        Entity.drawCount = 0;
        if (Soldier.streakerUnit != null) {
            // Index stewardCount stands for the streaker, so the streaker is inserted after all
            // the stewardUnits.
            for (int i = 0; i <= Soldier.stewardCount; ++i) {
                Entity unit = i == Soldier.stewardCount ? Soldier.streakerUnit : Soldier.stewardUnits[i];
                // project(0, 0) refreshes inView and screenY, and the visibility test and the sort
                // key both read them.
                unit.project(0, 0);
                if (!unit.inView) continue;
                int slot = 0;
                // Insertion sort in ascending screenY. The slot is the first entry whose screenY
                // is not smaller, so an entry with equal depth goes ahead of earlier ones. For
                // example, depths [40, 90] with a new 60 give slot 1, and 90 shifts to index 2.
                while (slot < Entity.drawCount && Entity.drawOrder[slot].screenY < unit.screenY) {
                    ++slot;
                }
                int last = Entity.drawCount;
                while (last > slot) {
                    Entity.drawOrder[last] = Entity.drawOrder[last - 1];
                    --last;
                }
                Entity.drawOrder[slot] = unit;
                ++Entity.drawCount;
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
            // A type-2 entity is sorted by Entity.groundScreenX/groundScreenY in place of its
            // projected point. The projected point is kept in savedX/savedY.
            if (entity.type == 2) {
                savedX = entity.screenX;
                savedY = entity.screenY;
                entity.screenX = Entity.groundScreenX;
                entity.screenY = Entity.groundScreenY;
            }
            // Mode 2 hides Soldiers on side 1 except index 0. Mode 6 below stage 10 hides Soldiers
            // on any non-zero side except index 0. Otherwise the type-2 entity is hidden during
            // Battle.phase 101–103. The casts rely on type 0 being a Soldier.
            if (GameCanvas.keyState == 2
                    ? (entity.type == 0 && ((Soldier) entity).team.side == 1 && ((Soldier) entity).index != 0)
                    : (GameCanvas.keyState == 6 && Battle.stageIndex < 10
                        ? (entity.type == 0 && ((Soldier) entity).team.side != 0 && ((Soldier) entity).index != 0)
                        : (Battle.phase == 101 || Battle.phase == 102 || Battle.phase == 103) && entity.type == 2)) continue;
            int slot = 0;
            while (slot < Entity.drawCount && Entity.drawOrder[slot].screenY < entity.screenY) {
                ++slot;
            }
            int last = Entity.drawCount;
            while (last > slot) {
                Entity.drawOrder[last] = Entity.drawOrder[last - 1];
                --last;
            }
            Entity.drawOrder[slot] = entity;
            ++Entity.drawCount;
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
            int sideX = Battle.controlledTeam.facingRight ? 135168 : -135168;
            // Linear map in which barX 8 gives Soldier.bandMin and barX 53 gives Soldier.bandMax.
            // With range 0..90 and barX 23, the result is 90*15/45 = 30. It multiplies before
            // dividing to keep integer precision.
            int barY = Soldier.bandMin + (Soldier.bandMax - Soldier.bandMin) * (barX - 8) / 45;
            int facing = Battle.controlledTeam.facingRight ? 2 : 6;
            // The facing value 2 or 6 minus the sector, masked with & 7, gives a relative
            // direction in 0..7 that wraps negatives. For example, 2 - 5 = -3 becomes 5. That
            // direction picks animation 26, 24, 27 or 25.
            switch (facing - GameCanvas.getSectorIndex() & 7) {
                case 0: {
                    Entity.overlayMarker.setAnimation(26, true);
                    break;
                }
                case 1:
                case 2:
                case 3: {
                    Entity.overlayMarker.setAnimation(24, true);
                    break;
                }
                case 4: {
                    Entity.overlayMarker.setAnimation(27, true);
                    break;
                }
                case 5:
                case 6:
                case 7: {
                    Entity.overlayMarker.setAnimation(25, true);
                }
            }
            GameCanvas.setWorldPoint(sideX, barY, 0);
            GameCanvas.projectPoint(GameCanvas.worldX, GameCanvas.worldY, GameCanvas.worldZ, GameCanvas.viewMatrix);
            // In Battle.phase 8 the projected X is clamped to 0..176 before overlayMarker is painted.
            if (Battle.phase == 8) {
                GameCanvas.projectedX = GameCanvas.projectedX < 0 ? 0 : GameCanvas.projectedX;
                GameCanvas.projectedX = GameCanvas.projectedX > 176 ? 176 : GameCanvas.projectedX;
            }
            Entity.overlayMarker.screenX = GameCanvas.projectedX;
            Entity.overlayMarker.screenY = GameCanvas.projectedY;
            Entity.overlayMarker.paint(graphics);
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
        if (GameCanvas.rightCageInView && cageMode != 0) {
            GameCanvas.projectPoints(true, GameCanvas.viewMatrix);
        }
        if (GameCanvas.leftCageInView && cageMode != 0) {
            GameCanvas.projectPoints(false, GameCanvas.viewMatrix);
        }
        // Outside cage mode a side that is behind is painted before any entity so entities cover
        // it. A side that is not behind is painted after all entities.
        if (GameCanvas.rightCageInView && rightBehind != 0 && cageMode == 0) {
            GameCanvas.paintRightCage(graphics);
        }
        if (GameCanvas.leftCageInView && leftBehind != 0 && cageMode == 0) {
            GameCanvas.paintLeftCage(graphics);
        }
        int rightFirst = 0;
        int rightLast = GameCanvas.boundBottom > GameCanvas.rightUpperPostY ? 0 : Entity.drawCount;
        int rightFence = Entity.drawCount;
        int leftFirst = 0;
        int leftLast = 0;
        int leftFence = 0;
        if (GameCanvas.rightCageInView && cageMode != 0) {
            // Scans from the deepest entry down. rightFirst ends at the lowest index whose depth
            // is at least boundBottom, or at drawCount if there is none. For example, depths [30,
            // 60, 90] with boundBottom 50 give 1.
            rightFirst = Entity.drawCount;
            for (int i = Entity.drawCount - 1; i >= 0; --i) {
                Entity entity = Entity.drawOrder[i];
                // Type-2 entries are measured by Entity.groundScreenY, the value
                // sortEntitiesByDepth ordered them by.
                int depth = entity.type == 2 ? Entity.groundScreenY : entity.screenY;
                if (depth < GameCanvas.boundBottom) break;
                rightFirst = i;
            }
            rightLast = Entity.drawCount;
            for (int i = Entity.drawCount - 1; i >= 0; --i) {
                Entity entity = Entity.drawOrder[i];
                int depth = entity.type == 2 ? Entity.groundScreenY : entity.screenY;
                if (depth < GameCanvas.rightUpperPostY) break;
                rightLast = i;
            }
            int low = rightFirst < rightLast ? rightFirst : rightLast;
            int high = rightFirst > rightLast ? rightFirst : rightLast;
            // In frontal mode the grid goes at the low or the high ring index, depending on
            // rightBehind. A type-2 entity between the two indices moves it to that entity's
            // index, or to high when its posX > 0 and Entity.isInGoal() holds. Outside frontal mode
            // the grid goes before everything (0) or after everything (drawCount).
            if (frontal != 0) {
                rightFence = rightBehind != 0 ? low : high;
                for (int i = low; i < high; ++i) {
                    Entity entity = Entity.drawOrder[i];
                    if (entity.type != 2) continue;
                    if (entity.posX > 0 && Entity.isInGoal()) {
                        rightFence = high;
                    } else {
                        rightFence = i;
                    }
                    break;
                }
            } else {
                rightFence = rightBehind != 0 ? 0 : Entity.drawCount;
            }
        }
        if (GameCanvas.leftCageInView && cageMode != 0) {
            // Mirrors the right-side search, but it breaks on <=. An entity exactly on a left-side
            // threshold therefore counts as behind that line here, while on the right side it
            // counts as past it. posX < 0 replaces posX > 0.
            leftFirst = Entity.drawCount;
            for (int i = Entity.drawCount - 1; i >= 0; --i) {
                Entity entity = Entity.drawOrder[i];
                int depth = entity.type == 2 ? Entity.groundScreenY : entity.screenY;
                if (depth <= GameCanvas.rightLowerPostY) break;
                leftFirst = i;
            }
            leftLast = Entity.drawCount;
            for (int i = Entity.drawCount - 1; i >= 0; --i) {
                Entity entity = Entity.drawOrder[i];
                int depth = entity.type == 2 ? Entity.groundScreenY : entity.screenY;
                if (depth <= GameCanvas.leftUpperPostY) break;
                leftLast = i;
            }
            int low = leftFirst < leftLast ? leftFirst : leftLast;
            int high = leftFirst > leftLast ? leftFirst : leftLast;
            if (frontal != 0) {
                leftFence = leftBehind != 0 ? low : high;
                for (int i = low; i < high; ++i) {
                    Entity entity = Entity.drawOrder[i];
                    if (entity.type != 2) continue;
                    if (entity.posX < 0 && Entity.isInGoal()) {
                        leftFence = high;
                    } else {
                        leftFence = i;
                    }
                    break;
                }
            } else {
                leftFence = leftBehind != 0 ? 0 : Entity.drawCount;
            }
        }
        // Starts at -1 so that items placed at index 0 are drawn before any entity. After entity i
        // is painted, items whose index is i+1 follow, and items at drawCount come after the last
        // entity.
        for (int i = -1; i < Entity.drawCount; ++i) {
            if (i >= 0) {
                Entity.drawOrder[i].paint(graphics);
            }
            if (GameCanvas.rightCageInView && cageMode != 0) {
                // When both ring sets share one slot, they are drawn in screen-Y order around the
                // grid. The set for the smaller threshold goes first. The true set belongs to
                // boundBottom and the false set to rightUpperPostY, and equal thresholds draw false and
                // then true.
                if (rightFirst == rightLast) {
                    if (rightFirst == i + 1) {
                        GameCanvas.drawRings(true, GameCanvas.boundBottom < GameCanvas.rightUpperPostY, graphics);
                        if (GameCanvas.boundBottom == GameCanvas.rightUpperPostY) {
                            GameCanvas.drawRings(true, true, graphics);
                        }
                        if (rightFence == rightFirst) {
                            GameCanvas.drawGrid(true, graphics, GameCanvas.viewMatrix);
                        }
                        if (GameCanvas.boundBottom != GameCanvas.rightUpperPostY) {
                            GameCanvas.drawRings(true, GameCanvas.boundBottom > GameCanvas.rightUpperPostY, graphics);
                        }
                    }
                    // A grid placed at a different slot from the shared ring slot is drawn on its
                    // own when the loop reaches that slot.
                    if (rightFence != rightFirst && rightFence == i + 1) {
                        GameCanvas.drawGrid(true, graphics, GameCanvas.viewMatrix);
                    }
                } else if (rightFirst > rightLast) {
                    if (rightLast == i + 1) {
                        GameCanvas.drawRings(true, false, graphics);
                    }
                    if (rightFence == i + 1) {
                        GameCanvas.drawGrid(true, graphics, GameCanvas.viewMatrix);
                    }
                    if (rightFirst == i + 1) {
                        GameCanvas.drawRings(true, true, graphics);
                    }
                } else {
                    if (rightFirst == i + 1) {
                        GameCanvas.drawRings(true, true, graphics);
                    }
                    if (rightFence == i + 1) {
                        GameCanvas.drawGrid(true, graphics, GameCanvas.viewMatrix);
                    }
                    if (rightLast == i + 1) {
                        GameCanvas.drawRings(true, false, graphics);
                    }
                }
            }
            if (!GameCanvas.leftCageInView || cageMode == 0) continue;
            // The left side repeats the right side's slot logic with the alt thresholds and false
            // as the side argument.
            if (leftFirst == leftLast) {
                if (leftFirst == i + 1) {
                    GameCanvas.drawRings(false, GameCanvas.rightLowerPostY < GameCanvas.leftUpperPostY, graphics);
                    if (GameCanvas.rightLowerPostY == GameCanvas.leftUpperPostY) {
                        GameCanvas.drawRings(false, true, graphics);
                    }
                    if (leftFence == leftFirst) {
                        GameCanvas.drawGrid(false, graphics, GameCanvas.viewMatrix);
                    }
                    if (GameCanvas.rightLowerPostY != GameCanvas.leftUpperPostY) {
                        GameCanvas.drawRings(false, GameCanvas.rightLowerPostY > GameCanvas.leftUpperPostY, graphics);
                    }
                }
                if (leftFence != leftFirst && leftFence == i + 1) {
                    GameCanvas.drawGrid(false, graphics, GameCanvas.viewMatrix);
                }
                continue;
            }
            if (leftFirst > leftLast) {
                if (leftLast == i + 1) {
                    GameCanvas.drawRings(false, false, graphics);
                }
                if (leftFence == i + 1) {
                    GameCanvas.drawGrid(false, graphics, GameCanvas.viewMatrix);
                }
                if (leftFirst == i + 1) {
                    GameCanvas.drawRings(false, true, graphics);
                }
                continue;
            }
            if (leftFirst == i + 1) {
                GameCanvas.drawRings(false, true, graphics);
            }
            if (leftFence == i + 1) {
                GameCanvas.drawGrid(false, graphics, GameCanvas.viewMatrix);
            }
            if (leftLast != i + 1) continue;
            GameCanvas.drawRings(false, false, graphics);
        }
        if (GameCanvas.rightCageInView && rightBehind == 0 && cageMode == 0) {
            GameCanvas.paintRightCage(graphics);
        }
        if (GameCanvas.leftCageInView && leftBehind == 0 && cageMode == 0) {
            GameCanvas.paintLeftCage(graphics);
        }
        if (!GameCanvas.rightCageInView && GameCanvas.cameraMode == 5 && GameCanvas.targetZoom == 53) {
            System.out.println("Not draw Right Cage in END_MATCH!!");
        }
        // While renderingFrame is set, animations advance here once per call instead of wherever
        // they otherwise advance.
        if (GameCanvas.renderingFrame) {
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
            if (Soldier.streakerUnit != null) {
                for (int i = 0; i <= Soldier.stewardCount; ++i) {
                    Entity entity = i == Soldier.stewardCount ? Soldier.streakerUnit : Soldier.stewardUnits[i];
                    entity.advanceFrame();
                }
            }
        }
    }

    private static void drawOverlay() {
        // Resets the clip to the full area before drawing frame 14 of overlayMarker at (170, 203).
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 0, 176, 208);
        Entity.overlayMarker.setAnimation(14, true);
        Entity.overlayMarker.sprite.draw(graphics, 170, 203, false, true, Entity.overlayMarker.frameData, 0);
    }

   /*
    * Draws the overlay layer of a battle screen on a Nokia FullCanvas. drawScreen reads Battle.phase,
    * Battle.subPhase and Battle.phaseTicks to choose which banners, stat bars, result panels and HUD
    * pieces to paint over the base drawn by drawOverlay. All state is static and shared between
    * calls. Counters such as timerBarTicks, animPhase and popupX advance each time their drawing
    * method runs, so the animations assume one call per frame. Small HUD parts are prerendered into
    * offscreen images (hudGraphics for the score and clock strip, messageGraphics for messages,
    * sideFlagImage and smallSideFlagImage for the two teams' flags) and blitted later. Nearly every
    * step calls setClip and then clipRect with the same rectangle, then draws a shared image at an
    * offset so only the wanted strip shows through.
    */

    /**
     * Composes one frame: the base overlay, the bottom caption strip, the timer bar, the slot
     * icon, then the phase-specific graphics and the HUD. Phase graphics are drawn only when
     * keyState is neither 2 nor 6.
     */
    private static void drawScreen() {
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
        if (keyState == 5
                || keyState == 6) {
            if (screenState == 4) {
                clearBands(134, Battle.stageStarted, true);
            } else {
                showFooterText(-1);
            }
        }
        if (keyState != 2
                && keyState != 6) {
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
                        drawStatBar(texts[168], passCompletedStat);
                    }
                    // Phases 3 to 7 share one pattern: the sub-phase 3 stat bar is drawn on every
                    // tick, while the sliding banner and its first stat bar appear only during the
                    // first 250 ticks.
                    if (Battle.phaseTicks > 250) {
                        break;
                    }
                    drawSlidingBanner(texts[112]);
                    drawStatBar(texts[167], possessionStat);
                    break;
                case 4:
                    needsRedraw = Battle.subPhase > 2;
                    if (Battle.subPhase == 3) {
                        drawStatBar(new StringBuffer().append(texts[161]).append(' ').append(texts[162]).toString(), shotOnTargetStat);
                    }
                    if (Battle.phaseTicks > 250) {
                        break;
                    }
                    drawSlidingBanner(texts[109]);
                    drawStatBar(texts[161], shotStat);
                    break;
                case 5:
                    needsRedraw = Battle.subPhase > 2;
                    if (Battle.subPhase == 3) {
                        drawStatBar(texts[110], cornerStat);
                    }
                    if (Battle.phaseTicks > 250) {
                        break;
                    }
                    drawSlidingBanner(texts[110]);
                    drawStatBar(texts[110], cornerStat);
                    break;
                case 6:
                    needsRedraw = Battle.subPhase > 2;
                    if (Battle.subPhase == 3) {
                        drawStatBar(texts[111], freeKickStat);
                    }
                    if (Battle.phaseTicks > 250) {
                        break;
                    }
                    drawSlidingBanner(texts[114]);
                    drawStatBar(texts[114], offsideStat);
                    break;
                case 7:
                    needsRedraw = Battle.subPhase > 2;
                    if (Battle.subPhase == 3) {
                        drawStatBar(texts[111], freeKickStat);
                    }
                    if (Battle.phaseTicks > 250) {
                        break;
                    }
                    drawSlidingBanner(texts[115]);
                    drawStatBar(texts[115], foulStat);
                    break;
                case 8: {
                    if (Battle.phaseTicks > 250) {
                        break;
                    }
                    // For screen 99 with rounds played, a result panel shows two stacked team flags
                    // and one marker per round.
                    if (matchPeriod == 99 && Battle.roundNumber != 0) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.clipRect(0, 0, 176, 208);
                        drawBar(37, 129, 101, 11, 16751166, 1);
                        drawSegmentedBar(37, 140, 36, 26, 15, 5, 8355711, 6710886, 1);
                        drawSideFlag(0, 42, 144);
                        drawSideFlag(1, 42, 162);
                        drawText(graphics, texts[113], 87, 132, 1, 1, 0);
                        // Draws (roundNumber - 1) % 10 + 1 markers, so roundNumber 13 gives 3 and
                        // roundNumber 10 gives 10. Marker i goes in column i / 2 and row i % 2,
                        // which fills two rows of up to five, 15 pixels apart horizontally and 17
                        // vertically.
                        for (int i = 0; i < (Battle.roundNumber - 1) % 10 + 1; i++) {
                            // The marker animation is chosen per round: 23 when roundHistory[i] is
                            // true, 22 otherwise.
                            Entity.overlayMarker.setAnimation(
                                    (Battle.roundHistory[i] ? 23 : 22), false);
                            Entity.overlayMarker.sprite.draw(
                                    graphics,
                                    70 + 15 * (i / 2),
                                    149 + 17 * (i % 2),
                                    false, false,
                                    Entity.overlayMarker.frameData,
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
                    showFooter(null);
                    drawOverlay();

                    // Interlude kinds 1 and 2 show a button and one text for the first 20 ticks,
                    // then a two-line message. Kinds 3 and 6 show a different two-line message, and
                    // any other kind adds nothing.
                    if (Battle.interludeKind != 1
                            && Battle.interludeKind != 2) {
                        if (Battle.interludeKind != 6
                                && Battle.interludeKind != 3) {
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
                    showFooter(null);
                    drawOverlay();
                    // countdown * 50 / 1000 is the whole number shown, so a countdown of 600
                    // displays 30.
                    drawText(graphics, new StringBuffer().append("").append(Battle.countdown * 50 / 1000).
                            toString(), 5, 7, 0, 0, 0);
                    drawText(graphics, new StringBuffer().append(texts[117]).append(" ").append(Soldier.playersReached).
                            toString(), 88, 201, 1, 1, 0);
                    break;
                }
                case 16:
                    showFooter(null);
                    drawOverlay();
                    if (Soldier.streakerUnit != null) {
                        String resultText;
                        // The result text is chosen in priority order: streaker caught, exactly 22
                        // players reached, countdown run out, streaker's team aiMode 0, otherwise
                        // the last text.
                        if (Soldier.streakerCaught) {
                            resultText = texts[118];
                        } else if (Soldier.playersReached == 22) {
                            resultText = texts[120];
                        } else if (Battle.countdown < 1) {
                            resultText = texts[121];
                        } else if (Soldier.streakerUnit.team.aiMode == 0) {
                            resultText = texts[122];
                        } else {
                            resultText = texts[123];
                        }

                        // For the first 30 ticks only the result message shows; afterwards a
                        // three-row summary panel with the message in its footer replaces it.
                        if (Battle.phaseTicks < 30) {
                            drawSeparator(130, 48);
                            drawText(graphics, resultText, 88, 151, 1, 1, 0);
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
                                append(Soldier.missedLunges).
                                toString(), 143, 85, 1, 2, 0);
                        drawText(graphics, texts[126], 33, 97, 1, 0, 0);
                        drawText(graphics, new StringBuffer().append("").
                                append(Soldier.streakerPoints).
                                toString(), 143, 97, 1, 2, 0);
                        drawText(graphics, resultText, 88, 109,
                                1, 1, 2);
                    }
                    break;
                case 101:
                case 102:
                case 103:
                    // Phases 101 to 103 map to setup screens 0 to 2.
                    drawEntryScreen(Battle.phase - 101);
                    break;
                default:
                    needsRedraw = true;
                    break;
            }

            if (needsRedraw) {
                if (matchPeriod != 99) {
                    // The aim marker is drawn only in Entity.mode 1 with the camera free. The
                    // cursor is set from the aim point, projected through viewMatrix, and
                    // its result is copied into the marker before painting.
                    if (Entity.mode == 1 && !Entity.cameraLocked) {
                        setWorldPoint(Entity.aimX, Entity.aimY, 0);
                        projectPoint(worldX, worldY, worldZ, viewMatrix);
                        Entity.overlayMarker.screenX = projectedX;
                        Entity.overlayMarker.screenY = projectedY;
                        Entity.overlayMarker.setAnimation(10, true);
                        Entity.overlayMarker.paint(graphics);
                    }

                    graphics.setClip(99, 3, 76, 13);
                    graphics.clipRect(99, 3, 76, 13);
                    // Copies the prerendered 76x13 strip from hudBuffer to (99,3); drawScoreStrip and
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
     * chargePower as an animated bar with a bobbing end marker, and lastKickPower from the arrowImage
     * strip. Grey fills the rest, and a white frame goes around it.
     */
    private static void drawTimerBar() {
        int idleWidth = 0;
        // && binds tighter than ||, so the action check applies only when a unit is selected. The
        // gauges show in kickMode 2 and 3, for actions 3 and 4 (charge and kick), or until
        // gaugeUntil.
        if (Soldier.kickMode == 2
                || Soldier.kickMode == 3
                || Soldier.selectedUnit != null
                && (Soldier.selectedUnit.action == 3
                || Soldier.selectedUnit.action == 4)
                || clockTicks < Soldier.gaugeUntil
        ) {
            if (Soldier.chargePower != 0) {
                // Scales to 45 pixels for 12 units, so an chargePower of 6 gives 45 * 6 / 12 = 22
                // pixels.
                idleWidth = 45 * Soldier.chargePower / 12;
                graphics.setClip(7, 159, idleWidth, 6);
                graphics.clipRect(7, 159, idleWidth, 6);
                if (timerBarTicks < 12 && (timerBarTicks >> 1) % 2 == 1) {
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(7, 159, idleWidth, 6);
                } else {
                    // arrowImage is drawn at different y offsets throughout, so each clip shows a
                    // different strip of it; here y 131 exposes the rows starting 28 pixels down.
                    graphics.drawImage(arrowImage, 7, 131, 0);
                }
                graphics.setClip(7, 138, idleWidth + 20, 40);
                int yShift = 1;
                if (animPhase == 0) {
                    yShift = 2;
                } else if (animPhase == 2) {
                    yShift = 0;
                }
                // The marker sits at the idle bar's right end, raised by the yShift chosen from
                // animPhase.
                graphics.drawImage(overlayImage, 6 + idleWidth - 2, 153 - yShift, 0);
                animPhase++;
                if (animPhase > 4) {
                    animPhase = 0;
                }
            }
            int filledWidth;
            filledWidth = 45 * Soldier.lastKickPower / 12;
            graphics.setClip(7, 159, filledWidth, 6);
            graphics.clipRect(7, 159, filledWidth, 6);
            graphics.drawImage(arrowImage, 7, 136, 0);
            // Grey starts after the wider of the two bars, so with an idle width of 22 and a
            // select width of 30 it covers x 37 onward for 17 pixels.
            filledWidth = idleWidth > filledWidth ? idleWidth : filledWidth;
            graphics.setClip(7 + filledWidth, 159, 47 - filledWidth, 6);
            graphics.clipRect(7 + filledWidth, 159, 47 - filledWidth, 6);
            graphics.setColor(8355711);
            graphics.fillRect(7 + filledWidth, 159, 47 - filledWidth, 6);
            graphics.setClip(6, 158, 46, 8);
            graphics.clipRect(6, 158, 46, 8);
            graphics.drawImage(arrowImage, 5, 157, 0);
            graphics.setClip(53, 159, 15, 6);
            graphics.clipRect(53, 159, 15, 6);
            if (timerBarTicks < 12 && (timerBarTicks >> 1) % 2 == 1) {
                graphics.setColor(255, 255, 255);
                graphics.fillRect(53, 159, 15, 6);
            } else {
                graphics.drawImage(arrowImage, 7, 136, 0);
            }
            graphics.setClip(6, 158, 47, 13);
            graphics.clipRect(6, 158, 47, 13);
            graphics.setColor(16777215);
            graphics.drawRect(6, 158, 46, 7);
            timerBarTicks++;
        }
    }

    /**
     * Renders the 73x11 score strip into hudGraphics. It shows the two smallSideFlagImage flags on
     * either side, then either the count of players reached or the side scores with the clock.
     */
    public static final void drawScoreStrip() {
        hudGraphics.setClip(0, 0, 73, 11);
        hudGraphics.clipRect(0, 0, 73, 11);
        hudGraphics.setColor(16751166);
        hudGraphics.fillRect(0, 0, 46, 11);
        hudGraphics.setColor(16777215);
        hudGraphics.drawRect(0, 0, 72, 10);
        hudGraphics.setColor(15425025);
        hudGraphics.drawRect(1, 1, 44, 8);
        if (smallSideFlagImage != null) {
            hudGraphics.setClip(3, 2, 8, 7);
            hudGraphics.clipRect(3, 2, 8, 7);
            // smallSideFlagImage stacks two 7-pixel flags, so drawing it at y 2 shows the first at
            // x 3, and drawing it at y -5 shows the second at x 36.
            hudGraphics.drawImage(smallSideFlagImage, 3, 2, 0);
            hudGraphics.setClip(36, 2, 8, 7);
            hudGraphics.clipRect(36, 2, 8, 7);
            hudGraphics.drawImage(smallSideFlagImage, 36, -5, 0);
        }
        // When a streaker exists, only Soldier.playersReached is shown and the clock is not drawn.
        if (Soldier.streakerUnit != null) {
            drawText(hudGraphics,
                    Integer.toString(Soldier.playersReached), 24, 2, 1, 1, 0);
        } else {
            drawText(
                    hudGraphics,
                    new StringBuffer().append(Battle.leftSide.score).append("-").
                    append(Battle.rightSide.score).
                    toString(),
                    24, 3, 1, 1, 2);
            // The match clock.
            drawClock();
        }
    }

    /**
     * Clears the 26x9 clock cell and writes clockMinutes and clockSeconds as zero-padded HH:MM, so 7 and
     * 5 become "07:05".
     */
    public static final void drawClock() {
        hudGraphics.setClip(46, 1, 26, 9);
        hudGraphics.clipRect(46, 1, 26, 9);
        hudGraphics.setColor(6381153);
        hudGraphics.fillRect(46, 1, 26, 9);
        // The time is hidden whenever a streaker exists. While blinkOn is set, it is also
        // hidden for 5 of every 10 screenTicks values, which makes it blink.
        if (!(blinkOn && screenTicks % 10 < 5)
                && Soldier.streakerUnit == null) {
            drawText(hudGraphics,
                    new StringBuffer().
                    append(clockMinutes < 10 ? "0" : "").append(clockMinutes).
                    append(clockSeconds < 10 ? ":0" : ":").append(clockSeconds).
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
                // Stage 1: the banner slides in.
                slideX = bannerStartX - Battle.phaseTicks * bannerStep;
            } else if (Battle.phaseTicks < 15) {
                // Stage 2: it rests.
                slideX = bannerRestX;
            } else if (Battle.phaseTicks < 21) {
                // Stage 3: it slides out to the left.
                slideX = bannerRestX - (Battle.phaseTicks - 15) * bannerStep;
            }
            // Stage 2 blinks.
            if (Battle.phaseTicks > 5 && Battle.phaseTicks < 15
                    && Battle.phaseTicks % 4 < 2) {
                // Skips drawing on ticks 8, 9, 12 and 13, so the resting banner blinks twice.
                return;
            }

            // The clip is centred on slideX; at rest that is x 42 to 134 at y 80, 18 pixels high.
            graphics.setClip(slideX - (bannerWidth >> 1), bannerY, bannerWidth, bannerHeight);
            graphics.clipRect(slideX - (bannerWidth >> 1), bannerY, bannerWidth, bannerHeight);
            graphics.drawImage(bannerImage, slideX - (bannerWidth >> 1), bannerY, 0);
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

        String caption = "";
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
                caption = "OG ";
                if (goalRecords[index][2] == 0) {
                    caption = new StringBuffer().append(caption).append(positionNames[goalRecords[index][1]]).append(" ").toString();
                } else {
                    caption = new StringBuffer().append(caption).append(cardNames[1][goalRecords[index][1]]).append(" ").toString();
                }
            } else if (goalRecords[index][0] == 0) {
                caption = new StringBuffer().append(caption).append(positionNames[goalRecords[index][1]]).append(" ").toString();
            } else {
                caption = new StringBuffer().append(caption).append(cardNames[1][goalRecords[index][1]]).append(" ").toString();
            }

            caption = new StringBuffer().append(caption).append(goalRecords[index][3]).append("'").toString();
        } else {
            if (matchPeriod == 99) {
                caption = texts[113];
            } else {
                // Screen n uses texts[103 + n], so screen 2 shows texts[105]; phase 9 prefixes
                // texts[108].
                caption = texts[104 + matchPeriod - 1];
            }
            if (Battle.phase == 9) {
                if (matchPeriod == 99) {
                    caption = new StringBuffer().append(texts[108]).append(" ").append(texts[113]).toString();
                } else {
                    caption = new StringBuffer().append(texts[108]).append(" ").append(texts[104 + matchPeriod - 1]).toString();
                }
            }
        }
        drawText(graphics, caption, 88, 131, 1, 1, 0);
        drawButton(5, 94, 0);
    }

    /**
     * Draws the morale gauge for the selected unit, or for the player the streaker reached last in
     * phase 15. It then always draws the foreground decoration, even when there is no unit.
     */
    private static void drawProgressBar() {
        if (keyState == 3 || keyState == 6) {
            return;
        }
        // The unit under control, or the player the streaker reached last in phase 15.
        Soldier unit = Soldier.selectedUnit;
        if (Battle.phase == 15 && Soldier.lastReached != null) {
            unit = Soldier.lastReached;
        }

        if (unit != null) {
            // Morale over 107 of 110 makes the bar blink once.
            if (!blinking && unit.team.morale > 107) {
                blinking = true;
                blinkDeadline = clockTicks + 60L;
            }
            // The bar blinks.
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
                moraleBarWidth = (45 * unit.team.morale) / 110;
                // The bar blinks.
                if (flashing && clockTicks < flashDeadline) {
                    graphics.setClip(7, 183, moraleBarWidth, 6);
                    graphics.clipRect(7, 183, moraleBarWidth, 6);
                    if (clockTicks % 2L == 0L) {
                        graphics.setColor(16777215);
                    } else {
                        graphics.setColor(75421);
                    }
                    graphics.fillRect(7, 183, moraleBarWidth, 6);
                } else {
                    // The bar drawn normally.
                    graphics.setClip(7, 183, 45, 6);
                    graphics.clipRect(7, 183, 45, 6);
                    graphics.drawImage(arrowImage, 7, 155, 0);
                    graphics.setColor(8355711);
                    graphics.fillRect(7 + moraleBarWidth, 183, 45 - moraleBarWidth, 6);
                }
                // The flash ends at its deadline.
                if (clockTicks >= flashDeadline) {
                    flashing = false;
                }
            }
        }
        // The foreground decoration.
        graphics.setClip(5, 181, 70, 23);
        graphics.clipRect(5, 181, 70, 23);
        graphics.drawImage(arrowImage, 5, 181, 0);
        // The clip is reset before this image so it is drawn unclipped at (7,193).
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 0, 176, 208);
        graphics.drawImage(messageImage, 7, 193, 0);
    }

    /**
     * Slides the popupMarker popup in from x 176 by 16 pixels per call until it reaches 64. It sits
     * higher in phases 14 to 16. Once its animation ends, popupState returns to 10 and the next call
     * resets its x to 176.
     */
    private static void drawPopup() {
        if (popupState < 10) {
            if (popupX > 75) {
                popupX -= 16;
            }
            Entity.popupMarker.screenX = popupX;
            if (Battle.phase == 15
                    || Battle.phase == 14
                    || Battle.phase == 16) {
                Entity.popupMarker.screenY = 32;
            } else {
                Entity.popupMarker.screenY = 18;
            }

            Entity.popupMarker.advanceFrame();
            Entity.popupMarker.paint(graphics);
            if (Entity.popupMarker.animEnded) {
                popupState = 10;
            }
        } else {
            popupX = 176;
        }
    }

    /**
     * Clears the 64x7 message buffer to black and writes the string centred on x 32, for blitting
     * later.
     */
    public static final void showMessage(String text) {
        messageGraphics.setClip(0, 0, 64, 7);
        messageGraphics.clipRect(0, 0, 64, 7);
        messageGraphics.setColor(0);
        messageGraphics.fillRect(0, 0, 64, 7);
        drawText(messageGraphics, text, 32, 1, 1, 1, 0);
    }

    /**
     * Selects one 10-pixel row of teamFlagImage by shifting the image up. A value equal to the
     * character '0' (48) shows the first row; any other value d shows row d + 1, so 3 shifts up 40
     * pixels.
     */
    private static void drawTeamFlag(Graphics g, int code, int x, int y) {
        if (code == '0') {
            code = -1;
        }
        g.setClip(x, y, 13, 10);
        g.clipRect(x, y, 13, 10);
        g.drawImage(teamFlagImage, x, y - (code + 1) * 10, 0);
    }

    /**
     * Draws a bottom line and a 2-pixel strip down the right side of a 15x11 cell in the given
     * colour.
     */
    private static void drawMarker(Graphics g, int value, int x, int y, int color) {
        g.setClip(x, y, 15, 11);
        g.clipRect(x, y, 15, 11);
        g.setColor(color);
        g.drawLine(x + 1, y + 10, x + 13, y + 10);
        g.fillRect(x + 13, y + 1, 2, 10);
    }

    /**
     * Draws a one-pixel black outline one pixel outside a 13x10 cell.
     */
    private static void drawFrame(Graphics g, int value, int x, int y) {
        g.setClip(x - 1, y - 1, 15, 12);
        g.clipRect(x - 1, y - 1, 15, 12);
        g.setColor(0);
        g.drawRect(x - 1, y - 1, 14, 11);
    }

    /**
     * Works like drawTeamFlag on smallTeamFlagImage, using 7-pixel rows inside an 8x7 cell.
     */
    private static void drawSmallTeamFlag(Graphics g, int code, int x, int y) {
        if (code == '0') {
            code = -1;
        }
        g.setClip(x, y, 8, 7);
        g.clipRect(x, y, 8, 7);
        g.drawImage(smallTeamFlagImage, x, y - (code + 1) * 7, 0);
    }

    /**
     * sideFlagImage holds two 10-pixel flags, so side 0 shows the top one and side 1 shows the
     * bottom one.
     */
    private static void drawSideFlag(int side, int x, int y) {
        graphics.setClip(x, y, 13, 10);
        graphics.clipRect(x, y, 13, 10);
        graphics.drawImage(sideFlagImage, x, y - side * 10, 0);
    }

    /**
     * Rebuilds the side flag images from matchTeams: sideFlagImage (13x20) with large flags and
     * smallSideFlagImage (8x14) with small ones, first team on top. It must run before drawSideFlag
     * or drawScoreStrip shows new teams. In modes 2 and 5 the old images are kept.
     */
    private static void buildSideFlagImages() {
        if (keyState == 5 || keyState == 2) {
            return;
        }
        sideFlagImage = Image.createImage(13, 20);
        sideFlagGraphics = sideFlagImage.getGraphics();
        if (competitionType == 0) {
            drawTeamFlag(sideFlagGraphics, matchTeams[0], 0, 0);
            drawTeamFlag(sideFlagGraphics, matchTeams[1], 0, 10);
        } else {
            drawTeamFlag(sideFlagGraphics, cellOrder[matchTeams[0]], 0, 0);
            drawTeamFlag(sideFlagGraphics, cellOrder[matchTeams[1]], 0, 10);
        }
        // sideFlagGraphics is reused for both images, so afterwards it draws into smallSideFlagImage.
        smallSideFlagImage = Image.createImage(8, 14);
        sideFlagGraphics = smallSideFlagImage.getGraphics();
        if (competitionType == 0) {
            drawSmallTeamFlag(sideFlagGraphics, matchTeams[0], 0, 0);
            drawSmallTeamFlag(sideFlagGraphics, matchTeams[1], 0, 7);
        } else {
            drawSmallTeamFlag(sideFlagGraphics, cellOrder[matchTeams[0]], 0, 0);
            drawSmallTeamFlag(sideFlagGraphics, cellOrder[matchTeams[1]], 0, 7);
        }
    }

   /*
    * Draws the game's 176x208 screen pieces on a Nokia full-screen canvas through one shared static
    * Graphics. It covers blinking red arrow pairs, a bitmap font cut from tall glyph-strip images by
    * clipping, black header and footer bands, an opening wipe box, and a two-side line-up screen
    * whose content follows the Battle.phaseTicks timeline. The helpers share static state.
    * animFrame, wipeLineX and animStep drive the wipe, arrowPulse flips the arrows, and
    * polygonX/polygonY are scratch outline buffers that every arrow call overwrites. The
    * graphics field must be set before any helper runs.
    */

    /**
     * Draws a pair of arrows offset pixels either side of (x, y). Orientation 1 gives a left/right
     * pair, larger when level is 114; any other value gives an up/down pair. Each clip is set and
     * then intersected with the same rectangle, so the result is that rectangle alone.
     */
    private static void drawArrows(int x, int y, int offset, int orientation) {
        y += 5;
        // The blink shifts the two arrows in opposite directions, so the pair pulses in and out by
        // one pixel.
        arrowPulse = arrowPulse == 0 ? 1 : 0;
        if (orientation == 1) {
            if (level == 114) {
                graphics.setClip(x - offset - 9 + arrowPulse, y - 4, 10, 15);
                graphics.clipRect(x - offset - 9 + arrowPulse, y - 4, 10, 15);
                drawHorizontalArrow(x - offset + arrowPulse, y - 4, 2, 7, 14, true);
                graphics.setClip(x + offset - arrowPulse, y - 4, 10, 15);
                graphics.clipRect(x + offset - arrowPulse, y - 4, 10, 15);
                drawHorizontalArrow(x + offset - arrowPulse, y - 4, 2, 7, 14, false);
            } else {
                graphics.setClip(x - offset - 6 + arrowPulse, y - 4, 7, 9);
                graphics.clipRect(x - offset - 6 + arrowPulse, y - 4, 7, 9);
                drawHorizontalArrow(x - offset + arrowPulse, y - 4, 2, 4, 8, true);
                graphics.setClip(x + offset - arrowPulse, y - 4, 7, 9);
                graphics.clipRect(x + offset - arrowPulse, y - 4, 7, 9);
                drawHorizontalArrow(x + offset - arrowPulse, y - 4, 2, 4, 8, false);
            }
        } else {
            graphics.setClip(x - 2, y - 2 - offset - arrowPulse, 20, 20);
            graphics.clipRect(x - 2, y - 2 - offset - arrowPulse, 20, 20);
            drawVerticalArrow(x - 2, y + 1 - offset + arrowPulse, 10, 2, 10, true);
            graphics.setClip(x - 2, y - 2 + offset - arrowPulse, 20, 20);
            graphics.clipRect(x - 2, y - 2 + offset - arrowPulse, 20, 20);
            drawVerticalArrow(x - 2, y + 1 + offset + arrowPulse, 10, 2, 10, false);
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
        polygonX[0] = x;
        polygonY[0] = y;
        polygonX[1] = x + w;
        polygonY[1] = y;
        polygonX[2] = x + w + dx;
        polygonY[2] = y + h / 2;
        polygonX[3] = x + w;
        polygonY[3] = y + h;
        polygonX[4] = x;
        polygonY[4] = y + h;
        graphics.setColor(16777215);
        drawPolygon(graphics, polygonX, polygonY, polygonY.length);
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
        polygonX[0] = x;
        polygonY[0] = y;
        polygonX[1] = x + w;
        polygonY[1] = y;
        polygonX[2] = x + w;
        polygonY[2] = y + h;
        polygonX[3] = x + w / 2;
        polygonY[3] = y + h + dy / 2;
        polygonX[4] = x;
        polygonY[4] = y + h;
        graphics.setColor(16777215);
        drawPolygon(graphics, polygonX, polygonY, polygonY.length);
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
                drawSlidingLines(50, 164, 0, 3, 161);
            }
            if (Battle.phaseTicks - 186 == 0) {
                resetCounters();
            }
            if (Battle.phaseTicks > 192) {
                drawSlidingLines(50, 164, 0, 3, 161);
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
                drawWipe(80, 53, 50, 6, 8355711);
                if (animFrame > 4) {
                    // For the first 10 ticks the two lines slide in from opposite sides at 20 px
                    // per tick. At tick 20 the first is at x 190 and the second at -14; by tick 29
                    // they are at 10 and 166.
                    if (Battle.phaseTicks < 30 && animFrame < 45) {
                        drawText(graphics, teamNames[0], 190 - (Battle.phaseTicks - 20) * 20, 85, 0, 0, 0);
                        drawText(graphics, teamNames[1], -14 + (Battle.phaseTicks - 20) * 20, 117, 0, 2, 0);
                        return;
                    }
                    if (animFrame < 45) {
                        drawText(graphics, teamNames[0], 10, 85, 0, 0, 0);
                        drawText(graphics, teamNames[1], 166, 117, 0, 2, 0);
                    }
                    if (animFrame < 47) {
                        graphics.setClip(72, 100, 33, 18);
                        graphics.clipRect(72, 100, 33, 18);
                        graphics.drawImage(smallTeamFlagImage, 72 - bannerWidth, 100, 0);
                    }
                }
            }
        } else {
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(0, 0, 176, 208);
            drawPatternBox(8, 33, 160, 80);
            int step;
            // step counts ticks from 10, and each 12-tick window shows one caption. Steps 0..11
            // show the info line, 12..23 the label, 24..35 unit 0, and unit i appears when
            // (step-24)/12 equals i.
            if ((step = Battle.phaseTicks - 10) >= 0 && step < 12) {
                drawText(graphics, teamNames[page - 1], 70, 167 - lineHeights[1], 1, 0, 0);
            }
            if (step >= 12 && step < 24) {
                drawText(graphics, texts[116] + ": " + formationNames[page - 1], 70, 167 - lineHeights[1], 1, 0, 0);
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
                drawText(graphics, texts[135 + squadData[(page - 1) * 160 + 0 + 7]] + "  " + cardNames[page - 1][0], 70,
                        167 - lineHeights[1], 1, 0, 0);
            }

            for (int i = 1; i < 11; i++) {
                Soldier soldier;
                int value;
                // The plotted value depends on the unit's slot: slot 3 uses formAttackX minus 6,
                // slot 2 formX, and the rest formDefendX.
                if ((soldier = Battle.sides[page - 1].units[i]).slot == 3) {
                    value = soldier.formAttackX - 6;
                } else if (soldier.slot == 2) {
                    value = soldier.formX;
                } else {
                    value = soldier.formDefendX;
                }
                // Scales value so that 33 maps to 80 pixels (33*32*80/1056 = 80). The dot's y is
                // 58 minus this length, so 0 gives y 58 and 33 gives y -22.
                int barLength = (value << 5) * 80 / 1056;
                // formY is scaled so that 21 maps to 160 (21*32*160/672); the dot is
                // drawn 87 pixels right of that.
                drawStatusDot(((soldier.formY << 5) * 160 / 672) - 1 + 80 + 8,
                        80 - (barLength + 15 + 40) + 33, soldier.slot,
                        (step - 24) / 12 == i
                                && (page == 1 ? Battle.phaseTicks % 12 < 6 : (Battle.phaseTicks - 186) % 12 < 6));
                if ((step - 24) / 12 == i) {
                    drawText(graphics,
                            texts[135 + squadData[(page - 1) * 160 + i * 8 + 7]] + "  " +
                                    cardNames[page - 1][i],
                            70, 167 - lineHeights[1], 1, 0, 0);
                }
            }

            // The flag box and button appear only once Battle.phase exceeds 101 and before step
            // 156.
            if (Battle.phase - 101 > 0 && step < 156) {
                drawSideFlag(page - 1, 50, 159);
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
     * spaceWidths. For example, "A1" in font 0 is sequenceTable[0][0]+1 + sequenceTable[0][27]+1.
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
                        width += sequenceTable[font][accentBase[acc] - 65] + charSpacing[font];
                    }
                } else {
                    width += sequenceTable[font][36 + sym] + charSpacing[font];
                }
            } else {
                width += sequenceTable[font][idx] + charSpacing[font];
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
                        g.drawImage(images[font * 4 + colorRow], px, y - base * lineHeights[font], 20);
                        if (accentAbove[acc]) {
                            g.setClip(px, y - shadowOffsets[font], shadowWidths[font], shadowOffsets[font]);
                            g.clipRect(px, y - shadowOffsets[font], shadowWidths[font], shadowOffsets[font]);
                            g.drawImage(images[font * 4 + colorRow + 8], px, y - shadowOffsets[font] - shadowOffsets[font] * accentLift[acc], 20);
                        } else {
                            g.setClip(px, y + lineHeights[font], shadowWidths[font], shadowOffsets[font]);
                            g.clipRect(px, y + lineHeights[font], shadowWidths[font], shadowOffsets[font]);
                            g.drawImage(images[font * 4 + colorRow + 8], px, y + lineHeights[font] - shadowOffsets[font] * accentLift[acc], 20);
                        }
                        // The text clip is restored after the mark band so later glyphs are not
                        // cut off.
                        g.setClip(px, y, w + 20, lineHeights[font]);
                        g.clipRect(px, y, w + 20, lineHeights[font]);
                        px += sequenceTable[font][base] + charSpacing[font];
                    }
                } else {
                    g.drawImage(images[font * 4 + colorRow], px, y - (36 + sym) * lineHeights[font], 20);
                    px += sequenceTable[font][36 + sym] + 1;
                }
            } else {
                g.drawImage(images[font * 4 + colorRow], px, y - idx * lineHeights[font], 20);
                px += sequenceTable[font][idx] + charSpacing[font];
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
                        g.drawImage(images[font * 4 + colorRow], px, y - base * lineHeights[font], 20);
                        g.setClip(cx, cy, cw, ch);
                        if (accentAbove[acc]) {
                            g.clipRect(px, y - shadowOffsets[font], shadowWidths[font], shadowOffsets[font]);
                            g.drawImage(images[font * 4 + colorRow + 8], px, y - shadowOffsets[font] - shadowOffsets[font] * accentLift[acc], 20);
                            g.setClip(cx, cy, cw, ch);
                        } else {
                            g.clipRect(px, y + lineHeights[font], shadowWidths[font], shadowOffsets[font]);
                            g.drawImage(images[font * 4 + colorRow + 8], px, y + lineHeights[font] - shadowOffsets[font] * accentLift[acc], 20);
                            g.setClip(cx, cy, cw, ch);
                        }
                        g.clipRect(px, y, w + 20, lineHeights[font]);
                        px += sequenceTable[font][base] + charSpacing[font];
                    }
                } else {
                    g.drawImage(images[font * 4 + colorRow], px, y - (36 + sym) * 5, 20);
                    px += sequenceTable[font][36 + sym] + 1;
                }
            } else {
                g.drawImage(images[font * 4 + colorRow], px, y - idx * lineHeights[font], 20);
                px += sequenceTable[font][idx] + charSpacing[font];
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
                g.drawImage(messageImage, px, y - (c - 48) * 12, 20);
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
        int height = countLines(text) * 10 + 5 + (hideHud ? 60 : 0);
        if (animFrame < 44) {
            drawWipe(163 - height + 22, height - (hideHud ? 60 : 0), 50, 4, 8355711);
            // drawWipe has just advanced animFrame. Clamping at 43 keeps it below 44 on every later
            // frame, so the box is redrawn each frame and the text window (4..44) stays open.
            if (animFrame >= 44) {
                animFrame = 43;
            }
        }
        if (animFrame > 4 && animFrame < 45) {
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
     * remains, starting at wipeLineX.
     */
    public static final void drawWipe(int y, int height, int steps, int delta, int color) {
        graphics.setClip(0, y, 176, height + 1);
        graphics.clipRect(0, y, 176, height + 1);
        graphics.setColor(16777215);
        if (animFrame < steps) {
            graphics.drawLine(0, y + animStep, animFrame * 36, y + animStep);
            graphics.drawLine(176 - animFrame * 36, y + height - animStep, 176, y + height - animStep);
        } else {
            graphics.drawLine(wipeLineX, y + height / 2, 176, y + height / 2);
        }
        // From frame 5 the box is filled. In the five frames before steps (45..49 when steps is
        // 50) animStep grows by delta, pulling both edges toward the centre. After steps, wipeLineX
        // grows by 88 per frame, so the middle line is gone two frames later.
        if (animFrame > 4) {
            graphics.setColor(color);
            graphics.fillRect(0, y + 1 + animStep, 176, height - 1 - animStep * 2);
            if (animFrame > steps - 6 && animFrame < steps) {
                animStep += delta;
            }
            if (animFrame > steps) {
                wipeLineX += 88;
            }
        }
        animFrame++;
    }

   /*
    * Draws a 176x208 full-screen canvas, including transition animations, a radar and a power bar. It
    * also records battle frames into a replay ring buffer and plays them back, turns device key
    * events into per-tick key states, and provides integer geometry and binary loading helpers. All
    * state is in static fields. keyPressed and keyReleased change keysHeld as events arrive.
    * updateKeyEdges then works out the keys pressed and released since its last call, which the isKey
    * methods read. recordReplayFrame packs 23 entities into replayBuffer each tick, and playReplayFrame
    * unpacks them from replayPos, writes them back onto the entities and draws the scene.
    */

    /**
     * Each call draws one frame of a panel opening and advances animFrame. Two white lines grow 36
     * px per frame from opposite edges until endFrame. After that a single middle line is drawn
     * from wipeLineX, which grows by 88 per frame, so the line is gone two frames past endFrame. In
     * the five frames before endFrame, animStep grows by step, which moves the lines toward the
     * middle and shrinks the filled area between them. The color argument is not read.
     */
    public static final void drawWipePanel(int y, int height, int endFrame, int step, int color)
    {
        // The clip is one pixel taller than height so that the line at y + height is still drawn.
        graphics.setClip(0, y, 176, height + 1);
        graphics.clipRect(0, y, 176, height + 1);
        graphics.setColor(0xffffff);
        if(animFrame < endFrame)
        {
            graphics.drawLine(0, y + animStep, animFrame * 36, y + animStep);
            graphics.drawLine(176 - animFrame * 36, (y + height) - animStep, 176, (y + height) - animStep);
        } else
        {
            graphics.drawLine(wipeLineX, y + height / 2, 176, y + height / 2);
        }
        if(animFrame > 4)
        {
            fillTiledImage(0, y + 1 + animStep, 176, (height - 1) - animStep * 2);
            if(animFrame > endFrame - 6 && animFrame < endFrame)
                animStep += step;
            if(animFrame > endFrame)
                wipeLineX += 88;
        }
        animFrame++;
    }

    /**
     * Frame counts are taken relative to startFrame. First a 70 px line slides in from the right
     * and stops with its left end at targetX. At relative frame duration + 2, wipeLineX is set to
     * targetX. From relative frame delay, the line moves right from there and leaves the screen.
     * Each step is half of 176 - targetX. For example, targetX 36 gives steps of 70, so the left
     * end goes 176, 106, 36 and then stays.
     */
    public static final void drawSlidingLines(int targetX, int y, int startFrame, int duration, int delay)
    {
        // When delay is not larger than duration, this branch takes priority, and the slide-out
        // only runs once the frame is past the first window.
        if(animFrame - startFrame < duration + 1 && animFrame - startFrame >= 0)
        {
            graphics.setClip(0, y - 1, 176, 2);
            graphics.clipRect(0, y - 1, 176, 2);
            graphics.setColor(0xffffff);
            graphics.drawLine(176 - wipeLineX, y, (176 - wipeLineX) + 70, y);
            if(176 - wipeLineX - 1 > targetX)
                wipeLineX += (176 - targetX) >> 1;
        } else
        if(animFrame - startFrame > duration + 1 && animFrame - startFrame < duration + 3)
        {
            wipeLineX = targetX;
        } else
        if(animFrame - startFrame < duration + delay + 1 && animFrame - startFrame >= delay)
        {
            graphics.setClip(0, y - 1, 176, 2);
            graphics.clipRect(0, y - 1, 176, 2);
            graphics.setColor(0xffffff);
            graphics.drawLine(wipeLineX, y, wipeLineX + 70, y);
            if(wipeLineX < 176)
                wipeLineX += (176 - targetX) >> 1;
        }
        animFrame++;
    }

    /**
     * The pattern image is tiled vertically every 12 px at x 0, clipped to the box, and then a
     * white outline is drawn over it. The clip is widened by one because drawRect covers width + 1
     * by height + 1 pixels.
     */
    public static final void drawPatternBox(int x, int y, int w, int h)
    {
        if(patternImage != null)
        {
            graphics.setClip(x, y, w, h);
            graphics.clipRect(x, y, w, h);
            for(int tileY = y; tileY < y + h; tileY += 12)
                graphics.drawImage(patternImage, 0, tileY, 0);

        }
        graphics.setClip(x, y, w + 1, h + 1);
        graphics.clipRect(x, y, w + 1, h + 1);
        graphics.setColor(0xffffff);
        graphics.drawRect(x, y, w, h);
    }

    /**
     * The two hint lines slide in 20 px per screenTicks step from opposite sides and meet at x 88
     * when screenTicks reaches 10 (288 - 200 and -112 + 200). They are drawn only between animFrame
     * 5 and 44 of the wipe.
     */
    private static void drawHint()
    {
        drawWipePanel(80, 53, 50, 6, 0x7f7f7f);
        if(animFrame > 4)
            if(screenTicks < 10 && animFrame < 45)
            {
                drawText(graphics, texts[215], 288 - screenTicks * 20, 90, 0, 1, 1);
                drawText(graphics, texts[216], -112 + screenTicks * 20, 112, 0, 1, 1);
            } else
            if(animFrame < 45)
            {
                drawText(graphics, texts[215], 88, 90, 0, 1, 1);
                drawText(graphics, texts[216], 88, 112, 0, 1, 1);
            }
    }

    /**
     * A frame is recorded only while the battle screen (state 4) is in phase 0, in state 9, or in
     * the first 15 ticks of phase 1 state 0. Word 3 holds animId in bits 0 to 15 and frameIndex in
     * bits 16 to 23. Bit 27 is set when the play is paused, halted or busy. Bit 28 is set when it
     * is neither paused nor busy. Bit 29 is the mirror flag and bit 30 the animation set.
     */
    public static final void recordReplayFrame()
    {
        if(screenState == 4 && (Battle.phase == 0 || Battle.subPhase == 9 || Battle.phase == 1 && Battle.subPhase == 0 && Battle.phaseTicks <= 14))
        {
            replayFrameSize = 92;
            // 23 entities (11 + 11 players and the last one), 4 ints each
            for(int i = 0; i < 23; i++)
            {
                Entity entity;
                if(i < 11)
                    entity = Battle.leftSide.units[i];
                else
                if(i < 22)
                    entity = Battle.rightSide.units[i - 11];
                else
                    entity = Entity.player;
                replayFrame[i * 4 + 0] = entity.posX;
                replayFrame[i * 4 + 1] = entity.posY;
                replayFrame[i * 4 + 2] = entity.posZ;
                // animation id, frame index << 16 and state flags in bits 27..30
                replayFrame[i * 4 + 3] = entity.animId + (entity.frameIndex << 16)
                        + (!Entity.paused && !Entity.inMenu && !Soldier.isWalkOut() ? 0 : 0x8000000)
                        + (!Entity.paused && !Soldier.isWalkOut() ? 0x10000000 : 0)
                        + (entity.flipX ? 0x20000000 : 0)
                        + (entity.sprite.spriteIndex == 1 ? 0x40000000 : 0);
            }

            int free;
            // replayHasFrames separates an empty buffer from one where write has caught up to
            // start. At the start both indexes are 0, so free is the whole 7361.
            if(replayStart >= replayEnd && replayHasFrames)
                free = replayStart - replayEnd;
            else
                free = 7361 - replayEnd + replayStart;
            // drop the oldest frames until the new one fits
            while(free < replayFrameSize)
            {
                free += 92;
                replayStart += 92;
                if(replayStart >= 7361)
                    replayStart -= 7361;
            }
            // A frame that would end exactly at 7361 takes the split path with an empty second
            // copy, so replayEnd wraps to 0.
            if(replayEnd + replayFrameSize < 7361)
            {
                System.arraycopy(replayFrame, 0, replayBuffer, replayEnd, replayFrameSize);
                replayEnd += replayFrameSize;
            } else
            {
                int part = 7361 - replayEnd;
                System.arraycopy(replayFrame, 0, replayBuffer, replayEnd, part);
                System.arraycopy(replayFrame, part, replayBuffer, 0, replayFrameSize - part);
                replayEnd = replayFrameSize - part;
            }
            replayHasFrames = true;
        }
    }

    /**
     * Returns true once replayPos has reached replayEnd, meaning there is nothing left to play.
     * Otherwise it copies one frame out of the ring, wrapping the same way recording does, and
     * writes it back onto the 23 entities. It then picks a camera, draws the scene and returns
     * false. The caller sets replayPos; this method only advances it.
     */
    public static final boolean playReplayFrame()
    {
        if(replayPos == replayEnd)
            return true;
        replayFrameSize = 92;
        if(replayPos + replayFrameSize < 7361)
        {
            System.arraycopy(replayBuffer, replayPos, replayFrame, 0, replayFrameSize);
        } else
        {
            int part = 7361 - replayPos;
            System.arraycopy(replayBuffer, replayPos, replayFrame, 0, part);
            System.arraycopy(replayBuffer, 0, replayFrame, part, replayFrameSize - part);
        }
        replayPos += replayFrameSize;
        if(replayPos >= 7361)
            replayPos -= 7361;
        for(int i = 0; i < 23; i++)
        {
            Entity entity;
            if(i < 11)
                entity = Battle.leftSide.units[i];
            else
            if(i < 22)
                entity = Battle.rightSide.units[i - 11];
            else
                entity = Entity.player;
            entity.posX = replayFrame[i * 4 + 0];
            entity.posY = replayFrame[i * 4 + 1];
            entity.posZ = replayFrame[i * 4 + 2];
            entity.animId = replayFrame[i * 4 + 3] & 0xffff;
            // The mask keeps only bits 16 to 23, so the flag bits above them never reach
            // frameIndex.
            entity.frameIndex = replayFrame[i * 4 + 3] >> 16 & 0xff;
            entity.flipX = (replayFrame[i * 4 + 3] >> 29 & 1) == 1;
            // The player (index 22) keeps its own animation set. Its flag bits are loaded into
            // replayBallHidden and replayInPlay for this one frame instead.
            if(i != 22)
                entity.sprite = Sprite.sprites[replayFrame[i * 4 + 3] >> 30 == 1 ? 1 : 0];
            // frameData is worked out again from the restored animation and frame, so the replay
            // does not need to store it.
            entity.frameData = entity.sprite.frameSequences[entity.animId][entity.frameIndex] & 0x3ff;
            if(i == 22)
            {
                replayBallHidden = (replayFrame[i * 4 + 3] >> 27 & 1) == 1;
                replayInPlay = (replayFrame[i * 4 + 3] >> 28 & 1) == 1;
            }
        }

        // Unless cameraMode is 4 (orbit view), every played frame gets a new camera. In
        // Battle.phase 6 this is camera 2, otherwise a random one from 0 to 2, and the flag passed
        // with it is random too.
        if(cameraMode != 4)
        {
            int camera;
            if(Battle.phase == 6)
                camera = 2;
            else
                camera = randomRange(0, 2);
            startOrbitView(camera, randomRange(0, 1) > 0);
        }
        updateCamera(false);
        sortEntitiesByDepth();
        drawBackground();
        if(Battle.phase == 6)
        {
            graphics.setColor(0xffff00);
            // In phase 6 a yellow line is drawn through Soldier.offsideLineX, between field y 336 and
            // -336. Each end is projected separately, and its visibility is passed on to the
            // line drawing.
            boolean visible1 = projectPoint(Soldier.offsideLineX >> 8, 336, viewMatrix);
            int x1 = projectedX;
            int y1 = projectedY;
            boolean visible2 = projectPoint(Soldier.offsideLineX >> 8, -336, viewMatrix);
            int x2 = projectedX;
            int y2 = projectedY;
            drawSegment(graphics, x1, y1, visible1, x2, y2, visible2);
        }
        renderFrame();
        // The flags are cleared so that their replayed values only affect the frame just drawn.
        replayBallHidden = false;
        replayInPlay = false;
        return false;
    }

    /**
     * Meant to be called once per tick before any isKey query. Keys pressed or released between
     * two calls count as one edge. A key tapped and released inside one tick is not seen.
     */
    private static void updateKeyEdges()
    {
        keysPressedNow = ~keysPrev & keysHeld;
        keysReleasedNow = keysPrev & ~keysHeld;
        keysPrev = keysHeld;
    }

    /**
     * Direction codes are 1 to 128 (bit 0 up, then clockwise to bit 7 up-left). Unmapped keys give
     * 0, which also clears the held directions. The time since the last press of the same bit is
     * kept in durations for double-tap checks.
     */
    protected final void keyPressed(int keyCode)
    {
        int key;
        // a direction key replaces the other held directions
        if((key = mapKeyCode(keyCode)) <= 128)
            keysHeld &= ~0xff;
        keysHeld |= key;
        // In menu 117 the timing is skipped. That keeps the menu-only codes 16384 and 32768 (bits
        // 14 and 15) from indexing the 14-entry arrays.
        if(screenState == 2 && level == 117)
            return;
        int bit = highestBit(key);
        durations[bit] = clockTicks - pressTimes[bit];
        pressTimes[bit] = clockTicks;
    }

    protected final void keyReleased(int keyCode)
    {
        int key = mapKeyCode(keyCode);
        // menu 117 maps -5, 4 and 6 to other codes; a key pressed under the other mapping is released too
        keysHeld &= ~(key | (keyCode == -5 ? 8448 : keyCode == 52 ? 16448 : keyCode == 54 ? 32772 : 0));
    }

    public static final boolean isKeyDown(int keyMask)
    {
        return (keysHeld & keyMask) != 0;
    }

    /**
     * On the menu screen (state 2), a matching tap also plays a sound: 15 for codes 256 or 8192,
     * and 5 for 4096. A lone 256 tap in menu 117 stays silent. The sound plays on every call that
     * matches, so asking twice in one tick plays it twice.
     */
    public static final boolean isKeyTapped(int keyMask)
    {
        if(screenState == 2 && (level != 117 || keysPressedNow != 256) && (keysPressedNow & keyMask) != 0)
            if((keysPressedNow & 0x2100) != 0)
                playTrack(15);
            else
            if((keysPressedNow & 0x1000) != 0)
                playTrack(5);
        return (keysPressedNow & keyMask) != 0;
    }

    public static final boolean isKeyReleased(int keyMask)
    {
        return (keysReleasedNow & keyMask) != 0;
    }

    /**
     * A tap counts as double when the previous press of the same highest bit was fewer than 5
     * clockTicks earlier.
     */
    public static final boolean isKeyDoubleTapped(int keyMask)
    {
        if(!isKeyTapped(keyMask))
            return false;
        int bit = highestBit(keyMask);
        return durations[bit] < 5L;
    }

    public static final boolean isAnyKeyTapped()
    {
        // 4095 covers bits 0 to 11, so the two soft-key codes 4096 and 8192 and the menu-only
        // codes are not counted.
        return isKeyTapped(4095);
    }

    /**
     * Negative codes are the FullCanvas arrow and soft keys, and 35, 42 and 48 to 57 are the
     * characters #, * and 0 to 9. The keypad digits around 5 map to the same eight direction bits
     * as the arrows, for example 2 and the up arrow both give 1. In menu 117, the 4 and 6 keys and
     * centre-select get their own codes.
     */
    private static int mapKeyCode(int keyCode)
    {
        switch(keyCode)
        {
        case -7:
            return 4096;
        case -6:
            return 8192;
        case -5:
            if(screenState == 2 && level == 117)
                return 8192;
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
            if(screenState == 2 && level == 117)
                return 16384;
            return 64;
        case 53:
            return 256;
        case 54:
            if(screenState == 2 && level == 117)
                return 32768;
            return 4;
        case 55:
            return 32;
        case 57:
            return 8;
        default:
            return 0;
        }
    }

    public static final void setDefaultTeamColors()
    {
        radarLeftColor = 255;
        radarRightColor = 0xff0000;
    }

    /**
     * Draws a 72x46 field map with centre (128, 175). A position is divided by 15 and then by 256,
     * rounding half away from zero. For example, posX 38400 gives 2560 + 128 = 2688, divided down
     * to 10, so x is 138. Away units are drawn first, so home units sit on top. blinkState flips
     * on each call, which makes the player and target markers switch between two colors.
     */
    private static void drawRadar()
    {
        graphics.setColor(0xffffff);
        graphics.setClip(0, 0, 176, 208);
        graphics.drawRect(92, 152, 72, 46);
        graphics.drawLine(128, 152, 128, 198);
        graphics.drawRect(92, 162, 11, 26);
        graphics.drawRect(153, 162, 11, 26);
        graphics.drawArc(122, 169, 12, 12, 0, 360);
        for(int i = 0; i < 11; i++)
        {
            Entity entity;
            if((entity = Battle.rightSide.units[i]) != null)
            {
                int x = 128 + ((entity.posX / 15 + (entity.posX < 0 ? -128 : 128)) / 256);
                int y = 175 + ((entity.posY / 15 + (entity.posY < 0 ? -128 : 128)) / 256);
                graphics.setColor(radarRightOutline);
                graphics.drawRect(x - 1, y - 1, 2, 2);
                graphics.setColor(radarRightColor);
                graphics.drawLine(x, y, x, y);
            }
        }

        for(int i = 0; i < 11; i++)
        {
            Entity entity;
            if((entity = Battle.leftSide.units[i]) != null)
            {
                int x = 128 + ((entity.posX / 15 + (entity.posX < 0 ? -128 : 128)) / 256);
                int y = 175 + ((entity.posY / 15 + (entity.posY < 0 ? -128 : 128)) / 256);
                graphics.setColor(radarLeftOutline);
                graphics.drawRect(x - 1, y - 1, 2, 2);
                graphics.setColor(radarLeftColor);
                graphics.drawLine(x, y, x, y);
            }
        }

        if(blinkState)
        {
            blinkState = false;
            graphics.setColor(16768134);
        } else
        {
            blinkState = true;
            graphics.setColor(15310398);
        }
        Entity player = Entity.player;
        int px = 128 + ((player.posX / 15 + (player.posX < 0 ? -128 : 128)) / 256);
        int py = 175 + ((player.posY / 15 + (player.posY < 0 ? -128 : 128)) / 256);
        // The player marker is a 4x4 fill inside a 6x6 outline, so it stands out from the
        // single-pixel unit dots.
        graphics.fillRect(px - 1, py - 1, 4, 4);
        graphics.setColor(13193474);
        graphics.drawRect(px - 2, py - 2, 5, 5);
        Entity target;
        if((target = Battle.targetUnit) != null)
        {
            if(blinkState)
                graphics.setColor(4494062);
            else
                graphics.setColor(4486894);
            int tx = 128 + ((target.posX / 15 + (target.posX < 0 ? -128 : 128)) / 256);
            int ty = 175 + ((target.posY / 15 + (target.posY < 0 ? -128 : 128)) / 256);
            graphics.fillRect(tx - 1, ty - 1, 4, 4);
            graphics.setColor(20172);
            graphics.drawRect(tx - 2, ty - 2, 5, 5);
        }
    }

    /**
     * Must run before drawBar, since drawBar reads barVisible and divides by bandMax - bandMin,
     * and the check here keeps that divisor non-zero. The cursor moves 5 px per tick and bounces
     * between 8 and 53, which fits exactly: 8 + 9 * 5 = 53. It stays still when kickMode is 3 or
     * the selected unit's action is 4, during phase 0 or state 8.
     */
    private static void updateBar()
    {
        barVisible = (Battle.phase == 0 || Battle.inPlay) && (Soldier.ballHolder == null || Soldier.ballHolder.team.aiMode == 0)
                && Soldier.selectedUnit != null && Soldier.selectedUnit.isCharging() && Soldier.bandMin != Soldier.bandMax;
        if(!barVisible)
            return;
        if(Soldier.kickMode != 3 && (Soldier.selectedUnit == null || Soldier.selectedUnit.action != Soldier.ACT_KICK) || Battle.phase != 0 && Battle.subPhase != 8)
        {
            int step;
            if(barGoingUp)
                step = 5;
            else
                step = -5;
            barX += step;
            // bounce between both ends of the bar
            if(barX >= 53)
            {
                barX = 53;
                barGoingUp = false;
                return;
            }
            if(barX <= 8)
            {
                barX = 8;
                barGoingUp = true;
            }
        }
    }

    private static void drawBar()
    {
        if(matchPeriod == 99 && Battle.phase == 0)
            barVisible = false;
        if(!barVisible)
            return;
        // The band range is scaled onto the 45 px bar. 1267200 is 45 * 28160, so the lit part
        // covers band values -14080 to 14080. For example, with a band from -28160 to 28160, width
        // is 22 and start is 8 + 661760 / 56320 = 19, so the lit part runs from 19 to 40.
        int width = 1267200 / (Soldier.bandMax - Soldier.bandMin);
        int start = 8 + ((-14080 - Soldier.bandMin) * 45 + (Soldier.bandMax - Soldier.bandMin) / 2) / (Soldier.bandMax - Soldier.bandMin);
        int length = start + width <= 53 ? width : 53 - start;
        if(start < 8)
        {
            length = (start + length) - 8;
            start = 8;
        }
        graphics.setClip(7, 171, 60, 7);
        graphics.clipRect(7, 171, 60, 7);
        graphics.setColor(0);
        graphics.fillRect(8, 172, 45, 5);
        graphics.setColor(0xffffff);
        graphics.drawRect(7, 171, 46, 6);
        // arrowImage is drawn with an offset inside a small clip, so that only one part of the
        // image shows. Here that part is the end cap to the right of the bar frame.
        graphics.setClip(54, 171, 13, 6);
        graphics.clipRect(54, 171, 13, 6);
        graphics.drawImage(arrowImage, 8, 142, 0);
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 0, 176, 208);
        graphics.setColor(16754250);
        if(Soldier.selectedUnit.team.facingRight)
            graphics.fillRect(start, 172, length, 5);
        else
            graphics.fillRect(61 - start - length, 172, length, 5);
        int x = barX;
        if(!Soldier.selectedUnit.team.facingRight)
            x = 61 - barX;
        graphics.setClip(x - 3, 171, 7, 7);
        graphics.clipRect(x - 3, 171, 7, 7);
        graphics.drawImage(arrowImage, x - 3 - 61, 148, 0);
    }

    /**
     * lastTimeMs holds the time of the previous call, so the value shown is the rate between two
     * calls, rounded. For example, 66 ms gives (1000 + 33) / 66 = 15. The timestamp is taken again
     * after drawing, so the drawing time does not count toward the next interval.
     */
    private static void drawFps()
    {
        if(!cheatEnabled)
            return;
        lastTimeMs = System.currentTimeMillis() - lastTimeMs;
        if(lastTimeMs <= 0L)
            lastTimeMs = 1L;
        long fps = (1000L + lastTimeMs / 2L) / lastTimeMs;
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(255, 255, 255);
        graphics.drawString("F:" + fps, 136, 168, 0);
        lastTimeMs = System.currentTimeMillis();
    }

    public static final int readBigEndianInt(byte data[], int offset)
    {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }

    public static final short readBigEndianShort(byte data[], int offset)
    {
        return (short)((data[offset] & 0xff) << 8 | data[offset + 1] & 0xff);
    }

    /**
     * Reads four bytes as little-endian, the opposite of readBigEndianInt. For example, the bytes
     * 01 02 03 04 give 0x04030201.
     */
    public static final int readIntFromStream(DataInputStream in)
        throws Exception
    {
        int b0 = in.readUnsignedByte();
        int b1 = in.readUnsignedByte();
        int b2 = in.readUnsignedByte();
        int b3 = in.readUnsignedByte();
        return b3 << 24 | b2 << 16 | b1 << 8 | b0;
    }

    /**
     * A binary search for the index of the highest set bit, so it works as floor(log2) for
     * positive input, and 0 and negative input give 0. For example, 8192 goes 256 → bit 8,
     * 4096 → bit 12, 16384 fails, 8192 → bit 13.
     */
    public static final int highestBit(int value)
    {
        int bit = 0;
        int threshold;
        if(value >= 65536)
        {
            bit += 16;
            threshold = 0x1000000;
        } else
        {
            threshold = 256;
        }
        if(value >= threshold)
        {
            bit += 8;
            threshold <<= 4;
        } else
        {
            threshold >>= 4;
        }
        if(value >= threshold)
        {
            bit += 4;
            threshold <<= 2;
        } else
        {
            threshold >>= 2;
        }
        if(value >= threshold)
        {
            bit += 2;
            threshold <<= 1;
        } else
        {
            threshold >>= 1;
        }
        if(value >= threshold)
            bit++;
        return bit;
    }

    /**
     * The upper bound max is checked first, so if min is greater than max the result is max.
     */
    public static final int clamp(int value, int min, int max)
    {
        if(value > max)
            return max;
        if(value < min)
            return min;
        else
            return value;
    }

    /**
     * Both bounds are included and may be given in either order. For example, randomRange(0, 2)
     * returns 0, 1 or 2.
     */
    public static final int randomRange(int low, int high)
    {
        if(high == low)
            return low;
        if(high < low)
        {
            int tmp = low;
            low = high;
            high = tmp;
        }
        int roll = Math.abs(random.nextInt());
        return (roll % (high - low + 1)) + low;
    }

    /**
     * An octagonal estimate of vector length: larger + 0.375 * smaller, using shifts. For example,
     * (300, 400) gives 700 - 150 - 75 + 37 = 512, where the true length is 500.
     */
    public static final int approxLength(int dx, int dy)
    {
        if(dx < 0)
            dx = -dx;
        if(dy < 0)
            dy = -dy;
        int smaller = dx <= dy ? dx : dy;
        return dx + dy - (smaller >> 1) - (smaller >> 2) + (smaller >> 3);
    }

    /**
     * Inputs have 8 fractional bits. (dx >> 8) * dx squares with 8 fractional bits left, and
     * integerSqrt brings the result back to the same scale. For example, 768 and 1024 (3 and 4)
     * give 6400, whose root is 1280, which is 5.
     */
    public static final int distance(int dx, int dy)
    {
        if(dx < 0)
            dx = -dx;
        if(dy < 0)
            dy = -dy;
        return integerSqrt((dx >> 8) * dx + (dy >> 8) * dy);
    }

    public static final int approxDistance(int dx, int dy)
    {
        return approxLength(dx, dy);
    }

    /**
     * Takes the dot product of each end of the segment from (startX, startY) to (endX, endY) with
     * that segment's direction, measured from (px, py). The result is true when exactly one of the
     * two is positive. That is when the foot of the perpendicular from (px, py) falls within the
     * segment.
     */
    public static final boolean sameSide(int px, int py, int endX, int endY, int startX, int startY)
    {
        int segDx = endX - startX;
        int segDy = endY - startY;
        int pointTerm = startX * px - endX * px + startY * py - endY * py;
        return segDx * endX + segDy * endY + pointTerm > 0 ^ segDx * startX + segDy * startY + pointTerm > 0;
    }

    public static final boolean pointNearLine(int px, int py, int endX, int endY, int startX, int startY, int maxDistance)
    {
        int segDx = endX - startX;
        int segDy = endY - startY;
        int pointTerm = startX * px - endX * px + startY * py - endY * py;
        // The same span test as sameSide, done first so that points beyond the ends of the segment
        // are rejected.
        if((segDx * endX + segDy * endY + pointTerm > 0) ^ (segDx * startX + segDy * startY + pointTerm > 0))
        {
            // cross is the cross product, which equals the perpendicular distance times the
            // segment length. Comparing it with maxDistance times the approximate length checks the
            // distance against maxDistance without dividing.
            int cross = -segDy * px + segDx * py + (startX * endY - endX * startY);
            if(Math.abs(cross) < maxDistance * approxLength(segDx, segDy))
                return true;
            return false;
        }
        return false;
    }

    // fixed point square root with 8 fractional bits
    public static final int integerSqrt(int value)
    {
        if(value == 0)
            return 0;
        int guess = value;
        int next;
        do
        {
            next = (guess + value / guess * 256) >> 1;
            if((guess >= next ? guess - next : next - guess) < 256)
                return guess;
            guess = next;
        } while(true);
    }

    /**
     * Prints the message followed by the bytes of heap in use.
     */
    public static final void logMemory(String message)
    {
        long total = Runtime.getRuntime().totalMemory();
        long free = Runtime.getRuntime().freeMemory();
        StringBuffer sb = new StringBuffer();
        sb.append(message).append(total - free);
        System.out.println(sb.toString());
    }

    /**
     * The exception is only created so that its stack trace shows where this was called; nothing
     * is thrown to the caller.
     */
    public static final void logException(String message)
    {
        try
        {
            throw new Exception(message);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * The first byte gives the number of forms, and each form is a 67-byte record, all read into
     * formData. If the read fails, the error is printed and formData keeps its old value.
     */
    public static final void loadForms()
    {
        try
        {
            String path = "/form.bin";
            DataInputStream dis = new DataInputStream(path.getClass().getResourceAsStream(path));
            formCount = dis.readByte();
            formData = new byte[formCount * 67];
            dis.readFully(formData);
            dis.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * side selects the team row (0 or 1) and stat the statistic. The counts are shorts.
     */
    public static final void incrementTeamStat(int side, int stat)
    {
        teamStats[side][stat]++;
    }

   /*
    * Holds the static state of a Nokia full-screen game canvas and the loaders and rules that feed
    * it. loadDatabase reads /db.bin into playerData, and every later decoder relies on that buffer.
    * loadTeam then decodes one 16-byte team record and calls loadCardNames to decode 20 seven-byte
    * card records, filling teamNames, cardNames, teamRatings and the 8-byte-per-unit squadData, and
    * building sprite states through Sprite.buildState. Sound clips and MIDI blobs come from /s.bin,
    * and playTrack and stopTrack keep currentTrack in step with whatever is playing. recordGoal logs
    * goals, while playCupRound and resolvePair run the group and knockout tournament over
    * cellStats, bracketSlots and roundFixtures.
    */

	/**
	 * The index is the combined score minus one, so the goal must already be counted in both
	 * sides' scores. From the 101st goal on, nothing is stored.
	 */
	public static final void recordGoal(int creditedSide)
	{
		Soldier unit;
		if(matchPeriod == 99) {
			unit = Battle.focusUnit;
		} else {
			unit = Soldier.lastToucher;
		}

		int idx;
		if((idx = (Battle.leftSide.score + Battle.rightSide.score) - 1) >= 100)
		{
			return;
		} else {
			goalRecords[idx][0] = (byte)creditedSide;
			goalRecords[idx][2] = (byte)unit.team.side;
			if(matchPeriod == 3 || matchPeriod == 4) {
				goalRecords[idx][3] = (byte)(clockMinutes + 90);
			} else {
				if(matchPeriod == 99) {
					goalRecords[idx][3] = -1;
				} else {
					goalRecords[idx][3] = (byte)clockMinutes;
				}
			}

			goalRecords[idx][4] = (byte)clockSeconds;
			// For the home side, the code looks for the card whose name is the same String object
			// as the unit's position name; this is a reference comparison. If no card matches,
			// byte 1 keeps its old value.
			if(unit.team.side == 0)
			{
				for(int k = 0; k < 20; k++)
				{
					if(positionNames[unit.index] == cardNames[0][k])
					{
						goalRecords[idx][1] = (byte)k;
						break;
					}
				}
			} else {
				goalRecords[idx][1] = (byte)unit.index;
			}

			// Soldier.lastToucher gains 5 bonus when creditedSide equals the scorer's side index and
			// loses 5 otherwise.
			if(creditedSide == unit.team.side) {
				Soldier.lastToucher.bonus += 5;
			} else {
				Soldier.lastToucher.bonus -= 5;
			}
		}
	}

	static final void loadDatabase()
	{
		// The buffer has a fixed size, and readResource fills it up to the end of the resource.
		playerData = new byte[15155];
		readResource("/db.bin", playerData);
		loadLabels();
	}

	private static void loadLabels()
	{
		for(int i = 0; i < 49; i++)
		{
			// Team i's record starts at 49 + 16·i, and its bytes 3 to 5 become a 3-character
			// label. For example, team 2 gives bytes 84 to 86.
			teamShortNames[i] = new String(playerData, 49 + 16 * i + 3, 3);
		}

	}

	private static void loadSlotStrengths()
	{
		for(int i = 0; i < slotCount; i++)
		{
			// Each cell takes as its strength the database byte at the offset held in its
			// cellOrder entry.
			cellStats[i][0] = playerData[cellOrder[i]];
		}

	}

	static final void loadTeam(int side, int team, int mode)
	{
		// Team record layout: bytes 0-1 are the name offset and byte 2 is the name length. Bytes 6
		// to 11 are sprite and colour bytes, and byte 12 is the side's team index. Bytes 13-14 are
		// the card offset, and byte 15 holds four packed 2-bit values.
		int position = 49 + 16 * team;
		short nameOffset = readBigEndianShort(playerData, position);
		position += 2;
		byte nameLength = playerData[position];
		position++;
		teamNames[side] = readString(nameOffset, nameLength);
		position += 3;
		byte homeKit1 = playerData[position];
		position++;
		byte homeKit2 = playerData[position];
		position++;
		byte homeKit3 = playerData[position];
		position++;
		byte awayKit1 = playerData[position];
		position++;
		byte awayKit2 = playerData[position];
		position++;
		byte awayKit3 = playerData[position];
		position++;
		if(side == 0) {
			leftFormation = playerData[position];
			Battle.leftSide.setFormation(leftFormation);
		} else {
			rightFormation = playerData[position];
			Battle.rightSide.setFormation(rightFormation);
		}
		// byte 0 of a form.bin record is the text index of the formation's name
		formationNames[side] = texts[formData[playerData[position] * 67] & 0xff];

		position++;
		// Team 48 uses the fixed states -1 and -2 in place of its palette byte.
		if(team == 48) {
			if(mode == 0) {
				kitColors[side] = -1;
				Sprite.buildState(side, -1, homeKit1, homeKit2, homeKit3, 19, 19);
			} else {
				kitColors[side] = -2;
				Sprite.buildState(side, -2, awayKit1, awayKit2, awayKit3, 19, 19);
			}
		} else {
			if(mode == 0) {
				kitColors[side] = homeKit1;
				Sprite.buildState(side, 19, homeKit1, homeKit2, homeKit3, 19, 19);
			} else {
				kitColors[side] = awayKit1;
				Sprite.buildState(side, 19, awayKit1, awayKit2, awayKit3, 19, 19);
			}
		}

		short cardOffset;
		cardOffset = readBigEndianShort(playerData, position);
		position += 2;
		// This call must come before the loop below, because the loop reads the squadData bytes 5
		// and 7 that loadCardNames writes.
		loadCardNames(side, cardOffset);
		byte packedRatings;
		packedRatings = playerData[position];
		// Each 2-bit field is inverted, from the top bits down. For example, 0xE4 (bits 11 10 01
		// 00) gives 0, 1, 2, 3.
		teamRatings[side][0] = (byte)(3 - (packedRatings >> 6 & 3));
		teamRatings[side][1] = (byte)(3 - (packedRatings >> 4 & 3));
		teamRatings[side][2] = (byte)(3 - (packedRatings >> 2 & 3));
		teamRatings[side][3] = (byte)(3 - (packedRatings & 3));
		byte variantCount = 0;
		// colour pairs already built for this side, so units sharing a pair share a sprite
		byte[][] pairs = new byte[22][2];
		for(int i = 0; i < 20; i++)
		{
			// For example, side 1 and unit 3 give 160 + 24 = 184.
			int saveBase = side * 160 + i * 8;
			if(team == 48)
			{
				squadData[saveBase + 5] = (byte)side;
				if(i < 11) {
					// Only units 0 to 10 have a Battle unit, so bench cards update squadData alone.
					Battle.sides[side].units[i].paletteIndex = squadData[saveBase + 5];
				}

			} else {
				// Hair comes from bits 6-7 plus 12, giving 12 to 15. Leg comes from bits 3-5 plus
				// 15, giving 15 to 22. A leg field of 4 (value 19) takes the hair colour.
				byte hairColor = (byte)((squadData[saveBase + 5] >> 6 & 3) + 12);
				byte legColor = (byte)((squadData[saveBase + 5] >> 3 & 7) + 15);
				if((legColor - 15) == 4) {
					legColor = hairColor;
				}

				if(i != 0 && squadData[saveBase + 7] != 0)
				{
					boolean found = false;
					byte paletteVariant;
					// The search starts at 1 because slot 0 is the state built for unit 0 in the
					// else branch below. That branch records no colour pair.
					for(paletteVariant = 1; paletteVariant < variantCount; paletteVariant++)
					{
						if(pairs[paletteVariant][0] == legColor && pairs[paletteVariant][1] == hairColor)
						{
							found = true;
							// Sprite state ids run from 6 + 22·side, so side 1, variant 2 gives
							// 30. Units with the same leg and hair colours share one id.
							squadData[saveBase + 5] = (byte)(6 + 22 * side + paletteVariant);
							if(i < 11) {
								Battle.sides[side].units[i].paletteIndex = squadData[saveBase + 5];
							}

							break;
						}

					}

					if(!found)
					{
						pairs[variantCount][0] = legColor;
						pairs[variantCount][1] = hairColor;
						if(mode == 0) {
							Sprite.buildState(6 + 22 * side + variantCount, 19, homeKit1, homeKit2, homeKit3, hairColor, legColor);
						} else {
							Sprite.buildState(6 + 22 * side + variantCount, 19, awayKit1, awayKit2, awayKit3, hairColor, legColor);
						}

						squadData[saveBase + 5] = (byte)(6 + 22 * side + variantCount);
						if(i < 11) {
							Battle.sides[side].units[i].paletteIndex = squadData[saveBase + 5];
						}

						variantCount++;
					}

				} else {
					// Unit 0, and any card whose byte 7 is 0, gets a fresh state built with the
					// fixed values 6.
					Sprite.buildState(6 + 22 * side + variantCount, 6, 6, 6, 6, hairColor, legColor);
					squadData[saveBase + 5] = (byte)(6 + 22 * side + variantCount);
					if(i < 11) {
						Battle.sides[side].units[i].paletteIndex = squadData[saveBase + 5];
					}
					variantCount++;
				}

			}

		}

	}

	static final void loadCardNames(int side, int cardOffset)
	{
		for(int i = 0; i < 20; i++)
		{
			int saveBase = side * 160 + i * 8;
			// Card records are 7 bytes long and start at 833 + 7·(offset − 1). For example, offset
			// 1 and card 2 read from 847.
			int position = 833 + 7 * ((cardOffset + i) - 1);
			short nameOffset = readBigEndianShort(playerData, position);
			position += 2;
			byte nameLength = playerData[position];
			position++;
			cardNames[side][i] = readString(nameOffset, nameLength);
			// Only the low two bits of record byte 3 are kept here.
			squadData[saveBase + 7] = (byte)(playerData[position] & 3);
			position++;
			short packedSkills = playerData[position];
			// The four 2-bit fields of byte 4 are inverted from the lowest bits up, which is the
			// opposite order to teamRatings.
			squadData[saveBase + 0] = (byte)(3 - (packedSkills & 3));
			squadData[saveBase + 1] = (byte)(3 - (packedSkills >> 2 & 3));
			squadData[saveBase + 2] = (byte)(3 - (packedSkills >> 4 & 3));
			squadData[saveBase + 3] = (byte)(3 - (packedSkills >> 6 & 3));
			squadData[saveBase + 4] = (byte)randomRange(0, 4);
			position++;
			squadData[saveBase + 5] = playerData[position];
			++position;
			squadData[saveBase + 6] = playerData[position];
			// Byte 5 ends up holding record byte 3 in full, and loadTeam later reads its top
			// bits as colours.
			squadData[saveBase + 5] = playerData[position - 3];
		}

	}

	public static final int readResource(String resourcePath, byte[] buffer)
	{
		Object stream = null;

		try
		{
			// A missing resource leaves stream null. The read then throws, and the catch turns
			// that into -1, the same as any other failure.
			if((stream = resourcePath.getClass().getResourceAsStream(resourcePath)) == null) {
			}

			// One InputStream.read call may return fewer bytes than the buffer holds, so reads go on
			// until the buffer is full or the resource ends, and the caller gets the total.
			int bytesRead = 0;
			int count;
			while(bytesRead < buffer.length && (count = ((InputStream) (stream)).read(buffer, bytesRead, buffer.length - bytesRead)) > 0) {
				bytesRead += count;
			}
			((InputStream) (stream)).close();
			return bytesRead;
		}
		catch(Exception error) {
		}

		return -1;
	}

	// characters of the string table start at offset 7693 of the database
	static final String readString(int pos, int length)
	{
		char[] chars = new char[length];
		for(int i = 0; i < length; i++)
		{
			// Masking with 255 makes bytes above 127 become chars 128 to 255 instead of negative
			// values; pos is relative to the string table.
			chars[i] = (char)(playerData[pos + 7693 + i] & 255);
		}

		return new String(chars);
	}

	// the first 19 entries of /s.bin are Nokia sounds, the rest MIDI data
	private static void loadSounds()
	{
		try
		{
			DataInputStream input = null;
			int count;
			// Layout: an int count, then count start offsets. Entry i spans layout[i+1] −
			// layout[i], so count offsets describe count − 1 entries.
			count = readIntFromStream(input = new DataInputStream("/s.bin".getClass().getResourceAsStream("/s.bin")));
			int[] layout = new int[count];
			for(int i = 0; i < count; i++)
			{
				layout[i] = readIntFromStream(input);
			}

			sounds = new Sound[19];
			soundData = new byte[1][];
			for(int i = 0; i < count - 1; i++)
			{
				int size = layout[i + 1] - layout[i];
				if(i < 19)
				{
					byte[] buffer = new byte[size];
					readFully(input, buffer, 0, size);
					sounds[i] = new Sound(buffer, 5);
					// Clips 11 to 13 play at half the gain of the others.
					if(i == 11 || i == 12 || i == 13) {
						sounds[i].setGain(60);
					} else {
						sounds[i].setGain(120);
					}

				} else {
					// soundData has room for one blob, so the MIDI part holds only track 19.
					soundData[i - 19] = new byte[size];
					readFully(input, soundData[i - 19], 0, size);
				}

			}

			input.close();
			input = null;
		}
		catch(Exception error){
			error.printStackTrace();
		}

	}

	private static void loadMidi(int trackId)
	{
		if(trackId < 19)  {
			return;
		}

		// The old reference is dropped here, so playTrack calls stopTrack first to deallocate that
		// player. If creation fails, midiPlayer stays null.
		midiPlayer = null;

		try
		{
			InputStream stream = new ByteArrayInputStream(soundData[trackId - 19]);
			midiPlayer = Manager.createPlayer(stream, "audio/midi");
			midiPlayer.realize();
			stream.close();
			stream = null;
			return;
		}
		catch(Exception error) {
			error.printStackTrace();
		}

		return;
	}

	public static final void playTrack(int trackId)
	{
		if(!soundOn)  {
			return;
		}

		// In attract mode, any track other than 5, 6, 15 or 19 only draws a blue marker at (0, 100)
		// with anchor TOP|LEFT and plays nothing.
		if(attractMode && trackId != 5 && trackId != 6 && trackId != 19 && trackId != 15)
		{
			graphics.setClip(0, 0, 100 + 76, 208);
			graphics.clipRect(0, 0, 100 + 76, 208);
			graphics.setColor(0, 0, 255);
			graphics.drawString("FirstMatch", 0, 100, 20);
			return;
		}

		// these tracks are not interrupted while still playing
		if(currentTrack == 1 || currentTrack == 2 && (trackId == 7 || trackId == 9 || trackId == 10) || currentTrack == 3 || currentTrack == 8 || currentTrack == 14 || currentTrack == 16 || currentTrack == 17 || currentTrack == 19)
		{
			if(currentTrack < 19)
			{
				// Nokia Sound state 0 means playing, and Player state 400 is STARTED. Track 2 is
				// protected only from tracks 7, 9 and 10.
				if(sounds[currentTrack].getState() == Sound.SOUND_PLAYING) {
					return;
				}

			} else {
				if(midiPlayer != null && midiPlayer.getState() == Player.STARTED) {
					return;
				}

			}

		}

		try
		{
			// While track 0 is current, only track 11 may replace it.
			if(currentTrack == 0 && trackId != 11)  {
				return;
			}

			if(trackId < 19)
			{
				// The call is skipped if the clip failed to load or is already playing.
				if(sounds[trackId] == null || currentTrack == trackId && sounds[currentTrack].getState() == Sound.SOUND_PLAYING) {
					return;
				}

				stopTrack();
				currentTrack = trackId;
				if(currentTrack == 0) {
					// Track 0 is played with a repeat count of 3, and every other clip once.
					sounds[currentTrack].play(3);
				} else {
					sounds[currentTrack].play(1);
				}

				Thread.sleep(50L);
				return;
			}

			// MIDI is not restarted while a started player belongs to the same track or to track
			// 19.
			if((currentTrack == trackId || currentTrack == 19) && midiPlayer != null && midiPlayer.getState() == Player.STARTED) {
				return;
			}

			stopTrack();
			// Collecting garbage before building the next Player frees the one that was just
			// deallocated.
			System.gc();
			loadMidi(trackId);
			currentTrack = trackId;
			midiPlayer.start();
			Thread.sleep(50L);
		}
		catch(Exception error)
		{
			error.printStackTrace();
		}

	}

	private static void stopTrack() throws Exception
	{
		if(currentTrack < 19)
		{
			sounds[currentTrack].stop();
			return;
		}

		if(midiPlayer == null)  {
			return;
		}

		// stop moves a started player back to PREFETCHED (300), so the second check then
		// deallocates it.
		if(midiPlayer.getState() == Player.STARTED) {
			midiPlayer.stop();
		}

		if(midiPlayer.getState() == Player.PREFETCHED) {
			midiPlayer.deallocate();
		}

	}

	/**
	 * Difficulty 0 picks the easy value and 2 picks the hard value; any other value, including 1,
	 * picks the normal value.
	 */
	public static final int pickIntByDifficulty(int easyVal, int normalVal, int hardVal)
	{
		if(difficultyLevel == 0) {
			return easyVal;
		}

		if(difficultyLevel == 2) {
			return hardVal;
		} else {
			return normalVal;
		}

	}

	public static final boolean pickBoolByDifficulty(boolean easyVal, boolean normalVal, boolean hardVal)
	{
		if(difficultyLevel == 0) {
			return easyVal;
		}

		if(difficultyLevel == 2) {
			return hardVal;
		} else {
			return normalVal;
		}

	}

	// Plays out one match; the player's match takes the real score, others are simulated.
	private static byte resolvePair(int indexA, int indexB)
	{
		// Result codes are seen from indexA: 3 means A wins, 2 a draw, 1 B wins. In the player's
		// match, the real Battle scores are used, with the left side counting as the player's
		// cell.
		if(indexA == focusIndex)
		{
			roundFixtures[fixtureCount * 4] = (byte)indexA;
			roundFixtures[fixtureCount * 4 + 1] = (byte)indexB;
			roundFixtures[fixtureCount * 4 + 2] = (byte)Battle.leftSide.score;
			roundFixtures[fixtureCount * 4 + 3] = (byte)Battle.rightSide.score;
			fixtureCount++;
			// The goal difference is updated as a big-endian short. For example, 3 + (1 − 2) = 2
			// is stored as bytes 0 and 2, and −1 is stored as 0xFF, 0xFF.
			int goalDiffA = readBigEndianShort(cellStats[indexA], 5) + (Battle.leftSide.score - Battle.rightSide.score);
			cellStats[indexA][5] = (byte)((goalDiffA & 65280) >> 8);
			cellStats[indexA][6] = (byte)(goalDiffA & 255);
			int goalDiffB = readBigEndianShort(cellStats[indexB], 5) + (Battle.rightSide.score - Battle.leftSide.score);
			cellStats[indexB][5] = (byte)((goalDiffB & 65280) >> 8);
			cellStats[indexB][6] = (byte)(goalDiffB & 255);
			return lastResult;
		}

		if(indexB == focusIndex)
		{
			roundFixtures[fixtureCount * 4 + 1] = (byte)indexB;
			roundFixtures[fixtureCount * 4] = (byte)indexA;
			roundFixtures[fixtureCount * 4 + 3] = (byte)Battle.leftSide.score;
			roundFixtures[fixtureCount * 4 + 2] = (byte)Battle.rightSide.score;
			fixtureCount++;
			int goalDiffA = readBigEndianShort(cellStats[indexA], 5) + (Battle.rightSide.score - Battle.leftSide.score);
			cellStats[indexA][5] = (byte)((goalDiffA & 65280) >> 8);
			cellStats[indexA][6] = (byte)(goalDiffA & 255);
			int goalDiffB = readBigEndianShort(cellStats[indexB], 5) + (Battle.leftSide.score - Battle.rightSide.score);
			cellStats[indexB][5] = (byte)((goalDiffB & 65280) >> 8);
			cellStats[indexB][6] = (byte)(goalDiffB & 255);
			// Inverting the code keeps the result seen from indexA when the player's cell is B.
			return (byte)(4 - lastResult);
		}

		int[] strengths;
		strengths = new int[2];
		strengths[0] = cellStats[indexA][0];
		strengths[1] = cellStats[indexB][0];
		int avgStrength = (strengths[0] + strengths[1]) / 2;
		byte strongerCell = (byte)(strengths[0] >= strengths[1] ? 0 : 1);
		int strongerValue = strengths[strongerCell];
		int step;
		// Close strengths give a step of 0, which is raised to 1. For example, 50 vs 45 has an
		// average of 47, and (50 − 47) / 10 = 0.
		if((step = (strongerValue - avgStrength) / 10) == 0) {
			step = 1;
		}

		int strongerGoals;
		// strongerGoals is the stronger cell's goal count, floored at 0, and weakerGoals is the
		// weaker cell's count. For example, 80 vs 40 gives a step of 2, and a roll of +1 makes the
		// score 3 to weakerGoals.
		if((strongerGoals = step + randomRange(-2, 2)) < 0) {
			strongerGoals = 0;
		}

		int weakerGoals;
		weakerGoals = randomRange(0, 2);
		// no draws in the knockout rounds
		if(competitionRound > 2 && weakerGoals == strongerGoals) {
			strongerGoals++;
		}

		if(strongerCell == 0)
		{
			int goalDiffA = readBigEndianShort(cellStats[indexA], 5) + (strongerGoals - weakerGoals);
			cellStats[indexA][5] = (byte)((goalDiffA & 65280) >> 8);
			cellStats[indexA][6] = (byte)(goalDiffA & 255);
			int goalDiffB = readBigEndianShort(cellStats[indexB], 5) + (weakerGoals - strongerGoals);
			cellStats[indexB][5] = (byte)((goalDiffB & 65280) >> 8);
			cellStats[indexB][6] = (byte)(goalDiffB & 255);
			roundFixtures[fixtureCount * 4] = (byte)indexA;
			roundFixtures[fixtureCount * 4 + 1] = (byte)indexB;
			roundFixtures[fixtureCount * 4 + 2] = (byte)strongerGoals;
			roundFixtures[fixtureCount * 4 + 3] = (byte)weakerGoals;
			fixtureCount++;
			if(strongerGoals > weakerGoals) {
				return 3;
			}

			if(strongerGoals == weakerGoals) {
				return 2;
			} else {
				return 1;
			}

		}

		// Here B is the stronger cell, so B gets strongerGoals. roundFixtures stores the goals in A, B order,
		// and the code is inverted to stay seen from A.
		int goalDiffB = readBigEndianShort(cellStats[indexB], 5) + (strongerGoals - weakerGoals);
		cellStats[indexB][5] = (byte)((goalDiffB & 65280) >> 8);
		cellStats[indexB][6] = (byte)(goalDiffB & 255);
		int goalDiffA = readBigEndianShort(cellStats[indexA], 5) + (weakerGoals - strongerGoals);
		cellStats[indexA][5] = (byte)((goalDiffA & 65280) >> 8);
		cellStats[indexA][6] = (byte)(goalDiffA & 255);
		roundFixtures[fixtureCount * 4] = (byte)indexA;
		roundFixtures[fixtureCount * 4 + 1] = (byte)indexB;
		roundFixtures[fixtureCount * 4 + 2] = (byte)weakerGoals;
		roundFixtures[fixtureCount * 4 + 3] = (byte)strongerGoals;
		fixtureCount++;
		if(strongerGoals > weakerGoals) {
			return 1;
		}

		if(strongerGoals == weakerGoals) {
			return 2;
		} else {
			return 3;
		}

	}

	// Rounds 0-2 are the group stage, 3-6 the knockout rounds.
	private static void playCupRound()
	{
		// competitionRound is read here but never advanced, so whoever calls this must raise it
		// between rounds.
		fixtureCount = 0;
		for(int i = 0; i < 64; i++)
		{
			roundFixtures[i] = -1;
		}

		if(competitionRound < 3)
		{
			int matchResult;
			for(int i = 0; i < slotCount / 4; i++)
			{
				// Each group of four plays a round robin over three rounds: (0,1) and (2,3), then
				// (0,2) and (1,3), then (0,3) and (1,2).
				matchResult = resolvePair(i * 4, i * 4 + competitionRound + 1);
				// With results 1 to 3, indexing 5 − result and 1 + result sends wins to byte 2,
				// draws to byte 3 and losses to byte 4. A win is worth 3 points and a draw 1.
				cellStats[i * 4][5 - matchResult]++;
				cellStats[i * 4 + competitionRound + 1][1 + matchResult]++;
				if(matchResult == 3) {
					cellStats[i * 4][1] += 3;
				} else if(matchResult == 2)
				{
					cellStats[i * 4][1]++;
					cellStats[i * 4 + competitionRound + 1][1]++;
				} else {
					cellStats[i * 4 + competitionRound + 1][1] += 3;
				}


				matchResult = resolvePair(i * 4 + (4 - competitionRound) / 2, i * 4 + 3 - competitionRound / 2);
				cellStats[i * 4 + (4 - competitionRound) / 2][5 - matchResult]++;
				cellStats[i * 4 + 3 - competitionRound / 2][1 + matchResult]++;

				if(matchResult == 3) {
					cellStats[i * 4 + (4 - competitionRound) / 2][1] += 3;
				} else if(matchResult == 2)
				{
					cellStats[i * 4 + (4 - competitionRound) / 2][1]++;
					cellStats[i * 4 + 3 - competitionRound / 2][1]++;
				} else {
					cellStats[i * 4 + 3 - competitionRound / 2][1] += 3;
				}

			}

			if(competitionRound == 2)
			{
				byte[] points = new byte[4];
				short[] goalDiffs = new short[4];
				for(int i = 0; i < slotCount / 4; i++)
				{
					for(int j = 0; j < 4; j++)
					{
						points[j] = cellStats[i * 4 + j][1];
						goalDiffs[j] = readBigEndianShort(cellStats[i * 4 + j], 5);
					}

					byte[] indices = {0, 1, 2, 3};
					// sort the group by points, then by goal difference
					for(int j = 0; j < 4; j++)
					{
						for(int k = j + 1; k < 4; k++)
						{
							// The pairwise swaps sort the group by descending points, then by
							// descending goal difference.
							if(points[j] < points[k] || points[j] == points[k] && goalDiffs[j] < goalDiffs[k])
							{
								short tmpPoints = points[j];
								points[j] = points[k];
								points[k] = (byte)tmpPoints;
								short tmpIdx = indices[j];
								indices[j] = indices[k];
								indices[k] = (byte)tmpIdx;
								short tmpDiff = goalDiffs[j];
								goalDiffs[j] = goalDiffs[k];
								goalDiffs[k] = tmpDiff;
							}

						}

					}

					// If the player's cell sits third or fourth but ties second place on both
					// points and goal difference, it is swapped into second. cupDone then becomes
					// false only when the player's cell finishes in the top two.
					if(i * 4 <= focusIndex && focusIndex <= i * 4 + 3)
					{
						if(indices[3] + i * 4 == focusIndex) {
							if(points[3] == points[1] && goalDiffs[3] == goalDiffs[1])
							{
								byte tmpIdx = indices[3];
								indices[3] = indices[1];
								indices[1] = tmpIdx;
							}

						} else
						if(indices[2] + i * 4 == focusIndex) {
							if(points[2] == points[1] && goalDiffs[2] == goalDiffs[1])
							{
								byte tmpIdx = indices[2];
								indices[2] = indices[1];
								indices[1] = tmpIdx;
							}

						}

						if(indices[0] + i * 4 == focusIndex || indices[1] + i * 4 == focusIndex) {
							cupDone = false;
						} else {
							cupDone = true;
						}

					}

					// Group i's winner goes to an even slot and its runner-up to the odd slot
					// after it, inside the 16-entry block chosen by variant parity.
					bracketSlots[variant % 2 * 16 + i * 2] = (byte)(indices[0] + i * 4);
					bracketSlots[variant % 2 * 16 + i * 2 + 1] = (byte)(indices[1] + i * 4);
				}

				// cross the runners-up between neighbouring groups
				for(int i = 0; i < slotCount / 8; i++)
				{
					// With slotCount 16, slot 1 swaps with slot 5 and slot 3 with slot 7. So group
					// 0's winner meets group 2's runner-up.
					byte runnerUp = bracketSlots[variant % 2 * 16 + i * 2 + 1];
					bracketSlots[variant % 2 * 16 + i * 2 + 1] = bracketSlots[variant % 2 * 16 + i * 2 + slotCount / 4 + 1];
					bracketSlots[variant % 2 * 16 + i * 2 + slotCount / 4 + 1] = runnerUp;
				}

			}

		} else
		{
			if(competitionRound < 7)
			{
				cupDone = true;
				// The rounds from competitionRound 3 to 6 read the blocks at offsets 0, 16, 24 and
				// 28, so they play 8, 4, 2 and 1 matches.
				for(int i = 0; i < intPow(2, 6 - competitionRound); i++)
				{
					// Any result other than 3 sends cell B through, since a simulated knockout
					// match cannot end in a draw.
					if(resolvePair(bracketSlots[groupOffsets[competitionRound - 3] + i * 2], bracketSlots[groupOffsets[competitionRound - 3] + i * 2 + 1]) == 3)
					{
						bracketSlots[groupOffsets[competitionRound - 2] + i] = bracketSlots[groupOffsets[competitionRound - 3] + i * 2];
						if(bracketSlots[groupOffsets[competitionRound - 3] + i * 2] == matchTeams[0]) {
							cupDone = false;
						}

					} else
					{
						bracketSlots[groupOffsets[competitionRound - 2] + i] = bracketSlots[groupOffsets[competitionRound - 3] + i * 2 + 1];
						if(bracketSlots[groupOffsets[competitionRound - 3] + i * 2 + 1] == matchTeams[0]) {
							cupDone = false;
						}

					}

				}

			}

		}

	}

   /*
    * Runs the tournament side of a football game on a Nokia full-screen canvas, covering cup and
    * league competitions. Cup play builds three group rounds of fixed pairings inside groups of four,
    * then knockout rounds read from bracketSlots. League play first fills a round-robin round table,
    * then builds each round's fixtures from it, scores results three-one-zero and ranks the table.
    * All of this state lives in static fields, and the pack and unpack methods copy it to and from
    * RecordStore records. The class also tracks a key sequence that unlocks a cheat menu, and reacts
    * when the canvas is hidden or shown again.
    */

	/**
	 * Every roundFixtures byte is first set to -1 so that unused pairing slots hold no team. Group rounds
	 * add two pairings per group of four, and knockout rounds add 2^(6 - competitionRound) ties. Either way,
	 * matchTeams[1] is set to whoever meets matchTeams[0].
	 */
	private static void buildCupFixtures() {
		fixtureCount = 0;
		for (int i = 0; i < 64; i++) {
			roundFixtures[i] = -1;
		}
		if (competitionRound < 3) {
			// Group rounds: fixed pairings inside each group of four.
			for (int i = 0; i < slotCount >> 2; i++) {
				// For a group based at b, competitionRound 0 pairs (b,b+1) and (b+2,b+3), competitionRound 1 pairs
				// (b,b+2) and (b+1,b+3), and competitionRound 2 pairs (b,b+3) and (b+1,b+2), so the three
				// rounds cover all six matches.
				roundFixtures[fixtureCount * 4] = (byte) (i * 4);
				roundFixtures[fixtureCount * 4 + 1] = (byte) (i * 4 + competitionRound + 1);
				fixtureCount++;
				roundFixtures[fixtureCount * 4] = (byte) (i * 4 + (4 - competitionRound) / 2);
				roundFixtures[fixtureCount * 4 + 1] = (byte) (i * 4 + 3 - competitionRound / 2);
				fixtureCount++;
			}
			// Two pairings per group means slotCount>>1 pairings to scan; the method returns as
			// soon as the player's slot is found on either side.
			for (int i = 0; i < slotCount >> 1; i++) {
				if (roundFixtures[i << 2] == matchTeams[0]) {
					matchTeams[1] = roundFixtures[(i << 2) + 1];
					return;
				}
				if (roundFixtures[(i << 2) + 1] == matchTeams[0]) {
					matchTeams[1] = roundFixtures[i << 2];
					return;
				}
			}
		} else if (competitionRound < 7) {
			// Knockout rounds: pairings come from bracketSlots.
			for (int i = 0; i < intPow(2, 6 - competitionRound); i++) {
				// Example: competitionRound 4 gives 2^(6-4) = 4 ties read from bracketSlots[16..23], the
				// second entry of groupOffsets.
				roundFixtures[fixtureCount * 4] = bracketSlots[groupOffsets[competitionRound - 3] + i * 2];
				roundFixtures[fixtureCount * 4 + 1] = bracketSlots[groupOffsets[competitionRound - 3] + i * 2 + 1];
				if (roundFixtures[fixtureCount * 4] == matchTeams[0]) {
					matchTeams[1] = roundFixtures[fixtureCount * 4 + 1];
				} else if (roundFixtures[fixtureCount * 4 + 1] == matchTeams[0]) {
					matchTeams[1] = roundFixtures[fixtureCount * 4];
				}
				fixtureCount++;
			}
		}
	}

	/**
	 * Multiplies base into 1 exponent times, so an exponent of zero or less returns 1.
	 */
	private static int intPow(int base, int exponent) {
		int result = 1;
		for (int i = 0; i < exponent; i++) {
			result *= base;
		}
		return result;
	}

	/**
	 * Clears all 32 rows and partner entries whatever slotCount is, and restarts at round 0.
	 */
	private static void resetCupStats() {
		competitionRound = 0;
		for (int i = 0; i < cellStats.length; i++) {
			for (int j = 0; j < 7; j++) {
				cellStats[i][j] = 0;
			}
			bracketSlots[i] = -1;
		}
	}

	/**
	 * Picks count team ids from the first poolSize entries of teamPool into cellOrder, either in order
	 * or at random without repeats, then hands over to loadSlotStrengths. In shuffle mode count
	 * must not exceed poolSize, or the probe loop never finds a free id.
	 */
	private static void selectTeams(boolean shuffle, int count, int poolSize) {
		if (variant == 0) {
			for (int i = 0; i < 32; i++) {
				teamPool[i] = (byte) i;
			}
		} else if (variant == 1) {
			for (int i = 0; i < 16; i++) {
				teamPool[i] = (byte) (i + 32);
			}
		} else {
			for (int i = 0; i < 48; i++) {
				teamPool[i] = (byte) i;
			}
		}
		if (!shuffle) {
			for (int i = 0; i < count; i++) {
				cellOrder[i] = teamPool[i];
			}
		} else {
			for (int i = 0; i < cellOrder.length; i++) {
				cellOrder[i] = -1;
			}
			int picked = 0;
			while (picked < count) {
				// A random start position; when it is already taken, the loop below moves to the
				// next pool entry, wrapped through wrapIndex, until it finds an id not yet drawn.
				int pick = randomRange(0, poolSize - 1);
				while (true) {
					boolean taken = false;
					for (int j = 0; j < picked; j++) {
						if (cellOrder[j] == teamPool[pick]) {
							taken = true;
							break;
						}
					}
					if (!taken) {
						cellOrder[picked] = teamPool[pick];
						picked++;
						break;
					}
					pick++;
					pick = wrapIndex(pick, poolSize);
				}
			}
			// Make sure the selected team is part of the draw.
			if (count < poolSize) {
				boolean present = false;
				for (int j = 0; j < count; j++) {
					if (selectedIndex == cellOrder[j]) {
						present = true;
					}
				}
				if (!present) {
					cellOrder[randomRange(0, count - 1)] = (byte) selectedIndex;
				}
			}
		}
		loadSlotStrengths();
	}

	/**
	 * Layout: 0 round, 1 player slot, 2 slotCount, 3 to 226 the 32 seven-byte stat rows, 227
	 * partners, 259 fixtures, 323 time index, 324 difficulty, 325 cellOrder, 357 cup flag, 358
	 * lastResult, 359 to 368 the name, and from 369 the league schedule. tournamentSaveBuffer must already be
	 * allocated, and it is by syncTournament.
	 */
	private static void packTournamentSave() {
		tournamentSaveBuffer[0] = (byte) competitionRound;
		tournamentSaveBuffer[1] = (byte) focusIndex;
		tournamentSaveBuffer[2] = (byte) slotCount;
		for (int i = 0; i < 32; i++) {
			System.arraycopy(cellStats[i], 0, tournamentSaveBuffer, 3 + i * 7, 7);
		}
		System.arraycopy(bracketSlots, 0, tournamentSaveBuffer, 227, 32);
		System.arraycopy(roundFixtures, 0, tournamentSaveBuffer, 259, 64);
		tournamentSaveBuffer[323] = (byte) timeIndex;
		tournamentSaveBuffer[324] = (byte) difficultyLevel;
		for (int i = 0; i < 32; i++) {
			tournamentSaveBuffer[325 + i] = cellOrder[i];
		}
		if (cupDone) {
			tournamentSaveBuffer[357] = 1;
		} else {
			tournamentSaveBuffer[357] = 0;
		}
		tournamentSaveBuffer[358] = lastResult;
		for (int i = 0; i < 10; i++) {
			tournamentSaveBuffer[359 + i] = 0;
		}
		// The name gets only ten bytes before the schedule area, and each char is narrowed to its
		// low eight bits.
		if (inputText != null) {
			for (int i = 0; i < inputText.length(); i++) {
				tournamentSaveBuffer[359 + i] = (byte) inputText.charAt(i);
			}
		}
		if (competitionType == 2) {
			for (int i = 0; i < slotCount; i++) {
				// Rows are stored back to back, slotCount bytes each; 1393 - 369 = 1024 = 32 × 32
				// leaves room for a 32-slot schedule.
				System.arraycopy(leagueSchedule[i], 0, tournamentSaveBuffer, 369 + i * slotCount, slotCount);
			}
		}
	}

	/**
	 * competitionType must already be set, because it decides whether a schedule follows byte 369; the
	 * player's slot is restored into both focusIndex and matchTeams[0].
	 */
	private static void unpackTournamentSave() {
		competitionRound = tournamentSaveBuffer[0];
		matchTeams[0] = focusIndex = tournamentSaveBuffer[1];
		slotCount = tournamentSaveBuffer[2];
		for (int i = 0; i < 32; i++) {
			System.arraycopy(tournamentSaveBuffer, 3 + i * 7, cellStats[i], 0, 7);
		}
		System.arraycopy(tournamentSaveBuffer, 227, bracketSlots, 0, 32);
		System.arraycopy(tournamentSaveBuffer, 259, roundFixtures, 0, 64);
		timeIndex = tournamentSaveBuffer[323];
		timeLimitMs = durationMinutes[timeIndex] * 60 * 1000;
		difficultyLevel = tournamentSaveBuffer[324];
		for (int i = 0; i < 32; i++) {
			cellOrder[i] = tournamentSaveBuffer[325 + i];
		}
		cupDone = tournamentSaveBuffer[357] == 1;
		lastResult = tournamentSaveBuffer[358];
		inputText = "";
		// Stops at the first zero byte, which packTournamentSave writes after a name shorter than
		// ten characters.
		for (int i = 0; i < 10 && (char) tournamentSaveBuffer[359 + i] != '\0'; i++) {
			inputText = new StringBuffer().append(inputText).append((char) tournamentSaveBuffer[359 + i]).toString();
		}
		if (competitionType == 2) {
			// The schedule arrays are reallocated for the slotCount just read before the rows are
			// copied into them.
			allocLeagueTables();
			for (int i = 0; i < slotCount; i++) {
				System.arraycopy(tournamentSaveBuffer, 369 + i * slotCount, leagueSchedule[i], 0, slotCount);
			}
		}
	}

	/**
	 * Sizes tournamentSaveBuffer by mode: 369 bytes without a schedule for competitionType 1, otherwise 1393. A write
	 * overwrites record 1. A read loads record 1 when the store has any records; otherwise it
	 * saves the current state as the first record. Exceptions are printed and swallowed.
	 */
	private static void syncTournament(boolean write, String storeName) {
		try {
			if (competitionType == 1) {
				tournamentSaveBuffer = new byte[369];
			} else {
				tournamentSaveBuffer = new byte[1393];
			}
			if (write) {
				recordStore = RecordStore.openRecordStore(storeName, true);
				packTournamentSave();
				recordStore.setRecord(1, tournamentSaveBuffer, 0, tournamentSaveBuffer.length);
			} else {
				recordStore = RecordStore.openRecordStore(storeName, true);
				if (recordStore.getNumRecords() > 0) {
					recordStore.getRecord(1, tournamentSaveBuffer, 0);
					unpackTournamentSave();
				} else {
					packTournamentSave();
					recordStore.addRecord(tournamentSaveBuffer, 0, tournamentSaveBuffer.length);
				}
			}
			recordStore.closeRecordStore();
			return;
		} catch (Exception saveFailed) {
			saveFailed.printStackTrace();
			return;
		}
	}

	private static void allocLeagueTables() {
		// Square table indexed by [home][away]; only cells above the diagonal receive a round
		// number.
		leagueSchedule = new byte[slotCount][slotCount];
		standingsOrder = new byte[slotCount];
	}

	/**
	 * Clears only the first slotCount rows; partner entries are left untouched.
	 */
	private static void resetLeagueStats() {
		competitionRound = 0;
		for (int i = 0; i < slotCount; i++) {
			for (int j = 0; j < 7; j++) {
				cellStats[i][j] = 0;
			}
		}
	}

	private static void resetTeamOrder() {
		for (int i = 0; i < slotCount; i++) {
			cellOrder[i] = (byte) i;
		}
	}

	// Assigns every pairing a round so that no team plays twice in one round.
	private static void buildLeagueSchedule() {
		// Row 0 plays slot c in round c. Each later cell starts at the cell above plus one, wraps
		// past slotCount-1, and steps on while the value matches a round already given to team row
		// in earlier rows. Example with 4 slots: (1,2)=3, (1,3)=2, (2,3)=1, giving rounds {01,23},
		// {02,13}, {03,12}.
		for (int i = 0; i < slotCount; i++) {
			for (int j = 0; j < slotCount; j++) {
				leagueSchedule[i][j] = 0;
			}
		}
		for (byte col = 1; col < slotCount; col++) {
			leagueSchedule[0][col] = col;
		}
		for (byte row = 1; row < slotCount - 1; row++) {
			for (int col = row + 1; col < slotCount; col++) {
				byte round = (byte) (leagueSchedule[row - 1][col] + 1);
				boolean placed = false;
				while (!placed) {
					if (round > slotCount - 1) {
						round -= slotCount - 1;
					}
					boolean taken = false;
					for (int k = 0; k < row; k++) {
						if (leagueSchedule[k][row] == round) {
							taken = true;
							round++;
							break;
						}
					}
					if (!taken) {
						placed = true;
					}
				}
				leagueSchedule[row][col] = round;
			}
		}
	}

	/**
	 * Collects every schedule cell equal to competitionRound, with the lower slot at home, and then loads
	 * the opponent's team through cellOrder.
	 */
	private static void buildLeagueFixtures() {
		for (int i = 0; i < slotCount * 2; i++) {
			roundFixtures[i] = -1;
		}
		int pairing = 0;
		for (byte home = 0; home < slotCount; home++) {
			for (byte away = 0; away < slotCount; away++) {
				if (leagueSchedule[home][away] == competitionRound) {
					roundFixtures[4 * pairing] = home;
					roundFixtures[4 * pairing + 1] = away;
					if (roundFixtures[pairing * 4] == matchTeams[0]) {
						matchTeams[1] = roundFixtures[pairing * 4 + 1];
					} else if (roundFixtures[pairing * 4 + 1] == matchTeams[0]) {
						matchTeams[1] = roundFixtures[pairing * 4];
					}
					pairing++;
				}
			}
		}
		loadTeam(1, cellOrder[matchTeams[1]], 0);
	}

	/**
	 * A resolvePair result of 3 means a home win and 2 a draw; any other value gives the away side
	 * three points. For results 3, 2 and 1, the home row gains in column 2, 3 or 4 and the away row
	 * in column 4, 3 or 2, so these columns count wins, draws and losses.
	 */
	private static void applyRoundResults() {
		fixtureCount = 0;
		for (int i = 0; i < slotCount; i++) {
			for (int j = 0; j < slotCount; j++) {
				if (leagueSchedule[i][j] == competitionRound) {
					byte result = resolvePair(i, j);
					cellStats[i][5 - result]++;
					cellStats[j][1 + result]++;
					// Three points for a win, one each for a draw.
					if (result == 3) {
						cellStats[i][1] += 3;
					} else if (result == 2) {
						cellStats[i][1]++;
						cellStats[j][1]++;
					} else {
						cellStats[j][1] += 3;
					}
				}
			}
		}
	}

	// Orders standingsOrder by points, then by the secondary key; records the player's place.
	private static void sortStandings() {
		// Works on copies so that cellStats keeps its slot order; only standingsOrder ends up permuted.
		byte[] points = new byte[slotCount];
		short[] tieBreak = new short[slotCount];
		for (int i = 0; i < slotCount; i++) {
			standingsOrder[i] = (byte) i;
			points[i] = cellStats[i][1];
			tieBreak[i] = readBigEndianShort(cellStats[i], 5);
		}
		for (int i = 0; i < slotCount; i++) {
			for (int j = i + 1; j < slotCount; j++) {
				// Exchange sort, descending. Example: two slots on 7 points with tie-break keys 3
				// and 5 end with the key-5 slot ahead.
				if (points[i] < points[j] || points[i] == points[j] && tieBreak[i] < tieBreak[j]) {
					short swapPoints = points[i];
					points[i] = points[j];
					points[j] = (byte) swapPoints;
					short swapTeam = standingsOrder[i];
					standingsOrder[i] = standingsOrder[j];
					standingsOrder[j] = (byte) swapTeam;
					short swapTieBreak = tieBreak[i];
					tieBreak[i] = tieBreak[j];
					tieBreak[j] = swapTieBreak;
				}
			}
		}
		for (int i = 0; i < slotCount; i++) {
			if (standingsOrder[i] == matchTeams[0]) {
				leagueRank = i;
			}
		}
	}

	/**
	 * Each entry takes its 12 bytes (kind, team, 10-letter name); byte 266 is written here, but
	 * hintShown is restored from the settings record instead.
	 */
	private static void packGameSave() {
		for (int i = 0; i < 144; i++) {
			gameSaveBuffer[i] = historyRecords[i];
		}
		gameSaveBuffer[144] = (byte) historyEntryCount;
		for (int i = 0; i < 10; i++) {
			System.arraycopy(historyEntries[i], 0, gameSaveBuffer, 145 + i * 12, 12);
		}
		gameSaveBuffer[265] = (byte) matchesPlayed;
		gameSaveBuffer[266] = (byte) (hintShown ? 1 : 0);
	}

	private static void unpackGameSave() {
		for (int i = 0; i < 144; i++) {
			historyRecords[i] = gameSaveBuffer[i];
		}
		historyEntryCount = gameSaveBuffer[144];
		for (int i = 0; i < 10; i++) {
			System.arraycopy(gameSaveBuffer, 145 + i * 12, historyEntries[i], 0, 12);
		}
		matchesPlayed = gameSaveBuffer[265];
	}

	/**
	 * Record 1 of "game_sav" holds the history; a read on an empty store saves the current state
	 * so that record 1 exists for later setRecord calls.
	 */
	private static void syncGameSave(boolean write) {
		try {
			if (write) {
				recordStore = RecordStore.openRecordStore("game_sav", true);
				packGameSave();
				recordStore.setRecord(1, gameSaveBuffer, 0, gameSaveBuffer.length);
			} else {
				recordStore = RecordStore.openRecordStore("game_sav", true);
				if (recordStore.getNumRecords() > 0) {
					recordStore.getRecord(1, gameSaveBuffer, 0);
					unpackGameSave();
				} else {
					packGameSave();
					recordStore.addRecord(gameSaveBuffer, 0, gameSaveBuffer.length);
				}
			}
			recordStore.closeRecordStore();
			return;
		} catch (Exception saveFailed) {
			saveFailed.printStackTrace();
			return;
		}
	}

	// Record 2 of "game_sav" holds difficulty, time index and the hint flag.
	private static void syncSettings(boolean write) {
		try {
			if (write) {
				recordStore = RecordStore.openRecordStore("game_sav", true);
				settingsBuffer[0] = (byte) difficultyLevel;
				settingsBuffer[1] = (byte) timeIndex;
				settingsBuffer[2] = (byte) (hintShown ? 1 : 0);
				recordStore.setRecord(2, settingsBuffer, 0, settingsBuffer.length);
			} else {
				recordStore = RecordStore.openRecordStore("game_sav", true);
				// With fewer than two records, record 1 is created first when missing, so that
				// addRecord gives the settings the id 2 that later reads and writes use.
				if (recordStore.getNumRecords() > 1) {
					recordStore.getRecord(2, settingsBuffer, 0);
					difficultyLevel = settingsBuffer[0];
					timeIndex = settingsBuffer[1];
					hintShown = (settingsBuffer[2] & 1) != 0;
				} else {
					if (recordStore.getNumRecords() == 0) {
						packGameSave();
						recordStore.addRecord(gameSaveBuffer, 0, gameSaveBuffer.length);
					}
					settingsBuffer[0] = (byte) difficultyLevel;
					settingsBuffer[1] = (byte) timeIndex;
					settingsBuffer[2] = (byte) (hintShown ? 1 : 0);
					recordStore.addRecord(settingsBuffer, 0, settingsBuffer.length);
				}
			}
			recordStore.closeRecordStore();
			return;
		} catch (Exception saveFailed) {
			saveFailed.printStackTrace();
			return;
		}
	}

	// Appends a finished tournament to the history; the oldest entry drops out when full.
	private static void addHistoryEntry() {
		if (historyEntryCount < 10) {
			historyEntries[historyEntryCount][0] = (byte) ((competitionType - 1) * 3 + variant + (difficultyLevel << 4));
			historyEntries[historyEntryCount][1] = cellOrder[matchTeams[0]];
			for (int i = 0; i < 10; i++) {
				historyEntries[historyEntryCount][2 + i] = 0;
			}
			for (int i = 0; i < inputText.length(); i++) {
				historyEntries[historyEntryCount][2 + i] = (byte) inputText.charAt(i);
			}
			historyEntryCount++;
		} else {
			// Shifts entries 1 to 9 down one place so that slot 9 can take the new entry.
			for (int i = 1; i < 10; i++) {
				System.arraycopy(historyEntries[i], 0, historyEntries[i - 1], 0, 12);
			}
			historyEntries[9][0] = (byte) ((competitionType - 1) * 3 + variant + (difficultyLevel << 4));
			historyEntries[9][1] = cellOrder[matchTeams[0]];
			for (int i = 0; i < 10; i++) {
				historyEntries[9][2 + i] = 0;
			}
			for (int i = 0; i < inputText.length(); i++) {
				historyEntries[9][2 + i] = (byte) inputText.charAt(i);
			}
		}
		syncGameSave(true);
	}

	// Four keys pressed in order unlock cheat mode.
	private static void updateCheatCode() {
		if (!cheatEnabled) {
			// The sequence restarts on tick 1. A tapped key that is not the next one in order also
			// resets it, and after the fourth correct key the mode stays on for good.
			if (tick == 1) {
				cheatStep = 0;
			}
			if (cheatStep == 0 && isKeyTapped(1024) || cheatStep == 1 && isKeyTapped(64) || cheatStep == 2 && isKeyTapped(128) || cheatStep == 3 && isKeyTapped(32)) {
				cheatStep++;
			} else if (isAnyKeyTapped()) {
				cheatStep = 0;
			}
			if (cheatStep == 4) {
				cheatEnabled = true;
			}
		}
		if (cheatEnabled) {
			// Draws the notice on every call once enabled, clipped to the full 176×208 area.
			graphics.setClip(0, 0, 176, 208);
			graphics.setColor(16777215);
			graphics.drawString("Cheat mode enabled", 0, 0, 0);
		}
	}

	private static void updateCheatMenu() {
		// Only available while Battle.phase is 0 and keyState is not 2; key 2048 toggles the menu,
		// which covers the whole screen.
		if (Battle.phase != 0) {
			return;
		}
		if (keyState == 2) {
			return;
		}
		if (isKeyTapped(2048)) {
			debugMenuOpen = !debugMenuOpen;
		}
		if (debugMenuOpen) {
			graphics.setClip(0, 0, 176, 208);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 208);
			graphics.setColor(16777215);
			graphics.drawString("*: back", 0, 0, 0);
			graphics.drawString("1: power cut", 0, 15, 0);
			graphics.drawString("2: forza milan", 0, 30, 0);
			graphics.drawString("3: qiao inter", 0, 45, 0);
			graphics.drawString("4: streaker!", 0, 60, 0);
			if (isKeyTapped(128)) {
				matchPeriod = 4;
				processTurn();
				debugMenuOpen = false;
				return;
			}
			if (isKeyTapped(1)) {
				// Each goal option starts the event, adds the goal, refreshes the score and shows
				// the goal banner before marking the event shown, then closes the menu.
				Battle.startSetPiece(1, 1, 0, 0);
				Battle.sides[0].score++;
				drawScoreStrip();
				recordGoal(0);
				Battle.subPhase = 2;
				Battle.eventShown = true;
				debugMenuOpen = false;
				return;
			}
			if (isKeyTapped(2)) {
				Battle.startSetPiece(1, 0, 0, 0);
				Battle.sides[1].score++;
				drawScoreStrip();
				recordGoal(1);
				Battle.subPhase = 2;
				Battle.eventShown = true;
				debugMenuOpen = false;
				return;
			}
			if (isKeyTapped(64)) {
				Battle.streakerControl = true;
				debugMenuOpen = false;
			}
		}
	}

	/**
	 * Called when the canvas leaves the display. A screen in state 4 is sent to state 2 and screen
	 * 3 and marked paused, and stage 50 in state 2 rewinds and moves to screen 52. Any failure
	 * from stopTrack is ignored, so this callback never throws.
	 */
	protected final void hideNotify() {
		inBackground = true;
		keysHeld = 0;
		if (screenState == 4) {
			setScreenState(2);
			enterMenu(3);
			matchPaused = true;
		} else if (screenState == 2 && level == 50) {
			rewindRing();
			enterMenu(52);
		}
		try {
			stopTrack();
			return;
		} catch (Exception stopTrackFailed) {
			return;
		}
	}

	/**
	 * Marks the canvas as visible again; in state 5 a non-compact layout counts as finished
	 * loading.
	 */
	protected final void showNotify() {
		inBackground = false;
		canvasReady = true;
		if (screenState == 5 && !compactLayout) {
			progressBackdropPending = true;
		}
	}

	/**
	 * Frees the scratch buffers of an earlier load before the first loading step.
	 */
	private static void clearBuffers() {
		dataBuffer = null;
		System.gc();
	}

	/**
	 * The platform request failed: drop it so that paint draws the game again.
	 */
	private static void restoreCanvas() {
		pendingUrl = null;
		exitDelay = 0;
	}

	/**
	 * Freezes the match behind the pause menu.
	 */
	private static void pauseMatch() {
		matchPaused = true;
	}

	/**
	 * Draws the frozen match once behind the pause menu.
	 */
	private static void captureScreen() {
		sortEntitiesByDepth();
		drawBackground();
		renderFrame();
	}

	/**
	 * Stops whatever plays before a cheat action; stopTrack failures are ignored.
	 */
	private static void releaseSounds() {
		try {
			stopTrack();
		} catch (Exception e) {
		}
	}

	public static final boolean isAnyKeyDown() {
		return isKeyDown(4095);
	}
}
