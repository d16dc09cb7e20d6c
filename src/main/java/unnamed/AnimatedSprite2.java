/*
 * Plays a frame animation cut from a single image sheet. update turns the time elapsed since
 * restart into a frame index. paint copies the matching tile into the sprite's bounds; it finds
 * the tile by stepping from an origin by a fixed offset per frame. restart sets the start time, so
 * it should run before update is fed timestamps.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite2 extends AnimatedSprite {

    private Image image;
    private int originX, originY;
    private int frameStepX, frameStepY;
    private long startTime;
    private long frameDuration;
    /**
     * Byte counters, so the frame count is limited to the byte range.
     */
    private byte frameCount, currentFrame;
    private boolean looping;

    public AnimatedSprite2(Image image, int x, int y, int animWidth, int animHeight,
                          byte frameCount,
                          int originX, int originY,
                          int frameStepX, int frameStepY,
                          long frameDuration,
                          boolean looping) {
        this.image = image;

        this.originX = originX; this.originY = originY;
        this.frameStepX = frameStepX; this.frameStepY = frameStepY;

        this.frameCount = frameCount;
        this.frameDuration = frameDuration;

        this.looping = looping;

        setBounds(x, y, animWidth, animHeight);
    }

    public boolean isFinished() {
        return currentFrame >= frameCount;
    }

    public void update(long timeInMillis) {
        super.onTime(timeInMillis);

        // Looping wraps with modulo: 4 frames of 100 ms at 950 ms elapsed gives 9 % 4 = frame 1.
        // Non-looping clamps at frameCount, one past the last tile, which is what makes isFinished
        // true. frameDuration must be nonzero or the division throws.
        if (looping) currentFrame = (byte)(((timeInMillis - startTime) / frameDuration) % frameCount);
        else currentFrame = (byte)Math.min((int)((timeInMillis - startTime) / frameDuration), frameCount);
    }

    public void restart() {
        super.reset();
        currentFrame = 0;
        /* init start time */
        startTime = System.currentTimeMillis();
    }

    public void paint(Graphics g) {
        // Clamps back to the last real tile, because a finished one-shot animation holds
        // currentFrame == frameCount.
        int drawFrame = Math.min(currentFrame, frameCount - 1);

        app.drawImageClipped(g, image,
                x, y, width, height,
                originX+(drawFrame * frameStepX), originY+(drawFrame * frameStepY));
    }

}
