/*
 * Runs the ski-jump play screen. It loads hill geometry and physics settings from binary
 * resources, simulates the run, take-off, flight and landing in fixed-point numbers every frame,
 * and draws the hill, the jumper, wind effects and the result panels. updateScreen drives the
 * simulation and all timers, the key handlers write player input into the shared jump fields, and
 * paint draws whatever screen the current state selects. enterState (single hill) and
 * enterTournamentState (multi-round tournament) are the two state machines; each stores the state
 * to go to next and moves to it when called with advance. Resources load one slice per frame
 * before loadLevel builds the hill surface, and onHide releases them again.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SkiJumpGame extends BaseGameCanvas {
    /**
     * Set by the constructor, so it holds whichever game object was built last.
     */
    public static SkiJumpGame instance = null;
    public int points = 0;
    /**
     * The three judge marks from computeJudgeScores, each at most 9. Their sum times ten is added
     * to the distance points to make a round score.
     */
    public int[] judgeScores = new int[3];
    /**
     * While true, key presses and per-frame updates go to currentView and the jump simulation does
     * not advance.
     */
    public static boolean menuOpen = false;
    /**
     * Set when a jumper's intro banner starts and cleared by endJump and by the later screens.
     * While set, key 305 opens the pause menu and paint draws landingSprite in the bottom-right
     * corner.
     */
    public static boolean hintShown = false;
    public static Menu currentView;
    public static Menu pauseView;
    public static Menu optionsView;
    public static Menu helpView;
    public static MenuItem continueItem;
    public static MenuItem quitItem;
    public static ScrollPane quitView;
    /**
     * Every random choice in the game draws from this one generator: wind, judges, markers, snow,
     * dust and opponent scores.
     */
    public Random random = new Random(System.currentTimeMillis());
    /**
     * Loading step counter. updateScreen increments it and passes it to loadStep, and loading ends
     * once it passes 10.
     */
    public int frame = 0;
    public boolean loading = false;
    public Image[] allImages = null;
    /**
     * Palette-less image bytes read in load step 2. loadSprites decodes entries 0–16 into jumper
     * frames and 17–32 into overlay frames, using the current player's palette.
     */
    public byte[][] imageData;
    /**
     * Hill surface height in pixels for every integer column, built by loadLevel. Almost every
     * position check indexes it with jumpPosX, so jumpPosX must stay inside 0..surfaceLength-1.
     */
    public int[] surfaceHeights;
    /**
     * Surface angle in whole degrees for each column. It is used directly as an index into
     * sineTable and as 90 minus itself, so it must stay within 0..90.
     */
    public int[] slopeTypes;
    /**
     * Per-control-point angles read from the hill file. Entry 0 is overwritten with entry 1 after
     * reading.
     */
    public int[] slopeAngles;
    public int surfaceLength;
    public int pointCount;
    public int[] xPositions;
    public int[] yPositions;
    /**
     * Nominal hill size read from the parameters file. updateAirborne and generateOpponents scale
     * against it.
     */
    public int hillSize;
    /**
     * Despite its name, loadLevelParams sets this to 18% of hillSize, for example 216 for a
     * hillSize of 1200.
     */
    public int tenPercentSize;
    /**
     * Reference column for scoring: distance points are 2 × (jumpPosX − kX), and landing at or
     * before it scores nothing.
     */
    public int kX;
    public int kY;
    /**
     * Index of the control point just before the one matching (kX, kY). drawHill and drawLanding
     * use that point's column.
     */
    public int kIndex;
    /**
     * Columns and vertical offsets of the decorations spread past kX. loadLevel fills them and
     * drawHill draws them.
     */
    public int[] bumpX = null;
    public int[] bumpY = null;
    public int bumpCount;
    public int mass = 5;
    public int airDrag = 10;
    public int windFactor = 1;
    /**
     * Extra braking added to windFactor in the ground friction term. Only the jumpState 3 landing
     * slide sets it.
     */
    public int pressure = 0;
    public long scale = 5L;
    public long scaleDivisor = 5L;
    /**
     * The jump simulation runs only while this is 2. Pausing sets it to 0, resuming sets it back
     * to 2, and several out-of-range guards set it to 0 to freeze the jump.
     */
    public int phase = 0;
    public boolean flying = false;
    /**
     * Jump progress. -1 means still on the run. Take-off makes it 0. Each further press in the air
     * raises it, up to 3. 4 means a marker was hit, 5 means landed at or before kX, and 6 means
     * the jumper left the surface without taking off. Its value at touchdown picks the landing
     * animation in updateLanding and the judges' base mark in computeJudgeScores.
     */
    public int jumpState = -1;
    /**
     * Tick counter for the landing sequences in updateLanding and for the animation choices in
     * updateSprite.
     */
    public int stateTimer = 0;
    public int animTimer = 0;
    /**
     * Counts simulation ticks, capped at 150. updateCrash also advances it, and after a few ticks
     * updateSprite uses it to switch to the alternating fall frames.
     */
    public int stateCounter = 0;
    /**
     * Column where take-off happened. drawJumper plays the take-off puff there during jumpPhase
     * 1–5.
     */
    public int savedX = 0;
    public int savedY = 0;
    /**
     * Curtain timer. Values 1–29 count up to 30, which advances the state machine. Values from 31
     * grow by 8 per frame up to 160, and drawCurtain opens the panel to a half-height of
     * transition − 30.
     */
    public int transition = 0;
    /**
     * Frame counter for the banner and result screens. It counts up while positive, and reaching
     * exactly 60 advances the state machine. Setting it to 61 makes it count on forever, which
     * drives the final-ranking animation.
     */
    public int resultTimer = 0;
    /**
     * True from startFlight until endJump. It selects drawHill in paint and routes key presses to
     * jump controls.
     */
    public boolean inRunUp = false;
    public boolean leanForward = false;
    public boolean leanBack = false;
    /**
     * Current wind: 1 is calm, with no snow drift and no gusts. 0 pushes the tilt down and snow to
     * the left. 2 pushes the tilt up and snow to the right.
     */
    public int windState = 1;
    /**
     * Three drifting snowflakes in screen pixels. A flake outside −10..250 horizontally is idle
     * until respawned at an edge.
     */
    public int[] snowX = new int[3];
    public int[] snowY = new int[3];
    public int snowDx = 0;
    public int gustTimer = 0;
    public int gustX = 0;
    public int gustY = 0;
    /**
     * Ten gust particles, offset from (gustX, gustY). Each has a starting animation frame.
     */
    public int[] gustPartX = new int[10];
    public int[] gustPartY = new int[10];
    public int[] gustPartFrame = new int[10];
    /**
     * Landing dust particles. A negative dustFrame is a countdown before the particle is placed,
     * so resetGame's values −1..−5 stagger them one tick apart.
     */
    public int[] dustX = new int[5];
    public int[] dustY = new int[5];
    public int[] dustFrame = new int[5];
    public int lastLandingX = 0;
    /**
     * Frame of the landing puff at lastLandingX; -1 means none. drawJumper advances it and stops
     * at 5.
     */
    public int landingTimer = -1;
    /**
     * Jumper tilt in flight. |value| < 22 is level. Beyond ±200 the wind check turns it into a
     * crash. The take-off sets a random start between −19 and 20.
     */
    public int slopeAngle = 0;
    /**
     * Frames until the next wind change. It also picks blinking and snow animation frames by its
     * parity and value mod 4.
     */
    public int windCountdown = 0;
    /**
     * Rotation impulses, in thousandths of a tilt unit per tick. Each applied tick shifts
     * slopeAngle by power/1000 and then multiplies the power by falloff/10. With speedPower 10000
     * and speedFalloff 15, the tilt moves 10, and the power becomes 15000 before the cap.
     */
    public long speedPower = 0L;
    public long windPower = 0L;
    /**
     * Growth factors in tenths, applied to the impulses each tick. A value above 10 makes a held
     * lean or a steady wind grow until it reaches its cap.
     */
    public long speedFalloff = 15L;
    public long windFalloff = 15L;
    /**
     * Lean impulse cap in thousands: speedPower never exceeds maxSpeed × 1000 after an update.
     */
    public long maxSpeed = 20L;
    public long windLimit = 20L;
    /**
     * Chosen wind level. It holds one of weakWind, mediumWind or strongWind, and the code compares
     * it to them by equality. It is also the windPower reloaded on each wind change.
     */
    public int windStrength;
    /**
     * Cap for windPower in thousands, chosen from the three caps by the wind option.
     */
    public int windCap;
    /**
     * Wind levels. Each is both the starting windPower after a wind change and an identifier
     * compared against windStrength.
     */
    public static int weakWind = 2000;
    public static int mediumWind = 5000;
    public static int strongWind = 8000;
    /**
     * Wind caps from windLimit. loadLevelParams recomputes them with its own strong-wind ratio
     * once a hill loads.
     */
    public int weakWindCap = (int)this.windLimit / 2;
    public int mediumWindCap = (int)this.windLimit;
    public int strongWindCap = (int)this.windLimit * 10 / 9;
    /**
     * Lower part of the wind-change delay: a new countdown is max(windowSize + 10, random below 2
     * × windowSize).
     */
    public int windowSize = 15;
    /**
     * Multiplier on dragStep and liftStep before they are added to the flight velocities each
     * tick.
     */
    public int speedRate = 10;
    /**
     * Per-tick flight velocity changes. dragStep comes from the tilt and the slope. liftStep is a
     * fixed 2,000,000 push toward the ground once jumpState > 0 or during a negative crash.
     */
    public long dragStep;
    public long liftStep;
    /**
     * Take-off strength. The take-off key sets velY to −(slopeBase × 80000), an upward velocity in
     * millionths of a pixel.
     */
    public long slopeBase = 0L;
    public Image[] jumperFrames = null;
    public Image[] bottomFrames = null;
    public Image jumperSprite = null;
    public Image[] bannerFrames = null;
    public Image[] stepFrames = null;
    /**
     * Which of the three bottom-bar judge figures shows its alternate frame this tick, or -1.
     * updateScreen rerolls it every frame with about a 19% chance of a figure.
     */
    private int lastJudgeIndex = -1;
    public Image[] flightFrames = null;
    public Image[] landingFrames = null;
    public Image[] skyFrames = null;
    public Image scoreIcon = null;
    public Image panelSprite = null;
    public Image panelTile = null;
    /**
     * Per-frame position adjustments, added when drawing overlay frame spriteFlip − 1 and jumper
     * frame spritePhase.
     */
    public int[] gustOffsetX = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public int[] gustOffsetY = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public int[] jumperOffsetX = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public int[] jumperOffsetY = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Extra screen offset of the jumper, added both to the drawing and to the surface lookups in
     * updateSprite. The blown-off crash and the bounce landing move it.
     */
    public int xOffset = 0;
    public int yOffset = 0;
    /**
     * Crash kind. 0 means none. Negative values (−1, −2, −3, −6) are falls where flight physics
     * keep running with the downward push. 4 and 5 throw the jumper off screen to the left or
     * right via updateCrash.
     */
    public int crashState = 0;
    public int spriteOffsetX = 25;
    public int spriteOffsetY = 24;
    /**
     * Marker position in hill coordinates. moveMark drifts it left, and the type-0 marker sticks
     * to the jumper for a few ticks after contact.
     */
    public int markX = 0;
    public int markY = 0;
    /**
     * Where the jumper touched the marker. The hit burst is drawn there.
     */
    private int crashX = 0;
    private int crashY = 0;
    /**
     * Marker type 0..2, or -1 when none is on screen. While it is not −1, wind changes are
     * suppressed.
     */
    public int crashIndex = -1;
    public int judgeIndex = 0;
    /**
     * True once the jumper has touched the marker. It blocks further jumpState presses and the
     * hint arrows.
     */
    public boolean hitBump = false;
    /**
     * Ticks since the marker was hit. It drives the burst frames in drawJumper and the type-0
     * follow time.
     */
    public int bannerCounter = 0;
    /**
     * Becomes 1 once the intro banner has finished sliding. Until then, key presses cannot leave
     * state 3.
     */
    public int hintCounter = 0;
    public Image[] indicatorFrames = null;
    /**
     * Counts updateAirborne calls so that, with no marker present, the marker roll runs only every
     * tenth call.
     */
    public int stepCounter = 0;
    /**
     * Index into jumperFrames, 0..21, chosen by updateSprite.
     */
    public static int spritePhase = 0;
    /**
     * Overlay frame selector. A value of 2 or more draws flightFrames[spriteFlip − 1] over the
     * jumper. updateSprite flips its sign on every normal update, so the overlay shows on
     * alternate frames. Paths that force it negative hide it.
     */
    public static int spriteFlip = 0;
    /**
     * Shadow size index into landingFrames. updateSprite sets it from height above the surface:
     * under 40 px gives 2, under 70 px gives 1, otherwise 0.
     */
    public static int spriteSet = 0;
    public Image[] windFrames = null;
    public Image[] gustFrames = null;
    public Image[] creditFrames = null;
    public Image[] bumpFrames = null;
    public Image landingSprite = null;
    public Image[] judgeSpritesTop = null;
    public Image[] judgeSpritesBottom = null;
    public Image[] hillSprites = null;
    public Image kPointSprite = null;
    /**
     * Per-slope-class tile data from loadSpriteTable. The step tables give the height a 16-pixel
     * hill tile climbs, and the offset tables give its drawing adjustment.
     */
    public int[] judgeOffsetTop = null;
    public int[] judgeOffsetBottom = null;
    public int[] judgeStepTop = null;
    public int[] judgeStepBottom = null;
    /**
     * Camera preset currently targeted. cameraMoving stays true until moveCamera reaches it on
     * both axes.
     */
    public int cameraIndex = 0;
    public boolean cameraMoving = false;
    /**
     * Camera presets as percentages of the 240×320 screen. initCameraPoints converts them to
     * pixels, for example index 3 becomes (108, 144).
     */
    public int[] menuXPercent = {25, 30, 30, 45, 50};
    public int[] menuYPercent = {25, 30, 30, 45, 50};
    public int[] menuX = new int[5];
    public int[] menuY = new int[5];
    public int cameraDx;
    public int cameraDy;
    /**
     * Screen position where the jumper is drawn. Hill columns are drawn at column − jumpPosX +
     * cameraX, so the view scrolls with the jumper.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Fixed-point jumper position and velocity in millionths of a pixel. jumpPosX and jumpPosY are
     * the whole-pixel versions used for lookups.
     */
    public long posX;
    public long posY;
    public long velX;
    public long velY;
    public long speed;
    public int jumpPosX;
    public int jumpPosY;
    /**
     * Values from the previous tick, kept so each integration step adds to them.
     */
    public long lastPower = 0L;
    public long lastWind = 0L;
    public long prevSpeed = 0L;
    public long prevX = 0L;
    public long prevY = 0L;
    public long speedSum = 0L;
    public long xStep = 0L;
    public long yStep = 0L;
    /**
     * Column whose slope feeds the next drag calculation. It is set to the previous tick's
     * jumpPosX.
     */
    public int slopeIndex = 0;
    /**
     * Take-off animation step. 1..5 play the take-off frames, and from 6 on the landing check in
     * flight is allowed.
     */
    public int jumpPhase = 0;
    public boolean paused = false;
    /**
     * Predicted position ten ticks ahead, from predictLanding.
     */
    public int landingX = 0;
    public int landingY = 0;
    public boolean singleHill = false;
    /**
     * Single-hill state and the state it moves to when enterState is called with advance.
     */
    public int state = 0;
    public int nextState = 0;
    public int playerCount;
    public int currentPlayer;
    public int firstPlayer = 0;
    /**
     * Banner position in drawBanner. It starts at (88, 10) and slides until y reaches 25.
     */
    public int curtainX = 88;
    public int curtainY = 10;
    public boolean bannerShown = false;
    /**
     * Current half-height of the opening panel. inView uses it to decide which text rows are
     * uncovered.
     */
    public static int curtainHeight = 0;
    /**
     * Current eight player slots. The saved copies are the snapshot written by saveProgress and
     * restored on resume.
     */
    public boolean[] playerActive;
    public int[] playerPalettes;
    public String[] playerNames;
    public boolean[] savedActive;
    public int[] savedPalettes;
    public String[] savedPlayerNames;
    public int hillIndex = 0;
    /**
     * Opponent difficulty 1..3. generateOpponents divides several random ranges by it, and
     * returnToMain uses it to pick an unlock.
     */
    public int opponentsLevel = 0;
    /**
     * Set by checkUnlock when a tournament was left midway. onShow then restores the saved
     * players.
     */
    public static boolean pendingExit = false;
    /**
     * Result list from sortByScore. sortedOrder maps each sorted row back to its player slot.
     */
    public String[] sortedNames;
    public int[] sortedScores;
    public int[] sortedOrder;
    /**
     * Per-slot scores: column 0 is round one (or the single-hill jump), column 1 is round two,
     * column 2 their sum. clearRecords sets every column to −1.
     */
    private int[][] roundScores;
    /**
     * Accumulated ranking points per slot, and the slot order that sortRanking builds from them.
     */
    private int[] rankScores = new int[8];
    private int[] rankOrder = new int[8];
    public static boolean inTournament = false;
    /**
     * Set by checkUnlock when a saved tournament should resume. onShow then enters the tournament
     * from saved state.
     */
    public static boolean pendingResults = false;
    /**
     * Tournament state and its next state, the counterpart of state/nextState.
     */
    public int menuState = 0;
    public int menuNextState = 0;
    /**
     * Set when a jump beats the top stored score. It routes state 5 to the record screen 19
     * instead of the totals.
     */
    public boolean judgeHit = false;
    /**
     * Current round within a hill: 1 or 2. Round scores go into roundScores column roundIndex − 1.
     */
    public int roundIndex = 1;
    public boolean roundDone = false;
    public boolean allDone = false;
    /**
     * First row shown in the scrolling result lists. The key handler keeps it between 0 and the
     * row count minus the visible rows.
     */
    public int scrollCopy = 0;
    /**
     * Set when an unlock screen is shown after the final ranking, so state 20 returns to state 18
     * instead of starting a new jumper.
     */
    public boolean resumeFromEnd = false;
    /**
     * When set, the next key release in the menu is swallowed and the flag cleared.
     */
    public static boolean ignoreNextKey = false;
    /**
     * Set by unlockLevel the first time a level opens. It inserts unlock screen 20 before the next
     * jumper or the exit.
     */
    public boolean unlockedNew = false;
    /**
     * Award given to the previous place in computeRanking, reused when totals tie.
     */
    private int lastRankPoints = 0;
    /**
     * Sines of whole degrees 0..90 scaled by 1,000,000, for example entry 30 is 500000. Cosines
     * are read as sineTable[90 − angle].
     */
    public static int[] sineTable = {0, 17452, 34899, 52336, 69756, 87156, 104528, 121869, 139173, 156434, 173648, 190809, 207912, 224951, 241922, 258819, 275637, 292372, 309017, 325568, 342020, 358368, 374607, 390731, 406737, 422618, 438371, 453990, 469472, 484810, 500000, 515038, 529919, 544639, 559193, 573576, 587785, 601815, 615661, 629320, 642788, 656059, 669131, 681998, 694658, 707107, 719340, 731354, 743145, 754710, 766044, 777146, 788011, 798636, 809017, 819152, 829038, 838671, 848048, 857167, 866025, 874620, 882948, 891007, 898794, 906308, 913545, 920505, 927184, 933580, 939693, 945519, 951057, 956305, 961262, 965926, 970296, 974370, 978148, 981627, 984808, 987688, 990268, 992546, 994522, 996195, 997564, 998630, 999391, 999848, 1000000};

    /**
     * Registers this object in instance and builds the pause and options menus from the shared
     * menu items. The options menu lists pauseView as its parent. Each player gets a three-column
     * score row.
     */
    public SkiJumpGame(GameCanvas canvas) {
        instance = this;
        this.canvas = canvas;
        this.roundScores = new int[8][];

        for(int i = 0; i < 8; ++i) {
            this.roundScores[i] = new int[3];
        }

        pauseView = new Menu(240, 320, 1);
        optionsView = new Menu(240, 320, 1);
        continueItem = new MenuItem(65, 1, FoofaGameCanvas.lineHeight);
        quitItem = new MenuItem(66, 1, FoofaGameCanvas.lineHeight);
        quitView = new ScrollPane(240, 86, FoofaGameCanvas.lineHeight, 1, 224, 110);
        pauseView.addItem(continueItem);
        pauseView.addItem(FoofaGameCanvas.optionsItem);
        pauseView.addItem(FoofaGameCanvas.helpItem);
        pauseView.addItem(quitItem);
        pauseView.addItem(FoofaGameCanvas.exitItem);
        helpView = FoofaGameCanvas.helpMenu;
        optionsView.addItem(FoofaGameCanvas.soundItem);
        optionsView.addItem(FoofaGameCanvas.vibrationItem);
        optionsView.addItem(FoofaGameCanvas.hintItem);
        optionsView.addItem(FoofaGameCanvas.clearRecordsItem);
        optionsView.parent = pauseView;
        currentView = pauseView;
        menuOpen = false;
        // Turns the camera percentages into pixel presets before any jump uses resetCamera.
        this.initCameraPoints();
    }

    /**
     * Clears the marker state so a new jumper starts with no marker and no hit.
     */
    private void resetJumpState() {
        this.stepCounter = 0;
        this.crashIndex = -1;
        this.markX = 0;
        this.markY = 0;
        this.hitBump = false;
        this.bannerCounter = 0;
    }

    /**
     * Full reset before a jumper's turn, run on entering state 1. Sprite, timers, camera, physics
     * and effects all return to start values, so nothing from the previous jump leaks into the
     * next.
     */
    private void resetGame() {
        this.hintCounter = 0;
        this.curtainY = 10;
        this.curtainX = 88;
        spritePhase = 8;
        spriteFlip = 0;
        this.jumpPhase = 0;
        this.jumpState = -1;
        this.stateTimer = 0;
        this.animTimer = 0;
        this.stateCounter = 0;
        this.transition = 0;
        this.resultTimer = 0;
        this.xOffset = 0;
        this.yOffset = 0;
        this.crashState = 0;
        this.flying = false;
        this.resetJumpState();
        this.pressure = 0;
        this.resetCamera();
        this.setCameraTarget(1);
        this.slopeAngle = 0;
        this.phase = 1;
        this.posX = 0L;
        this.posY = 0L;
        this.velX = 0L;
        this.velY = 0L;
        this.speed = 0L;
        this.jumpPosX = 0;
        this.jumpPosY = 0;
        this.points = 0;

        // Gives dust particle i the countdown −(i+1), so they appear one tick apart when a sliding
        // landing starts.
        for(int i = 0; i < 5; ++i) {
            this.dustFrame[i] = -i - 1;
        }

        this.landingTimer = -1;

        // Parks the snowflakes off screen, which the update loop treats as idle until wind
        // respawns them.
        for(int i = 0; i < 3; ++i) {
            this.snowX[i] = -50;
            this.snowY[i] = -50;
        }

        FoofaGameCanvas.showUpArrow = false;
        FoofaGameCanvas.showDownArrow = false;
    }

    /**
     * Starts the jump itself, on entering state 4. phase 2 lets updateScreen simulate, and the
     * position and velocity restart at the hill's first column.
     */
    private void startFlight() {
        this.inRunUp = true;
        this.leanForward = false;
        this.leanBack = false;
        this.resultTimer = 0;
        this.resetCamera();
        this.setCameraTarget(1);
        this.slopeAngle = 0;
        this.phase = 2;
        this.posX = 0L;
        this.posY = 0L;
        this.velX = 0L;
        this.velY = 0L;
        this.speed = 0L;
        this.jumpPosX = 0;
        this.jumpPosY = 0;
    }

    /**
     * Ends the jump: stops the simulation, scores it and advances the state machine.
     * computeJudgeScores must run before the state advance, because entering state 5 reads
     * judgeScores and points into roundScores.
     */
    private void endJump() {
        this.phase = 0;
        hintShown = false;
        this.flying = false;
        // Starts the result timing and the curtain counter (transition 1 counts up to 30, which
        // advances the state machine again).
        this.stateTimer = 50;
        this.updateSprite();
        this.inRunUp = false;
        this.transition = 1;
        this.computeJudgeScores();
        int rank;
        // findRank returns −1 when the score beats no entry. Rank 0 is a new best and routes the
        // flow through the record screen.
        if ((rank = this.findRank(this.points)) >= 0) {
            if (rank == 0) {
                this.judgeHit = true;
            }

            this.updateHighScores(this.points, rank);
        }

        // The single-hill branch moves from state 4 to 5, storing the round score, before the
        // unlock checks below read it through checkScore(true, …).
        if (this.singleHill) {
            this.enterState(false, true);
        }

        if (inTournament) {
            this.enterTournamentState(false, true);
        }

        // Only the first matching unlock runs per jump. Each branch pairs a hill index with a
        // score test. The useRound tests read the stored round score, the others the distance
        // points, and the last one needs points between 1 and 49.
        if (this.singleHill && this.hillIndex == 12 && this.checkScore(true, 1355, true)) {
            this.unlockLevel(4);
        } else if (this.singleHill && this.hillIndex == 13 && this.checkScore(false, 1620, true)) {
            this.unlockLevel(5);
        } else if (this.hillIndex == 9 && this.checkScore(false, 2220, true) && this.windStrength == strongWind) {
            this.unlockLevel(3);
        } else if (this.singleHill && this.hillIndex == 17 && this.checkScore(false, 50, false)) {
            this.unlockLevel(6);
        } else {
            if (this.singleHill && this.hillIndex == 10 && this.checkScore(true, 1250, true)) {
                this.unlockLevel(7);
            }

        }
    }

    /**
     * Inserts the current player at position rank of this hill's five-entry table, moving later
     * entries down one. For rank 2: entries 0–1 stay, entry 2 becomes the new score, old 2 moves
     * to 3, old 3 to 4, and old 4 drops out.
     */
    private void updateHighScores(int score, int rank) {
        String[][] table = new String[FoofaGameCanvas.highScores[this.hillIndex].length][2];
        String[] carried = new String[2];

        for(int i = 0; i < 5; ++i) {
            if (i < rank) {
                table[i][0] = FoofaGameCanvas.highScores[this.hillIndex][i][0];
                table[i][1] = FoofaGameCanvas.highScores[this.hillIndex][i][1];
            } else if (i == rank) {
                carried[0] = FoofaGameCanvas.highScores[this.hillIndex][i][0];
                carried[1] = FoofaGameCanvas.highScores[this.hillIndex][i][1];
                table[i][0] = this.playerNames[this.currentPlayer];
                // The leading space keeps the "name score" layout that findRank and drawHill split
                // on a space and read from the second part.
                table[i][1] = " " + score + "";
            } else {
                table[i][0] = carried[0];
                table[i][1] = carried[1];
                carried[0] = FoofaGameCanvas.highScores[this.hillIndex][i][0];
                carried[1] = FoofaGameCanvas.highScores[this.hillIndex][i][1];
            }
        }

        FoofaGameCanvas.highScores[this.hillIndex] = table;
    }

    /**
     * Finds the first table entry whose score this jump strictly beats. A tie does not place, and
     * any parse failure is treated as no rank.
     */
    private int findRank(int score) {
        try {
            for(int i = 0; i < 5; ++i) {
                if (score > Integer.parseInt(TextRenderer.split(FoofaGameCanvas.highScores[this.hillIndex][i][1], ' ')[1])) {
                    return i;
                }
            }

            return -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Picks a base mark from how the jump ended: 6 for a blow-away crash, 3 for jumpState 0 or 6,
     * 7/8/9 for jumpState 1/2/3, 5 after a marker hit, and 0 otherwise. Each judge then varies it
     * by one with their own odds.
     */
    private void computeJudgeScores() {
        int base = 0;
        if (this.crashState > 0) {
            base = 6;
        } else if (this.jumpState != 0 && this.jumpState != 6) {
            if (this.jumpState == 1) {
                base = 7;
            } else if (this.jumpState == 2) {
                base = 8;
            } else if (this.jumpState == 3) {
                base = 9;
            } else if (this.jumpState == 4) {
                base = 5;
            }
        } else {
            base = 3;
        }

        int roll = Math.abs(this.random.nextInt());
        // Judge 0 gives +1 on rolls 0–9 and −1 on 10–29 (a 10% and 20% chance). Judge 1 uses 6%
        // and 29%, and judge 2 uses 13% and 13%.
        this.judgeScores[0] = roll % 100 < 10 ? base + 1 : (roll % 100 < 30 ? base - 1 : base);
        int roll1 = Math.abs(this.random.nextInt());
        this.judgeScores[1] = roll1 % 100 < 6 ? base + 1 : (roll1 % 100 < 35 ? base - 1 : base);
        int roll2 = Math.abs(this.random.nextInt());
        this.judgeScores[2] = roll2 % 100 < 13 ? base + 1 : (roll2 % 100 < 26 ? base - 1 : base);

        // Only values above 9 are clamped; the lower end is left as rolled.
        for(int i = 0; i < 3; ++i) {
            if (this.judgeScores[i] > 9) {
                this.judgeScores[i] = 9;
            }
        }

    }

    /**
     * Routes one key press. With the menu open, keys move between the pause, options, help and
     * confirmation views. Otherwise keys control the jump on the run or advance the result
     * screens. Nothing happens while loading.
     */
    public final void handleKeyPress(int key, int keyState) {
        if (this.loading) {
            return;
        }
        if (menuOpen) {
            MenuItem focused;
            // When the sound item is focused, any of the four listed keys starts or stops music at
            // once. The value read here is the one before the menu processes the key further down.
            if ((key == 304 || key == 299 || key == 302 || key == 303) && !(currentView instanceof ScrollPane) && (focused = currentView.currentItem()) instanceof MenuButton && focused == FoofaGameCanvas.soundItem) {
                if (FoofaGameCanvas.soundItem.value == 1) {
                    FoofaMidlet.playSound(1);
                } else {
                    FoofaMidlet.stopSound();
                }
            }
            // Confirming a non-button item (other than Continue), or pressing 305 anywhere,
            // restarts the curtain so the next view opens from closed.
            if (key == 304 || key == 299) {
                if (currentView == FoofaGameCanvas.clearRecordsScreen) {
                    this.startTransition();
                } else if (currentView instanceof ScrollPane) {
                    this.startTransition();
                } else if (!(currentView.currentItem() instanceof MenuButton) && currentView.currentItem() != continueItem) {
                    this.startTransition();
                }
            } else if (key == 305) {
                this.startTransition();
            }
            // Confirming the quit screen saves progress through returnToMain and then exits the
            // canvas.
            if (currentView == FoofaGameCanvas.quitScreen && (key == 304 || key == 299)) {
                this.returnToMain();
                this.canvas.exit();
            } else {
                // Confirming the quit-to-menu view switches the canvas to the main menu and resets
                // the pause view for the next visit.
                if (currentView == quitView && (key == 304 || key == 299)) {
                    this.canvas.setGame(this.canvas.menuCanvas);
                    FoofaGameCanvas.currentScreen = FoofaGameCanvas.mainMenu;
                    FoofaGameCanvas.currentScreen.refresh();
                    this.returnToMain();
                    currentView = pauseView;
                    return;
                }

                if ((currentView == FoofaGameCanvas.quitScreen || currentView == quitView) && key == 305) {
                    currentView = pauseView;
                    return;
                }
            }
            // The clear-records confirmation erases the high scores on 304/299, cancels on 305,
            // ignores other keys, and in both accepted cases returns to the top of the options
            // view.
            if (currentView == FoofaGameCanvas.clearRecordsScreen) {
                if (key != 304 && key != 299) {
                    if (key != 305) {
                        return;
                    }
                } else {
                    FoofaGameCanvas.clearHighScores();
                }

                currentView = optionsView;
                currentView.selected = 0;
            } else if (currentView instanceof ScrollPane) {
                currentView.handleKey(key);
            } else if (key == 305) {
                if (currentView != optionsView && currentView != helpView) {
                    menuOpen = false;
                    this.phase = 2;
                } else {
                    currentView = pauseView;
                }
            } else if (key != 299 && key != 304) {
                currentView.handleKey(key);
            } else {
                MenuItem selectedItem;
                // Confirm on the pause view: Continue resumes, the other items switch views and
                // reset the selection. Button items toggle themselves, and anything else is passed
                // to the view.
                if ((selectedItem = currentView.currentItem()) == continueItem) {
                    menuOpen = false;
                    this.phase = 2;
                } else if (selectedItem == FoofaGameCanvas.optionsItem) {
                    currentView = optionsView;
                    currentView.selected = 0;
                } else if (selectedItem == FoofaGameCanvas.helpItem) {
                    currentView = helpView;
                    currentView.selected = 0;
                } else if (selectedItem == quitItem) {
                    currentView = quitView;
                } else if (selectedItem == FoofaGameCanvas.exitItem) {
                    currentView = FoofaGameCanvas.quitScreen;
                } else if (selectedItem instanceof MenuButton) {
                    ((MenuButton)selectedItem).activate();
                } else if (selectedItem == FoofaGameCanvas.clearRecordsItem) {
                    currentView = FoofaGameCanvas.clearRecordsScreen;
                    currentView.refresh();
                } else if (selectedItem == FoofaGameCanvas.helpOneItem) {
                    currentView = FoofaGameCanvas.helpScreenOne;
                    currentView.selected = 0;
                    currentView.refresh();
                } else if (selectedItem == FoofaGameCanvas.helpTwoItem) {
                    currentView = FoofaGameCanvas.helpScreenTwo;
                    currentView.selected = 0;
                    currentView.refresh();
                } else if (selectedItem == FoofaGameCanvas.helpThreeItem) {
                    currentView = FoofaGameCanvas.helpScreenThree;
                    currentView.selected = 0;
                    currentView.refresh();
                } else {
                    currentView.handleKey(key);
                }
            }

        } else {
            if (key == 305) {
                // On the single-hill summary screen (state 11), key 305 leaves straight to the
                // main menu.
                if (this.singleHill && this.state == 11) {
                    this.canvas.setGame(this.canvas.menuCanvas);
                    FoofaGameCanvas.currentScreen = FoofaGameCanvas.mainMenu;
                    FoofaGameCanvas.currentScreen.refresh();
                    this.returnToMain();
                    return;
                }

                // During a jumper's intro and jump, key 305 opens the pause menu and sets phase 0,
                // which freezes the simulation until resume.
                if (hintShown) {
                    this.startTransition();
                    menuOpen = true;
                    currentView = pauseView;
                    currentView.selected = 0;
                    this.phase = 0;
                    return;
                }
            }

            // Jump controls only work while not landed or crashed, and only from column 70 on, so
            // early presses on the run are ignored.
            if (this.inRunUp) {
                if (this.jumpState != 6 && this.jumpState != 5 && this.crashState == 0) {
                    if (this.jumpPosX < 70) {
                        return;
                    }

                    // Keys 300 and 299 handle take-off and the later presses; keys 302 and 303
                    // lean. A lean starts only when neither lean is held, so the two never
                    // overlap.
                    if (key != 300 && key != 299) {
                        if (this.flying && !this.leanForward && !this.leanBack) {
                            if (key == 302) {
                                this.leanForward = true;
                                this.leanBack = false;
                                this.speedPower = 10000L;
                            } else if (key == 303) {
                                this.leanBack = true;
                                this.leanForward = false;
                                this.speedPower = 10000L;
                            }
                        }
                    } else if (!this.flying && this.jumpState < 0) {
                        // Take-off: an upward velocity from slopeBase and a random tilt of
                        // −19..20. jumpPhase 1 starts the take-off frames, the column is saved for
                        // the puff, and the camera eases to preset 2. jumpState goes from −1 to 0.
                        this.velY = -(this.slopeBase * 10000L * 8L);
                        this.flying = true;
                        this.slopeAngle = 20 - Math.abs(this.random.nextInt()) % 40;
                        this.jumpPhase = 1;
                        this.savedX = this.jumpPosX;
                        this.savedY = this.jumpPosY;
                        this.setCameraTarget(2);
                        ++this.jumpState;
                    } else if (this.flying && this.jumpState < 3 && !this.hitBump) {
                        ++this.jumpState;
                    }
                }
            } else {
                // Between jumps, 299 or 304 advances the current state machine, except during the
                // intro banner before it has finished sliding (hintCounter still 0).
                if (this.singleHill) {
                    if (key == 299 || key == 304) {
                        if (this.state == 3 && this.hintCounter == 0) {
                            return;
                        }

                        this.enterState(false, true);
                    }
                } else if (inTournament && (key == 299 || key == 304)) {
                    if (this.menuState == 3 && this.hintCounter == 0) {
                        return;
                    }

                    this.enterTournamentState(false, true);
                }

                // List screens show five rows, so the scroll offset stays within 0..playerCount−5.
                // With 8 players the largest offset is 3; with 3 players the negative bound is
                // lifted back to 0.
                if (this.state == 10 || this.menuState == 15 || this.menuState == 16) {
                    if (key == 301) {
                        ++this.scrollCopy;
                        if (this.scrollCopy >= this.playerCount - 5) {
                            this.scrollCopy = this.playerCount - 5;
                        }

                        if (this.scrollCopy < 0) {
                            this.scrollCopy = 0;
                            return;
                        }
                    } else if (key == 300) {
                        --this.scrollCopy;
                        if (this.scrollCopy <= 0) {
                            this.scrollCopy = 0;
                            return;
                        }
                    }
                } else if (this.menuState == 17) {
                    if (key == 301) {
                        ++this.scrollCopy;
                        if (this.scrollCopy >= this.playerCount - 3) {
                            this.scrollCopy = this.playerCount - 3;
                        }

                        if (this.scrollCopy < 0) {
                            this.scrollCopy = 0;
                        }
                    } else if (key == 300) {
                        --this.scrollCopy;
                        if (this.scrollCopy <= 0) {
                            this.scrollCopy = 0;
                        }
                    }
                }

            }
        }
    }

    /**
     * Key releases go to the menu view (unless one release is being swallowed). In flight they end
     * a lean; the impulse is only applied while its flag stays set.
     */
    public final void handleKeyRelease(int key) {
        if (menuOpen) {
            if (ignoreNextKey) {
                ignoreNextKey = false;
                return;
            }

            currentView.releaseKey(key);
        } else if (this.inRunUp && this.flying) {
            if (key == 302) {
                this.leanForward = false;
            } else if (key == 303) {
                this.leanBack = false;
            }
        }

    }

    /**
     * Draws the optional hint images around the jumper. paint calls it only when the hint option
     * value is 0, there is no crash and no marker hit.
     */
    private void drawLanding(Graphics graphics) {
        if (this.flying) {
            // Rough drop over the next seven ticks in pixels. yStep is truncated to whole pixels
            // first, so 2,500,000 gives 2 × 7 = 14.
            int drop = (int)this.yStep / 1000000 * 7;
            // Before any second press, a tilt past ±22 shows the image on the opposite side as a
            // correction cue.
            if (this.jumpState <= 0) {
                if (this.slopeAngle < -22) {
                    graphics.drawImage(this.gustFrames[1], 40 + this.cameraX + this.jumperOffsetX[spritePhase] - this.spriteOffsetX, this.cameraY + this.jumperOffsetY[spritePhase] - this.spriteOffsetY - 13, 20);
                } else if (this.slopeAngle > 22) {
                    graphics.drawImage(this.gustFrames[2], -30 + this.cameraX + this.jumperOffsetX[spritePhase] - this.spriteOffsetX, this.cameraY + this.jumperOffsetY[spritePhase] - this.spriteOffsetY - 13, 20);
                }
            }

            // When the predicted drop reaches the surface during jumpState 0–2, the cue for
            // pressing again appears.
            if (this.jumpPosY + drop > this.surfaceHeights[this.jumpPosX] && (this.jumpState == 0 || this.jumpState == 1 || this.jumpState == 2)) {
                graphics.drawImage(this.gustFrames[0], 10 + this.cameraX + this.jumperOffsetX[spritePhase] - this.spriteOffsetX, -25 + this.cameraY + this.jumperOffsetY[spritePhase] - this.spriteOffsetY - 13, 20);
            }
        } else if (this.jumpPosX > this.xPositions[this.kIndex] - 60 && this.jumpPosX < this.kX && this.jumpState < 0) {
            graphics.drawImage(this.gustFrames[0], 10 + this.cameraX + this.jumperOffsetX[spritePhase] - this.spriteOffsetX, -25 + this.cameraY + this.jumperOffsetY[spritePhase] - this.spriteOffsetY - 13, 20);
        }

    }

    /**
     * Draws the loading bar, or the current screen. Then it draws the menu overlay with its
     * soft-key labels, the pause hint icon and the scroll arrows. Every translate is undone before
     * the next layer so each layer starts from the origin.
     */
    public final void paint(Graphics graphics) {
        if (this.loading) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            GameCanvas.drawLoadingBar(graphics, this.frame, 10, 120, 288);
        } else {
            if (this.inRunUp) {
                this.drawHill(graphics);
            } else if (this.singleHill) {
                this.drawScene(graphics);
                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                if (this.resultTimer > 0) {
                    this.drawBottomBar(graphics);
                }
            } else if (inTournament) {
                this.drawMenu(graphics);
                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                if (this.resultTimer > 0 && this.resultTimer < 61) {
                    this.drawBottomBar(graphics);
                }
            }

            if (menuOpen) {
                // layoutLines also sets the menu's vertical offset, so it must run before the
                // translate below. Confirmation panes size to their text lines, other scroll panes
                // to five lines, and plain menus to their item count.
                int height = layoutLines(currentView.items.size());
                if (currentView != FoofaGameCanvas.clearRecordsScreen && currentView != FoofaGameCanvas.quitScreen && currentView != quitView) {
                    if (currentView instanceof ScrollPane) {
                        height = layoutLines(5);
                    }
                } else {
                    height = layoutLines(((ScrollPane)currentView).getLineCount());
                }

                this.drawCurtain(graphics, height + 10);
                graphics.translate(120, FoofaGameCanvas.menuOffsetY);
                graphics.setColor(0);
                if (currentView instanceof ScrollPane) {
                    graphics.translate(-120, 0);
                }

                currentView.paint(graphics, 0, 0);
                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                graphics.setClip(0, 0, 240, 320);
                if (currentView != FoofaGameCanvas.quitScreen && currentView != FoofaGameCanvas.clearRecordsScreen && currentView != quitView) {
                    if (!(currentView instanceof ScrollPane)) {
                        TextRenderer.drawText(18, 0, 2, 320 - FoofaGameCanvas.lineHeight - 1, graphics, 4);
                    }

                    TextRenderer.drawText(19, 0, 238, 320 - FoofaGameCanvas.lineHeight - 1, graphics, 8);
                } else {
                    TextRenderer.drawText(16, 0, 2, 320 - FoofaGameCanvas.lineHeight - 1, graphics, 4);
                    TextRenderer.drawText(17, 0, 238, 320 - FoofaGameCanvas.lineHeight - 1, graphics, 8);
                }
            }

            if (hintShown && !menuOpen) {
                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(this.landingSprite, 238, 319, 40);
            }

            graphics.setClip(0, 0, 240, 320);
            if (FoofaGameCanvas.showUpArrow) {
                graphics.drawImage(FoofaGameCanvas.arrowImages[1], 120, 320 - FoofaGameCanvas.arrowImages[1].getHeight() - 1, 17);
            }

            if (FoofaGameCanvas.showDownArrow) {
                graphics.drawImage(FoofaGameCanvas.arrowImages[0], 120, 320 - FoofaGameCanvas.arrowImages[1].getHeight() - 1, 33);
            }

        }
    }

    /**
     * Starts the loading sequence that updateScreen steps through. surfaceHeights is cleared so
     * nothing reads an old hill before loadLevel rebuilds it. A pending tournament resume
     * re-enters the tournament from saved state.
     */
    public final void onShow() {
        this.loading = true;
        this.frame = 0;
        if (pendingExit) {
            this.initPlayers(true);
        }

        this.loadStep(this.frame);
        this.surfaceHeights = null;
        if (pendingResults) {
            this.enterTournamentState(true, false);
        }

    }

    /**
     * Decodes the current player's sprites with that player's palette: jumper frames 0–3 and 9–21
     * from this screen's image bytes, 4–8 from the shared bytes, and the 16 overlay frames from
     * entries 17–32. A decode failure stops the loop and keeps the frames already decoded.
     */
    private void loadSprites() {
        try {
            for(int i = 0; i < 4; ++i) {
                this.jumperFrames[i] = GameCanvas.decodeImage(this.imageData[i], GameCanvas.palettes[this.playerPalettes[this.currentPlayer]], 0, this.imageData[i].length, GameCanvas.palettes[this.playerPalettes[this.currentPlayer]].length);
            }

            for(int i = 0; i < 5; ++i) {
                this.jumperFrames[i + 4] = GameCanvas.decodeImage(FoofaGameCanvas.imageData[i], GameCanvas.palettes[this.playerPalettes[this.currentPlayer]], 0, FoofaGameCanvas.imageData[i].length, GameCanvas.palettes[this.playerPalettes[this.currentPlayer]].length);
            }

            for(int i = 0; i < 13; ++i) {
                this.jumperFrames[i + 9] = GameCanvas.decodeImage(this.imageData[i + 4], GameCanvas.palettes[this.playerPalettes[this.currentPlayer]], 0, this.imageData[i + 4].length, GameCanvas.palettes[this.playerPalettes[this.currentPlayer]].length);
            }

            for(int i = 0; i < 16; ++i) {
                this.flightFrames[i] = GameCanvas.decodeImage(this.imageData[i + 17], GameCanvas.palettes[this.playerPalettes[this.currentPlayer]], 0, this.imageData[i + 17].length, GameCanvas.palettes[this.playerPalettes[this.currentPlayer]].length);
            }
        } catch (Exception e) {
        }

    }

    // Loads resources in steps so the loading bar can advance between frames.
    private void loadStep(int step) {
        // Only steps 1–8 do anything, and updateScreen calls them in order, one per frame. Step 1
        // must come first, since the later steps index allImages, and step 2 needs allImages for
        // loadSpriteTable. Exceptions are swallowed, so a failed step leaves its arrays partly
        // filled.
        try {
            if (step == 1) {
                this.allImages = new Image[84];
                GameCanvas.loadImages("/game/", this.allImages, this.getClass());
                this.jumperFrames = null;
                this.jumperFrames = new Image[22];
                this.bannerFrames = null;
                this.bannerFrames = new Image[6];
                this.skyFrames = null;
                this.skyFrames = new Image[3];
                this.stepFrames = null;
                this.stepFrames = new Image[14];
                this.bottomFrames = null;
                this.bottomFrames = new Image[6];
                this.flightFrames = null;
                this.flightFrames = new Image[16];
                this.landingFrames = null;
                this.landingFrames = new Image[3];
                this.indicatorFrames = null;
                this.indicatorFrames = new Image[4];
                this.gustFrames = new Image[3];
            } else if (step == 2) {
                // The 33 image byte blocks are decoded at once for the current player. Later
                // palette changes only re-run loadSprites.
                this.imageData = new byte[33][];
                GameCanvas.loadByteArrays("/gamepal/", this.imageData, this.getClass());
                this.loadSpriteTable();
                this.loadSprites();
            } else if (step == 3) {
                this.jumperSprite = this.allImages[70];
                this.skyFrames[0] = FoofaGameCanvas.images[8];
                this.skyFrames[1] = FoofaGameCanvas.images[10];
                this.skyFrames[2] = FoofaGameCanvas.images[9];

                for(int i = 0; i < 5; ++i) {
                    this.stepFrames[i] = this.allImages[i + 4];
                }

                this.stepFrames[5] = this.allImages[35];
                this.stepFrames[6] = this.allImages[36];
            } else if (step == 4) {
                for(int i = 0; i < 3; ++i) {
                    this.stepFrames[i + 7] = this.allImages[11 + i];
                }

                for(int i = 0; i < 4; ++i) {
                    this.stepFrames[i + 10] = this.allImages[37 + i];
                }

                this.bottomFrames[0] = this.allImages[42];
                this.bottomFrames[1] = this.allImages[43];
                this.bottomFrames[2] = this.allImages[44];
                this.bottomFrames[3] = this.allImages[45];
                this.bottomFrames[4] = this.allImages[46];
                this.bottomFrames[5] = this.allImages[47];
            } else if (step == 5) {
                for(int i = 0; i < 6; ++i) {
                    this.bannerFrames[i] = this.allImages[48 + i];
                }

                this.scoreIcon = this.allImages[54];
                this.panelSprite = FoofaGameCanvas.images[7];
                this.panelTile = FoofaGameCanvas.images[6];
            } else if (step == 6) {
                for(int i = 0; i < 3; ++i) {
                    this.landingFrames[i] = this.allImages[1 + i];
                }

                this.indicatorFrames[0] = this.allImages[9];
                this.indicatorFrames[1] = this.allImages[10];
                this.indicatorFrames[2] = this.allImages[0];
                this.indicatorFrames[3] = this.allImages[34];
            } else if (step == 7) {
                this.kPointSprite = FoofaGameCanvas.images[5];
                this.hillSprites = null;
                this.hillSprites = new Image[10];
                this.hillSprites[0] = this.allImages[60];
                this.hillSprites[1] = this.allImages[68];

                for(int i = 0; i < 6; ++i) {
                    this.hillSprites[i + 2] = this.allImages[61 + i];
                }
            } else if (step == 8) {
                this.hillSprites[8] = this.allImages[69];
                this.hillSprites[9] = this.allImages[67];
                this.windFrames = new Image[5];

                for(int i = 0; i < 5; ++i) {
                    this.windFrames[i] = this.allImages[55 + i];
                }

                this.landingSprite = this.allImages[41];

                for(int i = 0; i < 3; ++i) {
                    this.gustFrames[i] = this.allImages[71 + i];
                }

                this.creditFrames = new Image[5];
                this.creditFrames[0] = this.allImages[74];
                this.creditFrames[1] = this.allImages[75];
                this.creditFrames[2] = this.allImages[76];
                this.creditFrames[3] = this.allImages[77];
                this.creditFrames[4] = this.allImages[78];
                this.bumpFrames = new Image[5];

                for(int i = 0; i < 5; ++i) {
                    this.bumpFrames[i] = this.allImages[79 + i];
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Drops the hill arrays and image tables and asks for garbage collection. onShow reloads them
     * all, so no draw or update may run between the two.
     */
    public final void onHide() {
        this.surfaceHeights = null;
        this.xPositions = null;
        this.yPositions = null;
        this.slopeTypes = null;
        this.jumperFrames = null;
        this.flightFrames = null;
        this.hillSprites = null;
        this.bumpFrames = null;
        this.stepFrames = null;
        this.skyFrames = null;
        this.creditFrames = null;
        this.bottomFrames = null;
        this.bannerFrames = null;
        this.gustFrames = null;
        this.indicatorFrames = null;
        this.windFrames = null;
        this.allImages = null;
        System.gc();
    }

    /**
     * Per-frame update. It finishes loading, runs the menu curtain while paused, moves snow and
     * wind, steps the transition and result timers, and on the jump screen runs the flight or
     * ground physics. The paused flag skips everything.
     */
    public final void updateScreen() {
        if (this.paused) {
            return;
        }
        // After ten load frames it builds the hill and starts music if the sound option value is
        // 0.
        if (this.loading) {
            if (++this.frame > 10) {
                this.loading = false;
                this.loadLevel();
                if (FoofaGameCanvas.soundItem.value == 0) {
                    FoofaMidlet.playSound(1);
                }
            }

            this.loadStep(this.frame);
            return;
        }
        // While the menu is open only the view and its opening curtain update; the jump is frozen.
        if (menuOpen) {
            currentView.update();
            if (this.transition > 30 && this.transition < 160) {
                this.transition += 8;
                return;
            }
            this.transition = 160;
            FoofaGameCanvas.transitioning = false;
            return;
        }

        // Active flakes drift at 12, 15 or 18 pixels per frame by wind strength, plus 0–3, with
        // vertical jitter of −4..4. Idle flakes respawn at the upwind edge with a 15% chance per
        // frame, at y 80..239.
        for(int i = 0; i < 3; ++i) {
            if (this.snowX[i] >= -10 && this.snowX[i] <= 250) {
                int baseSpeed = this.windStrength == weakWind ? 12 : (this.windStrength == mediumWind ? 15 : 18);
                if (this.windState != 1) {
                    this.snowDx = (Math.abs(this.random.nextInt() % 4) + baseSpeed) * (this.windState == 0 ? -1 : 1);
                }

                this.snowX[i] += this.snowDx;
                this.snowY[i] += Math.abs(this.random.nextInt() % 10) - 5;
            } else if (this.windState != 1 && Math.abs(this.random.nextInt()) % 100 < 15) {
                this.snowX[i] = this.windState == 2 ? 0 : 240;
                this.snowY[i] = Math.abs(this.random.nextInt()) % 320 / 2 + 80;
            }
        }

        // The post-decrement fires once the countdown has run out. With windowSize 15 the new
        // delay is max(25, 0..29), so 25–29 frames.
        if (this.windCountdown-- < 1) {
            this.windCountdown = Math.max(this.windowSize + 10, Math.abs(this.random.nextInt()) % (2 * this.windowSize));
            // The wind only changes with no crash and no marker. A repeat of the old state is
            // rerolled to 0 or 2, which can still match the old one.
            if (this.crashState == 0 && this.crashIndex == -1) {
                int previousWind = this.windState;
                int roll = Math.abs(this.random.nextInt());
                this.windState = roll % 3;
                if (this.windState == previousWind) {
                    this.windState = roll % 2 == 0 ? 2 : 0;
                }

                // A real change reloads windPower from windStrength. A windy state also cancels
                // any lean impulse and launches a 48-frame gust.
                if (this.windState != previousWind) {
                    this.windPower = this.windStrength;
                    if (this.windState != 1) {
                        this.speedPower = 0L;
                    }

                    if (this.windState != 1) {
                        this.gustTimer = 48;
                        this.spawnGust();
                    }
                }
            }
        }

        // Transition stages: 1–29 counts to 30, which advances the active state machine once; 31
        // and up grows by 8 per frame to open the curtain.
        if (this.transition > 0 && this.transition < 30) {
            ++this.transition;
        } else if (this.transition > 30 && this.transition < 160) {
            this.transition += 8;
        } else if (this.transition == 30) {
            if (this.singleHill) {
                this.enterState(false, true);
            } else if (inTournament) {
                this.enterTournamentState(false, true);
            }
        }

        // resultTimer advances every frame once started. Hitting 60 advances the state machine
        // once; values set past 60 keep counting.
        if (this.resultTimer > 0 && this.resultTimer != 60) {
            ++this.resultTimer;
        } else if (this.resultTimer == 60) {
            if (this.singleHill) {
                this.enterState(false, true);
            } else if (inTournament) {
                this.enterTournamentState(false, true);
            }

            this.resultTimer = 0;
        } else if (this.resultTimer >= 1000) {
            this.resultTimer = 61;
        }

        int judgeRoll;
        if ((judgeRoll = Math.abs(this.random.nextInt()) % 100) > 80) {
            this.lastJudgeIndex = judgeRoll % 3;
        } else {
            this.lastJudgeIndex = -1;
        }

        // The jump simulation runs inside a try block, so any array or arithmetic error ends the
        // frame quietly with the state as it stands.
        if (this.inRunUp) {
            try {
                if (this.phase == 2) {
                    if (this.stateCounter < 150) {
                        ++this.stateCounter;
                    }

                    this.moveCamera();
                    // A blow-away crash (4 or 5) is animated by updateCrash instead of physics for
                    // the rest of the jump.
                    if (this.crashState != 0 && this.updateCrash() == 1) {
                        return;
                    }

                    if (this.flying) {
                        // A held lean shifts the tilt by speedPower/1000 and then scales the power
                        // by speedFalloff/10. With speedPower 10000 and speedFalloff 15, the tilt
                        // moves 10 and the power becomes 15000.
                        if (this.leanForward && this.crashState == 0) {
                            this.slopeAngle = (int)(this.slopeAngle - this.speedPower / 1000L);
                            this.speedPower = this.speedFalloff * this.speedPower / 10L;
                        } else if (this.leanBack && this.crashState == 0) {
                            this.slopeAngle = (int)(this.slopeAngle + this.speedPower / 1000L);
                            this.speedPower = this.speedFalloff * this.speedPower / 10L;
                        }

                        if (this.speedPower > this.maxSpeed * 1000L) {
                            this.speedPower = this.maxSpeed * 1000L;
                        }

                        // Within ±200 tilt, and before any second press, wind pushes the tilt the
                        // same way as a lean, capped at windCap × 1000.
                        if (this.slopeAngle <= 200 && this.slopeAngle >= -200) {
                            if (this.jumpState <= 0) {
                                if (this.windState == 0) {
                                    this.slopeAngle = (int)(this.slopeAngle - this.windPower / 1000L);
                                    this.windPower = this.windFalloff * this.windPower / 10L;
                                } else if (this.windState == 2) {
                                    this.slopeAngle = (int)(this.slopeAngle + this.windPower / 1000L);
                                    this.windPower = this.windFalloff * this.windPower / 10L;
                                }

                                if (this.windPower > this.windCap * 1000) {
                                    this.windPower = this.windCap * 1000;
                                }
                            }
                        } else if (this.jumpState <= 0) {
                            if (this.windState == 1) {
                                if (this.slopeAngle > 180) {
                                    this.crashState = -1;
                                } else if (this.slopeAngle < -180) {
                                    this.crashState = -2;
                                }

                                this.stateCounter = 0;
                            } else if (this.windState == 0) {
                                if (this.slopeAngle > 180) {
                                    this.crashState = -3;
                                    this.stateCounter = 0;
                                } else if (this.slopeAngle < -180) {
                                    this.crashState = 4;
                                    this.chooseStyle();
                                    this.setCameraTarget(4);
                                    this.stateCounter = 0;
                                    this.gustTimer = 48;
                                    this.spawnGust();
                                    return;
                                }
                            } else if (this.windState == 2) {
                                if (this.slopeAngle > 180) {
                                    this.crashState = 5;
                                    this.chooseStyle();
                                    this.setCameraTarget(4);
                                    this.stateCounter = 0;
                                    this.gustTimer = 48;
                                    this.spawnGust();
                                    return;
                                }

                                if (this.slopeAngle < -180) {
                                    this.crashState = -6;
                                    this.stateCounter = 0;
                                }
                            }
                        }
                    }

                    // Flight integration in millionths of a pixel. Drag is −|tilt ×
                    // sin(slope)|/1000. For tilt 40 on a 30° column that is −20,000, or −200,000
                    // per tick with speedRate 10. Gravity adds 1,000,000 to velY per tick with the
                    // default mass 5, scaleDivisor 5 and airDrag 10.
                    if (this.flying) {
                        this.dragStep = -Math.abs(Math.abs(this.slopeAngle) * sineTable[this.slopeTypes[this.slopeIndex]]) / 1000;
                        this.liftStep = 0L;
                        if (this.jumpState > 0 || this.crashState < 0) {
                            this.liftStep = 2000000L;
                        }

                        this.prevSpeed = this.speed;
                        this.prevX = this.posX;
                        this.prevY = this.posY;
                        this.slopeIndex = this.jumpPosX;
                        this.lastPower = this.velX;
                        this.lastWind = this.velY;
                        // Velocities accumulate; positions advance by velocity/scaleDivisor.
                        // Positive y is downward, matching surfaceHeights.
                        this.velX = this.lastPower + this.dragStep * this.speedRate;
                        this.velY = 1000000 * this.mass / this.scaleDivisor / this.airDrag * 10L + this.lastWind + this.liftStep * this.speedRate;
                        this.xStep = this.velX / this.scaleDivisor;
                        this.yStep = this.velY / this.scaleDivisor;
                        this.posX = this.prevX + this.xStep;
                        this.posY = this.prevY + this.yStep;
                        this.jumpPosX = (int)this.posX / 1000000;
                        this.jumpPosY = (int)this.posY / 1000000;
                        // Flying past the last usable column ends the jump there.
                        if (this.jumpPosX > this.surfaceLength - 5) {
                            this.endJump();
                            this.jumpPosX = this.surfaceLength - 5;
                            return;
                        }

                        if (this.jumpPosX + this.xOffset < 0) {
                            this.phase = 0;
                            this.jumpPosX = 0;
                            System.out.println("< 0 !!!");
                            return;
                        }

                        // Touchdown counts only after the take-off frames (jumpPhase 6 and up) or
                        // when the jumper left the surface without taking off (jumpState 6). The
                        // jumper is snapped onto the surface.
                        if (this.jumpPosY >= this.surfaceHeights[this.jumpPosX] && (this.jumpPhase < 0 || this.jumpPhase >= 6 || this.jumpState == 6)) {
                            // Landing at or before kX becomes the short-landing state 5, cancels
                            // any fall crash and scores 0 points.
                            if (this.jumpPosX <= this.kX) {
                                this.jumpState = 5;
                                this.crashState = 0;
                            }

                            if (this.jumpState != 5) {
                                this.setCameraTarget(3);
                            }

                            this.jumpPosY = this.surfaceHeights[this.jumpPosX];
                            this.posY = this.jumpPosY * 1000000;
                            this.flying = false;
                            // A scoring landing past kX gets distance points from chooseStyle and
                            // a puff at that column. Rolling off without a take-off (jumpState 6)
                            // scores 0.
                            if (this.jumpPosX > this.kX && this.jumpState != 6) {
                                this.chooseStyle();
                            } else {
                                this.points = 0;
                            }

                            FoofaMidlet.vibrate();
                            if (this.jumpPosX > this.kX) {
                                this.lastLandingX = this.jumpPosX;
                                this.landingTimer = 0;
                            }
                        }
                    } else {
                        // On the ground, a landing animation that returns 1 holds the jumper in
                        // place, and only the marker logic runs this tick.
                        if (this.updateLanding() == 1) {
                            this.updateAirborne();
                            return;
                        }

                        this.prevSpeed = this.speed;
                        this.prevX = this.posX;
                        this.prevY = this.posY;
                        this.slopeIndex = this.jumpPosX;
                        this.lastPower = this.velX;
                        this.lastWind = this.velY;
                        // Ground physics along the slope: force = mass × sin ∓ (windFactor +
                        // pressure) × cos, with friction opposing motion. At 30°, mass 5,
                        // windFactor 1 and scale 5: force 2,500,000 − 866,025 = 1,633,975 and
                        // speed gains 326,795. That gives speedSum 65,359, an x step of 65 × 866 =
                        // 56,290 and a y step of 65 × 500 = 32,500.
                        long sine = sineTable[this.slopeTypes[this.slopeIndex]];
                        long cosine = sineTable[90 - this.slopeTypes[this.slopeIndex]];
                        long force;
                        if (this.lastPower > 0L) {
                            force = this.mass * sine - (this.windFactor + this.pressure) * cosine;
                        } else {
                            force = this.mass * sine + (this.windFactor + this.pressure) * cosine;
                        }

                        this.speed = force / this.scale + this.prevSpeed;
                        this.speedSum = this.speed / this.scale;
                        this.xStep = this.speedSum / 1000L * (cosine / 1000L);
                        this.yStep = this.speedSum / 1000L * (sine / 1000L);
                        this.posX = this.prevX + this.xStep;
                        this.posY = this.prevY + this.yStep;
                        this.jumpPosX = (int)this.posX / 1000000;
                        this.jumpPosY = (int)this.posY / 1000000;
                        // Velocities are stored scaled back by scale, so when the jumper leaves
                        // the ground the flight branch, which divides by scaleDivisor, continues
                        // at this step if the two parameters are equal.
                        this.velX = this.xStep * this.scale;
                        this.velY = this.yStep * this.scale;
                        if (this.jumpPosX >= this.surfaceLength) {
                            this.endJump();
                            this.jumpPosX = this.surfaceLength - 5;
                            this.jumpPosY = this.surfaceHeights[this.jumpPosX];
                            return;
                        }

                        // Out-of-range positions stop the simulation instead of indexing outside
                        // the surface arrays.
                        if (this.jumpPosX < 0) {
                            this.phase = 0;
                            this.jumpPosX = 100;
                            return;
                        }

                        if (this.jumpPosY < -100) {
                            this.phase = 0;
                            this.jumpPosY = 0;
                            return;
                        }

                        // If the surface falls more than 5 px below the jumper before take-off or
                        // after a short landing, the jumper goes airborne with jumpState 6.
                        // Otherwise the jumper follows the surface exactly.
                        if (this.surfaceHeights[this.jumpPosX] - this.jumpPosY > 5 && (this.jumpState < 0 || this.jumpState == 5)) {
                            if (this.jumpState < 0) {
                                this.setCameraTarget(2);
                            }

                            this.flying = true;
                            this.jumpState = 6;
                        } else {
                            this.jumpPosY = this.surfaceHeights[this.jumpPosX];
                            this.posY = this.jumpPosY * 1000000;
                        }

                        // Braking to a stop on the ground also ends the jump.
                        if (this.speed <= 0L) {
                            this.endJump();
                        }
                    }

                    // Markers are only considered once the jumper is more than 20 columns past kX.
                    if (this.jumpPosX > this.kX + 20) {
                        this.updateAirborne();
                    }

                    this.updateSprite();
                }

                return;
            } catch (Exception e) {
                return;
            }
        }

        // Outside the jump screen the camera keeps easing once a result has been given.
        if (this.jumpState > 0) {
            this.moveCamera();
        }

        ++this.animTimer;
        if (this.animTimer > 1000) {
            this.animTimer = 0;
        }
    }

    /**
     * Distance points are two per column past kX, plus a random −1, 0 or +1 (30%, 40%, 30%),
     * except on whole values. 47 columns gives 94, which can become 95 (9.5 shown); 45 columns
     * gives exactly 90.
     */
    private void chooseStyle() {
        if (this.jumpPosX <= this.kX) {
            this.points = 0;
        } else {
            int roll;
            int bonus = (roll = Math.abs(this.random.nextInt() % 100)) < 30 ? 1 : (roll < 70 ? 0 : -1);
            if (2 * (this.jumpPosX - this.kX) % 10 == 0) {
                bonus = 0;
            }

            this.points = 2 * (this.jumpPosX - this.kX) + bonus;
        }
    }

    /**
     * Marker logic during flight. With no marker, it rolls for one only on every tenth call and
     * only for the first hillSize/200 × 10 calls, so a hillSize of 1200 allows six rolls. Once a
     * marker exists it runs every call to move it, detect contact and animate it.
     */
    private void updateAirborne() {
        int limit = this.hillSize / 200;
        if (this.crashIndex < 0) {
            if (++this.stepCounter % 10 != 0) {
                return;
            }

            if (this.stepCounter > limit * 10) {
                return;
            }
        }

        // A new marker is placed 80 columns past the predicted position ten ticks ahead; type 2
        // sits 15 px higher.
        if (this.shouldGust()) {
            this.predictLanding();
            this.crashIndex = Math.abs(this.random.nextInt()) % 3;
            this.markX = this.landingX + 80;
            this.markY = this.landingY + (this.crashIndex == 2 ? -15 : 0);
        } else if (this.crashIndex >= 0) {
            // A marker that has scrolled more than 20 px past the left screen edge is removed.
            if (this.markX < this.jumpPosX - 240 + this.cameraX - 20) {
                this.crashIndex = -1;
            } else {
                this.moveMark();
            }

            // Contact during jumpState 0 vibrates, records the hit point, sets jumpState 4 (lower
            // judge base) and halves horizontal speed.
            if (this.isOverKPoint() && !this.hitBump) {
                FoofaMidlet.vibrate();
                this.hitBump = true;
                this.crashX = this.jumpPosX;
                this.crashY = this.jumpPosY;
                this.jumpState = 4;
                this.velX /= 2L;
            }

            // A type-0 marker follows the jumper for seven ticks after contact, then drifts away.
            if (this.crashIndex == 0 && this.hitBump) {
                if (this.bannerCounter <= 6) {
                    this.markX = this.jumpPosX;
                    this.markY = this.jumpPosY;
                    ++this.bannerCounter;
                } else {
                    this.bannerCounter = 10;
                    this.moveMark();
                }
            } else if (this.hitBump) {
                ++this.bannerCounter;
            }
        }

        if (this.crashIndex >= 0) {
            this.setAnimFrame();
        }

    }

    // Simulates ten flight steps ahead to place the obstacle on the predicted path.
    private void predictLanding() {
        // Drag is computed once from the current tilt and slope, and liftStep keeps its last
        // value; both stay fixed over the ten simulated steps, which use the same formulas as the
        // flight branch of updateScreen.
        this.dragStep = -Math.abs(Math.abs(this.slopeAngle) * sineTable[this.slopeTypes[this.slopeIndex]]) / 1000;
        long simPosX = this.posX;
        long simPosY = this.posY;
        int simX = this.jumpPosX;
        int simY = this.jumpPosY;
        long simVelX = this.velX;
        long simVelY = this.velY;

        for(int i = 0; i < 10; ++i) {
            long oldPosX = simPosX;
            long oldPosY = simPosY;
            long oldVelX = simVelX;
            long oldVelY = simVelY;
            simVelX = oldVelX + this.dragStep * this.speedRate;
            simVelY = 1000000 * this.mass / this.scaleDivisor / this.airDrag * 10L + oldVelY + this.liftStep * this.speedRate;
            long stepX = simVelX / this.scaleDivisor;
            long stepY = simVelY / this.scaleDivisor;
            simPosX = oldPosX + stepX;
            simPosY = oldPosY + stepY;
            simX = (int)simPosX / 1000000;
            simY = (int)simPosY / 1000000;
        }

        this.landingX = simX;
        this.landingY = simY;
    }

    /**
     * The marker moves 8 columns left per call, so on screen it moves toward the jumper.
     */
    private void moveMark() {
        this.markX -= 8;
    }

    /**
     * Picks the indicator frame: type 0 alternates frames 0 and 1 by hit-counter parity, type 1
     * uses frame 2 and type 2 frame 3.
     */
    private void setAnimFrame() {
        if (this.crashIndex == 0) {
            if (this.bannerCounter % 2 == 0) {
                this.judgeIndex = 0;
            } else {
                this.judgeIndex = 1;
            }
        } else if (this.crashIndex == 1) {
            this.judgeIndex = 2;
        } else if (this.crashIndex == 2) {
            this.judgeIndex = 3;
        }

    }

    /**
     * Contact counts only in jumpState 0, within 9 px on both axes. Type 2's 15 px lift is added
     * back so the test uses the predicted point.
     */
    private boolean isOverKPoint() {
        if (this.jumpState != 0) {
            return false;
        } else {
            int targetX = this.markX;
            int targetY = this.markY;
            if (this.crashIndex == 2) {
                targetY += 15;
            }

            int x = this.jumpPosX;
            int y = this.jumpPosY;
            return targetX > x - 10 && targetX < x + 10 && targetY > y - 10 && targetY < y + 10;
        }
    }

    /**
     * A marker can appear only in calm wind, with none present, more than 50 px above the surface,
     * with an 8% chance per roll.
     */
    private boolean shouldGust() {
        int roll;
        return this.windState == 1 && this.crashIndex < 0 && this.surfaceHeights[this.jumpPosX] - this.jumpPosY > 50 && Math.abs(roll = Math.abs(this.random.nextInt()) % 100) < 8;
    }

    /**
     * Returns 0 for fall crashes so physics continue. For blow-away crashes it moves the jumper 9
     * px sideways and 13 px up per tick and ends the jump once the jumper leaves the −30..240
     * screen band. Returning 1 skips the rest of the frame.
     */
    private int updateCrash() {
        int direction = 0;
        if (this.crashState < 0) {
            return 0;
        } else {
            ++this.stateCounter;
            if (this.crashState == 4) {
                direction = -1;
            }

            if (this.crashState == 5) {
                direction = 1;
            }

            this.xOffset += 9 * direction;
            this.yOffset -= 13;
            if (this.cameraX + this.xOffset < -30 || this.cameraX + this.xOffset > 240) {
                this.endJump();
            }

            this.updateSprite();
            return 1;
        }
    }

    /**
     * Runs the landing sequence for the current jumpState and returns 1 when movement must stop
     * this tick. States 0 and 4 raise dust and end after 29 ticks. States 1 and 6 end after 20
     * ticks. State 2 bounces. State 3 slides with braking. State 5 waits to roll past kX.
     */
    private int updateLanding() {
        if (this.jumpState == 5) {
            ++this.stateTimer;
            // In state 5 the timer cycles 0, 1, 2 for the sprite, and rolling past kX turns it
            // into state 6, which ends after 20 ticks.
            if (this.stateTimer == 3) {
                this.stateTimer = 0;
            }

            if (this.jumpPosX > this.kX) {
                this.jumpState = 6;
            }
        } else if (this.jumpState != 0 && this.jumpState != 4) {
            if (this.jumpState == 1 || this.jumpState == 6) {
                ++this.stateTimer;
                if (this.stateTimer >= 20) {
                    this.endJump();
                }

                this.updateSprite();
                return 1;
            }

            // Bounce landing: yOffset follows the timer through two hops with touchdowns at ticks
            // 7 and 11, each with a puff and vibration. The sequence ends at 15.
            if (this.jumpState == 2) {
                if (this.stateTimer < 2) {
                    this.yOffset = 0;
                } else if (this.stateTimer < 3) {
                    this.yOffset = -6;
                } else if (this.stateTimer < 4) {
                    this.yOffset = -12;
                } else if (this.stateTimer < 5) {
                    this.yOffset = -18;
                } else if (this.stateTimer < 6) {
                    this.yOffset = -12;
                } else if (this.stateTimer < 7) {
                    this.yOffset = -6;
                } else if (this.stateTimer < 8) {
                    this.yOffset = 0;
                    this.lastLandingX = this.jumpPosX;
                    this.landingTimer = 0;
                    FoofaMidlet.vibrate();
                } else if (this.stateTimer < 9) {
                    this.yOffset = -7;
                } else if (this.stateTimer < 10) {
                    this.yOffset = -15;
                } else if (this.stateTimer < 11) {
                    this.yOffset = -7;
                } else if (this.stateTimer < 12) {
                    this.yOffset = 0;
                    this.lastLandingX = this.jumpPosX;
                    this.landingTimer = 0;
                    FoofaMidlet.vibrate();
                } else if (this.stateTimer < 14) {
                    this.yOffset = -7;
                }

                // A timer of 0 jumps to 2 and then increments to 3, so the first frame is flat and
                // the second is already at −12.
                if (this.stateTimer == 0) {
                    this.stateTimer = 2;
                }

                ++this.stateTimer;
                if (this.stateTimer >= 15) {
                    this.endJump();
                }
            } else if (this.jumpState == 3) {
                // Sliding landing: dust particles count up from their staggered negative start,
                // are placed near the jumper at −1, and loop while the ground is sloped.
                for(int i = 0; i < 5; ++i) {
                    if (this.dustFrame[i] == -1) {
                        this.dustX[i] = this.jumpPosX + Math.abs(this.random.nextInt() % 20);
                        this.dustY[i] = this.jumpPosY + Math.abs(this.random.nextInt() % 20);
                    } else if (this.dustFrame[i] >= 3 && this.slopeTypes[this.jumpPosX] != 0) {
                        this.dustFrame[i] = -2;
                    } else if (this.dustFrame[i] >= 3) {
                        this.dustFrame[i] = 3;
                    }

                    ++this.dustFrame[i];
                }

                ++this.stateTimer;
                // Braking pressure applies only on flat columns (angle 0): 120 above 160 px of
                // velX, otherwise 50, and none on slopes.
                if (this.slopeTypes[this.jumpPosX] == 0) {
                    if (this.velX / 1000000L > 160L) {
                        this.pressure = 120;
                    } else {
                        this.pressure = 50;
                    }
                } else {
                    this.pressure = 0;
                }
            }
        } else {
            // Landing in state 0 or 4: five dust particles restart at ticks that are multiples of
            // 7, 9, 11, 13 and 15 during the first 20 ticks. After tick 20 the jumper stops, and
            // at 29 the jump ends.
            ++this.animTimer;
            ++this.stateTimer;
            if (this.stateTimer < 20) {
                for(int i = 0; i < 5; ++i) {
                    if (this.stateTimer % (7 + 2 * i) == 0) {
                        this.dustX[i] = this.jumpPosX - 20 + Math.abs(this.random.nextInt() % 40);
                        this.dustY[i] = this.jumpPosY - 20 + Math.abs(this.random.nextInt() % 40);
                        this.dustFrame[i] = 0;
                    }
                }
            }

            if (this.stateTimer >= 29) {
                this.endJump();
            }

            if (this.stateTimer > 20) {
                this.updateSprite();
                return 1;
            }
        }

        return 0;
    }

    /**
     * Chooses spritePhase, spriteSet and spriteFlip from the jump state. It covers shadow size by
     * height, crash tumbling, the run and landing frames, the take-off sequence and tilt-based
     * flight frames. Several branches return early with spriteFlip negative, which hides the
     * overlay.
     */
    private void updateSprite() {
        if (this.jumpPosX + this.xOffset < 0) {
            return;
        }

        if (!this.flying && this.crashState == 0) {
            if (!this.flying && this.jumpState == 2) {
                spriteSet = 2;
            }
        } else if (this.surfaceHeights[this.jumpPosX + this.xOffset] - (this.jumpPosY + this.yOffset) < 40) {
            spriteSet = 2;
        } else if (this.surfaceHeights[this.jumpPosX + this.xOffset] - (this.jumpPosY + this.yOffset) < 70) {
            spriteSet = 1;
        } else {
            spriteSet = 0;
        }

        // A crash tumbles through frames 8–15, forward for odd crash values and backward for even
        // ones. After 6 ticks it settles on frames 19/20 alternating.
        if (this.flying && this.crashState != 0) {
            if (this.crashState % 2 != 0) {
                ++spritePhase;
                if (spritePhase == 16) {
                    spritePhase = 8;
                }
            } else if (this.crashState % 2 == 0) {
                --spritePhase;
                if (spritePhase == 7) {
                    spritePhase = 15;
                }
            }

            if (this.stateCounter > 6) {
                spritePhase = this.stateCounter % 2 + 19;
                spriteFlip = -Math.abs(spriteFlip);
                return;
            }
        } else if (!this.flying) {
            // On the run the frames cycle 8–15, but once stateCounter passes 14 they alternate
            // 19/20.
            if (this.jumpState == -1) {
                ++spritePhase;
                if (spritePhase == 16) {
                    spritePhase = 8;
                }

                if (this.stateCounter > 14) {
                    spritePhase = this.stateCounter % 2 + 19;
                    spriteFlip = -Math.abs(spriteFlip);
                    return;
                }
            } else if (this.jumpState != 0 && this.jumpState != 5 && this.jumpState != 4) {
                // Landing states 1 and 6 alternate frames 16 and 17, changing every three ticks.
                if (this.jumpState == 1 || this.jumpState == 6) {
                    spriteFlip = -Math.abs(spriteFlip);
                    spritePhase = 16 + this.stateTimer / 3 % 2;
                    return;
                }

                // The bounce landing steps through frames 5, 7, 5, 11, 5, 14 in step with
                // updateLanding's timer, then rests on 18.
                if (this.jumpState == 2) {
                    spriteFlip = -Math.abs(spriteFlip);
                    if (this.stateTimer < 3) {
                        spritePhase = 5;
                    } else if (this.stateTimer < 8) {
                        spritePhase = 7;
                    } else if (this.stateTimer < 9) {
                        spritePhase = 5;
                    } else if (this.stateTimer < 12) {
                        spritePhase = 11;
                    } else if (this.stateTimer < 13) {
                        spritePhase = 5;
                    } else if (this.stateTimer < 15) {
                        spritePhase = 14;
                    }

                    if (this.stateTimer >= 15) {
                        spritePhase = 18;
                        this.yOffset = 0;
                    }

                    return;
                }

                // The sliding landing picks a frame by slope: steeper ground gives a lower index,
                // from 4 below 10° down to 0 at 40° and above.
                if (this.slopeTypes[this.jumpPosX] < 10) {
                    spritePhase = 4;
                } else if (this.slopeTypes[this.jumpPosX] < 20) {
                    spritePhase = 3;
                } else if (this.slopeTypes[this.jumpPosX] < 30) {
                    spritePhase = 2;
                } else if (this.slopeTypes[this.jumpPosX] < 40) {
                    spritePhase = 1;
                } else {
                    spritePhase = 0;
                }
            } else {
                // Landings in states 0, 4 and 5 cycle briefly, then alternate 19/20, then rest on
                // 18 after tick 20.
                ++spritePhase;
                if (spritePhase >= 16) {
                    spritePhase = 8;
                }

                if (this.stateTimer > 3) {
                    spritePhase = this.stateTimer % 2 + 19;
                    spriteFlip = -Math.abs(spriteFlip);
                    if (this.stateTimer > 20) {
                        spritePhase = 18;
                    }

                    return;
                }
            }
        } else if (this.jumpPhase > 0 && this.jumpPhase < 6) {
            // Take-off frames: step 1 uses 5, steps 2–3 use 21 with the overlay hidden, and steps
            // 4 and 5 use 6 and 7. Each call advances jumpPhase until it reaches 6, which allows
            // landing detection.
            if (this.jumpPhase == 1) {
                spritePhase = 5;
            } else {
                if (this.jumpPhase < 4) {
                    spritePhase = 21;
                    spriteFlip = -Math.abs(spriteFlip);
                    ++this.jumpPhase;
                    return;
                }

                if (this.jumpPhase == 4) {
                    spritePhase = 6;
                } else if (this.jumpPhase == 5) {
                    spritePhase = 7;
                }
            }

            ++this.jumpPhase;
        } else if (this.flying && this.hitBump) {
            ++spritePhase;
            if (spritePhase == 16) {
                spritePhase = 8;
            }
        } else if (this.jumpState == 6) {
            spritePhase = 12;
        } else if (this.slopeAngle > -22 && this.slopeAngle < 22) {
            spritePhase = 8;
        } else if (this.slopeAngle <= 156 && this.slopeAngle >= -156) {
            if (this.slopeAngle > 0) {
                if (this.slopeAngle < 67) {
                    spritePhase = 9;
                } else if (this.slopeAngle < 112) {
                    spritePhase = 10;
                } else if (this.slopeAngle < 157) {
                    spritePhase = 11;
                }
            } else if (this.slopeAngle < 0) {
                if (this.slopeAngle > -67) {
                    spritePhase = 15;
                } else if (this.slopeAngle > -112) {
                    spritePhase = 14;
                } else if (this.slopeAngle > -157) {
                    spritePhase = 13;
                }
            }
        } else {
            spritePhase = 12;
        }

        // Flips the sign each call, with magnitude spritePhase + 1, so the overlay frame
        // spritePhase shows every other update.
        int direction = spriteFlip > 0 ? -1 : 1;
        spriteFlip = (spritePhase + 1) * direction;
    }

    /**
     * Draws the jump screen. Columns map to the screen as column − jumpPosX + cameraX, and heights
     * as y − jumpPosY + cameraY, so the view follows the jumper. Repeating hill pieces are placed
     * by scanning the visible columns with per-piece counters that step by each piece's spacing.
     */
    private void drawHill(Graphics graphics) {
        // Leftmost visible column with an 83-column margin. The counters below start at the next
        // multiple of their spacing after it. For column 37: the rail at 40, ground tiles at 48,
        // and pillars at −30 + (67/32 + 1) × 32 = 66.
        int firstColumn = this.jumpPosX - this.cameraX - 83;
        int railX = 0;
        if (firstColumn > 0) {
            railX = 0 + ((firstColumn - 0) / 5 + 1) * 5;
        }

        int railY = this.surfaceHeights[0];
        int groundX = 0;
        if (firstColumn > 0) {
            groundX = 0 + ((firstColumn - 0) / 16 + 1) * 16;
        }

        int groundY = this.surfaceHeights[0];
        int pillarX = -30;
        if (firstColumn > -30) {
            pillarX = -30 + ((firstColumn - -30) / 32 + 1) * 32;
        }

        int poleX = this.kX;
        if (firstColumn > poleX) {
            poleX += ((firstColumn - poleX) / 48 + 1) * 48;
        }

        // Scanning stops at the right screen edge plus 31 columns, or 20 columns before the
        // surface ends.
        int lastColumn = this.jumpPosX + 240 - this.cameraX + 31 < this.surfaceLength - 20 ? this.jumpPosX + 240 - this.cameraX + 31 : this.surfaceLength - 20;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(156, 231, 255);
        graphics.fillRect(0, 0, 240, 104);
        graphics.setColor(93, 181, 209);
        graphics.fillRect(0, 104, 240, 216);
        graphics.drawImage(this.skyFrames[1], 130, 25, 20);
        graphics.drawImage(this.skyFrames[0], 120, 45, 20);
        graphics.drawImage(this.skyFrames[0], 10, 30, 20);
        graphics.drawImage(this.skyFrames[0], 85, 23, 20);
        graphics.drawImage(this.skyFrames[0], 175, 20, 20);
        graphics.drawImage(this.skyFrames[2], -25, 84, 20);
        graphics.drawImage(this.skyFrames[2], 69, 84, 20);
        graphics.drawImage(this.skyFrames[2], 163, 84, 20);
        graphics.drawImage(this.skyFrames[2], 219, 84, 20);
        // Fixed backdrop and the pieces anchored at kX and at the start of the hill, drawn before
        // the column scan so the scan draws over them.
        graphics.drawImage(this.kPointSprite, -this.jumpPosX + this.kX + this.cameraX - 30, -this.jumpPosY + this.cameraY + this.surfaceHeights[this.kX] - 110, 0);
        if (this.jumpPosX < this.kX + 240) {
            graphics.setColor(255, 255, 129);
            graphics.fillRect(-this.jumpPosX + this.kX + this.cameraX + 30 - 60, -this.jumpPosY + this.surfaceHeights[this.kX] + this.cameraY - 30 - this.judgeOffsetTop[10] + 15, 60, 50);
            graphics.drawImage(this.judgeSpritesTop[10], -this.jumpPosX + this.kX + this.cameraX + 30 - 16, -this.jumpPosY + this.cameraY + this.surfaceHeights[this.kX] - 30 - this.judgeOffsetTop[10], 0);
            graphics.drawImage(this.judgeSpritesTop[10], -this.jumpPosX + this.kX + this.cameraX + 30 - 32, -this.jumpPosY + this.cameraY + this.surfaceHeights[this.kX] - 30 - this.judgeOffsetTop[10], 0);
            graphics.drawImage(this.judgeSpritesTop[10], -this.jumpPosX + this.kX + this.cameraX + 30 - 48, -this.jumpPosY + this.cameraY + this.surfaceHeights[this.kX] - 30 - this.judgeOffsetTop[10], 0);
            graphics.drawImage(this.judgeSpritesTop[10], -this.jumpPosX + this.kX + this.cameraX + 30 - 64, -this.jumpPosY + this.cameraY + this.surfaceHeights[this.kX] - 30 - this.judgeOffsetTop[10], 0);
        }

        if (this.jumpPosX < 240) {
            graphics.fillRect(-this.jumpPosX + this.cameraX + 30 - 176, -this.jumpPosY + this.cameraY + this.surfaceHeights[this.kX] - 30 - this.judgeOffsetTop[10], 150, 80);
            graphics.setColor(0, 181, 0);
            graphics.fillRect(-this.jumpPosX + this.cameraX + 30 - 176, -this.jumpPosY + this.cameraY + this.surfaceHeights[this.kX] + 30 - this.judgeOffsetBottom[10] + 20, 150, 40);
            graphics.drawImage(this.judgeSpritesTop[10], -this.jumpPosX + this.cameraX + 30 - 64, -this.jumpPosY + this.cameraY + this.surfaceHeights[this.kX] - 30 - this.judgeOffsetTop[10], 0);
            graphics.drawImage(this.judgeSpritesTop[10], -this.jumpPosX + this.cameraX + 30 - 80, -this.jumpPosY + this.cameraY + this.surfaceHeights[this.kX] - 30 - this.judgeOffsetTop[10], 0);
            graphics.drawImage(this.judgeSpritesTop[10], -this.jumpPosX + this.cameraX + 30 - 96, -this.jumpPosY + this.cameraY + this.surfaceHeights[this.kX] - 30 - this.judgeOffsetTop[10], 0);
            graphics.drawImage(this.judgeSpritesTop[10], -this.jumpPosX + this.cameraX + 30 - 112, -this.jumpPosY + this.cameraY + this.surfaceHeights[this.kX] - 30 - this.judgeOffsetTop[10], 0);
            graphics.drawImage(this.judgeSpritesTop[10], -this.jumpPosX + this.cameraX + 30 - 128, -this.jumpPosY + this.cameraY + this.surfaceHeights[this.kX] - 30 - this.judgeOffsetTop[10], 0);
            graphics.drawImage(this.judgeSpritesTop[10], -this.jumpPosX + this.cameraX + 30 - 144, -this.jumpPosY + this.cameraY + this.surfaceHeights[this.kX] - 30 - this.judgeOffsetTop[10], 0);
            graphics.drawImage(this.judgeSpritesTop[10], -this.jumpPosX + this.cameraX + 30 - 160, -this.jumpPosY + this.cameraY + this.surfaceHeights[this.kX] - 30 - this.judgeOffsetTop[10], 0);
            graphics.drawImage(this.judgeSpritesTop[10], -this.jumpPosX + this.cameraX + 30 - 176, -this.jumpPosY + this.cameraY + this.surfaceHeights[this.kX] - 30 - this.judgeOffsetTop[10], 0);
            graphics.drawImage(this.judgeSpritesBottom[10], -this.jumpPosX + this.cameraX + 30 - 64, -this.jumpPosY + this.cameraY + this.surfaceHeights[this.kX] + 30 - this.judgeOffsetBottom[10], 0);
            graphics.drawImage(this.judgeSpritesBottom[10], -this.jumpPosX + this.cameraX + 30 - 80, -this.jumpPosY + this.cameraY + this.surfaceHeights[this.kX] + 30 - this.judgeOffsetBottom[10], 0);
            graphics.drawImage(this.judgeSpritesBottom[10], -this.jumpPosX + this.cameraX + 30 - 96, -this.jumpPosY + this.cameraY + this.surfaceHeights[this.kX] + 30 - this.judgeOffsetBottom[10], 0);
            graphics.drawImage(this.judgeSpritesBottom[10], -this.jumpPosX + this.cameraX + 30 - 112, -this.jumpPosY + this.cameraY + this.surfaceHeights[this.kX] + 30 - this.judgeOffsetBottom[10], 0);
            graphics.drawImage(this.judgeSpritesBottom[10], -this.jumpPosX + this.cameraX + 30 - 128, -this.jumpPosY + this.cameraY + this.surfaceHeights[this.kX] + 30 - this.judgeOffsetBottom[10], 0);
            graphics.drawImage(this.kPointSprite, -this.jumpPosX + this.cameraX + 30 - 100, -this.jumpPosY + this.cameraY + this.surfaceHeights[this.kX] - 30 - this.judgeOffsetTop[10], 36);
            graphics.drawImage(this.kPointSprite, -this.jumpPosX + this.cameraX + 30 - 150, -this.jumpPosY + this.cameraY + this.surfaceHeights[this.kX] - 30 - this.judgeOffsetTop[10], 36);
            graphics.drawImage(this.kPointSprite, -this.jumpPosX + this.cameraX + 30 - 200, -this.jumpPosY + this.cameraY + this.surfaceHeights[this.kX] - 30 - this.judgeOffsetTop[10], 36);
        }

        // Past kX, the rail and ground tiles restart on a 16-column grid counted from kX, starting
        // at that column's height.
        if (firstColumn >= this.kX) {
            railX = this.kX + ((firstColumn - this.kX) / 16 + 1) * 16;
            railY = this.surfaceHeights[railX];
            groundX = railX;
            groundY = this.surfaceHeights[railX];
        }

        for(int column = firstColumn; column < lastColumn; ++column) {
            // Reaching kX resets the tile counters to its column and height.
            if (column == this.kX) {
                railX = column;
                railY = this.surfaceHeights[column];
                groundX = column;
                groundY = this.surfaceHeights[column];
            }

            if (column < this.kX - 12) {
                if (column == 0) {
                    graphics.drawImage(this.hillSprites[2], -this.jumpPosX + this.cameraX - 59, -this.jumpPosY + this.cameraY - 11 + this.surfaceHeights[0], 20);
                    graphics.drawImage(this.hillSprites[2], -this.jumpPosX + this.cameraX - 41, -this.jumpPosY + this.cameraY - 11 + this.surfaceHeights[0], 20);
                }

                // Before kX, support pillars are drawn every 32 columns, tiled upward from below
                // the screen to the hill line.
                if (column == pillarX && pillarX < this.kX - 32) {
                    int pillarY;
                    // Step up until the pillar segment starts above the bottom of the screen.
                    for(pillarY = 0; this.surfaceHeights[this.kX] + pillarY > this.surfaceHeights[column + 30] + 320; pillarY -= 32) {
                    }

                    // The loop above ends one step past the last position that still satisfied its
                    // test; this moves back down one tile to it.
                    pillarY += 32;

                    for(; this.surfaceHeights[this.kX] + pillarY - 20 > this.surfaceHeights[column + 30] - 18; pillarY -= 32) {
                        graphics.drawImage(this.hillSprites[7], 6 - this.jumpPosX + this.cameraX + pillarX, -this.jumpPosY + this.cameraY + this.surfaceHeights[this.kX] + pillarY + 12, 36);
                    }

                    for(int tile = 0; tile < 2; ++tile) {
                        graphics.drawImage(this.hillSprites[9], 6 - this.jumpPosX + this.cameraX + pillarX + tile * 16, -this.jumpPosY + this.cameraY + this.surfaceHeights[this.kX] - 14, 20);
                        graphics.setColor(0, 181, 0);
                        graphics.fillRect(6 - this.jumpPosX + this.cameraX + pillarX + tile * 16, -this.jumpPosY + this.cameraY + this.surfaceHeights[this.kX] + 30 - this.judgeOffsetBottom[10] + 25, 16, 160);
                        graphics.setColor(255, 255, 129);
                        graphics.fillRect(6 - this.jumpPosX + this.cameraX + pillarX + tile * 16, -this.jumpPosY + this.cameraY + this.surfaceHeights[this.kX] + 10, 16, 6);
                        graphics.drawImage(this.judgeSpritesBottom[10], 6 - this.jumpPosX + this.cameraX + pillarX + tile * 16, -this.jumpPosY + this.cameraY + this.surfaceHeights[this.kX] + 30 - this.judgeOffsetBottom[10], 0);
                    }

                    pillarX += 32;
                }

                // Before kX a thin rail piece is drawn every 5 columns along the surface.
                if (column == railX) {
                    graphics.drawImage(this.hillSprites[0], -this.jumpPosX + railX - 24 + this.cameraX, -this.jumpPosY + this.surfaceHeights[column] - 12 + this.cameraY, 20);
                    railX += 5;
                }
            } else if (column >= this.kX) {
                // Past kX, posts appear every 48 columns and top and bottom tiles every 16. Each
                // tile is chosen by judgeStars for its slope and raises the running rail and
                // ground heights by that tile's step, so the tiles follow the hill.
                if (column == poleX) {
                    int stars = this.judgeStars(column);
                    graphics.drawImage(this.kPointSprite, 10 - this.jumpPosX + 30 + this.cameraX + poleX, -this.jumpPosY + railY - 30 - this.judgeOffsetTop[stars] + this.cameraY + 5 + this.slopeTypes[column], 36);
                    poleX += 48;
                }

                if (column == railX) {
                    int stars = this.judgeStars(column);
                    graphics.setColor(255, 255, 129);
                    graphics.fillRect(-this.jumpPosX + railX + 30 + this.cameraX, -this.jumpPosY + railY - 30 - this.judgeOffsetTop[stars] + this.judgeStepTop[stars] + this.cameraY + 5, 16, 70 + this.slopeTypes[column]);
                    graphics.drawImage(this.judgeSpritesTop[stars], -this.jumpPosX + railX + 30 + this.cameraX, -this.jumpPosY + railY - 30 - this.judgeOffsetTop[stars] + this.cameraY, 0);
                    railX += 16;
                    railY += this.judgeStepTop[stars];
                }

                if (column == groundX) {
                    int stars = this.judgeStars(column);
                    graphics.setColor(0, 181, 0);
                    graphics.fillRect(-this.jumpPosX + groundX + this.cameraX - 30, -this.jumpPosY + groundY + this.cameraY + 30 + this.judgeStepBottom[stars], 16, 320);
                    graphics.drawImage(this.judgeSpritesBottom[stars], -this.jumpPosX + groundX + this.cameraX - 30, -this.jumpPosY + groundY - this.judgeOffsetBottom[stars] + this.cameraY + 30, 0);
                    groundX += 16;
                    groundY += this.judgeStepBottom[stars];
                }
            }
        }

        if (this.jumpPosX < 240) {
            graphics.drawImage(this.hillSprites[1], -this.jumpPosX + this.cameraX - 112, -this.jumpPosY + this.cameraY + 12 + this.surfaceHeights[0], 36);
            graphics.drawImage(this.hillSprites[4], -this.jumpPosX + this.cameraX - 62, -this.jumpPosY + this.cameraY + 8 + this.surfaceHeights[0], 20);

            for(int i = 0; i < 3; ++i) {
                graphics.drawImage(this.hillSprites[6], -this.jumpPosX + this.cameraX - 30, -this.jumpPosY + this.cameraY + 28 + 30 * i + this.surfaceHeights[0], 20);
            }
        }

        // Decorations are drawn only in the visible range plus 60 columns; column mod 5 selects
        // the frame.
        for(int i = 0; i < this.bumpCount; ++i) {
            if (firstColumn < this.bumpX[i] && lastColumn + 60 > this.bumpX[i]) {
                graphics.drawImage(this.bumpFrames[this.bumpX[i] % 5], this.bumpX[i] - 30 - this.jumpPosX + this.cameraX, -this.jumpPosY + this.cameraY + this.surfaceHeights[this.bumpX[i]] + this.bumpY[i], 24);
            }
        }

        // Once control point kIndex is on screen, a structure is drawn there with a column of rail
        // pieces down to kX's height.
        if (lastColumn > this.xPositions[this.kIndex]) {
            graphics.drawImage(this.hillSprites[8], -this.jumpPosX + this.cameraX + this.xPositions[this.kIndex] - 32, -this.jumpPosY + this.cameraY + this.surfaceHeights[this.xPositions[this.kIndex]] - 4, 20);

            for(int offset = 0; this.surfaceHeights[this.xPositions[this.kIndex]] + offset + 14 < this.surfaceHeights[this.kX] - 21; offset += 7) {
                graphics.drawImage(this.hillSprites[0], -this.jumpPosX + this.cameraX + this.xPositions[this.kIndex] - 34, -this.jumpPosY + this.cameraY + this.surfaceHeights[this.xPositions[this.kIndex]] + offset + 16, 20);
            }
        }

        String[] recordParts;
        // The best stored score for this hill, halved, is the record distance in columns past kX,
        // since points are two per column. A record of 94 puts the marker 47 columns past kX.
        int recordHalf = Integer.parseInt((recordParts = TextRenderer.split(FoofaGameCanvas.highScores[this.hillIndex][0][1], ' '))[1]) / 2;
        if (-this.jumpPosX + this.kX + recordHalf + this.cameraX > -30 && -this.jumpPosX + this.kX + recordHalf + this.cameraX < 270 && recordHalf > 0) {
            graphics.drawImage(this.jumperSprite, -this.jumpPosX + this.kX + recordHalf + this.cameraX + 30, -this.jumpPosY + this.cameraY + this.surfaceHeights[this.kX + recordHalf] - 30 - 20, 20);
        }

        // The shadow is drawn on the surface under the jumper in flight past kX and during the
        // bounce's hops.
        if (this.flying && this.jumpPosX + this.xOffset > this.kX) {
            graphics.drawImage(this.landingFrames[spriteSet], this.cameraX + this.xOffset - 5, -this.jumpPosY + this.surfaceHeights[this.jumpPosX + this.xOffset] + this.cameraY, 3);
        } else if (this.jumpState == 2 && this.yOffset < 0) {
            graphics.drawImage(this.landingFrames[spriteSet], this.cameraX + this.xOffset, -this.jumpPosY + this.surfaceHeights[this.jumpPosX + this.xOffset] + this.cameraY, 3);
        }

        if (this.jumperFrames[spritePhase] != null) {
            graphics.drawImage(this.jumperFrames[spritePhase], this.cameraX + this.jumperOffsetX[spritePhase] - this.spriteOffsetX + this.xOffset, this.cameraY + this.jumperOffsetY[spritePhase] - this.spriteOffsetY + this.yOffset - 13, 20);
        }

        if (spriteFlip - 1 > 0 && this.flightFrames[spriteFlip - 1] != null) {
            graphics.drawImage(this.flightFrames[spriteFlip - 1], this.cameraX + this.gustOffsetX[spriteFlip - 1] - this.spriteOffsetX + this.xOffset, this.cameraY + this.gustOffsetY[spriteFlip - 1] - this.spriteOffsetY + this.yOffset - 13, 20);
        }

        if (this.crashIndex >= 0) {
            graphics.drawImage(this.indicatorFrames[this.judgeIndex], this.cameraX - this.jumpPosX + this.markX - this.indicatorFrames[this.judgeIndex].getWidth() / 2, this.cameraY - this.jumpPosY - 13 + this.markY - this.indicatorFrames[this.judgeIndex].getHeight() / 2, 20);
        }

        this.drawJumper(graphics);
        // The wind indicator blinks by windCountdown parity when windy.
        if (this.windState == 1) {
            graphics.drawImage(this.windFrames[0], 208, 0, 20);
        } else if (this.windState == 0) {
            graphics.drawImage(this.windFrames[1 + 2 * (this.windCountdown % 2)], 216, 0, 24);
        } else if (this.windState == 2) {
            graphics.drawImage(this.windFrames[2 + 2 * (this.windCountdown % 2)], 210, 0, 20);
        }

        TextRenderer.drawText(this.playerNames[this.currentPlayer], 120, 0, 0, 0, graphics, 1);
        int distanceX = TextRenderer.measureText("0000", 0, 0);
        // In flight the display shows the live whole distance, 2 × (columns past kX) / 10, so 47
        // columns shows 9. On the ground it shows the scored points in tenths.
        if (this.flying && this.jumpState != 6) {
            if (this.jumpPosX - this.kX < 0) {
                TextRenderer.drawText("", distanceX, 0, 0, 0, graphics, 8);
            } else {
                TextRenderer.drawText("" + 2 * (this.jumpPosX - this.kX) / 10 + "", distanceX, 0, 0, 0, graphics, 8);
            }
        } else {
            TextRenderer.drawText("" + this.points / 10 + "", distanceX, 0, 0, 0, graphics, 8);
        }

        this.drawBottomBar(graphics);
        if (FoofaGameCanvas.hintItem.value == 0 && this.crashState == 0 && !this.hitBump) {
            this.drawLanding(graphics);
        }

    }

    /**
     * Draws the effects around the jumper: the marker-hit burst, landing dust, the landing puff,
     * slide spray, circling images, the take-off puff, snow and gust particles. Several of these
     * advance their frame counters while drawing, so their speed follows the paint rate.
     */
    private void drawJumper(Graphics graphics) {
        if (this.hitBump && this.crashIndex != 0 && this.bannerCounter < 6) {
            int frameIndex = this.bannerCounter % 5;
            graphics.drawImage(this.stepFrames[frameIndex], this.cameraX - this.jumpPosX + this.crashX, this.cameraY - this.jumpPosY + this.crashY, 3);
        }

        // Landing dust for states 0 and 4 starts after tick 6. Particle i joins after 6 + 2i
        // ticks, and each draw advances its frame until 5.
        if (!this.flying && (this.jumpState == 0 || this.jumpState == 4) && this.inRunUp && this.stateTimer > 6 && this.crashState <= 0) {
            for(int i = 0; i < 5; ++i) {
                if (this.stateTimer > 6 + 2 * i) {
                    int frameIndex = this.dustFrame[i]++;
                    if (this.dustFrame[i] < 5) {
                        graphics.drawImage(this.stepFrames[frameIndex], this.cameraX + this.jumperOffsetX[spritePhase] - this.spriteOffsetX - this.jumpPosX + this.dustX[i], this.cameraY + this.jumperOffsetY[spritePhase] - this.spriteOffsetY - 13 - this.jumpPosY + this.dustY[i], 20);
                    }
                }
            }
        }

        // The landing puff plays stepFrames 4 down to 0 once, then switches off.
        if (this.landingTimer >= 0 && this.jumpState != 3 && this.jumpState >= 0) {
            graphics.drawImage(this.stepFrames[4 - this.landingTimer++], this.cameraX - this.jumpPosX + this.lastLandingX, this.cameraY - this.jumpPosY + this.surfaceHeights[this.lastLandingX], 3);
            if (this.landingTimer >= 5) {
                this.landingTimer = -1;
            }
        }

        // The sliding landing draws spray on flat ground, with ski images alternating every tick
        // under the jumper, and dust on slopes.
        if (!this.flying && this.jumpState == 3) {
            if (this.slopeTypes[this.jumpPosX] == 0) {
                for(int i = 0; i < 5; ++i) {
                    if (this.dustFrame[i] < 4 && this.dustFrame[i] > 0) {
                        int frameIndex = 4 - this.dustFrame[i];
                        graphics.drawImage(this.stepFrames[frameIndex], this.cameraX + this.jumperOffsetX[spritePhase] - this.spriteOffsetX - this.jumpPosX + this.dustX[i], this.cameraY + this.jumperOffsetY[spritePhase] - this.spriteOffsetY - 13 - this.jumpPosY + this.dustY[i], 40);
                        ++this.dustFrame[i];
                    }
                }

                int skiOffsetY = this.jumperFrames[spritePhase].getHeight() - this.stepFrames[5].getHeight() + 4;
                if (this.stateTimer % 2 == 0) {
                    graphics.drawImage(this.stepFrames[5], 0 + this.cameraX + this.jumperOffsetX[spritePhase] - this.spriteOffsetX, skiOffsetY + this.cameraY + this.jumperOffsetY[spritePhase] - this.spriteOffsetY - 13, 20);
                } else {
                    graphics.drawImage(this.stepFrames[6], 0 + this.cameraX + this.jumperOffsetX[spritePhase] - this.spriteOffsetX, skiOffsetY + this.cameraY + this.jumperOffsetY[spritePhase] - this.spriteOffsetY - 13, 20);
                }
            } else {
                for(int i = 0; i < 5; ++i) {
                    int frameIndex = 4 - this.dustFrame[i];
                    if (this.dustFrame[i] >= 0 && this.inRunUp) {
                        graphics.drawImage(this.stepFrames[frameIndex], this.cameraX + this.jumperOffsetX[spritePhase] - this.spriteOffsetX - this.jumpPosX + this.dustX[i], this.cameraY + this.jumperOffsetY[spritePhase] - this.spriteOffsetY - 13 - this.jumpPosY + this.dustY[i], 40);
                    }
                }
            }
        } else if (this.crashState <= 0 && spritePhase == 18 && this.jumpState != 2) {
            // Twelve points on a small ring. Four images sit three positions apart and turn as
            // animTimer advances.
            int[] starOffsetX = {8, 7, 4, 0, -4, -7, -8, -7, -4, 0, 4, 7};
            int[] starOffsetY = {0, 2, 4, 5, 4, 2, 0, -3, -4, -5, -4, -3};
            graphics.drawImage(this.stepFrames[8], -3 + starOffsetX[this.animTimer % 12] + this.cameraX + this.jumperOffsetX[spritePhase] - this.spriteOffsetX, starOffsetY[this.animTimer % 12] + this.cameraY + this.jumperOffsetY[spritePhase] - this.spriteOffsetY - 13, 3);
            graphics.drawImage(this.stepFrames[7], -3 + starOffsetX[(this.animTimer + 3) % 12] + this.cameraX + this.jumperOffsetX[spritePhase] - this.spriteOffsetX, starOffsetY[(this.animTimer + 3) % 12] + this.cameraY + this.jumperOffsetY[spritePhase] - this.spriteOffsetY - 13, 3);
            graphics.drawImage(this.stepFrames[8], -3 + starOffsetX[(this.animTimer + 6) % 12] + this.cameraX + this.jumperOffsetX[spritePhase] - this.spriteOffsetX, starOffsetY[(this.animTimer + 6) % 12] + this.cameraY + this.jumperOffsetY[spritePhase] - this.spriteOffsetY - 13, 3);
            graphics.drawImage(this.stepFrames[7], -3 + starOffsetX[(this.animTimer + 9) % 12] + this.cameraX + this.jumperOffsetX[spritePhase] - this.spriteOffsetX, starOffsetY[(this.animTimer + 9) % 12] + this.cameraY + this.jumperOffsetY[spritePhase] - this.spriteOffsetY - 13, 3);
        } else if (this.jumpPhase > 0 && this.jumpPhase < 6) {
            // The take-off puff plays backwards from frame 4 at the saved take-off column during
            // jumpPhase 1–5.
            graphics.drawImage(this.stepFrames[5 - this.jumpPhase], this.cameraX - this.jumpPosX + this.savedX, this.cameraY - this.jumpPosY + this.savedY - 13, 20);
        }

        for(int i = 0; i < 3; ++i) {
            // Snow frames turn one way or the other depending on the wind direction, each flake
            // offset by its index.
            int flake = this.windState == 2 ? (this.windCountdown + i) % 4 : 3 - (this.windCountdown + i) % 4;
            graphics.drawImage(this.stepFrames[10 + flake], this.snowX[i], this.snowY[i], 20);
        }

        if (this.gustTimer > 0) {
            int flake = this.windState == 2 ? this.windCountdown % 4 : 3 - this.windCountdown % 4;

            // Gust particles move downwind 12/15/18 + 0–7 px per drawn frame, and each frame
            // offset wraps within 0..3.
            for(int i = 0; i < 10; ++i) {
                if ((flake += this.gustPartFrame[i]) > 3) {
                    flake -= 4;
                }

                int baseSpeed = this.windStrength == weakWind ? 12 : (this.windStrength == mediumWind ? 15 : 18);
                if (this.windState == 0) {
                    this.gustPartX[i] -= Math.abs(this.random.nextInt()) % 8 + baseSpeed;
                } else if (this.windState == 2) {
                    this.gustPartX[i] += Math.abs(this.random.nextInt()) % 8 + baseSpeed;
                }

                if (this.windState != 1 && (this.gustX + this.gustPartX[i] > -10 || this.gustX + this.gustPartX[i] < 250)) {
                    graphics.drawImage(this.stepFrames[10 + flake], this.gustX + this.gustPartX[i], this.gustY + this.gustPartY[i], 20);
                }
            }

            --this.gustTimer;
        }

    }

    /**
     * Starts a gust off screen on the upwind side (−120 for wind 2, 360 otherwise). Its particles
     * are spread 0–119 px toward the screen and 0–159 px down from y 80.
     */
    private void spawnGust() {
        this.gustX = this.windState == 2 ? -120 : 360;
        this.gustY = 80;

        for(int i = 0; i < 10; ++i) {
            int spreadX = Math.abs(this.random.nextInt()) % 240 / 2;
            this.gustPartX[i] = this.windState == 2 ? spreadX : -spreadX;
            int spreadY = Math.abs(this.random.nextInt()) % 320 / 2;
            this.gustPartY[i] = spreadY;
            this.gustPartFrame[i] = Math.abs(this.random.nextInt()) % 4;
        }

    }

    /**
     * Draws the three judge figures along the bottom. The one chosen by lastJudgeIndex shows its
     * alternate frame this tick; the offset table adds nothing to the positions.
     */
    private void drawBottomBar(Graphics graphics) {
        int[][] judgeOffsets = {{0, 0}, {0, 0}, {0, 0}};
        graphics.drawImage(this.bottomFrames[0], 0, 320 - this.bottomFrames[0].getHeight(), 20);
        graphics.drawImage(this.bottomFrames[2], this.bottomFrames[0].getWidth(), 320 - this.bottomFrames[2].getHeight(), 20);
        graphics.drawImage(this.bottomFrames[4], this.bottomFrames[0].getWidth() + this.bottomFrames[2].getWidth(), 320 - this.bottomFrames[4].getHeight(), 20);
        if (this.lastJudgeIndex >= 0) {
            if (this.lastJudgeIndex == 0) {
                graphics.drawImage(this.bottomFrames[1], judgeOffsets[0][0], 320 - this.bottomFrames[0].getHeight() + judgeOffsets[0][1], 20);
            } else if (this.lastJudgeIndex == 1) {
                graphics.drawImage(this.bottomFrames[3], this.bottomFrames[0].getWidth() + judgeOffsets[1][0], 320 - this.bottomFrames[2].getHeight() + judgeOffsets[1][1], 20);
            } else if (this.lastJudgeIndex == 2) {
                graphics.drawImage(this.bottomFrames[5], this.bottomFrames[0].getWidth() + this.bottomFrames[2].getWidth() + judgeOffsets[2][0], 320 - this.bottomFrames[4].getHeight() + judgeOffsets[2][1], 20);
            }
        }

    }

    /**
     * Maps a column's slope to tile index 10 − steps, where each step covers 5° above the first
     * 3°. A 14° slope takes three steps (3 → 8 → 13 → 18), giving index 7. Slopes of 3° or less
     * give 10, and very steep slopes stop at 0.
     */
    private int judgeStars(int column) {
        int threshold = 3;
        int slope = this.slopeTypes[column];
        int steps = 0;

        while(slope > threshold) {
            threshold += 5;
            if (++steps >= 10) {
                break;
            }
        }

        return 10 - steps;
    }

    /**
     * Builds the hill for hillIndex: parameters and control points from the resource files, then
     * per-column heights by straight-line interpolation, then randomly placed decorations. Any
     * failure leaves the arrays as far as they got.
     */
    private void loadLevel() {
        this.loadLevelParams();
        this.loadLevelHeader();

        try {
            this.surfaceLength = this.xPositions[this.pointCount - 1] - this.xPositions[0];
            this.surfaceHeights = null;
            this.surfaceHeights = new int[this.surfaceLength];
            this.slopeTypes = null;
            this.slopeTypes = new int[this.surfaceLength];
            short point = 1;
            // The gradient is in thousandths of a pixel per column. For points (0,0) and (100,50)
            // it is 500, so column 40 gets 0 + 500 × 40 / 1000 = 20.
            int gradient = this.yPositions[1] * 1000 / this.xPositions[1];
            this.surfaceHeights[0] = 0;

            for(int x = 0; x < this.surfaceLength; ++x) {
                // At each control point the height is exact and the gradient switches to the next
                // segment. Every column takes the angle of the segment's end point.
                if (x == this.xPositions[point]) {
                    this.surfaceHeights[x] = this.yPositions[point];
                    if (++point < this.pointCount) {
                        gradient = (this.yPositions[point] - this.yPositions[point - 1]) * 1000 / (this.xPositions[point] - this.xPositions[point - 1]);
                    }

                    this.slopeTypes[x] = this.slopeAngles[point];
                } else {
                    this.surfaceHeights[x] = this.yPositions[point - 1] + gradient * (x - this.xPositions[point - 1]) / 1000;
                    this.slopeTypes[x] = this.slopeAngles[point];
                }
            }

            this.slopeTypes[0] = this.slopeTypes[1];
            // One decoration per 80 columns past kX, each placed 0–59 columns into its stretch and
            // 30–64 px below the surface, and kept inside the surface.
            this.bumpCount = (this.surfaceLength - this.kX) / 80 + 1;
            this.bumpX = null;
            this.bumpX = new int[this.bumpCount];
            this.bumpY = null;
            this.bumpY = new int[this.bumpCount];

            for(int i = 0; i < this.bumpCount; ++i) {
                this.bumpX[i] = this.kX + Math.abs(this.random.nextInt()) % 60 + i * 80;
                int roll;
                if (this.bumpX[i] % 5 > 2 && (roll = Math.abs(this.random.nextInt()) % 100) < 70) {
                    this.bumpX[i] += Math.abs(this.random.nextInt()) % 2 + 2;
                }

                if (this.bumpX[i] >= this.surfaceLength) {
                    this.bumpX[i] = this.surfaceLength - 2;
                }

                this.bumpY[i] = Math.abs(this.random.nextInt()) % 35 + 30;
            }
        } catch (Exception e) {
        }

    }

    /**
     * Reads this hill's control points from the points resource. The layout is an int count, one
     * int byte size per hill, then the hill records, and earlier hills are skipped by size. A
     * record is a short n, then n+1 (x, y, angle) shorts, then kX and kY.
     */
    private void loadLevelHeader() {
        try {
            InputStream resourceStream = this.getClass().getResourceAsStream("/hillpoints.bin");
            DataInputStream stream = new DataInputStream(resourceStream);
            int count = stream.readInt();
            int[] sizes = new int[count];

            for(int i = 0; i < count; ++i) {
                sizes[i] = stream.readInt();
            }

            for(int i = 0; i < this.hillIndex; ++i) {
                stream.readFully(new byte[sizes[i]]);
            }

            this.pointCount = stream.readShort() + 1;
            this.xPositions = new int[this.pointCount];
            this.yPositions = new int[this.pointCount];
            this.slopeAngles = new int[this.pointCount];

            for(int i = 0; i < this.pointCount; ++i) {
                this.xPositions[i] = stream.readShort();
                this.yPositions[i] = stream.readShort();
                this.slopeAngles[i] = stream.readShort();
            }

            this.slopeAngles[0] = this.slopeAngles[1];
            this.kX = stream.readShort();
            this.kY = stream.readShort();
            stream.close();

            // kIndex ends as the point before the last one matching both kX and kY. If none
            // matches it keeps its old value.
            for(int i = 0; i < this.pointCount; ++i) {
                if (this.xPositions[i] == this.kX && this.yPositions[i] == this.kY) {
                    this.kIndex = i - 1;
                }
            }
        } catch (Exception e) {
            System.out.println("LoadSkiJumpFromBinaryFile error");
        }

    }

    /**
     * Reads this hill's physics settings from the parameters resource, which uses the same count,
     * sizes and records layout. Thirteen shorts are read in a fixed order, so the field order here
     * must match the file.
     */
    private void loadLevelParams() {
        try {
            InputStream resourceStream = this.getClass().getResourceAsStream("/hillparams.bin");
            DataInputStream stream = new DataInputStream(resourceStream);
            int count = stream.readInt();
            int[] sizes = new int[count];

            for(int i = 0; i < count; ++i) {
                sizes[i] = stream.readInt();
            }

            for(int i = 0; i < this.hillIndex; ++i) {
                stream.readFully(new byte[sizes[i]]);
            }

            this.mass = stream.readShort();
            this.airDrag = stream.readShort();
            this.windFactor = stream.readShort();
            this.scale = stream.readShort();
            this.scaleDivisor = stream.readShort();
            this.slopeBase = stream.readShort();
            this.speedFalloff = stream.readShort();
            this.windFalloff = stream.readShort();
            this.maxSpeed = stream.readShort();
            this.windLimit = stream.readShort();
            this.windowSize = stream.readShort();
            this.speedRate = stream.readShort();
            // Caps from windLimit: half, equal, and five quarters. windLimit 20 gives 10, 20 and
            // 25.
            this.weakWindCap = (int)this.windLimit / 2;
            this.mediumWindCap = (int)this.windLimit;
            this.strongWindCap = (int)this.windLimit * 5 / 4;
            this.hillSize = stream.readShort();
            this.tenPercentSize = this.hillSize * 18 / 100;
            stream.close();
        } catch (Exception e) {
        }

    }

    /**
     * Fills the 11 slope tile classes from interleaved (step, offset) pairs and assigns their top
     * and bottom images: allImages 14–23 and 24–33 for classes 0–9, and two shared images for
     * class 10, the flat tile.
     */
    private void loadSpriteTable() {
        int[] topTable = {21, 0, 16, 0, 13, 0, 11, 0, 9, 0, 7, 0, 6, 0, 4, 0, 3, 0, 1, 0, 0, 0};
        int[] bottomTable = {21, 0, 16, 0, 13, 0, 11, 0, 9, 0, 7, 0, 6, 0, 4, 0, 3, 0, 1, 0, 0, 0};
        this.judgeStepTop = null;
        this.judgeStepTop = new int[11];
        this.judgeStepBottom = null;
        this.judgeStepBottom = new int[11];
        this.judgeOffsetTop = null;
        this.judgeOffsetTop = new int[11];
        this.judgeOffsetBottom = null;
        this.judgeOffsetBottom = new int[11];

        for(int i = 0; i < 11; ++i) {
            this.judgeStepTop[i] = topTable[2 * i];
            this.judgeOffsetTop[i] = topTable[2 * i + 1];
            this.judgeStepBottom[i] = bottomTable[2 * i];
            this.judgeOffsetBottom[i] = bottomTable[2 * i + 1];
        }

        try {
            this.judgeSpritesTop = null;
            this.judgeSpritesBottom = null;
            this.judgeSpritesTop = new Image[11];
            this.judgeSpritesBottom = new Image[11];

            for(int i = 0; i < 10; ++i) {
                this.judgeSpritesTop[i] = this.allImages[14 + i];
                this.judgeSpritesBottom[i] = this.allImages[24 + i];
            }

            this.judgeSpritesTop[10] = FoofaGameCanvas.images[0];
            this.judgeSpritesBottom[10] = FoofaGameCanvas.images[1];
        } catch (Exception e) {
        }

    }

    /**
     * Converts each camera preset from screen percentages to pixels on the 240×320 screen; index 0
     * becomes (60, 80).
     */
    private void initCameraPoints() {
        for(int i = 0; i < 5; ++i) {
            this.menuX[i] = 240 * this.menuXPercent[i] / 100;
            this.menuY[i] = 320 * this.menuYPercent[i] / 100;
        }

    }

    /**
     * Snaps the camera to preset 0 with no easing.
     */
    private void resetCamera() {
        this.cameraX = this.menuX[0];
        this.cameraY = this.menuY[0];
        this.cameraIndex = 0;
        this.cameraMoving = false;
    }

    /**
     * Sets a 3-pixel-per-frame step toward the target preset on each axis. The direction comes
     * from the old preset's coordinates, not the current camera position.
     */
    private void setCameraTarget(int target) {
        this.cameraMoving = true;
        this.cameraDx = 3 * (this.menuX[target] - this.menuX[this.cameraIndex] > 0 ? 1 : -1);
        this.cameraDy = 3 * (this.menuY[target] - this.menuY[this.cameraIndex] > 0 ? 1 : -1);
        this.cameraIndex = target;
    }

    /**
     * Steps each axis until it reaches or passes its preset and stops easing when neither moved.
     * From 60 to 72 takes four frames.
     */
    private void moveCamera() {
        if (this.cameraMoving) {
            this.cameraMoving = false;
            if (this.cameraDx > 0) {
                if (this.cameraX < this.menuX[this.cameraIndex]) {
                    this.cameraX += this.cameraDx;
                    this.cameraMoving = true;
                }
            } else if (this.cameraX > this.menuX[this.cameraIndex]) {
                this.cameraX += this.cameraDx;
                this.cameraMoving = true;
            }

            if (this.cameraDy > 0) {
                if (this.cameraY < this.menuY[this.cameraIndex]) {
                    this.cameraY += this.cameraDy;
                    this.cameraMoving = true;
                }
            } else if (this.cameraY > this.menuY[this.cameraIndex]) {
                this.cameraY += this.cameraDy;
                this.cameraMoving = true;
            }

        }
    }

    /**
     * Draws the single-hill screen for the current state: the intro panel (1), banner (3), judge
     * marks (5), totals (6), result list (10), summary (11), record (19) and unlock message (20).
     */
    private void drawScene(Graphics graphics) {
        if (this.state == 1) {
            this.drawHill(graphics);
            this.drawLevelMenu(0, graphics);
        } else if (this.state == 3) {
            this.drawHill(graphics);
            this.drawBanner(graphics);
        } else if (this.state == 5) {
            graphics.setClip(0, 0, 240, 320);
            this.drawHill(graphics);
            this.drawScores(graphics);
        } else if (this.state == 6) {
            this.drawHill(graphics);
            this.drawScores(graphics);
            this.drawTotals(graphics);
        } else if (this.state == 10) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            this.drawLevelList(0, graphics);
        } else if (this.state == 11) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            this.drawResults(graphics);
        } else if (this.state == 19) {
            this.drawHill(graphics);
            this.drawScores(graphics);
            this.drawHighScores(graphics);
        } else if (this.state == 20) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            this.drawCredits(graphics);
        }

    }

    /**
     * Summary screen: one centred text line in the opening panel with both soft-key labels.
     */
    private void drawResults(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        this.drawCurtain(graphics, layoutLines(1) + 10);
        graphics.translate(120, FoofaGameCanvas.menuOffsetY);
        if (inView(graphics.getTranslateY())) {
            TextRenderer.drawText(84, 0, 0, 0, graphics, 1);
        }

        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setClip(0, 0, 240, 320);
        TextRenderer.drawText(16, 0, 2, 320 - FoofaGameCanvas.lineHeight - 1, graphics, 4);
        TextRenderer.drawText(17, 0, 238, 320 - FoofaGameCanvas.lineHeight - 1, graphics, 8);
    }

    /**
     * Intro banner. After a random 11–20 frames it slides down-left 3 px per frame until y reaches
     * 25 (five frames from 10), then sets hintCounter, which lets keys leave this state. Before
     * that it cycles four frames; afterwards it cycles frames 1, 3 and 5.
     */
    private void drawBanner(Graphics graphics) {
        if (this.hintCounter == 0 && this.resultTimer > 10 + Math.abs(this.random.nextInt()) % 10) {
            this.bannerShown = true;
        }

        if (this.bannerShown && this.curtainY < 25) {
            this.curtainX -= 3;
            this.curtainY += 3;
            if (this.curtainY >= 25) {
                this.hintCounter = 1;
                this.bannerShown = false;
            }
        }

        if (this.hintCounter == 0) {
            if (this.resultTimer % 4 == 0) {
                graphics.drawImage(this.bannerFrames[0], this.curtainX, 320 - this.bottomFrames[0].getHeight() + this.curtainY, 36);
            } else if (this.resultTimer % 4 == 1) {
                graphics.drawImage(this.bannerFrames[2], this.curtainX, 320 - this.bottomFrames[0].getHeight() + this.curtainY, 36);
            } else if (this.resultTimer % 4 == 2) {
                graphics.drawImage(this.bannerFrames[4], this.curtainX, 320 - this.bottomFrames[0].getHeight() + this.curtainY, 36);
            } else if (this.resultTimer % 4 == 3) {
                graphics.drawImage(this.bannerFrames[2], this.curtainX, 320 - this.bottomFrames[0].getHeight() + this.curtainY, 36);
            }
        } else {
            graphics.drawImage(this.bannerFrames[1 + 2 * (this.resultTimer % 3)], 60, 320 - this.bottomFrames[0].getHeight(), 36);
        }

    }

    /**
     * Judge marks appear one by one as the curtain counter passes 2, 7 and 12, each above its
     * judge figure.
     */
    private void drawScores(Graphics graphics) {
        if (this.transition > 2) {
            graphics.drawImage(this.scoreIcon, 2, 320 - this.bottomFrames[0].getHeight() + 2, 36);
            TextRenderer.drawText("" + this.judgeScores[0], 2 + this.scoreIcon.getWidth() / 2, 320 - this.bottomFrames[0].getHeight() - 31, 0, 0, graphics, 1);
        }

        if (this.transition > 7) {
            graphics.drawImage(this.scoreIcon, this.bottomFrames[0].getWidth() + 4, 320 - this.bottomFrames[2].getHeight() + 2, 36);
            TextRenderer.drawText("" + this.judgeScores[1], this.bottomFrames[0].getWidth() + 4 + this.scoreIcon.getWidth() / 2, 320 - this.bottomFrames[0].getHeight() - 36, 0, 0, graphics, 1);
        }

        if (this.transition > 12) {
            graphics.drawImage(this.scoreIcon, this.bottomFrames[0].getWidth() + this.bottomFrames[2].getWidth(), 320 - this.bottomFrames[4].getHeight() + 2, 36);
            TextRenderer.drawText("" + this.judgeScores[2], this.bottomFrames[0].getWidth() + this.bottomFrames[2].getWidth() + this.scoreIcon.getWidth() / 2, 320 - this.bottomFrames[0].getHeight() - 34, 0, 0, graphics, 1);
        }

    }

    /**
     * A row at translated y is drawn only inside the opened panel: 164 − curtainHeight < y < 145 +
     * curtainHeight.
     */
    private static boolean inView(int y) {
        return 160 - curtainHeight - -4 < y && 160 + curtainHeight - 15 > y;
    }

    /**
     * Totals panel: name, distance points, the judge sum and the total. Judges 7, 8, 7 give 22, so
     * with 95 points the total is 220 + 95 = 315, shown as "31,5".
     */
    private void drawTotals(Graphics graphics) {
        this.drawCurtain(graphics, layoutLines(4) + 10);
        graphics.translate(120, FoofaGameCanvas.menuOffsetY);
        if (inView(graphics.getTranslateY())) {
            TextRenderer.drawText("" + this.playerNames[this.currentPlayer], 0, 0, 0, 0, graphics, 1);
        }

        int judgeSum = 0;

        for(int i = 0; i < 3; ++i) {
            judgeSum += this.judgeScores[i];
        }

        graphics.translate(0, FoofaGameCanvas.lineHeight + 1);
        if (inView(graphics.getTranslateY())) {
            TextRenderer.drawText("" + this.points / 10 + "," + this.points % 10, 0, 0, 0, 0, graphics, 1);
        }

        graphics.translate(0, FoofaGameCanvas.lineHeight + 1);
        if (inView(graphics.getTranslateY())) {
            TextRenderer.drawText("" + judgeSum, 0, 0, 0, 0, graphics, 1);
        }

        int total = judgeSum * 10 + this.points;
        graphics.translate(0, FoofaGameCanvas.lineHeight + 1);
        if (inView(graphics.getTranslateY())) {
            graphics.setColor(0, 0, 0);
            graphics.translate(-20, 0);
            graphics.setClip(0, 0, 240, 320);
            graphics.drawLine(0, 0, 40, 0);
            graphics.translate(20, 0);
            TextRenderer.drawText("" + total / 10 + "," + total % 10, 0, 0, 0, 0, graphics, 1);
        }

    }

    /**
     * Draws the panel opened to half-height transition − 30, up to half the requested height.
     * Reaching full size clears the shared transitioning flag. Tiles fill the clipped middle, and
     * the border image is drawn at the top and bottom edges.
     */
    private void drawCurtain(Graphics graphics, int height) {
        curtainHeight = this.transition - 30;
        if (curtainHeight >= height / 2) {
            curtainHeight = height / 2;
            FoofaGameCanvas.transitioning = false;
        }

        int left = 120 - this.panelSprite.getWidth() / 2 + 2;
        graphics.setClip(left, 160 - curtainHeight + 6, this.panelSprite.getWidth() - 4, 2 * curtainHeight);

        for(int i = 0; i < 17; ++i) {
            graphics.drawImage(this.panelTile, left + this.panelTile.getWidth() * i, 160, 6);
        }

        graphics.setClip(0, 160 - curtainHeight, 240, 160 + curtainHeight);
        graphics.drawImage(this.panelSprite, 120 - this.panelSprite.getWidth() / 2, 160 - curtainHeight, 0);
        graphics.drawImage(this.panelSprite, 120 - this.panelSprite.getWidth() / 2, 160 + curtainHeight, 0);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Restarts the opening curtain. updateScreen grows it by 8 per frame, and drawCurtain clears
     * the transitioning flag when it is fully open.
     */
    private void startTransition() {
        this.transition = 31;
        FoofaGameCanvas.transitioning = true;
    }

    /**
     * Single-hill state machine. start sets up players, wind and records. Leaving the totals or
     * unlock screen moves to the next active player, or to the result list after the last. advance
     * moves to nextState, and the chain below prepares that state and chooses the one after it.
     */
    public final void enterState(boolean start, boolean advance) {
        if (start) {
            this.initPlayers(false);
            this.hillIndex = FoofaGameCanvas.selectedLevel;
            // Wind option value 0 gives weak wind, 1 medium, anything else strong; the cap follows
            // the same choice.
            int wind = FoofaGameCanvas.windItem.value + 70 == 70 ? 1 : (FoofaGameCanvas.windItem.value + 70 == 71 ? 2 : 3);
            this.windStrength = wind == 1 ? weakWind : (wind == 2 ? mediumWind : strongWind);
            this.windCap = wind == 1 ? this.weakWindCap : (wind == 2 ? this.mediumWindCap : this.strongWindCap);
            this.playerCount = 0;
            this.singleHill = true;
            inTournament = false;
            menuOpen = false;
            hintShown = false;
            this.inRunUp = false;
            this.state = 1;
            this.nextState = 3;
            int found = 0;

            // Counts active slots and remembers the first, which starts every round.
            for(int i = 0; i < 8; ++i) {
                if (this.playerActive[i]) {
                    ++this.playerCount;
                    if (found == 0) {
                        found = 1;
                        this.firstPlayer = i;
                    }
                }
            }

            this.currentPlayer = this.firstPlayer;
            this.clearRecords();
        }

        // On leaving the totals (without an unlock) or the unlock screen, the next active slot
        // after the current one takes over, reloading sprites only if its palette differs. After
        // the last slot play returns to the first, the result list comes next, and scores are
        // sorted and saved.
        if (this.state == 6 && !this.unlockedNew || this.state == 20) {
            int found = 0;

            for(int i = 0; i < 8; ++i) {
                if (found == 0 && i > this.currentPlayer && this.playerActive[i]) {
                    int previous = this.currentPlayer;
                    this.currentPlayer = i;
                    found = 1;
                    if (this.playerPalettes[this.currentPlayer] != this.playerPalettes[previous]) {
                        this.loadSprites();
                    }
                }
            }

            if (found == 0) {
                int previous = this.currentPlayer;
                this.currentPlayer = this.firstPlayer;
                if (this.playerPalettes[this.currentPlayer] != this.playerPalettes[previous]) {
                    this.loadSprites();
                }

                this.nextState = 10;
                this.sortByScore(0);
                GameCanvas.saveData();
            }
        }

        if (advance) {
            this.state = this.nextState;
        }

        if (this.state == 1) {
            this.nextState = 3;
            this.resetGame();
            this.startTransition();
        } else if (this.state == 3) {
            hintShown = true;
            this.nextState = 4;
            this.resultTimer = 1;
        } else if (this.state == 4) {
            this.startFlight();
            this.nextState = 5;
        } else if (this.state == 5) {
            // Stores the round score as distance points plus ten times the judge sum, so 95 points
            // and judges 7, 8, 7 give 315.
            this.roundScores[this.currentPlayer][0] = this.points + (this.judgeScores[0] + this.judgeScores[1] + this.judgeScores[2]) * 10;
            this.nextState = 6;
            if (this.judgeHit) {
                this.nextState = 19;
            }
        } else if (this.state == 6) {
            hintShown = false;
            this.startTransition();
            this.nextState = 1;
            if (this.unlockedNew) {
                this.nextState = 20;
            }
        } else if (this.state == 10) {
            this.startTransition();
            this.scrollCopy = 0;
            this.nextState = 11;
        } else if (this.state == 11) {
            this.startTransition();
            this.nextState = 1;
        } else if (this.state == 19) {
            hintShown = false;
            this.startTransition();
            this.nextState = 6;
            this.judgeHit = false;
        } else if (this.state == 20) {
            hintShown = false;
            this.startTransition();
            this.nextState = 1;
            this.unlockedNew = false;
        }

    }

    /**
     * Fills the current players either from the saved snapshot or from the menu's slot settings.
     * In the second case it also takes a fresh snapshot, which saveProgress writes.
     */
    private void initPlayers(boolean fromSaved) {
        this.playerNames = new String[8];
        this.playerPalettes = new int[8];
        this.playerActive = new boolean[8];
        if (fromSaved) {
            for(int i = 0; i < 8; ++i) {
                this.playerNames[i] = this.savedPlayerNames[i];
                this.playerPalettes[i] = this.savedPalettes[i];
                this.playerActive[i] = this.savedActive[i];
            }
        } else {
            this.savedPlayerNames = new String[8];
            this.savedPalettes = new int[8];
            this.savedActive = new boolean[8];

            for(int i = 0; i < 8; ++i) {
                this.playerNames[i] = FoofaGameCanvas.slotNames[i];
                this.playerPalettes[i] = FoofaGameCanvas.slotPalette[i];
                this.playerActive[i] = FoofaGameCanvas.slotEnabled[i];
                this.savedPlayerNames[i] = this.playerNames[i];
                this.savedPalettes[i] = this.playerPalettes[i];
                this.savedActive[i] = this.playerActive[i];
            }
        }

    }

    /**
     * Overall tournament ranking: five visible rows from scrollCopy. Players tied on points show a
     * blank place, so 300, 300, 250 read "1.", "   ", "3.".
     */
    private void drawRanking(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        this.drawCurtain(graphics, layoutLines(8) + 10);
        graphics.translate(120, FoofaGameCanvas.menuOffsetY);
        if (inView(graphics.getTranslateY())) {
            TextRenderer.drawText(81, 0, 0, 0, graphics, 1);
        }

        graphics.translate(0, FoofaGameCanvas.lineHeight + 1);
        int[] places = new int[8];
        places[0] = 1;

        for(int i = 0; i < 8; ++i) {
            if (i != 0 && this.rankScores[this.rankOrder[i]] != this.rankScores[this.rankOrder[i - 1]]) {
                places[i] = i + 1;
            } else if (i != 0) {
                places[i] = -1;
            }
        }

        FoofaGameCanvas.showUpArrow = false;
        FoofaGameCanvas.showDownArrow = false;

        for(int row = this.scrollCopy; row < 8 + this.scrollCopy; ++row) {
            if (this.scrollCopy > 0) {
                FoofaGameCanvas.showDownArrow = true;
            }

            if (this.scrollCopy + 5 < 8) {
                FoofaGameCanvas.showUpArrow = true;
            }

            if (row < 5 + this.scrollCopy) {
                graphics.translate(0, FoofaGameCanvas.lineHeight + 1);
                String name = this.playerNames[this.rankOrder[row]];
                if (inView(graphics.getTranslateY())) {
                    int columnX = this.panelSprite.getWidth() / 2 - 10;
                    String place = places[row] < 0 ? "   " : places[row] + ". ";
                    TextRenderer.drawText(place + name, -columnX, 0, 0, 0, graphics, 4);
                    TextRenderer.drawText("" + this.rankScores[this.rankOrder[row]], columnX, 0, 0, 0, graphics, 8);
                }
            }
        }

    }

    /**
     * Draws the tournament screen for the current state. It matches drawScene, plus the round
     * result list (15), the ranking (16) and the final ranking (17).
     */
    private void drawMenu(Graphics graphics) {
        if (this.menuState == 1) {
            this.drawHill(graphics);
            this.drawLevelMenu(this.roundIndex, graphics);
        } else if (this.menuState == 3) {
            this.drawHill(graphics);
            this.drawBanner(graphics);
        } else if (this.menuState == 5) {
            graphics.setClip(0, 0, 240, 320);
            this.drawHill(graphics);
            this.drawScores(graphics);
        } else if (this.menuState == 6) {
            this.drawHill(graphics);
            this.drawScores(graphics);
            this.drawTotals(graphics);
        } else if (this.menuState == 15) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            this.drawLevelList(this.roundIndex, graphics);
        } else if (this.menuState == 16) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            this.drawRanking(graphics);
        } else if (this.menuState == 17) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            this.drawFinalRanking(graphics);
        } else if (this.menuState == 19) {
            this.drawHill(graphics);
            this.drawScores(graphics);
            this.drawHighScores(graphics);
        } else if (this.menuState == 20) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            this.drawCredits(graphics);
        }

    }

    /**
     * Unlock message: wrapped text sized to its line count, drawn once the panel has opened far
     * enough.
     */
    private void drawCredits(Graphics graphics) {
        int lineCount;
        this.drawCurtain(graphics, layoutLines(lineCount = TextRenderer.wrapText(97, 224, false).length) + 10);
        graphics.translate(120, FoofaGameCanvas.menuOffsetY);
        if (inView(graphics.getTranslateY())) {
            TextRenderer.layout(97, 112, 0, -112, 0, 224, 110, graphics, 1, 0);
        }

    }

    /**
     * Record screen: title, hill name and the new points, with an empty line after the title.
     */
    private void drawHighScores(Graphics graphics) {
        this.drawCurtain(graphics, layoutLines(4) + 10);
        graphics.translate(120, FoofaGameCanvas.menuOffsetY);
        if (inView(graphics.getTranslateY())) {
            TextRenderer.drawText(88, 0, 0, 0, graphics, 1);
        }

        graphics.translate(0, 2 * (FoofaGameCanvas.lineHeight + 1));
        if (inView(graphics.getTranslateY())) {
            TextRenderer.drawText(34 + this.hillIndex, 0, 0, 0, graphics, 1);
        }

        graphics.translate(0, FoofaGameCanvas.lineHeight + 1);
        if (inView(graphics.getTranslateY())) {
            TextRenderer.drawText("" + this.points / 10 + "," + this.points % 10, 0, 0, 0, 0, graphics, 1);
        }

    }

    /**
     * Final ranking: the top three of rankOrder, with decorations whose frames pulse on periods of
     * 19, 29, 26, 22 and 18 frames of the ever-counting resultTimer.
     */
    private void drawFinalRanking(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        this.drawCurtain(graphics, layoutLines(7) + 10);
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        if (inView(160 - this.creditFrames[0].getHeight() / 2 + 10)) {
            graphics.drawImage(this.creditFrames[0], 240 - (120 - this.panelSprite.getWidth() / 2) - 8, 170, 10);
            if (this.resultTimer % 19 < 3) {
                graphics.drawImage(this.creditFrames[1 + this.resultTimer % 3], 240 - (120 - this.panelSprite.getWidth() / 2) - 26, 123, 3);
            }

            if ((this.resultTimer + 5) % 29 < 3) {
                graphics.drawImage(this.creditFrames[1 + (this.resultTimer + 5) % 3], 240 - (120 - this.panelSprite.getWidth() / 2) - 28, 145, 3);
            }

            if ((this.resultTimer + 6) % 26 < 3) {
                graphics.drawImage(this.creditFrames[1 + (this.resultTimer + 6) % 3], 240 - (120 - this.panelSprite.getWidth() / 2) - 20, 200, 3);
            }

            if ((this.resultTimer + 6) % 22 < 3) {
                graphics.drawImage(this.creditFrames[1 + (this.resultTimer + 6) % 3], 240 - (120 - this.panelSprite.getWidth() / 2) - 66, 146, 3);
            }

            if (this.resultTimer % 18 < 8) {
                graphics.drawImage(this.creditFrames[4], this.resultTimer % 9 * 2 - 25 + 240 - (120 - this.panelSprite.getWidth() / 2) - 20, -(this.resultTimer % 9) + 6 + 160, 3);
            }
        }

        graphics.translate(0, FoofaGameCanvas.menuOffsetY);
        if (inView(graphics.getTranslateY() + 2)) {
            TextRenderer.drawText(82, 0, 120, 0, graphics, 1);
        }

        graphics.translate(0, FoofaGameCanvas.lineHeight + 1);
        int[] places = new int[8];
        places[0] = 1;

        for(int i = 0; i < 8; ++i) {
            if (i != 0 && this.rankScores[this.rankOrder[i]] != this.rankScores[this.rankOrder[i - 1]]) {
                places[i] = i + 1;
            } else if (i != 0) {
                places[i] = -1;
            }
        }

        FoofaGameCanvas.showUpArrow = false;
        FoofaGameCanvas.showDownArrow = false;

        for(int row = this.scrollCopy; row < 8 + this.scrollCopy; ++row) {
            if (this.scrollCopy > 0) {
                FoofaGameCanvas.showDownArrow = true;
            }

            if (this.scrollCopy + 3 < 8) {
                FoofaGameCanvas.showUpArrow = true;
            }

            if (row < 3 + this.scrollCopy && row < this.playerCount + this.scrollCopy) {
                graphics.translate(0, FoofaGameCanvas.lineHeight + 1);
                String name = this.playerNames[this.rankOrder[row]];
                String place = places[row] < 0 ? "   " : places[row] + ". ";
                if (inView(graphics.getTranslateY())) {
                    TextRenderer.drawText(place + name, 120 - this.panelSprite.getWidth() / 2 + 9, 0, 0, 0, graphics, 4);
                }
            }
        }

    }

    /**
     * Tournament state machine. Each hill has two rounds in which every active slot jumps, and
     * inactive slots get generated scores. After each hill, points are awarded, and after ten
     * hills the final ranking is shown. With pendingResults, start restores the saved players and
     * keeps the saved round, hill and scores.
     */
    public final void enterTournamentState(boolean start, boolean advance) {
        if (start) {
            if (pendingResults) {
                this.initPlayers(true);
            } else {
                this.initPlayers(false);
            }

            if (!pendingResults) {
                for(int i = 0; i < 8; ++i) {
                    this.rankScores[i] = 0;
                }
            }

            if (!pendingResults) {
                int wind = FoofaGameCanvas.windItem.value + 70 == 70 ? 1 : (FoofaGameCanvas.windItem.value + 70 == 71 ? 2 : 3);
                this.windStrength = wind == 1 ? weakWind : (wind == 2 ? mediumWind : strongWind);
                this.windCap = wind == 1 ? this.weakWindCap : (wind == 2 ? this.mediumWindCap : this.strongWindCap);
                this.opponentsLevel = FoofaGameCanvas.opponentsItem.value + 1;
            }

            if (!pendingResults) {
                this.roundIndex = 1;
            }

            // All eight slots take part in a tournament; inactive ones are filled by
            // generateOpponents.
            this.playerCount = 8;
            if (!pendingResults) {
                this.currentPlayer = 0;

                while(this.currentPlayer < this.playerCount && !this.playerActive[this.currentPlayer]) {
                    ++this.currentPlayer;
                }

                this.firstPlayer = this.currentPlayer;
            }

            this.singleHill = false;
            inTournament = true;
            menuOpen = false;
            hintShown = false;
            this.inRunUp = false;
            this.menuState = 1;
            this.menuNextState = 3;
            if (!pendingResults) {
                this.hillIndex = 0;
            }

            pendingResults = false;
        }

        // Leaving the ranking for the next hill rebuilds the surface for the new hillIndex.
        if (this.menuState == 16 && this.menuNextState != 17) {
            this.loadLevel();
        }

        // After the final ranking's unlock screen, the first pass through state 20 only clears the
        // flag instead of moving to another player.
        if (this.resumeFromEnd && this.menuState == 20) {
            this.resumeFromEnd = false;
        } else if (this.menuState == 6 && !this.unlockedNew || this.menuState == 20 && !this.resumeFromEnd) {
            int previous = this.currentPlayer;

            ++this.currentPlayer;

            while(this.currentPlayer < this.playerCount && !this.playerActive[this.currentPlayer]) {
                ++this.currentPlayer;
            }

            // When every active slot has jumped, the round is closed: opponents are scored, the
            // sums updated and the round sorted (round 2 by the sum), and the round flips. After
            // round 2 the hill advances, and after ten hills allDone is set. Progress is marked
            // resumable and saved.
            if (this.currentPlayer >= this.playerCount) {
                this.generateOpponents();
                this.sumScores();
                this.currentPlayer = this.firstPlayer;
                this.menuNextState = 15;
                this.sortByScore(this.roundIndex);
                this.roundIndex = this.roundIndex == 1 ? 2 : 1;
                if (this.roundIndex == 1) {
                    this.roundDone = true;
                    ++this.hillIndex;
                    if (this.hillIndex >= 10) {
                        this.allDone = true;
                        this.hillIndex = 0;
                    }
                }

                FoofaGameCanvas.continueFlag = 1;
                GameCanvas.saveData();
            }

            if (this.playerPalettes[this.currentPlayer] != this.playerPalettes[previous]) {
                this.loadSprites();
            }
        }

        if (advance) {
            this.menuState = this.menuNextState;
        }

        if (this.menuState == 1) {
            this.menuNextState = 3;
            this.resetGame();
            this.startTransition();
        } else if (this.menuState == 3) {
            hintShown = true;
            this.menuNextState = 4;
            this.resultTimer = 1;
        } else if (this.menuState == 4) {
            this.startFlight();
            this.menuNextState = 5;
        } else if (this.menuState == 5) {
            // Stores this player's score in the current round's column.
            this.roundScores[this.currentPlayer][this.roundIndex - 1] = this.points + (this.judgeScores[0] + this.judgeScores[1] + this.judgeScores[2]) * 10;
            this.menuNextState = 6;
            if (this.judgeHit) {
                this.menuNextState = 19;
            }
        } else if (this.menuState == 6) {
            hintShown = false;
            this.startTransition();
            this.menuNextState = 1;
            if (this.unlockedNew) {
                this.menuNextState = 20;
            }
        } else if (this.menuState == 15) {
            this.startTransition();
            this.scrollCopy = 0;
            this.menuNextState = 1;
            if (this.roundDone) {
                this.menuNextState = 16;
            }
        } else if (this.menuState == 16) {
            this.roundDone = false;
            this.computeRanking();
            this.sortRanking();
            this.startTransition();
            this.scrollCopy = 0;
            this.menuNextState = 1;
            if (this.allDone) {
                this.menuNextState = 17;
            }
        } else if (this.menuState == 17) {
            // Setting 61 keeps resultTimer counting without triggering the 60 advance, which
            // drives the final animation.
            this.resultTimer = 61;
            this.startTransition();
            this.allDone = false;
            this.scrollCopy = 0;
            this.menuNextState = 18;
        } else if (this.menuState == 18) {
            FoofaGameCanvas.showUpArrow = false;
            FoofaGameCanvas.showDownArrow = false;
            if (!this.resumeFromEnd) {
                this.returnToMain();
            } else {
                this.resumeFromEnd = false;
            }

            if (this.unlockedNew) {
                this.menuNextState = 20;
                this.resumeFromEnd = true;
                this.enterTournamentState(false, true);
            } else {
                this.canvas.setGame(this.canvas.menuCanvas);
                FoofaGameCanvas.currentScreen = FoofaGameCanvas.mainMenu;
                FoofaGameCanvas.currentScreen.refresh();
            }
        } else if (this.menuState == 19) {
            hintShown = false;
            this.startTransition();
            this.menuNextState = 6;
            this.judgeHit = false;
        } else if (this.menuState == 20) {
            hintShown = false;
            this.startTransition();
            this.menuNextState = 1;
            if (this.resumeFromEnd) {
                this.menuNextState = 18;
            }

            this.unlockedNew = false;
        }

    }

    /**
     * Reads the saved continue marker. 2 reopens the pause menu and restores saved players on
     * show; 1 resumes the saved tournament on show.
     */
    public static void checkUnlock() {
        if (FoofaGameCanvas.continueFlag == 2) {
            menuOpen = true;
            currentView.selected = 0;
            pendingResults = false;
            pendingExit = true;
        } else if (FoofaGameCanvas.continueFlag == 1) {
            pendingResults = true;
        }

    }

    /**
     * Reads tournament progress in the exact order saveProgress writes it: eight slot records,
     * then seven ints. An IO error stops reading and keeps what was read.
     */
    public final void loadProgress(DataInputStream stream) {
        try {
            this.savedPalettes = new int[8];
            this.savedActive = new boolean[8];
            this.savedPlayerNames = new String[8];

            for(int i = 0; i < 8; ++i) {
                this.rankScores[i] = stream.readInt();
                this.rankOrder[i] = stream.readInt();
                this.roundScores[i][0] = stream.readInt();
                this.roundScores[i][1] = stream.readInt();
                this.roundScores[i][2] = stream.readInt();
                this.savedPalettes[i] = stream.readInt();
                this.savedActive[i] = stream.readBoolean();
                this.savedPlayerNames[i] = stream.readUTF();
            }

            this.currentPlayer = stream.readInt();
            this.firstPlayer = stream.readInt();
            this.roundIndex = stream.readInt();
            this.hillIndex = stream.readInt();
            this.windStrength = stream.readInt();
            this.windCap = stream.readInt();
            this.opponentsLevel = stream.readInt();
        } catch (IOException e) {
            System.out.println("Continue Load exception: " + e.getMessage());
        }

    }

    /**
     * Writes eight slot records (ranking points, order, three round scores, palette, active flag,
     * name) and then the seven tournament ints. loadProgress must read the same order.
     */
    public final void saveProgress(DataOutputStream stream) {
        try {
            for(int i = 0; i < 8; ++i) {
                stream.writeInt(this.rankScores[i]);
                stream.writeInt(this.rankOrder[i]);
                stream.writeInt(this.roundScores[i][0]);
                stream.writeInt(this.roundScores[i][1]);
                stream.writeInt(this.roundScores[i][2]);
                stream.writeInt(this.savedPalettes[i]);
                stream.writeBoolean(this.savedActive[i]);
                stream.writeUTF(this.savedPlayerNames[i]);
            }

            stream.writeInt(this.currentPlayer);
            stream.writeInt(this.firstPlayer);
            stream.writeInt(this.roundIndex);
            stream.writeInt(this.hillIndex);
            stream.writeInt(this.windStrength);
            stream.writeInt(this.windCap);
            stream.writeInt(this.opponentsLevel);
        } catch (Exception e) {
            System.out.println("Continue Save exception: " + e.getMessage());
        }

    }

    /**
     * Leaves the game screen. An unfinished tournament is marked resumable (2), and a finished one
     * is cleared (0) and checked for unlocks by difficulty and wind. Music switches to the menu
     * track if sound is on, and the data is saved.
     */
    private void returnToMain() {
        pendingExit = false;
        menuOpen = false;
        currentView = pauseView;
        FoofaGameCanvas.transitioning = true;
        if (!this.singleHill && this.menuState != 18) {
            FoofaGameCanvas.continueFlag = 2;
        } else if (!this.singleHill) {
            FoofaGameCanvas.continueFlag = 0;
            if (this.playerInTop(1) && this.opponentsLevel == 1) {
                this.unlockLevel(0);
            }

            if (this.playerInTop(1) && this.opponentsLevel == 2 && this.windStrength >= mediumWind) {
                this.unlockLevel(1);
            }

            if (this.playerInTop(1) && this.opponentsLevel == 3 && this.windStrength == strongWind) {
                this.unlockLevel(2);
            }
        }

        FoofaMidlet.stopSound();
        if (FoofaGameCanvas.soundItem.value == 0) {
            FoofaMidlet.playSound(0);
        }

        GameCanvas.saveData();
    }

    /**
     * With atLeast, passes when the score is at least the threshold. Otherwise it needs a score
     * above 0 and below the threshold. useRound reads the stored round score, otherwise the
     * distance points.
     */
    private boolean checkScore(boolean useRound, int threshold, boolean atLeast) {
        int score = useRound ? this.roundScores[this.currentPlayer][0] : this.points;
        if (atLeast) {
            if (score >= threshold) {
                return true;
            }
        } else if (score < threshold && score > 0) {
            return true;
        }

        return false;
    }

    /**
     * Opens level item 10 + level. unlockedNew is set only the first time, so the unlock screen
     * appears once per level.
     */
    private void unlockLevel(int level) {
        System.out.println("odblokowalem");
        if (!FoofaGameCanvas.unlockedHills[level]) {
            this.unlockedNew = true;
        }

        FoofaGameCanvas.unlockedHills[level] = true;
        FoofaGameCanvas.levelItems[10 + level].enabled = true;
    }

    /**
     * True if any of the first count ranking places belongs to an active slot.
     */
    private boolean playerInTop(int count) {
        for(int i = 0; i < count; ++i) {
            if (this.playerActive[this.rankOrder[i]]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Adds ranking points by place in the combined sort: 100, 80, 60, 50, 45, 40, 32, 26.
     * sortedOrder must come from the sort on column 2 done when the hill's second round closed.
     */
    private void computeRanking() {
        for(int i = 0; i < 8; ++i) {
            int award = 0;
            if (i == 0) {
                award = 100;
            } else if (i == 1) {
                award = 80;
            } else if (i == 2) {
                award = 60;
            } else if (i == 3) {
                award = 50;
            } else if (i == 4) {
                award = 45;
            } else if (i == 5) {
                award = 40;
            } else if (i == 6) {
                award = 32;
            } else if (i == 7) {
                award = 26;
            }

            // Tied totals share the previous place's points.
            if (i != 0 && this.roundScores[this.sortedOrder[i - 1]][2] == this.roundScores[this.sortedOrder[i]][2]) {
                award = this.lastRankPoints;
            }

            this.lastRankPoints = award;
            this.rankScores[this.sortedOrder[i]] += award;
        }

    }

    /**
     * Invents a round score for each inactive slot. A tier roll, whose odds shrink with
     * difficulty, picks a weak, middling or strong distance. Then a wind penalty is subtracted,
     * the distance is doubled to two points per column, a style tweak and three judge marks are
     * added, and the result is floored at 0.
     */
    private void generateOpponents() {
        for(int i = 0; i < 8; ++i) {
            if (!this.playerActive[i]) {
                int roll;
                int tier;
                // With opponentsLevel 1, rolls 0–11 give a weak jump below half the hill and 12–23
                // a middling one. Everything else is a strong jump of hillSize − margin − spread,
                // where margin is 18% of hillSize divided by 1, 2 or 4 by difficulty.
                if ((roll = Math.abs(this.random.nextInt()) % 100) < 12 / this.opponentsLevel) {
                    this.roundScores[i][this.roundIndex - 1] = Math.abs(this.random.nextInt()) % (this.hillSize / 2);
                    tier = 1;
                } else if (roll < 24 / this.opponentsLevel) {
                    this.roundScores[i][this.roundIndex - 1] = Math.abs(this.random.nextInt()) % (this.hillSize / 2) + this.hillSize / 2 - Math.abs(this.random.nextInt()) % (this.tenPercentSize / this.opponentsLevel);
                    tier = 2;
                } else {
                    int spreadRoll;
                    int spread = (spreadRoll = Math.abs(this.random.nextInt()) % 100) < 30 ? Math.abs(this.random.nextInt()) % this.tenPercentSize / this.opponentsLevel
                            : (spreadRoll < 65 ? Math.abs(this.random.nextInt()) % this.tenPercentSize / this.opponentsLevel * 3 / 2
                            : Math.abs(this.random.nextInt()) % this.tenPercentSize / this.opponentsLevel * 2);
                    int margin = this.opponentsLevel == 1 ? this.tenPercentSize : (this.opponentsLevel == 2 ? this.tenPercentSize / 2 : this.tenPercentSize / 4);
                    this.roundScores[i][this.roundIndex - 1] = this.hillSize - margin - spread;
                    tier = 3;
                }

                // The penalty is a random value below 15, 30 or 50 by wind strength, divided by
                // difficulty.
                int penaltyRange = this.windStrength == weakWind ? 15 : (this.windStrength == mediumWind ? 30 : 50);
                int penalty;
                if ((penalty = Math.abs(this.random.nextInt()) % (penaltyRange / this.opponentsLevel)) < 0) {
                    penalty = 0;
                }

                this.roundScores[i][this.roundIndex - 1] -= penalty;
                this.roundScores[i][this.roundIndex - 1] *= 2;
                int styleRoll;
                int styleBonus = (styleRoll = Math.abs(this.random.nextInt() % 100)) < 30 ? 1 : (styleRoll < 70 ? 0 : -1);
                this.roundScores[i][this.roundIndex - 1] += styleBonus;
                Math.abs(this.random.nextInt() % 100);
                int judgeBase;
                int judgeLevel = (judgeBase = tier == 1 ? Math.abs(this.random.nextInt() % 10)
                        : (tier == 2 ? 4 - Math.abs(this.random.nextInt() % 3) : 4 + Math.abs(this.random.nextInt() % 4))) + this.opponentsLevel;

                for(int judge = 0; judge < 3; ++judge) {
                    int judgeRoll = Math.abs(this.random.nextInt() % 100);
                    int judgeScore;
                    // Each judge adds ten times the tier-based level, varied by −1, 0 or +1 like
                    // the player's judges and capped at 90.
                    if ((judgeScore = 10 * (judgeLevel + (judgeRoll < 10 ? 1 : (judgeRoll < 30 ? -1 : 0)))) > 90) {
                        judgeScore = 90;
                    }

                    this.roundScores[i][this.roundIndex - 1] += judgeScore;
                }

                if (this.roundScores[i][this.roundIndex - 1] < 0) {
                    this.roundScores[i][this.roundIndex - 1] = 0;
                }
            }
        }

    }

    /**
     * Centres a block of lines on y 165 by setting the shared menu offset, and returns the block
     * height. With a line height of 15, four lines give 64 and an offset of 133.
     */
    private static int layoutLines(int lines) {
        FoofaGameCanvas.menuOffsetY = 165 - lines * (FoofaGameCanvas.lineHeight + 1) / 2;
        return lines * (FoofaGameCanvas.lineHeight + 1);
    }

    /**
     * Intro panel before each jump: a title chosen by mode and round, the player name, the hill
     * name and a prompt line.
     */
    private void drawLevelMenu(int round, Graphics graphics) {
        this.drawCurtain(graphics, layoutLines(5) + 10);
        graphics.translate(120, FoofaGameCanvas.menuOffsetY);
        int titleId;
        if (round == 0) {
            titleId = 5;
        } else {
            titleId = 51 + round;
        }

        if (inView(graphics.getTranslateY())) {
            TextRenderer.drawText(titleId, 0, 0, 0, graphics, 1);
        }

        graphics.translate(0, FoofaGameCanvas.lineHeight + 1);
        if (inView(graphics.getTranslateY())) {
            TextRenderer.drawFormatted(24, 0, " " + this.playerNames[this.currentPlayer], 0, 0, 0, 0, graphics, 1);
        }

        graphics.translate(0, FoofaGameCanvas.lineHeight + 1);
        if (inView(graphics.getTranslateY())) {
            TextRenderer.drawFormatted(68, 0, "", 34 + this.hillIndex, 0, 0, 0, 0, 0, graphics, 1);
        }

        graphics.translate(0, 2 * (FoofaGameCanvas.lineHeight + 1));
        if (inView(graphics.getTranslateY())) {
            TextRenderer.drawText(80, 0, 0, 0, graphics, 1);
        }

    }

    /**
     * Result list sorted by sortByScore, five rows from scrollCopy, with tied scores sharing a
     * blank place and scores shown in tenths. In single-hill mode the panel sizes to the player
     * count, at most 8 lines.
     */
    private void drawLevelList(int round, Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        int lines = 8;
        if (this.singleHill && (lines = this.playerCount + 3) - 3 > 5) {
            lines = 8;
        }

        this.drawCurtain(graphics, layoutLines(lines) + 10);
        int roundTextId;
        if (round == 0) {
            roundTextId = 5;
        } else {
            roundTextId = 52 + (round == 1 ? 1 : 0);
            --round;
        }

        graphics.translate(120, FoofaGameCanvas.menuOffsetY);
        if (round < 2) {
            if (inView(graphics.getTranslateY())) {
                TextRenderer.drawFormatted(54, 0, "", roundTextId, 0, 0, 0, 0, 0, graphics, 1);
            }
        } else if (inView(graphics.getTranslateY())) {
            TextRenderer.drawText(55, 0, 0, 0, graphics, 1);
        }

        graphics.translate(0, FoofaGameCanvas.lineHeight + 1);
        int[] places = new int[8];
        places[0] = 1;

        for(int i = 0; i < 8; ++i) {
            if (i != 0 && this.sortedScores[i] != this.sortedScores[i - 1]) {
                places[i] = i + 1;
            } else if (i != 0) {
                places[i] = -1;
            }
        }

        FoofaGameCanvas.showUpArrow = false;
        FoofaGameCanvas.showDownArrow = false;

        for(int row = this.scrollCopy; row < 8 + this.scrollCopy; ++row) {
            if (this.scrollCopy > 0) {
                FoofaGameCanvas.showDownArrow = true;
            }

            if (this.scrollCopy + 5 < 8 && this.scrollCopy + 5 < this.playerCount) {
                FoofaGameCanvas.showUpArrow = true;
            }

            if (row < 5 + this.scrollCopy && row < this.playerCount + this.scrollCopy) {
                graphics.translate(0, FoofaGameCanvas.lineHeight + 1);
                String name = this.sortedNames[row];
                if (inView(graphics.getTranslateY())) {
                    int columnX = this.panelSprite.getWidth() / 2 - 10;
                    String place = places[row] < 0 ? "   " : places[row] + ". ";
                    TextRenderer.drawText(place + name, -columnX, 0, 0, 0, graphics, 4);
                    TextRenderer.drawText("" + this.sortedScores[row] / 10 + "," + this.sortedScores[row] % 10, columnX, 0, 0, 0, graphics, 8);
                }
            }
        }

    }

    /**
     * Column 2 becomes the sum of both rounds for every slot, including any still at the cleared
     * −1.
     */
    private void sumScores() {
        for(int i = 0; i < 8; ++i) {
            this.roundScores[i][2] = this.roundScores[i][0] + this.roundScores[i][1];
        }

    }

    /**
     * Orders slots by ranking points, highest first, by selection sort into rankOrder, leaving
     * rankScores in slot order.
     */
    private void sortRanking() {
        int[] scores = new int[this.rankScores.length];

        for(int i = 0; i < 8; ++i) {
            this.rankOrder[i] = i;
            scores[i] = this.rankScores[i];
        }

        for(int i = 0; i < 7; ++i) {
            int best = i;

            for(int j = i + 1; j < 8; ++j) {
                if (scores[j] > scores[best]) {
                    best = j;
                }
            }

            int score = scores[best];
            scores[best] = scores[i];
            scores[i] = score;
            int order = this.rankOrder[best];
            this.rankOrder[best] = this.rankOrder[i];
            this.rankOrder[i] = order;
        }

    }

    /**
     * Marks every slot's scores as −1, below any real score, before a single-hill session.
     */
    private void clearRecords() {
        for(int i = 0; i < 8; ++i) {
            this.roundScores[i][0] = -1;
            this.roundScores[i][1] = -1;
            this.roundScores[i][2] = -1;
        }

    }

    /**
     * Copies names and one score column (column 2 for round 2, otherwise column 0) and
     * selection-sorts them highest first, keeping sortedOrder as the slot of each row.
     */
    private void sortByScore(int round) {
        this.sortedNames = new String[8];
        this.sortedScores = new int[8];
        this.sortedOrder = new int[8];

        for(int i = 0; i < 8; ++i) {
            this.sortedNames[i] = this.playerNames[i];
            this.sortedScores[i] = this.roundScores[i][round == 2 ? 2 : 0];
            this.sortedOrder[i] = i;
        }

        for(int i = 0; i < 7; ++i) {
            int best = i;

            for(int j = i + 1; j < 8; ++j) {
                if (this.sortedScores[j] > this.sortedScores[best]) {
                    best = j;
                }
            }

            int score = this.sortedScores[best];
            this.sortedScores[best] = this.sortedScores[i];
            this.sortedScores[i] = score;
            String name = this.sortedNames[best];
            this.sortedNames[best] = this.sortedNames[i];
            this.sortedNames[i] = name;
            int order = this.sortedOrder[best];
            this.sortedOrder[best] = this.sortedOrder[i];
            this.sortedOrder[i] = order;
        }

    }
}
