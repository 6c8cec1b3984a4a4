import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game that GameCanvas runs: the menus (FoofaGameCanvas) or the hill
 * (SkiJumpGame). GameCanvas calls these hooks on the current one.
 */
public abstract class BaseGameCanvas {

    /**
     * Only the shown hooks are called on a screen. GameCanvas calls them while holding its own
     * lock.
     */
    public GameCanvas canvas;

    /** Called at the start of the frame in which this screen becomes the current one. */
    public abstract void onShow();

    /** Called when another screen takes this one's place. */
    public abstract void onHide();

    /** A key press in the game's codes (299 fire ... 306 clear) and the raw key code. */
    public abstract void handleKeyPress(int keyDown, int unicode);

    /** A key release, in the same codes. */
    public abstract void handleKeyRelease(int keyDown);

    /** One frame of the game. */
    public abstract void updateScreen();

    /**
     * Called from GameCanvas.paint under the same lock as updateScreen, so a paint never runs in
     * the middle of an update.
     */
    public abstract void paint(Graphics g);
}
