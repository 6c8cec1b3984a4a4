import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the real MIDlet on MicroEmulator's off-screen display, with the test's own classes,
 * and presses its keys as a player does. Each test class runs in a JVM of its own.
 */
public class GameDriver {

    /**
     * The arrow and select codes reach the game's codes through getGameAction.
     */
    public static final int SELECT = -5;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    /**
     * -6, -7 and -8 are the codes gameKey turns into 304, 305 and 306.
     */
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static final int CLEAR = -8;

    /** Extra emulator arguments, such as a record store kept in files. */
    public static String[] emulatorArgs = {};

    /** Lines added to the JAD. */
    public static String jadExtra = "";

    /** Starts the MIDlet with the repository's JAD, less the lines naming the given keys. */
    public static void start(String... leaveOut) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        StringBuilder text = new StringBuilder();
        // The JAD path is relative to the working directory.
        for (String line : new String(java.nio.file.Files.readAllBytes(new File("ski-jump.jad").toPath()), "UTF-8").split("\n")) {
            boolean keep = true;
            for (String key : leaveOut) {
                // Only lines that start with the key followed by ':' are dropped, so "Promo-1"
                // doesn't drop "Promo-10".
                keep &= !line.startsWith(key + ":");
            }
            if (keep) {
                text.append(line).append('\n');
            }
        }
        try (FileWriter out = new FileWriter(jad)) {
            // jadExtra is appended after the repository's lines. Each of its lines needs its own
            // '\n'.
            out.write(text.toString() + jadExtra);
        }
        java.util.List<String> args = new java.util.ArrayList<>(java.util.Arrays.asList(emulatorArgs));
        // The system class loader lets the test and the MIDlet share the same classes and statics.
        // The 240 by 320 size matches paintOnce.
        args.addAll(java.util.Arrays.asList("--usesystemclassloader", "--resizableDevice", "240", "320", "--propertiesjad", jad.getPath(), "FoofaMidlet"));
        // Cleared so the wait below sees this start's MIDlet, not one from before.
        FoofaMidlet.instance = null;
        Headless.main(args.toArray(new String[0]));
        waitUntil(() -> FoofaMidlet.instance != null && FoofaMidlet.instance.canvas != null && !FoofaGameCanvas.transitioning);
    }

    /** A first start: English, then the sound question answered, then the main menu. */
    public static void startToMainMenu(boolean sound, String... leaveOut) throws Exception {
        start(leaveOut);
        // Select takes English on the language list. Then left soft answers yes to sound and right
        // soft answers no.
        press(SELECT);
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitUntil(() -> FoofaGameCanvas.currentScreen == FoofaGameCanvas.mainMenu);
    }

    /** Presses and releases a key once the menus take keys again. */
    public static void press(int key) {
        // pressNow skips this wait and goes straight to the canvas.
        waitUntil(() -> !FoofaGameCanvas.transitioning);
        pressNow(key);
    }

    public static void pressNow(int key) {
        // This runs on the test thread. The synchronized handlers make it wait for a frame in
        // progress.
        FoofaMidlet.instance.canvas.keyPressed(key);
        FoofaMidlet.instance.canvas.keyReleased(key);
        // Gives the game two frames to act on the key.
        frames(2);
    }

    public static void press(int... keys) {
        for (int key : keys) {
            press(key);
        }
    }

    public static void pressNow(int... keys) {
        for (int key : keys) {
            pressNow(key);
        }
    }

    /** Moves the current menu's selector to the item and selects it. */
    public static void choose(MenuItem item) {
        Menu menu = FoofaGameCanvas.currentScreen;
        if (menu.items.indexOf(item) < 0) {
            fail("not in this menu");
        }
        // Steps one row at a time toward the item, then selects it.
        while (menu.currentItem() != item) {
            press(menu.items.indexOf(item) > menu.selected ? DOWN : UP);
        }
        press(SELECT);
    }

    /** Play > Competition, the hill and the wind (0 weak ... 2 strong) chosen on the sliders, then Start. */
    public static void startCompetition(int hill, int wind) {
        choose(FoofaGameCanvas.playItem);
        choose(FoofaGameCanvas.competitionItem);
        // From the starting row, two up is the hill slider. One down from there is the wind
        // slider, and one more is Start.
        press(UP, UP);
        while (FoofaGameCanvas.selectedLevel != hill) {
            press(FoofaGameCanvas.selectedLevel < hill ? RIGHT : LEFT);
        }
        press(DOWN);
        while (FoofaGameCanvas.windItem.value != wind) {
            press(FoofaGameCanvas.windItem.value < wind ? RIGHT : LEFT);
        }
        press(DOWN, SELECT);
    }

    public static void frames(int count) {
        try {
            // 70 ms per frame is a little over the loop's 66 ms.
            Thread.sleep(count * 70L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void waitUntil(BooleanSupplier condition) {
        // Each wait gives up after 60 seconds.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            frames(1);
        }
    }

    /** Paints a game once off screen, as the frame loop does, letting its faults through. */
    public static Image paintOnce(BaseGameCanvas game) {
        Image screen = Image.createImage(240, 320);
        // Holds the canvas lock like the frame loop, but paint's exceptions reach the test instead
        // of being printed.
        synchronized (FoofaMidlet.instance.canvas) {
            game.paint(screen.getGraphics());
        }
        return screen;
    }

    /** Calls one of the running SkiJumpGame's own methods, as its frame loop or keys do. */
    public static Object call(String name) throws Exception {
        // Only a parameterless method declared in SkiJumpGame itself can be called.
        java.lang.reflect.Method method = SkiJumpGame.class.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(FoofaGameCanvas.gameState.skiGame);
    }

    public static boolean midletEnded() {
        // True once the emulator's current MIDlet is no longer this start's one.
        return MIDletBridge.getCurrentMIDlet() != FoofaMidlet.instance;
    }
}
