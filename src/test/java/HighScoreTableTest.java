/*
 * Opens the high-score table on a fresh record, where only the first course is unlocked, and
 * compares painted screens. LEFT and RIGHT leave it unchanged, DOWN scrolls the rows and then
 * stops, and as many UP presses bring back the top.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The high-score table switches course only among the unlocked ones (here only the first)
 * and scrolls its ten rows no further than the last.
 */
public class HighScoreTableTest {
    @Test
    public void theTableStaysOnTheOnlyUnlockedCourseAndScrollsItsRows() throws Exception {
        GameDriver.start();
        GameDriver.toMainMenu();
        // Three RIGHT presses reach the menu entry whose FIRE opens state 8.
        for (int i = 0; i < 3; i++) {
            GameDriver.press(GameDriver.RIGHT);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await(8);
        int[] top = GameDriver.screen();
        GameDriver.press(GameDriver.RIGHT);
        assertArrayEquals("course 2 is locked", top, GameDriver.screen());
        GameDriver.press(GameDriver.LEFT);
        assertArrayEquals(top, GameDriver.screen());

        // Ten rows cannot need twelve scroll steps, so reaching the cap would mean scrolling never
        // stopped.
        int steps = GameDriver.pressUntilStill(GameDriver.DOWN, 12, 0);
        assertFalse("rows scroll", steps == 0);
        assertFalse("and stop at the last", steps == 12);
        for (int i = 0; i < steps; i++) {
            GameDriver.press(GameDriver.UP);
        }
        assertArrayEquals(top, GameDriver.screen());
        GameDriver.back();
        GameDriver.await(4);
        assertEquals(4, GameDriver.state());
    }
}
