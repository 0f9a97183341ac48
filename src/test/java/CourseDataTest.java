import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The shipped courses: every hole of every course loads through TileMap as the game loads it,
 * and BallSimulator holes a putt from the tee straight at the cup at some power of the meter.
 */
public class CourseDataTest {
    @Test
    public void everyHoleLoadsAndCanBeHoled() throws Exception {
        GameDriver.start();
        GameDriver.toMainMenu();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // Loaded through the MIDlet's class loader so check sees the same TileMap statics and
        // resources as the running game; a direct call would use the test loader's copies.
        Object failures = midlet.getClass().getClassLoader().loadClass("CourseCheck")
                .getMethod("check", new Class[] {midlet.getClass()}).invoke(null, new Object[] {midlet});
        assertEquals("holes not loaded or never holed", "", failures);
    }
}
