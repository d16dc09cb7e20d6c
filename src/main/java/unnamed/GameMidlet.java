/*
 * Runs MIDlet startup. The first startApp shows a splash from /title.png, loads the string table
 * and starts a loader thread that executes run(). That thread gets the shared GameCanvas, lets the
 * subclass register screens, loads options from the record store, pads the splash out to six
 * seconds, then calls onSplashDone, stops the splash and activates the canvas. Later startApp
 * calls only reactivate the canvas. A startup exception ends on an error Form whose exit command
 * destroys the MIDlet.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStoreException;

/**
 * Base class for game MIDlets. Handles splash screen display, resource loading, screen registration,
 * application property reading, options loading from RMS, and error display.
 */
public class GameMidlet extends MIDlet implements CommandListener, Runnable {

    /**
     * Stays null until the loader thread assigns it in run; pauseApp and destroyApp swallow
     * exceptions from calls on it.
     */
    public GameCanvas gameCanvas;

    private String appName;
    private Form form;
    private StringItem statusItem;
    private Command okCommand;
    private Thread loaderThread;
    private SplashScreen splashScreen;
    /**
     * Taken just before the loader starts, so run can measure how long the splash has already been
     * visible.
     */
    private long startTime;
    /**
     * Cleared only at the end of a successful run, so every startApp before that takes the splash
     * branch.
     */
    private static boolean firstRun = true;
    /**
     * Set once, so a startApp repeated during loading reshows the splash instead of starting a
     * second loader.
     */
    private static boolean splashShown;

    /**
     * Subclass hook, called on the loader thread after gameCanvas.init and before options are
     * loaded.
     */
    public void registerScreens() throws IOException {
    }

    public GameMidlet() {
        reset();
    }

    private void reset() {
    }

    public void startApp() {
        try {
            if (firstRun) {
                if (!splashShown) {
                    splashShown = true;
                    splashScreen = new SplashScreen();
                    splashScreen.initialize(this);
                    splashScreen.splashImage = Image.createImage("/title.png");
                    Display.getDisplay(this).setCurrent(splashScreen);
                    startTime = System.currentTimeMillis();
                    splashScreen.start();
                    startLoader();
                } else if (splashScreen != null && splashScreen.splashImage != null) {
                    Display.getDisplay(this).setCurrent(splashScreen);
                }
            } else {
                // Resume after startup: the canvas is reactivated, and the splash and loader are
                // left alone.
                gameCanvas.activate(false, true);
                reset();
            }
        } catch (Exception e) {
            showError(e.toString());
        }
    }

    public void startLoader() {
        // Loaded on the calling thread before the loader thread starts, so the strings run uses
        // are already in place.
        StringTable.load();
        loaderThread = new Thread(this);
        loaderThread.start();
    }

    public void pauseApp() {
        try {
            gameCanvas.pause();
        } catch (Exception ex) {
        }
    }

    /**
     * Refuses a conditional destroy by throwing MIDletStateChangeException; an unconditional one
     * releases the canvas screens.
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (!unconditional) {
            throw new MIDletStateChangeException();
        } else {
            try {
                gameCanvas.releaseScreens();
            } catch (Exception ex) {
            }
        }
    }

    private void showError(String text) {
        text = StringTable.startFailure + "'" + appName + "'... " + text;
        form = new Form(StringTable.errorTitle);
        statusItem = new StringItem(null, text);
        okCommand = new Command(StringTable.exitSoftkey, Command.EXIT, 0);
        form.append(statusItem);
        form.addCommand(okCommand);
        form.setCommandListener(this);
        Display.getDisplay(this).setCurrent(form);
    }

    public void commandAction(Command cmd, Displayable displayable) {
        // Only the error form's exit command is handled; it destroys unconditionally and then
        // notifies the platform.
        if (cmd == okCommand) {
            try {
                destroyApp(true);
                notifyDestroyed();
            } catch (Exception ex) {
            }
        }
    }

    public void run() {
        boolean firstLaunch = false;

        try {
            appName = getAppProperty("App-Name");
            gameCanvas = GameCanvas.getInstance();
            gameCanvas.init(this);
            Thread.yield();
            registerScreens();

            try {
                // A missing or unreadable record store falls back to defaults; resetStore
                // reports whether the user should be told.
                gameCanvas.getOptions().loadFromStore();
            } catch (RecordStoreException ex) {
                firstLaunch = gameCanvas.getOptions().resetStore(true);
            }

            // Example: if loading took 2500 ms, the thread sleeps 3500 ms more; if it took 7000
            // ms, there is no sleep.
            long splashDuration = 6000L;
            long elapsed = System.currentTimeMillis() - startTime;
            if (elapsed < splashDuration) {
                Thread.sleep(splashDuration - elapsed);
            }

            // Called before the splash stops and the canvas activates, so the subclass sees
            // registered screens and loaded options.
            onSplashDone();
            splashScreen.stop();
            firstRun = false;
            gameCanvas.activate(true, true);

            if (firstLaunch) {
                // The message is shown over screen 0, with that screen as its listener.
                MenuController.getInstance().showMessage(
                        gameCanvas.getScreen((byte) 0), StringTable.rmsFailure);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            showError(ex.toString());
        }
    }

    public void onSplashDone() {
    }
}
