/*
 * Points user.home at a new temporary folder and starts the emulator with a file record store, so
 * saved data survives an exit and a new start in this JVM. Tests run in @Order sequence. Test 1
 * plays a whole tournament by forcing each jump's result, test 2 leaves one midway and continues
 * it, and test 3 restarts and checks what was saved. Test 4 calls the ranking methods directly on
 * set scores. step and the reflection helpers reach private fields and methods of SkiJumpGame.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The tournament over ten hills, quitting and continuing it, and what a new start finds again. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class TournamentTest extends GameDriver {

    static SkiJumpGame game;

    @BeforeAll
    static void firstStart() throws Exception {
        // A new temporary home means no record store is left from earlier runs.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        emulatorArgs = new String[] {"--rms", "file"};
        startToMainMenu(false);
        game = FoofaGameCanvas.gameState.skiGame;
    }

    /**
     * Reads a private field of the shared game by name; ints casts the result to an int array.
     */
    static Object field(String name) throws Exception {
        Field field = SkiJumpGame.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(game);
    }

    static int[] ints(String name) throws Exception {
        return (int[]) field(name);
    }

    /** Play > Tournament, then Start from its menu. */
    static void startTournament() {
        choose(FoofaGameCanvas.playItem);
        choose(FoofaGameCanvas.tournamentItem);
        assertEquals(FoofaGameCanvas.tournamentMenu, FoofaGameCanvas.currentScreen);
        choose(FoofaGameCanvas.startItem);
        // Start is complete once loading has finished, the menu state is 1 and the hill surface
        // exists.
        waitUntil(() -> !game.loading && game.menuState == 1 && game.surfaceHeights != null);
    }

    /** One card of the tournament on: a jump of the given distance points ends at once. */
    static void step(int points) throws Exception {
        // Holds the canvas's monitor, so the change does not interleave with code that
        // synchronizes on the canvas.
        synchronized (FoofaMidlet.instance.canvas) {
            // In menu state 4 the jump is ended at once with the given points and jumpState 3. Any
            // other state moves on one card with enterTournamentState(false, true).
            if (game.menuState == 4) {
                game.points = points;
                game.jumpState = 3;
                call("endJump");
            } else {
                game.enterTournamentState(false, true);
            }
        }
    }

    @Test
    @Order(1)
    void aTournamentIsPlayedOverTenHillsToItsWinner() throws Exception {
        startTournament();
        assertEquals(1, FoofaGameCanvas.continueFlag);
        game.paused = true;
        int hills = 0;
        int rounds = 0;
        // Each pass moves one card on. State 15 shows a round's results and 16 a hill's, so 20
        // rounds over 10 hills means two rounds per hill. A jump of 3000 puts player 0 first each
        // time, so the ranking total grows by 100 per hill.
        while (game.menuState != 18) {
            step(3000);
            if (game.menuState == 15) {
                rounds++;
                assertEquals(game.sortedNames[0], FoofaGameCanvas.slotNames[0], "the round's results");
            } else if (game.menuState == 16) {
                hills++;
                assertEquals(100 * hills, ints("rankScores")[0], "the winner of each hill gets 100");
            }
        }
        game.paused = false;
        assertEquals(20, rounds);
        assertEquals(10, hills);
        assertEquals(0, ints("rankOrder")[0], "the player wins");
        waitUntil(() -> FoofaGameCanvas.currentScreen == FoofaGameCanvas.mainMenu);
        assertEquals(0, FoofaGameCanvas.continueFlag);
        // Winning unlocks index 0 of unlockedHills, and that enables hill item 10.
        assertTrue(FoofaGameCanvas.unlockedHills[0], "winning against easy opponents unlocks hill 11");
        assertTrue(FoofaGameCanvas.levelItems[10].enabled);
    }

    @Test
    @Order(2)
    void aTournamentLeftInTheMiddleIsContinued() throws Exception {
        startTournament();
        game.paused = true;
        // 500 per jump until the first card of round index 2, then one more step so the game has
        // moved past that card.
        while (!(game.menuState == 1 && game.roundIndex == 2)) {
            step(500);
        }
        step(500);
        game.paused = false;
        waitUntil(() -> SkiJumpGame.hintShown);
        // Copies the totals and the first round score, to compare after continuing.
        int[] scores = ints("rankScores").clone();
        int round = ((int[][]) field("roundScores"))[0][0];
        // RIGHT_SOFT opens the game menu, three DOWNs and SELECT choose quit, and SELECT confirms.
        // The continue flag is then 2.
        pressNow(RIGHT_SOFT);
        waitUntil(() -> !FoofaGameCanvas.transitioning);
        pressNow(DOWN, DOWN, DOWN, SELECT);
        waitUntil(() -> !FoofaGameCanvas.transitioning);
        pressNow(SELECT);
        waitUntil(() -> FoofaGameCanvas.currentScreen == FoofaGameCanvas.mainMenu);
        assertEquals(2, FoofaGameCanvas.continueFlag);
        choose(FoofaGameCanvas.playItem);
        choose(FoofaGameCanvas.tournamentItem);
        assertEquals(FoofaGameCanvas.continueScreen, FoofaGameCanvas.currentScreen);
        // RIGHT_SOFT answers No and opens the Tournament menu. RIGHT_SOFT again leaves it, and
        // choosing Tournament again with LEFT_SOFT continues. The saved round 2 of hill 0 and the
        // saved totals come back.
        press(RIGHT_SOFT);
        assertEquals(FoofaGameCanvas.tournamentMenu, FoofaGameCanvas.currentScreen, "No opens the Tournament menu");
        press(RIGHT_SOFT);
        choose(FoofaGameCanvas.tournamentItem);
        press(LEFT_SOFT);
        waitUntil(() -> !game.loading && game.menuState == 1 && game.surfaceHeights != null);
        assertEquals(2, game.roundIndex);
        assertEquals(0, game.hillIndex);
        assertArrayEquals(scores, ints("rankScores"));
        assertEquals(round, ((int[][]) field("roundScores"))[0][0]);
    }

    @Test
    @Order(3)
    void aNewStartFindsSettingsPlayersRecordsAndTheTournament() throws Exception {
        FoofaGameCanvas.vibrationItem.value = 1;
        FoofaGameCanvas.hintItem.value = 1;
        FoofaGameCanvas.windItem.value = 2;
        FoofaGameCanvas.opponentsItem.value = 1;
        TextRenderer.loadLanguage(GameCanvas.textsFile, 1);
        FoofaGameCanvas.slotNames[3] = "ZED";
        FoofaGameCanvas.slotPalette[3] = 2;
        FoofaGameCanvas.slotEnabled[3] = true;
        FoofaGameCanvas.highScores[4][0] = new String[] {"ZED", " 777"};
        // Exits so the changed settings, player slot 3, the hill 4 record and the unfinished
        // tournament can be saved before the new start.
        FoofaGameCanvas.gameState.exit();
        waitUntil(GameDriver::midletEnded);
        // what a new JVM would hold
        FoofaGameCanvas.continueFlag = 0;
        // Clears the statics that survive in this JVM, so the checks below pass only if the values
        // are read back from the record store.
        FoofaGameCanvas.unlockedHills[0] = false;
        start();
        game = FoofaGameCanvas.gameState.skiGame;
        assertFalse(FoofaGameCanvas.inOptionList, "no language question");
        assertEquals("Graj", TextRenderer.strings[0][0]);
        assertEquals(1, FoofaGameCanvas.vibrationItem.value);
        assertEquals(1, FoofaGameCanvas.hintItem.value);
        assertEquals(2, FoofaGameCanvas.windItem.value);
        assertEquals(1, FoofaGameCanvas.opponentsItem.value);
        assertEquals("ZED", FoofaGameCanvas.slotNames[3]);
        assertEquals(2, FoofaGameCanvas.slotPalette[3]);
        assertTrue(FoofaGameCanvas.slotEnabled[3]);
        assertEquals(" 777", FoofaGameCanvas.highScores[4][0][1]);
        assertTrue(FoofaGameCanvas.levelItems[10].enabled, "the unlocked hill stays unlocked");
        assertTrue(FoofaGameCanvas.continueFlag > 0);
        assertEquals(2, game.roundIndex);
        press(SELECT);
        choose(FoofaGameCanvas.playItem);
        choose(FoofaGameCanvas.tournamentItem);
        assertEquals(FoofaGameCanvas.continueScreen, FoofaGameCanvas.currentScreen);
    }

    @Test
    @Order(4)
    void standingsShareTiedPlacesAndAwardPointsByPlace() throws Exception {
        // Fills column 2 of roundScores with 50, 90, 90, 10, 70, 0, 0, 30 and clears the totals;
        // sortByScore(2) then sorts on that column.
        int[][] rounds = (int[][]) field("roundScores");
        game.playerNames = new String[8];
        int[] totals = {50, 90, 90, 10, 70, 0, 0, 30};
        for (int i = 0; i < 8; i++) {
            rounds[i][2] = totals[i];
            ints("rankScores")[i] = 0;
        }
        Method sort = SkiJumpGame.class.getDeclaredMethod("sortByScore", int.class);
        sort.setAccessible(true);
        sort.invoke(game, 2);
        assertEquals(90, game.sortedScores[0]);
        assertEquals(0, game.sortedScores[7]);
        call("computeRanking");
        // By place: the two 90s tie for first and get 100 each, and 70 gets 60. Then 50 gets 50,
        // 30 gets 45 and 10 gets 40. The two 0s share the same place and get 32 each.
        assertArrayEquals(new int[] {50, 100, 100, 40, 60, 32, 32, 45}, ints("rankScores"));
        call("sortRanking");
        // After sorting the totals, index 1 is the second 100-scorer, index 2 is player 4 with 60,
        // and index 3 is player 0 with 50.
        int[] order = ints("rankOrder");
        assertEquals(100, ints("rankScores")[order[1]]);
        assertEquals(4, order[2]);
        assertEquals(0, order[3]);
    }
}
