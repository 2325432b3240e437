import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transformable;

public final class GameCanvas extends FullCanvas implements Runnable
{
    public static int baseX;
    public static int frameCount;
    /**
     * Scratch array that receives the camera translation in updateFollowCamera; only the first
     * three slots are read.
     */
    private static float[] floatBuffer = new float[4];
    public static float scale;
    public static float ballY2;
    private static boolean running2 = true;
    public static int screenState = 1;
    public static int subState2 = 0;
    public static boolean active = true;
    public static boolean paused;
    public static long timestamp = 0L;
    public static String[] texts;
    private static Image bufferImage;
    public static int level;
    public static int stateCode = 101;
    private static Image cupImage;
    private static Image arrowImage;
    private static Image bgImage;
    private static Image hudBuffer;
    private static Image backgroundImage;
    private static Image panelImage;
    private static Image buttonImage;
    private static Image[] images = new Image[16];
    static Graphics graphics;
    private static String errorMessage = null;
    private static int tick;
    private static String playerName;
    public static int gameMode2;
    public static boolean paused3 = false;
    public static int extraTime = 0;
    public static int currentScreen;
    public static long elapsedTime;
    private static long lastTimestamp;
    public static int displayedHour;
    public static int elapsedMin;
    public static int angleMax;
    public static int maxMinutes;
    private static boolean blinkOn;
    /**
     * Half-widths of the area the camera position may pan over, widened or narrowed per phase in
     * updateCameraTarget.
     */
    private static int maxPanX = 462;
    private static int maxPanY = 226;
    private static Camera camera = null;
    /**
     * 4x4 matrix filled by computeInverseMatrix in applyCamera and then passed to calcBounds and
     * projectOntoGround.
     */
    public static float[] matrix = new float[16];
    protected static int cameraX = 0;
    protected static int cameraY = -550;
    protected static float cameraZ = 340.0F;
    /**
     * Pitch and yaw are fixed point with 8 fractional bits: applyCamera divides by 256, so 58 here
     * means a fraction of a degree, while 14848 means 58 degrees.
     */
    protected static int cameraPitch = 58;
    protected static int cameraYaw = 0;
    /**
     * Passed as the first argument of Camera.setPerspective, so it is the vertical field of view
     * in degrees.
     */
    protected static float cameraRoll = 18.0F;
    private static int lastDeltaX;
    private static int lastDeltaY;
    /**
     * Camera mode read by updateCamera: 0 auto-follow, 1 follow a chosen entity, 3 intro aim, 4
     * orbit, 5 full transition, 6 transition of z, angles and field of view only.
     */
    public static int phase;
    public static int cameraVariant = 0;
    private static int stateArg;
    private static boolean instant;
    private static Entity followTarget;
    private static boolean followingTarget;
    private static int targetX;
    private static int targetY;
    private static int targetZ;
    private static int targetPitch;
    private static int targetYaw;
    private static int targetRoll;
    private static int lagX;
    private static int lagY;
    public static float offsetX = 0.0F;
    public static float offsetY = 0.0F;
    /**
     * Frame countdown shared by the transitions and the keyframe sweep; any value below 0 means
     * the current segment is done.
     */
    public static int animFrames = 0;
    /**
     * overviewIndex, nextScene, pageIndex, frameSelect, yawStep and pendingPhase hold the
     * per-frame step times 256 for x, y, z, pitch, yaw and field of view.
     */
    public static int overviewIndex;
    public static int nextScene;
    public static int pageIndex;
    public static int pendingPhase;
    public static int frameSelect;
    public static int yawStep;
    /**
     * Yaw keys are in whole degrees; key i+1 is the end of segment i, so keyCount segments need
     * keyCount+1 entries.
     */
    public static int[] yawKeys = new int[8];
    public static int keyCount = 0;
    public static int keyIndex = 0;
    public static int[] keyFrames = new int[8];
    public static boolean animating = false;
    public static int edgeY = 386;
    public static int farEdgeX = 745;
    public static int boardLeft = 88;
    public static int gameMode;
    public static int TAB_NONE = 0;
    public static int TAB_HELP = 1;
    public static int TAB_INFO = 6;
    public static int TAB_EXTRA = 7;
    /**
     * Real milliseconds that map onto the full match clock in updateGameClock.
     */
    private static int timeLimitMs = 300000;

    /**
     * Clock only runs while subState2 is not 1 and no battle phase is active. In any other state
     * lastTimestamp is refreshed, so that time is never added to elapsedTime later.
     */
    private static void updateGameClock()
    {
        if(subState2 != 1 && Battle.phase == 0)
        {
            // Game modes 2 and 6 and screen 99 leave the clock frozen without touching
            // lastTimestamp.
            if(gameMode != 2 && gameMode != 6)
            {
                if(currentScreen == 99)
                {
                    return;
                }
                if(!blinkOn)
                {
                    // Example: elapsedTime 150000 with the default limit 300000 gives 2700, so
                    // displayedHour 45 and elapsedMin 0.
                    long now = System.currentTimeMillis();
                    elapsedTime += now - lastTimestamp;
                    lastTimestamp = now;
                    // scale real play time onto a 90-minute match clock
                    elapsedMin = (int)(5400L * elapsedTime / timeLimitMs);
                    displayedHour = elapsedMin / 60;
                    elapsedMin %= 60;
                }
                // On reaching the limit, phase 9 starts only when the player is within ±67584 on
                // x. Otherwise blinkOn is set, which stops accumulation above. The clock is then
                // pinned at maxMinutes:00.
                if(displayedHour >= maxMinutes)
                {
                    boolean checkState = false;
                    if(Entity.player.posX <= 67584 && Entity.player.posX >= -67584)
                    {
                        checkState = true;
                    } else
                    if(Entity.player.posX > 67584)
                    {
                        if(Battle.phase != 0 && Battle.phase == 3 && !Battle.sides[Battle.playerSide].facingRight)
                        {
                            checkState = true;
                        }
                    } else
                    if(Entity.player.posX < -67584 && Battle.phase != 0 && Battle.phase == 3 && Battle.sides[Battle.playerSide].facingRight)
                    {
                        checkState = true;
                    }
                    if(checkState)
                    {
                        Battle.startPhase(9, Battle.turnSide, Entity.player.posX, Entity.player.posY);
                        blinkOn = false;
                    } else
                    {
                        blinkOn = true;
                    }
                    displayedHour = maxMinutes;
                    elapsedMin = 0;
                }
                // The 45 and 15 offsets are added after the limit check, so they shift only the
                // shown value, not the end-of-time test.
                if(currentScreen == 2)
                {
                    displayedHour += 45;
                } else
                if(currentScreen == 4)
                {
                    displayedHour += 15;
                }
                // Redraws only when elapsedMin has moved more than 14 from the last drawn value or
                // wrapped to 0. Example: angleMax 20, elapsedMin 35 gives 35 > 34, so drawMinimap
                // runs and angleMax becomes 35.
                if(elapsedMin > angleMax + 14 || elapsedMin == 0 || elapsedMin + 14 < angleMax)
                {
                    drawMinimap();
                    angleMax = elapsedMin;
                }
                return;
            }
            return;
        }
        lastTimestamp = System.currentTimeMillis();
    }

    /**
     * Advances the simulation one frame rather than drawing. Entities in stance 0 move first, in
     * reverse order. Then the leader and reinforcements move and the matchup is updated. If
     * Battle.advancePhase returns true, only the player state is updated that frame and all unit
     * logic is skipped.
     */
    private static void renderScene()
    {
        for(int i = Entity.entityTotal - 1; i >= 0; i--)
        {
            Entity obj;
            if((obj = Entity.entities[i]).stance == 0)
            {
                obj.move();
            }
        }

        if(Soldier.leaderUnit != null)
        {
            Soldier.leaderUnit.move();
            for(int j = 0; j < Soldier.reinforcementCount; j++)
            {
                Soldier.reinforcements[j].move();
            }

        }
        Soldier.updateMatchup();
        if(Battle.advancePhase())
        {
            Entity.player.updateState();
            return;
        }
        if(Soldier.leaderUnit != null)
        {
            Soldier.updateMode();
            // Checked again because updateMode may clear leaderUnit.
            if(Soldier.leaderUnit != null)
            {
                Soldier.leaderUnit.updateUnit();
            }
            for(int k = 0; k < Soldier.reinforcementCount; k++)
            {
                if(Soldier.reinforcements[k] != null)
                {
                    Soldier.reinforcements[k].updateUnit();
                }
            }

        }
        Battle.updateSide();
        Battle.leftSide.update();
        Battle.rightSide.update();
        // Walks unit slots 10 down to 0 on both sides. In modes 1 and 2, and in mode 6 unless one
        // of its conditions holds, right-side units are skipped; in that case only the commander
        // is updated, once, when l reaches 0.
        for(int l = 10; l >= 0; l--)
        {
            if(gameMode != 6 || Battle.stageIndex < 10 || Battle.leftSide.units[l].selected)
            {
                Battle.leftSide.units[l].updateUnit();
            }
            if(gameMode != 2 && gameMode != 1 && (gameMode != 6 || l == 0 || Battle.phase != 0 || Battle.stageIndex >= 10 && l == 9))
            {
                Battle.rightSide.units[l].updateUnit();
            } else
            if(l == 0)
            {
                Battle.rightSide.commander.updateUnit();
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
        int i = -(cameraYaw >> 8) + 22;
        if(i >= 360)
        {
            i -= 360;
        } else
        if(i < 0)
        {
            i += 360;
        }
        return i / 45;
    }

    /**
     * Aims the camera 300 units back from the aim point along angle. baseX and frameCount are read
     * right after setAimPoint, the same order updateCameraTarget uses. The >>8 removes the table
     * scale. Example: angle 90 gives a yaw of 180 degrees. 20992 is 82 degrees in the 8-bit fixed
     * point.
     */
    public static final void startCameraIntro(boolean instant, int x, int y, int z, int angle, int param)
    {
        phase = 3;
        GameCanvas.instant = instant;
        setAimPoint(x, y, z);
        targetX = baseX - (300 * cosDeg(angle) >> 8);
        targetY = frameCount + (300 * sinDeg(angle) >> 8);
        targetZ = 90;
        targetPitch = 20992;
        targetYaw = (270 - angle << 8) + 0;
        targetRoll = 22;
    }

    /**
     * The near plane depends on the mode. Below height 130 in the remaining cases it follows the
     * camera: z 100 gives 70, and z 20 gives -10, which is raised to 1 so the projection stays
     * valid. The three try blocks are independent, so a failure in one still lets the later steps
     * run.
     */
    public static final void applyCamera(float x, float y, float z, int pitch, int yaw, float roll)
    {
        try
        {
            if(phase == 0 && cameraVariant == 1)
            {
                camera.setPerspective(roll, 0.84615386F, 130F, 2000F);
            } else
            if(phase == 0 && cameraVariant == 2)
            {
                camera.setPerspective(roll, 0.84615386F, 310F, 2000F);
            } else
            if(phase == 4)
            {
                camera.setPerspective(roll, 0.84615386F, 180F, 2000F);
            } else
            if(130F < z || phase == 3)
            {
                camera.setPerspective(roll, 0.84615386F, 130F, 2000F);
            } else
            {
                int near;
                if((near = (int)z - 30) <= 0)
                {
                    near = 1;
                }
                camera.setPerspective(roll, 0.84615386F, near, 2000F);
            }
            camera.setTranslation(x, y, z);
            // Orientation is set about X first and then pre-rotated about Z, so pitch tilts the
            // view and yaw spins it around the vertical axis.
            camera.setOrientation((float)pitch / 256F, 1.0F, 0.0F, 0.0F);
            camera.preRotate((float)yaw / 256F, 0.0F, 0.0F, 1.0F);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            System.out.println("setCamera Error:cal ");
        }
        try
        {
            computeInverseMatrix(camera, matrix);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            System.out.println("setCamera Error:GetCameraInverTransform() ");
        }
        try
        {
            calcBounds(matrix);
            return;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            System.out.println("setCamera Error:Get3DBoundInGround() ");
        }
    }

    /**
     * Applies the pose at the origin, then takes the negated results of projectOntoGround as the
     * position offsets. Callers then reapply the camera at their own position plus these offsets.
     */
    public static final void setCameraPose(float z, int pitch, int yaw, float roll)
    {
        applyCamera(0.0F, 0.0F, z, pitch, yaw, roll);
        projectOntoGround(0.0F, 0.0F, matrix);
        offsetX = -scale;
        offsetY = -ballY2;
    }

    /**
     * Orbit mode keeps instant set, because updateCameraTarget clears it only outside phase 4, so
     * the orbit snaps to the player every frame. angle stays 0, so yaw is 90 degrees unless state
     * is 2, which draws from randomRange(0, 180); flip false turns it by 180.
     */
    public static final void startOrbitView(int state, boolean flip)
    {
        phase = 4;
        instant = true;
        stateArg = state;
        int angle = 0;
        targetZ = 177;
        targetPitch = 18688;
        targetRoll = 21;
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
        // targetRoll stay in plain units.
        targetYaw <<= 8;
        setCameraPose(targetZ, targetPitch, targetYaw, targetRoll);
    }

    public static final void setFreeView(boolean instant)
    {
        phase = 0;
        GameCanvas.instant = instant;
    }

    /**
     * Phase 1 keeps the given entity; phase 0 lets updateCameraTarget choose one every frame.
     */
    public static final void followEntity(boolean instant, Entity entity, boolean follow)
    {
        phase = 1;
        GameCanvas.instant = instant;
        followTarget = entity;
        followingTarget = follow;
    }

    /**
     * Interpolates backwards from the end pose: with animFrames equal to the frame count this
     * yields the start pose, and at 0 the end pose, so frames+1 poses are applied. Once animFrames
     * drops below 0 nothing is reapplied and the camera holds its last pose until phase changes.
     */
    public static final void stepTransition()
    {
        if(animFrames >= 0)
        {
            cameraX = targetX - (animFrames * overviewIndex >> 8);
            cameraY = targetY - (animFrames * nextScene >> 8);
            cameraZ = targetZ - (animFrames * pageIndex >> 8);
            cameraRoll = (float)((targetRoll << 8) - animFrames * pendingPhase) / 256F;
            cameraPitch = targetPitch - animFrames * frameSelect;
            cameraYaw = targetYaw - animFrames * yawStep;
            applyCamera(cameraX, cameraY, cameraZ, cameraPitch, cameraYaw, cameraRoll);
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
            cameraZ = (float)((targetZ << 8) - animFrames * pageIndex) / 256F;
            cameraRoll = (float)((targetRoll << 8) - animFrames * pendingPhase) / 256F;
            cameraPitch = targetPitch - animFrames * frameSelect;
            cameraYaw = targetYaw - animFrames * yawStep;
            setCameraPose(cameraZ, cameraPitch, cameraYaw, cameraRoll);
            applyCamera((float)targetX + offsetX, (float)targetY + offsetY, cameraZ, cameraPitch, cameraYaw, cameraRoll);
            animFrames--;
        }
    }

    /**
     * frames must be nonzero, since every step divides by it. Example: preset 0 yaw 124 to 140
     * over 16 frames gives yawStep (16<<8)/16 = 256, and the first frame yields (140*256) - 16*256
     * = 124 degrees.
     */
    public static final void setFullTransition(int frames, int startX, int startY, int startZ, int startPitch, int startYaw, int startRoll, int endX, int endY, int endZ, int endPitch, int endYaw, int endRoll)
    {
        animFrames = frames;
        overviewIndex = (endX - startX << 8) / frames;
        nextScene = (endY - startY << 8) / frames;
        pageIndex = (endZ - startZ << 8) / frames;
        frameSelect = (endPitch - startPitch << 8) / frames;
        yawStep = (endYaw - startYaw << 8) / frames;
        pendingPhase = (endRoll - startRoll << 8) / frames;
        targetX = endX;
        targetY = endY;
        targetZ = endZ;
        targetRoll = endRoll;
        targetYaw = endYaw << 8;
        targetPitch = endPitch << 8;
        phase = 5;
    }

    /**
     * Unlike setFullTransition, phase is left unchanged; setMenuCamera sets phase 6 afterwards so
     * stepTransitionFast plays it.
     */
    public static final void setPartialTransition(int frames, int startX, int startY, int startZ, int startPitch, int startYaw, int startRoll, int endZ, int endPitch, int endYaw, int endRoll)
    {
        animFrames = frames;
        pageIndex = (endZ - startZ << 8) / frames;
        frameSelect = (endPitch - startPitch << 8) / frames;
        yawStep = (endYaw - startYaw << 8) / frames;
        pendingPhase = (endRoll - startRoll << 8) / frames;
        targetX = startX;
        targetY = startY;
        targetZ = endZ;
        targetRoll = endRoll;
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
        int x = 0;
        int y = 0;
        int pitch = 0;
        int yaw = 0;
        int roll = 0;
        int param5 = 0;
        switch(cameraVariant)
        {
        default:
            break;

        case 0:
            setPartialTransition(frames, 0, 0, 85, 82, -90, 13, 340, 58, 0, 18);
            phase = 6;
            break;

        case 1:
            setPartialTransition(frames, 0, 0, 85, 82, -90, 13, 287, 65, 0, 15);
            phase = 6;
            break;

        case 2:
            setPartialTransition(frames, 0, 0, 85, 82, 0, 13, 418, 67, 90, 14);
            phase = 6;
            break;
        }
    }

    /**
     * Starts from the live camera position and the current angles converted to whole degrees, with
     * the field of view rounded. It moves over extra frames to a fixed pose on the side of the
     * field the player is on.
     */
    public static final void updateFollowCamera(int extra)
    {
        int endX;
        int endYaw;
        if(cameraVariant == 2)
        {
            return;
        }
        ((Transformable) (camera)).getTranslation(floatBuffer);
        if(Entity.player.posX > 0)
        {
            endX = 280;
            endYaw = -37;
        } else
        {
            endX = -280;
            endYaw = 37;
        }
        if(cameraVariant == 2)
        {
            return;
        } else
        {
            setFullTransition(extra, (int)floatBuffer[0], (int)floatBuffer[1], (int)floatBuffer[2], cameraPitch >> 8, cameraYaw >> 8, (int)(0.5F + cameraRoll), endX, -310, 95, 78, endYaw, 22);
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
        if(cameraVariant == 2)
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
            switch(cameraVariant)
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
            switch(cameraVariant)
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
     * Example: player x > 0, variant 0, segment 0 goes from -3 to -90 over 12 frames. yawStep is
     * (-87<<8)/12 = -1856, and the first frame gives -23040 + 12*1856 = -768, which is -3 degrees.
     * While Entity.paused holds, the hold segment is never left.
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
                    yawStep = (targetYaw - yawKeys[keyIndex] << 8) / animFrames;
                    targetYaw <<= 8;
                }
            }
            if(animFrames >= 0)
            {
                cameraYaw = targetYaw - animFrames * yawStep;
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
     * except in orbit mode. In phase 0 the target is chosen by priority: leader unit, then
     * opponent, then path leader, else the player.
     */
    public static final void updateCameraTarget(boolean force)
    {
        if(instant)
        {
            force = true;
            if(phase != 4)
            {
                instant = false;
            }
        }
        if(phase == 0)
        {
            if(Soldier.leaderUnit == null && (Soldier.opponent == null || Soldier.blockedTicks <= 2 && Battle.phase == 0) && Soldier.pathLeader == null)
            {
                followTarget = Entity.player;
                followingTarget = false;
            } else
            {
                if(Soldier.leaderUnit != null)
                {
                    followTarget = Soldier.leaderUnit;
                } else
                if(Soldier.opponent != null)
                {
                    followTarget = Soldier.opponent;
                } else
                if(Soldier.pathLeader != null)
                {
                    followTarget = Soldier.pathLeader;
                } else
                {
                    followTarget = Entity.player;
                }
                followingTarget = true;
            }
        }
        if(phase == 0 || phase == 1)
        {
            setAimPoint(followTarget.posX, followTarget.posY, 0);
            if(!followingTarget)
            {
                // Lag is the per-frame step cap handed to clampDelta: 18 when just tracking the
                // player, 6 or 8 when following a unit.
                lagY = lagX = 18;
            } else
            {
                lagY = lagX = Soldier.pathLeader == null ? 6 : 8;
            }
            targetX = baseX;
            targetY = frameCount;
            if(followingTarget)
            {
                // lead the camera in the direction the unit faces
                Soldier soldier = followTarget.type == 2 ? Soldier.lastOpponent : (Soldier)followTarget;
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
        if(phase == 4)
        {
            followTarget = Entity.player;
            setAimPoint(followTarget.posX, followTarget.posY, 0);
            targetX = baseX;
            targetY = frameCount;
        }
        if(force)
        {
            cameraX = targetX;
            cameraY = targetY;
            lastDeltaX = lastDeltaY = 0;
        } else
        if(phase != 2)
        {
            // After capping, a step is dropped for one frame when it reverses the previous step.
            // The x step is dropped when it opposes the player's x velocity, and the y step when
            // it has the same sign as velY. Recording the zeroed step lets movement resume on the
            // next frame.
            int dx = targetX - cameraX;
            int dy = targetY - cameraY;
            dx = clampDelta(dx, lagX);
            dy = clampDelta(dy, lagY);
            if(lastDeltaX > 0 && dx < 0 || lastDeltaX < 0 && dx > 0)
            {
                dx = 0;
            }
            if(lastDeltaY > 0 && dy < 0 || lastDeltaY < 0 && dy > 0)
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
            lastDeltaX = dx;
            lastDeltaY = dy;
        }
        // Clamps the camera to the pan area. In orbit mode the yaw is folded into -90..90 first.
        // Example: yaw 120 folds to 60, so maxX shrinks by 60 when the player is at positive x,
        // and the y bound grows by 30.
        if(phase == 0 || phase == 1 || phase == 4)
        {
            int maxX = maxPanX;
            int minY = maxPanY;
            int maxY = maxPanY;
            if(phase == 4)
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
            if(cameraVariant == 2)
            {
                cameraX = clamp(cameraX, -maxX, maxX - 50);
            } else
            if(cameraVariant == 1 && phase == 0)
            {
                cameraX = clamp(cameraX, -maxX - 15, maxX + 15);
            } else
            {
                cameraX = clamp(cameraX, -maxX, maxX);
            }
            if(cameraVariant == 2 && phase == 0)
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
        if(phase == 0 || phase == 1)
        {
            int dirX = followTarget.posX;
            if(cameraVariant == 0)
            {
                if(!animating)
                {
                    targetYaw = 0 + dirX * -3 / 528;
                }
                targetZ = 340;
                targetRoll = 18;
                targetPitch = 14848;
            } else
            if(cameraVariant == 1)
            {
                if(!animating)
                {
                    targetYaw = 0 + dirX * -3 / 528;
                }
                targetZ = 287;
                targetRoll = 15;
                targetPitch = 16640;
            } else
            {
                if(!animating)
                {
                    targetYaw = 23040;
                }
                targetZ = 418;
                targetRoll = 14;
                targetPitch = 17152;
            }
        }
        cameraZ = targetZ;
        cameraPitch = targetPitch;
        if(!animating)
        {
            cameraYaw = targetYaw;
        }
        cameraRoll = targetRoll;
    }

    /**
     * Shifts the camera sideways in proportion to yaw. Example: variant 0 with yaw -384 gives
     * -(211200/57) = -3705, shifted right by 8 to -15. Phases other than 0, 1 and 3 keep the
     * previous offsets.
     */
    public static final void updateCameraOffsets()
    {
        if(phase == 0 || phase == 1)
        {
            if(cameraVariant == 0)
            {
                offsetY = -550F;
                offsetX = -(-550 * cameraYaw / 57) >> 8;
            } else
            if(cameraVariant == 1)
            {
                offsetY = -610F;
                offsetX = -(-610 * cameraYaw / 57) >> 8;
            } else
            {
                offsetY = 0.0F;
                offsetX = 1000F;
            }
        } else
        if(phase == 3)
        {
            offsetY = 0.0F;
            offsetX = 0.0F;
        }
    }

    public static final void updateCamera(boolean instant)
    {
        if(phase == 5)
        {
            stepTransition();
            return;
        }
        if(phase == 6)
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
            setCameraPose(cameraZ, cameraPitch, cameraYaw, cameraRoll);
        } else
        {
            updateCameraOffsets();
        }
        applyCamera((float)cameraX + offsetX, (float)cameraY + offsetY, cameraZ, cameraPitch, cameraYaw, cameraRoll);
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
     * Folds the angle into 0..90 by quadrant and reads sineTable, whose values are sine scaled by
     * 256. angle must be within 0..360; for example 200 returns -sineTable[20].
     */
    static final int sinDeg(int angle)
    {
        if(angle <= 90)
        {
            return sineTable[angle];
        }
        if(angle <= 180)
        {
            return sineTable[180 - angle];
        }
        if(angle <= 270)
        {
            return -sineTable[angle - 180];
        } else
        {
            return -sineTable[360 - angle];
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
            return sineTable[90 - angle];
        }
        if(angle <= 180)
        {
            return -sineTable[angle - 90];
        }
        if(angle <= 270)
        {
            return -sineTable[270 - angle];
        } else
        {
            return sineTable[angle - 270];
        }
    }

    /**
     * Gets the angle from the ratio |y|/r scaled by 256, matched against the sine table. x is used
     * only for its sign when choosing the quadrant. r must be nonzero. The result lies in 0..360
     * inclusive.
     */
    static final int atan2Deg(int x, int y, int r)
    {
        int targetValue;
        int dr = (y << 8) / r;
        if(dr < 0)
        {
            dr = -dr;
        }
        // binary search of the sine table for the nearest angle in 0..90
        int begin = 0;
        int end = 90;
        int result;
        for(result = begin + end >> 1; sineTable[result] != dr && begin < end; result = begin + end >> 1)
        {
            if(begin + 1 == end)
            {
                // When the interval shrinks to two neighbours, the one whose table value is closer
                // to the ratio wins.
                targetValue = (dr - sineTable[begin]) < (sineTable[end] - dr) ? begin : end;
                result = targetValue;
                break;
            }
            if(dr < sineTable[result])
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
}
