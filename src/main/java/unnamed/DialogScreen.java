/*
 * Draws a dialog canvas in one of four layouts (scrolling text, progress with message and logo,
 * bullet list, or check list) over a shared background with a title and an animated header button.
 * The constructor builds controls from the type and the shared ScreenLayout.bounds rectangle.
 * Setters then route data to whichever controls exist for that type. Key presses scroll text or
 * move and activate list rows, reporting to a BaseScreen listener through byte event codes or to
 * the command listener. loadImages must run before any instance is built, since layout and key
 * mapping read the images and assets it loads.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class DialogScreen extends BaseCanvas {

    /**
     * Dialog types; each value is also used as a switch key throughout, and the constructor passes
     * it to the header button sheet.
     */
    private final static int TYPE_TEXT          = 0;
    private final static int TYPE_PROGRESS      = 1;
    private final static int TYPE_BULLETS       = 2;
    private final static int TYPE_BULLETS_ANIMATED = 3;

    /**
     * Set by loadImages; keyPressed uses it to map key codes, so it must be loaded first.
     */
    private static GameCanvas assets;

    /**
     * Loads the shared images once for all dialogs and initialises the gem size that the
     * constructor reads for the header button size.
     */
    public static void loadImages() throws IOException {
        assets = GameCanvas.getInstance();

        dialogBackground = assets.loadImage("dlg.png", false);
        dialogLogo = assets.loadImage("dlglogo.png", false);

        bulletImage = assets.loadImage("bullet.png", false);
        checkImage = assets.loadImage("check.png", false);

        GemSprite.loadGemSize();
    }

    private static Image dialogBackground;
    private static Image dialogLogo;
    private static Image bulletImage, checkImage;

    public static Image getBackground() {
        return dialogBackground;
    }

    /**
     * Returns the shared layout array itself, so a caller that writes into it changes the layout
     * for every dialog.
     */
    public static int[] getBounds() {
        return ScreenLayout.bounds;
    }

    /**
     * Fixed at construction; decides which of the nullable control fields below exist.
     */
    private int dialogType;

    /* header */
    private CheckBox button;
    private TextBox titleText;

    /* message */
    private TextBox messageText;

    /* loading */
    private ProgressBar progressBar;
    private CheckBox logo;

    /* body */
    private TextBox bodyText;
    /**
     * Parallel to labels: row i uses items[i] as its bullet or check box and labels[i] as its
     * text; both are null until setItems runs with a non-empty array.
     */
    private CheckBox[] items;
    private TextBox[] labels;
    /**
     * Index of the focused row, kept in sync with the backdrop and focus flags by selectItem.
     */
    private int selectedIndex;


    /* command listener */
    private CommandListener commandListener;
    /**
     * Receives the byte event codes from notifyListener; separate from the LCDUI command listener.
     */
    private BaseScreen listener;

    /**
     * Builds the header for every type but body controls only for text and progress, so bullet
     * types have no rows until setItems is called.
     */
    public DialogScreen(int type, String title) {
        dialogType = type;

        int btnSize = GemSprite.getFrameSize();
        int tempX;
        int tempY;
        int tempWidth;
        int tempHeight;

        /* title section */
        tempX = ScreenLayout.bounds[0] + btnSize + 4;
        // Centers the header font vertically in the band above bounds[1], then lifts it 2 px: with
        // bounds[1] = 30 and a 12 px font, y = 9 - 2 = 7.
        tempY = ((ScreenLayout.bounds[1] - GameCanvas.headerFont.getHeight()) / 2) - 2;
        // The title runs from just right of the header button to the canvas edge.
        tempWidth = this.getWidth()-tempX;
        tempHeight = GameCanvas.headerFont.getHeight();
        titleText = new TextBox(this, GameCanvas.headerFont, (title != null ? title.toUpperCase() : null), false, tempX, tempY, tempWidth, tempHeight);

        /* header button */
        tempX = ScreenLayout.bounds[0] + 2;
        // The square button is centered in the same header band.
        tempY = (ScreenLayout.bounds[1] - btnSize) / 2;
        button = new CheckBox(this, tempX, tempY, btnSize, btnSize);
        button.setSheet(getBackground(), 2*type);

        /* init specific controls based on type */
        switch (type) {
            case TYPE_TEXT:
                bodyText = new TextBox(this, GameCanvas.smallFont, null, true, ScreenLayout.bounds[0], ScreenLayout.bounds[1], ScreenLayout.bounds[2], ScreenLayout.bounds[3]);
                break;
            case TYPE_PROGRESS:
                // Three lines of small text plus 4 px padding; the progress bar starts 1 px below
                // it and the logo 3 px below the bar.
                int textHeight = GameCanvas.smallFont.getHeight()*3+4;
                int progressY = ScreenLayout.bounds[1] + textHeight+1;
                int progressHeight = 7;
                int logoWidth = dialogLogo.getWidth(), logoHeight = dialogLogo.getHeight();
                // Centers the logo inside the content width: a 40 px logo in 160 px starts at
                // bounds[0] + 60.
                int logoX = ScreenLayout.bounds[0] + (ScreenLayout.bounds[2]-logoWidth) / 2;
                int logoY = progressY + progressHeight + 3;
                messageText = new TextBox(this, GameCanvas.smallFont, null, false, ScreenLayout.bounds[0], ScreenLayout.bounds[1], ScreenLayout.bounds[2], textHeight);
                progressBar = new ProgressBar(this, 10, ScreenLayout.bounds[0]+2, progressY, ScreenLayout.bounds[2]-4, progressHeight);
                logo = new CheckBox(this, logoX, logoY, logoWidth, logoHeight);
                logo.setSprite(dialogLogo, 0, 0, 0, 0, 0);
                break;
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Frame 1 means checked; a row whose frame is not exactly 1 reads as unchecked.
     */
    public boolean isChecked(int index) {
        return items[index].getFrame() == 1;
    }

    public void setChecked(int index, boolean checked) {
        items[index].setFrame(checked ? 1 : 0);
    }

    /* **** methods to set data **** */

    public void setTitle(String title) {
        titleText.setText(title != null ? title.toUpperCase() : null);
    }

    /**
     * Only text and progress dialogs have a text box; for bullet types the call does nothing.
     */
    public void setText(String text) {
        switch (dialogType) {
            case TYPE_TEXT:
                bodyText.setText(text);
                break;
            case TYPE_PROGRESS:
                messageText.setText(text);
                break;
        }
    }

    /**
     * Ignored unless the dialog was built as a progress dialog, since progressBar is null
     * otherwise.
     */
    public void setProgress(int value) {
        switch (dialogType) {
            case TYPE_PROGRESS:
                this.progressBar.setValue(value);
                break;
        }
    }

    /**
     * Rebuilds all rows from scratch and resets the selection to row 0. checked is read only for
     * the animated type, so it may be null for plain bullets, but for checklists it needs at least
     * as many entries as items.
     */
    public void setItems(String[] items, boolean[] checked) {
        switch (dialogType) {
            case TYPE_BULLETS:
            case TYPE_BULLETS_ANIMATED:
                // An empty or null list clears the rows, which makes paint and keyPressed skip
                // list handling.
                if (items == null || items.length == 0) {
                    this.items = null;
                    this.labels = null;
                    return;
                }

                boolean animated = dialogType == TYPE_BULLETS_ANIMATED;
                Image sheet = animated ? checkImage : bulletImage;
                this.items = new CheckBox[items.length];
                this.labels = new TextBox[items.length];

                int checkTileWidth = sheet.getWidth();
                int checkTileHeight = sheet.getHeight();
                // The check sheet holds two tiles side by side, so each tile is half the sheet
                // width; the bullet sheet is one tile.
                if (animated) checkTileWidth /= 2;
                int textHeight = GameCanvas.smallFont.getHeight();
                // Row height fits the taller of icon and text, and both are then centered in it: a
                // 10 px icon and 14 px text give a 14 px row with the icon offset by 2.
                int rowHeight = Math.max(checkTileHeight, textHeight);

                int yOfsSprite = (rowHeight-checkTileHeight) / 2;
                int yOfsText = (rowHeight-textHeight) / 2;

                for (int index = 0; index < items.length; index++) {
                    // Rows stack from the top of the content area, with the label placed 1 px
                    // right of the icon and filling the remaining width.
                    this.items[index] = new CheckBox(this, ScreenLayout.bounds[0], ScreenLayout.bounds[1]+rowHeight*index+yOfsSprite, checkTileWidth, checkTileHeight);
                    this.items[index].setSprite(sheet, (animated ? 2 : 0), 0, 0, (animated ? sheet.getWidth()/2 : 0), 0);
                    // Only checklists start pre-checked; plain bullets always start at frame 0.
                    if (animated && checked[index]) this.items[index].setFrame(1);
                    labels[index] = new TextBox(this, GameCanvas.smallFont, items[index], false, ScreenLayout.bounds[0]+checkTileWidth+1, ScreenLayout.bounds[1]+rowHeight*index+yOfsText, ScreenLayout.bounds[2]-checkTileWidth-1, textHeight);
                }
                // Row 0 starts highlighted so the visual state matches selectedIndex = 0;
                // selectItem relies on exactly one row being highlighted.
                this.items[0].enableBackdrop();
                this.labels[0].setFocused();
                this.selectedIndex = 0;
                break;
        }
    }

    /**
     * The clip is read before drawing so each control can skip itself when it lies outside the
     * area being repainted.
     */
    public void paint(Graphics g) {
        /* get intersecting clip */
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        // The background is drawn in full every time, which covers the previous frame before the
        // controls paint over it.
        g.drawImage(dialogBackground, 0, 0, Graphics.LEFT | Graphics.TOP);

        titleText.paintClipped(g, cx, cy, cw, ch);
        button.paintClipped(g, cx, cy, cw, ch);

        switch (dialogType) {
            case TYPE_TEXT:
                bodyText.paintClipped(g, cx, cy, cw, ch);
                break;
            // Progress has no break and falls into the list painting below; items and labels stay
            // null for this type because setItems fills them only for bullet types, so the null
            // checks skip it.
            case TYPE_PROGRESS:
                messageText.paintClipped(g, cx, cy, cw, ch);
                logo.paintClipped(g, cx, cy, cw, ch);
                progressBar.paintClipped(g, cx, cy, cw, ch);
            case TYPE_BULLETS:
            case TYPE_BULLETS_ANIMATED:
                if (items != null) {
                    for (int index = 0; index < this.items.length; index++) {
                        this.items[index].paintClipped(g, cx, cy, cw, ch);
                    }
                }
                if (labels != null) {
                    for (int index = 0; index < this.labels.length; index++) {
                        this.labels[index].paintClipped(g, cx, cy, cw, ch);
                    }
                }
                break;
        }
    }

    /* *** handle key events *** */

    public void keyPressed(int keyCode) {
        super.keyPressed(keyCode);

        // A zero result means the key has no mapping, and the press is ignored.
        int key = assets.mapKeyCode(keyCode);
        if (key != 0) {
            switch (dialogType) {
                case TYPE_TEXT:
                    switch (getGameAction(key)) {
                        case UP:
                            bodyText.scrollUp();
                            break;
                        case DOWN:
                            bodyText.scrollDown();
                            break;
                    }
                    break;
                case TYPE_BULLETS:
                case TYPE_BULLETS_ANIMATED:
                    // Lists without rows ignore navigation, which also keeps selectItem from
                    // dividing by a zero length.
                    if (labels == null || labels.length <= 0) break;
                    switch (getGameAction(key)) {
                        case UP:
                        case LEFT:
                            selectItem(selectedIndex - 1);
                            // Event 2 reports the new selection; it is sent even when a single-row
                            // list leaves the index unchanged.
                            notifyListener((byte) 2, selectedIndex);
                            break;
                        case DOWN:
                        case RIGHT:
                            selectItem(selectedIndex + 1);
                            notifyListener((byte) 2, selectedIndex);
                            break;
                        case FIRE:
                            switch (dialogType) {
                                case TYPE_BULLETS:
                                    fireSelect();
                                    // Plain bullets act like a list selection: the command
                                    // listener gets SELECT_COMMAND, then the BaseScreen listener
                                    // gets event 3.
                                    notifyListener((byte) 3, selectedIndex);
                                    break;
                                case TYPE_BULLETS_ANIMATED:
                                    incrementItem();
                                    // Checklists toggle the row first and then report its new
                                    // state as event 1 (checked) or 0 (unchecked).
                                    notifyListener(isChecked(selectedIndex) ? (byte) 1 : (byte) 0, selectedIndex);
                                    break;
                            }
                            break;
                    }
                    break;
            }

        }
    }

    /**
     * Does nothing until setListener has been called.
     */
    public void notifyListener(byte type, int value) {
        if (listener != null) listener.onEventValue(type, value);
    }

    /* *** update and repaint *** */

    public void showNotify() {
        super.showNotify();
        // The header button animates only while the dialog is shown, and hideNotify stops it
        // again.
        if (this.button != null) button.startAnimation(60);
    }

    public void hideNotify() {
        super.hideNotify();
        if (this.button != null) button.stopAnimation();
    }

    /* *** setup listeners *** */

    public void setCommandListener(CommandListener l) {
        // Keeps its own reference because fireSelect must call the listener directly.
        super.setCommandListener(l);
        this.commandListener = l;
    }

    public void setListener(BaseScreen listener) {
        this.listener = listener;
    }

    /* *** activation logic *** */

    private void fireSelect() {
        if (this.commandListener != null) this.commandListener.commandAction(List.SELECT_COMMAND, this);
    }

    /* increment checkbox state */
    private void incrementItem() {
        // Advances the row's frame by one; isChecked treats only frame 1 as checked.
        items[selectedIndex].setFrame(items[selectedIndex].getFrame()+1);
    }

    /**
     * Wraps at both ends: with 3 rows, index -1 becomes 2 and index 3 becomes 0.
     */
    public void selectItem(int index) {
        if (index < 0) index = labels.length - 1;
        else index %= labels.length;
        // Only a real change moves the backdrop and focus, so each call leaves one highlighted
        // row.
        if (selectedIndex != index) {
            items[selectedIndex].disableBackdrop();
            labels[selectedIndex].clearFocus();
            this.selectedIndex = index;
            items[selectedIndex].enableBackdrop();
            labels[selectedIndex].setFocused();
        }
    }

}
