import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Hill 14 opens to a jump of 222,0 on Giant Hill (hill 10) in strong wind. The frames run here
 * as the frame loop runs them, the update and then the paint.
 */
public class GiantHillTest extends GameDriver {

    static SkiJumpGame game;
    static Graphics screen;

    static void frame() {
        game.updateScreen();
        game.paint(screen);
    }

    /** The jumper's tilt as his picture shows it: upright, or leaning one way. */
    static int tilt(int angle) {
        // Angles from -21 to 21 count as upright.
        return angle > -22 && angle < 22 ? 0 : (angle > 0 ? 1 : -1);
    }

    @Test
    void aSkilledPlayerInStrongWindUnlocksHill14() throws Exception {
        startToMainMenu(false);
        game = FoofaGameCanvas.gameState.skiGame;
        screen = Image.createImage(240, 320).getGraphics();
        startCompetition(9, 2);
        waitUntil(() -> !game.loading && game.state == 1 && game.surfaceHeights != null);
        // A fixed seed makes every run of the test see the same random draws.
        game.random = new Random(1);
        assertTrue(jumpUntilUnlocked(300), "hill 14 is unlocked");
    }

    /**
     * Jumps until hill 14 is unlocked, each taking off on the table's last frame. In flight the
     * player leans against each new gust, and against the tilt he sees, two frames late.
     */
    static boolean jumpUntilUnlocked(int jumps) {
        GameCanvas canvas = FoofaMidlet.instance.canvas;
        // Holding the canvas lock for the whole run blocks the real frame loop, so only frame()
        // moves the game. The key handlers can still lock the canvas again from this thread.
        synchronized (canvas) {
            // The loop ends as soon as unlockedHills[3] is set, or after the given number of
            // jumps.
            for (int jump = 0; jump < jumps && !FoofaGameCanvas.unlockedHills[3]; jump++) {
                while (!game.inRunUp) {
                    frame();
                    if (!FoofaGameCanvas.transitioning && game.transition >= 160) {
                        canvas.keyPressed(SELECT);
                    }
                }
                List<int[]> seen = new ArrayList<>();
                int lastX = 0;
                int held = 0;
                int hold = 0;
                int wait = 0;
                while (game.inRunUp) {
                    // The next x is guessed from the last step. For example, lastX 100 and x 110
                    // give 120, so with kX 118 select is pressed now.
                    if (!game.flying && game.jumpState < 0 && 2 * game.jumpPosX - lastX >= game.kX) {
                        canvas.keyPressed(SELECT);
                    }
                    int want = 0;
                    if (game.flying) {
                        seen.add(new int[] {tilt(game.slopeAngle), game.windState});
                    }
                    // seen's last entry is this frame. The entries three and four back are what
                    // the player sees two frames late.
                    if (game.flying && seen.size() > 3) {
                        int[] now = seen.get(seen.size() - 3);
                        int[] before = seen.get(seen.size() - 4);
                        if (hold > 0) {
                            hold--;
                            // hold 1 keeps the key down for two frames in all. After that, wait 3
                            // gives three frames without a tilt correction.
                            want = held;
                        } else if (now[1] != before[1] && now[1] != 1) {
                            // a new gust: lean against it
                            want = now[1] == 0 ? RIGHT : LEFT;
                            hold = 1;
                            wait = 3;
                        } else if (wait > 0) {
                            wait--;
                        } else if (now[0] != 0) {
                            // Leans against the tilt: a positive tilt gets LEFT.
                            want = now[0] > 0 ? LEFT : RIGHT;
                            hold = 1;
                            wait = 3;
                        }
                    }
                    // A held key is released before another is pressed, so at most one direction
                    // key is ever down.
                    if (held != 0 && held != want) {
                        canvas.keyReleased(held);
                        held = 0;
                    }
                    if (want != 0 && held == 0) {
                        canvas.keyPressed(want);
                        held = want;
                    }
                    // Taken before the frame so the next takeoff guess has the step just made.
                    lastX = game.jumpPosX;
                    frame();
                }
            }
        }
        return FoofaGameCanvas.unlockedHills[3];
    }
}
