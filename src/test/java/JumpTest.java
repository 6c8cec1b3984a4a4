/*
 * Plays one competition on the first hill through the running MIDlet, then calls SkiJumpGame's
 * scoring methods directly. The tests run in @Order sequence and share the static game and the
 * canvas's static screens, so each test starts where the last one left off. Test 2 ends back at
 * state 1, test 3 starts its run-up from there, and test 4 starts from state 1 and quits to the
 * main menu. Tests 5 to 7 press no keys: they set the game's fields and call private methods, by
 * name through the driver's call helper or through reflection.
 */
import java.lang.reflect.Method;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A competition on one hill: scripted jumps through the real MIDlet, then the jump's rules. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class JumpTest extends GameDriver {

    /**
     * Read once after start-up; the tests read and write its public fields while the game keeps
     * running.
     */
    static SkiJumpGame game;

    @BeforeAll
    static void toTheHill() throws Exception {
        startToMainMenu(false);
        // The game hangs off the canvas's static gameState, so this is the same object the running
        // game uses, not a copy.
        game = FoofaGameCanvas.gameState.skiGame;
    }

    /** From the title card to the run-up; the edge is near when the hint shows. */
    static void toTheRunUp() {
        // The run-up can only start once loading has finished, the game is in state 1 and the hill
        // surface array exists; SELECT before that would be pressed on a card that is not ready.
        waitUntil(() -> !game.loading && game.state == 1 && game.surfaceHeights != null);
        frames(20);
        pressNow(SELECT);
        waitUntil(() -> game.inRunUp);
    }

    /** Fire on each card of the competition until the state is reached. */
    static void advanceTo(int state) {
        // Takes several presses when cards lie between the current state and the target. There is
        // no timeout, so the loop never ends if that state is never reached.
        while (game.state != state) {
            // Presses only once no transition is running and the game's transition counter has
            // reached 160, so each press lands on a settled card.
            waitUntil(() -> !FoofaGameCanvas.transitioning && game.transition >= 160);
            pressNow(SELECT);
        }
    }

    /**
     * Spins on Thread.yield with no frame stepping and no timeout. It rechecks the condition as
     * often as the scheduler allows, which keeps the take-off close to the point the test waits
     * for.
     */
    static void waitFast(java.util.function.BooleanSupplier condition) {
        while (!condition.getAsBoolean()) {
            Thread.yield();
        }
    }

    /**
     * From Start, UP twice reaches the hill slider; RIGHT, RIGHT, LEFT moves the hill from 0 to 1.
     * DOWN, RIGHT sets wind to 1, and LEFT, UP puts it back and returns to the slider. Nine RIGHTs
     * then move the hill from 1 to 10, which MenusTest shows is locked, so Start opens an unlock
     * hint.
     */
    @Test
    @Order(1)
    void slidersChooseTheHillAndTheWind() {
        choose(FoofaGameCanvas.playItem);
        choose(FoofaGameCanvas.competitionItem);
        assertEquals(FoofaGameCanvas.startItem, FoofaGameCanvas.competitionMenu.currentItem());
        press(UP, UP);
        press(RIGHT, RIGHT, LEFT);
        assertEquals(1, FoofaGameCanvas.selectedLevel);
        assertTrue(FoofaGameCanvas.levelSlider.getLabel().endsWith(TextRenderer.strings[35][0]));
        press(DOWN, RIGHT);
        assertEquals(1, FoofaGameCanvas.windItem.value);
        press(LEFT, UP);
        for (int i = 0; i < 9; i++) {
            press(RIGHT);
        }
        press(DOWN, DOWN, SELECT);
        assertEquals(FoofaGameCanvas.unlockHintScreens[0], FoofaGameCanvas.currentScreen, "a locked hill tells how to unlock it");
        press(RIGHT_SOFT);
        assertEquals(FoofaGameCanvas.competitionMenu, FoofaGameCanvas.currentScreen);
        // The first RIGHT_SOFT leaves the competition menu and the second leaves the play menu.
        press(RIGHT_SOFT, RIGHT_SOFT);
        assertEquals(FoofaGameCanvas.mainMenu, FoofaGameCanvas.currentScreen);
    }

    /**
     * Takes off in the last 14 units before the edge point kX, then presses three times in flight.
     * The jump must score, land past kX and become the hill's first record, stored as the slot
     * name and " " plus the points.
     */
    @Test
    @Order(2)
    void aJumpFromTheEdgeLandsPastItAndSetsTheRecord() {
        startCompetition(0, 0);
        toTheRunUp();
        assertTrue(FoofaMidlet.player == null, "sound is off");
        waitFast(() -> game.jumpPosX >= game.kX - 14);
        // Calls the canvas directly rather than pressNow, so the press lands straight after the
        // position check.
        FoofaMidlet.instance.canvas.keyPressed(SELECT);
        FoofaMidlet.instance.canvas.keyReleased(SELECT);
        assertTrue(game.flying);
        frames(12);
        pressNow(SELECT);
        pressNow(SELECT);
        pressNow(SELECT);
        // The jump ends in state 19 or 6; the next assertion requires 19, the record card.
        waitUntil(() -> game.state == 19 || game.state == 6);
        assertTrue(game.points > 0);
        assertTrue(game.lastLandingX > game.kX);
        assertEquals(" " + game.points, FoofaGameCanvas.highScores[0][0][1]);
        assertEquals(FoofaGameCanvas.slotNames[0], FoofaGameCanvas.highScores[0][0][0]);
        assertEquals(19, game.state, "a new hill record is shown");
        advanceTo(10);
        advanceTo(11);
        int[] yesLabel = new int[30 * 14];
        // Reads a 30 by 14 block at the bottom-left, starting lineHeight plus 2 pixels above the
        // bottom of a 320-high screen, where the left soft key's label is drawn.
        paintOnce(game).getRGB(yesLabel, 0, 30, 0, 320 - FoofaGameCanvas.lineHeight - 2, 30, 14);
        // The mask keeps the top two bits of each channel, so a pixel matches only when red, green
        // and blue are each at least 192.
        assertTrue(java.util.Arrays.stream(yesLabel).anyMatch(p -> (p & 0xC0C0C0) == 0xC0C0C0), "the soft keys' labels show on black");
        advanceTo(1);
        assertEquals(0, game.currentPlayer, "play again starts with the first player");
    }

    /**
     * Pressing after jumpPosX has passed kX is too late: jumpState becomes 6 and the jump scores
     * 0. The test then goes through the same cards back to state 1 for the next test.
     */
    @Test
    @Order(3)
    void aMissedTakeOffScoresNothing() {
        toTheRunUp();
        waitUntil(() -> game.jumpPosX > game.kX);
        pressNow(SELECT);
        assertEquals(6, game.jumpState);
        waitUntil(() -> game.state == 6);
        assertEquals(0, game.points);
        advanceTo(10);
        advanceTo(11);
        advanceTo(1);
    }

    /**
     * Each press waits until no transition is running, so it acts on the settled view. From the
     * run-up, RIGHT_SOFT opens the game menu and DOWN, SELECT opens options. RIGHT_SOFT returns,
     * DOWN, DOWN, SELECT opens the quit view, and SELECT confirms it.
     */
    @Test
    @Order(4)
    void theGameMenuQuitsToTheMainMenu() {
        waitUntil(() -> game.state == 1);
        frames(20);
        pressNow(SELECT);
        waitUntil(() -> SkiJumpGame.hintShown);
        pressNow(RIGHT_SOFT);
        assertTrue(SkiJumpGame.menuOpen);
        waitUntil(() -> !FoofaGameCanvas.transitioning);
        pressNow(DOWN);
        pressNow(SELECT);
        assertEquals(SkiJumpGame.currentView, SkiJumpGame.optionsView);
        waitUntil(() -> !FoofaGameCanvas.transitioning);
        pressNow(RIGHT_SOFT);
        waitUntil(() -> !FoofaGameCanvas.transitioning);
        pressNow(DOWN, DOWN);
        pressNow(SELECT);
        assertEquals(SkiJumpGame.quitView, SkiJumpGame.currentView);
        waitUntil(() -> !FoofaGameCanvas.transitioning);
        pressNow(SELECT);
        waitUntil(() -> FoofaGameCanvas.currentScreen == FoofaGameCanvas.mainMenu);
        frames(3);
        // Paints the main menu once so its drawing code runs after the game has been left.
        paintOnce(FoofaGameCanvas.gameState.menuCanvas);
    }

    /**
     * Points are twice the distance past kX: 100 gives 200, 33 gives 66 within one point for
     * rounding, and landing on kX gives 0.
     */
    @Test
    @Order(5)
    void pointsComeFromTheDistancePastTheEdge() throws Exception {
        game.jumpPosX = game.kX + 100;
        call("chooseStyle");
        assertEquals(200, game.points);
        game.jumpPosX = game.kX + 33;
        call("chooseStyle");
        assertTrue(Math.abs(game.points - 66) <= 1);
        game.jumpPosX = game.kX;
        call("chooseStyle");
        assertEquals(0, game.points);
    }

    @Test
    @Order(6)
    void judgesMarkTheLanding() throws Exception {
        // Each row holds jumpState, crashState and the lowest allowed mark. Marks must lie from
        // that mark up to two above it, capped at 9: {3, 0, 8} allows 8 or 9, and {3, 1, 5} allows
        // 5 to 7.
        int[][] cases = {{3, 0, 8}, {1, 0, 6}, {6, 0, 2}, {0, 0, 2}, {3, 1, 5}};
        for (int[] c : cases) {
            game.jumpState = c[0];
            game.crashState = c[1];
            // Twenty calls per case, because the marks may differ between calls.
            for (int i = 0; i < 20; i++) {
                call("computeJudgeScores");
                for (int mark : game.judgeScores) {
                    assertTrue(mark >= c[2] && mark <= Math.min(9, c[2] + 2), "state " + c[0] + " mark " + mark);
                }
            }
        }
    }

    /**
     * The table holds 500, 200 and three 0s. 300 ranks at index 1. 0 gets -1 because it does not
     * beat the 0s already there.
     */
    @Test
    @Order(7)
    void recordsAreInsertedInOrder() throws Exception {
        game.hillIndex = 5;
        String[] scores = {" 500", " 200", " 0", " 0", " 0"};
        for (int i = 0; i < 5; i++) {
            FoofaGameCanvas.highScores[5][i][0] = "P" + i;
            FoofaGameCanvas.highScores[5][i][1] = scores[i];
        }
        game.points = 300;
        game.state = 4;
        game.singleHill = false;
        Method rank = SkiJumpGame.class.getDeclaredMethod("findRank", int.class);
        rank.setAccessible(true);
        assertEquals(1, rank.invoke(game, 300));
        assertEquals(-1, rank.invoke(game, 0));
        Method update = SkiJumpGame.class.getDeclaredMethod("updateHighScores", int.class, int.class);
        update.setAccessible(true);
        // Inserting at rank 1 moves 200 and its name down one row to index 2. The bottom row keeps
        // a value, and that value is not the 500 from the top.
        update.invoke(game, 300, 1);
        assertEquals(" 500", FoofaGameCanvas.highScores[5][0][1]);
        assertEquals(" 300", FoofaGameCanvas.highScores[5][1][1]);
        assertEquals(" 200", FoofaGameCanvas.highScores[5][2][1]);
        assertEquals("P1", FoofaGameCanvas.highScores[5][2][0]);
        assertNotNull(FoofaGameCanvas.highScores[5][4][1]);
        assertFalse(FoofaGameCanvas.highScores[5][4][1].equals(" 500"));
    }
}
