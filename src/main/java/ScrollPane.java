/*
 * A text pane shown in place of a menu. It lays out its text through TextRenderer and scrolls it
 * one line per tick while an up or down key is held. Key presses set scrollingUp or scrollingDown,
 * releaseKey clears both, and update moves scrollOffset2 and scrolledRows within the limit set by
 * totalRows, which paint recomputes on every frame. Closing the pane goes back to parent, through
 * SkiJumpGame or FoofaGameCanvas depending on menuOpen.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollPane extends Menu {

    public int label;
    public int width;
    public int scrollOffset2 = 0;
    /**
     * Set only by paint from the layout result, so the scroll limits in update depend on a paint
     * having run first.
     */
    public int totalRows;
    public int contentHeight;
    public int lineHeight;
    public int gap;
    public boolean scrollingUp;
    public boolean scrollingDown;
    public int scrolledRows = 0;

    public ScrollPane(int clipWidth, int text, int lineHeight, int gap, int width, int height) {
        super(clipWidth, height, gap);
        totalHeight = height;
        // Item width limit is the text width less 16 pixels.
        maxItemWidth = width - 16;
        this.width = width;
        contentHeight = height;
        label = text;
        scrollingUp = false;
        scrollingDown = false;
        this.lineHeight = lineHeight;
        this.gap = gap;

    }

    public final int getLineCount() {
        return TextRenderer.layout(label, width / 2, width, 1);
    }

    public final void paint(Graphics g, int x, int y) {

        if (FoofaGameCanvas.transitioning) {
            return;
        }

        g.translate(0, y);

        int oldHeight = contentHeight;

        // While menuOpen is set, the layout gets a five-line height for this paint only. The saved
        // value is restored afterwards, so the scroll limits keep using the original height.
        if (SkiJumpGame.menuOpen) {
            contentHeight = 5 * (lineHeight + gap);
        }

        // The credits screen prepends the title and the MIDlet-Version app property; the sending
        // screen draws no text here.
        if (this == FoofaGameCanvas.creditsScreen) {

            String s = "FOOFA JUMPA " + FoofaMidlet.instance.getAppProperty("MIDlet-Version");

            totalRows = TextRenderer.layout(s, label, width / 2, scrollOffset2, (240 - width) / 2, 0, width, contentHeight, g, 1, gap,0);

        } else if (this != FoofaGameCanvas.sendingScreen) {

            totalRows = TextRenderer.layout(label, width / 2, scrollOffset2, (240 - width) / 2, 0, width, contentHeight, g, 1, gap);

        }

        contentHeight = oldHeight;

        g.translate(0, -g.getTranslateY());

        // The arrow shows while rows remain below. With contentHeight 100 and lineHeight + gap =
        // 20, five rows are visible; with totalRows 8 and scrolledRows 2, 2 + 5 < 8 holds, and
        // scrollDown stops once scrolledRows reaches 3.
        if (scrolledRows + (contentHeight / (lineHeight + gap)) < totalRows) {
            g.drawImage(FoofaGameCanvas.arrowImages[1], 120, 320 - FoofaGameCanvas.arrowImages[1].getHeight() - 1, Graphics.HCENTER | Graphics.TOP);
        }
        if (scrolledRows > 0) {
            g.drawImage(FoofaGameCanvas.arrowImages[0], 120, 320 - FoofaGameCanvas.arrowImages[1].getHeight() - 1, Graphics.HCENTER | Graphics.BOTTOM);
        }

    }

    public final void handleKey(int whichKey) {
        // 299, 304 and 305 close the pane, 300 and 301 start scrolling
        if (whichKey == 299 || whichKey == 304 || whichKey == 305) {

            scrollingUp = false;
            scrollingDown = false;
            // Both offsets are reset so the text starts at the top the next time the pane opens.
            scrollOffset2 = 0;
            scrolledRows = 0;

            if (SkiJumpGame.menuOpen) {
                SkiJumpGame.currentView = parent;
                SkiJumpGame.currentView.refresh();
                // Setting transitioning makes this pane's paint return early until that flag is
                // cleared elsewhere.
                FoofaGameCanvas.transitioning = true;
            } else {
                FoofaGameCanvas.currentScreen = parent;
                FoofaGameCanvas.currentScreen.refresh();
            }

        } else if (whichKey == 300) {
            scrollingUp = true;
            scrollingDown = false;
        } else if (whichKey == 301) {
            scrollingUp = false;
            scrollingDown = true;
        }
    }

    private void scrollDown() {
        if (scrolledRows + (contentHeight / (lineHeight + gap)) < totalRows) {
            // A more negative offset draws the text one line higher, which reveals the next row.
            scrollOffset2 -= lineHeight + gap;
            scrolledRows++;
        }
    }

    public final void releaseKey(int whichKey) {
        if (whichKey == 300 || whichKey == 301) {
            scrollingUp = false;
            scrollingDown = false;
        }
    }

    private void scrollUp() {
        if (scrolledRows > 0) {
            scrollOffset2 += lineHeight + gap;
            scrolledRows--;
        }
    }

    public final void update() {
        // Up wins if both flags are set, but the key handlers always set one flag and clear the
        // other.
        if (scrollingUp) {
            scrollUp();
        } else {
            if (scrollingDown) {
                scrollDown();
            }
        }

        FoofaGameCanvas.selectorOffsetX += 2;
        if (FoofaGameCanvas.selectorOffsetX > 10) {
            FoofaGameCanvas.selectorOffsetX = 0;
        }
    }

    /**
     * Any held scroll is stopped so the pane does not keep moving after it is refreshed.
     */
    public final void refresh() {
        scrollingUp = false;
        scrollingDown = false;
        super.refresh();
    }
}
