/*
 * These tests drive the main menu, its dialogs and the in-game pause menu with key presses and
 * soft-key commands, then read private fields such as selection, titleText, bodyText and highScore
 * by reflection. Several tests start a game through Board.play and work from its Pause command.
 * title, text and waitForTitle are package-visible helpers that OptionsTest also uses to read the
 * current DialogScreen.
 */
package gems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;

import org.junit.Test;

/** The main menu, its dialogs (reset, help, credits), exit, and the pause menu of a game. */
public class MenuTest {

    @Test
    public void theArrowsMoveByTheTransitionTable() throws Exception {
        Emulator emulator = Emulator.startToMenu();
        // Each pair is a key and the selection expected after pressing it, traced from selection
        // 0. UP at 0 stays at 0, DOWN goes 0→3→4, RIGHT 4→6, UP 6→5→2, LEFT 2→1→0, RIGHT 0→1 and
        // DOWN 1→3. The moves follow a table, not a simple list order.
        int[][] steps = {{Canvas.UP, 0}, {Canvas.DOWN, 3}, {Canvas.DOWN, 4}, {Canvas.RIGHT, 6}, {Canvas.UP, 5},
            {Canvas.UP, 2}, {Canvas.LEFT, 1}, {Canvas.LEFT, 0}, {Canvas.RIGHT, 1}, {Canvas.DOWN, 3}};
        for (int i = 0; i < steps.length; i++) {
            emulator.press(steps[i][0]);
            assertEquals("step " + i, steps[i][1], Emulator.getInt(emulator.current(), "selection"));
        }
        // The walk ends on selection 3, where the highlight must sit at y 129.
        assertEquals(33 + 96, Emulator.getInt(emulator.current(), "highlightY"));
    }

    @Test
    public void theOptionsEntryOpensTheOptions() throws Exception {
        Emulator emulator = Emulator.startToMenu();
        // From selection 0 a single DOWN reaches entry 3, following the table above.
        emulator.press(Canvas.DOWN);
        emulator.command("Select");
        assertEquals("OPTIONS", title(emulator));
        emulator.command("Cancel");
        assertEquals("MainMenuCanvas", emulator.currentName());
    }

    @Test
    public void theExitEntryDestroysTheMidlet() throws Exception {
        Emulator emulator = Emulator.startToMenu();
        emulator.press(Canvas.DOWN);
        emulator.press(Canvas.DOWN);
        emulator.press(Canvas.RIGHT);
        // FIRE goes straight to the display as the canvas's own key code for the FIRE game action,
        // instead of through press().
        emulator.display().keyPressed(((Canvas) emulator.current()).getKeyCode(Canvas.FIRE));
        Emulator.waitFor("the game to be destroyed", 3000, () -> emulator.destroyed());
    }

    @Test
    public void resetAsksAndOnlyYesClearsTheSavedHighScore() throws Exception {
        Emulator emulator = Emulator.startToMenu();
        // Screen 1 is the options screen. Calling its submitScore(50) by reflection records a high
        // score, and the main menu's count then shows 50.
        Object options = emulator.screen(1);
        Emulator.call(options, options.getClass(), "submitScore", new Class[] {int.class}, new Object[] {Integer.valueOf(50)});
        assertEquals(50, Emulator.getInt(emulator.current(), "count"));

        emulator.command("Reset");
        assertEquals("RESET", title(emulator));
        emulator.command("No");
        assertEquals("MainMenuCanvas", emulator.currentName());
        // No must leave the stored high score untouched.
        assertEquals(50, Emulator.getInt(options, "highScore"));

        emulator.command("Reset");
        emulator.command("Yes");
        assertEquals("MainMenuCanvas", emulator.currentName());
        assertEquals(0, Emulator.getInt(options, "highScore"));
        // Yes clears both the options screen's value and the count shown on the menu.
        assertEquals(0, Emulator.getInt(emulator.current(), "count"));

        // Restarting reads the score back from storage, so a 0 here shows that the reset was
        // saved, not only cleared in memory.
        emulator = Emulator.restart("gems.jad").waitForMenu();
        assertEquals(0, Emulator.getInt(emulator.current(), "count"));
    }

    @Test
    public void helpShowsATopicWithTheVersionAndGoesBackToTheMainMenu() throws Exception {
        Emulator emulator = Emulator.startToMenu();
        emulator.press(Canvas.DOWN);
        emulator.press(Canvas.DOWN);
        emulator.press(Canvas.FIRE);
        assertEquals("HELP", title(emulator));
        // The help list offers exactly four topics.
        assertEquals(4, ((Object[]) Emulator.get(emulator.current(), "labels")).length);

        // the first topic is longer than a page and scrolls
        emulator.command("Select");
        waitForTitle(emulator, "HOW TO PLAY");
        Object body = Emulator.get(emulator.current(), "bodyText");
        // Each DOWN scrolls the body by one line: two DOWNs give scrollTop 2, and one UP takes it
        // back to 1.
        emulator.press(Canvas.DOWN);
        emulator.press(Canvas.DOWN);
        assertEquals(2, Emulator.getInt(body, "scrollTop"));
        emulator.press(Canvas.UP);
        assertEquals(1, Emulator.getInt(body, "scrollTop"));
        emulator.command("OK");
        assertEquals("HELP", title(emulator));

        emulator.press(Canvas.UP);
        emulator.press(Canvas.FIRE);
        waitForTitle(emulator, "ABOUT");
        assertTrue(text(emulator).contains("Version 1.1.0."));
        emulator.command("OK");
        emulator.command("Back");
        assertEquals("MainMenuCanvas", emulator.currentName());

        // a word wider than the line stands whole on a line of its own
        Class controller = emulator.midlet.getClass().getClassLoader().loadClass("unnamed.MenuController");
        Font font = Font.getDefaultFont();
        // The width is one pixel less than "Unbelievable", so not even that word fits. The
        // expected result keeps it whole and ends every line, including the last, with \n.
        Object wrapped = Emulator.call(null, controller, "wrapText", new Class[] {String.class, Font.class, int.class},
            new Object[] {"Unbelievable gems", font, Integer.valueOf(font.stringWidth("Unbelievable") - 1)});
        assertEquals("Unbelievable\ngems\n", wrapped);
    }

    @Test
    public void creditsShowTheirFirstRecord() throws Exception {
        Emulator emulator = Emulator.startToMenu();
        emulator.press(Canvas.DOWN);
        emulator.press(Canvas.RIGHT);
        emulator.command("Select");
        waitForTitle(emulator, "CREDITS");
        // The credits body starts with a newline, which works only because text() does not trim.
        assertTrue(text(emulator).startsWith("\nA match-three puzzle"));
        assertTrue(text(emulator).contains("Version 1.1.0"));
        emulator.command("OK");
        assertEquals("MainMenuCanvas", emulator.currentName());
    }

    @Test
    public void resumeGoesOnWhereTheGameWasWithItsTimersShifted() throws Exception {
        Emulator emulator = Emulator.startToMenu();
        Board board = Board.play(emulator, 1);
        // a sound that failed to load leaves its slot empty; pausing stops the others all the same
        ((Player[]) Emulator.get(emulator.canvas(), "sounds"))[0] = null;
        emulator.command("Pause");
        assertEquals("PAUSED", title(emulator));
        // Both timestamps are taken before the one-second pause so that the resume can be checked
        // against them.
        long startTime = (Long) board.bar("startTime");
        long lastUpdate = (Long) Emulator.get(board.board, "lastUpdate");
        Thread.sleep(1000);
        emulator.command("Select");
        assertEquals("GameCanvas", emulator.currentName());
        Thread.sleep(200);
        // Two hundred milliseconds after resuming, the game must be back in state 5, the same
        // state restartAndExitAskFirst waits for after "Get ready!".
        assertEquals(5, board.state());
        // Both the bar's startTime and the board's lastUpdate must move forward by about the
        // paused second, with 100 ms of slack.
        assertTrue((Long) board.bar("startTime") - startTime >= 900);
        assertTrue((Long) Emulator.get(board.board, "lastUpdate") - lastUpdate >= 900);
    }

    @Test
    public void restartAndExitAskFirst() throws Exception {
        Emulator emulator = Emulator.startToMenu();
        Board board = Board.play(emulator, 0);
        // A planted run plus one swap gives a match worth 10 points, so the restart below can be
        // seen to clear a nonzero score.
        board.plantRun(3, true);
        board.swap(1, 2, Canvas.UP);
        board.waitForMoveEnd();
        assertEquals(10, board.score());

        emulator.command("Pause");
        // One DOWN in the pause menu selects RESTART.
        emulator.press(Canvas.DOWN);
        emulator.command("Select");
        assertEquals("RESTART", title(emulator));
        emulator.command("No");
        assertEquals("PAUSED", title(emulator));
        // One more DOWN selects RESTART again, so after No the pause menu comes back at its first
        // entry.
        emulator.press(Canvas.DOWN);
        emulator.command("Select");
        emulator.command("Yes");
        assertEquals("GameCanvas", emulator.currentName());
        assertEquals(0, board.score());
        assertEquals("Get ready!", board.message());
        board.waitForState(5, 8000);
        // During play the '0' key opens the EXIT dialog directly, without going through the pause
        // menu.
        emulator.pressKey('0');
        assertEquals("EXIT", title(emulator));
        emulator.command("Yes");
        assertEquals("MainMenuCanvas", emulator.currentName());

        Board.play(emulator, 0);
        emulator.command("Pause");
        // Four DOWNs from the top reach the pause menu's EXIT entry.
        for (int i = 0; i < 4; i++) {
            emulator.press(Canvas.DOWN);
        }
        emulator.command("Select");
        assertEquals("EXIT", title(emulator));
        emulator.command("No");
        assertEquals("PAUSED", title(emulator));
        emulator.press(Canvas.UP);
        emulator.command("Select");
        emulator.command("Yes");
        assertEquals("MainMenuCanvas", emulator.currentName());
    }

    @Test
    public void optionsAndHelpFromThePauseMenuComeBackToIt() throws Exception {
        Emulator emulator = Emulator.startToMenu();
        Board.play(emulator, 0);
        emulator.command("Pause");
        emulator.press(Canvas.DOWN);
        emulator.press(Canvas.DOWN);
        emulator.command("Select");
        assertEquals("OPTIONS", title(emulator));
        // Save and Cancel on options opened from the pause menu both return to PAUSED, not to the
        // main menu.
        emulator.command("Save");
        assertEquals("PAUSED", title(emulator));
        emulator.press(Canvas.DOWN);
        emulator.press(Canvas.DOWN);
        emulator.command("Select");
        assertEquals("OPTIONS", title(emulator));
        emulator.command("Cancel");
        assertEquals("PAUSED", title(emulator));

        emulator.press(Canvas.UP);
        emulator.press(Canvas.UP);
        emulator.command("Select");
        assertEquals("HELP", title(emulator));
        emulator.command("Back");
        assertEquals("PAUSED", title(emulator));
    }

    static String title(Emulator emulator) throws Exception {
        // The title widget's text is trimmed before comparison, so any padding around the title
        // does not matter.
        return ((String) Emulator.get(Emulator.get(emulator.current(), "titleText"), "text")).trim();
    }

    /**
     * The body text is returned as stored, with no trimming, so callers can check leading
     * characters.
     */
    static String text(Emulator emulator) throws Exception {
        return (String) Emulator.get(Emulator.get(emulator.current(), "bodyText"), "text");
    }

    /**
     * Waits up to 5 s until the current screen is a DialogScreen and its title matches. Both
     * checks are needed, so the title is read only once the current screen is a dialog.
     */
    static void waitForTitle(final Emulator emulator, final String title) throws Exception {
        Emulator.waitFor("title " + title, 5000,
                () -> "DialogScreen".equals(emulator.currentName()) && title.equals(title(emulator)));
    }
}
