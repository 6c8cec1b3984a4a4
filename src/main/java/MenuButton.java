import javax.microedition.lcdui.Graphics;

/**
 * A menu row with a value: "label value", where value 0..count-1 names text firstValueId + value.
 */
public class MenuButton extends MenuItem {

    public int value = 0;
    public int firstValueId;
    public int count;
    public int itemWidth = 0;

    public MenuButton(int labelId, int firstValueId, int count, int gap, int lineHeight) {
        super(labelId, gap, lineHeight);
        this.firstValueId = firstValueId;
        this.count = count;
    }

    /** Steps to the next value, wrapping. */
    public void activate() {
        // count must be above 0. With count 3, the value goes from 2 to 0.
        value = (value + 1) % count;
    }

    /** Steps to the previous value, wrapping. */
    public void press() {
        // count is added first so the remainder never goes negative. With count 3, the value goes
        // from 0 to (0 + 3 - 1) % 3 = 2.
        value = (value + count - 1) % count;
    }

    /** The widest item's width: labels start and values end at its edges, so they line up. */
    public void setItemWidth(int width) {
        itemWidth = width;
    }

    public String getLabel() {
        return TextRenderer.getText(textId, 0) + " " + TextRenderer.getText(firstValueId + value, 0);
    }

    public int getExtent() {
        // At least itemWidth, so every row of the menu has the same width.
        return Math.max(itemWidth, super.getExtent());
    }

    public void paint(Graphics g) {
        // Only rows in zone 0 are drawn.
        direction = FoofaGameCanvas.getSlotZone(g.getTranslateY());
        if (direction == 0) {
            // The label starts at -half and the value ends at +half, so the row spans its extent
            // centred on x 0.
            int half = getExtent() / 2;
            TextRenderer.drawText(TextRenderer.getText(textId, 0), -half, 0, 0, 0, g, Graphics.LEFT);
            TextRenderer.drawText(TextRenderer.getText(firstValueId + value, 0), half, 0, 0, 0, g, Graphics.RIGHT);
        }
    }
}
