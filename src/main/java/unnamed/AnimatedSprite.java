/*
 * Base class for timed, drawable elements that share one static app. It holds bounds, a background
 * color, a visibility flag, a byte state and a timing base made of lastUpdate and pausedAt, plus
 * empty hooks that subclasses override. start and pauseAt shift lastUpdate by the time spent
 * paused, so elapsed time measured from lastUpdate leaves out pauses.
 */
package unnamed;

import java.io.IOException;

public abstract class AnimatedSprite {
    private boolean visible;
    public int backgroundColor = 0xffffff;
    public int x;
    public int y;
    public int width;
    public int height;
    public byte state;
    public long lastUpdate;
    /**
     * 0 means not paused; any other value is the time the pause began.
     */
    public long pausedAt;
    /**
     * Shared by all instances; the first constructor fills it from GameCanvas.getInstance.
     */
    public static GameCanvas app;

    public AnimatedSprite() {
        if (app == null) {
            app = GameCanvas.getInstance();
        }
    }

    public final synchronized byte getState() {
        return this.state;
    }

    public synchronized void setState(byte value) {
        this.state = value;
        lastUpdate = System.currentTimeMillis();
        // While paused, moving pausedAt up to the new lastUpdate means a later resume adds only
        // the pause time after this state change.
        if (pausedAt != 0L) {
            pausedAt = lastUpdate;
        }
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void setBackgroundColor(int value) {
        this.backgroundColor = value;
    }

    public void show() {
        visible = true;
    }

    public void invalidate() {
        visible = true;
    }

    public void hide() {
        visible = false;
    }

    public boolean isVisible() {
        return visible;
    }

    public void loadResources() throws IOException {
    }

    public void start(boolean reset, long now) {
        show();
        if (reset) {
            lastUpdate = now;
            pausedAt = 0L;
        } else if (pausedAt != 0L) {
            // Example: lastUpdate 1000, paused at 5000, resumed at 8000 gives lastUpdate 4000, so
            // the 3000 ms pause is not counted as elapsed.
            lastUpdate += now - pausedAt;
            pausedAt = 0L;
        }
    }

    public void pauseAt(long now) {
        // A repeated pause keeps the first start time, so the whole pause is counted on resume.
        if (pausedAt == 0L) {
            pausedAt = now;
        }
    }

    public void update() {
    }

    public void reset() {
    }

    public void onTime(long now) {
    }

    public void onKey(int key) {
    }

    public void keyReleased(int key) {
    }

    public void release() {
    }

    public void onPointer(int action) {
    }
}
