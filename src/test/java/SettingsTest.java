/*
 * Finishes a one-player game with star on every hole, then changes settings from the main menu and
 * checks each change in the save record; openSettings moves the cursor right twice and selects
 * with the 5 key.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Settings toggles the sound, saved on BACK, and resets the high scores only after Yes.
 * The 5 key selects in the menus, and the cursor stays on the two items.
 */
public class SettingsTest {
    private static void openSettings() throws Exception {
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press('5');
        GameDriver.await(11);
    }

    @Test
    public void soundIsSavedAndHighScoresResetOnlyAfterYes() throws Exception {
        GameDriver.start();
        GameDriver.toMainMenu(new int[] {GameDriver.POUND, GameDriver.POUND});
        GameDriver.newGame(0, 1);
        GameDriver.endEveryHoleWithStar();
        GameDriver.await(10);
        GameDriver.ok();
        GameDriver.await(9);
        GameDriver.await(8, 8000);
        GameDriver.back();
        GameDriver.await(4);
        // The finished game left 0 in the first high-score slot, unlike the 72 a fresh record
        // holds, so a reset shows up later as 72.
        assertEquals(0, GameDriver.record().scores[0][0]);

        openSettings();
        // With the cursor on the sound item, 5 toggles it and BACK saves the change.
        GameDriver.press('5');
        GameDriver.back();
        GameDriver.await(4);
        assertFalse(GameDriver.record().soundOn);

        openSettings();
        GameDriver.press(GameDriver.DOWN);
        // A second DOWN leaves the screen unchanged, so the cursor stops on the last item instead
        // of wrapping.
        int[] onReset = GameDriver.screen();
        GameDriver.press(GameDriver.DOWN);
        assertArrayEquals("the cursor stays on the last item", onReset, GameDriver.screen());
        // FIRE on the reset item asks for confirmation before touching the scores.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await(12);
        // BACK answers No on the confirmation.
        GameDriver.back();
        GameDriver.await(11);
        GameDriver.back();
        GameDriver.await(4);
        assertEquals("No keeps the scores", 0, GameDriver.record().scores[0][0]);

        openSettings();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await(12);
        // OK answers Yes.
        GameDriver.ok();
        GameDriver.await(11);
        GameDriver.back();
        GameDriver.await(4);
        assertEquals("Yes resets them", 72, GameDriver.record().scores[0][0]);
    }
}
