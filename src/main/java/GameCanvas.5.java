import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas
  implements Runnable {
  private static Graphics graphics;
  public static DirectGraphics directGraphics;
  public static String[] texts;
  private static String arrayPath;
  private static Image bgImage;
  private static Image backgroundImage;
  private static Image digitImage;
  private static Image iconImage;
  private static Image frameImage;
  private static Image iconImageB;
  public static float scale;
  public static int frameCount;
  public static boolean enabled;
  public static long lastTime;
  public static int speed;
  public static int counter;
  static int[][] grid;
  public static int level;
  public static int targetLevel;
  private static int tick;
  private static int selectedIndex;
  private static int[] digitCodes;
  static int highlightedIndex;
  public static int pageOffset;
  public static boolean dirty;
  private static int rowCount;
  private static int scrollY;
  private static int cursorX2;
  private static boolean initialized;
  private static char[] charBuffer;
  // first letter of each phone key group; the last entry closes the final group
  private static final char[] letterCodes = {
          65, 68, 71, 74, 77, 80, 84, 87, 91
  };
  private static int cursorPos;
  private static int holdTimer;
  private static int letterIndex;
  private static String playerName;
  private static int inputState;
  private static int viewMode;
  private static int savedSelection;
  private static int bestIndex;
  private static int layoutHeight;
  private static int textWidth;
  private static String errorText;
  private static boolean initialized2;
  public static String[] labels;
  public static boolean paused3;
  private static boolean canvasReady;
  public static int clockHour;
  protected static int cameraX;
  protected static int cameraY;
  protected static int cameraPitch;
  protected static int cameraYaw;
  public static int cameraZ;
  public static int cameraVariant;
  public static int animFrames;
  public static int viewWidth;
  public static int scrollOffset;
  public static int boardBottom;
  static final byte[] barSizes = {
          10, 5
  };
  public static int gameMode;
  private static byte[][] goalRecords;
  private static String[] labels2;
  static String[] teamNames;
  public static String[][] cardNames;
  public static String[] positionNames;
  public static byte[] saveData;
  public static byte[][] handBits;
  private static byte[] cellOrder;
  private static int phase2;
  private static byte[] keyD;
  private static int slotCount;
  private static int fontMode;
  private static int variant;

  private static void moveSelection(int step) {
    if (isKeyTapped(16)) {
      selectedIndex = wrapIndex(++selectedIndex, step);
      canvasReady = true;
    } else if (isKeyTapped(1)) {
      selectedIndex = wrapIndex(--selectedIndex, step);
      canvasReady = true;
    }
  }

  private static void paintSquad() {
    graphics.setClip(0, 0, 176, 208);
    graphics.clipRect(0, 0, 176, 208);
    drawBar(89, 46, 87, 131, 10986151, 0);
    if (paused3) {
      drawDigit(0, 94, 51);
    } else if (fontMode == 0) {
      drawTensDigit(graphics, digitCodes[0], 94, 51);
      drawMarker(graphics, digitCodes[0], 94, 51, 0);
    } else {
      drawTensDigit(graphics, cellOrder[digitCodes[0]], 94, 51);
      drawMarker(graphics, cellOrder[digitCodes[0]], 94, 51, 0);
    }
    drawText(graphics, teamNames[0], 112, 54, 1, 0, 2);
    if (level == 105) {
      drawHand(135, 154, 15, selectedIndex == 0);
      int cur = 0 + selectedIndex * 8;
      drawDiamond(135, 154,
              (5 - saveData[cur + 0]) * 2,
              (5 - saveData[cur + 1]) * 2,
              (5 - saveData[cur + 3]) * 2,
              (5 - saveData[cur + 2]) * 2, false);
      if (highlightedIndex != -1) {
        int hi = 0 + highlightedIndex * 8;
        drawDiamond(135, 154,
                (5 - saveData[hi + 0]) * 2,
                (5 - saveData[hi + 1]) * 2,
                (5 - saveData[hi + 3]) * 2,
                (5 - saveData[hi + 2]) * 2, true);
        drawSplitTriangle(135, 154,
                (5 - saveData[hi + 0]) * 2,
                -(5 - saveData[hi + 2]) * 2,
                (5 - saveData[cur + 0]) * 2,
                -(5 - saveData[cur + 2]) * 2);
        drawSplitTriangle(135, 154,
                -(5 - saveData[hi + 1]) * 2,
                -(5 - saveData[hi + 2]) * 2,
                -(5 - saveData[cur + 1]) * 2,
                -(5 - saveData[cur + 2]) * 2);
        drawSplitTriangle(135, 154,
                -(5 - saveData[hi + 1]) * 2,
                (5 - saveData[hi + 3]) * 2,
                -(5 - saveData[cur + 0]) * 2,
                (5 - saveData[cur + 3]) * 2);
        drawSplitTriangle(135, 154,
                (5 - saveData[hi + 0]) * 2,
                (5 - saveData[hi + 3]) * 2,
                (5 - saveData[cur + 0]) * 2,
                (5 - saveData[cur + 3]) * 2);
      }
      drawText(graphics, texts[116], 125, 109, 1, 1, 2);
      drawText(graphics, labels[0], 125, 120, 1, 1, 2);
      graphics.setClip(0, 0, 176, 208);
      graphics.clipRect(0, 0, 176, 208);
      graphics.setColor(0);
      for (int row = 1; row < 5; row++)
        graphics.drawLine(110 + row, 101 + row, 166, 101 + row);
    } else if (level == 109) {
      drawText(graphics, texts[116], 125, 109, 1, 1, 2);
      drawText(graphics, labels[0], 125, 120, 1, 1, 2);
      drawHand(135, 154, 15, false);
      drawDiamond(135, 154,
              (5 - handBits[0][3]) * 2,
              (5 - handBits[0][2]) * 2,
              (5 - handBits[0][1]) * 2,
              (5 - handBits[0][0]) * 2, true);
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


      drawText(graphics, idx < 11 ? texts[135 + Battle.leftSide.units[idx].slot] : texts[135 + saveData[0 + idx * 8 + 7]], 3, y + 1, 1, 0, 2);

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
    if ((saveData[offA + 7] == 0) ^ (saveData[offB + 7] == 0)) return;
    for (int k = 0; k < 8; k++) {
      byte tmp = saveData[offA + k];
      saveData[offA + k] = saveData[offB + k];
      saveData[offB + k] = tmp;
    }

    String tmpName = cardNames[0][first];
    cardNames[0][first] = cardNames[0][second];
    cardNames[0][second] = tmpName;
    if (paused3) dirty = true;
  }

  private static void paintFixtures() {
    graphics.setClip(0, 0, 176, 208);
    graphics.clipRect(0, 0, 176, 208);
    drawBar(20, 67, 136, 100, 10986151, 1);
    drawPanel(graphics, 20, 155, 137, 13);
    String label;
    if (fontMode == 1) {
      int zero = 0;
      int offset;
      if (level == 115) {
        offset = 4;
      } else {
        offset = 3;
      }
      if (!initialized) {
        label = texts[99];
      } else {
        label = texts[100 + phase2 - offset];
      }
    } else {
      label = texts[22];
    }
    drawText(graphics, label, 88, 159, 1, 1, 2);
    rowCount = 0;
    while (rowCount < slotCount >> 1 && keyD[rowCount * 4] != -1) rowCount++;
    cursorX2 = scrollY;
    for (int row = 0; row < rowCount; row++) {
      if (row % 2 == 0) {
        if (!initialized && fontMode == 1) {
          cursorX2 += 18;
          if (cursorX2 > 67 + barSizes[1] && cursorX2 < 147 - barSizes[1])
            drawText(graphics, new StringBuffer().append(texts[99]).append(" ").append((char) (65 + (row >> 1))).toString(), 88, cursorX2 + 3, 1, 1, 2);
        }
      }
      cursorX2 += 18;
      if (cursorX2 > 79 && cursorX2 < 143) {
        if (keyD[row * 4] != digitCodes[0] || tick % 10 < 5) {
          drawTensDigit(graphics, cellOrder[keyD[row * 4]], 34, cursorX2);
          drawFrame(graphics, cellOrder[keyD[row * 4]], 34, cursorX2);
        }

        drawText(graphics, labels2[cellOrder[keyD[row * 4]]], 56, cursorX2 + 3, 1, 0, 2);
        if (keyD[row * 4 + 1] != digitCodes[0] || tick % 10 < 5) {
          drawTensDigit(graphics, cellOrder[keyD[row * 4 + 1]], 130, cursorX2);
          drawFrame(graphics, cellOrder[keyD[row * 4 + 1]], 130, cursorX2);
        }

        drawText(graphics, labels2[cellOrder[keyD[row * 4 + 1]]], 107, cursorX2 + 3, 1, 0, 2);
        if (level == 115) {
          drawText(graphics, new StringBuffer().append(keyD[row * 4 + 2]).append(" - ").append(keyD[row * 4 + 3]).toString(), 88, cursorX2 + 3, 1, 1, 2);
        } else {
          drawText(graphics, "    -   ", 88, cursorX2 + 3, 1, 1, 2);
        }
      }
    }

    scrollY--;
    if (scrollY + rowCount * (!initialized && fontMode == 1 ? 3 : 2) * 18 / 2 < 82) {
      scrollY = 122;
    }
  }

  private static void drawButton(int x, int y, int variant) {
    graphics.setClip(x, y, 40, 45);
    graphics.clipRect(x, y, 40, 45);
    if (variant == 1) {
      graphics.drawImage(frameImage, x, y, 0);
    } else {
      graphics.drawImage(iconImageB, x, y, 0);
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
      int typedWidth = measureText(typed, 0);
      int caretWidth = 14;
      if (charBuffer[cursorPos] != '\u0000')
        caretWidth = measureText(new StringBuffer().append("").append(charBuffer[cursorPos]).toString(), 0);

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
      if (charBuffer[cursorPos] >= letterCodes[letterIndex] && charBuffer[cursorPos] < letterCodes[letterIndex + 1] - 1) {
        charBuffer[cursorPos]++;
      } else {
        charBuffer[cursorPos] = letterCodes[letterIndex];
      }

      holdTimer = 0;
    } else if (holdTimer > 10 && charBuffer[cursorPos] != '\u0000' && cursorPos < 9 && inputState == 0) {
      cursorPos++;
      holdTimer = -1;
    } else if (isKeyTapped(4) && cursorPos < 9 && inputState == 0) {
      if (charBuffer[cursorPos] != '\u0000') {
        cursorPos++;
      }
    } else if (isKeyTapped(64) && cursorPos > 0 && inputState == 0) {
      charBuffer[cursorPos] = '\u0000';
      cursorPos--;
    }
    if (isKeyTapped(8192)) {
      if (charBuffer[0] != '\u0000') {
        setScreen(102);
        playerName = "";
        for (int k = 0; k < 10 && charBuffer[k] != '\u0000'; k++)
          playerName = new StringBuffer().append(playerName).append(charBuffer[k]).toString();

        inputState = 0;
      }
    } else if (isKeyTapped(4096)) {
      setScreen(110);
      inputState = 0;
      phase2 = 0;

      if (fontMode == 1) {
        accessRecordStore(false, new StringBuffer().append("cup_sav").append(variant).toString());
      } else {
        accessRecordStore(false, new StringBuffer().append("league_sav").append(variant).toString());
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

      drawCheckButton(88, 135, 22, 0);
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
    Entity.goal.advanceFrame();
    Entity.goal.setAnimation(31, false);
    Entity.goal.sprite.draw(graphics, x, y, ((Entity) Entity.goal).flipX, ((Entity) Entity.goal).flipY, Entity.goal.frameData, viewMode == 0 ? saveData[0 + selectedIndex * 8 + 5] : saveData[0 + bestIndex * 8 + 5]);
    if (isKeyTapped(8448)) {
      if (viewMode == 0) {
        savedSelection = selectedIndex;
        viewMode++;
      } else {
        if (fontMode == 0) {
          setScreen(101);
        } else if (fontMode == 1) {
          setScreen(115);
        } else {
          setScreen(122);
        }
        viewMode = 0;
      }
    }
    paintTitleBar(texts[9], false, true);
  }

  private static void updateHeaderText(boolean skipScene, boolean showTiles) {
    graphics.setClip(0, 0, 176, 208);
    graphics.clipRect(0, 0, 176, 208);
    if (!skipScene && paused3) {
      sortCarsByDepth();
      renderScene2();
      renderFrame();
    }
    if (showTiles && iconImage != null) {
      graphics.setClip(0, 0, 176, 208);
      graphics.clipRect(0, 0, 176, 208);
      for (int y = 28; y < 208; y += 12)
        graphics.drawImage(iconImage, 0, y, 0);
    }
    String versus = "  vs.  ";
    if (level == 108) {
      errorText = new StringBuffer().append(teamNames[0]).append(versus).append(teamNames[1]).toString();
    } else if (level == 3) {
      if (gameMode == 2) {
        errorText = texts[23];
      } else {
        errorText = new StringBuffer().append(teamNames[0]).append(versus).append(teamNames[1]).append("    ").append(clockHour).append("'").append("    ").append(Battle.leftSide.score).append(" : ").append(Battle.rightSide.score).append("    ").toString();
        int limit;
        if ((limit = Battle.leftSide.score + Battle.rightSide.score) > 100) limit = 100;
        for (int k = 0; k < limit; k++) {
          if (goalRecords[k][0] != goalRecords[k][2]) {
            errorText = new StringBuffer().append(errorText).append("OG ").toString();
            if (goalRecords[k][2] == 0) {
              errorText = new StringBuffer().append(errorText).append(positionNames[goalRecords[k][1]]).append(" ").toString();
            } else {
              errorText = new StringBuffer().append(errorText).append(cardNames[1][goalRecords[k][1]]).append(" ").toString();
            }
          } else if (goalRecords[k][0] == 0) {
            errorText = new StringBuffer().append(errorText).append(positionNames[goalRecords[k][1]]).append(" ").toString();
          } else {
            errorText = new StringBuffer().append(errorText).append(cardNames[1][goalRecords[k][1]]).append(" ").toString();
          }
          if (goalRecords[k][3] == -1) {
            errorText = new StringBuffer().append(errorText).append(" P").toString();
          } else {
            errorText = new StringBuffer().append(errorText).append(" ").append(goalRecords[k][3]).append("'    ").toString();
          }
        }
      }
    } else if (level == 101 || level == 110 || level == 124 || level == 114 && fontMode == 2) {
      errorText = texts[176];
    } else if (level == 114 && phase2 < 3 && fontMode == 1) {
      errorText = texts[177];
    } else if (level == 102 || level == 107) {
      errorText = texts[178];
    } else if (level == 103) {
      errorText = texts[181];
    } else if (level == 104) {
      errorText = texts[182];
    } else if (level == 121 || level == 119) {
      errorText = texts[180];
    } else if (level == 125) {
      errorText = texts[183];
    } else {
      errorText = texts[175];
    }
  }

  public static final void paintTitleBar(String text, boolean showRight, boolean showLeft) {
    drawHeader(graphics, (String) null);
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
    textWidth = drawText(graphics, errorText, layoutHeight, 24, 1, 0, 0);
    layoutHeight -= 3;
    if (layoutHeight + textWidth < 0) {
      layoutHeight = 136;
    }
    graphics.setClip(0, 0, 176, 208);
    graphics.clipRect(0, 0, 176, 208);
  }

  static {
    graphics = null;
    directGraphics = null;
    arrayPath = "/array.bin";
    enabled = true;
    lastTime = 0L;
    speed = 1;
    counter = 0;
    targetLevel = 101;
    tick = 0;
    selectedIndex = 0;
    digitCodes = new int[2];
    highlightedIndex = -1;
    pageOffset = 0;
    dirty = false;
    rowCount = 0;
    scrollY = 0;
    cursorX2 = 0;
    initialized = false;
    charBuffer = new char[10];
    cursorPos = 0;
    holdTimer = -1;
    letterIndex = 0;
    inputState = 0;
    viewMode = 0;
    savedSelection = 0;
    bestIndex = 0;
    layoutHeight = 0;
    textWidth = 0;
    initialized2 = false;
    labels = new String[2];
    paused3 = false;
    canvasReady = false;
    cameraX = 0;
    cameraY = -550;
    cameraPitch = 58;
    cameraYaw = 0;
    cameraVariant = 0;
    animFrames = 0;
    viewWidth = 320;
    scrollOffset = 0;
    boardBottom = 238;
    goalRecords = new byte[100][5];
    labels2 = new String[49];
    teamNames = new String[2];
    cardNames = new String[2][20];
    positionNames = new String[11];
    saveData = new byte[320];
    handBits = new byte[2][4];
    cellOrder = new byte[32];
    phase2 = 0;
    keyD = new byte[64];
    slotCount = 0;
    fontMode = 0;
    variant = 0;
  }
}
