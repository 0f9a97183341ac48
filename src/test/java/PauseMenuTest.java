/*
 * Drives one game by key presses, waiting after each step for the next expected state, through the
 * pause menu's help and settings screens, each left with BACK, and BACK again to the hole; then
 * quits from the menu and checks the save record.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** OK while aiming opens the pause menu: help, settings, back to the hole, quit. */
public class PauseMenuTest {
    @Test
    public void thePauseMenuOpensHelpAndSettingsReturnsAndQuits() throws Exception {
        GameDriver.start();
        GameDriver.toMainMenu();
        GameDriver.newGame(0, 1);
        GameDriver.await(20);
        GameDriver.ok();
        GameDriver.await(2);
        GameDriver.await(14);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await(13);
        GameDriver.back();
        GameDriver.await(14);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await(11);
        GameDriver.back();
        GameDriver.await(14);
        GameDriver.back();
        GameDriver.await(2);
        GameDriver.await(20);

        // OK reopens the menu; LEFT then FIRE chooses quit.
        GameDriver.ok();
        GameDriver.await(14);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await(2);
        GameDriver.await(4);
        // The record is read only after a restart has run through start-up.
        GameDriver.restart();
        GameDriver.await(0);
        GameDriver.await(1);
        GameDriver.await(3);
        GameDriver.await(4);
        assertFalse("nothing to resume after quitting", GameDriver.record().savedGame);
    }
}
