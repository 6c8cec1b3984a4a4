/*
 * Builds the game canvas, shows it, and offers static helpers that other classes use: one
 * background MIDI player kept in a static field, vibration that depends on a settings item, and a
 * random number in a range. playSound always calls stopSound first, so only the newest player is
 * kept in the field. When the MIDlet is destroyed and the canvas flag is set, it asks the platform
 * to open a web page.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class FoofaMidlet extends MIDlet {

    public Display display;
    public GameCanvas canvas = null;
    /**
     * Set in the constructor. The static sound and vibration helpers reach the display and the jar
     * resources through it, so the MIDlet must be constructed before they are called.
     */
    public static FoofaMidlet instance;
    public static Player player = null;

    public static Random random = new Random();


    public FoofaMidlet() {
        instance = this;
        display = Display.getDisplay(this);
        canvas = new GameCanvas(this);
        display.setCurrent(canvas);
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if (GameCanvas.openWebsite) {
            try {
                // Any failure here is only logged, so destroyApp still returns normally.
                platformRequest("http://" + GameCanvas.siteAddress);
            } catch (Exception e) {
                System.out.println("error platformRequest "+e.getMessage());
            }
        }
    }

    public static boolean isPlaying() {
        if (player != null) {
            return player.getState() == Player.STARTED;
        } else {
            return false;
        }
    }

    public static void playSound(int id) {
        try {
            try {
                stopSound();
                player = null;
                // The resource name comes from the id: id 3 reads "/3.mid" from the jar root as
                // MIDI.
                player = Manager.createPlayer(instance.getClass().getResourceAsStream("/" + id + ".mid"), "audio/midi");
                player.setLoopCount(253);
                // MMAPI requires a player to be realized before it is prefetched, so these two
                // calls must stay in this order before start.
                player.realize();
                player.prefetch();
                player.getControl("VolumeControl");
                player.start();
            } catch (MediaException ex) {
                System.out.println("Play Sound: " + "TU MediaExeption");
            }
        } catch (IOException ioex) {
            System.out.println("Play Sound: " + "IOException");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopSound() {
        try {
            while (player != null) {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            }
        } catch (Exception ex) {
            System.out.println("Stop Sound: " + "TU MediaExeption " + ex.getMessage() + " xx "+player.getState());
        }
    }

    public static void initSound() {
    }

    public static void vibrate() {
        // Vibrates only while vibrationItem's value is 0.
        if (FoofaGameCanvas.vibrationItem.value == 0) {
            try {
                instance.display.vibrate(300);
            } catch (Exception e) {
            }
        }
    }

    public static int getRandom(int min, int max) {
        // The result is in [min, max] inclusive: min 2 and max 5 give 2 + (n % 4), which is 2 to
        // 5.
        return min + (Math.abs(random.nextInt()) % (1 + max - min));
    }
}
