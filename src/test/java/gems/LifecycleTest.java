/*
 * These tests run the MIDlet inside the Emulator harness and read its private fields by
 * reflection. They check how it handles a descriptor it cannot start from, and how it reacts when
 * the host calls pauseApp, startApp and destroyApp through MIDletBridge's MIDletAccess. One test
 * writes a trimmed copy of gems.jad beside the JAR and starts from that copy. The other two start
 * a game first. The shared assertFrameLoopRuns then shows that the game is still updating.
 */
package gems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The start-up error screen, and the host pausing, resuming and destroying the MIDlet. */
public class LifecycleTest {

    @Test
    public void aDescriptorWithoutAFrameRateShowsTheErrorFormWhoseExitDestroysTheMidlet() throws Exception {
        File jad = new File(Emulator.JAR.getParentFile(), "no-frame-rate.jad");
        String descriptor = new String(Files.readAllBytes(new File(Emulator.JAR.getParentFile(), "gems.jad").toPath()), "UTF-8");
        try (FileWriter writer = new FileWriter(jad)) {
            // The (?m) flag lets ^ match at the start of every line, so only the Frame-Rate line
            // and its trailing \n are removed. A line ending in \r\n would not match, because .
            // stops at \r.
            writer.write(descriptor.replaceAll("(?m)^Frame-Rate:.*\n", ""));
        }
        Emulator emulator = Emulator.start(jad.getPath());
        // Start-up failure is shown as a Form rather than a canvas, so the test waits up to 10 s
        // for any Form to become current.
        Emulator.waitFor("the error form", 10000, () -> emulator.current() instanceof Form);
        Form form = (Form) emulator.current();
        assertEquals("Notice", form.getTitle());
        String text = ((StringItem) form.get(0)).getText();
        // With no Frame-Rate value the start-up number parse throws, and the notice text includes
        // that exception's class name.
        assertTrue(text, text.startsWith("Could not start 'Gems'... java.lang.NumberFormatException"));

        emulator.command("Exit");
        Emulator.waitFor("the MIDlet to be destroyed", 3000, () -> emulator.destroyed());
    }

    @Test
    public void theHostPausesAndResumesAGame() throws Exception {
        Emulator emulator = Emulator.startToMenu();
        Board board = Board.play(emulator, 1);
        // Sound slot 4 is expected to be playing during a game, so that the pause below can be
        // shown to stop it.
        assertEquals(Player.STARTED, emulator.sound(4).getState());
        MIDletAccess host = MIDletBridge.getMIDletAccess(emulator.midlet);

        host.pauseApp();
        // pauseApp must stamp pausedAt with a positive time.
        assertTrue((Long) Emulator.get(board.game, "pausedAt") > 0);
        assertTrue(emulator.sound(4).getState() != Player.STARTED);
        // lastUpdate is recorded before a one-second pause so that the resume can be shown to
        // shift it forward.
        long lastUpdate = (Long) Emulator.get(board.board, "lastUpdate");
        Thread.sleep(1000);

        host.startApp();
        emulator.sync();
        assertEquals("GameCanvas", emulator.currentName());
        // 900 rather than 1000 leaves 100 ms of slack for timer and sleep granularity.
        assertTrue((Long) Emulator.get(board.board, "lastUpdate") - lastUpdate >= 900);
        assertFrameLoopRuns(board);
    }

    @Test
    public void aConditionalDestroyIsRefusedAndAnUnconditionalOneIsNot() throws Exception {
        Emulator emulator = Emulator.startToMenu();
        Board board = Board.play(emulator, 0);
        MIDletAccess host = MIDletBridge.getMIDletAccess(emulator.midlet);
        try {
            // A conditional destroy must throw MIDletStateChangeException; returning normally
            // fails the test.
            host.destroyApp(false);
            fail("a conditional destroy was accepted");
        } catch (MIDletStateChangeException refused) {
            // the MIDlet keeps running
        }
        assertTrue(!emulator.destroyed());
        assertFrameLoopRuns(board);

        // No wait is used here: the unconditional destroy must have taken effect by the time
        // destroyApp returns.
        host.destroyApp(true);
        assertTrue(emulator.destroyed());
    }

    /**
     * Reads the game's bar object once, then waits up to 2 s for its lastBandChange to differ from
     * the first reading. The check passes only if the frame loop changes that field within that
     * time.
     */
    private static void assertFrameLoopRuns(final Board board) throws Exception {
        final Object bar = Emulator.get(board.game, "bar");
        final long before = (Long) Emulator.get(bar, "lastBandChange");
        Emulator.waitFor("the frame loop", 2000, () -> (Long) Emulator.get(bar, "lastBandChange") != before);
    }
}
