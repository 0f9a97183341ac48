import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * `#` `#` `9` on the splash opens every course for the session while the saved progress
 * stays the real one; in a hole `*` then ends the hole and `#` replays it from the tee, on the
 * same hole; `*` on the splash forgets the saved game.
 */
public class KeyCodesTest {
    @Test
    public void keyCodesOpenCoursesEndAndReplayHolesAndForgetTheSavedGame() throws Exception {
        GameDriver.start();
        GameDriver.toMainMenu(new int[] {GameDriver.POUND, GameDriver.POUND, '9'});
        // Course index 4 is the fifth course, open only because of the key codes.
        GameDriver.newGame(4, 1);
        GameDriver.await(20);
        GameDriver.Record saved = GameDriver.record();
        assertEquals("course 5 is played", 4, saved.course);
        // maxCourse stays 0: the key codes open courses for this session only.
        assertEquals("the saved progress stays", 0, saved.maxCourse);

        GameDriver.press(GameDriver.STAR);
        GameDriver.await(27);
        GameDriver.await(26);
        GameDriver.ok();
        GameDriver.await(17);
        GameDriver.await(20);
        // The save puts the tee position of hole index 1 into the record.
        GameDriver.pauseAndResume();
        GameDriver.Record tee = GameDriver.record();
        assertEquals(1, tee.hole);
        // Any putt will do, so that the hole has a stroke for # to clear.
        GameDriver.putt(tee.aim[0], tee.aim[0] + 100000);
        GameDriver.await(25);
        GameDriver.await(19);
        GameDriver.await(20);
        GameDriver.press(GameDriver.POUND);
        GameDriver.await(17);
        GameDriver.await(20);
        GameDriver.pauseAndResume();
        GameDriver.Record replay = GameDriver.record();
        assertEquals("the same hole", 1, replay.hole);
        // strokes[player][hole].
        assertEquals("its strokes cleared", 0, replay.strokes[0][1]);
        assertEquals("the ball on the tee", tee.x[0], replay.x[0]);
        assertEquals(tee.y[0], replay.y[0]);

        GameDriver.restart();
        GameDriver.await(0);
        // A restart on the same record store, with '*' pressed on the splash this time.
        GameDriver.press(GameDriver.STAR);
        GameDriver.await(1);
        GameDriver.await(3);
        GameDriver.await(4);
    }
}
