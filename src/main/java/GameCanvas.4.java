/*
 * Drives the menu screens of a football game on a Nokia FullCanvas, with everything kept in static
 * fields shared across calls. handleMenuInput switches on menuState, reads key masks through
 * isKeyTapped and moves between screens by calling enterMenu. enterMenu resets the cursor, box
 * size, tick and animation counter, then applies defaults for the new state. Friendlies, cups and
 * leagues share selectedTeams, participants, round and history. Results are written through
 * accessRecordStore under names built from the competition kind and tournamentType, and through
 * accessGameRecord.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
  public static int frameCount;
  /**
   * Indexed as team id times four; the result code below touches offsets 0, 1 and 2 of each block,
   * for wins, draws and losses.
   */
  public static float scale;
  public static int speedLevel = 1;
  public static int gameStage = 0;
  private static boolean resourcesRefreshed = false;
  public static boolean recordsUnseen = true;
  /**
   * Masks are compared against kitColors[0] and kitColors[1] after both teams load; equal values
   * trigger the alternate kit for the second team.
   */
  private static String arrayFile = "/array.bin";
  public static int menuState;
  public static int menuReturnState = 101;
  private static Image[] textImages = new Image[4];
  private static Image bufferImage;
  private static Image[] images = new Image[16];
  private static Image logoImage;
  static Graphics graphics;
  public static int mainMenuSelection = 0;
  private static boolean seasonOver = false;
  private static String languageFile = null;
  private static int tick;
  private static int selectedIndex;
  private static int durationIndex = 1;
  private static int teamSlot = 0;
  /**
   * In friendlies these hold team ids directly; in cups and leagues they hold positions into
   * participants, which maps them to team ids.
   */
  private static int[] selectedTeams = new int[2];
  /**
   * A value of -1 means no player is marked for a swap in state 105.
   */
  static int swapIndex = -1;
  public static int listScroll;
  private static int boxHeight = 0;
  private static boolean knockoutStage = false;
  private static char[] nameChars = new char[10];
  private static int nameLength = 0;
  private static int boxWidth = 0;
  private static boolean soundOn = true;
  public static int timer = 0;
  public static int frameDelay = 30;
  private static int[] animCounters = new int[20];
  private static boolean quickMatch = false;
  private static int tieBreakOption = 0;
  public static int kitCombination;
  private static int tacticPreset = 2;
  private static int attackLevel = 5;
  private static int defenseLevel = 5;
  public static boolean inMatch = false;
  /**
   * Zero makes the confirm answer of state 124 call quitMatch; any other value calls exitGame.
   */
  private static int quitTarget = 0;
  public static int formation = 0;
  private static boolean redraw = false;
  private static boolean cupFinalDone = false;
  private static int defaultAttackBias = -4;
  private static int defaultDefenseBias = 8;
  public static int offsetX;
  public static int offsetY;
  public static int difficulty = 0;
  public static int panelWidth = 238;
  static int panelX = 0;
  public static int panelY;
  public static int panelHeight;
  public static int matchType;
  public static int scrollX = 0;
  public static int scrollY = 0;
  public static int scrollStep = 0;
  public static int scrollLimit = 0;
  public static int scrollTarget = 0;
  public static int dayCount = 365;
  public static int formationCount = 0;
  public static int level = 1;
  private static byte[] kitColors = new byte[2];
  public static int layoutMode = 0;
  /**
   * Minutes per match, picked by durationIndex; index 1 gives 5 * 60 * 1000 = 300000, the initial
   * matchDurationMs.
   */
  private static final byte[] MATCH_MINUTES = {3, 5, 7, 10, 20};
  private static int matchDurationMs = 300000;
  private static boolean extraTimeEnabled = true;
  private static boolean penaltiesEnabled = true;
  /**
   * Holds the knockout draw, one block per round starting at ROUND_OFFSETS; adjacent even/odd
   * entries face each other.
   */
  private static byte[] knockoutPairs = new byte[32];
  /**
   * Block starts for knockout rounds 3 to 6: 16 entries at 0, 8 at 16, 4 at 24 and 2 at 28.
   */
  private static final byte[] ROUND_OFFSETS = {0, 16, 24, 28, 30};
  /**
   * Indexed by 7 - round, this gives the entry count of a knockout block: round 3 uses 16 and
   * round 6 uses 2.
   */
  static final short[] POWERS_OF_TWO = {1, 2, 4, 8, 16, 32, 64, 128, 256};
  private static byte[] participants = new byte[32];
  private static int round = 0;
  private static int playerTeam = 0;
  private static int opponent = 0;
  private static byte lastResult = 0;
  private static boolean eliminated = false;
  private static int participantCount = 0;
  private static int playerGroup = 0;
  private static int competition = 0;
  private static int tournamentType = 0;
  private static int leagueRank = 0;
  private static int recordCount = 0;
  private static byte[] history = new byte[267];
  private static byte[][] records = new byte[10][12];

  // Handles key input for the current menu state.
  private static void handleMenuInput() {
    // Most cases exit with return right after a transition, so a single call never handles two key
    // presses across two states.
    switch (menuState) {
      case 54:
        // 4352 is 4096 + 256, the two masks that separately mean back and mark elsewhere; either
        // one leaves this screen.
        if (isKeyTapped(4352)) {
          if (inMatch) {
            enterMenu(3);
          } else {
            enterMenu(101);
          }
        }
        moveSelection(3);
        if (isKeyTapped(17)) {
          // Only cursor values 0 to 2 change the difficulty; anything else keeps the old value.
          if (selectedIndex == 0) {
            difficulty = 0;
          } else if (selectedIndex == 1) {
            difficulty = 1;
          } else if (selectedIndex == 2) {
            difficulty = 2;
          }
          d(true);
          redraw = true;
          return;
        }
        break;
      case 101:
        // 8448 is 8192 + 256; both bits confirm in every state that tests this mask.
        if (isKeyTapped(8448)) {
          // Stored so that re-entering state 101 puts the cursor back on this entry.
          mainMenuSelection = selectedIndex;
          quickMatch = false;
          int unused = 0;
          if (selectedIndex == 0) {
            // Quick match between two random teams
            quickMatch = true;
            durationIndex = 0;
            competition = 0;
            // Team 48 is only drawn when randomInt(0, 100) returns below 2; otherwise the first
            // team comes from randomInt(0, 48).
            if (randomInt(0, 100) < 2) {
              selectedTeams[0] = 48;
            } else {
              selectedTeams[0] = randomInt(0, 48);
            }
            // Draws again until the second team differs from the first, so a team never plays
            // itself.
            do {
              selectedTeams[1] = randomInt(0, 48);
            } while (selectedTeams[0] == selectedTeams[1]);
            loadTeam(0, selectedTeams[0], 0);
            loadTeam(1, selectedTeams[1], 0);
            extraTimeEnabled = false;
            penaltiesEnabled = false;
            kitCombination = 0;
            // If the two loaded kits share a colour value, the second team switches to its
            // alternate kit and the combination becomes 1, matching the index scheme used in state
            // 104.
            if (kitColors[0] == kitColors[1]) {
              kitCombination = 1;
              loadTeam(1, selectedTeams[1], 1);
            }
            enterMenu(104);
            return;
          }
          if (selectedIndex == 1) {
            enterMenu(102);
            competition = 0;
            return;
          }
          if (selectedIndex == 2) {
            enterMenu(123);
            round = 0;
            // Competition 1 uses group rounds 0 to 2 and knockout rounds 3 to 6; competition 2 is
            // the round-by-round league.
            competition = 1;
            return;
          }
          if (selectedIndex == 3) {
            enterMenu(123);
            round = 0;
            competition = 2;
            // League matches are set here to end without extra time or penalties; cup rounds set
            // both flags themselves when the opponent is chosen.
            extraTimeEnabled = false;
            penaltiesEnabled = false;
            return;
          }
          if (selectedIndex == 4) {
            loadTeam(0, 36, 0);
            loadTeam(1, 37, 0);
            matchType = 2;
            changeMode(6);
            return;
          }
          if (selectedIndex == 5) {
            if (recordsUnseen) {
              recordsUnseen = false;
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
            quitTarget = 1;
            enterMenu(124);
            return;
          }
          if (selectedIndex == 7) {
            enterMenu(251);
            // The refresh runs only on the first visit to state 251 and drops logoImage; later
            // visits go straight to the language list.
            if (!resourcesRefreshed) {
              resourcesRefreshed = true;
              refreshResources(true);
              logoImage = null;
              return;
            }
          }
        }
        break;
      case 102:
        if (isKeyTapped(8448)) {
          enterMenu(103);
          // Converts the chosen length to milliseconds: durationIndex 4 gives 20 * 60 * 1000 =
          // 1200000.
          matchDurationMs = MATCH_MINUTES[durationIndex] * 60 * 1000;
          if (competition == 0) {
            // A friendly enables both extra time and penalties only when tieBreakOption is 0.
            penaltiesEnabled = extraTimeEnabled = tieBreakOption == 0;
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
          redraw = true;
          if (competition == 1 && teamSlot == 0) {
            // Types 0 and 1 pass participantCount as the third argument; type 2 adds 16, so 32
            // entries give 48.
            prepareBracket(layoutMode == 0, participantCount, participantCount + tournamentType / 2 * 16);
            // Converts the team id under the cursor into its position in participants; with no
            // match, playerTeam keeps its previous value.
            for (int i = 0; i < participantCount; i++) {
              if (participants[i] == selectedIndex) {
                selectedTeams[0] = i;
                playerTeam = i;
              }
            }
            // Groups hold four consecutive positions, so position 13 is in group 3.
            playerGroup = playerTeam >> 2;
            enterMenu(113);
            return;
          }
          if (competition == 2 && teamSlot == 0) {
            prepareBracket(layoutMode == 0, participantCount, participantCount + tournamentType / 2 * 16);
            for (int i = 0; i < participantCount; i++) {
              if (participants[i] == selectedIndex) {
                selectedTeams[0] = i;
                playerTeam = i;
              }
            }
            enterMenu(113);
          } else {
            selectedTeams[teamSlot] = selectedIndex;
            if (teamSlot == 0) {
              teamSlot++;
              // Presets the second slot to a team other than the first pick: 1 if team 0 was
              // taken, else 0.
              if (selectedTeams[0] == 0) {
                selectedIndex = 1;
              } else {
                selectedIndex = 0;
              }
              selectedTeams[1] = selectedIndex;
              loadTeam(teamSlot, selectedIndex, 0);
            } else {
              kitCombination = 0;
              if (kitColors[0] == kitColors[1]) {
                kitCombination = 1;
                loadTeam(1, selectedTeams[1], 1);
              }
              enterMenu(104);
            }
          }
        } else if (isKeyTapped(4096)) {
          redraw = true;
          // Stepping back from slot 1 restores the cursor and reloads the first team; from slot 0
          // it returns to state 102.
          if (teamSlot > 0) {
            teamSlot--;
            selectedIndex = selectedTeams[teamSlot];
            loadTeam(teamSlot, selectedIndex, 0);
          } else {
            enterMenu(102);
          }
        }
        if (teamSlot < 2) {
          // Size of the team grid shown for the current page
          int gridSize = (2 - selectedIndex / 32) * 16;
          // 85 equals 1 + 4 + 16 + 64, the four masks tested below, so any of them enters this
          // block.
          if (isKeyTapped(85)) {
            redraw = true;
            if (isKeyTapped(4)) {
              // Column 7 is the right edge. In friendlies and tournament type 2, id 7 becomes (32
              // + 0) % 48 = 32 and id 39 becomes (32 + 16) % 48 = 0, flipping pages. Other
              // tournaments step to the next id but stop at 31 or 47.
              if (selectedIndex % 8 == 7) {
                if (competition == 0) {
                  selectedIndex = (32 + gridSize % 32) % 48;
                } else if (tournamentType == 2) {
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
                if (competition == 0) {
                  selectedIndex = selectedIndex > 31 ? 7 : 39;
                } else if (tournamentType == 2) {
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
            loadTeam(teamSlot, selectedIndex, 0);
            selectedTeams[teamSlot] = selectedIndex;
            return;
          }
        }
        break;
      case 104:
        if (isKeyTapped(8448)) {
          if (quickMatch) {
            matchType = 0;
            changeMode(6);
          } else {
            enterMenu(109);
          }
        } else if (competition == 0 && isKeyTapped(4096)) {
          if (quickMatch) {
            enterMenu(101);
          } else {
            enterMenu(103);
          }
        }
        // 68 is 64 + 4, the two horizontal masks. The four combinations split as kitCombination /
        // 2 for the first team and % 2 for the second: value 3 gives both teams kit 1.
        if (isKeyTapped(68)) {
          if (isKeyTapped(64)) {
            kitCombination = wrapIndex(--kitCombination, 4);
          } else {
            kitCombination = wrapIndex(++kitCombination, 4);
          }
          if (competition == 0) {
            loadTeam(0, selectedTeams[0], kitCombination / 2);
            loadTeam(1, selectedTeams[1], kitCombination % 2);
            return;
          }
          // In competitions selectedTeams holds positions, so participants converts them to team
          // ids before loading.
          loadTeam(0, participants[selectedTeams[0]], kitCombination / 2);
          loadTeam(1, participants[selectedTeams[1]], kitCombination % 2);
          return;
        }
        break;
      case 105:
        if (isKeyTapped(4096)) {
          if (inMatch) {
            enterMenu(3);
          } else {
            enterMenu(108);
          }
          swapIndex = -1;
        }
        moveSelection(20);
        // Keeps eleven rows visible: cursor 15 scrolls the list by 5, and cursors 0 to 10 show the
        // top.
        if (selectedIndex >= 11) {
          listScroll = selectedIndex - 10;
        } else {
          listScroll = 0;
        }
        if (isKeyTapped(256)) {
          // The first mark remembers a player; a mark on a different row swaps the two and clears
          // the mark, and marking the same row again does nothing.
          if (swapIndex == -1) {
            swapIndex = selectedIndex;
          } else if (swapIndex != selectedIndex) {
            swapPlayers(swapIndex, selectedIndex);
            swapIndex = -1;
          }
          redraw = true;
        }
        if (isKeyTapped(512) && swapIndex >= 0) {
          swapIndex = -1;
          redraw = true;
          return;
        }
        break;
      case 106:
        if (isKeyTapped(8448)) {
          // Each team keeps four history bytes: wins, draws, losses
          if (competition == 0) {
            enterMenu(101);
            // Friendlies record the first team's win, draw or loss from the final score, using
            // team ids directly.
            if (Match.homeTeam.goals > Match.awayTeam.goals && history[4 * selectedTeams[0]] < 255) {
              history[4 * selectedTeams[0]]++;
            } else if (Match.homeTeam.goals == Match.awayTeam.goals && history[4 * selectedTeams[0] + 1] < 255) {
              history[4 * selectedTeams[0] + 1]++;
            } else if (history[4 * selectedTeams[0] + 2] < 255) {
              history[4 * selectedTeams[0] + 2]++;
            }
          } else {
            if (Match.homeTeam.goals > Match.awayTeam.goals) {
              // lastResult is 3 for a win, 2 for a draw and 1 for a loss; state 111 checks for 1
              // after the final.
              lastResult = 3;
              if (history[4 * participants[selectedTeams[0]]] < 255) {
                history[4 * participants[selectedTeams[0]]]++;
              }
            } else if (Match.homeTeam.goals == Match.awayTeam.goals) {
              lastResult = 2;
              if (history[4 * participants[selectedTeams[0]] + 1] < 255) {
                history[4 * participants[selectedTeams[0]] + 1]++;
              }
            } else {
              lastResult = 1;
              if (history[4 * participants[selectedTeams[0]] + 2] < 255) {
                history[4 * participants[selectedTeams[0]] + 2]++;
              }
            }
            if (competition == 1) {
              updateCupResults();
              round++;
              // A type 1 cup has 16 entrants, so its round counter skips 3 and goes from the group
              // rounds straight to round 4, the 8-entry block.
              if (round == 3 && tournamentType == 1) {
                round++;
              }
              // Progress is saved only while the cup is running and the player is still in it.
              if (round < 7 && !eliminated) {
                accessRecordStore(true, new StringBuffer().append("cup_sav").append(tournamentType).toString());
              }
            } else {
              updateLeagueTable();
              accessRecordStore(true, new StringBuffer().append("league_sav").append(tournamentType).toString());
            }
          }
          if (competition == 1) {
            // The seventh completed cup round sends control to state 111, which then handles the
            // end of the cup.
            if (round == 7) {
              enterMenu(111);
            } else {
              enterMenu(118);
            }
          } else if (competition == 2) {
            // A league of n teams ends after n - 1 rounds.
            if (round == participantCount - 1) {
              enterMenu(122);
            } else {
              enterMenu(118);
            }
          } else {
            enterMenu(118);
          }
          accessGameRecord(true);
          return;
        }
        break;
      case 107:
        if (isKeyTapped(4352)) {
          // Preset 2 applies defaultAttackBias -4 and defaultDefenseBias 8 rather than values from
          // the levels.
          if (tacticPreset == 2) {
            Match.homeTeam.attackBias = defaultAttackBias;
            Match.homeTeam.defenseBias = defaultDefenseBias;
          } else {
            // Shift binds looser than minus, so attackLevel 7 gives (5 - 7) << 1 = -4 and
            // defenseLevel 3 gives (3 - 5) << 1 = -4.
            Match.homeTeam.attackBias = 5 - attackLevel << 1;
            Match.homeTeam.defenseBias = defenseLevel - 5 << 1;
          }
          if (inMatch) {
            enterMenu(3);
          } else {
            enterMenu(108);
          }
        }
        if (selectedIndex == 0) {
          if (isKeyTapped(4)) {
            // wrapIndex needs formationCount above zero; at zero the modulo throws
            // ArithmeticException.
            formation = wrapIndex(++formation, formationCount);
            Match.homeTeam.setFormation(formation);
            redraw = true;
          } else if (isKeyTapped(64)) {
            formation = wrapIndex(--formation, formationCount);
            Match.homeTeam.setFormation(formation);
            redraw = true;
          }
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
            matchType = 0;
            changeMode(6);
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
          if (competition == 1) {
            if (selectedIndex == 0) {
              // Type 1 gives 32 - 16 = 16 entrants; types 0 and 2 give 32.
              participantCount = 32 - tournamentType % 2 * 16;
              initCup();
              enterMenu(117);
              knockoutStage = false;
              return;
            }
            // Cursor 1 resumes only when a saved competition has begun, that is, round above 0;
            // otherwise nothing happens.
            if (round > 0) {
              enterMenu(111);
              loadTeam(0, participants[playerTeam], 0);
              return;
            }
            break;
          }
          // A new league runs its setup calls in this order: reset, shuffle, schedule, then
          // standings.
          if (selectedIndex == 0) {
            participantCount = 32 - tournamentType % 2 * 16;
            resetLeague();
            shuffleTeams();
            createSchedule();
            resetStandings();
            enterMenu(117);
            return;
          }
          if (round > 0) {
            enterMenu(122);
            loadTeam(0, participants[playerTeam], 0);
            return;
          }
        }
        break;
      case 111:
        // Find the player's opponent for the current cup round
        if (round == 0) {
          // Group rounds pair positions within a group of four: position 5 meets 4 in round 0, 7
          // in round 1 and 6 in round 2.
          if (playerTeam % 2 == 0) {
            opponent = (byte) (playerTeam + 1);
          } else {
            opponent = (byte) (playerTeam - 1);
          }
        } else if (round == 1) {
          if (playerTeam % 4 / 2 == 0) {
            opponent = (byte) (playerTeam + 2);
          } else {
            opponent = (byte) (playerTeam - 2);
          }
        } else if (round == 2) {
          opponent = (byte) (playerGroup * 4 + 3 - playerTeam % 4);
        } else if (round < 7) {
          // The state is re-evaluated on every call with no key test, so an eliminated player goes
          // straight to state 112.
          if (eliminated) {
            enterMenu(112);
            return;
          }
          int unused = 0;
          int pairIndex;
          // Scans the current block for playerTeam. For round 4 it looks at entries 16 to 23; if
          // found at index 3, the odd index pairs it with entry 16 + 2 = 18.
          for (pairIndex = 0; pairIndex < POWERS_OF_TWO[7 - round] && knockoutPairs[ROUND_OFFSETS[round - 3] + pairIndex] != playerTeam; pairIndex++) {}
          if (pairIndex % 2 == 0) {
            opponent = knockoutPairs[ROUND_OFFSETS[round - 3] + pairIndex + 1];
          } else {
            opponent = knockoutPairs[ROUND_OFFSETS[round - 3] + pairIndex - 1];
          }
        } else if (round == 7) {
          // After the final, a loss goes to state 112; otherwise it goes to state 113 and the
          // record is saved.
          if (lastResult == 1) {
            enterMenu(112);
            return;
          }
          enterMenu(113);
          accessGameRecord(true);
          return;
        }
        selectedTeams[1] = opponent;
        loadTeam(1, participants[selectedTeams[1]], 0);
        // Extra time and penalties apply only in knockout rounds; group rounds 0 to 2 can end
        // level.
        extraTimeEnabled = penaltiesEnabled = round > 2;
        enterMenu(114);
        return;
      case 112:
        if (isKeyTapped(8448)) {
          enterMenu(101);
          round = 0;
          return;
        }
        break;
      case 113:
        if (isKeyTapped(8448)) {
          if (competition == 1) {
            if (round == 7) {
              // The first confirm after the final only sets cupFinalDone and refreshes; later
              // confirms fall through to break.
              if (!cupFinalDone) {
                cupFinalDone = true;
                refreshScreen();
                return;
              }
              break;
            }
            // Group-stage end is round 3 for 32-team cups and round 4 for 16-team ones.
            if (round == 3 + tournamentType % 2) {
              enterMenu(111);
              return;
            }
            if (round == 0) {
              enterMenu(111);
              return;
            }
            break;
          }
          if (round == 0) {
            enterMenu(122);
            return;
          }
          // Any later round finishes the season, shows state 125, resets round and saves.
          finishSeason();
          enterMenu(125);
          round = 0;
          accessRecordStore(true, new StringBuffer().append("league_sav").append(tournamentType).toString());
          return;
        }
        break;
      case 114:
        if (isKeyTapped(8448)) {
          if (competition == 1) {
            // Rounds 1 and 2 go straight to state 116; round 0 and knockout rounds go to state 128
            // for tournament type 0.
            if (0 < round && round < 3) {
              enterMenu(116);
            } else {
              enterMenu(tournamentType == 0 ? 128 : 116);
            }
            prepareCupMatch();
            // Group rounds 0 to 2 clear knockoutStage, later rounds set it; prepareCupMatch runs
            // before this flag changes.
            if (round < 3) {
              knockoutStage = false;
            } else {
              knockoutStage = true;
            }
          } else {
            enterMenu(116);
            // seasonOver was set by state 122 when the player's season ended without first place;
            // confirming saves and leaves for the main menu.
            if (seasonOver) {
              round = 0;
              accessRecordStore(true, new StringBuffer().append("league_sav").append(tournamentType).toString());
              enterMenu(101);
              seasonOver = false;
            } else {
              setupLeagueMatch();
            }
          }
        } else if (isKeyTapped(4096)) {
          enterMenu(101);
        }
        if (competition == 1) {
          if (isKeyTapped(4)) {
            // Browses the groups, participantCount >> 2 of them: 8 for 32 entrants.
            selectedIndex = wrapIndex(++selectedIndex, participantCount >> 2);
            return;
          }
          if (isKeyTapped(64)) {
            selectedIndex = wrapIndex(--selectedIndex, participantCount >> 2);
            return;
          }
          break;
        }
        // The league table cursor has participantCount - 3 positions, matching the clamp to
        // participantCount - 4 in enterMenu.
        moveSelection(participantCount - 3);
        return;
      case 115:
        if (isKeyTapped(8448)) {
          // The last group round of a cup leads to state 126 before the knockout matches.
          if (round == 3 + tournamentType % 2 && competition == 1) {
            enterMenu(126);
            return;
          }
          if (competition == 1) {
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
        if (!isKeyTapped(4096) && (selectedIndex >= (inMatch ? 1 : 3) || !isKeyTapped(256))) {
          break;
        }
        if (inMatch) {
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
        // with seasonOver set.
        if (round == participantCount - 1) {
          simulateRound();
          if (leagueRank == 0) {
            enterMenu(113);
            return;
          }
          enterMenu(114);
          seasonOver = true;
          return;
        }
        round++;
        // Round 1 sets up the player's match instead of simulating; later rounds are simulated and
        // shown in state 115.
        if (round == 1) {
          setupLeagueMatch();
          enterMenu(114);
          return;
        }
        simulateRound();
        enterMenu(115);
        return;
      case 123:
        if (isKeyTapped(8448)) {
          // The cursor row becomes the tournament type, which also picks the save name, so each
          // type keeps its own cup and league save.
          tournamentType = selectedIndex;
          round = 0;
          if (competition == 1) {
            accessRecordStore(false, new StringBuffer().append("cup_sav").append(tournamentType).toString());
          } else {
            // The league defaults to 32 teams and rank 0 before the save load, which can override
            // them.
            participantCount = 32;
            leagueRank = 0;
            resetLeague();
            accessRecordStore(false, new StringBuffer().append("league_sav").append(tournamentType).toString());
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
            if (quitTarget == 0) {
              quitMatch();
              menuReturnState = 101;
              inMatch = false;
            } else {
              exitGame();
            }
          } else if (inMatch) {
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
          if (!eliminated) {
            enterMenu(113);
            return;
          }
          enterMenu(112);
          return;
        }
        if (isKeyTapped(4)) {
          selectedIndex = wrapIndex(++selectedIndex, participantCount >> 2);
          return;
        }
        if (isKeyTapped(64)) {
          selectedIndex = wrapIndex(--selectedIndex, participantCount >> 2);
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
          // Four language entries wrap around; tick restarts so the new choice animates from zero.
          selectedIndex = wrapIndex(--selectedIndex, 4);
          return;
        }
        if (isKeyTapped(4)) {
          tick = 0;
          selectedIndex = wrapIndex(++selectedIndex, 4);
          return;
        }
        // Entries with no file are ignored. Failures while loading the language or reloading texts
        // are swallowed, and on success the code pauses for 500 ms.
        if (isKeyTapped(8448) && languageFiles[selectedIndex] != null) {
          languageFile = languageFiles[selectedIndex];
          try {
            loadLanguage();
          } catch (Exception e) {}
          try {
            textImages[0] = null;
            textImages[1] = null;
            textImages[2] = null;
            textImages[3] = null;
            reloadTexts();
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
    // The screen is refreshed before menuState changes, and redraw is set so the next paint shows
    // the new state.
    refreshScreen();
    menuState = newState;
    redraw = true;
    tick = 0;
    selectedIndex = 0;
    boxWidth = 176;
    boxHeight = 130;
    animCounters[11] = 0;
    if (newState == 103) {
      // Tournament type 1 starts the team grid at id 32, the second page; both slots start on the
      // cursor's team.
      if (tournamentType == 1) {
        selectedIndex = 32;
      }
      teamSlot = 0;
      selectedTeams[0] = selectedTeams[1] = selectedIndex;
      loadTeam(teamSlot, selectedIndex, 0);
      return;
    }
    if (newState == 117) {
      nameLength = 0;
      for (int i = 0; i < 10; i++) {
        nameChars[i] = '\0';
      }
    } else {
      if (newState == 124) {
        selectedIndex = 1;
        return;
      }
      if (newState == 106) {
        boxHeight = 148;
        return;
      }
      // States 114 and 126 share the group or table cursor setup in the else branch; every other
      // state is checked below.
      if (newState != 114 && newState != 126) {
        if (newState == 101) {
          selectedIndex = mainMenuSelection;
          return;
        }
        if (newState == 125) {
          // With no stored records a message is shown; otherwise the cursor starts on the newest
          // record and loads the team id in its second byte.
          if (recordCount == 0) {
            messageView.show(0, -3, 0, 0, 0, 0, 0);
          } else {
            selectedIndex = recordCount - 1;
            loadTeam(0, records[selectedIndex][1], 0);
          }
          animCounters[0] = 0;
          return;
        }
        if (newState == 113) {
          animCounters[0] = 0;
          animCounters[1] = 0;
          return;
        }
        if (newState == 112) {
          animCounters[0] = 0;
          return;
        }
        // Competition matches reset to kit combination 0 and use the same kit clash check as quick
        // matches.
        if (newState == 104 && competition != 0) {
          kitCombination = 0;
          loadTeam(0, participants[selectedTeams[0]], kitCombination / 2);
          loadTeam(1, participants[selectedTeams[1]], kitCombination % 2);
          if (kitColors[0] == kitColors[1]) {
            kitCombination = 1;
            loadTeam(1, participants[selectedTeams[1]], 1);
            return;
          }
        } else {
          if (newState == 54) {
            selectedIndex = difficulty;
            return;
          }
          if (newState == 105) {
            listScroll = 0;
            return;
          }
          // The && binds first: state 102 always refreshes, state 120 only outside a match.
          if (newState == 102 || newState == 120 && !inMatch) {
            refreshResources(false);
          }
        }
      } else {
        if (competition == 1) {
          selectedIndex = playerGroup;
          return;
        }
        // The table cursor starts at the player's rank but stops at participantCount - 4: rank 30
        // of 32 shows from 28.
        selectedIndex = leagueRank;
        if (selectedIndex > participantCount - 4) {
          selectedIndex = participantCount - 4;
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
}
