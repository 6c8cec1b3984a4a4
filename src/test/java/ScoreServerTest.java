/*
 * Starts a separate score server process on a free loopback port and puts its URL in the
 * descriptor line the MIDlet reads. The tests then send hill records from the records screen. Each
 * result is checked on the game's screen and in the text the server returns at its records path.
 * The ordered tests share the server's stored records, and the last one stops the server.
 */
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Sending a hill's record from its records screen to the stand-in score server on loopback. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ScoreServerTest extends GameDriver {

    static int port;
    static Process server;

    @BeforeAll
    static void serverAndGame() throws Exception {
        // Port 0 lets the system pick a free port. The socket is closed at once so the server
        // process can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Runs the server from its source file with the same JDK as the tests, passing the port.
        // inheritIO sends its output to the test's console.
        server = new ProcessBuilder(java, "stubs/ScoreServer.java", "" + port).inheritIO().start();
        // Polls until a connection succeeds, so the game never sends before the server is
        // listening.
        waitUntil(() -> {
            try (Socket socket = new Socket("localhost", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        jadExtra = "ScoreServer: http://localhost:" + port + "/\n";
        startToMainMenu(false, "ScoreServer");
        choose(FoofaGameCanvas.hillsItem);
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    /** Hills > the hill's records > Send > Yes, then the answer's screen. */
    static void send(int hill) {
        // Moves the hill list one row at a time toward the wanted index.
        while (FoofaGameCanvas.levelSelectMenu.selected != hill) {
            press(FoofaGameCanvas.levelSelectMenu.selected < hill ? DOWN : UP);
        }
        // SELECT opens the hill's records and LEFT_SOFT asks to send. The LEFT_SOFT after the
        // check answers Yes.
        press(SELECT, LEFT_SOFT);
        assertEquals(FoofaGameCanvas.confirmScreen, FoofaGameCanvas.currentScreen);
        press(LEFT_SOFT);
        // Returns once the sending screen has been replaced by the result or the error screen.
        waitUntil(() -> FoofaGameCanvas.currentScreen != FoofaGameCanvas.sendingScreen);
    }

    static String records() throws Exception {
        try (InputStream in = new URL("http://localhost:" + port + "/records").openStream()) {
            // The \A delimiter makes the whole response a single token; an empty response gives
            // "".
            java.util.Scanner text = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A");
            return text.hasNext() ? text.next() : "";
        }
    }

    @Test
    @Order(1)
    void aRecordIsSentAndStored() throws Exception {
        // The score " 456" on hill index 2 is stored as "BOB 2 45.6": name, hill index, and the
        // score with one decimal place.
        FoofaGameCanvas.highScores[2][0] = new String[] {"BOB", " 456"};
        send(2);
        assertEquals(FoofaGameCanvas.resultScreen, FoofaGameCanvas.currentScreen);
        assertTrue(records().contains("BOB 2 45.6"));
        press(RIGHT_SOFT);
        assertEquals(FoofaGameCanvas.levelSelectMenu, FoofaGameCanvas.currentScreen);
    }

    @Test
    @Order(2)
    void anEmptyRecordIsRefused() throws Exception {
        send(3);
        assertEquals(FoofaGameCanvas.errorScreen, FoofaGameCanvas.currentScreen);
        // The refused send added nothing, so the stored text is still the single line from the
        // first test.
        assertEquals("BOB 2 45.6", records().trim());
        press(RIGHT_SOFT);
        assertEquals(FoofaGameCanvas.levelSelectMenu, FoofaGameCanvas.currentScreen);
    }

    @Test
    @Order(3)
    void sendingFailsWithTheServerStopped() throws Exception {
        // waitFor makes sure the process has gone before the send is tried.
        server.destroy();
        server.waitFor();
        send(2);
        assertEquals(FoofaGameCanvas.errorScreen, FoofaGameCanvas.currentScreen);
    }
}
