/*
 * Draws a 176x208 full-screen canvas, including transition animations, a radar and a power bar. It
 * also records battle frames into a replay ring buffer and plays them back, turns device key
 * events into per-tick key states, and provides integer geometry and binary loading helpers. All
 * state is in static fields. keyPressed and keyReleased change keysHeld as events arrive.
 * updateKeyEdges then works out the keys pressed and released since its last call, which the isKey
 * methods read. recordReplayFrame packs 23 entities into ringBuffer each tick, and playReplayFrame
 * unpacks them from replayRead, writes them back onto the entities and draws the scene.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{

    /**
     * Each call draws one frame of a panel opening and advances animFrame. Two white lines grow 36
     * px per frame from opposite edges until endFrame. After that a single middle line is drawn
     * from offsetX, which grows by 88 per frame, so the line is gone two frames past endFrame. In
     * the five frames before endFrame, offsetY grows by step, which moves the lines toward the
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
            graphics.drawLine(0, y + offsetY, animFrame * 36, y + offsetY);
            graphics.drawLine(176 - animFrame * 36, (y + height) - offsetY, 176, (y + height) - offsetY);
        } else
        {
            graphics.drawLine(offsetX, y + height / 2, 176, y + height / 2);
        }
        if(animFrame > 4)
        {
            fillTiledImage(0, y + 1 + offsetY, 176, (height - 1) - offsetY * 2);
            if(animFrame > endFrame - 6 && animFrame < endFrame)
                offsetY += step;
            if(animFrame > endFrame)
                offsetX += 88;
        }
        animFrame++;
    }

    /**
     * Frame counts are taken relative to startFrame. First a 70 px line slides in from the right
     * and stops with its left end at targetX. At relative frame duration + 2, offsetX is set to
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
            graphics.drawLine(176 - offsetX, y, (176 - offsetX) + 70, y);
            if(176 - offsetX - 1 > targetX)
                offsetX += (176 - targetX) >> 1;
        } else
        if(animFrame - startFrame > duration + 1 && animFrame - startFrame < duration + 3)
        {
            offsetX = targetX;
        } else
        if(animFrame - startFrame < duration + delay + 1 && animFrame - startFrame >= delay)
        {
            graphics.setClip(0, y - 1, 176, 2);
            graphics.clipRect(0, y - 1, 176, 2);
            graphics.setColor(0xffffff);
            graphics.drawLine(offsetX, y, offsetX + 70, y);
            if(offsetX < 176)
                offsetX += (176 - targetX) >> 1;
        }
        animFrame++;
    }

    /**
     * The pattern image is tiled vertically every 12 px at x 0, clipped to the box, and then a
     * white outline is drawn over it. The clip is widened by one because drawRect covers width + 1
     * by height + 1 pixels.
     */
    public static final void drawPatternBox(int i, int j, int k, int l)
    {
        if(patternImage != null)
        {
            graphics.setClip(i, j, k, l);
            graphics.clipRect(i, j, k, l);
            for(int i1 = j; i1 < j + l; i1 += 12)
                graphics.drawImage(patternImage, 0, i1, 0);

        }
        graphics.setClip(i, j, k + 1, l + 1);
        graphics.clipRect(i, j, k + 1, l + 1);
        graphics.setColor(0xffffff);
        graphics.drawRect(i, j, k, l);
    }

    /**
     * The two hint lines slide in 20 px per subState2 step from opposite sides and meet at x 88
     * when subState2 reaches 10 (288 - 200 and -112 + 200). They are drawn only between animFrame
     * 5 and 44 of the wipe.
     */
    private static void drawHint()
    {
        drawWipePanel(80, 53, 50, 6, 0x7f7f7f);
        if(animFrame > 4)
            if(subState2 < 10 && animFrame < 45)
            {
                drawText(graphics, texts[215], 288 - subState2 * 20, 90, 0, 1, 1);
                drawText(graphics, texts[216], -112 + subState2 * 20, 112, 0, 1, 1);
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
        if(screenState == 4 && (Battle.phase == 0 || Battle.state == 9 || Battle.phase == 1 && Battle.state == 0 && Battle.stateTimer <= 14))
        {
            recordSize = 92;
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
                        + (!Entity.paused && !Entity.halted && !Soldier.isBusy() ? 0 : 0x8000000)
                        + (!Entity.paused && !Soldier.isBusy() ? 0x10000000 : 0)
                        + (entity.mirrored ? 0x20000000 : 0)
                        + (entity.animSet.index == 1 ? 0x40000000 : 0);
            }

            int free;
            // replayRecorded separates an empty buffer from one where write has caught up to
            // start. At the start both indexes are 0, so free is the whole 7361.
            if(replayStart >= replayWrite && replayRecorded)
                free = replayStart - replayWrite;
            else
                free = 7361 - replayWrite + replayStart;
            // drop the oldest frames until the new one fits
            while(free < recordSize)
            {
                free += 92;
                replayStart += 92;
                if(replayStart >= 7361)
                    replayStart -= 7361;
            }
            // A frame that would end exactly at 7361 takes the split path with an empty second
            // copy, so replayWrite wraps to 0.
            if(replayWrite + recordSize < 7361)
            {
                System.arraycopy(replayFrame, 0, ringBuffer, replayWrite, recordSize);
                replayWrite += recordSize;
            } else
            {
                int part = 7361 - replayWrite;
                System.arraycopy(replayFrame, 0, ringBuffer, replayWrite, part);
                System.arraycopy(replayFrame, part, ringBuffer, 0, recordSize - part);
                replayWrite = recordSize - part;
            }
            replayRecorded = true;
        }
    }

    /**
     * Returns true once replayRead has reached replayWrite, meaning there is nothing left to play.
     * Otherwise it copies one frame out of the ring, wrapping the same way recording does, and
     * writes it back onto the 23 entities. It then picks a camera, draws the scene and returns
     * false. The caller sets replayRead; this method only advances it.
     */
    public static final boolean playReplayFrame()
    {
        if(replayRead == replayWrite)
            return true;
        recordSize = 92;
        if(replayRead + recordSize < 7361)
        {
            System.arraycopy(ringBuffer, replayRead, replayFrame, 0, recordSize);
        } else
        {
            int part = 7361 - replayRead;
            System.arraycopy(ringBuffer, replayRead, replayFrame, 0, part);
            System.arraycopy(ringBuffer, 0, replayFrame, part, recordSize - part);
        }
        replayRead += recordSize;
        if(replayRead >= 7361)
            replayRead -= 7361;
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
            entity.mirrored = (replayFrame[i * 4 + 3] >> 29 & 1) == 1;
            // The player (index 22) keeps its own animation set. Its flag bits are loaded into
            // fieldFlag1 and fieldFlag2 for this one frame instead.
            if(i != 22)
                entity.animSet = AnimSet.sets[replayFrame[i * 4 + 3] >> 30 == 1 ? 1 : 0];
            // spriteId is worked out again from the restored animation and frame, so the replay
            // does not need to store it.
            entity.spriteId = entity.animSet.frames[entity.animId][entity.frameIndex] & 0x3ff;
            if(i == 22)
            {
                fieldFlag1 = (replayFrame[i * 4 + 3] >> 27 & 1) == 1;
                fieldFlag2 = (replayFrame[i * 4 + 3] >> 28 & 1) == 1;
            }
        }

        // Unless cameraMode is 4, every played frame gets a new camera. In phase 6 this is camera
        // 2, otherwise a random one from 0 to 2, and the flag passed with it is random too.
        if(cameraMode != 4)
        {
            int camera;
            if(Battle.phase == 6)
                camera = 2;
            else
                camera = randomRange(0, 2);
            setReplayCamera(camera, randomRange(0, 1) > 0);
        }
        prepareFrame(false);
        beginScene();
        drawScene();
        if(Battle.phase == 6)
        {
            graphics.setColor(0xffff00);
            // In phase 6 a yellow line is drawn through markerX, between field y 336 and -336.
            // Each end is projected separately, and its visibility is passed on to the line
            // drawing.
            boolean visible1 = projectPoint(Soldier.markerX >> 8, 336, viewMatrix);
            int x1 = projectedX;
            int y1 = projectedY;
            boolean visible2 = projectPoint(Soldier.markerX >> 8, -336, viewMatrix);
            int x2 = projectedX;
            int y2 = projectedY;
            drawProjectedLine(graphics, x1, y1, visible1, x2, y2, visible2);
        }
        endScene();
        // The flags are cleared so that their replayed values only affect the frame just drawn.
        fieldFlag1 = false;
        fieldFlag2 = false;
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
    protected final void keyPressed(int i)
    {
        int key;
        // a direction key replaces the other held directions
        if((key = mapKeyCode(i)) <= 128)
            keysHeld &= ~0xff;
        keysHeld |= key;
        // In menu 117 the timing is skipped. That keeps the menu-only codes 16384 and 32768 (bits
        // 14 and 15) from indexing the 14-entry arrays.
        if(screenState == 2 && menuId == 117)
            return;
        int bit = highestBit(key);
        durations[bit] = clockTicks - pressTimes[bit];
        pressTimes[bit] = clockTicks;
    }

    protected final void keyReleased(int i)
    {
        int key = mapKeyCode(i);
        keysHeld &= ~key;
    }

    public static final boolean isKeyDown(int i)
    {
        return (keysHeld & i) != 0;
    }

    /**
     * On the menu screen (state 2), a matching tap also plays a sound: 15 for codes 256 or 8192,
     * and 5 for 4096. A lone 256 tap in menu 117 stays silent. The sound plays on every call that
     * matches, so asking twice in one tick plays it twice.
     */
    public static final boolean isKeyTapped(int i)
    {
        if(screenState == 2 && (menuId != 117 || keysPressedNow != 256) && (keysPressedNow & i) != 0)
            if((keysPressedNow & 0x2100) != 0)
                playSound(15);
            else
            if((keysPressedNow & 0x1000) != 0)
                playSound(5);
        return (keysPressedNow & i) != 0;
    }

    public static final boolean isKeyReleased(int i)
    {
        return (keysReleasedNow & i) != 0;
    }

    /**
     * A tap counts as double when the previous press of the same highest bit was fewer than 5
     * clockTicks earlier.
     */
    public static final boolean isKeyDoubleTapped(int i)
    {
        if(!isKeyTapped(i))
            return false;
        int bit = highestBit(i);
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
    private static int mapKeyCode(int i)
    {
        switch(i)
        {
        case -7:
            return 4096;
        case -6:
            return 8192;
        case -5:
            if(screenState == 2 && menuId == 117)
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
            if(screenState == 2 && menuId == 117)
                return 16384;
            return 64;
        case 53:
            return 256;
        case 54:
            if(screenState == 2 && menuId == 117)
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
        homeColor = 255;
        awayColor = 0xff0000;
    }

    /**
     * Draws a 72x46 field map with centre (128, 175). A position is divided by 15 and then by 256,
     * rounding half away from zero. For example, posX 38400 gives 2560 + 128 = 2688, shifted down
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
                int x = 128 + ((entity.posX / 15 + (entity.posX < 0 ? -128 : 128)) >> 8);
                int y = 175 + ((entity.posY / 15 + (entity.posY < 0 ? -128 : 128)) >> 8);
                graphics.setColor(awayLineColor);
                graphics.drawRect(x - 1, y - 1, 2, 2);
                graphics.setColor(awayColor);
                graphics.drawLine(x, y, x, y);
            }
        }

        for(int i = 0; i < 11; i++)
        {
            Entity entity;
            if((entity = Battle.leftSide.units[i]) != null)
            {
                int x = 128 + ((entity.posX / 15 + (entity.posX < 0 ? -128 : 128)) >> 8);
                int y = 175 + ((entity.posY / 15 + (entity.posY < 0 ? -128 : 128)) >> 8);
                graphics.setColor(homeLineColor);
                graphics.drawRect(x - 1, y - 1, 2, 2);
                graphics.setColor(homeColor);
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
        int px = 128 + ((player.posX / 15 + (player.posX < 0 ? -128 : 128)) >> 8);
        int py = 175 + ((player.posY / 15 + (player.posY < 0 ? -128 : 128)) >> 8);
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
            int tx = 128 + ((target.posX / 15 + (target.posX < 0 ? -128 : 128)) >> 8);
            int ty = 175 + ((target.posY / 15 + (target.posY < 0 ? -128 : 128)) >> 8);
            graphics.fillRect(tx - 1, ty - 1, 4, 4);
            graphics.setColor(20172);
            graphics.drawRect(tx - 2, ty - 2, 5, 5);
        }
    }

    /**
     * Must run before drawBar, since drawBar reads barVisible and divides by bandMax - bandMin,
     * and the check here keeps that divisor non-zero. The cursor moves 5 px per tick and bounces
     * between 8 and 53, which fits exactly: 8 + 9 * 5 = 53. It stays still when mode is 3 or the
     * selected unit's action is 4, during phase 0 or state 8.
     */
    private static void updateBar()
    {
        barVisible = (Battle.phase == 0 || Battle.inPlay) && (Soldier.controlledUnit == null || Soldier.controlledUnit.team.state == 0)
                && Soldier.selectedUnit != null && Soldier.selectedUnit.isCharging() && Soldier.bandMin != Soldier.bandMax;
        if(!barVisible)
            return;
        if(Soldier.mode != 3 && (Soldier.selectedUnit == null || Soldier.selectedUnit.action != 4) || Battle.phase != 0 && Battle.state != 8)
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
        if(currentScreen == 99 && Battle.phase == 0)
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
        long l = (1000L + lastTimeMs / 2L) / lastTimeMs;
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(255, 255, 255);
        graphics.drawString("F:" + l, 136, 168, 0);
        lastTimeMs = System.currentTimeMillis();
    }

    public static final int readBigEndianInt(byte abyte0[], int i)
    {
        return (abyte0[i] & 0xff) << 24 | (abyte0[i + 1] & 0xff) << 16 | (abyte0[i + 2] & 0xff) << 8 | abyte0[i + 3] & 0xff;
    }

    public static final short readBigEndianShort(byte abyte0[], int i)
    {
        return (short)((abyte0[i] & 0xff) << 8 | abyte0[i + 1] & 0xff);
    }

    /**
     * Reads four bytes as little-endian, the opposite of readBigEndianInt. For example, the bytes
     * 01 02 03 04 give 0x04030201.
     */
    public static final int readIntFromStream(DataInputStream datainputstream)
        throws Exception
    {
        int i = datainputstream.readUnsignedByte();
        int j = datainputstream.readUnsignedByte();
        int k = datainputstream.readUnsignedByte();
        int l = datainputstream.readUnsignedByte();
        return l << 24 | k << 16 | j << 8 | i;
    }

    /**
     * A binary search for the index of the highest set bit, so it works as floor(log2) for
     * positive input, and 0 and negative input give 0. For example, 8192 goes 256 → j 8, 4096 → j
     * 12, 16384 fails, 8192 → j 13.
     */
    public static final int highestBit(int i)
    {
        int j = 0;
        int l;
        if(i >= 65536)
        {
            j += 16;
            l = 0x1000000;
        } else
        {
            l = 256;
        }
        if(i >= l)
        {
            j += 8;
            l <<= 4;
        } else
        {
            l >>= 4;
        }
        if(i >= l)
        {
            j += 4;
            l <<= 2;
        } else
        {
            l >>= 2;
        }
        if(i >= l)
        {
            j += 2;
            l <<= 1;
        } else
        {
            l >>= 1;
        }
        if(i >= l)
            j++;
        return j;
    }

    /**
     * The upper bound k is checked first, so if j is greater than k the result is k.
     */
    public static final int clamp(int i, int j, int k)
    {
        if(i > k)
            return k;
        if(i < j)
            return j;
        else
            return i;
    }

    /**
     * Both bounds are included and may be given in either order. For example, randomRange(0, 2)
     * returns 0, 1 or 2.
     */
    public static final int randomRange(int i, int j)
    {
        if(j == i)
            return i;
        if(j < i)
        {
            int k = i;
            i = j;
            j = k;
        }
        int l = Math.abs(random.nextInt());
        return (l % (j - i + 1)) + i;
    }

    /**
     * An octagonal estimate of vector length: larger + 0.375 * smaller, using shifts. For example,
     * (300, 400) gives 700 - 150 - 75 + 37 = 512, where the true length is 500.
     */
    public static final int approxLength(int i, int j)
    {
        if(i < 0)
            i = -i;
        if(j < 0)
            j = -j;
        int k = i <= j ? i : j;
        return i + j - (k >> 1) - (k >> 2) + (k >> 3);
    }

    /**
     * Inputs have 8 fractional bits. (i >> 8) * i squares with 8 fractional bits left, and
     * integerSqrt brings the result back to the same scale. For example, 768 and 1024 (3 and 4)
     * give 6400, whose root is 1280, which is 5.
     */
    public static final int distance(int i, int j)
    {
        if(i < 0)
            i = -i;
        if(j < 0)
            j = -j;
        return integerSqrt((i >> 8) * i + (j >> 8) * j);
    }

    public static final int approxDistance(int i, int j)
    {
        return approxLength(i, j);
    }

    /**
     * Takes the dot product of each end of the segment from (i1, j1) to (k, l) with that segment's
     * direction, measured from (i, j). The result is true when exactly one of the two is positive.
     * That is when the foot of the perpendicular from (i, j) falls within the segment.
     */
    public static final boolean sameSide(int i, int j, int k, int l, int i1, int j1)
    {
        int k1 = k - i1;
        int l1 = l - j1;
        int i2 = i1 * i - k * i + j1 * j - l * j;
        return k1 * k + l1 * l + i2 > 0 ^ k1 * i1 + l1 * j1 + i2 > 0;
    }

    public static final boolean pointNearLine(int i, int j, int k, int l, int i1, int j1, int k1)
    {
        int l1 = k - i1;
        int i2 = l - j1;
        int j2 = i1 * i - k * i + j1 * j - l * j;
        // The same span test as sameSide, done first so that points beyond the ends of the segment
        // are rejected.
        if((l1 * k + i2 * l + j2 > 0) ^ (l1 * i1 + i2 * j1 + j2 > 0))
        {
            // k2 is the cross product, which equals the perpendicular distance times the segment
            // length. Comparing it with k1 times the approximate length checks the distance
            // against k1 without dividing.
            int k2 = -i2 * i + l1 * j + (i1 * l - k * j1);
            if(Math.abs(k2) < k1 * approxLength(l1, i2))
                return true;
            return false;
        }
        return false;
    }

    // fixed point square root with 8 fractional bits
    public static final int integerSqrt(int i)
    {
        if(i == 0)
            return 0;
        int j = i;
        int l;
        do
        {
            l = (j + i / j * 256) >> 1;
            if((j >= l ? j - l : l - j) < 256)
                return j;
            j = l;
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
     * fileBytes. If the read fails, the error is printed and fileBytes keeps its old value.
     */
    public static final void loadForms()
    {
        try
        {
            String s = "/form.bin";
            java.io.InputStream in = s.getClass().getResourceAsStream(s);
            DataInputStream dis = new DataInputStream(in);
            formCount = dis.readByte();
            fileBytes = new byte[formCount * 67];
            dis.readFully(fileBytes);
            dis.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * i selects the team row (0 or 1) and j the statistic. The counts are shorts.
     */
    public static final void incrementTeamStat(int i, int j)
    {
        teamStats[i][j]++;
    }

    public static int gameMode;

    public static int projectedX;

    public static int projectedY;

    private static boolean running2 = true;

    public static long clockTicks = 0L;

    public static int screenState = 1;

    public static int subState2 = 0;

    private static Graphics graphics;

    public static long elapsedTime = 0L;

    private static boolean hintShown = false;

    public static String[] texts;

    public static boolean debugMode = true;

    public static boolean paused2 = false;

    private static String dataPath = "/array.bin";

    public static int menuId;

    private static Image introImage;

    private static Image logoImage;

    private static Image[] arrowImages = new Image[4];

    private static Image arrowImage;

    private static Image cursorImage;

    private static Image patternImage;

    private static Image[] glyphImages = new Image[16];

    static Graphics hudGraphics;

    static Graphics backGraphics;

    private static boolean loaded = false;

    private static String errorMessage = null;

    public static boolean dirty = false;

    private static char[] charBuffer = new char[10];

    private static String playerName;

    static byte[][][] mapData = null;

    /**
     * Shared by the wipe and sliding-line animations, and each of their calls advances animFrame
     * by one. Nothing in these methods resets the counters between animations.
     */
    public static int animFrame = 0;
    public static int offsetY = 0;
    public static int offsetX = 0;

    private static final Font defaultFont = Font.getFont(64, 0, 8);

    public static int currentScreen;

    public static float[] viewMatrix = new float[16];

    public static int cameraMode;

    public static int viewWidth = 320;

    public static int menuItemHeight;

    static int hintX;

    static int hintY;

    public static int capacity = 10;

    public static int firstVisible = 0;

    public static int blinkCounter = 92;

    public static int hudX = 18;

    // replay ring buffer, 92 ints per frame
    private static int[] ringBuffer = new int[7361];

    public static int replayStart;

    public static int replayWrite;

    public static int replayRead;

    /**
     * Set by the first recorded frame, after which replayStart equal to replayWrite means the
     * buffer is full, not empty.
     */
    public static boolean replayRecorded;

    /**
     * Scratch space for one frame: 23 entities times 4 ints.
     */
    private static int[] replayFrame = new int[92];

    private static int recordSize;

    public static boolean fieldFlag1 = false;

    public static boolean fieldFlag2 = false;

    /**
     * Both arrays are indexed by highestBit of a key code, so only codes up to bit 13 fit.
     */
    private static long[] pressTimes = new long[14];

    private static long[] durations = new long[14];

    /**
     * A bit set of the key codes held right now, kept up to date by the key event callbacks.
     */
    private static int keysHeld = 0;

    private static int keysPressedNow = 0;

    private static int keysReleasedNow = 0;

    /**
     * The held set at the last updateKeyEdges call, which the next edges are worked out from.
     */
    private static int keysPrev = 0;

    public static int homeColor = 0;

    public static int awayColor = 0;

    public static int homeLineColor = 0;

    public static int awayLineColor = 0;

    /**
     * Flips on each drawRadar call to make its markers blink.
     */
    private static boolean blinkState;

    /**
     * Position in pixels of the bar cursor, kept between 8 and 53 by updateBar.
     */
    public static int barX = 0;

    public static boolean barGoingUp = true;

    public static boolean barVisible = false;

    private static long lastTimeMs;

    private static Random random = new Random();

    public static int formCount = 0;

    public static byte[] fileBytes;

    public static short teamStats[][] = new short[2][GameCanvas.statCount];

    private static boolean cheatEnabled;

}
