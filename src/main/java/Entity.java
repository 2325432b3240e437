import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The static flight fields (mode, dir, friction, needsRetarget, cameraLocked and the path) are shared,
 * and every method that sets them acts on Entity.player. Only the player entity flies under them.
 */
public class Entity {

    // world entity list and counters
    public static int               entityTotal;
    public static Entity[]          entities;
    public static int               drawCount;
    public static Entity[]          drawOrder;
    public static Entity            player;
    public static Entity            selectionMarker;
    public static Entity            targetMarker;
    public static Entity            overlayMarker;
    public static Entity            popupMarker;
    public static Soldier           menuFigure;

    // core identity, type, and stance
    public int                      index;
    public int                      hitLeft;
    public int                      hitTop;
    public int                      hitRight;
    public int                      hitBottom;
    public int                      stance = 3;
    public int                      type;
    public Sprite                   sprite;
    protected int                   animId;
    protected boolean               looping = true;
    protected boolean               animEnded;
    protected int                   frameIndex;
    public int                      frameData;
    protected int                   frameTicks;
    protected boolean               flipX;
    protected boolean               flipY;
    public boolean                  variantFlipX;
    public int                      paletteIndex;
    protected int                   screenX;
    public int                      screenY;

    public boolean                  scalePending;
    public int                      scaledSize;
    public int                      baseSize;
    public boolean                  inView;
    public int                      drawOffsetY;
    public int                      drawCenterX;

    // screen position of the player's ground shadow
    public static int groundScreenX;
    public static int groundScreenY;
    public int projX;
    public int projY;
    public int projZ;

    // position, velocity, and movement physics
    public int posX;
    public int posY;
    public int posZ;
    public int prevX;
    public int prevY;
    public int prevZ;
    private static int              goalTicks;
    public int velX;
    public int velY;
    public int velZ;
    protected int dragX;
    protected int dragY;
    protected int gravity;
    public int targetX;
    public int targetY;

    // transient state and physics fields used while simulating flight/arc
    public static int idleTicks          = 0;
    public static boolean paused         = false;
    public static boolean inMenu         = false;
    /**
     * mode starts at 6, the resting mode.
     */
    protected static int  mode           = 6;
    protected static boolean needsRetarget     = false;
    protected static int dirX            = 0;
    protected static int dirY            = 0;
    protected static int frictionLow     = 0;
    protected static int frictionHigh    = 0;
    protected static int aimX            = 0;
    protected static int aimY            = 0;
    protected static boolean cameraLocked = true;
    /**
     * These hold the five predicted player positions from predictPath; index 4 is the farthest.
     */
    public static int[]  pathX           = new int[5];
    public static int[]  pathY           = new int[5];
    public static int[]  pathZ           = new int[5];

    private static long             endTime;

    // read the entity table and assign the entities to both teams
    public static final void load(DataInputStream in) throws Exception {
        // create both teams
        Battle.sides    = new Battle[2];
        Battle.leftSide = new Battle();
        Battle.rightSide = new Battle();
        Battle.sides[0] = Battle.leftSide;
        Battle.sides[1] = Battle.rightSide;

        // total entities
        entityTotal = GameCanvas.readShort(in);
        entities = new Entity[entityTotal];
        drawOrder = new Entity[entityTotal + 6 + 1];

        int i;
        int flags;
        Entity p;
        int fielderCount = 0;
        int keeperCount = 0;
        int kind = 0;
        int markerCount = 0;
        // Each record holds 2 skipped bytes, the kind, the animation, the flags and 1 skipped
        // byte. Six coordinates follow: the position, then the left, top, right and bottom bounds,
        // which are stored as offsets from the position.
        for (i = 0; i < entityTotal; ++i) {
            in.skipBytes(2);
            // Kinds 0 and 1 are created as Soldier so the casts below succeed.
            if ((kind = in.readUnsignedByte()) == 1 || kind == 0) {
                p = new Soldier();
            } else {
                p = new Entity();
            }
            entities[i] = p;
            switch (kind) {
            case 0:
                // The first ten kind 0 records fill home members 1 to 10 and the next ten fill
                // away members 1 to 10. Any later one becomes menuFigure, replacing an earlier one.
                if (fielderCount < 10) {
                    p.stance = 0;
                    Battle.leftSide.units[fielderCount + 1] = (Soldier)p;
                } else if (fielderCount < 20) {
                    p.stance = 0;
                    Battle.rightSide.units[fielderCount - 9] = (Soldier)p;
                } else {
                    menuFigure = (Soldier)p;
                }
                fielderCount++;
                break;
            case 1:
                p.stance = 0;
                // Kind 1 fills slot 0 of team 0, then of team 1. More than two kind 1 records
                // would index past teams.
                Battle.sides[keeperCount].units[0] = (Soldier)p;
                keeperCount++;
                break;
            case 2:
                p.stance = 0;
                player = p;
                break;
            case 3:
                // Markers 0 to 2 become selectionMarker, targetMarker and overlayMarker and the
                // fourth gets stance 1. Every marker loops.
                if (markerCount == 0) {
                    selectionMarker = p;
                } else if (markerCount == 1) {
                    targetMarker = p;
                } else if (markerCount == 2) {
                    overlayMarker = p;
                } else if (markerCount == 3) {
                    p.stance = 1;
                }
                p.looping = true;
                markerCount++;
                break;
            case 4:
                popupMarker = p;
                break;
            default:
                break;
            }
            p.index = i;
            p.type = kind;
            p.animId = in.readUnsignedByte();

            flags = in.readUnsignedByte();
            p.flipX = (flags & 0x01) != 0;
            p.flipY = (flags & 0x02) != 0;

            in.skipBytes(1);
            p.posX = GameCanvas.readShort(in);
            p.posY = GameCanvas.readShort(in);
            p.hitLeft = GameCanvas.readShort(in) - p.posX;
            p.hitTop = GameCanvas.readShort(in) - p.posY;
            p.hitRight = GameCanvas.readShort(in) - p.posX;
            p.hitBottom = GameCanvas.readShort(in) - p.posY;
            // Entities not at stance 0 use their loaded position as a fixed screen position;
            // stance 0 entities get it from project.
            if (p.stance != 0) {
                p.screenX = p.posX;
                p.screenY = p.posY;
            }
        }
        // The teams are set up only after every member has been assigned.
        Battle.leftSide.setup(0);
        Battle.rightSide.setup(1);
    }

    // set the animation
    protected final void setAnimation(int anim, boolean restart) {
        // With restart false, asking for the running animation does nothing, so it keeps playing;
        // restart true restarts it from frame 0. sprite must be set first. Only the low 10 bits of
        // a frame entry are the frame number.
        if (!restart && animId == anim) {
            return;
        }
        animId = anim;
        frameIndex = 0;
        frameData = (sprite.frameSequences[animId][0] & 0x3FF);
        frameTicks = 0;
        animEnded = false;
    }

    // tick frame index for current animation
    public final void advanceFrame() {
        // Frames hold still while state 2 is at level 3.
        if (GameCanvas.screenState == 2 && GameCanvas.level == 3) {
            return;
        }
        // Example: entry 0x0C05 shows frame 5 for 3 ticks (0x0C05 >> 10 = 3). A duration of 0 or 1
        // advances every tick.
        ++frameTicks;

        // the upper bits of a frame entry hold its duration
        if (frameTicks < (sprite.frameSequences[animId][frameIndex] & 0xFFFF) >> 10) {
            return;
        }

        ++frameIndex;

        // animEnded is set each time the end is passed. A non-looping animation stays on its last
        // frame.
        if (frameIndex >= sprite.frameSequences[animId].length) {
            animEnded = true;
            if (looping) {
                frameIndex = 0;
            } else {
                --frameIndex;
            }
        }

        frameData = (sprite.frameSequences[animId][frameIndex] & 0x3FF);
        frameTicks = 0;
    }

    // project position for drawing
    public final void project(int x, int y) {
        // Only stance 0 entities get a new screen position here; the others keep the one from
        // load.
        if (stance == 0) {
            // project 3d position into screen space
            GameCanvas.setWorldPoint(posX, posY, posZ);
            projX = GameCanvas.worldX;
            projY = GameCanvas.worldY;
            projZ = GameCanvas.worldZ;
            GameCanvas.projectPoint(projX, projY, projZ, GameCanvas.viewMatrix);
            screenX = GameCanvas.projectedX;
            screenY = GameCanvas.projectedY;

            // ground position of the player entity, used for its shadow
            if (type == 2) {
                GameCanvas.setWorldPoint(posX, posY, 0);
                GameCanvas.projectPoint(GameCanvas.worldX,
                                 GameCanvas.worldY,
                                 GameCanvas.worldZ,
                                 GameCanvas.viewMatrix);
                groundScreenX = GameCanvas.projectedX;
                groundScreenY = GameCanvas.projectedY;
            }
        }

        // view culling based on screen rectangle
        inView = screenX + hitRight >= 0
                && screenX + hitLeft <= 176
                && screenY + hitBottom >= 0
                && screenY + hitTop <= 208;

        // sprite scaling for soldiers in perspective view
        if (GameCanvas.renderingFrame && inView && (type == 0 || type == 1)) {
            scalePending = true;
            // baseSize is the low byte of the frame's second bound value. A point raised by a
            // fraction of it is projected, and the screen height difference becomes scaledSize; paint
            // scales the sprite by scaledSize / baseSize. Example for baseSize 16: the rise is 14
            // normally, 12 in view mode 3, and 7 for animations 192 and 193.
            baseSize = (sprite.frameBounds[frameData * 4 + 1] & 0xFF);

            if (animId == Soldier.ANIM_DIVE + 1 || animId == Soldier.ANIM_DIVE) {
                GameCanvas.projectPoint(GameCanvas.worldX, GameCanvas.worldY, GameCanvas.worldZ
                                 + baseSize * 4 * 10 / 8 / 11,
                                 GameCanvas.viewMatrix);
            } else {
                if (GameCanvas.cameraMode == 3) {
                    GameCanvas.projectPoint(GameCanvas.worldX, GameCanvas.worldY, GameCanvas.worldZ
                                     + baseSize * 7 * 10 / 8 / 11,
                                     GameCanvas.viewMatrix);
                } else {
                    GameCanvas.projectPoint(GameCanvas.worldX, GameCanvas.worldY, GameCanvas.worldZ
                                     + baseSize * 7 / 8,
                                     GameCanvas.viewMatrix);
                }
            }
            scaledSize = screenY - GameCanvas.projectedY;
        }
    }

    // paint character
    public final void paint(Graphics g) {
        if (type == 2) {
            if (GameCanvas.screenState == 2
                    && (GameCanvas.level == 50 || GameCanvas.level == 52
                            || GameCanvas.level == 53)) {
                if (GameCanvas.replayBallHidden) {
                    return;
                }
            } else if (paused || inMenu || Soldier.isWalkOut()
                    || (Battle.phase == 9 && Battle.phaseTicks > 40)
                    || Battle.phase == 8
                    && (Battle.subPhase == 0 || Battle.subPhase == 1)
                    && Battle.countdown == 0 && GameCanvas.keyState == 99) {
                return;
            }

            // ground shadow, smaller variant when high up
            overlayMarker.setAnimation(player.posZ < 3840 ? 11 : 12, false);
            // The shadow is drawn at the ground point stored by project, and only while posZ is
            // above 0.
            overlayMarker.screenX = groundScreenX;
            overlayMarker.screenY = groundScreenY;
            if (player.posZ > 0) {
                overlayMarker.paint(g);
            }
        }

        int x = screenX;
        int y = screenY;
        int palette = 0;
        // Index 1001 uses palette 3 and index 1000 uses 4. The player the streaker reached last
        // alternates every 2 ticks between 4 and its team side (2 for keepers). A reachedByStreaker
        // unit uses 5.
        if (type == 0) {
            Soldier soldier;
            if ((soldier = (Soldier)this).index == 1001) {
                palette = 3;
            } else if (soldier.index == 1000) {
                palette = 4;
            } else if (soldier == Soldier.lastReached) {
                palette = ((Battle.phaseTicks % 4 < 2) ? 4
                        : (0 + soldier.team.side));
            } else if (soldier.reachedByStreaker) {
                palette = 5;
            } else {
                palette = paletteIndex;
            }
        } else if (type == 1) {
            Soldier soldier;
            if ((soldier = (Soldier)this).index == 1001) {
                palette = 3;
            } else if (soldier.index == 1000) {
                palette = 4;
            } else if (soldier == Soldier.lastReached) {
                palette = ((Battle.phaseTicks % 4 < 2) ? 4 : 2);
            } else if (soldier.reachedByStreaker) {
                palette = 5;
            } else {
                palette = paletteIndex;
            }

            // Bit 128 is added to a keeper's palette. In state 2 at levels 50, 52 and 53 this
            // happens when replayInPlay is set; otherwise it happens when the game is neither
            // paused nor isWalkOut.
            if ((GameCanvas.screenState == 2
                    && (GameCanvas.level == 50 || GameCanvas.level == 52
                            || GameCanvas.level == 53))
                    ? GameCanvas.replayInPlay
                    : !paused && !Soldier.isWalkOut()) {
                palette |= 128;
            }
        }

        // Scaling is switched on just for this draw and off again below. Turning it off also
        // clears scalePending, so the next project must set it again.
        if (GameCanvas.renderingFrame && scalePending) {
            Sprite.useScaling = true;
            Sprite.scaleNum = scaledSize;
            Sprite.scaleDen = baseSize;
        }

        int variant = GameCanvas.getSectorIndex();
        // In state 2 the variant is used only at levels 50, 52 and 53, or when
        // variantInCutscene is set.
        if (GameCanvas.screenState == 2
                && GameCanvas.level != 50
                && GameCanvas.level != 52
                && GameCanvas.level != 53
                && !GameCanvas.variantInCutscene) {
            variant = 0;
        }
        if (variant != 0 && (type == 0 || type == 1)) {
            final int anim = ((Soldier)this).selectFrame(animId,
                    flipX, variant, sprite.spriteIndex == 1);
            final int frame = sprite.frameSequences[anim][frameIndex] & 0x3FF;
            sprite.draw(g, x, y, variantFlipX, flipY, frame, palette);
        } else {
            if (type == 2) {
                baseSize = 5;
                if (GameCanvas.cameraMode == 3) {
                    scaledSize = 8;
                } else if (GameCanvas.cameraMode == 6) {
                    GameCanvas.setWorldPoint(posX, posY, 0);
                    GameCanvas.projectPoint(GameCanvas.worldX, GameCanvas.worldY,
                                     GameCanvas.worldZ + 5, GameCanvas.viewMatrix);
                    scaledSize = screenY - GameCanvas.projectedY;
                    if (scaledSize > 10) {
                        scaledSize = 10;
                    }
                } else {
                    scaledSize = 5;
                }

                // The player entity's frame is picked by size: from scaledSize 3 upward each step
                // selects a row of 4, keeping the column frameData % 4. Example: scaledSize 5 and
                // frameData 6 give 2 * 4 + 2 = 10. scaledSize is 8 in view mode 3, at most 10 in view
                // mode 6, and 5 otherwise. The next advanceFrame rewrites frameData.
                frameData = (scaledSize - 3) * 4 + (frameData % 4);
            }
            // Soldier animations 87 to 91 with actionTimer below 8 draw from animations 194 to 198
            // instead.
            if (type != 0 && type != 1 || animId < Soldier.ANIM_RUN || animId > Soldier.ANIM_RUN + 4
                    || ((Soldier)this).actionTimer >= 8) {
                sprite.draw(g, x, y, flipX, flipY, frameData, palette);
            } else {
                final int frame = sprite.frameSequences[animId + 194 - Soldier.ANIM_RUN][frameIndex] & 0x3FF;
                sprite.draw(g, x, y, flipX, flipY, frame, palette);
            }
        }

        // paintMarkerFor adds drawCenterX to a target's x and drawOffsetY to its y.
        drawOffsetY = Sprite.lastOffsetY;
        drawCenterX = Sprite.lastCenterX;
        if (GameCanvas.renderingFrame && scalePending) {
            scalePending = (Sprite.useScaling = false);
        }
    }

    // place this marker over the target soldier, or at the screen edge pointing to it
    public final void paintMarkerFor(final Graphics graphics, final int viewLeft,
            final int viewTop, final Soldier target) {
        // Returns for a null target, or for one whose team state is not 0, except in phase 15.
        if (target == null || (target.team.aiMode != 0 && Battle.phase != 15)) {
            return;
        }
        // When the target is in view and horizontally on screen, the marker sits on it at its last
        // draw offset. If that would be above the top, the marker moves below the target and
        // flips.
        if (target.inView && target.screenX >= viewLeft
                && target.screenX <= viewLeft + 176) {
            this.screenX = target.screenX + target.drawCenterX;
            this.screenY = target.screenY + target.drawOffsetY - 2;
            this.flipX = false;
            this.flipY = false;
            if (this.screenY < viewTop + 0) {
                this.screenY = target.screenY + 8;
                this.flipY = true;
            }
            if (target.selected) {
                if (!target.hasBall) {
                    this.setAnimation(3, true);
                } else if (GameCanvas.blinking) {
                    this.advanceFrame();
                    this.setAnimation(28, false);
                } else {
                    this.setAnimation(1, true);
                }
            } else if (Soldier.selectedUnit != null
                    && !Soldier.selectedUnit.hasBall) {
                this.setAnimation(5, true);
            } else if (target.index == 1001 || target.index == 1000) {
                this.setAnimation(1, true);
            } else {
                switch (Battle.markerStyle) {
                case 1: {
                    // Style 1 starts animation 7 once and afterwards only ticks it.
                    if (this.animId == 7) {
                        this.advanceFrame();
                        break;
                    }
                    this.looping = true;
                    this.setAnimation(7, false);
                    break;
                }
                case 2: {
                    this.setAnimation(5, true);
                    break;
                }
                case 3: {
                    this.setAnimation(9, true);
                    break;
                }
                default: {
                    this.setAnimation(3, true);
                    break;
                }
                }
            }
        } else {
            // offset of the target from the screen centre
            final int dx = target.screenX - viewLeft - 88;
            final int dy = target.screenY - viewTop - 104;
            // A target closer to vertical puts the marker on the top or bottom edge, 4 in from the
            // sides. Otherwise it goes on the left or right edge, 6 in from the top and bottom.
            // Top and bottom markers use the odd animation ids 1 to 9; side markers use the even
            // ids one lower.
            if (Math.abs(dy) >= Math.abs(dx)) {
                this.screenX = GameCanvas.clamp(target.screenX, viewLeft + 4,
                                viewLeft + 176 - 4);
                this.flipX = false;
                if (dy < 0) {
                    this.screenY = viewTop + 4;
                    this.flipY = true;
                } else {
                    this.screenY = viewTop + 208 - 4;
                    this.flipY = false;
                }
                if (target.selected) {
                    if (!target.hasBall) {
                        this.setAnimation(3, true);
                    } else {
                        this.setAnimation(1, true);
                    }
                } else if (Soldier.selectedUnit != null
                        && !Soldier.selectedUnit.hasBall) {
                    this.setAnimation(5, true);
                } else if (target.index == 1001 || target.index == 1000) {
                    this.setAnimation(1, true);
                } else {
                    switch (Battle.markerStyle) {
                    case 1: {
                        this.advanceFrame();
                        this.setAnimation(7, false);
                        break;
                    }
                    case 2: {
                        this.setAnimation(5, true);
                        break;
                    }
                    case 3: {
                        this.setAnimation(9, true);
                        break;
                    }
                    default: {
                        this.setAnimation(3, true);
                        break;
                    }
                    }
                }
            } else {
                this.screenY = GameCanvas.clamp(target.screenY, viewTop + 6,
                                viewTop + 208 - 6);
                this.flipY = false;
                if (dx < 0) {
                    this.screenX = viewLeft + 4;
                    this.flipX = true;
                } else {
                    this.screenX = viewLeft + 176 - 4;
                    this.flipX = false;
                }
                if (target.selected) {
                    if (!target.hasBall) {
                        this.setAnimation(2, true);
                    } else {
                        this.setAnimation(0, true);
                    }
                } else if (Soldier.selectedUnit != null
                        && !Soldier.selectedUnit.hasBall) {
                    this.setAnimation(4, true);
                } else if (target.index == 1001 || target.index == 1000) {
                    this.setAnimation(0, true);
                } else {
                    switch (Battle.markerStyle) {
                    case 1: {
                        if (this.animId == 6) {
                            this.advanceFrame();
                            break;
                        }
                        this.looping = true;
                        this.setAnimation(6, false);
                        break;
                    }
                    case 2: {
                        this.setAnimation(4, true);
                        break;
                    }
                    case 3: {
                        this.setAnimation(8, true);
                        break;
                    }
                    default: {
                        this.setAnimation(2, true);
                        break;
                    }
                    }
                }
            }
        }
        this.inView = true;
        this.paint(graphics);
    }

    // apply velocity and handle leaving the field
    public final void move() {
        this.prevX = posX;
        this.prevY = posY;
        this.prevZ = posZ;
        this.posX += this.velX;
        this.posY += this.velY;
        this.posZ += this.velZ;

        // Height never goes below the ground. updateVertical then reads velZ < 0 at z 0 as a
        // landing.
        if (posZ < 0) {
            posZ = 0;
        }

        // selected fielders may not come too close to the player entity
        if (Battle.keepAway && type == 0 && index != 1000 && index != 1001) {
            final Soldier soldier = (Soldier)this;
            if (soldier.selected && GameCanvas.distance(player.posX - this.posX,
                        player.posY - this.posY) < 30720) {
                this.posX = this.prevX;
                this.posY = this.prevY;
                this.posZ = this.prevZ;
            }
        }

        if (type == 2) {
            if (Battle.phase == 0
                    && (posX > 135168
                            || posX < -135168
                            || posY > 86016
                            || posY < -86016)) {
                Soldier rival = Soldier.ballHolder != null ? Soldier.ballHolder
                        : Soldier.lastToucher;

                // count frames spent inside a goal, or outside of one
                if (isInGoal()) {
                    // goalTicks counts consecutive ticks in the goal as positive and ticks
                    // outside it as negative. A change of side resets it toward the new sign.
                    // Starting from 0, two ticks either way reach 2 or -2; coming from a negative
                    // count, three ticks in the goal are needed.
                    if (goalTicks < 0) {
                        goalTicks = 0;
                    } else {
                        ++goalTicks;
                    }
                } else if (goalTicks > 0) {
                    goalTicks = 0;
                } else {
                    --goalTicks;
                }

                // Only the right-hand goal counts for the user side. In demo mode 99 it ends the
                // demo instead of scoring. The restart goes to the side that conceded.
                if (goalTicks >= 2) {
                    if (posX > 0) {
                        if (GameCanvas.keyState == 99) {
                            Battle.demoFinished = true;
                            GameCanvas.playTrack(8);
                        } else {
                            Battle.startSetPiece(1, 1 - Battle.turnSide,
                                                     0, 0);
                            Battle.sides[Battle.turnSide].score++;

                            GameCanvas.drawScoreStrip();
                            GameCanvas.recordGoal(Battle.turnSide);
                            Battle.sides[Battle.turnSide].celebrate(20);
                            Battle.sides[1 - Battle.turnSide].lament(30);
                        }
                    } else {
                        Battle.startSetPiece(1, Battle.turnSide,
                                                 0, 0);
                        Battle.sides[1 - Battle.turnSide].score++;

                        GameCanvas.drawScoreStrip();
                        GameCanvas.recordGoal(1 - Battle.turnSide);
                        Battle.sides[1 - Battle.turnSide].celebrate(20);
                        Battle.sides[Battle.turnSide].lament(30);
                    }
                } else if (GameCanvas.keyState != 99 && goalTicks <= -2) {
                    if (rival.team.facingRight ? posX < -135168
                            : posX > 135168) {
                        Battle.startSetPiece(5, 1
                                                 - rival.team.side,
                                                 rival.team.facingRight ? -133888
                                                         : 133888,
                                                 posY <= 0 ? -84736
                                                         : 84736);
                    } else if (rival.team.facingRight ? posX > 135168
                            : posX < -135168) {
                        Battle.startSetPiece(4, 1
                                                 - rival.team.side,
                                                 rival.team.facingRight ? 121088
                                                         : -121088,
                                                 player.posY > 0 ? 10240
                                                         : -10240);
                        if (Soldier.shotFired) {
                            Soldier.shotFired = false;
                            GameCanvas.playTrack(1);
                        }
                    } else if (posY > 86016
                            || posY < -86016) {
                        Battle.startSetPiece(3, 1
                                                 - rival.team.side,
                                                 posX,
                                                 posY <= 0 ? -87040
                                                         : 87552);
                    }
                }
            } else {
                // Any tick inside the field bounds, or outside phase 0, clears the counter.
                goalTicks = 0;
            }

            // In mode 0 the camera locks once sameSide reports that the step from the previous
            // to the current position passes the target.
            if (mode == 0
                    && !cameraLocked
                    && GameCanvas.sameSide(targetX, targetY, posX, posY,
                                    prevX, prevY)) {
                cameraLocked = true;
                needsRetarget = true;
            }
            // The prediction is refreshed after every move of the player entity. The early return
            // keeps this entity away from the Soldier cast below.
            Entity.predictPath();
            return;
        }

        final Soldier soldier = (Soldier)this;
        // a soldier leaving the field is put back onto its edge
        if ((Battle.phase == 0 || Battle.subPhase == 1)
                && !soldier.hasBall
                && (posX > 135168
                        || posX < -135168
                        || posY > 86016
                        || posY < -86016)
                && prevX <= 135168
                && prevX >= -135168
                && prevY <= 86016
                && prevY >= -86016) {
            posX = GameCanvas.clamp(posX, -135168, 135168);
            posY = GameCanvas.clamp(posY, -86016, 86016);
            soldier.idle();
        }

        // entering the gate zone occasionally plays a sound
        if ((soldier.hasBall || soldier == Soldier.passReceiver)
                && isInsideGate(!soldier.team.facingRight, soldier.posX, soldier.posY)
                && !isInsideGate(!soldier.team.facingRight, soldier.prevX, soldier.prevY)
                && GameCanvas.randomRange(0, 9) < 2) {
            GameCanvas.playTrack(2);
        }
    }

    // check if the point is inside the gate zone on the given side
    public static final boolean isInsideGate(final boolean leftSide, final int x,
            final int y) {
        // The bounds are exclusive. The zone runs from x 92928 to 135168 on the chosen side,
        // within y ±51456.
        if ((leftSide ? (x < -92928 && x > -135168)
                : (x > 92928 && x < 135168))
                && y > -51456
                && y < 51456) {
            return true;
        }
        return false;
    }

    // check whether the given coords lie near one step of the predicted path
    public static final boolean isNearPath(int x, int y, int steps) {
        // Modes 6 and 7 have no flight path, so nothing counts as near it. steps must be 0 to 4.
        // The segment runs from the current position to that predicted point, with a tolerance of
        // 2048.
        if (Entity.mode != 7 && Entity.mode != 6) {
            return GameCanvas.pointNearLine(x, y, player.posX, player.posY,
                                    Entity.pathX[steps], Entity.pathY[steps], 2048);
        }
        return false;
    }

    // check whether the given coords lie near a segment of the predicted path
    public static final boolean isNearPathSegment(int x, int y, int step) {
        if (Entity.mode != 7 && Entity.mode != 6) {
            // Step 0 starts at the current position; later steps join two consecutive predicted
            // points.
            if (step == 0) {
                return GameCanvas.pointNearLine(x, y, player.posX,
                        player.posY, Entity.pathX[0],
                        Entity.pathY[0], 2048);
            }
            return GameCanvas.pointNearLine(x, y, Entity.pathX[step - 1],
                    Entity.pathY[step - 1], Entity.pathX[step],
                    Entity.pathY[step], 2048);
        }
        return false;
    }

    // check whether the player entity is inside one of the goals
    public static final boolean isInGoal() {
        // This box matches the goal tested in bounceOffGoal: beyond x 135168 up to the back at
        // 144128, within the ±14080 width and below the 8960 top.
        if (Math.abs(Entity.player.posX) > 135168
                && Math.abs(Entity.player.posX) < 144128
                && Entity.player.posY > -14080
                && Entity.player.posY < 14080
                && Entity.player.posZ < 8960) {
            return true;
        }
        return false;
    }

    // predict the next five positions of the player entity
    public static final void predictPath() {
        // store everything
        final int savedX = Entity.player.posX;
        final int savedY = Entity.player.posY;
        final int savedZ = Entity.player.posZ;
        final int savedVelX = Entity.player.velX;
        final int savedVelY = Entity.player.velY;
        final int savedVelZ = Entity.player.velZ;
        final int savedDragX = Entity.player.dragX;
        final int savedDragY = Entity.player.dragY;
        final int savedGravity = Entity.player.gravity;
        final boolean savedSettled = Entity.needsRetarget;
        final boolean savedLocked = Entity.cameraLocked;

        // build path
        for (int i = 0; i < 5; ++i) {
            Entity.player.updateVertical();
            Entity.player.posX += Entity.player.velX;
            Entity.player.posY += Entity.player.velY;
            Entity.player.posZ += Entity.player.velZ;
            if (Entity.player.posZ < 0) {
                Entity.player.posZ = 0;
            }

            // keep track of path coordinates
            Entity.pathX[i] = Entity.player.posX;
            Entity.pathY[i] = Entity.player.posY;
            Entity.pathZ[i] = Entity.player.posZ;
        }

        // restore our values
        Entity.player.posX = savedX;
        Entity.player.posY = savedY;
        Entity.player.posZ = savedZ;
        Entity.player.velX = savedVelX;
        Entity.player.velY = savedVelY;
        Entity.player.velZ = savedVelZ;
        Entity.player.dragX = savedDragX;
        Entity.player.dragY = savedDragY;
        Entity.player.gravity = savedGravity;
        Entity.needsRetarget = savedSettled;
        Entity.cameraLocked = savedLocked;
    }

    // set the player to the given position, stationary
    public static final void placeAt(int posX, int posY) {
        Entity.player.posX = posX;
        Entity.player.posY = posY;
        Entity.player.posZ = 0;
        Entity.player.velX = 0;
        Entity.player.velY = 0;
        Entity.player.velZ = 0;

        // Mode 6 stops all physics in updateState until a new movement starts.
        Entity.mode = 6;
    }

    // keep the player entity in front of the given soldier
    protected static final void followTarget(final Soldier soldier) {
        // still gliding towards the soldier
        if (GameCanvas.clockTicks < Entity.endTime) {
            // numTicks is at least 1 here. The glide is re-aimed every tick at the soldier
            // position, offset by Soldier.stepX and stepY and the soldier's velocity, so it tracks
            // a moving soldier.
            final int numTicks = (int)(Entity.endTime - GameCanvas.clockTicks);
            Soldier.setStepVelocity(2048, soldier.facing);
            startGlide(soldier.posX + Soldier.stepX + soldier.velX, soldier.posY + Soldier.stepY + soldier.velY, numTicks);
            return;
        }
        Entity.player.velX = soldier.velX;
        Entity.player.velY = soldier.velY;
        Entity.player.dragX = 0;
        Entity.player.dragY = 0;
        Soldier.setStepVelocity(2048, soldier.facing);
        // Outside phase 0, only the streaker snaps the player entity to its step offset. Others
        // only match the soldier's velocity.
        if (Battle.phase == 0 || soldier == Soldier.streakerUnit) {
            Entity.player.posX = soldier.posX + Soldier.stepX;
            Entity.player.posY = soldier.posY + Soldier.stepY;
        }

        Entity.mode = 7;
    }

    // launch the player entity from the given soldier
    protected static final void launch(final Soldier soldier) {
        // Power grows by 1000 for every 160 of kickPower above 1312: 1472 gives 18000, and 1312
        // gives 17000.
        final int power = 17000 + 1000 * (soldier.kickPower - 1312) / 160;
        Soldier.setVelocityScaledReturn(power, soldier.velX, soldier.velY, 0);
        Entity.kickTo(0, soldier.posX + Soldier.stepX,
                soldier.posY + Soldier.stepY, 0);
    }

    // glide the player to the given position over the given time
    protected static final void startGlide(final int x, final int y,
            final int ticks) {
        // ticks must be nonzero. Integer division can leave the glide short: dx = 1000 over 3
        // ticks moves 333 per tick, 999 in all. Drag is zero, so mode 7 keeps this speed until
        // followTarget takes over.
        Entity.endTime = GameCanvas.clockTicks + ticks;
        final int dx = x - Entity.player.posX;
        final int dy = y - Entity.player.posY;
        Entity.player.velX = dx / ticks;
        Entity.player.velY = dy / ticks;
        Entity.player.gravity = 512;
        Entity.player.dragX = 0;
        Entity.player.dragY = 0;

        Entity.mode = 7;
    }

    // scale both friction values by the given factor over the direction length
    private static void applyDrag(int factor, int x, int y) {
        // Both frictions are multiplied by (factor * dragScale >> 8) over the length of (x, y),
        // which must not be zero. With factor 256 and a direction of length 256 they scale by
        // dragScale / 256: frictionHigh 144 with dragScale 128 becomes 72.
        final int scaled = factor * GameCanvas.dragScale >> 8;
        final int length = GameCanvas.approxLength(x, y);
        Entity.frictionLow = Entity.frictionLow * scaled / length;
        Entity.frictionHigh = Entity.frictionHigh * scaled / length;
    }

    // start a new movement of the player entity towards the target
    protected static final void kickTo(final int mode, int targetX,
            int targetY, int targetZ) {
        // A target equal to the current x and y would give a zero length below and divide by zero.
        // Such a call is ignored and the current mode is kept.
        if (targetX == Entity.player.posX && targetY == Entity.player.posY) {
            return;
        }
        // In mode 1, when both start and target lie in the central band, a target x between 121088
        // and 140288 on either side is pulled back to ±121088.
        if (mode == 1 && Entity.player.posY > -23296
                && Entity.player.posY < 23296
                && targetY > -23296
                && targetY < 23296
                && Entity.player.posX > -92928
                && Entity.player.posX < 92928) {
            if (targetX > 121088
                    && targetX < 140288) {
                targetX = 121088;
            }
            if (targetX < -121088
                    && targetX > -140288) {
                targetX = -121088;
            }
        }
        if (mode == 2) {
            GameCanvas.startKeyframes();
        }
        Entity.player.targetX = targetX;
        Entity.player.targetY = targetY;
        int dx = targetX - Entity.player.posX;
        int dy = targetY - Entity.player.posY;
        int distance;
        // Modes 0 and 1 measure distance with approxDistance; the others use approxLength.
        if (mode != 0 && mode != 1) {
            distance = GameCanvas.approxLength(dx, dy);
        } else {
            distance = GameCanvas.approxDistance(dx, dy);
        }

        // dir is a direction scaled to length 256, so later products with it are shifted back by
        // 8. Example: dx = 3000, dy = 4000 and distance = 5000 give dirX 153 and dirY 204.
        Entity.dirX = (dx << 8) / distance;
        Entity.dirY = (dy << 8) / distance;
        Entity.needsRetarget = false;
        Entity.cameraLocked = false;
        Entity.mode = mode;
        switch (mode) {
        case 0:
        case 5: {
            Entity.player.gravity = 208;
            Entity.frictionLow = 128;
            Entity.frictionHigh = 144;
            if (mode == 0) {
                // Mode 0 aims 8192 further than the target and scales both frictions by
                // GameCanvas.dragScale.
                distance += 8192;
                applyDrag(256, Entity.dirX, Entity.dirY);
            }
            // integerSqrt is a root with 8 fractional bits, sqrt(v * 256): the speed that the air
            // drag of frictionHigh per tick spends over distance. Example in mode 5: distance =
            // 32768 with frictionHigh 144 gives 3072, so velZ is 512.
            final int speed = GameCanvas.integerSqrt(distance * Entity.frictionHigh >> 7);
            Entity.player.velX = Entity.dirX * speed >> 8;
            Entity.player.velY = Entity.dirY * speed >> 8;
            Entity.player.velZ = speed / 6;
            // Lifting a grounded entity to z 1 makes the posZ > 0 checks, such as the shadow in
            // paint and simulateArc, treat it as airborne from the first tick.
            if (Entity.player.posZ == 0) {
                Entity.player.posZ = 1;
            }
            // Mode 5 starts locked. Mode 0 locks later, in move, when it passes its target.
            Entity.cameraLocked = (mode == 5);
            return;
        }

        case 1: {
            // Gravity falls with distance: 256 at distance = 30720, 128 at 122880, and above 256
            // for shorter distances.
            Entity.player.gravity = 256 - 128 * (distance - 30720) / 92160;
            Entity.frictionLow = 64;
            Entity.frictionHigh = 64;
            applyDrag(256, Entity.dirX, Entity.dirY);
            // Example: distance = 61440 with frictionHigh 64 gives sqrt(40960 * 256), about 3238.
            final int speed = GameCanvas.integerSqrt(8 * distance * Entity.frictionHigh / 3 >> 8);
            Entity.player.velX = Entity.dirX * speed >> 8;
            Entity.player.velY = Entity.dirY * speed >> 8;
            Entity.player.velZ = (8 * Entity.frictionHigh * Entity.frictionHigh
                    * (targetZ - Entity.player.posZ >> 8) + Entity.player.gravity
                    * (speed * speed >> 8))
                    / (4 * (Entity.frictionHigh * speed >> 8));
            // flight time and landing distance
            final int flightTicks = (4 * Entity.frictionHigh * Entity.player.velZ - speed
                    * Entity.player.gravity)
                    / (2 * Entity.frictionHigh * Entity.player.gravity);
            final int aimDistance = distance + ((speed >> 1) * flightTicks
                    + (Entity.frictionHigh * flightTicks * flightTicks >> 1));
            // The aim point lies aimDistance along the direction from the current position.
            Entity.aimX = Entity.player.posX + (aimDistance * Entity.dirX >> 8);
            Entity.aimY = Entity.player.posY + (aimDistance * Entity.dirY >> 8);
            if (Entity.player.posZ == 0) {
                Entity.player.posZ = 1;
                return;
            }
            // An entity already in the air keeps seven eighths of the computed lift.
            Entity.player.velZ -= Entity.player.velZ >> 3;
            return;
        }

        case 2: {
            // aimed at the goal mouth
            if (targetY >= -14080 && targetY <= 14080 && targetZ <= 8960) {
                // popupState and popupMarker are reset only when lastToucher's team aiMode is 0
                // outside demo mode. celebrate runs for every shot aimed at the mouth.
                // lastToucher must be set here.
                if (Soldier.lastToucher.team.aiMode == 0
                        && GameCanvas.keyState != 99) {
                    GameCanvas.popupState = 0;
                    Entity.popupMarker.setAnimation(3, true);
                }
                Soldier.lastToucher.team.celebrate(20);
            }
            Entity.player.gravity = 128;
            Entity.frictionLow = 128;
            Entity.frictionHigh = 384;
            // Long shots lose a quarter of their distance before the speed is derived: 81920
            // becomes 61440.
            if (distance > 40960) {
                distance -= distance >> 2;
            }
            final int speed = GameCanvas.integerSqrt(32 * distance * Entity.frictionHigh / 7 >> 8);
            Entity.player.velX = Entity.dirX * speed >> 8;
            Entity.player.velY = Entity.dirY * speed >> 8;

            // From beyond x ±92928, a target inside the mouth width but above bar height is raised
            // by a further 8960.
            if (Math.abs(Entity.player.posX) > 92928
                    && -14080 <= targetY
                    && targetY <= 14080
                    && targetZ > 8960) {
                targetZ += 8960;
            }
            // At equal height, the lift comes only from gravity and speed. Otherwise the result is
            // negated when the target is higher than the entity.
            if (Entity.player.posZ == targetZ) {
                Entity.player.velZ = Entity.player.gravity * speed / Entity.frictionHigh >> 3;
            } else {
                Entity.player.velZ = (8 * Entity.frictionHigh * Entity.frictionHigh
                        * (Entity.player.posZ - targetZ >> 8) - Entity.player.gravity
                        * (speed * speed >> 8))
                        / (4 * (Entity.frictionHigh * speed >> 8));
                if (Entity.player.posZ < targetZ) {
                    Entity.player.velZ = -Entity.player.velZ;
                }
            }
            if (Entity.player.posZ == 0) {
                Entity.player.posZ = 1;
            }
            Entity.cameraLocked = true;
            break;
        }

        case 4: {
            Entity.player.gravity = 256;
            Entity.frictionLow = 64;
            Entity.frictionHigh = 80;
            // airTicks is the air time: velZ 1024 against gravity 256 rises for 4 ticks and falls
            // for 4, and 2048 / 256 = 8. speed is the start speed that covers distance in those
            // ticks while losing frictionHigh each tick. Example: distance = 40960 gives (80 * 64 +
            // 81920) / 16 = 5440.
            final int airTicks = 2048 / Entity.player.gravity;
            final int speed = (Entity.frictionHigh * airTicks * airTicks + 2 * distance) / (2 * airTicks);
            Entity.player.velX = Entity.dirX * speed >> 8;
            Entity.player.velY = Entity.dirY * speed >> 8;
            Entity.player.velZ = 1024;
            Entity.cameraLocked = true;
            return;
        }

        default:
            break;
        }
    }

    // bounce the player entity off the given soldier
    protected static final void deflect(final Soldier soldier) {
        // Restitution is out of 256: 112 keeps about 44 percent of the speed, 96 about 37 percent.
        final int restitution = (soldier.surface == 0) ? 112 : 96;
        // Facings other than 0 and 4 reflect x; facings 0 and 4 reflect y.
        if (soldier.facing != 0
                && soldier.facing != 4) {
            applyImpulse(3, soldier.posX >> 8, restitution);
            if (Entity.player.posY < 18
                    || Entity.player.posY > 18) {
                if (Entity.player.posX > 131328) {
                    Entity.player.posX = 131328;
                }
                if (Entity.player.posX < -131328) {
                    Entity.player.posX = -131328;
                }
                // When x speed dominates, the components are swapped. Each one then ends
                // non-negative when the position on that axis is positive, and non-positive
                // otherwise.
                if (Math.abs(Entity.player.velX) > Math
                        .abs(Entity.player.velY)) {
                    final int oldVelY = Entity.player.velY;
                    Entity.player.velY = Entity.player.velX;
                    Entity.player.velX = oldVelY;
                    if (Entity.player.posX > 0) {
                        Entity.player.velX = ((Entity.player.velX > 0) ? (-Entity.player.velX)
                                : Entity.player.velX);
                    } else {
                        Entity.player.velX = ((Entity.player.velX > 0) ? Entity.player.velX
                                : (-Entity.player.velX));
                    }
                    if (Entity.player.posY > 0) {
                        Entity.player.velY = ((Entity.player.velY > 0) ? (-Entity.player.velY)
                                : Entity.player.velY);
                    } else {
                        Entity.player.velY = ((Entity.player.velY > 0) ? Entity.player.velY
                                : (-Entity.player.velY));
                    }
                    Entity.player.velX = -Entity.player.velX;
                    Entity.player.velY = -Entity.player.velY;
                } else {
                    Entity.player.velX = -Entity.player.velX;
                    Entity.player.velY = -Entity.player.velY;
                }
            }
        } else {
            applyImpulse(2, soldier.posY >> 8, restitution);
        }

        // dir is recomputed from the new velocity. With no horizontal speed it stays zero, and
        // applyFriction then stops both axes.
        final int speed = GameCanvas.approxLength(Entity.player.velX,
                Entity.player.velY);
        Entity.dirX = 0;
        Entity.dirY = 0;
        if (speed != 0) {
            Entity.dirX = (Entity.player.velX << 8) / speed;
            Entity.dirY = (Entity.player.velY << 8) / speed;
        }
        // The lift is a random value between half and all of the speed, halved again: roughly a
        // quarter to a half of it.
        Entity.player.velZ = GameCanvas.randomRange(speed >> 1,
                speed) >> 1;
    }

    // reflect the player entity's velocity on the given axis and scale it down
    private static void applyImpulse(final int axis, final int wall,
            final int scale) {
        // Every bounce switches to mode 3 with its own gravity and friction, replacing those of
        // the shot. Scale is out of 256: 64 keeps a quarter of the speed, 128 half and 256 all.
        // Axis 1 reflects z, 2 reflects y and 3 reflects x.
        Entity.player.gravity = 192;
        Entity.frictionLow = 64;
        Entity.frictionHigh = 80;
        if (axis == 1) {
            Entity.player.velZ = -Entity.player.velZ;
        } else if (axis == 2) {
            Entity.player.velY = -Entity.player.velY;
        } else if (axis == 3) {
            Entity.player.velX = -Entity.player.velX;
        }
        Entity.player.velX = Entity.player.velX * scale >> 8;
        Entity.player.velY = Entity.player.velY * scale >> 8;
        Entity.player.velZ = Entity.player.velZ * scale >> 8;
        int speed;
        if ((speed = GameCanvas.approxLength(Entity.player.velX,
                Entity.player.velY)) != 0) {
            Entity.dirX = (Entity.player.velX << 8) / speed;
            Entity.dirY = (Entity.player.velY << 8) / speed;
        } else {
            // With no horizontal speed, dir falls back to 16, 16, so both axes keep a direction.
            Entity.dirX = 16;
            Entity.dirY = 16;
        }
        Entity.mode = 3;
        // needsRetarget makes simulateArc run later in the same updateState, to find a new target.
        Entity.needsRetarget = true;
        Entity.cameraLocked = true;
    }

    // checks whether the point lies inside the rectangle
    public static final boolean isWithin(final int x, final int y, final int minX,
            final int maxX, final int maxY, final int minY) {
        if (x >= minX && x <= maxX && y <= maxY && y >= minY) {
            return true;
        }
        return false;
    }

    // stop at a plane on the given axis if the next step crosses it inside the bounds
    public final boolean clipToBounds(final int axis, final int limit,
            final int minA, final int maxA, final int minB, final int maxB) {
        int startA;
        int startB;
        int startAxis;
        int endA;
        int endB;
        int endAxis;
        if (axis == 1) {
            startA = posX;
            startB = posY;
            startAxis = posZ;
            endA = posX + velX;
            endB = posY + velY;
            endAxis = posZ + velZ;
            if (endAxis < 0) {
                endAxis = 0;
            }
        } else if (axis == 2) {
            startA = posX;
            startB = posZ;
            startAxis = posY;
            endA = posX + velX;
            endB = posZ + velZ;
            endAxis = posY + velY;
            if (endB < 0) {
                endB = 0;
            }
        } else {
            startA = posY;
            startB = posZ;
            startAxis = posX;
            endA = posY + velY;
            endB = posZ + velZ;
            endAxis = posX + velX;
            if (endB < 0) {
                endB = 0;
            }
        }
        // The step from the current position to position plus velocity is tested against the plane
        // at limit on the chosen axis. A and B are the other two coordinates, and the end height
        // is kept at or above the ground. Coordinates carry 8 fractional bits: the crossbar test
        // compares posX >> 8 with 528, the same plane as 135168.
        if ((startAxis < limit && endAxis >= limit) || (startAxis > limit && endAxis <= limit)) {
            // The interpolation works on values shifted down by 8 so the products stay within int,
            // then shifts back, losing the low 8 bits. Example on axis 3 with limit 135168: x goes
            // from 134912 to 135424 and y from 2560 to 3072, giving (10 * 256 + 12 * 256) / 512 =
            // 11, so hitA = 2816.
            final int hitA = ((startA >> 8) * (endAxis - limit) + (endA >> 8)
                    * (limit - startAxis))
                    / (endAxis - startAxis) << 8;
            final int hitB = ((startB >> 8) * (endAxis - limit) + (endB >> 8)
                    * (limit - startAxis))
                    / (endAxis - startAxis) << 8;
            // isWithin takes its y bounds as max first, then min. Callers therefore pass minB as
            // the upper bound and maxB as the lower, as in 8960, 0.
            if (isWithin(hitA, hitB, minA, maxA, minB, maxB)) {
                // On a hit the entity is put at the crossing point, one unit to the side of each
                // coordinate it currently lies on, so the next test starts clear of the plane.
                if (axis == 1) {
                    if (posX < hitA) {
                        posX = hitA - 1;
                    } else {
                        posX = hitA + 1;
                    }
                    if (posY < hitB) {
                        posY = hitB - 1;
                    } else {
                        posY = hitB + 1;
                    }
                    if (posZ < limit) {
                        posZ = limit - 1;
                    } else {
                        posZ = limit + 1;
                    }
                } else if (axis == 2) {
                    if (posX < hitA) {
                        posX = hitA - 1;
                    } else {
                        posX = hitA + 1;
                    }
                    if (posZ < hitB) {
                        posZ = hitB - 1;
                    } else {
                        posZ = hitB + 1;
                    }
                    if (posY < limit) {
                        Entity.player.posY = limit - 1;
                    } else {
                        Entity.player.posY = limit + 1;
                    }
                } else {
                    if (posY < hitA) {
                        posY = hitA - 1;
                    } else {
                        posY = hitA + 1;
                    }
                    if (posZ < hitB) {
                        posZ = hitB - 1;
                    } else {
                        posZ = hitB + 1;
                    }
                    if (posX < limit) {
                        Entity.player.posX = limit - 1;
                    } else {
                        Entity.player.posX = limit + 1;
                    }
                }
                return true;
            }
            return false;
        }
        return false;
    }

    // bounce off the goal frame and netting
    private void bounceOffGoal() {
        // only the right goal is checked; the left side is mirrored over
        boolean mirrored = false;
        if (posX < 0) {
            mirrored = true;
        }
        if (mirrored) {
            velX = -velX;
            posX = -posX;
            Entity.dirX = -Entity.dirX;
            // The first predicted point is mirrored with the entity and restored after the loop.
            Entity.pathX[0] = -Entity.pathX[0];
        }
        // The goal depth is the same whether or not the entity is in the goal. 144128 matches the
        // back of the box tested by isInGoal.
        final int backX = isInGoal() ? 144128 : 144128;
        // This runs only near the goal line. Each hit reflects the velocity and moves the entity
        // onto the plane. The loop then tests again, because the new velocity can cross another
        // plane in the same tick. It ends when no plane is crossed.
        while (posX > 118784 && (posX >= 135168 || velX >= 0)) {
            // top netting
            if (clipToBounds(1, 8960, 136192, backX, 14080, -14080)) {
                // Hitting the top netting while rising keeps a quarter of the speed. Coming down
                // onto it bounces at full speed.
                if (velZ > 0) {
                    applyImpulse(1, 35, 64);
                    continue;
                }
                applyImpulse(1, 35, 256);
                continue;
            }
            // side netting
            if (clipToBounds(2, -14080, 136192, backX, 8960, 0)) {
                applyImpulse(2, -55, 64);
                continue;
            }
            if (clipToBounds(2, 14080, 136192, backX, 8960, 0)) {
                applyImpulse(2, 55, 64);
                continue;
            }
            // back netting
            if (clipToBounds(3, backX, -14080, 14080, 8960, 0)) {
                applyImpulse(3, backX, 64);
                continue;
            }
            // crossbar
            if (velX > 0 && clipToBounds(3, 135168, -14080, 14080, 9984, 7936)) {
                applyImpulse(3, 528, 128);
                final int speed = GameCanvas.approxLength(velX, velZ);
                if (GameCanvas.randomRange(0, 1) == 0) {
                    velX = GameCanvas.randomRange(velX, velX >> 1);
                } else {
                    velX = GameCanvas.randomRange(-velX, velX >> 1);
                }
                velZ = speed - Math.abs(velX);
                if (GameCanvas.randomRange(0, 1) == 0) {
                    velZ = -velZ;
                }
                Soldier.setVelocityTowards(256, Entity.player.velX,
                                                   Entity.player.velY);
                Entity.dirX = Soldier.stepX;
                Entity.dirY = Soldier.stepY;
                // If the next step would still not pass the 135168 plane (528 << 8), the entity is
                // set to 135424, one whole unit of 256 beyond it.
                if (velX > 0 && (posX + Entity.player.velX >> 8) <= 528) {
                    posX = 135424;
                }
                GameCanvas.playTrack(4);
                continue;
            }
            // posts
            if (velX <= 0
                    || !clipToBounds(3, 135168, -15104, -13056, 8960, 0)
                    && !clipToBounds(3, 135168, 13056, 15104, 8960, 0)) {
                break;
            }
            applyImpulse(3, 528, 128);
            final int speed = GameCanvas.approxLength(velX, velY);
            if (GameCanvas.randomRange(0, 1) == 0) {
                velX = GameCanvas.randomRange(velX, velX >> 1);
            } else {
                velX = GameCanvas.randomRange(-velX, velX >> 1);
            }
            velY = speed - Math.abs(velX);
            if (GameCanvas.randomRange(0, 1) == 0) {
                velY = -velY;
            }
            Soldier.setVelocityTowards(256, Entity.player.velX,
                                               Entity.player.velY);
            Entity.dirX = Soldier.stepX;
            Entity.dirY = Soldier.stepY;
            if (velX > 0 && (posX + Entity.player.velX >> 8) <= 528) {
                posX = 135424;
            }
            GameCanvas.playTrack(4);
        }
        if (mirrored) {
            velX = -velX;
            posX = -posX;
            Entity.dirX = -Entity.dirX;
            Entity.pathX[0] = -Entity.pathX[0];
        }
    }

    // bounce off the walls around the field
    private void redirectOffRails() {
        if (velY < 0
                && posY < -86016
                && clipToBounds(2, -101376, -135168, 135168, 7680, 0)) {
            applyImpulse(2, -101376, 128);
            return;
        }
        if (velY > 0
                && posY > 86016
                && clipToBounds(2, 101376, -135168, -67584, 7680, 0)) {
            applyImpulse(2, 101376, 128);
            return;
        }
        if (velY > 0
                && posY > 86016
                && clipToBounds(2, 101376, 67584, 135168, 7680, 0)) {
            applyImpulse(2, 101376, 128);
            return;
        }
        if (velX > 0
                && posX > 135168
                && clipToBounds(3, 150528, -67584, 67584, 7680, 0)) {
            applyImpulse(3, 150528, 128);
            return;
        }
        if (velX < 0
                && posX < -86016
                && clipToBounds(3, -150528, -67584, 67584, 7680, 0)) {
            applyImpulse(3, -150528, 128);
            return;
        }
    }

    private void updatePhysics() {
        bounceOffGoal();
        redirectOffRails();
    }

    // compute the per-tick slowdown from speed and mode
    private void computeTraction() {
        int friction;
        // Slow movement uses a fixed friction of 24 in mode 4, or 32 otherwise. Mode 5, and mode 1
        // before it locks, keep their own friction at any speed.
        if (GameCanvas.approxLength(velX, velY) <= 1024
                && (Entity.mode != 1 || Entity.cameraLocked)
                && Entity.mode != 5) {
            friction = Entity.mode == 4 ? 24 : 32;
        } else {
            // Fast movement uses frictionLow on the ground and frictionHigh in the air. A mode 2
            // shot past its target x slides on 60 percent of it.
            friction = ((posZ <= 0) ? Entity.frictionLow : Entity.frictionHigh);
            if (Entity.mode == 2
                    && Math.abs(posX) > Math.abs(targetX)) {
                friction = friction * 6 / 10;
            }
        }
        // dir has a length of about 256, so drag has about the length of friction.
        dragX = clampSpeed(Entity.dirX * friction >> 8);
        dragY = clampSpeed(Entity.dirY * friction >> 8);
    }

    // enforce a minimum slowdown
    private static int clampSpeed(int drag) {
        // Unlocked modes 0 and 1 keep the exact drag. All others get at least 16 per axis (12 in
        // mode 4), so slow motion always ends. A zero component becomes +16.
        if (!Entity.cameraLocked
                && (Entity.mode == 1 || Entity.mode == 0)) {
            return drag;
        }
        if (Entity.mode == 4) {
            if (drag >= 0 && drag < 12) {
                drag = 12;
            } else if (drag < 0 && drag > -12) {
                drag = -12;
            }
        } else if (drag >= 0 && drag < 16) {
            drag = 16;
        } else if (drag < 0 && drag > -16) {
            drag = -16;
        }
        return drag;
    }

    private void applyFriction() {
        // Drag never reverses motion; when it would pass zero, the axis stops. Example: velX 40
        // with dragX 16 becomes 24, and velX 10 becomes 0. An axis whose dir is 0 always stops,
        // because one of the two tests holds for any velocity.
        if ((Entity.dirX >= 0 && velX <= dragX)
                || (Entity.dirX <= 0 && velX >= dragX)) {
            velX = 0;
        } else {
            velX -= dragX;
        }
        if ((Entity.dirY >= 0 && velY <= dragY)
                || (Entity.dirY <= 0 && velY >= dragY)) {
            velY = 0;
        } else {
            velY -= dragY;
        }
    }

    // find the landing point of the current flight
    private void simulateArc() {
        // Mode 0 keeps the target given by kickTo. An airborne entity is stepped forward
        // until it reaches the ground, and its landing point becomes the target. On the ground,
        // the fifth predicted point is used. Gravity must be positive while velZ is not negative,
        // or the loop does not end.
        if (Entity.mode != 0
                && (this.posZ > 0 || this.velZ != 0)) {
            final int savedX = this.posX;
            final int savedY = this.posY;
            final int savedZ = this.posZ;
            final int savedVelX = this.velX;
            final int savedVelY = this.velY;
            final int savedVelZ = this.velZ;
            this.posX += this.velX;
            this.posY += this.velY;
            this.posZ += this.velZ;

            // The simulated arc uses air drag throughout.
            this.dragX = Entity.dirX * Entity.frictionHigh >> 8;
            this.dragY = Entity.dirY * Entity.frictionHigh >> 8;

            while (this.posZ > 0) {
                this.velZ -= this.gravity;
                computeTraction();
                applyFriction();
                this.posX += this.velX;
                this.posY += this.velY;
                this.posZ += this.velZ;
            }
            this.targetX = this.posX;
            this.targetY = this.posY;
            this.posX = savedX;
            this.posY = savedY;
            this.posZ = savedZ;
            this.velX = savedVelX;
            this.velY = savedVelY;
            this.velZ = savedVelZ;
        } else {
            this.targetX = Entity.pathX[4];
            this.targetY = Entity.pathY[4];
        }
        // Clearing needsRetarget means the target is recomputed once for each event that sets it.
        Entity.needsRetarget = false;
    }

    // gravity and ground bounce
    private void updateVertical() {
        // While rising or above ground, gravity applies every tick, unless height and vertical
        // speed are both already zero.
        if (this.velZ >= 0 || this.posZ > 0) {
            if (this.posZ != 0 || this.velZ != 0) {
                this.velZ -= this.gravity;
            }
        } else if (this.velZ >= -768) {
            this.posZ = 0;
            this.velZ = 0;
            if (Entity.mode != 0
                    && Entity.mode != 5) {
                Entity.needsRetarget = true;
            }
        } else {
            // A harder landing bounces with half the vertical speed. Example: velZ -1024 becomes
            // 512, and with dirX 256, velX gains 512 >> 3 = 64 along the direction of travel.
            this.velZ = -(this.velZ >> 1);
            if (Entity.mode != 0
                    && Entity.mode != 5) {
                final int gain = this.velZ >> 3;
                this.velX += Entity.dirX * gain >> 8;
                this.velY += Entity.dirY * gain >> 8;
                Entity.cameraLocked = true;
                Entity.needsRetarget = true;
            }
        }
        // Friction runs after the vertical step, so it sees whether the entity is now on the
        // ground.
        computeTraction();
        applyFriction();
    }

    public final void updateState() {
        switch (Entity.mode) {
        // In mode 0, once locked, the target is compared with the fifth predicted point every
        // fifth tick. A gap of more than 2048 sets needsRetarget, so simulateArc replaces the target.
        case 0: {
            if (Entity.cameraLocked) {
                ++Entity.idleTicks;
                if (!Entity.needsRetarget && Entity.idleTicks == 5) {
                    if (GameCanvas.approxLength(this.targetX - Entity.pathX[4],
                            this.targetY - Entity.pathY[4]) > 2048) {
                        Entity.needsRetarget = true;
                    }
                    Entity.idleTicks = 0;
                }
            }
            break;
        }
        case 1:
        case 2:
        case 3:
        case 4:
        case 5: {
            break;
        }
        // Mode 6 is at rest: the target follows the position and no physics run.
        case 6: {
            this.targetX = this.posX;
            this.targetY = this.posY;
            return;
        }
        // Mode 7 is set by followTarget and startGlide. Velocity is reduced by drag without
        // changing sign, and the mode returns to 6 when all three components are zero. Example:
        // velX 100 with dragX 30 becomes 70, and velX 20 becomes 0. With drag 0 the velocity is
        // kept.
        case 7: {
            if ((this.velX - this.dragX) * this.dragX >= 0) {
                this.velX -= this.dragX;
            } else {
                this.velX = 0;
            }
            if ((this.velY - this.dragY) * this.dragY >= 0) {
                this.velY -= this.dragY;
            } else {
                this.velY = 0;
            }
            if (this.posZ > 0) {
                this.velZ -= this.gravity;
            } else {
                this.velZ = 0;
            }
            if (this.velX == 0 && this.velY == 0 && this.velZ == 0) {
                this.posZ = 0;
                Entity.mode = 6;
            }
            return;
        }
        default: {
            return;
        }
        }
        // Collisions are resolved before gravity and friction, so a bounce's mode 3 values apply
        // in the same tick.
        updatePhysics();
        updateVertical();
        if (Entity.needsRetarget) {
            simulateArc();
        }
        // Any mode that comes to a full stop drops to mode 6.
        if (this.velX == 0 && this.velY == 0 && this.velZ == 0) {
            this.posZ = 0;
            Entity.mode = 6;
        }
    }
}
