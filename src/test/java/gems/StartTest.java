/*
 * Starting from the JAR must show the splash, then a canvas main menu at selection 0.
 */
package gems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class StartTest {

    @Test
    public void showsTheSplashThenTheMainMenu() throws Exception {
        long start = System.currentTimeMillis();
        // The clock starts before launch so that the splash's duration can be measured.
        Emulator emulator = Emulator.start("gems.jar");
        emulator.waitForScreen("SplashScreen", 5000);
        emulator.waitForScreen("MainMenuCanvas", 15000);
        // the splash stays at least six seconds
        assertTrue(System.currentTimeMillis() - start >= 6000);
        assertTrue(!(emulator.current() instanceof Form));
        assertEquals(0, Emulator.getInt(emulator.current(), "selection"));
    }
}
