package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Abstract Canvas base class of the application.
 *
 */
public abstract class BaseCanvas
        extends Canvas {
}
