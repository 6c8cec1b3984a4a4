import javax.microedition.lcdui.Graphics;

/**
 * One row of a Menu: a text centred on x 0, drawn only while the row is inside the visible band.
 */
public class MenuItem {

    public int textId;
    public int height;
    public int direction = 0;
    public boolean enabled = true;

    public MenuItem(int textId, int gap, int lineHeight) {
        this.textId = textId;
        // The gap is part of the row's height.
        height = lineHeight + gap;
    }

    /** The row's text; the hill slider names the hill chosen. */
    public String getLabel() {
        if (this == FoofaGameCanvas.levelSlider) {
            // The hill name, text 34 + selectedLevel, is appended with no space between.
            return TextRenderer.getText(textId, 0) + TextRenderer.getText(34 + FoofaGameCanvas.selectedLevel, 0);
        }
        return TextRenderer.getText(textId, 0);
    }

    public int getExtent() {
        return TextRenderer.measureText(getLabel(), 0, 0);
    }

    /** Locked hills, and the slider on one, are drawn in the locked colour. */
    public boolean isLocked() {
        // The slider itself stays enabled. It only looks locked while the hill it names is locked.
        return !enabled || (this == FoofaGameCanvas.levelSlider && !FoofaGameCanvas.levelItems[FoofaGameCanvas.selectedLevel].enabled);
    }

    public void paint(Graphics g) {
        // The zone is stored on every paint. Rows outside zone 0 are not drawn.
        direction = FoofaGameCanvas.getSlotZone(g.getTranslateY());
        if (direction == 0) {
            TextRenderer.drawText(getLabel(), 0, 0, 0, isLocked() ? 1 : 0, g, Graphics.HCENTER);
        }
    }
}
