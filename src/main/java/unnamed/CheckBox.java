/*
 * Widget that draws one frame of an animation, optionally over a fixed-color backdrop. It uses
 * either a strip image seen through a clip window, offset per frame, or a cell of a sheet drawn by
 * GemSprite.drawGem. The frame moves through setFrame, called directly or from a background thread
 * that startAnimation launches. That thread steps one frame every delayMs until stopAnimation sets
 * the delay to 0 and joins it. Each visible change calls repaintBounds.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CheckBox extends Widget implements Runnable {
    private Image image;
    private int frameCount;
    private int frame;
    private int delayMs;
    private int originX;
    private int originY;
    private int stepX;
    private int stepY;
    private Thread animThread;
    private boolean showBackdrop;
    private Image sheet;
    private int sheetColumns;

    public CheckBox(Canvas host, int x, int y, int width, int height) {
        super(host, x, y, width, height);
    }

    public void setSprite(Image image, int frames, int originX, int originY, int stepX, int stepY) {
        this.image = image;
        this.frameCount = frames;
        frame = 0;
        delayMs = 0;
        this.originX = originX;
        this.originY = originY;
        this.stepX = stepX;
        this.stepY = stepY;
        repaintBounds();
    }

    public void setSheet(Image image, int columns) {
        this.sheet = image;
        sheetColumns = columns;
        // Sheet mode fixes the count at 8, so frames wrap after index 7.
        frameCount = 8;
        frame = 0;
        delayMs = 0;
    }

    public int getFrame() {
        return frame;
    }

    /**
     * The index is reduced modulo frameCount (9 with 8 frames becomes 1), and a repaint happens
     * only when the reduced frame differs.
     */
    public void setFrame(int index) {
        if (index % frameCount != frame) {
            frame = index % frameCount;
            repaintBounds();
        }
    }

    public void enableBackdrop() {
        showBackdrop = true;
        repaintBounds();
    }

    public void disableBackdrop() {
        showBackdrop = false;
        repaintBounds();
    }

    public void startAnimation(int delay) {
        // Stopping first means at most one animation thread runs; delayMs is set only after the
        // join because stopAnimation zeroes it.
        stopAnimation();
        delayMs = delay;
        animThread = new Thread(this);
        animThread.start();
    }

    public void stopAnimation() {
        // Zeroing the delay ends the run loop after its current sleep, so the join can wait up to
        // one delay.
        delayMs = 0;
        if (animThread != null) {
            try {
                animThread.join();
            } catch (InterruptedException ignore) {
                Thread.yield();
            }

            animThread = null;
        }
    }

    public void paintContent(Graphics canvas) {
        if (showBackdrop) {
            canvas.setColor(0xf981dd);
            canvas.fillRect(left, top, width, height);
        }

        if (sheet != null) {
            GemSprite.drawGem(null, canvas, sheet, left, top, sheetColumns, frame);
        } else {
            // The clip keeps the draw inside the widget. The strip is then shifted so this frame's
            // region lands at left, top: frame 2 with originX 0 and stepX 16 draws the image at
            // left - 32.
            canvas.clipRect(left, top, width, height);
            canvas.drawImage(image, left - (originX + frame * stepX), top - (originY + frame * stepY), Graphics.TOP | Graphics.LEFT);
        }
    }

    public void run() {
        // Loops until stopAnimation sets delayMs to 0; each pass advances one frame, then sleeps.
        while (delayMs > 0) {
            setFrame(frame + 1);
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException ignore) {
                Thread.yield();
            }
        }
    }
}
