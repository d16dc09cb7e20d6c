/*
 * These tests open the options screen from the main menu and toggle its checkboxes with FIRE, then
 * check what Save and Cancel leave in the flags Vector held by screen 1. They also check what a
 * restart reads back. openOptions navigates to the screen, checked reads a checkbox's frame, and
 * flags prints the Vector. The last test restarts as the one-option demo over the store the full
 * game wrote, and expects a notice followed by a rebuilt store.
 */
package gems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

/** The options screen (screen 1): checkboxes, previews, and the flags kept in the record store. */
public class OptionsTest {

    @Test
    public void fireTogglesAndPreviewsAndSaveKeepsTheOptionsAcrossARestart() throws Exception {
        Emulator emulator = openOptions(Emulator.startToMenu());
        // The full game shows two rows: row 0 is the sound option and row 1 the vibration option,
        // and row 0 starts checked.
        assertEquals(2, ((Object[]) Emulator.get(emulator.current(), "items")).length);
        assertTrue(checked(emulator, 0));

        emulator.press(Canvas.FIRE);
        assertTrue(!checked(emulator, 0));
        emulator.press(Canvas.FIRE);
        assertTrue(checked(emulator, 0));
        // Turning row 0 back on plays a preview through sound slot 0.
        assertEquals("the sound preview", Player.STARTED, emulator.sound(0).getState());

        emulator.press(Canvas.DOWN);
        emulator.press(Canvas.FIRE);
        emulator.press(Canvas.FIRE);
        assertTrue(checked(emulator, 1));
        // Turning vibration on stops any sound that is playing.
        assertTrue("the vibration preview stops the sounds", emulator.sound(0).getState() != Player.STARTED);

        emulator.press(Canvas.FIRE);
        emulator.press(Canvas.UP);
        emulator.press(Canvas.FIRE);
        // FIRE unchecks row 1, then UP and FIRE uncheck row 0, so Save stores [0, 0], one flag per
        // row with 1 meaning on.
        emulator.command("Save");
        assertEquals("MainMenuCanvas", emulator.currentName());
        assertEquals("[0, 0]", flags(emulator));

        Board.play(emulator, 0);
        // A game started after saving picks up both disabled options on its canvas.
        assertEquals(false, Emulator.get(emulator.canvas(), "soundEnabled"));
        assertEquals(false, Emulator.get(emulator.canvas(), "vibrateEnabled"));

        // Reopening after a restart shows that the flags came from the record store.
        emulator = openOptions(Emulator.restart("gems.jad").waitForMenu());
        assertEquals("[0, 0]", flags(emulator));
        assertTrue(!checked(emulator, 0));
        assertTrue(!checked(emulator, 1));
    }

    @Test
    public void cancelPutsBackTheSavedStates() throws Exception {
        Emulator emulator = openOptions(Emulator.startToMenu());
        emulator.press(Canvas.FIRE);
        assertTrue(!checked(emulator, 0));
        emulator.command("Cancel");
        assertEquals("MainMenuCanvas", emulator.currentName());
        // Cancel keeps the stored [1, 1] and puts the unchecked box back to checked.
        assertEquals("[1, 1]", flags(emulator));
        openOptions(emulator);
        assertTrue(checked(emulator, 0));
    }

    @Test
    public void aStoreWithAnotherNumberOfOptionsIsRebuiltAndTheUserIsTold() throws Exception {
        Emulator emulator = Emulator.startToMenu();
        assertEquals("[1, 1]", flags(emulator));

        // the demo has one option only: the store the full game wrote does not fit it
        emulator = Emulator.restart("demo.jad");
        // The 15 s wait covers the splash screen shown before the notice.
        emulator.waitForScreen("DialogScreen", 15000);
        assertEquals("NOTICE", MenuTest.title(emulator));
        assertTrue(MenuTest.text(emulator).replace('\n', ' ').contains("saved settings could not be read"));
        // The rebuilt store holds one flag, set to 1.
        assertEquals("[1]", flags(emulator));
        emulator.command("OK");
        assertEquals("MainMenuCanvas", emulator.currentName());

        // A second demo start goes straight to the menu, because the store now fits.
        emulator = Emulator.restart("demo.jad").waitForMenu();
        assertEquals("[1]", flags(emulator));
    }

    static Emulator openOptions(Emulator emulator) throws Exception {
        // The menu starts at selection 0, and DOWN from there reaches entry 3, the options entry.
        // Any other selection is assumed to be entry 3 already, as after a Cancel.
        if (Emulator.getInt(emulator.current(), "selection") == 0) {
            emulator.press(Canvas.DOWN);
        }
        emulator.press(Canvas.FIRE);
        assertEquals("OPTIONS", MenuTest.title(emulator));
        return emulator;
    }

    private static boolean checked(Emulator emulator, int row) throws Exception {
        Object checkBox = ((Object[]) Emulator.get(emulator.current(), "items"))[row];
        // A checkbox is checked exactly when its frame is 1.
        return Emulator.getInt(checkBox, "frame") == 1;
    }

    private static String flags(Emulator emulator) throws Exception {
        // Vector.toString gives the "[1, 1]" form the tests compare against.
        return ((Vector) Emulator.get(emulator.screen(1), "flags")).toString();
    }

}
