/*
 * Drives the game from paint: each repaint reads key edges, may render the match behind the
 * current screen, runs the branch chosen by screenState, then increments subState2 and checks heap
 * use. The loading screens are step machines: loadInitialAssets, loadGameAssets, waitStep and
 * runMenuStep do one piece of work on odd subState2 values and sleep on the others. This spreads
 * loading over many frames, with a progress display drawn between steps. Screen 4 runs the match
 * and times its scene, render and overlay work. loadFrameImage decodes run-length images through
 * the shared intTable pixel buffer and grid palette table, so it only works while both arrays are
 * allocated.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas
		implements Runnable {
	public static int frameCount = 0;

	public static int camZ;

	private static float[] floatBuffer;
	static {
		floatBuffer = new float[4];
	}

	public static float scale;
	private static boolean running2 = true;

	public static long clockTicks = 0L;

	/**
	 * Selects the branch paint runs each frame; it starts at 1, the logo and initial loading
	 * screen.
	 */
	public static int screenState;
	static {
		screenState = 1;
	}

	/**
	 * Incremented once per paint after the screen branch runs; the loading methods read it as
	 * their step number, and screen 8 uses it as a frame timer.
	 */
	public static int subState2 = 0;

	public static boolean autoTrack;
	static {
		autoTrack = true;
	}

	private static Graphics graphics;

	public static DirectGraphics directGraphics;
	static {
		directGraphics = null;
	}

	public static boolean paused;

	static Graphics3D graphics3D;
	static {
		graphics3D = Graphics3D.getInstance();
	}

	/**
	 * In paint this field holds total heap bytes, and elapsedTime holds free heap bytes, for the
	 * memory check at the end of each frame.
	 */
	public static long frameTime;
	static {
		frameTime = 0L;
	}

	public static long elapsedTime;
	static {
		elapsedTime = 0L;
	}

	/**
	 * Counts paint calls after errorMessage is set; the platform request waits until it reaches 8.
	 */
	private static int exitDelay;
	static {
		exitDelay = 0;
	}

	private static boolean hintShown;
	static {
		hintShown = false;
	}

	public static String[] texts;

	/**
	 * A 16x12 tile built in loadInitialAssets step 1 and repeated over a rectangle by
	 * fillTiledImage.
	 */
	private static Image bufferImage;

	private static Image bgImage;

	public static boolean debugMode;
	static {
		debugMode = true;
	}
	public static boolean paused2;
	static {
		paused2 = false;
	}

	/**
	 * Scratch pixel buffer that loadFrameImage fills before building an image; a decoded image
	 * must have at most 8211 pixels, and the buffer exists only between loadGameAssets steps 9 and
	 * 21.
	 */
	static int[] intTable;

	/**
	 * Palette table for loadFrameImage, indexed as grid[palette][colorIndex].
	 */
	static int[][] grid;

	private static String dataPath;
	static {
		dataPath = "/array.bin";
	}
	public static int level;

	public static int animDelay;
	static {
		animDelay = 101;
	}
	private static Image introImage;

	private static Image logoImage;

	private static Image background2;

	private static Image[] flagImages;
	static {
		flagImages = new Image[4];
	}

	private static Image cupImage;

	private static Image arrowImage;

	private static Image boardImage;

	private static Image numberImage;

	private static Image hudBuffer;

	private static Image backgroundImage;

	private static Image panelImage;

	private static Image iconImage;

	private static Image background3;

	private static Image iconImageB;

	private static Image bannerImage;

	private static Image buttonImage;

	private static Image smallDigitImage;

	private static Image[] images = new Image[16];

	private static Image cursorImage;

	static Graphics hudGraphics;

	static Graphics backBuffer;

	public static int menuOffset;
	static {
		menuOffset = 0;
	}
	private static boolean loaded;
	static {
		loaded = false;
	}
	private static String errorMessage;
	static {
		errorMessage = null;
	}
	private static int selectedIndex;

	private static int[] digitCodes;
	static {
		digitCodes = new int[2];
	}
	static int highlightedIndex;
	static {
		highlightedIndex = -1;
	}
	public static boolean dirty;
	static {
		dirty = false;
	}
	private static boolean initialized;
	static {
		initialized = false;
	}
	private static boolean compactLayout;
	static {
		compactLayout = true;
	}
	private static boolean loadingDone;
	static {
		loadingDone = false;
	}
	private static int menuBaseY;
	private static boolean initialized2;
	static {
		initialized2 = false;
	}
	public static int gameMode2;
	public static String[] labels;
	static {
		labels = new String[2];
	}
	public static boolean paused3;
	static {
		paused3 = false;
	}
	public static int homeTeamIndex;
	static {
		homeTeamIndex = 0;
	}
	public static int awayTeamIndex;
	static {
		awayTeamIndex = 0;
	}
	private static boolean canvasReady;
	static {
		canvasReady = false;
	}
	public static int extraTime;
	static {
		extraTime = 0;
	}
	private static boolean ceremonyActive;
	static {
		ceremonyActive = false;
	}
	public static int angleMax;

	public static int overviewIndex;

	public static int nextScene;

	public static int lastScreen;

	public static Group pitchGroup;
	static {
		pitchGroup = null;
	}
	public static int flagDuration;

	public static Group currentBgGroup;
	static {
		currentBgGroup = null;
	}
	public static Group backdropGroup;
	static {
		backdropGroup = null;
	}
	public static Group effectGroup;
	static {
		effectGroup = null;
	}
	public static int edgeY;
	static {
		edgeY = 386;
	}
	public static int farEdgeX;
	static {
		farEdgeX = 745;
	}
	public static int farEdgeY;
	static {
		farEdgeY = 460;
	}
	public static int bottomBound;
	static {
		bottomBound = -96;
	}
	public static int cornerX;
	static {
		cornerX = 612;
	}
	public static int cornerY;
	static {
		cornerY = 370;
	}
	public static int adPhase;
	static {
		adPhase = 0;
	}
	public static int viewWidth;
	static {
		viewWidth = 320;
	}

	public static int scrollOffset;

	public static int ballY;

	public static int altFirstPointY;

	public static int altLastPointY;

	static int hintX;

	static int hintY;

	public static int hudX;
	static {
		hudX = 92;
	}
	public static int horizonY;
	static {
		horizonY = 18;
	}
	public static int baseY;
	static {
		baseY = 30;
	}
	public static int boardBottom;
	static {
		boardBottom = 238;
	}
	private static int[] ringBuffer;
	static {
		ringBuffer = new int[7361];
	}
	public static int animTick;

	public static int gameMode;

	public static boolean hideHud;

	/**
	 * paintStartMs, logicMs and overlayMs each first hold a start time and are then replaced by
	 * the milliseconds elapsed, so they only hold durations after a full screen-4 frame.
	 */
	public static long paintStartMs;

	public static long logicMs;

	public static long overlayMs;

	public static int TAB_TARGET;
	static {
		TAB_TARGET = 3;
	}
	private static boolean autoPlay;
	static {
		autoPlay = true;
	}
	static short[] dataBuffer;

	public static int bonusCount;
	static {
		bonusCount = 0;
	}
	private static boolean cheatEnabled;

	private static boolean debugMenuOpen;

	protected final void paint(Graphics gfx) {
		// A pending errorMessage replaces all normal drawing; the canvas keeps returning early
		// until the request is made.
		if (errorMessage != null) {
			// Wait a few frames before handing the request to the platform and exiting
			exitDelay++;
			if (exitDelay < 8) {
				return;
			}
			try {
				((MIDlet) RealFootball.instance).platformRequest(errorMessage);
				running2 = false;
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
			// Renders the match behind loading screens while debugMode and paused2 are both set.
			refreshScreen();
			switch (screenState) {
			case 1:
				// Step 0 loads the logo and sounds; later steps go to loadInitialAssets, which
				// moves to screen 7 at step 9.
				if (subState2 == 0) {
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
				if (subState2 == 0 && screenState != 1) {
					drawProgressBar(48, 150, 80, 9, 35);
				} else {
					// The bar's fill argument follows subState2, so it grows as the loading steps
					// advance.
					drawProgressBar(48, 150, 80, subState2, 35);
				}
				break;
			case 2:
				drawSetup();
				break;
			case 3:
				// Screen 3 only prepares the match and moves straight to screen 4 within the same
				// frame.
				setupMatch();
				enterScreen(4);
				break;
			case 4:
				if (cheatEnabled) {
					updateDebugMenu();
					if (debugMenuOpen) {
						break;
					}
				}

				// The menu key is checked against mask 8192 in mode 6 and mask 4096 otherwise, and
				// it is ignored while the HUD is hidden, in phases 101 to 103, and at sub-phase 0
				// of phases 1 and 9.
				if ((gameMode == 6 ? isKeyTapped(8192) : isKeyTapped(4096))
						&& !hideHud && Match.phase != 101 && Match.phase != 102
						&& Match.phase != 103 && (Match.phase != 1 || Match.subPhase != 0)
						&& (Match.phase != 9 || Match.subPhase != 0)) {
					if (gameMode == 6) {
						Match.stageStarted = false;
						// In mode 6, a menuOffset below 2 drops to mode 0 and re-runs match setup
						// through screen 3; otherwise a season starts and animDelay becomes 120.
						if (menuOffset < 2) {
							gameMode = 0;
							enterScreen(3);
						} else {
							startSeason();
							animDelay = 120;
						}
					} else {
						enterScreen(2);
						setScreen(3);
						paused3 = true;
						// Stopping the track may throw; the error is ignored so that leaving the
						// match still completes.
						if (autoPlay) {
							try {
								stopTrack();
							} catch (Exception e) {
							}
						}
					}
				}

				// In mode 6 the next stage begins by itself in phases 0 and 1, and in phase 2 at
				// sub-phase 3.
				if (!Match.stageStarted
						&& gameMode == 6
						&& (Match.phase == 0 || Match.phase == 2 && Match.subPhase == 3
								|| Match.phase == 1) && screenState == 4) {
					Match.advanceStage();
				}

				// While a stage is shown, the match clock and camera are not advanced; only the
				// frame is drawn. A key 256 tap dismisses the stage, but only once clockTicks has
				// passed stageStartTime, so the tap that opened it cannot close it.
				if (Match.stageStarted) {
					if (clockTicks > Match.stageStartTime && isKeyTapped(256)) {
						Match.stageStarted = false;
					}

					sortCarsByDepth();
					renderScene2();

					renderFrame();

					updateCameraOffsets();
				} else {
					paintStartMs = System.currentTimeMillis();

					updateGameClock();

					renderScene();
					// renderScene may switch screens; if it did, the rest of the match frame is
					// skipped.
					if (screenState != 4) {
						break;
					}

					updateCamera(false);
					paintStartMs = System.currentTimeMillis() - paintStartMs;

					sortCarsByDepth();

					logicMs = System.currentTimeMillis();
					if ((graphics3D != null) && (pitchGroup != null)) {
						renderScene2();
					}

					logicMs = System.currentTimeMillis() - logicMs;
					overlayMs = System.currentTimeMillis();

					// paused is held true only for the duration of renderFrame.
					paused = true;

					renderFrame();

					paused = false;
					overlayMs = System.currentTimeMillis() - overlayMs;

					drawScreen();

					// The sentinelA overlay is drawn in phases 0 to 2, after sub-phase 3, or once
					// phaseTicks reaches 10010; the sentinelB overlay is also left out in phases
					// 14 to 16.
					if (Match.phase == 0 || Match.phase == 1 || Match.phase == 2
							|| Match.subPhase > 3 || Match.phaseTicks >= 10010) {
						Overlay.sentinelA.draw(gfx, 0, 0, Players.selectedUnit);
						if (Match.phase != 14 && Match.phase !=
								15 && Match.phase != 16) {
							Overlay.sentinelB.draw(gfx, 0, 0,
									Match.targetUnit);
						}
					}

					if (hideHud) {
						// In the tutorial, a key 8192 tap jumps to stage 54 and ends the tutorial,
						// so the next line advances the stage at once.
						if (isKeyTapped(8192)) {
							Match.stageIndex = 54;
							Match.tutorialActive = false;
						}

						if (!Match.tutorialActive) {
							Match.advanceStage();
						}

						if (Match.tutorialActive) {
							if (clockTicks > Match.stageStartTime && isKeyTapped(256)) {
								Match.tutorialActive = false;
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
				if (autoPlay) {
					drawHint();
				}

				// With autoPlay set, the prompt and its key stay hidden until subState2 reaches
				// 43.
				if (!autoPlay || subState2 >= 43) {
					// Blinking prompt
					if (subState2 % 10 < 5) {
						drawText(gfx, texts[227], 88, 191, 1,
								1, 0);
					}

					// Leaving the intro releases introImage, since it is drawn only on this
					// screen.
					if (isKeyTapped(256)) {
						enterScreen(2);
						setScreen(animDelay);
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
				drawTextBox(texts[151], 88, 94, 15, 1, 1);
				drawPlayerGrid(28, 138, 120, 2, 20, 80, false);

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
					// The first option turns autoPlay on, which screen 8 then uses to add its hint
					// and delay its prompt.
					autoPlay = selectedIndex == 0;
					enterScreen(8);
					playTrack(19);
					autoTrack = false;
				}
			}

			subState2++;
			// Collect garbage once heap usage grows too large
			frameTime = Runtime.getRuntime().totalMemory();
			elapsedTime = Runtime.getRuntime().freeMemory();
			// Used heap is total minus free bytes; above 2,300,000 bytes a collection is forced
			// and both readings are refreshed.
			if (frameTime - elapsedTime > 2300000L) {
				System.gc();
				frameTime = Runtime.getRuntime().totalMemory();
				elapsedTime = Runtime.getRuntime().freeMemory();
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
				graphics.drawImage(bufferImage, x + col * 16, y + row
						* 12, 0);
			}
		}

	}

	private static void loadInitialAssets() {
		try {
			// Only odd steps log memory, since only they do loading work.
			if ((subState2 & 1) != 0) {
				logMemory(subState2 + " begin: ");
			}

			switch (subState2) {
			case 1:
				clearBuffers();
				// 192 pixels fill one 16x12 tile with a single colour, and alpha processing is
				// turned on for it.
				int[] pixels = new int[192];

				for (int i = 0; i < 192; i++) {
					pixels[i] = -872415232;
				}

				bufferImage = Image
						.createRGBImage(pixels, 16, 12, true);
				break;
			case 3:
				loadData();
				break;
			case 5:
				// The resource is read into a fixed 1113-byte array, and sections 0, 2 and 5 are
				// parsed from it before dataBuffer is released.
				byte[] data = new byte[1113];
				readResource(dataPath, data);
				parseSection(data, 0);
				parseSection(data, 2);
				parseSection(data, 5);
				dataBuffer = null;
				break;
			case 7:
				accessGameRecord(false);
				resetCellStats();
				accessSettingsRecord(false);
				break;
			case 9:
				// The last initial step loads the intro image and then hands over to screen 7 for
				// loadGameAssets.
				introImage = Image.createImage(texts[252]);
				initParticles();
				enterScreen(7);
				break;
			default:
				// Even steps collect garbage and pause 20 ms, so each frame does at most one unit
				// of loading.
				System.gc();
				Thread.sleep(20L);
			}

			if ((subState2 & 1) != 0) {
				logMemory(subState2 + " end: ");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs on screen 7; each odd subState2 from 1 to 25 loads one group of assets, and the others
	 * collect garbage and pause as in loadInitialAssets.
	 */
	private static void loadGameAssets() {
		try {
			if ((subState2 & 1) != 0) {
				logMemory(subState2 + " begin: ");
			}

			switch (subState2) {
			case 1:
				loadStadium();
				loadBackground();
				break;
			case 3:
				loadBackdrop();
				loadFlag();
				initScene();
				background2 = Image
						.createImage("/menu_bg.png");
				cupImage = Image.createImage("/cup.png");

				for (int i = 0; i < 4; i++) {
					try {
						flagImages[i] = Image
								.createImage("/" + i + ".png");
					} catch (Exception e) {
						// A missing flag image leaves its slot null rather than stopping the step.
						flagImages[i] = null;
					}
				}
				break;
			case 5:
				loadDatabase();
				break;
			case 7:
				Image.createImage(texts[254]);
				break;
			case 9:
				// intTable must exist before any loadFrameImage call below; it is released again
				// at step 21.
				ringBuffer = new int[7361];
				intTable = new int[8211];
				grid = new int[4][256];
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

				numberImage = loadFrameImage(texts[241], 0);
				smallDigitImage = Image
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
				boardImage = Image.createImage("/indicate.png");
				break;
			case 15:
				background3 = loadFrameImage(texts[248], 0);
				iconImageB = loadFrameImage(texts[249], 0);
				buttonImage = loadFrameImage(texts[239], 0);
				break;
			case 17:
				iconImage = loadFrameImage(texts[245], 0);
				panelImage = loadFrameImage(texts[247], 0);
				break;
			case 19:
				loadFrameImage(texts[250], 0);
				// Only the reference is dropped here; loadFrameImage allocates a new palette table
				// on every call outside screen 5.
				grid = (int[][]) null;
				if (bgImage == null) {
					bgImage = Image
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
				backgroundImage = Image.createImage(64, 7);
				backBuffer = backgroundImage.getGraphics();
				cursorImage = null;
				// The cursor image is loaded only while hintShown is false, and this is the last
				// loadFrameImage call before intTable is released.
				if (!hintShown) {
					cursorImage = loadFrameImage(texts[246], 0);
				}
				intTable = null;
				break;
			case 23:
				startMatch();
				break;
			case 25:
				// compactLayout is true only on the first pass: that pass goes to the screen 9
				// menu and drops the logo, and later passes return to screen 2 with animDelay.
				if (compactLayout) {
					drawProgress();
					enterScreen(9);
					compactLayout = false;
					logoImage = null;
				} else {
					enterScreen(2);
					setScreen(animDelay);
				}
				break;
			default:
				System.gc();
				Thread.sleep(20L);
			}

			if ((subState2 & 1) != 0) {
				logMemory(subState2 + " end: ");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs on screen 5 as a fixed wait: step 1 clears paused3, odd steps up to 21 do nothing, even
	 * steps sleep 20 ms, and step 23 returns to screen 2.
	 */
	private static void waitStep() {
		try {
			if ((subState2 & 1) != 0) {
				logMemory(subState2 + " begin: ");
			}

			switch (subState2) {
			case 1:
				paused3 = false;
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
				enterScreen(2);
				setScreen(animDelay);
				break;
			default:
				Thread.sleep(20L);
			}

			if ((subState2 & 1) != 0) {
				logMemory(subState2 + " end: ");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs on screen 6 while drawLineup shows the lineup: step 1 builds the digit images and stops
	 * music, step 7 picks the background, step 43 starts the match, and unlisted steps sleep 20
	 * ms.
	 */
	private static void runMenuStep() {
		try {
			if ((subState2 & 1) != 0) {
				logMemory(subState2 + " begin: ");
			}

			switch (subState2) {
			case 1:
				buildDigitImages();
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
				int roll;
				// A roll below 60 picks backdropGroup and anything else picks effectGroup.
				if ((roll = randomRange(0, 100)) < 60) {
					currentBgGroup = backdropGroup;
				} else {
					currentBgGroup = effectGroup;
				}
				break;
			case 43:
				// Clearing debugMode and paused2 stops refreshScreen's background rendering before
				// the match is set up.
				debugMode = false;
				paused2 = false;
				// Each side's walkSpeed is saved as its team index and passed back into delayMove
				// before screen 3 sets up the match.
				homeTeamIndex = Match.leftSide.walkSpeed;
				awayTeamIndex = Match.rightSide.walkSpeed;
				Match.leftSide.delayMove(homeTeamIndex);
				Match.rightSide.delayMove(awayTeamIndex);
				enterScreen(3);
				// With no bonus and menuOffset below 2, the match runs in mode 6, which
				// auto-advances stages in screen 4.
				if (bonusCount == 0 && menuOffset < 2) {
					gameMode = 6;
				}
				break;
			default:
				Thread.sleep(20L);
				break;
			}

			if ((subState2 & 1) != 0) {
				logMemory(subState2 + " end: ");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static final void startMatch() {
		// Has an effect only while debugMode is set: it marks the background match as running in
		// mode 3 and sets it up, so refreshScreen starts drawing it.
		if (debugMode) {
			paused2 = true;
			gameMode = 3;
			setupMatch();
		}

	}

	public static final void refreshScreen() {
		try {
			if (debugMode && paused2) {
				renderScene();
				updateCamera(false);
				sortCarsByDepth();
				paused = true;
				// The frame is not drawn on screens 3 and 9, or on screen 2 at levels 111 and 122;
				// the scene and camera still advance there.
				if ((screenState != 2 || level != 111 && level != 122)
						&& screenState != 3 && screenState != 9) {
					renderFrame();
				}

				paused = false;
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
		// On screen 5 the existing grid is refilled in place, so it must already have enough rows
		// and columns.
		if (screenState != 5) {
			grid = new int[paletteCount][];
		}

		for (int p = 0; p < paletteCount; p++) {
			if (screenState != 5) {
				grid[p] = new int[colorCount];
			}

			for (int c = 0; c < colorCount; c++) {
				int color;
				// Colors without alpha become fully transparent
				if (((color = stream.readInt()) & -16777216) == 0) {
					color = 0;
				}

				grid[p][c] = color;
			}
		}

		int pos = 0;
		int total = width * height;
		// Runs are expanded into intTable until width * height pixels are written; the product
		// must not exceed intTable's length.
		while (pos < total) {
			// Low bits hold the color index, high bits the run length minus one
			int code = stream.readUnsignedByte() & 255;
			// With indexBits 5, code 71 gives a run of (71 >> 5) + 1 = 3 pixels of palette colour
			// 71 & 31 = 7.
			int runLength = (code >> indexBits) + 1;
			int color = grid[palette][code & indexMask];
			int end = pos + runLength;
			while (pos < end) {
				intTable[pos++] = color;
			}
		}

		if (screenState != 5) {
			// The palette table is dropped after each decode outside screen 5; on screen 5 it is
			// kept.
			grid = (int[][]) null;
		}

		// The pixels are taken from intTable with alpha, so the next decode can reuse the buffer.
		return Image.createRGBImage(intTable, width, height, true);
	}
}
