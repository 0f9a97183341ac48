/*
 * Goes from the main menu with BACK into the credits and checks that they last five one-second
 * pages before the MIDlet is replaced.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** BACK on the main menu shows the credits pages, and the MIDlet ends after five. */
public class ExitTest {
    @Test
    public void backOnTheMainMenuLeadsThroughTheCreditsToTheEnd() throws Exception {
        GameDriver.start();
        GameDriver.toMainMenu();
        GameDriver.back();
        GameDriver.await(15);
        long credits = System.currentTimeMillis();
        GameDriver.await(29, 8000);
        // The 4500 ms floor leaves slack below five seconds.
        assertFalse("five pages of a second", System.currentTimeMillis() - credits < 4500);
        // Polls for up to five seconds for the MIDlet to end.
        for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("SuperPuttMIDlet"); i++) {
            Thread.sleep(100);
        }
        assertFalse("the MIDlet ended", MIDletBridge.getCurrentMIDlet().getClass().getName().equals("SuperPuttMIDlet"));
    }
}
