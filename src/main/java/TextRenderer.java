import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * All text of the game: the texts of the chosen language, the list of languages, and the
 * drawing of single and wrapped lines with a MIDP font.
 */
public class TextRenderer {

    /**
     * Each text is at strings[id][0], where id is its line number in the file minus one.
     */
    public static String strings[][];
    public static String languageNames[][];
    public static int language = 0;
    private static final Font FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    // colour 0 text, 1 locked item, 2 the highlighted player name
    private static final int COLOURS[] = {0x102060, 0x8890A0, 0xD02020};
    // a light outline, the panels' colour, keeps text legible on black and on the hill
    private static final int OUTLINE = 0xFFF6DC;
    /**
     * Pairs of dx, dy: one pixel left, right, up and down.
     */
    private static final int OUTLINE_OFFSETS[] = {-1, 0, 1, 0, 0, -1, 0, 1};

    /**
     * Loads language option from file: its first line names the languages, each next line is
     * one text id with one column a language, columns split by '|'.
     */
    public static void loadLanguage(String file, int option) {
        try {
            // Any failure is printed. strings and language are then left as they were.
            String lines[] = split(new String(GameCanvas.readBytes(TextRenderer.class.getResourceAsStream(file)), "UTF-8"), '\n');
            String names[] = split(lines[0], '|');
            languageNames = new String[names.length][1];
            for (int i = 0; i < names.length; i++) {
                languageNames[i][0] = names[i].trim();
            }
            Vector texts = new Vector();
            // Reading stops at the first blank line. Ids follow line order, so inserting a line
            // shifts every later id.
            for (int i = 1; i < lines.length && lines[i].trim().length() > 0; i++) {
                // A line with fewer columns than option + 1 makes the whole load fail. Texts are
                // not trimmed, so a trailing '\r' or spaces stay.
                String columns[] = split(lines[i], '|');
                texts.addElement(columns[option]);
            }
            strings = new String[texts.size()][1];
            for (int i = 0; i < strings.length; i++) {
                strings[i][0] = (String) texts.elementAt(i);
            }
            language = option;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getLanguageCount() {
        return languageNames.length;
    }

    public static String getText(int id, int font) {
        // font is ignored, and an id beyond the texts throws.
        return strings[id][0];
    }

    public static int getLineHeight(int font) {
        // There is one font for all text, whatever font is passed.
        return FONT.getHeight();
    }

    public static int measureText(String s, int font, int unused) {
        return FONT.stringWidth(s);
    }

    public static int getTextWidth(int id, int font) {
        return measureText(getText(id, font), font, 0);
    }

    /** " 1234" split at ' ' gives "" and "1234". */
    public static String[] split(String s, char c) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = s.indexOf(c, start)) >= 0) {
            // n separators give n + 1 parts. "a||b" gives "a", "" and "b", and an empty string
            // gives one empty part.
            parts.addElement(s.substring(start, end));
            start = end + 1;
        }
        parts.addElement(s.substring(start));
        String result[] = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static void drawText(String s, int x, int y, int font, int colour, Graphics g, int anchor) {
        // A MIDP anchor needs a vertical part: the top where none is given.
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        // With no horizontal part given, the text is placed from its left edge.
        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
            anchor |= Graphics.LEFT;
        }
        g.setFont(FONT);
        g.setColor(OUTLINE);
        // The four outline copies are drawn first so the text in its colour lies on top of them.
        for (int i = 0; i < OUTLINE_OFFSETS.length; i += 2) {
            g.drawString(s, x + OUTLINE_OFFSETS[i], y + OUTLINE_OFFSETS[i + 1], anchor);
        }
        g.setColor(COLOURS[colour]);
        g.drawString(s, x, y, anchor);
    }

    public static void drawText(int id, int font, int x, int y, Graphics g, int anchor) {
        drawText(getText(id, font), x, y, font, 0, g, anchor);
    }

    /** Text id followed by s. */
    public static void drawFormatted(int id, int font, String s, int x, int y, int unused, int unused2, Graphics g, int anchor) {
        drawText(getText(id, font) + s, x, y, font, 0, g, anchor);
    }

    /** Text id, s and text valueId. */
    public static void drawFormatted(int id, int font, String s, int valueId, int unused, int x, int y, int unused2, int unused3, Graphics g, int anchor) {
        drawText(getText(id, font) + s + getText(valueId, font), x, y, font, 0, g, anchor);
    }

    /** The rows of s wrapped to width; '\n' breaks a row. */
    private static String[] wrap(String s, int width) {
        Vector lines = new Vector();
        String paragraphs[] = split(s, '\n');
        for (int p = 0; p < paragraphs.length; p++) {
            String words[] = split(paragraphs[p], ' ');
            StringBuffer line = new StringBuffer();
            for (int w = 0; w < words.length; w++) {
                String next = line.length() == 0 ? words[w] : line + " " + words[w];
                // The first word of a row is always placed, so a word wider than width stands
                // alone on its row, uncut.
                if (line.length() > 0 && FONT.stringWidth(next) > width) {
                    lines.addElement(line.toString());
                    line = new StringBuffer(words[w]);
                } else {
                    line = new StringBuffer(next);
                }
            }
            // An empty paragraph still adds an empty row, so "\n\n" leaves a blank line.
            lines.addElement(line.toString());
        }
        String result[] = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static String[] wrapText(int id, int width, boolean unused) {
        return wrap(getText(id, 0), width);
    }

    /** The number of rows of text id wrapped to width. */
    public static int layout(int id, int x, int width, int font) {
        return wrapText(id, width, false).length;
    }

    public static int layout(int id, int x, int scroll, int left, int top, int width, int height, Graphics g, int font, int gap) {
        return drawWrapped(getText(id, font), x, scroll, left, top, width, height, g, Graphics.HCENTER, font, gap, 0);
    }

    /** As the text id's layout, with prefix as the first row. */
    public static int layout(String prefix, int id, int x, int scroll, int left, int top, int width, int height, Graphics g, int font, int gap, int colour) {
        return drawWrapped(prefix + "\n" + getText(id, font), x, scroll, left, top, width, height, g, Graphics.HCENTER, font, gap, colour);
    }

    /**
     * Draws s wrapped to width, its rows from top + scroll, each centred on left + x and drawn
     * only where it stands whole within height; returns the row count.
     */
    public static int drawWrapped(String s, int x, int scroll, int left, int top, int width, int height, Graphics g, int anchor, int font, int gap, int colour) {
        String lines[] = wrap(s, width);
        int lineHeight = FONT.getHeight();
        for (int i = 0; i < lines.length; i++) {
            int y = top + scroll + i * (lineHeight + gap);
            // Only whole rows are drawn. For example, with line height 16, gap 2 and scroll -18,
            // row 0 at top - 18 is skipped and row 1 is drawn at top.
            if (y >= top && y + lineHeight <= top + height) {
                drawText(lines[i], left + x, y, font, colour, g, anchor);
            }
        }
        // The count includes rows not drawn.
        return lines.length;
    }
}
