/*
 * Holds the static state of a Nokia full-screen game canvas and the loaders and rules that feed
 * it. loadDatabase reads /db.bin into dataBuffer2, and every later decoder relies on that buffer.
 * loadPlayer then decodes one 16-byte team record and calls loadCardNames to decode 20 seven-byte
 * card records, filling teamNames, cardNames, handBits and the 8-byte-per-unit saveData, and
 * building sprite states through Sprite.buildState. Sound clips and MIDI blobs come from /s.bin,
 * and playTrack and stopTrack keep currentTrack in step with whatever is playing. recordMove logs
 * goals, while advancePhase and resolvePair run the group and knockout tournament over cellStats,
 * cellPartners and keyD.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable 
{
	public static int frameCount;
	private static Graphics graphics;
	public static boolean debugMode = true;

	private static Image background2;
	private static Image boardImage;
	private static Image hudBuffer;
	private static Image backgroundImage;
	private static Image[] images = new Image[16];
	static Graphics  backBuffer;
	static Graphics  backGraphics;
	/**
	 * advancePhase compares only digitCodes[0] with each knockout winner when it sets cupDone.
	 */
	private static int[] digitCodes = new int[2];
	public static boolean dirty = false;

	private static boolean initialized = false;

	static byte[][][] byteTables = (byte[][][]) null;

	public static String[] labels = new String[2];

	public static int homeTeamIndex = 0;

	public static int awayTeamIndex = 0;

	public static short[][] shortTableA;

	public static int currentScreen;

	public static int clockHour;

	public static int angleMin;

	private static Camera camera = null;

	public static int boardLeft = 88;
	public static int boardTop = 80;
	public static int baseY = 30;
	public static int boardBottom = 238;

	static int pendingCount = 0;

	/**
	 * Holds one 5-byte record per goal, indexed by the combined score minus one: move, scorer
	 * index, side, clock value, then angleMin.
	 */
	private static byte[][] goalRecords = new byte[100][5];

	static byte[] dataBuffer2;

	private static String[] labels2 = new String[49];

	static String[] teamNames = new String[2];

	public static String[][] cardNames = new String[2][20];

	public static String[] positionNames = new String[11];

	/**
	 * Holds 20 units of 8 bytes per side, so side 1 starts at byte 160 and the array holds exactly
	 * 2 × 160 bytes.
	 */
	public static byte[] saveData = new byte[320];

	public static byte[][] handBits = new byte[2][4];

	private static byte[] pieceType = new byte[2];

	private static boolean soundEnabled = true;

	private static int currentTrack = 15;

	private static Sound[] tracks;

	private static Player midiPlayer;

	private static byte[][] midiData;

	public static int difficulty = 0;

	/**
	 * Holds 7 bytes per tournament cell. Byte 0 is the strength copied from the database and byte
	 * 1 is points. Bytes 2, 3 and 4 count wins, draws and losses. Bytes 5 and 6 hold the goal
	 * difference as a big-endian short.
	 */
	private static byte[][] cellStats = new byte[32][7];

	/**
	 * Holds the knockout bracket, one byte per cell index. Each round's entries start at its
	 * groupOffsets value, and each round has half as many entries as the one before.
	 */
	private static byte[] cellPartners = new byte[32];

	// start offsets of each knockout round inside cellPartners
	private static final byte[] groupOffsets = {0, 16, 24, 28, 30};

	private static byte[] cellOrder = new byte[32];

	private static int phase2 = 0;

	private static int focusIndex = 0;

	/**
	 * Logs up to 16 results of the current phase as (cell A, cell B, goals A, goals B).
	 * advancePhase resets every byte to -1.
	 */
	private static byte[] keyD = new byte[64];

	private static int historyCount = 0;

	private static byte baseScore = 0;

	private static boolean cupDone = false;

	private static int slotCount = 0;

	private static int variant = 0;

	/**
	 * The index is the combined score minus one, so the goal must already be counted in both
	 * sides' scores. From the 101st goal on, nothing is stored.
	 */
	public static final void recordMove(int move)
	{
		Soldier unit;
		if(currentScreen == 99) {
			unit = Battle.focusUnit;
		} else {
			unit = Soldier.lastOpponent;
		}

		int idx;
		if((idx = (Battle.leftSide.score + Battle.rightSide.score) - 1) >= 100)
		{
			return;
		} else {
			goalRecords[idx][0] = (byte)move;
			goalRecords[idx][2] = (byte)unit.team.sideIndex;
			if(currentScreen == 3 || currentScreen == 4) {
				goalRecords[idx][3] = (byte)(clockHour + 90);
			} else {
				if(currentScreen == 99) {
					goalRecords[idx][3] = -1;
				} else {
					goalRecords[idx][3] = (byte)clockHour;
				}
			}

			goalRecords[idx][4] = (byte)angleMin;
			// For the home side, the code looks for the card whose name is the same String object
			// as the unit's position name; this is a reference comparison. If no card matches,
			// byte 1 keeps its old value.
			if(unit.team.sideIndex == 0)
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

			// Soldier.lastOpponent gains 5 bonus when move equals the scorer's side index and
			// loses 5 otherwise.
			if(move == unit.team.sideIndex) {
				Soldier.lastOpponent.bonus += 5;
			} else {
				Soldier.lastOpponent.bonus -= 5;
			}
		}
	}

	static final void loadDatabase()
	{
		// The buffer has a fixed size, and readResource fills it with a single read.
		dataBuffer2 = new byte[15155];
		readResource("/db.bin", dataBuffer2);
		loadLabels();
	}

	private static void loadLabels()
	{
		for(int i = 0; i < 49; i++)
		{
			// Team i's record starts at 49 + 16·i, and its bytes 3 to 5 become a 3-character
			// label. For example, team 2 gives bytes 84 to 86.
			labels2[i] = new String(dataBuffer2, 49 + 16 * i + 3, 3);
		}

	}

	private static void loadSlotIndices()
	{
		for(int i = 0; i < slotCount; i++)
		{
			// Each cell takes as its strength the database byte at the offset held in its
			// cellOrder entry.
			cellStats[i][0] = dataBuffer2[cellOrder[i]];
		}

	}

	static final void loadPlayer(int side, int team, int mode)
	{
		// Team record layout: bytes 0-1 are the name offset and byte 2 is the name length. Bytes 6
		// to 11 are sprite and colour bytes, and byte 12 is the side's team index. Bytes 13-14 are
		// the card offset, and byte 15 holds four packed 2-bit values.
		int position = 49 + 16 * team;
		short nameOffset = readBigEndianShort(dataBuffer2, position);
		position += 2;
		byte nameLength = dataBuffer2[position];
		position++;
		teamNames[side] = readString(nameOffset, nameLength);
		position += 3;
		byte paletteId = dataBuffer2[position];
		position++;
		byte maleBack = dataBuffer2[position];
		position++;
		byte maleFront = dataBuffer2[position];
		position++;
		byte femaleBack = dataBuffer2[position];
		position++;
		byte femaleFront = dataBuffer2[position];
		position++;
		byte colorIndex = dataBuffer2[position];
		position++;
		if(side == 0) {
			homeTeamIndex = dataBuffer2[position];
			Battle.leftSide.setTeam(homeTeamIndex);
		} else {
			awayTeamIndex = dataBuffer2[position];
			Battle.rightSide.setTeam(awayTeamIndex);
		}

		position++;
		// Team 48 uses the fixed states -1 and -2 in place of its palette byte.
		if(team == 48) {
			if(mode == 0) {
				pieceType[side] = -1;
				Sprite.buildState(side, -1, paletteId, maleBack, maleFront, 19, 19);
			} else {
				pieceType[side] = -2;
				Sprite.buildState(side, -2, femaleBack, femaleFront, colorIndex, 19, 19);
			}
		} else {
			if(mode == 0) {
				pieceType[side] = (byte)paletteId;
				Sprite.buildState(side, 19, paletteId, maleBack, maleFront, 19, 19);
			} else {
				pieceType[side] = (byte)femaleBack;
				Sprite.buildState(side, 19, femaleBack, femaleFront, colorIndex, 19, 19);
			}
		}

		short nameOffset1;
		nameOffset1 = readBigEndianShort(dataBuffer2, position);
		position += 2;
		// This call must come before the loop below, because the loop reads the saveData bytes 5
		// and 7 that loadCardNames writes.
		loadCardNames(side, nameOffset1);
		byte nameLength1;
		nameLength1 = dataBuffer2[position];
		// Each 2-bit field is inverted, from the top bits down. For example, 0xE4 (bits 11 10 01
		// 00) gives 0, 1, 2, 3.
		handBits[side][0] = (byte)(3 - (nameLength1 >> 6 & 3));
		handBits[side][1] = (byte)(3 - (nameLength1 >> 4 & 3));
		handBits[side][2] = (byte)(3 - (nameLength1 >> 2 & 3));
		handBits[side][3] = (byte)(3 - (nameLength1 & 3));
		byte duplicateCount = 0;
		// colour pairs already built for this side, so units sharing a pair share a sprite
		byte[][] pairs = new byte[22][2];
		for(int i = 0; i < 20; i++)
		{
			// For example, side 1 and unit 3 give 160 + 24 = 184.
			int saveBase = side * 160 + i * 8;
			if(team == 48)
			{
				saveData[saveBase + 5] = (byte)side;
				if(i < 11) {
					// Only units 0 to 10 have a Battle unit, so bench cards update saveData alone.
					Battle.sides[side].units[i].formation = saveData[saveBase + 5];
				}

			} else {
				// Hair comes from bits 6-7 plus 12, giving 12 to 15. Leg comes from bits 3-5 plus
				// 15, giving 15 to 22. A leg field of 4 (value 19) takes the hair colour.
				byte hairColor = (byte)((saveData[saveBase + 5] >> 6 & 3) + 12);
				byte legColor = (byte)((saveData[saveBase + 5] >> 3 & 7) + 15);
				if((legColor - 15) == 4) {
					legColor = hairColor;
				}

				if(i != 0 && saveData[saveBase + 7] != 0)
				{
					boolean found = false;
					byte paletteVariant;
					// The search starts at 1 because slot 0 is the state built for unit 0 in the
					// else branch below. That branch records no colour pair.
					for(paletteVariant = 1; paletteVariant < duplicateCount; paletteVariant++)
					{
						if(pairs[paletteVariant][0] == legColor && pairs[paletteVariant][1] == hairColor)
						{
							found = true;
							// Sprite state ids run from 6 + 22·side, so side 1, variant 2 gives
							// 30. Units with the same leg and hair colours share one id.
							saveData[saveBase + 5] = (byte)(6 + 22 * side + paletteVariant);
							if(i < 11) {
								Battle.sides[side].units[i].formation = saveData[saveBase + 5];
							}

							break;
						}

					}

					if(!found)
					{
						pairs[duplicateCount][0] = legColor;
						pairs[duplicateCount][1] = hairColor;
						if(mode == 0) {
							Sprite.buildState(6 + 22 * side + duplicateCount, 19, paletteId, maleBack, maleFront, hairColor, legColor);
						} else {
							Sprite.buildState(6 + 22 * side + duplicateCount, 19, femaleBack, femaleFront, colorIndex, hairColor, legColor);
						}

						saveData[saveBase + 5] = (byte)(6 + 22 * side + duplicateCount);
						if(i < 11) {
							Battle.sides[side].units[i].formation = saveData[saveBase + 5];
						}

						duplicateCount++;
					}

				} else {
					// Unit 0, and any card whose byte 7 is 0, gets a fresh state built with the
					// fixed values 6.
					Sprite.buildState(6 + 22 * side + duplicateCount, 6, 6, 6, 6, hairColor, legColor);
					saveData[saveBase + 5] = (byte)(6 + 22 * side + duplicateCount);
					Battle.sides[side].units[0].formation = saveData[saveBase + 5];
					duplicateCount++;
				}

			}

		}

	}

	static final void loadCardNames(int side, int team)
	{
		for(int i = 0; i < 20; i++)
		{
			int saveBase = side * 160 + i * 8;
			// Card records are 7 bytes long and start at 833 + 7·(offset − 1). For example, offset
			// 1 and card 2 read from 847.
			int position = 833 + 7 * ((team + i) - 1);
			short nameOffset = readBigEndianShort(dataBuffer2, position);
			position += 2;
			byte nameLength = dataBuffer2[position];
			position++;
			cardNames[side][i] = readString(nameOffset, nameLength);
			// Only the low two bits of record byte 3 are kept here.
			saveData[saveBase + 7] = (byte)(dataBuffer2[position] & 3);
			position++;
			short cardLevel = (short)dataBuffer2[position];
			// The four 2-bit fields of byte 4 are inverted from the lowest bits up, which is the
			// opposite order to handBits.
			saveData[saveBase + 0] = (byte)(3 - (cardLevel & 3));
			saveData[saveBase + 1] = (byte)(3 - (cardLevel >> 2 & 3));
			saveData[saveBase + 2] = (byte)(3 - (cardLevel >> 4 & 3));
			saveData[saveBase + 3] = (byte)(3 - (cardLevel >> 6 & 3));
			saveData[saveBase + 4] = (byte)randomRange(0, 4);
			position++;
			saveData[saveBase + 5] = dataBuffer2[position];
			++position;
			saveData[saveBase + 6] = dataBuffer2[position];
			// Byte 5 ends up holding record byte 3 in full, and loadPlayer later reads its top
			// bits as colours.
			saveData[saveBase + 5] = dataBuffer2[position - 3];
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

			// A single InputStream.read call may return fewer bytes than the buffer holds, and the
			// caller gets that count.
			int bytesRead = ((InputStream) (stream)).read(buffer);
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
			chars[i] = (char)(dataBuffer2[pos + 7693 + i] & 255);
		}

		String result;
		result = new String(chars);
		return result;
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

			tracks = new Sound[19];
			midiData = new byte[1][];
			for(int i = 0; i < count - 1; i++)
			{
				int size = layout[i + 1] - layout[i];
				if(i < 19)
				{
					byte[] buffer = new byte[size];
					readFully(input, buffer, 0, size);
					tracks[i] = new Sound(buffer, 5);
					// Clips 11 to 13 play at half the gain of the others.
					if(i == 11 || i == 12 || i == 13) {
						tracks[i].setGain(60);
					} else {
						tracks[i].setGain(120);
					}

				} else {
					// midiData has room for one blob, so the MIDI part holds only track 19.
					midiData[i - 19] = new byte[size];
					readFully(input, midiData[i - 19], 0, size);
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
			InputStream stream = new ByteArrayInputStream(midiData[trackId - 19]);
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
		if(!soundEnabled)  {
			return;
		}

		// In debug mode, any track other than 5, 6, 15 or 19 only draws a blue marker at (0, 100)
		// with anchor TOP|LEFT and plays nothing.
		if(debugMode && trackId != 5 && trackId != 6 && trackId != 19 && trackId != 15)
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
				if(tracks[currentTrack].getState() == 0) {
					return;
				}

			} else {
				if(midiPlayer.getState() == 400) {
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
				if(tracks[trackId] == null || currentTrack == trackId && tracks[currentTrack].getState() == 0) {
					return;
				}

				stopTrack();
				currentTrack = trackId;
				if(currentTrack == 0) {
					// Track 0 is played with a repeat count of 3, and every other clip once.
					tracks[currentTrack].play(3);
				} else {
					tracks[currentTrack].play(1);
				}

				Thread.sleep(50L);
				return;
			}

			// MIDI is not restarted while a started player belongs to the same track or to track
			// 19.
			if((currentTrack == trackId || currentTrack == 19) && midiPlayer != null && midiPlayer.getState() == 400) {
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
			tracks[currentTrack].stop();
			return;
		}

		if(midiPlayer == null)  {
			return;
		}

		// stop moves a started player back to PREFETCHED (300), so the second check then
		// deallocates it.
		if(midiPlayer.getState() == 400) {
			midiPlayer.stop();
		}

		if(midiPlayer.getState() == 300) {
			midiPlayer.deallocate();
		}

	}

	/**
	 * Difficulty 0 picks the easy value and 2 picks the hard value; any other value, including 1,
	 * picks the normal value.
	 */
	public static final int pickIntByDifficulty(int easyVal, int normalVal, int hardVal)
	{
		if(difficulty == 0) {
			return easyVal;
		}

		if(difficulty == 2) {
			return hardVal;
		} else {
			return normalVal;
		}

	}

	public static final boolean pickBoolByDifficulty(boolean easyVal, boolean normalVal, boolean hardVal)
	{
		if(difficulty == 0) {
			return easyVal;
		}

		if(difficulty == 2) {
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
			keyD[historyCount * 4] = (byte)indexA;
			keyD[historyCount * 4 + 1] = (byte)indexB;
			keyD[historyCount * 4 + 2] = (byte)Battle.leftSide.score;
			keyD[historyCount * 4 + 3] = (byte)Battle.rightSide.score;
			historyCount++;
			short attrOffsetA;
			// The goal difference is updated as a big-endian short. For example, 3 + (1 − 2) = 2
			// is stored as bytes 0 and 2, and −1 is stored as 0xFF, 0xFF.
			int attrValueA = (attrOffsetA = readBigEndianShort(cellStats[indexA], 5)) + (Battle.leftSide.score - Battle.rightSide.score);
			cellStats[indexA][5] = (byte)((attrValueA & 65280) >> 8);
			cellStats[indexA][6] = (byte)(attrValueA & 255);
			short attrOffsetB;
			int attrValueB = (attrOffsetB = readBigEndianShort(cellStats[indexB], 5)) + (Battle.rightSide.score - Battle.leftSide.score);
			cellStats[indexB][5] = (byte)((attrValueB & 65280) >> 8);
			cellStats[indexB][6] = (byte)(attrValueB & 255);
			return baseScore;
		}

		if(indexB == focusIndex)
		{
			keyD[historyCount * 4 + 1] = (byte)indexB;
			keyD[historyCount * 4] = (byte)indexA;
			keyD[historyCount * 4 + 3] = (byte)Battle.leftSide.score;
			keyD[historyCount * 4 + 2] = (byte)Battle.rightSide.score;
			historyCount++;
			short attrOffsetA;
			int attrValueA = (attrOffsetA = readBigEndianShort(cellStats[indexA], 5)) + (Battle.rightSide.score - Battle.leftSide.score);
			cellStats[indexA][5] = (byte)((attrValueA & 65280) >> 8);
			cellStats[indexA][6] = (byte)(attrValueA & 255);
			short attrOffsetB;
			int attrValueB = (attrOffsetB = readBigEndianShort(cellStats[indexB], 5)) + (Battle.leftSide.score - Battle.rightSide.score);
			cellStats[indexB][5] = (byte)((attrValueB & 65280) >> 8);
			cellStats[indexB][6] = (byte)(attrValueB & 255);
			// Inverting the code keeps the result seen from indexA when the player's cell is B.
			return (byte)(4 - baseScore);
		}

		int[] strengths;
		strengths = new int[2];
		strengths[0] = cellStats[indexA][0];
		strengths[1] = cellStats[indexB][0];
		int avgStrength = (strengths[0] + strengths[1]) / 2;
		byte leadingStrength = (byte)(strengths[0] >= strengths[1] ? 0 : 1);
		int leadingValue = strengths[leadingStrength];
		byte trailingStrength = 0;
		int step;
		// Close strengths give a step of 0, which is raised to 1. For example, 50 vs 45 has an
		// average of 47, and (50 − 47) / 10 = 0.
		if((step = (leadingValue - avgStrength) / 10) == 0) {
			step = 1;
		}

		int randomBase;
		// randomBase is the stronger cell's goal count, floored at 0, and randomDelta is the
		// weaker cell's count. For example, 80 vs 40 gives a step of 2, and a roll of +1 makes the
		// score 3 to randomDelta.
		if((randomBase = step + randomRange(-2, 2)) < 0) {
			randomBase = 0;
		}

		int randomDelta;
		randomDelta = randomRange(0, 2);
		// no draws in the knockout rounds
		if(phase2 > 2 && randomDelta == randomBase) {
			randomBase++;
		}

		if(leadingStrength == 0)
		{
			short attrOffsetA;
			int attrValueA = (attrOffsetA = readBigEndianShort(cellStats[indexA], 5)) + (randomBase - randomDelta);
			cellStats[indexA][5] = (byte)((attrValueA & 65280) >> 8);
			cellStats[indexA][6] = (byte)(attrValueA & 255);
			short attrOffsetB;
			int attrValueB = (attrOffsetB = readBigEndianShort(cellStats[indexB], 5)) + (randomDelta - randomBase);
			cellStats[indexB][5] = (byte)((attrValueB & 65280) >> 8);
			cellStats[indexB][6] = (byte)(attrValueB & 255);
			keyD[historyCount * 4] = (byte)indexA;
			keyD[historyCount * 4 + 1] = (byte)indexB;
			keyD[historyCount * 4 + 2] = (byte)randomBase;
			keyD[historyCount * 4 + 3] = (byte)randomDelta;
			historyCount++;
			if(randomBase > randomDelta) {
				return 3;
			}

			if(randomBase == randomDelta) {
				return 2;
			} else {
				return 1;
			}

		}

		short attrOffsetA;
		// Here B is the stronger cell, so B gets randomBase. keyD stores the goals in A, B order,
		// and the code is inverted to stay seen from A.
		int attrValueA = (attrOffsetA = readBigEndianShort(cellStats[indexB], 5)) + (randomBase - randomDelta);
		cellStats[indexB][5] = (byte)((attrValueA & 65280) >> 8);
		cellStats[indexB][6] = (byte)(attrValueA & 255);
		short attrOffsetB;
		int attrValueB = (attrOffsetB = readBigEndianShort(cellStats[indexA], 5)) + (randomDelta - randomBase);
		cellStats[indexA][5] = (byte)((attrValueB & 65280) >> 8);
		cellStats[indexA][6] = (byte)(attrValueB & 255);
		keyD[historyCount * 4] = (byte)indexA;
		keyD[historyCount * 4 + 1] = (byte)indexB;
		keyD[historyCount * 4 + 2] = (byte)randomDelta;
		keyD[historyCount * 4 + 3] = (byte)randomBase;
		historyCount++;
		if(randomBase > randomDelta) {
			return 1;
		}

		if(randomBase == randomDelta) {
			return 2;
		} else {
			return 3;
		}

	}

	// Rounds 0-2 are the group stage, 3-6 the knockout rounds.
	private static void advancePhase()
	{
		// phase2 is read here but never advanced, so whoever calls this must raise it between
		// phases.
		historyCount = 0;
		for(int i = 0; i < 64; i++)
		{
			keyD[i] = -1;
		}

		if(phase2 < 3)
		{
			int matchResult;
			for(int i = 0; i < slotCount / 4; i++)
			{
				// Each group of four plays a round robin over three phases: (0,1) and (2,3), then
				// (0,2) and (1,3), then (0,3) and (1,2).
				matchResult = resolvePair(i * 4, i * 4 + phase2 + 1);
				// With results 1 to 3, indexing 5 − result and 1 + result sends wins to byte 2,
				// draws to byte 3 and losses to byte 4. A win is worth 3 points and a draw 1.
				cellStats[i * 4][5 - matchResult]++;
				cellStats[i * 4 + phase2 + 1][1 + matchResult]++;
				if(matchResult == 3) {
					cellStats[i * 4][1] += 3;
				} else if(matchResult == 2)
				{
					cellStats[i * 4][1]++;
					cellStats[i * 4 + phase2 + 1][1]++;
				} else {
					cellStats[i * 4 + phase2 + 1][1] += 3;
				}


				matchResult = resolvePair(i * 4 + (4 - phase2) / 2, i * 4 + 3 - phase2 / 2);
				cellStats[i * 4 + (4 - phase2) / 2][5 - matchResult]++;
				cellStats[i * 4 + 3 - phase2 / 2][1 + matchResult]++;

				if(matchResult == 3) {
					cellStats[i * 4 + (4 - phase2) / 2][1] += 3;
				} else if(matchResult == 2)
				{
					cellStats[i * 4 + (4 - phase2) / 2][1]++;
					cellStats[i * 4 + 3 - phase2 / 2][1]++;
				} else {
					cellStats[i * 4 + 3 - phase2 / 2][1] += 3;
				}

			}

			if(phase2 == 2)
			{
				byte[] stats = new byte[4];
				short[] keys = new short[4];
				for(int i = 0; i < slotCount / 4; i++)
				{
					for(int j = 0; j < 4; j++)
					{
						stats[j] = cellStats[i * 4 + j][1];
						keys[j] = readBigEndianShort(cellStats[i * 4 + j], 5);
					}

					byte[] indices = {0, 1, 2, 3};
					// sort the group by points, then by goal difference
					for(int j = 0; j < 4; j++)
					{
						for(int k = j + 1; k < 4; k++)
						{
							// The pairwise swaps sort the group by descending points, then by
							// descending goal difference.
							if(stats[j] < stats[k] || stats[j] == stats[k] && keys[j] < keys[k])
							{
								short tmpStat = (short)stats[j];
								stats[j] = stats[k];
								stats[k] = (byte)tmpStat;
								short tmpIdx = (short)indices[j];
								indices[j] = indices[k];
								indices[k] = (byte)tmpIdx;
								short tmpKey = keys[j];
								keys[j] = keys[k];
								keys[k] = tmpKey;
							}

						}

					}

					// If the player's cell sits third or fourth but ties second place on both
					// points and goal difference, it is swapped into second. cupDone then becomes
					// false only when the player's cell finishes in the top two.
					if(i * 4 <= focusIndex && focusIndex <= i * 4 + 3)
					{
						if(indices[3] + i * 4 == focusIndex) {
							if(stats[3] == stats[1] && keys[3] == keys[1])
							{
								byte tmpIdx = indices[3];
								indices[3] = indices[1];
								indices[1] = tmpIdx;
							}

						} else
						if(indices[2] + i * 4 == focusIndex) {
							if(stats[2] == stats[1] && keys[2] == keys[1])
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
					cellPartners[variant % 2 * 16 + i * 2] = (byte)(indices[0] + i * 4);
					cellPartners[variant % 2 * 16 + i * 2 + 1] = (byte)(indices[1] + i * 4);
				}

				// cross the runners-up between neighbouring groups
				for(int i = 0; i < slotCount / 8; i++)
				{
					// With slotCount 16, slot 1 swaps with slot 5 and slot 3 with slot 7. So group
					// 0's winner meets group 2's runner-up.
					byte tmpNetId = cellPartners[variant % 2 * 16 + i * 2 + 1];
					cellPartners[variant % 2 * 16 + i * 2 + 1] = cellPartners[variant % 2 * 16 + i * 2 + slotCount / 4];
					cellPartners[variant % 2 * 16 + i * 2 + slotCount / 4] = tmpNetId;
				}

			}

		} else
		{
			if(phase2 < 7)
			{
				cupDone = true;
				// The rounds from phase 3 to phase 6 read the blocks at offsets 0, 16, 24 and 28,
				// so they play 8, 4, 2 and 1 matches.
				for(int i = 0; i < intPow(2, 6 - phase2); i++)
				{
					// Any result other than 3 sends cell B through, since a simulated knockout
					// match cannot end in a draw.
					if(resolvePair(cellPartners[groupOffsets[phase2 - 3] + i * 2], cellPartners[groupOffsets[phase2 - 3] + i * 2 + 1]) == 3)
					{
						cellPartners[groupOffsets[phase2 - 2] + i] = cellPartners[groupOffsets[phase2 - 3] + i * 2];
						if(cellPartners[groupOffsets[phase2 - 3] + i * 2] == digitCodes[0]) {
							cupDone = false;
						}

					} else
					{
						cellPartners[groupOffsets[phase2 - 2] + i] = cellPartners[groupOffsets[phase2 - 3] + i * 2 + 1];
						if(cellPartners[groupOffsets[phase2 - 3] + i * 2 + 1] == digitCodes[0]) {
							cupDone = false;
						}

					}

				}

			} else
			if(phase2 == 7) {
				phase2 = phase2;
			}

		}

	}

}
