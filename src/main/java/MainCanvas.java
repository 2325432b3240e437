/*
 * Holds the static state of a football tournament game behind its canvas: sound playback, a 32-row
 * team table, group and knockout fixtures, and one save record. loadSounds must run before
 * playMusic, which switches between sampled clips (ids below 15) and MIDI tunes (15 and up)
 * through stopSound and loadMidi. shuffleTeams picks the entrants and resetBracket clears the
 * table. Each round, buildPairings lists the fixtures and finds the player's opponent, and then
 * playCupRound plays them through simulateMatch and advances the winners. packState and
 * unpackState map all of this onto one byte buffer, which persistState writes to or reads from a
 * record store.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends Canvas implements Runnable
{
    public static int gameState;
    public static int activeFlag = 1;
    private static Image backgroundImage;
    private static Image logoImage;
    private static Image[] images = new Image[16];
    private static int playerTeam;
    private static int durationIndex = 1;
    // [0] the player's team, [1] its current opponent
    private static int[] matchTeams = new int[2];
    private static char[] nameChars = new char[10];
    private static String playerName;
    static byte[][][] tableData = null;
    public static String[] texts = new String[2];
    private static Camera camera = null;
    public static float rotation = 0.0F;
    public static int offsetX = 0;
    public static int panelX = 92;
    public static int panelY = 18;
    public static int panelWidth = 64;
    public static int panelHeight = 70;
    public static int rowHeight = 30;
    public static int panelBottom = 144;
    static int frameCounter = 0;
    public static int animationTick;
    private static boolean soundOn = true;
    /**
     * Starts at 20, which is outside both id ranges. Being 15 or more, it sends the first
     * stopSound down the MIDI path, which returns while midiPlayer is still null.
     */
    private static int currentSound = 20;
    private static Sound[] sounds;
    private static Player midiPlayer;
    private static byte[][] midiData;
    public static int difficultyLevel = 0;
    // Match durations in minutes
    private static final byte[] durationMinutes = {3, 5, 7, 10, 20};
    // Match duration in milliseconds
    private static int timeLimitMs = 300000;
    /**
     * One 7-byte row per team: [0] the rating simulateMatch uses, [1] points, [2] wins, [3] draws,
     * [4] losses, and [5..6] goal difference as a big-endian short.
     */
    private static byte[][] squadData = new byte[32][7];
    /**
     * Team row indices, with -1 for empty. Each knockout round writes its winners into the next
     * bracketOffsets block, so 0..15 holds the last sixteen, 16..23 the quarter-finalists, then
     * 24..27, 28..29 and finally 30.
     */
    private static byte[] bracketSlots = new byte[32];
    // Start of each knockout round inside bracketSlots
    private static final byte[] bracketOffsets = {0, 16, 24, 28, 30};
    /**
     * Team ids taking part, in row order; after a random draw the unused entries stay -1.
     */
    private static byte[] teamOrder = new byte[32];
    /**
     * Candidate team ids for shuffleTeams; 48 entries cover the largest pool, 0..47.
     */
    private static byte[] shuffleBuffer = new byte[48];
    /**
     * Values 0..2 are group rounds and 3..6 are knockout rounds with 8, 4, 2 and 1 matches.
     */
    private static int competitionRound = 0;
    private static int highlightIndex = 0;
    // Fixtures of the current round: team A, team B, goals A, goals B
    private static byte[] roundFixtures = new byte[64];
    private static int fixtureCount = 0;
    /**
     * Outcome of the player's own match from the player's side, in the coding simulateMatch
     * returns: 3 win, 2 draw, 1 loss.
     */
    private static byte matchResult = 0;
    /**
     * Ends true when the player's team misses the top two of its group or loses a knockout match.
     */
    private static boolean cupDone = false;
    /**
     * Number of entrants. The group code assumes a multiple of 4, and the saved score table is
     * pickCount by pickCount.
     */
    private static int pickCount = 0;
    private static int competitionType = 0;
    private static int variant = 0;
    static RecordStore recordStore = null;
    private static byte[] saveBuffer;
    private static byte[][] scoreTable;
    private static byte[] rowBuffer;

    // Loads the 15 sampled sounds and the 5 MIDI tunes from /s.bin
    private static void loadSounds() {
        try {
            DataInputStream stream;
            int count;
            // The resource starts with an int count followed by count offsets. Chunk i spans
            // offsets[i] to offsets[i + 1], so count offsets yield count - 1 chunks, read back to
            // back.
            int[] offsets = new int[count = readInt(stream = new DataInputStream("/s.bin".getClass()
                    .getResourceAsStream("/s.bin")))];
            for (int i = 0; i < count; i++) {
                offsets[i] = readInt(stream);
            }
            sounds = new Sound[15];
            midiData = new byte[5][];
            for (int i = 0; i < count - 1; i++) {
                int length = offsets[i + 1] - offsets[i];
                // Chunks 0..14 become sampled clips at gain 255. Later chunks are kept as raw MIDI
                // bytes so that loadMidi can build players on demand.
                if (i < 15) {
                    byte[] data = new byte[length];
                    readFully(stream, data, 0, length);
                    sounds[i] = new Sound(data, 5);
                    sounds[i].setGain(255);
                } else {
                    midiData[i - 15] = new byte[length];
                    readFully(stream, midiData[i - 15], 0, length);
                }
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds and realizes a new player for tune ids 15 and up from midiData[song - 15]. The old
     * player is dropped first, so if creation throws, midiPlayer is left null.
     */
    private static void loadMidi(int song) {
        if (song < 15) {
            return;
        }
        midiPlayer = null;
        try {
            InputStream stream;
            midiPlayer = Manager.createPlayer(stream = new ByteArrayInputStream(midiData[song - 15]), "audio/midi");
            midiPlayer.realize();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when sound is off. Otherwise it decides whether the requested clip or tune may
     * replace the current one, then stops the old sound and starts the new one.
     */
    public static final void playMusic(int sound) {
        if (!soundOn) {
            return;
        }
        // A current sound in this list is not interrupted while it still plays. Clips are checked
        // for Sound state 0, and tunes for Player state 400 (STARTED). Clip 2 is protected only
        // against requests for 7, 9 or 10.
        if (currentSound == 1 || currentSound == 2 && (sound == 7 || sound == 9 || sound == 10) || currentSound == 3 || currentSound == 8 || currentSound == 14 || currentSound == 16 || currentSound == 17 || currentSound == 15) {
            if (currentSound < 15) {
                if (sounds[currentSound].getState() == Sound.SOUND_PLAYING) {
                    return;
                }
            } else if (midiPlayer != null && midiPlayer.getState() == Player.STARTED) {
                return;
            }
        }
        try {
            // While clip 0 is current, only sound 11 may replace it.
            if (currentSound == 0) {
                if (sound != 11) {
                    return;
                }
            }
            if (sound < 15) {
                // A clip is restarted only when it differs from the current one or has stopped, so
                // repeated calls during playback change nothing.
                if (sounds[sound] != null && (currentSound != sound || sounds[currentSound].getState() != Sound.SOUND_PLAYING)) {
                    stopSound();
                    currentSound = sound;
                    if (currentSound == 0) {
                        // Clip 0 is played with a loop count of 3; all others play once.
                        sounds[currentSound].play(3);
                    } else {
                        sounds[currentSound].play(1);
                    }
                }
            } else {
                // The same tune already started is left alone.
                if (currentSound == sound && midiPlayer.getState() == Player.STARTED) {
                    return;
                }
                stopSound();
                // The existing player is reused for the same tune, so a stopped tune restarts
                // without rebuilding it from midiData.
                if (currentSound != sound) {
                    loadMidi(sound);
                }
                currentSound = sound;
                midiPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void stopSound() throws Exception {
        if (currentSound < 15) {
            sounds[currentSound].stop();
            return;
        }
        if (midiPlayer == null) {
            return;
        }
        if (midiPlayer.getState() == Player.STARTED) {
            midiPlayer.stop();
        }
        // After stop, a started player falls back to PREFETCHED (300). This check then deallocates
        // it back to REALIZED, ready for start again.
        if (midiPlayer.getState() == Player.PREFETCHED) {
            midiPlayer.deallocate();
        }
    }

    /**
     * Chooses one of three values by difficultyLevel: 0 gives easyVal, 2 gives hardVal, and any
     * other value gives normalVal.
     */
    public static final int pickInt(int easyVal, int normalVal, int hardVal) {
        if (difficultyLevel == 0) {
            return easyVal;
        }
        if (difficultyLevel == 2) {
            return hardVal;
        }
        return normalVal;
    }

    /**
     * Makes the same choice as pickInt, but for booleans.
     */
    public static final boolean pickBoolean(boolean easyVal, boolean normalVal, boolean hardVal) {
        if (difficultyLevel == 0) {
            return easyVal;
        }
        if (difficultyLevel == 2) {
            return hardVal;
        }
        return normalVal;
    }

    /**
     * Plays one fixture and returns the result from team A's side (3 win, 2 draw, 1 loss). It
     * appends the score to roundFixtures and moves both goal differences by the margin.
     */
    private static byte simulateMatch(int teamA, int teamB) {
        // The player's match is not simulated. Its goals come from Match.home and Match.away
        // strength, and its outcome comes from matchResult.
        if (teamA == highlightIndex) {
            roundFixtures[fixtureCount * 4] = (byte) teamA;
            roundFixtures[fixtureCount * 4 + 1] = (byte) teamB;
            roundFixtures[fixtureCount * 4 + 2] = (byte) Match.home.strength;
            roundFixtures[fixtureCount * 4 + 3] = (byte) Match.away.strength;
            fixtureCount++;
            short goalDiffA = (short) (readShort(squadData[teamA], 5) + (Match.home.strength - Match.away.strength));
            // The goal difference in bytes 5 and 6 changes by the margin: a 2 to 1 score adds 1
            // here and subtracts 1 from the opponent.
            squadData[teamA][5] = (byte) ((goalDiffA & 0xff00) >> 8);
            squadData[teamA][6] = (byte) (goalDiffA & 0xff);
            short goalDiffB = (short) (readShort(squadData[teamB], 5) + (Match.away.strength - Match.home.strength));
            squadData[teamB][5] = (byte) ((goalDiffB & 0xff00) >> 8);
            squadData[teamB][6] = (byte) (goalDiffB & 0xff);
            return matchResult;
        }
        if (teamB == highlightIndex) {
            // Here the player is team B, so home strength is stored as B's goals. The result is
            // mirrored: 4 - matchResult turns a player win (3) into 1 for team A, and a draw stays
            // 2.
            roundFixtures[fixtureCount * 4 + 1] = (byte) teamB;
            roundFixtures[fixtureCount * 4] = (byte) teamA;
            roundFixtures[fixtureCount * 4 + 3] = (byte) Match.home.strength;
            roundFixtures[fixtureCount * 4 + 2] = (byte) Match.away.strength;
            fixtureCount++;
            int goalDiffA = readShort(squadData[teamA], 5) + (Match.away.strength - Match.home.strength);
            squadData[teamA][5] = (byte) ((goalDiffA & 0xff00) >> 8);
            squadData[teamA][6] = (byte) (goalDiffA & 0xff);
            int goalDiffB = readShort(squadData[teamB], 5) + (Match.home.strength - Match.away.strength);
            squadData[teamB][5] = (byte) ((goalDiffB & 0xff00) >> 8);
            squadData[teamB][6] = (byte) (goalDiffB & 0xff);
            return (byte) (4 - matchResult);
        }
        int[] ratings = new int[2];
        ratings[0] = squadData[teamA][0];
        ratings[1] = squadData[teamB][0];
        // Ratings in byte 0 set the stronger side's expected goals. For 90 against 50 the mean is
        // 70, and (90 - 70) / 10 gives 2. Close ratings give 0, which is raised to 1.
        int avgRating = (ratings[0] + ratings[1]) / 2;
        // strongerSide is the index of the stronger team; team A counts as stronger on equal
        // ratings.
        int strongerSide = ratings[0] >= ratings[1] ? 0 : 1;
        int strongerRating = ratings[strongerSide];
        int step;
        if ((step = (strongerRating - avgRating) / 10) == 0) {
            step = 1;
        }
        int strongerGoals;
        // The stronger side scores step shifted by randomRange(-2, 2), never below zero. The
        // weaker side scores randomRange(0, 2).
        if ((strongerGoals = step + randomRange(-2, 2)) < 0) {
            strongerGoals = 0;
        }
        int weakerGoals = randomRange(0, 2);
        // From round 3 on, matches are knockouts. A level score gives the stronger side one extra
        // goal, so no draw can come out.
        if (competitionRound > 2 && weakerGoals == strongerGoals) {
            ++strongerGoals;
        }
        // strongerGoals always belongs to the stronger team. The two branches map it back to A or
        // B, so the fixture and the return value stay from team A's side.
        if (strongerSide == 0) {
            int goalDiffA = readShort(squadData[teamA], 5) + (strongerGoals - weakerGoals);
            squadData[teamA][5] = (byte) ((goalDiffA & 0xff00) >> 8);
            squadData[teamA][6] = (byte) (goalDiffA & 0xff);
            int goalDiffB = readShort(squadData[teamB], 5) + (weakerGoals - strongerGoals);
            squadData[teamB][5] = (byte) ((goalDiffB & 0xff00) >> 8);
            squadData[teamB][6] = (byte) (goalDiffB & 0xff);
            roundFixtures[fixtureCount * 4] = (byte) teamA;
            roundFixtures[fixtureCount * 4 + 1] = (byte) teamB;
            roundFixtures[fixtureCount * 4 + 2] = (byte) strongerGoals;
            roundFixtures[fixtureCount * 4 + 3] = (byte) weakerGoals;
            fixtureCount++;
            if (strongerGoals > weakerGoals) {
                return 3;
            }
            if (strongerGoals == weakerGoals) {
                return 2;
            }
            return 1;
        } else {
            int goalDiffB = readShort(squadData[teamB], 5) + (strongerGoals - weakerGoals);
            squadData[teamB][5] = (byte) ((goalDiffB & 0xff00) >> 8);
            squadData[teamB][6] = (byte) (goalDiffB & 0xff);
            int goalDiffA = readShort(squadData[teamA], 5) + (weakerGoals - strongerGoals);
            squadData[teamA][5] = (byte) ((goalDiffA & 0xff00) >> 8);
            squadData[teamA][6] = (byte) (goalDiffA & 0xff);
            roundFixtures[fixtureCount * 4] = (byte) teamA;
            roundFixtures[fixtureCount * 4 + 1] = (byte) teamB;
            roundFixtures[fixtureCount * 4 + 2] = (byte) weakerGoals;
            roundFixtures[fixtureCount * 4 + 3] = (byte) strongerGoals;
            fixtureCount++;
            if (strongerGoals > weakerGoals) {
                return 1;
            }
            if (strongerGoals == weakerGoals) {
                return 2;
            }
            return 3;
        }
    }

    /**
     * Plays the current round for every fixture and records the outcomes. Group rounds update the
     * table and rank the groups after round 2. Knockout rounds move the winners into the next
     * bracket block.
     */
    private static void playCupRound() {
        fixtureCount = 0;
        for (int i = 0; i < 64; ++i) {
            roundFixtures[i] = -1;
        }
        if (competitionRound < 3) {
            for (int i = 0; i < pickCount / 4; ++i) {
                byte result;
                // Groups are rows i*4..i*4+3. Round 0 pairs 0-1 and 2-3, round 1 pairs 0-2 and
                // 1-3, and round 2 pairs 0-3 and 1-2, so three rounds make a full round robin.
                result = simulateMatch(i * 4, i * 4 + competitionRound + 1);
                // Indexing by result counts wins, draws and losses. For team A, a 3 hits byte 2, a
                // 2 hits byte 3 and a 1 hits byte 4. Team B uses 1 + result, so A's win lands in
                // B's byte 4.
                ++squadData[i * 4][5 - result];
                ++squadData[i * 4 + competitionRound + 1][1 + result];
                // A win earns 3 points; a draw earns 1 point each.
                if (result == 3) {
                    squadData[i * 4][1] += 3;
                } else if (result == 2) {
                    ++squadData[i * 4][1];
                    ++squadData[i * 4 + competitionRound + 1][1];
                } else {
                    squadData[i * 4 + competitionRound + 1][1] += 3;
                }
                result = simulateMatch(i * 4 + (4 - competitionRound) / 2, i * 4 + 3 - competitionRound / 2);
                ++squadData[i * 4 + (4 - competitionRound) / 2][5 - result];
                ++squadData[i * 4 + 3 - competitionRound / 2][1 + result];
                if (result == 3) {
                    squadData[i * 4 + (4 - competitionRound) / 2][1] += 3;
                } else if (result == 2) {
                    ++squadData[i * 4 + (4 - competitionRound) / 2][1];
                    ++squadData[i * 4 + 3 - competitionRound / 2][1];
                } else {
                    squadData[i * 4 + 3 - competitionRound / 2][1] += 3;
                }
            }
            if (competitionRound == 2) {
                for (int i = 0; i < pickCount / 4; ++i) {
                    final byte[] points = new byte[4];
                    final short[] goalDiffs = new short[4];
                    for (int j = 0; j < 4; ++j) {
                        points[j] = squadData[i * 4 + j][1];
                        goalDiffs[j] = readShort(squadData[i * 4 + j], 5);
                    }
                    final byte[] indices = {0, 1, 2, 3};
                    // Sort the group by points, then goal difference
                    for (int j = 0; j < 4; ++j) {
                        for (int k = j + 1; k < 4; ++k) {
                            if (points[j] < points[k] || points[j] == points[k] && goalDiffs[j] < goalDiffs[k]) {
                                final byte tmpPoints = points[j];
                                points[j] = points[k];
                                points[k] = tmpPoints;
                                final byte tmpIdx = indices[j];
                                indices[j] = indices[k];
                                indices[k] = tmpIdx;
                                final short tmpDiff = goalDiffs[j];
                                goalDiffs[j] = goalDiffs[k];
                                goalDiffs[k] = tmpDiff;
                            }
                        }
                    }
                    // In the player's group, if the player's team is third or fourth but level on
                    // points and goal difference with the runner-up, it swaps into second place.
                    if (i * 4 <= highlightIndex && highlightIndex <= i * 4 + 3) {
                        if (indices[3] + i * 4 == highlightIndex) {
                            if (points[3] == points[1] && goalDiffs[3] == goalDiffs[1]) {
                                final byte tmpIdx = indices[3];
                                indices[3] = indices[1];
                                indices[1] = tmpIdx;
                            }
                        } else if (indices[2] + i * 4 == highlightIndex && points[2] == points[1] && goalDiffs[2] == goalDiffs[1]) {
                            final byte tmpIdx = indices[2];
                            indices[2] = indices[1];
                            indices[1] = tmpIdx;
                        }
                        if (indices[0] + i * 4 != highlightIndex && indices[1] + i * 4 != highlightIndex) {
                            cupDone = true;
                        } else {
                            cupDone = false;
                        }
                    }
                    // Winners and runners-up go into adjacent slots starting at 0, or at 16
                    // (bracketOffsets[1]) when variant is odd.
                    bracketSlots[variant % 2 * 16 + i * 2] = (byte) (indices[0] + i * 4);
                    bracketSlots[variant % 2 * 16 + i * 2 + 1] = (byte) (indices[1] + i * 4);
                }
                // Crosses the groups. With 32 entrants pickCount / 4 is 8, so slots 1, 3, 5 and 7
                // swap with 8, 10, 12 and 14. Group 0's winner then meets group 4's winner, and
                // their runners-up meet in slots 8 and 9.
                for (int i = 0; i < pickCount / 8; ++i) {
                    final byte runnerUp = bracketSlots[variant % 2 * 16 + i * 2 + 1];
                    bracketSlots[variant % 2 * 16 + i * 2 + 1] = bracketSlots[variant % 2 * 16 + i * 2 + pickCount / 4];
                    bracketSlots[variant % 2 * 16 + i * 2 + pickCount / 4] = runnerUp;
                }
            }
        } else if (competitionRound < 7) {
            // Starts true and is cleared only if the player's team advances.
            cupDone = true;
            // Round r plays 2^(6 - r) matches from block bracketOffsets[r - 3] and writes each
            // winner to block bracketOffsets[r - 2]. For example, round 3 sends 8 winners from
            // slots 0..15 to 16..23.
            for (int i = 0; i < power(2, 6 - competitionRound); ++i) {
                // Any result other than 3, including a draw in the player's match, advances the
                // second team.
                if (simulateMatch(bracketSlots[bracketOffsets[competitionRound - 3] + i * 2], bracketSlots[bracketOffsets[competitionRound - 3] + i * 2 + 1]) == 3) {
                    bracketSlots[bracketOffsets[competitionRound - 2] + i] = bracketSlots[bracketOffsets[competitionRound - 3] + i * 2];
                    if (bracketSlots[bracketOffsets[competitionRound - 3] + i * 2] == matchTeams[0]) {
                        cupDone = false;
                    }
                } else {
                    bracketSlots[bracketOffsets[competitionRound - 2] + i] = bracketSlots[bracketOffsets[competitionRound - 3] + i * 2 + 1];
                    if (bracketSlots[bracketOffsets[competitionRound - 3] + i * 2 + 1] == matchTeams[0]) {
                        cupDone = false;
                    }
                }
            }
        } else if (competitionRound == 7) {
            competitionRound = competitionRound;
        }
    }

    /**
     * Lists the current round's fixtures without playing them, leaving goals at -1, and stores the
     * player's opponent in matchTeams[1]. It uses the same pairings playCupRound plays.
     */
    private static void buildPairings() {
        fixtureCount = 0;
        for (int i = 0; i < 64; ++i) {
            roundFixtures[i] = -1;
        }
        if (competitionRound < 3) {
            for (int i = 0; i < pickCount >> 2; ++i) {
                roundFixtures[fixtureCount * 4] = (byte) (i * 4);
                roundFixtures[fixtureCount * 4 + 1] = (byte) (i * 4 + competitionRound + 1);
                ++fixtureCount;
                roundFixtures[fixtureCount * 4] = (byte) (i * 4 + (4 - competitionRound) / 2);
                roundFixtures[fixtureCount * 4 + 1] = (byte) (i * 4 + 3 - competitionRound / 2);
                ++fixtureCount;
            }
            // There are pickCount / 2 group fixtures. The scan stops at the first one that holds
            // the player's team and leaves matchTeams[1] unchanged if none does.
            for (int j = 0; j < pickCount >> 1; ++j) {
                if (roundFixtures[j << 2] == matchTeams[0]) {
                    matchTeams[1] = roundFixtures[(j << 2) + 1];
                    return;
                }
                if (roundFixtures[(j << 2) + 1] == matchTeams[0]) {
                    matchTeams[1] = roundFixtures[j << 2];
                    return;
                }
            }
        } else if (competitionRound < 7) {
            // Knockout fixtures are copied pairwise from the bracket block of this round.
            for (int k = 0; k < power(2, 6 - competitionRound); ++k) {
                roundFixtures[fixtureCount * 4] = bracketSlots[bracketOffsets[competitionRound - 3] + k * 2];
                roundFixtures[fixtureCount * 4 + 1] = bracketSlots[bracketOffsets[competitionRound - 3] + k * 2 + 1];
                if (roundFixtures[fixtureCount * 4] == matchTeams[0]) {
                    matchTeams[1] = roundFixtures[fixtureCount * 4 + 1];
                } else if (roundFixtures[fixtureCount * 4 + 1] == matchTeams[0]) {
                    matchTeams[1] = roundFixtures[fixtureCount * 4];
                }
                ++fixtureCount;
            }
        }
    }

    /**
     * Computes base to the power exponent by repeated multiplication; an exponent of 0 or less
     * gives 1.
     */
    private static int power(final int base, final int exponent) {
        int result = 1;
        for (int i = 0; i < exponent; ++i) {
            result *= base;
        }
        return result;
    }

    /**
     * Zeroes every team row, ratings included, and sets all bracket slots to -1. Both arrays hold
     * 32 entries, so one loop covers them.
     */
    private static void resetBracket() {
        competitionRound = 0;
        for (int i = 0; i < squadData.length; ++i) {
            for (int j = 0; j < 7; ++j) {
                squadData[i][j] = 0;
            }
            bracketSlots[i] = -1;
        }
    }

    /**
     * Fills teamOrder with count ids from a pool chosen by variant: 0..31, 32..47, or 0..47
     * otherwise. When shuffle is false, the first count ids are taken in order. When shuffle is
     * true, count distinct ids are drawn from the first poolSize pool entries, and count must not
     * exceed poolSize or the search for an unused id cannot end.
     */
    private static void shuffleTeams(final boolean shuffle, final int count, final int poolSize) {
        if (variant == 0) {
            for (int i = 0; i < 32; ++i) {
                shuffleBuffer[i] = (byte) i;
            }
        } else if (variant == 1) {
            for (int i = 0; i < 16; ++i) {
                shuffleBuffer[i] = (byte) (i + 32);
            }
        } else {
            for (int i = 0; i < 48; ++i) {
                shuffleBuffer[i] = (byte) i;
            }
        }
        if (!shuffle) {
            for (int i = 0; i < count; ++i) {
                teamOrder[i] = shuffleBuffer[i];
            }
        } else {
            for (int i = 0; i < teamOrder.length; ++i) {
                teamOrder[i] = -1;
            }
            for (int picked = 0; picked < count; ++picked) {
                int pick = randomRange(0, poolSize - 1);
                while (true) {
                    boolean taken = false;
                    for (int j = 0; j < picked; ++j) {
                        if (teamOrder[j] == shuffleBuffer[pick]) {
                            taken = true;
                            break;
                        }
                    }
                    if (!taken) {
                        break;
                    }
                    // When the id is already drawn, the index steps forward through wrapIndex
                    // until an unused id is found.
                    pick = wrapIndex(pick + 1, poolSize);
                }
                teamOrder[picked] = shuffleBuffer[pick];
            }
            // Make sure the player's team takes part
            if (count < poolSize) {
                boolean present = false;
                for (int j = 0; j < count; ++j) {
                    if (playerTeam == teamOrder[j]) {
                        present = true;
                    }
                }
                if (!present) {
                    // The player's team overwrites a random entry. When count equals poolSize,
                    // every pool id is already drawn, so this check is skipped.
                    teamOrder[randomRange(0, count - 1)] = (byte) playerTeam;
                }
            }
        }
        fillSquadIndex();
    }

    /**
     * Lays out saveBuffer as: round, highlight, pickCount, team rows, bracket, fixtures, duration,
     * formation, teamOrder, playoff flag, matchResult, name, then the optional score table.
     */
    private static void packState() {
        saveBuffer[0] = (byte) competitionRound;
        saveBuffer[1] = (byte) highlightIndex;
        saveBuffer[2] = (byte) pickCount;
        for (int i = 0; i < 32; ++i) {
            // Team rows occupy bytes 3..226, 7 bytes each.
            System.arraycopy(squadData[i], 0, saveBuffer, 3 + i * 7, 7);
        }
        System.arraycopy(bracketSlots, 0, saveBuffer, 227, 32);
        System.arraycopy(roundFixtures, 0, saveBuffer, 259, 64);
        saveBuffer[323] = (byte) durationIndex;
        saveBuffer[324] = (byte) difficultyLevel;
        for (int i = 0; i < 32; ++i) {
            saveBuffer[325 + i] = teamOrder[i];
        }
        if (cupDone) {
            saveBuffer[357] = 1;
        } else {
            saveBuffer[357] = 0;
        }
        saveBuffer[358] = matchResult;
        // The name area 359..368 is cleared first, so a shorter name leaves zero bytes that
        // unpackState reads as the end. Each char keeps only its low 8 bits.
        for (int i = 0; i < 10; ++i) {
            saveBuffer[359 + i] = 0;
        }
        if (playerName != null) {
            for (int i = 0; i < playerName.length(); ++i) {
                saveBuffer[359 + i] = (byte) playerName.charAt(i);
            }
        }
        // The score table follows from byte 369 in mode 2 only, taking pickCount squared bytes.
        // With 32 entrants it fills the 1024 extra bytes of a 1393-byte buffer.
        if (competitionType == 2) {
            for (int i = 0; i < pickCount; ++i) {
                System.arraycopy(scoreTable[i], 0, saveBuffer, 369 + i * pickCount, pickCount);
            }
        }
    }

    private static void unpackState() {
        competitionRound = saveBuffer[0];
        // The saved highlight index also becomes the player's team in matchTeams[0].
        matchTeams[0] = highlightIndex = saveBuffer[1];
        pickCount = saveBuffer[2];
        for (int i = 0; i < 32; ++i) {
            System.arraycopy(saveBuffer, 3 + i * 7, squadData[i], 0, 7);
        }
        System.arraycopy(saveBuffer, 227, bracketSlots, 0, 32);
        System.arraycopy(saveBuffer, 259, roundFixtures, 0, 64);
        durationIndex = saveBuffer[323];
        // For example, index 1 gives 5 × 60 × 1000 = 300000 ms, the field's default.
        timeLimitMs = durationMinutes[durationIndex] * 60 * 1000;
        difficultyLevel = saveBuffer[324];
        for (int i = 0; i < 32; ++i) {
            teamOrder[i] = saveBuffer[325 + i];
        }
        cupDone = (saveBuffer[357] == 1);
        matchResult = saveBuffer[358];
        playerName = "";
        // Reads the name up to the first zero byte or 10 characters.
        for (int i = 0; i < 10 && (char) saveBuffer[359 + i] != '\0'; ++i) {
            playerName = new StringBuffer().append(playerName).append((char) saveBuffer[359 + i]).toString();
        }
        if (competitionType == 2) {
            // The table is reallocated at the restored pickCount before its rows are copied in.
            allocMatrix();
            for (int i = 0; i < pickCount; ++i) {
                System.arraycopy(saveBuffer, 369 + i * pickCount, scoreTable[i], 0, pickCount);
            }
        }
    }

    /**
     * With write true, it writes the current state over record 1 of store storeName. With write
     * false, it loads record 1 if the store has any records, or otherwise adds the current state,
     * so the first load seeds the store.
     */
    private static void persistState(final boolean write, final String storeName) {
        try {
            // Mode 1 keeps no score table, so its buffer stops at 369 bytes.
            if (competitionType == 1) {
                saveBuffer = new byte[369];
            } else {
                saveBuffer = new byte[1393];
            }
            if (write) {
                recordStore = RecordStore.openRecordStore(storeName, true);
                packState();
                // setRecord does not add records, so a save relies on record 1 having been created
                // by an earlier load of the same store.
                recordStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
            } else {
                recordStore = RecordStore.openRecordStore(storeName, true);
                if (recordStore.getNumRecords() > 0) {
                    recordStore.getRecord(1, saveBuffer, 0);
                    unpackState();
                } else {
                    packState();
                    recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
                }
            }
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sizes the score table and its row buffer to the current pickCount, so pickCount must be set
     * first.
     */
    private static void allocMatrix() {
        scoreTable = new byte[pickCount][pickCount];
        rowBuffer = new byte[pickCount];
    }
}
