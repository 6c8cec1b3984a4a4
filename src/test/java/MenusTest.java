/*
 * Starts the MIDlet as if for the first time and walks the start-up questions and every main-menu
 * entry with key presses. Tests run in @Order sequence and carry state forward. The language
 * chosen in test 1 stays until test 3 switches it back, and test 2 leaves the hill list at its
 * last row. The last test ends the MIDlet, so it must stay last.
 */
import javax.microedition.media.Player;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The start and the menus, driven through the real MIDlet from a first start. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class MenusTest extends GameDriver {

    @BeforeAll
    static void firstStart() throws Exception {
        start("MoreGames");
    }

    /**
     * At first start the canvas is busy and showing the language list, and RIGHT_SOFT does not
     * leave it. DOWN, SELECT picks the second language, whose first string is "Graj". The sound
     * question follows, and LEFT_SOFT answers it so that music is playing at the main menu.
     */
    @Test
    @Order(1)
    void firstStartAsksLanguageThenSoundThenShowsMainMenu() {
        assertTrue(FoofaGameCanvas.inOptionList);
        assertTrue(GameCanvas.busy);
        press(RIGHT_SOFT);
        assertTrue(FoofaGameCanvas.inOptionList, "the language can't be skipped");
        press(DOWN, SELECT);
        assertEquals("Graj", TextRenderer.strings[0][0]);
        assertEquals(FoofaGameCanvas.soundScreen, FoofaGameCanvas.currentScreen);
        press(LEFT_SOFT);
        assertEquals(FoofaGameCanvas.mainMenu, FoofaGameCanvas.currentScreen);
        assertEquals(Player.STARTED, FoofaMidlet.player.getState());
        paintOnce(FoofaGameCanvas.gameState.menuCanvas);
    }

    /**
     * Main-menu index 2 is below the hills item, so UP from 2 selects it. In the hill list, 17
     * presses of DOWN reach index 17, the last of the 18 hills. The list has to scroll, so
     * scrollOffset turns negative.
     */
    @Test
    @Order(2)
    void selectorMovesAndRightSoftGoesBack() {
        press(DOWN, DOWN);
        assertEquals(2, FoofaGameCanvas.mainMenu.selected);
        press(UP);
        assertEquals(FoofaGameCanvas.hillsItem, FoofaGameCanvas.mainMenu.currentItem());
        press(SELECT);
        assertEquals(FoofaGameCanvas.levelSelectMenu, FoofaGameCanvas.currentScreen);
        for (int i = 0; i < 17; i++) {
            press(DOWN);
        }
        assertEquals(17, FoofaGameCanvas.levelSelectMenu.selected);
        assertTrue(FoofaGameCanvas.levelSelectMenu.scrollOffset < 0, "the list scrolls");
        frames(3);
        assertEquals(0, FoofaGameCanvas.levelSelectMenu.currentItem().direction, "the selected hill is in view");
        press(RIGHT_SOFT);
        assertEquals(FoofaGameCanvas.mainMenu, FoofaGameCanvas.currentScreen);
    }

    /**
     * The first settings row is sound. SELECT sets it to 1 and music stops; RIGHT sets it to 0 and
     * music plays again. DOWN, SELECT twice switches vibration and hints to 1. DOWN, SELECT opens
     * the language list, and UP, SELECT picks the first language, which relabels the strings and
     * the menu items.
     */
    @Test
    @Order(3)
    void optionsSwitchSoundVibrationHintsAndLanguage() {
        choose(FoofaGameCanvas.optionsItem);
        assertEquals(FoofaGameCanvas.settingsMenu, FoofaGameCanvas.currentScreen);
        press(SELECT);
        assertEquals(1, FoofaGameCanvas.soundItem.value);
        assertFalse(FoofaMidlet.isPlaying());
        press(RIGHT);
        assertEquals(0, FoofaGameCanvas.soundItem.value);
        assertTrue(FoofaMidlet.isPlaying());
        press(DOWN, SELECT, DOWN, SELECT);
        assertEquals(1, FoofaGameCanvas.vibrationItem.value);
        assertEquals(1, FoofaGameCanvas.hintItem.value);
        press(DOWN, SELECT);
        assertTrue(FoofaGameCanvas.inOptionList);
        press(UP, SELECT);
        assertFalse(FoofaGameCanvas.inOptionList);
        assertEquals("Play", TextRenderer.strings[0][0]);
        assertEquals("Options", FoofaGameCanvas.optionsItem.getLabel());
        press(RIGHT_SOFT);
    }

    /**
     * Hill 9 is open and hill 10 is locked. Records open on hill 0. LEFT wraps from 0 to 17, and
     * RIGHT, RIGHT goes from 17 through 0 to 1. The first RIGHT_SOFT closes the records and the
     * second leaves the hill list.
     */
    @Test
    @Order(4)
    void hillsShowRecordsOfEachHillAndLockedOnes() {
        choose(FoofaGameCanvas.hillsItem);
        assertEquals(18, FoofaGameCanvas.levelSelectMenu.items.size());
        assertTrue(FoofaGameCanvas.levelItems[9].enabled);
        assertTrue(FoofaGameCanvas.levelItems[10].isLocked());
        press(SELECT);
        assertTrue(FoofaGameCanvas.inHighScores);
        paintOnce(FoofaGameCanvas.gameState.menuCanvas);
        press(LEFT);
        assertEquals(17, FoofaGameCanvas.selectedLevel);
        press(RIGHT, RIGHT);
        assertEquals(1, FoofaGameCanvas.selectedLevel);
        press(RIGHT_SOFT);
        assertFalse(FoofaGameCanvas.inHighScores);
        press(RIGHT_SOFT);
    }

    @Test
    @Order(5)
    void helpTopicsScrollOneRowAtATime() {
        choose(FoofaGameCanvas.helpItem);
        choose(FoofaGameCanvas.helpTwoItem);
        ScrollPane pane = FoofaGameCanvas.helpScreenTwo;
        assertEquals(pane, FoofaGameCanvas.currentScreen);
        waitUntil(() -> !FoofaGameCanvas.transitioning);
        frames(2);
        // Rows that fit in the pane: contentHeight divided by a row's height plus the gap between
        // rows.
        int visible = pane.contentHeight / (pane.lineHeight + pane.gap);
        assertTrue(pane.totalRows > visible, "the text is longer than the pane");
        FoofaMidlet.instance.canvas.keyPressed(DOWN);
        waitUntil(() -> pane.scrolledRows > 0);
        FoofaMidlet.instance.canvas.keyReleased(DOWN);
        int rows = pane.scrolledRows;
        frames(3);
        assertEquals(rows, pane.scrolledRows, "scrolling stops on release");
        // The offset is whole rows: for example, 3 rows with lineHeight 12 and gap 2 give -42.
        assertEquals(-rows * (pane.lineHeight + pane.gap), pane.scrollOffset2);
        // Forty frames of holding is enough to reach the end, so scrolling must stop at totalRows
        // minus the visible rows rather than run past them.
        FoofaMidlet.instance.canvas.keyPressed(DOWN);
        frames(40);
        FoofaMidlet.instance.canvas.keyReleased(DOWN);
        assertEquals(pane.totalRows - visible, pane.scrolledRows, "it stops at the last row");
        press(RIGHT_SOFT);
        assertEquals(FoofaGameCanvas.helpMenu, FoofaGameCanvas.currentScreen);
        press(RIGHT_SOFT);
    }

    @Test
    @Order(6)
    void creditsShowTheVersionAsTheirFirstRow() {
        choose(FoofaGameCanvas.creditsItem);
        waitUntil(() -> !FoofaGameCanvas.transitioning);
        frames(2);
        // The credits have one row more than their text lines: the version row comes first.
        assertEquals(1 + FoofaGameCanvas.creditsScreen.getLineCount(), FoofaGameCanvas.creditsScreen.totalRows);
        assertEquals("1.0.0", FoofaMidlet.instance.getAppProperty("MIDlet-Version"));
        press(RIGHT_SOFT);
    }

    /**
     * RIGHT_SOFT on the question answers No and leaves the planted " 512". LEFT_SOFT answers Yes
     * and sets all five rows of all 18 hills to " 0". The final RIGHT_SOFT leaves the settings
     * menu.
     */
    @Test
    @Order(7)
    void clearRecordsAsksThenEmptiesEveryHill() {
        FoofaGameCanvas.highScores[3][0][1] = " 512";
        choose(FoofaGameCanvas.optionsItem);
        choose(FoofaGameCanvas.clearRecordsItem);
        assertEquals(FoofaGameCanvas.clearRecordsScreen, FoofaGameCanvas.currentScreen);
        press(RIGHT_SOFT);
        assertEquals(" 512", FoofaGameCanvas.highScores[3][0][1], "No keeps the records");
        choose(FoofaGameCanvas.clearRecordsItem);
        press(LEFT_SOFT);
        for (int hill = 0; hill < 18; hill++) {
            for (int i = 0; i < 5; i++) {
                assertEquals(" 0", FoofaGameCanvas.highScores[hill][i][1]);
            }
        }
        press(RIGHT_SOFT);
    }

    /**
     * The main menu has six items here. RIGHT_SOFT answers No and the MIDlet keeps running;
     * LEFT_SOFT answers Yes and it ends.
     */
    @Test
    @Order(8)
    void exitAsksThenQuits() {
        assertEquals(6, FoofaGameCanvas.mainMenu.items.size(), "no More games without MoreGames in the JAD");
        choose(FoofaGameCanvas.exitItem);
        assertEquals(FoofaGameCanvas.quitScreen, FoofaGameCanvas.currentScreen);
        press(RIGHT_SOFT);
        assertEquals(FoofaGameCanvas.mainMenu, FoofaGameCanvas.currentScreen);
        assertFalse(midletEnded());
        choose(FoofaGameCanvas.exitItem);
        press(LEFT_SOFT);
        waitUntil(GameDriver::midletEnded);
    }
}
