/*
 * Walks the player editor of the competition menu: the list of eight slots, the detail rows, name
 * entry with digit keys, colour and the active switch. Tests run in @Order sequence on the same
 * slot 0, so the name typed in test 2 is extended in test 3 and kept in test 4. The last test
 * starts a competition and checks that the game copies the slots' names, colours and active
 * switches.
 */
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The player editor of the competition menu, driven with the phone's keys. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class PlayersTest extends GameDriver {

    @BeforeAll
    static void toThePlayers() throws Exception {
        startToMainMenu(false);
        choose(FoofaGameCanvas.playItem);
        choose(FoofaGameCanvas.competitionItem);
        choose(FoofaGameCanvas.playersItem);
    }

    /**
     * 48 plus a digit is the character code of that digit: 2 gives 50, the code of '2'.
     */
    static void type(int... digits) {
        for (int digit : digits) {
            pressNow(48 + digit);
        }
    }

    /**
     * The slot names start as strings 56 to 63. RIGHT on slot 1 switches it active and LEFT
     * switches it off again.
     */
    @Test
    @Order(1)
    void theListShowsEightPlayersAndSwitchesThemActive() {
        assertFalse(FoofaMidlet.isPlaying(), "No to the sound question keeps it silent");
        assertTrue(FoofaGameCanvas.inSlotSelect);
        for (int i = 0; i < 8; i++) {
            assertEquals(TextRenderer.strings[56 + i][0], FoofaGameCanvas.slotNames[i]);
        }
        press(DOWN, RIGHT);
        assertTrue(FoofaGameCanvas.slotEnabled[1]);
        press(LEFT, UP);
        assertFalse(FoofaGameCanvas.slotEnabled[1]);
        paintOnce(FoofaGameCanvas.gameState.menuCanvas);
    }

    @Test
    @Order(2)
    void aNameIsTypedWithThePhoneKeys() {
        press(LEFT_SOFT);
        assertTrue(FoofaGameCanvas.inDetailView);
        press(SELECT);
        assertTrue(FoofaGameCanvas.inNameEntry);
        // Four CLEARs empty the old name.
        for (int i = 0; i < 4; i++) {
            pressNow(CLEAR);
        }
        // Keypad letters: 2, 2 gives B and 6, 6, 6 gives O. After the wait, 2, 2 adds another B
        // and one 5 adds J, which CLEAR removes, leaving BOB.
        type(2, 2, 6, 6, 6);
        frames(14);
        type(2, 2, 5);
        pressNow(CLEAR);
        pressNow(LEFT_SOFT);
        assertTrue(FoofaGameCanvas.inDetailView);
        assertEquals("BOB", FoofaGameCanvas.slotNames[0]);
    }

    @Test
    @Order(3)
    void namesStopAtSixLetters() {
        press(SELECT);
        // Single taps would add P, T, W, D, G, J and M. Only three fit after the three letters
        // already there, so the name stops at BOBPTW.
        type(7, 8, 9, 3, 4, 5, 6);
        frames(14);
        pressNow(LEFT_SOFT);
        assertEquals("BOBPTW", FoofaGameCanvas.slotNames[0]);
    }

    /**
     * The six CLEARs empty the name, and RIGHT_SOFT cancels the entry, so the name before editing
     * comes back.
     */
    @Test
    @Order(4)
    void cancelOnAnEmptyNameRestoresTheOldOne() {
        press(SELECT);
        for (int i = 0; i < 6; i++) {
            pressNow(CLEAR);
        }
        pressNow(RIGHT_SOFT);
        assertTrue(FoofaGameCanvas.inDetailView);
        assertEquals("BOBPTW", FoofaGameCanvas.slotNames[0]);
    }

    @Test
    @Order(5)
    void colourAndActiveAreSwitched() {
        press(DOWN);
        int colour = FoofaGameCanvas.slotPalette[0];
        Image preview = FoofaGameCanvas.previewImages[4];
        press(SELECT);
        // Colours cycle modulo 4: SELECT adds 1, and two LEFTs then take 2, a net +3. From colour
        // 3, for example, SELECT gives 0 and LEFT, LEFT gives 2. The preview image is replaced
        // when the colour changes.
        assertEquals((colour + 1) % 4, FoofaGameCanvas.slotPalette[0]);
        assertNotSame(preview, FoofaGameCanvas.previewImages[4]);
        press(LEFT, LEFT);
        assertEquals((colour + 3) % 4, FoofaGameCanvas.slotPalette[0]);
        // DOWN reaches the active row. SELECT switches slot 0 off and RIGHT switches it on. One
        // more DOWN wraps the cursor to row 0.
        press(DOWN, SELECT);
        assertFalse(FoofaGameCanvas.slotEnabled[0]);
        press(RIGHT);
        assertTrue(FoofaGameCanvas.slotEnabled[0]);
        press(DOWN);
        assertEquals(0, FoofaGameCanvas.gameState.menuCanvas.detailCursor, "the rows wrap");
    }

    /**
     * Switching off slot 0, the only active slot, and leaving shows a notice and makes slot 0
     * active again. RIGHT_SOFT on the notice returns to the competition menu.
     */
    @Test
    @Order(6)
    void leavingWithNoActivePlayerMakesPlayerOneActive() {
        press(RIGHT_SOFT);
        assertTrue(FoofaGameCanvas.inSlotSelect);
        press(LEFT);
        assertFalse(FoofaGameCanvas.slotEnabled[0]);
        press(RIGHT_SOFT);
        assertEquals(FoofaGameCanvas.noActivePlayerScreen, FoofaGameCanvas.currentScreen);
        assertTrue(FoofaGameCanvas.slotEnabled[0]);
        press(RIGHT_SOFT);
        assertEquals(FoofaGameCanvas.competitionMenu, FoofaGameCanvas.currentScreen);
    }

    @Test
    @Order(7)
    void theCompetitionJumpsWithThePlayers() {
        // Slot 2 is set active without keys, so slots 0 and 2 give a player count of 2 while slot
        // 1 stays off.
        FoofaGameCanvas.slotEnabled[2] = true;
        choose(FoofaGameCanvas.startItem);
        SkiJumpGame game = FoofaGameCanvas.gameState.skiGame;
        waitUntil(() -> !game.loading && game.state == 1);
        assertEquals("BOBPTW", game.playerNames[0]);
        assertEquals(FoofaGameCanvas.slotPalette[0], game.playerPalettes[0]);
        assertTrue(game.playerActive[2]);
        assertFalse(game.playerActive[1]);
        assertEquals(2, game.playerCount);
    }
}
