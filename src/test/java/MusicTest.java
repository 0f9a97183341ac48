import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * With the sound device stand-in in force: with sound off a hole in one starts no
 * player; with sound on its jingle plays to its end (MicroEmulator then closes the player), and
 * a second hole in one in a row leaves the game running to the score card.
 */
public class MusicTest {
    /** MicroEmulator's list of the players that are open. */
    private static int openPlayers() throws Exception {
        // MIDletBridge's private static players list, read by reflection.
        Field players = MIDletBridge.class.getDeclaredField("players");
        players.setAccessible(true);
        return ((List) players.get(null)).size();
    }

    private static void holeInOne(int angle) throws Exception {
        GameDriver.await(20);
        GameDriver.putt(GameDriver.record().aim[0], angle);
        GameDriver.await(25);
        GameDriver.await(27, 8000);
        GameDriver.await(26);
        // Gives the jingle a second to finish.
        Thread.sleep(1000);
    }

    @Test
    public void jinglesPlayOnlyWithSoundOnAndNeverStopTheGame() throws Exception {
        GameDriver.start();
        GameDriver.toMainMenu();
        // Options (state 11); its first FIRE turns sound off here, as the count after the first
        // hole shows.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await(11);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.back();
        GameDriver.await(4);
        GameDriver.newGame(0, 1);
        int created = openPlayers();
        // Counted before any putt, so later counts compare against the players made at game start.
        assertEquals("eight players made", 8, created);
        holeInOne(107000);
        assertEquals("sound off: no player started", created, openPlayers());

        GameDriver.ok();
        GameDriver.await(17);
        GameDriver.await(20);
        GameDriver.ok();
        GameDriver.await(14);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await(11);
        // The second FIRE in options turns sound back on before play resumes.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.back();
        GameDriver.await(14);
        GameDriver.back();
        holeInOne(103000);
        // One fewer open player: the jingle's player was closed when it ended.
        assertEquals("sound on: the jingle played to its end", created - 1, openPlayers());

        GameDriver.ok();
        GameDriver.await(17);
        // A second hole in one in a row; the game must still reach the next hole.
        holeInOne(206000);
        GameDriver.ok();
        GameDriver.await(17);
        GameDriver.await(20);
    }
}
