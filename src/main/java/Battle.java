/**
 * A side of the match and, through its static part, the referee. Entity.load makes the two
 * instances (left = side 0, normally the human team; right = side 1). The static part runs the
 * match phases: GameCanvas owns the clock and the periods, Entity detects goals and balls out of
 * play and calls startSetPiece; Battle places ball and players, times the overlay, lets the taker
 * kick, calls fouls and offside, runs the shoot-out, the streaker interlude and the tutorial.
 *
 * World units carry 8 fractional bits. Formation values are in units of 8192 (32 px), signed,
 * from the centre spot, for a team attacking +x (own goal at -x).
 *
 * /form.bin (GameCanvas.loadForms): s8 count, then count records of 67 bytes: byte 0 is not read
 * here, then 11 units (0 = keeper) of 6 signed bytes: x, y, attacking x, defending x, 0, 0.
 */
public class Battle {

    // the two teams: sides[0] = leftSide, sides[1] = rightSide
    public static Battle[]  sides;
    public static Battle    leftSide;
    public static Battle    rightSide;
    // team of the user-controlled unit
    public static Battle    controlledTeam;

    // phase machine; phaseTicks counts frames since the phase started
    public static int       phase = -1;
    public static int       subPhase;
    public static int       phaseTicks;
    public static int       lastPhase = -1;
    // side attacking +x (kicked off this period); side awarded the current restart
    public static int       turnSide;
    public static int       restartSide;

    // second marked unit (pass receiver) and the shoot-out taker
    public static Soldier   targetUnit;
    public static Soldier   focusUnit;

    // inPlay: the restart taker may kick now
    public static boolean   inPlay;
    public static boolean   paused;
    public static boolean   keepAway;
    public static boolean   demoFinished;
    public static boolean   replayRequested;
    public static boolean   resumeRequested;
    public static boolean   roundOver;
    public static boolean   streakerDue;
    public static boolean   hasPenaltyGoal;
    public static boolean   streakerControl;
    public static boolean   eventShown;
    // countdown is in 50 ms units
    public static int       countdown;
    public static int       interludeKind;
    public static int       markerStyle;
    public static int       roundResult;
    public static int       roundNumber;
    public static boolean[] roundHistory = new boolean[10];

    // tutorial
    public static boolean   stageStarted;
    public static boolean   tutorialActive;
    public static int       stageIndex;
    public static int       stageMessage;
    public static long      stageStartTime;

    // restart spot and taker, frames in the current sub-phase
    private static int      spotX;
    private static int      spotY;
    private static Soldier  taker;
    private static int      subTicks;
    // shoot-out: scores before it, side of the current kick
    private static int[]    shootBase = new int[2];
    private static int      shootSide;
    // interlude: restart to resume with, start time
    private static int      resumeKind;
    private static int      resumeSide;
    private static int      resumeX;
    private static int      resumeY;
    private static long     streakerStart;
    // foul and offside watch
    private static Soldier  lastHolder;
    private static Soldier  passer;
    private static long     lostAt;
    private static int      passSide = -1;
    private static int      offLine;
    private static boolean[] offMark = new boolean[11];
    private static int      stageGoals;

    private static final int U = 8192;

    // ---- team ------------------------------------------------------------------------
    public Soldier[] units = new Soldier[11];
    public Soldier   goalkeeper;
    // unit sent to the ball by the CPU shape (null: none)
    public Soldier   chaser;
    public int       score;
    public boolean   facingRight;
    public int       aiMode;
    public int       side;
    public int       morale = 55;
    public int       moraleLevel;
    public long      lastMoraleTick;
    public int       attackBias;
    public int       defenseBias;
    // formation id last applied
    public int       formationId;

    public Battle() {
    }

    // called once per team by Entity.load after all members are stored
    public void setup(int s) {
        side = s;
        for (int i = 0; i < 11; i++) {
            units[i].team = this;
            units[i].index = i;
        }
        goalkeeper = units[0];
        if (s == 0) {
            leftSide = this;
            controlledTeam = this;
        } else {
            rightSide = this;
        }
    }

    // formation n from /form.bin into the units' formation fields
    public void setFormation(int n) {
        formationId = n;
        byte[] d = GameCanvas.formData;
        for (int i = 0, o = n * 67 + 1; i < 11; i++, o += 6) {
            Soldier u = units[i];
            u.formX = d[o];
            u.formY = d[o + 1];
            u.formAttackX = d[o + 2];
            u.formDefendX = d[o + 3];
        }
    }

    // scoring team (n 20; also after a shot on target)
    public void celebrate(int n) {
        setMorale(morale + n / 2);
        if (phase == 1) {
            for (int i = 0; i < 11; i++) {
                units[i].celebrate(n);
            }
        }
    }

    // conceding team (n 30)
    public void lament(int n) {
        setMorale(morale - n / 3);
        for (int i = 0; i < 11; i++) {
            units[i].lament(n);
        }
    }

    private void setMorale(int m) {
        morale = GameCanvas.clamp(m, 0, 110);
        GameCanvas.flashing = true;
        GameCanvas.flashDeadline = GameCanvas.clockTicks + 12L;
    }

    // per frame: morale drift; in open play the team shape and who goes to the ball
    public void update() {
        if (GameCanvas.clockTicks - lastMoraleTick >= 75L) {
            lastMoraleTick = GameCanvas.clockTicks;
            if (morale < 55) {
                morale++;
            } else if (morale > 55 && morale <= 107) {
                morale--;
            }
        }
        chaser = null;
        if (phase != 0) {
            return;
        }
        Soldier h = Soldier.ballHolder;
        boolean attacking = h != null ? h.team == this
                : Soldier.lastToucher != null && Soldier.lastToucher.team == this;
        // the CPU runs to where the ball will be; harder looks further ahead
        if (aiMode != 0 && !attacking) {
            int k = GameCanvas.pickIntByDifficulty(0, 2, 4);
            int best = Integer.MAX_VALUE;
            for (int i = 1; i < 11; i++) {
                int d = GameCanvas.distance(units[i].posX - Entity.pathX[k], units[i].posY - Entity.pathY[k]);
                if (d < best) {
                    best = d;
                    chaser = units[i];
                }
            }
        }
        boolean goalSide = aiMode != 0 && GameCanvas.pickBoolByDifficulty(false, true, true);
        for (int i = 0; i < 11; i++) {
            Soldier u = units[i];
            if (u == h || u == chaser || u == Soldier.selectedUnit) {
                continue;
            }
            int x = homeX(this, u, Entity.player.posX, attacking);
            // defenders stay between the ball and their goal
            if (goalSide && !attacking && i != 0) {
                int dir = facingRight ? 1 : -1;
                if (x * dir > Entity.player.posX * dir - 2048) {
                    x = Entity.player.posX - dir * 2048;
                }
            }
            u.walkTo(x, homeY(u, Entity.player.posY));
        }
    }

    // ---- referee ---------------------------------------------------------------------

    // start phase kind for side with the ball spot (x, y); kinds are the phase numbers
    public static void startSetPiece(int kind, int s, int x, int y) {
        // in the shoot-out a ball out of play is a missed kick
        if (GameCanvas.matchPeriod == 99 && kind >= 3 && kind <= 7) {
            missKick();
            return;
        }
        phase = kind;
        subPhase = 0;
        subTicks = 0;
        // set-piece banners and panels run from tick 210/230 (phase 6 from 10/30)
        phaseTicks = kind >= 3 && kind <= 8 && kind != 6 ? 200 : 0;
        restartSide = s;
        spotX = x;
        spotY = y;
        inPlay = false;
        keepAway = kind >= 3 && kind <= 8;
        lastHolder = null;
        passSide = -1;
        GameCanvas.resetCounters();
        if (keepAway) {
            // the camera keeps the ball, not the holder play was stopped on
            GameCanvas.followEntity(false, Entity.player, false);
        }
        switch (kind) {
        case 1:
            // the camera glides to the goal the ball is in
            GameCanvas.updateFollowCamera(20);
            break;
        case 2:
            if (GameCanvas.keyState == 6) {
                stageIndex = 0;
                tutorialActive = false;
            }
            // the camera comes down onto the centre spot (tracking from sub-phase 3)
            GameCanvas.setMenuCamera(30, 0);
            Entity.placeAt(0, 0);
            break;
        case 5:
            GameCanvas.incrementTeamStat(s, 2);
            Entity.placeAt(x, y);
            break;
        case 6:
            GameCanvas.incrementTeamStat(1 - s, 5);
            Entity.placeAt(x, y);
            break;
        case 7:
            GameCanvas.incrementTeamStat(1 - s, 4);
            Entity.placeAt(x, y);
            break;
        case 8:
            if (GameCanvas.matchPeriod == 99) {
                if (roundNumber == 0) {
                    shootBase[0] = leftSide.score;
                    shootBase[1] = rightSide.score;
                    hasPenaltyGoal = false;
                }
                shootSide = s;
            } else {
                GameCanvas.incrementTeamStat(1 - s, 4);
            }
            Entity.placeAt(x, y);
            break;
        case 3:
        case 4:
        case 101:
            Entity.placeAt(x, y);
            break;
        case 9:
            // the stadium at the whistle: pose 1 at half time, 2 at full time (none in extra time)
            GameCanvas.setGoalCamera(40, GameCanvas.matchPeriod);
            break;
        default:
            break;
        }
    }

    // every frame; true freezes all unit logic for this frame
    public static boolean advancePhase() {
        GameCanvas.recordReplayFrame();
        phaseTicks++;
        subTicks++;
        boolean keys = GameCanvas.keyState != 3 && GameCanvas.screenState == 4;
        boolean tap = keys && GameCanvas.isKeyTapped(256);
        if (resumeRequested) {
            // back from the replay screen
            resumeRequested = false;
            replayRequested = false;
            setSub(phase == 6 ? 1 : 2);
            if (phase == 6) {
                placeTeams();
                GameCanvas.followEntity(true, Entity.player, false);
            } else {
                // from the replay's orbit onto the pose tracking takes up at the kick-off
                GameCanvas.setMenuCamera(30, 0);
            }
        }
        if (GameCanvas.dirty) {
            // the squad was changed from the pause menu: its names on the pitch follow it
            GameCanvas.dirty = false;
            System.arraycopy(GameCanvas.cardNames[0], 0, GameCanvas.positionNames, 0, 11);
        }
        if (demoFinished) {
            demoFinished = false;
            GameCanvas.leaveMatch();
            return true;
        }
        // streaker requested (cheat menu, debug screen) in play or before a restart is taken
        if (streakerControl && Soldier.streakerUnit == null && GameCanvas.matchPeriod != 99
                && (phase == 0 || phase >= 3 && phase <= 8 && subPhase < 8)) {
            startInterlude();
            return true;
        }
        switch (phase) {
        case 0:
            if (GameCanvas.matchPeriod == 99) {
                // shoot-out kick taken: a save, a clearance or a slow ball is a miss
                Soldier h = Soldier.ballHolder;
                if (phaseTicks > 60 || h != null && h.team.side != shootSide) {
                    missKick();
                }
            }
            return false;
        case 1:
            // the goal is counted and logged by whoever scored it (Entity, or the cheat menu)
            if (GameCanvas.matchPeriod == 99) {
                if (phaseTicks > 40) {
                    nextKick(true);
                }
                return true;
            }
            if (subPhase == 0) {
                if (phaseTicks == 35) {
                    // after the goal banner the camera follows the scorer to the corner flag
                    GameCanvas.followEntity(false, Soldier.lastToucher, true);
                }
                if (phaseTicks > 150 || phaseTicks > 100 && tap) {
                    if (!requestReplay()) {
                        setSub(2);
                    }
                    return true;
                }
                return false;
            }
            if (subPhase == 2) {
                if (subTicks > 40 || tap) {
                    setSub(3);
                    GameCanvas.setFreeView(true);
                    Entity.placeAt(0, 0);
                    placeTeams();
                }
                return true;
            }
            if (subPhase == 3) {
                Entity.placeAt(0, 0);
                if (allPlaced() || subTicks > 60) {
                    snapAll();
                    takePosition();
                }
                return false;
            }
            return watchKick();
        case 2:
            if (subPhase == 0) {
                placeTeams();
                setSub(1);
            }
            if (subPhase < 8) {
                Entity.placeAt(0, 0);
            }
            if (subPhase == 1 && (allPlaced() || subTicks > 75)) {
                snapAll();
                setSub(3);
                GameCanvas.setFreeView(true);
            } else if (subPhase == 3 && subTicks > 40) {
                takePosition();
            }
            return subPhase < 8 ? subPhase == 3 : watchKick();
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
            if (phase == 8 && subPhase == 9) {
                // shoot-out miss shown
                if (subTicks > 20) {
                    nextKick(false);
                }
                return true;
            }
            if (subPhase == 0) {
                if (phase == 6) {
                    // offside: banner, then the replay with the line
                    if (phaseTicks > 50 && !requestReplay()) {
                        setSub(1);
                        placeTeams();
                    }
                    return true;
                }
                setSub(1);
                placeTeams();
            }
            if (subPhase < 8) {
                Entity.placeAt(spotX, spotY);
            }
            if (subPhase == 1) {
                if (phaseTicks >= (phase == 6 ? 60 : 250) && (allPlaced() || subTicks > 75)) {
                    snapAll();
                    setSub(3);
                    if (phase == 6 || phase == 7) {
                        GameCanvas.incrementTeamStat(restartSide, 3);
                    }
                    // players placed (a shot's camera sweep is over): behind the ball at goal
                    // kicks and penalties, looking the way the taker kicks; the corner from the
                    // other touch line
                    if (phase == 4 || phase == 8) {
                        GameCanvas.startCameraIntro(true, spotX, spotY, 0, sides[restartSide].facingRight ? 0 : 180, 0);
                    } else if (phase == 5) {
                        GameCanvas.setSideTransition(30, spotX > 0, spotY < 0);
                    }
                }
                return false;
            }
            if (subPhase == 3) {
                if (subTicks > 12) {
                    takePosition();
                }
                return true;
            }
            return watchKick();
        case 9:
            // whistle; the ball is hidden after 40 ticks
            if (subPhase == 0 && phaseTicks > 40) {
                setSub(2);
            } else if (subPhase == 2 && (tap || subTicks > 80)) {
                GameCanvas.processTurn();
            }
            return true;
        case 14:
            if (phaseTicks > 60 || phaseTicks > 20 && tap) {
                Soldier.startStreaker();
                phase = 15;
                phaseTicks = 0;
                countdown = 1200;
                streakerStart = System.currentTimeMillis();
            }
            return true;
        case 15:
            countdown = 1200 - (int)((System.currentTimeMillis() - streakerStart) / 50L);
            if (countdown < 0) {
                countdown = 0;
            }
            if (Soldier.streakerCaught || Soldier.playersReached == 22 || countdown < 1) {
                phase = 16;
                phaseTicks = 0;
                return true;
            }
            return false;
        case 16:
            if (phaseTicks > 90 || phaseTicks > 30 && tap) {
                endInterlude();
            }
            return true;
        case 101:
            if (phaseTicks > 110 || phaseTicks > 20 && tap) {
                startSetPiece(102, turnSide, 0, 0);
                // the 22 units walk in from the touch line during the line-ups
                placeTeams();
            }
            return true;
        case 102:
            if (phaseTicks >= 186 || phaseTicks > 10 && tap) {
                // the second line-up runs on the same counter from tick 187
                phase = 103;
                phaseTicks = 186;
                GameCanvas.resetCounters();
            }
            return false;
        case 103:
            if (phaseTicks >= 362 || phaseTicks > 196 && tap) {
                startSetPiece(2, turnSide, 0, 0);
            }
            return false;
        default:
            return false;
        }
    }

    // per frame in open play: the controlled side, the pass target, fouls, offside, interlude
    public static void updateSide() {
        Soldier sel = Soldier.selectedUnit;
        controlledTeam = sel != null ? sel.team : leftSide;
        if (phase != 0) {
            return;
        }
        markerStyle = 0;
        targetUnit = null;
        if (sel != null && sel.team.aiMode == 0) {
            // nearest team-mate, preferring one further up the pitch
            int dir = sel.team.facingRight ? 1 : -1;
            int best = Integer.MAX_VALUE;
            for (int i = 1; i < 11; i++) {
                Soldier u = sel.team.units[i];
                if (u == sel) {
                    continue;
                }
                int d = GameCanvas.distance(u.posX - sel.posX, u.posY - sel.posY);
                if ((u.posX - sel.posX) * dir < 0) {
                    d += 40000;
                }
                if (d < best) {
                    best = d;
                    targetUnit = u;
                }
            }
        }
        int mode = GameCanvas.keyState;
        if (mode == 2 || mode == 6 || mode == 99 || GameCanvas.matchPeriod == 99
                || Soldier.streakerUnit != null) {
            return;
        }
        // a streaker of the computer's once in the second half when streakerDue
        if (streakerDue && GameCanvas.matchPeriod == 2 && GameCanvas.randomRange(0, 999) == 0) {
            streakerDue = false;
            startInterlude();
            return;
        }
        Soldier h = Soldier.ballHolder;
        if (h == lastHolder) {
            return;
        }
        if (h == null) {
            markPass(lastHolder);
        } else {
            Soldier p = lastHolder != null ? lastHolder : passer;
            if (passSide == h.team.side && h != passer && offMark[h.index]) {
                Soldier.offsideLineX = offLine;
                lastHolder = null;
                startSetPiece(6, 1 - h.team.side, h.posX, h.posY);
                return;
            }
            // a tackle from behind on the holder is a foul; in the fouler's own area a penalty
            if (p != null && p.team != h.team && h.index != 0
                    && (lastHolder != null || GameCanvas.clockTicks - lostAt <= 4L)
                    && behind(p, h)
                    && GameCanvas.randomRange(0, 99) < (h.team.aiMode != 0
                            ? GameCanvas.pickIntByDifficulty(60, 45, 30) : 60)) {
                Battle t = p.team;
                lastHolder = null;
                if (Entity.isInsideGate(h.team.facingRight, p.posX, p.posY)) {
                    startSetPiece(8, t.side, t.facingRight ? 107008 : -107008, 0);
                } else {
                    startSetPiece(7, t.side, p.posX, p.posY);
                }
                return;
            }
            passSide = -1;
        }
        lastHolder = h;
    }

    // per-match reset (not run in modes 2 and 6)
    public static void setupRound() {
        roundNumber = 0;
        hasPenaltyGoal = false;
        focusUnit = null;
        targetUnit = null;
        taker = null;
        keepAway = false;
        inPlay = false;
        countdown = 0;
        interludeKind = 0;
        markerStyle = 0;
        streakerControl = false;
        eventShown = false;
        replayRequested = false;
        resumeRequested = false;
        demoFinished = false;
        controlledTeam = leftSide;
    }

    // tutorial: called each frame while no stage message is open
    public static void advanceStage() {
        if (stageIndex >= 54) {
            // the tutorial is over: the real match, or back to the menus
            stageIndex = 0;
            stageStarted = false;
            if (GameCanvas.selection < 2) {
                GameCanvas.keyState = 0;
                GameCanvas.setScreenState(3);
            } else {
                GameCanvas.leaveMatch();
                GameCanvas.returnMenu = 120;
            }
            return;
        }
        if (stageIndex == 0) {
            // the controls, then shots at the keeper alone
            openStage(1, 228);
            return;
        }
        // a goal by the pupil ends the stage; from 10 a defender joins
        if (phase == 1 && leftSide.score > stageGoals) {
            stageGoals = leftSide.score;
            stageIndex = stageIndex < 10 ? 10 : 54;
        }
    }

    // ---- inside ----------------------------------------------------------------------

    private static void openStage(int index, int message) {
        stageIndex = index;
        stageMessage = message;
        stageGoals = leftSide.score;
        stageStartTime = GameCanvas.clockTicks;
        stageStarted = true;
        tutorialActive = true;
        GameCanvas.resetCounters();
    }

    private static void setSub(int n) {
        subPhase = n;
        subTicks = 0;
    }

    // replay screen after a goal or an offside; false when no replay is played here
    private static boolean requestReplay() {
        int mode = GameCanvas.keyState;
        if (mode == 2 || mode == 3 || mode == 6 || mode == 99 || GameCanvas.screenState != 4
                || GameCanvas.matchPeriod == 99) {
            return false;
        }
        if (!replayRequested) {
            replayRequested = true;
            GameCanvas.setScreenState(2);
            GameCanvas.enterMenu(51);
        }
        return true;
    }

    // the taker is on the ball; a human taker gets the control
    private static void takePosition() {
        setSub(8);
        inPlay = true;
        Soldier.ballHolder = taker;
        Soldier.lastToucher = taker;
        markerStyle = 1;
        if (taker.team.aiMode == 0) {
            Soldier.setSelected(taker);
        }
    }

    // sub-phase 8: CPU takers kick after a pause; a kicked ball restarts open play
    private static boolean watchKick() {
        if (taker.team.aiMode != 0 && subTicks == GameCanvas.pickIntByDifficulty(25, 15, 8)) {
            cpuKick();
        }
        if (Entity.mode < 6 || GameCanvas.distance(Entity.player.posX - spotX,
                Entity.player.posY - spotY) > 12288) {
            phase = 0;
            setSub(0);
            phaseTicks = 0;
            inPlay = false;
            // open play followed from the ball, wherever the restart's camera stood
            GameCanvas.setFreeView(true);
            keepAway = false;
            markerStyle = 0;
            lastHolder = null;
            passSide = -1;
        }
        return false;
    }

    private static void cpuKick() {
        Battle t = taker.team;
        int dir = t.facingRight ? 1 : -1;
        Soldier.lastToucher = taker;
        Soldier.ballHolder = null;
        if (phase == 8) {
            Soldier.shotFired = true;
            Entity.kickTo(2, dir * 135168, GameCanvas.randomRange(-12000, 12000),
                    GameCanvas.randomRange(0, 6000));
            return;
        }
        // short balls go to the nearest team-mate, the others to the one furthest forward
        boolean shortBall = phase <= 3;
        Soldier best = null;
        int bestV = Integer.MIN_VALUE;
        for (int i = 1; i < 11; i++) {
            Soldier u = t.units[i];
            if (u == taker) {
                continue;
            }
            int v = shortBall ? -GameCanvas.distance(u.posX - taker.posX, u.posY - taker.posY)
                    : u.posX * dir;
            if (v > bestV) {
                bestV = v;
                best = u;
            }
        }
        Entity.kickTo(shortBall ? 4 : 1, best.posX, best.posY, 0);
    }

    // record kick roundNumber; decide the shoot-out or set up the next kick
    private static void nextKick(boolean goal) {
        roundHistory[roundNumber % 10] = goal;
        roundNumber++;
        int g0 = leftSide.score - shootBase[0];
        int g1 = rightSide.score - shootBase[1];
        int k0 = (roundNumber + 1) / 2;
        int k1 = roundNumber / 2;
        boolean done = roundNumber <= 10 ? g0 > g1 + 5 - k1 || g1 > g0 + 5 - k0
                : roundNumber % 2 == 0 && g0 != g1;
        if (!done) {
            int s = roundNumber % 2;
            startSetPiece(8, s, sides[s].facingRight ? 107008 : -107008, 0);
            return;
        }
        // the winner keeps one goal for the shoot-out, which has no row in the goal list
        int winner = g0 > g1 ? 0 : 1;
        leftSide.score = shootBase[0] + (winner == 0 ? 1 : 0);
        rightSide.score = shootBase[1] + (winner == 1 ? 1 : 0);
        hasPenaltyGoal = true;
        GameCanvas.drawScoreStrip();
        GameCanvas.processTurn();
    }

    private static void missKick() {
        phase = 8;
        setSub(9);
        phaseTicks = 251;
        inPlay = false;
    }

    private static void startInterlude() {
        if (phase == 0) {
            Soldier h = Soldier.ballHolder != null ? Soldier.ballHolder : Soldier.lastToucher;
            resumeKind = 7;
            resumeSide = h != null ? h.team.side : turnSide;
            resumeX = Entity.player.posX;
            resumeY = Entity.player.posY;
        } else {
            resumeKind = phase;
            resumeSide = restartSide;
            resumeX = spotX;
            resumeY = spotY;
        }
        interludeKind = streakerControl ? 1 : 3;
        // the camera follows the streaker
        GameCanvas.setFreeView(false);
        phase = 14;
        setSub(0);
        phaseTicks = 0;
        inPlay = false;
        GameCanvas.resetCounters();
    }

    private static void endInterlude() {
        if (Soldier.streakerUnit != null) {
            Soldier.clearReached();
            Soldier.removeInterludeUnits();
        }
        streakerControl = false;
        startSetPiece(resumeKind, resumeSide, resumeX, resumeY);
    }

    // the offside line of t's attack, measured along its attacking direction: the second-last
    // defender, never behind the ball or the halfway line
    static int offsideLine(Battle t) {
        Battle o = sides[1 - t.side];
        int dir = t.facingRight ? 1 : -1;
        int first = Integer.MIN_VALUE;
        int second = Integer.MIN_VALUE;
        for (int i = 0; i < 11; i++) {
            int f = o.units[i].posX * dir;
            if (f > first) {
                second = first;
                first = f;
            } else if (f > second) {
                second = f;
            }
        }
        return Math.max(second, Math.max(0, Entity.player.posX * dir));
    }

    // ball played by p: who of its team stands offside now
    private static void markPass(Soldier p) {
        passer = p;
        lostAt = GameCanvas.clockTicks;
        passSide = -1;
        if (p == null) {
            return;
        }
        Battle t = p.team;
        int dir = t.facingRight ? 1 : -1;
        int line = offsideLine(t);
        offLine = line * dir;
        for (int i = 0; i < 11; i++) {
            offMark[i] = t.units[i] != p && t.units[i].posX * dir > line;
        }
        passSide = t.side;
    }

    // b came at a from behind
    private static boolean behind(Soldier a, Soldier b) {
        Soldier.setStepVelocity(256, a.facing);
        return (b.posX - a.posX) * Soldier.stepX + (b.posY - a.posY) * Soldier.stepY < 0;
    }

    // open-play spot of u, shifted with the ball
    private static int homeX(Battle t, Soldier u, int bx, boolean attacking) {
        int dir = t.facingRight ? 1 : -1;
        int f;
        if (u.index == 0) {
            f = -16 * U + 3072;
        } else {
            f = ((attacking ? u.formAttackX : u.formDefendX) * U + bx * dir) / 2
                    + (attacking ? -t.attackBias : t.defenseBias) * U / 4;
            f = GameCanvas.clamp(f, -16 * U, 16 * U);
        }
        return f * dir;
    }

    private static int homeY(Soldier u, int by) {
        if (u.index == 0) {
            return GameCanvas.clamp(by / 4, -12000, 12000);
        }
        return GameCanvas.clamp(u.formY * U + by / 3, -10 * U, 10 * U);
    }

    // pick the taker and send all 22 to their places for the current phase
    private static void placeTeams() {
        int kind = phase;
        Battle att = sides[restartSide];
        boolean kickOff = kind == 1 || kind == 2 || kind >= 101;
        int x = kickOff ? 0 : spotX;
        int y = kickOff ? 0 : spotY;
        int dir = att.facingRight ? 1 : -1;
        // the taker
        if (kind == 4) {
            taker = att.units[0];
        } else if (kind == 8 && GameCanvas.matchPeriod == 99) {
            taker = att.units[10 - (roundNumber / 2) % 10];
            focusUnit = taker;
        } else {
            int best = Integer.MAX_VALUE;
            for (int i = 1; i < 11; i++) {
                Soldier u = att.units[i];
                int d = kickOff ? -u.formX : GameCanvas.distance(u.posX - x, u.posY - y);
                if (d < best) {
                    best = d;
                    taker = u;
                }
            }
        }
        int row = 0;
        for (int s = 0; s < 2; s++) {
            Battle t = sides[s];
            int tdir = t.facingRight ? 1 : -1;
            for (int i = 0; i < 11; i++) {
                Soldier u = t.units[i];
                if (u == taker) {
                    continue;
                }
                int hx;
                int hy;
                if (kickOff) {
                    hx = (i == 0 ? -16 * U + 3072
                            : GameCanvas.clamp(u.formX * U, -15 * U, -U)) * tdir;
                    hy = u.formY * U;
                } else if (kind == 8) {
                    if (t != att && i == 0) {
                        // the keeper on his line
                        hx = (x > 0 ? 135168 : -135168) - (x > 0 ? 1024 : -1024);
                        hy = 0;
                    } else {
                        // all others outside the area
                        hx = x > 0 ? 76000 : -76000;
                        hy = -48000 + (row++) * 4800;
                    }
                } else {
                    hx = homeX(t, u, x, t == att);
                    hy = homeY(u, y);
                }
                // opponents keep 9 m from the ball (2 m at a throw-in)
                if (t != att && !(kind == 8 && i == 0)) {
                    int r = kind == 3 ? 8192 : 24576;
                    int d = GameCanvas.distance(hx - x, hy - y);
                    if (d < r) {
                        if (d == 0) {
                            hx = x - dir * r;
                        } else {
                            hx = x + (hx - x) * r / d;
                            hy = y + (hy - y) * r / d;
                        }
                    }
                }
                u.walkTo(GameCanvas.clamp(hx, -133120, 133120), GameCanvas.clamp(hy, -84992, 84992));
            }
        }
        // behind the ball; at a throw-in on the touch line
        taker.walkTo(kind == 3 ? x : x - dir * 2048, GameCanvas.clamp(y, -86016, 86016));
    }

    private static boolean allPlaced() {
        for (int s = 0; s < 2; s++) {
            for (int i = 0; i < 11; i++) {
                Soldier u = sides[s].units[i];
                if (GameCanvas.distance(u.posX - u.targetX, u.posY - u.targetY) > 2048) {
                    return false;
                }
            }
        }
        return true;
    }

    // late units are put on their places, facing the ball
    private static void snapAll() {
        for (int s = 0; s < 2; s++) {
            for (int i = 0; i < 11; i++) {
                Soldier u = sides[s].units[i];
                if (GameCanvas.distance(u.posX - u.targetX, u.posY - u.targetY) > 2048) {
                    u.posX = u.targetX;
                    u.posY = u.targetY;
                    u.facing = Soldier.facingOf(Entity.player.posX - u.posX, Entity.player.posY - u.posY);
                    u.stopMoving(true);
                }
            }
        }
    }
}
