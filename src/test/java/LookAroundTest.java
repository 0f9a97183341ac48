import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * BACK while aiming enters the look-around mode, where the arrows pan the view within the
 * course and BACK returns to aiming; key 1 toggles the map view, which hides the character.
 */
public class LookAroundTest {
    /** The middle of the screen, clear of the animated edge arrows. */
    private static int[] middle() throws Exception {
        // A 28-pixel margin leaves out the animated edge arrows, so still frames compare equal.
        return GameDriver.screen(28);
    }

    private static int differences(int[] a, int[] b) {
        int count = 0;
        for (int i = 0; i < a.length; i++) {
            count += a[i] != b[i] ? 1 : 0;
        }
        return count;
    }

    @Test
    public void theViewPansWithinTheCourseAndKeyOneTogglesTheMap() throws Exception {
        GameDriver.start();
        GameDriver.toMainMenu();
        GameDriver.newGame(0, 1);
        GameDriver.await(20);
        int[] aiming = middle();
        GameDriver.press('1');
        // Thresholds in pixels: over 150 must differ with the character hidden, under 60 once it
        // is shown again, which allows for animation.
        assertTrue("the map view hides the character", differences(aiming, middle()) > 150);
        GameDriver.press('1');
        assertTrue("and shows it again", differences(aiming, middle()) < 60);

        GameDriver.back();
        GameDriver.await(21);
        int[] start = middle();
        // Reaching the cap of 40 would mean panning never stops at the course's edge.
        int pans = GameDriver.pressUntilStill(GameDriver.RIGHT, 40, 28);
        assertTrue("the view pans", pans > 0);
        assertFalse("and stops at the course's edge", pans == 40);
        // The same number of LEFT presses must restore the view exactly.
        for (int i = 0; i < pans; i++) {
            GameDriver.press(GameDriver.LEFT);
        }
        assertArrayEquals(start, middle());
        GameDriver.back();
        GameDriver.await(20);
    }
}
