/**
 * A footballer (outfield player or keeper), and the special units of the streaker interlude
 * (index 1001 the streaker, 1000 the stewards). Battle decides where units stand (walkTo, the
 * team's chaser, set-piece places, fouls, offside); Soldier moves them, reads the keys for the
 * selected unit, and drives the ball through Entity's ball API. Facing 0..7: 0 = -y, 2 = +x.
 */
public class Soldier extends Entity {

    // ---- the selected unit, the ball holder and the special units ------------------------
    public static Soldier   selectedUnit;
    // holder of the ball (null: loose)
    public static Soldier   ballHolder;
    // last unit to touch the ball; never null in play
    public static Soldier   lastToucher;
    // receiver of a pass, or the unit going to a slow loose ball
    public static Soldier   passReceiver;
    public static Soldier   streakerUnit;
    public static Soldier[] stewardUnits = new Soldier[6];
    public static int       stewardCount;
    public static Soldier   lastReached;
    public static Soldier   breakaway;

    // ---- shared scalars --------------------------------------------------------------------
    // output of setStepVelocity, setVelocityTowards, setVelocityScaledReturn
    public static int       stepX;
    public static int       stepY;
    public static boolean   shotFired;
    // ticks since the holder took the ball
    public static int       possessionTicks;
    // aim band across the goal line, mapped onto the kick bar
    public static int       bandMin;
    public static int       bandMax;
    // kick mode of the selected unit: 2 charging, 3 kicked (freezes the bar); not Entity.mode
    public static int       kickMode;
    // kick gauges 0..12: power being charged, power of the last kick
    public static int       chargePower;
    public static int       lastKickPower;
    // gauges stay up until this tick
    public static long      gaugeUntil;
    // offside line at the last forward pass
    public static int       offsideLineX;
    // interlude tallies
    public static int       playersReached;
    public static int       missedLunges;
    public static int       streakerPoints;
    public static boolean   streakerCaught;

    private static Soldier  passer;
    private static int      passSide = -1;
    private static long     switchTick;
    // nearest outfielder of each side to a loose ball
    private static Soldier[] near = new Soldier[2];

    // unit vectors of the 8 facings, length 256
    private static final int[] DIR_X = {0, 181, 256, 181, 0, -181, -256, -181};
    private static final int[] DIR_Y = {-256, -181, 0, 181, 256, 181, 0, -181};
    private static final int GOAL_X = 135168;
    private static final int TOUCH_Y = 86016;

    // animation ids: 87..91 run in facings 0..4 (5..7 mirrored), 29 walk, 95 stand
    static final int ANIM_WALK  = 29;
    static final int ANIM_RUN   = 87;
    static final int ANIM_STAND = 95;
    static final int ANIM_PASS  = 113;
    static final int ANIM_KICK  = 115;
    static final int ANIM_SAD   = 117;
    static final int ANIM_SLIDE = 147;
    static final int ANIM_CHEER = 185;
    static final int ANIM_DIVE  = 192;

    // action: 3 charging a kick, 4 kicking
    static final int ACT_CHARGE = 3;
    static final int ACT_KICK   = 4;
    static final int ACT_SLIDE  = 5;
    static final int ACT_DIVE   = 6;
    static final int ACT_CHEER  = 7;
    static final int ACT_SAD    = 8;

    // ---- instance ----------------------------------------------------------------------------
    public Battle  team;
    public int     facing;
    public boolean selected;
    // holds the ball
    public boolean hasBall;
    // reached by the streaker
    public boolean reachedByStreaker;
    // ticks since the action or the run began
    public int     actionTimer;
    public int     kickPower = 1312;
    // 0 standing, 1 sliding or diving (softer deflection)
    public int     surface;
    public int     action;
    // role 0 GK, 1 DF, 2 MF, 3 FW
    public int     slot;
    // match rating for the man of the match
    public int     bonus;
    // formation: x, y, attacking x, defending x (8192 units, filled by Battle.setFormation)
    public int     formX;
    public int     formY;
    public int     formAttackX;
    public int     formDefendX;
    // scratch of the parade cut-scene
    public int     frameState;

    private int    speed = 1024;
    private int    shooting;
    private int    tackling;
    // ticks before this unit may touch the ball again
    private int    cooldown;
    // ticks a keeper holds the ball in his hands (-1: not in hands)
    private int    holdTicks = -1;
    private int    reactTicks;
    // animation of the current kick or dive
    private int    actAnim = ANIM_KICK;

    public Soldier() {
    }

    // ---- vector helpers -----------------------------------------------------------------

    // stepX, stepY = length along facing
    public static void setStepVelocity(int length, int facing) {
        stepX = DIR_X[facing] * length >> 8;
        stepY = DIR_Y[facing] * length >> 8;
    }

    // stepX, stepY = (dx, dy) scaled to length; returns the length of (dx, dy)
    public static int setVelocityTowards(int length, int dx, int dy) {
        int d = GameCanvas.approxLength(dx, dy);
        if (d == 0) {
            stepX = 0;
            stepY = 0;
            return 0;
        }
        stepX = (int)((long)dx * length / d);
        stepY = (int)((long)dy * length / d);
        return d;
    }

    // as setVelocityTowards; a zero vector uses facing fallback instead
    public static int setVelocityScaledReturn(int length, int dx, int dy, int fallback) {
        int d = setVelocityTowards(length, dx, dy);
        if (d == 0) {
            setStepVelocity(length, fallback);
        }
        return d;
    }

    // facing 0..7 toward (dx, dy); tan 22.5 degrees = 106/256
    static int facingOf(int dx, int dy) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        if (ay * 256 < ax * 106) {
            return dx > 0 ? 2 : 6;
        }
        if (ax * 256 < ay * 106) {
            return dy > 0 ? 4 : 0;
        }
        return dx > 0 ? (dy > 0 ? 3 : 1) : (dy > 0 ? 5 : 7);
    }

    // the ball is out of the scene: the walk-out
    public static boolean isWalkOut() {
        return Battle.phase >= 101 && Battle.phase <= 103;
    }

    public boolean isCharging() {
        return action == ACT_CHARGE;
    }

    // ---- per match ------------------------------------------------------------------------

    // squad record squadData[side*160 + index*8]: skills 0-3, form 4, kit 5, role 7
    public void loadProfile() {
        byte[] s = GameCanvas.squadData;
        int base = team.side * 160 + index * 8;
        int pace = s[base] & 3;
        shooting = s[base + 1] & 3;
        tackling = s[base + 3] & 3;
        kickPower = 1312 + pace * 160 / 3 + (s[base + 4] & 7) * 4;
        speed = 896 + pace * 64 + (s[base + 4] & 7) * 16;
        slot = index == 0 ? 0 : s[base + 7] & 3;
        paletteIndex = s[base + 5];
        if (team.side == 0) {
            GameCanvas.positionNames[index] = GameCanvas.cardNames[0][index];
        }
        bonus = 0;
        reachedByStreaker = false;
        hasBall = false;
        selected = false;
        action = 0;
        surface = 0;
        cooldown = 0;
        holdTicks = -1;
        reactTicks = 0;
        // the first unit loaded also clears the match-wide state
        if (team.side == 0 && index == 0) {
            selectedUnit = null;
            ballHolder = null;
            lastToucher = null;
            passReceiver = null;
            lastReached = null;
            shotFired = false;
            kickMode = 0;
            chargePower = 0;
            lastKickPower = 0;
            gaugeUntil = 0L;
            bandMin = 0;
            bandMax = 0;
            passer = null;
            passSide = -1;
        }
    }

    // Battle sends the unit somewhere; updateUnit walks it there
    public void walkTo(int x, int y) {
        targetX = x;
        targetY = y;
    }

    public void celebrate(int n) {
        action = ACT_CHEER;
        actionTimer = 0;
        reactTicks = n * 5;
    }

    public void lament(int n) {
        action = ACT_SAD;
        actionTimer = 0;
        reactTicks = n * 3;
    }

    // stop; restart also clears the action and shows the standing frame at once
    public void stopMoving(boolean restart) {
        velX = 0;
        velY = 0;
        action = 0;
        surface = 0;
        if (restart) {
            actionTimer = 0;
            cooldown = 0;
            holdTicks = -1;
            hasBall = false;
        }
        flipX = facing > 4 || (facing == 0 || facing == 4) && flipX;
        setAnimation(ANIM_STAND, restart);
    }

    // put back on the field edge by Entity.move
    public void idle() {
        velX = 0;
        velY = 0;
        if (action == ACT_SLIDE || action == ACT_DIVE) {
            action = 0;
            surface = 0;
        }
        animate();
    }

    // the animation for a rotated camera; sets variantFlipX as the horizontal flip
    public int selectFrame(int anim, boolean flip, int sector, boolean keeperSprite) {
        int f = (facing - sector) & 7;
        variantFlipX = f > 4 || (f == 0 || f == 4) && flip;
        int d = f <= 4 ? f : 8 - f;
        if (anim >= ANIM_RUN && anim <= ANIM_RUN + 4) {
            return (actionTimer < 8 ? 194 : ANIM_RUN) + d;
        }
        if (anim >= 194 && anim <= 198) {
            return 194 + d;
        }
        return anim;
    }

    // ---- per tick: contact, possession, selection ------------------------------------------

    public static void updatePossession() {
        Entity b = Entity.player;
        if (kickMode == 3 && GameCanvas.clockTicks >= gaugeUntil) {
            kickMode = 0;
        }
        if (Battle.phase == 0) {
            if (ballHolder != null && (!ballHolder.active()
                    || GameCanvas.approxLength(b.posX - ballHolder.posX, b.posY - ballHolder.posY) > 6144)) {
                ballHolder = null;
            }
            near[0] = null;
            near[1] = null;
            int[] nearD = {Integer.MAX_VALUE, Integer.MAX_VALUE};
            Soldier best = null;
            int bestD = Integer.MAX_VALUE;
            boolean bestHands = false;
            for (int s = 0; s < 2; s++) {
                for (int i = 0; i < 11; i++) {
                    Soldier u = Battle.sides[s].units[i];
                    u.hasBall = u == ballHolder;
                    if (!u.active()) {
                        continue;
                    }
                    int d = GameCanvas.approxLength(b.posX - u.posX, b.posY - u.posY);
                    if (i != 0 && u != selectedUnit && d < nearD[s]) {
                        nearD[s] = d;
                        near[s] = u;
                    }
                    // nor may the kicker touch his own kick while it moves away from him
                    if (ballHolder != null || u.cooldown > 0 || u == lastToucher && Entity.mode < 6
                            && b.velX * (b.posX - u.posX) + b.velY * (b.posY - u.posY) > 0) {
                        continue;
                    }
                    boolean hands = u.type == 1 && isInsideGate(u.team.facingRight, b.posX, b.posY);
                    int reach = hands ? (u.action == ACT_DIVE ? 5120 : 3584)
                            : u.action == ACT_SLIDE ? 3584 : 2560;
                    if (d < reach && b.posZ < (hands ? 8960 : 6400) && d < bestD) {
                        bestD = d;
                        best = u;
                        bestHands = hands;
                    }
                }
            }
            if (ballHolder != null) {
                Soldier h = ballHolder;
                ++possessionTicks;
                GameCanvas.incrementTeamStat(h.team.side, 6);
                GameCanvas.incrementTeamStat(0, 7);
                GameCanvas.incrementTeamStat(1, 7);
                if (h.holdTicks < 0) {
                    challenge(h);
                }
            } else if (best != null) {
                touch(best, bestHands);
            }
            if (ballHolder == null && passReceiver == null && Entity.mode >= 6) {
                // a ball at rest: the nearer of the two goes to it
                Soldier near0 = near[0];
                Soldier near1 = near[1];
                passReceiver = near0 == null ? near1 : near1 == null || nearD[0] <= nearD[1] ? near0 : near1;
            }
        }
        selectHuman();
    }

    // the ball reaches u while loose
    private static void touch(Soldier u, boolean hands) {
        Entity b = Entity.player;
        int ballSpeed = GameCanvas.approxLength(b.velX, b.velY);
        if (hands) {
            boolean shot = Entity.mode == 2;
            int chance = u.team.aiMode == 0 ? 65 : GameCanvas.pickIntByDifficulty(45, 60, 75);
            if (ballSpeed < 2048 || GameCanvas.randomRange(0, 99) < chance + u.tackling * 5) {
                take(u);
                if (shot) {
                    u.bonus += 3;
                }
            } else {
                // parry
                lastToucher = u;
                Entity.deflect(u);
                u.cooldown = 8;
                u.bonus += 2;
            }
            return;
        }
        if (b.posZ > 2560) {
            // header: at goal inside the area attacked, otherwise it glances off
            lastToucher = u;
            u.cooldown = 6;
            if (isInsideGate(!u.team.facingRight, u.posX, u.posY)) {
                u.shoot(GameCanvas.randomRange(-12000, 12000), GameCanvas.randomRange(0, 6000));
            } else {
                Entity.deflect(u);
            }
            return;
        }
        if (ballSpeed > 3072 && u != passReceiver && lastToucher != null && lastToucher.team != u.team
                && GameCanvas.randomRange(0, 1) == 0) {
            // block
            lastToucher = u;
            Entity.deflect(u);
            u.cooldown = 4;
            return;
        }
        take(u);
    }

    // u gets the ball at his feet (a keeper in his area: in his hands)
    private static void take(Soldier u) {
        if (passSide >= 0 && passer != null && passSide == u.team.side && u != passer) {
            GameCanvas.incrementTeamStat(passSide, 8);
            passer.bonus++;
        }
        passSide = -1;
        passer = null;
        ballHolder = u;
        u.hasBall = true;
        lastToucher = u;
        passReceiver = null;
        shotFired = false;
        possessionTicks = 0;
        u.holdTicks = u.type == 1 && isInsideGate(u.team.facingRight, Entity.player.posX,
                Entity.player.posY) ? 0 : -1;
        setStepVelocity(2048, u.facing);
        Entity.startGlide(u.posX + stepX, u.posY + stepY, 2);
    }

    private static void release() {
        if (ballHolder != null) {
            ballHolder.hasBall = false;
            ballHolder = null;
        }
    }

    // tackles on the holder h: slides, and CPU steals at close range
    private static void challenge(Soldier h) {
        Entity b = Entity.player;
        Battle o = Battle.sides[1 - h.team.side];
        for (int i = 0; i < 11; i++) {
            Soldier u = o.units[i];
            if (!u.active() || u.cooldown > 0) {
                continue;
            }
            int d = GameCanvas.approxLength(b.posX - u.posX, b.posY - u.posY);
            if (u.action == ACT_SLIDE && d < 3584) {
                int chance = u.team.aiMode == 0 ? 70 : GameCanvas.pickIntByDifficulty(40, 55, 70);
                if (GameCanvas.randomRange(0, 99) < chance + u.tackling * 5) {
                    // the ball is knocked loose; Battle judges a foul when u collects it
                    release();
                    h.cooldown = 8;
                    h.bonus--;
                    lastToucher = u;
                    Entity.deflect(u);
                    u.cooldown = 2;
                    u.bonus += 2;
                    return;
                }
                u.cooldown = 10;
            } else if (u.team.aiMode != 0 && d < 2048 && possessionTicks > 6
                    && GameCanvas.randomRange(0, 99) < GameCanvas.pickIntByDifficulty(3, 5, 8)) {
                release();
                h.cooldown = 8;
                take(u);
                u.bonus++;
                return;
            }
        }
    }

    // the human side controls the holder, the receiver, or the team-mate nearest the ball
    private static void selectHuman() {
        Battle human = Battle.leftSide.aiMode == 0 ? Battle.leftSide
                : Battle.rightSide.aiMode == 0 ? Battle.rightSide : null;
        if (streakerUnit != null && Battle.streakerControl) {
            setSelected(streakerUnit);
            return;
        }
        if (human == null) {
            setSelected(null);
            return;
        }
        Soldier cur = selectedUnit;
        if (cur != null && cur.team != human) {
            cur = null;
        }
        Soldier want = cur;
        if (ballHolder != null && ballHolder.team == human) {
            if (ballHolder.type != 1) {
                want = ballHolder;
            }
        } else if (Battle.phase != 0) {
            if (want == null) {
                want = human.units[10];
            }
        } else if (passReceiver != null && passReceiver.team == human && passReceiver.type != 1) {
            want = passReceiver;
        } else if (cur == null || cur.action != ACT_SLIDE) {
            Entity b = Entity.player;
            Soldier n = cur;
            int nd = cur == null ? Integer.MAX_VALUE
                    : GameCanvas.approxLength(b.posX - cur.posX, b.posY - cur.posY) - 8192;
            for (int i = 1; i < 11; i++) {
                Soldier u = human.units[i];
                int d = GameCanvas.approxLength(b.posX - u.posX, b.posY - u.posY);
                if (u.active() && d < nd) {
                    nd = d;
                    n = u;
                }
            }
            if (cur == null || GameCanvas.clockTicks - switchTick > 8L) {
                want = n;
            }
        }
        setSelected(want);
    }

    // the strip under the gauge names the home player the human now controls
    static void setSelected(Soldier u) {
        if (selectedUnit == u) {
            return;
        }
        if (selectedUnit != null) {
            selectedUnit.selected = false;
            if (selectedUnit.action == ACT_CHARGE) {
                selectedUnit.action = 0;
                kickMode = 0;
            }
        }
        selectedUnit = u;
        if (u != null) {
            u.selected = true;
            // a home player; the streaker (index 1001) has no name
            if (u.index < 11) {
                GameCanvas.showMessage(GameCanvas.positionNames[u.index]);
            }
        }
        switchTick = GameCanvas.clockTicks;
    }

    // ---- per tick: one unit -------------------------------------------------------------------

    public void updateUnit() {
        ++actionTimer;
        if (cooldown > 0) {
            --cooldown;
        }
        if (action == ACT_KICK && actionTimer > 6) {
            action = 0;
        }
        if (action == ACT_CHARGE && this != ballHolder) {
            action = 0;
            kickMode = 0;
        }
        if (index >= 1000) {
            interludePlay();
            animate();
            return;
        }
        if (!active()) {
            return;
        }
        int ph = Battle.phase;
        if (ph == 0) {
            if (action >= ACT_CHEER) {
                action = 0;
            }
            if (this == selectedUnit && team.aiMode == 0) {
                controlHuman();
            } else if (type == 1) {
                keeperPlay();
            } else {
                aiPlay();
            }
            if (this == ballHolder) {
                Entity.followTarget(this);
            }
        } else if (action >= ACT_CHEER) {
            react();
        } else if (this == ballHolder && Battle.inPlay) {
            // set-piece taker on the ball: a human turns and kicks, Battle kicks for the CPU
            velX = 0;
            velY = 0;
            if (team.aiMode == 0) {
                int k = keyDirection();
                if (k >= 0) {
                    facing = k;
                }
                fireOnBall();
            }
        } else if (ph >= 14 && ph <= 16) {
            velX = 0;
            velY = 0;
            if (streakerUnit != null) {
                facing = facingOf(streakerUnit.posX - posX, streakerUnit.posY - posY);
            }
        } else if (runTo(targetX, targetY, ph >= 101 ? speed / 2 : speed) < 512) {
            faceBall();
        }
        animate();
    }

    // the selected unit of the human side
    private void controlHuman() {
        if (action == ACT_SLIDE) {
            slideOn();
            return;
        }
        boolean ball = this == ballHolder;
        int k = keyDirection();
        int spd = ball ? speed * 7 / 8 : speed;
        if (action == ACT_CHARGE) {
            spd >>= 1;
        }
        if (k >= 0) {
            if (velX == 0 && velY == 0) {
                actionTimer = 0;
            }
            facing = k;
            setStepVelocity(spd, k);
            velX = stepX;
            velY = stepY;
        } else if (!ball && passReceiver == this && Entity.mode < 6) {
            // no key: meet the pass
            runTo(Entity.player.targetX, Entity.player.targetY, spd);
        } else {
            velX = 0;
            velY = 0;
        }
        if (ball) {
            fireOnBall();
        } else if (action == 0 && GameCanvas.isKeyTapped(256)) {
            startSlide();
        }
    }

    // fire on the ball: a tap passes; held it charges the bar, released it shoots at the aim
    // point (a long pass when too far out)
    private void fireOnBall() {
        if (action != ACT_CHARGE) {
            if (GameCanvas.isKeyTapped(256)) {
                action = ACT_CHARGE;
                actionTimer = 0;
                kickMode = 2;
                chargePower = 0;
                int half = 14080 + Math.abs(attackDir() * GOAL_X - posX) / 3 - shooting * 2560;
                half = GameCanvas.clamp(half, 16384, 61440);
                bandMin = posY / 4 - half;
                bandMax = posY / 4 + half;
            }
            return;
        }
        if (GameCanvas.isKeyDown(256) && !GameCanvas.isKeyReleased(256)) {
            if (chargePower < 12 && (actionTimer & 1) == 0) {
                chargePower++;
            }
            return;
        }
        int ph = Battle.phase;
        boolean held = actionTimer >= 4;
        if (ph == 8 || held && ph != 3 && ph != 5
                && Math.abs(attackDir() * GOAL_X - posX) < 86016) {
            shoot(bandMin + (bandMax - bandMin) * (GameCanvas.barX - 8) / 45, chargePower * 768);
            return;
        }
        Soldier m = ph == 0 && Battle.targetUnit != null ? Battle.targetUnit : bestPassTarget(facing);
        if (m == null) {
            m = bestPassTarget(-1);
        }
        if (m != null) {
            passTo(m, held && ph != 3);
        } else {
            action = 0;
            kickMode = 0;
        }
    }

    private void startSlide() {
        action = ACT_SLIDE;
        actionTimer = 0;
        surface = 1;
        setStepVelocity(speed * 3 / 2, facing);
        velX = stepX;
        velY = stepY;
    }

    private void slideOn() {
        if (actionTimer > 10) {
            action = 0;
            surface = 0;
            velX = 0;
            velY = 0;
        } else {
            velX = velX * 7 / 8;
            velY = velY * 7 / 8;
        }
    }

    // computer outfielder in open play
    private void aiPlay() {
        if (action == ACT_SLIDE) {
            slideOn();
            return;
        }
        if (this == ballHolder) {
            aiOnBall();
            return;
        }
        Entity b = Entity.player;
        if (ballHolder == null) {
            if (this == passReceiver || this == team.chaser
                    || team.aiMode != 0 && this == near[team.side] && passReceiver == null) {
                if (Entity.mode >= 6) {
                    runTo(b.posX, b.posY, speed);
                } else if (b.posZ > 2560) {
                    runTo(b.targetX, b.targetY, speed);
                } else {
                    runTo(Entity.pathX[4], Entity.pathY[4], speed);
                }
                return;
            }
        } else if (ballHolder.team != team && this == team.chaser) {
            // press the holder, slide in at close range
            runTo(ballHolder.posX + ballHolder.velX * 3, ballHolder.posY + ballHolder.velY * 3, speed);
            if (action == 0 && GameCanvas.approxLength(b.posX - posX, b.posY - posY) < 4096
                    && GameCanvas.randomRange(0, 99) < GameCanvas.pickIntByDifficulty(4, 7, 10)) {
                facing = facingOf(b.posX - posX, b.posY - posY);
                startSlide();
            }
            return;
        }
        if (runTo(targetX, targetY, speed * 3 / 4) < 512) {
            faceBall();
        }
    }

    // computer holder: shoot in range, clear under pressure at the back, pass or dribble
    private void aiOnBall() {
        int dir = attackDir();
        int gx = dir * GOAL_X;
        int dg = Math.abs(gx - posX);
        Soldier p = nearestFoe();
        int pd = p == null ? Integer.MAX_VALUE : GameCanvas.approxLength(p.posX - posX, p.posY - posY);
        if (possessionTicks > 2) {
            if (dg < GameCanvas.pickIntByDifficulty(45056, 57344, 65536) && Math.abs(posY) < 36864) {
                int acc = GameCanvas.pickIntByDifficulty(20000, 15000, 11000) - shooting * 1024;
                shoot(GameCanvas.randomRange(-acc, acc), GameCanvas.randomRange(0, 5120));
                return;
            }
            if (dg > 2 * GOAL_X - 40960 && pd < 12288) {
                kickBall(5, posX + dir * 90112, posY / 2, 0);
                return;
            }
            if (possessionTicks > 6 && (pd < 6144 && GameCanvas.randomRange(0, 9) < 4
                    || GameCanvas.randomRange(0, 60) == 0)) {
                Soldier m = bestPassTarget(-1);
                if (m != null) {
                    passTo(m, GameCanvas.approxLength(m.posX - posX, m.posY - posY) > 49152);
                    return;
                }
            }
        }
        int ty = posY * 3 / 4;
        if (pd < 8192) {
            ty += posY > p.posY ? 16384 : -16384;
        }
        runTo(gx - dir * 16384, ty, speed * 7 / 8);
    }

    // keeper in open play: dive at shots, rush a loose ball in his area, hold and distribute
    private void keeperPlay() {
        Entity b = Entity.player;
        int own = -attackDir() * GOAL_X;
        if (action == ACT_DIVE) {
            if (actionTimer > 12) {
                action = 0;
                surface = 0;
            }
            velX = velX * 3 / 4;
            velY = velY * 3 / 4;
            return;
        }
        if (this == ballHolder) {
            velX = 0;
            velY = 0;
            facing = attackDir() > 0 ? 2 : 6;
            if (holdTicks >= 0 ? ++holdTicks > 30 : possessionTicks > 4) {
                Soldier m = bestPassTarget(-1);
                if (m == null) {
                    kickBall(5, -own / 2, posY, 0);
                } else if (GameCanvas.approxLength(m.posX - posX, m.posY - posY) > 49152) {
                    passTo(m, true);
                } else {
                    passTo(m, false);
                }
            }
            return;
        }
        if (ballHolder == null && Entity.mode < 6 && b.velX != 0 && (b.velX > 0) == (own > 0)) {
            // the ball comes at his goal: where does it cross his line, and when
            int t = (posX - b.posX) / b.velX;
            if (t >= 0 && t < 10) {
                int yc = b.posY + b.velY * t;
                if (yc > -16384 && yc < 16384) {
                    int react = team.aiMode == 0 ? 75 : GameCanvas.pickIntByDifficulty(55, 75, 90);
                    if (t < 5 && Math.abs(yc - posY) > 3072 && GameCanvas.randomRange(0, 99) < react) {
                        action = ACT_DIVE;
                        actionTimer = 0;
                        surface = 1;
                        actAnim = yc < posY ? ANIM_DIVE : ANIM_DIVE + 1;
                        velX = 0;
                        velY = GameCanvas.clamp((yc - posY) / (t + 1), -3072, 3072);
                    } else {
                        runTo(posX, GameCanvas.clamp(yc, -12288, 12288), speed);
                    }
                    return;
                }
            }
        }
        if (ballHolder == null && isInsideGate(team.facingRight, b.posX, b.posY)) {
            Soldier f = nearestFoe(b.posX, b.posY);
            if (f == null || GameCanvas.approxLength(b.posX - posX, b.posY - posY)
                    < GameCanvas.approxLength(b.posX - f.posX, b.posY - f.posY)) {
                runTo(b.posX, b.posY, speed);
                return;
            }
        }
        if (runTo(targetX, targetY, speed * 3 / 4) < 512) {
            faceBall();
        }
    }

    // after a goal: the scorer runs to a corner, his team-mates to him; the others hang heads
    private void react() {
        if (--reactTicks <= 0) {
            action = 0;
            return;
        }
        velX = 0;
        velY = 0;
        Soldier s = lastToucher;
        if (action == ACT_CHEER && s != null) {
            if (this == s) {
                runTo(attackDir() * (GOAL_X - 8192), posY < 0 ? 8192 - TOUCH_Y : TOUCH_Y - 8192, speed);
            } else if (s.team == team && GameCanvas.approxLength(s.posX - posX, s.posY - posY) > 4096) {
                runTo(s.posX, s.posY, speed);
            }
        }
    }

    // ---- kicks --------------------------------------------------------------------------------

    private void kickBall(int how, int x, int y, int z) {
        lastToucher = this;
        if (ballHolder == this) {
            ballHolder = null;
        }
        hasBall = false;
        holdTicks = -1;
        cooldown = 6;
        possessionTicks = 0;
        if (this == selectedUnit) {
            kickMode = 3;
            lastKickPower = chargePower;
            gaugeUntil = GameCanvas.clockTicks + 15L;
        }
        action = ACT_KICK;
        actionTimer = 0;
        actAnim = how == 2 || how == 5 ? ANIM_KICK : ANIM_PASS;
        Entity.kickTo(how, x, y, z);
    }

    // shot at (goal line, y) at height z
    private void shoot(int y, int z) {
        shotFired = true;
        passReceiver = null;
        GameCanvas.incrementTeamStat(team.side, 0);
        if (y >= -14080 && y <= 14080 && z <= 8960) {
            GameCanvas.incrementTeamStat(team.side, 1);
        }
        kickBall(2, attackDir() * GOAL_X, y, z);
    }

    // pass ahead of m: a hop pass, or lofted; a forward pass records the offside line
    private void passTo(Soldier m, boolean lofted) {
        int dir = attackDir();
        int tx = GameCanvas.clamp(m.posX + m.velX * 6, 2048 - GOAL_X, GOAL_X - 2048);
        int ty = GameCanvas.clamp(m.posY + m.velY * 6, 2048 - TOUCH_Y, TOUCH_Y - 2048);
        if ((tx - posX) * dir > 0) {
            offsideLineX = Battle.offsideLine(team) * dir;
        }
        GameCanvas.incrementTeamStat(team.side, 9);
        passSide = team.side;
        passer = this;
        kickBall(lofted ? 1 : 4, tx, ty, 0);
        passReceiver = m;
    }

    // f >= 0: the team-mate best in line with facing f; f < 0: forward and free of markers
    private Soldier bestPassTarget(int f) {
        Soldier best = null;
        int bestV = Integer.MIN_VALUE;
        int dir = attackDir();
        for (int i = 1; i < 11; i++) {
            Soldier m = team.units[i];
            if (m == this || !m.active()) {
                continue;
            }
            int dx = m.posX - posX;
            int dy = m.posY - posY;
            int d = GameCanvas.approxLength(dx, dy);
            if (d < 8192 || d > 110000) {
                continue;
            }
            int v;
            if (f >= 0) {
                int along = dx * DIR_X[f] + dy * DIR_Y[f] >> 8;
                int side = Math.abs(dx * DIR_Y[f] - dy * DIR_X[f]) >> 8;
                if (along <= side) {
                    continue;
                }
                v = -d - side * 2;
            } else {
                Soldier o = m.nearestFoe();
                int free = o == null ? 30000
                        : Math.min(GameCanvas.approxLength(o.posX - m.posX, o.posY - m.posY), 30000);
                v = dx * dir + free * 2 - d / 2;
            }
            if (v > bestV) {
                bestV = v;
                best = m;
            }
        }
        return best;
    }

    // ---- the streaker interlude ---------------------------------------------------------------

    // Battle starts phase 15: the streaker (steered by the user with streakerControl) and the
    // stewards come on from the touch lines
    public static void startStreaker() {
        Entity b = Entity.player;
        Battle t = Battle.rightSide;
        if (Battle.streakerControl) {
            t = Battle.leftSide.aiMode == 0 ? Battle.leftSide : Battle.rightSide;
        }
        streakerUnit = newInterludeUnit(1001, t, b.posX, b.posY < 0 ? TOUCH_Y + 6144 : -TOUCH_Y - 6144);
        stewardCount = GameCanvas.pickIntByDifficulty(2, 4, 6);
        for (int k = 0; k < stewardCount; k++) {
            stewardUnits[k] = newInterludeUnit(1000, Battle.sides[1 - t.side],
                    GameCanvas.clamp(b.posX + (k - 2) * 40960, -GOAL_X, GOAL_X),
                    (k & 1) == 0 ? TOUCH_Y + 8192 : -TOUCH_Y - 8192);
        }
        playersReached = 0;
        missedLunges = 0;
        streakerPoints = 0;
        streakerCaught = false;
        lastReached = null;
    }

    private static Soldier newInterludeUnit(int idx, Battle t, int x, int y) {
        Soldier s = new Soldier();
        Soldier m = t.units[1];
        s.index = idx;
        s.type = 0;
        s.stance = 0;
        s.team = t;
        s.sprite = m.sprite;
        s.hitLeft = m.hitLeft;
        s.hitTop = m.hitTop;
        s.hitRight = m.hitRight;
        s.hitBottom = m.hitBottom;
        s.posX = x;
        s.posY = y;
        s.speed = idx == 1001 ? 1216 : 1088;
        s.kickPower = 1472;
        s.facing = y > 0 ? 0 : 4;
        s.setAnimation(ANIM_STAND, true);
        return s;
    }

    // phase 15: stewards catching the streaker end it; each player he reaches is counted
    public static void updateInterlude() {
        Soldier l = streakerUnit;
        if (Battle.phase != 15 || streakerCaught) {
            return;
        }
        for (int k = 0; k < stewardCount; k++) {
            Soldier s = stewardUnits[k];
            if (GameCanvas.approxLength(s.posX - l.posX, s.posY - l.posY) < 2048) {
                streakerCaught = true;
                l.velX = 0;
                l.velY = 0;
                l.action = ACT_SAD;
                return;
            }
            // a lunge that came to nothing
            if (s.action == ACT_DIVE && s.actionTimer == 12) {
                missedLunges++;
            }
        }
        for (int s = 0; s < 2; s++) {
            for (int i = 0; i < 11; i++) {
                Soldier u = Battle.sides[s].units[i];
                if (!u.reachedByStreaker && u.active()
                        && GameCanvas.approxLength(u.posX - l.posX, u.posY - l.posY) < 3072) {
                    u.reachedByStreaker = true;
                    playersReached++;
                    streakerPoints += u.type == 1 ? 100 : 50;
                    lastReached = u;
                }
            }
        }
    }

    public static void clearReached() {
        for (int s = 0; s < 2; s++) {
            for (int i = 0; i < 11; i++) {
                Battle.sides[s].units[i].reachedByStreaker = false;
            }
        }
        lastReached = null;
    }

    public static void removeInterludeUnits() {
        if (selectedUnit == streakerUnit) {
            setSelected(null);
        }
        streakerUnit = null;
        for (int k = 0; k < 6; k++) {
            stewardUnits[k] = null;
        }
        stewardCount = 0;
    }

    // streaker: runs at players not yet reached (or as steered) and may dribble the ball;
    // steward: chases him and lunges
    private void interludePlay() {
        Soldier l = streakerUnit;
        if (Battle.phase != 15 || streakerCaught) {
            velX = 0;
            velY = 0;
            return;
        }
        if (this == l) {
            if (Battle.streakerControl) {
                int k = keyDirection();
                if (k >= 0) {
                    facing = k;
                    setStepVelocity(speed, k);
                    velX = stepX;
                    velY = stepY;
                } else {
                    velX = 0;
                    velY = 0;
                }
            } else {
                Soldier t = null;
                int td = Integer.MAX_VALUE;
                for (int s = 0; s < 2; s++) {
                    for (int i = 0; i < 11; i++) {
                        Soldier u = Battle.sides[s].units[i];
                        int d = GameCanvas.approxLength(u.posX - posX, u.posY - posY);
                        if (!u.reachedByStreaker && u.active() && d < td) {
                            td = d;
                            t = u;
                        }
                    }
                }
                if (t != null) {
                    runTo(t.posX, t.posY, speed);
                }
            }
            posX = GameCanvas.clamp(posX, -GOAL_X - 8192, GOAL_X + 8192);
            posY = GameCanvas.clamp(posY, -TOUCH_Y - 8192, TOUCH_Y + 8192);
            Entity b = Entity.player;
            if (GameCanvas.approxLength(b.posX - posX, b.posY - posY) < 3072) {
                Entity.followTarget(this);
            }
            return;
        }
        if (action == ACT_DIVE) {
            if (actionTimer > 16) {
                action = 0;
            }
            velX = velX * 7 / 8;
            velY = velY * 7 / 8;
            return;
        }
        int d = runTo(l.posX + l.velX * 4, l.posY + l.velY * 4, speed);
        if (d < 5120 && GameCanvas.randomRange(0, 7) == 0) {
            action = ACT_DIVE;
            actionTimer = 0;
            actAnim = l.posY < posY ? ANIM_DIVE : ANIM_DIVE + 1;
            setVelocityTowards(speed * 2, l.posX - posX, l.posY - posY);
            velX = stepX;
            velY = stepY;
        }
    }

    // ---- small helpers ------------------------------------------------------------------------

    // takes part in play (hidden units of the training and tutorial modes do not)
    final boolean active() {
        int gm = GameCanvas.keyState;
        return team.side == 0 || index == 0
                || gm != 1 && gm != 2 && (gm != 6 || Battle.stageIndex >= 10);
    }

    private int attackDir() {
        return team.facingRight ? 1 : -1;
    }

    // direction key held, turned by the camera sector into a facing; -1 for none
    private static int keyDirection() {
        for (int k = 0; k < 8; k++) {
            if (GameCanvas.isKeyDown(1 << k)) {
                return (k + GameCanvas.getSectorIndex()) & 7;
            }
        }
        return -1;
    }

    // run toward (x, y); returns the distance that was left
    private int runTo(int x, int y, int spd) {
        int dx = x - posX;
        int dy = y - posY;
        int d = GameCanvas.approxLength(dx, dy);
        if (d < 512) {
            velX = 0;
            velY = 0;
            return d;
        }
        if (velX == 0 && velY == 0) {
            actionTimer = 0;
        }
        setVelocityTowards(d < spd ? d : spd, dx, dy);
        velX = stepX;
        velY = stepY;
        facing = facingOf(dx, dy);
        return d;
    }

    private void faceBall() {
        facing = facingOf(Entity.player.posX - posX, Entity.player.posY - posY);
    }

    private Soldier nearestFoe() {
        return nearestFoe(posX, posY);
    }

    // the active unit of the other side nearest (x, y)
    private Soldier nearestFoe(int x, int y) {
        Battle o = Battle.sides[1 - team.side];
        Soldier best = null;
        int bd = Integer.MAX_VALUE;
        for (int i = 0; i < 11; i++) {
            Soldier u = o.units[i];
            int d = GameCanvas.approxLength(u.posX - x, u.posY - y);
            if (u.active() && d < bd) {
                bd = d;
                best = u;
            }
        }
        return best;
    }

    // animId from the action and facing; facings 5..7 mirror 3..1
    private void animate() {
        boolean moving = velX != 0 || velY != 0;
        int a;
        switch (action) {
        case ACT_KICK:
        case ACT_DIVE:
            a = actAnim;
            break;
        case ACT_SLIDE:
            a = ANIM_SLIDE;
            break;
        case ACT_CHEER:
            a = moving ? -1 : ANIM_CHEER + index % 5;
            break;
        case ACT_SAD:
            a = ANIM_SAD + (index & 1);
            break;
        default:
            a = moving ? -1 : ANIM_STAND;
            break;
        }
        if (facing != 0 && facing != 4) {
            flipX = facing > 4;
        }
        if (a < 0) {
            a = Battle.phase >= 101 ? ANIM_WALK : ANIM_RUN + (facing <= 4 ? facing : 8 - facing);
        }
        setAnimation(a, false);
    }
}
