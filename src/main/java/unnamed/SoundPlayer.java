/*
 * Runs and draws a timed progress bar for the owning GameOptions, with an optional skull marker at
 * the fill edge. The mode from owner.getMultiplier sets the behavior. Mode 0 holds progress at
 * elapsedOffset, changes it only through advance, and mirrors the fill. Other modes take progress
 * from the clock since startTime, over a duration divided per mode, and call finishScreen when
 * levelProgress reaches 0. onTime calls setProgress while state is 1 and not paused; paint draws
 * only after show() and then hides.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SoundPlayer extends AnimatedSprite {
    private int totalDuration;
    /**
     * Per-mode divisor: durations of 180000, 180000 and 90000 ms for modes 0, 1 and 2.
     */
    private final int[] divisors = new int[] { 1, 1, 2 };
    /**
     * Per-mode start point: mode 1 starts 40% elapsed (100 - 60), mode 2 60%.
     */
    private final long[] percentOffsets = new long[] { 0L, 60L, 40L };
    private final int intervalMs = 1500;
    private final int bandCount = 3;
    /**
     * The first three entries are color-band thresholds; the fourth is the lowWarning threshold.
     */
    private final byte[] warnPercents = new byte[] { 100, 50, 25, 10 };
    private final int[] bandColors = new int[] { 0xff00, 0xffff00, 0xff0000 };
    private static final int[] fillColors = new int[] { 0x75d5f9, 0xb2d8, 0xff, 0xc0, 0x80 };
    private final int borderColor = 0x404040;
    private final byte modeNormal = 0;
    private final byte modeReverse = 1;

    private GameOptions owner;
    private int elapsedOffset;
    private int fillWidth;
    private int lastFill;
    private long startTime;
    private boolean showSkull;
    private boolean skipNextUpdate;
    private int currentColor;
    private boolean lowWarning;
    private int bandIndex;
    private long lastBandChange;
    private long lastAlertTime;
    private Image skullImage;
    private int skullHalfWidth;

    public SoundPlayer(GameOptions parent) {
        owner = parent;
    }

    public void revealSkull() {
        showSkull = true;
        show();
    }

    public void startRunning(boolean reset) {
        setState((byte)1);
        long now = System.currentTimeMillis();
        if (owner.getMultiplier() != modeNormal) {
            long skew = percentOffsets[owner.getMultiplier()];
            // Example: mode 1 with duration 180000 gives 180000 * 40 / 100 = 72000 ms already
            // elapsed.
            elapsedOffset = (int)(getDuration() * (100L - skew) / 100L);
        } else {
            elapsedOffset = 0;
        }

        // startTime is backdated so that now - startTime equals elapsedOffset.
        startTime = now - elapsedOffset;
        if (reset) {
            // The next setProgress then shows the bar without changing the band or checking for
            // the finish.
            skipNextUpdate = true;
            app.playSound(4, false, false);
            app.showAlert(GameOptions.questionType, false);
        }
    }

    public void advance(int percent) {
        // percent is a percentage of the duration: 5 of 180000 gives 9000 ms, or 36000 in demo.
        int amount = percent * getDuration() / 100;
        if (app.isDemo()) {
            amount *= 4;
        }

        if (owner.getMultiplier() != modeNormal) {
            // In clock modes a later startTime shrinks now - startTime, so elapsed time goes back
            // by amount.
            startTime += amount;
        } else {
            setProgress(elapsedOffset + amount);
        }
    }

    public void setProgress(int value) {
        elapsedOffset = value;
        int half = width / 2;
        // With width 120, duration 180000 and elapsed 90000, fillWidth is 90000 * 60 / 90000 = 60.
        // width must be nonzero for levelProgress below.
        fillWidth = elapsedOffset * half / (getDuration() / 2);
        // Clamped to the range 0 to width.
        fillWidth = Math.max(Math.min(fillWidth, width), 0);
        if (owner.getMultiplier() == modeNormal) {
            fillWidth = width - fillWidth;
        }

        if (fillWidth != lastFill || skipNextUpdate) {
            show();
            lastFill = fillWidth;
        }

        int full = 100;
        int remaining = width - fillWidth;
        // Percent of the bar left unfilled: width 120 with fillWidth 60 gives 50.
        owner.levelProgress = (byte)Math.min(Math.max(remaining * full / width, 0), 100);
        if (!skipNextUpdate) {
            if (owner.levelProgress <= 0 && owner.getMultiplier() != modeNormal) {
                owner.finishScreen();
            } else {
                // The last threshold above levelProgress wins: below 100 gives band 0, below 50 band
                // 1, below 25 band 2. At exactly 100 the color is left unchanged.
                for (int i = 0; i < bandCount; i++) {
                    if (owner.levelProgress < warnPercents[i]) {
                        currentColor = bandColors[i];
                    }
                }
            }

            // Below 10 percent turns on lowWarning, which switches paint to GameOptions.colors.
            lowWarning = owner.levelProgress < warnPercents[bandCount];
        }

        // Cleared on each call, so a skip affects exactly one update.
        skipNextUpdate = false;
    }

    public void loadResources() throws IOException {
        totalDuration = 180000;
        skullImage = app.loadImage("skull.png", false);
        skullHalfWidth = skullImage.getWidth() / 2;
    }

    public void restart(byte value) {
        setState((byte)0);
        fillWidth = 0;
        currentColor = bandColors[0];
        startRunning(true);
        showSkull = false;
    }

    public void paint(Graphics canvas) {
        if (isVisible()) {
            int start = currentColor;
            // bandIndex cycles through five colors; lowWarning takes them from GameOptions.colors
            // instead of fillColors.
            int color = lowWarning ? GameOptions.colors[bandIndex] : fillColors[bandIndex];
            if (owner.getMultiplier() == modeNormal) {
                start = color;
                color = bandColors[0];
            }

            // end is the x of the boundary between the two filled parts.
            int end = x + (width - fillWidth);
            canvas.setColor(start);
            canvas.fillRect(x, y, end - x, height);
            int gap = Math.min(fillWidth + 1, x + width - end);
            canvas.setColor(color);
            canvas.fillRect(end, y, gap, height);
            int boxW = width;
            int boxH = height - 1;
            canvas.setColor(borderColor);
            canvas.drawRect(x, y, boxW, boxH);
            canvas.drawRect(end, y, gap, boxH);
            int right = x + boxW + 1;
            int top = y - 1;
            int bottom = y + height;
            canvas.setColor(0);
            canvas.drawLine(x, top, right, top);
            canvas.drawLine(x, bottom, right, bottom);
            // Centers the skull on the fill boundary.
            int skullX = end - skullHalfWidth;
            if (showSkull) {
                canvas.drawImage(skullImage, skullX, top, Graphics.LEFT | Graphics.TOP);
            }

            // Hiding after drawing makes later paints skip until something calls show() again.
            hide();
        }
    }

    public void onTime(long now) {
        if (getState() == 1 && pausedAt == 0L) {
            if (owner.getMultiplier() != modeNormal) {
                // While the skull is hidden, startTime is re-anchored so clock progress stays at
                // elapsedOffset; after revealSkull, time runs.
                if (!showSkull) {
                    startTime = now - elapsedOffset;
                }

                setProgress((int)(now - startTime));
            } else {
                setProgress(elapsedOffset);
            }

            // bandIndex advances every 125 ms and forces a redraw.
            if (now - lastBandChange > 125L) {
                bandIndex = (bandIndex + 1) % 5;
                lastBandChange = now;
                show();
            }

            if (shouldAlert() && now - lastAlertTime > intervalMs) {
                app.playSound(3, false, false);
                app.showAlert(GameOptions.notifyType, false);
                lastAlertTime = now;
            }
        }

    }

    public boolean shouldAlert() {
        return false;
    }

    public void start(boolean reset, long now) {
        // Both clocks shift by the pause length, so paused time counts neither as progress nor
        // toward the band timer.
        if (!reset && pausedAt != 0L) {
            long delta = now - pausedAt;
            startTime += delta;
            lastBandChange += delta;
        }

        super.start(reset, now);
    }

    public int getDuration() {
        // Duration for the current mode, with the mode used as an index into divisors.
        return totalDuration / divisors[owner.getMultiplier()];
    }
}
