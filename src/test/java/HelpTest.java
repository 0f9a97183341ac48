/*
 * Opens help from the main menu and compares painted screens to check that UP does nothing at the
 * top and that DOWN scrolls and then stops.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help shows its lines and scrolls with UP and DOWN, no further than its last screen. */
public class HelpTest {
    @Test
    public void helpScrollsToItsLastScreenAndNoFurther() throws Exception {
        GameDriver.start();
        GameDriver.toMainMenu();
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await(13);
        int[] first = GameDriver.screen();
        GameDriver.press(GameDriver.UP);
        assertArrayEquals("nothing above the first line", first, GameDriver.screen());
        // The cap of 80 presses only bounds the loop; reaching it would mean scrolling never
        // stopped.
        int steps = GameDriver.pressUntilStill(GameDriver.DOWN, 80, 0);
        assertTrue("the text is longer than a screen", steps > 0);
        assertFalse("scrolling stops at the last screen", steps == 80);
        // BACK returns to the main menu, state 4.
        GameDriver.back();
        GameDriver.await(4);
    }
}
