/*
 * Tests the promoted-games list and the exit promotion, with an extra descriptor line carrying a
 * long text. The test starts the MIDlet with the "Promo-2" and "MoreGames" arguments, and the
 * second promoted game has a null address. Opening a site and quitting both end the MIDlet.
 * startAgain therefore resets the GameCanvas statics that survive in this JVM before starting
 * again.
 */
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** More games and the promotion on exit, with a JAD whose second promoted game has no address. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class MoreGamesTest extends GameDriver {

    /**
     * new String(new char[30]) holds 30 NUL characters, and each becomes " and-rows". The text
     * grows by 30 such words and wraps over many rows, which test 2 relies on.
     */
    static final String ADDRESS = "games.localhost/more-games-for-your-phone-with-a-long-address-text"
            + " that-wraps-over-several-rows" + new String(new char[30]).replace("\0", " and-rows");

    @BeforeAll
    static void firstStart() throws Exception {
        // Set before the start so the descriptor the MIDlet reads carries this line.
        jadExtra = "MoreGames: " + ADDRESS + "\n";
        startToMainMenu(false, "Promo-2", "MoreGames");
    }

    /** A new start in this JVM, with the statics a new VM would hold. */
    static void startAgain() throws Exception {
        // A new VM would start with mode 0 and neither flag set. Without this reset the next start
        // would inherit the ended run's mode and site choice.
        GameCanvas.mode = 0;
        GameCanvas.openWebsite = false;
        GameCanvas.promoChosen = false;
        startToMainMenu(false, "Promo-2", "MoreGames");
    }

    /**
     * The list holds 3 games and wraps. DOWN steps back from 0 to 2; UP steps forward from 2 to 0,
     * and RIGHT from 0 to 1. Mode 1 is the list and mode 0 the main menu.
     */
    @Test
    @Order(1)
    void moreGamesCyclesThroughThePromotedGamesAndGoesBack() {
        choose(FoofaGameCanvas.moreGamesItem);
        assertEquals(1, GameCanvas.mode);
        assertEquals(3, FoofaGameCanvas.gameState.promoCount);
        press(DOWN);
        assertEquals(2, FoofaGameCanvas.gameState.selectedPromo);
        press(UP, RIGHT);
        assertEquals(1, FoofaGameCanvas.gameState.selectedPromo);
        paintOnce(FoofaGameCanvas.gameState.menuCanvas);
        press(RIGHT_SOFT);
        assertEquals(0, GameCanvas.mode);
        assertEquals(FoofaGameCanvas.mainMenu, FoofaGameCanvas.currentScreen);
    }

    @Test
    @Order(2)
    void aGameWithoutAddressShowsTheMoreGamesTextScrolled() {
        choose(FoofaGameCanvas.moreGamesItem);
        // Steps right until game 1, the one without an address, is selected.
        while (FoofaGameCanvas.gameState.selectedPromo != 1) {
            press(RIGHT);
        }
        assertNull(FoofaGameCanvas.gameState.promoAddresses[1]);
        // SELECT on a game with no address switches to mode 3, which shows the long text.
        press(SELECT);
        assertEquals(3, GameCanvas.mode);
        waitUntil(() -> !FoofaGameCanvas.transitioning);
        frames(3);
        FoofaGameCanvas menu = FoofaGameCanvas.gameState.menuCanvas;
        assertTrue(menu.messageHeight > 8, "the text is long");
        // Each DOWN scrolls one lineHeight up, so two give -2 times lineHeight and UP returns one
        // row. RIGHT_SOFT goes back to the list, mode 1.
        press(DOWN, DOWN);
        assertEquals(-2 * FoofaGameCanvas.lineHeight, menu.messageScroll);
        press(UP);
        assertEquals(-FoofaGameCanvas.lineHeight, menu.messageScroll);
        press(RIGHT_SOFT);
        assertEquals(1, GameCanvas.mode);
    }

    @Test
    @Order(3)
    void openClosesTheGameAndOpensTheSite() {
        // LEFT from game 1 selects game 0. LEFT_SOFT ends the MIDlet with openWebsite set and
        // siteAddress holding game 0's address.
        press(LEFT);
        assertEquals(0, FoofaGameCanvas.gameState.selectedPromo);
        press(LEFT_SOFT);
        waitUntil(GameDriver::midletEnded);
        assertTrue(GameCanvas.openWebsite);
        assertEquals("games.localhost/ski-flight", GameCanvas.siteAddress);
    }

    /**
     * Answering Yes to exit shows a promoted game in mode 2 instead of quitting. RIGHT_SOFT then
     * quits without opening a site.
     */
    @Test
    @Order(4)
    void exitShowsAPromotedGameThenQuits() throws Exception {
        startAgain();
        choose(FoofaGameCanvas.exitItem);
        press(LEFT_SOFT);
        assertEquals(2, GameCanvas.mode);
        assertFalse(midletEnded());
        press(RIGHT_SOFT);
        waitUntil(GameDriver::midletEnded);
        assertFalse(GameCanvas.openWebsite);
    }

    @Test
    @Order(5)
    void theExitPromotionOpensItsSite() throws Exception {
        startAgain();
        choose(FoofaGameCanvas.exitItem);
        press(LEFT_SOFT);
        // Sets the selection directly, so SELECT opens game 2's site and ends the MIDlet.
        FoofaGameCanvas.gameState.selectedPromo = 2;
        press(SELECT);
        waitUntil(GameDriver::midletEnded);
        assertEquals("games.localhost/ice-hockey", GameCanvas.siteAddress);
    }
}
