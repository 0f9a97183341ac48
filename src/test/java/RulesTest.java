import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The rules putting rests on, on course 1 (pars 2 2 2 2 3 2): the result message, by the
 * colour of its box, picks hole in one, par, over and under par against HOLE_PARS, and the
 * seventh stroke that misses ends the hole with a score of eight.
 */
public class RulesTest {
    private static final int HOLE_IN_ONE = 0x40A000, UNDER = 0x408000, PAR = 0x406000,
            OVER = 0xE09000, EIGHT = 0xF04000;
    private static final int[] COLOURS = {HOLE_IN_ONE, UNDER, PAR, OVER, EIGHT};
    /**
     * Start angles by hole in 16.16 fixed-point radians: 107000 / 65536 ≈ 1.633.
     */
    private static final int[] ANGLES = {107000, 103000, 206000, 206000, 210000, 177000};
    /**
     * On hole 0, 5 cells is 65535: x gains 65535 · sin(1.633) ≈ 65410 and y gains 65535 ·
     * cos(1.633) ≈ -4054.
     */
    private static final int CELL = 13107;
    private int cupX, cupY;

    /** At the start of a hole: the cup lies from the tee along the hole's start angle. */
    private void findCup(int hole, int cells) throws Exception {
        GameDriver.await(20);
        // Pausing refreshes the record, so x[0] and y[0] are the ball on the tee.
        GameDriver.pauseAndResume();
        GameDriver.Record saved = GameDriver.record();
        double angle = ANGLES[hole] / 65536.0;
        cupX = saved.x[0] + (int) Math.round(cells * CELL * Math.sin(angle));
        cupY = saved.y[0] + (int) Math.round(cells * CELL * Math.cos(angle));
    }

    private static void nextHole() throws Exception {
        GameDriver.await(27, 8000);
        GameDriver.await(26);
        GameDriver.ok();
        GameDriver.await(17);
    }

    private void missThenHole(int misses, int powerMillis, int colour) throws Exception {
        for (int i = 0; i < misses; i++) {
            GameDriver.tinyPutt();
            // Passing only the expected colour returns -1 unless that box shows, so no result may
            // appear after a miss.
            assertEquals("no message while the ball is out", -1, GameDriver.resultColour(new int[] {colour}));
            GameDriver.await(19);
            GameDriver.await(20);
        }
        // Hole 4's cup lies 7 cells out, so it takes 700 against 0 for the 5-cell holes.
        GameDriver.puttAt(cupX, cupY, powerMillis);
        assertEquals(colour, GameDriver.resultColour(COLOURS));
        nextHole();
    }

    @Test
    public void resultsAgainstParAndTheEighthStroke() throws Exception {
        GameDriver.start();
        GameDriver.toMainMenu();
        GameDriver.newGame(0, 1);
        findCup(0, 5);
        // Strokes against par: 1 on par 2 is a hole in one, 2 is par, 3 is over, and 2 on par 3 is
        // under.
        missThenHole(0, 0, HOLE_IN_ONE);
        findCup(1, 5);
        missThenHole(1, 0, PAR);
        findCup(2, 5);
        missThenHole(2, 0, OVER);
        findCup(3, 5);
        missThenHole(1, 0, PAR);
        findCup(4, 7);
        missThenHole(1, 700, UNDER);

        GameDriver.await(20);
        // Six misses; the seventh stroke below also misses and ends the hole with eight.
        for (int i = 0; i < 6; i++) {
            GameDriver.tinyPutt();
            GameDriver.await(25);
            GameDriver.await(19);
            GameDriver.await(20);
        }
        GameDriver.tinyPutt();
        assertEquals(EIGHT, GameDriver.resultColour(COLOURS));
        nextHole();
        GameDriver.await(20);
        // Index 5 is the sixth hole.
        assertEquals(8, GameDriver.record().strokes[0][5]);
    }
}
