import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start-up runs splash, title and intro to the main menu, and creates the save record. */
public class StartUpTest {
    @Test
    public void startUpReachesTheMainMenuAndCreatesTheSaveRecord() throws Exception {
        GameDriver.start();
        GameDriver.toMainMenu();
        GameDriver.Record saved = GameDriver.record();
        assertTrue(saved.soundOn);
        assertEquals(0, saved.maxCourse);
        assertFalse(saved.savedGame);
        // A new record fills the high scores with 72, down to the tenth entry.
        assertEquals(72, saved.scores[0][9]);
    }
}
