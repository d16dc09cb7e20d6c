/*
 * Splash canvas that runs two timed phases on a 100 ms timer. Phase 0 lasts barDuration and fades
 * four groups of rectangles from white to their colours. The groups are read as x, y, width and
 * height bytes from a resource stream. Phase 1 draws splashImage once and grows a filled bar
 * across barBounds during a second barDuration. initialize must run before start, and splashImage
 * must be set before phase 1 paints. stop only clears a flag; the next timer tick cancels the
 * timer and drops the image and buffer references.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen
extends Canvas
implements Runnable {
    /**
     * Phase 0 progress, scaled to 200 over one barDuration; every fade is complete by 85.
     */
    private int progress;
    private int originX;
    private int originY;
    /**
     * One row of x, y, width, height per rectangle. initialize fills these tables in this order,
     * so their sizes fix how many bytes are read.
     */
    private byte[][] bigRects = new byte[71][4];
    private byte[][] midRects = new byte[7][4];
    private byte[][] smallRects = new byte[10][4];
    private byte[][] tinyRects = new byte[15][4];
    private final byte startPhase;
    private final byte endPhase;
    private final int maxProgress;
    private final int anchor;
    private byte phase;
    /**
     * Each phase lasts this long: half of Bar-Time after raising it to at least 3000. Example:
     * 5000 gives 2500, and 1000 gives 1500.
     */
    private int barDuration;
    /**
     * Makes phase 1 draw the image once; it is set again by the phase switch and by showNotify.
     */
    private boolean needsBackground;
    /**
     * Set by each phase 1 tick within its time and cleared after the bar is drawn.
     */
    private boolean barDirty;
    private Timer timer;
    private long startTime;
    private boolean running;
    private int barTime;
    private int barColor;
    private int[] barBounds;
    private Image buffer;
    private Graphics bufferGraphics;
    public Image splashImage;

    public SplashScreen() {
        this.startPhase = 0;
        this.endPhase = 1;
        this.maxProgress = 100;
        this.anchor = 20;
    }

    public void initialize(GameMidlet gameMidlet) {
        this.progress = 0;
        DataInputStream dataInputStream = new DataInputStream(StringTable.openStream("jd", false));
        this.readTable(this.bigRects, dataInputStream);
        this.readTable(this.midRects, dataInputStream);
        this.readTable(this.smallRects, dataInputStream);
        this.readTable(this.tinyRects, dataInputStream);
        try {
            dataInputStream.close();
        }
        catch (IOException e) {
        }
        this.originX = this.getWidth() / 2 - 58;
        this.originY = this.getHeight() / 2;
        this.barTime = Integer.parseInt(gameMidlet.getAppProperty("Bar-Time"));
        this.barColor = 8127330;
        this.barBounds = new int[4];
        // "Bar-Bounds" holds x,y,width,height separated by commas
        String bounds = gameMidlet.getAppProperty("Bar-Bounds");
        int start = 0;
        for (int i = 0; i < 4; ++i) {
            // The fourth field runs to the end of the string, so no
            // trailing comma is needed. A missing comma makes indexOf return -1 and substring
            // throw.
            int end = i == 3 ? bounds.length() : bounds.indexOf(',', start);
            this.barBounds[i] = Integer.parseInt(bounds.substring(start, end));
            start = end + 1;
        }
        this.barDuration = Math.max(this.barTime, 3000) / 2;
        // Without platform double buffering, frames are drawn into an off-screen image that paint
        // then copies.
        if (!this.isDoubleBuffered()) {
            this.buffer = Image.createImage(this.getWidth(), this.getHeight());
            this.bufferGraphics = this.buffer.getGraphics();
        }
    }

    private void readTable(byte[][] table, DataInputStream dataInputStream) {
        try {
            for (int i = 0; i < table.length; ++i) {
                for (int j = 0; j < table[i].length; ++j) {
                    table[i][j] = dataInputStream.readByte();
                }
            }
        }
        catch (IOException e) {
        }
    }

    /**
     * Paints the first frame synchronously, then schedules run immediately and every 100 ms after
     * that.
     */
    public void start() {
        this.startTime = System.currentTimeMillis();
        this.phase = this.startPhase;
        this.needsBackground = true;
        this.repaint();
        this.serviceRepaints();
        this.running = true;
        this.timer = new Timer();
        this.timer.schedule(new TimerTask(){
            public void run() {
                SplashScreen.this.run();
            }
        }, 0L, 100L);
    }

    public void stop() {
        this.running = false;
    }

    public void drawFrame(Graphics graphics) {
        switch (this.phase) {
            case 0:
                // Example: with barDuration 1500, 300 ms in gives progress 40.
                this.progress = (int)(200L * (System.currentTimeMillis() - this.startTime) / (long) this.barDuration);
                this.drawBlocks(graphics);
                break;
            case 1:
                if (this.needsBackground) {
                    graphics.drawImage(this.splashImage, 0, 0, this.anchor);
                    this.needsBackground = false;
                }
                if (!this.barDirty) break;
                // The width grows linearly over the second barDuration and is capped at full
                // width. Each fill starts at the bar's x, so it covers everything drawn before.
                // Example: width 100, 750 ms into phase 1 with barDuration 1500 gives 50.
                int barWidth = (int)Math.min((long)this.barBounds[2] * (System.currentTimeMillis() - (this.startTime + (long) this.barDuration)) / (long) this.barDuration, this.barBounds[2]);
                graphics.setColor(this.barColor);
                graphics.fillRect(this.barBounds[0], this.barBounds[1], barWidth, this.barBounds[3]);
                this.barDirty = false;
        }
    }

    public void showNotify() {
        this.needsBackground = true;
        this.barDirty = true;
    }

    public void paint(Graphics graphics) {
        if (this.isDoubleBuffered()) {
            this.drawFrame(graphics);
        } else {
            this.drawFrame(this.bufferGraphics);
            graphics.drawImage(this.buffer, 0, 0, this.anchor);
        }
    }

    /**
     * Switches to phase 1 once barDuration has passed and asks for both the image and the bar. In
     * phase 1 it marks the bar dirty until twice barDuration has passed; after that, frames add
     * nothing.
     */
    public void run() {
        long now = System.currentTimeMillis();
        switch (this.phase) {
            case 0:
                if (now - this.startTime > (long)this.barDuration) {
                    this.phase = 1;
                    this.needsBackground = true;
                    this.barDirty = true;
                }
                break;
            case 1:
                if (!(now - this.startTime < (long) this.barDuration * 2L)) break;
                this.barDirty = true;
        }
        this.repaint();
        this.serviceRepaints();
        // Cleanup runs here on the tick after stop, not inside stop.
        if (!this.running) {
            this.timer.cancel();
            this.timer = null;
            this.splashImage = null;
            if (this.buffer != null) {
                this.buffer = null;
                this.bufferGraphics = null;
            }
        }
        System.gc();
    }

    /**
     * Example: progress 50 gives levels 10, 5, 0 and 0, so the big group is in full colour, the
     * mid group half-faded and the rest still white.
     */
    public void drawBlocks(Graphics graphics) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int[] levels = new int[4];
        graphics.setColor(255, 255, 255);
        graphics.fillRect(clipX, clipY, clipWidth, clipHeight);
        // each group fades in from white over its own 10-step progress range
        if (this.progress < 15) {
            levels[0] = 0;
        } else if (this.progress >= 15 && this.progress <= 25) {
            levels[0] = this.progress - 15;
        } else {
            levels[0] = 10;
        }
        if (this.progress < 45) {
            levels[1] = 0;
        } else if (this.progress >= 45 && this.progress <= 55) {
            levels[1] = this.progress - 45;
        } else {
            levels[1] = 10;
        }
        if (this.progress < 60) {
            levels[2] = 0;
        } else if (this.progress >= 60 && this.progress <= 70) {
            levels[2] = this.progress - 60;
        } else {
            levels[2] = 10;
        }
        if (this.progress < 75) {
            levels[3] = 0;
        } else if (this.progress >= 75 && this.progress <= 85) {
            levels[3] = this.progress - 75;
        } else {
            levels[3] = 10;
        }
        // The big group is skipped when the clip starts at originX plus 40, and the other three
        // when it starts at originX; any other clip draws all four.
        if (clipX != this.originX + 40) {
            this.drawBlockGroup(graphics, this.bigRects, this.bigRects.length, 128, 128, 128, levels[0], 0);
        }
        if (clipX != this.originX) {
            this.drawBlockGroup(graphics, this.midRects, this.midRects.length, 46, 2, 118, levels[1], 1);
            this.drawBlockGroup(graphics, this.smallRects, this.smallRects.length, 117, 88, 165, levels[2], 1);
            this.drawBlockGroup(graphics, this.tinyRects, this.tinyRects.length, 192, 176, 224, levels[3], 1);
        }
    }

    /**
     * Example: red 128 at level 5 gives 5 * 127 / 10 + 128 = 191. Shift 1 moves a group 40 pixels
     * right and 35 up.
     */
    private void drawBlockGroup(Graphics graphics, byte[][] rects, int count, int red, int green, int blue, int level, int shift) {
        // level 0 is white, level 10 is the full colour
        graphics.setColor((10 - level) * (255 - red) / 10 + red, (10 - level) * (255 - green) / 10 + green, (10 - level) * (255 - blue) / 10 + blue);
        for (int i = 0; i < count; ++i) {
            graphics.fillRect(this.originX + rects[i][0] + 40 * shift, this.originY + rects[i][1] - 35 * shift, rects[i][2], rects[i][3]);
        }
    }
}
