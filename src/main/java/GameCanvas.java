/*
 * Runs the game's frame loop on its own thread and routes keys, painting and screen changes to
 * whichever BaseGameCanvas is current. The constructor loads texts, menu resources and saved data,
 * queues the menu with setGame, then starts the thread. Each frame swaps in a queued game at its
 * start, updates it, then paints it and sleeps to keep a steady rate. The update, paint and both
 * key handlers all lock this canvas, so none of them runs at the same time as another. Static
 * helpers load images, recolour a PNG's palette and save or restore the settings, players, records
 * and tournament in one record-store record.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet's full-screen Canvas: runs the frame loop on its own thread, hands the current game
 * its keys in the game's codes, and holds the shared images, palettes and saved data.
 */
public class GameCanvas extends Canvas implements Runnable {

    public static int mode = 0;
    public static boolean busy = false;
    public static String textsFile = "/texts.txt";
    public static boolean promoChosen = false;
    public static String chosenAddress;
    public static Image promoIcons[];
    public static int palettes[][] = {{0xE02020, 0xFFD040}, {0x2050E0, 0xFFFFFF}, {0x20A030, 0xFFFF40}, {0x303030, 0xFF8000}};
    public static boolean openWebsite = false;
    public static String siteAddress = "";
    public FoofaGameCanvas menuCanvas;
    public SkiJumpGame skiGame;
    public boolean moreGamesEnabled;
    public int selectedPromo = 0;
    public int promoCount = 0;
    public String promoAddresses[];
    private FoofaMidlet app;
    /**
     * game is the screen being run; nextGame is a queued replacement, written by setGame and taken
     * over only at the start of a frame.
     */
    private BaseGameCanvas game;
    private BaseGameCanvas nextGame;
    private boolean running = true;
    private static final String STORE = "SkiJump";
    private static int crcTable[];

    public GameCanvas(FoofaMidlet app) {
        this.app = app;
        setFullScreenMode(true);
        moreGamesEnabled = app.getAppProperty("MoreGames") != null;
        TextRenderer.loadLanguage(textsFile, 0);
        menuCanvas = new FoofaGameCanvas(this);
        skiGame = new SkiJumpGame(this);
        menuCanvas.loadResources();
        loadSavedData();
        setGame(menuCanvas);
        new Thread(this).start();
    }

    /** The game that runs from the next frame on. */
    public void setGame(BaseGameCanvas g) {
        // Only queues the change, so a call made inside updateScreen or a key handler does not
        // switch games in the middle of a frame; if it is called twice before the next frame, the
        // later game wins.
        nextGame = g;
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            synchronized (this) {
                try {
                    // The swap happens under the lock, so no key or paint can reach a game between
                    // its onHide and the next game's onShow.
                    if (nextGame != null) {
                        if (game != null) {
                            game.onHide();
                        }
                        game = nextGame;
                        nextGame = null;
                        game.onShow();
                    }
                    game.updateScreen();
                } catch (Exception e) {
                    // A failing frame is printed and the loop goes on, so one exception does not
                    // stop the game.
                    e.printStackTrace();
                }
            }
            // These run outside the lock so that paint, which takes the same lock, can run;
            // serviceRepaints waits until the paint is done.
            repaint();
            serviceRepaints();
            // The frame budget is 66 ms: a frame that took 50 ms sleeps 16, and one that took 70
            // gives -4, which becomes the 5 ms floor.
            long wait = 66 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    protected synchronized void paint(Graphics g) {
        if (game != null) {
            try {
                game.paint(g);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected synchronized void keyPressed(int keyCode) {
        if (game != null) {
            game.handleKeyPress(gameKey(keyCode), keyCode);
        }
    }

    protected synchronized void keyReleased(int keyCode) {
        if (game != null) {
            game.handleKeyRelease(gameKey(keyCode));
        }
    }

    /** Soft keys and clear first, then the game action; any other key keeps its code. */
    private int gameKey(int keyCode) {
        // Soft keys and clear are matched on their raw codes before any game action is looked up:
        // -6 gives 304, -7 gives 305 and -8 gives 306.
        if (keyCode == -6) {
            return 304;
        } else if (keyCode == -7) {
            return 305;
        } else if (keyCode == -8) {
            return 306;
        }
        int action = 0;
        try {
            // getGameAction throws for a code that is not a valid key; action then stays 0,
            // matches no case, and the raw code is returned.
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        switch (action) {
            case FIRE:
                return 299;
            case UP:
                return 300;
            case DOWN:
                return 301;
            case LEFT:
                return 302;
            case RIGHT:
                return 303;
            default:
                return keyCode;
        }
    }

    public static void refreshScreen() {
        // Repaints through the static FoofaGameCanvas.gameState reference, not through this
        // instance.
        FoofaGameCanvas.gameState.repaint();
    }

    public void exit() {
        // Saves before clearing running; the loop then stops after the frame that is under way.
        saveData();
        running = false;
        app.destroyApp(true);
        app.notifyDestroyed();
    }

    public void startSelected() {
        if (promoChosen) {
            openWebsite = true;
            siteAddress = chosenAddress;
        }
        exit();
    }

    /** The promoted games: site addresses from the JAD (Promo-1 ... Promo-3) and their icons. */
    public void loadPromos() {
        // Always three slots; getAppProperty gives null for a Promo-n line that the JAD lacks.
        promoCount = 3;
        promoAddresses = new String[promoCount];
        promoIcons = new Image[promoCount];
        for (int i = 0; i < promoCount; i++) {
            promoAddresses[i] = app.getAppProperty("Promo-" + (i + 1));
        }
        loadImages("/promo/", promoIcons, getClass());
    }

    /** Fills out with the images prefix + index + ".png". */
    public static void loadImages(String prefix, Image out[], Class c) {
        for (int i = 0; i < out.length; i++) {
            try {
                // A missing or bad image is reported, and that slot keeps whatever it held before.
                out[i] = Image.createImage(c.getResourceAsStream(prefix + i + ".png"));
            } catch (Exception e) {
                System.out.println("no image " + prefix + i);
            }
        }
    }

    /** Fills out with the raw bytes of the resources prefix + index + ".png". */
    public static void loadByteArrays(String prefix, byte out[][], Class c) {
        for (int i = 0; i < out.length; i++) {
            try {
                out[i] = readBytes(c.getResourceAsStream(prefix + i + ".png"));
            } catch (Exception e) {
                System.out.println("no data " + prefix + i);
            }
        }
    }

    /** Everything the stream holds; the stream is closed. */
    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        // Reads one byte at a time until the stream ends.
        while ((b = in.read()) != -1) {
            bytes.write(b);
        }
        in.close();
        return bytes.toByteArray();
    }

    /**
     * The PNG with the first paletteLength colours of its PLTE chunk replaced by palette, and the
     * chunk's CRC computed again.
     */
    public static Image decodeImage(byte png[], int palette[], int offset, int length, int paletteLength) {
        // Works on a copy, so the caller's bytes can be recoloured again with another palette.
        byte data[] = new byte[png.length];
        System.arraycopy(png, 0, data, 0, png.length);
        // The first 8 bytes are the PNG signature; each chunk then holds a 4-byte length, a 4-byte
        // type, the data and a 4-byte CRC, so the next chunk starts size + 12 bytes on.
        int pos = offset + 8;
        while (pos + 8 < offset + length) {
            int size = readInt(data, pos);
            if (data[pos + 4] == 'P' && data[pos + 5] == 'L' && data[pos + 6] == 'T' && data[pos + 7] == 'E') {
                // Stops at paletteLength colours or at the chunk's end: a 12-byte PLTE holds 4
                // colours, and with paletteLength 2 only the first 2 change; 0xE02020 is written
                // as E0 20 20.
                for (int i = 0; i < paletteLength && i * 3 < size; i++) {
                    data[pos + 8 + i * 3] = (byte) (palette[i] >> 16);
                    data[pos + 9 + i * 3] = (byte) (palette[i] >> 8);
                    data[pos + 10 + i * 3] = (byte) palette[i];
                }
                // The CRC covers the type and the data, size + 4 bytes from the type's first byte.
                int crc = crc(data, pos + 4, size + 4);
                for (int i = 0; i < 4; i++) {
                    // Written high byte first, as PNG stores it.
                    data[pos + 8 + size + i] = (byte) (crc >> (24 - 8 * i));
                }
                // Only the first PLTE chunk is changed; if none is found, the unchanged copy is
                // decoded.
                break;
            }
            pos += size + 12;
        }
        return Image.createImage(data, offset, length);
    }

    private static int readInt(byte data[], int pos) {
        return ((data[pos] & 0xFF) << 24) | ((data[pos + 1] & 0xFF) << 16) | ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
    }

    private static int crc(byte data[], int start, int count) {
        // The standard CRC-32 table with the reflected polynomial 0xEDB88320, which PNG uses, is
        // built on the first call only.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        // Starting at all ones and inverting the result are part of the same CRC-32 definition.
        int c = 0xFFFFFFFF;
        for (int i = start; i < start + count; i++) {
            c = crcTable[(c ^ data[i]) & 0xFF] ^ (c >>> 8);
        }
        return c ^ 0xFFFFFFFF;
    }

    /** A bar centred on x at y with frame of steps filled. */
    public static void drawLoadingBar(Graphics g, int frame, int steps, int x, int y) {
        int width = 120;
        g.setColor(0xFFFFFF);
        g.drawRect(x - width / 2, y, width, 8);
        // frame is clamped to steps, and 117 px is the full fill: frame 3 of 6 gives 117 * 3 / 6 =
        // 58 px.
        g.fillRect(x - width / 2 + 2, y + 2, (width - 3) * Math.min(frame, steps) / steps, 5);
    }

    /**
     * Keeps the settings, players, hill records, unlocked hills and the tournament in progress
     * in one record of the record store.
     */
    public static void saveData() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The order of the writes is the record's format; loadSavedData reads the same fields
            // in the same order.
            out.writeInt(TextRenderer.language);
            out.writeInt(FoofaGameCanvas.vibrationItem.value);
            out.writeInt(FoofaGameCanvas.hintItem.value);
            out.writeInt(FoofaGameCanvas.windItem.value);
            out.writeInt(FoofaGameCanvas.opponentsItem.value);
            // Eight player slots, each with a name, a palette, an enabled flag and a hill-unlock
            // flag.
            for (int i = 0; i < 8; i++) {
                out.writeUTF(FoofaGameCanvas.slotNames[i]);
                out.writeInt(FoofaGameCanvas.slotPalette[i]);
                out.writeBoolean(FoofaGameCanvas.slotEnabled[i]);
                out.writeBoolean(FoofaGameCanvas.unlockedHills[i]);
            }
            // 18 hills with five entries each, and two strings per entry.
            for (int i = 0; i < 18; i++) {
                for (int j = 0; j < 5; j++) {
                    out.writeUTF(FoofaGameCanvas.highScores[i][j][0]);
                    out.writeUTF(FoofaGameCanvas.highScores[i][j][1]);
                }
            }
            out.writeInt(FoofaGameCanvas.continueFlag);
            if (FoofaGameCanvas.continueFlag > 0) {
                // Tournament progress follows only when continueFlag is above 0, which the load
                // mirrors.
                FoofaGameCanvas.gameState.skiGame.saveProgress(out);
            }
            byte data[] = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // Only one record is kept: the first save adds it, which in a new store gets id 1, and
            // later saves overwrite record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadSavedData() {
        try {
            // With create false, opening fails when no store exists yet, so a first start goes
            // straight to the catch.
            RecordStore store = RecordStore.openRecordStore(STORE, false);
            byte data[] = store.getRecord(1);
            store.closeRecordStore();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            TextRenderer.loadLanguage(textsFile, in.readInt());
            FoofaGameCanvas.vibrationItem.value = in.readInt();
            FoofaGameCanvas.hintItem.value = in.readInt();
            FoofaGameCanvas.windItem.value = in.readInt();
            FoofaGameCanvas.opponentsItem.value = in.readInt();
            for (int i = 0; i < 8; i++) {
                FoofaGameCanvas.slotNames[i] = in.readUTF();
                FoofaGameCanvas.slotPalette[i] = in.readInt();
                FoofaGameCanvas.slotEnabled[i] = in.readBoolean();
                FoofaGameCanvas.unlockedHills[i] = in.readBoolean();
                // The hill's unlock flag is copied to level item 10 + i, which the menus read to
                // draw locked hills.
                FoofaGameCanvas.levelItems[10 + i].enabled = FoofaGameCanvas.unlockedHills[i];
            }
            for (int i = 0; i < 18; i++) {
                for (int j = 0; j < 5; j++) {
                    FoofaGameCanvas.highScores[i][j][0] = in.readUTF();
                    FoofaGameCanvas.highScores[i][j][1] = in.readUTF();
                }
            }
            FoofaGameCanvas.continueFlag = in.readInt();
            if (FoofaGameCanvas.continueFlag > 0) {
                skiGame.loadProgress(in);
            }
        } catch (Exception e) {
            // First start: the language is asked for before the sound question.
            busy = true;
            // A record that fails partway through also lands here, and the fields already read
            // keep their loaded values.
            FoofaGameCanvas.inOptionList = true;
            FoofaGameCanvas.currentScreen.refresh();
        }
    }
}
