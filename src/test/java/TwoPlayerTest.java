/*
 * Plays hole 0 of a two-player game, reading whose turn it is from the save record after each
 * putt; turn() pauses and resumes before each read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Turns alternate while both balls are out, a player whose ball is down is passed over,
 * and with both down the better score on the hole starts the next one.
 */
public class TwoPlayerTest {
    private static int turn() throws Exception {
        GameDriver.pauseAndResume();
        return GameDriver.record().activePlayer;
    }

    @Test
    public void turnsAlternateAndTheBetterScoreStartsTheNextHole() throws Exception {
        GameDriver.start();
        GameDriver.toMainMenu();
        GameDriver.newGame(0, 2);
        assertEquals(0, turn());
        GameDriver.Record tee = GameDriver.record();
        // The cup lies five cells of 13107 from player one's tee along 107000/65536 ≈ 1.633
        // radians, so about tee.x + 65410 and tee.y − 4053.
        int cupX = tee.x[0] + (int) Math.round(5 * 13107 * Math.sin(107000 / 65536.0));
        int cupY = tee.y[0] + (int) Math.round(5 * 13107 * Math.cos(107000 / 65536.0));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await(20);
        GameDriver.tinyPutt();
        GameDriver.await(25);
        GameDriver.await(19);
        assertEquals("both balls out: the other player", 1, turn());
        GameDriver.press('7');
        GameDriver.await(20);
        // Player two putts along its own saved aim and sinks the ball.
        GameDriver.putt(GameDriver.record().aim[1], 107000);
        GameDriver.await(25);
        GameDriver.await(19);
        assertEquals("the second ball is down: the first player again", 0, turn());
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await(20);
        GameDriver.tinyPutt();
        GameDriver.await(25);
        GameDriver.await(19);
        // After this miss player one keeps the turn because player two's ball is down;
        // strokes[0][0] counts both misses.
        assertEquals(0, turn());
        GameDriver.Record saved = GameDriver.record();
        assertTrue(saved.finished[1]);
        assertEquals(2, saved.strokes[0][0]);

        GameDriver.press(GameDriver.FIRE);
        GameDriver.await(20);
        // Power 0 aimed at the cup sinks player one's third stroke; one stroke beats three, so
        // player two opens hole 1.
        GameDriver.puttAt(cupX, cupY, 0);
        GameDriver.await(25);
        GameDriver.await(27, 8000);
        GameDriver.await(26);
        GameDriver.ok();
        GameDriver.await(17);
        GameDriver.await(19);
        saved = GameDriver.record();
        assertEquals(1, saved.hole);
        assertEquals("one stroke beats three: the second player starts", 1, saved.activePlayer);
    }
}
