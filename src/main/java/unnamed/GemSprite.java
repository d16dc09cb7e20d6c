/*
 * Animates and draws one board cell's gem from a shared sprite sheet with eight frame columns,
 * where each gem type owns two rows: row type*2 is drawn when toggle is 1 and the next row when
 * toggle is 0, which blinking alternates. setAnimState picks a state and seeds its timers. update
 * advances that state from the current time and calls markDirty when the picture changes. paint
 * clears the cell, draws the gem at drawX, drawY and then calls hide(), while markDirty calls
 * show(). The sheet and a one-frame scratch image are static and shared by every gem, and
 * loadGemSize must run before getFrameSize.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GemSprite extends AnimatedSprite {

    /**
     * Number of gem types, derived from the sheet height in loadImages; state 6 draws from row
     * typeCount*2, the row after the last type.
     */
    public static byte typeCount = 0;
    private static boolean loaded;
    private static int frameCount;
    private static int frameDelay;
    /**
     * Type 127 marks an empty cell: isGone reports it and paint draws no gem.
     */
    private byte type;
    private byte imageRow;
    private byte row;
    private byte column;
    private int baseY;
    /**
     * The requested outline flag; markDirty copies it into pendingHighlight.
     */
    private byte highlight;
    /**
     * Cleared once paint has drawn the outline.
     */
    private byte pendingHighlight;
    /**
     * Cycles from 0 to 4 and indexes GameOptions.colors for the outline.
     */
    private byte highlightFrame;
    private long frameTime;
    /**
     * Either +1 or -1; flipped once when a non-swap slide bounces back.
     */
    private byte moveDir;
    private byte moveVertical;
    private byte swapping;
    private byte bounced;
    private byte fallRows;
    private byte frameIndex;
    private long animTime;
    /**
     * The pixel position actually drawn, which differs from x and y while the gem slides or falls.
     */
    private int drawX;
    private int drawY;
    private int startY;
    private int fallPx;
    private int fallDuration;
    private int idleTime;
    private byte toggle;
    /**
     * Blinking lasts 2000 ms from this time; setting it to zero ends blinking at the next update.
     */
    private long lastInputTime;
    private long lastToggleTime;
    private static Image gemImage;
    private static Image scratchImage;

    /**
     * The top argument is not stored; baseY, the board top, clips gems that fall in from above.
     */
    public GemSprite(GemBoard board, byte row, byte column, int top) {
        baseY = board.y;
        this.row = row;
        this.column = column;
    }

    public boolean isGone() {
        return getState() == 7 || type == 127;
    }

    public void setHighlight(boolean flag) {
        highlight = flag ? (byte) 1 : (byte) 0;
        markDirty();
    }

    public void setState(byte newType, byte animState) {
        type = newType;
        setAnimState(animState);
    }

    public void beginDrag(boolean isSwap, int toRow, int toColumn) {
        swapping = isSwap ? (byte) 1 : (byte) 0;
        setAnimState((byte) 4);
        // Direction is +1 toward larger coordinates and -1 otherwise; moveVertical is 1 when the
        // row changes.
        moveDir = (byte) (toRow >= row && toColumn >= column ? 1 : -1);
        moveVertical = toRow != row ? (byte) 1 : (byte) 0;
    }

    /**
     * Stored before setState because state 5 reads fallRows to compute the fall distance and
     * duration.
     */
    public void startFall(int rows, byte newType) {
        fallRows = (byte) rows;
        setState(newType, (byte) 5);
    }

    /**
     * Starting with invert false begins on the second row. Stopping marks dirty only if the second
     * row was showing, since only then does the picture change.
     */
    public void setBlinking(boolean on, boolean invert) {
        if (on) {
            long now = System.currentTimeMillis();
            toggle = invert ? (byte) 1 : (byte) 0;
            lastInputTime = now;
            lastToggleTime = now;
            markDirty();
        } else {
            if (toggle == 0) {
                markDirty();
            }

            toggle = 1;
            lastInputTime = 0L;
        }
    }

    public void setAnimState(byte animState) {
        super.setState(animState);
        switch (animState) {
            case 0:
                setHighlight(false);
                break;

            case 1:
                // idleTime comes from nextRandom(2000), and update compares it with the elapsed
                // time before moving on to state 2.
                idleTime = AnimatedSprite.app.nextRandom(2000);
                break;

            case 2:
            case 3:
            case 6:
                // States 2, 3 and 6 restart at frame 0, with fresh timers, from the current
                // position.
                drawX = x;
                drawY = super.y;
                long now = System.currentTimeMillis();
                frameIndex = 0;
                animTime = now;
                frameTime = now;
                break;

            case 4:
                drawX = x;
                drawY = super.y;
                // In state 4, fallPx holds one cell width, which is the slide distance.
                fallPx = width;
                bounced = 0;
                break;

            case 5:
                // Example: 3 rows of 20-pixel cells fall 60 pixels in 300 ms, starting 60 pixels
                // above y.
                fallDuration = fallRows * 100;
                fallPx = fallRows * super.height;
                startY = super.y - fallPx;
                drawY = startY;
                break;

            case 8:
                idleTime = AnimatedSprite.app.nextRandom(2000);
        }

        // Any state change ends blinking.
        setBlinking(false, false);
        if (animState == 6) {
            imageRow = (byte) (typeCount * 2);
        } else {
            imageRow = (byte) (type * 2);
        }

        markDirty();
    }

    public static int loadGemSize() throws IOException {
        if (!loaded) {
            // frameCount is set before loadImages because getFrameSize divides the sheet width by
            // it; a 160-pixel-wide sheet gives 20-pixel frames.
            frameCount = 8;
            frameDelay = 125;
            loadImages();
            loaded = true;
        }

        return getFrameSize();
    }

    public void markDirty() {
        super.show();
        // Copying highlight here makes any redraw of a highlighted gem repeat its outline.
        pendingHighlight = highlight;
    }

    public void resetDirty() {
        super.invalidate();
        pendingHighlight = highlight;
    }

    public void paint(Graphics g) {
        if (isVisible()) {
            byte animState = getState();
            // Every state except 4 first fills the cell with the background colour.
            if (animState != 4) {
                g.setColor(backgroundColor);
                g.fillRect(x, super.y, width, super.height);
            }

            if (type != 127) {
                switch (animState) {
                    case 0:
                    case 1:
                    case 7:
                        break;

                    case 6:
                        // State 6 plays once; after its last frame, only the background fill is
                        // drawn.
                        if (frameIndex < frameCount) {
                            drawGem(this, g, null, drawX, drawY, imageRow + (toggle == 0 ? 1 : 0), frameIndex);
                        }
                        break;

                    default:
                        drawGem(this, g, null, drawX, drawY, imageRow + (toggle == 0 ? 1 : 0), frameIndex);
                }
            }

            hide();
        }

        // The outline is drawn even when the gem body was not repainted this time.
        if (pendingHighlight == 1) {
            g.setColor(GameOptions.colors[highlightFrame]);
            g.drawRect(x, super.y, width - 1, super.height - 1);
            pendingHighlight = 0;
        }
    }

    public void update(long time) {
        long elapsed = time - lastUpdate;
        // For 2000 ms after setBlinking(true), toggle flips every 250 ms; after that, blinking is
        // stopped.
        if (time - lastInputTime < 2000L) {
            if (time - lastToggleTime > 250L) {
                toggle = toggle == 0 ? (byte) 1 : (byte) 0;
                lastToggleTime = time;
                markDirty();
            }
        } else {
            setBlinking(false, false);
        }

        // Only a highlighted gem advances its outline colour, once every 125 ms.
        if (highlight == 1 && time - frameTime > 125L) {
            highlightFrame = (byte) ((highlightFrame + 1) % 5);
            frameTime = time;
            pendingHighlight = 1;
            markDirty();
        }

        switch (getState()) {
            case 1:
                if (elapsed > idleTime) {
                    setAnimState((byte) 2);
                }
                break;

            case 3:
            case 6:
                // State 3 loops its frames, while state 6 holds frameIndex at frameCount so that
                // paint stops drawing it.
                if (time - animTime > frameDelay) {
                    ++frameIndex;
                    if (frameIndex >= frameCount) {
                        if (getState() == 6) {
                            frameIndex = (byte) frameCount;
                        } else {
                            frameIndex = 0;
                        }
                    }

                    animTime = time;
                    markDirty();
                }
                break;

            case 4:
                // Slides one cell width in 400 ms: with 20-pixel cells, 200 ms gives an offset of
                // 10. Once the offset reaches a full cell, it is clamped and the leg is done.
                int offset = (int) (elapsed * fallPx / 400L * moveDir);
                int portion = width * moveDir;
                boolean done = false;
                if (Math.abs(offset) >= width) {
                    offset = portion;
                    done = true;
                }

                if (moveVertical == 1) {
                    // After the bounce, moveDir is reversed and the position is shifted by one
                    // cell. The gem then runs from the neighbour cell at offset 0 back to its home
                    // cell at an offset of one full cell.
                    drawY = super.y + offset - (bounced == 1 ? portion : 0);
                } else {
                    drawX = x + offset - (bounced == 1 ? portion : 0);
                }

                // A swap stays at the neighbouring cell, while a plain drag bounces back once;
                // onPauseChanged(true, time) is called at the turn.
                if (done && swapping == 0 && bounced == 0) {
                    bounced = 1;
                    moveDir = (byte) (-moveDir);
                    onPauseChanged(true, time);
                }

                markDirty();
                break;

            case 5:
                // Example: 150 ms into a 300 ms, 60-pixel fall gives drawY = y - 30. Reaching y
                // lands the gem in state 2.
                drawY = (int) ((long) startY + elapsed * (long) fallPx / (long) fallDuration);
                if (drawY >= super.y) {
                    drawY = super.y;
                    setAnimState((byte) 2);
                }

                markDirty();
                break;

            case 7:
                markDirty();
                break;

            case 8:
                if (elapsed > idleTime) {
                    // After its random wait, state 8 returns to state 0, which also clears the
                    // highlight.
                    setAnimState((byte) 0);
                }
        }
    }

    public void onPauseChanged(boolean running, long time) {
        // Shifts the frame, animation and blink timers forward by time - pausedAt, so intervals
        // measured from them skip the gap.
        if (!running && pausedAt != 0L) {
            long pauseTime = time - pausedAt;
            frameTime += pauseTime;
            animTime += pauseTime;
            lastToggleTime += pauseTime;
        }

        super.start(running, time);
    }

    public static void loadImages() throws IOException {
        if (gemImage == null) {
            gemImage = GameCanvas.getInstance().loadImage("gem.png", false);
            // The sheet height is two rows per type plus one extra frame row: with 20-pixel
            // frames, a 300-pixel height gives (300-20)/40 = 7 types.
            typeCount = (byte) ((gemImage.getHeight() - getFrameSize()) / (getFrameSize() * 2));
        }
    }

    public static int getFrameSize() {
        return gemImage.getWidth() / frameCount;
    }

    public static void drawGem(GemSprite gem, Graphics g, Image image, int x, int y, int row, int col) {
        drawGemImage(gem, g, image, x, y, row, col);
    }

    private static void drawGemRow(GemSprite gem, Graphics g, int x, int y, int row, int col) {
        int frameSize = getFrameSize();
        int boardTop = gem != null ? gem.baseY : 0;
        int drawY = Math.max(boardTop, y);
        // Clips the part above the board top: a 20-pixel frame at y = boardTop - 8 is drawn at
        // boardTop with height 12, and nothing is drawn once it is fully above.
        int height = y < boardTop ? frameSize + (y - boardTop) : frameSize;
        if (height > 0) {
            AnimatedSprite.app.drawImageClipped(g, gemImage, x, drawY, frameSize, height, col * frameSize, row * frameSize);
        }
    }

    private static void drawGemImage(GemSprite gem, Graphics g, Image bgImage, int x, int y, int row, int col) {
        // Sliding and falling gems are drawn straight from the sheet with clipping; other states
        // are composed on the scratch image first.
        if (gem != null && (gem.getState() == 4 || gem.getState() == 5)) {
            drawGemRow(gem, g, x, y, row, col);
        } else {
            int frameSize = getFrameSize();
            if (scratchImage == null) {
                scratchImage = Image.createImage(frameSize, frameSize);
            }

            Graphics scratchGraphics = scratchImage.getGraphics();
            if (bgImage != null) {
                // Offsetting by -x, -y lines up the background image's area under the cell with
                // the scratch origin.
                scratchGraphics.drawImage(bgImage, -x, -y, Graphics.LEFT | Graphics.TOP);
            } else if (gem != null) {
                scratchGraphics.setColor(gem.backgroundColor);
                scratchGraphics.fillRect(0, 0, frameSize, frameSize);
            }

            // The offset puts the wanted frame at the scratch origin, and the frame-sized scratch
            // image crops everything else.
            scratchGraphics.drawImage(gemImage, -(col * frameSize), -(row * frameSize), Graphics.LEFT | Graphics.TOP);
            g.drawImage(scratchImage, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }
}
