/*
 * Draws the main menu from a prebuilt image and overlays a pressed-button strip that shows only
 * inside the selected entry's highlight rectangle. Arrow keys walk a fixed transition table over
 * seven entries, and demo mode blocks entries 1 and 2 and adds demo graphics. FIRE passes
 * SELECT_COMMAND to the stored command listener, which reads getSelection. A count value is drawn
 * in its own region and repainted alone when it changes. loadImages must run before construction,
 * because the constructor's moveTo queries demo mode through the assets it sets.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class MainMenuCanvas extends BaseCanvas {

    /**
     * Set by loadImages and used for demo checks and key mapping.
     */
    private static GameCanvas assets;

    public static void loadImages() throws IOException {
        assets = GameCanvas.getInstance();

        menuImage = assets.loadImage("menu.png", true);
        buttonImage = assets.loadImage("btn.png", true);
        demoImage = assets.loadImage("demo.png", true);
        demoButtonImage = assets.loadImage("dbtn.png", true);
    }

    private static Image menuImage;
    private static Image buttonImage;
    private static Image demoImage;
    private static Image demoButtonImage;

    /* next selection per direction (rows: up, down, left, right); -1 = no move */
    private final static int[][] TRANSITIONS = {
            {-1, -1, -1, 0, 3, 2, 5},
            {3, 3, 5, 4, -1, 6, -1},
            {-1, 0, 1, -1, -1, 3, 4},
            {1, 2, -1, 5, 6, -1, -1}
    };

    /**
     * Current entry, 0 to 6, used as the column index into TRANSITIONS and the row index into
     * ScreenLayout.highlightRects.
     */
    private int selection;
    private CommandListener commandListener;

    /**
     * Screen rectangle of the current highlight, kept so the old area can be repainted before it
     * moves.
     */
    private int highlightX, highlightY, highlightWidth, highlightHeight;

    private int count;

    /**
     * Selects entry 0 so a highlight rectangle exists before the first paint.
     */
    public MainMenuCanvas() {
        moveTo(0);
    }

    public int getSelection() {
        return selection;
    }

    public void setCount(int count) {
        this.count = count;
        // Repaints only the count area rather than the whole menu.
        repaint(ScreenLayout.menuBounds[0], ScreenLayout.menuBounds[1], ScreenLayout.menuBounds[2], ScreenLayout.menuBounds[3]);
    }

    public void showNotify() {
        // serviceRepaints forces the full paint to finish before returning instead of waiting for
        // the event queue.
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Limits painting to the 176 x 183 menu area; the clip is read afterwards so the overlap tests
     * use that intersection.
     */
    public void paint(Graphics g) {
        /* get intersecting clip */
        g.clipRect(0, 0, 176, 183);
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        g.drawImage(menuImage, 0, 0, Graphics.LEFT | Graphics.TOP);

        if (assets.isDemo()) {
            if (Widget.rectsOverlap(cx, cy, cw, ch, 124, 48, demoImage.getWidth(), demoImage.getHeight())) {
                g.drawImage(demoImage, 124, 48, Graphics.LEFT | Graphics.TOP);
            }

            if (Widget.rectsOverlap(cx, cy, cw, ch, 58, 96, demoButtonImage.getWidth(), demoButtonImage.getHeight())) {
                g.drawImage(demoButtonImage, 58, 96, Graphics.LEFT | Graphics.TOP);
            }
        }

        if (Widget.rectsOverlap(cx, cy, cw, ch, ScreenLayout.menuBounds[0], ScreenLayout.menuBounds[1], ScreenLayout.menuBounds[2], ScreenLayout.menuBounds[3])) {
            g.setColor(0xffffff);
            // Right-aligned 3 px inside the count area and vertically centered in it.
            TextPainter.drawText(GameCanvas.smallFont, g, String.valueOf(count), ScreenLayout.menuBounds[0]+ScreenLayout.menuBounds[2]-3, ScreenLayout.menuBounds[1]+(ScreenLayout.menuBounds[3] - GameCanvas.smallFont.getHeight()) / 2, Graphics.RIGHT | Graphics.TOP);
        }

        // Clips to the highlight and draws the whole button strip at y = 96, so only the selected
        // button's pressed image shows through.
        if (Widget.rectsOverlap(cx, cy, cw, ch, highlightX, highlightY, highlightWidth, highlightHeight)) {
            g.clipRect(highlightX, highlightY, highlightWidth, highlightHeight);

            g.drawImage(buttonImage, 0, 96, Graphics.LEFT | Graphics.TOP);
        }
    }

    public void keyPressed(int keyCode) {
        super.keyPressed(keyCode);

        int key = assets.mapKeyCode(keyCode);
        if (key != 0) {
            switch (getGameAction(key)) {
                case UP:
                    // Row 0 of TRANSITIONS is up: from entry 3, up goes to TRANSITIONS[0][3] = 0,
                    // and from entry 0 it gives -1, so nothing moves.
                    moveTo(TRANSITIONS[0][selection]);
                    break;
                case DOWN:
                    moveTo(TRANSITIONS[1][selection]);
                    break;
                case LEFT:
                    moveTo(TRANSITIONS[2][selection]);
                    break;
                case RIGHT:
                    moveTo(TRANSITIONS[3][selection]);
                    break;
                case FIRE:
                    activateSelection();
                    break;
            }
        }
    }

    /**
     * Rejected targets leave both the selection and the highlight untouched. In demo mode, RIGHT
     * from entry 0 maps to 1 and is ignored, so the cursor stays on 0.
     */
    private void moveTo(int selection) {
        /* entries 1 and 2 are unavailable in demo */
        if (assets.isDemo()
                && (selection == 1 || selection == 2)) return;
        if (selection == -1) return;

        /* repaint old highlight rect */
        repaintHighlight();

        this.selection = selection;

        /* highlight rects are relative to the button strip at y = 96 */
        highlightX = ScreenLayout.highlightRects[this.selection][0];
        highlightY = ScreenLayout.highlightRects[this.selection][1] + 96;
        highlightWidth = ScreenLayout.highlightRects[this.selection][2];
        highlightHeight = ScreenLayout.highlightRects[this.selection][3];

        /* repaint new highlight rect */
        repaintHighlight();
    }

    private void repaintHighlight() {
        repaint(highlightX, highlightY, highlightWidth, highlightHeight);
    }

    /**
     * Stored as well because activateSelection must invoke the listener itself.
     */
    public void setCommandListener(CommandListener l) {
        super.setCommandListener(l);
        this.commandListener = l;
    }

    private void activateSelection() {
        if (commandListener != null) {
            commandListener.commandAction(List.SELECT_COMMAND, this);
        }
    }


}
