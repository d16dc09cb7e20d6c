/*
 * Gives game screens shared static panel colors, a settings reference and empty event and overlay
 * hooks that subclasses may override. The constructor fills the colors only while backgroundColor
 * still holds its starting -1, so the first screen built sets them for all later ones. Every
 * construction reassigns settings from MenuController.getInstance().
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Common base for game screens.
 *
 */
public abstract class BaseScreen extends AnimatedSprite
        implements CommandListener, Drawable {
    // colors
    public static int backgroundColor = -1;
    public static int foregroundColor;
    public static int highlightColor;
    public static int borderColor;
    public static int shadowColor;
    public static MenuController settings;

    public BaseScreen() {
        settings = MenuController.getInstance();
        // init colors only once
        if (backgroundColor < 0) {
            // init panel colors
            backgroundColor = 0xffffff;
            foregroundColor = 0x000000;
            highlightColor = 0x000000;
            borderColor = 0xaaaaaa;
            shadowColor = 0x000000;
        }
    }

    // abstract methods
    public abstract Displayable getDisplayable();

    // default methods
    public int getHeight() {
        return super.height;
    }

    /**
     * These empty defaults let a subclass override only the hooks it needs.
     */
    public void onEvent(byte e) {
    }

    public void onEventValue(byte t, int value) {
    }

    public abstract void commandAction(Command c, Displayable s);

    public void paintOverlay(Graphics g) {
    }
}
