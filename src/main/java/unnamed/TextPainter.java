/*
 * Sets the given font on the graphics context and draws the string at the anchor; the font remains
 * set afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextPainter {

    public static void drawText(Font font, Graphics graphics, String s, int x, int y, int anchor) {
        graphics.setFont(font);
        graphics.drawString(s, x, y, anchor);
    }

}
