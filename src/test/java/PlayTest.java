import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A new game reaches the first hole ready to aim; a putt rolls, counts a stroke
 * and ends in the result; after the hole the score card shows, and OK loads the next hole.
 */
public class PlayTest {
    @Test
    public void aNewGamePuttsTheFirstHoleAndTheScoreCardLeadsToTheNext() throws Exception {
        GameDriver.start();
        GameDriver.toMainMenu();
        GameDriver.newGame(0, 1);
        GameDriver.await(20);
        GameDriver.Record saved = GameDriver.record();
        // The game is saved as soon as the first hole is ready, before any stroke.
        assertTrue(saved.savedGame);
        assertEquals(0, saved.hole);

        // 107000 is the first hole's start angle, the line from tee to cup that RulesTest uses, so
        // this putt heads for the cup.
        GameDriver.putt(saved.aim[0], 107000);
        GameDriver.await(23);
        GameDriver.await(24);
        GameDriver.await(25);
        GameDriver.await(27, 8000);
        GameDriver.await(26);
        GameDriver.ok();
        GameDriver.await(2);
        GameDriver.await(17);
        GameDriver.await(20);
        saved = GameDriver.record();
        assertEquals("the next hole", 1, saved.hole);
        // strokes is indexed by player, then hole.
        assertEquals("one stroke on the first", 1, saved.strokes[0][0]);
    }
}
