/*
 * Shows word-wrapped text in a fixed rectangle one line per font height, with vertical scrolling,
 * an optional focus highlight and optional scroll arrows. setText wraps the text into
 * newline-separated lines, counts them and resets the scroll. paintContent walks the same newline
 * positions to skip scrolled-off lines and draw the visible ones, so the counting and drawing must
 * agree on where lines break.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextBox extends Widget {

    private Font font;

    private String text;
    private boolean showArrows;

    /**
     * Extra vertical offset added to each drawn line.
     */
    private int textOffset;

    /**
     * Index of the first visible line; paintContent skips this many lines before drawing.
     */
    private int scrollTop;
    private int lineCount;
    private int linesPerPage;

    private boolean focused;

    public TextBox(Canvas parent, Font font, String text, boolean showArrows, int x, int y, int width, int height) {
        // setText runs before linesPerPage is set, which is fine because setText does not read it.
        super(parent, x, y, width, height);

        this.font = font;
        if (text != null) setText(text);

        this.showArrows = showArrows;

        // Whole lines that fit: a 40 px box with a 12 px font holds 3.
        linesPerPage = height / font.getHeight();
    }

    public void setText(String text) {
        if (text != null) {
            // Wraps to width - 2, matching the 1 px inset on each side used when drawing.
            this.text = MenuController.wrapText(
                    text, font, width-2);
        }
        else {
            this.text = null;
        }
        scrollTop = 0;

        countLines();

        repaintBounds();
    }

    public void setFocused() {
        this.focused = true;
        repaintBounds();
    }

    public void clearFocus() {
        this.focused = false;
        repaintBounds();
    }

    public void scrollUp() {
        scrollTop = Math.max(0, scrollTop-1);
        repaintBounds();
    }

    public void scrollDown() {
        // Caps the scroll so the last page stays full: 10 lines with 4 per page allow scrollTop up
        // to 6.
        scrollTop = Math.min(lineCount - (height / font.getHeight()), scrollTop+1);
        repaintBounds();
    }

    public void paintContent(Graphics g) {
        // Focused boxes get a filled highlight with black text; otherwise text is white on
        // whatever lies beneath.
        if (focused) {
            g.setColor(0xF981DD);
            g.fillRect(left, top, width, height);
            g.setColor(0);
        }
        else {
            g.setColor(0xffffff);
        }

        if (lineCount > 0) {
            int skip = scrollTop;
            int tempY = top+1;

            int from = 0, to = 0;

            // Stops when the next line would start within 2 px of the bottom or when the last line
            // has been handled.
            while (tempY < (top + height - 2) && to != -1) {
                // Searching from from + 1 skips the newline at from itself, so each slice begins
                // with the previous separator, which is then stripped.
                to = text.indexOf('\n', from+1);
                if (skip > 0) skip--;
                else {
                    String line = (to == -1 ? text.substring(from) : text.substring(from, to));
                    if (line.startsWith("\n")) line = line.substring(1);
                    TextPainter.drawText(font, g, line, left+1, tempY + textOffset, Graphics.LEFT | Graphics.TOP);
                    tempY += font.getHeight();
                }
                from = to;
            }

            if (showArrows) drawArrows(g);
        }
    }

    private void drawArrows(Graphics g) {
        /* draw arrows */
        int padding = 2, size = 8;
        int cx = left + width - padding - (size / 2);
        // Each arrow is drawn twice: a black copy shifted 2 px left and 1 px outward as a shadow,
        // then the pink arrow.
        if (scrollTop > 0) {
            g.setColor(0);
            drawTriangle(g, cx - 2, top + padding - 1, size, size);
            g.setColor(0xF981DD);
            drawTriangle(g, cx, top + padding, size, size);
        }
        // The down arrow appears only while lines remain below the visible page.
        if (scrollTop + linesPerPage < lineCount) {
            g.setColor(0);
            drawTriangle(g, cx - 2, top + height - padding + 1, size, -size);
            g.setColor(0xF981DD);
            drawTriangle(g, cx, top + height - padding, size, -size);
        }
    }

    /**
     * Draws a filled triangle row by row, its tip at cy; a negative height builds it upward so the
     * arrow points down.
     */
    private void drawTriangle(Graphics g, int cx, int cy, int size, int height) {
        int ah = Math.abs(height);
        int lx, ly, aw;
        for (int ay = 0; ay < ah; ay++) {
            // Width grows every second row: with size 8 and height 8, rows 0 to 7 are 1, 1, 3, 3,
            // 5, 5, 7, 7 px wide.
            aw = ((size * (ay / 2 * 2)) / ah) + 1;
            lx = cx - (aw / 2);
            ly = (height > 0 ? cy + ay : cy - ay);
            g.drawLine(lx, ly, lx + aw, ly);
        }
    }

    /**
     * Counts newlines after index 0 plus one: "a\nb" gives 2, an empty string gives 1 and null
     * gives 0.
     */
    private void countLines() {
        lineCount = 0;
        if (text != null) {
            int index = 0; /* skip first line break */
            while (index != -1) {
                lineCount++;
                index = text.indexOf('\n', index+1);
            }
        }
    }

}
