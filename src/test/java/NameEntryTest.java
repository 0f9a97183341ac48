import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Two players finish a course under par (`*` ends each hole after the key codes `#` `#`),
 * so each enters a name in turn: multi-tap letters, at most three, the cursor keys and BACK edit
 * them, OK stores the name in its ordered row (a tie below the older score) and in the saved
 * record; the next course opens with its screen, and the table then reaches it and no further.
 */
public class NameEntryTest {
    @Test
    public void eachPlayerEntersANameAndTheNextCourseOpens() throws Exception {
        GameDriver.start();
        GameDriver.toMainMenu(new int[] {GameDriver.POUND, GameDriver.POUND});
        GameDriver.newGame(0, 2);
        GameDriver.endEveryHoleWithStar();

        GameDriver.await(10);
        // Multi-tap keeps three letters at most, so J takes H's place; LEFT then BACK remove the
        // D, leaving CJ.
        int[] keys = {'2', '2', '2', '3', '4', '4', '5'};
        for (int i = 0; i < keys.length; i++) {
            GameDriver.press(keys[i]);
        }
        GameDriver.press(GameDriver.LEFT);
        GameDriver.back();
        GameDriver.ok();
        GameDriver.Record saved = GameDriver.record();
        assertEquals("C, D, then J in place of H: CDJ, less the D", "CJ", saved.names[0][0]);
        // scores[course][row].
        assertEquals(0, saved.scores[0][0]);
        assertEquals("CJ", saved.playerName);

        assertEquals(10, GameDriver.state());
        // The second name starts from the saved CJ, and '9' puts W at the cursor.
        GameDriver.press('9');
        GameDriver.ok();
        GameDriver.await(9);
        saved = GameDriver.record();
        assertEquals("a tie goes below the older score; W typed at the cursor", "CW", saved.names[0][1]);
        assertEquals(0, saved.scores[0][1]);
        // The table's earlier top score is pushed down to the third row by the two new entries.
        assertEquals(72, saved.scores[0][2]);
        assertEquals("the next course is open", 1, saved.maxCourse);

        // The table (state 8) follows the next course's screen (state 9).
        GameDriver.await(8, 8000);
        int[] first = GameDriver.screen();
        GameDriver.press(GameDriver.RIGHT);
        int[] second = GameDriver.screen();
        assertFalse(Arrays.equals(first, second));
        GameDriver.press(GameDriver.RIGHT);
        // RIGHT stops at course 2, the last one open.
        assertArrayEquals("course 3 is locked", second, GameDriver.screen());
        assertTrue(GameDriver.state() == 8);
    }
}
