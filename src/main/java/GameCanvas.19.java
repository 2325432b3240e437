/*
 * Runs the tournament side of a football game on a Nokia full-screen canvas, covering cup and
 * league competitions. Cup play builds three group rounds of fixed pairings inside groups of four,
 * then knockout rounds read from cellPartners. League play first fills a round-robin round table,
 * then builds each round's fixtures from it, scores results three-one-zero and ranks the table.
 * All of this state lives in static fields, and the pack and unpack methods copy it to and from
 * RecordStore records. The class also tracks a key sequence that unlocks a cheat menu, and reacts
 * when the canvas is hidden or shown again.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable
{
	public static int frameCount;
	public static int screenState = 1;

	public static int subState2 = 0;

	private static Graphics graphics;
	// Stored as the third byte of the settings record.
	private static boolean hintShown = false;
	public static boolean debugMode = true;
	private static String dataPath = "/array.bin";
	public static int stage;
	private static Image background2;
	private static Image boardImage;
	private static Image buttonImage;
	private static Image[] images = new Image[16];
	static Graphics backBuffer;
	private static int tick;
	private static int selectedIndex;
	// Index into durationMinutes.
	private static int timeIndex = 1;
	// [0] = the player's team, [1] = its current opponent.
	private static int[] digitCodes = new int[2];
	private static String playerName;
	private static boolean compactLayout = true;
	private static boolean loadingDone = false;
	static byte[][][] mapData = (byte[][][])null;
	public static boolean paused3 = false;
	private static boolean canvasReady = false;
	public static int currentScreen;

	private static Camera camera = null;

	public static int pendingPhase;
	public static int boardTop = 80;
	public static int boardBottom = 238;
	public static int cursorX;
	public static int animTick;
	public static int drawY;
	private static int hideTicks = 0;
	public static int gameMode;
	public static int flagC = 0;

	public static int flagD = 0;

	public static int awayLineColor = 0;

	public static int barX = 0;
	public static int extraFlag = 0;
	public static int panelHeight = 365;
	public static int formCount = 0;
	public static int teamCount = 10;
	public static int TAB_NONE = 0;
	public static int TAB_HELP = 1;
	public static int TAB_TIME = 2;
	public static int TAB_TARGET = 3;
	public static int difficulty = 0;
	private static final byte[] durationMinutes = { 3, 5, 7, 10, 20 };
	/**
	 * Starts as durationMinutes[1] (5) × 60 × 1000 = 300000, matching the default timeIndex of 1;
	 * unpackTournamentSave recomputes it the same way.
	 */
	private static int timeLimitMs = 300000;
	// Per-team table row: [1] points, [5..6] read as a short sort key.
	private static byte[][] cellStats = new byte[32][7];
	/**
	 * Consecutive byte pairs are knockout ties; with groupOffsets the first knockout round reads
	 * entries 0 to 15 (eight ties), then 16 to 23, 24 to 27 and 28 to 29. resetCupStats sets every
	 * entry to -1.
	 */
	private static byte[] cellPartners = new byte[32];
	// Start offsets into cellPartners for each knockout round.
	private static final byte[] groupOffsets = { 0, 16, 24, 28, 30 };
	/**
	 * Maps a draw slot to a team id taken from keyC; fixtures, digitCodes and standings all work
	 * on slot numbers, and team ids are looked up through this array.
	 */
	private static byte[] cellOrder = new byte[32];
	/**
	 * Pool of team ids filled by selectTeams: 0 to 31 for variant 0, 32 to 47 for variant 1,
	 * otherwise 0 to 47.
	 */
	private static byte[] keyC = new byte[3 * 16];
	// Current round.
	private static int phase2 = 0;
	private static int focusIndex = 0;
	// Fixtures of the current round, four bytes per pairing.
	private static byte[] keyD = new byte[32 * 2];
	/**
	 * Number of pairings written into keyD by buildCupFixtures.
	 */
	private static int historyCount = 0;
	private static byte baseScore = 0;
	private static boolean cupDone = false;
	private static int slotCount = 0;
	// 1 = cup save layout, 2 = league save layout with schedule.
	private static int fontMode = 0;
	private static int variant = 0;
	static RecordStore recordStore = null;
	private static byte[] keyE;
	// League schedule: round number for each pairing.
	private static byte[][] keyRowsB;
	private static byte[] keyF;
	/**
	 * Zero-based table position of the player's slot, set by sortStandings.
	 */
	private static int leagueStage = 0;
	private static int historyCount2 = 0;
	public static int bonusCount = 0;
	/**
	 * Save layout: bytes 0 to 143 history records, 144 the entry count, 145 to 264 ten history
	 * entries at a 12-byte stride, 265 bonusCount, 266 the hint flag.
	 */
	private static byte[] gameSaveBuffer = new byte[3 * 89];
	private static byte[] historyRecords = new byte[3 * 89];
	/**
	 * Byte 0 packs mode, variant and difficulty, byte 1 is the team id, bytes 2 to 11 hold up to
	 * ten name characters.
	 */
	private static byte[][] historyEntries = new byte[10][12];
	public static byte[] settingsBuffer = new byte[3];
	private static int cheatStep;
	private static boolean cheatEnabled;
	private static boolean cheatMenuOpen;
	private static boolean inBackground = false;

	/**
	 * Every keyD byte is first set to -1 so that unused pairing slots hold no team. Group rounds
	 * add two pairings per group of four, and knockout rounds add 2^(6 - phase2) ties. Either way,
	 * digitCodes[1] is set to whoever meets digitCodes[0].
	 */
	private static void buildCupFixtures() {
		historyCount = 0;
		for (int i = 0; i < 64; i++) {
			keyD[i] = -1;
		}
		if (phase2 < 3) {
			// Group rounds: fixed pairings inside each group of four.
			for (int i = 0; i < slotCount >> 2; i++) {
				// For a group based at b, phase2 0 pairs (b,b+1) and (b+2,b+3), phase2 1 pairs
				// (b,b+2) and (b+1,b+3), and phase2 2 pairs (b,b+3) and (b+1,b+2), so the three
				// rounds cover all six matches.
				keyD[historyCount * 4] = (byte) (i * 4);
				keyD[historyCount * 4 + 1] = (byte) (i * 4 + phase2 + 1);
				historyCount++;
				keyD[historyCount * 4] = (byte) (i * 4 + (4 - phase2) / 2);
				keyD[historyCount * 4 + 1] = (byte) (i * 4 + 3 - phase2 / 2);
				historyCount++;
			}
			// Two pairings per group means slotCount>>1 pairings to scan; the method returns as
			// soon as the player's slot is found on either side.
			for (int i = 0; i < slotCount >> 1; i++) {
				if (keyD[i << 2] == digitCodes[0]) {
					digitCodes[1] = keyD[(i << 2) + 1];
					return;
				}
				if (keyD[(i << 2) + 1] == digitCodes[0]) {
					digitCodes[1] = keyD[i << 2];
					return;
				}
			}
		} else if (phase2 < 7) {
			// Knockout rounds: pairings come from cellPartners.
			for (int i = 0; i < intPow(2, 6 - phase2); i++) {
				// Example: phase2 4 gives 2^(6-4) = 4 ties read from cellPartners[16..23], the
				// second entry of groupOffsets.
				keyD[historyCount * 4] = cellPartners[groupOffsets[phase2 - 3] + i * 2];
				keyD[historyCount * 4 + 1] = cellPartners[groupOffsets[phase2 - 3] + i * 2 + 1];
				if (keyD[historyCount * 4] == digitCodes[0]) {
					digitCodes[1] = keyD[historyCount * 4 + 1];
				} else if (keyD[historyCount * 4 + 1] == digitCodes[0]) {
					digitCodes[1] = keyD[historyCount * 4];
				}
				historyCount++;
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
		phase2 = 0;
		for (int i = 0; i < cellStats.length; i++) {
			for (int j = 0; j < 7; j++) {
				cellStats[i][j] = 0;
			}
			cellPartners[i] = -1;
		}
	}

	/**
	 * Picks count team ids from the first poolSize entries of keyC into cellOrder, either in order
	 * or at random without repeats, then hands over to applyTeamSelection. In shuffle mode count
	 * must not exceed poolSize, or the probe loop never finds a free id.
	 */
	private static void selectTeams(boolean shuffle, int count, int poolSize) {
		if (variant == 0) {
			for (int i = 0; i < 32; i++) {
				keyC[i] = (byte) i;
			}
		} else if (variant == 1) {
			for (int i = 0; i < 16; i++) {
				keyC[i] = (byte) (i + 32);
			}
		} else {
			for (int i = 0; i < 48; i++) {
				keyC[i] = (byte) i;
			}
		}
		if (!shuffle) {
			for (int i = 0; i < count; i++) {
				cellOrder[i] = keyC[i];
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
						if (cellOrder[j] == keyC[pick]) {
							taken = true;
							break;
						}
					}
					if (!taken) {
						cellOrder[picked] = keyC[pick];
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
		applyTeamSelection();
	}

	/**
	 * Layout: 0 round, 1 player slot, 2 slotCount, 3 to 226 the 32 seven-byte stat rows, 227
	 * partners, 259 fixtures, 323 time index, 324 difficulty, 325 cellOrder, 357 cup flag, 358
	 * baseScore, 359 to 368 the name, and from 369 the league schedule. keyE must already be
	 * allocated, and it is by syncTournament.
	 */
	private static void packTournamentSave() {
		keyE[0] = (byte) phase2;
		keyE[1] = (byte) focusIndex;
		keyE[2] = (byte) slotCount;
		for (int i = 0; i < 32; i++) {
			System.arraycopy(cellStats[i], 0, keyE, 3 + i * 7, 7);
		}
		System.arraycopy(cellPartners, 0, keyE, 227, 32);
		System.arraycopy(keyD, 0, keyE, 259, 64);
		keyE[323] = (byte) timeIndex;
		keyE[324] = (byte) difficulty;
		for (int i = 0; i < 32; i++) {
			keyE[325 + i] = cellOrder[i];
		}
		if (cupDone) {
			keyE[357] = 1;
		} else {
			keyE[357] = 0;
		}
		keyE[358] = baseScore;
		for (int i = 0; i < 10; i++) {
			keyE[359 + i] = 0;
		}
		// The name gets only ten bytes before the schedule area, and each char is narrowed to its
		// low eight bits.
		if (playerName != null) {
			for (int i = 0; i < playerName.length(); i++) {
				keyE[359 + i] = (byte) playerName.charAt(i);
			}
		}
		if (fontMode == 2) {
			for (int i = 0; i < slotCount; i++) {
				// Rows are stored back to back, slotCount bytes each; 1393 - 369 = 1024 = 32 × 32
				// leaves room for a 32-slot schedule.
				System.arraycopy(keyRowsB[i], 0, keyE, 369 + i * slotCount, slotCount);
			}
		}
	}

	/**
	 * fontMode must already be set, because it decides whether a schedule follows byte 369; the
	 * player's slot is restored into both focusIndex and digitCodes[0].
	 */
	private static void unpackTournamentSave() {
		phase2 = keyE[0];
		digitCodes[0] = focusIndex = keyE[1];
		slotCount = keyE[2];
		for (int i = 0; i < 32; i++) {
			System.arraycopy(keyE, 3 + i * 7, cellStats[i], 0, 7);
		}
		System.arraycopy(keyE, 227, cellPartners, 0, 32);
		System.arraycopy(keyE, 259, keyD, 0, 64);
		timeIndex = keyE[323];
		timeLimitMs = durationMinutes[timeIndex] * 60 * 1000;
		difficulty = keyE[324];
		for (int i = 0; i < 32; i++) {
			cellOrder[i] = keyE[325 + i];
		}
		cupDone = keyE[357] == 1;
		baseScore = keyE[358];
		playerName = "";
		// Stops at the first zero byte, which packTournamentSave writes after a name shorter than
		// ten characters.
		for (int i = 0; i < 10 && (char) keyE[359 + i] != '\0'; i++) {
			playerName = new StringBuffer().append(playerName).append((char) keyE[359 + i]).toString();
		}
		if (fontMode == 2) {
			// The schedule arrays are reallocated for the slotCount just read before the rows are
			// copied into them.
			allocLeagueTables();
			for (int i = 0; i < slotCount; i++) {
				System.arraycopy(keyE, 369 + i * slotCount, keyRowsB[i], 0, slotCount);
			}
		}
	}

	/**
	 * Sizes keyE by mode: 369 bytes without a schedule for fontMode 1, otherwise 1393. A write
	 * overwrites record 1. A read loads record 1 when the store has any records; otherwise it
	 * saves the current state as the first record. Exceptions are printed and swallowed.
	 */
	private static void syncTournament(boolean write, String storeName) {
		try {
			if (fontMode == 1) {
				keyE = new byte[369];
			} else {
				keyE = new byte[1393];
			}
			if (write) {
				recordStore = RecordStore.openRecordStore(storeName, true);
				packTournamentSave();
				recordStore.setRecord(1, keyE, 0, keyE.length);
			} else {
				recordStore = RecordStore.openRecordStore(storeName, true);
				if (recordStore.getNumRecords() > 0) {
					recordStore.getRecord(1, keyE, 0);
					unpackTournamentSave();
				} else {
					packTournamentSave();
					recordStore.addRecord(keyE, 0, keyE.length);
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
		keyRowsB = new byte[slotCount][slotCount];
		keyF = new byte[slotCount];
	}

	/**
	 * Clears only the first slotCount rows; partner entries are left untouched.
	 */
	private static void resetLeagueStats() {
		phase2 = 0;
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
				keyRowsB[i][j] = 0;
			}
		}
		for (byte row = 1; row < slotCount; row++) {
			keyRowsB[0][row] = row;
		}
		for (byte row = 1; row < slotCount - 1; row++) {
			for (int col = row + 1; col < slotCount; col++) {
				byte round = (byte) (keyRowsB[row - 1][col] + 1);
				boolean placed = false;
				while (!placed) {
					if (round > slotCount - 1) {
						round -= slotCount - 1;
					}
					boolean taken = false;
					for (int k = 0; k < row; k++) {
						if (keyRowsB[k][row] == round) {
							taken = true;
							round++;
							break;
						}
					}
					if (!taken) {
						placed = true;
					}
				}
				keyRowsB[row][col] = round;
			}
		}
	}

	/**
	 * Collects every schedule cell equal to phase2, with the lower slot at home, and then loads
	 * the opponent's team through cellOrder.
	 */
	private static void buildLeagueFixtures() {
		for (int i = 0; i < slotCount * 2; i++) {
			keyD[i] = -1;
		}
		int pairing = 0;
		for (byte home = 0; home < slotCount; home++) {
			for (byte away = 0; away < slotCount; away++) {
				if (keyRowsB[home][away] == phase2) {
					keyD[4 * pairing] = home;
					keyD[4 * pairing + 1] = away;
					if (keyD[pairing * 4] == digitCodes[0]) {
						digitCodes[1] = keyD[pairing * 4 + 1];
					} else if (keyD[pairing * 4 + 1] == digitCodes[0]) {
						digitCodes[1] = keyD[pairing * 4];
					}
					pairing++;
				}
			}
		}
		loadPlayer(1, cellOrder[digitCodes[1]], 0);
	}

	/**
	 * matchResult 3 means a home win and 2 a draw; any other value gives the away side three
	 * points. For results 3, 2 and 1, the home row gains in column 2, 3 or 4 and the away row in
	 * column 4, 3 or 2, so these columns count wins, draws and losses.
	 */
	private static void applyRoundResults() {
		historyCount = 0;
		for (int i = 0; i < slotCount; i++) {
			for (int j = 0; j < slotCount; j++) {
				if (keyRowsB[i][j] == phase2) {
					byte result = matchResult(i, j);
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
		historyCount = historyCount;
	}

	// Orders keyF by points, then by the secondary key; records the player's place.
	private static void sortStandings() {
		// Works on copies so that cellStats keeps its slot order; only keyF ends up permuted.
		byte[] points = new byte[slotCount];
		short[] tieBreak = new short[slotCount];
		for (int i = 0; i < slotCount; i++) {
			keyF[i] = (byte) i;
			points[i] = cellStats[i][1];
			tieBreak[i] = readBigEndianShort(cellStats[i], 5);
		}
		for (int i = 0; i < slotCount; i++) {
			for (int j = i + 1; j < slotCount; j++) {
				// Exchange sort, descending. Example: two slots on 7 points with tie-break keys 3
				// and 5 end with the key-5 slot ahead.
				if (points[i] < points[j] || points[i] == points[j] && tieBreak[i] < tieBreak[j]) {
					short swapPoints = (short) points[i];
					points[i] = points[j];
					points[j] = (byte) swapPoints;
					short swapTeam = (short) keyF[i];
					keyF[i] = keyF[j];
					keyF[j] = (byte) swapTeam;
					short swapTieBreak = tieBreak[i];
					tieBreak[i] = tieBreak[j];
					tieBreak[j] = swapTieBreak;
				}
			}
		}
		for (int i = 0; i < slotCount; i++) {
			if (keyF[i] == digitCodes[0]) {
				leagueStage = i;
			}
		}
	}

	/**
	 * Each entry copies only bytes 0 to 10 at a 12-byte stride; byte 266 is written here, but
	 * hintShown is restored from the settings record instead.
	 */
	private static void packGameSave() {
		for (int i = 0; i < 144; i++) {
			gameSaveBuffer[i] = historyRecords[i];
		}
		gameSaveBuffer[144] = (byte) historyCount2;
		for (int i = 0; i < 10; i++) {
			System.arraycopy(historyEntries[i], 0, gameSaveBuffer, 145 + i * 12, 11);
		}
		gameSaveBuffer[265] = (byte) bonusCount;
		gameSaveBuffer[266] = (byte) (hintShown ? 1 : 0);
	}

	private static void unpackGameSave() {
		for (int i = 0; i < 144; i++) {
			historyRecords[i] = gameSaveBuffer[i];
		}
		historyCount2 = gameSaveBuffer[144];
		for (int i = 0; i < 10; i++) {
			System.arraycopy(gameSaveBuffer, 145 + i * 12, historyEntries[i], 0, 11);
		}
		bonusCount = gameSaveBuffer[265];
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
				settingsBuffer[0] = (byte) difficulty;
				settingsBuffer[1] = (byte) timeIndex;
				settingsBuffer[2] = (byte) (hintShown ? 1 : 0);
				recordStore.setRecord(2, settingsBuffer, 0, settingsBuffer.length);
			} else {
				recordStore = RecordStore.openRecordStore("game_sav", true);
				// With fewer than two records, record 1 is created first when missing, so that
				// addRecord gives the settings the id 2 that later reads and writes use.
				if (recordStore.getNumRecords() > 1) {
					recordStore.getRecord(2, settingsBuffer, 0);
					difficulty = settingsBuffer[0];
					timeIndex = settingsBuffer[1];
					hintShown = (settingsBuffer[2] & 1) != 0;
				} else {
					if (recordStore.getNumRecords() == 0) {
						packGameSave();
						recordStore.addRecord(gameSaveBuffer, 0, gameSaveBuffer.length);
					}
					settingsBuffer[0] = (byte) difficulty;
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
		if (historyCount2 < 10) {
			historyEntries[historyCount2][0] = (byte) ((fontMode - 1) * 3 + variant + (difficulty << 4));
			historyEntries[historyCount2][1] = cellOrder[digitCodes[0]];
			for (int i = 0; i < 10; i++) {
				historyEntries[historyCount2][2 + i] = 0;
			}
			for (int i = 0; i < playerName.length(); i++) {
				historyEntries[historyCount2][2 + i] = (byte) playerName.charAt(i);
			}
			historyCount2++;
		} else {
			// Shifts entries 1 to 9 down one place so that slot 9 can take the new entry.
			for (int i = 1; i < 10; i++) {
				System.arraycopy(historyEntries[i], 0, historyEntries[i - 1], 0, 12);
			}
			historyEntries[9][0] = (byte) ((fontMode - 1) * 3 + variant + (difficulty << 4));
			historyEntries[9][1] = cellOrder[digitCodes[0]];
			for (int i = 0; i < 10; i++) {
				historyEntries[9][2 + i] = 0;
			}
			for (int i = 0; i < playerName.length(); i++) {
				historyEntries[9][2 + i] = (byte) playerName.charAt(i);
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
		// Only available while Match.mode is 0 and gameMode is not 2; key 2048 toggles the menu,
		// which covers the whole screen.
		if (Match.mode != 0) {
			return;
		}
		if (gameMode == 2) {
			return;
		}
		if (isKeyTapped(2048)) {
			cheatMenuOpen = !cheatMenuOpen;
		}
		if (cheatMenuOpen) {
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
				currentScreen = 4;
				switchScreen();
				cheatMenuOpen = false;
				return;
			}
			if (isKeyTapped(1)) {
				// Each goal option starts the event, adds the goal, refreshes the score and shows
				// the goal banner before marking the event shown, then closes the menu.
				Match.startEvent(1, 1, 0, 0);
				Match.teams[0].goals++;
				refreshScore();
				showGoal(0);
				Match.eventState = 2;
				Match.eventShown = true;
				cheatMenuOpen = false;
				return;
			}
			if (isKeyTapped(2)) {
				Match.startEvent(1, 0, 0, 0);
				Match.teams[1].goals++;
				refreshScore();
				showGoal(1);
				Match.eventState = 2;
				Match.eventShown = true;
				cheatMenuOpen = false;
				return;
			}
			if (isKeyTapped(64)) {
				Match.streakerOn = true;
				cheatMenuOpen = false;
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
		hideTicks = 0;
		if (screenState == 4) {
			enterState(2);
			setScreen(3);
			paused3 = true;
		} else if (screenState == 2 && stage == 50) {
			rewindRing();
			setScreen(52);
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
			loadingDone = true;
		}
	}
}
