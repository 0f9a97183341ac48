import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A game left in the middle of a hole, ended by the host, resumes at that hole after the
 * MIDlet starts again on the same record store, with strokes, ball positions, aim and turn.
 */
public class ResumeTest {
    @Test
    public void aGameLeftInAHoleResumesThere() throws Exception {
        GameDriver.start();
        GameDriver.toMainMenu();
        GameDriver.newGame(0, 2);
        // With two players FIRE is pressed before the hole is ready; one-player tests go straight
        // on.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await(20);
        GameDriver.hold(GameDriver.DOWN, 2500);
        GameDriver.hold(GameDriver.LEFT, 300);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await(25);
        GameDriver.await(19);
        // The restart stands for the host ending the MIDlet in mid-hole. The record read next is
        // what was left in the store, before the resumed game writes it again.
        GameDriver.restart();
        GameDriver.Record left = GameDriver.record();
        // Both balls are still out, so one stroke by the first player passes the turn on.
        assertEquals("the second player's turn", 1, left.activePlayer);
        assertEquals(1, left.strokes[0][0]);

        GameDriver.await(0);
        GameDriver.await(1);
        GameDriver.await(2);
        GameDriver.await(18);
        GameDriver.await(19);
        // Pausing brings the record up to date, so each field below compares the resumed game with
        // the one left.
        GameDriver.pauseAndResume();
        GameDriver.Record resumed = GameDriver.record();
        assertEquals(left.hole, resumed.hole);
        assertEquals(left.activePlayer, resumed.activePlayer);
        assertArrayEquals(left.strokes[0], resumed.strokes[0]);
        assertArrayEquals(left.strokes[1], resumed.strokes[1]);
        assertArrayEquals(left.x, resumed.x);
        assertArrayEquals(left.y, resumed.y);
        assertArrayEquals(left.aim, resumed.aim);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await(20);
    }
}
