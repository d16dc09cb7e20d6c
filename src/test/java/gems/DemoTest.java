/*
 * Runs the packaged game from demo.jad and checks what the demo withholds and where it sends the
 * player: which main-menu entries the cursor can reach, how many options are offered, and that
 * More, Buy and the demo-over dialog each end with the MIDlet destroyed. Requests to open an
 * address arrive as MicroEmulator messages, which a static listener collects into one vector. Each
 * test clears that vector first, and waitForRequest polls it for the wanted address.
 */
package gems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** The demo variant: the same jar started with demo.jad (Demo: true). */
public class DemoTest {

    /** The URLs the game asked the host to open (MicroEmulator reports them as messages). */
    private static final Vector requests = new Vector();

    static {
        // The listener records the text of every message, not only open requests, so
        // waitForRequest searches the whole vector's text for the address.
        Message.addListener((level, title, text, throwable) -> requests.addElement(text));
    }

    @Before
    public void forgetEarlierRequests() {
        // Without this, a request left by an earlier test could satisfy waitForRequest or break
        // the empty check at the end of theExitEntryShowsTheDemoOverDialog.
        requests.clear();
    }

    @Test
    public void theMenuBlocksTheTimedModesAndMoreOpensItsAddressThenExits() throws Exception {
        Emulator emulator = Emulator.start("demo.jad").waitForMenu();
        // Board.play reaches mode 1 with one RIGHT from entry 0, but here the selection stays on
        // 0.
        emulator.press(Canvas.RIGHT);
        assertEquals(0, Emulator.getInt(emulator.current(), "selection"));
        emulator.press(Canvas.DOWN);
        emulator.press(Canvas.RIGHT);
        emulator.press(Canvas.UP);
        assertEquals(5, Emulator.getInt(emulator.current(), "selection"));
        // The demo's menu offers no Reset command.
        assertNull(Emulator.findCommand(emulator.current(), "Reset"));

        emulator.press(Canvas.LEFT);
        OptionsTest.openOptions(emulator);
        // The demo's options screen has a single item.
        assertEquals(1, ((Object[]) Emulator.get(emulator.current(), "items")).length);
        emulator.command("Cancel");

        emulator.command("More");
        waitForRequest("http://localhost/more");
        // destroyed() turns true once the MIDlet context is gone, which is polled here for up to
        // three seconds.
        Emulator.waitFor("the demo to exit", 3000, () -> emulator.destroyed());
    }

    @Test
    public void aDemoGameEndsAfterItsBonusWithTheDemoOverDialogWhoseBuyOpensItsAddress() throws Exception {
        Emulator emulator = Emulator.start("demo.jad").waitForMenu();
        Board board = Board.play(emulator, 0);
        // An elapsedOffset of 180000 fills the classic bar, as GameTest's bonus test shows, and
        // the sleep lets a frame pick it up before the run starts the bonus (state 12).
        board.setBar("elapsedOffset", Integer.valueOf(180000));
        Thread.sleep(200);
        board.plantRun(3, true);
        board.swap(1, 2, Canvas.UP);
        board.waitForState(12, 8000);
        Emulator.waitFor("the demo-over dialog", 20000, () -> "DialogScreen".equals(emulator.currentName()));
        assertEquals("DEMO OVER", MenuTest.title(emulator));
        assertTrue(MenuTest.text(emulator).replace('\n', ' ').contains("This is the demo."));

        emulator.command("Buy");
        waitForRequest("http://localhost/buy");
        Emulator.waitFor("the demo to exit", 3000, () -> emulator.destroyed());
    }

    @Test
    public void theExitEntryShowsTheDemoOverDialog() throws Exception {
        Emulator emulator = Emulator.start("demo.jad").waitForMenu();
        emulator.press(Canvas.DOWN);
        emulator.press(Canvas.DOWN);
        emulator.press(Canvas.RIGHT);
        emulator.press(Canvas.FIRE);
        assertEquals("DEMO OVER", MenuTest.title(emulator));
        emulator.command("Exit");
        Emulator.waitFor("the demo to exit", 3000, () -> emulator.destroyed());
        assertTrue(requests.isEmpty());
    }

    private static void waitForRequest(final String url) throws Exception {
        Emulator.waitFor("a request for " + url, 3000, () -> requests.toString().contains(url));
    }
}
