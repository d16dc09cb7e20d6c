package gems;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the packaged game in MicroEmulator, headless and in this JVM, from a descriptor beside
 * the jar, and drives it through the host: keys, commands and the current screen. The game's own
 * objects are only looked at (and a few of their fields set) through reflection.
 */
final class Emulator {

    static final File JAR = new File(System.getProperty("game.jar", "target/gems.jar"));

    /** The MIDlet class that the jar's MIDlet-1 names. */
    static final String MIDLET_CLASS = midletClass();

    /** MicroEmulator keeps its record stores under user.home; each test JVM gets its own. */
    static final File HOME = new File(JAR.getParentFile(), "home-" + System.nanoTime());

    static {
        // This must run before restart calls Headless.main, so that the record stores land in
        // HOME.
        System.setProperty("user.home", HOME.getPath());
    }

    final MIDlet midlet;

    private Emulator(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the game from a descriptor (a file name beside the jar, or any file) on a new record store. */
    static Emulator start(String descriptor) throws Exception {
        // A fresh record store: options and high scores saved by earlier tests are gone.
        delete(HOME);
        return restart(descriptor);
    }

    /** Starts the game again in a new emulator, on the record store that the last one left. */
    static Emulator restart(String descriptor) throws Exception {
        File file = new File(descriptor).isAbsolute() ? new File(descriptor) : new File(JAR.getParentFile(), descriptor);
        assertTrue(file + " is missing", file.isFile());
        // The previous MIDlet may still be current. The wait below accepts only a different one of
        // the game's class.
        final MIDlet before = MIDletBridge.getCurrentMIDlet();
        if (descriptor.endsWith(".jar")) {
            // the jar alone: its manifest is the descriptor
            Headless.main(new String[] {"--quiet", "--rms", "file", file.toURI().toString()});
        } else {
            // the MIDlet class from the jar, with only this descriptor's properties
            Headless.main(new String[] {"--quiet", "--rms", "file", "--propertiesjad", file.getPath(),
                "--appclasspath", JAR.getPath(), MIDLET_CLASS});
        }
        final MIDlet[] started = new MIDlet[1];
        waitFor("the game MIDlet to start", 10000, new Callable<Boolean>() {
            public Boolean call() {
                started[0] = MIDletBridge.getCurrentMIDlet();
                return started[0] != before && started[0].getClass().getName().equals(MIDLET_CLASS);
            }
        });
        return new Emulator(started[0]);
    }

    /** Starts the full game and waits for the main menu. */
    static Emulator startToMenu() throws Exception {
        return start("gems.jad").waitForMenu();
    }

    /** Waits for the main menu (the splash stays six seconds). */
    Emulator waitForMenu() throws Exception {
        waitForScreen("MainMenuCanvas", 15000);
        return this;
    }

    private static String midletClass() {
        try (JarFile jar = new JarFile(JAR)) {
            String midlet = jar.getManifest().getMainAttributes().getValue("MIDlet-1");
            // MIDlet-1 is "name, icon, class", so the class follows the last comma. For example,
            // "A, /a.png, b.C" gives "b.C".
            return midlet.substring(midlet.lastIndexOf(',') + 1).trim();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + JAR, e);
        }
    }

    private static void delete(File file) {
        // Children go first because File.delete fails on a non-empty directory. listFiles is null
        // for a plain or missing file, which ends the recursion.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    boolean destroyed() {
        // The context is gone once the MIDlet is destroyed.
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    Displayable current() {
        return display().getCurrent();
    }

    String currentName() {
        Displayable current = current();
        return current == null ? null : current.getClass().getSimpleName();
    }

    void waitForScreen(final String simpleName, long millis) throws Exception {
        waitFor("screen " + simpleName, millis, new Callable<Boolean>() {
            public Boolean call() {
                return simpleName.equals(currentName());
            }
        });
    }

    static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is polled every 50 ms, and an exception from it ends the wait at once. A
        // timeout throws AssertionError, so JUnit reports it as a failure.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Presses and releases the key of a game action (Canvas.UP, FIRE, ...) on the current screen. */
    void press(int gameAction) throws Exception {
        // The current screen must be a Canvas. The key code comes from it because codes for game
        // actions vary by device.
        int code = ((Canvas) current()).getKeyCode(gameAction);
        pressKey(code);
    }

    void pressKey(int code) throws Exception {
        display().keyPressed(code);
        display().keyReleased(code);
        // After this, the test sees the key's effect before its next check.
        sync();
    }

    /** Waits until the host has handled the events queued so far (keys, callSerially). */
    void sync() throws Exception {
        // twice: what the first events do (setCurrent) queues events of its own; none once the
        // MIDlet is destroyed
        for (int i = 0; i < 2 && !destroyed(); i++) {
            syncOnce();
        }
    }

    private void syncOnce() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events already queued, so an open latch means those events
        // are handled.
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        assertTrue("the host's event queue is stuck", done.await(10, TimeUnit.SECONDS));
    }

    /** Issues the command with this label on the current screen, as its softkey would. */
    void command(final String label) throws Exception {
        waitFor("command " + label + " on " + currentName(), 3000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return findCommand(current(), label) != null;
            }
        });
        // The screen is read again because it may have changed since the wait saw the command.
        Displayable current = current();
        Command command = findCommand(current, label);
        assertTrue("the screen changed under the command " + label, command != null);
        display().commandAction(command, current);
        sync();
    }

    static Command findCommand(Displayable displayable, String label) throws Exception {
        // getCommands is looked up on Displayable itself, since call finds only methods declared
        // on the given class.
        Vector commands = (Vector) call(displayable, Displayable.class, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            // Labels must match exactly, case included.
            if (command.getLabel().equals(label)) {
                return command;
            }
        }
        return null;
    }

    /** The game canvas, which owns the screens. */
    Object canvas() throws Exception {
        return get(midlet, "gameCanvas");
    }

    /** Screen 0 (main menu), 1 (options) or 2 (game). */
    Object screen(int id) throws Exception {
        Object canvas = canvas();
        return call(canvas, canvas.getClass(), "getScreen", new Class[] {byte.class}, new Object[] {Byte.valueOf((byte) id)});
    }

    /** One of the game's six sound players. */
    Player sound(int id) throws Exception {
        return ((Player[]) get(canvas(), "sounds"))[id];
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static int getInt(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    private static Field field(Class type, String name) throws NoSuchFieldException {
        // getDeclaredField sees only one class's fields, so superclasses are searched too. The
        // nearest declaration wins when a name is shadowed.
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    /** The state of one of the game's sprites or screens (AnimatedSprite.getState()). */
    static int state(Object sprite) throws Exception {
        Class type = sprite.getClass();
        // getState is declared on AnimatedSprite, and getDeclaredMethod does not search
        // superclasses.
        while (!type.getSimpleName().equals("AnimatedSprite")) {
            type = type.getSuperclass();
        }
        return ((Number) call(sprite, type, "getState")).intValue();
    }

    static Object call(Object target, Class type, String name) throws Exception {
        return call(target, type, name, new Class[0], new Object[0]);
    }

    static Object call(Object target, Class type, String name, Class[] types, Object[] args) throws Exception {
        // This finds only methods declared on type itself, so callers pass the declaring class.
        Method method = type.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, args);
    }
}
