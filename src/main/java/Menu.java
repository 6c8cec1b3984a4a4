/*
 * A vertical list of menu items, drawn one below the other, with an animated selector image beside
 * the chosen item and up or down arrow hints at the bottom of a 240x320 screen. Key handling moves
 * the selection or presses the current button. refresh then has FoofaGameCanvas recompute the menu
 * height and sets the menu's vertical offset from scrollOffset. Much of the state lives in static
 * fields on FoofaGameCanvas: selector position, arrow flags, the transition flag and the menu
 * offset. update advances the selector animation once per tick.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Menu {

    public Vector items = new Vector();
    public int selected = 0;
    public int maxItemWidth = 0;
    public int totalHeight = 0;
    public int clipWidth;
    public int clipHeight;
    public Menu parent;
    public boolean hidden;
    public boolean forceDraw;
    public static boolean showCursor = true;
    public int scrollOffset = 0;

    public Menu(int clipWidth, int clipHeight, int gap) {
        this.clipWidth = clipWidth + 1;
        this.clipHeight = clipHeight;
        hidden = false;
    }

    public final void addItem(MenuItem item) {
        // All buttons are resized to the widest item so far, so adding a wider item later also
        // resizes the earlier ones.
        maxItemWidth = Math.max(item.getExtent(), maxItemWidth);
        totalHeight += item.height;
        items.addElement(item);
        for (int i = 0; i < items.size(); i++) {
            if (items.elementAt(i) instanceof MenuButton) {
                ((MenuButton) items.elementAt(i)).setItemWidth(maxItemWidth);
            }
        }
    }

    /**
     * When painting ends, the code translates back by the whole current translation, so the origin
     * is 0,0 afterwards, whatever translation the caller had set.
     */
    public void paint(Graphics g, int x, int y) {
        if (!forceDraw && hidden) {
            return;
        }
        g.translate(x, y);

        // Both flags are cleared on every paint and then set by any item whose direction is -1 or
        // 1, so they describe only the items painted in this frame.
        FoofaGameCanvas.showUpArrow = false;
        FoofaGameCanvas.showDownArrow = false;

        for (int i = 0; i < items.size(); i++) {
            MenuItem item = ((MenuItem) items.elementAt(i));

            if (selected == i && !hidden && !FoofaGameCanvas.transitioning) {
                if (SkiJumpGame.menuOpen) {
                    // This is the selector
                    g.setClip(-clipWidth, -clipHeight, clipWidth << 1, clipHeight << 1);
                    // The selector's right edge is placed 15 pixels left of half the item's
                    // extent, then moved by the animated offset. An extent of 80 with offset 4
                    // puts it at -15 - 40 + 4 = -51 from the item's origin.
                    int offset = item.getExtent() / 2;
                    g.drawImage(FoofaGameCanvas.selectorImage, -15 - offset + FoofaGameCanvas.selectorOffsetX, FoofaGameCanvas.selectorY, Graphics.TOP | Graphics.RIGHT);
                } else {
                    if (showCursor) {
                        g.setClip(-clipWidth, -clipHeight, clipWidth << 1, clipHeight << 1);
                        int offset = item.getExtent() / 2;
                        g.drawImage(FoofaGameCanvas.selectorImage, -15 - offset + FoofaGameCanvas.selectorOffsetX, FoofaGameCanvas.selectorY, Graphics.TOP | Graphics.RIGHT);
                    }
                }
            }
            item.paint(g);
            if (item.direction == -1) {
                FoofaGameCanvas.showUpArrow = true;
            } else if (item.direction == 1) {
                FoofaGameCanvas.showDownArrow = true;
            }

            // Each item moves the origin down by its own height, so items of different heights
            // stack without gaps.
            g.translate(0, item.height);
        }

        g.translate(-g.getTranslateX(), -g.getTranslateY());
        // The full-screen clip is restored here because the selector code above narrowed it.
        g.setClip(0, 0, 240, 320);
        if (!FoofaGameCanvas.transitioning) {
            if (FoofaGameCanvas.showUpArrow) {
                g.drawImage(FoofaGameCanvas.arrowImages[1], 120, 320 - FoofaGameCanvas.arrowImages[1].getHeight() - 1, Graphics.HCENTER | Graphics.TOP);
            }
            if (FoofaGameCanvas.showDownArrow) {
                g.drawImage(FoofaGameCanvas.arrowImages[0], 120, 320 - FoofaGameCanvas.arrowImages[1].getHeight() - 1, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
    }

    public final void updateScroll() {
        // Only menuHeight is halved. A menuHeight of 100 with scrollOffset 0 gives 192 - 50 + 10 =
        // 152.
        FoofaGameCanvas.menuOffsetY = (192 - (FoofaGameCanvas.menuHeight) / 2) + 10 + scrollOffset;
    }

    public void handleKey(int whichKey) {

        // 301 moves the selection down, 300 up; 302 presses the button, 303, 299 and 304 activate it
        if (whichKey == 301) {
            // The selection stops at either end instead of wrapping. The direction check below
            // runs on whichever item ends up selected, even after the selection was clamped.
            selected++;
            if (selected > items.size() - 1) {
                selected--;
            }
            if (currentItem().direction == -1) {
                scrollOffset -= currentItem().height;
            }
            refresh();
        } else if (whichKey == 300) {
            selected--;
            if (selected < 0) {
                selected++;
            }
            if (currentItem().direction == 1) {
                scrollOffset += currentItem().height;
            }
            refresh();
        } else if (whichKey == 302 && currentItem() instanceof MenuButton) {
            ((MenuButton) currentItem()).press();
            GameCanvas.refreshScreen();

            // The vibration item vibrates right after it is changed. vibrate itself only fires
            // while that item's value is 0.
            if (currentItem() == FoofaGameCanvas.vibrationItem) {
                FoofaMidlet.vibrate();
            }
        } else if ((whichKey == 303 || whichKey == 299 || whichKey == 304) && currentItem() instanceof MenuButton) {
            ((MenuButton) currentItem()).activate();
            GameCanvas.refreshScreen();

            if (currentItem() == FoofaGameCanvas.vibrationItem) {
                FoofaMidlet.vibrate();
            }
        }
    }

    public void releaseKey(int whichKey) {
    }

    /**
     * Throws if selected is out of range. On an empty menu, key 301 or 300 leaves selected at 0,
     * so elementAt fails and key handling needs at least one item.
     */
    public final MenuItem currentItem() {
        return (MenuItem) items.elementAt(selected);
    }

    public void update() {
        // The offset steps 0, 2, 4, 6, 8, 10; on reaching 12 it resets to 0, giving a six-frame
        // cycle.
        FoofaGameCanvas.selectorOffsetX += 2;
        if (FoofaGameCanvas.selectorOffsetX > 10) {
            FoofaGameCanvas.selectorOffsetX = 0;
        }
    }

    public void refresh() {
        // The height must be recomputed first, because updateScroll reads menuHeight.
        FoofaGameCanvas.computeMenuHeight();
        updateScroll();
    }
}
